package link.bfast.openyourdive;

import android.support.design.widget.TabLayout;

import java.io.IOException;

import link.bfast.openyourdive.data.model.apiresults.MyselfDiver;

import static org.robolectric.Shadows.shadowOf;

/** Helpers of the shell, login and registration tests: the app's own client for arranging and reading back. */
public abstract class JobTest extends AppTest {



    protected static MyselfDiver me(String bearer) throws IOException {
        return api().getMe(bearer, "application/json").execute().body();
    }

    protected static int icon(TabLayout tabs, int i) {
        // This is the resource id the tab's icon drawable was created from.
        return shadowOf(tabs.getTabAt(i).getIcon()).getCreatedFromResId();
    }

    protected interface IoCall<T> {
        T get() throws IOException;
    }

    /**
     * IOException becomes unchecked, so backend reads can run inside waitFor lambdas.
     */
    protected static <T> T call(IoCall<T> c) {
        try {
            return c.get();
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }
}
