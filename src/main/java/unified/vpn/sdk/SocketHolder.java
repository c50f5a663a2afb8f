/*
 * Tracks the ParcelFileDescriptor made for each stream socket so it can be closed once its socket
 * is closed. add and close both synchronize on the map, letting registration and cleanup run from
 * different threads. close closes and removes only entries whose socket reports closed, and leaves
 * open ones for a later call.
 */
package unified.vpn.sdk;

import android.os.ParcelFileDescriptor;

import androidx.annotation.NonNull;

import java.io.IOException;
import java.net.Socket;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SocketHolder {

    @NonNull
    private static final Logger LOGGER = Logger.create("SocketHolder");

    @NonNull
    final Map<Socket, ParcelFileDescriptor> fileDescriptorMap = new HashMap<>();

    public void add(@NonNull Socket socket, @NonNull ParcelFileDescriptor descriptor) {
        synchronized (fileDescriptorMap) {
            // A socket added twice keeps only the newer descriptor, and the older one is no longer
            // tracked.
            fileDescriptorMap.put(socket, descriptor);
        }
    }

    void close() {
        List<Socket> closed = new ArrayList<>();
        synchronized (fileDescriptorMap) {
            for (Map.Entry<Socket, ParcelFileDescriptor> entry : fileDescriptorMap.entrySet()) {
                Socket socket = entry.getKey();
                ParcelFileDescriptor parcelFileDescriptor = entry.getValue();
                if (socket.isClosed()) {
                    closed.add(socket);
                    if (parcelFileDescriptor != null) {
                        try {
                            parcelFileDescriptor.close();
                        } catch (IOException ex) {
                            LOGGER.error(ex);
                        }
                    }
                }
            }

            // Removal waits until iteration ends to avoid ConcurrentModificationException.
            for (Socket socket : closed) {
                fileDescriptorMap.remove(socket);
            }
        }
    }

}
