package com.solnodor.typeface.display;

import android.graphics.Rect;

import java.nio.ByteBuffer;

/**
 * Callbacks of {@link CameraDisplayDoubleInputMultithread}. They are called on the display's frame
 * thread, not on the main thread.
 */
public interface IDisplayListener {

    void updateFaceExpressionInfo();

    void updateHAndActionInfo();

    void updateBodyActionInfo();

    void updateStickerTips();

    void needShowTooMuchStickerTips();

    void resetHandActionInfo();

    /**
     * 拍照: the frame after setSaveImage, upright as the preview shows it.
     *
     * @param buf    RGBA bytes, width * height * 4, position 0
     * @param width  upright frame width
     * @param height upright frame height
     */
    void saveingImage(ByteBuffer buf, int width, int height);

    void clearObject();

    void replaceStickerMap(int type, int id);

    void drawObjectImage(Rect rect, boolean isRight);

    void drawObjectImageAndRect(Rect rect);

    /**
     * A frame with at least one face.
     *
     * @param rect        the face box in the coordinates of the upright frame (as the preview shows it)
     * @param imageWidth  upright frame width
     * @param imageHeight upright frame height
     * @param isOne       exactly one face in the frame
     * @param isTwo       exactly two faces in the frame
     */
    void drawFaceRect(Rect rect, int imageWidth, int imageHeight, boolean isOne, boolean isTwo);
}
