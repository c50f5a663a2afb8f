/*
 * Unchecked exception for a rejected DNS TTL, carrying the value in its message.
 */
package org.xbill.DNS;

public class InvalidTTLException extends IllegalArgumentException {
    public InvalidTTLException(long ttl) {
        super("Invalid DNS TTL: " + ttl);
    }
}
