/*
 * TransactionInfo subtype adding one public integer value, zero by default.
 */
package com.milalia.eptt.core.transport;

public final class CallDropReport extends TransactionInfo{

    public int value = 0;
}
