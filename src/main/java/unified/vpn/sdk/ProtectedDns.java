/*
 * Resolves hostnames for OkHttp by trying a chain of RoutedProtectedDns delegates, one per Wi-Fi
 * DHCP DNS server plus one fallback server, whose sockets are bypassed from the VPN through
 * VpnRouter. create sets up dnsjava's Android resolver config, builds the chain and returns null
 * on any failure. lookup stops at the first delegate that answers with addresses, and clear asks
 * every delegate to free descriptors of sockets already closed.
 */
package unified.vpn.sdk;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.List;

import okhttp3.Dns;

import org.xbill.DNS.Lookup;
import org.xbill.DNS.config.AndroidResolverConfigProvider;

public class ProtectedDns implements Dns {

    @NonNull
    private static final Logger LOGGER = Logger.create("ProtectedDns");

    @NonNull
    final List<RoutedProtectedDns> delegates;

    private ProtectedDns(@NonNull List<RoutedProtectedDns> delegates) {
        this.delegates = delegates;
    }

    @Nullable
    public static ProtectedDns create(@NonNull Context context, @NonNull VpnRouter vpnRouter) {
        try {
            List<RoutedProtectedDns> delegates = new ArrayList<>();

            AndroidResolverConfigProvider.setContext(context);
            Lookup.refreshDefault();

            SystemDnsConfig systemDnsConfig = new SystemDnsConfig(context);
            // Empty when Wi-Fi is not connected, which leaves only the fallback delegate.
            List<InetAddress> systemDns = systemDnsConfig.read();
            for (InetAddress inetAddress : systemDns) {
                delegates.add(new RoutedProtectedDns(inetAddress, vpnRouter));
            }

            // Add fallbacks
            delegates.add(new RoutedProtectedDns(
                    InetAddress.getByName(System.getProperty("protected.dns.fallback", "8.8.8.8")),
                    vpnRouter
            ));

            return new ProtectedDns(delegates);
        } catch (Throwable e) {
            LOGGER.error(e, "create");
            return null;
        }
    }

    @Override
    @NonNull
    public List<InetAddress> lookup(@NonNull String hostname) throws UnknownHostException {
        // A delegate that throws is logged and skipped; if every delegate fails or returns
        // nothing, an empty list comes back rather than UnknownHostException.
        List<InetAddress> addresses = new ArrayList<>();
        for (Dns dns : delegates) {
            try {
                List<InetAddress> addrs = dns.lookup(hostname);
                addresses.addAll(addrs);
                // Addresses are added before this check, so an empty result simply moves on to the
                // next delegate.
                if (!addrs.isEmpty()) {
                    break;
                }
            } catch (Throwable e) {
                LOGGER.error(e);
            }
        }
        return addresses;
    }

    /**
     * Releases file descriptors of already closed sockets held by every delegate.
     */
    public void clear() {
        LOGGER.verbose("Clearing allocated file descriptors");
        for (RoutedProtectedDns dns: delegates) {
            dns.clear();
        }
    }

}
