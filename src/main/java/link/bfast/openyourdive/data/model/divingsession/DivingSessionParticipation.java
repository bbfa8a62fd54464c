/*
 * Links a diver id to a ConversationProfile; the two fields are set separately, so nothing here
 * keeps them describing the same diver.
 */
package link.bfast.openyourdive.data.model.divingsession;

import link.bfast.openyourdive.data.model.conversation.ConversationProfile;

public class DivingSessionParticipation {
    private String DiverId;
    private ConversationProfile Diver;

    public String getDiverId() {
        return DiverId;
    }

    public void setDiverId(String diverId) {
        DiverId = diverId;
    }

    public ConversationProfile getDiver() {
        return Diver;
    }

    public void setDiver(ConversationProfile diver) {
        Diver = diver;
    }
}
