package com.pelrorio.superapp.dialogs

import android.content.Context
import android.os.Bundle
import android.view.View
import com.pelrorio.superapp.R
import com.pelrorio.superapp.fragments.user_access.RoleOptionsListener
import com.pelrorio.superapp.utils.Constants

/**
 * Offers the roles that may be added: manager1, manager2 and cashier, each only where its flag
 * (in that order) allows, and hands the chosen one to the listener.
 */
class RoleOptionsSheet(
    private val ctx: Context,
    private val listener: RoleOptionsListener,
    private val manager1Allowed: Boolean,
    private val manager2Allowed: Boolean,
    private val cashierAllowed: Boolean
) : LayoutBottomSheet(R.layout.sheet_role_options) {

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        offer(view.findViewById(R.id.roleManager1), manager1Allowed, Constants.ROLE_MANAGER1)
        offer(view.findViewById(R.id.roleManager2), manager2Allowed, Constants.ROLE_MANAGER2)
        offer(view.findViewById(R.id.roleCashier), cashierAllowed, Constants.ROLE_CASHIER)
    }

    private fun offer(option: View, allowed: Boolean, role: String) {
        // GONE rather than INVISIBLE, so a role that may not be added leaves no gap in the list.
        option.visibility = if (allowed) View.VISIBLE else View.GONE
        option.setOnClickListener {
            // The sheet closes before the listener hears of the role, so whatever the listener
            // opens is not covered by this sheet.
            dismiss()
            listener.onRoleSelected(role)
        }
    }
}
