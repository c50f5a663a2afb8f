/*
 * Hook applied to each stream or datagram socket a resolver opens, returning a closable handle.
 */
package org.xbill.DNS;

import androidx.annotation.NonNull;

import java.net.DatagramSocket;
import java.net.Socket;

public interface SocketDecorator {
    @NonNull
    DecorateInfo decorate(@NonNull Socket socket);

    @NonNull
    DecorateInfo decorate(@NonNull DatagramSocket socket);
}
