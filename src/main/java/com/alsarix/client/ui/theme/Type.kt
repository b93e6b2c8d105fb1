/*
 * Typography().run exposes the default styles, and copy replaces only the two title styles,
 * leaving every other style at its Material 3 default.
 */
package com.alsarix.client.ui.theme

import androidx.compose.material3.Typography
import androidx.compose.ui.text.font.FontWeight

/** Material defaults with bolder titles. */
val appTypography: Typography = Typography().run {
    copy(
        titleLarge = titleLarge.copy(fontWeight = FontWeight.Bold),
        titleMedium = titleMedium.copy(fontWeight = FontWeight.SemiBold),
    )
}
