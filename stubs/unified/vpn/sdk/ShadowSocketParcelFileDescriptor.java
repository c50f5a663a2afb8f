/*
 * Stand-in for the Android host's socket descriptors: Robolectric has none for a JVM socket
 * (ParcelFileDescriptor.fromDatagramSocket throws NoSuchMethodError and fromSocket returns null).
 * This shadow hands out a real ParcelFileDescriptor opened on /dev/null to stand for the socket's own.
 */
package unified.vpn.sdk;

import android.os.ParcelFileDescriptor;

import java.io.File;
import java.io.FileNotFoundException;
import java.net.DatagramSocket;
import java.net.Socket;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowParcelFileDescriptor;

@Implements(ParcelFileDescriptor.class)
public class ShadowSocketParcelFileDescriptor extends ShadowParcelFileDescriptor {

    @Implementation
    protected static ParcelFileDescriptor fromSocket(Socket socket) throws FileNotFoundException {
        // Ignores the socket; Android instead duplicates the socket's own descriptor.
        return ParcelFileDescriptor.open(new File("/dev/null"), ParcelFileDescriptor.MODE_READ_ONLY);
    }

    @Implementation
    protected static ParcelFileDescriptor fromDatagramSocket(DatagramSocket socket) throws FileNotFoundException {
        return fromSocket(null);
    }
}
