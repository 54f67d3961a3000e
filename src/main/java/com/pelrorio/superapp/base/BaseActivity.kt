package com.pelrorio.superapp.base

import android.app.Activity
import android.app.Dialog
import android.content.Context
import android.content.Intent
import android.view.View
import android.widget.ProgressBar
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.FileProvider
import com.pelrorio.superapp.R
import com.pelrorio.apicaller.ApiClient
import com.pelrorio.apicaller.config.ApiConfig
import com.pelrorio.superapp.utils.AppUtils
import java.io.File
import java.io.IOException
import java.net.URL

/**
 * What every screen of the app shares: message dialogs, error texts and the app update download.
 */
open class BaseActivity : AppCompatActivity() {

    fun showMessage(activity: Activity, title: String, message: String?) =
        AppUtils.showAlert(activity, title, message)

    fun showMessageDialog(activity: Activity, title: String, message: String) =
        AppUtils.showAlert(activity, title, message)

    fun showErrorDialog(activity: Activity, title: String, message: String) =
        AppUtils.showAlert(activity, title, message)

    /** Closes the download progress, if it is showing. */
    fun hideLoader() {
        progressDialog?.dismiss()
        progressDialog = null
    }

    fun getErrorMessage(code: String): String = ErrorMessages.getMessage(this, code)

    open fun showPermissionDeniedDialog() =
        showMessage(this, getString(R.string.need_permission), getString(R.string.this_app_require_permission))

    open fun getCachedView(resId: Int): View? = findViewById(resId)

    /** The server no longer knows the session: drops it and starts over at the app's first screen. */
    fun onSessionExpired() {
        ApiConfig.sessionId = null
        AppUtils.showToast(this, getString(R.string.session_expired))
        packageManager.getLaunchIntentForPackage(packageName)?.let {
            startActivity(it.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK))
        }
        finish()
    }

    /**
     * Downloads the app update into the cache, showing its progress in progressdownload, then
     * hands it to the package installer.
     */
    fun downloadApk(url: String) {
        val apk = File(cacheDir, "update.apk")
        Thread {
            try {
                val connection = URL(url).openConnection()
                val length = connection.contentLength
                connection.getInputStream().use { input ->
                    apk.outputStream().use { output ->
                        val buffer = ByteArray(8192)
                        var done = 0L
                        var read = input.read(buffer)
                        while (read >= 0) {
                            output.write(buffer, 0, read)
                            done += read
                            if (length > 0) runOnUiThread { progressdownload.progress = (done * 100 / length).toInt() }
                            read = input.read(buffer)
                        }
                    }
                }
                runOnUiThread {
                    hideLoader()
                    startActivity(Intent(Intent.ACTION_VIEW)
                        .setDataAndType(FileProvider.getUriForFile(this, "$packageName.fileprovider", apk),
                            "application/vnd.android.package-archive")
                        .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION))
                }
            } catch (e: IOException) {
                runOnUiThread {
                    hideLoader()
                    showMessage(this, "", getErrorMessage(ApiClient.CONNECTION_ERROR))
                }
            }
        }.start()
    }

    companion object {
        @JvmStatic
        lateinit var progressdownload: ProgressBar

        private var progressDialog: Dialog? = null

        @JvmStatic
        fun isNetworkAvailable(context: Context): Boolean = AppUtils.isNetworkAvailable(context)

        @JvmStatic
        fun getPublicKey(context: Context): String? = ApiConfig.publicKey

        @JvmStatic
        fun showDownloadProgress(activity: Activity) {
            progressdownload = ProgressBar(activity, null, android.R.attr.progressBarStyleHorizontal)
            progressdownload.max = 100
            progressDialog = Dialog(activity).apply {
                setCancelable(false)
                setContentView(progressdownload)
                show()
            }
        }
    }
}
