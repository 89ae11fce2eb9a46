package com.milalia.eptt.core.epttprotocol;

import java.util.Date;

/**
 * lastConnectedTimestamp stays null until it is assigned.
 */
public final class ServerConnectionStatusIE {
    // Connection Status Report

    public Date lastConnectedTimestamp;

    public boolean otherLinkUp;             // Other link in multi-connection mode
    public int failedConnectionAttempts;    // Failed con attempts in a row
}
