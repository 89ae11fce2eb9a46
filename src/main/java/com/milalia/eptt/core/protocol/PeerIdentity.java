package com.milalia.eptt.core.protocol;

/**
 * PeerIdentity is used for keeping track of peers that this node interacts with.
 * It holds the peer IP address and port.
 * 
 * Peer identity also stores authentication and/or sequencing data.
 */
public final class PeerIdentity {
    /** Peer IP address type */
    public int addressType;
    /** Peer IP address */
    public byte[] address;
    /** Peer port number */
    public int port;
    /** HMAC sequence number */
    public int sequence;
    /** HMAC key */
    public byte[] hmacKey;
    /** DSA key */
    public byte[] dsaKey;

    /**
     * Two identities match when address type, port and the leading address bytes agree. Sequence
     * and keys are not compared, and a null argument never matches.
     */
    public final boolean matches(PeerIdentity ident) {
        if (ident == null) {
            return false;
        }

        if (addressType != ident.addressType) {
            return false;
        }

        if (port != ident.port) {
            return false;
        }

        // Type 0 is a 4-byte address, anything else is 16 bytes
        int len = addressType == 0 ? 4 : 16;
        // An address shorter than its type's length (4 or 16 bytes) gives no match. Bytes past
        // that length are ignored.
        if (address.length < len || ident.address.length < len) {
            return false;
        }

        for (int i = 0; i < len; i++) {
            if (address[i] != ident.address[i]) {
                return false;
            }
        }

        return true;
    }
}
