package com.solnodor.typeface.display.encoder;

import android.media.MediaCodec;
import android.media.MediaFormat;

import java.io.IOException;
import java.nio.ByteBuffer;

/**
 * 编码器基类：一个 MediaCodec，输入由子类写入（encode），输出在自己的线程里取出写进 MediaMuxerWrapper。
 * Base of the video and audio encoders. The drain thread runs from startRecording until the end of
 * stream that stopRecording asks for has come out of the codec; then the codec is released and the
 * encoder's share of the muxer is stopped.
 */
public abstract class MediaEncoder implements Runnable {

    /**
     * 编码器准备好 / 停止的回调。onPrepared is called on the thread that calls
     * MediaMuxerWrapper.prepare(), onStopped on the encoder's drain thread.
     */
    public interface MediaEncoderListener {
        void onPrepared(MediaEncoder encoder);

        void onStopped(MediaEncoder encoder);
    }

    protected static final int TIMEOUT_USEC = 10000;    // 10ms

    private final Object mSync = new Object();
    /** true from startRecording until the end of stream has come out of the codec */
    protected volatile boolean mIsCapturing;
    /** number of drain requests not yet served */
    private int mRequestDrain;
    protected volatile boolean mRequestStop;
    /** true once the end of stream has been queued, after which no more input is taken */
    protected volatile boolean mIsEOS;
    private boolean mMuxerStarted;
    private int mTrackIndex;

    protected MediaCodec mMediaCodec;
    protected final MediaMuxerWrapper mMuxer;
    protected final MediaEncoderListener mListener;
    private final MediaCodec.BufferInfo mBufferInfo = new MediaCodec.BufferInfo();

    public MediaEncoder(final MediaMuxerWrapper muxer, final MediaEncoderListener listener) {
        mMuxer = muxer;
        mListener = listener;
        muxer.addEncoder(this);
    }

    /**
     * 创建并启动 MediaCodec，然后调用 listener.onPrepared
     */
    abstract void prepare() throws IOException;

    void startRecording() {
        synchronized (mSync) {
            mIsCapturing = true;
            mRequestStop = false;
        }
        new Thread(this, getClass().getSimpleName()).start();
    }

    /**
     * 请求停止：排水线程送入 end of stream，取完剩余输出后释放。Does nothing when not recording.
     */
    void stopRecording() {
        synchronized (mSync) {
            if (!mIsCapturing || mRequestStop) {
                return;
            }
            mRequestStop = true;
            mSync.notifyAll();
        }
    }

    /**
     * 通知排水线程有新数据。
     */
    protected boolean frameAvailableSoon() {
        synchronized (mSync) {
            if (!mIsCapturing || mRequestStop) {
                return false;
            }
            mRequestDrain++;
            mSync.notifyAll();
        }
        return true;
    }

    /**
     * 排水线程
     */
    @Override
    public void run() {
        while (true) {
            boolean requestStop;
            synchronized (mSync) {
                while (!mRequestStop && mRequestDrain == 0) {
                    try {
                        mSync.wait();
                    } catch (InterruptedException e) {
                        return;
                    }
                }
                requestStop = mRequestStop;
                mRequestDrain = 0;
            }
            if (requestStop) {
                drain();
                signalEndOfInputStream();
                drain();
                release();
                return;
            }
            drain();
        }
    }

    /**
     * Queues length bytes of data into the codec's input buffers, over several buffers when one is
     * too small, all with the presentation time ptsUs. Data is dropped when no input buffer frees up
     * within TIMEOUT_USEC, and after the end of stream.
     */
    protected synchronized void encode(final byte[] data, final int length, final long ptsUs) {
        if (!mIsCapturing || mIsEOS) {
            return;
        }
        int offset = 0;
        while (offset < length) {
            final int index = mMediaCodec.dequeueInputBuffer(TIMEOUT_USEC);
            if (index < 0) {
                return;
            }
            final ByteBuffer inputBuffer = mMediaCodec.getInputBuffer(index);
            inputBuffer.clear();
            final int size = Math.min(length - offset, inputBuffer.remaining());
            inputBuffer.put(data, offset, size);
            mMediaCodec.queueInputBuffer(index, 0, size, ptsUs, 0);
            offset += size;
        }
    }

    /**
     * 送入 end of stream（空的输入缓冲）。Runs on the drain thread, which drains while it waits
     * for a free input buffer.
     */
    protected synchronized void signalEndOfInputStream() {
        int index;
        while ((index = mMediaCodec.dequeueInputBuffer(TIMEOUT_USEC)) < 0) {
            drain();
        }
        mMediaCodec.queueInputBuffer(index, 0, 0, getPTSUs(), MediaCodec.BUFFER_FLAG_END_OF_STREAM);
        mIsEOS = true;
    }

    /**
     * 取出编码后的数据写入 muxer。The first output format change adds this encoder's track and
     * waits until the muxer has started (every encoder has added its track). Returns when nothing
     * more comes out for a while, or, after the end of stream was queued, when it has come out.
     */
    protected void drain() {
        int count = 0;
        while (mIsCapturing) {
            final int index = mMediaCodec.dequeueOutputBuffer(mBufferInfo, TIMEOUT_USEC);
            if (index == MediaCodec.INFO_TRY_AGAIN_LATER) {
                if (!mIsEOS && ++count > 5) {
                    break;
                }
            } else if (index == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                final MediaFormat format = mMediaCodec.getOutputFormat();
                mTrackIndex = mMuxer.addTrack(format);
                mMuxerStarted = true;
                if (!mMuxer.start()) {
                    synchronized (mMuxer) {
                        while (!mMuxer.isStarted()) {
                            try {
                                mMuxer.wait(100);
                            } catch (InterruptedException e) {
                                return;
                            }
                        }
                    }
                }
            } else if (index >= 0) {
                final ByteBuffer encodedData = mMediaCodec.getOutputBuffer(index);
                if ((mBufferInfo.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) != 0) {
                    // codec specific data is already in the format given to addTrack
                    mBufferInfo.size = 0;
                }
                if (mBufferInfo.size != 0 && mMuxerStarted) {
                    mMuxer.writeSampleData(mTrackIndex, encodedData, mBufferInfo);
                }
                mMediaCodec.releaseOutputBuffer(index, false);
                if ((mBufferInfo.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
                    mIsCapturing = false;
                    break;
                }
            }
        }
    }

    /**
     * 释放 MediaCodec，并停止本编码器在 muxer 中的那一份。
     */
    protected void release() {
        mListener.onStopped(this);
        synchronized (this) {
            mIsCapturing = false;
            mMediaCodec.stop();
            mMediaCodec.release();
            mMediaCodec = null;
        }
        if (mMuxerStarted) {
            mMuxerStarted = false;
            mMuxer.stop();
        }
    }

    /**
     * presentation time in microseconds, from the monotonic clock shared by both encoders
     */
    protected long getPTSUs() {
        return System.nanoTime() / 1000L;
    }
}
