/*
 * Displays one web page. getWeb supplies a JieWeb, by default the pass object's first entry.
 * initView sets the title and subtitle from it, adds a WebView to the body area and loads its URL.
 * Subclasses override getWeb to build the page themselves.
 */
package com.evsafen.ui.activity;

import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.evsafen.ui.R;
import com.evsafen.ui.util.JiePassObject;
import com.evsafen.ui.vo.JieWeb;

/**
 * 網頁畫面：載入傳入的 JieWeb（標題、副標題、網址）。
 */
public class JieUIWebActivity extends JieUIActivity {

    @Override
    protected void initView(JiePassObject passObject) {
        super.initView(passObject);
        JieWeb web = getWeb(passObject);
        if (checkPassObjectNotNull(web)) {
            setTitle(web.title);
            setSubtitle(web.subtitle);
            WebView webView = new WebView(this);
            webView.getSettings().setJavaScriptEnabled(true);
            // When the flag is true, images from the network are not fetched.
            webView.getSettings().setBlockNetworkImage(web.loadingBlockNetworkImage);
            // A plain WebViewClient keeps link navigation inside this WebView instead of handing
            // it to a browser app.
            webView.setWebViewClient(new WebViewClient());
            ((ViewGroup) findViewById(R.id.bodyPagesLayout)).addView(webView);
            webView.loadUrl(web.url);
        }
    }

    /**
     * 要載入的網頁，預設為傳入的第 0 個物件。
     */
    protected JieWeb getWeb(JiePassObject passObject) {
        return (JieWeb) passObject.getObject(0);
    }

    @Override
    protected void addToolbarMenu() {
    }
}
