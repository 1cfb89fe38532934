/*
 * Serves as the launch entry point. When onboarding is incomplete it hands off to
 * OnboardingActivity; otherwise it starts background monitoring, logs a one-off HDMI and TV check,
 * and finishes. onCreate must build PreferencesManager first, since both the onboarding gate and
 * the device-info log read it, and the detectors must exist before the check thread uses them. The
 * activity finishes without waiting for that thread. The check's result reaches the screen only
 * through statusTextView, and only createUi assigns it.
 */
package com.tordario.tvbox

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.util.Log
import android.widget.TextView
import androidx.work.OneTimeWorkRequest
import androidx.work.WorkManager
import com.tordario.tvbox.utils.HdmiDetector
import com.tordario.tvbox.utils.PreferencesManager
import com.tordario.tvbox.utils.TvDetector

/**
 * Main activity for TordaRio TV Box Monitor
 * This activity starts the background monitoring service and finishes without showing a UI
 */
class MainActivity : Activity() {
    
    private val TAG = "TordaRio-TVBox"
    
    /**
     * These lateinit fields are assigned only after the onboarding gate passes, so reading them on
     * the early-return path would throw UninitializedPropertyAccessException.
     */
    private lateinit var hdmiDetector: HdmiDetector
    private lateinit var tvDetector: TvDetector
    private lateinit var prefsManager: PreferencesManager
    /**
     * This stays null unless createUi runs, and while it is null, the safe call in
     * updateStatusDisplay changes nothing.
     */
    private var statusTextView: TextView? = null
    
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        Log.d(TAG, "=== MainActivity.onCreate() ===")
        
        // Initialize preferences manager
        prefsManager = PreferencesManager(this)
        
        // Check if onboarding is complete
        if (!prefsManager.isOnboardingComplete()) {
            Log.d(TAG, "Onboarding not complete - redirecting to OnboardingActivity")
            startActivity(Intent(this, OnboardingActivity::class.java))
            finish()
            // The return is needed so the detectors are never built and monitoring never starts
            // before onboarding completes.
            return
        }
        
        // Initialize detectors
        hdmiDetector = HdmiDetector(this)
        tvDetector = TvDetector(this)
        
        // No status screen is shown; createUi() is not called
        Log.d(TAG, "TVBox Monitor Starting")
        Log.d(TAG, prefsManager.getDeviceInfo())
        
        // Start background monitoring service
        Log.d(TAG, "Starting monitoring service...")
        startMonitoringService()
        
        // Do an immediate check (for debugging/logging)
        Log.d(TAG, "Performing immediate check...")
        performImmediateCheck()
        
        // Finish immediately - no UI needed
        Log.d(TAG, "Activity finishing - monitoring service running in background")
        finish()
    }
    
    private fun createUi() {
        val textView = TextView(this).apply {
            textSize = 16f
            setPadding(32, 32, 32, 32)
            text = buildString {
                appendLine("TordaRio - TV Box Monitor")
                // Uses the times operator below, so this yields a line of 40 '=' characters.
                appendLine("=" * 40)
                appendLine()
                appendLine(prefsManager.getDeviceInfo())
                appendLine()
                appendLine("=" * 40)
                appendLine()
                appendLine("Monitoring Status:")
                appendLine("• Checking every 10 seconds")
                appendLine("• Sending data to TordaRio backend")
                appendLine()
                appendLine("Current Status:")
                appendLine("• Online: Checking...")
                appendLine("• HDMI: Checking...")
                appendLine("• TV Power: Checking...")
                appendLine()
                appendLine("=" * 40)
                appendLine()
                appendLine("This app runs in the background.")
                appendLine("Check the notification for live status.")
            }
        }
        
        statusTextView = textView
        setContentView(textView)
    }
    
    /**
     * Builds a repeated string, so "ab" * 3 gives "ababab" via String.repeat; a negative n makes
     * repeat throw IllegalArgumentException.
     */
    private operator fun String.times(n: Int) = this.repeat(n)
    
    private fun startMonitoringService() {
        Log.d(TAG, "=== startMonitoringService() ===")
        try {
            MonitorService.start(this)
            // Each launch enqueues another one-time MonitorWorker request, because the request is
            // not unique. If MonitorService.start throws, this line is skipped as well.
            WorkManager.getInstance(this).enqueue(OneTimeWorkRequest.from(MonitorWorker::class.java))
            Log.d(TAG, "✓ Started foreground monitoring service (checks every 10 seconds)")
        } catch (e: Exception) {
            Log.e(TAG, "✗ ERROR starting monitoring service")
            Log.e(TAG, "  - Type: ${e.javaClass.simpleName}")
            Log.e(TAG, "  - Message: ${e.message}")
            Log.e(TAG, "  - Stack trace:", e)
        }
    }
    
    private fun performImmediateCheck() {
        // Detection runs on a plain thread so onCreate is not blocked. The thread is not tied to
        // the activity's lifecycle and keeps running after finish().
        Thread {
            try {
                Log.d(TAG, "=== Performing Immediate Status Check ===")
                
                // Check HDMI
                val hdmiConnected = hdmiDetector.isHdmiConnected()
                val tvOn = tvDetector.isTvOn()
                
                Log.d(TAG, "Immediate Check Results:")
                Log.d(TAG, "  HDMI Connected: $hdmiConnected")
                Log.d(TAG, "  TV On: $tvOn")
                Log.d(TAG, "")
                Log.d(TAG, hdmiDetector.getDisplayInfo())
                Log.d(TAG, "")
                Log.d(TAG, tvDetector.getDetectionInfo())
                
                // Update UI on main thread
                runOnUiThread {
                    updateStatusDisplay(hdmiConnected, tvOn)
                }
            } catch (e: Exception) {
                Log.e(TAG, "Error in immediate check: ${e.message}", e)
            }
        }.start()
    }
    
    private fun updateStatusDisplay(hdmiConnected: Boolean, tvOn: Boolean) {
        // Rebuilds the whole text each call and maps each boolean to a label; for example,
        // hdmiConnected=false and tvOn=true give "HDMI: ✗ Disconnected" and "TV Power: ✓ On".
        statusTextView?.text = buildString {
            appendLine("TordaRio - TV Box Monitor")
            appendLine("=" * 40)
            appendLine()
            appendLine(prefsManager.getDeviceInfo())
            appendLine()
            appendLine("=" * 40)
            appendLine()
            appendLine("Monitoring Status:")
            appendLine("• Checking every 10 seconds")
            appendLine("• Sending data to TordaRio backend")
            appendLine()
            appendLine("Current Status:")
            appendLine("• Online: ✓ Connected")
            appendLine("• HDMI: ${if (hdmiConnected) "✓ Connected" else "✗ Disconnected"}")
            appendLine("• TV Power: ${if (tvOn) "✓ On" else "✗ Off"}")
            appendLine()
            appendLine("=" * 40)
            appendLine()
            appendLine("This app runs in the background.")
            appendLine("Check the notification for live status.")
        }
    }
}
