/*
 * Part of what stands for the data-binding compiler's generated code: the base of the bindings of
 * layouts that declare no variables, which only hold their views.
 */
package com.pelrorio.superapp.databinding;

import android.view.View;

import androidx.databinding.ViewDataBinding;

public abstract class PlainBinding extends ViewDataBinding {

    protected PlainBinding(Object component, View root) {
        // 0 local fields: nothing is observed, so onFieldChange is never needed.
        super(component, root, 0);
        // Tags the root so that ViewDataBinding.getBinding on it returns this binding.
        setRootTag(root);
    }

    @Override
    public boolean setVariable(int variableId, Object value) {
        // Every variable is refused, since these layouts declare none.
        return false;
    }

    @Override
    protected void executeBindings() {
    }

    @Override
    public boolean hasPendingBindings() {
        // Never pending, so executePendingBindings has nothing to run.
        return false;
    }

    @Override
    public void invalidateAll() {
    }

    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        return false;
    }
}
