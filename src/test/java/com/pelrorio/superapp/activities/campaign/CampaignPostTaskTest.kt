/*
 * Checks that both campaign post tasks, when fired by a java.util.Timer, hand their runnable to
 * the given Handler, so it runs on the main looper's thread and not on the timer's thread.
 */
package com.pelrorio.superapp.activities.campaign

import android.os.Handler
import android.os.Looper
import com.pelrorio.superapp.idleUntil
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.util.Timer
import java.util.TimerTask

@RunWith(RobolectricTestRunner::class)
class CampaignPostTaskTest {

    @Test
    fun timerTasksRunTheirRunnableOnTheHandlersLooper() {
        // Each entry builds one task type from a handler and a runnable, so one loop body checks
        // both types.
        val tasks = listOf<(Handler, Runnable) -> TimerTask>(
            { h, r -> CampaignStatusPostTask(h, r) },
            { h, r -> CampaignStoresPostTask(h, r) }
        )
        for (task in tasks) {
            var ranOn: Thread? = null
            var timerThread: Thread? = null
            val timer = Timer()
            // A Timer runs its tasks one at a time on a single thread, so this first task records
            // that thread before the task under test fires.
            timer.schedule(object : TimerTask() { override fun run() { timerThread = Thread.currentThread() } }, 0)
            timer.schedule(task(Handler(Looper.getMainLooper())) { ranOn = Thread.currentThread() }, 0)
            // Under Robolectric a runnable posted to the main looper runs only when that looper is
            // processed, which this wait allows.
            idleUntil { ranOn != null }
            timer.cancel()
            assertEquals(Looper.getMainLooper().thread, ranOn)
            // Fails if the runnable ran inline on the timer thread instead of being posted.
            assertNotEquals(timerThread, ranOn)
        }
    }
}
