/*
 * Gson fills this reply from the success and message keys of the response body.
 */
package com.tordario.tvbox.models

import com.google.gson.annotations.SerializedName

data class StatusResponse(
    @SerializedName("success")
    val success: Boolean,
    
    @SerializedName("message")
    val message: String
)
