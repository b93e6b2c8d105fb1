// Stand-in for TProxyService, the JNI bridge to the native hev-socks5-tunnel (a device-level
// TUN-to-SOCKS piece no registry serves): a plain stand-in that only records its state.
package com.v2ray.ang.service;

public final class TProxyService {
    public static volatile boolean running;
    public static volatile String configPath;
    public static volatile int tunFd = -1;

    private TProxyService() {}

    public static void TProxyStartService(String configPath, int fd) {
        TProxyService.configPath = configPath;
        TProxyService.tunFd = fd;
        running = true;
    }

    public static void TProxyStopService() {
        running = false;
        tunFd = -1;
    }
}
