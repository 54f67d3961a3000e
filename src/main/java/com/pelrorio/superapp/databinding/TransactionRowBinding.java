/*
 * Part of what stands for the data-binding compiler's generated code: what the bindings of the two
 * transaction row layouts share (their views, and the row's TransactionParamsItem, the variable
 * with id 15, which executeBindings shows).
 */
package com.pelrorio.superapp.databinding;

import android.view.View;
import android.widget.TextView;

import androidx.databinding.ViewDataBinding;

import com.daimajia.swipe.SwipeLayout;
import com.pelrorio.superapp.R;
import com.pelrorio.superapp.fragments.transaction.TransactionParamsItem;

public abstract class TransactionRowBinding extends ViewDataBinding {

    /** The variable id under which setVariable takes the row's TransactionParamsItem. */
    public static final int ITEM = 15;

    public final SwipeLayout swipe;
    public final View transactionLayout;
    public final View voidButton;
    public final TextView tvAmount;
    public final TextView tvDateTime;
    public final TextView tvDescription;
    protected TransactionParamsItem item;
    /**
     * True from construction and from each invalidateAll until executeBindings runs.
     */
    private boolean dirty;

    protected TransactionRowBinding(Object component, View root) {
        super(component, root, 0);
        swipe = root.findViewById(R.id.swipe);
        transactionLayout = root.findViewById(R.id.transactionLayout);
        voidButton = root.findViewById(R.id.voidButton);
        tvAmount = root.findViewById(R.id.tvAmount);
        tvDateTime = root.findViewById(R.id.tvDateTime);
        tvDescription = root.findViewById(R.id.tvDescription);
        // The root is tagged before the first rebind is requested, so the row is bound, and blank,
        // even before setVariable.
        setRootTag(root);
        invalidateAll();
    }

    @Override
    public boolean setVariable(int variableId, Object value) {
        // Other ids are refused with false, which tells data binding the variable is not this
        // layout's.
        if (variableId != ITEM) return false;
        // A value of another type throws ClassCastException; null is accepted and blanks the
        // texts.
        item = (TransactionParamsItem) value;
        invalidateAll();
        return true;
    }

    @Override
    protected void executeBindings() {
        // Cleared first, so hasPendingBindings is false once the texts are set.
        dirty = false;
        tvAmount.setText(item == null ? null : item.getAmount());
        tvDateTime.setText(item == null ? null : item.getDateTime());
        tvDescription.setText(item == null ? null : item.getDescription());
    }

    @Override
    public boolean hasPendingBindings() {
        return dirty;
    }

    @Override
    public void invalidateAll() {
        dirty = true;
        // Schedules executeBindings for the next frame instead of running it now.
        requestRebind();
    }

    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        // No observable fields are registered, so no change ever asks for a rebind.
        return false;
    }
}
