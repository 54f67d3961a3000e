package com.pelrorio.superapp.request.user_access

/** The role changes for the user with the mobile number merchantPerson. */
class ModifyRoleRequest(val merchantPerson: String, val roles: List<ModifyRoleItem>)
