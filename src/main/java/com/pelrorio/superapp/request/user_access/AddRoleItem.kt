package com.pelrorio.superapp.request.user_access

/** One role to give a user on a terminal. */
class AddRoleItem(val role: String?, val tid: String)
