package link.bfast.openyourdive;

import org.junit.Test;

import static org.junit.Assert.assertEquals;

public class LaunchTest extends AppTest {

    @Test
    public void launchOpensHomeAsGuest() {
        HomeActivity home = launch(true);
        android.widget.TextView title = home.findViewById(R.id.toolbar_top).findViewById(R.id.title);
        assertEquals(str(R.string.search_tb_title), title.getText().toString());
    }

    @Test
    public void fixtureDiverLogsIn() {
        String mail = newDiver("Ana", "Marseille", 43.29, 5.37);
        HomeActivity home = launchLoggedIn(mail);
        assertEquals(android.view.View.GONE, home.findViewById(R.id.disabletab).getVisibility());
    }
}
