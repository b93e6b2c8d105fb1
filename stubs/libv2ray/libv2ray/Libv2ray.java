// Stand-in for libv2ray's Libv2ray (the gomobile-bound Xray core, not served by any registry):
// the static entry points XrayCoreManager calls. The delay test is a plain TCP connect to the
// proxy server, not a request through it.
package libv2ray;

import java.net.InetSocketAddress;
import java.net.Socket;
import org.json.JSONArray;
import org.json.JSONObject;

public final class Libv2ray {
    private static volatile String assetsPath = "";

    private Libv2ray() {}

    /** Records the assets path; the stand-in needs no geo files. */
    public static void initCoreEnv(String assetsPath, String key) {
        Libv2ray.assetsPath = assetsPath == null ? "" : assetsPath;
    }

    public static CoreController newCoreController(CoreCallbackHandler handler) {
        return new CoreController(handler);
    }

    public static String checkVersionX() {
        return "stand-in core (stubs/libv2ray)";
    }

    /**
     * Times a TCP connect (3 s timeout) to the server of the outbound tagged "proxy"
     * (settings.vnext[0] or settings.servers[0]). Returns ms, at least 1, or -1 on any failure.
     */
    public static long measureOutboundDelay(String configJson, String url) {
        // The url argument is never used, so the result is only the TCP connect time to the first
        // server of the first outbound tagged "proxy". The real core makes a request through the
        // proxy instead.
        try {
            JSONArray outbounds = new JSONObject(configJson).getJSONArray("outbounds");
            for (int i = 0; i < outbounds.length(); i++) {
                JSONObject o = outbounds.getJSONObject(i);
                if (!"proxy".equals(o.optString("tag"))) continue;
                JSONObject settings = o.getJSONObject("settings");
                JSONArray list = settings.has("vnext") ? settings.getJSONArray("vnext") : settings.getJSONArray("servers");
                JSONObject server = list.getJSONObject(0);
                InetSocketAddress target = new InetSocketAddress(server.getString("address"), server.getInt("port"));
                long start = System.nanoTime();
                try (Socket s = new Socket()) {
                    s.connect(target, 3000);
                }
                return Math.max(1L, (System.nanoTime() - start) / 1_000_000L);
            }
            return -1L;
        } catch (Exception e) {
            return -1L;
        }
    }
}
