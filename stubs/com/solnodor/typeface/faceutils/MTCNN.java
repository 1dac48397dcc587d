package com.solnodor.typeface.faceutils;

import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.Rect;

import com.solnodor.typeface.tracking.FaceTracking;

import java.util.Vector;

/**
 * Stand-in for the MTCNN face detector (a TensorFlow network and its model file in the assets),
 * which can't be had here. Like the camera's tracker stand-in {@link FaceTracking} it does not
 * recognise faces: it turns the bitmap into luminance and takes the bounding box of the pixels
 * brighter than {@link FaceTracking#BRIGHT_THRESHOLD} as the one face.
 */
public class MTCNN {

    /**
     * The assets would hold the model; the stand-in reads none.
     */
    public MTCNN(AssetManager assetManager) {
    }

    /**
     * Finds the faces in a bitmap.
     *
     * @param bitmap      the picture
     * @param minFaceSize a box narrower or lower than this many pixels is no face
     * @return the faces in bitmap pixels, at most one; empty when there is none
     */
    public Vector<Box> detectFaces(Bitmap bitmap, int minFaceSize) {
        int w = bitmap.getWidth();
        int h = bitmap.getHeight();
        int[] pixels = new int[w * h];
        bitmap.getPixels(pixels, 0, w, 0, 0, w, h);
        // the luminance an RGB to YUV conversion gives (as the video encoder makes it), so the
        // same threshold holds as for the camera's Y plane
        byte[] lum = new byte[w * h];
        for (int i = 0; i < pixels.length; i++) {
            int r = (pixels[i] >> 16) & 0xff;
            int g = (pixels[i] >> 8) & 0xff;
            int b = pixels[i] & 0xff;
            lum[i] = (byte) (((66 * r + 129 * g + 25 * b + 128) >> 8) + 16);
        }
        Vector<Box> boxes = new Vector<>();
        Rect rect = FaceTracking.brightBox(lum, w, h, FaceTracking.MIN_BRIGHT_COUNT);
        if (rect != null && rect.width() >= minFaceSize && rect.height() >= minFaceSize) {
            boxes.add(new Box(rect.left, rect.top, rect.right, rect.bottom));
        }
        return boxes;
    }
}
