/*
 * Shows the Chinese user agreement page bundled in the app's assets.
 */
package com.solnodor.typeface.ui.UserActivity;

public class ChineseUserWebViewActivity extends WebViewActivity {

    @Override
    protected String getPage() {
        return "user_agreement_zh.html";
    }
}
