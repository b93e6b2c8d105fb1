@file:JvmName("AppViewModelProviderKt")

package com.alsarix.client.ui

import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewmodel.CreationExtras
import com.alsarix.client.XrayApplication

/**
 * Throws if the extras lack the application or it isn't XrayApplication.
 */
internal fun CreationExtras.app(): XrayApplication =
    this[ViewModelProvider.AndroidViewModelFactory.APPLICATION_KEY] as XrayApplication
