/*
 * Keeps the analytics switch and returns Firebase's analytics instance; a null context throws
 * NullPointerException through the !!.
 */
package com.pelrorio.superapp.utils

import android.content.Context
import com.google.firebase.analytics.FirebaseAnalytics

object AppConfig {
    @JvmStatic
    var analyticsEnabled: Boolean = true

    @JvmStatic
    fun getFirebaseAnalytics(context: Context?): FirebaseAnalytics =
        FirebaseAnalytics.getInstance(context!!)
}
