/*
 * Shows one call at a time as a Swing panel with a title bar, a talker strip, a volume slider, an
 * end button and a participant list, and switches to an end screen when the call finishes or
 * fails. The application drives it through callStart, callUpdate, callEnded, error and
 * floorUpdate, plus the Call.Observer floor and emergency callbacks it receives after registering
 * itself in the constructor. Participants are filtered into orderedCallList, which backs the list
 * model, and the list is repainted by calling that model's listeners directly. Emergency calls
 * turn the title red and may make it blink on a timer until acknowledged. With client-side
 * recording enabled, the talker strip is swapped between a plain and a recording version. The end
 * screen closes itself on a timer, or through its close button.
 */
package com.milalia.eptt.desktop.app;

import com.milalia.eptt.core.api.Call;
import com.milalia.eptt.core.common.CallEndReason;
import com.milalia.eptt.core.common.ContactList;
import com.milalia.eptt.core.common.FeatureKey;
import com.milalia.eptt.core.common.FeatureKeyInt;
import com.milalia.eptt.core.common.LocationInfo;
import com.milalia.eptt.core.common.Participant;
import com.milalia.eptt.core.common.VoiceQualityRxReport;
import com.milalia.eptt.core.common.VoiceQualityTxReport;
import com.milalia.eptt.core.platform.Debug;
import com.milalia.eptt.dispatchcommon.CoreHelper;
import com.milalia.eptt.dispatchcommon.config.ConfigurationHelper;

import java.awt.BorderLayout;
import java.awt.CardLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.ComponentOrientation;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.ListIterator;
import java.util.Vector;

import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSlider;
import javax.swing.ListCellRenderer;
import javax.swing.ListModel;
import javax.swing.ListSelectionModel;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.Timer;
import javax.swing.border.Border;
import javax.swing.border.EtchedBorder;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.ListDataEvent;
import javax.swing.event.ListDataListener;
import javax.swing.plaf.ButtonUI;
import javax.swing.plaf.basic.BasicButtonUI;

/**
 * Implements Call.Observer, CallSelector and ActionListener. Of the observer callbacks, only the
 * floor and emergency ones do work. The CallSelector methods are stubs. The ActionListener side
 * handles the close timer and the end-screen buttons.
 */
class CallListView extends JPanel implements Call.Observer, CallSelector, ActionListener
{
private static final long serialVersionUID = 1L;
/**
 * Blink period in ms. Each tick flips the title background, so one full red-and-normal cycle takes
 * 1000 ms.
 */
private static final int EMERGENCY_CALL_FLASH_TIMEOUT = 500;

private Timer closeTimer = null;
private ImageIcon[] images = null;
/**
 * Raw participant array last passed to listChanged, including members who have left. It is null
 * after the call ends or fails, and callEnded reads it to find the other party.
 */
private Participant[] callList = null;
/**
 * Rows of the JList: only WAITING_FOR_ANSWER and JOINED participants, sorted. Row positions differ
 * from Participant.index, so fixIndex translates between them.
 */
private Vector<Participant> orderedCallList = null;
private CallListModel callListModel = null;
private JList list = null;
private JPanel titlePanel = null;
private JLabel titleLable = null;
private FloorControl floorControl = null;
private JPanel switchPanel = null;
private JPanel closedPanel = null;
private JLabel closeText = null;
private ActionListener closeScreenListener = null;
/**
 * True from callEnded or error until closeCallScreen runs. closeCallScreen does nothing while it
 * is false.
 */
private boolean calldone = false;
private boolean callMobileOriginated = true;
private DesktopEpttApp app;
private JSlider volume;
/**
 * Participant.index of the floor holder as of the last floorUpdate, or -1 when there is none. The
 * renderer compares each row's index against it.
 */
private int lastFloorIndex = -1;
/**
 * Replaced in the constructor by the panel's default background, so resetting an emergency
 * restores the look-and-feel colour rather than white.
 */
private Color titlePanelNormalBgColor = Color.WHITE;
private boolean isEmergency = false;
private boolean emergencyBlinkStateOn = false;
private Timer emergencyBlinkTimer;
private Timer callRecordingTimer;
private JPanel buttonPanel = null;
private JButton btnAckEmergency = null;
private String btnAckEmergencyStr;
private JButton endButton;
private JLabel recordingIndicator;
/**
 * Flipped by callRecordingTimer; the renderer uses it to choose between the recording strip and
 * the plain strip.
 */
private boolean blinkOn = true;
private JButton sendMessageButton;
JLabel talkerLabel;
JLabel talkerLabelRecording;
private Call call = null;
private JPanel talkerPanel;
private JPanel talkerPanelRecording;
private JPanel toolPanel;

/**
 * Card names for switchPanel, which shows either the in-call list or the end screen.
 */
private static final String IN_CALL_SCREEN = "in call screen";
private static final String CALL_END_SCREEN = "call end screen";

CallListView(FloorControl floorControl, ActionListener closeScreenListener, DesktopEpttApp app)
{
super(new BorderLayout());
this.floorControl = floorControl;
this.closeScreenListener = closeScreenListener;
this.app = app;
// Registers this view so the floor and emergency callbacks below reach it.
this.app.addCallObserver(this);

//Create the images
images = new ImageIcon[3];
// The renderer relies on this order: 0 is joined, 1 is any other state, 2 is waiting for answer.
images[0] = ResourceManager.createImageIcon(ResourceManager.ICON_INCALL_JOINED);
images[1] = ResourceManager.createImageIcon(ResourceManager.ICON_INCALL_LEFT);
images[2] = ResourceManager.createImageIcon(ResourceManager.ICON_INCALL_UNKNOWN);

//Create the list and put it in a scroll pane.
list = new JList();
list.setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);
list.setLayoutOrientation(JList.VERTICAL);
list.setCellRenderer(new CallListRenderer());
// The model is stored in callListModel as it is set, so listChanged can notify the same listeners
// the JList registered on it.
list.setModel(callListModel = new CallListModel());

JScrollPane listScroller = new JScrollPane(list);
listScroller.setPreferredSize(new Dimension(200, 500));
listScroller.setAlignmentX(0.0f);
listScroller.setHorizontalScrollBarPolicy(
    JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
listScroller.setVerticalScrollBarPolicy(
    JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED);

Font font = new Font("Arial", Font.BOLD, 12);
Font font2 = new Font("Arial", Font.BOLD, 16);

// title panel
titleLable = new JLabel(app.rb.getString("noCall"));
titleLable.setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));
titleLable.setHorizontalAlignment(SwingConstants.CENTER);
titleLable.setFont(font);
titleLable.setPreferredSize(titleLable.getPreferredSize());

// The 25-character placeholder fixes the label's preferred width before the real text is set, and
// the height is forced to 30. The strip therefore keeps its size as talker names change.
talkerLabel = new JLabel("xxxxxxxxxxxxxxxxxxxxxxxxx");
talkerLabel.setPreferredSize(new Dimension(talkerLabel.getPreferredSize().width, 30));
talkerLabel.setText(app.rb.getString("callIdle"));
talkerLabel.setHorizontalAlignment(SwingConstants.LEFT);
talkerLabel.setFont(font2);
talkerLabel.setOpaque(true);
talkerLabel.setBackground(Color.GRAY);
talkerLabel.setForeground(Color.WHITE);

talkerLabelRecording = new JLabel("xxxxxxxxxxxxxxxxxxxxxxxxx");
talkerLabelRecording.setPreferredSize(new Dimension(talkerLabelRecording.getPreferredSize().width, 30));
talkerLabelRecording.setText(app.rb.getString("callIdle"));
talkerLabelRecording.setHorizontalAlignment(SwingConstants.LEFT);
talkerLabelRecording.setFont(font2);
talkerLabelRecording.setOpaque(true);
talkerLabelRecording.setBackground(Color.GRAY);
talkerLabelRecording.setForeground(Color.WHITE);

titlePanel = new JPanel(new BorderLayout());
Border b = BorderFactory.createEtchedBorder(EtchedBorder.LOWERED);
titlePanel.setBorder(b);
titlePanel.add(titleLable, BorderLayout.CENTER);
titlePanelNormalBgColor = titlePanel.getBackground();

// emergency handling
emergencyBlinkTimer = new Timer(EMERGENCY_CALL_FLASH_TIMEOUT, new EmergencyActionListener());
emergencyBlinkTimer.setActionCommand("blink");
emergencyBlinkTimer.setRepeats(true);

// Every 500 ms this timer flips blinkOn and calls callUpdate. The resulting repaint makes the
// renderer swap the talker strip, which produces the recording blink.
callRecordingTimer = new Timer(500, new CallRecordingActionListener());
callRecordingTimer.setActionCommand("recording");
callRecordingTimer.setRepeats(true);

//timer to close call screen
closeTimer = new Timer(5000, this);
closeTimer.setActionCommand("close");

//call end screen
closedPanel = new JPanel(new BorderLayout());
closedPanel.setBackground(list.getBackground());

JPanel closedPanelMain = new JPanel(new BorderLayout());
closedPanelMain.applyComponentOrientation(ComponentOrientation.getOrientation(app.locale));
closedPanelMain.setAlignmentX(0.5f);
closedPanelMain.setAlignmentY(0.5f);
closedPanelMain.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
closedPanelMain.setBackground(list.getSelectionBackground());

JLabel img = new JLabel();
img.setIcon(ResourceManager.createImageIcon(ResourceManager.ICON_GROUP_AVAILABLE));

JLabel closedLabel = new JLabel(app.rb.getString("callEnded"));
closedLabel.applyComponentOrientation(ComponentOrientation.getOrientation(app.locale));
closedLabel.setHorizontalAlignment(SwingConstants.LEADING);
closedLabel.setForeground(list.getSelectionForeground());

closeText = new JLabel();
closeText.applyComponentOrientation(ComponentOrientation.getOrientation(app.locale));
closeText.setHorizontalAlignment(SwingConstants.LEADING);
closeText.setForeground(list.getSelectionForeground());

JButton closeButton = new JButton(app.rb.getString("close"));
closeButton.setPreferredSize(closeButton.getPreferredSize());
closeButton.setActionCommand("closeButton");
closeButton.addActionListener(this);

sendMessageButton = new JButton(app.rb.getString("sendMessage"));
sendMessageButton.setPreferredSize(sendMessageButton.getPreferredSize());
sendMessageButton.setActionCommand("sendMessageButton");
sendMessageButton.addActionListener(this);
sendMessageButton.setVisible(false);

JPanel closedImageHolder = new JPanel(new BorderLayout());
closedImageHolder.add(img, BorderLayout.NORTH);
closedImageHolder.setOpaque(false);

JPanel closedInfoHolder = new JPanel(new BorderLayout());
closedInfoHolder.setOpaque(false);
closedInfoHolder.setBorder(BorderFactory.createEmptyBorder(0, 10, 0, 0));
closedInfoHolder.add(closedLabel, BorderLayout.NORTH);
closedInfoHolder.add(closeText, BorderLayout.CENTER);

closedPanelMain.add(closedImageHolder, BorderLayout.BEFORE_LINE_BEGINS);
closedPanelMain.add(closedInfoHolder, BorderLayout.CENTER);

JPanel fp = new JPanel();
fp.setLayout(new FlowLayout());
fp.add(closeButton);
fp.add(sendMessageButton);
fp.setOpaque(false);

closedPanelMain.add(fp, BorderLayout.SOUTH);

closedPanel.add(closedPanelMain, BorderLayout.NORTH);

// The slider range 0..100 maps to a stored volume fraction, for example 75 becomes 0.75. callStart
// sets the slider from the current call volume, which fires this listener when the value changes.
volume = new JSlider(0, 100);
volume.createStandardLabels(20);
volume.setPaintLabels(true);
volume.setBackground(list.getBackground());
volume.addChangeListener(new ChangeListener()
{
public void stateChanged(ChangeEvent ce)
{
ConfigurationHelper.setInUseCallVolume((float)volume.getValue() / 100.0f);
}
});

Font font3 = new Font("Arial", Font.BOLD, 16);
JLabel titleVolume1 = new JLabel(app.rb.getString("volume"));
titleVolume1.setBorder(BorderFactory.createEmptyBorder(0, 0, 0, 0));
JLabel endText = new JLabel(app.rb.getString("endCall"));
endText.setFont(font3);
endText.setBackground(Color.red);
endText.setForeground(Color.white);
endText.setOpaque(true); 

endButton = new JButton();
// Installs the basic button UI, which paints the opaque red background set below. The child label
// carries the visible text.
endButton.setUI((ButtonUI)BasicButtonUI.createUI(endButton));
endButton.add(endText,BorderLayout.CENTER);
endButton.setBackground(Color.red);
endButton.setForeground(Color.white);
endButton.setOpaque(true); 
endButton.setBorderPainted(false);
// The "clear" command goes to the application frame, whose listener callStart attaches.
endButton.setActionCommand("clear");

recordingIndicator = new JLabel();
recordingIndicator.setIcon(ResourceManager.createImageIcon(ResourceManager.SMALL_RECORDING));
recordingIndicator.setVisible(true);
recordingIndicator.setPreferredSize(recordingIndicator.getPreferredSize());

JPanel toolPanelLeft = new JPanel(new BorderLayout());
toolPanelLeft.applyComponentOrientation(ComponentOrientation.getOrientation(app.locale));
toolPanelLeft.setBackground(list.getBackground());
toolPanelLeft.setAlignmentX(0.5f);
toolPanelLeft.setAlignmentY(0.5f);
toolPanelLeft.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
toolPanelLeft.add(titleVolume1, BorderLayout.BEFORE_LINE_BEGINS);
toolPanelLeft.add(volume, BorderLayout.AFTER_LINE_ENDS);

toolPanel = new JPanel(new BorderLayout());
toolPanel.applyComponentOrientation(ComponentOrientation.getOrientation(app.locale));
toolPanel.setBackground(list.getBackground());
toolPanel.setAlignmentX(0.5f);
toolPanel.setAlignmentY(0.5f);
toolPanel.add(toolPanelLeft, BorderLayout.BEFORE_LINE_BEGINS);
toolPanel.add(endButton, BorderLayout.AFTER_LINE_ENDS);
talkerLabel.setBorder(BorderFactory.createEmptyBorder(0, 25, 0, 0));

talkerPanel = new JPanel(new FlowLayout(FlowLayout.LEADING));
talkerPanel.applyComponentOrientation(ComponentOrientation.getOrientation(app.locale));
talkerPanel.setBackground(list.getBackground());
talkerPanel.setAlignmentX(0.5f);
talkerPanel.setAlignmentY(0.5f);
talkerPanel.add(talkerLabel);
talkerPanel.setBackground(Color.GRAY);

talkerPanelRecording = new JPanel(new FlowLayout(FlowLayout.LEADING));
talkerPanelRecording.applyComponentOrientation(ComponentOrientation.getOrientation(app.locale));
talkerPanelRecording.setBackground(list.getBackground());
talkerPanelRecording.setAlignmentX(0.5f);
talkerPanelRecording.setAlignmentY(0.5f);
talkerPanelRecording.add(recordingIndicator);
talkerPanelRecording.add(talkerLabelRecording);
talkerPanelRecording.setBackground(Color.GRAY);

// toolPanel now holds exactly three children: toolPanelLeft, endButton and this strip at index 2.
// floorUpdate and the renderer rely on index 2 when they replace the strip with remove(2).
toolPanel.add(talkerPanel, BorderLayout.PAGE_END);

// emergency cancel button setup
buttonPanel = new JPanel();
buttonPanel.setLayout(new BorderLayout());

JPanel buttonBox = new JPanel();
buttonBox.setLayout(new BoxLayout(buttonBox, BoxLayout.X_AXIS));

btnAckEmergencyStr = app.rb.getString("btnAckEmergency");
btnAckEmergency = new JButton(btnAckEmergencyStr);
// The action command is the localized button text, which ButtonActionListener compares against
// btnAckEmergencyStr.
btnAckEmergency.setActionCommand(btnAckEmergencyStr);
btnAckEmergency.addActionListener(new ButtonActionListener());
btnAckEmergency.setVisible(true);
buttonBox.add(btnAckEmergency);

// limit the panel height to the buttons' preferred height
buttonPanel.setMaximumSize(new Dimension(Integer.MAX_VALUE, buttonBox.getPreferredSize().height));

buttonPanel.add(buttonBox, BorderLayout.BEFORE_LINE_BEGINS);
// Stays hidden until callStart sees an emergency call or emergencyCall fires, with the coloured
// element enabled in both cases.
buttonPanel.setVisible(false);

JPanel listHolder = new JPanel(new BorderLayout());
listHolder.setAlignmentX(0.0f);
listHolder.setAlignmentY(0.0f);
listHolder.setBorder(BorderFactory.createEmptyBorder(0, 0, 0, 0));
listHolder.add(toolPanel, BorderLayout.NORTH);
listHolder.add(listScroller, BorderLayout.CENTER);
listHolder.add(buttonPanel, BorderLayout.SOUTH);

//call in progress screen
switchPanel = new JPanel(new CardLayout());
switchPanel.add(listHolder, IN_CALL_SCREEN);
switchPanel.add(closedPanel, CALL_END_SCREEN);
add(titlePanel, BorderLayout.NORTH);
add(switchPanel, BorderLayout.CENTER);

// Raw Vector with an initial capacity of 255; listChanged refills it on every update.
orderedCallList = new Vector(255);
applyComponentOrientation(ComponentOrientation.getOrientation(app.locale));
}

/**
 * CallSelector stub: this view keeps no selection listener.
 */
public void setCallSelectionListener(CallSelectionListener l)
{
}

/**
 * Returns null whatever shouldSave is, since this view offers no call selection.
 */
public CallSelection getCallSelection(boolean shouldSave)
{
return null;
}

public boolean isCallSelected()
{
return false;
}

/**
 * Shows the end screen with info as its text and starts a 10 s auto-close. Status 15 and 16 each
 * set their own title; any other status keeps the current title.
 */
public void error(int status, String info)
{
switch(status)
{
case 15:
titleLable.setText(app.rb.getString("adhocError"));
break;
case 16:
titleLable.setText(app.rb.getString("groupError"));
break;
}

// Clears callList and orderedCallList so the list is empty behind the end screen.
listChanged(null);
closeTimer.setDelay(10*1000);
closeTimer.start();
calldone = true;

closeText.setText(info);
CardLayout cl = (CardLayout)(switchPanel.getLayout());
cl.show(switchPanel, CALL_END_SCREEN);
}

/**
 * Resets the end-of-call state, applies emergency styling, shows the in-call card, fills the title
 * and list when the call provides them, and syncs the volume slider.
 */
public void callStart(Call call)
{
Debug.debug0(8, "CLV: callStart");
calldone = false;
closeTimer.stop();
// An emergency call that shows the acknowledge button hides the end button. emergencyCancel shows it again.
if (call.isEmergencyCall() && app.config.emergencyReceiverSoundProfile != null
    && app.config.emergencyReceiverSoundProfile.coloredElement.use != 0) {
endButton.setVisible(false);
}
// Removing before adding keeps exactly one frame listener on the end button when this view serves
// several calls in a row.
endButton.removeActionListener((ActionListener) app.ui.getFrame());
endButton.addActionListener((ActionListener) app.ui.getFrame());
isEmergency = call.isEmergencyCall();
// With a coloured emergency profile, the acknowledge button and a red title are shown, and the
// blink timer starts when flashing is enabled. Because emergencyBlinkStateOn starts true, the
// first tick restores the normal colour and the next turns it red again.
if (isEmergency && app.config.emergencyReceiverSoundProfile != null)
{
if (app.config.emergencyReceiverSoundProfile.coloredElement.use != 0)
{
buttonPanel.setVisible(true);
emergencyBlinkStateOn = app.config.emergencyReceiverSoundProfile.flashVisualElement.use;
if (emergencyBlinkStateOn)
{
emergencyBlinkTimer.start();
}
titlePanel.setBackground(Color.RED);
}
else
{
titlePanel.setBackground(titlePanelNormalBgColor);
}
}
else
{
titlePanel.setBackground(titlePanelNormalBgColor);
}
this.call = call;
callMobileOriginated = call.isMobileOriginated();
CardLayout cl = (CardLayout)(switchPanel.getLayout());
cl.show(switchPanel, IN_CALL_SCREEN);
// The title and list are only refreshed when both title and participants are present; otherwise
// the previous title text stays.
if (call.getTitle() != null && call.getParticipants() != null)
{
setTitle(call.getTitle(), callMobileOriginated, call.getParticipants());
listChanged(call.getParticipants());
}

// For example, a volume of 0.4 puts the slider at 40.
float currentVolume = app.voice.getVolume(call.getIndex());
Debug.debug1(8, "CLV: currentVolume=", currentVolume);
volume.setValue((int)(currentVolume * 100.0f));
}

/**
 * Re-reads participants from the current call. It does nothing after callEnded has set call to
 * null.
 */
public void callUpdate()
{
if (call != null)
{
if (call.getParticipants() != null)
{
listChanged(call.getParticipants());
}
}
}

/**
 * Works out a possible message recipient, clears the list, starts the auto-close, shows the
 * reason, and may offer messaging through the end-screen button and a dialog.
 */
public void callEnded(boolean remoteEnd, int reason)
{
Participant to = null;
// With at most two participants, picks the one who is not the local user, matched by userId when
// positive and otherwise by name. For example, userIds [5, 9] with config.userId 5 gives 9. If
// both match, the later one wins.
if (callList != null && callList.length <= 2)
{
for(Participant p:callList)
{
if ((p.userId > 0 && p.userId != app.config.userId) ||
(p.userId == 0 && !p.name.equals(app.config.username)))
{
to = p;
}
}
}
// Falls back to the last alert entry when no other party was found in the list.
if (to == null && app.lastAlertEntry != null)
{
to = new Participant();
to.userId = app.lastAlertEntry.id;
to.name = app.lastAlertEntry.username;
}

listChanged(null);
calldone = true;
// A remote end closes after 3 s and a local end after 10 s.
if (remoteEnd)
{
closeTimer.setDelay(3*1000);
}
else
{
closeTimer.setDelay(10*1000);
}
closeTimer.start();

// The reason text is looked up by the CallEndReason name. USER_REJECT and NO_ANSWER use "_MT"
// strings when the call was not mobile originated.
String reasonStr = app.rb.getString(CallEndReason.getName(reason));
if (reason == CallEndReason.USER_REJECT && !callMobileOriginated)
{
reasonStr = app.rb.getString("USER_REJECT_MT");
}
else if (reason == CallEndReason.NO_ANSWER && !callMobileOriginated)
{
reasonStr = app.rb.getString("NO_ANSWER_MT");
}

// Stops the recording blink so it does not keep calling callUpdate after the call.
if (callRecordingTimer.isRunning()) callRecordingTimer.stop();

closeText.setText(reasonStr);
CardLayout cl = (CardLayout)(switchPanel.getLayout());
Debug.debug0(8, "to=" + to + ", ma=" + app.messagingAllowed + ", mo=" + callMobileOriginated + ", r=" + reason);
sendMessageButton.setVisible(false);
// The end-screen send button needs a local end, messaging allowed, a mobile-originated call, a
// non-empty last selection and one of the listed reasons.
if (!remoteEnd &&
app.lastCallSelection != null && app.lastCallSelection.size() > 0 &&
app.messagingAllowed &&
callMobileOriginated &&
(reason == CallEndReason.NO_RESOURCES ||
reason == CallEndReason.BUSY ||
reason == CallEndReason.LIST_NOT_SYNCED ||
reason == CallEndReason.GROUP_FULL ||
reason == CallEndReason.NO_PRIVS ||
reason == CallEndReason.CALL_DROPPED ||
reason == CallEndReason.CRYPTO_ERROR ||
reason == CallEndReason.DND ||
reason == CallEndReason.SILENT ||
reason == CallEndReason.CIRCUIT_CALL ||
reason == CallEndReason.CIRCUIT_CALL ||
reason == CallEndReason.USER_REJECT ||
reason == CallEndReason.NO_ANSWER ||
reason == CallEndReason.UNAVAILABLE ||
reason == CallEndReason.SIGNED_OUT ||
reason == CallEndReason.NOT_RESPONDING ||
reason == CallEndReason.OVERRIDE ||
reason == CallEndReason.REMOVED_FROM_GROUP ||
reason == CallEndReason.EXTERNAL_NETWORK_UNAVAILABLE ||
reason == CallEndReason.LISTEN_ONLY ||
reason == CallEndReason.NOT_SUPPORTED)
)
{
// Keeps only selected contacts that accept messages. On success it replaces app.lastCallSelection,
// which the send button later reads.
final ArrayList<ContactList.Entry> contacts = new ArrayList<ContactList.Entry>();
for (ContactList.Entry entry : app.lastCallSelection)
{
ContactList.Entry ce = entry;
if (ce == null)
{
Debug.debug0(8, "CLV: remove null recipient");
continue;
}

if (ce == null || ce.rxMessages)
{
Debug.debug0(8, "CLV: add message recipient" + ce.username + " " + ce.rxMessages);
contacts.add(ce);
}
else
{
Debug.debug0(8, "CLV: remove message recipient" + ce.username + " " + ce.rxMessages);
}
}
// feature key 7 enables messaging
if (contacts.size() > 0 && app.config.featureKeys[FeatureKey.FK_MESSAGING])
{
app.lastCallSelection = contacts;
sendMessageButton.setVisible(true);
}
}

cl.show(switchPanel, CALL_END_SCREEN);
// Only these three reasons, with a recipient found, also get the modal message prompt.
if (to != null &&
app.messagingAllowed &&
callMobileOriginated &&
!remoteEnd &&
(
reason == CallEndReason.USER_REJECT ||
reason == CallEndReason.NO_ANSWER ||
reason == CallEndReason.UNAVAILABLE
))
{
showSendMessageDialog(reason, to);
}
// Cleared before emergencyCancel runs, so its callUpdate does not refill the list.
call = null;
app.lastAlertEntry = null;
emergencyCancel();
}

/**
 * Turns the floor controller's state into a Participant.index, or -1 for none, and refreshes the
 * matching list rows. The renderer reads lastFloorIndex while repainting those rows.
 */
public void floorUpdate()
{
int newIndex = -1;
int tmpIndex = -1;
switch(floorControl.getState())
{
case 0:
newIndex = -1;
// make the talkerPanel visible again
if (app.config.featureKeyInts[FeatureKeyInt.FK_CLIENT_SIDE_RECORDING] > 0)
{
callRecordingTimer.stop();
toolPanel.remove(2);
toolPanel.add(talkerPanel, BorderLayout.PAGE_END);
blinkOn = true;
toolPanel.revalidate();
toolPanel.repaint();
}
break;
case 2:
// The other handled states take the index from floorControl directly or from the current talker's
// index. Any unhandled state leaves newIndex at -1.
tmpIndex = floorControl.getIndex();
newIndex = tmpIndex;
break;
case 3:
Participant tmp = floorControl.getTalker();
tmpIndex = tmp.index;
newIndex = tmpIndex;
break;
}

Debug.debug3(8, "CLV: lastFloorIndex: ", lastFloorIndex, "newIndex: ", newIndex);
if (lastFloorIndex == newIndex)
{
// An unchanged, non-idle index still refreshes its row so the renderer re-runs its recording strip
// swap.
if (lastFloorIndex != -1)
{
int i = fixIndex(lastFloorIndex);
listChanged(i, i);
}
}
else
{
if (lastFloorIndex != -1)
{
lastFloorIndex = newIndex;
int i = fixIndex(lastFloorIndex);
listChanged(i, i);
}
if(newIndex != -1)
{
int i = fixIndex(newIndex);
listChanged(i, i);
}
}
lastFloorIndex = newIndex;
}

//ActionListener implementation
public void actionPerformed(ActionEvent evt)
{
// A close-timer tick and the close button both close the screen and tell closeScreenListener with
// "closeCallScreenDefault".
if ("close".equals(evt.getActionCommand()))
{
closeCallScreen();
closeScreenListener.actionPerformed(new ActionEvent(this, ActionEvent.ACTION_PERFORMED, "closeCallScreenDefault"));
}
else if ("closeButton".equals(evt.getActionCommand()))
{
closeCallScreen();
closeScreenListener.actionPerformed(new ActionEvent(this, ActionEvent.ACTION_PERFORMED, "closeCallScreenDefault"));
}
else if ("sendMessageButton".equals(evt.getActionCommand()))
{
// Sends to app.lastCallSelection as filtered in callEnded.
ContactList.Entry[] recipientArray = new ContactList.Entry[app.lastCallSelection.size()];
recipientArray = app.lastCallSelection.toArray(recipientArray);
app.sendMessage(recipientArray);
}
}

/**
 * Only acts after an end or error: it clears calldone and stops closeTimer, which a
 * javax.swing.Timer would otherwise keep firing.
 */
public void closeCallScreen()
{
if (calldone)
{
calldone = false;
closeTimer.stop();
}
}

/**
 * Stores the raw array, rebuilds the rows from waiting and joined participants sorted by the
 * CoreHelper comparator, then repaints every row. Null clears the list. For example, four
 * participants with one who has left give three rows.
 */
private void listChanged(Participant[] participants)
{
callList = participants;
orderedCallList.removeAllElements();
if (callList != null)
{
for(int i=0; i<callList.length; i++)
{
if (callList[i].state == Participant.State.WAITING_FOR_ANSWER ||
callList[i].state == Participant.State.JOINED)
{
orderedCallList.add(callList[i]);
}
}
Collections.sort(orderedCallList, CoreHelper.getParticipantsComparator());
}

listChanged(0, orderedCallList.size());
}

private void listChanged(int index0, int index1)
{
// Sends a CONTENTS_CHANGED event straight to each listener registered on the model, which makes
// the JList repaint those rows.
ListIterator iterator = callListModel.listeners.listIterator();
while(iterator.hasNext())
{
ListDataListener listener = (ListDataListener)iterator.next();
listener.contentsChanged(new ListDataEvent(callListModel, ListDataEvent.CONTENTS_CHANGED, index0, index1));
}
}

/**
 * Linear scan from Participant.index to row position. It returns -1 when no row has that index,
 * and the last match if several do.
 */
private int fixIndex(int index)
{
int n = -1;
for(int i=0; i<orderedCallList.size(); i++)
{
Participant tmp = orderedCallList.get(i);
if (tmp.index == index)
{
n = i;
}
}
return n;
}

/**
 * Builds the title text. "Adhoc" calls name the peer (list[1] when outgoing, list[0] when
 * incoming) if there are at most two entries, and use generic ad hoc text otherwise. Other ids are
 * cut at the first '%', or else at the first '@', so "team@host" shows as "team".
 */
private void setTitle(String id, boolean mobileOriginated, Participant[] list)
{
//special case
if (id.equals("Adhoc"))
{
if (list.length <= 2)
{
if (mobileOriginated)
{
titleLable.setText(app.rb.getString("to") + " " + list[1].name);
}
else
{
titleLable.setText(app.rb.getString("from") + " " + list[0].name);
}
}
else
{
if (mobileOriginated)
{
titleLable.setText(app.rb.getString("toAdhocGroup"));
}
else
{
titleLable.setText(app.rb.getString("fromAdhocGroup"));
}
}
}

else
{
int index = id.indexOf('%');
if (index == -1)
{
index = id.indexOf('@');
}
if (index != -1)
{
id = id.substring(0, index);
}
if (mobileOriginated)
{
titleLable.setText(app.rb.getString("toGroup") + " " + id);
}
else
{
titleLable.setText(app.rb.getString("fromGroup") + " " + id);
}
}
}

public void callVoicePrivacyEnabled()
{
Debug.debug0(8, "CLV: callVoicePrivacyEnabled");
}

/**
 * Read-only adapter over orderedCallList. Its public listener list is iterated directly by
 * listChanged.
 */
private class CallListModel implements ListModel
{
public int getSize()
{
return orderedCallList.size();
}

public Object getElementAt(int index)
{
return orderedCallList.get(index);
}

public void addListDataListener(ListDataListener l)
{
listeners.add(l);
}

public void removeListDataListener(ListDataListener l)
{
listeners.remove(l);
}

public List<ListDataListener> listeners = new LinkedList<ListDataListener>();
}

/**
 * A single panel reused for every row. Rendering the floor holder's row also swaps the talker
 * strip when client-side recording is enabled.
 */
class CallListRenderer extends JPanel implements ListCellRenderer
{
JLabel callLabel;
private static final long serialVersionUID = -1091290261300501680L;

public CallListRenderer()
{
setOpaque(true);
applyComponentOrientation(ComponentOrientation.getOrientation(app.locale));
setLayout(new BorderLayout());

callLabel = new JLabel();
callLabel.setHorizontalAlignment(SwingConstants.LEADING);
callLabel.setIconTextGap(5);
callLabel.setBorder(BorderFactory.createEmptyBorder(2, 2, 2, 2));
callLabel.setFont(new Font("SansSerif", Font.BOLD, getFont().getSize() + 2));

add(callLabel, BorderLayout.BEFORE_LINE_BEGINS);
}

public Component getListCellRendererComponent(
JList list,
Object value,
int index,
boolean isSelected,
boolean cellHasFocus)
{
Participant p = (Participant)value;

if (isSelected)
{
setBackground(list.getSelectionBackground());
setForeground(list.getSelectionForeground());
}
else
{
setBackground(list.getBackground());
setForeground(list.getForeground());
}

Debug.debug3(8, "CLV: lastFloorIndex: ", lastFloorIndex, " p.index: ", p.index);
// Emergency participants get red label text and all others black, independent of selection
// colours.
if (p.isEmergency)
{
Debug.debug0(8, "CLV: participant under emergency = " + p.name);
callLabel.setForeground(Color.red);
}
else
{
Debug.debug0(8, "CLV: non-emergency" + p.name);
callLabel.setForeground(Color.black);
}
// For the floor holder's row, the recording timer is (re)started and slot 2 is replaced according
// to blinkOn. Each timer tick flips blinkOn and repaints, so the two strips alternate every 500
// ms.
if (lastFloorIndex == p.index)
{
if (app.config.featureKeyInts[FeatureKeyInt.FK_CLIENT_SIDE_RECORDING] > 0)
{
callRecordingTimer.start();
toolPanel.remove(2);
if (blinkOn)
{
toolPanel.add(talkerPanelRecording, BorderLayout.PAGE_END);
}
else
{
toolPanel.add(talkerPanel, BorderLayout.PAGE_END);
}
toolPanel.revalidate();
toolPanel.repaint();
}
}
// Joined participants get icon 0 and waiting participants icon 2; any other state falls to icon 1.
if (p.state == Participant.State.JOINED)
{
callLabel.setIcon(images[0]);
}
else if (p.state == Participant.State.WAITING_FOR_ANSWER)
{
callLabel.setIcon(images[2]);
}
else
{
callLabel.setIcon(images[1]);
}

if (p.listenOnly)
{
// Listen-only participants get a localized suffix in brackets after their name.
callLabel.setText(p.name + " (" + app.rb.getString("listenOnly") + ")");
}
else
{
callLabel.setText(p.name);
}

return this;
}
}


/**
 * Alternates the title between the normal colour and red on each tick. Ticks arriving after
 * emergencyCancel has cleared isEmergency change nothing.
 */
private final class EmergencyActionListener implements ActionListener
{
public final void actionPerformed(ActionEvent e)
{
if (isEmergency)
{
if (emergencyBlinkStateOn)
{
titlePanel.setBackground(titlePanelNormalBgColor);
}
else
{
titlePanel.setBackground(Color.RED);
}
emergencyBlinkStateOn = !emergencyBlinkStateOn;
}
}
}

private final class CallRecordingActionListener implements ActionListener
{
public final void actionPerformed(ActionEvent e)
{
Debug.debug0(8, "call recording timer action listener");
// Each flip is followed by a list refresh so the renderer shows the other strip.
blinkOn = !blinkOn;
callUpdate();
}
}
private final class ButtonActionListener implements ActionListener
{
public final void actionPerformed(ActionEvent e)
{
String command = e.getActionCommand();
// Matches on the localized label text, which is also the button's action command.
if (command.equals(btnAckEmergencyStr))
{
Debug.debug0(8, "CLV: acknowledge emergency");
emergencyCancel();
}
}
}

/**
 * Runs later on the event thread, so the end screen is laid out before the modal prompt appears.
 * It finds the contact by userId when positive and by name otherwise, and gives up if the contact
 * is missing or does not accept messages.
 */
public void showSendMessageDialog(final int reason, final Participant to)
{
SwingUtilities.invokeLater(new Runnable()
{
public void run()
{
final ContactList.Entry[] contacts = new ContactList.Entry[1];
contacts[0] = to.userId > 0 ? app.contactList.getEntryByUid(to.userId) : app.contactList.getEntry(to.name);

if (contacts[0] == null || !contacts[0].rxMessages)
{
Debug.debug4(2, "CLV: Could not find to contact in contact list ", to.name, "(", to.userId, ")");
return;
}

Object[] array = { "Ok", "Send Message" };
String reasonStr = app.rb.getString(CallEndReason.getName(reason));

JOptionPane optionPane = new JOptionPane(reasonStr,
JOptionPane.ERROR_MESSAGE,
JOptionPane.DEFAULT_OPTION,
null,
array,
array[0]);

optionPane.applyComponentOrientation(ComponentOrientation.getOrientation(app.locale));

JDialog dialog = optionPane.createDialog(app.rb.getString("callEnded"));
// The dialog from createDialog is modal, so execution waits here until the user picks a button or
// closes it.
dialog.setVisible(true);
dialog.dispose();

// Compares by identity with the "Send Message" element. Choosing it stops the auto-close, closes
// the screen, then opens messaging in a further deferred step after the dialog is gone.
if (optionPane.getValue() == array[1])
{
closeTimer.stop();
closeCallScreen();
SwingUtilities.invokeLater(new Runnable()
{
public void run()
{
app.sendMessage(contacts);
}
});
}
}
});
}

/**
 * Sets both talker labels on the event thread, so whichever strip is in slot 2 shows the same
 * text.
 */
private void setTalkerLabelText(final String text)
{
SwingUtilities.invokeLater(new Runnable()
{
public void run()
{
Debug.debug0(8, "CLV: setTalkerLabelText = " + text);
talkerLabel.setText(text);
talkerLabelRecording.setText(text);
}
});
}

//Call.Observer implementation
public void location(int index, LocationInfo loc) {}
/**
 * Call.Observer callbacks without work in this view. The floor callbacks below only set the talker
 * text.
 */
public void stateChange(int state) {}
public void update() {}
public void ended(boolean remoteEnd, int reason) {}
public void dropped(int reason) {}
/**
 * Idle, deny and revoke show the idle text, grant shows the transmitting text, and taken shows the
 * talker's name.
 */
public void floorIdle() {setTalkerLabelText(app.rb.getString("callIdle"));}
public void floorGrant(int index) {setTalkerLabelText(app.rb.getString("transmitting"));}
public void floorDeny() {setTalkerLabelText(app.rb.getString("callIdle"));}
public void floorRevoke() {setTalkerLabelText(app.rb.getString("callIdle"));}
public void floorTaken(Participant p, boolean listenOnly, String talkerName, String radioId) {setTalkerLabelText(p.name);}
public void emergencyError()
{
// Passes emergency errors on to the application's error conditions.
app.errorConditions.setEmergencyError();
}
public void playTones(int tone[]) {}

public void voiceQualityReport(VoiceQualityTxReport report) {};
public void voiceQualityReport(VoiceQualityRxReport report) {};
/**
 * Resets all emergency styling, shows the end button again and refreshes the list. callEnded and
 * the acknowledge button both reach it.
 */
public void emergencyCancel()
{
isEmergency = false;
buttonPanel.setVisible(false);
emergencyBlinkTimer.stop();
titlePanel.setBackground(titlePanelNormalBgColor);
endButton.setVisible(true);
callUpdate();
}
/**
 * Applies the same emergency styling as callStart when the profile's coloured element is used, and
 * also hides the end button. Otherwise, or without a profile, the title returns to its normal
 * colour.
 */
public void emergencyCall(boolean active)
{
if (app.config.emergencyReceiverSoundProfile != null)
{
if (app.config.emergencyReceiverSoundProfile.coloredElement.use != 0)
{
endButton.setVisible(false);
buttonPanel.setVisible(true);
isEmergency = true;
emergencyBlinkStateOn = app.config.emergencyReceiverSoundProfile.flashVisualElement.use;
if (emergencyBlinkStateOn)
{
emergencyBlinkTimer.start();
}
titlePanel.setBackground(Color.RED);
}
else
{
titlePanel.setBackground(titlePanelNormalBgColor);
}
}
else
{
titlePanel.setBackground(titlePanelNormalBgColor);
}
}

}
