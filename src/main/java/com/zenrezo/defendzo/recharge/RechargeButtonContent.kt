/*
 * Picks the recharge button's inner content from a loading flag whose state is supplied by the
 * caller; this class only reads it.
 */
package com.zenrezo.defendzo.recharge

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.sp

// Content of the recharge button: a spinner while loading, otherwise the label.
internal class RechargeButtonContent(private val loading: MutableState<Boolean>) {
    @Composable
    operator fun invoke(buttonScope: RowScope) {
        // Reading value during composition subscribes this content, so any change to the flag
        // recomposes it.
        if (loading.value) {
            // White is set explicitly so the spinner shows against the button background.
            CircularProgressIndicator(color = Color.White)
        } else {
            Text("Recharge Now", fontSize = 18.sp)
        }
    }
}
