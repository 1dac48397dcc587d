/*
 * Binding for the activity_welcome layout, holding two TextViews and a ProgressBar, all found by
 * id once when the binding is built over the root view.
 */
package com.solnodor.typeface.databinding;

import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.databinding.DataBindingComponent;

import com.solnodor.typeface.R;

public class ActivityWelcomeBinding extends LayoutBinding {
    public final TextView versionTv;
    public final ProgressBar progress;
    public final TextView loadTv;

    public ActivityWelcomeBinding(DataBindingComponent bindingComponent, View root) {
        super(bindingComponent, root);
        versionTv = root.findViewById(R.id.versionTv);
        progress = root.findViewById(R.id.progress);
        loadTv = root.findViewById(R.id.loadTv);
    }
}
