/*
 * Checks photo capture and the auto-photo countdown on the camera screen. A shutter tap, or a face
 * held in view, should produce a JPEG in DCIM/Camera, store its path under LastFile, send it to
 * the media scanner and show a thumbnail. Sounds are recorded through ShadowMediaPlayer's media
 * info provider. setUp clears the sound player's static instance, grants storage permission and
 * empties the Camera folder, so counts start at zero. holdFace advances looper time in 500 ms
 * steps while delivering the same face frame and collects the distinct countdown texts. Tests then
 * poll with waitFor for files and sounds that appear after the frame is handed over.
 */
package com.solnodor.typeface.ui.cameraActivity;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.media.MediaPlayer;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.solnodor.common.util.SharePFTool;
import com.solnodor.typeface.CameraTestSupport;
import com.solnodor.typeface.R;
import com.solnodor.typeface.util.MediaPlayerUtil;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaScannerConnection;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Photo, auto photo and sounds (issue 6): the camera is played by CameraTestSupport, the two
 * sounds are served by ShadowMediaPlayer, which records every sound handed to the player.
 * NATIVE graphics, so the JPEG holds real pixels.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PhotoTest {
    /**
     * The sensor frame's size; an upright photo is H wide and W high.
     */
    private static final int W = CameraTestSupport.WIDTH, H = CameraTestSupport.HEIGHT;

    private Application app;
    private File cameraDir;
    /** "di" / "kuaimen" for every sound handed to the player, in order */
    private final List<String> played = Collections.synchronizedList(new ArrayList<>());

    @Before
    public void setUp() throws IOException {
        app = RuntimeEnvironment.getApplication();
        SharePFTool.getInstance().putBooleanValue("isFirst", false);
        // Clears the static instance an earlier test left, so the player read in
        // assertSoundStarted belongs to this test.
        MediaPlayerUtil.mediaPlayerUtil = null;
        CameraTestSupport.addCameras();
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        registerSounds();
        cameraDir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM), "Camera");
        // listFiles gives null when the folder is missing or is a plain file.
        File[] old = cameraDir.listFiles();
        if (old != null) {
            for (File f : old) {
                // Removes photos from earlier runs so photos().length counts only this test's.
                f.delete();
            }
        }
    }

    /**
     * Every data source MediaPlayerUtil hands to setDataSource is recorded by name; the two assets'
     * descriptors are what it plays.
     */
    private void registerSounds() throws IOException {
        DataSource di = DataSource.toDataSource(app.getAssets().openFd("di.mp3"));
        DataSource kuaimen = DataSource.toDataSource(app.getAssets().openFd("kuaimen.mp3"));
        // Called for every data source a player is given. A source matching neither asset is
        // recorded as "other", which fails the list comparisons.
        ShadowMediaPlayer.setMediaInfoProvider(ds -> {
            played.add(ds.equals(di) ? "di" : ds.equals(kuaimen) ? "kuaimen" : "other");
            // A 200 ms clip with no preparation delay.
            return new ShadowMediaPlayer.MediaInfo(200, 0);
        });
    }

    /** The player MediaPlayerUtil plays with got started (it is playing or has played). */
    private static void assertSoundStarted() {
        // The player is a private field of the singleton.
        MediaPlayer player = ReflectionHelpers.getField(MediaPlayerUtil.getInstance(), "mMediaPlayer");
        ShadowMediaPlayer.State state = shadowOf(player).getState();
        // Both states are accepted because the 200 ms clip may already have finished when this
        // runs.
        assertTrue(state.toString(), state == ShadowMediaPlayer.State.STARTED
                || state == ShadowMediaPlayer.State.PLAYBACK_COMPLETED);
    }

    private ActivityController<CameraActivity> start() {
        ActivityController<CameraActivity> controller =
                Robolectric.buildActivity(CameraActivity.class, new Intent(app, CameraActivity.class)).setup();
        shadowOf(Looper.getMainLooper()).idle();
        return controller;
    }

    private File[] photos() {
        File[] files = cameraDir.listFiles();
        // An empty array when the folder is missing, so callers can take the length.
        return files == null ? new File[0] : files;
    }

    private String lastFile() {
        // An empty default, so "" means no photo has been remembered.
        return app.getSharedPreferences("TypeFace", Context.MODE_PRIVATE).getString("LastFile", "");
    }

    private static View view(CameraActivity activity, int id) {
        return activity.findViewById(id);
    }

    /**
     * Sensor frame: green all over, a bright square in the sensor's top-left corner. Green, as a
     * host's Bitmap may keep ARGB_8888 as B,G,R,A in memory where a device keeps R,G,B,A: green
     * reads the same either way, while a shifted or misread channel does not.
     */
    private static byte[] greenFrameWithCorner() {
        // A 100-pixel bright square at the sensor's top-left corner.
        byte[] nv21 = CameraTestSupport.frame(0, 0, 100);
        // In NV21 the interleaved chroma pairs follow the W × H luma bytes. Setting both to 16,
        // far below the neutral 128, pushes every pixel toward green.
        for (int i = W * H; i < nv21.length; i += 2) {
            nv21[i] = (byte) 16; // V
            nv21[i + 1] = (byte) 16; // U
        }
        return nv21;
    }

    private static boolean green(int color) {
        // Reads the packed ARGB int: green above 100, red and blue below 40.
        return ((color >> 8) & 0xff) > 100 && ((color >> 16) & 0xff) < 40 && (color & 0xff) < 40;
    }

    private static int brightness(Bitmap bitmap, int x, int y) {
        int c = bitmap.getPixel(x, y);
        // The sum of red, green and blue, from 0 to 765.
        return ((c >> 16) & 0xff) + ((c >> 8) & 0xff) + (c & 0xff);
    }

    /**
     * Holds one face in view for ms of looper time (a frame every 500 ms), then hands one more
     * frame, the one a photo due at that moment is taken from.
     */
    private List<String> holdFace(CameraActivity activity, long ms) {
        byte[] face = CameraTestSupport.frame(270, 190, 100);
        TextView timeDown = (TextView) view(activity, R.id.time_down_tv);
        List<String> shown = new ArrayList<>();
        // For 5000 ms this sends 10 frames, each followed by 500 ms of looper time, and then the
        // extra frame below. A text is kept only when it differs from the last one kept, so each
        // count value appears once.
        for (long t = 0; t < ms; t += 500) {
            CameraTestSupport.deliver(activity, face);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
            String text = timeDown.getVisibility() == View.VISIBLE ? timeDown.getText().toString() : null;
            if (text != null && (shown.isEmpty() || !shown.get(shown.size() - 1).equals(text))) {
                shown.add(text);
            }
        }
        CameraTestSupport.deliver(activity, face);
        return shown;
    }

    @Test
    public void shutterSavesUprightJpegShowsThumbnailAndNextStartLoadsIt() {
        ActivityController<CameraActivity> controller = start();
        CameraActivity activity = controller.get();
        // The shutter arms a capture; the next delivered frame is the one saved.
        view(activity, R.id.camera_btn).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        CameraTestSupport.deliver(activity, greenFrameWithCorner());
        // Waits up to 3 s for both the saved path and the shutter sound; the message shows the
        // state on timeout.
        assertTrue(played + " " + lastFile() + " " + photos().length, CameraTestSupport.waitFor(() -> !lastFile().isEmpty() && played.size() == 1, 3000));

        File[] photos = photos();
        assertEquals(1, photos.length);
        String path = photos[0].getAbsolutePath();
        assertTrue(path, path.contains("/Camera/") && path.endsWith(".jpg"));
        assertEquals(path, lastFile());
        assertTrue(ShadowMediaScannerConnection.getSavedPaths().contains(path));
        assertEquals(Collections.singletonList("kuaimen"), played);
        assertSoundStarted();

        // upright as the front camera's preview shows it: turned and mirrored, the sensor's
        // top-left corner ends bottom-right; the colour is kept
        Bitmap photo = BitmapFactory.decodeFile(path);
        assertNotNull(photo);
        // Width and height are swapped against the sensor frame because the photo is turned
        // upright.
        assertEquals(H, photo.getWidth());
        assertEquals(W, photo.getHeight());
        assertTrue(Integer.toHexString(photo.getPixel(H / 2, W / 2)), green(photo.getPixel(H / 2, W / 2)));
        // The bright corner now sits at the bottom-right, at least 150 brighter than the top-left.
        assertTrue(brightness(photo, H - 20, W - 20) > brightness(photo, 20, 20) + 150);

        Drawable thumbnail = ((ImageView) view(activity, R.id.save_camera_view)).getDrawable();
        // The thumbnail holds a bitmap of the photo's upright size.
        assertEquals(H, ((BitmapDrawable) thumbnail).getBitmap().getWidth());
        assertEquals(W, ((BitmapDrawable) thumbnail).getBitmap().getHeight());

        // next start: Glide loads LastFile into the thumbnail instead of default_cover
        controller.pause().stop().destroy();
        // A fresh activity after the old one is destroyed; Glide loads asynchronously, so the
        // check polls for up to 5 s. A green centre tells the photo apart from the default cover.
        ImageView next = (ImageView) view(start().get(), R.id.save_camera_view);
        assertTrue(CameraTestSupport.waitFor(() -> {
            Drawable d = next.getDrawable();
            if (!(d instanceof BitmapDrawable)) {
                return false;
            }
            Bitmap b = ((BitmapDrawable) d).getBitmap();
            return green(b.getPixel(b.getWidth() / 2, b.getHeight() / 2));
        }, 5000));
    }

    @Test
    public void shutterWithoutPermissionAsksAndTakesNone() {
        shadowOf(app).denyPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        CameraActivity activity = start().get();
        view(activity, R.id.camera_btn).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The shutter asks for exactly the storage permission.
        assertArrayEquals(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                shadowOf(activity).getLastRequestedPermission().requestedPermissions);
        CameraTestSupport.deliver(activity, CameraTestSupport.frame(0, 0, 0));
        // Lets any background work finish, so the empty checks below are not passing early.
        CameraTestSupport.settle();
        assertEquals(0, photos().length);
        assertEquals("", lastFile());
        assertTrue(played.isEmpty());
    }

    @Test
    public void photoThatCannotBeWrittenIsNotShownOrRemembered() throws IOException {
        // a plain file where the Camera folder belongs: the JPEG cannot be opened for writing
        cameraDir.delete();
        // A plain file now takes the Camera folder's path, so opening the JPEG for writing fails.
        assertTrue(cameraDir.createNewFile());
        CameraActivity activity = start().get();
        view(activity, R.id.camera_btn).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        CameraTestSupport.deliver(activity, greenFrameWithCorner());
        // lastFile must stay empty for the whole second.
        assertFalse(CameraTestSupport.waitFor(() -> !lastFile().isEmpty(), 1000));
        assertTrue(ShadowMediaScannerConnection.getSavedPaths().isEmpty());
    }

    @Test
    public void oneFaceCountsDown321AndTakesOnePhoto() {
        CameraActivity activity = start().get();
        List<String> shown = holdFace(activity, 5000);
        // Four sounds are expected: one per count step and the shutter.
        assertTrue(played + " " + lastFile() + " " + photos().length, CameraTestSupport.waitFor(() -> photos().length == 1 && played.size() == 4, 3000));
        CameraTestSupport.settle();
        assertEquals(List.of("3", "2", "1"), shown);
        // The countdown view is hidden again once the photo is taken.
        assertEquals(View.GONE, view(activity, R.id.time_down_tv).getVisibility());
        assertEquals(1, photos().length);
        assertEquals(photos()[0].getAbsolutePath(), lastFile());
        assertEquals(List.of("di", "di", "di", "kuaimen"), played);
        assertSoundStarted();
    }

    @Test
    public void countdownIsCancelledWhenTheFaceIsLostOrOnATouch() {
        CameraActivity activity = start().get();
        View timeDown = view(activity, R.id.time_down_tv);
        // face lost after "3": the count stops and hides
        holdFace(activity, 2500);
        // After 2500 ms the count is running and shown.
        assertEquals(View.VISIBLE, timeDown.getVisibility());
        CameraTestSupport.deliver(activity, CameraTestSupport.frame(0, 0, 0));
        // The face is gone, and 4 s is longer than the rest of the count, so a photo would already
        // have been due.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
        assertEquals(View.GONE, timeDown.getVisibility());
        assertEquals(List.of("di"), played);
        // the face comes back: a new count starts; a touch on the preview stops it
        holdFace(activity, 2500);
        // A second "di" shows that a new count started when the face came back.
        assertEquals(List.of("di", "di"), played);
        long now = SystemClock.uptimeMillis();
        // A tap on the preview, down then up at the same point.
        activity.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 100, 400, 0));
        activity.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 100, 400, 0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
        CameraTestSupport.settle();
        assertEquals(0, photos().length);
        // Neither count produced a shutter sound or a photo.
        assertEquals(List.of("di", "di"), played);
    }

    @Test
    public void autoSwitchOffTakesNothing() {
        CameraActivity activity = start().get();
        // Turns the auto_picture setting off, so a held face starts no countdown.
        view(activity, R.id.timerSwitchIv).performClick();
        holdFace(activity, 5000);
        CameraTestSupport.settle();
        assertEquals(View.GONE, view(activity, R.id.time_down_tv).getVisibility());
        assertEquals(0, photos().length);
        assertTrue(played.isEmpty());
    }

    @Test
    public void soundSwitchOffMutesCountdownAndShutter() {
        CameraActivity activity = start().get();
        // Turns picture_sound off; both the auto photo and the shutter photo below must still be
        // saved, without any sound.
        view(activity, R.id.soundSwitchIv).performClick();
        holdFace(activity, 5000);
        assertTrue(CameraTestSupport.waitFor(() -> photos().length == 1, 3000));
        view(activity, R.id.camera_btn).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        CameraTestSupport.deliver(activity, CameraTestSupport.frame(0, 0, 0));
        assertTrue(CameraTestSupport.waitFor(() -> photos().length == 2, 3000));
        CameraTestSupport.settle();
        assertTrue(played.isEmpty());
    }
}
