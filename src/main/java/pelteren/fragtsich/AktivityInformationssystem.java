/*
 * Fragment that shows, in a WebView, the page whose URL api_funktions.get_infosystem returns.
 * onCreateView only inflates the layout and creates the helper. Each onResume sets up the WebView
 * and loads the URL again.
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

public class AktivityInformationssystem extends Fragment {
    private ValueCallback<Uri[]> fileChooserCallback;
    api_funktions _funktions = null;
    WebView webView = null;
    View view = null;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        this.view = inflater.inflate(R.layout.activity_infosystem, container, false);
        this._funktions = new api_funktions(getContext());
        return this.view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // The view saved in onCreateView is looked up here, so this needs onCreateView to have run
        // first.
        this.webView = this.view.findViewById(R.id.webview);
        this.webView.getSettings().setJavaScriptEnabled(true);
        // A plain WebViewClient keeps link navigation inside this WebView instead of handing it to
        // a browser.
        this.webView.setWebViewClient(new WebViewClient());
        this.webView.getSettings().setJavaScriptEnabled(true);
        this.webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        this.webView.getSettings().setBuiltInZoomControls(true);
        try {
            String url = this._funktions.get_infosystem();
            this.webView.loadUrl(url);
        } catch (Exception e) {
        }
    }
}
