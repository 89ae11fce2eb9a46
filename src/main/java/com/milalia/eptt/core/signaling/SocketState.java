/*
 * Mutable record of a socket's active flag, level and timestamp.
 */
package com.milalia.eptt.core.signaling;

import java.util.Date;

public final class SocketState {

    public boolean active;
    public int level;
    public Date timestamp;
}
