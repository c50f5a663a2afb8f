/*
 * Handle a socket decorator returns; its close ends that decoration.
 */
package org.xbill.DNS;

public interface DecorateInfo {
    void close();
}
