/*
 * Handles sign-up by mobile number. On creation it looks up the views, asks for location,
 * phone-state and storage permissions through Dexter, and once they are granted checks airplane
 * mode and connectivity before fetching a public key. Pressing register repeats the permission
 * request, validates the number and the terms checkbox, then submits through RegisterViewModel,
 * fetching the key first if ApiConfig.publicKey is still null. The reply is parsed into a
 * UserPoJo, and its status code picks the next screen: PIN entry, a mobile number dialog or an OTP
 * sheet. Both entry points read permissionsGranted after requesting permissions and go no further
 * while it is false.
 */
package com.pelrorio.superapp.modules.register_login.activity

import android.Manifest
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.text.Editable
import android.text.Html
import android.text.Spanned
import android.text.TextWatcher
import android.text.method.LinkMovementMethod
import android.text.util.Linkify
import android.view.KeyEvent
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputMethodManager
import android.widget.Button
import android.widget.CheckBox
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.core.content.ContextCompat
import androidx.lifecycle.ViewModelProvider
import com.google.gson.GsonBuilder
import com.pelrorio.superapp.R
import com.karumi.dexter.Dexter
import com.karumi.dexter.MultiplePermissionsReport
import com.karumi.dexter.PermissionToken
import com.karumi.dexter.listener.PermissionRequest
import com.karumi.dexter.listener.multi.MultiplePermissionsListener
import com.pelrorio.apicaller.ApiLogger
import com.pelrorio.apicaller.config.ApiConfig
import com.pelrorio.superapp.activities.enterpin.EnterPinActivity
import com.pelrorio.superapp.base.BaseActivity
import com.pelrorio.superapp.base.ErrorMessages
import com.pelrorio.superapp.base.PublicKeyViewModel
import com.pelrorio.superapp.databinding.ActivityRegisterBinding
import com.pelrorio.superapp.pin.verification.MobileNumberDialogFragment
import com.pelrorio.superapp.pin.verification.SendOtpBottomSheet
import com.pelrorio.superapp.pin.verification.VerifyOtpBottomSheet
import com.pelrorio.superapp.features.registration.viewmodel.RegisterViewModel
import com.pelrorio.superapp.modules.register_login.model.RegisterModel
import com.pelrorio.superapp.modules.register_login.model.UserPoJo
import com.pelrorio.superapp.utils.AppLogger
import com.pelrorio.superapp.utils.AppUtils
import com.pelrorio.superapp.utils.ConnectivityHelper
import java.util.ArrayList

class RegisterActivity : BaseActivity() {
    lateinit var binding: ActivityRegisterBinding
    /**
     * Fixed at "mobile", so the mobile branch in onRegisterClicked is the one that runs.
     */
    private val loginType = "mobile"
    private val tag = RegisterActivity::class.java.simpleName
    /**
     * The shown listener only sets this to true, so once granted it stays true for this instance
     * unless setPermissionsGranted is called with false.
     */
    private var permissionsGranted = false
    private lateinit var registerViewModel: RegisterViewModel
    /**
     * The view fields stay null until initViews assigns them, and later code dereferences them
     * with !!, so initViews has to run before any of that code.
     */
    private var mobileEditText: EditText? = null
    private var registerButton: Button? = null
    private var loginTextView: TextView? = null
    private var resendTextView: TextView? = null
    private var termsTextView: TextView? = null
    private var termsCheckBox: CheckBox? = null
    private lateinit var publicKeyViewModel: PublicKeyViewModel

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The views are found by id in this layout inside initViews, not through the binding
        // field.
        setContentView(R.layout.register_login_activity)
        publicKeyViewModel = ViewModelProvider(this)[PublicKeyViewModel::class.java]
        publicKeyViewModel.initialize(this)
        registerViewModel  = ViewModelProvider(this)[RegisterViewModel::class.java]
        registerViewModel.initialize(this@RegisterActivity)
        // Must come before the terms text setup and the click listeners below, which use
        // termsTextView, loginTextView and registerButton with !!.
        initViews()
        checkConnectionAndFetchKey()
        // A model whose mobileNumber is exactly 10 characters opens the OTP send sheet tagged
        // "RegisterMobile". Any other length, such as 9 or 11, shows the view model's current
        // error message. A null model throws at the !!.
        registerViewModel.registerModelLiveData!!.observe(this){registerModel: RegisterModel? ->
            if (registerModel!!.mobileNumber.length == 10) {
                val sendOtpBottomSheet  = SendOtpBottomSheet(registerModel.mobileNumber, "RegisterMobile")
                sendOtpBottomSheet.show(supportFragmentManager, tag)
            } else {
                AppUtils.showAlert(this, "", registerViewModel.errorMessage.value)
            }
        }

        // The terms string is parsed as HTML and then linkified. LinkMovementMethod is what lets
        // taps on those links open them.
        val fulltext = resources.getString(R.string.termsUrl)
        termsTextView!!.text = fromHtmlCompat(fulltext)
        Linkify.addLinks(termsTextView!!, Linkify.ALL)
        termsTextView!!.movementMethod = LinkMovementMethod.getInstance()
        termsTextView!!.isClickable = true
        termsTextView!!.setLinkTextColor(resources.getColor(R.color.underLine))
        // Going back is how this screen returns to the login screen.
        loginTextView!!.setOnClickListener { v ->
            AppUtils.hideKeyboard(v)
            onBackPressed()
        }
        registerButton!!.setOnClickListener { v ->
            AppUtils.hideKeyboard(v)
            onRegisterClicked()
        }
    }

    /**
     * Every call asks for the three permissions again. After a grant, the checks run in order:
     * airplane mode first, then internet, and the key is fetched only when both pass.
     */
    private fun checkConnectionAndFetchKey() {
        requestPermissions(
            arrayOf(
                Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.READ_PHONE_STATE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE
            )
        )

        // The flag is read straight after the request. While it is false, neither the connectivity
        // checks nor the key fetch run yet; a grant from the permission prompt runs this again.
        if (permissionsGranted) {
            val internetCheck = ConnectivityHelper(this)
            if (internetCheck.isAirplaneModeOn(this)) {
                showMessage(
                    this@RegisterActivity,
                    "",
                    resources.getString(R.string.Please_turnoff_your_airplane_mode)
                )
            } else if (!internetCheck.isInternetAvailable(this@RegisterActivity)) {
                showMessage(
                    this@RegisterActivity,
                    "",
                    resources.getString(R.string.no_internet)
                )
            } else {
                // Each run that gets past the checks adds another observer to the LiveData
                // returned by fetchPublicKey.
                publicKeyViewModel.fetchPublicKey(this).observe(this) { key: String? ->
                    if (key != null) {
                        // Results are compared as literal strings. A fetched key shows nothing,
                        // these two failures get their own messages, and every other value, null
                        // included, falls through to the A112 message below.
                        if (key == ApiConfig.publicKeyResponse) {
                            hideLoader()
                            return@observe
                        } else if (key == "Connection error") {
                            AppLogger.logError("PublicKeyFailure", key)
                            hideLoader()
                            val message: String = resources.getString(R.string.connection_error)
                            showMessage(this@RegisterActivity, "MobAuthFail", message)
                            return@observe
                        } else if (key == "Something went wrong") {
                            hideLoader()
                            val message: String = resources.getString(R.string.something_went_wrong)
                            showMessage(this@RegisterActivity, "MobAuthFail", message)
                            return@observe
                        }
                    }
                    // Every other result is reported with the A112 error message
                    hideLoader()
                    // getErrorMessage is inherited from BaseActivity. If it throws, only the stack
                    // trace is printed and no message appears.
                    try {
                        val errMessage = getErrorMessage("A112")
                        showMessage(this@RegisterActivity, "MobAuthFail", errMessage)
                    } catch (e: Exception) {
                        e.printStackTrace()
                    }
                }
            }
        }
    }

    private fun initViews() {
        mobileEditText  = findViewById(R.id.editTextNumber)
        registerButton = findViewById(R.id.registerBtn)
        loginTextView = findViewById(R.id.loginBtn)
        resendTextView = findViewById(R.id.txt_resend)
        termsTextView = findViewById(R.id.termsTv)
        termsCheckBox = findViewById(R.id.checkboxTerms)
        // This only changes how the button looks. The button stays clickable whatever the length,
        // and onRegisterClicked does the real validation.
        mobileEditText!!.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {
            }

            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {}
            override fun afterTextChanged(s: Editable) {
                // The text is trimmed before the length check, so ten digits with spaces around
                // them still count as 10 and show the active style.
                if (mobileEditText!!.text.toString().trim { it <= ' ' }.length == 10) {
                    registerButton!!.background = ContextCompat.getDrawable(
                        applicationContext,
                        R.drawable.background_active
                    )
                    registerButton!!.setTextColor(resources.getColor(R.color.white))
                } else {
                    registerButton!!.background = ContextCompat.getDrawable(
                        applicationContext,
                        R.drawable.background_gradient_corners_inactive
                    )
                    registerButton!!.setTextColor(resources.getColor(R.color.white50))
                }
            }
        })
        // The && is evaluated before the ||, so an Enter key event or an IME done action, each on
        // its own, hides the keyboard and clears focus.
        mobileEditText!!.setOnEditorActionListener(TextView.OnEditorActionListener { _: TextView?, actionId: Int, event: KeyEvent? ->
            if (event != null && event.keyCode == KeyEvent.KEYCODE_ENTER || actionId == EditorInfo.IME_ACTION_DONE) {
                val inputManager = getSystemService(INPUT_METHOD_SERVICE) as InputMethodManager
                inputManager.hideSoftInputFromWindow(mobileEditText!!.windowToken, 0)
                mobileEditText!!.clearFocus()
            }
            // Returning false leaves the action unconsumed, so the default editor handling still
            // runs.
            false
        })
    }
    /**
     * This runs the same permission gate as checkConnectionAndFetchKey, then validates the number
     * and the terms box before any network call.
     */
    private fun onRegisterClicked() {

        requestPermissions(
            arrayOf(
                Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.READ_PHONE_STATE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE
            )
        )

        if (permissionsGranted) {
            // Disabled before validation. Each rejecting branch turns it back on, while the submit
            // branch leaves it off until its answer or a failed key fetch arrives.
            registerButton!!.isEnabled = false
            // Unlike in the text watcher, the text is not trimmed here, so a leading space makes
            // the prefix check below fail.
            val mobile = mobileEditText!!.text.toString()
            if (loginType == "mobile") {
                // Comparing with "" while ignoring case is just an emptiness check.
                if (mobile.equals("", ignoreCase = true)) {
                    mobileEditText!!.requestFocus()
                    showMessage(
                        this@RegisterActivity,
                        "",
                        resources.getString(R.string.enter_mobile_here)
                    )
                    registerButton!!.isEnabled = true
                    hideLoader()
                } else if (mobile.length >= 10 && (mobile.startsWith("9") || mobile.startsWith("8") || mobile.startsWith(
                        "7"
                    ) || mobile.startsWith("6"))
                ) {
                    // Reaching this point needs at least 10 characters and a first digit of 6, 7,
                    // 8 or 9. For example, 10 characters starting with 9 pass, and so do 12
                    // characters starting with 9.
                    if (!termsCheckBox!!.isChecked) {
                        registerButton!!.isEnabled = true
                        showMessage(
                            this@RegisterActivity,
                            "",
                            resources.getString(R.string.accept_terms)
                        )
                    } else {
                        // The version code is passed as the literal "1.0".
                        submitMobileNumber(mobile, "1.0")
                    }
                } else {
                    // This branch covers text that is not empty but is shorter than 10 characters
                    // or starts with another digit, for example 10 characters starting with 5.
                    mobileEditText!!.requestFocus()
                    showMessage(
                        this@RegisterActivity,
                        "",
                        resources.getString(R.string.enter_valid_mobile)
                    )
                    registerButton!!.isEnabled = true
                    hideLoader()
                }
            }
        } else {
            // Without permissions the button is turned back on, and the connection and key flow is
            // tried again. That flow requests the permissions once more.
            registerButton!!.isEnabled = true
            hideLoader()
            // Check connection and fetch public key
            checkConnectionAndFetchKey()
        }
    }

    /**
     * From API 24 on, the overload that takes flags is used, and older devices use the
     * single-argument call.
     */
    private fun fromHtmlCompat(source: String): Spanned {
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            Html.fromHtml(source, Html.FROM_HTML_MODE_COMPACT)
        } else {
            @Suppress("DEPRECATION")
            Html.fromHtml(source)
        }
    }


    /**
     * Returns permissionsGranted as it stands when check() returns. Only the listener's
     * setPermissionsGranted(true) changes it, so the callers here read the field rather than this
     * return value. A grant that comes from the prompt, after check() has returned, runs
     * checkConnectionAndFetchKey.
     */
    private fun requestPermissions(permission: Array<String>): Boolean {
        // checked stays false while check() runs and becomes true right after it. A listener
        // callback that comes later, after the user answers the prompt, sees true.
        var checked = false
        Dexter.withContext(this).withPermissions(*permission).withListener(object : MultiplePermissionsListener {
            override fun onPermissionsChecked(report: MultiplePermissionsReport) {
                if (report.areAllPermissionsGranted()) {
                    setPermissionsGranted(true)
                    // A grant reported during check() itself does not rerun the flow, because the
                    // caller reads permissionsGranted straight afterwards. A later grant has no
                    // caller waiting, so the listener starts the flow itself.
                    if (checked) checkConnectionAndFetchKey()
                } else {
                    // When any permission is permanently denied, the prompt can no longer be
                    // shown, so the user is sent toward the app settings.
                    if (report.isAnyPermissionPermanentlyDenied) {
                        ApiLogger.log("Permission Denied", "Koi to permission denied")
                        showPermissionDeniedDialog()
                    } else if (report.deniedPermissionResponses.size > 0) {
                        val response = report.deniedPermissionResponses
                        val permissions: MutableList<String> = ArrayList()
                        for (permissionDeniedResponse in response) {
                            permissions.add(permissionDeniedResponse.permissionName)
                        }
                    }
                }
            }

            override fun onPermissionRationaleShouldBeShown(
                permissions: List<PermissionRequest>,
                token: PermissionToken
            ) {
                // Continues straight to the system prompt and shows no rationale UI of its own.
                token.continuePermissionRequest()
            }
        }).onSameThread().check()
        checked = true
        return permissionsGranted
    }

    /**
     * Overrides the BaseActivity dialog. Its one button closes the dialog and opens this app's
     * settings page.
     */
    override fun showPermissionDeniedDialog() {
        val builder = AlertDialog.Builder(this@RegisterActivity)
        builder.setTitle(getString(R.string.need_permission))
        builder.setMessage(getString(R.string.this_app_require_permission))
        builder.setPositiveButton(getString(R.string.go_to_settings)) { dialogInterface, _ ->
            dialogInterface.cancel()
            openAppSettingsScreen()
        }
        builder.show()
    }

    /**
     * With no public key yet, the method fetches one first. If the result equals
     * ApiConfig.publicKeyResponse it calls itself again, and that second call reaches registration
     * only if ApiConfig.publicKey is no longer null.
     */
    private fun submitMobileNumber(value: String, versionCode: String) {
        if (ApiConfig.publicKey == null) {
            publicKeyViewModel.fetchPublicKey(this).observe(this) { key: String? ->
                if (key == ApiConfig.publicKeyResponse) {
                    submitMobileNumber(value, versionCode)
                } else {
                    // Any other key result turns the button back on so the user can try again.
                    registerButton!!.isEnabled = true
                }
            }
        } else {
            registerViewModel.registerUser(this@RegisterActivity, value, versionCode)
                .observe(this) { s: String? ->
                    AppLogger.logDebug(tag, s.toString())
                    // The button is enabled again for any reply, before the reply is parsed.
                    registerButton!!.isEnabled = true

                    if (s != null) {
                        // AppUtils.isJson chooses the path: a JSON reply becomes a UserPoJo, and
                        // any other string is treated as an error code.
                        if (AppUtils.isJson(s)) {
                            val userPoJo: UserPoJo = GsonBuilder().create().fromJson(s, UserPoJo::class.java)
                            // A status code not listed here does nothing.
                            when (userPoJo.statusCode) {
                                "S101" -> {
                                    // A "force" updateType, compared without regard to case, stops
                                    // here without opening any screen.
                                    if (userPoJo.updateType != null &&
                                        userPoJo.updateType.equals("force", ignoreCase = true)
                                    ) {
                                        return@observe
                                    } else {
                                        val pinIntent = Intent(this@RegisterActivity, EnterPinActivity::class.java)
                                        pinIntent.putExtra("VALIDATE_USER_POJO", userPoJo)
                                        startActivity(pinIntent)
                                    }
                                }
                                "S102" -> {
                                    val dialog = MobileNumberDialogFragment("MobileNumber")
                                    dialog.show(supportFragmentManager, tag)
                                }
                                "L120" -> {
                                    // The session id is stored globally in ApiConfig before the
                                    // OTP sheet opens. L120 and L102 are handled the same way.
                                    ApiConfig.sessionId = userPoJo.sessionId
                                    val verifyOtpBottomSheet = VerifyOtpBottomSheet(
                                        value,
                                        "login|MobileNumber",
                                        userPoJo, false, false
                                    )
                                    verifyOtpBottomSheet.show(supportFragmentManager, tag)
                                }
                                "L102" -> {
                                    ApiConfig.sessionId = userPoJo.sessionId
                                    val verifyOtpBottomSheet = VerifyOtpBottomSheet(
                                        value,
                                        "login|MobileNumber",
                                        userPoJo, false, false
                                    )
                                    verifyOtpBottomSheet.show(supportFragmentManager, tag)
                                }
                                "L130", "L131" -> {}
                            }
                        } else {
                            // E105 resubmits with the same value and version code, and each
                            // resubmission adds another observer.
                            if (s == "E105") {
                                submitMobileNumber(value, versionCode)
                            } else {
                                // Any other non-JSON string is looked up as a code through
                                // ErrorMessages and shown in an alert.
                                AppUtils.showAlert(
                                    this@RegisterActivity,
                                    "",
                                    ErrorMessages.getMessage(this@RegisterActivity, s)
                                )
                            }
                        }
                    }
                }
        }
    }

    private fun openAppSettingsScreen() {
        // Opens the system details page for this package, using request code 101.
        val intent = Intent("android.settings.APPLICATION_DETAILS_SETTINGS")
        intent.data = Uri.fromParts("package", packageName, null)
        startActivityForResult(intent, 101)
    }

    fun getMobileEditText(): EditText? {
        return mobileEditText
    }

    fun getRegisterButton(): Button? {
        return registerButton
    }

    /**
     * The Dexter listener in requestPermissions calls this on a full grant.
     */
    fun setPermissionsGranted(permissionsGranted: Boolean) {
        this.permissionsGranted = permissionsGranted
    }
}
