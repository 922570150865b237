/*
 * Shows a web page in its own screen. `show` puts the URL in an intent extra and starts the
 * activity. `onCreate` loads that URL in a WebView with JavaScript enabled and caching off, and
 * sets up a navigation bar whose back icon closes the screen.
 */
package com.jaldarix.ttwk;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.jaldarix.ttwk.ui.BaseActivity;
import com.jaldarix.ttwk.ui.NavgationBar;

public class TKWebActivity extends BaseActivity {
    /**
     * Extra key shared by show and onCreate.
     */
    private static final String KEY_URL = "key_url";

    public static void show(Context context, String url) {
        Intent intent = new Intent(context, TKWebActivity.class);
        intent.putExtra(KEY_URL, url);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_tkweb);

        WebView webView = (WebView) findViewById(R.id.web_view);
        if (webView != null) {
            WebSettings webSettings = webView.getSettings();
            webSettings.setJavaScriptEnabled(true);
            webSettings.setCacheMode(WebSettings.LOAD_NO_CACHE);
            // A plain WebViewClient keeps link navigation inside this WebView instead of passing
            // it to an external browser.
            webView.setWebViewClient(new WebViewClient());
            webView.loadUrl(getIntent().getStringExtra(KEY_URL));
        }

        NavgationBar detailTitleBar = (NavgationBar) findViewById(R.id.detail_title_bar);
        detailTitleBar.setTitleTextAppearance(this, R.style.MainToolbar_TitleText);
        detailTitleBar.setNavigationIcon(R.drawable.tkr_main_master_back_btn);
        detailTitleBar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }
}
