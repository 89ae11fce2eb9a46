/*
 * Queues a Runnable to run later on the Swing event dispatch thread, returning at once.
 */
package com.milalia.eptt.dispatchcommon;

import javax.swing.SwingUtilities;

public class AsyncUtil {
	public static void invokeLater(Runnable r) {
		SwingUtilities.invokeLater(r);
	}
}
