/*
 * Starts MonitorService directly and checks what one monitoring pass sends and shows: the JSON
 * report to the backend, the notification's status line and the stored sync time, and that
 * stopping the service ends the reports.
 */
package com.tordario.tvbox

import com.tordario.tvbox.utils.PreferencesManager
import java.text.SimpleDateFormat
import java.util.Locale
import java.util.TimeZone
import java.util.concurrent.TimeUnit
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(AppTestRunner::class)
class MonitorServiceTest {

    private val app = RuntimeEnvironment.getApplication()
    private val prefs = PreferencesManager(app)

    /**
     * The notification text starts with the status line and a newline, so this matches only that
     * first line after the title.
     */
    private fun serviceNotificationShows(status: String) =
        shownNotifications().any { it.startsWith("TordaRio Monitoring: Status: $status\n") }

    @Test
    fun checkReportsStatusUntilStopped() {
        TestBackend.answer(200, """{"success":true,"message":"stored"}""")
        prefs.setTerminalId("T-100")
        val service = Robolectric.buildService(MonitorService::class.java).create().startCommand(0, 1)

        // Waits up to 15 seconds for the first report; the !! fails the test if none arrives.
        val report = JSONObject(TestBackend.server.takeRequest(15, TimeUnit.SECONDS)!!.body.readUtf8())

        // The MAC doubles as device_id, and HDMI and TV are expected off in the sandbox.
        val mac = prefs.getMacAddress()
        assertEquals(
            listOf(mac, mac, "T-100", prefs.getDeviceName(), "Unknown Location", "tvbox"),
            listOf("device_id", "mac_address", "terminal_id", "name", "location", "type").map(report::getString)
        )
        assertEquals(listOf(true, false, false), listOf("online", "hdmi_connected", "tv_on").map(report::getBoolean))
        // Parses the timestamp as UTC with a literal Z and accepts up to one minute of drift from
        // now.
        val sent = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US)
            .apply { timeZone = TimeZone.getTimeZone("UTC") }.parse(report.getString("timestamp"))!!.time
        assertTrue(Math.abs(System.currentTimeMillis() - sent) < 60_000)
        waitUntil("the notification update") { serviceNotificationShows("Monitoring Active") }
        assertTrue(prefs.getLastSyncTime() > 0)

        MonitorService.stop(service.get())
        assertEquals(MonitorService::class.java.name, shadowOf(app).nextStoppedService.component?.className)
        service.destroy()
        // Eleven quiet seconds after destroy show that no further report is sent once the service
        // is gone.
        assertNull(TestBackend.server.takeRequest(11, TimeUnit.SECONDS))
    }

    @Test
    fun failedSendShowsBackendUnreachable() {
        // A 500 with an empty body must leave the sync time at 0 and switch the notification to
        // Backend Unreachable.
        TestBackend.answer(500, "")
        val service = Robolectric.buildService(MonitorService::class.java).create().startCommand(0, 1)

        waitUntil("the notification update") { serviceNotificationShows("Backend Unreachable") }
        assertEquals(0L, prefs.getLastSyncTime())
        service.destroy()
    }
}
