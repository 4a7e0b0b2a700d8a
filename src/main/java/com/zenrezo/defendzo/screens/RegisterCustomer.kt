/*
 * Registers a financed customer and their phone in Firestore, spending one of the dealer's keys.
 * It checks the dealer's key balance, uploads four images under the first IMEI, then runs one
 * transaction. That transaction writes the customer record with its EMI schedule and passcode,
 * writes the device record, and updates the dealer's counters. Results go back to the Compose
 * screen through the MutableState parameters it receives.
 */
package com.zenrezo.defendzo.screens

import android.content.Context
import android.graphics.Bitmap
import android.net.Uri
import android.widget.Toast
import androidx.compose.runtime.MutableState
import com.google.firebase.firestore.FirebaseFirestore
import java.security.SecureRandom
import kotlin.random.asKotlinRandom
import kotlinx.coroutines.tasks.await

/**
 * Reads every form field from its MutableState at call time and writes results back into
 * generatedPasscode, showSuccess and isLoading. Any failure reaches the caller only as a toast.
 */
private suspend fun registerCustomer(
    db: FirebaseFirestore,
    currentDealerId: String,
    context: Context,
    imei1: MutableState<String>,
    customerPhotoUri: MutableState<Uri?>,
    aadharFrontUri: MutableState<Uri?>,
    aadharBackUri: MutableState<Uri?>,
    signatureBitmap: MutableState<Bitmap?>,
    currentFrpEmail: String,
    currentDealerName: String,
    generatedPasscode: MutableState<String>,
    financeAmount: MutableState<String>,
    tenure: MutableState<String>,
    emiStartDate: MutableState<String>,
    name: MutableState<String>,
    mobileNumber: MutableState<String>,
    aadharNumber: MutableState<String>,
    address: MutableState<String>,
    pinCode: MutableState<String>,
    introducedByAadhar: MutableState<String>,
    productName: MutableState<String>,
    productModel: MutableState<String>,
    imei2: MutableState<String>,
    productPrice: MutableState<String>,
    processingFee: MutableState<String>,
    totalAmount: MutableState<String>,
    downPayment: MutableState<String>,
    financerAmount: MutableState<String>,
    emi: MutableState<String>,
    penaltyRate: MutableState<String>,
    showSuccess: MutableState<Boolean>,
    isLoading: MutableState<Boolean>
) {
    // Uploads happen before the transaction, so a failed transaction leaves the uploaded images in
    // storage under the IMEI path; a dealer without keys is refused before anything is uploaded.
    try {
        // A dealer document with no available_keys field counts as zero keys, so it is refused
        // here too.
        if ((db.collection("users").document(currentDealerId).get().await().getLong("available_keys") ?: 0L) <= 0) {
            throw Exception("Insufficient keys! Please contact admin.")
        }
        // 1. Upload the customer photo, Aadhar images and signature
        val photoUrl = uploadImageAndGetUrl(
            "customers/${imei1.value}/photo.jpg",
            customerPhotoUri.value,
            null
        )
        // The photo and both Aadhar images are passed as a Uri with a null bitmap, while the
        // signature below is passed as a bitmap with a null Uri.
        val aadhar_front_url = uploadImageAndGetUrl(
            "customers/${imei1.value}/aadhar_front.jpg",
            aadharFrontUri.value,
            null
        )
        val aadhar_back_url = uploadImageAndGetUrl(
            "customers/${imei1.value}/aadhar_back.jpg",
            aadharBackUri.value,
            null
        )
        val signature_url = uploadImageAndGetUrl(
            "customers/${imei1.value}/signature.jpg",
            null,
            signatureBitmap.value
        )

        val dealerRef = db.collection("users").document(currentDealerId)
        // The customer and device documents are both keyed by IMEI 1. Registering the same IMEI
        // again replaces both documents, because the transaction uses set without merge.
        val custRef = db.collection("customers").document(imei1.value)
        
        // 2. 'devices' collection entry keyed by IMEI (IMEI = deviceId)
        val deviceRef = db.collection("devices").document(imei1.value)

        // 3. FIREBASE ATOMIC TRANSACTION
        db.runTransaction { transaction ->
            val dealerSnapshot = transaction.get(dealerRef)
            val currentKeys = dealerSnapshot.getLong("available_keys") ?: 0L
            val usedKeys = dealerSnapshot.getLong("used_keys") ?: 0L
            val dealerFrpGoogleId = dealerSnapshot.getString("frp_google_id") ?: ""
            // A dealer document without frp_email falls back to the email the caller passed in,
            // while a missing frp_google_id becomes an empty string.
            val dealerFrpEmail = dealerSnapshot.getString("frp_email") ?: currentFrpEmail
            
            // Checks the balance again on the snapshot read inside the transaction. If the dealer
            // document changes before commit, Firestore retries the block, so two concurrent
            // registrations cannot both spend the last key.
            if (currentKeys <= 0) {
                throw Exception("Insufficient keys! Please contact admin.")
            }

            // 6 Digit Passcode Generation
            val newPass = (100000..999999).random(SecureRandom().asKotlinRandom()).toString()
            // The range is inclusive on both ends, so the passcode always has exactly six digits.
            // If Firestore retries the block, each run draws a new passcode. The screen state and
            // the stored document end up with the one from the final run.
            generatedPasscode.value = newPass

            // EMI Schedule Generation Using User-Selected Date
            val amount = financeAmount.value.toDoubleOrNull() ?: 0.0
            // Non-numeric amount or tenure text becomes 0.0 or 0 rather than failing, and is still
            // passed to generateEmiSchedule.
            val months = tenure.value.toIntOrNull() ?: 0
            val startDate = emiStartDate.value
            val emiScheduleList = generateEmiSchedule(amount, months, startDate)
            // Becomes an empty string when the schedule list is empty or its first entry has no
            // emi_date.
            val firstEmiDate = emiScheduleList.firstOrNull()?.get("emi_date")?.toString() ?: ""

            // Data saved in 'customers' collection
            val customerData = hashMapOf(
                "dealer_Id" to currentDealerId,
                "upload_By" to currentDealerName,
                "frp_google_id" to dealerFrpGoogleId,
                "frp_email" to dealerFrpEmail,
                "name" to name.value,
                "mobile_number" to mobileNumber.value,
                "aadhar_number" to aadharNumber.value,
                "address" to address.value,
                "pin_code" to pinCode.value,
                "introduced_by_aadhar" to introducedByAadhar.value,
                "customer_photo_url" to photoUrl,
                "aadhar_front_url" to aadhar_front_url,
                "aadhar_back_url" to aadhar_back_url,
                "signature_url" to signature_url,
                "product_name" to productName.value,
                "product_model" to productModel.value,
                "imei" to imei1.value,
                "deviceId" to imei1.value,
                "device_id" to imei1.value,
                "imei_1" to imei1.value,
                "imei_2" to imei2.value,
                "product_price" to productPrice.value,
                "tenure" to tenure.value,
                "processing_fee" to processingFee.value,
                "total_amount" to totalAmount.value,
                "down_payment" to downPayment.value,
                "finance_amount" to financeAmount.value,
                "financer_amount" to financerAmount.value,
                "emi" to emi.value,
                "penalty_amount" to penaltyRate.value,
                "emi_list" to emiScheduleList,
                "next_emi_date" to firstEmiDate,
                "passcode" to generatedPasscode.value,
                "status" to "Active",
                "timestamp" to System.currentTimeMillis()
            )
            // 5. ATOMIC OPERATION: Customer record + Device record + Dealer counters in one transaction.
            transaction.set(custRef, customerData)

            // 6. New phone entry
            val deviceData = mapOf(
                "imei" to imei1.value,
                "deviceId" to imei1.value,
                "device_id" to imei1.value,
                "imei_1" to imei1.value,
                "imei_2" to imei2.value,
                "dealer_Id" to currentDealerId,
                "frp_email" to dealerFrpEmail,
                "frp_google_id" to dealerFrpGoogleId,
                "locked" to false,   // <--- New phone starts in UNLOCKED (false) mode
                "status" to "UNLOCKED"
            )
            // The device document starts with locked set to false and status "UNLOCKED".
            transaction.set(deviceRef, deviceData)

            // 7. Decrease Dealer's Keys
            transaction.update(dealerRef, "available_keys", currentKeys - 1)
            // Both counters come from the snapshot read in this attempt. For example, 5 available
            // and 2 used become 4 and 3.
            transaction.update(dealerRef, "used_keys", usedKeys + 1)
        }.await()

        // Reached only after the transaction commits. Any exception, including either key check,
        // skips it.
        showSuccess.value = true
    } catch (e: Exception) {
        // An exception with a null message shows "Registration Failed" instead.
        Toast.makeText(context, e.message ?: "Registration Failed", Toast.LENGTH_LONG).show()
    } finally {
        // Runs on success and on failure, so the loading state is always cleared.
        isLoading.value = false
    }
}
