package com.solnodor.typeface.tracking;

import android.graphics.Rect;

/**
 * Stand-in for the native face-tracking engine (the JNI library behind {@link Face}), which can't
 * be had here. It does not recognise faces: it takes the luminance pixels brighter than
 * {@link #BRIGHT_THRESHOLD} as the face and reports their bounding box as one face, or no face
 * when there are fewer than {@link #MIN_BRIGHT_COUNT} of them.
 */
public class FaceTracking {

    /** a pixel counts as bright above this luminance (0..255) */
    public static final int BRIGHT_THRESHOLD = 200;
    /** fewer bright pixels than this is no face */
    public static final int MIN_BRIGHT_COUNT = 64;

    /**
     * Finds the faces in a grey frame.
     *
     * @param lum    luminance, one byte a pixel, row by row; the first width * height bytes are
     *               read, so an NV21 frame can be passed as it is (its Y plane comes first)
     * @param width  frame width
     * @param height frame height
     * @return the faces, in frame coordinates; empty when there is none
     */
    public static Face[] trackFace(byte[] lum, int width, int height) {
        Rect box = brightBox(lum, width, height, MIN_BRIGHT_COUNT);
        if (box == null) {
            return new Face[0];
        }
        return new Face[]{new Face(box.left, box.top, box.width(), box.height(), new int[0], 0)};
    }

    /**
     * The bounding box of the pixels brighter than {@link #BRIGHT_THRESHOLD}, right and bottom
     * exclusive: bright pixels in columns 10..19 and rows 30..39 give (10, 30, 20, 40).
     *
     * @param lum      luminance, one byte a pixel, row by row (the first w * h bytes are read)
     * @param minCount fewer bright pixels than this gives null
     * @return the box, or null
     */
    public static Rect brightBox(byte[] lum, int w, int h, int minCount) {
        int left = w, top = h, right = -1, bottom = -1;
        int count = 0;
        int index = 0;
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                if ((lum[index++] & 0xff) > BRIGHT_THRESHOLD) {
                    count++;
                    if (x < left) {
                        left = x;
                    }
                    if (x > right) {
                        right = x;
                    }
                    if (y < top) {
                        top = y;
                    }
                    bottom = y;
                }
            }
        }
        if (count < minCount || count == 0) {
            return null;
        }
        return new Rect(left, top, right + 1, bottom + 1);
    }
}
