package xd.sce.game;

import android.app.DialogFragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;

/**
 * A dialog that shows one page in a WebView; every URL the page leads to goes through the given
 * client (TaptapLauncher's Alipay H5 payment).
 */
public class WebViewFragment extends DialogFragment {
    private static final String ARG_URL = "url";
    private WebViewClient client;

    public static WebViewFragment newInstance(String url, WebViewClient client) {
        WebViewFragment fragment = new WebViewFragment();
        Bundle args = new Bundle();
        args.putString(ARG_URL, url);
        fragment.setArguments(args);
        // Kept in a field, not in the arguments. A fragment the system re-creates has no client
        // and loads pages with the WebView's default handling.
        fragment.client = client;
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        WebView webView = new WebView(getActivity());
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setDomStorageEnabled(true);
        if (client != null) {
            webView.setWebViewClient(client);
        }
        // The URL comes from the arguments, so it survives re-creation.
        webView.loadUrl(getArguments().getString(ARG_URL));
        return webView;
    }
}
