/*
 * Binding for the activity_live layout, holding its one RecyclerView, which is found by id once at
 * construction.
 */
package com.solnodor.typeface.databinding;

import android.view.View;
import androidx.recyclerview.widget.RecyclerView;

import androidx.databinding.DataBindingComponent;

import com.solnodor.typeface.R;

public class ActivityLiveBinding extends LayoutBinding {
    public final RecyclerView recyclerView;

    public ActivityLiveBinding(DataBindingComponent bindingComponent, View root) {
        super(bindingComponent, root);
        recyclerView = root.findViewById(R.id.recyclerView);
    }
}
