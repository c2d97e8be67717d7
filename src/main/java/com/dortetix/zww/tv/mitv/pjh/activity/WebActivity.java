/*
 * An activity that shows one web page in a WebView. onCreate reads the extras, shows the title,
 * turns on JavaScript and loads the URL. BACK walks the WebView history and closes the activity
 * once no earlier page is left, and onDestroy releases the WebView.
 */
package com.dortetix.zww.tv.mitv.pjh.activity;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.view.KeyEvent;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import com.dortetix.zww.tv.mitv.BaseActivity;
import com.dortetix.zww.tv.mitv.R;
import com.dortetix.zww.tv.mitv.util.log;

/**
 * In-app web page: shows the extra "web_url" under the title "web_title". "web_type" names the
 * opener (500 FAQ answer, 700 toy exchange); banner links pass none.
 */
public class WebActivity extends BaseActivity {
    private WebView mWebView;

    @SuppressLint("SetJavaScriptEnabled")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_web);
        String title = getIntent().getStringExtra("web_title");
        String url = getIntent().getStringExtra("web_url");
        // When the extra is absent the type defaults to 0, and here it is only logged.
        int type = getIntent().getIntExtra("web_type", 0);
        log.d("--------- web_type = " + type + ", web_url = " + url);

        TextView tv_title = (TextView) findViewById(R.id.tv_title_web);
        // A missing title shows as empty text rather than passing null to setText.
        tv_title.setText(title == null ? "" : title);

        mWebView = (WebView) findViewById(R.id.wv_web);
        mWebView.getSettings().setJavaScriptEnabled(true);
        // Links open in this WebView, so BACK can walk back through them.
        mWebView.setWebViewClient(new WebViewClient());
        // Focus goes to the WebView so that D-pad key events reach the page.
        mWebView.requestFocus();
        // With no URL the WebView stays blank.
        if (url != null) {
            mWebView.loadUrl(url);
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (mWebView.canGoBack()) {
                mWebView.goBack();
            } else {
                finish();
            }
            // BACK is consumed in both branches, so the superclass never receives it.
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onDestroy() {
        mWebView.destroy();
        super.onDestroy();
    }
}
