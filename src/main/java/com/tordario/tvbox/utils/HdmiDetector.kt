/*
 * Decides whether an HDMI output is attached, first by running a shell `cat` on a DRM connector
 * status file, then by inspecting the displays that DisplayManager reports. Both isHdmiConnected
 * and getDisplayInfo call readHdmiStatusFromSysfs, which returns three outcomes: true or false for
 * a recognised status, or null when the file cannot be read or holds anything else. Only null
 * sends isHdmiConnected on to the DisplayManager check. getDisplayInfo turns both sources into a
 * text report, with getDisplayState giving names to display states. Nothing is kept between calls
 * except the Context.
 */
package com.tordario.tvbox.utils

import android.content.Context
import android.hardware.display.DisplayManager
import android.util.Log
import android.view.Display

class HdmiDetector(private val context: Context) {
    private val TAG = "HdmiDetector"

    fun isHdmiConnected(): Boolean {
        // Any exception from either source ends here as false, so a failure reads the same as
        // "disconnected".
        return try {
            // Method 1: Read HDMI status from sysfs
            val sysfsStatus = readHdmiStatusFromSysfs()
            if (sysfsStatus != null) {
                Log.d(TAG, "HDMI Connected (via sysfs): $sysfsStatus")
                // A sysfs answer, including false, returns straight out of the function, and
                // DisplayManager is never consulted.
                return sysfsStatus
            }

            // Method 2: Fallback to DisplayManager
            Log.d(TAG, "Falling back to DisplayManager API")
            val displayManager = context.getSystemService(Context.DISPLAY_SERVICE) as DisplayManager
            val displays = displayManager.displays
            Log.d(TAG, "Found ${displays.size} displays")

            // Check for external displays (not the built-in display which is ID 0)
            val hasExternalDisplay = displays.any { display ->
                val isExternal = display.displayId != Display.DEFAULT_DISPLAY
                Log.d(TAG, "Display ${display.displayId}: name=${display.name}, state=${display.state}, isExternal=$isExternal")
                // A display state of 2 (Display.STATE_ON) means the display is on
                isExternal && display.state == Display.STATE_ON
            }

            // More than one display is also treated as an external display being connected
            val hasMultipleDisplays = displays.size > 1

            // Example: with display 0 on and display 1 off, hasExternalDisplay is false but
            // hasMultipleDisplays is true, so the result is true.
            val result = hasExternalDisplay || hasMultipleDisplays
            Log.d(TAG, "HDMI Connected (via DisplayManager): $result (hasExternalDisplay=$hasExternalDisplay, hasMultipleDisplays=$hasMultipleDisplays)")
            result
        } catch (e: Exception) {
            Log.e(TAG, "Error detecting HDMI: ${e.message}", e)
            false
        }
    }

    private fun readHdmiStatusFromSysfs(): Boolean? {
        // Try to read HDMI status from sysfs
        val hdmiStatusFile = "/sys/class/drm/card0-HDMI-A-1/status"

        return try {
            // The single command string is split on whitespace, which works because the path has
            // no spaces; stderr is never read.
            val process = Runtime.getRuntime().exec("cat $hdmiStatusFile")
            // Only the first line is used, and readLine returns null if the process prints
            // nothing, for example when the file is absent.
            val status = process.inputStream.bufferedReader().readLine()?.trim()
            process.destroy()

            Log.d(TAG, "HDMI sysfs status: '$status'")

            // The match is exact after trimming, so any other spelling or casing gives null and
            // the caller falls back.
            when (status) {
                "connected" -> true
                "disconnected" -> false
                else -> {
                    // File might not exist or returned unexpected value
                    Log.w(TAG, "Unknown HDMI status: $status")
                    null
                }
            }
        } catch (e: Exception) {
            Log.w(TAG, "Could not read HDMI status from sysfs: ${e.message}")
            null
        }
    }

    fun getDisplayInfo(): String {
        return try {
            buildString {
                append("=== HDMI Status (sysfs) ===\n")
                val sysfsStatus = readHdmiStatusFromSysfs()
                // Maps the three outcomes of the sysfs read to text; null covers both an
                // unreadable file and an unrecognised value.
                val statusStr = when (sysfsStatus) {
                    true -> "connected"
                    false -> "disconnected"
                    null -> "not available"
                }
                append("  /sys/class/drm/card0-HDMI-A-1/status: $statusStr\n")
                append("\n")

                append("=== Display Manager Info ===\n")
                val displayManager = context.getSystemService(Context.DISPLAY_SERVICE) as DisplayManager
                val displays = displayManager.displays
                append("Total displays: ${displays.size}\n")
                // The index is the position in the array and can differ from displayId.
                displays.forEachIndexed { index, display ->
                    append("Display $index:\n")
                    append("  ID: ${display.displayId}\n")
                    append("  Name: ${display.name}\n")
                    append("  State: ${getDisplayState(display.state)}\n")
                    append("  Size: ${display.width}x${display.height}\n")
                }
            }
        } catch (e: Exception) {
            "Error: ${e.message}"
        }
    }

    /**
     * Values with no branch here are printed with their raw number so the report still shows them.
     */
    private fun getDisplayState(state: Int): String {
        return when (state) {
            Display.STATE_OFF -> "OFF"
            Display.STATE_ON -> "ON"
            Display.STATE_DOZE -> "DOZE"
            Display.STATE_DOZE_SUSPEND -> "DOZE_SUSPEND"
            Display.STATE_VR -> "VR"
            Display.STATE_ON_SUSPEND -> "ON_SUSPEND"
            else -> "UNKNOWN($state)"
        }
    }
}
