/*
 * Wraps one reply of conversations: the rows and the count sent with them.
 */
package link.bfast.openyourdive.data.model.apiresults;

import java.util.List;

public class MyResponseConversation {
    private List<RowConversation> rows;
    private int count;

    public List<RowConversation> getRows() {
        return rows;
    }

    public int getCount() {
        return count;
    }
}
