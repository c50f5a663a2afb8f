/*
 * Reads up to two DNS server addresses from the current Wi-Fi DHCP lease. Returns an empty list
 * when there is no Wi-Fi connection info, or when Wi-Fi is neither connected nor obtaining an
 * address; other network types are not consulted.
 */
package unified.vpn.sdk;

import android.content.Context;
import android.net.NetworkInfo;
import android.net.wifi.SupplicantState;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

import androidx.annotation.NonNull;

import java.net.InetAddress;
import java.util.ArrayList;
import java.util.List;

/**
 * Reads system DNS configuration.
 */
public class SystemDnsConfig {

    @NonNull
    private static final Logger LOGGER = Logger.create("SystemDnsConfig");

    @NonNull
    private final Context context;

    public SystemDnsConfig(@NonNull Context context) {
        this.context = context;
    }

    @NonNull
    List<InetAddress> read() {
        int dns;

        List<InetAddress> ips = new ArrayList<>();

        WifiManager wifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        WifiInfo wifiInfo = wifiManager.getConnectionInfo();
        if (wifiInfo != null) {
            SupplicantState state = wifiInfo.getSupplicantState();

            NetworkInfo.DetailedState detailedState = WifiInfo.getDetailedStateOf(state);
            // OBTAINING_IPADDR is accepted along with CONNECTED, so servers are read while DHCP is
            // still completing.
            if (detailedState == NetworkInfo.DetailedState.CONNECTED ||
                    detailedState == NetworkInfo.DetailedState.OBTAINING_IPADDR) {

                dns = wifiManager.getDhcpInfo().dns1;
                // Zero marks an absent server and is skipped; a failed conversion is logged, and
                // the second server is still read.
                if (dns != 0) {
                    try {
                        ips.add(InetAddress.getByAddress(toIPByteArray(dns)));
                    } catch (Throwable e) {
                        LOGGER.error(e);
                    }
                }

                dns = wifiManager.getDhcpInfo().dns2;
                if (dns != 0) {
                    try {
                        ips.add(InetAddress.getByAddress(toIPByteArray(dns)));
                    } catch (Throwable e) {
                        LOGGER.error(e);
                    }
                }
            }
        }

        return ips;
    }

    @NonNull
    public static byte[] toIPByteArray(final int addr) {
        return new byte[]{(byte) addr, (byte) (addr >>> 8), (byte) (addr >>> 16), (byte) (addr >>> 24)};
    }

}
