/*
 * Base screen that loads one bundled asset page into a WebView; each subclass picks the page only
 * by the file name it returns from getPage().
 */
package com.solnodor.typeface.ui.UserActivity;

import android.os.Bundle;
import android.webkit.WebView;

import androidx.appcompat.app.AppCompatActivity;

import com.solnodor.typeface.R;

/**
 * 协议页面: 显示随应用附带的网页 (assets)
 */
abstract class WebViewActivity extends AppCompatActivity {

    /**
     * @return assets 中的页面文件名
     */
    protected abstract String getPage();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_web_view);
        WebView webView = findViewById(R.id.webView);
        // The name is joined to the asset URL as is, so it must be a plain relative asset path.
        webView.loadUrl("file:///android_asset/" + getPage());
    }
}
