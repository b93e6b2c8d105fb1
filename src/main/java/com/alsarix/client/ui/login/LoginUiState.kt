/*
 * An immutable snapshot of the login form; the defaults give an empty subscription form, and a
 * null error means none is shown.
 */
package com.alsarix.client.ui.login

data class LoginUiState(
    val mode: LoginMode = LoginMode.SUBSCRIPTION,
    val subUrl: String = "",
    val subName: String = "",
    val panelUrl: String = "",
    val username: String = "",
    val password: String = "",
    val isLoading: Boolean = false,
    val error: String? = null,
)
