/*
 * Callback contract: one method receives a FaceBean, the other takes no arguments.
 */
package com.solnodor.typeface.listener;

import com.solnodor.typeface.javabean.FaceBean;

public interface IFaceVideoListener
{
    void showFaceLine(FaceBean faceBean);
    void noFindFace();
}
