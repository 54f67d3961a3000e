/*
 * Stands for the binding class that the data-binding compiler generates for the layout
 * new_transansaction_summary_list_item: the shared row views and the transaction id.
 */
package com.pelrorio.superapp.databinding;

import android.view.View;
import android.widget.TextView;

import com.pelrorio.superapp.R;

public class NewTransansactionSummaryListItemBinding extends TransactionRowBinding {

    public final TextView tvTxnId;

    public NewTransansactionSummaryListItemBinding(Object component, View root) {
        super(component, root);
        // Looked up by this layout's own id; the dashboard row has no such view.
        tvTxnId = root.findViewById(R.id.tvTxnId);
    }

    @Override
    protected void executeBindings() {
        // The shared texts first, then the id; a null item clears the id as it clears the others.
        super.executeBindings();
        tvTxnId.setText(item == null ? null : item.getTxnid());
    }
}
