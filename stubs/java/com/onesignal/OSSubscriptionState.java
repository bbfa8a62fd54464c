/* Stand-in for OneSignal 3's OSSubscriptionState: one snapshot of the device's subscription. */
package com.onesignal;

public class OSSubscriptionState {
    private final String userId;
    private final String pushToken;
    private final boolean userSubscriptionSetting;

    OSSubscriptionState(String userId, String pushToken, boolean userSubscriptionSetting) {
        this.userId = userId;
        this.pushToken = pushToken;
        this.userSubscriptionSetting = userSubscriptionSetting;
    }

    public String getUserId() {
        return userId;
    }

    public String getPushToken() {
        return pushToken;
    }

    /** Subscribed: registered (user id and push token) and not switched off by the app. */
    public boolean getSubscribed() {
        return userId != null && pushToken != null && userSubscriptionSetting;
    }

    boolean sameAs(OSSubscriptionState o) {
        return java.util.Objects.equals(userId, o.userId) && java.util.Objects.equals(pushToken, o.pushToken)
                && userSubscriptionSetting == o.userSubscriptionSetting;
    }

    @Override
    public String toString() {
        return "{userId=" + userId + ", pushToken=" + pushToken + ", subscribed=" + getSubscribed() + "}";
    }
}
