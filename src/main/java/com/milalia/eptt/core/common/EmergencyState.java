package com.milalia.eptt.core.common;

/**
 * Emergency state of a call. The ordinal is the wire value of the data plane's emergency state
 * element: 0 no emergency, 1 emergency.
 */
public enum EmergencyState {
    NO_EMERGENCY,
    EMERGENCY
}
