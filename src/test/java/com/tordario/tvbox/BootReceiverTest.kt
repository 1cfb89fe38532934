/*
 * Checks which broadcasts start MonitorService: both boot actions go through the app's receivers,
 * while a screen-on intent is handed straight to BootReceiver and must start nothing.
 */
package com.tordario.tvbox

import android.content.Intent
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(AppTestRunner::class)
class BootReceiverTest {

    private val app = RuntimeEnvironment.getApplication()

    @Test
    fun bootActionsStartMonitorServiceAndOtherActionsDoNot() {
        for (action in listOf(Intent.ACTION_BOOT_COMPLETED, "android.intent.action.QUICKBOOT_POWERON")) {
            app.sendBroadcast(Intent(action))
            // The broadcast is delivered on the main looper, so the test idles it until a service
            // start is queued; nextStartedService then consumes that start, leaving the queue
            // empty for the next action.
            waitUntil("the boot broadcast") { shadowOf(app).peekNextStartedService() != null }
            assertEquals(MonitorService::class.java.name, shadowOf(app).nextStartedService.component?.className)
        }

        BootReceiver().onReceive(app, Intent(Intent.ACTION_SCREEN_ON))
        assertNull(shadowOf(app).nextStartedService)
    }
}
