package com.milalia.eptt.dispatchrci;

import com.milalia.eptt.dispatchcommon.ClientVersion;
import com.milalia.eptt.dispatchcommon.RealUtil;
import com.milalia.eptt.dispatchcommon.WindowsEventLogger;

/*
 * Main entry for ESChat Dispatch RCI
 */
public final class DispatchRciMain {

	public static void main(String[] args) {
		init();

		// handler for uncaught exceptions
		Thread.setDefaultUncaughtExceptionHandler(new DebugExceptionHandler());

		// disable SNI (Server Name Identifier) support before Java 8
		int jv = ClientVersion.getJavaVersion();
		if (jv < 8) {
			System.out.println("Disable SNI in Java " + jv);
			// Must be set before the first TLS handshake to take effect.
			System.setProperty("jsse.enableSNIExtension", "false");
		}

		// get our port
		int port = 3788;
		if (args != null && args.length > 0) {
			for (int i = 0; i < args.length; i++) {
				if (args[i].equalsIgnoreCase("-rciPort") && (i + 1) < args.length) {
					try {
						// The value after the flag is consumed. A bad number keeps the earlier
						// port, and the last valid -rciPort wins.
						port = Integer.parseInt(args[++i]);
					} catch (Exception e) {
					}
				}
			}
		}

		// Initialize the app
		try {
			DispatchRciApp app = new DispatchRciApp(port);
			// run the app
			app.start();
		} catch (Throwable t) {
			System.out.println("DRM: MAIN EXCEPTION CAUGHT: " + t);
			t.printStackTrace();
			WindowsEventLogger.exception(1, "DRM: MAIN EXCEPTION CAUGHT: ", t);
		}

		// deinit stuff
		quit();
	}

	private static void init() {
		WindowsEventLogger.init();
		WindowsEventLogger.debug0(2, "DRM: init: " + RealUtil.IS_WINDOWS);

		// handlers for uncaught exceptions
		Thread.setDefaultUncaughtExceptionHandler(
			new Thread.UncaughtExceptionHandler() {
				public final void uncaughtException(Thread th, Throwable t) {
					// log the exception to the console and the event log
					System.out.println("DRM: MAIN EXCEPTION CAUGHT: uncaughtException: Thread: " + th + ": " + t);
					t.printStackTrace();
					WindowsEventLogger.exception(1, "DRM: MAIN EXCEPTION CAUGHT: uncaughtException: Thread: " + th, t);
				}
			}
		);
		// Runs on normal exit too, including System.exit from DispatchRciApp.quit.
		Runtime.getRuntime().addShutdownHook(new Thread() {
			public final void run () {
				WindowsEventLogger.debug0(2, "DRM: Service stopped");
				quit();
			}
		});
	}

	private static void quit() {
		WindowsEventLogger.debug0(2, "DRM: quit");
		WindowsEventLogger.quit();		
	}
}
