/* Stand-in for OneSignal 3 (a push service, not served here): keeps this device's subscription state and its
   observers (weakly, as the SDK does). setSubscription(true) registers the device the first time, as the service
   would, with a random user id and push token; every real change of the state is told to the observers. */
package com.onesignal;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public final class OneSignal {
    private static final List<WeakReference<OSSubscriptionObserver>> observers = new ArrayList<>();
    private static OSSubscriptionState state = new OSSubscriptionState(null, null, true);

    private OneSignal() {
    }

    public static synchronized void addSubscriptionObserver(OSSubscriptionObserver observer) {
        for (WeakReference<OSSubscriptionObserver> ref : observers) if (ref.get() == observer) return;
        observers.add(new WeakReference<>(observer));
    }

    public static void setSubscription(boolean enable) {
        OSSubscriptionState from = state;
        String userId = from.getUserId(), token = from.getPushToken();
        if (enable && userId == null) {
            userId = UUID.randomUUID().toString();
            token = UUID.randomUUID().toString().replace("-", "") + Long.toHexString(System.nanoTime());
        }
        OSSubscriptionState to = new OSSubscriptionState(userId, token, enable);
        if (to.sameAs(from)) return;
        state = to;
        List<OSSubscriptionObserver> current = new ArrayList<>();
        synchronized (OneSignal.class) {
            observers.removeIf(ref -> ref.get() == null);
            for (WeakReference<OSSubscriptionObserver> ref : observers) current.add(ref.get());
        }
        OSSubscriptionStateChanges changes = new OSSubscriptionStateChanges(from, to);
        for (OSSubscriptionObserver observer : current) if (observer != null) observer.onOSSubscriptionChanged(changes);
    }
}
