/*
 * Drives PictureActivity under Robolectric against a media store seeded fresh for each test,
 * checking which files the pager lists and in what order, how video pages start and stop, the back
 * button, and what the share button sends. setUp puts MediaByType in front of the fake media
 * provider so the Images and Video URIs return only their own mime type. It then inserts six rows
 * whose files hold their own names and carry chosen modification times. Each test calls launch
 * first, which builds the activity and caches its RecyclerView and PictureAdapter; page, play,
 * swipe and assertSent read those cached fields, so they work only after launch.
 */
package com.solnodor.typeface.ui.pictureActivity;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.ContentProvider;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ProviderInfo;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.solnodor.typeface.R;
import com.solnodor.typeface.adapter.PictureAdapter;
import com.solnodor.typeface.widget.MyVideoView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowVideoView;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;

/**
 * Gallery and share to Douyin (issue 8). MediaStore is played by Robolectric's fake media provider
 * (rows inserted, files written); the Douyin app by a package whose activity takes ACTION_SEND.
 */
@RunWith(RobolectricTestRunner.class)
public class PictureActivityTest {
    /**
     * Package of the share target; the share test registers an ACTION_SEND activity in it and
     * assertSent expects it as the intent's package, while the no-target test leaves it
     * unregistered.
     */
    private static final String DOUYIN = "com.ss.android.ugc.aweme";
    /**
     * One external storage for every test: FileProvider keeps the roots it read for an authority
     * for the life of the process, while Robolectric gives each test a new external folder.
     */
    private static Path storage;

    private Context context;
    private ContentResolver resolver;
    /**
     * Paths returned by addMedia for the three rows the gallery is expected to show, in the
     * expected order: newVideo at 3000 s, picture at 2000 s, oldVideo at 1000 s.
     */
    private String newVideo;
    private String picture;
    private String oldVideo;
    /**
     * Set by launch; recyclerView and adapter are read from this activity, so a second launch
     * would replace all three.
     */
    private Activity activity;
    private RecyclerView recyclerView;
    private PictureAdapter adapter;

    @Before
    public void setUp() throws IOException {
        // The field is static, so only the first test creates the folder and every later test
        // points the environment at the same path.
        if (storage == null) {
            storage = Files.createTempDirectory("picture-test-storage");
        }
        ShadowEnvironment.setExternalStorageDirectory(storage);
        context = RuntimeEnvironment.getApplication();
        resolver = context.getContentResolver();
        // Wraps the provider Robolectric serves for the external files URI and registers the
        // wrapper under the media authority, so resolver calls from this test and from the
        // activity all pass through MediaByType's filtering.
        MediaByType media = new MediaByType(ShadowContentResolver.getProvider(MediaStore.Files.getContentUri("external")));
        ProviderInfo info = new ProviderInfo();
        info.authority = MediaStore.AUTHORITY;
        // attachInfo gives the wrapper its context and authority and calls onCreate, as the
        // framework does for a declared provider.
        media.attachInfo(context, info);
        ShadowContentResolver.registerProviderInternal(MediaStore.AUTHORITY, media);

        // The last argument becomes each file's modification time in seconds; with 3000, 2000 and
        // 1000 the expected newest-first order is newVideo, picture, oldVideo.
        newVideo = addMedia(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, "new.mp4", "DCIM/Camera/", 3000);
        picture = addMedia(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "pic.jpg", "DCIM/Camera/", 2000);
        oldVideo = addMedia(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, "old.mp4", "Movies/TypeFace/", 1000);
        // Newer, but outside the gallery: not a /Camera/ picture, a video in another folder, not .mp4.
        addMedia(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "shot.png", "Pictures/Screenshots/", 4000);
        addMedia(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, "clip.mp4", "Movies/Other/", 5000);
        // Times 4000 to 6000 are all newer than the gallery files, so any of these rows getting
        // past the activity's filter would take position 0 and break the count and order checks.
        addMedia(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, "clip.3gp", "DCIM/Camera/", 6000);
    }

    @Test
    public void listsCameraPicturesAndVideosNewestFirst() {
        launch();
        assertEquals(3, adapter.getItemCount());
        assertEquals(newVideo, play(0));
        // scrollToPosition only requests a layout; idle(0) runs the pending main-looper work so a
        // view holder for position 1 exists before page(1) looks it up.
        recyclerView.scrollToPosition(1);
        idle(0);
        // A picture page keeps the play control hidden and the image view shown.
        assertEquals(View.GONE, page(1).findViewById(R.id.picPlay).getVisibility());
        assertEquals(View.VISIBLE, page(1).findViewById(R.id.picImage).getVisibility());
        recyclerView.scrollToPosition(2);
        idle(0);
        assertEquals(oldVideo, play(2));
    }

    @Test
    public void videoPlaysOnTapAndPagingResetsIt() {
        launch();
        play(0);
        MyVideoView video = page(0).findViewById(R.id.picVideoView);
        // After the tap the adapter records a playing state at position 0; the swipe below is
        // expected to reset these to false and -1.
        assertTrue(adapter.getState());
        assertEquals(0, adapter.getIndex());
        assertEquals(ShadowVideoView.START, shadowOf(video).getCurrentVideoState());
        assertEquals(View.VISIBLE, video.getVisibility());
        assertEquals(View.GONE, page(0).findViewById(R.id.picPlay).getVisibility());

        // A quick swipe to the left: the pager flings to page 1.
        swipe(recyclerView.getWidth() * 3 / 4, recyclerView.getWidth() / 2, 5, 0);

        // The swipe goes from 3/4 to 1/2 of the width in ten 5 ms steps, e.g. on a 480 px pager
        // from 360 to 240 px at 12 px per step; that short drag is fast enough to fling, and once
        // settled page 1 is the first fully visible item.
        assertEquals(1, ((LinearLayoutManager) recyclerView.getLayoutManager()).findFirstCompletelyVisibleItemPosition());
        // The MyVideoView captured from page 0 is checked again, so this shows that leaving the
        // page stopped its player.
        assertEquals(ShadowVideoView.STOP, shadowOf(video).getCurrentVideoState());
        assertFalse(adapter.getState());
        assertEquals(-1, adapter.getIndex());
        // Coming back to page 0 must show the reset layout: play control visible again and the
        // video view hidden.
        recyclerView.scrollToPosition(0);
        idle(0);
        assertEquals(View.VISIBLE, page(0).findViewById(R.id.picPlay).getVisibility());
        assertEquals(View.GONE, page(0).findViewById(R.id.picVideoView).getVisibility());
    }

    @Test
    public void backFinishes() {
        launch();
        activity.findViewById(R.id.picBack).performClick();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void shareSendsThePageInViewToDouyin() throws Exception {
        // Registers an activity taking ACTION_SEND with image and video types in the shadow
        // package manager, so the activity's share can resolve a target in that package.
        ComponentName share = new ComponentName(DOUYIN, DOUYIN + ".share.SystemShareActivity");
        shadowOf(context.getPackageManager()).addActivityIfNotPresent(share);
        IntentFilter filter = new IntentFilter(Intent.ACTION_SEND);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addDataType("image/*");
        filter.addDataType("video/*");
        shadowOf(context.getPackageManager()).addIntentFilterForActivity(share, filter);
        launch();

        activity.findViewById(R.id.picShare).performClick();
        // Page 0 is newVideo, so the first share must carry the video mime type.
        assertSent(newVideo, "video/*");

        // A slow drag past the middle, held before release so no fling: the pager settles on page 1.
        swipe(recyclerView.getWidth() * 7 / 8, recyclerView.getWidth() / 8, 200, 500);
        // This drag covers 3/4 of the width over ten 200 ms steps plus a 500 ms hold, slow enough
        // that the pager settles by position, past the middle onto page 1, which is the picture.
        activity.findViewById(R.id.picShare).performClick();
        assertSent(picture, "image/*");
        // A successful share shows no toast; a toast here would mean the failure path ran.
        assertNull(ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void shareWithoutDouyinToastsShareFail() {
        launch();
        activity.findViewById(R.id.picShare).performClick();
        // With no activity registered for the target package, share is expected to toast
        // share_fail and start nothing.
        assertEquals(context.getString(R.string.share_fail), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void shareOnAnEmptyGalleryAfterASwipeDoesNothing() {
        Uri files = MediaStore.Files.getContentUri("external");
        // Deletes every row one id at a time through the files URI; MediaByType passes that URI to
        // the fake unfiltered, so images and videos are both removed.
        try (Cursor cursor = resolver.query(files, new String[]{MediaStore.MediaColumns._ID}, null, null, null)) {
            while (cursor.moveToNext()) {
                resolver.delete(ContentUris.withAppendedId(files, cursor.getLong(0)), null, null);
            }
        }
        launch();
        assertEquals(0, adapter.getItemCount());
        // Swiping with no pages leaves nothing in view; the share click must then neither start an
        // activity nor toast.
        swipe(recyclerView.getWidth() * 3 / 4, recyclerView.getWidth() / 4, 5, 0);
        activity.findViewById(R.id.picShare).performClick();
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertNull(ShadowToast.getTextOfLatestToast());
    }

    private void assertSent(String file, String type) throws IOException {
        // getNextStartedActivity takes the oldest intent not yet read, so two shares in one test
        // are checked in the order they were sent.
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, intent.getAction());
        assertEquals(DOUYIN, intent.getPackage());
        assertEquals(type, intent.getType());
        // Both flags must be set: the read grant lets the receiver open the content URI, and
        // NEW_TASK starts it in its own task.
        assertNotEquals(0, intent.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION);
        assertNotEquals(0, intent.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK);
        Uri stream = intent.getParcelableExtra(Intent.EXTRA_STREAM);
        // The stream must be a content URI under the app's FileProvider authority rather than a
        // file path.
        assertEquals(ContentResolver.SCHEME_CONTENT, stream.getScheme());
        assertEquals("com.solnodor.typeface.fileprovider", stream.getAuthority());
        // addMedia wrote each file's own name as its bytes, so reading the shared URI back and
        // matching the name of the _data path proves which file was sent, e.g. new.mp4 reads back
        // as the bytes of "new.mp4".
        assertArrayEquals(new File(file).getName().getBytes(), read(stream));
    }

    private void launch() {
        // setup runs create, start and resume; idle(0) then runs any work the activity posted
        // before its views are read.
        activity = Robolectric.buildActivity(PictureActivity.class).setup().get();
        idle(0);
        recyclerView = activity.findViewById(R.id.recyclerView);
        adapter = (PictureAdapter) recyclerView.getAdapter();
    }

    /**
     * Taps the play control of a video page and returns the path its player was given.
     */
    private String play(int position) {
        View playControl = page(position).findViewById(R.id.picPlay);
        // Fails on a picture page, whose play control is hidden.
        assertEquals(View.VISIBLE, playControl.getVisibility());
        playControl.performClick();
        // The path handed to the video view, which the tests compare with a path returned by
        // addMedia.
        return shadowOf((MyVideoView) page(position).findViewById(R.id.picVideoView)).getVideoPath();
    }

    private View page(int position) {
        // Works only for a position the RecyclerView has laid out; otherwise
        // findViewHolderForAdapterPosition returns null and this throws, which is why callers
        // scroll and idle first.
        return recyclerView.findViewHolderForAdapterPosition(position).itemView;
    }

    /**
     * Drags a finger across the pager in ten moves, stepMillis apart, holds it holdMillis and
     * lifts it, then lets the pager settle.
     */
    private void swipe(int fromX, int toX, long stepMillis, long holdMillis) {
        // Every event keeps the same down time, while the moves and the up take the current clock,
        // which idle advances; stepMillis therefore sets the speed the pager measures.
        long down = SystemClock.uptimeMillis();
        int y = recyclerView.getHeight() / 2;
        recyclerView.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, fromX, y, 0));
        // Move k of ten lands at fromX + (toX - fromX) * k / 10; from 360 to 240, move 1 is at 348
        // and move 10 at 240.
        for (int step = 1; step <= 10; step++) {
            idle(stepMillis);
            recyclerView.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_MOVE,
                    fromX + (toX - fromX) * step / 10f, y, 0));
        }
        // The finger stays still for holdMillis before the up event; the share test uses 500 so
        // the release does not fling.
        idle(holdMillis);
        recyclerView.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, toX, y, 0));
        // Two seconds of looper time to let the settle scroll and any work it posts finish.
        idle(2000);
    }

    private static void idle(long millis) {
        // Advances the paused main looper's clock by millis and runs everything due by then; 0
        // runs only what is already due.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /**
     * Inserts a row, writes its file (holding the file's name) and sets the file time; returns the
     * file's path as MediaStore keeps it in _data.
     */
    private String addMedia(Uri collection, String name, String folder, long seconds) throws IOException {
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
        values.put(MediaStore.MediaColumns.RELATIVE_PATH, folder);
        // _data is read back from the inserted row rather than built here, so the returned path is
        // the one the provider hands to the activity.
        Uri uri = resolver.insert(collection, values);
        String path;
        try (Cursor cursor = resolver.query(uri, new String[]{MediaStore.MediaColumns.DATA}, null, null, null)) {
            cursor.moveToFirst();
            path = cursor.getString(0);
        }
        // Writes the file's own name as its content so assertSent can tell shared files apart by
        // reading them.
        try (OutputStream out = resolver.openOutputStream(uri)) {
            out.write(new File(path).getName().getBytes());
        }
        // setLastModified takes milliseconds, so 3000 seconds become 3,000,000 ms; the assert
        // stops the test if the file system refused the time, since the expected order depends on
        // it.
        assertTrue(new File(path).setLastModified(seconds * 1000));
        return path;
    }

    private byte[] read(Uri uri) throws IOException {
        // Reads the whole stream in 1 KB chunks until read returns -1; an empty file gives an
        // empty array.
        try (InputStream in = resolver.openInputStream(uri)) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[1024];
            for (int n; (n = in.read(buffer)) != -1; ) {
                out.write(buffer, 0, n);
            }
            return out.toByteArray();
        }
    }

    /**
     * The "media" provider as a device serves it: the fake keeps every row in one files table, so
     * its Images URI would also return the videos; here the Images and Video URIs see only their
     * own kind (by mime type), the rest goes to the fake unchanged.
     */
    private static class MediaByType extends ContentProvider {
        /**
         * The fake provider for the external files URI; every call not filtered below is passed to
         * it unchanged.
         */
        private final ContentProvider files;

        MediaByType(ContentProvider files) {
            this.files = files;
        }

        @Override
        public boolean onCreate() {
            // Nothing to set up, since all rows and files live in the wrapped provider.
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
            // Path segment 1 names the collection, e.g. external/images/media gives images and
            // external/video/media gives video; a shorter path gets an empty kind, and that kind
            // and the files URI are passed on unfiltered.
            String kind = uri.getPathSegments().size() > 1 ? uri.getPathSegments().get(1) : "";
            if (kind.equals("images") || kind.equals("video")) {
                // For images this builds mime_type LIKE 'image/%'; a caller's selection is wrapped
                // in parentheses so any OR inside it binds before the added AND.
                String byType = MediaStore.MediaColumns.MIME_TYPE + " LIKE '" + (kind.equals("images") ? "image" : "video") + "/%'";
                selection = selection == null ? byType : "(" + selection + ") AND " + byType;
            }
            return files.query(uri, projection, selection, selectionArgs, sortOrder);
        }

        @Override
        public String getType(Uri uri) {
            return files.getType(uri);
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return files.insert(uri, values);
        }

        @Override
        public int delete(Uri uri, String selection, String[] selectionArgs) {
            return files.delete(uri, selection, selectionArgs);
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
            return files.update(uri, values, selection, selectionArgs);
        }

        @Override
        public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
            return files.openFile(uri, mode);
        }
    }
}
