/*
 * Displays the terms page in a WebView and closes itself when the OK button is pressed. The page
 * address is built from LoginServiceGenerator.BASE_URL, and closing pops the fragment manager's
 * back stack, so the screen is expected to have been added with addToBackStack.
 */
package link.bfast.openyourdive.actions.registration;

import android.content.Context;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v7.widget.AppCompatButton;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import link.bfast.openyourdive.R;
import link.bfast.openyourdive.remote.LoginServiceGenerator;

public class CGU extends Fragment implements View.OnClickListener{

    private Context context;
    private FragmentManager newFragmentManager;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View rootView = inflater.inflate(R.layout.cgu_fragment, container, false);

        if (rootView == null) {
            return null;
        }

        WebView myWebView = (WebView) rootView.findViewById(R.id.webView2);
        // Appends a relative path to BASE_URL, so the base must end with a slash for the address
        // to be well formed.
        myWebView.loadUrl(LoginServiceGenerator.BASE_URL + "static/html/terms");
        AppCompatButton okBtn = (AppCompatButton) rootView.findViewById(R.id.ok_btn);
        okBtn.setOnClickListener(this);

        return rootView;
    }

    public static CGU newInstance() {
        CGU fragment = new CGU();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }


    @Override
    public void onAttach(Context context) {
        // The fragment manager is captured here so that onClick can pop the back stack without
        // looking it up again.
        newFragmentManager = getFragmentManager();
        this.context = context;
        super.onAttach(context);
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.ok_btn:
               // Pops the top back-stack entry, which removes this screen when it was the most
               // recent transaction.
               newFragmentManager.popBackStack();
                break;
        }
    }
}
