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
import link.bfast.openyourdive.remote.APIService;
import link.bfast.openyourdive.remote.LoginServiceGenerator;
import link.bfast.openyourdive.remote.ServiceGenerator;
import link.bfast.openyourdive.utils.SessionManager;
import okhttp3.MediaType;
import okhttp3.RequestBody;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Runs the app from its launcher against the API stand-in, in-process on a free loopback port. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {

    protected static ApiServer api;
    private static int seq;

    @BeforeClass
    public static void startApi() {
        // Started once per VM and shared by every test class, although startApi runs before each
        // class.
        if (api == null) {
            // Retrofit takes the VM's name to know it runs on Android, and then answers on the main looper as on a device
            System.setProperty("java.vm.name", "Dalvik");
            // Port 0 lets the system pick a free port.
            api = ApiServer.start(0);
            // Set before any test touches ServiceGenerator, whose base URL is fixed when that
            // class loads.
            System.setProperty("openyourdive.api", api.baseUrl());
        }
    }

    /** A mail address no other test has used. */
    protected static String newMail() {
        // The counter and nanoTime together keep addresses distinct, as in
        // diver1.<nanos>@example.org.
        return "diver" + (++seq) + "." + System.nanoTime() + "@example.org";
    }

    protected static final String PASSWORD = "secret123";

    /** A diver registered through the app's own registerDiver call (PADI Open Water), living at lat,lon; returns the mail. */
    protected static String newDiver(String firstname, String city, double lat, double lon) {
        String mail = newMail();
        try {
            Boolean ok = ServiceGenerator.createService(APIService.class).registerDiver(text("m"), text(firstname), text("Test"),
                    text("1990-05-04"), text(mail), text(PASSWORD), null, text("0600000000"), text(city), text("France"),
                    text(lat + "," + lon), text("French"), text("en"), text("bouteille"),
                    java.util.Arrays.asList("PADI", ""), java.util.Arrays.asList("Open Water Diver", ""),
                    java.util.Arrays.asList("Deep Diver", ""), text("true"), text("false")).execute().body();
            // A null or false reply both fail here.
            assertTrue("registered " + mail, Boolean.TRUE.equals(ok));
        } catch (java.io.IOException e) {
            // Wrapped so that callers need not declare IOException.
            throw new RuntimeException(e);
        }
        return mail;
    }

    private static RequestBody text(String value) {
        // Each form part is sent as plain text.
        return RequestBody.create(MediaType.parse("text/plain"), value);
    }

    /** Logs in through the guest overlay and the login screen, as a user does. */
    protected static void login(HomeActivity home, String mail, String password) {
        click(home.getWindow().getDecorView(), R.id.disabletab);
        View login = home.findViewById(R.id.connect_btn).getRootView();
        type(login, R.id.input_mail, mail);
        type(login, R.id.input_password, password);
        click(login, R.id.connect_btn);
    }

    /** Launches the app (location refused) and logs the diver in; waits until the session holds the user id. */
    protected static HomeActivity launchLoggedIn(String mail) {
        HomeActivity home = launch(false);
        login(home, mail, PASSWORD);
        SessionManager session = new SessionManager(home);
        // The login reply arrives on another thread, so the session is polled until it holds an
        // id.
        waitFor("login", () -> !session.getUserid().isEmpty());
        idle();
        return home;
    }

    /** SplashActivity as the launcher starts it, then HomeActivity with the location request answered. */
    protected static HomeActivity launch(boolean allowLocation) {
        Activity splash = Robolectric.setupActivity(SplashActivity.class);
        // The intent the splash started is reused, so HomeActivity gets whatever extras the splash
        // passed.
        Intent next = shadowOf(splash).getNextStartedActivity();
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class, next).setup().get();
        String[] perms = {Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION};
        int answer = allowLocation ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED;
        // Permissions are granted only when allowed; a refusal just delivers PERMISSION_DENIED for
        // both.
        if (allowLocation) shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(perms);
        // Delivered by hand, since no permission dialog is ever answered here.
        home.onRequestPermissionsResult(HomeActivity.REQUEST_ID_ACCESS_COURSE_FINE_LOCATION, perms, new int[]{answer, answer});
        idle();
        return home;
    }

    protected static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper until the condition holds (replies from the API arrive on other threads). */
    protected static void waitFor(String what, BooleanSupplier condition) {
        // A 10-second limit. Each pass runs the looper, checks the condition, then sleeps 20 ms,
        // so there are about 500 passes at most.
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

    /** A tap a second after the last one (several screens ignore taps closer than that). */
    protected static void tap(View root, int id) {
        // 1100 ms of looper time, just over a second, so a screen that ignores taps under a second
        // takes this one.
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(1100));
        click(root, id);
    }

    protected static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    protected static APIService api() {
        return ServiceGenerator.createService(APIService.class);
    }

    /** "Bearer <token>" of a fresh login of the diver. */
    protected static String bearer(String mail) throws java.io.IOException {
        // Logs in again on each call rather than reusing a token.
        return "Bearer " + LoginServiceGenerator.createService(APIService.class).loginDiver(mail, PASSWORD).execute().body().token;
    }

    /**
     * Sets the text directly; no key events are sent.
     */
    protected static void type(View root, int id, String text) {
        ((TextView) root.findViewById(id)).setText(text);
    }
}
