/*
 * Role, status and level values for user access. The manager and cashier roles alias AppConstants,
 * so the strings stay identical.
 */
package com.pelrorio.superapp.utils

object Constants {
    const val ROLE_CID = "cid"
    const val ROLE_MANAGER1 = AppConstants.ROLE_MANAGER_ONE
    const val ROLE_MANAGER2 = AppConstants.ROLE_MANAGER_TWO
    const val ROLE_CASHIER = AppConstants.ROLE_CASHIER

    /**
     * The status strings are capitalised, unlike the lower-case roles.
     */
    const val USER_STATUS_ACTIVE = "Active"
    const val USER_STATUS_DEACTIVATE = "Deactivate"

    const val EXTRA_USER_MODEL = "EXTRA_USER_MODEL"

    /** Terminal level types, as the location sheet hands them back. */
    const val LEVEL_MANAGER1 = 0
    const val LEVEL_MANAGER2 = 1
    const val LEVEL_CID = 2
    const val LEVEL_CASHIER = 3
}
