/*
 * Shows the English privacy policy page bundled in the app's assets.
 */
package com.solnodor.typeface.ui.UserActivity;

public class EnglishPrivacyPolicyWebViewActivity extends WebViewActivity {

    @Override
    protected String getPage() {
        return "privacy_policy_en.html";
    }
}
