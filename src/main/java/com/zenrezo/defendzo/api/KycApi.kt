/*
 * Retrofit interface that posts KYC details to create a subaccount.
 */
package com.zenrezo.defendzo.api

import retrofit2.Call
import retrofit2.http.Body
import retrofit2.http.POST

interface KycApi {

    /**
     * The map is serialized as the request body, and the returned Call sends nothing until it is
     * executed or enqueued.
     */
    @POST("create-subaccount")
    fun doKyc(
        @Body body: Map<String, String>
    ): Call<KycResponse>
}
