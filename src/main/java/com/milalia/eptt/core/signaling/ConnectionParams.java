package com.milalia.eptt.core.signaling;

public class ConnectionParams {
    public int addressType;
    public byte[] address;
    public int port;
    public int mediaType;
    public byte[] nonce;
    public byte[] key;

    /**
     * Compares only address type, port and the first 4 (type 0) or 16 (any other type) address
     * bytes. mediaType, nonce and key are ignored. Returns false for a null argument or a
     * too-short address.
     */
    public boolean isSameAs(ConnectionParams otherDataDesc) {
        if (otherDataDesc == null) {
            return false;
        }
        if (addressType != otherDataDesc.addressType) {
            return false;
        }
        if (port != otherDataDesc.port) {
            return false;
        }
        int numBytes = ((addressType == 0) ? 4 : 16);
        if (address.length < numBytes || otherDataDesc.address.length < numBytes) {
            return false;
        }
        for (int i = 0; i < numBytes; i++) {
            if (address[i] != otherDataDesc.address[i]) {
                return false;
            }
        }

        return true;
    }
}
