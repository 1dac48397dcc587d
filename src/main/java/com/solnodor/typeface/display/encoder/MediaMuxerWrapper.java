/*
 * Joins the tracks of one video and one audio encoder into a single MPEG-4 file. prepare must run
 * before any encoder adds a track, because it creates the muxer. Counters coordinate the drain
 * threads: each start() call raises mStartedCount, and only when it reaches mEncoderCount does the
 * muxer start and wake encoders waiting on this object; each stop() lowers it, and the last one
 * finishes the file. Samples written before the start are dropped.
 */
package com.solnodor.typeface.display.encoder;

import android.media.MediaCodec;
import android.media.MediaFormat;
import android.media.MediaMuxer;
import android.os.Environment;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * 把视频、音频编码器的输出合成一个 MP4 文件（DCIM/TypeFace/VID_时间戳.ext）。
 * The encoders register themselves when they are made; prepare() opens the file and prepares them,
 * startRecording()/stopRecording() start and stop them. The muxer starts once every encoder has
 * added its track and stops once every encoder has stopped.
 */
public class MediaMuxerWrapper {

    private static final String DIR_NAME = "TypeFace";
    private static final SimpleDateFormat DATE_FORMAT = new SimpleDateFormat("yyyyMMdd_HHmmss_SSS", Locale.US);

    private final String mOutputPath;
    private MediaMuxer mMediaMuxer;
    private int mEncoderCount, mStartedCount;
    private boolean mIsStarted;
    private MediaEncoder mVideoEncoder, mAudioEncoder;

    /**
     * @param ext 文件扩展名，如 ".mp4"。The file itself is only created by prepare().
     */
    public MediaMuxerWrapper(String ext) {
        File dir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM), DIR_NAME);
        dir.mkdirs();
        long time = System.currentTimeMillis();
        File file;
        // Probes names one millisecond apart until a free one is found, e.g. if the name ending
        // _123 exists, _124 is tried next.
        do {
            file = new File(dir, "VID_" + DATE_FORMAT.format(new Date(time++)) + ext);
        } while (file.exists());
        mOutputPath = file.getAbsolutePath();
    }

    public String getFilePath() {
        return mOutputPath;
    }

    /**
     * 创建输出文件并准备所有编码器
     */
    public void prepare() throws IOException {
        mMediaMuxer = new MediaMuxer(mOutputPath, MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4);
        if (mVideoEncoder != null) {
            mVideoEncoder.prepare();
        }
        if (mAudioEncoder != null) {
            mAudioEncoder.prepare();
        }
    }

    public void startRecording() {
        if (mVideoEncoder != null) {
            mVideoEncoder.startRecording();
        }
        if (mAudioEncoder != null) {
            mAudioEncoder.startRecording();
        }
    }

    /**
     * 请求所有编码器停止；文件在它们都停下后才写完。
     */
    public void stopRecording() {
        if (mVideoEncoder != null) {
            mVideoEncoder.stopRecording();
        }
        // Cleared after the stop request, so a second stopRecording does nothing; the encoders
        // finish on their own drain threads.
        mVideoEncoder = null;
        if (mAudioEncoder != null) {
            mAudioEncoder.stopRecording();
        }
        mAudioEncoder = null;
    }

    synchronized boolean isStarted() {
        return mIsStarted;
    }

    /**
     * 由编码器的构造函数调用
     */
    void addEncoder(final MediaEncoder encoder) {
        if (encoder instanceof MediaVideoEncoder) {
            mVideoEncoder = encoder;
        } else if (encoder instanceof MediaAudioEncoder) {
            mAudioEncoder = encoder;
        }
        // Recomputed from the fields, so a second encoder of the same type replaces the first
        // instead of raising the count; video plus audio gives 2.
        mEncoderCount = (mVideoEncoder != null ? 1 : 0) + (mAudioEncoder != null ? 1 : 0);
    }

    /**
     * 编码器加好轨道后调用；所有编码器都调用后 muxer 才启动。
     *
     * @return true when the muxer has started
     */
    synchronized boolean start() {
        mStartedCount++;
        // With two encoders the first call returns false and that encoder waits polling isStarted;
        // the second call starts the muxer.
        if (mEncoderCount > 0 && mStartedCount == mEncoderCount) {
            mMediaMuxer.start();
            mIsStarted = true;
            notifyAll();
        }
        return mIsStarted;
    }

    /**
     * 编码器停止时调用；所有编码器都停止后 muxer 才停止并释放（文件写完）。
     */
    synchronized void stop() {
        mStartedCount--;
        // With two started encoders, the first stop leaves 1 and the second reaches 0, which stops
        // and releases the muxer and completes the file.
        if (mEncoderCount > 0 && mStartedCount <= 0) {
            mMediaMuxer.stop();
            mMediaMuxer.release();
            mIsStarted = false;
        }
    }

    /**
     * @return track index
     */
    synchronized int addTrack(final MediaFormat format) {
        // MediaMuxer takes no tracks once started, so a late track is refused with an exception.
        if (mIsStarted) {
            throw new IllegalStateException("muxer already started");
        }
        return mMediaMuxer.addTrack(format);
    }

    synchronized void writeSampleData(final int trackIndex, final ByteBuffer byteBuf, final MediaCodec.BufferInfo bufferInfo) {
        if (mIsStarted) {
            mMediaMuxer.writeSampleData(trackIndex, byteBuf, bufferInfo);
        }
    }
}
