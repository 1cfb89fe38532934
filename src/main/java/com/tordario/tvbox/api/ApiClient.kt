/*
 * Builds one shared Retrofit client for the device API when the object is first accessed. The base
 * URL comes from a system property, and OkHttp adds request logging and 30-second connect, read
 * and write timeouts. Retrofit, with a Gson converter, then produces the TordaRioApi
 * implementation. Properties and init blocks run top to bottom, so every value is set before
 * tordaRioApi is created.
 */
package com.tordario.tvbox.api

import android.util.Log
import okhttp3.OkHttpClient
import okhttp3.logging.HttpLoggingInterceptor
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory
import java.util.concurrent.TimeUnit

object ApiClient {
    
    private const val TAG = "ApiClient"
    /**
     * The property is read once, when the object initializes, so setting it later has no effect on
     * this client.
     */
    private val BASE_URL = System.getProperty("tordario.api.url", "https://status.devicehub.example/")
    
    init {
        Log.d(TAG, "=== ApiClient Initialized ===")
        Log.d(TAG, "Base URL: $BASE_URL")
    }
    
    private val loggingInterceptor = HttpLoggingInterceptor { message ->
        Log.d(TAG, "HTTP: $message")
    }.apply {
        // BODY logs headers and full request and response bodies through Log.d.
        level = HttpLoggingInterceptor.Level.BODY
    }
    
    private val okHttpClient = OkHttpClient.Builder()
        .addInterceptor(loggingInterceptor)
        .connectTimeout(30, TimeUnit.SECONDS)
        .readTimeout(30, TimeUnit.SECONDS)
        .writeTimeout(30, TimeUnit.SECONDS)
        .build()
    
    private val retrofit = Retrofit.Builder()
        .baseUrl(BASE_URL)
        .client(okHttpClient)
        .addConverterFactory(GsonConverterFactory.create())
        .build()
    
    val tordaRioApi: TordaRioApi = retrofit.create(TordaRioApi::class.java)
    
    /**
     * Init blocks run in declaration order, so this one runs after retrofit and tordaRioApi
     * exist.
     */
    init {
        Log.d(TAG, "Retrofit instance created")
        Log.d(TAG, "TordaRioApi interface ready")
    }
}
