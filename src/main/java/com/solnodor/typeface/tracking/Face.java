/*
 * Axis-aligned box with a landmark array, a stability flag and an ID; the constructor derives
 * right and bottom from the position plus size.
 */
package com.solnodor.typeface.tracking;

public class Face {
    public int left;
    public int top;
    public int right;
    public int bottom;


    public int width;
    public int height;


    public boolean isStable;
    public int[]  landmarks;

    public int ID;

    /**
     * Package-private, so only code in this package creates faces. Left 10 and width 50 give right
     * 60, and likewise for bottom. The landmark array is stored as given, and isStable keeps its
     * default false.
     */
    Face(int left,int top,int width,int height,int[] landmark,int ID)
    {
        this.left=left;
        this.top=top;
        this.right=left+width;
        this.bottom=top+height;
        this.width=width;
        this.height=height;
        this.landmarks=landmark;
        this.ID=ID;
    }

}
