package com.zenrezo.defendzo

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import com.zenrezo.defendzo.ui.theme.DefendzoTheme

// MainActivity's content: the app theme around the navigation graph, which starts at the splash.
@Composable
fun SplashScreenContent() {
    DefendzoTheme {
        // Surface supplies the theme's background colour and matching content colour to every
        // screen in the graph.
        Surface(color = MaterialTheme.colorScheme.background) {
            DefendzoAppNavigation()
        }
    }
}
