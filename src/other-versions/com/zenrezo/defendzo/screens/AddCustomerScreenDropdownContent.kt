/*
 * Builds the tenure choices of a dropdown menu from a list of option strings, all reading and
 * writing caller-owned MutableState objects. Clicking an item passes the option to setTenure,
 * closes the menu through expandedState and hands the price, fee, down-payment and result states
 * to computeFinance.
 */
package com.zenrezo.defendzo.screens

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

/**
 * The class creates no state of its own, so the caller must pass the same MutableState objects
 * that its form reads.
 */
internal class AddCustomerScreenDropdownContent(
    private val tenureOptions: List<String>,
    private val tenureState: MutableState<String>,
    private val expandedState: MutableState<Boolean>,
    private val productPriceState: MutableState<String>,
    private val processingFeeState: MutableState<String>,
    private val totalAmountState: MutableState<String>,
    private val downPaymentState: MutableState<String>,
    private val financeAmountState: MutableState<String>,
    private val emiState: MutableState<String>,
    private val financerAmountState: MutableState<String>,
) {

    /**
     * Because it extends ColumnScope, it can only be called inside a column-scoped content lambda,
     * such as a dropdown's content.
     */
    @Composable
    fun ColumnScope.TenureDropdownItems() {
        // One item per option, in list order. An empty list gives an empty menu, and duplicate
        // strings give duplicate items.
        tenureOptions.forEach { option ->
            DropdownMenuItem(
                text = { TenureItemText(option) },
                onClick = {
                    // Select the tenure, close the menu and recalculate the finance figures
                    setTenure(tenureState, option)
                    setExpanded(expandedState, false)
                    computeFinance(
                        productPriceState,
                        tenureState,
                        processingFeeState,
                        totalAmountState,
                        downPaymentState,
                        financeAmountState,
                        emiState,
                        financerAmountState
                    )
                }
            )
        }
    }
}
