package com.milalia.eptt.core.common;

/**
 * The client's service states sent to the server at registration: each is 1 for on, 0 for off.
 */
public final class ServiceStates {
    public int dnd = 0;
    public int silent = 0;
    public int dutyMode = 0;
    public int location = 0;
}
