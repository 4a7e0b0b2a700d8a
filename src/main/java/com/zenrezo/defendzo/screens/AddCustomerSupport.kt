/*
 * Helpers for the add-customer flow. Date text moves between them as yyyy-MM-dd: the picker and
 * getNextMonthSameDate produce it, and generateEmiSchedule parses it, writing dd/MM/yyyy into each
 * instalment. Image uploads go to Firebase Storage and report failure as an empty URL instead of
 * throwing. The save launcher sets the caller's saving flag before its coroutine starts.
 */
package com.zenrezo.defendzo.screens

import android.app.DatePickerDialog
import android.content.Context
import android.graphics.Bitmap
import android.net.Uri
import android.util.Log
import androidx.compose.runtime.MutableState
import com.google.firebase.storage.FirebaseStorage
import java.io.ByteArrayOutputStream
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale
import kotlin.math.min
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.tasks.await

// Marks the form as saving, then runs the customer save in the given scope.
private fun startCustomerSave(
    scope: CoroutineScope,
    isSaving: MutableState<Boolean>,
    saveCustomer: suspend CoroutineScope.() -> Unit
) {
    // The flag is raised before launch so the form reflects it at once. This function never clears
    // it.
    isSaving.value = true
    scope.launch(block = saveCustomer)
}

/**
 * The dialog opens on today's date. Calendar months are 0-based, so the third month arrives as 2
 * and is written as "03".
 */
fun showDatePicker(context: Context, onDateSelected: (String) -> Unit) {
    val calendar = Calendar.getInstance()
    DatePickerDialog(context, { _, year, month, day ->
        onDateSelected(String.format("%04d-%02d-%02d", year, month + 1, day))
    }, calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH)).show()
}

// Builds one equal monthly instalment per month from the start date; an unparsable date gives an empty schedule.
fun generateEmiSchedule(financeAmount: Double, tenure: Int, emiStartDate: String): List<Map<String, Any>> {
    val schedule = mutableListOf<Map<String, Any>>()
    val format = SimpleDateFormat("yyyy-MM-dd", Locale.getDefault())
    val displayFormat = SimpleDateFormat("dd/MM/yyyy", Locale.getDefault())
    val calendar = Calendar.getInstance()

    try {
        // Unparsable text returns the empty list. A tenure of 0 also gives an empty list because
        // the loop never runs.
        calendar.time = format.parse(emiStartDate)
    } catch (e: Exception) {
        return schedule
    }

    for (id in 0 until tenure) {
        // Every instalment is the same share, formatted to two places with the default locale. For
        // example, 10000.0 over 3 gives "3333.33" three times, which totals 9999.99.
        val emiAmount = financeAmount / tenure
        schedule.add(
            mapOf(
                "emi_date" to displayFormat.format(calendar.time),
                "status" to "Unpaid",
                "payment_date" to "",
                "mode" to "",
                "emi_amount" to String.format("%.2f", emiAmount),
                "total_due" to String.format("%.2f", emiAmount)
            )
        )
        // Calendar.add clamps the day of month. A start on the 31st moves to the 30th in a 30-day
        // month and keeps that day in later months.
        calendar.add(Calendar.MONTH, 1)
    }
    return schedule
}

/**
 * A bitmap wins over a uri and is compressed to JPEG at quality 70. With neither one, "" is
 * returned without uploading. Any failure is logged and also gives "".
 */
suspend fun uploadImageAndGetUrl(path: String, uri: Uri?, bitmap: Bitmap?): String {
    val storageRef = FirebaseStorage.getInstance().reference.child(path)
    return try {
        val uploadTask = bitmap?.let { btm ->
            val baos = ByteArrayOutputStream()
            btm.compress(Bitmap.CompressFormat.JPEG, 70, baos)
            storageRef.putBytes(baos.toByteArray())
        } ?: uri?.let { storageRef.putFile(it) } ?: return ""
        // The download URL is fetched only after the upload task has finished.
        uploadTask.await()
        storageRef.downloadUrl.await().toString()
    } catch (e: Exception) {
        Log.e("UPLOAD_ERROR", "Failed to upload $path: ${e.message}")
        ""
    }
}

/**
 * Returns the same day one month ahead as yyyy-MM-dd. The day is clamped to the month's length, so
 * the 31st becomes the 30th when the next month has 30 days.
 */
fun getNextMonthSameDate(): String {
    val calendar = Calendar.getInstance()
    val day = calendar.get(Calendar.DAY_OF_MONTH)
    calendar.add(Calendar.MONTH, 1)
    val maxDays = calendar.getActualMaximum(Calendar.DAY_OF_MONTH)
    calendar.set(Calendar.DAY_OF_MONTH, min(day, maxDays))
    return String.format("%04d-%02d-%02d", calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH) + 1, calendar.get(Calendar.DAY_OF_MONTH))
}
