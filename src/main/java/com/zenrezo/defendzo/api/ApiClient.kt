package com.zenrezo.defendzo.api

import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

/**
 * The one Retrofit client of the app's backend. The base URL is a setting: the system property
 * `defendzo.api` when given, else the local backend; it can be changed at run time.
 */
object ApiClient {
    var baseUrl: String = System.getProperty("defendzo.api") ?: "http://127.0.0.1:8080/"

    /**
     * A getter, so each read builds a new Retrofit on the current baseUrl; a change applies to
     * later reads only.
     */
    val retrofit: Retrofit
        get() = Retrofit.Builder()
            .baseUrl(baseUrl)
            .addConverterFactory(GsonConverterFactory.create())
            .build()
}
