package com.pelrorio.superapp.fragments.user_access

/** Receives the role whose removal was confirmed ("user" for every role). */
interface RoleListener {
    /**
     * role is "user" when every role of that user is to be removed.
     */
    fun onRoleSelected(role: String)
}
