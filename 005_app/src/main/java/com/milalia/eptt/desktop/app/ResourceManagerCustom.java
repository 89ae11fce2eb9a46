package com.milalia.eptt.desktop.app;

import java.awt.Color;

/**
 * Custom Resource related hot keys
 */
public class ResourceManagerCustom {

  /**
   * Not final, so other code may reassign it.
   */
  public static int BRAND_MENU_HOTKEY = 'J';

  // Logo Panel
  public static final Color LOGO_FOREGROUND_COLOR = new Color(0, 0, 0);
  /**
   * White, behind the black logo foreground.
   */
  public static final Color LOGO_BACKGROUND_COLOR = new Color(255, 255, 255);

}
