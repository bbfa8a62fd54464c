package link.bfast.openyourdive;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.function.BooleanSupplier;

import backend.ApiServer;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Runs the app from its launcher against the API stand-in, in-process on a free loopback port. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {

    protected static ApiServer api;
    private static int seq;

    @BeforeClass
    public static void startApi() {
        if (api == null) {
            api = ApiServer.start(0);
            System.setProperty("openyourdive.api", api.baseUrl());
        }
    }

    /** A mail address no other test has used. */
    protected static String newMail() {
        return "diver" + (++seq) + "." + System.nanoTime() + "@example.org";
    }

    /** SplashActivity as the launcher starts it, then HomeActivity with the location request answered. */
    protected static HomeActivity launch(boolean allowLocation) {
        Activity splash = Robolectric.setupActivity(SplashActivity.class);
        Intent next = shadowOf(splash).getNextStartedActivity();
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class, next).setup().get();
        String[] perms = {Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION};
        int answer = allowLocation ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED;
        if (allowLocation) shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(perms);
        home.onRequestPermissionsResult(HomeActivity.REQUEST_ID_ACCESS_COURSE_FINE_LOCATION, perms, new int[]{answer, answer});
        idle();
        return home;
    }

    protected static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper until the condition holds (replies from the API arrive on other threads). */
    protected static void waitFor(String what, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            idle();
            if (condition.getAsBoolean()) return;
            assertTrue("timed out waiting for " + what, System.currentTimeMillis() < end);
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
    }

    protected static String toast() {
        return ShadowToast.getTextOfLatestToast();
    }

    protected static String str(int id) {
        return RuntimeEnvironment.getApplication().getString(id);
    }

    protected static void waitForToast(int id) {
        waitFor("toast " + str(id), () -> str(id).equals(toast()));
    }

    protected static void click(View root, int id) {
        root.findViewById(id).performClick();
        idle();
    }

    protected static void type(View root, int id, String text) {
        ((TextView) root.findViewById(id)).setText(text);
    }
}
