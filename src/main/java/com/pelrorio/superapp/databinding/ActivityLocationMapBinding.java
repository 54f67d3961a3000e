/*
 * Stands for the class that the data-binding compiler generates for layout activity_location_map.
 */
package com.pelrorio.superapp.databinding;

import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.pelrorio.superapp.R;

/**
 * Looks each view up by id once in the constructor, giving null for an id the layout lacks. As a
 * PlainBinding it binds no values, so callers set texts, listeners and the progress bar
 * themselves.
 */
public class ActivityLocationMapBinding extends PlainBinding {
    public final EditText textLocationName;
    public final EditText textLocationAddress;
    public final EditText editShopName;
    public final EditText editLandmarkName;
    public final TextView btnCloseBottomSheet;
    public final TextView btnSubmit;
    public final LinearLayout bottomSheetLL;
    public final ProgressBar progressCircular;

    /**
     * root must be the inflated activity_location_map view, since each id is searched from it;
     * component goes on to ViewDataBinding unchanged.
     */
    public ActivityLocationMapBinding(Object component, View root) {
        super(component, root);
        textLocationName = root.findViewById(R.id.textLocationName);
        textLocationAddress = root.findViewById(R.id.textLocationAddress);
        editShopName = root.findViewById(R.id.editShopName);
        editLandmarkName = root.findViewById(R.id.editLandmarkName);
        btnCloseBottomSheet = root.findViewById(R.id.btnCloseBottomSheet);
        btnSubmit = root.findViewById(R.id.btnSubmit);
        bottomSheetLL = root.findViewById(R.id.bottomSheetLL);
        progressCircular = root.findViewById(R.id.progressCircular);
    }
}
