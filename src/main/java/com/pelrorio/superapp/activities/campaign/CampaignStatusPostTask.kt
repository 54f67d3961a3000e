/*
 * Scheduled by a Timer; each run posts the runnable to the handler's thread instead of running it
 * on the timer thread.
 */
package com.pelrorio.superapp.activities.campaign

import android.os.Handler
import java.util.TimerTask

class CampaignStatusPostTask internal constructor(
    private val handler: Handler,
    private val runnable: Runnable
) : TimerTask() {

    override fun run() {
        handler.post(runnable)
    }
}
