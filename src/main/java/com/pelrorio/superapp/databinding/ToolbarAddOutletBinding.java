/*
 * Stands for the class that the data-binding compiler generates for layout toolbar_add_outlet,
 * the toolbar that activity_add_outlet includes.
 */
package com.pelrorio.superapp.databinding;

import android.view.View;
import android.widget.TextView;

import com.pelrorio.superapp.R;

public class ToolbarAddOutletBinding extends PlainBinding {
    /**
     * Typed as TextView: if the layout's views here are of another type, the assignment throws
     * ClassCastException.
     */
    public final TextView backIv;
    public final TextView toolbarTitleTv;
    public final TextView plusIv;

    public ToolbarAddOutletBinding(Object component, View root) {
        super(component, root);
        backIv = root.findViewById(R.id.backIv);
        toolbarTitleTv = root.findViewById(R.id.toolbarTitleTv);
        plusIv = root.findViewById(R.id.plusIv);
    }
}
