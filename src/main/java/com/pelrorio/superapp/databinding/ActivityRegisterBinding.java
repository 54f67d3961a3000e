/*
 * Stands for the binding class that the data-binding compiler generates for the registration
 * layout (register_login_activity). RegisterActivity declares it and sets its views up by id.
 */
package com.pelrorio.superapp.databinding;

import android.view.View;

/**
 * Holds no view fields; PlainBinding ties only the root.
 */
public class ActivityRegisterBinding extends PlainBinding {

    public ActivityRegisterBinding(Object component, View root) {
        super(component, root);
    }
}
