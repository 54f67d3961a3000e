package com.pelrorio.superapp.data.remote.viewmodel

import android.content.Context
import androidx.lifecycle.LiveData
import androidx.lifecycle.ViewModel
import org.json.JSONObject

/** Reads the merchant's users with their roles per terminal (user_role → mobile → tidList). */
class UserDetailViewModel : ViewModel() {
    private var context: Context? = null

    fun initialize(context: Context) {
        this.context = context.applicationContext
    }

    /**
     * Sends an empty JSON body; the answer, or the connection error text, comes from postFrom.
     */
    fun getUserRoles(context: Context): LiveData<String> = postFrom(this.context ?: context, "userRoles", JSONObject())
}
