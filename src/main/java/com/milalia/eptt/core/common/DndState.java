package com.milalia.eptt.core.common;

/**
 * A Do Not Disturb (block) request for one contact or group entry: state true blocks it.
 */
public final class DndState {
    public List.Entry entry = null;
    public boolean state = false;

    public DndState() {
    }

    public DndState(List.Entry entry, boolean state) {
        this.entry = entry;
        this.state = state;
    }
}
