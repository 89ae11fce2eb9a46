/*
 * Desktop user interface that owns an optional main window and a system tray icon, and forwards
 * feature toggles, messaging and layout calls to the window when one exists. The tray menu is
 * built once in the constructor. The show, hide and close methods move the window between absent,
 * visible and hidden, and the tray's show item is enabled on show and disabled on close.
 * Forwarding methods check mainWindow first, so with no window their calls are dropped, logged, or
 * answered with false or null. The external push-to-talk flag is kept here so a window created
 * later starts with the last value.
 */
package com.milalia.eptt.desktop.app;

import com.milalia.eptt.core.common.ContactList;
import com.milalia.eptt.core.common.GroupList;
import com.milalia.eptt.core.platform.Debug;

import java.awt.AWTException;
import java.awt.Image;
import java.awt.MenuItem;
import java.awt.PopupMenu;
import java.awt.SystemTray;
import java.awt.TrayIcon;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JFrame;

public class UserInterfaceReal extends UserInterface {
	/**
	 * Tray menu item with the "show" command; stays null when the system tray is unsupported,
	 * hence the null checks.
	 */
	private MenuItem defaultItem;
	/**
	 * Null until showMainWindow creates it and again after closeMainWindow; hideMainWindow keeps
	 * the instance.
	 */
	private MainWindow mainWindow;
	private TrayIcon trayIcon;
	private DesktopEpttApp app;
	
	/**
	 * Last value passed to setExternalPttKeyEnable, applied to each newly created window.
	 */
	private boolean externalPttKeyEnabled;

	public UserInterfaceReal(DesktopEpttApp app) {
		super();
		defaultItem = null;
		mainWindow = null;
		trayIcon = null;
		externalPttKeyEnabled = false;
		
		this.app = app;
		setModel(app);

		JFrame.setDefaultLookAndFeelDecorated(false);

		setupSystemTray();
	}

	/**
	 * With showIt true, no window and no personality selection on screen, a new window is built
	 * with the stored PTT flag. An existing window is re-shown and brought forward whatever showIt
	 * is. With no window while personality selection is visible, that view is foregrounded
	 * instead. So showIt false with neither window nor selection view, as from the tray, shows
	 * nothing. The tray item is re-enabled in every case.
	 */
	public void showMainWindow(boolean showIt) {
		Debug.debug0(8, "UI: showMainWindow");
		if (showIt == true && mainWindow == null && !app.isPersonalitySelectViewVisible()) {
			Debug.debug0(8, "UI: main window null create main window");
			mainWindow = new MainWindow(desktopEpttApp, this);
			mainWindow.setExternalPttKeyEnable(externalPttKeyEnabled);
			mainWindow.setVisible(true);
			mainWindow.toFront();
			mainWindow.requestFocus();
			mainWindow.repaint();
		}
		else if (mainWindow != null) {
			Debug.debug0(8, "UI: main window not null show main window");
			mainWindow.setVisible(true);
			mainWindow.toFront();
			mainWindow.requestFocus();
			mainWindow.repaint();
		}
		else if (mainWindow == null && app.isPersonalitySelectViewVisible()) {
			Debug.debug0(8, "UI: show personality select.");
			app.foregroundPersonalitySelectView();
		}
		if (defaultItem != null) {
			defaultItem.setEnabled(true);
		}
	}

	/**
	 * Hides without disposing, so a later showMainWindow reuses the same window.
	 */
	public void hideMainWindow() {
		if (mainWindow != null) {
			mainWindow.setVisible(false);
		}
		if (defaultItem != null) {
			defaultItem.setLabel(desktopEpttApp.rb.getString("show") + " " + desktopEpttApp.rb.getString("brandName"));
		}
	}
	
	/**
	 * Disposes the window and drops the reference, so the next showMainWindow(true) builds a new
	 * one; the tray item stays disabled until showMainWindow runs again.
	 */
	public void closeMainWindow() {
		if (mainWindow != null) {
			mainWindow.setVisible(false);
			mainWindow.close();
			mainWindow = null;
		}
		if (defaultItem != null) {
			defaultItem.setLabel(desktopEpttApp.rb.getString("show") + " " + desktopEpttApp.rb.getString("brandName"));
			defaultItem.setEnabled(false);
		}		
	}
	
	/**
	 * The enable/disable pairs below only forward to the window; with none open the request is
	 * logged at level 1 and lost, not queued.
	 */
	public void enableContacts() {
		if (mainWindow != null) {
			mainWindow.enableContacts();
		}
		else Debug.debug0(1, "UI: No mainWindow in enableContacts");
	}
	public void disableContacts() {
		if (mainWindow != null) {
			mainWindow.disableContacts();
		}
		else Debug.debug0(1, "UI: No mainWindow in disableContacts");
	}
	public void enableGroups() {
		if (mainWindow != null) {
			mainWindow.enableGroups();
		}
		else Debug.debug0(1, "UI: No mainWindow in enableGroups");
	}
	public void disableGroups() {
		if (mainWindow != null) {
			mainWindow.disableGroups();
		}
		else Debug.debug0(1, "UI: No mainWindow in disableGroups");
	}
	public void enableRecents() {
		if (mainWindow != null) {
			mainWindow.enableRecents();
		}
		else Debug.debug0(1, "UI: No mainWindow in enableRecents");
	}
	public void disableRecents() {
		if (mainWindow != null) {
			mainWindow.disableRecents();
		}
		else Debug.debug0(1, "UI: No mainWindow in disableRecents");
	}
	public void enableMessaging() {
		if (mainWindow != null) {
			mainWindow.enableMessaging();
		}
		else Debug.debug0(1, "UI: No mainWindow in enableMessaging");
	}
	public void disableMessaging() {
		if (mainWindow != null) {
			mainWindow.disableMessaging();
		}
		else Debug.debug0(1, "UI: No mainWindow in disableMessaging");
	}
	public void enableLocation() {
		if (mainWindow != null) {
			mainWindow.enableLocation();
		}
		else Debug.debug0(1, "UI: No mainWindow in enableMapping");
	}
	public void disableLocation() {
		if (mainWindow != null) {
			mainWindow.disableLocation();
		}
		else Debug.debug0(1, "UI: No mainWindow in disableMapping");
	}
	
	/**
	 * Leaves defaultItem and trayIcon null when the platform has no tray. One listener serves both
	 * menu items and the icon, dispatching on the action command: "show" calls
	 * showMainWindow(false), which never creates a window, and "quit" calls desktopEpttApp.quit().
	 */
	private void setupSystemTray() {
    	if (!SystemTray.isSupported()) {
        	return;
        }
    	else {
    		SystemTray tray = SystemTray.getSystemTray();
    		Image image = ResourceManager.createImage(ResourceManager.ICON_SYSTEM_TRAY);  	
    		ActionListener listener = new ActionListener() {
    			public void actionPerformed(ActionEvent e) {
    				if ("show".equals(e.getActionCommand())) {
    					Debug.debug0(8, "UIR: system tray action show");
    					showMainWindow(false);
    				}
    				else if ("quit".equals(e.getActionCommand())) {
    					Debug.debug0(8, "UIR: system tray action quit");
    					desktopEpttApp.quit();
    				}
    			}
    		};
    		PopupMenu popup = new PopupMenu();
    		defaultItem = new MenuItem(desktopEpttApp.rb.getString("show") + " " + desktopEpttApp.rb.getString("brandName"));
    		defaultItem.addActionListener(listener);
    		defaultItem.setActionCommand("show");
    		popup.add(defaultItem);
    		
    		MenuItem exitItem = new MenuItem(desktopEpttApp.rb.getString("exit") + " " + desktopEpttApp.rb.getString("brandName"));
    		exitItem.setActionCommand("quit");
    		exitItem.addActionListener(listener);
    		popup.add(exitItem);
    		
    		trayIcon = new TrayIcon(image, desktopEpttApp.rb.getString("brandName") + " " + desktopEpttApp.rb.getString("appName"));
    		trayIcon.setImageAutoSize(true);
    		trayIcon.setActionCommand("show");
    		trayIcon.addActionListener(listener);
    		
    		// A failed add is only printed to stderr; construction continues and trayIcon stays
    		// set.
    		try {
    			tray.add(trayIcon);
    		}
    		catch (AWTException e)
    		{
    			System.err.println(e);
    		}
        }
	}
	
	void backgroundMessage(String caption, String text) {
		if (trayIcon != null) {
			trayIcon.displayMessage(caption, text, TrayIcon.MessageType.INFO);
		}
	}

	/**
	 * Stored before the null check so a window created later by showMainWindow picks the flag up.
	 */
	@Override
	public void setExternalPttKeyEnable(boolean enable) {
		externalPttKeyEnabled = enable;
		if (mainWindow != null) {
			mainWindow.setExternalPttKeyEnable(externalPttKeyEnabled);
		}
		else Debug.debug0(1, "UI: No mainWindow in setExternalPttKeyEnable");
	}

	@Override
	public void displayUI() {		
		if (mainWindow != null) {
			mainWindow.displayUI();
		}
	}

	@Override
	public void selectDefaultView() {
		if (mainWindow != null) {
			mainWindow.selectDefaultView();
		}
	}

	@Override
	public void sendMessage(ContactList.Entry[] entries) {
		if (mainWindow != null) {
			mainWindow.sendMessage(entries);
		}
	}
	@Override
	public void sendMessage(GroupList.Entry entries) {
		if (mainWindow != null) {
			mainWindow.sendMessage(entries);
		}
	}
	
	@Override
	public void removeObservers() {
		if (mainWindow != null) {
			mainWindow.removeObservers();
		}
	}
	
	@Override
	public void setMapOnLeft(boolean setMapOnLeft) {
		Debug.debug0(8, "DEA: setMapOnLeft: " + setMapOnLeft + ", " + mainWindow);
		if (mainWindow != null) {
			mainWindow.setMapOnLeft(setMapOnLeft);
		}
	}
	
	/**
	 * Answers false when no window exists; setMapOnLeft with no window is discarded rather than
	 * remembered.
	 */
	@Override
	public boolean getMapOnLeft() {
		if (mainWindow != null) {
			return mainWindow.getMapOnLeft();
		}
		return false;
	}

	@Override
	public JFrame getFrame() {
		if (mainWindow != null) {
			return mainWindow.getFrame();
		}
		return null;
	}
}
