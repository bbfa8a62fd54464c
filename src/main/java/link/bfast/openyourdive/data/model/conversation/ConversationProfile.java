package link.bfast.openyourdive.data.model.conversation;

import link.bfast.openyourdive.data.model.Picture;
import link.bfast.openyourdive.data.model.diver.Diver;

/** A diver as a conversation or a dive participation shows it. */
public class ConversationProfile extends Diver {

    /**
     * Only the name and picture are set. Every other Diver field stays null, or false for the
     * booleans.
     */
    public ConversationProfile(String firstname, String lastname, Picture picture) {
        super(firstname, lastname, picture);
    }
}
