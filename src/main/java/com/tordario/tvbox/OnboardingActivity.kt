/*
 * Decides on first launch whether to show a Terminal ID form or go straight to MainActivity, based
 * on a stored onboarding flag. While the form is shown, the text watcher and the isRegistering
 * flag work together so the Continue button is enabled only when the ID is not blank and no
 * request is in flight. A click posts the trimmed ID and the stored MAC address as JSON from an IO
 * coroutine. It then switches to the main thread to either save the ID, set the flag and move on,
 * or show the error and re-enable the button.
 */
package com.tordario.tvbox

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.util.Log
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import android.widget.Toast
import com.tordario.tvbox.utils.PreferencesManager
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject

/**
 * Onboarding Activity - First-Run Setup
 * ======================================
 * This activity runs once on first launch to register the TV Box
 * to a TordaRio agency using a Terminal ID.
 *
 * Flow:
 * 1. Read the stored MAC address
 * 2. Terminal ID is entered here
 * 3. TV Box registers with server: POST /api/v1/devices/register
 * 4. On success: Store credentials + continue to MainActivity
 * 5. On failure: Show error + allow retry
 */
class OnboardingActivity : Activity() {

    private val TAG = "OnboardingActivity"

    private lateinit var prefsManager: PreferencesManager
    private lateinit var terminalIdInput: EditText
    private lateinit var errorText: TextView
    private lateinit var successText: TextView
    private lateinit var continueButton: Button
    /**
     * True while a registration request is in flight, so editing the input can't enable the button.
     */
    private var isRegistering = false
    /**
     * Timeouts are 10 s to connect, 10 s to write and 30 s to read; a call that exceeds one throws
     * and ends up in the network-error branch.
     */
    private val httpClient = OkHttpClient.Builder()
        .connectTimeout(10, TimeUnit.SECONDS)
        .writeTimeout(10, TimeUnit.SECONDS)
        .readTimeout(30, TimeUnit.SECONDS)
        .build()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        Log.d(TAG, "=== OnboardingActivity.onCreate() ===")

        // Created before the check because both the redirect decision and the MAC address used
        // below come from it.
        prefsManager = PreferencesManager(this)

        // Check if onboarding already complete
        if (prefsManager.isOnboardingComplete()) {
            Log.d(TAG, "Onboarding already complete - redirecting to MainActivity")
            // Once the flag is set, later launches skip the layout entirely, and finish() keeps
            // Back from returning to this screen.
            startActivity(Intent(this, MainActivity::class.java))
            finish()
            return
        }

        setContentView(R.layout.activity_onboarding)

        // Get UI elements
        terminalIdInput = findViewById(R.id.terminalIdInput)
        errorText = findViewById(R.id.errorText)
        successText = findViewById(R.id.successText)
        continueButton = findViewById(R.id.continueButton)

        // Read MAC address
        val macAddress = prefsManager.getMacAddress()
        // The MAC is read once and captured by the click listener, so every retry sends the same
        // value.
        Log.d(TAG, "Using MAC address: $macAddress")

        // Setup Terminal ID input
        terminalIdInput.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
            // Runs after every edit; because of the trim, input made only of spaces leaves the
            // button disabled.
            override fun afterTextChanged(s: Editable?) {
                // Enable button only if Terminal ID is not empty and no registration is in flight
                continueButton.isEnabled = !isRegistering && s?.toString()?.trim()?.isNotEmpty() == true
            }
        })

        // Setup Continue button
        continueButton.setOnClickListener {
            val terminalId = terminalIdInput.text.toString().trim()

            // Checked again on click because the watcher only runs after an edit, so the button's
            // state before any typing comes from the layout.
            if (terminalId.isEmpty()) {
                showError("Please enter a Terminal ID")
                return@setOnClickListener
            }

            // Register device
            registerDeviceAndContinue(terminalId, macAddress)
        }
    }

    /**
     * Show error message.
     */
    private fun showError(message: String) {
        errorText.text = message
        errorText.visibility = View.VISIBLE
        successText.visibility = View.GONE
        Toast.makeText(this, message, Toast.LENGTH_SHORT).show()
    }

    /**
     * Register device with server, then continue to MainActivity.
     */
    private fun registerDeviceAndContinue(terminalId: String, macAddress: String) {
        // Disabling the button and setting isRegistering together stop both clicks and edits from
        // starting a second request; every failure path restores both.
        continueButton.isEnabled = false
        isRegistering = true
        successText.text = "Registering device..."
        successText.visibility = View.VISIBLE
        errorText.visibility = View.GONE

        CoroutineScope(Dispatchers.IO).launch {
            try {
                // API URL (production)
                val apiUrl = System.getProperty("tordario.register.url", "https://monitortv.example")
                val registerUrl = "$apiUrl/api/v1/devices/register"

                // Build registration request
                val requestJson = JSONObject().apply {
                    put("terminal_id", terminalId)
                    put("mac_address", macAddress)
                    // The device name is the MAC with a fixed prefix, so a MAC of "AA:BB" gives
                    // "TVBox-AA:BB".
                    put("name", "TVBox-${macAddress}")
                }

                val requestBody = requestJson.toString().toRequestBody("application/json".toMediaType())
                val request = Request.Builder()
                    .url(registerUrl)
                    .post(requestBody)
                    .build()

                Log.d(TAG, "Registering device: terminal=$terminalId, mac=$macAddress")

                // Execute registration
                val response = httpClient.newCall(request).execute()
                // A missing body becomes "", which the error branch cannot parse, so it falls back
                // to the default message.
                val responseBody = response.body?.string() ?: ""

                // View updates and starting the next activity must happen on the main thread.
                withContext(Dispatchers.Main) {
                    if (response.isSuccessful) {
                        // Registration successful!
                        val responseJson = JSONObject(responseBody)
                        // "Unknown" is used only when "agency" is absent or is not a JSON object.
                        val agencyName = responseJson.optJSONObject("agency")?.optString("name") ?: "Unknown"

                        Log.d(TAG, "Registration successful! Agency: $agencyName")

                        // Store credentials and mark onboarding complete
                        prefsManager.setTerminalId(terminalId)
                        // The Terminal ID is saved before the flag, so whenever the flag reads
                        // true the ID has already been stored.
                        prefsManager.setOnboardingComplete(true)

                        successText.text = "Registered to agency: $agencyName"
                        Toast.makeText(
                            this@OnboardingActivity,
                            "Device registered successfully!",
                            Toast.LENGTH_SHORT
                        ).show()

                        // Continue to MainActivity
                        startActivity(Intent(this@OnboardingActivity, MainActivity::class.java))
                        finish()

                    } else {
                        // Registration failed
                        val errorJson = try {
                            JSONObject(responseBody)
                        } catch (e: Exception) {
                            null
                        }

                        // The server's "error" field is used when the body parsed as JSON;
                        // otherwise the fixed fallback text is shown.
                        val errorMessage = errorJson?.optString("error") ?: "Registration failed"
                        Log.e(TAG, "Registration failed: $errorMessage (HTTP ${response.code})")

                        showError(errorMessage)
                        // The button is re-enabled without rechecking the input, since the text
                        // was non-blank when it was submitted.
                        continueButton.isEnabled = true
                        isRegistering = false
                    }
                }
            } catch (e: Exception) {
                // Catches network failures and anything thrown inside the main-thread block above,
                // and restores the same retry state as the HTTP-error branch.
                Log.e(TAG, "Error during registration: ${e.message}", e)
                withContext(Dispatchers.Main) {
                    showError("Network error. Please check your connection and try again.")
                    continueButton.isEnabled = true
                    isRegistering = false
                }
            }
        }
    }
}
