/*
 * Binding for the activity_picture layout: a back image, the RecyclerView and a share text, each
 * found by id once. A view that is absent from the layout leaves its field null.
 */
package com.solnodor.typeface.databinding;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import androidx.recyclerview.widget.RecyclerView;

import androidx.databinding.DataBindingComponent;

import com.solnodor.typeface.R;

public class ActivityPictureBinding extends LayoutBinding {
    public final ImageView picBack;
    public final RecyclerView recyclerView;
    public final TextView picShare;

    public ActivityPictureBinding(DataBindingComponent bindingComponent, View root) {
        super(bindingComponent, root);
        picBack = root.findViewById(R.id.picBack);
        recyclerView = root.findViewById(R.id.recyclerView);
        picShare = root.findViewById(R.id.picShare);
    }
}
