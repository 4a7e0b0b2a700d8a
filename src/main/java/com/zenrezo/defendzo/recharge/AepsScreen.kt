package com.zenrezo.defendzo.recharge

import androidx.compose.runtime.Composable
import androidx.navigation.NavController

/**
 * AEPS (Aadhaar-enabled payment) form: the bank takes the operator's place and the Aadhaar number
 * the number's; the type "aeps" tags the request.
 */
@Composable
fun AepsScreen(navController: NavController) {
    // navController is not passed on, since RechargeBaseScreen takes none; this form has no
    // navigation of its own.
    RechargeBaseScreen(
        title = "AEPS",
        operators = listOf("SBI", "HDFC BANK", "ICICI BANK", "AXIS BANK", "PNB", "BANK OF BARODA"),
        hint = "Enter Aadhaar Number",
        type = "aeps"
    )
}
