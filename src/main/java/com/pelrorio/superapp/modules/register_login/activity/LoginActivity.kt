/*
 * On launch, a stored login id plus the IS_LOGGED_IN flag send the user to EnterPinActivity and
 * close this screen. Otherwise the login form is shown and prefilled from EXTRA_LOGIN_ID. The
 * login button opens SendOtpBottomSheet with the trimmed number, and the register link starts
 * RegisterActivity.
 */
package com.pelrorio.superapp.modules.register_login.activity

import android.content.Intent
import android.os.Bundle
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import com.pelrorio.superapp.R
import com.pelrorio.superapp.activities.enterpin.EnterPinActivity
import com.pelrorio.superapp.base.BaseActivity
import com.pelrorio.superapp.pin.verification.SendOtpBottomSheet
import com.pelrorio.superapp.utils.AppPreferences

/**
 * The start screen. A returning user goes straight to the PIN screen; anyone else logs in with a
 * mobile number and an OTP, or opens the registration.
 */
class LoginActivity : BaseActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val preferences = AppPreferences()
        // The mobile number wins, and tID counts only when it is empty or missing; for example,
        // mobile "" and tID "T1" give "T1".
        val loginId = preferences.getString(this, "mobile").orEmpty().ifEmpty { preferences.getString(this, "tID") }
        if (!loginId.isNullOrEmpty() && preferences.getString(this, "IS_LOGGED_IN") == "true") {
            startActivity(Intent(this, EnterPinActivity::class.java))
            finish()
            // finish and return keep this screen off the back stack and stop the form from being
            // built.
            return
        }
        setContentView(R.layout.activity_login)
        val mobile = findViewById<EditText>(R.id.editMobile)
        mobile.setText(intent.getStringExtra(EXTRA_LOGIN_ID))
        findViewById<Button>(R.id.btnLogin).setOnClickListener {
            SendOtpBottomSheet(mobile.text.toString().trim(), "login|MobileNumber")
                .show(supportFragmentManager, "sendOtp")
        }
        findViewById<TextView>(R.id.txtRegister).setOnClickListener {
            startActivity(Intent(this, RegisterActivity::class.java))
        }
    }

    companion object {
        const val EXTRA_LOGIN_ID = "loginId"
    }
}
