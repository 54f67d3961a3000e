/*
 * Stands for the binding class that the data-binding compiler generates for the layout
 * new_transansaction_summary_list_item_dashboard: the shared row views only.
 */
package com.pelrorio.superapp.databinding;

import android.view.View;

/**
 * Adds no views to the shared row; it shows amount, date and description only.
 */
public class NewTransansactionSummaryListItemDashboardBinding extends TransactionRowBinding {

    public NewTransansactionSummaryListItemDashboardBinding(Object component, View root) {
        super(component, root);
    }
}
