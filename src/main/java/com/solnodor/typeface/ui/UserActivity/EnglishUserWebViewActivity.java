/*
 * Shows the English user agreement page bundled in the app's assets.
 */
package com.solnodor.typeface.ui.UserActivity;

public class EnglishUserWebViewActivity extends WebViewActivity {

    @Override
    protected String getPage() {
        return "user_agreement_en.html";
    }
}
