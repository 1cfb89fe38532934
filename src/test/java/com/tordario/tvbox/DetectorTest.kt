/*
 * Runs the detectors where no sysfs nodes exist, so each one must fall back or report
 * placeholders, and the HDMI and TV checks follow Robolectric's display list.
 */
package com.tordario.tvbox

import com.tordario.tvbox.utils.AmlogicDetector
import com.tordario.tvbox.utils.HdmiDetector
import com.tordario.tvbox.utils.TvDetector
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowDisplayManager

@RunWith(AppTestRunner::class)
class DetectorTest {

    private val app = RuntimeEnvironment.getApplication()

    @Test
    fun withoutSysfsHdmiAndTvFallBackToDisplayManager() {
        assertFalse(HdmiDetector(app).isHdmiConnected())
        assertFalse(TvDetector(app).isTvOn())

        // Adds a second display beside Robolectric's default one, which is why the info text below
        // expects "Total displays: 2" and both checks turn true.
        ShadowDisplayManager.addDisplay("w1920dp-h1080dp")

        assertTrue(HdmiDetector(app).isHdmiConnected())
        assertTrue(TvDetector(app).isTvOn())
        val info = HdmiDetector(app).getDisplayInfo()
        assertTrue(info, info.contains("status: not available") && info.contains("Total displays: 2"))
        val detection = TvDetector(app).getDetectionInfo()
        assertTrue(detection, detection.contains("DPMS: Not available") && detection.contains("HDMI: Connected"))
    }

    @Test
    fun amlogicReportsFalseWithPlaceholdersWithoutItsNodes() {
        assertFalse(AmlogicDetector.checkHdmiStatus())
        assertFalse(AmlogicDetector.checkTvStatus())
        val debug = AmlogicDetector.getDebugInfo()
        assertFalse(debug.hdmiConnected || debug.tvOn)
        // The placeholder names the missing node path rather than leaving the field empty.
        assertTrue(debug.hpdState, debug.hpdState.startsWith("[File not found: /sys/class/amhdmitx"))
    }
}
