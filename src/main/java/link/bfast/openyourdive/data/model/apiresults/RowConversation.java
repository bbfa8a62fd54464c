/*
 * Holds one conversation as returned by getConversationAlt: its _id, each side both as a
 * ConversationProfile and as a plain string, and the message list.
 */
package link.bfast.openyourdive.data.model.apiresults;

import java.util.List;

import link.bfast.openyourdive.data.model.conversation.ConversationMessage;
import link.bfast.openyourdive.data.model.conversation.ConversationProfile;

public class RowConversation {

    private String _id;
    /**
     * From and from are separate fields whose names differ only by case, so Gson maps them to two
     * different JSON keys; the same holds for To and to.
     */
    private ConversationProfile From;
    private String from;
    private ConversationProfile To;
    private String to;
    private List<ConversationMessage> Messages;

    public String get_id() {
        return _id;
    }

    public void set_id(String _id) {
        this._id = _id;
    }

    public String getStringFrom() {
        return from;
    }

    public ConversationProfile getFrom() {
        return From;
    }

    public void setFrom(ConversationProfile from) {
        From = from;
    }

    /**
     * Overloads setFrom by argument type; setFrom(null) is ambiguous at compile time and needs a
     * cast to pick a field.
     */
    public void setFrom(String from) {
        this.from = from;
    }

    public String getStringTo() {
        return to;
    }

    public ConversationProfile getTo() {
        return To;
    }

    public void setTo(ConversationProfile to) {
        To = to;
    }

    public List<ConversationMessage> getMessages() {
        return Messages;
    }

    public void setMessages(List<ConversationMessage> messages) {
        Messages = messages;
    }

    public void setTo(String to) {
        this.to = to;
    }
}
