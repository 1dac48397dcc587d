/*
 * Binds the controls of the moreLayout subtree that ActivityCameraBinding passes in: images,
 * texts, a FrameLayout, a RoundImageView, a TimePickView and a SeekBar, each found by id. It also
 * builds a nested CameraSettingLayoutBinding over the setBgView view. Every lookup searches only
 * this subtree.
 */
package com.solnodor.typeface.databinding;

import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;
import com.solnodor.typeface.widget.RoundImageView;
import com.solnodor.typeface.widget.TimePickView;

import androidx.databinding.DataBindingComponent;

import com.solnodor.typeface.R;

public class CameraMoreLayoutBinding extends LayoutBinding {
    public final ImageView cameraBlue;
    public final TextView blueHintTv;
    public final ImageView cameraFlash;
    public final ImageView cameraChange;
    public final ImageView cameraSetting;
    public final RoundImageView saveCameraView;
    public final FrameLayout cameraPhoto;
    public final ImageView cameraBtn;
    public final TextView modelPicture;
    public final TextView modelVideo;
    public final TimePickView mTimePick;
    public final TextView timerTv;
    public final TextView timeDownTv;
    public final SeekBar cameraDisplaySeekbar;
    public final CameraSettingLayoutBinding setBgView;

    public CameraMoreLayoutBinding(DataBindingComponent bindingComponent, View root) {
        super(bindingComponent, root);
        // The ids are snake_case while the fields are camelCase; renaming an id in the layout
        // means renaming it here too, or the lookup yields null.
        cameraBlue = root.findViewById(R.id.camera_blue);
        blueHintTv = root.findViewById(R.id.blue_hint_tv);
        cameraFlash = root.findViewById(R.id.camera_flash);
        cameraChange = root.findViewById(R.id.camera_change);
        cameraSetting = root.findViewById(R.id.camera_setting);
        // Assigning findViewById to a custom type such as RoundImageView or TimePickView casts the
        // result, so the view with that id must be of that class or construction throws
        // ClassCastException.
        saveCameraView = root.findViewById(R.id.save_camera_view);
        cameraPhoto = root.findViewById(R.id.camera_photo);
        cameraBtn = root.findViewById(R.id.camera_btn);
        modelPicture = root.findViewById(R.id.model_picture);
        modelVideo = root.findViewById(R.id.model_video);
        mTimePick = root.findViewById(R.id.mTimePick);
        timerTv = root.findViewById(R.id.timer_tv);
        timeDownTv = root.findViewById(R.id.time_down_tv);
        cameraDisplaySeekbar = root.findViewById(R.id.camera_display_seekbar);
        // The nested binding gets the setBgView subtree as its root, so its lookups see only that
        // panel.
        setBgView = new CameraSettingLayoutBinding(bindingComponent, root.findViewById(R.id.setBgView));
    }
}
