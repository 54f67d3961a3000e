/*
 * Runs a one-time-code step for a login id inside a bottom sheet. onViewCreated binds the views,
 * starts the resend countdown and wires the buttons, and it can send the first code itself.
 * sendOtp and verifyOtp each fetch a public key first if none is held, then observe a view-model
 * call whose string status picks the next step. A successful check either saves the login state
 * and opens EnterPinActivity, or opens SetPasswordBottomSheet. The constructor values and the
 * other saved fields are kept across recreation through onSaveInstanceState and onCreate.
 */
package com.pelrorio.superapp.pin.verification

import android.app.Dialog
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.os.CountDownTimer
import android.text.Editable
import android.text.TextUtils
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.view.inputmethod.InputMethodManager
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.lifecycle.ViewModelProvider
import com.alimuzaffar.lib.pin.PinEntryEditText
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.google.android.material.bottomsheet.BottomSheetDialogFragment
import com.google.firebase.analytics.FirebaseAnalytics
import com.google.gson.GsonBuilder
import com.pelrorio.superapp.R
import com.pelrorio.apicaller.config.ApiConfig
import com.pelrorio.superapp.activities.enterpin.EnterPinActivity
import com.pelrorio.superapp.auth.otp.viewmodel.VerifyOtpViewModel
import com.pelrorio.superapp.base.DataResponse
import com.pelrorio.superapp.base.ErrorMessages
import com.pelrorio.superapp.base.PublicKeyViewModel
import com.pelrorio.superapp.modules.register_login.model.UserPoJo
import com.pelrorio.superapp.utils.AppConfig
import com.pelrorio.superapp.utils.AppLogger
import com.pelrorio.superapp.utils.AppPreferences
import com.pelrorio.superapp.utils.AppUtils

/**
 * Bottom sheet that sends and verifies an OTP for loginId, then either opens the PIN screen or
 * hands off to SetPasswordBottomSheet, depending on whether the user already has an MPIN. The
 * defaults give the no-argument constructor that recreating the sheet needs; its saved state then
 * restores the values.
 */
class VerifyOtpBottomSheet(
	private var loginId: String? = null,
	private var loginType: String? = null,
	private var user: UserPoJo? = null,
	private var fromRegistration: Boolean = false,
	private var autoSendOtp: Boolean = false
) : BottomSheetDialogFragment() {

	private lateinit var verifyOtpViewModel: VerifyOtpViewModel
	private lateinit var publicKeyViewModel: PublicKeyViewModel
	/**
	 * Set in onViewCreated. sendOtp and verifyOtp read it, so they must not run before the view
	 * exists.
	 */
	private lateinit var context: Context
	private var otpInput: PinEntryEditText? = null
	private var verifyButton: Button? = null
	private var timerLabel: TextView? = null
	private var resendText: TextView? = null
	private val tag = VerifyOtpBottomSheet::class.java.simpleName
	/**
	 * Created in onCreate. Every use goes through a safe call, so saves are skipped while it is
	 * null.
	 */
	private var appPreferences: AppPreferences? = null
	/**
	 * Counts L103 and L104 replies together. It is not saved in the bundle, so it restarts at 0
	 * when the sheet is recreated.
	 */
	private var otpAttempts = 0
	/**
	 * Kept so that a restart can cancel the running countdown and onDestroyView can stop it.
	 */
	private var resendTimer: CountDownTimer? = null

	override fun onCreateView(
		inflater: LayoutInflater,
		container: ViewGroup?,
		savedInstanceState: Bundle?
	): View {

		return inflater.inflate(R.layout.b_t_m_verifyotp_fragment, container, false)
	}

	override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
		super.onViewCreated(view, savedInstanceState)
		context = requireContext()
		// Both view models are scoped to this fragment, so they last only as long as the sheet
		// does.
		verifyOtpViewModel = ViewModelProvider(this)[VerifyOtpViewModel::class.java]
		verifyOtpViewModel.setContext(getContext())
		publicKeyViewModel = ViewModelProvider(this).get(PublicKeyViewModel::class.java)
		publicKeyViewModel.setContext(getContext())

		otpInput = view.findViewById(R.id.et_verify_otp)
		verifyButton = view.findViewById(R.id.btn_verify_otp)
		resendText = view.findViewById(R.id.txt_resend)
		// Only the masked number changes between branches. TerminalId and a known user mobile both
		// show the user's number; otherwise the login id itself is masked. Every branch starts the
		// countdown, even when no code has been sent yet.
		if (loginType == "TerminalId") {
			view.findViewById<TextView>(R.id.labelTv).text =
				String.format(
					resources.getString(R.string.enter_otp_new),
					AppUtils.maskMobile(user?.mobileNumber)
				)
			if (isAdded) startResendTimer()
		} else {
			if (user?.mobileNumber != null) {
				view.findViewById<TextView>(R.id.labelTv).text =
					String.format(
						resources.getString(R.string.enter_otp_new),
						AppUtils.maskMobile(user?.mobileNumber)
					)
			} else {
				view.findViewById<TextView>(R.id.labelTv).text =
					String.format(
						resources.getString(R.string.enter_otp_new),
						AppUtils.maskMobile(loginId)
					)
			}

			if (isAdded) startResendTimer()
		}
		otpInput!!.addTextChangedListener(object : TextWatcher {
			override fun beforeTextChanged(s: CharSequence, i: Int, i1: Int, i2: Int) {}

			override fun onTextChanged(s: CharSequence, i: Int, i1: Int, i2: Int) {
				// Once six or more characters are typed, the keyboard is hidden so the verify
				// button is in view.
				if (s.length >= 6) {
					hideKeyboard()
					otpInput!!.clearFocus()
				}
			}

			override fun afterTextChanged(s: Editable) {
				// Only exactly six characters gives the active look. This changes styling only:
				// the click listener does not check the length, and verifyOtp rejects only empty
				// input.
				if (otpInput!!.text.length == 6) {
					verifyButton?.background = getContext()?.let {
						ContextCompat.getDrawable(
							it,
							R.drawable.background_gradient_corners_active
						)
					}
					verifyButton?.setTextColor(resources.getColor(R.color.white))
				} else {
					verifyButton?.background = getContext()?.let {
						ContextCompat.getDrawable(
							it,
							R.drawable.background_gradient_corners_inactive
						)
					}
					verifyButton?.setTextColor(resources.getColor(R.color.white50))
				}
			}
		})

		verifyButton?.setOnClickListener {
			AppUtils.preventDoubleClick(it)
			logAnalyticsEvent("verify_otp")
			// Network state is checked here and again in verifyOtp. This path shows a dialog,
			// while the inner check shows a toast.
			if (AppUtils.isNetworkAvailable(activity)) {
				verifyOtp()
			} else {
				AppUtils.showDialog(
					activity,
					"",
					getString(R.string.no_internet_connection_n_please_try_again_later)
				)
			}
		}

		resendText?.setOnClickListener {
			AppUtils.preventDoubleClick(it)
			logAnalyticsEvent("resend_otp_tap")
			if (AppUtils.isNetworkAvailable(activity)) sendOtp() else AppUtils.showDialog(
				activity,
				"",
				getString(R.string.no_internet_connection_n_please_try_again_later)
			)
		}

		// Without autoSendOtp, the sheet only waits; a code goes out when the user taps resend.
		if (autoSendOtp) sendOtp()
	}

	private fun sendOtp() {
		// Without a public key the request is not sent. The key is fetched first, and sendOtp runs
		// again only when the fetch reports ApiConfig.publicKeyStatus while this view still exists.
		if (ApiConfig.publicKey == null) {
			activity?.let {
				publicKeyViewModel.fetchPublicKey(it)
					.observe(viewLifecycleOwner) { publicKeyStatus ->
						if (publicKeyStatus == ApiConfig.publicKeyStatus) sendOtp()
					}
			}
		} else {
			// Observing with viewLifecycleOwner stops delivery once the view is destroyed. Every
			// call adds a new observer on the returned data.
			verifyOtpViewModel.sendOtp(context, loginId)
				.observe(viewLifecycleOwner) { status ->
					AppLogger.log(tag, status)
					if (status != null) {
						if (AppUtils.isJson(status)) {
							val response =
								GsonBuilder().create().fromJson(status, DataResponse::class.java)
							// Only L101 and L102 restart the countdown, and only while attached.
							// Any other code in a JSON reply is ignored without a message.
							if (response.statusCode == "L101" && isAdded) {
								startResendTimer()
							}
							if (response.statusCode == "L102" && isAdded) {
								startResendTimer()
							}
						} else if (status == "E105") {
							// E105 issues the whole request again, including the public-key check.
							sendOtp()
						} else if (status == "SessionExpired") {
							// On an expired session the sheet closes first. A registration flow
							// then shows the expired notice, and any other flow goes back to login
							// with the same id and type.
							dismiss()
							if (fromRegistration) {
								AppUtils.showSessionExpired(activity)
							} else {
								AppUtils.navigateToLogin(activity, loginId, loginType)
							}
						} else {
							// Any other plain status is shown through ErrorMessages as a dialog.
							AppUtils.showDialog(
								activity,
								"",
								ErrorMessages.getMessage(context, status)
							)
						}
					}
				}
		}
	}

	/**
	 * Steps: check the network, reject empty input, make sure a public key is held, then send the
	 * typed code and act on the reply. All further work is driven by the observed status.
	 */
	private fun verifyOtp() {
		if (AppUtils.isNetworkAvailable(getContext())) {
			if (otpInput?.text.toString().isEmpty()) {
				AppUtils.showDialog(activity, "", resources.getString(R.string.please_enter_valid_otp1))
			} else {
				// A missing key is fetched first, and verifyOtp runs again only when the fetch
				// reports ApiConfig.publicKeyStatus.
				if (ApiConfig.publicKey == null) {
					activity?.let {
						publicKeyViewModel.fetchPublicKey(it)
							.observe(viewLifecycleOwner) { publicKeyStatus ->
								if (publicKeyStatus == ApiConfig.publicKeyStatus) verifyOtp()
							}
					}
				} else {
					verifyOtpViewModel.verifyOtp(context, loginId, otpInput?.text.toString())
						.observe(viewLifecycleOwner) { status ->
							AppLogger.log(tag, status)
							if (status != null) {
								if (AppUtils.isJson(status)) {
									val response =
										GsonBuilder().create().fromJson(status, DataResponse::class.java)
									// Only S101 counts as success. Other codes in a JSON reply do
									// nothing.
									if (response.statusCode == "S101") {
										dismiss()
										// A user whose isIsMpinSet is true goes straight to PIN
										// entry. Otherwise, including when user is null, a
										// password still has to be set.
										if (user?.isIsMpinSet == true) {

											// The login id is stored under "tID" for TerminalId
											// and under "mobile" for every other type.
											if (loginType == "TerminalId") {
												appPreferences?.save(getContext(), "tID", loginId)
											} else {
												appPreferences?.save(
													getContext(),
													"mobile",
													loginId
												)
											}
											appPreferences?.save(
												getContext(),
												"LOGIN_TYPE",
												loginType
											)
											appPreferences?.save(
												getContext(),
												"IS_LOGGED_IN",
												"true"
											)
											// The session id is copied from ApiConfig as it stands
											// after verification.
											appPreferences?.save(
												getContext(),
												"sessionId",
												ApiConfig.sessionId
											)
											appPreferences?.save(
												getContext(),
												"IS_FINGERPRINT_ENABLED",
												user?.isIsTouchIdSet.toString()
											)
											appPreferences?.save(
												getContext(),
												"IS_FACE_ENABLED",
												user?.isIsFaceIdSet.toString()
											)
											val intent =
												Intent(getContext(), EnterPinActivity::class.java)
											// NEW_TASK with CLEAR_TASK starts EnterPinActivity in
											// a fresh task, so back cannot return to this flow.
											intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
											intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK)
											intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
											startActivity(intent)
											// activity!! throws if the fragment has already been
											// detached when the reply arrives.
											activity!!.finish()
										} else {
											// The same login values are passed on; autoSendOtp is
											// not.
											val setPasswordBottomSheetFragment =
												SetPasswordBottomSheet(
													loginId,
													loginType,
													user,
													fromRegistration
												)
											// The activity's fragment manager is used because this
											// sheet has just been dismissed.
											setPasswordBottomSheetFragment.show(
												activity!!.supportFragmentManager,
												tag
											)
										}
									}
								} else if (status == "E105") {
									verifyOtp()
								} else if (status == "SessionExpired") {
									dismiss()
									if (fromRegistration) {
										AppUtils.showSessionExpired(activity)
									} else {
										AppUtils.navigateToLogin(
											activity,
											loginId,
											loginType
										)
									}
								} else {
									// L103 and L104 share one counter. With attempts at 0, the
									// first and second failures show a message and the third
									// closes the sheet without one.
									if (status == "L103") {
										otpAttempts += 1
										if (otpAttempts < 3) {
											AppUtils.showDialog(
												activity,
												"",
												ErrorMessages.getMessage(context, status)
											)
										} else {
											dismiss()
										}
									} else if (status == "L104") {
										otpAttempts += 1
										if (otpAttempts < 3) {
											AppUtils.showDialog(
												activity,
												"",
												ErrorMessages.getMessage(context, status)
											)
										} else {
											dismiss()
										}
									} else {
										AppUtils.showDialog(
											activity,
											"",
											ErrorMessages.getMessage(context, status)
										)
									}
								}
							}
						}
				}
			}
		} else {
			AppUtils.showToast(getContext(), "No Internet connection")
		}
	}

	/**
	 * Does nothing unless AppConfig.analyticsEnabled. LOGIN_TYPE is read from stored preferences,
	 * not from this sheet's loginType.
	 */
	private fun logAnalyticsEvent(event: String) {
		if (AppConfig.analyticsEnabled) {
			val firebaseAnalytics = FirebaseAnalytics.getInstance(requireActivity())
			val preferences = AppPreferences()
			var loginType = preferences.load(activity, "LOGIN_TYPE")
			var sensitiveInfo = preferences.load(
				activity,
				"sensitiveInfo"
			)
			// A missing or empty setting becomes "yes", so by default the login id is sent.
			if (TextUtils.isEmpty(sensitiveInfo)) sensitiveInfo = "yes"

			val bundle = Bundle()
			// The user id, like login_id, is sent only when sensitiveInfo is "yes".
			if (!TextUtils.isEmpty(sensitiveInfo) && sensitiveInfo.equals("yes", ignoreCase = true)) {
				firebaseAnalytics.setUserId(loginId)
				bundle.putString("login_id", loginId)
				bundle.putString("merchant_name", "")
			}
			// Login type and screen name are sent whatever sensitiveInfo holds.
			bundle.putString("login_type", loginType)
			bundle.putString("screen", "VerifyOTPBottomSheet")
			firebaseAnalytics.logEvent(event, bundle)
			AppLogger.log("FIREBASE_ANALYTICS", event)
		}
	}



	override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
		val bottomSheetDialog = super.onCreateDialog(savedInstanceState)
		val bottomSheetWindow = bottomSheetDialog.window
		// ADJUST_RESIZE shrinks the window for the keyboard so the code field stays visible.
		bottomSheetWindow?.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE)
		bottomSheetDialog.setOnShowListener {
			// Open the sheet fully once it is shown
			val bottomSheet = bottomSheetDialog.findViewById<View>(
				com.google.android.material.R.id.design_bottom_sheet
			)
			if (bottomSheet != null) {
				BottomSheetBehavior.from(bottomSheet).state = BottomSheetBehavior.STATE_EXPANDED
			}
		}
		return bottomSheetDialog
	}

	override fun getTheme(): Int {
		return R.style.CustomBottomSheetDialogTheme
	}

	/**
	 * The resend views stay disabled until onFinish, so resend cannot be tapped during the
	 * countdown.
	 */
	private fun startResendTimer() {
		if (timerLabel != null) timerLabel?.isEnabled = false
		view?.findViewById<LinearLayout>(R.id.resendLayout)?.isEnabled = false
		if (resendText != null) resendText?.isEnabled = false
		// Lasts 30 s with 1 s ticks; each tick shows whole seconds rounded down, e.g. 29500 ms
		// shows 29. A restart replaces the running timer.
		resendTimer?.cancel()
		resendTimer = object : CountDownTimer((30 * 1000).toLong(), 1000) {
			override fun onTick(millisUntilFinished: Long) {
				// Ticks can arrive after the fragment leaves; resources needs it attached, so
				// updates are skipped then.
				if (isAdded) {
					val sec = millisUntilFinished / 1000
					timerLabel?.text = resources.getString(R.string.resend_otp_in) + " " + sec
					if ("HDFC" == "HDFC") {
						resendText?.text = resources.getString(R.string.resend_otp_in) + " " + sec
					}
				}
			}

			// Puts back the resend label and enables the resend views once the 30 s are over.
			override fun onFinish() {
				if (isAdded) {
					timerLabel?.text = resources.getString(R.string.resend_otp)
					timerLabel?.isEnabled = true
					view?.findViewById<LinearLayout>(R.id.resendLayout)?.isEnabled = true
					resendText?.isEnabled = true
					if ("HDFC" == "HDFC") {
						resendText?.text = resources.getString(R.string.resend_otp)
						resendText?.isEnabled = true
						view?.findViewById<LinearLayout>(R.id.resendLayout)?.isEnabled = true
						resendText?.isEnabled = true
					}
				}
			}
		}
		resendTimer!!.start()
	}

	/**
	 * requireActivity and requireView throw if called when the fragment is not attached or has no
	 * view.
	 */
	fun hideKeyboard() {
		val inputMethod =
			requireActivity().getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
		inputMethod.hideSoftInputFromWindow(requireView().windowToken, 0)
	}

	/**
	 * A non-null bundle means recreation: the constructor defaults are then replaced with the
	 * saved values.
	 */
	override fun onCreate(savedInstanceState: Bundle?) {
		super.onCreate(savedInstanceState)
		appPreferences = AppPreferences()
		savedInstanceState?.let {
			loginId = it.getString("loginId")
			loginType = it.getString("loginType")
			user = it.getSerializable("user") as UserPoJo?
			fromRegistration = it.getBoolean("fromRegistration")
			autoSendOtp = it.getBoolean("autoSendOtp")
		}
	}

	/**
	 * Saves the same five keys that onCreate reads back; the keys must match in both places.
	 */
	override fun onSaveInstanceState(outState: Bundle) {
		super.onSaveInstanceState(outState)
		outState.putString("loginId", loginId)
		outState.putString("loginType", loginType)
		outState.putSerializable("user", user)
		outState.putBoolean("fromRegistration", fromRegistration)
		outState.putBoolean("autoSendOtp", autoSendOtp)
	}

	/**
	 * The getters and setOtpAttempts expose internal state without changing behaviour;
	 * setOtpAttempts changes how many more L103 or L104 replies are shown before the sheet closes.
	 */
	fun getPreferences(): AppPreferences? {
		return appPreferences
	}

	fun getLoginType(): String? {
		return loginType
	}

	fun getLoginId(): String? {
		return loginId
	}

	fun getUser(): UserPoJo? {
		return user
	}

	fun getFromRegistration(): Boolean {
		return fromRegistration
	}

	fun getTimerLabel(): TextView? {
		return timerLabel
	}

	fun getResendText(): TextView? {
		return resendText
	}

	fun getOtpAttempts(): Int {
		return otpAttempts
	}

	fun setOtpAttempts(otpAttempts: Int) {
		this.otpAttempts = otpAttempts
	}

	fun getVerifyButton(): Button? {
		return verifyButton
	}

	fun getOtpInput(): PinEntryEditText? {
		return otpInput
	}

	/**
	 * Cancelling here stops callbacks after the view is gone.
	 */
	override fun onDestroyView() {
		super.onDestroyView()
		resendTimer?.cancel()
	}

}
