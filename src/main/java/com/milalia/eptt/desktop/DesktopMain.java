/*
 * Starts the desktop client. It installs a global uncaught-exception handler and turns off TLS SNI
 * on Java versions below 8. It then builds and starts the application on the Swing event thread.
 */
package com.milalia.eptt.desktop;

import com.milalia.eptt.desktop.app.DebugExceptionHandler;
import com.milalia.eptt.desktop.app.DesktopEpttApp;
import com.milalia.eptt.dispatchcommon.ClientVersion;
import com.milalia.eptt.dispatchcommon.RealUtil;

import javax.swing.SwingUtilities;
import javax.swing.UIManager;

public final class DesktopMain {
    /**
     * Create the things on the EDT.
     */
    public static void main(final String[] args) {
        Thread.setDefaultUncaughtExceptionHandler(new DebugExceptionHandler());
        int jv = ClientVersion.getJavaVersion();
        // The property is set before the app is created, so the JSSE setting is already in place
        // for any TLS connection opened later.
        if (jv < 8) {
            System.out.println("Disable SNI in Java " + jv);
            System.setProperty("jsse.enableSNIExtension", "false");
        }

        SwingUtilities.invokeLater(new Runnable() {
            @Override
            public final void run() {
                try {
                    // On any OS not reported exactly as "Linux", the native look and feel is
                    // tried; if that fails, the default one stays.
                    if (RealUtil.OS.compareTo("Linux") != 0) {
                        try {
                            // Set System L&F
                            UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());
                        } catch (Exception e) {
                            // do nothing
                        }
                    }

                    DesktopEpttApp app = new DesktopEpttApp();
                    app.start();
                } catch (Exception e) {
                    System.out.println("DM: MAIN EXCEPTION CAUGHT: " + e);
                    e.printStackTrace();
                }
            }
        });
    }
}
