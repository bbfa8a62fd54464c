/*
 * Wraps the rows of suggested dive sessions, each one a SuggestionRow, from one reply.
 */
package link.bfast.openyourdive.data.model.apiresults;

import java.util.List;

import link.bfast.openyourdive.data.model.divingsession.SuggestionRow;

public class MyResponseSuggestions {
    private List<SuggestionRow> rows;

    public List<SuggestionRow> getRows() {
        return rows;
    }
}
