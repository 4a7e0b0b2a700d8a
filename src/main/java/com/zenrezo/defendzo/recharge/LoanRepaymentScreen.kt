/*
 * Shows the loan repayment form by giving RechargeBaseScreen its title, four lender names, a loan
 * number hint and the type key loan.
 */
package com.zenrezo.defendzo.recharge

import androidx.compose.runtime.Composable
import androidx.navigation.NavController

@Composable
fun LoanRepaymentScreen(navController: NavController) {
    RechargeBaseScreen(
        title = "Loan Repayment",
        operators = listOf("BAJAJ FINANCE", "HDB FINANCE", "MUTHOOT", "TVS CREDIT"),
        hint = "Enter Loan Number",
        type = "loan"
    )
}
