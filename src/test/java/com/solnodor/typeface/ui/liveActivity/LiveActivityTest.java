/*
 * Robolectric tests for LiveActivity, opened with a connected gimbal passed as the "bledevice"
 * extra. They check the language-dependent list of live apps, where installed apps get an icon
 * without the _un suffix and a More row comes last. They also check the request for the overlay
 * permission, the floating overlay window, the screen-capture consent, and the start and stop of
 * FaceService. Helpers register launcher apps in the shadow package manager, launch the activity,
 * read the rows as "name:icon", find the floating window among the WindowManager's views and send
 * touch events. A typical test grants or denies overlays, launches, taps a row, takes the capture
 * intent and returns a result to it.
 */
package com.solnodor.typeface.ui.liveActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.projection.MediaProjectionManager;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.Settings;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.clj.fastble.data.BleDevice;
import com.solnodor.typeface.R;
import com.solnodor.typeface.service.FaceService;
import com.solnodor.typeface.service.FaceServiceTest;
import com.solnodor.typeface.ui.cameraActivity.CameraActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The live screen, opened from the camera screen with a connected gimbal: the app
 * list, the overlay permission, the floating window, the capture consent and FaceService.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "en")
public class LiveActivityTest {

    /**
     * The Robolectric application, used for the package manager, services and started intents.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * A connected device from FaceServiceTest. It goes in as the "bledevice" extra and is expected
     * back, by MAC, in the FaceService intent.
     */
    private BleDevice gimbal;

    @Before
    public void setUp() {
        gimbal = FaceServiceTest.connectGimbal("C0:11:22:33:44:55");
    }

    /** Installs an app with a launcher activity. */
    private void install(String packageName) {
        // Registers packageName.MainActivity with a MAIN/LAUNCHER filter. LiveActivity then treats
        // the package as installed, and consent launches this component.
        ComponentName main = new ComponentName(packageName, packageName + ".MainActivity");
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(main);
        IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
        filter.addCategory(Intent.CATEGORY_LAUNCHER);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(main, filter);
    }

    private ActivityController<LiveActivity> launch() {
        Intent intent = new Intent(app, LiveActivity.class).putExtra("bledevice", gimbal);
        // setup() runs create, start and resume, and the idle runs work posted during startup, so
        // the list is bound before a test reads it.
        ActivityController<LiveActivity> controller = Robolectric.buildActivity(LiveActivity.class, intent).setup();
        shadowOf(Looper.getMainLooper()).idle();
        return controller;
    }

    private static View row(Activity activity, int position) {
        RecyclerView list = activity.findViewById(R.id.recyclerView);
        // findViewHolderForAdapterPosition returns null for a row that isn't laid out, so this
        // depends on every row being bound.
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    /** Each row as "name:icon". */
    private static List<String> rows(Activity activity) {
        RecyclerView list = activity.findViewById(R.id.recyclerView);
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
            View row = row(activity, i);
            ImageView icon = row.findViewById(R.id.appIconIv);
            // The resource id the icon drawable was loaded from. Its entry name lets expectations
            // read like "more_live_icon".
            int iconId = shadowOf(icon.getDrawable()).getCreatedFromResId();
            rows.add(((TextView) row.findViewById(R.id.appNameTv)).getText() + ":"
                    + activity.getResources().getResourceEntryName(iconId));
        }
        return rows;
    }

    /** The floating window, or null when none is shown. */
    private static View floatingWindow(Activity activity) {
        // Searches the views added to the activity's WindowManager and returns the one holding
        // R.id.app_icon.
        ShadowWindowManagerImpl wm = Shadow.extract(activity.getSystemService(Context.WINDOW_SERVICE));
        for (View view : wm.getViews()) {
            if (view.findViewById(R.id.app_icon) != null) {
                return view;
            }
        }
        return null;
    }

    private static void touch(View view, int action, float x, float y) {
        long now = SystemClock.uptimeMillis();
        // A single-pointer event whose down time and event time are both now. It is recycled after
        // dispatch.
        MotionEvent event = MotionEvent.obtain(now, now, action, x, y, 0);
        view.dispatchTouchEvent(event);
        event.recycle();
    }

    @Test
    @Config(qualifiers = "zh")
    public void chineseListShowsInstalledAppsInColourAndMoreLast() {
        // Both installed packages show plain icons, the rest show _un icons, and the localized
        // More row is last.
        install("com.ss.android.ugc.aweme");
        install("com.tencent.mm");
        LiveActivity activity = launch().get();
        assertEquals(Arrays.asList("抖音:douyin_live_icon", "快手:ks_live_icon_un", "微信:wechat_live_icon",
                "微视:ws_live_icon_un", "斗鱼:douyou_live_icon_un", "虎牙:huya_live_icon_un",
                activity.getString(R.string.more) + ":more_live_icon"), rows(activity));
    }

    @Test
    public void otherLanguagesListTheirAppsAndATapOnAMissingOneOnlyToasts() {
        install("com.zhiliaoapp.musically");
        LiveActivity activity = launch().get();
        // Only the installed package, the third row, has a plain icon.
        assertEquals(Arrays.asList("Twitter:tt_live_icon_un", "FaceBook:face_book_live_icon_un",
                "TikTok:douyin_live_icon", "More:more_live_icon"), rows(activity));

        // With overlays allowed, row 0's app is still not installed, so the tap only toasts: no
        // activity starts and no window appears.
        ShadowSettings.setCanDrawOverlays(true);
        row(activity, 0).performClick();
        assertEquals(activity.getString(R.string.not_find_app), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertNull(floatingWindow(activity));
    }

    @Test
    public void withoutOverlayPermissionTheOverlaySettingsAreAskedFor() {
        install("com.twitter.android");
        // Without the overlay permission, the tap opens the overlay settings for this app's
        // package and shows open_window. No window appears and no service starts.
        ShadowSettings.setCanDrawOverlays(false);
        LiveActivity activity = launch().get();
        row(activity, 0).performClick();

        ShadowActivity.IntentForResult asked = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, asked.intent.getAction());
        assertEquals(Uri.parse("package:com.solnodor.typeface"), asked.intent.getData());
        assertEquals(activity.getString(R.string.open_window), ShadowToast.getTextOfLatestToast());
        assertNull(floatingWindow(activity));
        assertNull(shadowOf(app).getNextStartedService());
    }

    @Test
    public void consentLaunchesTheAppStartsFaceServiceWithTheGimbalAndLeavingStopsIt() {
        install("com.twitter.android");
        ShadowSettings.setCanDrawOverlays(true);
        ActivityController<LiveActivity> controller = launch();
        LiveActivity activity = controller.get();
        row(activity, 0).performClick();

        // The floating window already shows after the tap, before consent, as an application
        // overlay.
        View window = floatingWindow(activity);
        assertEquals(WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY,
                ((WindowManager.LayoutParams) window.getLayoutParams()).type);
        ShadowActivity.IntentForResult capture = shadowOf(activity).getNextStartedActivityForResult();
        MediaProjectionManager mpm = (MediaProjectionManager) app.getSystemService(Context.MEDIA_PROJECTION_SERVICE);
        // The consent request is identified by the component of the screen-capture intent.
        assertEquals(mpm.createScreenCaptureIntent().getComponent(), capture.intent.getComponent());

        Intent consent = FaceServiceTest.consent();
        // Delivers RESULT_OK and the consent intent to the activity. The app's main activity must
        // then start, along with FaceService carrying result_code, intent and the gimbal.
        shadowOf(activity).receiveResult(capture.intent, Activity.RESULT_OK, consent);
        assertEquals(new ComponentName("com.twitter.android", "com.twitter.android.MainActivity"),
                shadowOf(activity).getNextStartedActivity().getComponent());
        Intent service = shadowOf(app).getNextStartedService();
        assertEquals(FaceService.class.getName(), service.getComponent().getClassName());
        assertEquals(Activity.RESULT_OK, service.getIntExtra("result_code", 0));
        assertEquals(consent, service.getParcelableExtra("intent"));
        assertEquals(gimbal.getMac(), ((BleDevice) service.getParcelableExtra("bledevice")).getMac());

        // Destroying LiveActivity stops FaceService.
        controller.pause().stop().destroy();
        assertEquals(FaceService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
    }

    @Test
    public void consentForMoreMovesTheTaskBack() {
        ShadowSettings.setCanDrawOverlays(true);
        LiveActivity activity = launch().get();
        // With nothing installed the English list has four rows, so index 3 is More. Consent then
        // moves the task back and still starts FaceService.
        row(activity, 3).performClick();
        ShadowActivity.IntentForResult capture = shadowOf(activity).getNextStartedActivityForResult();
        shadowOf(activity).receiveResult(capture.intent, Activity.RESULT_OK, FaceServiceTest.consent());
        assertTrue(shadowOf(activity).isTaskMovedToBack());
        assertEquals(FaceService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
    }

    @Test
    public void floatingWindowDragsWithTheFingerAndADoubleTapOpensTheCamera() throws InterruptedException {
        ShadowSettings.setCanDrawOverlays(true);
        LiveActivity activity = launch().get();
        row(activity, 3).performClick();
        shadowOf(activity).getNextStartedActivity(); // the capture consent
        // The started consent intent was taken off the queue, so later null checks only see
        // activities started by touches.
        View window = floatingWindow(activity);

        // the window tells a double tap by the wall clock: a press within 200 ms of the last release
        Thread.sleep(300);
        touch(window, MotionEvent.ACTION_DOWN, 100, 100);
        touch(window, MotionEvent.ACTION_MOVE, 130, 120);
        touch(window, MotionEvent.ACTION_MOVE, 160, 140);
        // The finger moved 60 right and 40 down from (100,100), so the window's x and y end at 60
        // and 40.
        touch(window, MotionEvent.ACTION_UP, 160, 140);
        WindowManager.LayoutParams params = (WindowManager.LayoutParams) floatingWindow(activity).getLayoutParams();
        assertEquals(60, params.x);
        assertEquals(40, params.y);
        // A drag is not a tap, so no activity starts.
        assertNull(shadowOf(activity).getNextStartedActivity());

        // Waits again so the next press isn't within 200 ms of the drag's release.
        Thread.sleep(300);
        touch(window, MotionEvent.ACTION_DOWN, 160, 140);
        touch(window, MotionEvent.ACTION_UP, 160, 140);
        assertNull(shadowOf(activity).getNextStartedActivity());
        // This press comes within 200 ms of the last release, so it is a double tap and opens
        // CameraActivity with FLAG_ACTIVITY_NEW_TASK.
        touch(window, MotionEvent.ACTION_DOWN, 160, 140);
        touch(window, MotionEvent.ACTION_UP, 160, 140);
        Intent camera = shadowOf(activity).getNextStartedActivity();
        assertEquals(CameraActivity.class.getName(), camera.getComponent().getClassName());
        assertTrue((camera.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
    }
}
