/*
 * Launch gate: with a network connection it opens HomeActivity at once and closes itself.
 * Otherwise it shows a not-connected toast and finishes after a delay, counted on a background
 * thread.
 */
package link.bfast.openyourdive;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.widget.Toast;

import com.blankj.utilcode.util.NetworkUtils;

public class SplashActivity extends AppCompatActivity {

    /**
     * Delay in milliseconds before the offline splash finishes.
     */
    private static final int SLASH_TIME_OUT = 3500;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (NetworkUtils.isConnected()){
            startActivity(new Intent(SplashActivity.this,HomeActivity.class));
            finish();
        }else {
            Toast.makeText(this, R.string.notconnected, Toast.LENGTH_LONG).show();
            new Thread() {
                @Override
                public void run() {
                    try {
                        // Sleeping on a separate thread keeps the main thread free; finish is then
                        // called from that thread.
                        Thread.sleep(SLASH_TIME_OUT);
                        finish();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }.start();
        }
    }
}
