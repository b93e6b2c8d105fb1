/*
 * Picks which form fields are validated and which repository login runs.
 */
package com.alsarix.client.ui.login

enum class LoginMode { SUBSCRIPTION, PANEL }
