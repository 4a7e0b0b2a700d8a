package com.zenrezo.defendzo.screens

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.net.Uri
import android.widget.Toast
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.runtime.MutableState
import androidx.core.content.ContextCompat

fun readUri1(state: MutableState<Uri?>) = state.value
fun readUri4(state: MutableState<Uri?>) = state.value
fun readUri7(state: MutableState<Uri?>) = state.value

fun readBitmap10(state: MutableState<Bitmap?>) = state.value

private fun readInt13(state: MutableState<Int>) = state.value
private fun writeInt14(state: MutableState<Int>, value: Int) { state.value = value }

fun readString16(state: MutableState<String>) = state.value
fun readString19(state: MutableState<String>) = state.value
fun readString22(state: MutableState<String>) = state.value
fun readString25(state: MutableState<String>) = state.value
fun readString28(state: MutableState<String>) = state.value
fun readString31(state: MutableState<String>) = state.value
private fun readString34(state: MutableState<String>) = state.value
fun readString37(state: MutableState<String>) = state.value
fun readString40(state: MutableState<String>) = state.value
fun readString43(state: MutableState<String>) = state.value
fun readString46(state: MutableState<String>) = state.value

private fun readFlag49(state: MutableState<Boolean>) = state.value
private fun writeFlag50(state: MutableState<Boolean>, value: Boolean) { state.value = value }

private fun readFlag52(state: MutableState<Boolean>) = state.value
private fun writeFlag53(state: MutableState<Boolean>, value: Boolean) { state.value = value }
// Loan Finance State
fun readString55(state: MutableState<String>) = state.value
fun readString58(state: MutableState<String>) = state.value
fun readString61(state: MutableState<String>) = state.value
fun readString64(state: MutableState<String>) = state.value
fun readString67(state: MutableState<String>) = state.value
fun readString70(state: MutableState<String>) = state.value
fun readString73(state: MutableState<String>) = state.value
fun readString76(state: MutableState<String>) = state.value
fun readString79(state: MutableState<String>) = state.value
private fun readFlag82(state: MutableState<Boolean>) = state.value
fun writeFlag83(state: MutableState<Boolean>, value: Boolean) { state.value = value }
private fun readFlag85(state: MutableState<Boolean>) = state.value
fun writeFlag86(state: MutableState<Boolean>, value: Boolean) { state.value = value }
fun readString88(state: MutableState<String>) = state.value

private fun readFlag91(state: MutableState<Boolean>) = state.value
fun writeFlag92(state: MutableState<Boolean>, value: Boolean) { state.value = value }
fun readInt94(state: MutableState<Int>) = state.value
private fun writeInt95(state: MutableState<Int>, value: Int) { state.value = value }
fun readFlag97(state: MutableState<Boolean>) = state.value
fun writeFlag98(state: MutableState<Boolean>, value: Boolean) { state.value = value }
/**
 * This handles the permission result; a denial only shows a toast and leaves the camera closed.
 */
private fun cameraPermissionResult99(context: Context, showCamera: MutableState<Boolean>, granted: Boolean) {
    if (granted) {
        writeFlag92(showCamera, true)
    } else {
        Toast.makeText(context, "Camera permission denied", Toast.LENGTH_SHORT).show()
    }
}
fun computeFinance(customerPrice: MutableState<String>, period: MutableState<String>, interest: MutableState<String>, totalCustomerPrice: MutableState<String>, upPayment: MutableState<String>, outstanding: MutableState<String>, monthlyInstallment: MutableState<String>, shopRemaining: MutableState<String>) {
    // A price or period that does not parse returns early and leaves every output field as it was.
    val price = readString55(customerPrice).toDoubleOrNull() ?: return
    val p = readString58(period).toIntOrNull() ?: return
    // Periods of 1-3 months are priced as 4, 7-12 as 6; other periods leave the fields unchanged.
    val multiplier = when (p) {
        in 1..3 -> 4
        in 4..6 -> p
        in 7..12 -> 6
        else -> return
    }
    // Interest is always 5% of the price, whatever the period.
    val int = price * 0.05
    // Flat fee per tier, added to the 5% interest
    val extra = when(multiplier) {
        4 -> 900.0
        5 -> 1100.0
        6 -> 1200.0
        else -> 0.0
    }
    // Worked example: price 10000, period 5 gives interest 500, fee 1100, total 11600, down 4640,
    // outstanding 6960, monthly 1392, shop 5360.
    val total = price + (int + extra)
    // The down payment is fixed at 40% of the total, so it carries part of the interest and fee.
    val down = total * 0.40
    val out = total - down
    // This divides by the entered period, not the tier, so period 2 pays the 4-month fee over 2
    // installments. The period is at least 1 here, so there is no division by zero.
    val monthly = out / p
    // Shop remaining is measured against the bare price, without interest or fee.
    val shop = price - down
    
    // The interest field receives interest and fee combined, not the 5% alone.
    setStringState62(interest, String.format("%.2f", int + extra))
    setStringState65(totalCustomerPrice, String.format("%.2f", total))
    setStringState68(upPayment, String.format("%.2f", down))
    setStringState71(outstanding, String.format("%.2f", out))
    setStringState74(monthlyInstallment, String.format("%.2f", monthly))
    setStringState80(shopRemaining, String.format("%.2f", shop))
}

/**
 * Manual mode takes interest and down payment as typed amounts instead of deriving them, and
 * leaves those two fields untouched.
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
    // Blank or non-numeric amounts count as 0, so partial input still produces figures.
    val price = readString55(customerPrice).toDoubleOrNull() ?: 0.0
    val interestVal = readString61(interest).toDoubleOrNull() ?: 0.0
    val downVal = readString67(downPayment).toDoubleOrNull() ?: 0.0
    // An unparsable month count falls back to 4, the shortest tier in the automatic mode.
    val monthsVal = readString58(totalMonths).toIntOrNull() ?: 4

    // Interest is added as an absolute amount here, not as a rate.
    val totalAmount = price + interestVal
    val outstandingAmount = totalAmount - downVal
    // A month count of zero or less yields an installment of 0 instead of dividing.
    val installment = if (monthsVal > 0) outstandingAmount / monthsVal else 0.0
    val shopRem = price - downVal

    setStringState65(totalCustomerPrice, String.format("%.2f", totalAmount))
    setStringState71(outstanding, String.format("%.2f", outstandingAmount))
    setStringState74(monthlyInstallment, String.format("%.2f", installment))
    setStringState80(shopRemaining, String.format("%.2f", shopRem))
}

fun readFlag130(state: MutableState<Boolean>) = state.value
fun writeFlag131(state: MutableState<Boolean>, value: Boolean) { state.value = value }

private fun onCaptureSlot1_139(context: Context, camLauncher: ManagedActivityResultLauncher<String, Boolean>, pendingCamera: MutableState<Int>, showCamera: MutableState<Boolean>) {
    // The slot is recorded before the permission check, so the camera still knows which slot to
    // fill when it opens later from the permission result.
    writeInt95(pendingCamera, 1)
    if (ContextCompat.checkSelfPermission(context, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {
        writeFlag92(showCamera, true)
    } else {
        camLauncher.launch(Manifest.permission.CAMERA)
    }
}

private fun onCaptureSlot2_145(context: Context, camLauncher: ManagedActivityResultLauncher<String, Boolean>, pendingCamera: MutableState<Int>, showCamera: MutableState<Boolean>) {
    // Same flow as slot 1, recording slot 2 as the capture target.
    writeInt95(pendingCamera, 2)
    if (ContextCompat.checkSelfPermission(context, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {
        writeFlag92(showCamera, true)
    } else {
        camLauncher.launch(Manifest.permission.CAMERA)
    }
}

fun readFlag157(state: MutableState<Boolean>) = state.value
fun writeFlag158(state: MutableState<Boolean>, value: Boolean) { state.value = value }

/**
 * The picked date string replaces the state value only when the picker returns one.
 */
private fun onDatePickerOpen175(context: Context, state: MutableState<String>) {
            showDatePicker(context) {
                setStringState77(state, it) 
            }
        }
