package com.pelrorio.superapp.fragments.user_access

/** Receives the role chosen to be added. */
interface RoleOptionsListener {
    /**
     * From RoleOptionsSheet, role is manager1, manager2 or cashier.
     */
    fun onRoleSelected(role: String)
}
