package com.solnodor.typeface.faceutils;

import android.graphics.Rect;

/**
 * A face box found by {@link MTCNN}, in the pixels of the bitmap it was found in.
 */
public class Box {

    /** left, top, right, bottom; right and bottom exclusive */
    public int[] box;

    public Box(int left, int top, int right, int bottom) {
        box = new int[]{left, top, right, bottom};
    }

    /**
     * The box as a Rect: (10, 30, 20, 40) gives a Rect 10 wide and 10 high.
     */
    public Rect transform2Rect() {
        return new Rect(box[0], box[1], box[2], box[3]);
    }
}
