/*
 * Wraps the federation rows with their levels, plus the count the API sends; count reads 0 when
 * absent.
 */
package link.bfast.openyourdive.data.model.apiresults;

import java.util.List;

import link.bfast.openyourdive.data.model.federation.RowFederation;

public class MyResponseFederation {
    private List<RowFederation> rows;
    private int count;

    public List<RowFederation> getRows() {
        return rows;
    }

    public int getCount() {
        return count;
    }
}
