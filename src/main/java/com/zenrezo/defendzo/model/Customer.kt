/*
 * Builds a Customer from a Firestore document by reading snake_case fields, with fallback keys and
 * defaults. The next EMI time comes from next_emi_date. If that field is absent or unusable, it
 * comes from the first unpaid or pending emi_list entry that has a Long or parseable dd/MM/yyyy
 * date. Tenure start comes from the first emi_list entry's date. A date that fails to parse
 * becomes 0L or null rather than an error.
 */
package com.zenrezo.defendzo.model

import com.google.firebase.firestore.DocumentSnapshot
import java.text.SimpleDateFormat
import java.util.Locale

data class Customer(
    val id: String = "",
    val name: String = "",
    val mobileNumber: String = "",
    val photo_url: String = "",
    val address: String = "",
    val timestamp: Long = 0L,
    val imei1: String = "",
    val imei2: String = "",
    val status: String = "Inactive",
    val tenureStartDate: Long? = null,
    val isMandateActive: Boolean = false,
    val nextEmiTimestamp: Long = 0L
) {
    companion object {
        fun fromDoc(doc: DocumentSnapshot): Customer {
            // A document without data returns an all-default Customer, so id is not taken from
            // doc.id.
            val data = doc.data ?: return Customer()
            // One formatter, using the device's default locale, serves all three date lookups
            // below.
            val dateFormat = SimpleDateFormat("dd/MM/yyyy", Locale.getDefault())
            
            // Try explicit field first
            var parsedNextEmiTimestamp: Long = data["next_emi_date"]?.let {
                // Longs are used as is and strings are parsed. Any other type, an empty string or
                // unparseable text gives 0L.
                when (it) {
                    is Long -> it
                    is String -> {
                        if (it.isNotEmpty()) {
                            try {
                                dateFormat.parse(it)?.time ?: 0L
                            } catch (e: Exception) {
                                e.printStackTrace()
                                0L
                            }
                        } else 0L
                    }
                    else -> 0L
                }
            } ?: 0L

            // Fallback: search emi_list for the first unpaid or pending entry with a usable date
            val emiList = data["emi_list"] as? List<*>
            // 0L doubles as the not-found marker, so an unusable next_emi_date also falls through
            // to this scan.
            if (parsedNextEmiTimestamp == 0L && emiList != null) {
                for (emiItem in emiList) {
                    val item = emiItem as? Map<*, *>
                    // An entry without a status string counts as unpaid. The match ignores case,
                    // so Pending qualifies too.
                    val status = (item?.get("status") as? String) ?: "unpaid"
                    if (status.lowercase() != "unpaid" && status.lowercase() != "pending") continue
                    // A non-map entry has a null item, so it counts as unpaid with no date and is
                    // passed over.
                    val emiDateMillis = item?.get("emi_date")
                    if (emiDateMillis is Long) {
                        parsedNextEmiTimestamp = emiDateMillis
                        break
                    }
                    // A parse failure is logged and the scan moves on to the next entry.
                    if (emiDateMillis is String && emiDateMillis.isNotEmpty()) {
                        try {
                            parsedNextEmiTimestamp = dateFormat.parse(emiDateMillis)?.time ?: 0L
                            break
                        } catch (e: Exception) {
                            e.printStackTrace()
                        }
                    }
                }
            }

            // Fallback tenureStartDate
            val firstEmi = emiList?.firstOrNull() as? Map<*, *>
            // This takes the first list entry whatever its status, unlike the scan above.
            val firstEmiDateValue = firstEmi?.get("emi_date")
            // Parse failures here give null without logging, so tenureStartDate stays null.
            val derivedTenureStart = when (firstEmiDateValue) {
                is Long -> firstEmiDateValue
                is String -> {
                    try {
                        dateFormat.parse(firstEmiDateValue)?.time
                    } catch (e: Exception) { null }
                }
                else -> null
            }

            // A field of the wrong type falls back like a missing one; a timestamp stored as
            // Double gives 0L. isMandateActive depends only on emi_list being non-empty.
            return Customer(
                id = doc.id,
                name = data["name"] as? String ?: "Unknown",
                mobileNumber = data["mobile_number"] as? String ?: "",
                photo_url = data["customer_photo_url"] as? String ?: data["photo_url"] as? String ?: "",
                address = data["address"] as? String ?: "No Address",
                timestamp = data["timestamp"] as? Long ?: 0L,
                imei1 = data["imei_1"] as? String ?: data["imei"] as? String ?: "",
                imei2 = data["imei_2"] as? String ?: "",
                status = data["status"] as? String ?: "Inactive",
                tenureStartDate = derivedTenureStart,
                isMandateActive = emiList != null && emiList.isNotEmpty(),
                nextEmiTimestamp = parsedNextEmiTimestamp
            )
        }
    }
}
