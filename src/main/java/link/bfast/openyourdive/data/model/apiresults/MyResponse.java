/*
 * Wraps the list of Row results under the rows key of a reply.
 */
package link.bfast.openyourdive.data.model.apiresults;

import java.util.List;

import link.bfast.openyourdive.data.model.Row;

public class MyResponse {
    private List<Row> rows;

    public List<Row> getRows() {
        return rows;
    }
}
