package com.tordario.tvbox

import android.app.Notification
import android.app.NotificationManager
import android.content.Context
import com.tordario.tvbox.utils.NotificationHelper
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(AppTestRunner::class)
class NotificationHelperTest {

    @Test
    fun postsStatusAndErrorNotificationsSeparately() {
        val app = RuntimeEnvironment.getApplication()
        val helper = NotificationHelper(app)

        helper.showStatusNotification(hdmiConnected = true, tvOn = false)
        helper.showStatusNotification(hdmiConnected = true, tvOn = true)
        helper.showErrorNotification("Backend unreachable")

        val posted = shadowOf(app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager)
            .allNotifications.map {
                "${it.extras.getString(Notification.EXTRA_TITLE)}: ${it.extras.getCharSequence(Notification.EXTRA_TEXT)}"
            }
        assertEquals(listOf("TordaRio Error: Backend unreachable", "TordaRio Status: HDMI: ✓ Connected | TV: ✓ On"), posted.sorted())
    }
}
