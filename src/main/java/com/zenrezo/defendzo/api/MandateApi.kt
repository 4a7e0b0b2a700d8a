/*
 * Retrofit interface that creates mandate links and lists mandates for a dealer.
 */
package com.zenrezo.defendzo.api

import retrofit2.Call
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.POST
import retrofit2.http.Query

interface MandateApi {

    @POST("create-mandate-link")
    fun createMandate(
        @Body body: Map<String, String>
    ): Call<MandateResponse>

    /**
     * The dealerId value is appended to the URL as the dealer_id query parameter.
     */
    @GET("get-mandates")
    fun getMandates(
        @Query("dealer_id") dealerId: String
    ): Call<List<MandateItem>>
}
