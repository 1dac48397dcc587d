/*
 * Checks the launcher activity's first-run flow under Robolectric: the agreement dialog, the saved
 * isFirst flag, the permissions requested, the version label, the delayed start of CameraActivity,
 * and the agreement and policy pages the dialog links to. launch resolves the activity through the
 * package's launch intent, so the tests also confirm that the manifest's launcher is
 * WelcomeActivity. Dialog views are read through ShadowDialog.getLatestDialog, and preferences
 * through SharePFTool, whose isFirst key decides whether the dialog appears.
 */
package com.solnodor.typeface.ui.welcomactivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.View;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.TextView;

import org.robolectric.RuntimeEnvironment;

import com.solnodor.common.util.SharePFTool;
import com.solnodor.typeface.R;
import com.solnodor.typeface.ui.UserActivity.ChinesePrivacyPolicyWebViewActivity;
import com.solnodor.typeface.ui.UserActivity.ChineseUserWebViewActivity;
import com.solnodor.typeface.ui.UserActivity.EnglishPrivacyPolicyWebViewActivity;
import com.solnodor.typeface.ui.UserActivity.EnglishUserWebViewActivity;
import com.solnodor.typeface.ui.cameraActivity.CameraActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.Arrays;

/**
 * The first-run tests expect isFirst to be unset at the start, relying on each test getting a new
 * application; only laterLaunchSkipsTheDialog writes it before launching.
 */
@RunWith(RobolectricTestRunner.class)
public class WelcomeActivityTest {

    /** Starts the activity the manifest marks MAIN/LAUNCHER, as the launcher does. */
    @SuppressWarnings("unchecked")
    private ActivityController<Activity> launch() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        Intent intent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        // Loads the launch intent's component class by reflection; if the manifest declared no
        // launcher activity, getLaunchIntentForPackage would return null and this line would
        // throw.
        Class<Activity> launcher = (Class<Activity>) Class.forName(intent.getComponent().getClassName());
        // setup runs create, start and resume with the same intent a launcher would send.
        return Robolectric.buildActivity(launcher, intent).setup();
    }

    private static <T extends View> T find(Dialog dialog, int id) {
        // Generic so callers get a TextView or CheckBox without a cast; an id not in the dialog
        // gives null.
        return dialog.findViewById(id);
    }

    @Test
    public void firstLaunchShowsTheAgreementThatCannotBeCancelled() throws Exception {
        Activity activity = launch().get();
        assertTrue(activity instanceof WelcomeActivity);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        // Not cancelable, so the back press below must leave the dialog showing.
        assertFalse(shadowOf(dialog).isCancelable());
        dialog.onBackPressed();
        assertTrue(dialog.isShowing());
    }

    @Test
    public void agreeingSavesAsksPermissionsShowsVersionAndOpensCamera() throws Exception {
        ActivityController<Activity> controller = launch();
        Activity activity = controller.get();
        Dialog dialog = ShadowDialog.getLatestDialog();
        TextView confirm = find(dialog, R.id.mShowText);
        CheckBox check = find(dialog, R.id.userCheck);
        // The confirm button starts disabled and is expected to be enabled only by checking the
        // box.
        assertFalse(confirm.isEnabled());

        // "continue" on an unchecked box only checks it
        find(dialog, R.id.continueTv).performClick();
        assertTrue(check.isChecked());
        assertTrue(confirm.isEnabled());
        assertTrue(dialog.isShowing());
        // Read with a default of true, so isFirst must still be unset or true while the dialog is
        // open.
        assertTrue(SharePFTool.getInstance().getBooleanValueByKey("isFirst", true));

        confirm.performClick();
        assertFalse(dialog.isShowing());
        assertFalse(SharePFTool.getInstance().getBooleanValueByKey("isFirst", true));
        // Expects exactly these five permissions, in this order, in one request.
        String[] asked = shadowOf(activity).getLastRequestedPermission().requestedPermissions;
        assertEquals(Arrays.asList(Manifest.permission.CAMERA, Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.RECORD_AUDIO), Arrays.asList(asked));

        // Clears activities started so far so the later getNextStartedActivity sees only what
        // follows the permission result.
        shadowOf(activity).clearNextStartedActivities();
        int[] results = new int[asked.length];
        // Every entry starts at PERMISSION_GRANTED (0); denying index 3, fine location, checks
        // that one refusal does not stop the flow.
        results[3] = PackageManager.PERMISSION_DENIED;
        activity.onRequestPermissionsResult(291, asked, results);
        shadowOf(Looper.getMainLooper()).idle();
        TextView version = activity.findViewById(R.id.versionTv);
        // The version label must be set right after the permission result, before any delay.
        assertEquals("version V1.0.0", version.getText().toString());
        assertNull(shadowOf(activity).getNextStartedActivity());

        // One more second of main-looper time lets the delayed start of CameraActivity run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(CameraActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        // Pausing once the camera has started is expected to finish the welcome activity.
        controller.pause();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void cancelFinishes() throws Exception {
        Activity activity = launch().get();
        find(ShadowDialog.getLatestDialog(), R.id.mCancelText).performClick();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void laterLaunchSkipsTheDialog() throws Exception {
        SharePFTool.getInstance().putBooleanValue("isFirst", false);
        Activity activity = launch().get();
        // Null means this test showed no dialog at all.
        assertNull(ShadowDialog.getLatestDialog());
        TextView version = activity.findViewById(R.id.versionTv);
        assertEquals("version V1.0.0", version.getText().toString());
    }

    private Class<?>[] linkTargets() throws Exception {
        // Launches, finds the clickable spans in the dialog text, clicks each in turn and returns
        // the activity class each click started, in span order.
        Activity activity = launch().get();
        TextView content = find(ShadowDialog.getLatestDialog(), R.id.mContent);
        ClickableSpan[] spans = ((Spanned) content.getText()).getSpans(0, content.length(), ClickableSpan.class);
        assertEquals(2, spans.length);
        Class<?>[] started = new Class<?>[2];
        for (int i = 0; i < 2; i++) {
            spans[i].onClick(content);
            // The intent is read right after each click, so started[i] belongs to spans[i].
            started[i] = Class.forName(shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        }
        return started;
    }

    @Test
    @Config(qualifiers = "zh")
    public void linksOpenChinesePages() throws Exception {
        // With the zh qualifier the first span opens the Chinese user agreement and the second the
        // Chinese privacy policy.
        assertEquals(Arrays.asList(ChineseUserWebViewActivity.class, ChinesePrivacyPolicyWebViewActivity.class),
                Arrays.asList(linkTargets()));
    }

    @Test
    @Config(qualifiers = "en")
    public void linksOpenEnglishPages() throws Exception {
        // Same span order as the Chinese case, now resolving to the English pages.
        assertEquals(Arrays.asList(EnglishUserWebViewActivity.class, EnglishPrivacyPolicyWebViewActivity.class),
                Arrays.asList(linkTargets()));
    }

    @Test
    public void eachPageLoadsItsShippedFile() throws Exception {
        Class<?>[] pages = {ChineseUserWebViewActivity.class, EnglishUserWebViewActivity.class,
                ChinesePrivacyPolicyWebViewActivity.class, EnglishPrivacyPolicyWebViewActivity.class};
        String[] files = {"user_agreement_zh.html", "user_agreement_en.html", "privacy_policy_zh.html",
                "privacy_policy_en.html"};
        // pages[i] and files[i] pair by index.
        for (int i = 0; i < pages.length; i++) {
            @SuppressWarnings("unchecked")
            Activity page = Robolectric.buildActivity((Class<Activity>) pages[i]).setup().get();
            WebView webView = page.findViewById(R.id.webView);
            // Each page must load its file from the APK assets through the android_asset URL.
            assertEquals("file:///android_asset/" + files[i], shadowOf(webView).getLastLoadedUrl());
            // open throws if the asset is missing, and read returns -1 for an empty file, so this
            // fails on either.
            assertTrue(page.getAssets().open(files[i]).read() > 0);
        }
    }
}
