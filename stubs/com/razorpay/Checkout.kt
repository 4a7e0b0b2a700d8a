// Stand-in for the Razorpay Checkout SDK: a billing stand-in that takes no money and answers unpaid
// (onPaymentError on the listening activity); only a test that sets Checkout.testPaymentId gets one success.
package com.razorpay

import android.app.Activity
import android.content.Context
import android.os.Handler
import android.os.Looper
import org.json.JSONObject

interface PaymentResultListener {
    fun onPaymentSuccess(razorpayPaymentID: String?)
    fun onPaymentError(code: Int, response: String?)
}

class Checkout {
    fun setKeyID(keyId: String) {}

    /**
     * Shows no payment screen, unlike the Razorpay SDK; the result is posted straight back.
     */
    fun open(activity: Activity, options: JSONObject) {
        lastOptions = options
        val paid = testPaymentId
        testPaymentId = null
        Handler(Looper.getMainLooper()).post {
            val listener = activity as? PaymentResultListener
            if (paid != null) listener?.onPaymentSuccess(paid) else listener?.onPaymentError(0, "Payment cancelled")
        }
    }

    companion object {
        // Tests only: the next open() succeeds with this payment id, then it resets to null.
        @Volatile var testPaymentId: String? = null
        // The options of the last open(), for tests to check (e.g. the amount in paise).
        @Volatile var lastOptions: JSONObject? = null

        @JvmStatic fun preload(context: Context) {}
    }
}
