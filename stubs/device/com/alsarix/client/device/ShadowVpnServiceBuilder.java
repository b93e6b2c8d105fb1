// Stand-in for the TUN device Robolectric lacks: VpnService.Builder.establish() hands back a
// descriptor of a fresh temp file instead of a TUN interface. Named in robolectric.properties as
// shadows=com.alsarix.client.device.ShadowVpnServiceBuilder (compiled with the tests).
package com.alsarix.client.device;

import android.net.VpnService;
import android.os.ParcelFileDescriptor;
import java.io.File;
import java.io.IOException;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(VpnService.Builder.class)
public class ShadowVpnServiceBuilder {

    @Implementation
    protected ParcelFileDescriptor establish() {
        try {
            File tun = File.createTempFile("tun", ".dev");
            tun.deleteOnExit();
            return ParcelFileDescriptor.open(tun, ParcelFileDescriptor.MODE_READ_WRITE);
        } catch (IOException e) {
            return null;
        }
    }
}
