/*
 * Checks how PreferencesManager settles the device MAC between its preferences and a config file
 * in the public Downloads folder, and what its device summary reports.
 */
package com.tordario.tvbox

import android.os.Environment
import com.tordario.tvbox.utils.PreferencesManager
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RuntimeEnvironment

@RunWith(AppTestRunner::class)
class PreferencesManagerTest {

    private val prefs = PreferencesManager(RuntimeEnvironment.getApplication())
    private val configFile = File(
        Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS),
        "TordaRio/monitor_hub_config.txt"
    )

    @Test
    fun validConfigFileMacWinsOverPreferencesAndInvalidOneIsIgnored() {
        prefs.setMacAddress("AA-BB-CC-DD-EE-FF")
        // Uppercase, dash-separated input is stored lowercase with colons, e.g. AA-BB-CC-DD-EE-FF
        // becomes aa:bb:cc:dd:ee:ff, and is mirrored to the file as a MAC= line.
        assertEquals("aa:bb:cc:dd:ee:ff", prefs.getMacAddress())
        assertEquals("MAC=aa:bb:cc:dd:ee:ff\n", configFile.readText())

        // A valid MAC line in the file wins over the stored value even after a comment line, and
        // also becomes the device ID.
        configFile.writeText("# box\nMAC=11:22:33:44:55:66\n")
        assertEquals("11:22:33:44:55:66", prefs.getMacAddress())
        assertEquals("11:22:33:44:55:66", prefs.getDeviceId())

        configFile.writeText("MAC=not-a-mac\n")
        // An invalid file value is ignored and the last valid MAC is still returned.
        assertEquals("11:22:33:44:55:66", prefs.getMacAddress())
    }

    @Test
    fun generatedMacIsLocallyAdministeredUnicastAndKept() {
        val mac = prefs.getMacAddress()

        assertTrue(mac, mac.matches(Regex("([0-9a-f]{2}:){5}[0-9a-f]{2}")))
        val firstByte = mac.substring(0, 2).toInt(16)
        // Masking the first byte with 0x03 must leave 0x02: bit 1 set marks it locally
        // administered and bit 0 clear marks it unicast, so 0x02 or 0x06 pass while 0x03 fails.
        assertEquals(0x02, firstByte and 0x03)
        assertEquals(mac, prefs.getMacAddress())
        assertEquals("MAC=$mac\n", configFile.readText())
    }

    @Test
    fun deviceInfoSummarisesIdentityAndSync() {
        val before = prefs.getDeviceInfo()
        // With nothing set, the summary shows placeholders rather than empty fields.
        assertTrue(before, before.contains("Terminal ID: Not set") && before.contains("Last Sync: Never"))
        assertTrue(before, before.contains("Location: Unknown Location"))

        prefs.setTerminalId("T-100")
        prefs.setDeviceName("Lobby box")
        prefs.updateLastSyncTime()

        val after = prefs.getDeviceInfo()
        assertTrue(after, after.contains("Device ID (MAC): ${prefs.getMacAddress()}"))
        assertTrue(after, after.contains("Terminal ID: T-100") && after.contains("Device Name: Lobby box"))
        // Once a sync time is stored, "Never" must vanish from the summary.
        assertTrue(after, !after.contains("Never"))
    }
}
