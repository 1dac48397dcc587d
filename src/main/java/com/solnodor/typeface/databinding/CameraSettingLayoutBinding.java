/*
 * Binding for the panel that CameraMoreLayoutBinding nests over setBgView: a container
 * LinearLayout, three ImageViews and two TextViews, each found by id within that subtree.
 */
package com.solnodor.typeface.databinding;

import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.databinding.DataBindingComponent;

import com.solnodor.typeface.R;

public class CameraSettingLayoutBinding extends LayoutBinding {
    public final LinearLayout mSettingLayout;
    public final ImageView timerSwitchIv;
    public final ImageView soundSwitchIv;
    public final ImageView liveSwitchIv;
    public final TextView userInfoTv;
    public final TextView startLiveTv;

    public CameraSettingLayoutBinding(DataBindingComponent bindingComponent, View root) {
        super(bindingComponent, root);
        mSettingLayout = root.findViewById(R.id.mSettingLayout);
        timerSwitchIv = root.findViewById(R.id.timerSwitchIv);
        soundSwitchIv = root.findViewById(R.id.soundSwitchIv);
        liveSwitchIv = root.findViewById(R.id.liveSwitchIv);
        userInfoTv = root.findViewById(R.id.userInfoTv);
        startLiveTv = root.findViewById(R.id.startLiveTv);
    }
}
