/*
 * Reads Amlogic HDMI sysfs files to tell whether a cable is plugged in and whether the TV shows
 * output. checkHdmiStatus and checkTvStatus use readSysFile, which throws on a missing file, and
 * turn any failure into false. getDebugInfo uses readSysFileSafe, which returns bracketed
 * placeholder text instead, so it reports raw values without throwing. isAmlogicDevice and
 * listAvailablePaths only test which files exist.
 */
package com.tordario.tvbox.utils

import android.util.Log
import java.io.File

object AmlogicDetector {

    private const val TAG = "AmlogicDetector"

    private const val HDMI_HPD_STATE = "/sys/class/amhdmitx/amhdmitx0/hpd_state"
    private const val HDMI_DISP_MODE = "/sys/class/amhdmitx/amhdmitx0/disp_mode"
    private const val CEC_PATH = "/sys/class/amhdmitx/amhdmitx0/cec"
    private const val CEC_CONFIG = "/sys/class/amhdmitx/amhdmitx0/cec_config"

    fun checkHdmiStatus(): Boolean {
        return try {
            val hpdState = readSysFile(HDMI_HPD_STATE)
            Log.d(TAG, "HDMI HPD State: $hpdState")
            // readText keeps any trailing newline, so the value is trimmed before comparing; any
            // other value, such as "0", means unplugged.
            hpdState.trim() == "1"
        } catch (e: Exception) {
            Log.e(TAG, "Error reading HDMI status: ${e.message}", e)
            false
        }
    }

    fun checkTvStatus(): Boolean {
        return try {
            // The HDMI check runs first, so an unplugged cable returns false without reading the
            // other files.
            if (!checkHdmiStatus()) {
                Log.d(TAG, "HDMI not connected, TV status: false")
                return false
            }

            // cecStatus is only logged, but a missing CEC file still throws here and makes the
            // whole result false.
            val cecStatus = readSysFile(CEC_PATH)
            Log.d(TAG, "CEC Status: $cecStatus")

            val dispMode = readSysFile(HDMI_DISP_MODE)
            Log.d(TAG, "Display Mode: $dispMode")

            // A set display mode (anything but blank or "null") means the TV is receiving output
            dispMode.isNotBlank() && dispMode.trim() != "null"
        } catch (e: Exception) {
            Log.e(TAG, "Error reading TV status: ${e.message}", e)
            false
        }
    }

    fun getDebugInfo(): DebugInfo {
        val hpdState = readSysFileSafe(HDMI_HPD_STATE)
        val dispMode = readSysFileSafe(HDMI_DISP_MODE)
        val cecStatus = readSysFileSafe(CEC_PATH)
        val cecConfig = readSysFileSafe(CEC_CONFIG)

        // hpdState is already trimmed, and a placeholder from a missing or unreadable file never
        // equals "1", so hdmiConnected is then false.
        val hdmiConnected = hpdState.trim() == "1"
        val tvOn = hdmiConnected && dispMode.isNotEmpty() && dispMode.trim() != "null"

        return DebugInfo(
            hdmiConnected = hdmiConnected,
            tvOn = tvOn,
            hpdState = hpdState,
            dispMode = dispMode,
            cecStatus = cecStatus,
            cecConfig = cecConfig,
            detectionMethod = "Amlogic sysfs"
        )
    }

    private fun readSysFile(path: String): String {
        val file = File(path)
        if (!file.exists()) {
            // Throwing sends missing files into the callers' catch blocks, where they become
            // false.
            throw Exception("File not found: $path")
        }
        return file.readText()
    }

    private fun readSysFileSafe(path: String): String {
        return try {
            val file = File(path)
            if (file.exists()) {
                // Values are trimmed here, unlike in readSysFile, whose callers trim for
                // themselves.
                file.readText().trim()
            } else {
                "[File not found: $path]"
            }
        } catch (e: Exception) {
            "[Error: ${e.message}]"
        }
    }

    fun isAmlogicDevice(): Boolean {
        // True if either the hotplug file or the parent amhdmitx class directory exists.
        return File(HDMI_HPD_STATE).exists() || File("/sys/class/amhdmitx").exists()
    }

    fun listAvailablePaths(): Map<String, Boolean> {
        return mapOf(
            HDMI_HPD_STATE to File(HDMI_HPD_STATE).exists(),
            HDMI_DISP_MODE to File(HDMI_DISP_MODE).exists(),
            CEC_PATH to File(CEC_PATH).exists(),
            CEC_CONFIG to File(CEC_CONFIG).exists(),
            "/sys/class/amhdmitx/amhdmitx0" to File("/sys/class/amhdmitx/amhdmitx0").exists()
        )
    }

    /**
     * timestamp defaults to epoch milliseconds at construction, which is when getDebugInfo builds
     * the snapshot.
     */
    data class DebugInfo(
        val hdmiConnected: Boolean,
        val tvOn: Boolean,
        val hpdState: String,
        val dispMode: String,
        val cecStatus: String,
        val cecConfig: String,
        val detectionMethod: String,
        val timestamp: Long = System.currentTimeMillis()
    )
}
