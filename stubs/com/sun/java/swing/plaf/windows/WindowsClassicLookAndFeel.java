/*
 * Stand-in for com.sun.java.swing.plaf.windows.WindowsClassicLookAndFeel, which only
 * Windows JREs hold: the Metal look and feel under that name, so that the dialogs'
 * UIManager.setLookAndFeel call succeeds on other systems.
 */
package com.sun.java.swing.plaf.windows;

import javax.swing.plaf.metal.MetalLookAndFeel;

public class WindowsClassicLookAndFeel extends MetalLookAndFeel {
}
