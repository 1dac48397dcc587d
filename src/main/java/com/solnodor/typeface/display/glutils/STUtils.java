package com.solnodor.typeface.display.glutils;

import android.graphics.Rect;

/**
 * Coordinate helpers for the camera preview.
 */
public class STUtils {

    /**
     * Maps a rect from image coordinates onto a canvas the way the preview is shown there: the
     * image is scaled to fill the canvas (scale = max(canvasWidth / imageWidth, canvasHeight /
     * imageHeight)) and centred, so the overflowing side is cropped equally at both ends.
     * For example a 480x640 image on a 1080x1920 canvas has scale max(2.25, 3) = 3, is shown
     * 1440x1920 and shifted by (1080 - 1440) / 2 = -180 in x: (100, 200, 200, 300) becomes
     * (120, 600, 420, 900).
     *
     * @return a new rect; the given one is left as it is
     */
    public static Rect adjustToScreenRectMin2(Rect rect, int canvasWidth, int canvasHeight, int imageWidth, int imageHeight) {
        float scale = Math.max(canvasWidth / (float) imageWidth, canvasHeight / (float) imageHeight);
        float offsetX = (canvasWidth - imageWidth * scale) / 2f;
        float offsetY = (canvasHeight - imageHeight * scale) / 2f;
        return new Rect(Math.round(rect.left * scale + offsetX),
                Math.round(rect.top * scale + offsetY),
                Math.round(rect.right * scale + offsetX),
                Math.round(rect.bottom * scale + offsetY));
    }
}
