/*
 * Shows a single tabbed settings window for the desktop client and copies values between its
 * controls and the app's Configuration and LocalConfiguration. open builds the window once, starts
 * an audio configuration session and fills the controls through updateConfiguration. An observer
 * registered with the app calls updateConfiguration again when user configuration is stored.
 * Accept writes the controls back through ConfigurationHelper and LocalConfiguration, commits the
 * mixer choice and closes; Cancel or the title-bar close cancels the audio session and closes.
 * Reset and switch close the window first and then hand control to the app, so they keep a local
 * reference because closing clears the app field.
 */
package com.milalia.eptt.desktop.app;

import com.milalia.eptt.core.api.CallManager;
import com.milalia.eptt.core.common.CallManagerState;
import com.milalia.eptt.core.common.Configuration;
import com.milalia.eptt.core.common.FeatureKey;
import com.milalia.eptt.core.common.FeatureKeyInt;
import com.milalia.eptt.core.platform.Debug;
import com.milalia.eptt.dispatchcommon.config.ConfigurationHelper;
import com.milalia.eptt.dispatchcommon.config.LocalConfiguration;

import java.awt.BorderLayout;
import java.awt.ComponentOrientation;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.Hashtable;
import java.util.Objects;

import javax.sound.sampled.Mixer;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JSlider;
import javax.swing.JTabbedPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.WindowConstants;

/**
 * Acts as its own ActionListener and dispatches on the action command strings "accept", "close",
 * "reset" and "switch"; events from the two mixer combos are filtered out before any of these are
 * checked.
 */
public class ConfigurationView extends JFrame implements ActionListener  {
	private static final long serialVersionUID = -4943708756322066539L;

	/**
	 * The window that is currently open; open reuses it, and closed resets it to null so the next
	 * open builds a new window with its tabs chosen again.
	 */
	private static ConfigurationView me = null;

	private DesktopEpttApp app;
	/**
	 * closed uses this reference to unregister the observer from the app before the frame is
	 * disposed.
	 */
	private CVObserver observer;			// Window's observer.

	/**
	 * The tabs are chosen once in the constructor; afterwards only the general options tab is
	 * added or removed, by updateConfiguration.
	 */
	private JTabbedPane tabbedPane = new JTabbedPane();

	// Personalities Information
	private JTextArea userName;					// User Name text area field
	private JTextArea enterprise;				// Enterprise text area field
	private JTextArea configPath;				// Path text area field
	private JTextArea customer;				// Customer text area field

	// Audio Configuration
	private JComboBox<String> audioSource;		// Audio devices input combo box
	private JComboBox<String> audioTarget;		// Audio device output combo box
	private JSlider minVolume;				// Audio min volume slider
	private JSlider inUseVolume;				// Audio device in use volume slider
	private JSlider pan;					// Audio pan slider

	// Call Options
	private JCheckBox cbRingOnIncomingCall;
	private JCheckBox cbForegroundAppOnCall;
	private JCheckBox cbPlayGrantTone;
	private JCheckBox cbPlayTakenTone;
	private JCheckBox cbPlayIdleTone;
	private JCheckBox cbPlayDenyTone;
	private JCheckBox cbPlayRevokeTone;
	private JCheckBox cbPlayBusyBonk;
	private JLabel alertRingTimeLabel;
	private JComboBox<String> cbAlertRingTime;
	private JCheckBox cbShowCallEndReason;

	private JCheckBox cbCenterMapOnRemoteTalker;

	private JCheckBox cbRecordEnableTx;
	private JComboBox<String> cbRecordFormatTx;
	private JTextField tfRecordHostTx;
	private JTextField tfRecordPortTx;

	private JCheckBox cbRecordEnableRx;
	private JComboBox<String> cbRecordFormatRx;
	private JTextField tfRecordHostRx;
	private JTextField tfRecordPortRx;

	private JCheckBox cbExternalPttEnable;
	private JTextField tfExternalPttKey;
	private JCheckBox cbExternalPttShift;
	private JCheckBox cbExternalPttCtrl;
	private JCheckBox cbExternalPttAlt;
	private JCheckBox cbExternalPttDisableSpaceBar;

	private JPanel generalOptionsPanel;
	private JCheckBox cbMapOnRight;
	private JCheckBox defaultPersonalityBox;

	private JButton resetButton;

	/**
	 * Starts the audio configuration session before the window is shown, so the mixer lists that
	 * updateConfiguration reads belong to this session, and the later commit or cancel ends it.
	 * The pan slider is set after the refresh, so the app's default pan replaces the index-0 pan
	 * that updateConfiguration reads last; e.g. a default pan of -0.3 shows as -30.
	 */
	public static void open(DesktopEpttApp app) {
		app.audioConfigurator.startConfiguration();
		if (me == null) {
			me = new ConfigurationView(app);
		}
		me.updateConfiguration();

		me.pan.setValue((int) (app.voice.getDefaultPan() * 100));
		me.setVisible(true);
	}

	/**
	 * Builds every tab and control in one pass and seeds several of them from the current
	 * configuration; the frame is packed once, so controls that updateConfiguration hides later do
	 * not change the frame's size.
	 */
	private ConfigurationView(DesktopEpttApp app) {
		super(app.rb.getString("brandName") + " " + app.rb.getString("configuration"));

		// A title-bar close is handled by CVWindowListener instead, so the audio session is
		// cancelled and the observer is removed just as with Cancel.
		setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);
		setIconImage(ResourceManager.createImageIcon(ResourceManager.ICON_APP_WINDOW).getImage());
		this.app = app;

		JPanel cp = new JPanel(new BorderLayout());
		cp.setBorder(BorderFactory.createEmptyBorder(10,10,10,10));

		// Personalities Labels
		JPanel personalities = new JPanel(new BorderLayout());
		// Monospaced at 1.2 times the panel's default font size, truncated to an int; e.g. a
		// 12-point default gives 14.
		Font font = new Font("Monospaced", Font.PLAIN, (int) (personalities.getFont().getSize() * 1.2));
		userName = new JTextArea();
		userName.setEditable(false);
		userName.setOpaque(false);
		userName.setFont(font);

		enterprise = new JTextArea();
		enterprise.setEditable(false);
		enterprise.setOpaque(false);
		enterprise.setFont(font);

		customer = new JTextArea();
		customer.setEditable(false);
		customer.setOpaque(false);
		customer.setFont(font);

		JPanel panel = new JPanel();
		// Five rows by two columns hold three label/value pairs, the two buttons and the
		// default-personality check box; GridLayout fills row by row, so the order of the add
		// calls decides where each one sits.
		panel.setLayout(new GridLayout(5,2,0,4));
		panel.setBorder(BorderFactory.createTitledBorder(app.rb.getString("personality")));

		JLabel label = new JLabel(app.rb.getString("userName") + ":");
		panel.add(label);
		label.setLabelFor(userName);
		panel.add(userName);

		label = new JLabel(app.rb.getString("enterprise") + ":");
		panel.add(label);
		label.setLabelFor(enterprise);
		panel.add(enterprise);

		label = new JLabel(app.rb.getString("customer") + ":");
		panel.add(label);
		label.setLabelFor(customer);
		panel.add(customer);

		JButton button = new JButton(app.rb.getString("switchPersonalities"));
		button.setDefaultCapable(false);
		button.setActionCommand("switch");
		button.addActionListener(this);
		button.setToolTipText(app.rb.getString("switchPersonalities"));
		panel.add(button);

		resetButton = new JButton(app.rb.getString("deactivatePersonality"));
		resetButton.setDefaultCapable(false);
		resetButton.setActionCommand("reset");
		resetButton.addActionListener(this);
		resetButton.setToolTipText(app.rb.getString("deactivatePersonalityTip"));
		panel.add(resetButton);

		defaultPersonalityBox = new JCheckBox(this.app.rb.getString("usePersonalityAsDefault"));
		// Checked when the stored default personality differs from the user home path;
		// Objects.equals treats two nulls as equal, so a null default with a null home path leaves
		// it unchecked.
		defaultPersonalityBox.setSelected(!Objects.equals(this.app.getFileStorage().getDefaultPersonality(), this.app.getFileStorage().getUserHomePath()));
		panel.add(defaultPersonalityBox);

		configPath = new JTextArea();
		configPath.setEditable(false);
		configPath.setOpaque(false);
		configPath.setText(this.app.getFileStorage().getConfigPath());
		configPath.setBorder(BorderFactory.createTitledBorder(app.rb.getString("path")));

		Box b = Box.createVerticalBox();
		b.add(panel);
		b.add(configPath);
		personalities.add(b, BorderLayout.NORTH);

		// Audio Configuration Labels
		JPanel audioConfigurationPanel = new JPanel();
		audioConfigurationPanel.setLayout(new BoxLayout(audioConfigurationPanel, BoxLayout.Y_AXIS));
		audioConfigurationPanel.setBorder(BorderFactory.createEmptyBorder(10,10,10,10));

		// Input
		JPanel inputPanel = new JPanel();
		inputPanel.setBorder(BorderFactory.createTitledBorder(app.rb.getString("inputSelect")));

		// Placed in the input section. updateConfiguration fills it from the target mixers, and
		// accept commits its index as the second argument; actionPerformed ignores its events, so
		// picking a device changes nothing until accept.
		audioTarget = new JComboBox<String>();
		audioTarget.addActionListener(this);
		audioTarget.setEditable(false);
		audioTarget.setToolTipText(app.rb.getString("inputSelectTip"));
		inputPanel.add(audioTarget);

		// Output
		GridBagLayout gbl = new GridBagLayout();
		GridBagConstraints cs = new GridBagConstraints();
		JPanel outputPanel = new JPanel(gbl);

		outputPanel.setBorder(BorderFactory.createTitledBorder(app.rb.getString("outputSelect")));

		// Placed in the output section and filled from the source mixers. GridBagLayout copies the
		// constraints in setConstraints, so the shared cs object can be changed for each following
		// component, and REMAINDER gives each component a row of its own.
		audioSource = new JComboBox<String>();
		cs.weightx = 0;
		cs.gridwidth = GridBagConstraints.REMAINDER;
		gbl.setConstraints(audioSource, cs);
		audioSource.addActionListener(this);
		audioSource.setEditable(false);
		audioSource.setToolTipText(app.rb.getString("outputSelectTip"));
		outputPanel.add(audioSource);

		label = new JLabel(app.rb.getString("minVolume"));
		cs.fill = GridBagConstraints.BOTH;
		cs.weightx = 1;
		gbl.setConstraints(label, cs);
		outputPanel.add(label);

		// The range 0 to 100 becomes a 0.0 to 1.0 volume on accept; labels are drawn every 20.
		minVolume = new JSlider(0, 100);
		minVolume.setLabelTable(minVolume.createStandardLabels(20));
		minVolume.setPaintLabels(true);
		cs.fill = GridBagConstraints.NONE;
		gbl.setConstraints(minVolume, cs);
		outputPanel.add(minVolume);

		label = new JLabel(app.rb.getString("inUseVolume"));
		cs.fill = GridBagConstraints.BOTH;
		cs.weightx = 1;
		gbl.setConstraints(label, cs);
		outputPanel.add(label);

		inUseVolume = new JSlider(0, 100);
		inUseVolume.setLabelTable(inUseVolume.createStandardLabels(20));
		inUseVolume.setPaintLabels(true);
		cs.fill = GridBagConstraints.NONE;
		gbl.setConstraints(inUseVolume, cs);
		outputPanel.add(inUseVolume);

		label = new JLabel(app.rb.getString("pan"));
		cs.fill = GridBagConstraints.BOTH;
		cs.weightx = 1;
		gbl.setConstraints(label, cs);
		outputPanel.add(label);

		// The range -100 to 100 stands for a pan of -1.0 to 1.0, and only the two ends and the
		// centre carry text labels from the resource bundle.
		pan = new JSlider(-100, 100);
		Hashtable<Integer, JLabel> labelTable = new Hashtable<Integer, JLabel>();
		labelTable.put(Integer.valueOf(-100), new JLabel(app.rb.getString("L")));
		labelTable.put(Integer.valueOf(0), new JLabel(app.rb.getString("C")));
		labelTable.put(Integer.valueOf(100), new JLabel(app.rb.getString("R")));
		pan.setLabelTable(labelTable);
		pan.setPaintLabels(true);
		pan.setMajorTickSpacing(100);
		pan.setMinorTickSpacing(10);
		// When the user drags the knob, it snaps to the nearest minor tick, which comes every 10.
		pan.setSnapToTicks(true);
		cs.fill = GridBagConstraints.NONE;
		gbl.setConstraints(pan, cs);
		outputPanel.add(pan);

		audioConfigurationPanel.add(inputPanel);
		audioConfigurationPanel.add(Box.createVerticalStrut(6));
		audioConfigurationPanel.add(outputPanel);

		Configuration configuration = this.app.config;
		LocalConfiguration localConfiguration = this.app.getLocalConfiguration();

		// Configuration Labels
		JPanel callOptionsPanel = new JPanel();
		callOptionsPanel.setBorder(BorderFactory.createEmptyBorder(10,10,10,10));
		callOptionsPanel.setLayout(new BoxLayout(callOptionsPanel, BoxLayout.Y_AXIS));

		// Ringer
		cbRingOnIncomingCall = new JCheckBox(app.rb.getString("ringOnIncomingCall"), configuration.defaultSoundProfile.ringOnIncomingCall.use);
		cbRingOnIncomingCall.setToolTipText(app.rb.getString("ringOnIncomingCallTip"));
		cbRingOnIncomingCall.setAlignmentX(UiHelper.isRtl() ? 1.0f : 0.0f);

		cbForegroundAppOnCall = new JCheckBox(app.rb.getString("foregroundAppOnCallStart"), configuration.foregroundAppOnIncomingCall.use);
		cbForegroundAppOnCall.setToolTipText(app.rb.getString("foregroundAppOnCallStartTip"));
		cbForegroundAppOnCall.setAlignmentX(UiHelper.isRtl() ? 1.0f : 0.0f);

		// Tones
		cbPlayGrantTone = new JCheckBox(app.rb.getString("playGrantTone"), configuration.defaultSoundProfile.playGrantTone.use);
		cbPlayGrantTone.setToolTipText(app.rb.getString("playGrantToneTip"));
		cbPlayGrantTone.setAlignmentX(UiHelper.isRtl() ? 1.0f : 0.0f);

		cbPlayTakenTone = new JCheckBox(app.rb.getString("playTakenTone"), configuration.defaultSoundProfile.playTakenTone.use);
		cbPlayTakenTone.setToolTipText(app.rb.getString("playTakenToneTip"));
		cbPlayTakenTone.setAlignmentX(UiHelper.isRtl() ? 1.0f : 0.0f);

		cbPlayIdleTone = new JCheckBox(app.rb.getString("playIdleTone"), configuration.defaultSoundProfile.playIdleTone.use);
		cbPlayIdleTone.setToolTipText(app.rb.getString("playIdleToneTip"));
		cbPlayIdleTone.setAlignmentX(UiHelper.isRtl() ? 1.0f : 0.0f);

		cbPlayDenyTone = new JCheckBox(app.rb.getString("playDenyTone"), configuration.defaultSoundProfile.playDenyTone.use);
		cbPlayDenyTone.setToolTipText(app.rb.getString("playDenyToneTip"));
		cbPlayDenyTone.setAlignmentX(UiHelper.isRtl() ? 1.0f : 0.0f);

		cbPlayRevokeTone = new JCheckBox(app.rb.getString("playRevokeTone"), configuration.defaultSoundProfile.playRevokeTone.use);
		cbPlayRevokeTone.setToolTipText(app.rb.getString("playRevokeToneTip"));
		cbPlayRevokeTone.setAlignmentX(UiHelper.isRtl() ? 1.0f : 0.0f);

		cbPlayBusyBonk = new JCheckBox(app.rb.getString("playBusyBonk"), configuration.defaultSoundProfile.playBusyBonk.use);
		cbPlayBusyBonk.setToolTipText(app.rb.getString("playBusyBonkTip"));
		cbPlayBusyBonk.setAlignmentX(UiHelper.isRtl() ? 1.0f : 0.0f);

		// Combo Box
		cbAlertRingTime = new JComboBox<String>( new String[] { "15","20","30","45","60", app.rb.getString("unlimited") } );
		cbAlertRingTime.setToolTipText(app.rb.getString("alertRingTimeTip"));
		cbAlertRingTime.setAlignmentX(UiHelper.isRtl() ? 1.0f : 0.0f);
		cbAlertRingTime.setEditable(false);
		// -1 selects the unlimited entry, and any other value is matched as its decimal string. A
		// value that is not in the list, e.g. 25, leaves the first entry selected, because a
		// non-editable JComboBox ignores items it does not contain.
		if (configuration.alertCallRingTime.use == -1) {
			cbAlertRingTime.setSelectedItem(app.rb.getString("unlimited"));
		}
		else {
			cbAlertRingTime.setSelectedItem(Integer.toString(configuration.alertCallRingTime.use));
		}

		cbShowCallEndReason = new JCheckBox (app.rb.getString("showCallEndReason"), localConfiguration.showCallEndReason);
		cbShowCallEndReason.setToolTipText(app.rb.getString("showCallEndReasonTip"));
		cbShowCallEndReason.setAlignmentX(UiHelper.isRtl() ? 1.0f : 0.0f);

		cbCenterMapOnRemoteTalker = new JCheckBox(app.rb.getString("centerMapOnRemoteTalker"), localConfiguration.centerMapOnRemoteTalker);
		cbCenterMapOnRemoteTalker.setToolTipText(app.rb.getString("centerMapOnRemoteTalkerTip"));
		cbCenterMapOnRemoteTalker.setAlignmentX(UiHelper.isRtl() ? 1.0f : 0.0f);

		// The combo box and its label share a FlowLayout panel, so the label sits beside the combo
		// inside the ringer box.
		JPanel p = new JPanel();
		p.add(cbAlertRingTime);
		alertRingTimeLabel = new JLabel(app.rb.getString("alertRingTime"));
		p.add(alertRingTimeLabel);

		Box ringerBox = Box.createVerticalBox();
		ringerBox.setBorder(BorderFactory.createTitledBorder(app.rb.getString("ringer")));
		ringerBox.add(cbRingOnIncomingCall);
		ringerBox.add(p);

		// Wrapping the box in the center of a BorderLayout panel lets its titled border span the
		// full width of the tab.
		JPanel rp = new JPanel();
		rp.setLayout(new BorderLayout());
		rp.add(ringerBox, BorderLayout.CENTER);
		callOptionsPanel.add(rp);

		Box toneBox = Box.createVerticalBox();
		toneBox.setBorder(BorderFactory.createTitledBorder(app.rb.getString("tones")));
		toneBox.add(cbPlayGrantTone);
		toneBox.add(cbPlayTakenTone);
		toneBox.add(cbPlayIdleTone);
		toneBox.add(cbPlayDenyTone);
		toneBox.add(cbPlayRevokeTone);
		toneBox.add(cbPlayBusyBonk);

		JPanel tp = new JPanel();
		tp.setLayout(new BorderLayout());
		tp.add(toneBox, BorderLayout.CENTER);
		callOptionsPanel.add(tp);

		Box featureBox = Box.createVerticalBox();
		featureBox.setBorder(BorderFactory.createTitledBorder(app.rb.getString("features")));
		featureBox.add(cbForegroundAppOnCall);
		featureBox.add(cbCenterMapOnRemoteTalker);
		featureBox.add(cbShowCallEndReason);

		JPanel fp = new JPanel();
		fp.setLayout(new BorderLayout());
		fp.add(featureBox, BorderLayout.CENTER);
		callOptionsPanel.add(fp);

		// General Options Panel
		generalOptionsPanel = new JPanel();
		generalOptionsPanel.setBorder(BorderFactory.createEmptyBorder(10,10,10,10));
		generalOptionsPanel.setLayout(new BoxLayout(generalOptionsPanel, BoxLayout.Y_AXIS));

		// Starts unselected; updateConfiguration sets it from the app's map side when the map is
		// enabled.
		cbMapOnRight = new JCheckBox(app.rb.getString("mapOnRight"));
		cbMapOnRight.setToolTipText(app.rb.getString("mapOnRightTip"));
		cbMapOnRight.setAlignmentX(UiHelper.isRtl() ? 1.0f : 0.0f);
		generalOptionsPanel.add(cbMapOnRight);

		// Recording Configuration Labels
		JPanel recordOptionsPanel = new JPanel();
		recordOptionsPanel.setLayout(new BoxLayout(recordOptionsPanel, BoxLayout.Y_AXIS));
		recordOptionsPanel.setBorder(BorderFactory.createEmptyBorder(10,10,10,10));

		JPanel outer;
		JPanel inner;

		outer = new JPanel();
		outer.setBorder(BorderFactory.createTitledBorder(app.rb.getString("transmitRecording")));

		// Four label/control rows: enable, format, host and port.
		inner = new JPanel(new GridLayout(4,2));
		inner.add(new JLabel(app.rb.getString("enable")));
		cbRecordEnableTx = new JCheckBox();
		cbRecordEnableTx.setSelected(localConfiguration.recordEnableTx);
		inner.add(cbRecordEnableTx);

		inner.add(new JLabel(app.rb.getString("format")));
		cbRecordFormatTx = new JComboBox<String>(new String[] { "u-law", "a-law" });
		cbRecordFormatTx.setEditable(false);
		// The format is stored as an int: 1 selects a-law and any other value selects u-law, and
		// on accept a-law is written back as 1 and u-law as 0.
		if (localConfiguration.recordFormatTx == 1) {
			cbRecordFormatTx.setSelectedItem("a-law");
		}
		else {
			cbRecordFormatTx.setSelectedItem("u-law");
		}
		inner.add(cbRecordFormatTx);

		inner.add(new JLabel(app.rb.getString("host")));
		tfRecordHostTx = new JTextField(localConfiguration.recordHostTx, 12);
		inner.add(tfRecordHostTx);

		inner.add(new JLabel(app.rb.getString("port")));
		tfRecordPortTx = new LimitedTextField(5,5,false);
		// The stored port is shown as decimal text, and accept parses it back.
		tfRecordPortTx.setText(Integer.toString(localConfiguration.recordPortTx));
		inner.add(tfRecordPortTx);

		outer.add(inner);
		recordOptionsPanel.add(outer);

		// Rx
		outer = new JPanel();
		outer.setBorder(BorderFactory.createTitledBorder(app.rb.getString("receiveRecording")));

		inner = new JPanel(new GridLayout(4,2));
		inner.add(new JLabel(app.rb.getString("enable")));
		cbRecordEnableRx = new JCheckBox();
		cbRecordEnableRx.setSelected(localConfiguration.recordEnableRx);
		inner.add(cbRecordEnableRx);

		inner.add(new JLabel(app.rb.getString("format")));
		cbRecordFormatRx = new JComboBox<String>(new String[] { "u-law", "a-law" });
		cbRecordFormatRx.setEditable(false);
		// Uses the same 1/0 mapping as the transmit format.
		if (localConfiguration.recordFormatRx == 1) {
			cbRecordFormatRx.setSelectedItem("a-law");
		}
		else {
			cbRecordFormatRx.setSelectedItem("u-law");
		}
		inner.add(cbRecordFormatRx);

		inner.add(new JLabel(app.rb.getString("host")));
		tfRecordHostRx = new JTextField(localConfiguration.recordHostRx, 12);
		inner.add(tfRecordHostRx);

		inner.add(new JLabel(app.rb.getString("port")));
		tfRecordPortRx = new LimitedTextField(5,5,false);
		tfRecordPortRx.setText(Integer.toString(localConfiguration.recordPortRx));
		inner.add(tfRecordPortRx);

		outer.add(inner);
		recordOptionsPanel.add(outer);

		JPanel externalPttPanel = new JPanel();
		externalPttPanel.setBorder(BorderFactory.createEmptyBorder(10,10,10,10));

		gbl = new GridBagLayout();
		externalPttPanel.setLayout(gbl);
		// cs still holds the values from the output section, so fill, weightx and gridwidth are
		// reset here before the first external PTT control.
		cs.fill = GridBagConstraints.BOTH;
		cs.weightx = 0.0;
		cs.gridwidth = GridBagConstraints.REMAINDER;
		cbExternalPttEnable = new JCheckBox(app.rb.getString("useExternalPttInput"), localConfiguration.externalPttEnable);
		gbl.setConstraints(cbExternalPttEnable, cs);
		externalPttPanel.add(cbExternalPttEnable);

		// RELATIVE makes the key field the next-to-last item in its row, so the key label that
		// follows ends the same row.
		cs.gridwidth = GridBagConstraints.RELATIVE;

		Debug.debug0(8, "externalpttkey is " + KeyEvent.getKeyText(localConfiguration.externalPttKeyCode));
		tfExternalPttKey = new LimitedTextField(2,1,false);
		// Only key codes up to 127 are shown, as the char with that code; e.g. 65 (VK_A) shows as
		// A. Larger codes leave the field empty, and an empty field on accept keeps the stored
		// code.
		if (localConfiguration.externalPttKeyCode <= 127) {
			char[] cha = new char[1];
			cha[0] = (char)localConfiguration.externalPttKeyCode;
			String s = new String(cha);
			tfExternalPttKey.setText(s);
		}
		gbl.setConstraints(tfExternalPttKey, cs);
		externalPttPanel.add(tfExternalPttKey);

		cs.gridwidth = GridBagConstraints.REMAINDER;
		label = new JLabel(app.rb.getString("key"));
		gbl.setConstraints(label, cs);
		externalPttPanel.add(label);

		cbExternalPttShift = new JCheckBox(app.rb.getString("shift"), localConfiguration.externalPttKeyShift);
		gbl.setConstraints(cbExternalPttShift, cs);
		externalPttPanel.add(cbExternalPttShift);

		cbExternalPttCtrl = new JCheckBox(app.rb.getString("control"), localConfiguration.externalPttKeyCtrl);
		gbl.setConstraints(cbExternalPttCtrl, cs);
		externalPttPanel.add(cbExternalPttCtrl);

		cbExternalPttAlt = new JCheckBox(app.rb.getString("alt"), localConfiguration.externalPttKeyAlt);
		gbl.setConstraints(cbExternalPttAlt, cs);
		externalPttPanel.add(cbExternalPttAlt);

		// Starts checked; updateConfiguration then sets it from disableSpaceBar when both
		// configurations are present.
		cbExternalPttDisableSpaceBar = new JCheckBox(app.rb.getString("disableSpaceBarInput"), true);
		gbl.setConstraints(cbExternalPttDisableSpaceBar, cs);
		externalPttPanel.add(cbExternalPttDisableSpaceBar);

		label = new JLabel(" ");
		cs.weighty = 1;  // grab all slack vertical space
		gbl.setConstraints(label, cs);
		externalPttPanel.add(label);

		// The call state is read only once, here; when there is no main component or no call
		// manager, the window treats the call as idle.
		CallManager callManager = null;
		if (this.app.main != null) {
			callManager = this.app.main.getCallManager();
		}
		// State 1 means a call is in progress
		boolean callInProgress = callManager != null ? (callManager.getState() == CallManagerState.BUSY) : false;
		// During a call the personalities tab is left out, and so is the general tab, which also
		// needs the map to be enabled.
		if (!callInProgress) {
			tabbedPane.add(app.rb.getString("personalities"), personalities);
		}
		tabbedPane.add(app.rb.getString("audioConfiguration"), audioConfigurationPanel);
		tabbedPane.add(app.rb.getString("callOptions"), callOptionsPanel);
		tabbedPane.add(app.rb.getString("recordOptions"), recordOptionsPanel);
		tabbedPane.add(app.rb.getString("externalPttOptions"), externalPttPanel);
		if (!callInProgress && app.isMapEnabled()) {
			tabbedPane.add(app.rb.getString("generalOptions"), generalOptionsPanel);
		}

		cp.add(tabbedPane, BorderLayout.CENTER);

		// Buttons
		JPanel jp = new JPanel();
		jp.setBorder(BorderFactory.createEmptyBorder(10, 0, 0, 0));
		JButton accept = new JButton(app.rb.getString("accept"));
		accept.setEnabled(true);
		accept.setDefaultCapable(false);
		accept.setActionCommand("accept");
		accept.addActionListener(this);
		jp.add(accept);

		JButton close = new JButton(app.rb.getString("cancel"));
		close.setDefaultCapable(true);
		close.setActionCommand("close");
		close.addActionListener(this);
		jp.add(close);
		cp.add(jp, BorderLayout.SOUTH);

		getContentPane().add(cp);
		// Applies the locale's orientation to every component, then sets the pan slider back to
		// left-to-right so the L label stays on the left.
		cp.applyComponentOrientation(ComponentOrientation.getOrientation(this.app.locale));
		pan.applyComponentOrientation(ComponentOrientation.LEFT_TO_RIGHT);
		addWindowListener(new CVWindowListener());
		// Cancel is the default button, so pressing Enter closes the window without saving.
		getRootPane().setDefaultButton(close);
		pack();
		// The packed size becomes the minimum size, and with resizing turned off the frame keeps
		// that size.
		setMinimumSize(getPreferredSize());
		setResizable(false);

		// Registered last, after every control exists, because the observer calls
		// updateConfiguration, which touches nearly all of them.
		observer = new CVObserver();
		this.app.addObserver(observer);
	}

	/**
	 * Copies configuration into the controls and hides those whose setting is marked as not shown.
	 * When both configurations are present the values come from them; otherwise every control is
	 * shown with fixed defaults. Map controls, mixer lists and pan are refreshed in both cases.
	 * Recording fields, the PTT key, its modifiers and the enable box are set only in the
	 * constructor.
	 */
	public void updateConfiguration() {
		Configuration configuration = app.config;
		LocalConfiguration localConfiguration = app.getLocalConfiguration();
		if (configuration != null && localConfiguration != null) {
			cbExternalPttDisableSpaceBar.setSelected(localConfiguration.disableSpaceBar);

			userName.setText(configuration.username);
			customer.setText(configuration.customer);
			enterprise.setText(ConfigurationHelper.getEnterpriseServerName());
			configPath.setText(app.getFileStorage().getConfigPath());

			// Deactivate personality
			resetButton.setVisible(configuration.featureKeys[FeatureKey.FK_ALLOW_USER_DEACTIVATE]);

			// Volume
			minVolume.setVisible(configuration.defaultSoundProfile.callVolume.show);
			// The stored call volume is used as the slider value without scaling, while the volume
			// and pan below are fractions multiplied by 100 and truncated; e.g. a volume of 0.805
			// becomes 80.
			minVolume.setValue(configuration.defaultSoundProfile.callVolume.use);

			inUseVolume.setVisible(true);	// always show
			inUseVolume.setValue((int) (localConfiguration.volume * 100));

			// Pan visibility follows the call volume show flag, the same flag that controls the
			// minimum volume slider.
			pan.setVisible(configuration.defaultSoundProfile.callVolume.show);
			pan.setValue((int) (localConfiguration.pan * 100));

			// Ringer
			cbRingOnIncomingCall.setVisible(configuration.defaultSoundProfile.ringOnIncomingCall.show);
			cbRingOnIncomingCall.setSelected(configuration.defaultSoundProfile.ringOnIncomingCall.use);

			cbForegroundAppOnCall.setVisible(configuration.foregroundAppOnIncomingCall.show);
			cbForegroundAppOnCall.setSelected(configuration.foregroundAppOnIncomingCall.use);

			// Tones
			cbPlayGrantTone.setVisible(configuration.defaultSoundProfile.playGrantTone.show);
			cbPlayGrantTone.setSelected(configuration.defaultSoundProfile.playGrantTone.use);

			cbPlayTakenTone.setVisible(configuration.defaultSoundProfile.playTakenTone.show);
			cbPlayTakenTone.setSelected(configuration.defaultSoundProfile.playTakenTone.use);

			cbPlayIdleTone.setVisible(configuration.defaultSoundProfile.playIdleTone.show);
			cbPlayIdleTone.setSelected(configuration.defaultSoundProfile.playIdleTone.use);

			cbPlayDenyTone.setVisible(configuration.defaultSoundProfile.playDenyTone.show);
			cbPlayDenyTone.setSelected(configuration.defaultSoundProfile.playDenyTone.use);

			cbPlayRevokeTone.setVisible(configuration.defaultSoundProfile.playRevokeTone.show);
			cbPlayRevokeTone.setSelected(configuration.defaultSoundProfile.playRevokeTone.use);

			cbPlayBusyBonk.setVisible(configuration.defaultSoundProfile.playBusyBonk.show);
			cbPlayBusyBonk.setSelected(configuration.defaultSoundProfile.playBusyBonk.use);

			// Alert Ring
			alertRingTimeLabel.setVisible(configuration.alertCallRingTime.show);
			cbAlertRingTime.setVisible(configuration.alertCallRingTime.show);
			// Recomputed here with the same rule as in the constructor.
			defaultPersonalityBox.setSelected(!Objects.equals(app.getFileStorage().getDefaultPersonality(), app.getFileStorage().getUserHomePath()));

			// Alert Ring Time
			if (configuration.alertCallRingTime.use == -1) {
				cbAlertRingTime.setSelectedItem(app.rb.getString("unlimited"));
			} else {
				cbAlertRingTime.setSelectedItem(Integer.toString(configuration.alertCallRingTime.use));
			}
		}
		else {
			// Without configuration every control is shown and given a fixed default; for example,
			// minimum volume is 25, ring time is 30, and the grant, deny and revoke tones are on.
			userName.setText("");
			enterprise.setText("");

			// Deactivate personality
			resetButton.setVisible(true);

			// Volume
			minVolume.setVisible(true);
			minVolume.setValue(25);

			inUseVolume.setVisible(true);
			inUseVolume.setValue((int) (app.voice.getDefaultVolume() * 100));

			pan.setVisible(true);
			pan.setValue((int) (app.voice.getDefaultPan() * 100));

			// Ringer
			cbRingOnIncomingCall.setVisible(true);
			cbRingOnIncomingCall.setSelected(app.config.defaultSoundProfile.ringOnIncomingCall.use);

			cbForegroundAppOnCall.setVisible(true);
			cbForegroundAppOnCall.setSelected(true);

			// Tones
			cbPlayGrantTone.setVisible(true);
			cbPlayGrantTone.setSelected(true);

			cbPlayTakenTone.setVisible(true);
			cbPlayTakenTone.setSelected(false);

			cbPlayIdleTone.setVisible(true);
			cbPlayIdleTone.setSelected(false);

			cbPlayDenyTone.setVisible(true);
			cbPlayDenyTone.setSelected(true);

			cbPlayRevokeTone.setVisible(true);
			cbPlayRevokeTone.setSelected(true);

			cbPlayBusyBonk.setVisible(true);
			cbPlayBusyBonk.setSelected(false);

			// Alert Ring
			cbAlertRingTime.setVisible(true);
			cbAlertRingTime.setSelectedItem(Integer.toString(30));
		}

		if (app.isMapEnabled()) {
			cbCenterMapOnRemoteTalker.setVisible(true);
			cbCenterMapOnRemoteTalker.setSelected(localConfiguration.centerMapOnRemoteTalker);

			cbMapOnRight.setSelected(!app.getMapOnLeft());
			cbMapOnRight.setVisible(true);
			// JTabbedPane removes a component that is already in it before inserting it again, so
			// repeated refreshes keep a single general tab and move it to the end.
			tabbedPane.add(app.rb.getString("generalOptions"), generalOptionsPanel);
		}
		else {
			cbCenterMapOnRemoteTalker.setVisible(false);
			// Removing a component that is not a tab leaves the tab pane unchanged.
			tabbedPane.remove(generalOptionsPanel);
		}

		// Audio Mixers
		setupAudioComboBox(audioSource, app.audioConfigurator.getSourceMixers(), app.audioConfigurator.getSourceSelected());
		setupAudioComboBox(audioTarget, app.audioConfigurator.getTargetMixers(), app.audioConfigurator.getTargetSelected());
		// Pan is read again from app.voice for index 0, which replaces the value set above.
		pan.setValue((int) (app.voice.getPan(0) * 100));
	}

	/**
	 * Lists mixer names up to the first null entry and ignores any entries after it, then selects
	 * the given index only if it is below the number listed. For example, mixers {m0, m1, null,
	 * m3} with selected 3 list two names and leave the combo's own default selection.
	 */
	private void setupAudioComboBox(JComboBox<String> cb, Mixer[] mixers, int selected) {
		cb.removeAllItems();
		int items = 0;
		for (int i=0;i<mixers.length;i++) {
			if (mixers[i] != null) {
				cb.addItem(mixers[i].getMixerInfo().getName());
				items++;
			}
			else {
				break;
			}
		}
		if (selected < items) {
			cb.setSelectedIndex(selected);
		}
	}

	/**
	 * Mixer combo events, which also fire while updateConfiguration refills and selects items,
	 * return at once; the mixer choices are read only on accept.
	 */
	@Override
	public void actionPerformed(ActionEvent e) {
		// Case Audio Combo Box - do nothing and ignore
		if (e.getSource() == audioSource || e.getSource() == audioTarget) {
			return;
		}

		// Case Cancel
		if ("close".equals(e.getActionCommand())) {
			// Ends the audio session that open started, without applying the mixer choice.
			this.app.audioConfigurator.cancelConfiguration();
			closed();
		}

		// Case Accept
		else if ("accept".equals(e.getActionCommand())) {
			// Settings go either through ConfigurationHelper or straight into LocalConfiguration
			// fields; the app is told through setConfig(true) only after every field has been
			// written.
			LocalConfiguration localConfiguration = this.app.getLocalConfiguration();

			// Ringer
			ConfigurationHelper.setRingOnIncomingCall(cbRingOnIncomingCall.isSelected());
			ConfigurationHelper.setForegroundAppOnCall(cbForegroundAppOnCall.isSelected());
			localConfiguration.showCallEndReason = cbShowCallEndReason.isSelected();

			// Tones
			ConfigurationHelper.setPlayGrantTone(cbPlayGrantTone.isSelected());
			ConfigurationHelper.setPlayTakenTone(cbPlayTakenTone.isSelected());
			ConfigurationHelper.setPlayIdleTone(cbPlayIdleTone.isSelected());
			ConfigurationHelper.setPlayDenyTone(cbPlayDenyTone.isSelected());
			ConfigurationHelper.setPlayRevokeTone(cbPlayRevokeTone.isSelected());
			ConfigurationHelper.setPlayBusyBonk(cbPlayBusyBonk.isSelected());

			// Alert Ring
			String alertRingTimeStr = (String) cbAlertRingTime.getSelectedItem();
			// The localized unlimited entry becomes -1, and any other entry is parsed as an int;
			// e.g. "45" gives 45.
			int alertRingTime = alertRingTimeStr.equals(app.rb.getString("unlimited")) ? -1 : Integer.parseInt(alertRingTimeStr);
			ConfigurationHelper.setAlertRingTime(alertRingTime);

			// Volume
			ConfigurationHelper.setMinCallVolume(minVolume.getValue()/100.0f);
			ConfigurationHelper.setInUseCallVolume(inUseVolume.getValue()/100.0f);
			ConfigurationHelper.setPan(pan.getValue()/100.0f);

			// Audio Mixers
			app.audioConfigurator.commitConfiguration(audioSource.getSelectedIndex(), audioTarget.getSelectedIndex());

			// General
			if (app.isMapEnabled()) {
				// Map settings are written only when the map is enabled, which is also when their
				// controls are shown.
				ConfigurationHelper.setCenterMapOnRemoteTalker(cbCenterMapOnRemoteTalker.isSelected());

				// The stored flag and the app both take the inverse of the check box, because the
				// box asks for the map on the right.
				localConfiguration.drawMapOnLeft = !cbMapOnRight.isSelected();
				app.setMapOnLeft(!cbMapOnRight.isSelected());
			}

			// Tx Recording
			localConfiguration.recordEnableTx = cbRecordEnableTx.isSelected();
			localConfiguration.recordFormatTx = ((String)cbRecordFormatTx.getSelectedItem()).equals("a-law") ? 1 : 0;
			localConfiguration.recordHostTx = tfRecordHostTx.getText();
			// An empty or non-numeric port leaves the previous port in place, because the parse
			// exception is caught and ignored; the receive port below works the same way.
			try {
				localConfiguration.recordPortTx = Integer.parseInt(tfRecordPortTx.getText());
			} catch (Exception x) {
			}

			// Rx Recording
			localConfiguration.recordEnableRx = cbRecordEnableRx.isSelected();
			localConfiguration.recordFormatRx = ((String)cbRecordFormatRx.getSelectedItem()).equals("a-law") ? 1 : 0;
			localConfiguration.recordHostRx = tfRecordHostRx.getText();
			try {
				localConfiguration.recordPortRx = Integer.parseInt(tfRecordPortRx.getText());
			} catch (Exception x) {
			}

			// PTT
			localConfiguration.externalPttEnable = cbExternalPttEnable.isSelected();
			String key = tfExternalPttKey.getText();
			if (key != null && key.length() > 0) {
				// Only the first character counts; e.g. typing A stores VK_A, 65, which the
				// constructor shows back as A.
				localConfiguration.externalPttKeyCode = KeyEvent.getExtendedKeyCodeForChar(key.charAt(0));
				Debug.debug0(8, "Got keycode " + localConfiguration.externalPttKeyCode + " for key " + key.charAt(0));
			}
			localConfiguration.externalPttKeyShift = cbExternalPttShift.isSelected();
			localConfiguration.externalPttKeyCtrl = cbExternalPttCtrl.isSelected();
			localConfiguration.externalPttKeyAlt = cbExternalPttAlt.isSelected();
			localConfiguration.disableSpaceBar = cbExternalPttDisableSpaceBar.isSelected();
			// The main window's PTT label is refreshed only after all PTT fields are written, so
			// it can read the new key and modifiers.
			MainWindow mainWindow = (MainWindow) app.ui.getFrame();
			mainWindow.setPttKeyLabel();

			// Default Personality Box
			if (defaultPersonalityBox.isSelected()) {
				// When checked, the current personality is saved as the default; when unchecked,
				// null is stored.
				String currentPersonality = app.getPersonality();
				Debug.debug1(32, "save personality as default: ", currentPersonality);
				app.getFileStorage().setDefaultPersonality(currentPersonality);
			}
			else {
				app.getFileStorage().setDefaultPersonality(null);
			}

			// setConfig runs before closed because closed clears app.
			app.setConfig(true);
			closed();
		}

		// Case Reset
		else if ("reset".equals(e.getActionCommand())) {
			String question;
			// When client-side recording is on, the prompt adds a warning that recorded call audio
			// will be deleted.
			if (app.config.featureKeyInts[FeatureKeyInt.FK_CLIENT_SIDE_RECORDING] > 0) {
				question = app.rb.getString("sureDeactivatePersonality") + " " + app.rb.getString("thisWillDeleteAllRecordedCallAudio");
			}
			else {
				question = app.rb.getString("sureDeactivatePersonality");
			}
			String title = app.rb.getString("brandName") + " " + app.rb.getString("appName");

			int result = JOptionPane.showOptionDialog(this, question, title,
				JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE, null, new Object[]{app.rb.getString("yes"), app.rb.getString("no")}, app.rb.getString("yes"));

			// 0 is the first option, yes; choosing no or dismissing the dialog does nothing.
			if (result == 0) {
				if (app.config.featureKeyInts[FeatureKeyInt.FK_CLIENT_SIDE_RECORDING] > 0) {
					app.deleteRecordedTalkBursts();
				}
				DesktopEpttApp a = app;			// save as we will nullify our app here
				closed();
				// Provisioning is reset only after the window has been closed, through the saved
				// reference.
				a.resetProvisioningInfo();
			}
		}

		// Case Switch
		else if ("switch".equals(e.getActionCommand())) {
			// With client-side recording on, switching needs confirmation and first deletes the
			// recordings and drops the recorder; without it, the switch happens at once.
			if (app.config.featureKeyInts[FeatureKeyInt.FK_CLIENT_SIDE_RECORDING] > 0) {
				String question = app.rb.getString("deleteRecordingsWarning");
				String title = app.rb.getString("brandName") + " " + app.rb.getString("appName");

				int result = JOptionPane.showOptionDialog(this, question, title,
						JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE, null, new Object[]{app.rb.getString("yes"), app.rb.getString("no")}, app.rb.getString("yes"));
				if (result == 0) {
					app.deleteRecordedTalkBursts();
					app.voiceRecorder = null;
					DesktopEpttApp a = app;			// save as we will nullify our app here
					closed();
					a.switchPersonalities();
				}
			}
			else {
				DesktopEpttApp a = app;			// save as we will nullify our app here
				closed();
				a.switchPersonalities();
			}
		}
	}

	/**
	 * Tears down in this order: clears the singleton, unregisters the observer, hides and disposes
	 * the frame, then drops app and observer. After it returns, code in this instance that uses
	 * app would meet a null, which is why callers copy app before calling it.
	 */
	private void closed() {
		me = null;
		app.removeObserver(observer);
		setVisible(false);
		dispose();
		app = null;
		observer = null;
	}

	/**
	 * Handles the title-bar close, which DO_NOTHING_ON_CLOSE leaves to this listener, with the
	 * same effect as Cancel.
	 */
	private class CVWindowListener extends WindowAdapter {
		@Override
		public void windowClosing(WindowEvent e) {
			Debug.debug0(8, "Window closing event occurring.");
			app.audioConfigurator.cancelConfiguration();
			closed();
		}
	}

	/**
	 * When the app stores user configuration, this observer refreshes the window, which overwrites
	 * any unsaved edits in the controls that updateConfiguration sets.
	 */
	private class CVObserver extends MainObserverNull {
		@Override
		public void storeUserConfiguration(Configuration conf) {
			updateConfiguration();
		}
	}
}
