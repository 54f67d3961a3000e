package com.pelrorio.superapp.data.remote.viewmodel

import android.content.Context
import androidx.lifecycle.LiveData
import androidx.lifecycle.Transformations
import androidx.lifecycle.ViewModel
import com.pelrorio.apicaller.ApiClient
import com.pelrorio.superapp.base.ErrorMessages
import org.json.JSONObject

/**
 * Changes a user of the merchant on the backend: adds roles per terminal, modifies or deactivates
 * them, and updates the user's name, email and status. Each call emits the server's JSON, "E105",
 * "SessionExpired", or the text of a connection error.
 */
class UserAccessViewModel : ViewModel() {
    /**
     * Only the application context is kept, so no Activity outlives its screen here.
     */
    private var context: Context? = null

    fun initialize(context: Context) {
        this.context = context.applicationContext
    }

    /**
     * The context from initialize, when set, wins over the argument.
     */
    fun addRole(context: Context, body: JSONObject): LiveData<String> = postFrom(this.context ?: context, "addRole", body)

    fun modifyRole(context: Context, body: JSONObject): LiveData<String> = postFrom(this.context ?: context, "modifyRole", body)

    fun modifyUser(context: Context, mobile: String, fullName: String, email: String, status: String): LiveData<String> =
        postFrom(this.context ?: context, "modifyUser", JSONObject().put("mobile", mobile).put("userName", fullName)
            .put("userEmail", email).put("status", status))
}

/** Posts the body and turns a connection error into its message, which the screens show as it is. */
internal fun postFrom(context: Context, path: String, body: JSONObject): LiveData<String> {
    // Taken before the map, so the lambda, which runs for every later answer, holds the
    // application context and not a screen's.
    val appContext = context.applicationContext
    // Only the connection error is translated; E105, SessionExpired and every JSON answer pass as
    // they are.
    return Transformations.map(ApiClient.post(path, body)) { answer ->
        if (answer == ApiClient.CONNECTION_ERROR) ErrorMessages.getMessage(appContext, answer) else answer
    }
}
