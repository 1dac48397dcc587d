package com.solnodor.typeface.javabean;

import android.graphics.Rect;

/**
 * A face found in a preview frame, as IFaceVideoListener.showFaceLine receives it: the face box in
 * the coordinates of the upright frame (as the preview shows it) and that frame's size.
 */
public class FaceBean {

    public Rect faceRect;
    public int imageWidth;
    public int imageHeight;

    public FaceBean(Rect faceRect, int imageWidth, int imageHeight) {
        this.faceRect = faceRect;
        this.imageWidth = imageWidth;
        this.imageHeight = imageHeight;
    }
}
