package link.bfast.openyourdive.actions.messenger;

public interface OnMessageSentCallback {
    void onMessageSent(String pictureFrom, String pictureTo);
}
