package com.milalia.eptt.desktop.app;

import java.awt.Color;
import java.awt.event.KeyEvent;

/**
 * Holds only static values; never needs an instance.
 */
public class ResourceManagerCustom {

    /** Logo foreground color is hardcoded. */
    public static final Color LOGO_FOREGROUND_COLOR = new Color(0, 0, 0);
    /** Logo background color is hardcoded. */
    public static final Color LOGO_BACKGROUND_COLOR = new Color(255, 255, 255);

    /**
     * A KeyEvent virtual key code; not final, so other code may reassign it.
     */
    public static int BRAND_MENU_HOTKEY = KeyEvent.VK_C;
}
