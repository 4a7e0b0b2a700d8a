/*
 * Shows a short "Mapping Removed" toast; its nullable Void parameter fits result-less success
 * callbacks.
 */
package com.zenrezo.defendzo.screens

import android.content.Context
import android.widget.Toast

class PincodeMappingRemovedHandler(private val context: Context) : (Void?) -> Unit {
    override fun invoke(it: Void?) {
        Toast.makeText(context, "Mapping Removed", Toast.LENGTH_SHORT).show()
    }
}
