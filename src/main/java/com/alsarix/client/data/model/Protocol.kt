package com.alsarix.client.data.model

/** Supported proxy protocols. */
enum class Protocol { VMESS, VLESS, TROJAN, SHADOWSOCKS }
