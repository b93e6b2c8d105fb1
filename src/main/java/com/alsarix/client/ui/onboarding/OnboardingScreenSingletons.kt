package com.alsarix.client.ui.onboarding

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import com.alsarix.client.R

// Label of the onboarding skip button.
internal val skipButtonLabel: @Composable RowScope.() -> Unit = {
    Text(stringResource(R.string.onboard_skip))
}
