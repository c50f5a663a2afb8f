package unified.vpn.sdk;

import android.os.ParcelFileDescriptor;

import androidx.annotation.NonNull;

/**
 * A gateway to VPN service routing methods.
 */
public interface VpnRouter {

    /**
     * Introduces a hole to all VPN traffic for a particular socket. Packages bound to the given socket will not be
     * forcefully pulled into VPN.
     *
     * @param fileDescriptor File descriptor of socket
     * @return True if the socket is successfully protected from the VPN
     */
    boolean bypassSocket(@NonNull ParcelFileDescriptor fileDescriptor);

    /**
     * Introduces a hole to all VPN traffic for a particular socket. Packages bound to the given socket will not be
     * forcefully pulled into VPN.
     *
     * @param socket File descriptor of socket
     * @return True if the socket is successfully protected from the VPN
     */
    boolean bypassSocket(int socket);

}
