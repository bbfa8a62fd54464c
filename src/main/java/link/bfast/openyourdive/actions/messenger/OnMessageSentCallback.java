/*
 * Callback that a chat screen invokes with a message it has sent.
 */
package link.bfast.openyourdive.actions.messenger;

public interface OnMessageSentCallback {
    void onMessageSent(String message, String createdAt);
}
