/*
 * Reacts to boot broadcasts by calling MonitorService.start, and logs any other action it
 * receives. An exception thrown by that start is logged here and does not leave onReceive.
 */
package com.tordario.tvbox

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.util.Log

/**
 * Broadcast receiver that starts MonitorService automatically when device boots
 */
class BootReceiver : BroadcastReceiver() {
    
    private val TAG = "BootReceiver"
    
    override fun onReceive(context: Context, intent: Intent) {
        Log.d(TAG, "=== BootReceiver triggered ===")
        Log.d(TAG, "Action: ${intent.action}")
        
        when (intent.action) {
            Intent.ACTION_BOOT_COMPLETED,
            "android.intent.action.QUICKBOOT_POWERON" -> {
                Log.d(TAG, "Device boot completed - starting TordaRio service")
                
                try {
                    // Start monitoring service
                    MonitorService.start(context)
                    Log.d(TAG, "MonitorService started successfully after boot")
                } catch (e: Exception) {
                    Log.e(TAG, "Error starting MonitorService after boot: ${e.message}", e)
                }
            }
            else -> {
                Log.w(TAG, "Unexpected action received: ${intent.action}")
            }
        }
    }
}
