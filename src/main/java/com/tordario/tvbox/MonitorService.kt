/*
 * Runs a started Android service that keeps a foreground notification up, and every CHECK_INTERVAL
 * reads HDMI and TV state from HdmiDetector and TvDetector, posts them as a StatusRequest to the
 * backend, and rewrites the notification. onCreate builds the helpers and the channel and calls
 * startForeground; each onStartCommand relaunches the one monitoring coroutine, and onDestroy
 * cancels it. A check runs performCheck on the IO dispatcher, which calls sendStatusToBackend and
 * then updates the notification on Main. The mutable isOnline field is shared: performCheck writes
 * it, and createNotification reads it for the Online mark.
 */
package com.tordario.tvbox

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.IBinder
import android.util.Log

import androidx.core.app.NotificationCompat

import com.tordario.tvbox.api.ApiClient
import com.tordario.tvbox.models.StatusRequest
import com.tordario.tvbox.utils.HdmiDetector
import com.tordario.tvbox.utils.PreferencesManager
import com.tordario.tvbox.utils.TvDetector

import java.net.ConnectException
import java.net.SocketTimeoutException
import java.net.UnknownHostException
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone

import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class MonitorService : Service() {

    /**
     * Assigned only in onCreate; if that setup throws, later use fails inside performCheck's try,
     * and that check is logged and counts as offline.
     */
    private lateinit var prefsManager: PreferencesManager
    private lateinit var hdmiDetector: HdmiDetector
    private lateinit var tvDetector: TvDetector

    // Default dispatcher with a SupervisorJob
    private val serviceScope = CoroutineScope(Dispatchers.Default + SupervisorJob())
    /**
     * Holds the running loop so that a later start request or onDestroy can cancel it.
     */
    private var monitoringJob: Job? = null

    private val NOTIFICATION_ID = 1000 // foreground notification id
    private val CHANNEL_ID = "monitor_service_channel"

    /**
     * Used for the regular wait and again as the extra pause after a loop error.
     */
    private val CHECK_INTERVAL = 10000L // 10 seconds

    private var lastHdmiStatus = false
    private var lastTvStatus = false
    /**
     * Starts true, so the "Starting..." notification built in onCreate shows Online ✓ before any
     * request has been sent.
     */
    private var isOnline = true

    override fun onCreate() {
        super.onCreate()
        Log.d(TAG, "=== MonitorService.onCreate() ===")
        Log.d(TAG, "Service instance created")

        try {
            prefsManager = PreferencesManager(this)
            hdmiDetector = HdmiDetector(this)
            tvDetector = TvDetector(this)

            Log.d(TAG, "Device ID: ${prefsManager.getDeviceId()}")
            Log.d(TAG, "Device Name: ${prefsManager.getDeviceName()}")
            Log.d(TAG, "Device Location: ${prefsManager.getDeviceLocation()}")

            // On Android O and later, the channel must exist before startForeground posts a
            // notification on CHANNEL_ID.
            createNotificationChannel()

            // Start the foreground service right away in onCreate
            val initialNotification = createNotification("Starting...", false, false)
            startForeground(NOTIFICATION_ID, initialNotification)
            Log.d(TAG, "Foreground service started with notification")
        } catch (e: Exception) {
            Log.e(TAG, "Error in onCreate: ${e.message}", e)
        }
    }

    /**
     * Runs on every start request, including the restart that START_STICKY allows, when the intent
     * may be null; each call replaces the running loop rather than adding one.
     */
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        Log.d(TAG, "=== MonitorService.onStartCommand() ===")
        Log.d(TAG, "Flags: $flags, StartId: $startId")
        Log.d(TAG, "Intent: ${intent?.action}")

        try {
            // Start the actual monitoring work
            // startForeground() was already called in onCreate()
            startMonitoring()
            Log.d(TAG, "Monitoring loop started")
        } catch (e: Exception) {
            Log.e(TAG, "Error starting monitoring: ${e.message}", e)
        }

        // START_STICKY means Android will restart service if killed
        return Service.START_STICKY
    }

    /**
     * Cancelling first means that repeated start commands leave a single loop running.
     * Cancellation is cooperative, so the old coroutine stops at its next suspension point.
     */
    private fun startMonitoring() {
        Log.d(TAG, "=== Starting monitoring loop ===")
        Log.d(TAG, "Check interval: ${CHECK_INTERVAL}ms (${CHECK_INTERVAL / 1000}s)")

        // Cancel any existing job to prevent duplicates
        monitoringJob?.cancel()

        monitoringJob = serviceScope.launch {
            Log.d(TAG, "Monitoring coroutine started")

            // Perform initial check immediately
            Log.d(TAG, "Performing initial check...")
            // The first check runs at once, with no leading delay; performCheck handles its own
            // errors, so only cancellation escapes from it.
            performCheck()

            while (isActive) {
                try {
                    Log.d(TAG, "Waiting ${CHECK_INTERVAL / 1000} seconds before next check...")
                    delay(CHECK_INTERVAL)
                    performCheck()
                } catch (e: CancellationException) {
                    throw e
                } catch (e: Exception) {
                    Log.e(TAG, "\u2717 ERROR in monitoring loop")
                    Log.e(TAG, "  - Type: ${e.javaClass.simpleName}")
                    Log.e(TAG, "  - Message: ${e.message}")
                    Log.e(TAG, "  - Stack trace:", e)

                    // Continue monitoring even if one check fails
                    delay(CHECK_INTERVAL)
                }
            }

            Log.w(TAG, "Monitoring loop ended (coroutine no longer active)")
        }
    }

    /**
     * Runs one detect, send, notify cycle. Its only results are side effects: isOnline, the last
     * sync time and the notification.
     */
    private suspend fun performCheck() {
        // Move all heavy work to IO dispatcher
        withContext(Dispatchers.IO) {
            try {
                Log.d(TAG, "=== Performing Status Check ===")
                Log.d(TAG, "Check started at: ${System.currentTimeMillis()}")

                // 1. Check HDMI status
                Log.d(TAG, "Checking HDMI status...")
                val hdmiConnected = hdmiDetector.isHdmiConnected()
                Log.d(TAG, "HDMI Status: $hdmiConnected")

                // 2. Check TV status
                Log.d(TAG, "Checking TV status...")
                val tvOn = tvDetector.isTvOn()
                Log.d(TAG, "TV Status: $tvOn")

                // 3. Log service status
                Log.d(TAG, "Status Summary: HDMI=$hdmiConnected, TV=$tvOn, Online=$isOnline")

                // 4. Send to backend
                Log.d(TAG, "Attempting to send status to backend...")
                // A request that reaches the backend comes from a device that is online, so it
                // always says online=true, whatever the previous attempt gave.
                val sendSuccess = sendStatusToBackend(hdmiConnected, tvOn, true)
                if (sendSuccess) {
                    Log.d(TAG, "\u2713 Status sent successfully")
                    prefsManager.updateLastSyncTime()
                    isOnline = true
                    Log.d(TAG, "Last sync time updated")
                } else {
                    Log.w(TAG, "\u2717 Failed to send status to backend")
                    // On the next pass, isOnline returns to true only if a send succeeds.
                    isOnline = false
                }

                // 5. Update notification (run on main thread)
                withContext(Dispatchers.Main) {
                    val notification = createNotification(
                        if (isOnline) "Monitoring Active" else "Backend Unreachable",
                        hdmiConnected,
                        tvOn
                    )
                    val notificationManager = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
                    notificationManager.notify(NOTIFICATION_ID, notification)
                    Log.d(TAG, "Notification updated")
                }

                // Update last known status
                lastHdmiStatus = hdmiConnected
                lastTvStatus = tvOn

                Log.d(TAG, "=== Status Check Completed ===")

            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                Log.e(TAG, "\u2717 ERROR in performCheck")
                Log.e(TAG, "  - Type: ${e.javaClass.simpleName}")
                Log.e(TAG, "  - Message: ${e.message}")
                Log.e(TAG, "  - Stack trace:", e)
                // Any failure in this check, including a detector throwing, marks the service
                // offline, and the notification is left unchanged. Cancellation is no failure.
                isOnline = false
            }
        }
    }

    /**
     * Returns true only when the HTTP response is successful (Retrofit's isSuccessful, codes
     * 200–299). Network failures, non-2xx codes and other exceptions all give false, and
     * cancellation is rethrown.
     */
    private suspend fun sendStatusToBackend(
        hdmiConnected: Boolean,
        tvOn: Boolean,
        online: Boolean
    ): Boolean {
        return try {
            Log.d(TAG, "=== Preparing to send status to backend ===")

            val deviceId = prefsManager.getDeviceId()
            // The MAC address and terminal ID may be null; they are passed into the request as
            // they are, and only the log substitutes "Not set".
            val macAddress = prefsManager.getMacAddress()
            val terminalId = prefsManager.getTerminalId()
            val deviceName = prefsManager.getDeviceName()
            val deviceLocation = prefsManager.getDeviceLocation()

            Log.d(TAG, "Device Info:")
            Log.d(TAG, "  - Device ID: $deviceId")
            Log.d(TAG, "  - MAC Address: ${macAddress ?: "Not set"}")
            Log.d(TAG, "  - Terminal ID: ${terminalId ?: "Not set"}")
            Log.d(TAG, "  - Device Name: $deviceName")
            Log.d(TAG, "  - Device Location: $deviceLocation")

            // A new formatter is built on each call because SimpleDateFormat is not thread-safe.
            // It gives UTC time to the second with a literal Z and no milliseconds.
            val timestamp = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US).apply {
                timeZone = TimeZone.getTimeZone("UTC")
            }.format(Date())

            val request = StatusRequest(
                deviceId = deviceId,
                macAddress = macAddress,
                terminalId = terminalId,
                name = deviceName,
                location = deviceLocation,
                online = online,
                hdmiConnected = hdmiConnected,
                tvOn = tvOn,
                timestamp = timestamp
            )

            Log.d(TAG, "Status Request Object:")
            Log.d(TAG, "  - deviceId: ${request.deviceId}")
            Log.d(TAG, "  - name: ${request.name}")
            Log.d(TAG, "  - location: ${request.location}")
            Log.d(TAG, "  - online: ${request.online}")
            Log.d(TAG, "  - hdmiConnected: ${request.hdmiConnected}")
            Log.d(TAG, "  - tvOn: ${request.tvOn}")
            Log.d(TAG, "  - timestamp: ${request.timestamp}")

            Log.d(TAG, "Making API call to backend...")
            // Suspends on the IO context of the caller; only the response code and body are
            // inspected, and no retry is made here.
            val response = ApiClient.tordaRioApi.sendStatus(request)

            Log.d(TAG, "API Response received:")
            Log.d(TAG, "  - Success: ${response.isSuccessful}")
            Log.d(TAG, "  - Code: ${response.code()}")
            Log.d(TAG, "  - Message: ${response.message()}")

            if (response.isSuccessful) {
                Log.d(TAG, "\u2713 SUCCESS: Backend response: ${response.body()?.message}")
                Log.d(TAG, "Response body: ${response.body()}")
                true
            } else {
                // The error body can be read only once; if reading it throws, the generic catch
                // below returns false.
                val errorBody = response.errorBody()?.string()
                Log.e(TAG, "\u2717 FAILED: Backend error")
                Log.e(TAG, "  - HTTP Code: ${response.code()}")
                Log.e(TAG, "  - HTTP Message: ${response.message()}")
                Log.e(TAG, "  - Error Body: $errorBody")
                false
            }
        } catch (e: UnknownHostException) {
            Log.e(TAG, "\u2717 NETWORK ERROR: Cannot resolve host")
            Log.e(TAG, "  - Message: ${e.message}")
            Log.e(TAG, "  - Check if server is reachable")
            false
        } catch (e: ConnectException) {
            Log.e(TAG, "\u2717 CONNECTION ERROR: Cannot connect to server")
            Log.e(TAG, "  - Message: ${e.message}")
            Log.e(TAG, "  - Check if server is running and accessible")
            false
        } catch (e: SocketTimeoutException) {
            Log.e(TAG, "\u2717 TIMEOUT ERROR: Request timed out")
            Log.e(TAG, "  - Message: ${e.message}")
            Log.e(TAG, "  - Server may be slow or unreachable")
            false
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            Log.e(TAG, "\u2717 ERROR: Exception sending to backend")
            Log.e(TAG, "  - Type: ${e.javaClass.simpleName}")
            Log.e(TAG, "  - Message: ${e.message}")
            Log.e(TAG, "  - Stack trace:", e)
            false
        }
    }

    /**
     * The Online mark comes from the isOnline field, not from a parameter, so it shows the last
     * stored result. Two examples: the onCreate call gives "Status: Starting..." with Online ✓,
     * HDMI ✗ and TV ✗, and a healthy check gives "Status: Monitoring Active\nOnline: ✓ | HDMI: ✓ |
     * TV: ✗".
     */
    private fun createNotification(
        status: String,
        hdmiConnected: Boolean,
        tvOn: Boolean
    ): Notification {
        val intent = Intent(this, MainActivity::class.java)
        // A tap opens MainActivity; FLAG_IMMUTABLE satisfies newer Android versions, which require
        // an explicit mutability flag.
        val pendingIntent = PendingIntent.getActivity(
            this,
            0,
            intent,
            PendingIntent.FLAG_IMMUTABLE
        )

        val onlineStatus = if (isOnline) "\u2713" else "\u2717"
        val hdmiStatus = if (hdmiConnected) "\u2713" else "\u2717"
        val tvStatus = if (tvOn) "\u2713" else "\u2717"

        val statusText = buildString {
            append("Status: $status\n")
            append("Online: $onlineStatus | ")
            append("HDMI: $hdmiStatus | ")
            append("TV: $tvStatus")
        }

        // BigTextStyle lets the expanded view show both lines, while the collapsed view shows the
        // content text.
        return NotificationCompat.Builder(this, CHANNEL_ID)
            .setContentTitle("TordaRio Monitoring")
            .setContentText(statusText)
            .setStyle(NotificationCompat.BigTextStyle().bigText(statusText))
            .setSmallIcon(android.R.drawable.ic_dialog_info)
            .setContentIntent(pendingIntent)
            .setOngoing(true)
            .setPriority(NotificationCompat.PRIORITY_LOW)
            .build()
    }

    /**
     * Only Android O and later have channels. Calling this again with the same ID does not
     * duplicate the channel, and IMPORTANCE_LOW matches PRIORITY_LOW on older versions.
     */
    private fun createNotificationChannel() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val channel = NotificationChannel(
                CHANNEL_ID,
                "Monitor Service",
                NotificationManager.IMPORTANCE_LOW
            ).apply {
                description = "Continuous monitoring service"
            }

            val notificationManager = getSystemService(NotificationManager::class.java)
            notificationManager.createNotificationChannel(channel)
        }
    }

    /**
     * Cancelling the scope also cancels every coroutine launched in it, so no check keeps running
     * after the service is gone.
     */
    override fun onDestroy() {
        super.onDestroy()
        Log.w(TAG, "=== MonitorService.onDestroy() ===")
        Log.w(TAG, "Service is being destroyed - stopping monitoring")

        try {
            monitoringJob?.cancel()
            Log.d(TAG, "Monitoring job cancelled")

            serviceScope.cancel()
            Log.d(TAG, "Service scope cancelled")
        } catch (e: Exception) {
            Log.e(TAG, "Error in onDestroy: ${e.message}", e)
        }
    }

    /**
     * Returning null makes this a started-only service that clients cannot bind to.
     */
    override fun onBind(intent: Intent?): IBinder? = null

    companion object {
        private const val TAG = "MonitorService"

        /**
         * On Android O and later, startForegroundService is used; the service must then call
         * startForeground soon after, which onCreate does.
         */
        fun start(context: Context) {
            Log.d(TAG, "=== MonitorService.start() called ===")
            Log.d(TAG, "Context: ${context.javaClass.simpleName}")
            Log.d(TAG, "Android SDK: ${Build.VERSION.SDK_INT}")

            try {
                val intent = Intent(context, MonitorService::class.java)
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    Log.d(TAG, "Starting foreground service (Android O+)")
                    context.startForegroundService(intent)
                } else {
                    Log.d(TAG, "Starting regular service (Pre-Android O)")
                    context.startService(intent)
                }
                Log.d(TAG, "\u2713 Service start requested successfully")
            } catch (e: Exception) {
                Log.e(TAG, "\u2717 ERROR starting service")
                Log.e(TAG, "  - Type: ${e.javaClass.simpleName}")
                Log.e(TAG, "  - Message: ${e.message}")
                Log.e(TAG, "  - Stack trace:", e)
            }
        }

        /**
         * The service accepts no bindings, so stopping it leads straight to onDestroy, which ends
         * the loop.
         */
        fun stop(context: Context) {
            Log.d(TAG, "=== MonitorService.stop() called ===")
            try {
                val intent = Intent(context, MonitorService::class.java)
                context.stopService(intent)
                Log.d(TAG, "\u2713 Service stop requested")
            } catch (e: Exception) {
                Log.e(TAG, "\u2717 ERROR stopping service: ${e.message}", e)
            }
        }
    }
}
