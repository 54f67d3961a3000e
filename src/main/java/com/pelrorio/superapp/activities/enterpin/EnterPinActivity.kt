/*
 * Runs the unlock screen, where a returning user logs in with a 4-digit PIN or a fingerprint.
 * onCreate builds the view models and listeners, then calls loadPinLogin, which checks the stored
 * login id with the server and, by status code, opens an OTP sheet, offers an app update, or sets
 * up the biometric layout. submitPin sends the PIN, or an empty one for touch, either to enable
 * fingerprint login or to log in. A successful login goes to loadUserRoleAndNavigate, which stores
 * a role from the terminal list and opens MainActivity. Every network path first fetches the
 * public key when ApiConfig.publicKey is null, reruns itself on "E105" and goes back to
 * loadPinLogin on "SessionExpired".
 */
package com.pelrorio.superapp.activities.enterpin

import android.annotation.SuppressLint
import android.app.Activity
import android.app.Dialog
import android.content.ActivityNotFoundException
import android.content.Intent
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.net.Uri
import android.os.Bundle
import android.text.Editable
import android.text.TextUtils
import android.text.TextWatcher
import android.view.View
import android.view.Window
import android.view.inputmethod.InputMethodManager
import android.widget.ImageView
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import androidx.databinding.DataBindingUtil
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import com.google.android.gms.tasks.Task
import com.google.firebase.analytics.FirebaseAnalytics
import com.google.firebase.messaging.FirebaseMessaging
import com.google.gson.GsonBuilder
import com.pelrorio.superapp.R
import com.pelrorio.apicaller.ApiClient
import com.pelrorio.apicaller.config.ApiConfig
import com.pelrorio.basemodule.filter.model.CidLevelModel
import com.pelrorio.basemodule.filter.model.CityLevelModel
import com.pelrorio.basemodule.filter.model.DbaLevelModel
import com.pelrorio.basemodule.filter.model.MidLevelModel
import com.pelrorio.basemodule.filter.model.TerminalInfo
import com.pelrorio.basemodule.filter.model.TerminalLevelModel
import com.pelrorio.basemodule.location.listener.LocationSelectionListener
import com.pelrorio.basemodule.utils.LocationFilterUtils
import com.pelrorio.superapp.pin.verification.VerifyOtpBottomSheet
import com.pelrorio.superapp.auth.login.viewmodel.SendOtpViewModel
import com.pelrorio.superapp.auth.login.viewmodel.SetPasswordViewModel
import com.pelrorio.superapp.base.BaseActivity
import com.pelrorio.superapp.base.ErrorMessages
import com.pelrorio.superapp.base.PublicKeyViewModel
import com.pelrorio.superapp.databinding.ActivityEnterPinBinding
import com.pelrorio.superapp.feature.view.FilterState
import com.pelrorio.superapp.modules.home.MainActivity
import com.pelrorio.superapp.modules.register_login.activity.LoginActivity
import com.pelrorio.superapp.modules.register_login.model.UserPoJo
import com.pelrorio.superapp.modules.register_login.model.appupdate.ResponseApkUrlApi
import com.pelrorio.superapp.utils.AppConfig
import com.pelrorio.superapp.utils.AppConstants
import com.pelrorio.superapp.utils.AppLogger
import com.pelrorio.superapp.utils.AppPreferences
import com.pelrorio.superapp.utils.AppUtils
import com.pelrorio.superapp.utils.ConfirmationCallback
import org.json.JSONException
import org.json.JSONObject
import java.text.SimpleDateFormat
import java.util.ArrayList
import java.util.Calendar
import java.util.Locale

class EnterPinActivity : BaseActivity() {

    /**
     * Assigned in onCreate; every later `!!` on it relies on onCreate having run first.
     */
    var enterPinViewModel: EnterPinViewModel? = null
        private set
    /**
     * Bound in onCreate; all listeners and callbacks reach the views through it.
     */
    lateinit var binding: ActivityEnterPinBinding
    /**
     * Created with an empty PIN in onCreate and handed to the layout binding.
     */
    private var enterPinModel: EnterPinModel? = null
    private var loginViewModel: SendOtpViewModel? = null
    private lateinit var publicKeyViewModel: PublicKeyViewModel
    private lateinit var setPasswordViewModel: SetPasswordViewModel
    /**
     * Holds "mPin" for a typed PIN or "Touch" for a fingerprint. The handlers set it just before
     * each submitPin call, which sends it to changePin or setPassword.
     */
    private var authMode: String = ""
    /**
     * Used as the tag for debug logs and as the fragment tag for the OTP sheet opened from
     * loadPinLogin.
     */
    var logTag: String = EnterPinActivity::class.java.simpleName
        private set
    /**
     * True while the PIN is shown unmasked; only togglePinVisibility flips it.
     */
    private var isPinVisible = false
    /**
     * Created in onCreate after the view models; the listeners and callbacks read it with `!!`.
     */
    var preferences: AppPreferences? = null
        private set

    /**
     * Logs nothing unless AppConfig.analyticsEnabled. The login id comes from tID only when
     * LOGIN_TYPE is exactly "TerminalId", otherwise from mobile. Unlike loadPinLogin, a LOGIN_TYPE
     * of "tid" takes the mobile branch here.
     */
    private fun logAnalyticsEvent(eventName: String) {
        if (AppConfig.analyticsEnabled) {
            val mFirebaseAnalytics = FirebaseAnalytics.getInstance(this)
            // A separate AppPreferences instance reads merchantname, which loadUserRoleAndNavigate
            // writes while parsing terminals.
            val mAppPreferences = AppPreferences()
            var loginId: String?
            val loginType = preferences!!.getString(this, "LOGIN_TYPE")
            var sensitiveInfo = preferences!!.getString(this, "sensitiveInfo")
            // An unset or empty value counts as "yes", so the user fields below are sent unless
            // the preference holds some other value.
            if (TextUtils.isEmpty(sensitiveInfo)) sensitiveInfo = "yes"
            loginId = if (loginType == "TerminalId") {
                preferences?.getString(this, "tID")
            } else {
                preferences?.getString(this, "mobile")
            }
            val merchantName = mAppPreferences.getString(applicationContext,
                "merchantname")
            val bundle = Bundle()
            // the user id and user related info are only sent when sensitive info sharing is "yes"
            if (!TextUtils.isEmpty(sensitiveInfo) && sensitiveInfo.equals("yes", ignoreCase = true)) {
                mFirebaseAnalytics.setUserId(loginId)
                bundle.putString("login_id", loginId)
                bundle.putString("merchant_name", merchantName)
            }
            // The screen name and login type go with every event, whatever the sensitive-info
            // setting.
            bundle.putString("screen", "EnterPinActivity")
            bundle.putString("login_type", loginType)
            mFirebaseAnalytics.logEvent(eventName, bundle)
            AppLogger.debug("FIREBASE_ANALYTICS", eventName)
        }
    }

    /**
     * submitPin reads authMode when it sends the request, but the PIN observer and the fingerprint
     * success handler overwrite it just before they submit.
     */
    fun setAuthMode(authMode: String) {
        this.authMode = authMode
    }

    /**
     * Order matters. The binding is inflated first, the four view models are initialized before
     * anything calls them, and listeners are attached before loadPinLogin starts the first server
     * check.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Must come before any use of binding, since every listener below goes through it.
        binding = DataBindingUtil.setContentView(this@EnterPinActivity,
            R.layout.activity_enter_pin)

        // Each view model is initialized with this activity before its first call; the public key
        // model backs every fetchKey retry in this class.
        publicKeyViewModel = ViewModelProvider(this)[PublicKeyViewModel::class.java]
        publicKeyViewModel.initialize(this@EnterPinActivity)

        enterPinViewModel = ViewModelProvider(this)[EnterPinViewModel::class.java]
        enterPinViewModel!!.initRepository(this@EnterPinActivity)

        loginViewModel = ViewModelProvider(this)[SendOtpViewModel::class.java]
        loginViewModel!!.initialize(this@EnterPinActivity)

        setPasswordViewModel = ViewModelProvider(this)[SetPasswordViewModel::class.java]
        setPasswordViewModel.initialize(this@EnterPinActivity)
        // Hands the view model and this lifecycle owner to the layout, so LiveData bound in the
        // XML updates with the activity.
        binding.setViewModel(enterPinViewModel)
        binding.lifecycleOwner = this@EnterPinActivity

        enterPinModel = EnterPinModel("")
        binding.setEnterPinModel(enterPinModel)

        // Switches the PIN field between masked and plain text.
        binding.imgEye.setOnClickListener { togglePinVisibility() }

        preferences = AppPreferences()

        // Watches the PIN length to hide the keyboard and to restyle the login button.
        binding.mpinEdit.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(
                charSequence: CharSequence, start: Int, count: Int, after: Int
            ) {
            }

            override fun onTextChanged(
                charSequence: CharSequence, start: Int, before: Int, count: Int
            ) {
                // Hides the keyboard as soon as the fourth digit is typed, and again if more text
                // arrives.
                if (charSequence.length >= 4) {
                    hideKeyboard()
                    binding.mpinEdit.clearFocus()
                }
            }

            override fun afterTextChanged(editable: Editable) {
                // Only exactly 4 characters gets the active background. The text colour is white
                // in both branches, so only the background changes. For example, 3 digits stay
                // inactive and 4 become active.
                if (binding.mpinEdit.length() == 4) {
                    binding.loginBtn.background = ContextCompat.getDrawable(
                        applicationContext,
                        R.drawable.background_gradient_corners_active)
                    binding.loginBtn.setTextColor(
                        ContextCompat.getColor(
                            applicationContext,
                            R.color.white))
                } else {
                    binding.loginBtn.background = ContextCompat.getDrawable(
                        applicationContext,
                        R.drawable.background_gradient_corners_inactive)
                    binding.loginBtn.setTextColor(
                        ContextCompat.getColor(
                            applicationContext,
                            R.color.white))
                }
            }
        })

        // The view model emits the model when the layout submits it. Exactly 4 characters are sent
        // as an "mPin" login. Any other length shows an alert with the view model's errorResId
        // text, or with no text if errorResId holds no id.
        enterPinViewModel!!.enterPinModel.observe(this) { submittedModel: EnterPinModel ->
            if (submittedModel.pin.length == 4) {
                authMode = "mPin"
                submitPin(submittedModel.pin)
            } else {
                AppUtils.showAlert(this,
                    "",
                    enterPinViewModel?.errorResId?.value?.let { getString(it) })
            }
        }

        // Forgot PIN goes through revalidateUser, which requests a forgot-PIN session and opens
        // the OTP sheet.
        binding.txtForgotPin.setOnClickListener {
            AppUtils.hideKeyboard(it)
            logAnalyticsEvent("forgot_pin")
            revalidateUser()
        }

        // The tap does nothing unless IS_FINGERPRINT_ENABLED is the exact string "true". The S101
        // branch of loadPinLogin and a successful verify in submitPin write that value.
        binding.imgFingerprint.setOnClickListener {
            logAnalyticsEvent("tap_touch_id")
            if (preferences!!.getString(this@EnterPinActivity,
                    "IS_FINGERPRINT_ENABLED").equals("true")) {
                val appUtils = AppUtils()
                appUtils.authenticateWithBiometric(this@EnterPinActivity,
                    object : ConfirmationCallback {
                        override fun onSuccess() {
                            binding.imgFingerprint.setImageResource(R.drawable.ic_finger_selected)
                            binding.txtFingerprint.setTextColor(ContextCompat.getColor(
                                this@EnterPinActivity,
                                R.color.blackText))
                            // A fingerprint login submits an empty PIN, and only authMode "Touch"
                            // marks it as biometric in the request.
                            authMode = "Touch"
                            submitPin("")
                        }

                        override fun onFailure() {
                            binding.imgFingerprint.setImageResource(R.drawable.ic_finger)
                            binding.txtFingerprint.setTextColor(ContextCompat.getColor(
                                this@EnterPinActivity,
                                R.color.inactive))
                            // If the toggle was on, unchecking it here also runs the toggle's off
                            // branch, which logs tap_disable_touch_id and restores the login
                            // texts.
                            binding.fingerPrintToggle.isChecked = false
                        }
                    })
            }
        }

        // The button text works as the mode flag. After a successful fingerprint check the texts
        // switch to "verify", and submitPin compares loginBtn's text with R.string.verify to
        // choose the enable-biometric path instead of the login path.
        binding.fingerPrintToggle.setOnCheckedChangeListener { _, isChecked ->
            if (isChecked) {
                logAnalyticsEvent("tap_enable_touch_id")
                val appUtils = AppUtils()
                appUtils.authenticateWithBiometric(this@EnterPinActivity,
                    object : ConfirmationCallback {
                        @SuppressLint("SetTextI18n")
                        override fun onSuccess() {
                            binding.txtSetPin.text = resources.getString(R.string.verify_mpin)
                            binding.loginBtn.text = resources.getString(R.string.verify)
                        }

                        // A failed check leaves the toggle on and the texts unchanged, so the next
                        // submit still takes the login path.
                        override fun onFailure() {
                        }
                    })
            } else {
                // Restoring the login text sends the next submit through changePin again.
                logAnalyticsEvent("tap_disable_touch_id")
                binding.txtSetPin.text = resources.getString(R.string.enter_your_mpin)
                binding.loginBtn.text = resources.getString(R.string.login)
            }
        }

        // Asks for confirmation before switching account. Choosing yes in showPopupDialog wipes
        // the stored state and returns to LoginActivity.
        binding.btnSwitchAcc.setOnClickListener {
            AppUtils.hideKeyboard(it)
            logAnalyticsEvent("tap_switch_account")
            val title = ""
            val message =
                resources.getString(R.string.login_with_different_mobile_no_text)
            showPopupDialog(this@EnterPinActivity, title, message)
        }
        // First check on opening the screen; neither the forgot-PIN rerun nor the PIN resubmit is
        // wanted here.
        loadPinLogin(fromRevalidate = false, showBiometricPrompt = false)

        // The token is stored when the task completes. A PIN submitted before that sends whatever
        // FCMTOKEN already held.
        FirebaseMessaging.getInstance().token.addOnCompleteListener { task: Task<String> ->
            if (!task.isSuccessful) return@addOnCompleteListener
            val token = task.result
            preferences!!.putString(applicationContext, "FCMTOKEN", token)
        }
        // Each time this screen is created, the stored date and selection preferences are reset to
        // empty strings.
        preferences!!.putString(this@EnterPinActivity, "FROMDATE", "")
        preferences!!.putString(this@EnterPinActivity, "TODATE", "")
        preferences!!.putString(this@EnterPinActivity, "FROM_DATE_REPORTS", "")
        preferences!!.putString(this@EnterPinActivity, "TO_DATE_REPORTS", "")
        preferences!!.putString(this@EnterPinActivity, "SELECTION", "")
        preferences!!.putString(this@EnterPinActivity, "SELECTED_MONTH", "")
        preferences!!.putString(this@EnterPinActivity, "SELECTED_YEAR", "")

    }

    /**
     * Clears the session both in preferences and in ApiConfig before validating, so validateUser
     * runs without one. fromRevalidate reruns forgot-PIN after an S101, and showBiometricPrompt
     * resubmits the typed PIN. The retry paths in revalidateUser, submitPin and
     * loadUserRoleAndNavigate set these flags after a "SessionExpired".
     */
    private fun loadPinLogin(fromRevalidate: Boolean, showBiometricPrompt: Boolean) {
        preferences!!.putString(this, "sessionId", "")
        ApiConfig.sessionId = null
        if (AppUtils.isNetworkConnected(this@EnterPinActivity)) {
            // With no key yet, it fetches one and reruns itself only when the emitted value equals
            // ApiConfig.publicKeyTag; any other emission is ignored.
            if (ApiConfig.publicKey == null) {
                publicKeyViewModel.fetchKey(this@EnterPinActivity)
                    .observe(this@EnterPinActivity) { s: String ->
                        if (s == ApiConfig.publicKeyTag) {
                            loadPinLogin(fromRevalidate, showBiometricPrompt)
                        }
                    }
            } else {
                val loginId: String?
                val loginType = preferences!!.getString(
                    this@EnterPinActivity, "LOGIN_TYPE"
                )
                // Unlike the other methods here, both "TerminalId" and "tid" read the terminal id.
                loginId = if (loginType == "TerminalId" || loginType == "tid") {
                    preferences?.getString(this@EnterPinActivity, "tID")
                } else {
                    preferences?.getString(this@EnterPinActivity, "mobile")
                }
                AppLogger.debug(logTag, loginId)
                // A null emission is ignored. Responses that AppUtils.isValidResponse accepts are
                // parsed as UserPoJo and branched on statusCode; any status not listed does
                // nothing.
                loginViewModel?.validateUser(this@EnterPinActivity, loginId, "2.0.2")
                    ?.observe(this@EnterPinActivity, Observer { s: String? ->
                        if (s != null) {
                            if (AppUtils.isValidResponse(s)) {
                                val user = GsonBuilder().create().fromJson(s, UserPoJo::class.java)
                                when (user.statusCode) {
                                    "L102", "L120" -> {
                                        // Sets the session for the OTP flow, marks the user as not
                                        // logged in and opens the OTP sheet with both flags false.
                                        // revalidateUser passes true and false.
                                        ApiConfig.sessionId = user.sessionId
                                        preferences?.putString(this, "IS_LOGGED_IN", "false")
                                        val verifyOtpSheet = VerifyOtpBottomSheet(loginId,
                                            loginType,
                                            user,
                                            false,
                                            false)
                                        verifyOtpSheet.show(supportFragmentManager, logTag)
                                    }
                                    "L129" -> {
                                        ApiConfig.sessionId = user.sessionId
                                        // Sets the session, then fetches the APK URL before any
                                        // update dialog is shown.
                                        checkAppUpdate(loginId, user)
                                    }
                                    "L130", "L131" -> {
                                        ApiConfig.sessionId = user.sessionId
                                        // The date string holds only day, month and year, so every
                                        // check on the same calendar day compares equal to the
                                        // saved SPUpdateDate.
                                        val sdf = SimpleDateFormat("dd-MM-yyyy", Locale.getDefault())
                                        val currentDateandTime = sdf.format(Calendar.getInstance().time)
                                        val lastUpdateDate = preferences?.getString(this, "SPUpdateDate")
                                        // skip the update prompt if it was already handled today
                                        if (!lastUpdateDate.equals(currentDateandTime, ignoreCase = true)) {
                                            // When online the dialog gets an empty URL, because
                                            // its ok button then opens the store listing. When
                                            // offline, checkAppUpdate fetches the APK URL that the
                                            // download path needs.
                                            if (BaseActivity.isNetworkAvailable(this@EnterPinActivity)) {
                                                // An updateType that is neither force nor optional
                                                // shows nothing.
                                                if (user.updateType == AppConstants.UPDATE_TYPE_FORCE) {
                                                    showUpdateDialog(this@EnterPinActivity,
                                                        loginId,
                                                        user,
                                                        true,
                                                        "")
                                                } else if (user.updateType == AppConstants.UPDATE_TYPE_OPTIONAL) {
                                                    showUpdateDialog(this@EnterPinActivity,
                                                        loginId,
                                                        user,
                                                        false,
                                                        "")
                                                }
                                            } else {
                                                checkAppUpdate(loginId, user)
                                            }
                                        }
                                    }
                                    "S101" -> {
                                        // Keeps the session in memory and in preferences, and
                                        // stores the touch and face flags as the strings "true" or
                                        // "false".
                                        ApiConfig.sessionId = user.sessionId
                                        preferences?.putString(this, "sessionId",
                                            user.sessionId)
                                        preferences?.putString(this, "IS_FINGERPRINT_ENABLED",
                                            user.isIsTouchIdSet.toString())
                                        preferences?.putString(this, "IS_FACE_ENABLED",
                                            user.isIsFaceIdSet.toString())
                                        // The layout follows the stored string, so any value other
                                        // than "true" gets the non-enrolled layout.
                                        if (preferences!!.getString(this,
                                                "IS_FINGERPRINT_ENABLED") == "true") {
                                            applyBiometricLayout(true)
                                        } else {
                                            applyBiometricLayout(false)
                                        }
                                        // Only the "SessionExpired" branch of revalidateUser sets
                                        // this, so forgot-PIN is retried with the new session.
                                        if (fromRevalidate) {
                                            revalidateUser()
                                        }
                                        // resubmit the entered pin once the session is renewed
                                        if (showBiometricPrompt) {
                                            submitPin(binding.mpinEdit.text.toString())
                                        }
                                    }
                                    else -> {
                                    }
                                }
                            } else if (s == "E105") {
                                // Reruns the whole check with the same flags; each "E105" causes
                                // another validateUser call.
                                loadPinLogin(fromRevalidate, showBiometricPrompt)
                            } else {
                                // Any other response is shown using the message
                                // ErrorMessages.getMessage gives for it.
                                AppUtils.showAlert(this, "", ErrorMessages.getMessage(this, s))
                            }
                        }
                    })
            }
        } else {
            // Offline, no request is made and only the no-internet dialog appears.
            showMessageDialog(this,
                "",
                getString(R.string.no_internet))
        }
    }

    /**
     * Runs after a successful PIN or touch login. It keeps the raw terminal response, builds
     * TerminalInfo entries, writes ROLE from their roles, then opens MainActivity and finishes.
     * "E105" reruns it, and "SessionExpired" goes back through loadPinLogin with the PIN resubmit
     * flag set.
     */
    private fun loadUserRoleAndNavigate() {
        if (ApiConfig.publicKey == null) {
            publicKeyViewModel.fetchKey(this@EnterPinActivity)
                .observe(this@EnterPinActivity) { s: String ->
                    if (s == ApiConfig.publicKeyTag) {
                        loadUserRoleAndNavigate()
                    }
                }
        } else {
            enterPinViewModel!!.checkStatus(this@EnterPinActivity).observe(this@EnterPinActivity
            ) { s: String ->
                AppLogger.debug(logTag, s)
                if (s == "E105") {
                    loadUserRoleAndNavigate()
                } else if (AppUtils.isValidResponse(s)) {
                    // The raw response is cached before parsing, whatever its statusCode.
                    LocationFilterUtils.terminalInfoResponse = s
                    val terminalInfoList: MutableList<TerminalInfo> =
                        ArrayList()
                    val responseJson = JSONObject(s)
                    // Any other statusCode leaves the list empty. Traced below, an empty list
                    // leaves every role flag false, then 0 == 0 sets cashier, so ROLE becomes the
                    // cashier role.
                    if (responseJson.getString("statusCode") == "S101") {
                        val jsonArray =
                            responseJson.getJSONArray("terminalInfo")
                        // Only the first element of terminalInfo is read, and an empty array reads
                        // as no terminals. Its keys are terminal ids and each value holds that
                        // terminal's details. An entry missing any of the listed fields throws
                        // JSONException and is skipped; the others are kept.
                        val jsonObject = jsonArray.optJSONObject(0) ?: JSONObject()
                        val keys = jsonObject.keys()
                        while (keys.hasNext()) {
                            val key = keys.next()
                            try {
                                val value = jsonObject.get(key) as JSONObject
                                val terminalInfo =
                                    TerminalInfo()
                                terminalInfo.setTid(key)
                                terminalInfo.setCity(value.getString("city"))
                                terminalInfo.setLocation(value.getString("location"))
                                terminalInfo.setAddress(value.getString("address"))
                                terminalInfo.setMid(value.getString("mid"))
                                terminalInfo.setCid(value.getString("cid"))
                                terminalInfo.setDba(value.getString("dba"))
                                terminalInfo.setCompanyName(value.getString("companyName"))
                                terminalInfo.setRole(value.getString("role"))
                                // The merchant name below is rewritten for each parsed entry, so
                                // the last key iterated wins.
                                terminalInfoList.add(terminalInfo)
                                // the merchant's name, which the share text and analytics read
                                preferences?.putString(this@EnterPinActivity, "merchantname",
                                    value.getString("companyName"))
                            } catch (e: JSONException) {
                                e.printStackTrace()
                            }
                        }
                    }
                    // At most one ROLE value is written, chosen from these flags by the precedence
                    // below.
                    var owner = false
                    var manager1 = false
                    var manager2 = false
                    var cashier = false

                    // derive the user's role from the roles of the terminals
                    val cashierList = ArrayList<String>()
                    // With a single terminal, any role other than owner, manager1 or manager2
                    // counts as cashier, including unknown strings.
                    if (terminalInfoList.size != 0) {
                        if (terminalInfoList.size == 1) {
                            val role = terminalInfoList[0].role
                            if (role == "owner") {
                                owner = true
                            } else if (role == "manager1") {
                                manager1 = true
                            } else if (role == "manager2") {
                                manager2 = true
                            } else {
                                cashier = true
                            }
                        } else {
                            // The loop stops at the first owner or manager1, but continues past
                            // manager2 and cashier. For example, roles [manager2, owner] set both
                            // flags and ROLE becomes owner. Roles [cashier, manager1] stop at
                            // manager1, which then wins.
                            for (terminalInfo in terminalInfoList) {
                                val role = terminalInfo.role
                                if (role == "owner") {
                                    owner = true
                                    break
                                } else if (role == "manager1") {
                                    manager1 = true
                                    break
                                } else if (role == "manager2") {
                                    manager2 = true
                                } else if (role == "cashier") {
                                    cashierList.add("cashier")
                                    cashier = true
                                }
                            }
                        }
                    }
                    // This holds when every terminal's role is exactly "cashier", and also when
                    // the list is empty.
                    if (cashierList.size == terminalInfoList.size) {
                        cashier = true
                    }
                    // Precedence is owner, then manager1, then manager2, then cashier.
                    if (owner) {
                        preferences?.putString(this@EnterPinActivity, "ROLE", AppConstants.ROLE_OWNER)
                    } else if (manager1) {
                        preferences?.putString(this@EnterPinActivity, "ROLE", AppConstants.ROLE_MANAGER_ONE)
                    } else if (!manager1 && manager2) {
                        preferences?.putString(this@EnterPinActivity, "ROLE", AppConstants.ROLE_MANAGER_TWO)
                    } else if (!manager1 && !manager2 && cashier) {
                        preferences?.putString(this@EnterPinActivity, "ROLE", AppConstants.ROLE_CASHIER)
                    }

                    // A "page" extra of "StatusALL" forwards all of this intent's extras to
                    // MainActivity and skips loadTerminalIds. Every other case calls
                    // loadTerminalIds and starts MainActivity without extras. Each path finishes
                    // this activity.
                    if (intent.extras != null) {
                        val bundle = intent.extras
                        val page = bundle!!.getString("page")
                        if (page != null && page == "StatusALL") {
                            val mainActivityIntent = Intent(this@EnterPinActivity,
                                MainActivity::class.java)
                            mainActivityIntent.putExtras(intent)
                            startActivity(mainActivityIntent)
                            finish()
                        } else {
                            loadTerminalIds()
                            val mainActivityIntent = Intent(this@EnterPinActivity, MainActivity::class.java)
                            startActivity(mainActivityIntent)
                            finish()
                        }
                    } else {
                        loadTerminalIds()
                        val mainActivityIntent = Intent(this@EnterPinActivity, MainActivity::class.java)
                        startActivity(mainActivityIntent)
                        finish()
                    }
                } else if (s == "SessionExpired") {
                    // Goes back through validation. On S101 the showBiometricPrompt flag makes
                    // loadPinLogin resubmit the typed PIN.
                    loadPinLogin(false, true)
                } else {
                    AppUtils.showAlert(this@EnterPinActivity,
                        "",
                        ErrorMessages.getMessage(
                            applicationContext,
                            s))
                }
            }
        }
    }

    /**
     * Works only when the stored tID equals the empty string. It walks the hierarchy handed to the
     * listener and stores a default terminal id only when the merchant has exactly one terminal.
     */
    private fun loadTerminalIds() {
        // The count and the last id, both written from inside the listener.
        var lastTid = ""
        var terminalCount = 0
        if (preferences!!.getString(this@EnterPinActivity, "tID") == "") {
            LocationFilterUtils.loadLocationHierarchy(object :
                LocationSelectionListener {
                override fun onHierarchyLoaded(cidLevelModel: CidLevelModel,
                                               dbaLevelModelList: List<DbaLevelModel>,
                                               cityLevelModelList: List<CityLevelModel>,
                                               midLevelModelList: List<MidLevelModel>,
                                               terminalLevelModelList: List<TerminalLevelModel>) {

                    // Only the nested lists under cidLevelModel are walked; the flat lists passed
                    // alongside it are not read.
                    val dbaList = cidLevelModel.dbaLevelModels
                    for (i in dbaList.indices) {
                        val cityList = dbaList[i].cityLevelList

                        for (j in cityList.indices) {
                            val midList = cityList[j].midLevelModels

                            for (k in midList.indices) {
                                // Terminals are counted across all dba, city and mid levels, and
                                // lastTid ends as the last one visited. For example, mids with 1
                                // and 2 terminals give 3, so nothing is stored.
                                terminalCount += midList[k].terminalLevelModels.size

                                val terminalList = midList[k].terminalLevelModels
                                for (l in terminalList.indices) {
                                    lastTid = terminalList[l].tid
                                }
                            }
                        }
                    }
                    // a merchant with a single terminal gets it stored as the default
                    if (terminalCount == 1) {
                        preferences!!.putString(this@EnterPinActivity, "tID", lastTid)
                    }
                }
            })
        }
    }

    /**
     * Writes today's day-month-year string to SPUpdateDate. The L130/L131 branch of loadPinLogin
     * compares it with today to decide whether to prompt again.
     */
    private fun saveUpdateDate() {
        val sdf = SimpleDateFormat("dd-MM-yyyy", Locale.getDefault())
        val currentDateandTime = sdf.format(Calendar.getInstance().time)
        if (currentDateandTime != "") {
            preferences?.putString(this@EnterPinActivity, "SPUpdateDate", currentDateandTime)
        }
    }

    /**
     * Status values 2 and 3 give the same layout whatever isEnabled is. isEnabled matters only for
     * other values: true shows constraintLayoutBiometric, false shows linearFingerprint, and each
     * sets its own vertical bias values.
     */
    private fun applyBiometricLayout(isEnabled: Boolean) {
        // In all four cases bannerMain is hidden and bannerBiometric is shown. The not-enrolled
        // and unavailable layouts hide both biometric views and move only the two buttons.
        val biometricStatus = AppUtils.getBiometricStatus(applicationContext)
        if (isEnabled) {
            if (biometricStatus == AppUtils.BIOMETRIC_NOT_ENROLLED || biometricStatus == AppUtils.BIOMETRIC_UNAVAILABLE) {
                binding.bannerMain.visibility = View.GONE
                binding.bannerBiometric.visibility = View.VISIBLE
                binding.constraintLayoutBiometric.visibility = View.GONE
                binding.linearFingerprint.visibility = View.GONE
                // The changed params are assigned back to the view, which makes the layout apply
                // the new bias.
                var layoutParams = binding.loginBtn.layoutParams as ConstraintLayout.LayoutParams
                layoutParams.verticalBias = 0.1f
                binding.loginBtn.layoutParams = layoutParams
                layoutParams = binding.btnSwitchAcc.layoutParams as ConstraintLayout.LayoutParams
                layoutParams.verticalBias = 0.1f
                binding.btnSwitchAcc.layoutParams = layoutParams
            } else {
                binding.bannerMain.visibility = View.GONE
                binding.bannerBiometric.visibility = View.VISIBLE
                binding.constraintLayoutBiometric.visibility = View.VISIBLE
                binding.linearFingerprint.visibility = View.GONE
                var layoutParams = binding.constraintLayout.layoutParams as ConstraintLayout.LayoutParams
                layoutParams.verticalBias = 0.5f
                binding.constraintLayout.layoutParams = layoutParams
                layoutParams = binding.loginBtn.layoutParams as ConstraintLayout.LayoutParams
                layoutParams.verticalBias = 0.12f
                binding.loginBtn.layoutParams = layoutParams
                layoutParams = binding.btnSwitchAcc.layoutParams as ConstraintLayout.LayoutParams
                layoutParams.verticalBias = 0.12f
                binding.btnSwitchAcc.layoutParams = layoutParams
            }
        } else {
            if (biometricStatus == AppUtils.BIOMETRIC_NOT_ENROLLED || biometricStatus == AppUtils.BIOMETRIC_UNAVAILABLE) {
                binding.bannerMain.visibility = View.GONE
                binding.bannerBiometric.visibility = View.VISIBLE
                binding.constraintLayoutBiometric.visibility = View.GONE
                binding.linearFingerprint.visibility = View.GONE
                var layoutParams = binding.loginBtn.layoutParams as ConstraintLayout.LayoutParams
                layoutParams.verticalBias = 0.1f
                binding.loginBtn.layoutParams = layoutParams
                layoutParams = binding.btnSwitchAcc.layoutParams as ConstraintLayout.LayoutParams
                layoutParams.verticalBias = 0.1f
                binding.btnSwitchAcc.layoutParams = layoutParams
            } else {
                binding.bannerMain.visibility = View.GONE
                binding.bannerBiometric.visibility = View.VISIBLE
                binding.constraintLayoutBiometric.visibility = View.GONE
                binding.linearFingerprint.visibility = View.VISIBLE
                var layoutParams = binding.constraintLayout.layoutParams as ConstraintLayout.LayoutParams
                layoutParams.verticalBias = 0.74f
                binding.constraintLayout.layoutParams = layoutParams
                layoutParams = binding.loginBtn.layoutParams as ConstraintLayout.LayoutParams
                layoutParams.verticalBias = 0.09f
                binding.loginBtn.layoutParams = layoutParams
                layoutParams = binding.btnSwitchAcc.layoutParams as ConstraintLayout.LayoutParams
                layoutParams.verticalBias = 0.09f
                binding.btnSwitchAcc.layoutParams = layoutParams
            }
        }
    }

    /**
     * A dialog that cannot be cancelled, so back does not close it. A forced update hides the
     * close icon and the not-now button, leaving ok as the only way out. While online, ok on a
     * forced update leaves the dialog open, so it reappears when the user returns from the store.
     */
    private fun showUpdateDialog(
        activity: Activity,
        number: String?,
        user: UserPoJo,
        forceUpdate: Boolean,
        updateUrl: String
    ) {
        val dialog = Dialog(activity)
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        dialog.setContentView(R.layout.popup_update_dialog_new)
        dialog.setCancelable(false)
        // A transparent window background lets the layout's own background show.
        dialog.window!!.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        val image = dialog.findViewById<ImageView>(R.id.image)
        val icClose = dialog.findViewById<ImageView>(R.id.icClose)
        val updateTv1 = dialog.findViewById<TextView>(R.id.updateTv1)
        val updateTv2 = dialog.findViewById<TextView>(R.id.updateTv2)
        val okButton = dialog.findViewById<TextView>(R.id.tv_Ok)
        val notNowBtn = dialog.findViewById<TextView>(R.id.tv_cancel)

        if (forceUpdate) {
            icClose.visibility = View.GONE
            image.setImageResource(R.drawable.ic_app_update_two)
            updateTv1.text = this@EnterPinActivity.resources.getText(R.string.update_required)
            updateTv2.text = this@EnterPinActivity.resources.getText(R.string.update_text_two)
            notNowBtn.visibility = View.GONE
        } else {
            icClose.visibility = View.VISIBLE
            image.setImageResource(R.drawable.ic_app_update_one)
            updateTv1.text = this@EnterPinActivity.resources.getText(R.string.your_update_is_here)
            updateTv2.text = this@EnterPinActivity.resources.getText(R.string.update_text_one)
            notNowBtn.visibility = View.VISIBLE
        }

        icClose.setOnClickListener {
            dialog.dismiss()
            if (!forceUpdate) {
                // an optional update postponed today is not offered again today
                saveUpdateDate()
            }
        }

        okButton.setOnClickListener {
            // The date is saved on ok for an optional update only, so a forced update is asked
            // for again until it is installed.
            if (!forceUpdate) {
                saveUpdateDate()
            }
            // Online, it opens the store listing through the market URI and falls back to the web
            // page when no activity handles that URI. Offline, it shows the download progress and
            // downloads updateUrl.
            if (BaseActivity.isNetworkAvailable(this@EnterPinActivity)) {
                if (!forceUpdate) {
                    dialog.dismiss()
                }
                try {
                    startActivity(
                        Intent(
                            "android.intent.action.VIEW",
                            Uri.parse("market://details?id=$packageName")))
                } catch (anfe: ActivityNotFoundException) {
                    startActivity(
                        Intent(
                            "android.intent.action.VIEW",
                            Uri.parse("https://play.google.com/store/apps/details?id=$packageName")))
                }
            } else {
                BaseActivity.showDownloadProgress(activity)
                // The shared progress bar is reset to 0 before the download starts.
                BaseActivity.progressdownload.progress = 0
                downloadApk(updateUrl)
                dialog.dismiss()
            }
        }

        notNowBtn.setOnClickListener {
            dialog.dismiss()
            if (!forceUpdate) {
                // an optional update postponed today is not offered again today
                saveUpdateDate()
            }
        }
        dialog.show()
    }

    /**
     * Fetches the APK URL and shows an update dialog only when the status is S101, the URL is
     * non-empty and updateType is force or optional. "E105" reruns this method, "SessionExpired"
     * calls logout, and any other response shows an alert.
     */
    private fun checkAppUpdate(number: String?, user: UserPoJo) {
        loginViewModel?.fetchApkUrl(this@EnterPinActivity, "2.0.2")!!
            .observe(this@EnterPinActivity, Observer { s: String ->
                AppLogger.debug(logTag, s.toString())
                if (s != null) {
                    if (AppUtils.isValidResponse(s)) {
                        val responseApkUrlApi = GsonBuilder().create().fromJson(s, ResponseApkUrlApi::class.java)
                        val statusCode = responseApkUrlApi.statusCode
                        if (statusCode == "S101") {
                            if (responseApkUrlApi.apkUrl != null) {
                                if (user.updateType == AppConstants.UPDATE_TYPE_FORCE) {
                                    if (!TextUtils.isEmpty(responseApkUrlApi.apkUrl)) {
                                        showUpdateDialog(this@EnterPinActivity,
                                            number,
                                            user,
                                            true,
                                            responseApkUrlApi.apkUrl!!)
                                    }
                                } else if (user.updateType == AppConstants.UPDATE_TYPE_OPTIONAL) {
                                    if (!TextUtils.isEmpty(responseApkUrlApi.apkUrl)) {
                                        showUpdateDialog(this@EnterPinActivity,
                                            number,
                                            user,
                                            false,
                                            responseApkUrlApi.apkUrl!!)
                                    }
                                }
                            }
                        } else {
                            // A response that AppUtils.isValidResponse accepts but whose status is
                            // not S101 is shown through ErrorMessages.
                            AppUtils.showAlert(this, "", ErrorMessages.getMessage(this, s))
                        }
                    } else if (s == "E105") {
                        checkAppUpdate(number, user)
                    } else if (s == "SessionExpired") {
                        logout()
                    } else {
                        AppUtils.showAlert(this, "", ErrorMessages.getMessage(this, s))
                    }
                }
            })
    }

    @SuppressLint("ResourceAsColor", "StringFormatMatches")
    private fun showPopupDialog(activity: Activity, title: String?, message: String) {
        val dialog = Dialog(activity)
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        dialog.setContentView(R.layout.popup_dialog)
        dialog.window!!.setBackgroundDrawableResource(android.R.color.transparent)
        dialog.setCancelable(true)
        val tvMessage = dialog.findViewById<TextView>(R.id.tv_Message)
        tvMessage.text = message
        val noInternetImage = dialog.findViewById<ImageView>(R.id.no_internet_image)

        if (!TextUtils.isEmpty(message) && message.equals(
                activity.resources.getString(R.string.no_internet),
                ignoreCase = true)) {
            noInternetImage.visibility = View.VISIBLE
        } else {
            noInternetImage.visibility = View.GONE
        }
        val okButton = dialog.findViewById<TextView>(R.id.tv_Ok)
        val cancelButton = dialog.findViewById<TextView>(R.id.tv_Cancel)
        cancelButton.visibility = View.VISIBLE
        cancelButton.text = activity.getString(R.string.no)
        okButton.text = activity.getString(R.string.yes)

        cancelButton.setOnClickListener { dialog.dismiss() }
        okButton.setOnClickListener { view ->
            AppUtils.hideKeyboard(view)
            dialog.dismiss()
            // everything but the chosen language is cleared before switching account
            val language: String?
            language = preferences?.getString(this, "language")
            // Besides preferences, the static filter state and location caches in FilterState and
            // LocationFilterUtils are reset, since they stay in memory beyond this activity.
            preferences?.clear(this)
            preferences?.putString(this, "language", language)
            ApiConfig.sessionId = null
            FilterState.selectedKey = ""
            FilterState.selectedValue = ""
            LocationFilterUtils.terminalInfoResponse = ""
            LocationFilterUtils.cachedCidLevels.clear()
            LocationFilterUtils.cachedDbaLevels.clear()
            LocationFilterUtils.cachedCityLevels.clear()
            LocationFilterUtils.cachedMidLevels.clear()
            LocationFilterUtils.cachedTerminalLevels.clear()
            LocationFilterUtils.cachedSelections.clear()
            val loginIntent = Intent(this@EnterPinActivity, LoginActivity::class.java)
            // These flags clear the task, so LoginActivity starts as the only activity.
            loginIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            loginIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK)
            loginIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
            startActivity(loginIntent)
            finish()
        }
        dialog.show()
    }

    /**
     * Starts the forgot-PIN flow. A valid response stores the session and opens the OTP sheet.
     * "SessionExpired" revalidates through loadPinLogin with fromRevalidate set, which calls this
     * method again after S101. "E105" reruns this method directly.
     */
    private fun revalidateUser() {
        if (AppUtils.isNetworkConnected(this@EnterPinActivity)) {
            if (ApiConfig.publicKey == null) {
                publicKeyViewModel.fetchKey(this@EnterPinActivity)
                    .observe(this@EnterPinActivity) { s: String ->
                        if (s == ApiConfig.publicKeyTag) {
                            revalidateUser()
                        }
                    }
            } else {
                val loginId: String?
                val loginType = preferences!!.getString(this@EnterPinActivity, "LOGIN_TYPE")
                loginId = if (loginType == "TerminalId") {
                    preferences?.getString(this@EnterPinActivity, "tID")
                } else {
                    preferences?.getString(this@EnterPinActivity, "mobile")
                }
                enterPinViewModel!!.requestForgotPin(this@EnterPinActivity, loginId)
                    .observe(this@EnterPinActivity) { s: String ->
                        if (AppUtils.isValidResponse(s)) {
                            val user = GsonBuilder().create().fromJson(s, UserPoJo::class.java)
                            ApiConfig.sessionId = user.sessionId
                            preferences?.putString(this@EnterPinActivity, "sessionId",
                                user.sessionId)
                            // The sheet always gets the stored mobile and "MobileNumber", even
                            // when the login id sent above was a terminal id.
                            val verifyOtpSheet = VerifyOtpBottomSheet(
                                preferences?.getString(this@EnterPinActivity, "mobile"),
                                "MobileNumber",
                                user,
                                true,
                                false)
                            verifyOtpSheet.show(supportFragmentManager,
                                "BottomSheetFragmentVerifyOTP")
                        } else if (s == "SessionExpired") {
                            loadPinLogin(fromRevalidate = true, showBiometricPrompt = false)
                        } else if (s == "E105") {
                            AppLogger.debug("FORGOT_PIN", "onKeyExpired:data:$s")
                            revalidateUser()
                        } else {
                            AppUtils.showAlert(this@EnterPinActivity,
                                "",
                                ErrorMessages.getMessage(applicationContext, s))
                        }
                    }
            }
        } else {
            AppUtils.showAlert(this@EnterPinActivity,
                "",
                getString(R.string.no_internet_connection_n_please_try_again_later))
        }
    }

    /**
     * Uses the PIN field's window token, so it hides the keyboard whichever view has focus.
     */
    private fun hideKeyboard() {
        val imm = getSystemService(INPUT_METHOD_SERVICE) as InputMethodManager
        imm.hideSoftInputFromWindow(binding.mpinEdit.windowToken, 0)
    }

    /**
     * An empty mask shows the digits and "*" hides them. The same event is logged in both
     * directions.
     */
    private fun togglePinVisibility() {
        if (!isPinVisible) {
            logAnalyticsEvent("tap_icon_eye")
            isPinVisible = true
            binding.mpinEdit.setMask("")
            binding.imgEye.setImageResource(R.drawable.ic_eye_open)
        } else {
            logAnalyticsEvent("tap_icon_eye")
            isPinVisible = false
            binding.mpinEdit.setMask("*")
            binding.imgEye.setImageResource(R.drawable.ic_eye_hide)
        }
    }

    /**
     * Resets ApiClient.retryCount to "0" on each submit. When loginBtn shows the verify text it
     * enables biometric login through setPassword. Otherwise it logs in through changePin with the
     * login id, authMode, PIN and FCM token. "E105" resubmits the same PIN, and "SessionExpired"
     * validates again with the resubmit flag set.
     */
    private fun submitPin(pin: String) {
        logAnalyticsEvent("verify_pin")
        ApiClient.retryCount = "0"
        if (AppUtils.isNetworkConnected(this@EnterPinActivity)) {
            // Read once before either branch, so a token that arrives during a key fetch is picked
            // up only by the retried call.
            val fcmToken = preferences?.getString(this@EnterPinActivity, "FCMTOKEN")
            AppUtils.hideKeyboard(binding.loginBtn)
            if (binding.loginBtn.text == resources.getString(R.string.verify)) {
                if (ApiConfig.publicKey == null) {
                    publicKeyViewModel.fetchKey(this@EnterPinActivity)
                        .observe(this@EnterPinActivity) { s: String ->
                            if (s == ApiConfig.publicKeyTag) {
                                submitPin(pin)
                            }
                        }
                } else {
                    val loginId: String?
                    val loginType = preferences!!.getString(this@EnterPinActivity, "LOGIN_TYPE")
                    loginId = if (loginType == "TerminalId") {
                        preferences?.getString(this@EnterPinActivity, "tID")
                    } else {
                        preferences?.getString(this@EnterPinActivity, "mobile")
                    }
                    setPasswordViewModel.setPassword(this@EnterPinActivity,
                        authMode,
                        pin,
                        true).observe(this@EnterPinActivity) { status: String ->
                        if (status == "true") {
                            binding.txtSetPin.text = resources.getString(R.string.enter_your_mpin)
                            binding.loginBtn.text = resources.getString(R.string.login)
                            binding.mpinEdit.setText("")
                            preferences!!.putString(this@EnterPinActivity,
                                "IS_FINGERPRINT_ENABLED",
                                "true")
                            applyBiometricLayout(true)
                        } else if (status == "E105") {
                            submitPin(pin)
                        } else if (status == "SessionExpired") {
                            loadPinLogin(false, true)
                        } else {
                            AppUtils.showAlert(this@EnterPinActivity,
                                "",
                                ErrorMessages.getMessage(applicationContext, status))
                        }
                    }
                }
            } else {
                if (ApiConfig.publicKey == null) {
                    publicKeyViewModel.fetchKey(this@EnterPinActivity)
                        .observe(this@EnterPinActivity, Observer { s: String ->
                            if (s == ApiConfig.publicKeyTag) {
                                submitPin(pin)
                            }
                        })
                } else {
                    val loginId: String?
                    val loginType = preferences!!.getString(this@EnterPinActivity, "LOGIN_TYPE")
                    loginId = if (loginType == "TerminalId") {
                        preferences?.getString(this@EnterPinActivity, "tID")
                    } else {
                        preferences?.getString(this@EnterPinActivity, "mobile")
                    }
                    enterPinViewModel!!.changePin(this@EnterPinActivity,
                        loginId,
                        authMode,
                        pin,
                        fcmToken,
                        "").observe(this@EnterPinActivity, Observer { s: String ->
                        if (s == "true") {
                            // A new empty list replaces the cached terminal levels before the role
                            // and terminal data are loaded for this login.
                            LocationFilterUtils.cachedTerminalLevels = ArrayList()
                            loadUserRoleAndNavigate()
                        } else if (s == "E105") {
                            submitPin(pin)
                        } else if (s == "SessionExpired") {
                            loadPinLogin(false, true)
                        } else {
                            AppUtils.showAlert(this@EnterPinActivity,
                                "",
                                ErrorMessages.getMessage(applicationContext, s))
                        }
                    })
                }
            }
        } else {
            AppUtils.showAlert(this@EnterPinActivity,
                "",
                getString(R.string.no_internet_connection_n_please_try_again_later))
        }
    }
}
