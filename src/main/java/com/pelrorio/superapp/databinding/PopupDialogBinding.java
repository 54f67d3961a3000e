/*
 * Stands for the class that the data-binding compiler generates for layout popup_dialog.
 */
package com.pelrorio.superapp.databinding;

import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.pelrorio.superapp.R;

public class PopupDialogBinding extends PlainBinding {
    public final TextView tvMessage;
    public final FrameLayout btnOpenSettings;

    public PopupDialogBinding(Object component, View root) {
        super(component, root);
        // The layout's id is tv_Message, with the underscore.
        tvMessage = root.findViewById(R.id.tv_Message);
        btnOpenSettings = root.findViewById(R.id.btnOpenSettings);
    }
}
