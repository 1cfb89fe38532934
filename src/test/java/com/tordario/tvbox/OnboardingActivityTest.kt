/*
 * Exercises the Terminal ID screen against TestBackend: a registered ID is stored, marks
 * onboarding complete and hands off to MainActivity; a backend error or unreachable server shows a
 * message and re-enables Continue; a blank ID is refused.
 */
package com.tordario.tvbox

import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import com.tordario.tvbox.utils.PreferencesManager
import okhttp3.mockwebserver.MockWebServer
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(AppTestRunner::class)
class OnboardingActivityTest {

    private val app = RuntimeEnvironment.getApplication()
    /**
     * JUnit builds a new instance for each test, so every test gets a freshly set-up activity and
     * views.
     */
    private val activity = Robolectric.buildActivity(OnboardingActivity::class.java).setup().get()
    private val input = activity.findViewById<EditText>(R.id.terminalIdInput)
    private val continueButton = activity.findViewById<Button>(R.id.continueButton)
    private val errorText = activity.findViewById<TextView>(R.id.errorText)
    private val successText = activity.findViewById<TextView>(R.id.successText)

    private fun submit(terminalId: String) {
        input.setText(terminalId)
        continueButton.performClick()
    }

    @Test
    fun registeredTerminalIsStoredAndContinuesToMain() {
        TestBackend.answer(200, """{"agency":{"name":"Harbour Agency"}}""")
        // Continue stays disabled while the field is empty and turns on once text is entered.
        assertFalse(continueButton.isEnabled)
        input.setText("T-100")
        assertTrue(continueButton.isEnabled)

        continueButton.performClick()

        // The result comes back through the main looper, so the test idles it until the activity
        // finishes.
        waitUntil("the registration") { activity.isFinishing }
        assertEquals("Registered to agency: Harbour Agency", successText.text.toString())
        val prefs = PreferencesManager(app)
        assertEquals("T-100", prefs.getTerminalId())
        assertTrue(prefs.isOnboardingComplete())
        assertEquals(MainActivity::class.java.name, shadowOf(app).nextStartedActivity.component?.className)
        val request = TestBackend.server.takeRequest()
        assertEquals("/api/v1/devices/register", request.path)
        val body = JSONObject(request.body.readUtf8())
        val mac = prefs.getMacAddress()
        // The registration body carries the ID, the stored MAC and a name built as "TVBox-" plus
        // that MAC, e.g. TVBox-aa:bb:cc:dd:ee:ff.
        assertEquals(listOf("T-100", mac, "TVBox-$mac"), listOf("terminal_id", "mac_address", "name").map(body::getString))
    }

    @Test
    fun backendErrorIsShownAndContinueReenabled() {
        TestBackend.answer(404, """{"error":"Unknown terminal ID"}""")

        submit("T-999")

        waitUntil("the error") { errorText.visibility == View.VISIBLE }
        // The backend's error field is shown as it came.
        assertEquals("Unknown terminal ID", errorText.text.toString())
        assertTrue(continueButton.isEnabled)
        assertFalse(PreferencesManager(app).isOnboardingComplete())
    }

    @Test
    fun unreachableBackendShowsNetworkError() {
        // Starting then shutting down a server yields a URL with nothing listening, so the request
        // cannot connect.
        val closed = MockWebServer().apply { start(); shutdown() }
        val registerUrl = System.getProperty("tordario.register.url")
        // The swap only takes effect because the register URL is read when Continue is pressed;
        // finally restores it so later tests in the sandbox reach TestBackend again.
        System.setProperty("tordario.register.url", closed.url("/").toString().trimEnd('/'))
        try {
            submit("T-100")
            waitUntil("the network error") { errorText.visibility == View.VISIBLE }
        } finally {
            System.setProperty("tordario.register.url", registerUrl)
        }
        assertEquals("Network error. Please check your connection and try again.", errorText.text.toString())
        assertTrue(continueButton.isEnabled)
    }

    @Test
    fun blankTerminalIdIsRefused() {
        // Whitespace-only input counts as blank: the error shows and Continue ends disabled.
        submit("   ")

        assertFalse(continueButton.isEnabled)
        assertEquals("Please enter a Terminal ID", errorText.text.toString())
        assertEquals(View.VISIBLE, errorText.visibility)
    }
}
