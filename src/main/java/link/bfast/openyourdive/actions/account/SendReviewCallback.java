/*
 * Single-method callback carrying a rating and review text to its implementer.
 */
package link.bfast.openyourdive.actions.account;

public interface SendReviewCallback {
    void onSendReview(int rating, String content);
}
