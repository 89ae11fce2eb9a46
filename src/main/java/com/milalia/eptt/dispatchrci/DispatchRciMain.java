/*
 * Parses the command line into a remote control mode and port, installs the uncaught exception
 * handler and a shutdown hook, then builds and starts DispatchRciApp. The defaults are TCP mode on
 * port 3788. Flags are read left to right, so a later port flag overrides an earlier one.
 */
package com.milalia.eptt.dispatchrci;

import com.milalia.eptt.dispatchcommon.RealUtil;
import com.milalia.eptt.dispatchcommon.WindowsEventLogger;

public final class DispatchRciMain {

    /**
     * The entry point of this application.
     * @param args command line options
     */
    public static void main(String[] args) {
        init();
        DispatchRciApp.RemoteControlMode mode = DispatchRciApp.RemoteControlMode.TCP;
        int tcpSocket = 3788;
        if (args != null && args.length > 0) {
            for (int i = 0; i < args.length; i++) {
                // A port value that fails to parse is ignored and the earlier port kept; for
                // example, '-rciPort x' leaves 3788.
                if ((args[i].equalsIgnoreCase("-rciPort") || args[i].equalsIgnoreCase("-tcpPort")) && i + 1 < args.length) {
                    i++;
                    try {
                        tcpSocket = Integer.parseInt(args[i]);
                    } catch (Exception e) {
                    }
                } else if (args[i].equalsIgnoreCase("-wsPort") && i + 1 < args.length) {
                    i++;
                    try {
                        // The mode switches to WS before parsing, so it stays WS even when the
                        // port value is not a number.
                        mode = DispatchRciApp.RemoteControlMode.WS;
                        tcpSocket = Integer.parseInt(args[i]);
                    } catch (Exception e) {
                    }
                } else if (args[i].equalsIgnoreCase("-browserExtension")) {
                    i++;
                    mode = DispatchRciApp.RemoteControlMode.STDIN;
                    if (i < args.length && args[i].startsWith("chrome-extension://")) {
                        String extension = args[i];
                        System.err.println("Browser origin detected: " + extension);
                    } else {
                        System.err.println("No browser origin detected");
                    }
                }
            }
        }
        // Any Throwable from construction or startup is written to stderr and the Windows event
        // log, and then main returns.
        try {
            DispatchRciApp app = new DispatchRciApp(mode, tcpSocket);
            app.start();
        } catch (Throwable e) {
            System.err.println("DRM: MAIN EXCEPTION CAUGHT: " + e);
            e.printStackTrace();
            WindowsEventLogger.exception(1, "DRM: MAIN EXCEPTION CAUGHT: ", e);
        }
    }

    private static void init() {
        System.err.println("DRM: init: " + RealUtil.IS_WINDOWS);
        WindowsEventLogger.init();
        WindowsEventLogger.debug0(2, "DRM: init: " + RealUtil.IS_WINDOWS);
        // Installed before the app starts, so uncaught failures on threads without their own
        // handler are logged, and the shutdown hook closes the event logger.
        Thread.setDefaultUncaughtExceptionHandler(new DebugExceptionHandler());
        Runtime.getRuntime().addShutdownHook(new Thread() {
            @Override
            public void run() {
                System.err.println("DRM: Service stopped");
                DispatchRciMain.quit();
            }
        });
    }

    private static void quit() {
        System.err.println("DRM: quit");
        WindowsEventLogger.debug0(2, "DRM: quit");
        WindowsEventLogger.quit();
    }
}
