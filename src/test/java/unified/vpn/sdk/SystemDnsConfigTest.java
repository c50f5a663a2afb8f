/*
 * Checks that SystemDnsConfig reads DhcpInfo's DNS integers, low byte first, as addresses only
 * while Wi-Fi is connected, and that it drops a zero entry.
 */
package unified.vpn.sdk;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.net.wifi.SupplicantState;

import java.net.InetAddress;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SystemDnsConfigTest {

    static final int DNS1 = 0x04030201;
    static final int DNS2 = 0x08070605;

    @Test
    public void readsDhcpServersWhenConnected() throws Exception {
        assertEquals(List.of(InetAddress.getByName("1.2.3.4"), InetAddress.getByName("5.6.7.8")),
                new SystemDnsConfig(ProtectedDnsTest.wifi(SupplicantState.COMPLETED, DNS1, DNS2)).read());
        // A zero dns1 is left out, so only the second server remains.
        assertEquals(List.of(InetAddress.getByName("5.6.7.8")),
                new SystemDnsConfig(ProtectedDnsTest.wifi(SupplicantState.COMPLETED, 0, DNS2)).read());
    }

    @Test
    public void readsNoneWhenDisconnected() {
        // Disconnected Wi-Fi gives an empty list even though both servers are set.
        assertTrue(new SystemDnsConfig(ProtectedDnsTest.wifi(SupplicantState.DISCONNECTED, DNS1, DNS2)).read().isEmpty());
    }

    @Test
    public void toIPByteArrayTakesLowByteFirst() {
        // The top byte 0xfe is above 0x7f, so this checks it comes out as the byte (byte) 0xfe in
        // the last position.
        assertArrayEquals(new byte[]{1, 2, 3, (byte) 0xfe}, SystemDnsConfig.toIPByteArray(0xfe030201));
    }
}
