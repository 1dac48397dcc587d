/*
 * Binding for the activity_camera layout: it finds the GL and plain surface views by id and wraps
 * the moreLayout view in a CameraMoreLayoutBinding, which binds the controls under it.
 */
package com.solnodor.typeface.databinding;

import android.view.View;
import android.opengl.GLSurfaceView;
import android.view.SurfaceView;

import androidx.databinding.DataBindingComponent;

import com.solnodor.typeface.R;

public class ActivityCameraBinding extends LayoutBinding {
    public final GLSurfaceView mGLSurfaceView;
    public final SurfaceView mSurfaceView;
    public final CameraMoreLayoutBinding moreLayout;

    public ActivityCameraBinding(DataBindingComponent bindingComponent, View root) {
        super(bindingComponent, root);
        mGLSurfaceView = root.findViewById(R.id.mGLSurfaceView);
        mSurfaceView = root.findViewById(R.id.mSurfaceView);
        moreLayout = new CameraMoreLayoutBinding(bindingComponent, root.findViewById(R.id.moreLayout));
    }
}
