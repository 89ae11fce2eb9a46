package com.milalia.eptt.core.common;

/**
 * States of the automated call tester: DISABLED, then INTER_CALL between calls, RECORD while the
 * PTT is pressed and PLAY between bursts.
 */
public enum AutoCallState {
    DISABLED,
    INTER_CALL,
    RECORD,
    PLAY
}
