/*
 * Shows the Chinese privacy policy page bundled in the app's assets.
 */
package com.solnodor.typeface.ui.UserActivity;

public class ChinesePrivacyPolicyWebViewActivity extends WebViewActivity {

    @Override
    protected String getPage() {
        return "privacy_policy_zh.html";
    }
}
