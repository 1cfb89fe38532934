/*
 * Posts two status updates and one error and checks the shade: the second status replaces the
 * first, the error stands apart, and sorting keeps the check independent of posting order.
 */
package com.tordario.tvbox

import com.tordario.tvbox.utils.NotificationHelper
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RuntimeEnvironment

@RunWith(AppTestRunner::class)
class NotificationHelperTest {

    @Test
    fun postsStatusAndErrorNotificationsSeparately() {
        val app = RuntimeEnvironment.getApplication()
        val helper = NotificationHelper(app)

        helper.showStatusNotification(hdmiConnected = true, tvOn = false)
        helper.showStatusNotification(hdmiConnected = true, tvOn = true)
        helper.showErrorNotification("Backend unreachable")

        val posted = shownNotifications()
        assertEquals(listOf("TordaRio Error: Backend unreachable", "TordaRio Status: HDMI: ✓ Connected | TV: ✓ On"), posted.sorted())
    }
}
