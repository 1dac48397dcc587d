/*
 * Encodes microphone sound into AAC for the muxer. prepare configures and starts a mono AAC codec
 * and reports to the listener. startRecording starts the base class's drain thread and then a
 * capture thread, which reads PCM chunks, passes each to encode with a timestamp and asks for a
 * drain. Capture ends once the encoder stops capturing or a stop is requested.
 */
package com.solnodor.typeface.display.encoder;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.media.MediaRecorder;

import java.io.IOException;

/**
 * AAC 音频编码器，数据来自麦克风（AudioRecord, 44100 Hz, mono, 16 bit），在自己的线程里读取。
 */
public class MediaAudioEncoder extends MediaEncoder {

    private static final String MIME_TYPE = "audio/mp4a-latm";
    private static final int SAMPLE_RATE = 44100;
    private static final int BIT_RATE = 64000;
    /** bytes read from the microphone at a time */
    private static final int SAMPLES_PER_FRAME = 1024;
    /**
     * Sets the lower bound of the AudioRecord buffer: 1024 * 25 = 25600 bytes, used when the
     * platform minimum is smaller.
     */
    private static final int FRAMES_PER_BUFFER = 25;

    public MediaAudioEncoder(final MediaMuxerWrapper muxer, final MediaEncoderListener listener) {
        super(muxer, listener);
    }

    @Override
    void prepare() throws IOException {
        final MediaFormat format = MediaFormat.createAudioFormat(MIME_TYPE, SAMPLE_RATE, 1);
        format.setInteger(MediaFormat.KEY_AAC_PROFILE, MediaCodecInfo.CodecProfileLevel.AACObjectLC);
        format.setInteger(MediaFormat.KEY_CHANNEL_MASK, AudioFormat.CHANNEL_IN_MONO);
        format.setInteger(MediaFormat.KEY_BIT_RATE, BIT_RATE);
        mMediaCodec = MediaCodec.createEncoderByType(MIME_TYPE);
        mMediaCodec.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
        mMediaCodec.start();
        mListener.onPrepared(this);
    }

    @Override
    void startRecording() {
        // Must come first: it sets mIsCapturing, which the capture loop checks on its first pass
        // and would otherwise exit on at once.
        super.startRecording();
        new AudioThread().start();
    }

    /**
     * 读麦克风并送入编码器，直到请求停止
     */
    private class AudioThread extends Thread {
        @Override
        public void run() {
            final int minBufferSize = AudioRecord.getMinBufferSize(SAMPLE_RATE,
                    AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT);
            final AudioRecord audioRecord = new AudioRecord(MediaRecorder.AudioSource.MIC, SAMPLE_RATE,
                    AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT,
                    Math.max(minBufferSize, SAMPLES_PER_FRAME * FRAMES_PER_BUFFER));
            try {
                // If the recorder failed to initialise, nothing is read and the recording simply
                // has no audio input; the outer finally still releases it.
                if (audioRecord.getState() == AudioRecord.STATE_INITIALIZED) {
                    final byte[] buf = new byte[SAMPLES_PER_FRAME];
                    audioRecord.startRecording();
                    try {
                        while (mIsCapturing && !mRequestStop) {
                            // read can return 0 or a negative error code, and both are skipped by
                            // the check below.
                            final int readBytes = audioRecord.read(buf, 0, SAMPLES_PER_FRAME);
                            if (readBytes > 0) {
                                // The timestamp is taken after the read, from the same clock the
                                // video encoder uses, so the tracks line up.
                                encode(buf, readBytes, getPTSUs());
                                frameAvailableSoon();
                            }
                        }
                    } finally {
                        // Runs even if encode throws, so the microphone is stopped before release.
                        audioRecord.stop();
                    }
                }
            } finally {
                audioRecord.release();
            }
        }
    }
}
