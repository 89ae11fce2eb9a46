/*
 * Gives the JVM default locale and whether AWT orients that locale's text right to left.
 */
package com.milalia.eptt.desktop.app;

import java.awt.ComponentOrientation;
import java.util.Locale;

public class UiHelper {
  public static final Locale getLocale() {
    return Locale.getDefault();
  }

  public static final boolean isRtl() {
    return !ComponentOrientation.getOrientation(UiHelper.getLocale()).isLeftToRight();
  }
}
