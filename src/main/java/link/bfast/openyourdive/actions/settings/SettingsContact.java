/*
 * Loads a static HTML page from the server into a WebView. The page name comes in as a fragment
 * argument and is appended to the server's static/html/ folder.
 */
package link.bfast.openyourdive.actions.settings;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import link.bfast.openyourdive.R;
import link.bfast.openyourdive.remote.LoginServiceGenerator;

public class SettingsContact extends Fragment {
    
    /**
     * Set from the "page" argument in onCreate. When that argument is missing it stays empty, and
     * the address ends at the folder itself.
     */
    private String page = "";

    public SettingsContact() {   }

    public static SettingsContact newInstance(String page) {
        SettingsContact fragment = new SettingsContact();
        Bundle args = new Bundle();
        args.putString("page", page);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        page = getArguments().getString("page", "");
    }

    public void onAttach(Context context) {
        super.onAttach(context);
    }

    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        final View settingsView = inflater.inflate(R.layout.webview, container, false);
        if (settingsView == null) {
            return null;
        }

        WebView webView = (WebView) settingsView.findViewById(R.id.webView1);

        // For page "legal" the address is BASE_URL followed by static/html/legal.
        webView.loadUrl(LoginServiceGenerator.BASE_URL + "static/html/" + page);

        return settingsView;
    }
}
