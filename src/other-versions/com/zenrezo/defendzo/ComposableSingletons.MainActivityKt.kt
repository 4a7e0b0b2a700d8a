/*
 * Holds nested composable bodies: lambda_3 wraps lambda_2 in DefendzoTheme, and lambda_2 draws a
 * background Surface holding lambda_1.
 */
package com.zenrezo.defendzo

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import com.zenrezo.defendzo.ui.theme.DefendzoTheme

internal object `ComposableSingletons$MainActivityKt` {
  /**
   * Empty content, so the surface shows only its background colour.
   */
  internal val lambda_1: @Composable () -> Unit = {
  }

  // Root surface filled with the theme's background colour.
  internal val lambda_2: @Composable () -> Unit = {
    Surface(color = MaterialTheme.colorScheme.background, content = lambda_1)
  }

  internal val lambda_3: @Composable () -> Unit = {
    DefendzoTheme(content = lambda_2)
  }
}
