package com.milalia.eptt.desktop.app;

import java.awt.Color;
import java.awt.event.KeyEvent;

public class ResourceManagerCustom {

    /**
     * Not final, so it can be reassigned at runtime, and readers see the current value.
     */
    public static int BRAND_MENU_HOTKEY = KeyEvent.VK_E;

    public static final Color LOGO_FOREGROUND_COLOR = new Color(255, 255, 253);
    public static final Color LOGO_BACKGROUND_COLOR = new Color(127, 146, 161);

}
