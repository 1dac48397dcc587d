/*
 * Runs the camera screen under Robolectric with native graphics and two shadows. Every
 * SurfaceView's holder hands out a Surface that reports itself valid and draws into one shared
 * static bitmap. GLSurfaceView's resume and pause do nothing. start() launches the app from its
 * launcher intent and follows the welcome screen into the camera screen, so the real startup path
 * runs. Tests feed NV21 frames through CameraTestSupport and read back several things: the green
 * face box on the overlay bitmap, drawable resource ids of the controls, parameters of the open
 * camera, and private activity fields by reflection. setUp resets the statics and the overlay
 * bitmap, which outlive a single activity.
 */
package com.solnodor.typeface.ui.cameraActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.RectF;
import android.hardware.Camera;
import android.opengl.GLSurfaceView;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.solnodor.common.util.SharePFTool;
import com.solnodor.typeface.CameraTestSupport;
import com.solnodor.typeface.R;
import com.solnodor.typeface.application.MyApplication;
import com.solnodor.typeface.databinding.ActivityCameraBinding;
import com.solnodor.typeface.databinding.CameraMoreLayoutBinding;
import com.solnodor.typeface.databinding.CameraSettingLayoutBinding;
import com.solnodor.typeface.display.glutils.STUtils;
import com.solnodor.typeface.util.BleCodeUtils;
import com.solnodor.typeface.widget.TimePickView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * Jobs 3, 4 and 9: the camera screen (preview frames, face box, controls), its settings panel and
 * the face follow. The test plays a front camera (id 0, orientation 270) and a rear one (id 1,
 * orientation 90) and hands NV21 frames to the preview callback; a bright square is the face the
 * tracker stand-in finds. The overlay SurfaceView gets a bitmap-backed surface from
 * {@link OverlaySurfaceView}, since Robolectric gives it none.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = {CameraActivityTest.OverlaySurfaceView.class, CameraActivityTest.NoGlSurfaceView.class})
public class CameraActivityTest {

    // The colour the face box is expected in; greenBox accepts a green channel within 2 of 218
    // with zero red and blue.
    private static final int GREEN = Color.rgb(0, 218, 0);

    /** Gives every SurfaceView a valid surface whose canvas draws into one bitmap of the view's size. */
    @Implements(SurfaceView.class)
    public static class OverlaySurfaceView extends ShadowSurfaceView {
        /**
         * Static so greenBox can read it without a handle on the shadow. All SurfaceViews, the
         * GLSurfaceView included, draw into this one bitmap. It is created on the first lockCanvas
         * at that view's size and cleared in setUp.
         */
        static Bitmap overlay;
        @RealObject
        private SurfaceView view;
        /**
         * Built once per shadow, so repeated getHolder calls on a view return the same holder and
         * Surface.
         */
        private final SurfaceHolder holder = new FakeSurfaceHolder() {
            private final Surface surface = new Surface() {
                @Override
                public boolean isValid() {
                    // Always reports true, so drawing code that checks the Surface's validity
                    // first goes on to draw.
                    return true;
                }
            };

            @Override
            public Surface getSurface() {
                return surface;
            }

            @Override
            public Canvas lockCanvas() {
                // The first lock fixes the bitmap's size; a later view of another size still draws
                // into that same bitmap.
                if (overlay == null) {
                    overlay = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
                }
                // A new Canvas on the same bitmap each time, so pixels stay between frames unless
                // the drawer clears them. The dark-frame check in the first test depends on the
                // activity clearing it.
                return new Canvas(overlay);
            }

            @Override
            public void unlockCanvasAndPost(Canvas canvas) {
            }
        };

        @Implementation
        protected SurfaceHolder getHolder() {
            return holder;
        }
    }

    /** The GLSurfaceView is a SurfaceView too, so it needs this shadow's type; no GL thread, as in Robolectric's own. */
    @Implements(GLSurfaceView.class)
    public static class NoGlSurfaceView extends OverlaySurfaceView {
        /**
         * Left empty so no GL render thread is started or stopped on resume and pause.
         */
        @Implementation
        protected void onResume() {
        }

        @Implementation
        protected void onPause() {
        }
    }

    @Before
    public void setUp() {
        SharePFTool.getInstance().putBooleanValue("isFirst", false);
        // Static and read at startup; false makes the front camera (id 0) open first, as the first
        // test asserts.
        CameraActivity.isRearCamera = false;
        MyApplication.deviceMac = 0;
        BleCodeUtils.is50ms = false;
        // Cleared so each test's first lockCanvas creates a fresh bitmap and greenBox starts from
        // null.
        OverlaySurfaceView.overlay = null;
        CameraTestSupport.addCameras();
    }

    /** Launches the app as the launcher does; the welcome screen opens the camera screen after 1 s. */
    @SuppressWarnings("unchecked")
    private static CameraActivity start() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // The launcher activity is resolved from the manifest, so the welcome class is found by
        // name at runtime.
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        Activity welcome = Robolectric.buildActivity(
                (Class<Activity>) Class.forName(launch.getComponent().getClassName()), launch).setup().get();
        // One second of looper time lets the welcome screen's delayed start fire.
        // getNextStartedActivity then returns that intent, which builds the camera screen so its
        // extras are kept.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        Intent camera = shadowOf(welcome).getNextStartedActivity();
        CameraActivity activity = Robolectric.buildActivity(CameraActivity.class, camera).setup().get();
        // Lets startup work posted on the main looper run before tests inspect the screen.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        return activity;
    }

    private static CameraMoreLayoutBinding more(CameraActivity activity) {
        // The activity's binding is private; moreLayout is the included controls layout.
        return ReflectionHelpers.<ActivityCameraBinding>getField(activity, "mDataBinding").moreLayout;
    }

    /** The face box in the upright frame for a square at (left, top) of the front camera's sensor frame. */
    private static Rect frontUpright(int left, int top, int size) {
        // front: turned clockwise by 270 and mirrored, so sensor (x, y) shows at (479 - y, 639 - x)
        return new Rect(480 - top - size, 640 - left - size, 480 - top, 640 - left);
    }

    /** The bounding box of the green pixels on the overlay, or null. */
    private static Rect greenBox() {
        Bitmap bitmap = OverlaySurfaceView.overlay;
        Rect box = null;
        // The loop is skipped while nothing has drawn yet, so null means no green pixel at all.
        for (int y = 0; bitmap != null && y < bitmap.getHeight(); y++) {
            for (int x = 0; x < bitmap.getWidth(); x++) {
                int pixel = bitmap.getPixel(x, y);
                // the thin line is drawn half transparent across two pixels, so the colour is a shade off
                if (Color.alpha(pixel) > 0 && Color.red(pixel) == 0 && Color.blue(pixel) == 0
                        && Math.abs(Color.green(pixel) - Color.green(GREEN)) <= 2) {
                    if (box == null) {
                        box = new Rect(x, y, x + 1, y + 1);
                    } else {
                        // Rect.union(x, y) moves an edge to the point itself, so right and bottom
                        // end on the last green pixel rather than one past it; the first test
                        // allows one pixel of difference.
                        box.union(x, y);
                    }
                }
            }
        }
        return box;
    }

    private static int iconOf(ImageView view) {
        // Expects a drawable to be set; the shadow gives the resource id it was created from.
        return shadowOf(view.getDrawable()).getCreatedFromResId();
    }

    private static void touch(Activity activity, int action, float x, float y) {
        // Down time and event time are both now; the event is recycled once dispatched.
        MotionEvent event = MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), action, x, y, 0);
        activity.dispatchTouchEvent(event);
        event.recycle();
    }

    private static void swipe(Activity activity, float fromX, float toX) {
        // A fixed height and a midpoint move make a plain horizontal drag; from 250 to 50 is
        // leftwards, from 50 to 250 rightwards.
        float y = 200;
        touch(activity, MotionEvent.ACTION_DOWN, fromX, y);
        touch(activity, MotionEvent.ACTION_MOVE, (fromX + toX) / 2, y);
        touch(activity, MotionEvent.ACTION_MOVE, toX, y);
        touch(activity, MotionEvent.ACTION_UP, toX, y);
    }

    @Test
    public void faceDrawsGreenBoxAndStartsCountdownDarkFrameClears() throws Exception {
        CameraActivity activity = start();
        assertEquals(0, ShadowCamera.getLastOpenedCameraId());
        SurfaceView overlayView = activity.findViewById(R.id.mSurfaceView);

        // A 100-pixel square at sensor (270, 190). frontUpright turns this into (190, 270, 290,
        // 370) in the 480x640 upright frame, which is then scaled onto the overlay's size.
        CameraTestSupport.deliver(activity, CameraTestSupport.frame(270, 190, 100));
        assertTrue(CameraTestSupport.waitFor(() -> greenBox() != null, 2000));
        Rect expected = STUtils.adjustToScreenRectMin2(frontUpright(270, 190, 100),
                overlayView.getWidth(), overlayView.getHeight(), 480, 640);
        Rect box = greenBox();
        // Allows one pixel of difference on each edge, from rounding in the scaling and the
        // half-transparent line.
        assertTrue(box + " vs " + expected, Math.abs(box.left - expected.left) <= 1 && Math.abs(box.top - expected.top) <= 1
                && Math.abs(box.right - expected.right) <= 1 && Math.abs(box.bottom - expected.bottom) <= 1);

        // the presenter's timer counts 3, 2, 1, 0 from 2 s after the face
        assertEquals(View.GONE, more(activity).timeDownTv.getVisibility());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals(View.VISIBLE, more(activity).timeDownTv.getVisibility());
        assertEquals("3", more(activity).timeDownTv.getText().toString());

        // A square of size 0 leaves the frame without a face, so the box must disappear within 2
        // s.
        CameraTestSupport.deliver(activity, CameraTestSupport.frame(0, 0, 0));
        assertTrue(CameraTestSupport.waitFor(() -> greenBox() == null, 2000));
    }

    @Test
    public void switchCameraFlashAndExposure() throws Exception {
        CameraActivity activity = start();
        CameraMoreLayoutBinding more = more(activity);
        // The flash does not act on the front camera; the activity answers with a toast.
        more.cameraFlash.performClick();
        assertEquals(activity.getString(R.string.open_back_camera), ShadowToast.getTextOfLatestToast());

        // Switching opens camera id 1, the rear one.
        more.cameraChange.performClick();
        assertEquals(1, ShadowCamera.getLastOpenedCameraId());
        // The camera the activity now holds; its parameters show what the flash and exposure
        // controls set.
        Camera rear = CameraTestSupport.openCamera(activity);
        more.cameraFlash.performClick();
        assertEquals(Camera.Parameters.FLASH_MODE_TORCH, rear.getParameters().getFlashMode());
        more.cameraFlash.performClick();
        assertEquals(Camera.Parameters.FLASH_MODE_OFF, rear.getParameters().getFlashMode());

        // switching away with the torch on turns it off; back on the rear camera one tap lights it again
        more.cameraFlash.performClick();
        // Switching to the front camera with the torch on puts the flash icon back to its closed
        // state.
        more.cameraChange.performClick();
        assertEquals(0, ShadowCamera.getLastOpenedCameraId());
        assertEquals(R.drawable.flash_close_ic, iconOf(more.cameraFlash));
        more.cameraChange.performClick();
        more.cameraFlash.performClick();
        assertEquals(Camera.Parameters.FLASH_MODE_TORCH, CameraTestSupport.openCamera(activity).getParameters().getFlashMode());
        // The last switch leaves the front camera open for the exposure checks below.
        more.cameraChange.performClick();

        // a tap shows the exposure bar for 2 s; it maps 0..100 onto the camera's -6..6
        touch(activity, MotionEvent.ACTION_DOWN, 160, 200);
        touch(activity, MotionEvent.ACTION_UP, 160, 200);
        assertEquals(View.VISIBLE, more.cameraDisplaySeekbar.getVisibility());
        // 100 gives the top of the range, 6; 25 gives -6 + 12 × 25 / 100 = -3.
        more.cameraDisplaySeekbar.setProgress(100);
        assertEquals(6, CameraTestSupport.openCamera(activity).getParameters().getExposureCompensation());
        more.cameraDisplaySeekbar.setProgress(25);
        assertEquals(-3, CameraTestSupport.openCamera(activity).getParameters().getExposureCompensation());
        // Two seconds without touching hide the bar again.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals(View.GONE, more.cameraDisplaySeekbar.getVisibility());
    }

    @Test
    public void settingsSwitchesPersistAndAreRestored() throws Exception {
        CameraActivity activity = start();
        CameraSettingLayoutBinding settings = more(activity).setBgView;
        assertEquals(View.GONE, settings.mSettingLayout.getVisibility());
        more(activity).cameraSetting.performClick();
        assertEquals(View.VISIBLE, settings.mSettingLayout.getVisibility());

        // The three switches and their preference keys are listed in the same order, with their
        // expected initial states.
        ImageView[] switches = {settings.timerSwitchIv, settings.soundSwitchIv, settings.liveSwitchIv};
        String[] keys = {"auto_picture", "picture_sound", "rear_camera"};
        boolean[] before = {true, true, false};
        for (int i = 0; i < 3; i++) {
            assertEquals(before[i] ? R.drawable.switch_open_ic : R.drawable.switch_close_ic, iconOf(switches[i]));
            switches[i].performClick();
            assertEquals(before[i] ? R.drawable.switch_close_ic : R.drawable.switch_open_ic, iconOf(switches[i]));
            // The default passed is the old value, so a key that was never written reads as
            // unchanged and fails the check.
            assertEquals(!before[i], SharePFTool.getInstance().getBooleanValueByKey(keys[i], before[i]));
        }

        // A second start reads the same preferences, so the flipped values must come back in the
        // new activity's icons.
        CameraSettingLayoutBinding restored = more(start()).setBgView;
        assertEquals(R.drawable.switch_close_ic, iconOf(restored.timerSwitchIv));
        assertEquals(R.drawable.switch_close_ic, iconOf(restored.soundSwitchIv));
        assertEquals(R.drawable.switch_open_ic, iconOf(restored.liveSwitchIv));
        // The restored rear_camera setting also sets the static isRearCamera flag.
        assertTrue(CameraActivity.isRearCamera);
    }

    @Test
    public void startLiveNeedsGimbalAndUserInfoShowsShortAgreement() throws Exception {
        CameraActivity activity = start();
        CameraSettingLayoutBinding settings = more(activity).setBgView;
        // With deviceMac left at 0 by setUp, starting live shows the toast and opens nothing.
        settings.startLiveTv.performClick();
        assertEquals(activity.getString(R.string.has_connect_bluetooth), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(activity).getNextStartedActivity());

        settings.userInfoTv.performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertTrue(shadowOf(dialog).isCancelable());
        ViewGroup parent = dialog.findViewById(R.id.parent);
        assertTrue(parent.getChildCount() > 3);
        // Children 0 to 2 must be visible and every later child hidden, which is the short form of
        // the agreement.
        for (int i = 0; i < parent.getChildCount(); i++) {
            assertEquals("child " + i, i <= 2, parent.getChildAt(i).getVisibility() == View.VISIBLE);
        }
    }

    @Test
    public void swipeAndLabelsSwitchMode() throws Exception {
        CameraActivity activity = start();
        CameraMoreLayoutBinding more = more(activity);
        // the full-size thumbnail has shrunk into its frame (within a few pixels), leaving the screen to the touches
        RectF thumb = new RectF(0, 0, more.saveCameraView.getWidth(), more.saveCameraView.getHeight());
        more.saveCameraView.getMatrix().mapRect(thumb);
        View frame = more.cameraPhoto;
        RectF inner = new RectF(frame.getLeft() + frame.getPaddingLeft(), frame.getTop() + frame.getPaddingTop(),
                frame.getRight() - frame.getPaddingRight(), frame.getBottom() - frame.getPaddingBottom());
        // Within 6 pixels on each side of the frame's padded inner area.
        assertTrue(thumb + " in " + inner, Math.abs(thumb.left - inner.left) < 6 && Math.abs(thumb.top - inner.top) < 6
                && Math.abs(thumb.right - inner.right) < 6 && Math.abs(thumb.bottom - inner.bottom) < 6);
        // A leftward swipe switches to video: the video shutter icon and the time picker appear.
        swipe(activity, 250, 50);
        assertEquals(R.drawable.video_icon, iconOf(more.cameraBtn));
        assertEquals(View.VISIBLE, more.mTimePick.getVisibility());
        swipe(activity, 50, 250);
        assertEquals(R.drawable.pic_icon, iconOf(more.cameraBtn));
        assertEquals(View.GONE, more.mTimePick.getVisibility());
        // a tap after a swipe shows the exposure bar and does not switch
        touch(activity, MotionEvent.ACTION_DOWN, 160, 200);
        touch(activity, MotionEvent.ACTION_UP, 160, 200);
        assertEquals(View.VISIBLE, more.cameraDisplaySeekbar.getVisibility());
        assertEquals(R.drawable.pic_icon, iconOf(more.cameraBtn));

        // The mode labels switch the same way as the swipes.
        more.modelVideo.performClick();
        assertEquals(R.drawable.video_icon, iconOf(more.cameraBtn));
        assertEquals(View.VISIBLE, more.mTimePick.getVisibility());
        more.modelPicture.performClick();
        assertEquals(R.drawable.pic_icon, iconOf(more.cameraBtn));
        assertEquals(View.GONE, more.mTimePick.getVisibility());
    }

    @Test
    public void tapOnSecondTimeItemSelects30s() throws Exception {
        CameraActivity activity = start();
        more(activity).modelVideo.performClick();
        // Gives the newly shown picker time to be laid out, so its width and height are known
        // before the touch.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        View pick = more(activity).mTimePick;
        // The default recording time before any pick.
        assertEquals(15, (int) ReflectionHelpers.getField(activity, "mVideoTime"));
        // three equal items across the view's width
        float x = pick.getWidth() * 1.5f / 3, y = pick.getHeight() / 2f;
        // 1.5 / 3 of the width is the centre of the middle of three equal items; a down at time 0
        // and an up at 10 ms form a short tap.
        pick.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0));
        pick.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_UP, x, y, 0));
        assertEquals(30, (int) ReflectionHelpers.getField(activity, "mVideoTime"));
    }

    @Test
    public void timePickTextSizesSetAsDimensionsAreUsed() {
        // Sizes given in px are not scaled by density, so 20px and 24px must read back as 20 and
        // 24.
        TimePickView pick = new TimePickView(RuntimeEnvironment.getApplication(), Robolectric.buildAttributeSet()
                .addAttribute(R.attr.tpTextSize, "20px").addAttribute(R.attr.tpSelectTextSize, "24px").build());
        assertEquals(20f, (float) ReflectionHelpers.getField(pick, "mTextSize"), 0);
        assertEquals(24f, (float) ReflectionHelpers.getField(pick, "mTextSelectSize"), 0);
    }

    /** Records the gimbal codes instead of writing them. */
    private static class RecordingPresenter extends CameraPresenterImpl {
        /**
         * Both methods lock the presenter; codes() returns a copy, so a waitFor poll never reads
         * the list while a code is being added.
         */
        private final List<Integer> codes = new ArrayList<>();

        @Override
        public synchronized void controlBleState(int code) {
            codes.add(code);
        }

        synchronized List<Integer> codes() {
            return new ArrayList<>(codes);
        }
    }

    @Test
    public void faceRightOfCentreTurnsFrontGimbalThenStops() throws Exception {
        CameraActivity activity = start();
        RecordingPresenter presenter = new RecordingPresenter();
        // Swapped in after startup, so codes sent from here on are recorded instead of written to
        // a gimbal.
        ReflectionHelpers.setField(activity, "mPresenter", presenter);
        // upright (300..400, 270..370) of 480x640: well right of centre, narrower than 0.6 of the screen
        CameraTestSupport.deliver(activity, CameraTestSupport.frame(270, 80, 100));
        // front camera, portrait: the first frame turns with code 12, once
        assertTrue(CameraTestSupport.waitFor(() -> presenter.codes().equals(Collections.singletonList(12)), 2000));
        // back in the centre: that frame stops with code 1
        CameraTestSupport.deliver(activity, CameraTestSupport.frame(270, 190, 100));
        // The frame at (270, 190) is upright (190, 270, 290, 370), whose centre x 240 is half of
        // 480, so turning stops with code 1.
        assertTrue(CameraTestSupport.waitFor(() -> presenter.codes().equals(Arrays.asList(12, 1)), 2000));
    }

    // First case: (100, 200, 200, 300) × 3 is (300, 600, 600, 900); cropping 180 from the left
    // gives (120, 600, 420, 900). Second case: × 2.083 gives (208, 417, 417, 625); cropping 417
    // from the top gives (208, 0, 417, 208).
    @Test
    public void adjustToScreenRectMin2ScalesToFillAndCentres() {
        // 480x640 on 1080x1920: scale 3, 1440 wide, cropped 180 a side
        assertEquals(new Rect(120, 600, 420, 900), STUtils.adjustToScreenRectMin2(new Rect(100, 200, 200, 300), 1080, 1920, 480, 640));
        // on a wide 1000x500 canvas: scale 2.083, 1333 high, cropped 417 top and bottom
        assertEquals(new Rect(208, 0, 417, 208), STUtils.adjustToScreenRectMin2(new Rect(100, 200, 200, 300), 1000, 500, 480, 640));
    }
}
