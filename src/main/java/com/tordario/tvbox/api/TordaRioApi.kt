/*
 * One suspend POST sends a StatusRequest body and returns the raw Response for callers to check.
 */
package com.tordario.tvbox.api

import com.tordario.tvbox.models.StatusRequest
import com.tordario.tvbox.models.StatusResponse
import retrofit2.Response
import retrofit2.http.Body
import retrofit2.http.POST

interface TordaRioApi {

    @POST("api/v1/devices/ingest")
    suspend fun sendStatus(@Body request: StatusRequest): Response<StatusResponse>
}
