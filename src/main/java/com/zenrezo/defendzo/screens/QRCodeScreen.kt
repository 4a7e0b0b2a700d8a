package com.zenrezo.defendzo.screens

import android.graphics.Bitmap
import android.graphics.Color
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.unit.dp
import com.google.zxing.BarcodeFormat
import com.google.zxing.qrcode.QRCodeWriter

/**
 * Turns the typed text into a QR code image.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun QRCodeScreen() {
    var text by remember { mutableStateOf("") }
    // QRCodeWriter rejects empty contents, so an empty field draws no code.
    val bitmap = remember(text) { if (text.isNotEmpty()) qrCodeBitmap(text) else null }

    Scaffold(
        topBar = { TopAppBar(title = { Text("QR Generator") }) }
    ) { padding ->
        Column(
            Modifier.padding(padding).padding(16.dp).fillMaxWidth(),
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            OutlinedTextField(
                value = text,
                onValueChange = { text = it },
                label = { Text("Text or link") },
                modifier = Modifier.fillMaxWidth()
            )
            Spacer(Modifier.height(24.dp))
            if (bitmap != null) {
                Image(bitmap.asImageBitmap(), contentDescription = "QR Code", modifier = Modifier.size(260.dp))
            } else if (text.isNotEmpty()) {
                Text("Text too long for a QR code")
            }
        }
    }
}

private fun qrCodeBitmap(text: String): Bitmap? {
    val size = 512
    val matrix = try {
        QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, size, size)
    } catch (e: Exception) {
        // Text too long for a QR code.
        return null
    }
    val bmp = Bitmap.createBitmap(size, size, Bitmap.Config.RGB_565)
    for (x in 0 until size)
        for (y in 0 until size)
            bmp.setPixel(x, y, if (matrix.get(x, y)) Color.BLACK else Color.WHITE)
    return bmp
}
