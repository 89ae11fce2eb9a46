/*
 * Status strip showing the username, a connection icon with tooltip, a text banner, a refresh
 * button and, when the session is stopped or unregistered, a reconnect button or progress bar at
 * the bottom. stateChange reads app.userState, reports the connected flag to the app and updates
 * the strip. doConnectNow restarts the session and starts a retry timer; while it runs the
 * progress bar replaces the button, and its expiry swaps the button back. Reaching a connected
 * state cancels the timer and removes both.
 */
package com.milalia.eptt.desktop.app;

import com.milalia.eptt.core.common.SessionState;
import com.milalia.eptt.core.platform.Debug;
import com.milalia.eptt.core.platform.Util;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.ComponentOrientation;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.border.EtchedBorder;

public class UserStatusView extends JPanel implements ActionListener {
	
	private static final long serialVersionUID = -5027466380991671464L;
	private DesktopEpttApp app;
	private JLabel whoAmI;
	private JLabel extra;
	private ImageIcon disconnectedIcon;
	private ImageIcon connectedSecureIcon;
	private ImageIcon doNotDisturbSecureIcon;
	
	private JButton btnRefresh;
	/**
	 * Action command set on the refresh button and matched in actionPerformed.
	 */
	private String btnRefreshStr = "Refresh";
	/**
	 * Runs from a reconnect attempt until it expires or a connected state cancels it; whether it
	 * is running decides progress bar versus reconnect button.
	 */
	private ServerRetryTimer serverRetryTimer;
	private JButton reconnectButton;
	private JProgressBar progress;
	/**
	 * Bordered inner panel whose SOUTH slot is shared by the reconnect button and the progress
	 * bar.
	 */
	private JPanel space;
	
	public UserStatusView(DesktopEpttApp appController) {
		super(new BorderLayout());
		app = appController;
				
		disconnectedIcon = ResourceManager.createImageIcon(ResourceManager.ICON_STATUS_DISCONNECTED);
		connectedSecureIcon = ResourceManager.createImageIcon(ResourceManager.ICON_STATUS_CONNECTED);
		doNotDisturbSecureIcon = ResourceManager.createImageIcon(ResourceManager.ICON_STATUS_CONNECTED_DND);
				
		setBorder(BorderFactory.createEmptyBorder(3, 1, 1, 1));

		space = new JPanel(new BorderLayout());
		space.setBorder(BorderFactory.createEtchedBorder(EtchedBorder.LOWERED));
		
		whoAmI = new JLabel();
		whoAmI.setIconTextGap(2);
		whoAmI.setVerticalAlignment(JLabel.CENTER);
		whoAmI.setHorizontalAlignment(JLabel.LEFT);
		Font displayFont = new Font("SansSerif", Font.BOLD, whoAmI.getFont().getSize() + 2);
		whoAmI.setFont(displayFont);
		extra = new JLabel();
		extra.setVerticalAlignment(JLabel.CENTER);
		extra.setBorder(BorderFactory.createEmptyBorder(2, 2, 2, 2));

		// Right-to-left locales put the name east and the refresh button west, mirroring the
		// left-to-right layout.
		space.add(whoAmI, UiHelper.isRtl() ? BorderLayout.EAST : BorderLayout.WEST);
		space.add(extra, BorderLayout.CENTER);
		ImageIcon icon = ResourceManager.createImageIcon(ResourceManager.ICON_REFRESH);
		btnRefresh = new JButton(icon);
		btnRefresh.setActionCommand(btnRefreshStr);
		btnRefresh.setMnemonic(KeyEvent.VK_R);
		btnRefresh.setToolTipText(app.rb.getString("refreshPresence"));
		btnRefresh.addActionListener(this);
		space.add(btnRefresh, UiHelper.isRtl() ? BorderLayout.WEST : BorderLayout.EAST);
		space.applyComponentOrientation(ComponentOrientation
		                                .getOrientation(app.locale));
		// Must follow btnRefresh's creation, since it sets that button's visibility.
		setRefreshVisible();
		this.add(space, BorderLayout.CENTER);
		serverRetryTimer = new ServerRetryTimer();
		reconnectButton = new JButton(app.rb.getString("clickToReconnect"));
		Font f = new Font(reconnectButton.getFont().getFontName(),
						  Font.BOLD, 
						  reconnectButton.getFont().getSize() +2); 
		reconnectButton.setFont(f);
		progress = new JProgressBar();
		progress.setIndeterminate(true);
		reconnectButton.addMouseListener(new MouseAdapter() {
			@Override
			public void mouseClicked(MouseEvent e) {
				doConnectNow();
			}
		});
		// Runs last because stateChange uses the labels, panel, timer, button and progress bar
		// built above.
		updateUsername();
		stateChange();
	}
	
	public void updateUsername() {
		if (app.config != null && app.config.username != null) {
			whoAmI.setText(app.config.username);
		}
		else {
			whoAmI.setText(app.rb.getString("unknownUsername"));
		}
	}
	
	/**
	 * DISCONNECTED maps to false and both connected codes to true for
	 * app.setServerConnectionState.
	 */
	public void stateChange() {
		int userState = app.userState.getUserState();
		Debug.debug1(8, "USV: stateChange: ", userState);
		boolean connected;
		if (userState == UserStateControl.USER_STATE_DISCONNECTED) {
			connected = false;
		}
		else {
			connected = true;
		}
		app.setServerConnectionState(connected);
		
		switch (userState) {
		case UserStateControl.USER_STATE_DISCONNECTED:
			whoAmI.setIcon(disconnectedIcon);
			whoAmI.setToolTipText(app.rb.getString("brandName") + " " + app.rb.getString("appName") + " " + app.rb.getString("isDisconnected"));
			// The red banner and reconnect controls appear only when the session is STOPPED or
			// UNREGISTERED; a disconnected user state with the session in another state just
			// clears the banner.
			if ((app.main.getSessionState() == SessionState.STOPPED) || (app.main.getSessionState() == SessionState.UNREGISTERED)) {
				extra.setOpaque(true);
				extra.setBackground(Color.RED);
				extra.setForeground(Color.BLUE);
				extra.setText(app.rb.getString("disconnectedFromServer"));
				// A running timer means a reconnect attempt is under way, so the progress bar is
				// shown instead of the button.
				if (app.util.isTimerRunning(serverRetryTimer) == true) {
					space.remove(reconnectButton);
					space.add(progress, BorderLayout.SOUTH);
				}
				else {
					space.add(reconnectButton, BorderLayout.SOUTH);
				}
			}
			else {
				extra.setOpaque(false);
				extra.setText("");
			}
			break;
		case UserStateControl.USER_STATE_CONNECTED:
			whoAmI.setIcon(connectedSecureIcon);
			whoAmI.setToolTipText(app.rb.getString("brandName") + " " + app.rb.getString("appName") + " " + app.rb.getString("isConnected"));
			extra.setOpaque(false);
			extra.setText("");
			// Cancelling here keeps the timer's expiry from re-adding the button after a
			// successful connect.
			app.util.cancelTimer(serverRetryTimer);
			space.remove(progress);
			space.remove(reconnectButton);
			break;
		case UserStateControl.USER_STATE_CONNECTED_DND:
			whoAmI.setIcon(doNotDisturbSecureIcon);
			whoAmI.setToolTipText(app.rb.getString("brandName") + " " + app.rb.getString("appName") + " " + app.rb.getString("isConnected") + " " + app.rb.getString("andIncomingCallsBlocked"));
			extra.setOpaque(false);
			extra.setForeground(Color.RED);
			extra.setText("[" + app.rb.getString("doNotDisturb") + "]");
			app.util.cancelTimer(serverRetryTimer);
			space.remove(progress);
			space.remove(reconnectButton);
			break;
		default:
			break;
		}
		// Components were added or removed above, so layout is recomputed before repainting.
		this.revalidate();
		this.repaint();
	}
	
	/**
	 * Fires only if no connected state cancelled the timer first, giving the user the reconnect
	 * button again.
	 */
	class ServerRetryTimer extends Util.Timer {
		@Override
		public void expired() {
			space.remove(progress);
			space.add(reconnectButton, BorderLayout.SOUTH);
			UserStatusView.this.revalidate();
			UserStatusView.this.repaint();
		}
	}
	
	/**
	 * Ignored unless the session is STOPPED or UNREGISTERED and no retry timer is running, so
	 * clicks during an attempt do nothing. It stops the session, starts it with the app's config,
	 * platform info, service states and provisioning, and schedules the retry timer with 10000.
	 */
	public void doConnectNow() {
		if ((app.main.getSessionState() == SessionState.STOPPED) || (app.main.getSessionState() == SessionState.UNREGISTERED)) {
			Debug.debug0(8, "USV doConnectNow");
			if (app.util.isTimerRunning(serverRetryTimer) == false) {
				space.remove(reconnectButton);
				progress.setIndeterminate(true);
				space.add(progress, BorderLayout.SOUTH);
				app.main.stop(false);
				app.main.start(app.config, app.platformInfo, app.serviceStates, app.provisionConfig);
				app.util.scheduleTimer(serverRetryTimer, 10000);
				UserStatusView.this.revalidate();
				UserStatusView.this.repaint();
			}
		}
		else {
			Debug.debug0(8, "USV doConnectNow - not in state UNREGISTERED");
		}
	}
	
	/**
	 * Presence refreshes only while the session is IDLE; the location update runs whenever maps
	 * are enabled, whatever the session state.
	 */
	private void doRefresh() {
		if (app.main.getSessionState() == SessionState.IDLE) {
			Debug.debug0(8, "USV Refresh Presence");
			app.main.updatePresence();
		}
		if (app.isMapEnabled()) {
			Debug.debug0(8, "USV Refresh Locations");
			app.mapping.triggerLocationUpdate();
		}
	}
	
	public void actionPerformed(ActionEvent ae) {
		if (ae.getActionCommand().equals(btnRefreshStr)) {
			doRefresh();
		}
	}

	/**
	 * Visibility comes from the flag at index 17 of config.featureKeys; with no config the button
	 * is shown.
	 */
	public void setRefreshVisible() {
		boolean isFeatureEnabled = (app.config != null) ? 
				app.config.featureKeys[17] : true;
		btnRefresh.setVisible(isFeatureEnabled);
	}
}
