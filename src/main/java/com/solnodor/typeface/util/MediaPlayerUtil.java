/*
 * Plays two short sounds from app assets through one shared MediaPlayer held by a lazily created
 * singleton. init must run before the first getInstance, because the constructor starts a thread
 * that opens both asset descriptors from the stored context; the play methods reopen a descriptor
 * if that thread has not set it. On Android N and later, a play call resets the player, sets the
 * descriptor and prepares asynchronously, and onPrepared then starts playback. On older versions
 * it releases the player and creates a new one from a raw resource. setOpened(false) turns both
 * play methods into no-ops.
 */
package com.solnodor.typeface.util;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.os.Build;

import com.solnodor.typeface.R;

public class MediaPlayerUtil implements MediaPlayer.OnCompletionListener, MediaPlayer.OnPreparedListener {

    /**
     * Static and set only by init; it is read by the constructor thread and by the play methods.
     */
    private static Context mContext;
    private MediaPlayer mMediaPlayer;
    /**
     * volatile so that the double-checked locking in getInstance publishes a fully built instance.
     */
    public static volatile MediaPlayerUtil mediaPlayerUtil;
    private boolean isOpened = true;


    private MediaPlayerUtil() {

        mMediaPlayer = new MediaPlayer();
        //不要调用start(),在方法:onprepared()中用来开始播放

        //注册一个事件，该事件在音频文件播放完毕时被调用

        mMediaPlayer.setOnCompletionListener(this);

        mMediaPlayer.setOnPreparedListener(this);

        // Opens the descriptors off the calling thread. Failures are only printed, which leaves
        // the fields null for the play methods to retry.
        new Thread() {
            @Override
            public void run() {
                super.run();
                try {
                    diDescriptor = mContext.getAssets().openFd("di.mp3");
                    kuaiMenDescriptor = mContext.getAssets().openFd("kuaimen.mp3");
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }.start();

    }

    public static MediaPlayerUtil getInstance() {
        if (mediaPlayerUtil == null) {
            synchronized (MediaPlayerUtil.class) {
                if (mediaPlayerUtil == null) {
                    mediaPlayerUtil = new MediaPlayerUtil();
                }
            }
        }
        return mediaPlayerUtil;
    }

    public static void init(Context context) {
        mContext = context;
    }


    public void setOpened(boolean opened) {
        isOpened = opened;
    }

    private AssetFileDescriptor diDescriptor;

    public void playerDi() {

        if (isOpened) {

            // setDataSource(AssetFileDescriptor) exists only from API 24, hence the version split.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                if (null == mMediaPlayer) {
                    mMediaPlayer = new MediaPlayer();
                }

                // reset returns the player to idle so that a new data source can be set even while
                // a sound is still playing.
                mMediaPlayer.reset();

                try {


                    if (diDescriptor == null) {
                        diDescriptor = mContext.getAssets().openFd("di.mp3");
                    }

                    mMediaPlayer.setDataSource(diDescriptor);

                    // MediaPlayer进行播放前的准备并完成之后会回调onPrepared(MediaPlayer mp)
                    //所以我们这里通过setOnPreparedListener(this)来设置监听他准备完成这个事件，这样我们就可以再播放前做一些事
                    //prepareAsync这个方法是采用异步的一种准备方法。这里会调用到onPrepared，注意这个方法
                    mMediaPlayer.prepareAsync();
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            // The old player is released and replaced, so the listeners set in the constructor are
            // not on the new instance. Playback starts at once because create returns a prepared
            // player.
            if (mMediaPlayer != null) {
                mMediaPlayer.release();
            }
            mMediaPlayer = MediaPlayer.create(mContext, R.raw.di);
            mMediaPlayer.start();
        }


    }
}

    private AssetFileDescriptor kuaiMenDescriptor;

    public void playerKuaiMen() {
        if (isOpened) {

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                if (null == mMediaPlayer) {
                    mMediaPlayer = new MediaPlayer();
                }

                mMediaPlayer.reset();

                try {

                    if (kuaiMenDescriptor == null) {
                        kuaiMenDescriptor = mContext.getAssets().openFd("kuaimen.mp3");
                    }

                    mMediaPlayer.setDataSource(kuaiMenDescriptor);

                    // MediaPlayer进行播放前的准备并完成之后会回调onPrepared(MediaPlayer mp)
                    //所以我们这里通过setOnPreparedListener(this)来设置监听他准备完成这个事件，这样我们就可以再播放前做一些事
                    //prepareAsync这个方法是采用异步的一种准备方法。这里会调用到onPrepared，注意这个方法
                    mMediaPlayer.prepareAsync();
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            if (mMediaPlayer != null) {
                mMediaPlayer.release();
            }
            mMediaPlayer = MediaPlayer.create(mContext, R.raw.kuaimen);
            mMediaPlayer.start();
        }
    }

}

    @Override
    public void onCompletion(MediaPlayer mp) {
    }

    /**
     * Starts the shared field rather than mp; on the prepareAsync path they are the same object.
     */
    @Override
    public void onPrepared(MediaPlayer mp) {
        if (null != mMediaPlayer) {

            mMediaPlayer.start();
        }
    }

    /**
     * Pauses whichever sound is current; a later play call resets the player anyway.
     */
    public void pause() {
        if (null != mMediaPlayer) {
            mMediaPlayer.pause();
        }
    }


}
