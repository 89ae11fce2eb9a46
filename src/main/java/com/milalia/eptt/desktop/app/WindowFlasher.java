package com.milalia.eptt.desktop.app;

import java.awt.Taskbar;
import java.awt.Window;

/**
 * Asks the desktop to draw the user's attention to a window that is not focused, for example by
 * flashing its task bar entry when new messages arrive.
 */
public class WindowFlasher {

    private final Window window;

    public WindowFlasher(Window window) {
        this.window = window;
    }

    /** Flashes the window unless it already has the focus or the desktop offers no way to. */
    public void flash() {
        if (window.isFocused() || !Taskbar.isTaskbarSupported()) {
            return;
        }
        Taskbar taskbar = Taskbar.getTaskbar();
        if (taskbar.isSupported(Taskbar.Feature.USER_ATTENTION_WINDOW)) {
            taskbar.requestWindowUserAttention(window);
        }
    }
}
