/*
 * Judges whether recording really works: after the RECORD_AUDIO grant check it opens the
 * microphone for 44.1 kHz mono 16-bit PCM, starts recording and reads one buffer, and any failed
 * step or exception gives false.
 */
package com.solnodor.typeface.util;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;

import androidx.core.content.ContextCompat;

/**
 * 检测能否录音：有些系统即使没授权也不报错，所以实际打开麦克风读一次。
 */
public class CheckAudioPermission {

    private static final int SAMPLE_RATE = 44100;

    /**
     * @return true only when RECORD_AUDIO is granted and the microphone opens, starts recording and
     * a read returns no error. The AudioRecord is released before returning.
     */
    public static boolean isHasPermission(Context context) {
        if (ContextCompat.checkSelfPermission(context, Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
            return false;
        }
        // For an unsupported format this returns a negative error code; that case ends in the
        // catch or the state check, both giving false.
        int bufferSize = AudioRecord.getMinBufferSize(SAMPLE_RATE, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT);
        AudioRecord audioRecord = null;
        try {
            audioRecord = new AudioRecord(MediaRecorder.AudioSource.MIC, SAMPLE_RATE,
                    AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, bufferSize);
            if (audioRecord.getState() != AudioRecord.STATE_INITIALIZED) {
                return false;
            }
            audioRecord.startRecording();
            if (audioRecord.getRecordingState() != AudioRecord.RECORDSTATE_RECORDING) {
                return false;
            }
            byte[] buffer = new byte[bufferSize];
            // read returns a byte count or a negative error code, so a read of zero bytes still
            // counts as working.
            return audioRecord.read(buffer, 0, bufferSize) >= 0;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        } finally {
            // Release runs on every path, early returns included; audioRecord is null here only
            // when the constructor threw.
            if (audioRecord != null) {
                audioRecord.release();
            }
        }
    }
}
