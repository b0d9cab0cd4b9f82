/*
 * Stand-in: com.sun.awt.AWTUtilities, which existed only up to Java 8. It does the same with
 * java.awt.Window's translucency.
 */
package com.sun.awt;

import java.awt.Color;
import java.awt.Window;

public final class AWTUtilities {

  private AWTUtilities() {
  }

  /** A non-opaque window shows only what its components paint (an undecorated window). */
  public static void setWindowOpaque(Window window, boolean opaque) {
    Color c = window.getBackground() == null ? Color.WHITE : window.getBackground();
    window.setBackground(new Color(c.getRed(), c.getGreen(), c.getBlue(), opaque ? 255 : 0));
  }
}
