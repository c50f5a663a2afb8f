/*
 * Contract for a source of resolver settings: server socket addresses, search path names and an
 * ndots count.
 */
package org.xbill.DNS;

import java.net.InetSocketAddress;
import java.util.List;

public interface ResolverConfigProvider {
    void initialize();

    List<InetSocketAddress> servers();

    List<Name> searchPaths();

    int ndots();
}
