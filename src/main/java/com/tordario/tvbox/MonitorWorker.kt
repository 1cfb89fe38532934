/*
 * Runs one WorkManager monitoring pass: it reads HDMI and TV power state through the detectors,
 * then posts both, along with the stored device identity fields and a UTC timestamp, to the
 * backend. Only after the backend accepts the report does it record the sync time and refresh the
 * status notification. Each detector failure is absorbed inside its own check. The job therefore
 * asks WorkManager to retry when the send reports failure or when an exception still reaches
 * doWork.
 */
package com.tordario.tvbox

import android.content.Context
import android.util.Log
import androidx.work.CoroutineWorker
import androidx.work.WorkerParameters
import com.tordario.tvbox.api.ApiClient
import com.tordario.tvbox.models.StatusRequest
import com.tordario.tvbox.utils.HdmiDetector
import com.tordario.tvbox.utils.NotificationHelper
import com.tordario.tvbox.utils.PreferencesManager
import com.tordario.tvbox.utils.TvDetector
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class MonitorWorker(context: Context, params: WorkerParameters) : CoroutineWorker(context, params) {
    
    private val TAG = "MonitorWorker"
    private val prefsManager = PreferencesManager(context)
    private val hdmiDetector = HdmiDetector(context)
    private val tvDetector = TvDetector(context)
    private val notificationHelper = NotificationHelper(context)
    
    /**
     * The whole cycle runs on the IO dispatcher so the detector, preference and network calls stay
     * off the worker's default dispatcher.
     */
    override suspend fun doWork(): Result = withContext(Dispatchers.IO) {
        try {
            Log.d(TAG, "=== Starting Monitoring Cycle ===")
            
            // Check HDMI status
            val hdmiConnected = checkHdmiStatus()
            
            // Check TV power status
            val tvOn = checkTvStatus()
            
            Log.d(TAG, "Status: HDMI Connected=$hdmiConnected, TV On=$tvOn")
            
            // Send status to backend
            val success = sendStatusToBackend(hdmiConnected, tvOn)
            
            // The sync time and notification change only after the backend accepted the report, so
            // the notification shows the last state the backend actually received.
            if (success) {
                prefsManager.updateLastSyncTime()
                notificationHelper.showStatusNotification(hdmiConnected, tvOn)
                Log.d(TAG, "=== Monitoring Cycle Completed Successfully ===")
                Result.success()
            } else {
                Log.w(TAG, "=== Monitoring Cycle Completed with Errors ===")
                // Retry lets WorkManager reschedule this work under its backoff policy instead of
                // marking it failed.
                Result.retry()
            }
            
        } catch (e: Exception) {
            Log.e(TAG, "Error in monitoring cycle: ${e.message}", e)
            Result.retry()
        }
    }
    
    /**
     * Any exception yields false, so a detector error is reported as disconnected rather than
     * aborting the cycle. getDisplayInfo is inside the same try, so an error there also turns a
     * true reading into false.
     */
    private fun checkHdmiStatus(): Boolean {
        return try {
            val isConnected = hdmiDetector.isHdmiConnected()
            Log.d(TAG, "HDMI Status: $isConnected")
            
            // Log additional display info for debugging
            val displayInfo = hdmiDetector.getDisplayInfo()
            Log.d(TAG, "Display Info:\n$displayInfo")
            
            return isConnected
        } catch (e: Exception) {
            Log.e(TAG, "Error checking HDMI status: ${e.message}", e)
            false
        }
    }
    
    /**
     * On an exception, the result comes from isTvOnFallback. That call sits outside the try, so if
     * it throws too, the exception reaches doWork's catch and the work is retried.
     */
    private fun checkTvStatus(): Boolean {
        return try {
            val isOn = tvDetector.isTvOn()
            Log.d(TAG, "TV Power Status: $isOn")
            
            // Log detection details for debugging
            val detectionInfo = tvDetector.getDetectionInfo()
            Log.d(TAG, "Detection Info:\n$detectionInfo")
            
            return isOn
        } catch (e: Exception) {
            Log.e(TAG, "Error checking TV status: ${e.message}", e)
            // Fall back to the detector's alternative check
            tvDetector.isTvOnFallback(applicationContext)
        }
    }
    
    private suspend fun sendStatusToBackend(hdmiConnected: Boolean, tvOn: Boolean): Boolean {
        return try {
            val deviceId = prefsManager.getDeviceId()
            val macAddress = prefsManager.getMacAddress()
            val terminalId = prefsManager.getTerminalId()
            val deviceName = prefsManager.getDeviceName()
            val deviceLocation = prefsManager.getDeviceLocation()
            
            // Generate timestamp
            val dateFormat = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US)
            // The pattern prints a literal Z, so the formatter must be set to UTC. Otherwise local
            // time would be sent with a UTC suffix.
            dateFormat.timeZone = TimeZone.getTimeZone("UTC")
            val timestamp = dateFormat.format(Date())
            
            val request = StatusRequest(
                deviceId = deviceId,
                macAddress = macAddress,
                terminalId = terminalId,
                name = deviceName,
                location = deviceLocation,
                hdmiConnected = hdmiConnected,
                tvOn = tvOn,
                timestamp = timestamp
            )
            
            Log.d(TAG, "Sending status to backend: $request")
            
            val response = ApiClient.tordaRioApi.sendStatus(request)
            
            // isSuccessful covers only 2xx codes. The body may still be null, hence the safe call
            // when logging its message.
            if (response.isSuccessful) {
                val body = response.body()
                Log.d(TAG, "Backend response: ${body?.message}")
                true
            } else {
                Log.e(TAG, "Backend error: ${response.code()} - ${response.message()}")
                // The error body is logged for diagnosis, and false makes doWork return retry.
                Log.e(TAG, "Error body: ${response.errorBody()?.string()}")
                false
            }
            
        } catch (e: Exception) {
            // Network and serialization exceptions become false here, so doWork sees an ordinary
            // failed send and requests a retry.
            Log.e(TAG, "Error sending status to backend: ${e.message}", e)
            false
        }
    }
}
