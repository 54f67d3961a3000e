/*
 * Stateless show listener shared by every dialog it is set on, so one object can serve all of
 * them.
 */
package com.pelrorio.superapp.bottomsheet.transaction

import android.content.DialogInterface
import android.os.Handler
import android.os.Looper

internal object ExpandSheetOnShowListener : DialogInterface.OnShowListener {
    override fun onShow(di: DialogInterface?) {
        val handler = Handler(Looper.getMainLooper())
        // Zero delay still queues the runnable, so it runs after the current show work on the main
        // thread finishes.
        handler.postDelayed(ExpandSheetRunnable(di), 0)
    }
}
