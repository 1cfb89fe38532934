/*
 * Drives MainActivity's two launch paths: before onboarding it hands off to OnboardingActivity,
 * and after onboarding it starts MonitorService and a MonitorWorker run that reports to the
 * backend, posts a status notification on success and stays enqueued for retry on a server error.
 */
package com.tordario.tvbox

import androidx.work.WorkInfo
import androidx.work.WorkManager
import com.tordario.tvbox.utils.PreferencesManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(AppTestRunner::class)
class MainActivityTest {

    private val app = RuntimeEnvironment.getApplication()

    /**
     * Setting the answer before each test also drains requests left by earlier tests, so
     * takeRequest below sees this test's report first.
     */
    @Before
    fun setUp() = TestBackend.answer(200, """{"success":true,"message":"stored"}""")

    private fun statusNotifications() = shownNotifications().filter { it.startsWith("TordaRio Status: ") }

    /**
     * WorkManager tags each request with its worker class name; single() fails the test unless
     * exactly one such request exists.
     */
    private fun monitorWork() =
        WorkManager.getInstance(app).getWorkInfosByTag(MonitorWorker::class.java.name).get().single()

    @Test
    fun firstRunHandsOffToOnboarding() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()

        assertEquals(OnboardingActivity::class.java.name, shadowOf(app).nextStartedActivity.component?.className)
        assertTrue(activity.isFinishing)
        assertEquals(null, shadowOf(app).nextStartedService)
    }

    @Test
    fun laterLaunchStartsServiceAndRunsMonitorWorker() {
        val prefs = PreferencesManager(app).apply { setOnboardingComplete(true) }

        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()

        assertEquals(MonitorService::class.java.name, shadowOf(app).nextStartedService.component?.className)
        assertTrue(activity.isFinishing)
        waitUntil("the status notification") { statusNotifications().isNotEmpty() }
        assertEquals("TordaRio Status: HDMI: ✗ Disconnected | TV: ✗ Off", statusNotifications().single())
        assertTrue(prefs.getLastSyncTime() > 0)
        assertEquals("/api/v1/devices/ingest", TestBackend.server.takeRequest().path)
        waitUntil("the work to succeed") { monitorWork().state == WorkInfo.State.SUCCEEDED }
    }

    @Test
    fun refusedReportLeavesMonitorWorkerForRetry() {
        TestBackend.answer(503, """{"error":"down"}""")
        val prefs = PreferencesManager(app).apply { setOnboardingComplete(true) }

        Robolectric.buildActivity(MainActivity::class.java).setup()

        // A 503 answer makes the worker retry: it goes back to ENQUEUED after one attempt, and
        // neither the sync time nor a status notification is written.
        waitUntil("a retry") { monitorWork().let { it.state == WorkInfo.State.ENQUEUED && it.runAttemptCount == 1 } }
        assertEquals(0L, prefs.getLastSyncTime())
        assertTrue(statusNotifications().isEmpty())
    }
}
