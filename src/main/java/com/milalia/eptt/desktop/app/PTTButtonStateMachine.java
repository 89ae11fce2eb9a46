/*
 * Merges three push-to-talk inputs into one pressed/released state: the space bar seen through the
 * AWT key event dispatcher, mouse presses on whatever component is given getMouseListener(), and a
 * configurable global key caught through a jnativehook native hook. Each source sets or clears its
 * own bit in sourceMask, and only a change from no bits to some bits, or from a source's lone bit
 * to none, restarts a one-shot Swing timer. When the timer fires it reads sourceMask at that
 * moment and calls the listener, so bounces within the delay collapse into one notification. The
 * delegate and listener are used without null checks, so both must be registered before input
 * arrives.
 */
package com.milalia.eptt.desktop.app;

import org.jnativehook.GlobalScreen;
import org.jnativehook.NativeHookException;
import org.jnativehook.keyboard.SwingKeyAdapter;
import com.milalia.eptt.core.platform.Debug;
import com.milalia.eptt.dispatchcommon.config.LocalConfiguration;

import java.awt.KeyEventDispatcher;
import java.awt.KeyboardFocusManager;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;

import javax.swing.Timer;

public class PTTButtonStateMachine {
	
	/**
	 * Receives the debounced transitions, called from the Swing timer and thus on the event
	 * dispatch thread.
	 */
	public interface Listener {
		void pttButtonPressed();
		void pttButtonReleased();
	}
	/**
	 * Consulted on every space bar event to decide whether the space belongs to an edit control or
	 * is disabled in the configuration.
	 */
	interface Delegate {
		boolean registeredEditControlHasFocus();
		LocalConfiguration getLocalConfiguration();
	}
	
	private Delegate delegate;
	
	// sources that can hold the PTT button pressed; any set bit counts as pressed
	private static final int PTT_BUTTON_SOURCE_KEYBOARD = 0x1;
	private static final int PTT_BUTTON_SOURCE_MOUSE = 0x2;
	private static final int PTT_BUTTON_SOURCE_EXTERNAL = 0x4;
	private static final int DEBOUNCE_DELAY = 50; // milliseconds
	
	/**
	 * Bitwise OR of the sources currently held; keyboard and mouse held together give 0x3.
	 */
	private int sourceMask = 0;
	
	private Listener listener = null;
	
	PTTButtonStateMachine() {
		KeyboardFocusManager kfm = KeyboardFocusManager.getCurrentKeyboardFocusManager();
		keyboardEventDispatcher = new KeyboardEventDispatcher();
		kfm.addKeyEventDispatcher(keyboardEventDispatcher);
		
		mouseyListener = new MouseyListener();
		
		// Without repeats, each restart yields a single callback DEBOUNCE_DELAY after the latest
		// restart.
		eventTimer = new Timer(DEBOUNCE_DELAY, eventTimerTask);
		eventTimer.setRepeats(false);
	}
	
	void registerDelegate(Delegate delegate) {
		this.delegate = delegate;
	}
	
	void registerListener(Listener listener) {
		this.listener = listener;
	}
	
	void close() {
		KeyboardFocusManager kfm = KeyboardFocusManager.getCurrentKeyboardFocusManager();
		kfm.removeKeyEventDispatcher(keyboardEventDispatcher);
	}
	
	private Timer eventTimer = null;
	private ActionListener eventTimerTask = new ActionListener() {
		public void actionPerformed(ActionEvent e) {
			Debug.debug0(8, "PTTBSM: actionPerformed: source=0x" + Integer.toHexString(sourceMask));
			// Any set bit is a positive value, so holding only the mouse (0x2) reports pressed.
			if (sourceMask > 0) {
				listener.pttButtonPressed();
			} else {
				listener.pttButtonReleased();
			}
		}
	};
	
	private class KeyboardEventDispatcher implements KeyEventDispatcher {
		public boolean dispatchKeyEvent(KeyEvent ke) {
			// Non-space keys return false so AWT keeps dispatching them normally; returning true
			// below consumes the space so the focused component never sees it.
			if (ke.getKeyChar() != KeyEvent.VK_SPACE) {
				return false;
			}
			
			// see if we should try to handle this event...
			// if a special edit control owned by registerer has focus we don't..
			if (delegate.registeredEditControlHasFocus() ||
					delegate.getLocalConfiguration().disableSpaceBar) {
				return false;
			}
			
			// KEY_TYPED events for the space also reach here; processKeyEvent leaves the mask
			// unchanged for them, but they are still consumed.
			processKeyEvent(ke.getID());
			return true;
		}
		
		private void processKeyEvent(int keyType) {
			Debug.debug0(64, "PTTBSM: processKeyEvent: event=" + keyType + ", sourceMask=0x" + Integer.toHexString(sourceMask));
			boolean restartTimer = false;
			if (keyType == KeyEvent.KEY_PRESSED) {
				// Key auto-repeat sends repeated KEY_PRESSED events while held; the mask is
				// already nonzero then, so the timer is not restarted.
				if (sourceMask == 0) restartTimer = true;
				sourceMask |= PTT_BUTTON_SOURCE_KEYBOARD;
			} else if (keyType == KeyEvent.KEY_RELEASED) {
				// Release restarts the timer only if the keyboard was the sole source: with mask
				// 0x3, releasing the space leaves 0x2 and the state stays pressed.
				if (sourceMask == PTT_BUTTON_SOURCE_KEYBOARD) restartTimer = true;
				sourceMask &= ~PTT_BUTTON_SOURCE_KEYBOARD;
			}
			if (restartTimer) eventTimer.restart();
		}
	}
	private KeyboardEventDispatcher keyboardEventDispatcher = null;
	
	private final class ExternalKeyAdapter extends SwingKeyAdapter {

		private static final long serialVersionUID = 8383613876133383864L;
		
		private boolean externalPttEnable = false;
		private int externalPttKeyCode = 0;
		private boolean externalPttKeyShift = true;
		private boolean externalPttKeyCtrl = true;
		private boolean externalPttKeyAlt = true;

		final void setKey(boolean externalPttEnable, int externalPttKeyCode, boolean externalPttKeyShift, boolean externalPttKeyCtrl, boolean externalPttKeyAlt) {
			this.externalPttEnable = externalPttEnable;
			this.externalPttKeyCode = externalPttKeyCode;
			this.externalPttKeyShift = externalPttKeyShift;
			this.externalPttKeyCtrl = externalPttKeyCtrl;
			this.externalPttKeyAlt = externalPttKeyAlt;
			Debug.debug0(8, "PTTBSM: setExternalKey enable=" + this.externalPttEnable + ", code=" + this.externalPttKeyCode + ", shift=" + this.externalPttKeyShift + ", ctrl=" + this.externalPttKeyCtrl + ", alt=" + this.externalPttKeyAlt);
		}
		
		/**
		 * Translates native modifier bits into Java input event modifiers (both the old mask
		 * and the down mask); left and right modifier keys are not distinguished.
		 */
		protected final int getJavaModifiers(int nativeModifiers) {
			int modifiers = 0;
			// Each test covers two native bits, which is why left and right keys map to the same
			// Java modifiers.
			if ((nativeModifiers & 0x11) != 0) modifiers |= 0x1 | 0x40;     // shift
			if ((nativeModifiers & 0x44) != 0) modifiers |= 0x4 | 0x100;    // meta
			if ((nativeModifiers & 0x22) != 0) modifiers |= 0x2 | 0x80;     // ctrl
			if ((nativeModifiers & 0x88) != 0) modifiers |= 0x8 | 0x200;    // alt
			if ((nativeModifiers & 0x100) != 0) modifiers |= 0x10 | 0x400;  // button 1
			if ((nativeModifiers & 0x200) != 0) modifiers |= 0x8 | 0x800;   // button 2
			if ((nativeModifiers & 0x400) != 0) modifiers |= 0x4 | 0x1000;  // button 3
			return modifiers;
		}
		
		@Override
		public final void keyPressed(KeyEvent nke) {
			if (!externalPttEnable) {
				return;
			}
			
			int code = nke.getKeyCode();
			// Modifiers must match exactly: a key configured with ctrl only fails if shift is also
			// held, and one configured without ctrl fails if ctrl is down.
			boolean shiftOK = nke.isShiftDown() ? externalPttKeyShift : !externalPttKeyShift;
			boolean ctrlOK = nke.isControlDown() ? externalPttKeyCtrl : !externalPttKeyCtrl;
			boolean altOK = nke.isAltDown() ? externalPttKeyAlt : !externalPttKeyAlt;
			
			Debug.debug0(64,
				"PTTBSM: globalKeyPressed: " + code + " ==? " + externalPttKeyCode +
					", shiftDown=" + nke.isShiftDown() + ", shiftMatch=" + shiftOK +
					", ctrlDown=" + nke.isControlDown() + ", ctrlMatch=" + ctrlOK +
					", altDown=" + nke.isAltDown() + ", altMatch=" + altOK);
			if (code == externalPttKeyCode && shiftOK && ctrlOK && altOK) {
				boolean restartTimer = sourceMask == 0;
				sourceMask |= PTT_BUTTON_SOURCE_EXTERNAL;
				if (restartTimer) eventTimer.restart();
			}
		}
		
		@Override
		public final void keyReleased(KeyEvent nke) {
			if (!externalPttEnable) {
				return;
			}
			
			int code = nke.getKeyCode();
			
			Debug.debug0(64,
				"PTTBSM: globalKeyReleased: " + code + " ==? " + externalPttKeyCode);
			// Release compares only the key code, so letting go of modifiers before the key still
			// ends the press.
			if (code == externalPttKeyCode) {
				boolean restartTimer = sourceMask == PTT_BUTTON_SOURCE_EXTERNAL;
				sourceMask &= ~PTT_BUTTON_SOURCE_EXTERNAL;
				if (restartTimer) eventTimer.restart();
			}
		}
	}
	private ExternalKeyAdapter externalKeyAdapter = null;
	
	/**
	 * The first enable creates the adapter and registers the hook; later enables only update the
	 * key. A disable unregisters the hook and drops the adapter, so the next enable registers
	 * again. If registration throws, the adapter is kept, so later enables only update the key and
	 * do not retry.
	 */
	void setExternalPttKeyEnable(boolean enable, int keyCode, boolean shift, boolean ctrl, boolean alt) {
		if (enable) {
			if (externalKeyAdapter == null) {
				Debug.debug0(8, "PTTBSM: register native hook");
				externalKeyAdapter = new ExternalKeyAdapter();
				externalKeyAdapter.setKey(enable, keyCode, shift, ctrl, alt);
				try {
					GlobalScreen.registerNativeHook();
					GlobalScreen.addNativeKeyListener(externalKeyAdapter);
				} catch (NativeHookException nhe) {
					Debug.exception(nhe);
				}
			} else {
				externalKeyAdapter.setKey(enable, keyCode, shift, ctrl, alt);
			}
		} else if (externalKeyAdapter != null) {
			// Clearing the enable flag first makes the adapter ignore any event delivered before
			// removal completes.
			externalKeyAdapter.setKey(enable, keyCode, shift, ctrl, alt);
			try {
				GlobalScreen.removeNativeKeyListener(externalKeyAdapter);
				GlobalScreen.unregisterNativeHook();
			} catch (NativeHookException nhe) {
				Debug.exception(nhe);
			}
			externalKeyAdapter = null;
		}
	}
	
	private final class MouseyListener implements MouseListener {
		public void mouseClicked(MouseEvent e) {
		}
		public void mouseEntered(MouseEvent e) {
		}
		public void mouseExited(MouseEvent e) {
		}
		/**
		 * Mouse presses follow the same rule as the other sources, so clicking while the space is
		 * held changes nothing the listener sees.
		 */
		public final void mousePressed(MouseEvent e) {
			Debug.debug0(64, "PTTBSM: mousePressed, sourceMask=0x" + Integer.toHexString(sourceMask));
			boolean restartTimer = sourceMask == 0;
			sourceMask |= PTT_BUTTON_SOURCE_MOUSE;
			if (restartTimer) eventTimer.restart();
		}
		@Override
		public final void mouseReleased(MouseEvent e) {
			Debug.debug0(64, "PTTBSM: mouseReleased, sourceMask=0x" + Integer.toHexString(sourceMask));
			boolean restartTimer = sourceMask == PTT_BUTTON_SOURCE_MOUSE;
			sourceMask &= ~PTT_BUTTON_SOURCE_MOUSE;
			if (restartTimer) eventTimer.restart();
		}
	}
	private MouseyListener mouseyListener;
	/**
	 * Only presses and releases on the component this is attached to change the state; clicks and
	 * enter/exit events are ignored.
	 */
	MouseListener getMouseListener() {	
		return mouseyListener;
	}
}
