/*
 * Posts status and error notifications on one low-importance channel. The init block registers the
 * channel when the object is built, before either show method uses CHANNEL_ID. Each status call
 * reuses one notification ID, so a new status replaces the last one shown. Errors use the next ID,
 * so a new error replaces an older error but leaves the status in place. Exceptions are logged and
 * swallowed, and the caller is never told of a failure.
 */
package com.tordario.tvbox.utils

import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import android.os.Build
import android.util.Log
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat

class NotificationHelper(private val context: Context) {

    companion object {
        private const val CHANNEL_ID = "monitor_status"
        private const val CHANNEL_NAME = "Monitor Status"
        private const val NOTIFICATION_ID = 1001
    }

    init {
        createNotificationChannel()
    }

    private fun createNotificationChannel() {
        // Channels exist only from API 26; on older versions the builder ignores the channel ID.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val importance = NotificationManager.IMPORTANCE_LOW
            val channel = NotificationChannel(CHANNEL_ID, CHANNEL_NAME, importance).apply {
                description = "Shows HDMI and TV monitoring status"
            }
            val notificationManager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            notificationManager.createNotificationChannel(channel)
        }
    }

    fun showStatusNotification(hdmiConnected: Boolean, tvOn: Boolean) {
        try {
            val title = "TordaRio Status"
            // Example: hdmiConnected true and tvOn false give "HDMI: ✓ Connected | TV: ✗ Off".
            val message = "HDMI: ${if (hdmiConnected) "✓ Connected" else "✗ Disconnected"} | " +
                    "TV: ${if (tvOn) "✓ On" else "✗ Off"}"

            // setPriority affects only devices below API 26; newer ones take the LOW importance
            // from the channel.
            val notification = NotificationCompat.Builder(context, CHANNEL_ID)
                .setSmallIcon(android.R.drawable.ic_dialog_info)
                .setContentTitle(title)
                .setContentText(message)
                .setPriority(NotificationCompat.PRIORITY_LOW)
                .setAutoCancel(true)
                .build()

            val notificationManager = NotificationManagerCompat.from(context)
            notificationManager.notify(NOTIFICATION_ID, notification)
        } catch (e: Exception) {
            Log.e("NotificationHelper", "Error showing notification: ${e.message}", e)
        }
    }

    fun showErrorNotification(error: String) {
        try {
            val notification = NotificationCompat.Builder(context, CHANNEL_ID)
                .setSmallIcon(android.R.drawable.ic_dialog_alert)
                .setContentTitle("TordaRio Error")
                .setContentText(error)
                .setPriority(NotificationCompat.PRIORITY_DEFAULT)
                .setAutoCancel(true)
                .build()

            val notificationManager = NotificationManagerCompat.from(context)
            // Uses ID 1002, kept apart from the status ID 1001.
            notificationManager.notify(NOTIFICATION_ID + 1, notification)
        } catch (e: Exception) {
            Log.e("NotificationHelper", "Error showing error notification: ${e.message}", e)
        }
    }
}
