/*
 * Shows the privacy policy page in a WebView. getLayoutResId supplies the screen layout, and
 * initViews finds the WebView and switches it to software rendering. It then calls setupWebView,
 * which configures page fitting, JavaScript and zoom, makes the background transparent and loads
 * the policy page.
 */
package free.vpn.unblock.proxy.vpnmonster.activity;

import android.annotation.SuppressLint;
import android.graphics.Color;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;

import free.vpn.unblock.proxy.vpnmonster.R;

public class PrivacyPolicyActivity extends BaseActivity {
    private WebView webView;

    @Override
    public int getLayoutResId() {
        return R.layout.activity_privacy_policy;
    }

    @Override
    public void initViews() {
        webView = findViewById(R.id.weibview);
        webView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        setupWebView();
    }

    @SuppressLint("SetJavaScriptEnabled")
    private void setupWebView() {
        WebSettings webSettings = webView.getSettings();
        // Overview mode together with a wide viewport scales the page to fit the screen width, and
        // the single-column algorithm reflows text to that width.
        webSettings.setLoadWithOverviewMode(true);
        webSettings.setUseWideViewPort(true);
        webSettings.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.SINGLE_COLUMN);
        webSettings.setJavaScriptEnabled(true);
        webSettings.setDefaultZoom(WebSettings.ZoomDensity.FAR);
        // A transparent background lets the layout's own background show behind the page.
        webView.setBackgroundColor(Color.TRANSPARENT);

        webView.loadUrl("http://policy.example/2018/05/privacy-policy.html?m=1");
    }
}
