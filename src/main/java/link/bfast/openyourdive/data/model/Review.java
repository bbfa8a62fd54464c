/*
 * Holds one rating with its comment and creation time, all set once by the constructor and then
 * only read.
 */
package link.bfast.openyourdive.data.model;

public class Review {
    /**
     * An int rather than an Integer, so a rating missing from the data reads as 0.
     */
    private int rating;
    private String comment;
    private String createdAt;

    public Review(int rating, String comment, String createdAt) {
        this.rating = rating;
        this.comment = comment;
        this.createdAt = createdAt;
    }

    public int getRating() {
        return rating;
    }

    public String getComment() {
        return comment;
    }

    public String getCreatedAt() {
        return createdAt;
    }
}
