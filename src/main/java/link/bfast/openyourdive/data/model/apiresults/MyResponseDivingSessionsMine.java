/*
 * Wraps the rows of the current diver's own dive sessions as one reply returns them.
 */
package link.bfast.openyourdive.data.model.apiresults;

import java.util.List;

import link.bfast.openyourdive.data.model.divingsession.RowDivingSessionMine;

public class MyResponseDivingSessionsMine {
    private List<RowDivingSessionMine> rows;

    public List<RowDivingSessionMine> getRows() {
        return rows;
    }
}
