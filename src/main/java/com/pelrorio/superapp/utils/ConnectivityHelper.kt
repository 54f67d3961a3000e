/*
 * Checks airplane mode from the global setting, where any non-zero value means on, and checks the
 * network through AppUtils. Each call uses its own context argument.
 */
package com.pelrorio.superapp.utils

import android.content.Context
import android.provider.Settings

class ConnectivityHelper(@Suppress("UNUSED_PARAMETER") context: Context) {

    fun isAirplaneModeOn(context: Context): Boolean =
        Settings.Global.getInt(context.contentResolver, Settings.Global.AIRPLANE_MODE_ON, 0) != 0

    fun isInternetAvailable(context: Context): Boolean = AppUtils.isNetworkAvailable(context)
}
