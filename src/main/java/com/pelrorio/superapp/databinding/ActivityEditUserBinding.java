/*
 * Stands for the code that the data-binding compiler would generate for the layout
 * activity_edit_user: its views, and the included toolbar's binding.
 */
package com.pelrorio.superapp.databinding;

import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.pelrorio.superapp.R;

/**
 * Finds each view by id once; a field is null when the layout lacks its id. PlainBinding binds no
 * values, so callers fill these views and listen to them themselves.
 */
public class ActivityEditUserBinding extends PlainBinding {
    public final ToolbarUserAccessBinding includeToolbar;
    public final EditText etUserName;
    public final EditText etMobileNumber;
    public final EditText etEmailId;
    public final Button btnSubmit;
    /**
     * Three card views, told apart only by the suffix L1 to L3, which the four text sets below
     * repeat.
     */
    public final View cvRoleAddedL1;
    public final View cvRoleAddedL2;
    public final View cvRoleAddedL3;
    public final View cvAddRole;
    public final TextView tvAddMoreRoles;
    /**
     * Each suffix L1, L2 and L3 has the same four texts: Locations, Cities, DBAs and CIDs.
     */
    public final TextView tvLocationsL1;
    public final TextView tvCitiesL1;
    public final TextView tvDBAsL1;
    public final TextView tvCIDsL1;
    public final TextView tvLocationsL2;
    public final TextView tvCitiesL2;
    public final TextView tvDBAsL2;
    public final TextView tvCIDsL2;
    public final TextView tvLocationsL3;
    public final TextView tvCitiesL3;
    public final TextView tvDBAsL3;
    public final TextView tvCIDsL3;
    /**
     * The rows are typed as plain View, so only View methods such as visibility and click
     * listeners are reachable without a cast.
     */
    public final View manager1RoleRow;
    public final View manager2RoleRow;
    public final View cashierRoleRow;
    /**
     * There is a location row for each of manager1, manager2 and cashier, matching the three role
     * rows above.
     */
    public final View manager1LocationRow;
    public final View manager2LocationRow;
    public final View cashierLocationRow;

    /**
     * component goes on to ViewDataBinding unchanged; root must be the inflated activity_edit_user
     * view, since every id is searched from it.
     */
    public ActivityEditUserBinding(Object component, View root) {
        super(component, root);
        // The toolbar binding gets the include's root as its own root, so its lookups stay inside
        // the toolbar.
        includeToolbar = new ToolbarUserAccessBinding(component, root.findViewById(R.id.includeToolbar));
        etUserName = root.findViewById(R.id.etUserName);
        etMobileNumber = root.findViewById(R.id.etMobileNumber);
        etEmailId = root.findViewById(R.id.etEmailId);
        btnSubmit = root.findViewById(R.id.btnSubmit);
        cvRoleAddedL1 = root.findViewById(R.id.cvRoleAddedL1);
        cvRoleAddedL2 = root.findViewById(R.id.cvRoleAddedL2);
        cvRoleAddedL3 = root.findViewById(R.id.cvRoleAddedL3);
        cvAddRole = root.findViewById(R.id.cvAddRole);
        tvAddMoreRoles = root.findViewById(R.id.tvAddMoreRoles);
        tvLocationsL1 = root.findViewById(R.id.tvLocationsL1);
        tvCitiesL1 = root.findViewById(R.id.tvCitiesL1);
        tvDBAsL1 = root.findViewById(R.id.tvDBAsL1);
        tvCIDsL1 = root.findViewById(R.id.tvCIDsL1);
        tvLocationsL2 = root.findViewById(R.id.tvLocationsL2);
        tvCitiesL2 = root.findViewById(R.id.tvCitiesL2);
        tvDBAsL2 = root.findViewById(R.id.tvDBAsL2);
        tvCIDsL2 = root.findViewById(R.id.tvCIDsL2);
        tvLocationsL3 = root.findViewById(R.id.tvLocationsL3);
        tvCitiesL3 = root.findViewById(R.id.tvCitiesL3);
        tvDBAsL3 = root.findViewById(R.id.tvDBAsL3);
        tvCIDsL3 = root.findViewById(R.id.tvCIDsL3);
        manager1RoleRow = root.findViewById(R.id.manager1RoleRow);
        manager2RoleRow = root.findViewById(R.id.manager2RoleRow);
        cashierRoleRow = root.findViewById(R.id.cashierRoleRow);
        manager1LocationRow = root.findViewById(R.id.manager1LocationRow);
        manager2LocationRow = root.findViewById(R.id.manager2LocationRow);
        cashierLocationRow = root.findViewById(R.id.cashierLocationRow);
    }
}
