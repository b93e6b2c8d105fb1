package com.alsarix.client.core

/**
 * Shared constants; the tag and counter strings must match names used in the generated xray
 * config, or routing and stats lookups find nothing.
 */
object AppConfig {
    // ---- local proxy ----
    const val SOCKS_PORT = 10808
    const val LOOPBACK = "127.0.0.1"

    // ---- private TUN subnet ----
    const val PRIVATE_VLAN4_CLIENT = "26.26.26.1"
    /**
     * Router addresses sit in the same private subnet as the client ones, giving the TUN interface
     * a peer for each IP family.
     */
    const val PRIVATE_VLAN4_ROUTER = "26.26.26.2"
    const val PRIVATE_VLAN6_CLIENT = "da26:2626::1"
    const val PRIVATE_VLAN6_ROUTER = "da26:2626::2"
    const val VPN_MTU = 1500

    // ---- DNS ----
    const val DNS_PROXY = "1.1.1.1"
    const val DNS_DIRECT = "223.5.5.5"

    // ---- outbound tags in generated xray config ----
    const val TAG_PROXY = "proxy"
    /**
     * These tags name outbounds in the generated config; TAG_PROXY is also the outbound whose
     * traffic counters are queried.
     */
    const val TAG_DIRECT = "direct"
    const val TAG_BLOCK = "block"

    // ---- native library name ----
    const val TUN2SOCKS = "libtun2socks.so"

    // ---- intent actions ----
    const val ACTION_START = "com.alsarix.client.action.START"
    const val ACTION_STOP = "com.alsarix.client.action.STOP"
    const val EXTRA_CONFIG = "extra_config_json"
    const val EXTRA_REMARK = "extra_remark"

    // ---- notification ----
    const val NOTIFICATION_CHANNEL_ID = "xray_vpn_channel"
    const val NOTIFICATION_ID = 1

    // ---- auto ping / best server ----
    const val AUTO_PING_DEFAULT_MINUTES = 5
    const val AUTO_PING_MIN_MINUTES = 1
    const val AUTO_PING_MAX_MINUTES = 15
    const val MAX_SESSION_HISTORY = 60

    // ---- Smart smooth mode ----
    const val SMART_CHECK_INTERVAL_MS = 25_000L  // background re-test every 25 seconds
    const val SMART_PING_THRESHOLD_MS = 900      // ping above this => weak
    /**
     * With a 25 s interval and 2 strikes, a weak server is left after roughly 50 seconds of slow
     * pings.
     */
    const val SMART_STRIKES_BEFORE_SWITCH = 2    // consecutive weak checks before switching

    // ---- site links ----
    const val SITE_LOGIN_URL = "https://vpnsite.example/login.html"
    const val FREE_CONFIGS_URL = "https://vpnsite.example/info/freeconfig.php"
    const val EMERGENCY_CONFIGS_URL = "https://vpnsite.example/info/emergency.php"
    const val ANNOUNCEMENTS_URL = "https://vpnsite.example/notice/index.php"
    const val SPEEDTEST_URL = "https://fast.com"
    const val SUPPORT_URL = "https://vpnsite.example/support/index.php"
    const val TELEGRAM_BOT_URL = "https://t.me/ExampleClientBot"
    const val TELEGRAM_CHANNEL_URL = "https://t.me/exampleclientchannel"
    const val GITHUB_CONFIG_URL = "https://github.com/example-user/example-configs/blob/main/All_Configs_Sub.txt"

    // download URL of the latest app build
    const val APP_UPDATE_URL = "https://vpnsite.example/game/client-v.3.apk"

    // subscription auto-update interval (milliseconds)
    const val SUB_AUTO_UPDATE_INTERVAL_MS = 24L * 60L * 60L * 1000L   // every 24 hours

    // ---- external tools / lookups ----
    const val IP_INFO_URL = "https://ipwho.is/"
    const val DNS_TOOL_URL = "https://vpnsite.example/tools/DNSTool.php"

    // ---- traffic counter tags ----
    const val UP_LINK = "uplink"
    const val DOWN_LINK = "downlink"

    // ---- url test ----
    const val DELAY_TEST_URL = "https://www.gstatic.com/generate_204"
}
