package com.milalia.eptt.core.epttprotocol;

public class DataDescription {
    public int ipAddressType;
    public byte[] ipAddress;
    public int port;
    public int mediaType;
    public byte[] nonce;
    public byte[] key;

    /**
     * Compares only address type, port and the first 4 (type 0) or 16 (any other type) address
     * bytes. mediaType, nonce and key are ignored. Returns false for a null argument or a
     * too-short address.
     */
    public boolean isEqualTo(DataDescription otherDataDesc) {
        if (otherDataDesc == null) {
            return false;
        }
        if (ipAddressType != otherDataDesc.ipAddressType) {
            return false;
        }
        if (port != otherDataDesc.port) {
            return false;
        }
        int numBytes = ((ipAddressType == 0) ? 4 : 16);
        if (ipAddress.length < numBytes || otherDataDesc.ipAddress.length < numBytes) {
            return false;
        }
        for (int i = 0; i < numBytes; i++) {
            if (ipAddress[i] != otherDataDesc.ipAddress[i]) {
                return false;
            }
        }

        return true;
    }
}
