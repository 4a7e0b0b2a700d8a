/*
 * Declares Retrofit calls that create and list a dealer's mandates; each Call is sent only when it
 * is executed or enqueued.
 */
package com.zenrezo.defendzo.screens

import retrofit2.Call
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.POST
import retrofit2.http.Path
import retrofit2.http.Query

interface MandateApi {
    @POST("dealer/{dealerId}/create-mandate")
    fun createMandate(
        @Path("dealerId") dealerId: String,
        @Body request: MandateRequest
    ): Call<MandateResponse>

    /**
     * A null search leaves the query parameter out of the URL.
     */
    @GET("dealer/{dealerId}/mandates")
    fun getMandates(
        @Path("dealerId") dealerId: String,
        @Query("search") search: String? = null
    ): Call<List<MandateModel>>
}
