/*
 * Click listener that dismisses the given dialog on any click of the view it is set on.
 */
package com.pelrorio.superapp.activities.enterpin

import android.app.Dialog
import android.view.View

internal class DismissDialogClickListener internal constructor(private val dialog: Dialog) :
    View.OnClickListener {

    override fun onClick(v: View) {
        dialog.dismiss()
    }
}
