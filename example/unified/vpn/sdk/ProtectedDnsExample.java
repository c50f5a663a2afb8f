/*
 * Runs as a Robolectric test that builds a ProtectedDns with a VpnRouter accepting every bypass
 * request, prints one lookup result per host, and then clears the resolver.
 */
package unified.vpn.sdk;

import android.os.ParcelFileDescriptor;

import androidx.annotation.NonNull;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/**
 * Resolves the hosts of the system property hosts: {@code mvn -q test -Dtest=ProtectedDnsExample -Dhosts=one.test}.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowSocketParcelFileDescriptor.class)
public class ProtectedDnsExample {

    @Test
    public void lookup() throws Exception {
        ProtectedDns dns = ProtectedDns.create(RuntimeEnvironment.getApplication(), new VpnRouter() {
            @Override
            public boolean bypassSocket(@NonNull ParcelFileDescriptor fileDescriptor) {
                // Prints each descriptor offered for bypass and returns true without acting on it,
                // so the run shows which sockets would leave the VPN.
                System.out.println("bypass " + fileDescriptor);
                return true;
            }

            @Override
            public boolean bypassSocket(int socket) {
                return true;
            }
        });
        // Without the property only "one.test" is looked up; "a.test,b.test" gives two lookups in
        // that order.
        for (String host : System.getProperty("hosts", "one.test").split(",")) {
            System.out.println(host + " -> " + dns.lookup(host));
        }
        // Per ProtectedDnsTest, clear empties the sockets the delegates still hold.
        dns.clear();
    }
}
