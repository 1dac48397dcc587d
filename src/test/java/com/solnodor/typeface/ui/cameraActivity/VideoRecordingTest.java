/*
 * Robolectric tests that drive CameraActivity into video mode and check a whole recording: the
 * record button, the mm:ss timer, which controls show while recording, the result toast, the saved
 * .mp4 in DCIM/TypeFace and the "LastFile" preference. setUp resets static state and preferences,
 * registers tag-writing encoders and a microphone source, and empties the output folder. Each test
 * then starts the activity, feeds camera frames through CameraTestSupport and advances the main
 * looper's clock with idle. Because the encoders drain on their own threads, a test waits for
 * those threads to end before it reads the file's bytes.
 */
package com.solnodor.typeface.ui.cameraActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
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
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;

/**
 * Video recording (issue 7, and the auto recording of issue 6). The camera is played by
 * CameraTestSupport; the H.264 and AAC encoders are Robolectric's fake codecs, each turning every
 * sample into one tag byte ('V' for video, 'A' for audio), which ShadowMediaMuxer writes to the
 * file raw: the file's tag bytes count the samples of each track. The microphone delivers a
 * buffer every 10 ms.
 */
@RunWith(RobolectricTestRunner.class)
public class VideoRecordingTest {
    /**
     * The Robolectric application, used to grant permissions, read strings and open the shared
     * preferences.
     */
    private Application app;
    /**
     * The folder where recordings are expected. setUp empties it, so the counts of files the tests
     * assert start from zero.
     */
    private File videoDir;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        SharePFTool.getInstance().putBooleanValue("isFirst", false);
        // Static fields are set before each launch, so each test starts on the front camera with
        // no MediaPlayerUtil instance.
        CameraActivity.isRearCamera = false;
        MediaPlayerUtil.mediaPlayerUtil = null;
        CameraTestSupport.addCameras();
        // Only storage is granted here. Each test grants the microphone itself, so the
        // no-permission test can leave it out.
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // The video encoder's input size is WIDTH*HEIGHT*3/2, one and a half bytes per pixel, the
        // size of a YUV 4:2:0 frame.
        ShadowMediaCodec.addEncoder("video/avc", new ShadowMediaCodec.CodecConfig(
                CameraTestSupport.WIDTH * CameraTestSupport.HEIGHT * 3 / 2, 16, tag('V')));
        ShadowMediaCodec.addEncoder("audio/mp4a-latm", new ShadowMediaCodec.CodecConfig(4096, 16, tag('A')));
        // Each read sleeps 10 ms of wall-clock time and reports the full buffer as read. The audio
        // sample count therefore follows real time, not the looper's fake clock.
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInByteArray(byte[] audioData, int offsetInBytes, int sizeInBytes, boolean isBlocking) {
                try {
                    Thread.sleep(10);
                } catch (InterruptedException e) {
                    // Restores the interrupt flag, so a stopping audio thread can still see that
                    // it was interrupted.
                    Thread.currentThread().interrupt();
                }
                return sizeInBytes;
            }
        });
        videoDir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM), "TypeFace");
        // Deletes recordings left by earlier tests. videos() gives an empty array when the folder
        // doesn't exist yet.
        for (File f : videos()) {
            f.delete();
        }
    }

    /**
     * Encodes each non-empty input buffer into one tag byte and writes nothing for an empty one,
     * so the file holds one tag byte per non-empty sample.
     */
    private static ShadowMediaCodec.CodecConfig.Codec tag(char tag) {
        return (in, out) -> {
            if (in.hasRemaining()) {
                out.put((byte) tag);
            }
        };
    }

    /**
     * setup() runs create, start and resume. The first idle runs work posted during startup, then
     * the click switches to video mode, and the second idle lets that switch settle before the
     * test presses record.
     */
    private CameraActivity startInVideoMode() {
        CameraActivity activity = Robolectric.buildActivity(CameraActivity.class,
                new Intent(app, CameraActivity.class)).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        activity.findViewById(R.id.model_video).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    /**
     * listFiles returns null when the folder is missing, so this returns an empty array instead of
     * null.
     */
    private File[] videos() {
        File[] files = videoDir.listFiles();
        return files == null ? new File[0] : files;
    }

    /**
     * Gives "" when no recording has been saved, which is the value the tests assert when nothing
     * should be kept.
     */
    private String lastFile() {
        return app.getSharedPreferences("TypeFace", Context.MODE_PRIVATE).getString("LastFile", "");
    }

    /**
     * Advances the main looper's fake clock by ms and runs everything due by then, such as timer
     * ticks. Background encoder and audio threads are not paused by this.
     */
    private static void idle(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /** The encoders' drain threads are gone: the codecs are released and the file is complete. */
    private static boolean encodersFinished() {
        // Looks at every live thread by name. If neither drain thread was ever started, this also
        // returns true.
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            String name = thread.getName();
            if (thread.isAlive() && (name.equals("MediaVideoEncoder") || name.equals("MediaAudioEncoder"))) {
                return false;
            }
        }
        return true;
    }

    /**
     * Each byte is widened and compared with the char. 'V' and 'A' are ASCII, so they match their
     * single tag bytes.
     */
    private static int count(byte[] data, char tag) {
        int n = 0;
        for (byte b : data) {
            if (b == tag) {
                n++;
            }
        }
        return n;
    }

    /**
     * Recording state: the timer is shown and the mode, settings and gallery controls are hidden.
     * idleScreen checks the exact opposite.
     */
    private static boolean recordingScreen(CameraActivity activity) {
        return activity.findViewById(R.id.timer_tv).getVisibility() == View.VISIBLE
                && activity.findViewById(R.id.model_picture).getVisibility() == View.GONE
                && activity.findViewById(R.id.camera_setting).getVisibility() == View.GONE
                && activity.findViewById(R.id.save_camera_view).getVisibility() == View.GONE;
    }

    private static boolean idleScreen(CameraActivity activity) {
        return activity.findViewById(R.id.timer_tv).getVisibility() == View.GONE
                && activity.findViewById(R.id.model_picture).getVisibility() == View.VISIBLE
                && activity.findViewById(R.id.camera_setting).getVisibility() == View.VISIBLE
                && activity.findViewById(R.id.save_camera_view).getVisibility() == View.VISIBLE;
    }

    @Test
    public void recordButtonRecordsFramesAndMicrophoneIntoAnMp4() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO);
        CameraActivity activity = startInVideoMode();
        View button = activity.findViewById(R.id.camera_btn);
        TextView timer = activity.findViewById(R.id.timer_tv);

        // The first click starts recording and the timer reads 00:00.
        button.performClick();
        assertTrue(recordingScreen(activity));
        assertEquals("00:00", timer.getText().toString());
        byte[] frame = CameraTestSupport.frame(0, 0, 0);
        // Six frames with 500 ms between them make 3000 ms on the fake clock, and formatTime(3000)
        // gives "00:03".
        for (int i = 0; i < 6; i++) {
            CameraTestSupport.deliver(activity, frame);
            idle(500);
        }
        assertEquals("00:03", timer.getText().toString());

        // The second click stops recording after 3 s, which is over the 2 s minimum, so the file
        // is kept.
        button.performClick();
        assertTrue(idleScreen(activity));
        assertEquals(app.getString(R.string.video_save), ShadowToast.getTextOfLatestToast());
        File[] videos = videos();
        assertEquals(1, videos.length);
        assertTrue(videos[0].getName().endsWith(".mp4"));
        assertEquals(videos[0].getAbsolutePath(), lastFile());
        assertTrue(lastFile().contains("/TypeFace/"));

        // Waits up to 5000 ms of real time for both drain threads to end, because the muxer's file
        // is complete only after that.
        assertTrue(CameraTestSupport.waitFor(VideoRecordingTest::encodersFinished, 5000));
        byte[] data = Files.readAllBytes(videos[0].toPath());
        // One video sample per delivered frame: six frames give six 'V' bytes.
        assertEquals("a video sample per frame", 6, count(data, 'V'));
        // Audio depends on wall-clock time at 10 ms per buffer, so only a lower bound is asserted.
        assertTrue("audio samples", count(data, 'A') >= 10);
    }

    @Test
    public void stopUnderTwoSecondsIsTooShortAndKeepsLastFile() {
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO);
        CameraActivity activity = startInVideoMode();
        View button = activity.findViewById(R.id.camera_btn);
        button.performClick();
        // 1500 ms of recording is under the 2 s minimum. The video_time toast shows and LastFile
        // stays "".
        idle(1500);
        button.performClick();
        assertEquals(app.getString(R.string.video_time), ShadowToast.getTextOfLatestToast());
        assertEquals("", lastFile());
        assertTrue(idleScreen(activity));
        // The encoder threads still started, so the test waits for them to end and not leak into
        // the next test.
        assertTrue(CameraTestSupport.waitFor(VideoRecordingTest::encodersFinished, 5000));
    }

    @Test
    public void countdownInVideoModeRecordsTheChosenFifteenSeconds() {
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO);
        SharePFTool.getInstance().putBooleanValue("picture_sound", false);
        CameraActivity activity = startInVideoMode();
        TextView timer = activity.findViewById(R.id.timer_tv);
        // one face held in view: countdown 3-2-1-0 from 2 s on, then the recording starts
        byte[] face = CameraTestSupport.frame(270, 190, 100);
        // Bounded at 20 frames (10 s of fake clock), so a countdown that never starts fails the
        // test instead of looping forever.
        for (int i = 0; i < 20 && !recordingScreen(activity); i++) {
            CameraTestSupport.deliver(activity, face);
            idle(500);
        }
        assertTrue(recordingScreen(activity));
        assertEquals("00:00", timer.getText().toString());
        CameraTestSupport.deliver(activity, face);

        // At 14.5 s the timer reads 00:14 and recording goes on. One more second passes 15 s, and
        // recording stops and saves without a click.
        idle(14_500);
        assertEquals("00:14", timer.getText().toString());
        assertTrue(recordingScreen(activity));
        idle(1000);
        assertTrue(idleScreen(activity));
        assertEquals(app.getString(R.string.video_save), ShadowToast.getTextOfLatestToast());
        assertEquals(1, videos().length);
        assertEquals(videos()[0].getAbsolutePath(), lastFile());
        assertTrue(CameraTestSupport.waitFor(VideoRecordingTest::encodersFinished, 5000));
        assertTrue(videos()[0].length() > 0);
    }

    @Test
    public void closingTheScreenWhileRecordingFinishesTheFile() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO);
        // The activity is built without startInVideoMode's idles: video mode and record are
        // clicked straight after setup.
        ActivityController<CameraActivity> controller = Robolectric.buildActivity(CameraActivity.class,
                new Intent(app, CameraActivity.class)).setup();
        CameraActivity activity = controller.get();
        activity.findViewById(R.id.model_video).performClick();
        activity.findViewById(R.id.camera_btn).performClick();
        CameraTestSupport.deliver(activity, CameraTestSupport.frame(0, 0, 0));
        idle(500);
        // Tearing down the activity mid-recording must still finish the file, which holds the
        // single delivered frame as one 'V'.
        controller.pause().stop().destroy();
        assertTrue(CameraTestSupport.waitFor(VideoRecordingTest::encodersFinished, 5000));
        assertEquals(1, count(Files.readAllBytes(videos()[0].toPath()), 'V'));
    }

    @Test
    public void withoutMicrophonePermissionNothingRecords() {
        // RECORD_AUDIO is not granted. Pressing record shows not_find_record and the screen stays
        // idle.
        CameraActivity activity = startInVideoMode();
        activity.findViewById(R.id.camera_btn).performClick();
        assertTrue(ShadowToast.showedToast(app.getString(R.string.not_find_record)));
        assertTrue(idleScreen(activity));
        // Runs past the 2 s minimum so that any delayed save would have happened. No file and no
        // LastFile may appear.
        idle(3000);
        CameraTestSupport.settle();
        assertEquals(0, videos().length);
        assertEquals("", lastFile());
    }

    @Test
    public void formatTimeGivesMinutesAndSeconds() {
        // Milliseconds become mm:ss. For example 72000 ms is 72 s, which is 1 min 12 s, giving
        // "01:12". 6,000,000 ms is 100 min, and minutes are not cut to two digits.
        assertEquals("00:00", CameraModelImpl.formatTime(0));
        assertEquals("00:05", CameraModelImpl.formatTime(5000));
        assertEquals("01:12", CameraModelImpl.formatTime(72000));
        assertEquals("100:00", CameraModelImpl.formatTime(6_000_000));
    }
}
