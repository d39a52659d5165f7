package com.gallazo.band.activity;

import android.os.Bundle;
import android.webkit.WebView;

import com.gallazo.band.R;
import com.gallazo.band.view.TitleBar;

/**
 * Shows the page of the "url" extra under the title of the "title" extra.
 */
public class WebViewActivity extends BaseAppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_web_view);

        ((TitleBar) findViewById(R.id.title_bar)).setTiteText(getIntent().getStringExtra("title"));
        ((WebView) findViewById(R.id.webview)).loadUrl(getIntent().getStringExtra("url"));
    }
}
