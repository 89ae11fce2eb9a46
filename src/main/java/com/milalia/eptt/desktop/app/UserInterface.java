package com.milalia.eptt.desktop.app;

import com.milalia.eptt.core.common.ContactList;
import com.milalia.eptt.core.common.GroupList;

import javax.swing.JFrame;

/**
 * The Class UserInterface.
 */
public class UserInterface {
	
	/** The desktop eptt app. */
	protected DesktopEpttApp desktopEpttApp = null;
	
	/**
	 * Sets the model.
	 *
	 * @param desktopEpttApp the new model
	 */
	public void setModel(DesktopEpttApp desktopEpttApp) {
		// Stores the app model for subclasses. Every other method here is an empty default meant
		// to be overridden.
		this.desktopEpttApp = desktopEpttApp;
	}
	
	/**
     * Hides or shows the main application widow.
     */
    public void showMainWindow(boolean show) {
    }

    /**
     * Hides the main application window.
     */
    public void hideMainWindow() {
    }
    
    /**
     * Close main widow
     */
    public void closeMainWindow() {
    }

    /**
     * Enables the Contacts action.
     */
    public void enableContacts() {
    }

    /**
     * Disables the Contacts action.
     */
    public void disableContacts() {
    }

    /**
     * Enables the Groups action.
     */
    public void enableGroups() {
    }

    /**
     * Disables the Groups action.
     */
    public void disableGroups() {
    }

    /**
     * Enables the Recents action.
     */
    public void enableRecents() {
    }

    /**
     * Disables the Recents action.
     */
    public void disableRecents() {
    }

    /**
     * Enables the Messaging action.
     */
    public void enableMessaging() {
    }

    /**
     * Disables the Messaging action.
     */
    public void disableMessaging() {
    }

    /**
     * Enables the Location action.
     */
    public void enableLocation() {
    }

    /**
     * Like the other enable and disable hooks, this does nothing unless a subclass overrides it.
     */
    public void disableLocation() {
    }
    
    public void setExternalPttKeyEnable(boolean enable) {  
    }
    
    /**
     * Displays the User Interface.
     */
    public void displayUI() {
    }
    
    /**
     * Selects the default tab
     */
    public void selectDefaultView() {
    }

    /**
     * Sends the message.
     *
     * @param contactEntries the contact entries
     */
    public void sendMessage(ContactList.Entry[] contactEntries) {
    }
    
    /**
     * Sends the message.
     *
     * @param groupEntry the group entry
     */
    public void sendMessage(GroupList.Entry groupEntry) {
    }
    
    public void removeObservers() {
    }
    
    public void setMapOnLeft(boolean onLeft) {
    }
    
    /**
     * The default reports the map as not on the left, ignoring setMapOnLeft.
     */
    public boolean getMapOnLeft() {
    	return false;
    }
    
    /**
     * Gets the frame
     * @return the frame
     */
    public JFrame getFrame() {
    	// Without an override there is no frame, so callers must handle null.
    	return null;
    }
}
