/*
 * Activity that shows, in a WebView, the URL passed in the starting intent's extra under
 * TweetsActivity.TWITTER_AUTHENTICATION_URL. Its WebView client catches any navigation whose URL
 * begins with TWITTER_CALLBACK_URL, hands that whole URL as data to a new TweetsActivity, and
 * closes this screen.
 */
package com.torbeto.nhsemployers.twitter;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.torbeto.nhsemployers.R;

/**
 * Shows Twitter's sign-in page. When the page goes on to the callback URL, TweetsActivity is started
 * with that URI, which carries the verifier.
 */
public class TwitterWebView extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_twitter_webview);

        WebView webView = (WebView) findViewById(R.id.webView);
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Returning false lets the WebView load every other URL itself, while returning
                // true at the callback keeps it from loading the callback URL.
                if (!url.startsWith(TweetsActivity.TWITTER_CALLBACK_URL))
                    return false;

                Intent intent = new Intent(TwitterWebView.this, TweetsActivity.class);
                intent.setData(Uri.parse(url));
                startActivity(intent);
                // finish removes this screen, so going back from TweetsActivity does not reach the
                // sign-in page again.
                finish();
                return true;
            }
        });
        webView.loadUrl(getIntent().getStringExtra(TweetsActivity.TWITTER_AUTHENTICATION_URL));
    }
}
