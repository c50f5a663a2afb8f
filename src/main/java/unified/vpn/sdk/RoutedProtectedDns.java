/*
 * Resolves a hostname against one DNS server with dnsjava, issuing an A query and then an AAAA
 * query through a resolver whose sockets are excluded from the VPN. Each socket the resolver
 * decorates is turned into a ParcelFileDescriptor, passed to VpnRouter.bypassSocket and recorded
 * in socketHolder or datagramSocketsMap; clear later closes the descriptors of sockets that have
 * since been closed. lookup runs getAllByNameCustom, which maps the records from lookupHostName to
 * addresses carrying the queried host name.
 */
package unified.vpn.sdk;

import android.os.ParcelFileDescriptor;

import androidx.annotation.NonNull;

import java.io.IOException;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import okhttp3.Dns;

import org.xbill.DNS.AAAARecord;
import org.xbill.DNS.ARecord;
import org.xbill.DNS.DecorableProtectedResolver;
import org.xbill.DNS.DecorateInfo;
import org.xbill.DNS.Lookup;
import org.xbill.DNS.Record;
import org.xbill.DNS.SimpleResolver;
import org.xbill.DNS.SocketDecorator;
import org.xbill.DNS.TextParseException;
import org.xbill.DNS.Type;

class RoutedProtectedDns implements Dns {

    @NonNull
    private static final Logger LOGGER = Logger.create("ProtectedDns");

    @NonNull
    private final InetAddress server;

    @NonNull
    private final VpnRouter vpnRouter;

    /**
     * Descriptors of stream sockets, kept until clear finds their socket closed.
     */
    @NonNull
    final SocketHolder socketHolder = new SocketHolder();

    /**
     * Descriptors of datagram sockets; every access synchronizes on the map itself, as in decorate
     * and clearDatagramSockets.
     */
    @NonNull
    final Map<DatagramSocket, ParcelFileDescriptor> datagramSocketsMap = new HashMap<>();

    public RoutedProtectedDns(@NonNull InetAddress server, @NonNull VpnRouter vpnRouter) {
        this.server = server;
        this.vpnRouter = vpnRouter;
    }

    @NonNull
    private InetAddress[] getAllByNameCustom(@NonNull String host) throws UnknownHostException {
        Record[] records = lookupHostName(host);
        // One address per record, in record order, so A results come before AAAA results.
        InetAddress[] addrs = new InetAddress[records.length];
        for (int i = 0; i < records.length; i++) {
            addrs[i] = addrFromRecord(host, records[i]);
        }
        return addrs;
    }

    @NonNull
    private Record[] lookupHostName(@NonNull String host) throws UnknownHostException {
        try {
            // A new Lookup and resolver per call, so each query goes to this delegate's server.
            Lookup lookup = new Lookup(host, Type.A);
            DecorableProtectedResolver resolver = new DecorableProtectedResolver(new InetSocketAddress(server, SimpleResolver.DEFAULT_PORT), new SocketDecorator() {
                @Override
                @NonNull
                public DecorateInfo decorate(@NonNull Socket socket) {
                    try {
                        ParcelFileDescriptor fileDescriptor = ParcelFileDescriptor.fromSocket(socket);

                        // Recorded before bypassing, so the descriptor stays tracked for clear
                        // even if bypassSocket throws and the catch below runs.
                        socketHolder.add(socket, fileDescriptor);

                        return bypass(fileDescriptor);
                    } catch (Throwable e) {
                        // Any failure yields a no-op handle instead of propagating, and the socket
                        // is left without a bypass.
                        return () -> {
                        };
                    }
                }

                @NonNull
                private DecorateInfo bypass(@NonNull ParcelFileDescriptor fileDescriptor) {
                    vpnRouter.bypassSocket(fileDescriptor);

                    // Closing the handle closes the ParcelFileDescriptor; an IOException there is
                    // logged, not thrown.
                    return () -> {
                        try {
                            fileDescriptor.close();
                        } catch (IOException ex) {
                            LOGGER.error(ex, "bypass free");
                        }
                    };
                }

                @Override
                @NonNull
                public DecorateInfo decorate(@NonNull DatagramSocket socket) {
                    try {
                        ParcelFileDescriptor fileDescriptor = ParcelFileDescriptor.fromDatagramSocket(socket);
                        // Synchronized on the map so this put never overlaps the iteration in
                        // clearDatagramSockets.
                        synchronized (datagramSocketsMap) {
                            datagramSocketsMap.put(socket, fileDescriptor);
                        }
                        return bypass(fileDescriptor);
                    } catch (Throwable e) {
                        return () -> {
                        };
                    }
                }
            });
            resolver.setTimeout(3);
            lookup.setResolver(resolver);
            // run returns null when the A query yields no answer, and getResult then tells why.
            Record[] first = lookup.run();
            if (first == null) {
                // No A records: the host may still have AAAA records only
                if (lookup.getResult() == Lookup.HOST_NOT_FOUND || lookup.getResult() == Lookup.TYPE_NOT_FOUND) {
                    final Lookup aaaaLookup = new Lookup(host, Type.AAAA);
                    aaaaLookup.setResolver(resolver);
                    Record[] records = aaaaLookup.run();
                    if (records != null) {
                        return records;
                    }
                }
                // Reached for other results such as TRY_AGAIN or UNRECOVERABLE, or when the AAAA
                // fallback also finds nothing.
                throw new UnknownHostException(host);
            }
            // Even with A records found, an AAAA query runs; if it returns null, the A records are
            // returned alone.
            final Lookup aaaaLookup = new Lookup(host, Type.AAAA);
            aaaaLookup.setResolver(resolver);
            Record[] second = aaaaLookup.run();
            if (second == null) {
                return first;
            }
            // Example: 2 A records and 1 AAAA record give a 3-slot array with the A records first.
            Record[] both = new Record[first.length + second.length];
            System.arraycopy(first, 0, both, 0, first.length);
            System.arraycopy(second, 0, both, first.length, second.length);
            return both;
        } catch (TextParseException e) {
            // A host string dnsjava cannot parse as a name is reported as unknown.
            throw new UnknownHostException(host);
        }
    }

    /**
     * Releases file descriptors of already closed sockets, both stream and datagram ones.
     */
    public void clear() {
        LOGGER.verbose("Clearing allocated file descriptors");
        // Stream descriptors first, then datagram ones; each pass keeps entries whose socket is
        // still open.
        socketHolder.close();
        clearDatagramSockets();
    }

    private void clearDatagramSockets() {
        // Closed sockets are gathered first and removed after the loop, since removing during
        // entrySet iteration would throw ConcurrentModificationException.
        List<DatagramSocket> closedSockets = new ArrayList<>();
        synchronized (datagramSocketsMap) {
            for (Map.Entry<DatagramSocket, ParcelFileDescriptor> entry : datagramSocketsMap.entrySet()) {
                DatagramSocket socket = entry.getKey();
                ParcelFileDescriptor parcelFileDescriptor = entry.getValue();
                if (socket.isClosed()) {
                    closedSockets.add(socket);
                    if (parcelFileDescriptor != null) {
                        try {
                            parcelFileDescriptor.close();
                        } catch (IOException ex) {
                            LOGGER.error(ex);
                        }
                    }
                }
            }

            for (DatagramSocket socket : closedSockets) {
                datagramSocketsMap.remove(socket);
            }
        }
    }

    @NonNull
    private InetAddress addrFromRecord(@NonNull String host, @NonNull Record r) throws UnknownHostException {
        // Any record that is not an ARecord is cast to AAAARecord; lookupHostName requests only
        // those two types.
        InetAddress addr = r instanceof ARecord ? ((ARecord) r).getAddress() : ((AAAARecord) r).getAddress();
        // Rebuilds the address with the queried host as its name, so getHostName returns it
        // without a reverse lookup.
        return InetAddress.getByAddress(host, addr.getAddress());
    }

    @Override
    @NonNull
    public List<InetAddress> lookup(@NonNull String hostname) throws UnknownHostException {
        // Fixed-size list view; UnknownHostException propagates to the caller, which in
        // ProtectedDns moves on to the next delegate.
        return Arrays.asList(getAllByNameCustom(hostname));
    }
}
