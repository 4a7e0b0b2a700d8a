/*
 * Retrofit interface that POSTs a string map to mobile-recharge and returns a Call that must be
 * executed or enqueued.
 */
package com.zenrezo.defendzo.recharge

import retrofit2.Call
import retrofit2.http.Body
import retrofit2.http.POST

interface RechargeApi {

    @POST("mobile-recharge")
    fun recharge(
        @Body body: Map<String, String>
    ): Call<RechargeResponse>
}
