package unified.vpn.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.DhcpInfo;
import android.net.wifi.SupplicantState;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.ParcelFileDescriptor;

import androidx.annotation.NonNull;

import java.net.InetAddress;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowWifiInfo;

/**
 * Looks names up through the test DNS server (dnsmasq on 127.0.0.1, see dnsmasq.conf).
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowSocketParcelFileDescriptor.class)
public class ProtectedDnsTest {

    /**
     * Filled in call order by the descriptor overload of bypassSocket; sockets() is compared
     * against its size.
     */
    final List<ParcelFileDescriptor> bypassed = new ArrayList<>();

    final VpnRouter vpnRouter = new VpnRouter() {
        @Override
        public boolean bypassSocket(@NonNull ParcelFileDescriptor fileDescriptor) {
            bypassed.add(fileDescriptor);
            return true;
        }

        @Override
        public boolean bypassSocket(int socket) {
            return true;
        }
    };

    /** Puts Wi-Fi in the given state with DHCP's DNS servers dns1 and dns2, first octet in the low byte as DhcpInfo holds them. */
    static Context wifi(@NonNull SupplicantState state, int dns1, int dns2) {
        Context context = RuntimeEnvironment.getApplication();
        WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        WifiInfo wifiInfo = ShadowWifiInfo.newInstance();
        shadowOf(wifiInfo).setSupplicantState(state);
        shadowOf(wifiManager).setConnectionInfo(wifiInfo);
        // A zero server field is skipped when read, as SystemDnsConfigTest shows.
        DhcpInfo dhcpInfo = new DhcpInfo();
        dhcpInfo.dns1 = dns1;
        dhcpInfo.dns2 = dns2;
        shadowOf(wifiManager).setDhcpInfo(dhcpInfo);
        return context;
    }

    /**
     * Low byte first: 0x7f, 0x00, 0x00, 0x01 gives 127.0.0.1.
     */
    static final int LOCALHOST = 0x0100007f;

    ProtectedDns create(@NonNull SupplicantState state) {
        // dns2 is 0, so DHCP offers only the local server.
        ProtectedDns dns = ProtectedDns.create(wifi(state, LOCALHOST, 0), vpnRouter);
        assertNotNull(dns);
        return dns;
    }

    static List<String> addresses(@NonNull List<InetAddress> addresses) {
        List<String> result = new ArrayList<>();
        for (InetAddress address : addresses) {
            result.add(address.getHostAddress());
        }
        return result;
    }

    /**
     * Counts the UDP sockets and TCP descriptors that all delegates still hold, which is what the
     * bypass list and clear are checked against.
     */
    int sockets(@NonNull ProtectedDns dns) {
        int sockets = 0;
        for (RoutedProtectedDns delegate : dns.delegates) {
            sockets += delegate.datagramSocketsMap.size() + delegate.socketHolder.fileDescriptorMap.size();
        }
        return sockets;
    }

    @Test
    public void resolvesThroughSystemDnsAndBypassesEachSocket() throws Exception {
        ProtectedDns dns = create(SupplicantState.COMPLETED);
        // getHostAddress prints IPv6 uncompressed, hence fd00:0:0:0:0:0:0:2 rather than fd00::2.
        assertEquals(List.of("10.0.0.1"), addresses(dns.lookup("one.test")));
        assertEquals(List.of("10.0.0.2", "fd00:0:0:0:0:0:0:2"), addresses(dns.lookup("dual.test")));
        assertFalse(bypassed.isEmpty());
        // Each socket still held matches exactly one recorded bypass.
        assertEquals(bypassed.size(), sockets(dns));
    }

    @Test
    public void resolvesHostWithAaaaRecordsOnly() throws Exception {
        assertEquals(List.of("fd00:0:0:0:0:0:0:6"), addresses(create(SupplicantState.COMPLETED).lookup("six.test")));
    }

    @Test
    public void truncatedAnswerIsRetriedOverTcp() throws Exception {
        ProtectedDns dns = create(SupplicantState.COMPLETED);
        // 40 addresses come back for big.test, and the first delegate is left holding one TCP
        // descriptor from the retry.
        assertEquals(40, dns.lookup("big.test").size());
        assertEquals(1, dns.delegates.get(0).socketHolder.fileDescriptorMap.size());
    }

    @Test
    public void clearReleasesClosedSockets() throws Exception {
        ProtectedDns dns = create(SupplicantState.COMPLETED);
        dns.lookup("big.test");
        // The UDP socket and the TCP descriptor are both still held, so the count exceeds one.
        assertTrue(sockets(dns) > 1);
        dns.clear();
        assertEquals(0, sockets(dns));
    }

    @Test
    public void unknownOrMalformedNameGivesEmptyList() throws Exception {
        ProtectedDns dns = create(SupplicantState.COMPLETED);
        assertTrue(dns.lookup("nope.test").isEmpty());
        // "bad..name" has an empty label; like an unknown name, it gives an empty list instead of
        // an exception.
        assertTrue(dns.lookup("bad..name").isEmpty());
    }

    @Test
    public void resolvesThroughFallbackWithoutWifi() throws Exception {
        ProtectedDns dns = create(SupplicantState.DISCONNECTED);
        // With Wi-Fi disconnected, SystemDnsConfig reads no servers, yet exactly one delegate is
        // created and the lookup still succeeds through it.
        assertEquals(1, dns.delegates.size());
        assertEquals(List.of("10.0.0.1"), addresses(dns.lookup("one.test")));
    }
}
