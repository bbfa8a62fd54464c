/*
 * Wraps a reply of reviews: their rows and the count sent with them, which is read as sent and not
 * computed from the rows.
 */
package link.bfast.openyourdive.data.model.apiresults;

import java.util.List;

import link.bfast.openyourdive.data.model.Review;

public class Reviews {
    private List<Review> rows;
    private int count;

    public List<Review> getRows() {
        return rows;
    }

    public int getCount() {
        return count;
    }
}
