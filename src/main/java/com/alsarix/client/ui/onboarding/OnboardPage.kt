/*
 * One onboarding page: title and description string resources, optional icon.
 */
package com.alsarix.client.ui.onboarding

import androidx.compose.ui.graphics.vector.ImageVector

internal data class OnboardPage(
    val titleRes: Int,
    val descRes: Int,
    val icon: ImageVector? = null,
)
