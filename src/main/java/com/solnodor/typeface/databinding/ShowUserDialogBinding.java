/*
 * Binding for the show_user_dialog layout, built by DataBinderMapperImpl: a LinearLayout, five
 * TextViews and a CheckBox, each found by id in the constructor. The field named parent is a view
 * inside the layout, with id parent, not the dialog's parent view.
 */
package com.solnodor.typeface.databinding;

import android.view.View;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.databinding.DataBindingComponent;

import com.solnodor.typeface.R;

public class ShowUserDialogBinding extends LayoutBinding {
    public final LinearLayout parent;
    public final TextView topview;
    public final TextView mContent;
    public final CheckBox userCheck;
    public final TextView continueTv;
    public final TextView mCancelText;
    public final TextView mShowText;

    public ShowUserDialogBinding(DataBindingComponent bindingComponent, View root) {
        super(bindingComponent, root);
        parent = root.findViewById(R.id.parent);
        topview = root.findViewById(R.id.topview);
        mContent = root.findViewById(R.id.mContent);
        userCheck = root.findViewById(R.id.userCheck);
        continueTv = root.findViewById(R.id.continueTv);
        mCancelText = root.findViewById(R.id.mCancelText);
        mShowText = root.findViewById(R.id.mShowText);
    }
}
