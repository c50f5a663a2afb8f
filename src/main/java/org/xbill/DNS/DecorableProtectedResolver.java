/*
 * Replaces SimpleResolver's UDP and TCP transports with blocking clients that open a new socket
 * for each query, bind it, hand it to the decorator and only then send or connect. The
 * DecorateInfo that decorate returns is closed in a finally block, whether the exchange succeeds
 * or throws, and before try-with-resources closes the socket. Each exchange runs on the calling
 * thread, and its result comes back as a future that is already complete.
 */
package org.xbill.DNS;

import androidx.annotation.NonNull;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.Arrays;
import java.util.concurrent.CompletableFuture;

import org.xbill.DNS.io.IoClientFactory;
import org.xbill.DNS.io.TcpIoClient;
import org.xbill.DNS.io.UdpIoClient;

/**
 * A resolver that sends each query over a new socket and hands that socket to a {@link SocketDecorator}
 * before it sends or connects, so that the decorator can take the query out of the VPN.
 */
public class DecorableProtectedResolver extends SimpleResolver {

    public DecorableProtectedResolver(@NonNull InetSocketAddress server, @NonNull SocketDecorator decorator) {
        super(server);
        // DatagramSocket(null) creates an unbound socket, so it can be bound to the requested
        // local address and is bound before the decorator sees it.
        UdpIoClient udp = (local, remote, query, data, max, timeout) -> exchange(() -> {
            try (DatagramSocket socket = new DatagramSocket(null)) {
                socket.bind(local);
                DecorateInfo info = decorator.decorate(socket);
                try {
                    // The query timeout also bounds the wait in receive; a zero duration gives
                    // setSoTimeout(0), which in Java waits without limit.
                    socket.setSoTimeout((int) timeout.toMillis());
                    socket.send(new DatagramPacket(data, data.length, remote));
                    // The buffer holds at most max bytes and a longer datagram is cut to that
                    // size; copyOf then trims to the bytes received, so a 100-byte reply in a
                    // 512-byte buffer returns 100 bytes.
                    DatagramPacket answer = new DatagramPacket(new byte[max], max);
                    socket.receive(answer);
                    return Arrays.copyOf(answer.getData(), answer.getLength());
                } finally {
                    // Undoes the decoration even when send or receive throws, and does so while
                    // the socket is still open.
                    info.close();
                }
            }
        });
        TcpIoClient tcp = (local, remote, query, data, timeout) -> exchange(() -> {
            try (Socket socket = new Socket()) {
                socket.bind(local);
                DecorateInfo info = decorator.decorate(socket);
                try {
                    // The same duration bounds the connect and, through setSoTimeout, every later
                    // read.
                    socket.connect(remote, (int) timeout.toMillis());
                    socket.setSoTimeout((int) timeout.toMillis());
                    DataOutputStream out = new DataOutputStream(socket.getOutputStream());
                    // DNS over TCP puts a two-byte length in front of each message, written here
                    // and read back by readUnsignedShort as 0 to 65535.
                    out.writeShort(data.length);
                    out.write(data);
                    DataInputStream in = new DataInputStream(socket.getInputStream());
                    byte[] answer = new byte[in.readUnsignedShort()];
                    // readFully blocks until the whole announced length arrives and throws
                    // EOFException if the stream ends first.
                    in.readFully(answer);
                    return answer;
                } finally {
                    info.close();
                }
            }
        });
        // Both getters return the same two instances on every call; each call of a client opens
        // its own socket, so the instances keep no state between queries.
        setIoClientFactory(new IoClientFactory() {
            @Override
            public TcpIoClient createOrGetTcpClient() {
                return tcp;
            }

            @Override
            public UdpIoClient createOrGetUdpClient() {
                return udp;
            }
        });
    }

    /**
     * Lets the lambda bodies throw IOException, which a Supplier could not.
     */
    private interface Exchange {
        byte[] run() throws IOException;
    }

    /**
     * Only IOException is turned into an exceptionally completed future; any other exception
     * thrown by the body reaches the caller directly.
     */
    @NonNull
    private static CompletableFuture<byte[]> exchange(@NonNull Exchange exchange) {
        CompletableFuture<byte[]> future = new CompletableFuture<>();
        try {
            future.complete(exchange.run());
        } catch (IOException e) {
            future.completeExceptionally(e);
        }
        return future;
    }
}
