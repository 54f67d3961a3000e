package com.pelrorio.superapp.dialogs

import android.content.Context
import android.os.Bundle
import android.view.View
import android.widget.TextView
import com.pelrorio.superapp.R
import com.pelrorio.superapp.fragments.user_access.RoleListener

/**
 * Asks to remove a role of the user (for "user", every role) and hands the role to the listener
 * once confirmed.
 */
class RoleSelectionSheet(
    private val ctx: Context,
    private val role: String,
    private val listener: RoleListener
) : LayoutBottomSheet(R.layout.sheet_role_selection) {

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        // The role "user" means every role, so that message names no role. Any other role is put
        // into the text.
        view.findViewById<TextView>(R.id.removeMessage).text =
            if (role == "user") ctx.getString(R.string.remove_all_roles) else ctx.getString(R.string.remove_role, role)
        // Cancel only closes the sheet. The listener is never told.
        view.findViewById<View>(R.id.removeCancel).setOnClickListener { dismiss() }
        view.findViewById<View>(R.id.removeConfirm).setOnClickListener {
            dismiss()
            listener.onRoleSelected(role)
        }
    }
}
