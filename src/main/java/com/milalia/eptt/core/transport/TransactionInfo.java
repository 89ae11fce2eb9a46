/*
 * Mutable holder of a sequence, flags, priority and location, each starting at zero or null.
 */
package com.milalia.eptt.core.transport;

import com.milalia.eptt.core.common.LocationInfo;

public class TransactionInfo
{
    public int sequence = 0;
    public int flags = 0;
    public int priority = 0;
    public LocationInfo location = null;
}
