/*
 * Computes finance figures for a customer form, writing two-decimal strings into Compose
 * MutableState fields, and handles camera capture and date picking. Figures come either from price
 * and period tiers or from manually entered interest, down payment and months. The capture helpers
 * record the pending photo slot in pendingCamera, then set showCamera when camera permission is
 * held or launch a permission request.
 */
package com.zenrezo.defendzo.screens

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.widget.Toast
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.runtime.MutableState
import androidx.core.content.ContextCompat

private fun onCameraPermissionResult(context: Context, showCamera: MutableState<Boolean>, granted: Boolean) {
    if (granted) {
        showCamera.value = true
    } else {
        Toast.makeText(context, "Camera permission denied", Toast.LENGTH_SHORT).show()
    }
}
/**
 * Unparsable price or period returns early, leaving all outputs untouched. Example: price 10000,
 * period 3 gives multiplier 4, interest 500 + 900 = 1400, total 11400, down 4560, outstanding
 * 6840, monthly 2280, shop 5440.
 */
fun computeFinance(customerPrice: MutableState<String>, period: MutableState<String>, interest: MutableState<String>, totalCustomerPrice: MutableState<String>, upPayment: MutableState<String>, outstanding: MutableState<String>, monthlyInstallment: MutableState<String>, shopRemaining: MutableState<String>) {
    val price = customerPrice.value.toDoubleOrNull() ?: return
    val p = period.value.toIntOrNull() ?: return
    // Periods of 1-3 months are priced as 4, 7-12 as 6; other periods leave the fields unchanged.
    val multiplier = when (p) {
        in 1..3 -> 4
        in 4..6 -> p
        in 7..12 -> 6
        else -> return
    }
    val int = price * 0.05
    // Flat fee per tier, added to the 5% interest
    val extra = when(multiplier) {
        4 -> 900.0
        5 -> 1100.0
        6 -> 1200.0
        else -> 0.0
    }
    val total = price + (int + extra)
    val down = total * 0.40
    val out = total - down
    // Divides by the actual period, not the tier multiplier, so period 2 splits the outstanding
    // amount over 2 months.
    val monthly = out / p
    // Uses the base price rather than the total, so interest and fees are excluded.
    val shop = price - down
    
    interest.value = String.format("%.2f", int + extra)
    totalCustomerPrice.value = String.format("%.2f", total)
    upPayment.value = String.format("%.2f", down)
    outstanding.value = String.format("%.2f", out)
    monthlyInstallment.value = String.format("%.2f", monthly)
    shopRemaining.value = String.format("%.2f", shop)
}

/**
 * Only reads interest and downPayment; it never writes them.
 */
private fun updateManualCalculations(
    customerPrice: MutableState<String>,
    interest: MutableState<String>,
    downPayment: MutableState<String>,
    totalMonths: MutableState<String>,
    totalCustomerPrice: MutableState<String>,
    outstanding: MutableState<String>,
    monthlyInstallment: MutableState<String>,
    shopRemaining: MutableState<String>
) {
    // Blank or unparsable amounts count as 0 and months default to 4, so outputs update on partial
    // input.
    val price = customerPrice.value.toDoubleOrNull() ?: 0.0
    val interestVal = interest.value.toDoubleOrNull() ?: 0.0
    val downVal = downPayment.value.toDoubleOrNull() ?: 0.0
    val monthsVal = totalMonths.value.toIntOrNull() ?: 4

    val totalAmount = price + interestVal
    val outstandingAmount = totalAmount - downVal
    // Zero or negative months give an installment of 0 instead of dividing.
    val installment = if (monthsVal > 0) outstandingAmount / monthsVal else 0.0
    val shopRem = price - downVal

    totalCustomerPrice.value = String.format("%.2f", totalAmount)
    outstanding.value = String.format("%.2f", outstandingAmount)
    monthlyInstallment.value = String.format("%.2f", installment)
    shopRemaining.value = String.format("%.2f", shopRem)
}

private fun onCaptureSlot1(context: Context, camLauncher: ManagedActivityResultLauncher<String, Boolean>, pendingCamera: MutableState<Int>, showCamera: MutableState<Boolean>) {
    // The slot is set before the permission check, so it is known whether the camera opens now or
    // after the request.
    pendingCamera.value = 1
    if (ContextCompat.checkSelfPermission(context, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {
        showCamera.value = true
    } else {
        camLauncher.launch(Manifest.permission.CAMERA)
    }
}

private fun onCaptureSlot2(context: Context, camLauncher: ManagedActivityResultLauncher<String, Boolean>, pendingCamera: MutableState<Int>, showCamera: MutableState<Boolean>) {
    pendingCamera.value = 2
    if (ContextCompat.checkSelfPermission(context, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {
        showCamera.value = true
    } else {
        camLauncher.launch(Manifest.permission.CAMERA)
    }
}

private fun onDatePickerOpen(context: Context, state: MutableState<String>) {
            // Whatever string showDatePicker hands the callback replaces the value in state.
            showDatePicker(context) {
                state.value = it 
            }
        }
