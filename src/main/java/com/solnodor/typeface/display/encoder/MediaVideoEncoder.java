package com.solnodor.typeface.display.encoder;

import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaCodecList;
import android.media.MediaFormat;

import java.io.IOException;

/**
 * H.264 视频编码器。The camera display hands it each upright RGBA frame through encodeFrame while
 * it is set; the frame is converted to YUV420 (semi-planar or planar, whichever the encoder takes)
 * and queued into the codec's input buffers.
 */
public class MediaVideoEncoder extends MediaEncoder {

    private static final String MIME_TYPE = "video/avc";
    private static final int FRAME_RATE = 25;
    private static final float BPP = 0.25f;
    private static final int I_FRAME_INTERVAL = 10;

    private final int mWidth;
    private final int mHeight;
    private int mColorFormat;
    private byte[] mYuv;

    public MediaVideoEncoder(final MediaMuxerWrapper muxer, final MediaEncoderListener listener, final int width, final int height) {
        super(muxer, listener);
        mWidth = width;
        mHeight = height;
    }

    @Override
    void prepare() throws IOException {
        mColorFormat = selectColorFormat();
        final MediaFormat format = MediaFormat.createVideoFormat(MIME_TYPE, mWidth, mHeight);
        format.setInteger(MediaFormat.KEY_COLOR_FORMAT, mColorFormat);
        format.setInteger(MediaFormat.KEY_BIT_RATE, (int) (BPP * FRAME_RATE * mWidth * mHeight));
        format.setInteger(MediaFormat.KEY_FRAME_RATE, FRAME_RATE);
        format.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, I_FRAME_INTERVAL);
        mMediaCodec = MediaCodec.createEncoderByType(MIME_TYPE);
        mMediaCodec.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
        mMediaCodec.start();
        mListener.onPrepared(this);
    }

    /**
     * 编码一帧。rgba holds width*height*4 bytes (R, G, B, A), rows top to bottom; width and height
     * should be the size the encoder was made with. Frames before startRecording and after the end
     * of stream are ignored.
     */
    public void encodeFrame(byte[] rgba, int width, int height) {
        if (!mIsCapturing || mIsEOS) {
            return;
        }
        final int size = width * height + 2 * ((width + 1) / 2) * ((height + 1) / 2);
        if (mYuv == null || mYuv.length != size) {
            mYuv = new byte[size];
        }
        rgbaToYuv420(rgba, width, height, mYuv, mColorFormat == MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420SemiPlanar);
        encode(mYuv, size, getPTSUs());
        frameAvailableSoon();
    }

    /**
     * RGBA -> YUV420 (BT.601, video range). Chroma is taken from the top-left pixel of each 2x2
     * block. semiPlanar: Y plane then interleaved U, V (NV12); otherwise Y, U and V planes (I420).
     */
    private static void rgbaToYuv420(byte[] rgba, int width, int height, byte[] yuv, boolean semiPlanar) {
        final int chromaWidth = (width + 1) / 2;
        final int chromaSize = chromaWidth * ((height + 1) / 2);
        final int uStart = width * height;
        final int vStart = uStart + chromaSize;
        for (int j = 0; j < height; j++) {
            for (int i = 0; i < width; i++) {
                final int p = (j * width + i) * 4;
                final int r = rgba[p] & 0xff;
                final int g = rgba[p + 1] & 0xff;
                final int b = rgba[p + 2] & 0xff;
                yuv[j * width + i] = (byte) (((66 * r + 129 * g + 25 * b + 128) >> 8) + 16);
                if ((j & 1) == 0 && (i & 1) == 0) {
                    final int u = ((-38 * r - 74 * g + 112 * b + 128) >> 8) + 128;
                    final int v = ((112 * r - 94 * g - 18 * b + 128) >> 8) + 128;
                    final int c = (j / 2) * chromaWidth + i / 2;
                    if (semiPlanar) {
                        yuv[uStart + 2 * c] = (byte) u;
                        yuv[uStart + 2 * c + 1] = (byte) v;
                    } else {
                        yuv[uStart + c] = (byte) u;
                        yuv[vStart + c] = (byte) v;
                    }
                }
            }
        }
    }

    /**
     * The first encoder of the type decides (createEncoderByType picks it too): its semi-planar or
     * planar YUV420 format, semi-planar when it lists neither or no encoder is listed.
     */
    private static int selectColorFormat() {
        for (MediaCodecInfo info : new MediaCodecList(MediaCodecList.REGULAR_CODECS).getCodecInfos()) {
            if (!info.isEncoder()) {
                continue;
            }
            for (String type : info.getSupportedTypes()) {
                if (type.equalsIgnoreCase(MIME_TYPE)) {
                    for (int colorFormat : info.getCapabilitiesForType(MIME_TYPE).colorFormats) {
                        if (colorFormat == MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420SemiPlanar
                                || colorFormat == MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Planar) {
                            return colorFormat;
                        }
                    }
                    return MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420SemiPlanar;
                }
            }
        }
        return MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420SemiPlanar;
    }
}
