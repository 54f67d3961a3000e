/*
 * Stands for the class that the data-binding compiler generates for layout activity_add_outlet.
 */
package com.pelrorio.superapp.databinding;

import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.pelrorio.superapp.R;

/**
 * Looks each view up by id once in the constructor; a field is null when the layout has no view
 * with that id. Like every PlainBinding it binds no values, so callers set text and listeners
 * themselves.
 */
public class ActivityAddOutletBinding extends PlainBinding {
    public final ToolbarAddOutletBinding includeToolbar;
    public final LinearLayout layout1;
    public final LinearLayout layout2;
    public final TextView changeLocation;
    public final EditText editLocationName;
    public final EditText editLocationAddress;
    public final TextView btnSubmit;

    public ActivityAddOutletBinding(Object component, View root) {
        super(component, root);
        // Built on the include's root, so the toolbar's views are searched inside it only.
        includeToolbar = new ToolbarAddOutletBinding(component, root.findViewById(R.id.includeToolbar));
        layout1 = root.findViewById(R.id.layout1);
        layout2 = root.findViewById(R.id.layout2);
        changeLocation = root.findViewById(R.id.changeLocation);
        editLocationName = root.findViewById(R.id.editLocationName);
        editLocationAddress = root.findViewById(R.id.editLocationAddress);
        btnSubmit = root.findViewById(R.id.btnSubmit);
    }
}
