/* Stand-in for OneSignal 3's OSSubscriptionObserver (a push service, not served here). */
package com.onesignal;

public interface OSSubscriptionObserver {
    void onOSSubscriptionChanged(OSSubscriptionStateChanges stateChanges);
}
