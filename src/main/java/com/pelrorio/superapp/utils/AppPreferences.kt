/*
 * Reads and writes strings in one private SharedPreferences file named app_preferences. save,
 * load, getPreference and getValue only forward to putString or getString. Writes use apply, so a
 * read right after already sees the new value in memory while the disk write finishes in the
 * background.
 */
package com.pelrorio.superapp.utils

import android.content.Context
import android.content.SharedPreferences

/**
 * The app's stored settings. A key that was never stored reads as "".
 */
class AppPreferences {

    fun getString(context: Context?, key: String): String? = preferences(context).getString(key, "")

    fun putString(context: Context?, key: String, value: String?) {
        preferences(context).edit().putString(key, value).apply()
    }

    fun clear(context: Context) {
        preferences(context).edit().clear().apply()
    }

    fun save(context: Context?, key: String, value: String?) = putString(context, key, value)

    fun load(context: Context?, key: String): String? = getString(context, key)

    fun getPreference(context: Context?, key: String): String? = getString(context, key)

    fun getValue(context: Context?, key: String): String = getString(context, key) ?: ""

    /**
     * A null context throws NullPointerException here, for every method of the class.
     */
    private fun preferences(context: Context?): SharedPreferences =
        context!!.getSharedPreferences(NAME, Context.MODE_PRIVATE)

    companion object {
        private const val NAME = "app_preferences"
    }
}
