/*
 * Holds two composable bodies for navigation destinations, each run in an animated content scope
 * with its back-stack entry.
 */
package com.zenrezo.defendzo

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import com.zenrezo.defendzo.screens.DealerReportsScreen
import com.zenrezo.defendzo.screens.QRCodeScreen

internal object `ComposableSingletons$NavigationKt` {
  /**
   * The entry argument is never read, so the screen gets no route arguments.
   */
  internal val lambda_1: @Composable AnimatedContentScope.(NavBackStackEntry) -> Unit = {
    DealerReportsScreen()
  }

  internal val lambda_2: @Composable AnimatedContentScope.(NavBackStackEntry) -> Unit = {
    QRCodeScreen()
  }
}
