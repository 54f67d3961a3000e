/*
 * Shared constants for update types and roles. Constants reuses the three non-owner role strings,
 * so both objects agree.
 */
package com.pelrorio.superapp.utils

object AppConstants {
    const val UPDATE_TYPE_FORCE = "force"
    const val UPDATE_TYPE_OPTIONAL = "optional"

    const val ROLE_OWNER = "owner"
    const val ROLE_MANAGER_ONE = "manager1"
    const val ROLE_MANAGER_TWO = "manager2"
    const val ROLE_CASHIER = "cashier"

    const val LOCATION_REQUEST_CODE = 1001
}
