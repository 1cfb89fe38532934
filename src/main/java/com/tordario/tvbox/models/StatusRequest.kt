/*
 * Gson serializes this payload under the snake_case keys in its annotations. Only deviceId,
 * hdmiConnected, tvOn and timestamp must be given; type defaults to "tvbox", online to true and
 * the other strings to null.
 */
package com.tordario.tvbox.models

import com.google.gson.annotations.SerializedName

data class StatusRequest(
    @SerializedName("device_id")
    val deviceId: String,
    
    @SerializedName("mac_address")
    val macAddress: String? = null,
    
    @SerializedName("terminal_id")
    val terminalId: String? = null,
    
    @SerializedName("name")
    val name: String? = null,
    
    @SerializedName("location")
    val location: String? = null,
    
    @SerializedName("type")
    val type: String = "tvbox",
    
    @SerializedName("online")
    val online: Boolean = true,
    
    @SerializedName("hdmi_connected")
    val hdmiConnected: Boolean,
    
    @SerializedName("tv_on")
    val tvOn: Boolean,
    
    @SerializedName("timestamp")
    val timestamp: String
)
