/*
 * Fragment that shows, in a WebView, the calendar page whose URL
 * api_funktions.get_kalender_infosystem returns. The WebView is set up once in onCreateView, and
 * each onResume loads the URL again, so returning to the fragment reloads the page.
 */
package pelteren.fragtsich;

import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.ValueCallback;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.fragment.app.Fragment;

public class AktivityKalender extends Fragment {
    private ValueCallback<Uri[]> fileChooserCallback;
    api_funktions _funktions = null;
    WebView webView = null;
    View view = null;
    WebViewClient webViewClient = null;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        this.view = inflater.inflate(R.layout.activity_kalender, container, false);
        this._funktions = new api_funktions(getContext());
        this.webViewClient = new WebViewClient();
        // The WebView is fetched and configured here so that onResume only has to load the URL.
        this.webView = this.view.findViewById(R.id.webview);
        this.webView.getSettings().setJavaScriptEnabled(true);
        this.webView.setWebViewClient(this.webViewClient);
        this.webView.getSettings().setJavaScriptEnabled(true);
        this.webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        this.webView.getSettings().setBuiltInZoomControls(true);
        return this.view;
    }

    @Override
    public void onResume() {
        super.onResume();
        try {
            String url = this._funktions.get_kalender_infosystem();
            this.webView.loadUrl(url);
        } catch (Exception e) {
        }
    }
}
