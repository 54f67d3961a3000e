package com.pelrorio.superapp.request.user_access

/** The roles to give the user with the mobile number merchantPerson. */
class AddRoleRequest(val merchantPerson: String, val roles: List<AddRoleItem>)
