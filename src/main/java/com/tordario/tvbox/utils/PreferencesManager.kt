package com.tordario.tvbox.utils

import android.content.Context
import android.content.SharedPreferences
import android.os.Build
import android.os.Environment
import android.util.Log
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.UUID

/**
 * Manages app preferences and settings
 */
class PreferencesManager(context: Context) {

    /**
     * The config file lives in shared Downloads storage, so it keeps its value when the
     * preferences are cleared and takes priority over them in getMacAddress.
     */
    companion object {
        private const val TAG = "PreferencesManager"
        private const val PREFS_NAME = "TordaRioPrefs"
        private const val CONFIG_FILE_NAME = "monitor_hub_config.txt"

        private const val KEY_DEVICE_ID = "device_id"
        private const val KEY_DEVICE_NAME = "device_name"
        private const val KEY_DEVICE_LOCATION = "device_location"
        private const val KEY_LAST_SYNC = "last_sync"
        private const val KEY_ONBOARDING_COMPLETE = "onboarding_complete"
        private const val KEY_MAC_ADDRESS = "mac_address"
        private const val KEY_TERMINAL_ID = "terminal_id"
    }

    private val preferences: SharedPreferences =
        context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)

    private val appContext: Context = context.applicationContext

    /**
     * Get or generate device ID
     */
    fun getDeviceId(): String {
        // Try to get MAC address first
        val macAddress = getMacAddress()
        // getMacAddress returns a value that is always set, either read from storage or newly
        // generated and stored, so the branches below only run if that changes.
        if (macAddress != null) {
            return macAddress
        }

        // Fallback to generated ID if MAC not set
        val existingId = preferences.getString(KEY_DEVICE_ID, null)
        if (existingId != null) {
            return existingId
        }

        // Last resort: generate a device ID
        Log.w(TAG, "No MAC address set - using fallback device ID")
        return generateDeviceId()
    }

    /**
     * Get MAC address of the device
     * First tries to read from config file, then from SharedPreferences,
     * otherwise generates and stores a new one
     */
    fun getMacAddress(): String {
        // Try to read from config file first (highest priority)
        val fileMAC = readMacFromFile()
        // A file value that fails validation is ignored rather than deleted, so the stored
        // preference is used next. A valid value is returned as written, so a dash-separated or
        // upper-case address is not reformatted.
        if (fileMAC != null && isValidMacAddress(fileMAC)) {
            Log.d(TAG, "Using MAC from config file: $fileMAC")
            // Also save to SharedPreferences for consistency
            preferences.edit().putString(KEY_MAC_ADDRESS, fileMAC).apply()
            return fileMAC
        }

        // Try to get from SharedPreferences
        val savedMac = preferences.getString(KEY_MAC_ADDRESS, null)
        if (savedMac != null) {
            Log.d(TAG, "Using MAC from SharedPreferences: $savedMac")
            // Also write to config file for consistency
            writeMacToFile(savedMac)
            return savedMac
        }

        // Generate a mock MAC address derived from the persistent device UUID
        val generatedMac = generateMockMacAddress()
        Log.d(TAG, "Generated new MAC address: $generatedMac")

        // Auto-save to both SharedPreferences and config file
        writeMacToFile(generatedMac)
        // The generated value also becomes KEY_DEVICE_ID, the same as in setMacAddress.
        preferences.edit()
            .putString(KEY_MAC_ADDRESS, generatedMac)
            .putString(KEY_DEVICE_ID, generatedMac)
            .apply()

        Log.d(TAG, "MAC address saved to file and SharedPreferences: $generatedMac")
        return generatedMac
    }

    /**
     * Generate a mock MAC address from device UUID
     */
    private fun generateMockMacAddress(): String {
        // Get or create a persistent UUID for this device
        val deviceUuid = getOrCreateDeviceUuid()

        // Derive six bytes from the UUID's hash code
        val hash = deviceUuid.hashCode().toLong()
        val bytes = ByteArray(6)
        for (i in 0 until 6) {
            // For example, hash 0x12345678 gives the bytes 78 56 34 12 00 00.
            bytes[i] = ((hash shr (i * 8)) and 0xFFL).toByte()
        }

        // Ensure it's a locally administered, unicast address (bit 0 = 0 for unicast, bit 1 = 1 for local)
        bytes[0] = (bytes[0].toInt() or 0x02).toByte() // Set local bit
        bytes[0] = (bytes[0].toInt() and 0xFE).toByte() // Clear multicast bit

        // Formatting a negative Byte with %x adds 2^8, so each part is exactly two hex digits.
        return bytes.joinToString(":") { "%02x".format(it) }
    }

    /**
     * Get the config file location
     */
    private fun getConfigFile(): File {
        val downloadDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS)
        val tordaRioDir = File(downloadDir, "TordaRio")
        if (!tordaRioDir.exists()) {
            // This is checked on every read and write, so a removed directory is recreated.
            tordaRioDir.mkdirs()
            Log.d(TAG, "Created TordaRio directory: ${tordaRioDir.absolutePath}")
        }
        return File(tordaRioDir, CONFIG_FILE_NAME)
    }

    /**
     * Read MAC address from config file
     */
    private fun readMacFromFile(): String? {
        try {
            val file = getConfigFile()
            if (!file.exists()) {
                Log.d(TAG, "Config file does not exist: ${file.absolutePath}")
                return null
            }

            val content = file.readText().trim()
            if (content.isEmpty()) {
                Log.w(TAG, "Config file is empty")
                return null
            }

            // Parse content (format: MAC=xx:xx:xx:xx:xx:xx)
            val lines = content.split("\n")
            for (line in lines) {
                if (line.startsWith("MAC=")) {
                    val mac = line.substring(4).trim()
                    Log.d(TAG, "Read MAC from file: $mac (${file.absolutePath})")
                    return mac
                }
            }

            Log.w(TAG, "No MAC entry found in config file")
        } catch (e: Exception) {
            // Any I/O or permission failure yields null, so the caller falls back to the
            // preferences.
            Log.e(TAG, "Error reading MAC from file: ${e.message}", e)
        }
        return null
    }

    /**
     * Write MAC address to config file
     */
    private fun writeMacToFile(macAddress: String) {
        try {
            val file = getConfigFile()
            val content = "MAC=$macAddress\n"

            // The whole file is overwritten, and any other lines in it are lost.
            file.writeText(content)
            Log.d(TAG, "Wrote MAC to file: ${file.absolutePath}")
            Log.d(TAG, "File content: $content")

            // Make file readable by others
            file.setReadable(true, false)
        } catch (e: Exception) {
            Log.e(TAG, "Error writing MAC to file: ${e.message}", e)
        }
    }

    /**
     * Get or create a persistent device UUID
     */
    private fun getOrCreateDeviceUuid(): String {
        val key = "device_uuid"

        // Try to get existing UUID
        val existingUuid = preferences.getString(key, null)
        if (existingUuid != null) {
            return existingUuid
        }

        // Generate new UUID
        val newUuid = UUID.randomUUID().toString()
        // apply() writes asynchronously. The in-memory value is visible at once, so later calls
        // reuse this UUID.
        preferences.edit().putString(key, newUuid).apply()
        return newUuid
    }

    /**
     * Set MAC address manually (for configuration purposes)
     * Saves to both SharedPreferences and config file
     */
    fun setMacAddress(macAddress: String) {
        // Input is stored without validation. For example, "AA-BB-CC-DD-EE-FF" becomes
        // "aa:bb:cc:dd:ee:ff", and anything that is not 12 hex digits is kept trimmed as given.
        val formattedMac = formatMacAddress(macAddress.trim())

        // Save to config file
        writeMacToFile(formattedMac)

        // Also save to SharedPreferences for consistency
        preferences.edit()
            .putString(KEY_MAC_ADDRESS, formattedMac)
            .putString(KEY_DEVICE_ID, formattedMac)
            .apply()

        Log.d(TAG, "MAC address saved to file and SharedPreferences: $formattedMac")
    }

    /**
     * Format MAC address to standard format (xx:xx:xx:xx:xx:xx)
     */
    private fun formatMacAddress(mac: String): String {
        val cleanMac = mac.replace(":", "").replace("-", "").lowercase()
        return if (cleanMac.matches(Regex("^[0-9a-f]{12}$"))) {
            // Convert to standard format: xx:xx:xx:xx:xx:xx
            cleanMac.chunked(2).joinToString(":")
        } else {
            mac.trim()
        }
    }

    /**
     * Check if onboarding has been completed
     */
    fun isOnboardingComplete(): Boolean {
        return preferences.getBoolean(KEY_ONBOARDING_COMPLETE, false)
    }

    /**
     * Mark onboarding as complete
     */
    fun setOnboardingComplete(complete: Boolean) {
        preferences.edit()
            .putBoolean(KEY_ONBOARDING_COMPLETE, complete)
            .apply()
        Log.d(TAG, "Onboarding complete set to: $complete")
    }

    /**
     * Validate MAC address format
     */
    fun isValidMacAddress(macAddress: String): Boolean {
        // Colons, dashes and case are ignored, so mixed separators such as "aa-bb:cc..." also
        // pass.
        val cleanMac = macAddress.trim().replace(":", "").replace("-", "").lowercase()
        return cleanMac.matches(Regex("^[0-9a-f]{12}$"))
    }

    /**
     * Generate a unique device ID
     */
    private fun generateDeviceId(): String {
        val manufacturer = Build.MANUFACTURER
        val model = Build.MODEL
        // This is not persisted here, so each call yields a new random suffix.
        val uuid = UUID.randomUUID().toString().substring(0, 8)
        return "${manufacturer}-${model}-${uuid}".replace(" ", "-").lowercase()
    }

    /**
     * Save device ID manually (for configuration purposes)
     */
    fun setDeviceId(deviceId: String) {
        preferences.edit()
            .putString(KEY_DEVICE_ID, deviceId)
            .apply()
    }

    /**
     * Get device name
     */
    fun getDeviceName(): String {
        // trim() drops the separator if either build field is empty.
        return preferences.getString(KEY_DEVICE_NAME, null) ?:
               "${Build.MANUFACTURER} ${Build.MODEL}".trim()
    }

    /**
     * Set device name
     */
    fun setDeviceName(name: String) {
        preferences.edit()
            .putString(KEY_DEVICE_NAME, name)
            .apply()
    }

    /**
     * Get device location
     */
    fun getDeviceLocation(): String {
        // The elvis operator is still needed because getString is declared nullable.
        return preferences.getString(KEY_DEVICE_LOCATION, "Unknown Location") ?: "Unknown Location"
    }

    /**
     * Set device location
     */
    fun setDeviceLocation(location: String) {
        preferences.edit()
            .putString(KEY_DEVICE_LOCATION, location)
            .apply()
    }

    /**
     * Get last sync time
     */
    fun getLastSyncTime(): Long {
        // 0 means never synced, and getDeviceInfo relies on this.
        return preferences.getLong(KEY_LAST_SYNC, 0)
    }

    /**
     * Update last sync time
     */
    fun updateLastSyncTime() {
        preferences.edit()
            .putLong(KEY_LAST_SYNC, System.currentTimeMillis())
            .apply()
    }

    /**
     * Get terminal ID
     * Returns null if not set
     */
    fun getTerminalId(): String? {
        return preferences.getString(KEY_TERMINAL_ID, null)
    }

    /**
     * Set terminal ID
     */
    fun setTerminalId(terminalId: String) {
        preferences.edit()
            .putString(KEY_TERMINAL_ID, terminalId)
            .apply()
        Log.d(TAG, "Terminal ID saved: $terminalId")
    }

    /**
     * Get all device information as formatted string (for display/debugging)
     */
    fun getDeviceInfo(): String {
        return buildString {
            // getDeviceId can write to the file and the preferences, so building this string is
            // not read-only.
            appendLine("Device ID (MAC): ${getDeviceId()}")
            appendLine("Terminal ID: ${getTerminalId() ?: "Not set"}")
            appendLine("Device Name: ${getDeviceName()}")
            appendLine("Location: ${getDeviceLocation()}")
            appendLine("Model: ${Build.MANUFACTURER} ${Build.MODEL}")
            appendLine("Android Version: ${Build.VERSION.RELEASE} (API ${Build.VERSION.SDK_INT})")
            appendLine("Last Sync: ${if (getLastSyncTime() > 0) SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault()).format(Date(getLastSyncTime())) else "Never"}")
        }
    }
}
