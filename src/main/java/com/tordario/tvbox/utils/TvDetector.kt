package com.tordario.tvbox.utils

import android.content.Context
import android.os.Build
import android.util.Log

/**
 * Helper class for detecting TV power status
 * Uses multiple detection methods:
 * 1. DPMS status via shell command (when available)
 * 2. HDMI connection status (fallback)
 */
class TvDetector(private val context: Context) {

    private val TAG = "TvDetector"

    /**
     * Check if TV/Monitor is currently on
     * Returns true if TV is on, false if off or standby
     */
    fun isTvOn(): Boolean {
        // An exception anywhere, including in HdmiDetector, is reported as off.
        return try {
            // Try DPMS first
            val dpmsStatus = readDpmsStatus()

            // A readable DPMS value is final, even if HDMI is connected.
            if (dpmsStatus != null) {
                Log.d(TAG, "TV/Monitor Power Status (via DPMS): $dpmsStatus")
                dpmsStatus
            } else {
                // Fallback to HDMI detection
                Log.d(TAG, "Falling back to HDMI detection for TV status")
                val hdmiDetector = HdmiDetector(context)
                val hdmiConnected = hdmiDetector.isHdmiConnected()
                Log.d(TAG, "TV Power Status (via HDMI detection): $hdmiConnected")
                hdmiConnected  // Only return true when HDMI is connected
            }
        } catch (e: Exception) {
            Log.e(TAG, "Error detecting TV power: ${e.message}", e)
            false // Return false on error for safety
        }
    }

    /**
     * Read DPMS status from sysfs
     * Returns true for "On", false for "Off", null if not available
     */
    private fun readDpmsStatus(): Boolean? {
        val dpmsFile = "/sys/class/drm/card0-HDMI-A-1/dpms"

        return try {
            // If the file is missing, cat writes only to stderr, so readLine is null and the
            // result falls through to null.
            val process = Runtime.getRuntime().exec("cat $dpmsFile")
            val status = process.inputStream.bufferedReader().readLine()?.trim()
            process.destroy()

            Log.d(TAG, "DPMS status: '$status'")

            // The match is exact and case-sensitive. Any other output, including null, means
            // unknown rather than off.
            when (status) {
                "On" -> true
                "Off" -> false
                else -> {
                    Log.w(TAG, "Unknown DPMS status: $status")
                    null
                }
            }
        } catch (e: Exception) {
            Log.w(TAG, "Could not read DPMS status from sysfs: ${e.message}")
            null
        }
    }

    /**
     * Fallback method that uses HDMI connection status only
     */
    fun isTvOnFallback(context: Context): Boolean {
        return try {
            val hdmiDetector = HdmiDetector(context)
            val hdmiConnected = hdmiDetector.isHdmiConnected()
            Log.d(TAG, "Fallback TV detection: HDMI connected = $hdmiConnected")
            hdmiConnected
        } catch (e: Exception) {
            Log.e(TAG, "Error in fallback TV detection: ${e.message}", e)
            false
        }
    }

    /**
     * Get TV/DPMS information for debugging
     */
    fun getDetectionInfo(): String {
        // readDpmsStatus handles its own errors, but HdmiDetector is called without a try here, so
        // its exceptions reach the caller.
        val dpmsStatus = readDpmsStatus()
        val hdmiDetector = HdmiDetector(context)
        val hdmiStatus = hdmiDetector.isHdmiConnected()

        return buildString {
            appendLine("Android Version: ${Build.VERSION.SDK_INT}")
            appendLine("TV Detection Method: DPMS Status + HDMI Fallback")
            appendLine("Primary: Reading /sys/class/drm/card0-HDMI-A-1/dpms")
            appendLine("Fallback: HDMI connection status")
            appendLine("")
            appendLine("Current Status:")
            appendLine("  DPMS: ${dpmsStatus ?: "Not available"}")
            appendLine("  HDMI: ${if (hdmiStatus) "Connected" else "Disconnected"}")
        }
    }
}
