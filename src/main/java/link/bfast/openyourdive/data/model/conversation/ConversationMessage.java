/*
 * Holds one chat message with its creation time, whether it was read and whether it was sent.
 */
package link.bfast.openyourdive.data.model.conversation;

public class ConversationMessage {
    private String message;
    private String createdAt;
    private boolean read;
    private boolean sent;

    /**
     * createdAt starts as an empty string rather than null, and read stays false, the default for
     * a Java boolean field.
     */
    public ConversationMessage(String message, boolean sent) {
        this.message = message;
        this.sent = sent;
        this.createdAt = "";
    }

    public String getMessage() {
        return message;
    }

    public String getCreatedAt() {
        return createdAt;
    }

    public boolean isRead() {
        return read;
    }

    public boolean isSent() {
        return sent;
    }
}
