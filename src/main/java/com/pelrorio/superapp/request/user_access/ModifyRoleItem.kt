package com.pelrorio.superapp.request.user_access

/** The new role and status of a user on a terminal. */
class ModifyRoleItem(val role: String?, val tid: String, val status: String?)
