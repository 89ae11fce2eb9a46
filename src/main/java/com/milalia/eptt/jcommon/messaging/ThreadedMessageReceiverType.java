/*
 * Enum of three receiver kinds (REMOTE, LOCAL, INVALID) with no behaviour.
 */
package com.milalia.eptt.jcommon.messaging;

public enum ThreadedMessageReceiverType {
    REMOTE,
    LOCAL,
    INVALID
}
