// Stand-in for libv2ray's CoreCallbackHandler (the gomobile-bound Xray core, not served by any
// registry): the callbacks XrayCoreManager implements.
package libv2ray;

/** Callbacks from the core: started, stopped, and status messages. */
public interface CoreCallbackHandler {
    long startup();

    long shutdown();

    long onEmitStatus(long code, String message);
}
