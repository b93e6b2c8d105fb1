/*
 * Lists VPN connection states; only CONNECTING and CONNECTED report isActive, while STOPPING does
 * not.
 */
package com.alsarix.client.data.model

enum class VpnState {
    DISCONNECTED,
    CONNECTING,
    CONNECTED,
    STOPPING,
    ERROR;

    val isActive: Boolean get() = this == CONNECTING || this == CONNECTED
}
