/*
 * Builds the Swing panel for call controls: a push-to-talk button whose face is a coloured label,
 * a clear button, and a status row with call state, message counts and floor or push-to-talk key
 * text. The main window gets the talk button's mouse events and both buttons' action events. Call
 * and floor callbacks drive it through callStart, callEnd, updateStatus and setFloorState. As a
 * message listener, updateCallControls reads the counts and passes them to updateMessagingStatus.
 * The isListenOnlyCall flag is shared between setListenOnlyTrue/False and setFloorState and picks
 * push-to-listen or push-to-talk text.
 */
package com.milalia.eptt.desktop.app;

import com.milalia.eptt.core.api.Call;
import com.milalia.eptt.core.common.CallState;
import com.milalia.eptt.core.common.SessionState;
import com.milalia.eptt.core.platform.Debug;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.event.ActionListener;

import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingConstants;
import javax.swing.border.Border;

/**
 * The call controls - talk button, floor state, line status, etc
 */
class CallControls
		extends JPanel
		implements RealMessageList.UiMessageListener
{
	private static final long serialVersionUID = -1261074192745511904L;

	private MainWindow mainWindow;
	private UserInterfaceReal ui;
    private DesktopEpttApp app = null;
    private WindowFlasher flasher;

	public JLabel callStatus;	// ready / calling / ringing / on call
	public JLabel messagingStatus; // n <Messages>, n unopened, n new
	public JLabel floorStatus;
	public JButton talkButton;
	public JButton clearButton;

	public JLabel pttLabel = new JLabel();
	
	private ImageIcon icon1, icon1r, icon1d;
	ImageIcon icon1_listen_only, icon1r_listen_only, icon1d_listen_only;

  	/**
  	 * Set true at construction and again each time an update reports new messages.
  	 */
  	private boolean alertNextMessage;
  	/**
  	 * Set by setListenOnlyTrue and setListenOnlyFalse; setFloorState reads it to choose
  	 * "pushToListen" or "pushToTalk" when transmitting is allowed.
  	 */
  	private boolean isListenOnlyCall = false;
	
	/**
	 * Label background states: green when the floor can be taken, red while this user is talking,
	 * gray when the floor is taken and the talk button is disabled.
	 */
	public final Color pttGreen;
	public final Color pttGray;
	public final Color pttRed;
									
	/**
	 * Registers for message updates, builds the widgets, shows the current call's state (or the
	 * ready text when there is no call) and routes both buttons' actions to the main window.
	 */
	public CallControls(DesktopEpttApp epttApp, MainWindow mWind, UserInterfaceReal usIntRl) {
		super(new BorderLayout());
		this.app = epttApp;
		this.mainWindow = mWind;
		this.ui = usIntRl;
		this.app.messaging.registerMessageDbListener(this);
		flasher = new WindowFlasher(this.mainWindow);
		alertNextMessage=true;
		
		icon1 = ResourceManager.createImageIcon(ResourceManager.ICON_TALK_BUTTON);
		icon1r = ResourceManager.createImageIcon(ResourceManager.ICON_TALK_BUTTON_ROLLOVER);
		icon1d = ResourceManager.createImageIcon(ResourceManager.ICON_TALK_BUTTON_DISABLED);
		
		icon1_listen_only = ResourceManager.createImageIcon(ResourceManager.ICON_TALK_BUTTON_LISTEN_ONLY);
		icon1r_listen_only = ResourceManager.createImageIcon(ResourceManager.ICON_TALK_BUTTON_ROLLOVER_LISTEN_ONLY);
		icon1d_listen_only = ResourceManager.createImageIcon(ResourceManager.ICON_TALK_BUTTON_DISABLED_LISTEN_ONLY);

		pttGreen = new Color(113,  177, 117);
		pttRed = new Color(182, 85, 85);
		pttGray = new Color(155, 155, 155);

		// Replaces the label made at field initialisation; this instance is placed in the talk
		// button's centre, so its text and background act as the button face.
		pttLabel = new JLabel(this.app.rb.getString("pushToTalk"));

		talkButton = new JButton();
		Font font = new Font("Arial", Font.BOLD, 36);
		pttLabel.setFont(font);
		pttLabel.setBackground(pttGreen);
		pttLabel.setForeground(Color.white);
		pttLabel.setOpaque(true);
		talkButton.setLayout(new BorderLayout());
		talkButton.add(pttLabel, BorderLayout.CENTER);
		pttLabel.setHorizontalAlignment(SwingConstants.CENTER);
		talkButton.setBackground(pttGreen);
		talkButton.setForeground(Color.WHITE);
		talkButton.addMouseListener(mainWindow);
		talkButton.setMargin(new Insets(2, 2, 2, 2));
		// The talk button stays disabled until setFloorState runs with canTransmit true.
		talkButton.setEnabled(false);
		talkButton.setBorder(BorderFactory.createEmptyBorder(4, 4, 4, 4));
		// Without this the button's own fill would be painted, and the opaque label colour would
		// not be the only colour shown.
		talkButton.setContentAreaFilled(false);
		
		ImageIcon icon3 = ResourceManager.createImageIcon(ResourceManager.ICON_CLEAR_BUTTON);
		ImageIcon icon3r = ResourceManager.createImageIcon(ResourceManager.ICON_CLEAR_BUTTON_ROLLOVER);
		ImageIcon icon3d = ResourceManager.createImageIcon(ResourceManager.ICON_CLEAR_BUTTON_DISABLED);
		clearButton = new JButton("", icon3);
		clearButton.setRolloverIcon(icon3r);
		clearButton.setRolloverEnabled(true);
		clearButton.setActionCommand("clear");
		clearButton.setMargin(new Insets(2, 2, 2, 2));
		clearButton.setEnabled(false);
		clearButton.setDisabledIcon(icon3d);
		clearButton.setBorder(BorderFactory.createEmptyBorder(4, 4, 4, 4));
		clearButton.setContentAreaFilled(false);

		JPanel buttonPanel = new JPanel(new GridLayout(1, 2));
		buttonPanel.setBorder(BorderFactory.createEmptyBorder(4, 4, 4, 4));
		buttonPanel.setOpaque(false);
		buttonPanel.add(talkButton);



		JPanel statusPanel = new JPanel();	 // Holds status labels and floor status
			statusPanel.setLayout(new GridBagLayout());
			statusPanel.setBorder(null);
			Border stateBorder = BorderFactory.createLoweredBevelBorder();

			GridBagConstraints c = new GridBagConstraints();
			c.gridx = 0;
			c.gridy = 0;
			c.gridwidth = 1;
			c.anchor = GridBagConstraints.NORTHWEST;
			c.fill = GridBagConstraints.HORIZONTAL;
			c.weightx = 1.0;
			c.weighty = 1.0;
			callStatus = new JLabel(app.rb.getString("disconnected"));
			callStatus.setBorder(stateBorder);
			// Right-to-left locales use a monospaced font at full size, others a slightly smaller sans-serif
			Font callStatusLabelFont = callStatus.getFont();
			Font font1;
			if (!UiHelper.isRtl()) {
				// Example: a default label size of 12 gives 12 * 0.9 = 10.8, which the int cast
				// truncates to 10.
				font1 = new Font("SansSerif", Font.PLAIN, (int)(1d*callStatusLabelFont.getSize()*.9));
			}else {
				font1 = new Font("Monospaced", Font.PLAIN, (int)(1d*callStatusLabelFont.getSize()));
			} 
			
			callStatus.setFont(font1);
			statusPanel.add(callStatus, c);

			c.gridx = 1;
			c.weightx = 0.0;  
			c.weighty = 0.0;
			c.fill = GridBagConstraints.NONE;
			messagingStatus = new JLabel();
			// Sets the first text, but only while the session is neither STOPPED nor
			// DEREGISTERING; otherwise the label stays empty. It is hidden below in either case.
			updateMessagingStatus(0,0,0);
			messagingStatus.setBorder(stateBorder);
			messagingStatus.setVisible(false);
			messagingStatus.setFont(font1);
			statusPanel.add(messagingStatus, c);

		c.gridx = 2;
		// keyboard disabled
		if (this.app.getLocalConfiguration().disableSpaceBar) {
			floorStatus = new JLabel(" "); // blank this out
		}else{
			floorStatus = new JLabel(" " + this.app.rb.getString("pttKeySpace") + " "); // keyboard is in use so give message to user
		}
		
		floorStatus.setBorder(stateBorder);
		floorStatus.setHorizontalAlignment(SwingConstants.RIGHT);
		floorStatus.setHorizontalTextPosition(SwingConstants.CENTER);
		floorStatus.setFont(font1);
		statusPanel.add(floorStatus, c);

		add(statusPanel, BorderLayout.SOUTH);
		add(buttonPanel, BorderLayout.CENTER);
		floorStatus.setMinimumSize(floorStatus.getSize());

		// Any state other than IN_CALL, TRYING or RINGING, including the 0 used when there is no
		// call, shows the ready text.
		Call curCall = this.app.getCurrentCall();
		if (curCall != null)
		{
			updateStatus(curCall.getState());
		}
		else
		{
			updateStatus(0);
		}
		
		addActionListener(mWind);
	}
	
	/**
	 * Assumes a current call exists, because the result of getCurrentCall is dereferenced without
	 * a null check. For a normal call only the label text is reset, and isListenOnlyCall is left
	 * as it was.
	 */
	public void callStart() {
		if(app.getCurrentCall().isListenOnly()){
			setListenOnlyTrue();
		}else{
			setPttAlert(false);
		}
		this.clearButton.setEnabled(true);
	}
	
	/**
	 * setListenOnlyFalse runs before setFloorState("") so that the label is rebuilt as green
	 * "pushToTalk" and not "pushToListen". The empty state also enables the talk button and
	 * restores the key hint or the space-bar-disabled text.
	 */
	public void callEnd() {
		updateStatus(0);
		setListenOnlyFalse();
		this.clearButton.setEnabled(false);
		setFloorState("");
	}

	public void setDnd(boolean dndOn) {
	}


	// ------------------ CALL STATE callbacks ----------------
	
	public void updateStatus(int callstate) {
		if (callstate == CallState.IN_CALL) {
			callStatus.setText(" " + app.rb.getString("onCall"));
		} else if (callstate == CallState.TRYING) {
			callStatus.setText(" " + app.rb.getString("calling"));
		} else if (callstate == CallState.RINGING) {
			callStatus.setText(" " + app.rb.getString("ringing"));
		} else {
			callStatus.setText(" " + app.rb.getString("ready"));
		}
	}

	/**
	 * Does nothing while the session is STOPPED or DEREGISTERING. Example: (5, 2, 1) flags the
	 * tab, sets " 5 msgs, 2 unopened, 1 new" with localised words, and, because newMsg is above 0,
	 * re-enables message audio, marks a new message on the app, flashes the window and posts the
	 * same text as a background message. With (5, 2, 0) only the tab icon and the label change.
	 */
	public void updateMessagingStatus(int totalMsg, int unopenedMsg, int newMsg) {
		int sessionState = app.main.getSessionState();
		if (sessionState != SessionState.STOPPED && sessionState != SessionState.DEREGISTERING) {
			
			Debug.debug1(8, "CC: updateMessagingStatus, um=", unopenedMsg);
			Debug.debug0(8, "CC: alertNextMessage: " + this.alertNextMessage) ;
			boolean newMessages = false;
			if (newMsg > 0)
			{
				newMessages = true;   
			}
			
			// Flag unopened messages on the tab
			mainWindow.setMessageTabIcon(unopenedMsg > 0);
			messagingStatus.setText(" " + totalMsg + " " + app.rb.getString("msgs") + 
					", " + unopenedMsg + " " + app.rb.getString("unopened")
					+ ", " + newMsg + " " + app.rb.getString("new"));

			if (newMessages) {
				Debug.debug0(8, " notifyforallmessages = true and restoring audio");
				app.messageAudioEnabled = true;
				alertNextMessage = true;
				app.setNewMessage(true);
				
				flasher.flash();

				ui.backgroundMessage("", " " + totalMsg + " " + app.rb.getString("msgs")
							+ ", " + unopenedMsg + " " + app.rb.getString("unopened")
							+ ", " + newMsg + " " + app.rb.getString("new"));
			}
		} 
	}
	
	/**
	 * Floor text precedence: a disabled space bar with a null or empty state shows the disabled
	 * text, a non-empty state is shown as is, and otherwise the key hint is shown. For the button,
	 * a state equal to the localised "talking" text turns it red with the release text; a null
	 * state falls through to the green push-to-talk or push-to-listen face.
	 */
	public void setFloorState(String state, boolean canTransmit) {
		Debug.debug1(8, "CC: setFloorState: overridePossible=", canTransmit);

		if (this.app.getLocalConfiguration().disableSpaceBar && (state == null || state.isEmpty())){
			floorStatus.setText(app.rb.getString("spaceBarDisabled")); // keyboard disabled and nothing to say
		}else if (state != null && !state.isEmpty()) {
			floorStatus.setText(" " + state);
		}else{
			floorStatus.setText(" " + app.rb.getString("pttKeySpace") + " "); // keyb available and nothing to say
		}
		
		if (canTransmit) {
			talkButton.setEnabled(true);
			if (app.rb.getString("talking").equals(state)) {
				pttLabel.setText(app.rb.getString("releaseToStopTalking"));
				pttLabel.setBackground(pttRed);
			} else  {
				if (!isListenOnlyCall) {
					pttLabel.setText(app.rb.getString("pushToTalk"));
					pttLabel.setBackground(pttGreen);
				} else {
					if (isListenOnlyCall) {
						pttLabel.setText(app.rb.getString("pushToListen"));
						pttLabel.setBackground(pttGreen);
					}
				}
			}
		}else{
			talkButton.setEnabled(false);
			isListenOnlyCall = isListenOnlyCall == true;
			pttLabel.setText(app.rb.getString("floorTaken"));
			pttLabel.setBackground(pttGray);
		}
	}
	
	/**
	 * Treats every floor state as one in which this user may transmit.
	 */
	public void setFloorState(String state) {
		setFloorState(state,true);
	}

	private void addActionListener(ActionListener l) {
		talkButton.addActionListener(l);
		clearButton.addActionListener(l);
	}
	
	/**
	 * Changes only the text and the flag; the background colour is left as it was.
	 */
	public void setListenOnlyTrue(){
		pttLabel.setText(app.rb.getString("pushToListen"));
		isListenOnlyCall = true;
	}
	
	public void setListenOnlyFalse(){
		pttLabel.setText(app.rb.getString("pushToTalk"));
		isListenOnlyCall = false;
	}

	/**
	 * Callback from the message list; it pulls fresh counts so the label, tab icon and new-message
	 * alert all follow the same rules.
	 */
	@Override
	public void updateCallControls(){
		this.updateMessagingStatus(app.messaging.getTotalMessageCount(), app.messaging.getUnopenedCount(), app.messaging.getNewCount());
	}
	
	/**
	 * These three setters change only the background; the label text keeps whatever was last set.
	 */
	public void setPttRed(){
		this.pttLabel.setBackground(pttRed);
	}
	public void setPttgray(){
		this.pttLabel.setBackground(pttGray);
	}
	public void setPttGreen(){
		this.pttLabel.setBackground(pttGreen);
	}

	public void setPttAlert(boolean status) {
		if(status){
			pttLabel.setText(app.rb.getString("pushToAlert"));
		}else{
			pttLabel.setText(app.rb.getString("pushToTalk"));
		}
	}
	/**
	 * Same choice as setFloorState with an empty state, but without a call to the talk button or
	 * the label.
	 */
	public void setPttKeyLabel() {
		this.floorStatus.setText(this.app.getLocalConfiguration().disableSpaceBar ? app.rb.getString("spaceBarDisabled") : " " + app.rb.getString("pttKeySpace") + " ");
	}
}
