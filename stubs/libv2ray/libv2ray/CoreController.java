// Stand-in for libv2ray's CoreController (the gomobile-bound Xray core, not served by any
// registry): instead of Xray it runs a minimal SOCKS5 server (no auth, CONNECT only, no UDP) on
// the config's socks inbound, connects directly to each target and counts the relayed bytes as
// the "proxy" outbound's uplink/downlink.
package libv2ray;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;
import org.json.JSONArray;
import org.json.JSONObject;

public final class CoreController {
    private final CoreCallbackHandler handler;
    private final AtomicLong uplink = new AtomicLong();
    private final AtomicLong downlink = new AtomicLong();
    private final Set<Socket> sockets = ConcurrentHashMap.newKeySet();
    private volatile ServerSocket server;
    private volatile boolean running;

    CoreController(CoreCallbackHandler handler) {
        this.handler = handler;
    }

    public boolean isRunning() {
        return running;
    }

    /** Listens on the socks inbound; throws on bad JSON or when the config has no socks inbound. */
    public void startLoop(String configJson, int tunFd) throws Exception {
        if (running) return;
        JSONObject inbound = null;
        JSONArray inbounds = new JSONObject(configJson).optJSONArray("inbounds");
        for (int i = 0; inbounds != null && i < inbounds.length(); i++) {
            JSONObject o = inbounds.getJSONObject(i);
            if ("socks".equals(o.optString("protocol"))) { inbound = o; break; }
        }
        if (inbound == null) throw new IllegalArgumentException("config has no socks inbound");
        String listen = inbound.optString("listen", "127.0.0.1");
        if (listen.isEmpty()) listen = "127.0.0.1";
        ServerSocket ss = new ServerSocket();
        ss.setReuseAddress(true);
        ss.bind(new InetSocketAddress(InetAddress.getByName(listen), inbound.getInt("port")));
        server = ss;
        running = true;
        daemon("stub-core-accept", () -> acceptLoop(ss));
        if (handler != null) handler.startup();
    }

    /** Bytes of the "proxy" outbound since the previous query of the same direction. */
    public long queryStats(String tag, String direct) {
        // Xray keeps counters per outbound tag, so direct traffic would be counted under its own
        // tag. Here every connection goes out directly but is counted as "proxy", and any other
        // tag reads 0.
        if (!"proxy".equals(tag)) return 0L;
        if ("uplink".equals(direct)) return uplink.getAndSet(0L);
        if ("downlink".equals(direct)) return downlink.getAndSet(0L);
        return 0L;
    }

    public void stopLoop() {
        boolean was = running;
        running = false;
        ServerSocket ss = server;
        server = null;
        closeQuietly(ss);
        for (Socket s : sockets) closeQuietly(s);
        sockets.clear();
        if (was && handler != null) handler.shutdown();
    }

    private void acceptLoop(ServerSocket ss) {
        while (!ss.isClosed()) {
            try {
                Socket client = ss.accept();
                sockets.add(client);
                daemon("stub-core-client", () -> serve(client));
            } catch (IOException e) {
                return;
            }
        }
    }

    private void serve(Socket client) {
        Socket target = null;
        try {
            DataInputStream in = new DataInputStream(client.getInputStream());
            OutputStream out = client.getOutputStream();
            // Greeting: VER, NMETHODS, METHODS; only "no authentication" (0x00) is offered back.
            if (in.readUnsignedByte() != 5) return;
            byte[] methods = new byte[in.readUnsignedByte()];
            in.readFully(methods);
            boolean noAuth = false;
            for (byte m : methods) noAuth |= m == 0;
            out.write(new byte[] {5, (byte) (noAuth ? 0x00 : 0xFF)});
            out.flush();
            if (!noAuth) return;
            // Request: VER, CMD, RSV, ATYP, DST.ADDR, DST.PORT.
            in.readUnsignedByte();
            int cmd = in.readUnsignedByte();
            in.readUnsignedByte();
            int atyp = in.readUnsignedByte();
            String host;
            if (atyp == 1 || atyp == 4) {
                byte[] addr = new byte[atyp == 1 ? 4 : 16];
                in.readFully(addr);
                host = InetAddress.getByAddress(addr).getHostAddress();
            } else if (atyp == 3) {
                byte[] name = new byte[in.readUnsignedByte()];
                in.readFully(name);
                host = new String(name, StandardCharsets.US_ASCII);
            } else {
                reply(out, 5);
                return;
            }
            int port = in.readUnsignedShort();
            // Only CONNECT (1) is served. UDP ASSOCIATE, which a real socks inbound can offer, is
            // refused here with code 5.
            if (cmd != 1) { reply(out, 5); return; }
            target = new Socket();
            sockets.add(target);
            try {
                target.connect(new InetSocketAddress(host, port), 10_000);
            } catch (IOException e) {
                reply(out, 5);
                return;
            }
            reply(out, 0);
            Socket t = target;
            Thread down = daemon("stub-core-down", () -> relay(t, client, downlink));
            relay(client, t, uplink);
            down.join();
        } catch (Exception ignored) {
            // A broken client only ends its own connection.
        } finally {
            closeQuietly(client);
            closeQuietly(target);
            sockets.remove(client);
            if (target != null) sockets.remove(target);
        }
    }

    /** Copies from one socket to the other, counting bytes, then half-closes the receiving side. */
    private static void relay(Socket from, Socket to, AtomicLong counter) {
        byte[] buf = new byte[16 * 1024];
        try {
            InputStream in = from.getInputStream();
            OutputStream out = to.getOutputStream();
            int n;
            while ((n = in.read(buf)) >= 0) {
                out.write(buf, 0, n);
                out.flush();
                counter.addAndGet(n);
            }
            to.shutdownOutput();
        } catch (IOException e) {
            closeQuietly(from);
            closeQuietly(to);
        }
    }

    private static void reply(OutputStream out, int code) throws IOException {
        out.write(new byte[] {5, (byte) code, 0, 1, 0, 0, 0, 0, 0, 0});
        out.flush();
    }

    private static Thread daemon(String name, Runnable r) {
        Thread t = new Thread(r, name);
        t.setDaemon(true);
        t.start();
        return t;
    }

    private static void closeQuietly(AutoCloseable c) {
        if (c == null) return;
        try {
            c.close();
        } catch (Exception ignored) {
            // already closed
        }
    }
}
