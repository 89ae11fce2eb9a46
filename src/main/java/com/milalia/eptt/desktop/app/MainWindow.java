/*
 * Builds and runs the client's main frame: a tabbed panel of contact, group, messaging,
 * call-history and active-call views, placed in a split pane beside a map view, with a menu bar
 * and call controls. Observers registered in init turn app, call-manager, call and messaging
 * events into tab switches, floor-state labels, ringing dialogs and message counters. Push-to-talk
 * arrives three ways: the space bar through a KeyEventDispatcher, a configured global key through
 * a native hook, and mouse press and release on the talk button. Each way either originates a call
 * from the selected tab's CallSelector or requests or releases the floor on the current call.
 * displayUI rebuilds the tab set from feature keys, and selectDefaultView then picks the starting
 * tab.
 */
package com.milalia.eptt.desktop.app;

import com.milalia.eptt.core.api.Call;
import com.milalia.eptt.core.api.CallManager;
import com.milalia.eptt.core.common.CallEndReason;
import com.milalia.eptt.core.common.CallManagerState;
import com.milalia.eptt.core.common.CallState;
import com.milalia.eptt.core.common.Configuration;
import com.milalia.eptt.core.common.ContactList;
import com.milalia.eptt.core.common.ErrorCode;
import com.milalia.eptt.core.common.FeatureKey;
import com.milalia.eptt.core.common.FeatureKeyInt;
import com.milalia.eptt.core.common.FloorState;
import com.milalia.eptt.core.common.GroupList;
import com.milalia.eptt.core.common.List;
import com.milalia.eptt.core.common.Message;
import com.milalia.eptt.core.common.MessageMetaData;
import com.milalia.eptt.core.common.Participant;
import com.milalia.eptt.core.common.SessionState;
import com.milalia.eptt.core.platform.Debug;
import com.milalia.eptt.core.platform.Util;
import com.milalia.eptt.dispatchcommon.config.ConfigurationHelper;
import com.milalia.eptt.dispatchcommon.config.LocalConfiguration;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.ComponentOrientation;
import java.awt.Desktop;
import java.awt.Dimension;
import java.awt.Insets;
import java.awt.KeyEventDispatcher;
import java.awt.KeyboardFocusManager;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.InputEvent;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.net.URI;
import java.util.Iterator;
import java.util.Map;
import java.util.Vector;

import javax.swing.JCheckBoxMenuItem;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JSplitPane;
import javax.swing.JTabbedPane;
import javax.swing.JTextArea;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;
import javax.swing.Timer;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import org.jnativehook.GlobalScreen;
import org.jnativehook.NativeHookException;
import org.jnativehook.keyboard.NativeKeyEvent;
import org.jnativehook.keyboard.SwingKeyAdapter;

/**
 * The window is its own listener for several roles: actionPerformed dispatches menu commands by
 * action-command string, itemStateChanged follows the Do Not Disturb check box, the MouseListener
 * methods drive the talk button, and stateChanged refreshes the call selection whenever the tab
 * changes.
 */
final class MainWindow extends JFrame implements MappingView.Observer, ActionListener, ItemListener, MouseListener, ChangeListener {
	private static final long serialVersionUID = -1594111028408500431L;
	/**
	 * setDividerLocation(double) takes a proportion of the split pane width, so 0.3 leaves the
	 * left-hand tabs 30% and the map on the right 70%.
	 */
	private static final double DIVIDER_OFFSET = 0.3;
	/**
	 * With the map on the left, 0.7 gives the map 70% of the width, the same share it gets on the
	 * right with DIVIDER_OFFSET.
	 */
	private static final double DIVIDER_OFFSET_LEFT = 0.7;

	/**
	 * Single "cancel alert" choice for the outgoing ringing dialog; call() ends the call when the
	 * returned value equals element 0.
	 */
	private Object[] ringingOptions;
	/**
	 * Element 0 is ignore and element 1 is answer; call() answers only when the dialog returns
	 * element 1 and ends the call for any other value.
	 */
	private Object[] incomingAlertOptions;

	private DesktopEpttApp app = null;
	private UserInterfaceReal ui = null;
	/**
	 * The four observers are built at field initialisation so they exist before init registers
	 * them; close removes only mainObserver, and removeObservers removes the other three.
	 */
	private MainObserver mainObserver = new MainObserver();
	private CallManagerObserver cmObserver = new CallManagerObserver();
	private CallObserver callObserver = new CallObserver();
	private MessageManagerObserver mmObserver = new MessageManagerObserver();

	// widgets
	private Rectangle scrBounds;
	/**
	 * Holds the status and error views at the top, the tabs in the centre and the call controls at
	 * the bottom; it sits in the split pane opposite mappingView.
	 */
	private JPanel basePanel = null;
	private JTabbedPane tabbedPane = null;
	/**
	 * Still null on the first init run; when init runs again from setMapOnLeft, the existing pane
	 * is kept and its two sides are reassigned.
	 */
	private JSplitPane tabsVsMapSplitPane = null;
	private ErrorView errorView = null;
	private UserStatusView userStatusView = null;
	private ContactListView contactListView = null;
	private GroupListView groupListView = null;
	private CallListView callListView = null;
	private CallHistoryView callHistoryView = null;
	private MessagingPanelView messagingPanelView = null;
	private CallControls callControls = null;
	private MappingView mappingView = null;
	private JMenu menu;
	private JMenuItem dndMenuItem;
	private JMenuItem optionsMenuItem;
	private JCheckBoxMenuItem locationDisableMenuItem;
	private JMenuItem selectContactsInMapViewMenuItem = null;
	private JMenu messagingMenu = null;
	private JCheckBoxMenuItem messagingMenuShowNewestFirst = null;
	private JMenu mappingMenu = null;
	private JMenu helpMenu = null;
	private JMenuItem emailSupportMenuItem = null;
	private JMenuItem updateMenuItem = null;
	/**
	 * Non-null only while the matching modal dialog is open; the call-end and state-change
	 * handlers dismiss the dialog and null the field, and the code waiting on the dialog then
	 * skips its own handling.
	 */
	private JOptionPane ringingPane = null;
	private JOptionPane incomingAlertPane = null;
	/**
	 * Scheduled on app.util with the configured ring time when an incoming alert call rings, and
	 * cancelled once its dialog closes.
	 */
	private IncomingAlertTimer incomingAlertTimer = new IncomingAlertTimer();
	private IncomingMessageAlertTimer incomingMessageAlertTimer = new IncomingMessageAlertTimer();

	// global PTT key
	private TalkKeyEventDispatcher talkKeyEventDispatcher = null;
	/**
	 * Assigned before registerNativeHook is tried, and cleared again if registration threw.
	 * setExternalPttKeyEnable uses it to decide whether to register or unregister.
	 */
	private EschatGlobalKeyListener eschatGlobalKeyListener = null;

	/**
	 * Captured from the tab pane in init so that setMessageTabIcon can restore the normal colour
	 * after painting the messages tab red.
	 */
	private Color defaultTabFgColor = Color.BLACK;
	/**
	 * Chooses which side of the split pane the map takes; it is read from local configuration in
	 * the constructor and changed only through setMapOnLeft.
	 */
	private boolean drawMapOnLeft = false;

	// software update download url and version
	private String url;
	/**
	 * url and version are set by softwareUpdateNotify and read later by
	 * softwareUpdateNotifyDownload and the browser runnable; a negative version marks a fatal
	 * update and makes the runnable quit.
	 */
	private int version;
	/**
	 * True when the current PTT press came from the space bar or the global key, false when it
	 * came from the mouse; key release and mouse release each release the floor only for the input
	 * that started it.
	 */
	private boolean activePttKeyIsSpacebar;

	/**
	 * The title joins the brand and app names from the resource bundle; init must run after app
	 * and ui are assigned because nearly every widget reads them.
	 */
	public MainWindow(DesktopEpttApp app, UserInterfaceReal ui) {
		super(app.rb.getString("brandName") + " " + app.rb.getString("appName"));
		Debug.debug0(8, "MW: main window create");

		this.app = app;
		this.ui = ui;

		// Window closing is not handled by Swing; MainWindowListener turns it into app.quit so
		// shutdown goes through the app.
		setDefaultCloseOperation(JFrame.DO_NOTHING_ON_CLOSE);
		addWindowListener(new MainWindowListener());

		// Read before init because init picks the split pane sides from this flag.
		drawMapOnLeft = this.app.getLocalConfiguration().drawMapOnLeft;

		init();
	}

	/**
	 * Order matters here: widgets first, then the menu bar, which creates
	 * messagingMenuShowNewestFirst and the other menu fields read below, then the observers, then
	 * displayUI and selectDefaultView. setMapOnLeft calls this method again to rebuild the window.
	 */
	private void init() {
		Debug.debug0(8, "MW: init");

		ringingOptions = new Object[] { app.rb.getString("cancelAlert") };
		incomingAlertOptions = new Object[] { app.rb.getString("ignore"), app.rb.getString("answer") };

		// The usable screen area is the monitor bounds minus the insets; for example, a 1920x1080
		// screen with a 40-pixel taskbar at the bottom yields a height of 1040, so the preferred
		// size becomes 500x1040.
		scrBounds = getGraphicsConfiguration().getBounds();
		Insets screenInsets = getToolkit().getScreenInsets(getGraphicsConfiguration());
		scrBounds.x += screenInsets.left;
		scrBounds.width -= screenInsets.left + screenInsets.right;
		scrBounds.y += screenInsets.top;
		scrBounds.height -= screenInsets.top + screenInsets.bottom;
		setMaximumSize(new Dimension(scrBounds.width, scrBounds.height));
		setPreferredSize(new Dimension(500, scrBounds.height));

		// base panel for layout
		basePanel = new JPanel(new BorderLayout());

		// select call listener for tab based panels
		CallSelector.CallSelectionListener cl = new CallSelector.CallSelectionListener() {
			@Override
			public void callSelectionChanged() {
				updateCallSelection();
			}
		};

		tabbedPane = new JTabbedPane();
		// Read right after creation so that the look-and-feel default tab colour is kept before
		// any tab is recoloured.
		defaultTabFgColor = tabbedPane.getForeground();

		// create the widgets, will be added/removed by displayUI()
		contactListView = new ContactListView(app);
		// The same listener goes to all four list views, so a selection change in any of them
		// recomputes the talk button state through updateCallSelection.
		contactListView.setCallSelectionListener(cl);
		groupListView = new GroupListView(app);
		groupListView.setCallSelectionListener(cl);
		callListView = new CallListView(app.floorControl, this, app);
		callListView.setCallSelectionListener(cl);
		callHistoryView = new CallHistoryView(app.callhist, app);
		callHistoryView.setCallSelectionListener(cl);
		messagingPanelView = new MessagingPanelView(app);

		// Keeps side effects in step with the selected tab: it marks whether the history view's
		// recorder tab is showing, starts group presence only while the groups tab is selected and
		// stops it otherwise, switches the map's content when mapping is on, and shows the
		// messaging menu only for the messages tab.
		tabbedPane.addChangeListener(new ChangeListener() {
			@Override
			public void stateChanged(ChangeEvent e) {
				Debug.debug1(8, "MW: Tab Change select=", tabbedPane.getSelectedIndex());
				JComponent c = (JComponent) tabbedPane.getSelectedComponent();

				// Exactly one of the two branches runs, so the recorder flag always follows the
				// current selection.
				if (c == callHistoryView) {
					callHistoryView.setRecorderTabSelected(true);
				} else {
					callHistoryView.setRecorderTabSelected(false);
				}

				// Selecting the groups tab starts presence and map group display through
				// groupsStart; the map branch below applies only to the other tabs.
				if (c == groupListView) {
					groupsStart();
				} else {
					// presenceRequester is checked for null here before stopping group presence.
					if (app.presenceRequester != null) {
						app.presenceRequester.groupsStop();
					}
					// The call-history and messages tabs restore the previous map context only
					// when the current context belongs to a call.
					if (app.isMapEnabled()) {
						if (c == contactListView) {
							app.mapping.showContacts();
						} else if (c == callListView) {
							app.mapping.showCallParticipants();
						} else if (c == callHistoryView || c == messagingPanelView) {
							app.mapping.showPreviousContextIfCurrentContextIsCallContext();
						}
					}
				}

				// only show messaging menu for messagingPanelView
				if (messagingMenu != null) {
					// Visibility and enabled state are set together so that the menu cannot be
					// reached by its mnemonic while it is hidden.
					boolean m = c == messagingPanelView;
					messagingMenu.setVisible(m);
					messagingMenu.setEnabled(m);
				}

				updateCallSelection();
			}
		});

		// top widget, holds user status view and error view
		JPanel topPanel = new JPanel(new BorderLayout());

		userStatusView = new UserStatusView(app);
		topPanel.add(userStatusView, BorderLayout.NORTH);

		errorView = new ErrorView(app.errorConditions, this, app);
		topPanel.add(errorView, BorderLayout.CENTER);

		basePanel.add(topPanel, BorderLayout.NORTH);

		// center
		basePanel.add(tabbedPane, BorderLayout.CENTER);

		// call controls pane
		callControls = new CallControls(app, this, ui);
		basePanel.add(callControls, BorderLayout.SOUTH);

		// map view stays around
		mappingView = new MappingView(app, this);
		// A zero minimum size lets the split pane divider shrink the map completely; the view
		// starts hidden.
		mappingView.setMinimumSize(new Dimension(0, 0));
		mappingView.setVisible(false);

		// Preferred size for the tab side, used when pack computes the frame size.
		basePanel.setPreferredSize(new Dimension(486, 760));

		// The left and right components are swapped according to drawMapOnLeft, so one split pane
		// serves both layouts.
		Component tabsAndMap = drawMapOnLeft ? mappingView : basePanel;
		Component mapAndTabs = drawMapOnLeft ? basePanel : mappingView;

		Debug.debug7(8, "MW: init: ", drawMapOnLeft, ", ", tabsAndMap, ", ", mapAndTabs, ", ", tabsVsMapSplitPane);

		// The first run creates the split pane; a later run reuses it and replaces both sides with
		// the newly built components.
		if (tabsVsMapSplitPane == null) {
			tabsVsMapSplitPane = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT, tabsAndMap, mapAndTabs);
		} else {
			tabsVsMapSplitPane.remove(tabsAndMap);
			tabsVsMapSplitPane.remove(mapAndTabs);
			tabsVsMapSplitPane.invalidate();
			tabsVsMapSplitPane.setLeftComponent(tabsAndMap);
			tabsVsMapSplitPane.setRightComponent(mapAndTabs);
		}
		// The split pane is the only content; the frame's BorderLayout centre gives it all the
		// space below the menu bar.
		getContentPane().setLayout(new BorderLayout());
		getContentPane().add(tabsVsMapSplitPane, BorderLayout.CENTER);

		// Create the menu bar.
		setJMenuBar(createMenuBar());

		// Have the window display our image
		setIconImage(ResourceManager.createImageIcon(ResourceManager.ICON_APP_WINDOW).getImage());

		// listen for PTT key events
		KeyboardFocusManager kfm = KeyboardFocusManager.getCurrentKeyboardFocusManager();
		// Registered with the current KeyboardFocusManager, so space-bar events reach the
		// dispatcher before the focused component; close removes it again.
		talkKeyEventDispatcher = new TalkKeyEventDispatcher();
		kfm.addKeyEventDispatcher(talkKeyEventDispatcher);

		// The DND service state is stored as 1 for on; call controls show status 0 when there is
		// no current call.
		callControls.setDnd(app.serviceStates.dnd == 1);
		Call call = app.getCurrentCall();
		if (call != null) {
			callControls.updateStatus(call.getState());
		} else {
			callControls.updateStatus(0);
		}

		// The observers are registered only after every widget they touch exists, since their
		// handlers call straight into the views and controls.
		app.addObserver(mainObserver);
		app.addCallManagerObserver(cmObserver);
		app.addCallObserver(callObserver);
		app.addMessageManagerObserver(mmObserver);

		setMinimumSize(new Dimension(288, 628));

		// updateCallSelection runs first to set the talk button, then this window joins the tab
		// listeners, displayUI rebuilds the tabs and selectDefaultView picks one.
		updateCallSelection();
		tabbedPane.addChangeListener(this);
		displayUI();
		selectDefaultView();

		setPttKeyLabel();

		// Starts group presence when the groups tab ended up selected once the default view was
		// chosen.
		if (tabbedPane.getSelectedComponent() == groupListView) {
			groupsStart();
		}

		if (app.featureSupportedMessaging) {
			// Checked newest-first item means 1, unchecked 0; doShowNewestFirst maps the checkbox
			// the same way.
			app.messaging.setSortOrder(messagingMenuShowNewestFirst.isSelected() ? 1 : 0);
			// enableMessaging also refreshes the messaging counters on the call controls.
			enableMessaging();
		} else {
			Debug.debug0(8, "MW: messaging not enabled during main window create");
		}

		if (app.featureSupportedLocation) {
			enableLocation();
		} else {
			Debug.debug0(8, "MW: location not enabled during main window create");
		}
		// The component orientation follows the locale, so a right-to-left locale mirrors the
		// layout; the history view applies its own orientation, and pack then sizes the frame.
		applyComponentOrientation(ComponentOrientation.getOrientation(app.locale));
		callHistoryView.setComponentOrientation();
		pack();

		// Deferred because a proportional divider location only works once the split pane has a
		// real size, which it gets after pack and layout on the event thread.
		SwingUtilities.invokeLater(new Runnable() {
			@Override
			public void run() {
				tabsVsMapSplitPane.setDividerLocation(app.getMapOnLeft() ? DIVIDER_OFFSET_LEFT : DIVIDER_OFFSET);
			}
		});
	}

	/**
	 * Undoes part of init: removes the key dispatcher so the space bar stops acting as PTT, closes
	 * the error view and removes mainObserver before disposing the frame. The other observers are
	 * removed by removeObservers.
	 */
	public final void close() {
		KeyboardFocusManager kfm = KeyboardFocusManager.getCurrentKeyboardFocusManager();
		kfm.removeKeyEventDispatcher(talkKeyEventDispatcher);

		// errorView is closed before the frame is disposed.
		errorView.close();
		app.removeObserver(mainObserver);
		dispose();
	}

	//-------------------------------------------------------------------------
	// Main Window device methods
	//-------------------------------------------------------------------------
	public final void enableContacts() {
		// Appends the contacts tab at the end only when it is absent, then fills it from
		// app.contactList; the null guard covers a call made before init created the widgets.
		Debug.debug0(8, "MW: enableContacts");
		if (tabbedPane == null || contactListView == null) {
			Debug.debug0(8, "enableContacts: already enabled");
			return;
		}
		// indexOfComponent returns -1 when the view is not a tab, so repeated calls never add a
		// duplicate tab.
		if (tabbedPane.indexOfComponent(contactListView) == -1) {
			String contacts = app.rb.getString("contactList");
			tabbedPane.insertTab(contacts, null, contactListView, contacts, tabbedPane.getTabCount());
			contactListView.updateList(app.contactList);
		}
	}

	public final void disableContacts() {
		// Removes the contacts tab if present; when it was the selected tab and others remain, the
		// first tab is selected. For example, with tabs [Contacts, Groups] and Contacts selected,
		// Groups moves to index 0 and becomes selected.
		Debug.debug0(8, "MW: disableContacts");
		if (tabbedPane == null || contactListView == null) {
			Debug.debug0(8, "disableContacts: already disabled");
			return;
		}
		// The index is read before removal, because removeTabAt shifts every later tab down by
		// one.
		int index = tabbedPane.indexOfComponent(contactListView);
		if (index != -1) {
			boolean selected = index == tabbedPane.getSelectedIndex();
			tabbedPane.removeTabAt(index);
			// Without an explicit selection after removing the selected tab, Swing would choose
			// its own neighbouring tab; this keeps the choice on the first tab.
			if (selected && tabbedPane.getTabCount() > 0) {
				tabbedPane.setSelectedIndex(0);
			}
		}
	}

	public final void enableGroups() {
		// Same pattern as enableContacts: the groups tab is appended once and loaded from
		// app.groupList.
		Debug.debug0(8, "MW: enableGroups");
		if (tabbedPane == null || groupListView == null) {
			Debug.debug0(8, "enableGroups: already enabled");
			return;
		}
		// A missing tab is inserted at getTabCount, which is the current end of the tab strip.
		if (tabbedPane.indexOfComponent(groupListView) == -1) {
			String groups = app.rb.getString("groupList");
			tabbedPane.insertTab(groups, null, groupListView, groups, tabbedPane.getTabCount());
			groupListView.updateList(app.groupList);
		}
	}

	public final void disableGroups() {
		// Removes the groups tab and, if it had been selected, moves the selection to the first
		// remaining tab.
		Debug.debug0(8, "MW: disableGroups");
		if (tabbedPane == null || groupListView == null) {
			Debug.debug0(8, "disableGroups: already disabled");
			return;
		}
		int index = tabbedPane.indexOfComponent(groupListView);
		if (index != -1) {
			boolean selected = index == tabbedPane.getSelectedIndex();
			tabbedPane.removeTabAt(index);
			if (selected && tabbedPane.getTabCount() > 0) {
				tabbedPane.setSelectedIndex(0);
			}
		}
	}

	public final void enableRecents() {
		// Appends the call-history tab once and enables the call history store when the tab is
		// first added.
		Debug.debug0(8, "MW: enableRecents");
		if (tabbedPane == null || callHistoryView == null) {
			Debug.debug0(8, "enableRecents: already enabled");
			return;
		}

		if (tabbedPane.indexOfComponent(callHistoryView) == -1) {
			String callHistory = app.rb.getString("callHistory");
			tabbedPane.insertTab(callHistory, null, callHistoryView, callHistory, tabbedPane.getTabCount());
			// app.callhist.enable runs only on the insertion path, not when the tab is already
			// present.
			app.callhist.enable();
		}
	}

	public final void disableRecents() {
		// Removes the history tab, re-selecting the first tab if history had been selected.
		Debug.debug0(8, "MW: disableRecents");
		if (tabbedPane == null || callHistoryView == null) {
			Debug.debug0(8, "disableRecents: already disabled");
			return;
		}
		int index = tabbedPane.indexOfComponent(callHistoryView);
		if (index != -1) {
			boolean selected = index == tabbedPane.getSelectedIndex();
			tabbedPane.removeTabAt(index);
			if (selected && tabbedPane.getTabCount() > 0) {
				tabbedPane.setSelectedIndex(0);
			}
		}
	}

	public final void setMessageTabIcon(boolean newMessages) {
		// Looks the messages tab up by its title text, not by component; new messages paint the
		// title red and otherwise restore defaultTabFgColor.
		if (tabbedPane == null || messagingPanelView == null) {
			return;
		}
		// indexOfTab returns -1 when no tab has this title, which the range check below logs as a
		// failure.
		int index = tabbedPane.indexOfTab(app.rb.getString("messagesTitle"));
		if (index < 0 || index >= tabbedPane.getTabCount()) {
			Debug.debug1(2, "MW: setMessageTableIcon failure, newMessages=", newMessages);
		} else {
			Debug.debug3(8, "MW: setMessageTableIcon, index=", index, ", newMessages=", newMessages);
			tabbedPane.setForegroundAt(index, newMessages ? Color.RED : defaultTabFgColor);
		}
	}

	public final void enableMessaging() {
		// Adds the messages tab just before the history tab, shows the messaging status on the
		// call controls, enables the messaging menu with fresh counts and enables messaging in the
		// contact and group views.
		Debug.debug0(8, "MW: enableMessaging");
		if (tabbedPane == null || messagingPanelView == null) {
			Debug.debug0(8, "already enabled messaging");
		} else {
			if (tabbedPane.indexOfComponent(messagingPanelView) == -1) {
				// keep the call history tab after the messages tab
				boolean hadCallHistory = tabbedPane.indexOfComponent(callHistoryView) != -1;
				if (hadCallHistory) {
					tabbedPane.remove(callHistoryView);
				}
				String messagesTitle = app.rb.getString("messagesTitle");
				tabbedPane.addTab(messagesTitle, null, messagingPanelView, messagesTitle);

				if (hadCallHistory) {
					String callHistory = app.rb.getString("callHistory");
					tabbedPane.addTab(callHistory, null, callHistoryView, callHistory);
				}
			}
		}

		if (callControls != null) {
			// The call controls may be null if this runs before init created them.
			callControls.messagingStatus.setVisible(true);
		} else {
			Debug.debug0(1, "no call controls");
		}

		if (messagingMenu != null) {
			// The menu is only enabled here; the tab change listener makes it visible when the
			// messages tab is selected.
			messagingMenu.setEnabled(true);
			callControls.updateMessagingStatus(app.messaging.getTotalMessageCount(),
					app.messaging.getUnopenedCount(), app.messaging.getNewCount());
		}

		if (contactListView != null) {
			contactListView.enableMessaging();
		}

		if (groupListView != null) {
			groupListView.enableMessaging();
		}
	}

	public final void disableMessaging() {
		// Reverses enableMessaging: removes the messages tab, hides the status indicator and the
		// menu, and turns messaging off in the group and contact views.
		Debug.debug0(8, "MW: disableMessaging");
		if (tabbedPane == null || messagingPanelView == null) {
			Debug.debug0(8, "already disabled messaging");
		} else {
			int index = tabbedPane.indexOfComponent(messagingPanelView);
			if (index != -1) {
				tabbedPane.removeTabAt(index);
			}
		}

		if (callControls != null) {
			callControls.messagingStatus.setVisible(false);
		} else {
			Debug.debug0(1, "MW: disableMessaging: no call controls");
		}

		if (messagingMenu != null) {
			// The menu is both hidden and disabled so that neither clicks nor its mnemonic can
			// reach it.
			messagingMenu.setVisible(false);
			messagingMenu.setEnabled(false);
		}

		if (groupListView != null) {
			groupListView.disableMessaging();
		}

		if (contactListView != null) {
			contactListView.disableMessaging();
		}
	}

	public final void enableLocation() {
		// The work is posted to the event thread, so callers on other threads may call this;
		// mapping is enabled only once while the view reports it is off.
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				Debug.debug0(8, "MW: enableLocation");
				if (mappingView != null && !mappingView.isMapViewEnabled()) {
					// adjust mapping location first
					Debug.debug0(8, "MW: enableLocation enabling mappingView mapping.");
					// Before the map is enabled the frame is widened to the full usable screen
					// width from scrBounds, keeping the current height.
					setSize(scrBounds.width, getHeight());
					// The map URL comes from app.config when there is one; otherwise null is
					// passed.
					mappingView.enableMapping((app.config == null) ? null : app.config.mapViewUrl);
				} else {
					Debug.debug0(8, "MW: enableLocation: Already added mapping view");
				}

				if (mappingMenu != null) {
					Debug.debug0(8, "MW: enableLocation:  adding Mapping menu.");
					mappingMenu.setVisible(true);
					mappingMenu.setEnabled(true);
				} else {
					Debug.debug0(8, "MW: enableLocation: already added mapping menu");
				}
			}
		});
	}

	public final void disableLocation() {
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				Debug.debug0(8, "MW: disableLocation");
				// Disables mapping only while it is on, and hides the mapping menu, again on the
				// event thread.
				if (mappingView != null && mappingView.isMapViewEnabled()) {
					mappingView.disableMapping();
				}

				if (mappingMenu != null) {
					mappingMenu.setVisible(false);
					mappingMenu.setEnabled(false);
				}
			}
		});
	}

	public final void setExternalPttKeyEnable(boolean enable) {
		// Registers the native keyboard hook and the global key listener when enabled and removes
		// both when disabled; eschatGlobalKeyListener records which state is in force.
		Debug.debug1(4, "MW: setExternalPttKeyEnable: ", enable);
		if (enable) {
			// A listener that is already present means the hook is registered, so a second enable
			// does nothing.
			if (eschatGlobalKeyListener == null) {
				Debug.debug0(8, "MW: register native hook");
				eschatGlobalKeyListener = new EschatGlobalKeyListener();
				try {
					GlobalScreen.registerNativeHook();
					GlobalScreen.addNativeKeyListener(eschatGlobalKeyListener);
				} catch (NativeHookException e) {
					Debug.exception(e);
					eschatGlobalKeyListener = null;
				}
			}
		} else {
			// The listener is removed before the hook is unregistered; the field is cleared even
			// if unregistering throws, so a later enable registers afresh.
			if (eschatGlobalKeyListener != null) {
				GlobalScreen.removeNativeKeyListener(eschatGlobalKeyListener);
				try {
					GlobalScreen.unregisterNativeHook();
				} catch (NativeHookException e) {
					Debug.exception(e);
				}
				eschatGlobalKeyListener = null;
			}
		}
	}

	public final void toFront() {
		// Clearing the ICONIFIED bit restores a minimised window while keeping any maximised bits.
		super.setExtendedState(super.getExtendedState() & ~JFrame.ICONIFIED);
		// Always-on-top is switched on only around toFront and requestFocus to force the window
		// above others, then switched off so it does not stay pinned.
		super.setAlwaysOnTop(true);
		super.toFront();
		super.requestFocus();
		super.setAlwaysOnTop(false);
	}

	/**
	 * Turns space-bar and global-key events into PTT actions. After a successful floor request it
	 * starts a one-shot 500 ms timer; while the timer is pending, later key events only update
	 * lastKeyEvent and restart it, and the timer then handles the last one. For example, a press
	 * at 0 ms requests the floor; a release at 200 ms is stored and restarts the timer, which
	 * handles the release at 700 ms. If a floor deny has cleared canStartTalkTimer, the restart is
	 * skipped and the stored event runs at 500 ms.
	 */
	private class TalkKeyEventDispatcher implements KeyEventDispatcher {
		/** This sets the maximum delay before the PTT is pressed */
		private final int FLOOR_REQUEST_DELAY_MSEC = 500;

		/**
		 * The event the timer replays when it fires; 0 after stopTalkTimer.
		 */
		private int lastKeyEvent = 0;
		/**
		 * Cleared by floor deny, floor taken and stopTalkTimer, and set by floor grant, floor idle
		 * and a new call, so a pending timer is only extended while the floor may still be ours.
		 */
		private boolean canStartTalkTimer = true;
		/**
		 * True from startTalkTimer until the timer fires or stopTalkTimer runs; while it is true,
		 * processKeyEvent defers events to the timer.
		 */
		private boolean talkTimerScheduled = false;

		/**
		 * Runs on the event thread because it is driven by a Swing Timer.
		 */
		private ActionListener talkTask = new ActionListener() {
			public void actionPerformed(ActionEvent evt) {
				Debug.debug0(8, "MW: actionPerformed: " + lastKeyEvent + ", " + talkTimerScheduled);
				// The flag is cleared before the event is processed so that a floor request made
				// inside processSpaceEvent can schedule a new timer instead of only restarting
				// this one.
				talkTimerScheduled = false;
				processSpaceEvent(lastKeyEvent);
			}
		};
		private Timer talkTimer = null;

		public TalkKeyEventDispatcher() {
			// setRepeats(false) makes the timer fire once per start or restart.
			talkTimer = new Timer(FLOOR_REQUEST_DELAY_MSEC, talkTask);
			talkTimer.setRepeats(false);
		}

		/**
		 * Only the space character is handled; returning false passes the event on to the focused
		 * component, returning true consumes it.
		 */
		public boolean dispatchKeyEvent(KeyEvent event) {
			// For the space key, pressed, released and typed events all carry ' ' as their key
			// character, so all three event ids get through this check.
			if (event.getKeyChar() != ' ') {
				return false;
			}
			// A space typed into a registered edit control stays with that control and never
			// reaches PTT handling.
			if (app.registeredEditControlHasFocus()) {
				return false;
			}
			if (app.getLocalConfiguration().disableSpaceBar) {
				return false;
			}
			// The AWT event id (pressed, released or typed) is all the PTT logic needs.
			processKeyEvent(event.getID());
			return true;
		}

		/**
		 * Entry point for the global key listener, which passes a KeyEvent id without a KeyEvent
		 * object and so skips the space-character, focus and disable checks above.
		 */
		public void dispatchKeyEvent(int eventId) {
			processKeyEvent(eventId);
		}

		/**
		 * While a timer is pending, the event is only recorded for the timer to replay; otherwise
		 * it is handled at once.
		 */
		private void processKeyEvent(int keyEvent) {
			Debug.debug0(8, "MW: processKeyEvent: " + keyEvent + ", " + talkTimerScheduled);
			// This is also how the KEY_TYPED that follows each press is absorbed: once the press
			// has scheduled the timer, the typed event only replaces lastKeyEvent.
			if (talkTimerScheduled) {
				Debug.debug0(8, "TALK TIMER SCHEDULED: " + keyEvent);
				startTalkTimer(keyEvent);
			} else if (!processSpaceEvent(keyEvent)) {
				return;
			}
		}

		/**
		 * Splits on whether a current call exists and is not IDLE: in a call the key requests or
		 * releases the floor, otherwise a key press originates a call from the selected tab.
		 */
		private boolean processSpaceEvent(int keyEvent) {
			Call call = app.getCurrentCall();
			// A call object in IDLE state is treated like no call, so a press starts a new call.
			if (call != null && call.getState() != CallState.IDLE) {
				Debug.debug1(8, "processSpaceEvent: IN_CALL: ",
						activePttKeyIsSpacebar + ": " + keyEvent);
				// Release and typed events act only when the key started this PTT; the mouse
				// handlers set activePttKeyIsSpacebar to false, so key events cannot release a
				// mouse-held floor.
				if ((keyEvent == KeyEvent.KEY_RELEASED || keyEvent == KeyEvent.KEY_TYPED)
						&& activePttKeyIsSpacebar) {
					Debug.event("PTT_RELEASE");
					int floorState = call.getFloorState();
					Debug.debug0(8, "processSpaceEvent: floorRelease, on key event " + keyEvent + ", fs=" + floorState);
					// A floor that is requested, requested with override, or granted is released;
					// otherwise only a real key release is reported as a space bar release.
					if (floorState == FloorState.REQUEST || floorState == FloorState.REQUEST_OVERRIDE || floorState == FloorState.GRANTED) {
						app.floorControl.floorRelease();
					} else if (keyEvent == KeyEvent.KEY_RELEASED) {
						app.floorControl.spacebarReleased();
					}
				} else if (keyEvent == KeyEvent.KEY_PRESSED) {
					Debug.debug0(8, "processSpaceEvent: floorRequest");
					activePttKeyIsSpacebar = true;
					Debug.event("PTT_PRESS");
					// Only an accepted floor request starts the timer.
					if (app.floorControl.floorRequest()) {
						startTalkTimer(keyEvent);
					}
				}
			} else {
				//
				// IDLE STATE
				//
				if (keyEvent != KeyEvent.KEY_PRESSED
						|| app.main.getSessionState() != 4) {
					// In the idle branch only a key press while the main session state equals 4
					// can start a call; any other event is consumed with no action.
					return true;
				}
				Debug.debug0(8, "MW: processSpaceEvent: IDLE: " + keyEvent);
				Debug.event("PTT_PRESS");
				// Only tabs implementing CallSelector can supply a call target; on other tabs the
				// press does nothing.
				Component comp = tabbedPane.getSelectedComponent();
				if (!(comp instanceof CallSelector)) {
					return true;
				}
				CallSelector callSelector = (CallSelector) comp;
				// A null selection means nothing callable is selected, so no call is made.
				CallSelector.CallSelection cs = callSelector.getCallSelection(true);
				if (cs == null) {
					return true;
				}
				if (app.registeredEditControlHasFocus()) {
					// spaces typed into an edit control must not start a call
					return true;
				}
				// A single contact without rxBargeCalls gets an alert call of type 1, the type
				// that call() shows a dialog for, with no floor request. Several contacts, or one
				// that takes barge calls, get an ad hoc call followed by a floor request.
				boolean needFloorGrant = true;
				CallManager cmanager = app.getCallManager();
				activePttKeyIsSpacebar = true;

				// The same four selection types are handled in mousePressed, but that path also
				// checks group canInitiate and records app.lastCallSelection.
				if (cs.type == CallSelector.CallSelection.Type.CONTACTS) {
					// app.lastAlertEntry remembers the target of the alert call.
					if (cs.contacts.length == 1 && !cs.contacts[0].rxBargeCalls) {
						needFloorGrant = false;
						ContactList.Entry entry = cs.contacts[0];
						Debug.debug1(32, "MW: Start alert call to user ", entry.username);
						app.lastAlertEntry = entry;
						cmanager.originateAdhocCall(1, entry);
					} else {
						cmanager.originateAdhocCall(cs.contacts);
					}
				} else if (cs.type == CallSelector.CallSelection.Type.GROUP) {
					cmanager.originateGroupCall(cs.group, false);
				} else if (cs.type == CallSelector.CallSelection.Type.GROUP_MEMBER) {
					cmanager.originateAdhocCall(0, cs.member);
				} else if (cs.type == CallSelector.CallSelection.Type.ADHOC_UNKNOWN) {
					// For an unknown ad hoc target, the first contact's id is the alias; a call is
					// placed only when the name is non-null and the alias is positive.
					int alias = cs.contacts[0].id;
					String displayName = cs.contacts[0].username;
					if (displayName != null && alias > 0) {
						cmanager.originateAdhocCall(0, alias, displayName, null, null);
					}
				} else {
					return true;
				}

				// The floor is requested straight after originating, and the timer starts only if
				// that request was accepted.
				if (needFloorGrant) {
					if (app.floorControl.floorRequest()) {
						startTalkTimer(keyEvent);
					}
					// The call list refreshes its floor display whether or not the request was
					// accepted.
					callListView.floorUpdate();
				}
			}
			return true;
		}

		/**
		 * synchronized with stopTalkTimer and setCanStartTalkTimer, which the floor and call-end
		 * callbacks call, so the scheduled and allowed flags change together.
		 */
		private synchronized void startTalkTimer(int keyEvent) {
			Debug.debug0(8, "MW: startTalkTimer: " + talkTimerScheduled + ", " +
					canStartTalkTimer + ", " + keyEvent);
			// With a timer pending, the new event replaces the stored one; the timer is restarted
			// only while canStartTalkTimer allows it.
			if (talkTimerScheduled) {
				lastKeyEvent = keyEvent;
				// When restarting is not allowed, the timer keeps its original deadline and will
				// handle whatever event was stored last.
				if (canStartTalkTimer) {
					talkTimer.restart();
				}
			} else {
				// First scheduling: stores the event, starts the timer and resets
				// canStartTalkTimer to true for this new press.
				lastKeyEvent = keyEvent;
				talkTimer.start();
				talkTimerScheduled = true;
				canStartTalkTimer = true;
			}
		}

		/**
		 * Cancels any pending replay and blocks restarts until a floor grant, floor idle or new
		 * call sets canStartTalkTimer again; called on call end, cancel and floor revoke.
		 */
		private synchronized void stopTalkTimer() {
			Debug.debug0(8, "MW: stopTalkTimer: " + talkTimerScheduled + ", " + canStartTalkTimer);
			// Clearing the flag first means a startTalkTimer racing with this call cannot restart
			// the timer.
			canStartTalkTimer = false;
			lastKeyEvent = 0;
			if (talkTimerScheduled) {
				talkTimer.stop();
			}
			talkTimerScheduled = false;
		}

		public boolean getCanStartTalkTimer() {
			return canStartTalkTimer;
		}

		public synchronized void setCanStartTalkTimer(boolean canStartTalkTimer) {
			this.canStartTalkTimer = canStartTalkTimer;
		}
	}

	//-------------------------------------------------------------------------
	// Event Listeners
	//-------------------------------------------------------------------------
	public final void actionPerformed(ActionEvent evt) {
		// Dispatches on the action command strings; "clear", "coreDebug" and the closeCallScreen
		// commands are not set on this class's menu items, and unknown commands are ignored.
		Debug.debug1(8, "MW: actionPerformed: ", evt.getActionCommand());

		// "clear" ends the current call if it is active.
		if ("clear".equals(evt.getActionCommand())) {
			doClearButton();
		} else if ("quit".equals(evt.getActionCommand())) {
			app.quit();
		} else if ("showNewestFirst".equals(evt.getActionCommand())) {
			doShowNewestFirst();
		} else if ("markAllMessagesAsRead".equals(evt.getActionCommand())) {
			doMarkAllMessagesAsRead();
		} else if ("deleteAllMessages".equals(evt.getActionCommand())) {
			doDeleteAllMessages();
		} else if ("setMyLocation".equals(evt.getActionCommand())) {
			doSetMyLocation();
		} else if ("toggleMyLocationDisable".equals(evt.getActionCommand())) {
			setMyLocationDisableState();
		} else if ("moveToMyLocation".equals(evt.getActionCommand())) {
			doMoveToMyLocation();
		} else if ("showAllPopups".equals(evt.getActionCommand())) {
			doShowAllPopups();
		} else if ("closeAllPopups".equals(evt.getActionCommand())) {
			doCloseAllPopups();
		} else if ("selectContactsInView".equals(evt.getActionCommand())) {
			doGetDisplayedContactNames();
		} else if ("about".equals(evt.getActionCommand())) {
			showAbout();
		} else if ("configuration".equals(evt.getActionCommand())) {
			showConfiguration();
		} else if ("support".equals(evt.getActionCommand())) {
			showSupport();
		} else if ("closeCallScreenRecents".equals(evt.getActionCommand())) {
			closeCallScreen(true);
		} else if ("closeCallScreenDefault".equals(evt.getActionCommand())) {
			closeCallScreen(false);
		} else if ("coreDebug".equals(evt.getActionCommand())) {
			app.doCoreDebug();
			showDebugStateScreen();
		} else if ("update".equals(evt.getActionCommand())) {
			// The Check for Update menu item starts the download as non-fatal.
			softwareUpdateNotifyDownload(false);
		}
	}

	/**
	 * Only the DND check box registers this window as an item listener, so any selection change
	 * maps straight to setDndMode.
	 */
	public final void itemStateChanged(ItemEvent e) {
		if (e.getStateChange() == ItemEvent.SELECTED) {
			setDndMode(true);
		} else if (e.getStateChange() == ItemEvent.DESELECTED) {
			setDndMode(false);
		}
	}

	/**
	 * Opens the update URL in the system browser on its own thread, since Desktop.browse may
	 * block. The version is fixed when the runnable is built, but url is read from the outer field
	 * when it runs.
	 */
	private class OpenSoftwareUpgradeUrlRunnable implements Runnable {
		private int version = 0;

		public OpenSoftwareUpgradeUrlRunnable(int version) {
			this.version = version;
		}

		/**
		 * A failed browse shows the failure dialog; afterwards a negative version quits the app
		 * whether or not the browser opened.
		 */
		public void run() {
			try {
				Debug.debug1(32, "OpenSoftwareUpgradeUrlRunnable: URL=", url);
				// A malformed URL and an unsupported browse both end in the catch block below.
				Desktop.getDesktop().browse(new URI(url));
			} catch (Exception e) {
				Debug.debug3(32, "WARN: OpenSoftwareUpgradeUrlRunnable: Desktop exception: ", url, ": ", e);
				softwareUpdateNotifyFail();
			}

			// a negative version marks a fatal update
			if (version < 0) {
				app.quit();
			}
		}
	}

	/**
	 * Uses the browser only when the Desktop API supports BROWSE; otherwise it shows the failure
	 * dialog with the URL so the user can copy it.
	 */
	public final void softwareUpdateNotifyDownload(boolean fatal) {
		Debug.debug3(8, "MW: softwareUpdateNotifyDownload, fatal: ", fatal, ", ", version);
		// Desktop.getDesktop throws when the Desktop API is unsupported, so isDesktopSupported has
		// to be checked first.
		if (Desktop.isDesktopSupported() && Desktop.getDesktop().isSupported(Desktop.Action.BROWSE)) {
			Runnable r = new OpenSoftwareUpgradeUrlRunnable(version);
			// The fatal flag is only logged; the version field decides later whether the app
			// quits.
			new Thread(r).start();
		} else {
			Debug.debug3(2, "MW: Fail softwareUpdateNotifyDownload, fatal: ", fatal, ", ", version);
			softwareUpdateNotifyFail();
		}
	}

	// This happens when we are unable to launch the browser.
	private void softwareUpdateNotifyFail() {
		// The failure prompt is a format string whose placeholder receives the download URL.
		String downloadFailure = String.format(app.rb.getString("updateFailurePrompt"), url);
		JTextArea text = new JTextArea(downloadFailure);
		text.setEditable(false);
		// Make the text area look like a regular component
		text.setBackground(new Color(0, 0, 0, 0));
		JOptionPane.showOptionDialog(null, text, app.rb.getString("softwareUpdate"),
				JOptionPane.DEFAULT_OPTION, JOptionPane.ERROR_MESSAGE, null,
				new Object[] { app.rb.getString("ok") }, app.rb.getString("ok"));
	}

	/**
	 * DND is stored as 1 for on and 0 for off, pushed to the user state and to the main session,
	 * then written to local configuration so it survives a restart.
	 */
	private void setDndMode(boolean dnd) {
		app.serviceStates.dnd = dnd ? 1 : 0;
		// The log event records DND as ON or OFF.
		Debug.event("SERVICE_STATE DND=%s", dnd ? "ON" : "OFF");
		app.userState.serviceStateUpdate();
		app.main.updateServiceStates();
		// The change is saved to local configuration.
		app.writeLocalConfig();
	}

	/**
	 * Ends the current call with a user-initiated reason; nothing happens when there is no call or
	 * it is idle.
	 */
	private void doClearButton() {
		Call call = app.getCurrentCall();
		if (call != null && call.getState() != CallState.IDLE) {
			call.endCall(CallEndReason.USER_INITIATED);
		}
	}

	private void doShowNewestFirst() {
		app.messaging.setSortOrder(messagingMenuShowNewestFirst.isSelected() ? 1 : 0);
	}

	/**
	 * showOptionDialog returns the index of the chosen option, so choosing "ok" (index 0) equals
	 * JOptionPane.OK_OPTION, while cancel (1) or closing the dialog (-1) leaves messages
	 * unchanged.
	 */
	private void doMarkAllMessagesAsRead() {
		if (app.featureSupportedMessaging) {
			Object options[] = { app.rb.getString("ok"), app.rb.getString("cancel") };
			// The default button is options[0], the OK choice.
			if (JOptionPane.showOptionDialog(this, app.rb.getString("sureMarkAllRead"),
					app.rb.getString("markAllRead"), JOptionPane.OK_CANCEL_OPTION,
					JOptionPane.QUESTION_MESSAGE, null, options, options[0]) == JOptionPane.OK_OPTION) {
				app.messaging.markAllAsRead();
			}
		}
	}

	private void doDeleteAllMessages() {
		if (app.featureSupportedMessaging) {
			Object options[] = { app.rb.getString("ok"), app.rb.getString("cancel") };
			if (JOptionPane.showOptionDialog(this, app.rb.getString("sureDeleteAll"),
					app.rb.getString("deleteAll"), JOptionPane.OK_CANCEL_OPTION,
					JOptionPane.QUESTION_MESSAGE, null, options, options[0]) == JOptionPane.OK_OPTION) {
				app.messaging.deleteAllMessages();
			}
		}
	}

	/**
	 * Asks the map view for the user's location only when the map is enabled.
	 */
	private void doSetMyLocation() {
		if (app.isMapEnabled()) {
			mappingView.setMyLocationGui();
		}
	}

	/**
	 * Copies the check box into local configuration and redraws the base station; this method does
	 * not write the configuration to disk.
	 */
	private void setMyLocationDisableState() {
		LocalConfiguration lc = app.getLocalConfiguration();
		// locationIsDisabled takes the check box state at the moment of the click.
		lc.locationIsDisabled = locationDisableMenuItem.isSelected();
		Debug.debug0(8, "MW: setMyLocationDisableState: " + lc.locationIsDisabled);
		updateBaseStationMapDisplay();
	}

	/**
	 * When moving the map to the base station fails, the user is asked to set a location instead.
	 */
	private void doMoveToMyLocation() {
		if (app.isMapEnabled()) {
			// If fail to move, then set
			if (!app.mapping.moveMapToBaseStation()) {
				doSetMyLocation();
			}
		}
	}

	private void doShowAllPopups() {
		if (app.isMapEnabled()) {
			app.mapping.showAllPopups();
		}
	}

	private void doCloseAllPopups() {
		if (app.isMapEnabled()) {
			app.mapping.closeAllPopups();
		}
	}

	/**
	 * Unlike the other map actions, this one checks featureSupportedLocation and mapAllowed rather
	 * than isMapEnabled.
	 */
	private void doGetDisplayedContactNames() {
		if (app.featureSupportedLocation && app.mapAllowed) {
			app.mapping.getDisplayedContactNames();
		}
	}

	private void showAbout() {
		AboutView.open(app);
	}

	private void showDebugStateScreen() {
		DebugStateView.open(app);
	}

	private void showConfiguration() {
		ConfigurationView.open(app);
	}

	private void showSupport() {
		SupportView.open(app);
	}

	/**
	 * Builds a notice listing the invalid groups per key, then clears app.invalidGroupsMap so the
	 * same details are not shown twice. For example, key "Sales" holding ["a%b"] adds "Sales
	 * <departmentGroups text>:", then "   a (b <memberGroup text>)", then a blank line.
	 */
	public final void displayGogMisconfigurationDetails() {
		final Map<String, Vector<String>> invalidGroups = app.invalidGroupsMap;
		String groupsMsg = app.rb.getString("invalidGroupsPrompt");
		Debug.debug1(8, "MW: displayGogMisconfigurationDetails: ", invalidGroups);

		// With a null map only the prompt text is shown.
		if (invalidGroups != null) {
			Iterator it = invalidGroups.entrySet().iterator();
			while (it.hasNext()) {
				Map.Entry<String, Vector<String>> pairs = (Map.Entry<String, Vector<String>>) it.next();
				Vector<String> groups = pairs.getValue();
				// Keys whose group list is null or empty add no heading or lines, but still get
				// the separating newline below when more entries follow.
				if (groups != null && groups.size() > 0) {
					groupsMsg += pairs.getKey() + " " + app.rb.getString("departmentGroups") + ":\n";
					for (String group : groups) {
						groupsMsg += "   " + formatGroupName(group) + "\n";
					}
					groupsMsg += "\n";
				}
				// An extra blank line separates one key's block from the next; the last entry gets
				// none.
				if (it.hasNext()) {
					groupsMsg += "\n";
				}
			}
			// Cleared through app.invalidGroupsMap, the same map the local invalidGroups refers
			// to.
			app.invalidGroupsMap.clear();
		}

		JOptionPane.showOptionDialog(this, groupsMsg,
				app.rb.getString("brandName") + " " + app.rb.getString("notification"),
				JOptionPane.DEFAULT_OPTION, JOptionPane.INFORMATION_MESSAGE, null,
				new Object[] { app.rb.getString("ok") }, app.rb.getString("ok"));
	}

	/**
	 * Appends a group-kind label: a name with '%' splits at the first '%' into "name (domain
	 * memberGroup)", otherwise one with '@' splits into "name (domain personalGroup)", and
	 * anything else gets "(enterpriseGroup)", each label word coming from the resource bundle. A
	 * null name is returned as null.
	 */
	private String formatGroupName(String group) {
		String ret = group;
		if (group != null) {
			// '%' is checked before '@', so "x%y@z" is labelled a member group with domain "y@z".
			int pos = ret.indexOf('%');
			if (pos >= 0) {
				String domain = ret.substring(pos + 1, ret.length());
				ret = ret.substring(0, pos) + " (" + domain + " " + app.rb.getString("memberGroup") + ")";
			} else {
				// For example, "team@home" becomes "team (home <personalGroup text>)".
				pos = ret.indexOf('@');
				if (pos >= 0) {
					String domain = ret.substring(pos + 1, ret.length());
					ret = ret.substring(0, pos) + " (" + domain + " " + app.rb.getString("personalGroup") + ")";
				} else {
					// A plain name such as "dispatch" becomes "dispatch (<enterpriseGroup text>)".
					ret += " (" + app.rb.getString("enterpriseGroup") + ")";
				}
			}
		}
		return ret;
	}

	//-------------------------------------------------------------------------
	// MouseListener - PTT Button Handling
	// use mouseReleased instead of mouseClicked
	//-------------------------------------------------------------------------
	@Override
	public final void mouseClicked(MouseEvent e) {
		//
	}

	/**
	 * Talk button press: with a call-manager state other than IDLE it requests the floor;
	 * otherwise it originates a call from the selected tab. Unlike the key path, it starts no talk
	 * timer, checks that a group can be initiated, and records app.lastCallSelection.
	 */
	@Override
	public final void mousePressed(MouseEvent e) {
		CallManager cmanager = app.getCallManager();
		int callState = cmanager.getState();
		// This path uses the call manager state, while the key path uses the current call's state.
		if (callState != CallManagerState.IDLE) {
			// call is established, request floor
			Debug.debug0(8, "MW: mousePressed: IN_CALL floorRequest");
			Debug.event("PTT_PRESS");
			// Marks this PTT as mouse-started, so key release events in processSpaceEvent leave
			// the floor alone and mouseReleased releases it.
			activePttKeyIsSpacebar = false;
			app.floorControl.floorRequest();
		} else {
			// call not established
			Debug.debug0(8, "MW: mousePressed: IDLE");
			boolean needFloorGrant = false;
			// Only a tab implementing CallSelector can start a call; other tabs return before any
			// PTT event is logged.
			Component comp = tabbedPane.getSelectedComponent();
			if (!(comp instanceof CallSelector)) {
				return;
			}
			activePttKeyIsSpacebar = false;
			CallSelector callSelector = (CallSelector) comp;
			// getCallSelection(true) is the same request the key path makes, so both inputs target
			// the same selection.
			CallSelector.CallSelection cs = callSelector.getCallSelection(true);
			Debug.event("PTT_PRESS");
			if (cs == null) {
				return;
			}

			// A single contact without barge calls gets an alert call of type 1 and no floor
			// request; any other contact selection gets an ad hoc call and a floor request.
			if (cs.type == CallSelector.CallSelection.Type.CONTACTS) {
				if (cs.contacts.length == 1 && !cs.contacts[0].rxBargeCalls) {
					ContactList.Entry entry = cs.contacts[0];
					needFloorGrant = false;

					Debug.debug1(32, "MW: Start alert call to user ", entry.username);
					app.lastAlertEntry = entry;
					// lastCallSelection is cleared before it is refilled, so it holds only the
					// contacts of this call.
					app.lastCallSelection.clear();
					app.lastCallSelection.add(cs.contacts[0]);
					cmanager.originateAdhocCall(1, entry);
				} else {
					app.lastCallSelection.clear();
					for (ContactList.Entry entry : cs.contacts) {
						app.lastCallSelection.add(entry);
					}
					cmanager.originateAdhocCall(cs.contacts);
					needFloorGrant = true;
				}

			} else if (cs.type == CallSelector.CallSelection.Type.ADHOC_UNKNOWN) {
				// The first contact's id serves as alias, and the call and lastCallSelection
				// update happen only when the name is non-null and the alias positive;
				// needFloorGrant is set either way.
				int alias = cs.contacts[0].id;
				String displayName = cs.contacts[0].username;
				if (displayName != null && alias > 0) {
					cmanager.originateAdhocCall(0, alias, displayName, null, null);
					app.lastCallSelection.clear();
					app.lastCallSelection.add(cs.contacts[0]);
				}
				needFloorGrant = true;

			} else if (cs.type == CallSelector.CallSelection.Type.GROUP) {
				// A group that cannot be initiated returns before anything is originated or
				// requested.
				if (!cs.group.canInitiate) {
					return;
				}
				cmanager.originateGroupCall(cs.group, false);
				needFloorGrant = true;
			} else if (cs.type == CallSelector.CallSelection.Type.GROUP_MEMBER) {
				cmanager.originateAdhocCall(0, cs.member);
				needFloorGrant = true;
			} else {
				return;
			}

			// The floor is requested immediately after originating and the call list refreshes its
			// floor display.
			if (needFloorGrant) {
				app.floorControl.floorRequest();
				callListView.floorUpdate();
			}
		}
	}

	/**
	 * Releases the floor only when a call is active and the press did not come from the space bar
	 * or global key; the alert-call path of mousePressed starts no floor request, but this release
	 * still runs once that call is active.
	 */
	public final void mouseReleased(MouseEvent e) {
		CallManager cmanager = app.getCallManager();
		int callState = cmanager.getState();
		Debug.debug3(8, "MW: mouseReleased: ", callState, ", ", String.valueOf(activePttKeyIsSpacebar));

		// Both conditions must hold, so a key-started PTT survives a stray mouse release.
		if (callState != CallManagerState.IDLE && !activePttKeyIsSpacebar) {
			// call is established, release floor
			Debug.debug0(8, "mouseReleased: IN_CALL floorRelease");
			Debug.event("PTT_RELEASE");
			app.floorControl.floorRelease();
		}
	}

	public final void mouseEntered(MouseEvent e) {
		//
	}

	public final void mouseExited(MouseEvent e) {
		//
	}

	/**
	 * Called through MappingView.Observer once the map has loaded; on the event thread it sets the
	 * map width to half the split pane, reapplies the divider proportion, and relayouts and
	 * repaints.
	 */
	public final void mapReady() {
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				// For example, a 1200-pixel split pane gives the map 600 pixels before the
				// proportional divider location is applied.
				mappingView.setSize(tabsVsMapSplitPane.getWidth() / 2, mappingView.getHeight());
				tabsVsMapSplitPane.setDividerLocation(app.getMapOnLeft() ? DIVIDER_OFFSET_LEFT : DIVIDER_OFFSET);
				tabsVsMapSplitPane.revalidate();
				tabsVsMapSplitPane.repaint();
			}
		});
	}

	/**
	 * Listens for keys system-wide through the native hook and turns the configured key into PTT
	 * press, release and typed events for talkKeyEventDispatcher. Press and typed events must
	 * match the key code and the exact Shift/Ctrl/Alt combination; release checks only the key
	 * code.
	 */
	private final class EschatGlobalKeyListener extends SwingKeyAdapter {
		public final void nativeKeyPressed(NativeKeyEvent event) {
			LocalConfiguration config = app.getLocalConfiguration();
			Debug.debug0(8, "MW: globalKeyPressed: " + event.getKeyCode());
			// Make sure key matches external config value
			if (config.externalPttEnable) {
				// onModifiers collects the required modifiers and offModifiers the forbidden ones.
				// With only Shift configured, on is SHIFT and off is CTRL|ALT, so the masked event
				// must equal SHIFT exactly: Shift+key matches, Shift+Ctrl+key does not, and
				// modifiers outside the three are ignored.
				int onModifiers = 0;
				int offModifiers = 0;

				if (config.externalPttKeyShift) {
					onModifiers |= InputEvent.SHIFT_MASK;
				} else {
					offModifiers |= InputEvent.SHIFT_MASK;
				}

				if (config.externalPttKeyCtrl) {
					onModifiers |= InputEvent.CTRL_MASK;
				} else {
					offModifiers |= InputEvent.CTRL_MASK;
				}

				if (config.externalPttKeyAlt) {
					onModifiers |= InputEvent.ALT_MASK;
				} else {
					offModifiers |= InputEvent.ALT_MASK;
				}

				// The native key code is translated before comparison because the configured code
				// is a Java virtual key code.
				int keyCodeAdj = mapToJavaKeyCode(event);
				// Masking with on|off keeps only Shift, Ctrl and Alt before testing for the exact
				// required set.
				if (keyCodeAdj == config.externalPttKeyCode &&
						(event.getModifiers() & (onModifiers | offModifiers)) == onModifiers) {
					// The dispatcher is created in init; until it exists, global keys are ignored.
					if (talkKeyEventDispatcher == null) {
						return;
					}
					Debug.debug0(8, "MW: globalKeyPressed: " + keyCodeAdj +
							"==" + config.externalPttKeyCode + ", mod=" + event.getModifiers() + ", onmask=" +
							onModifiers + ", offmask=" + offModifiers);
					// The press goes through the same timer and floor logic as the space bar, but
					// without the focus and disable-space-bar checks.
					talkKeyEventDispatcher.dispatchKeyEvent(KeyEvent.KEY_PRESSED);
				}
			}
		}

		public final void nativeKeyReleased(NativeKeyEvent event) {
			LocalConfiguration config = app.getLocalConfiguration();
			// Make sure key matches external config value
			if (config.externalPttEnable) {
				// Masks are built the same way as for a press but are only logged here, since a
				// release is matched on key code alone.
				int onModifiers = 0;
				int offModifiers = 0;

				if (config.externalPttKeyShift) {
					onModifiers |= InputEvent.SHIFT_MASK;
				} else {
					offModifiers |= InputEvent.SHIFT_MASK;
				}

				if (config.externalPttKeyCtrl) {
					onModifiers |= InputEvent.CTRL_MASK;
				} else {
					offModifiers |= InputEvent.CTRL_MASK;
				}

				if (config.externalPttKeyAlt) {
					onModifiers |= InputEvent.ALT_MASK;
				} else {
					offModifiers |= InputEvent.ALT_MASK;
				}

				int keyCodeAdj = mapToJavaKeyCode(event);
				// Modifiers are not checked on release, so letting go of Shift before the key
				// still releases PTT.
				if (keyCodeAdj == config.externalPttKeyCode) {
					if (talkKeyEventDispatcher == null) {
						return;
					}
					Debug.debug0(8, "MW: globalKeyReleased: " + keyCodeAdj +
							"==" + config.externalPttKeyCode + ", mod=" + event.getModifiers() + ", onmask=" +
							onModifiers + ", offmask=" + offModifiers);
					// While a talk timer is pending, this release is stored and handled when the
					// timer fires.
					talkKeyEventDispatcher.dispatchKeyEvent(KeyEvent.KEY_RELEASED);
				}
			}
		}

		public final void nativeKeyTyped(NativeKeyEvent event) {
			LocalConfiguration config = app.getLocalConfiguration();
			// Make sure key matches external config value
			if (config.externalPttEnable) {
				// The typed event must satisfy the same key code and modifier match as a press.
				int onModifiers = 0;
				int offModifiers = 0;

				if (config.externalPttKeyShift) {
					onModifiers |= InputEvent.SHIFT_MASK;
				} else {
					offModifiers |= InputEvent.SHIFT_MASK;
				}

				if (config.externalPttKeyCtrl) {
					onModifiers |= InputEvent.CTRL_MASK;
				} else {
					offModifiers |= InputEvent.CTRL_MASK;
				}

				if (config.externalPttKeyAlt) {
					onModifiers |= InputEvent.ALT_MASK;
				} else {
					offModifiers |= InputEvent.ALT_MASK;
				}

				int keyCodeAdj = mapToJavaKeyCode(event);
				if (keyCodeAdj == config.externalPttKeyCode &&
						(event.getModifiers() & (onModifiers | offModifiers)) == onModifiers) {
					if (talkKeyEventDispatcher == null) {
						return;
					}
					Debug.debug0(8, "MW: globalKeyTyped: " + keyCodeAdj +
							", mod=" + event.getModifiers() + ", onmask=" + onModifiers + ", offmask=" + offModifiers);
					// processSpaceEvent treats KEY_TYPED like a release while the key owns PTT,
					// unless a pending timer absorbs it.
					talkKeyEventDispatcher.dispatchKeyEvent(KeyEvent.KEY_TYPED);
				}
			}
		}

		/**
		 * The result is compared directly with config.externalPttKeyCode, which holds a Java
		 * virtual key code, so the native hook's key code is translated to that numbering.
		 */
		private int mapToJavaKeyCode(NativeKeyEvent event) {
			return getJavaKeyEvent(event).getKeyCode();
		}
	}

	//-------------------------------------------------------------------------
	// Actions taken by other Views
	//-------------------------------------------------------------------------
	public final void sendMessage(ContactList.Entry[] entries) {
		// Hands the entries to the contacts view and then selects its tab; if contacts is not a
		// tab, it only logs and nothing is sent.
		int tab = tabbedPane.indexOfComponent(contactListView);
		if (tab != -1) {
			contactListView.sendMessage(entries);
			// The tab is selected after the view has been given the entries.
			tabbedPane.setSelectedIndex(tab);
		} else {
			Debug.debug0(2, "MW: Could not get contacts tab");
		}
	}

	public final void sendMessage(GroupList.Entry entry) {
		// Group variant: when the groups tab is missing, nothing happens and nothing is logged.
		int tab = tabbedPane.indexOfComponent(groupListView);
		if (tab != -1) {
			groupListView.sendMessage(entry);
			tabbedPane.setSelectedIndex(tab);
		}
	}

	/**
	 * Removes the call-manager, call and message observers added in init; mainObserver is removed
	 * by close instead.
	 */
	public final void removeObservers() {
		app.removeCallManagerObserver(cmObserver);
		app.removeCallObserver(callObserver);
		app.removeMessageManagerObserver(mmObserver);
	}

	/**
	 * Only a real change of side rebuilds the window by running init again with the new flag.
	 */
	public final void setMapOnLeft(boolean drawMapOnLeft) {
		if (this.drawMapOnLeft != drawMapOnLeft) {
			Debug.debug0(8, "MW: setMapOnLeft: " + drawMapOnLeft);

			this.drawMapOnLeft = drawMapOnLeft;
			// init rebuilds the widgets and swaps the split pane sides according to the updated
			// flag.
			init();
		}
	}

	public final boolean getMapOnLeft() {
		return drawMapOnLeft;
	}

	public final JFrame getFrame() {
		return this;
	}

	/**
	 * Sends the configured base station to the map, or clears it when location is disabled or both
	 * coordinates are exactly 0.0, which is treated as unset, and then refreshes the user's
	 * location on the map.
	 */
	public final void updateBaseStationMapDisplay() {
		if (app.isMapEnabled() && mappingView != null) {
			LocalConfiguration lc = app.getLocalConfiguration();

			// A station at 0.0 latitude and 0.0 longitude is treated as unset; only one coordinate
			// being zero still counts as set.
			if (ConfigurationHelper.isLocationDisabled() ||
					(lc.baseStationLat == 0.0 && lc.baseStationLong == 0.0)) {
				Debug.debug0(8, "MW: updateBaseStationMapDisplay: clear");
				app.mapping.setBaseStationLatLong(0.0, 0.0);
				mappingView.clearBaseStation();
			} else {
				Debug.debug0(8, "MW: updateBaseStationMapDisplay: use");
				app.mapping.setBaseStationLatLong(lc.baseStationLat, lc.baseStationLong);
			}
			// setMyLocation runs after either branch, so the map always redraws the user's
			// position.
			mappingView.setMyLocation();
		} else {
			Debug.debug0(8, "MW: updateBaseStationMapDisplay: skip");
			// Since the map was not visible we still need to update the last my location
			app.setConfig(true);
		}
	}

	//-------------------------------------------------------------------------
	// MappingView.Observer
	//-------------------------------------------------------------------------
	@Override
	public final void setBaseStationHiddenState(boolean state) {
		// Mirrors the map view's hidden state into the Hide My Location check box.
		locationDisableMenuItem.setSelected(state);
	}

	@Override
	public final void onContactsInMapView(ContactList.Entry[] entries) {
		// selectContactTab returns -1 when there is no contacts tab, in which case the map's
		// contacts are not selected.
		if (selectContactTab() >= 0) {
			contactListView.selectContacts(entries);
		}
	}

	//-------------------------------------------------------------------------
	// MainObserver
	//-------------------------------------------------------------------------
	private class MainObserver extends MainObserverNull {
		/*
		 * List from the server; replaces the contents of the matching view.
		 */
		@Override
		public void listData(List list) {
			Debug.debug0(32, "MW: listData: " + list.name + " (" + list.type + ")");
			// List type 0 goes to the contacts view; types 1 and 3 or above go to the groups view;
			// type 2 and negative types are ignored.
			if (list.type == 0) {
				contactListView.updateList(list);
			} else if (list.type == 1) {
				groupListView.updateList(list);
			} else if (list.type >= 3) {
				groupListView.updateList(list);
			}
		}

		@Override
		public void serviceStateUpdate() {
			// A DND value of 1 lights the DND indicator; the user status view redraws for any
			// service state change.
			callControls.setDnd(app.serviceStates.dnd == 1);
			userStatusView.stateChange();
		}

		@Override
		public void sessionStateChange(int newState) {
			userStatusView.stateChange();

			// Losing the connection disables the talk button at once, and reconnecting recomputes
			// it from the current selection.
			if (!app.userState.isConnected()) {
				callControls.talkButton.setEnabled(false);
			} else {
				updateCallSelection();
			}

			// On session IDLE the voice record view is hidden when the client-side recording
			// feature value is 0 or below.
			if (newState == SessionState.IDLE
			   && app.config.featureKeyInts[FeatureKeyInt.FK_CLIENT_SIDE_RECORDING] <= 0) {
			   if (callHistoryView != null) {
				   callHistoryView.hideVoiceRecordView();
			   }
			}
		}

		@Override
		public void storeUserConfiguration(Configuration config) {
			userStatusView.updateUsername();
		}

		@Override
		public void error(int error, String text) {
			// Originate failures are shown on the call screen, which is opened so the error is
			// visible; other error codes are ignored here.
			switch (error) {
			case ErrorCode.ORIGINATE_ADHOC_CALL_FAILURE:
			case ErrorCode.ORIGINATE_GROUP_CALL_FAILURE:
				// show the error on the call screen
				callListView.error(error, text);
				openCallScreen();
				break;
			// An invalid software version starts the fatal update path with version -1, so
			// declining or finishing the download ends the app.
			case ErrorCode.SOFTWARE_INVALID:
				// software version no longer accepted
				softwareUpdateNotify(true, -1);
				break;
			default:
				break;
			}
		}
	}

	//-------------------------------------------------------------------------
	// CallManagerObserver handles the new-call invite through.
	//-------------------------------------------------------------------------
	private class CallManagerObserver extends CallManagerObserverNull {
		/**
		 * Ad hoc and group cancellations share handleCallCanceled; the user ids, destination and
		 * privacy flag are not used.
		 */
		@Override
		public void adhocCallCanceled(int[] userIds, int reason) {
			handleCallCanceled(reason);
		}

		@Override
		public void groupCallCanceled(int dest, int reason, boolean isPrivate) {
			handleCallCanceled(reason);
		}

		/**
		 * Opens the call screen so the cancel reason is shown, resets the call controls and call
		 * list, re-enables the other tabs and stops any pending talk timer.
		 */
		private void handleCallCanceled(int reason) {
			Debug.debug1(8, "MW: callCanceled, reason=", CallEndReason.getName(reason));
			// The call screen is opened even if no call tab was shown yet, so the reason is
			// visible.
			openCallScreen();
			callControls.callEnd();
			callListView.callEnded(false, reason);
			enableNonCallTabs();
			// Stopping the timer prevents a stored key event from acting after the call is gone.
			talkKeyEventDispatcher.stopTalkTimer();
		}

		@Override
		public void call(final Call call) {
			// The call's fields are copied into finals so the dialog runnable later works on a
			// snapshot taken at call start.
			final int ct = call.getCallType();
			final String title = call.getTitle();
			final boolean mobOrig = call.isMobileOriginated(); // true if calling
			final Participant[] participants = call.getParticipants();
			final int callIndex = call.getIndex();

			Debug.debug1(8, "MW: callStart: ", ct);
			// A new call allows the talk timer again after any earlier deny or stop.
			talkKeyEventDispatcher.setCanStartTalkTimer(true);

			// make sure the call volume is at least the configured minimum
			float callVolume = app.config.defaultSoundProfile.callVolume.use / 100.0f;
			float currentVolume = app.voice.getVolume(callIndex);

			// The volume is only ever raised here, never lowered.
			if (currentVolume < callVolume) {
				Debug.debug3(8, "MW: raise call volume to minimum=", callVolume, ", current=", currentVolume);
				app.voice.setVolume(callIndex, callVolume);
			} else {
				Debug.debug3(8, "MW: leave call volume=", currentVolume, ", min=", callVolume);
			}

			// The call screen opens, the other tabs are disabled and the controls switch to call
			// mode before any alert dialog is shown.
			callListView.callStart(call);
			openCallScreen();
			disableNonCallTabs();
			callControls.callStart();

			// only alert calls show a dialog
			if (ct != 1) {
				return;
			}

			// Show dialog on event dispatch thread
			Runnable r = new Runnable() {
				// Outgoing alert calls show a ringing dialog with a cancel choice; incoming ones
				// show answer and ignore, with an optional ring timeout. Both dialogs are modal,
				// so setVisible blocks until the user chooses or another handler dismisses them.
				public void run() {
					// The callee's name is taken from the second participant when there are at
					// least two, otherwise from the call title.
					if (mobOrig) {
						String name = title;
						// With a single participant, or none, the name stays the call title.
						if (participants != null && participants.length > 1) {
							name = participants[1].name;
						}
						ringingPane = new JOptionPane(app.rb.getString("alerting") + " " + name,
								JOptionPane.PLAIN_MESSAGE, JOptionPane.DEFAULT_OPTION,
								null, ringingOptions, ringingOptions[0]);
						ringingPane.applyComponentOrientation(
								ComponentOrientation.getOrientation(app.locale));
						JDialog dialog = ringingPane.createDialog(app.rb.getString("alertCall"));
						// The dialog blocks here until closed by the user, by ended, or by
						// stateChange reaching IN_CALL.
						dialog.setVisible(true);
						// If ended or stateChange already nulled the pane, the call is left as it
						// is; otherwise choosing cancel ends it.
						if (ringingPane != null) {
							Object value = ringingPane.getValue();
							Debug.debug1(8, "MW: Cancel Alert Call: ", value);
							if (value != null && ringingOptions[0].equals(value)) {
								call.endCall(CallEndReason.USER_INITIATED);
							}
							ringingPane = null;
						}
					} else {
						// The ring time is in seconds: 30 schedules IncomingAlertTimer for 30000
						// ms, which closes the dialog and ends the call when it expires; 0 or less
						// means no timeout.
						if (app.config.alertCallRingTime.use > 0) {
							Debug.debug1(8, "MW: Set incomingAlertTimer ", app.config.alertCallRingTime.use);
							// The timer is scheduled before the modal dialog opens, because
							// setVisible blocks until the dialog closes.
							app.util.scheduleTimer(incomingAlertTimer, app.config.alertCallRingTime.use * 1000);
						}

						String name = title;
						if (participants != null && participants.length > 0) {
							name = participants[0].name;
						}
						incomingAlertPane = new JOptionPane(app.rb.getString("incomingCallFrom") + " " + name,
								JOptionPane.PLAIN_MESSAGE, JOptionPane.DEFAULT_OPTION, null,
								incomingAlertOptions, incomingAlertOptions[0]);
						incomingAlertPane.applyComponentOrientation(
								ComponentOrientation.getOrientation(app.locale));
						JDialog dialog = incomingAlertPane.createDialog(app.rb.getString("alertCall"));
						dialog.setVisible(true);
						// Once the dialog closes for any reason, the timeout is cancelled and the
						// endless alert sound stops.
						app.util.cancelTimer(incomingAlertTimer);
						app.voice.playEndlessAlert(false);
						// A pane already nulled by ended means the call finished elsewhere, so
						// neither answer nor end is sent.
						if (incomingAlertPane != null) {
							Object value = incomingAlertPane.getValue();
							Debug.debug1(8, "MW: Answer Call: ", value);
							// Only the answer option answers the call; ignore, a closed dialog, or
							// the null value set by the timeout ends it with reason 15.
							if (incomingAlertOptions[1].equals(value)) {
								call.answer();
							} else {
								call.endCall(15);
							}
							incomingAlertPane = null;
						}
					}
				}
			};
			// The dialog is built and shown on the event thread after call() returns.
			SwingUtilities.invokeLater(r);
		}
	}

	//-------------------------------------------------------------------------
	// CallObserver
	//-------------------------------------------------------------------------
	private final class CallObserver extends CallObserverNull {
		/**
		 * Every call update refreshes the call list display.
		 */
		@Override
		public final void update() {
			callListView.callUpdate();
		}

		@Override
		public final void ended(boolean aborted, int reason) {
			// Resets the controls and tabs, dismisses any open ringing or incoming dialog, closes
			// the call screen unless the end reason should stay visible, and stops the talk timer.
			callControls.callEnd();
			callListView.callEnded(aborted, reason);
			enableNonCallTabs();

			// setValue closes a dialog created by JOptionPane.createDialog; nulling the field
			// tells the blocked dialog code that the call is already over.
			if (ringingPane != null) {
				ringingPane.setValue("dismiss");
				ringingPane = null;
			}
			if (incomingAlertPane != null) {
				app.voice.playEndlessAlert(false);
				incomingAlertPane.setValue("dismiss");
				incomingAlertPane = null;
			}

			Component comp = tabbedPane.getSelectedComponent();
			// When showCallEndReason is set and the call tab is showing, the screen stays open so
			// the user can read why the call ended.
			if (app.getLocalConfiguration().showCallEndReason && comp == callListView) {
				; // keep the call screen open so the end reason stays visible
			} else {
				callListView.closeCallScreen();
				closeCallScreen(false);
			}

			// Stops a pending key replay so it cannot act after the call has ended.
			talkKeyEventDispatcher.stopTalkTimer();
		}

		@Override
		public final void stateChange(int newState) {
			callControls.updateStatus(newState);
			// Reaching IN_CALL dismisses the outgoing ringing dialog, which then sees a null pane
			// and does not end the call, and clears the floor label.
			if (newState == CallState.IN_CALL && ringingPane != null) {
				ringingPane.setValue("dismiss");
				ringingPane = null;
				callControls.setFloorState("");
			}
		}

		/**
		 * The floor callbacks keep the talk timer in step: deny and taken stop restarts, grant and
		 * idle allow them, and revoke cancels the timer outright.
		 */
		@Override
		public final synchronized void floorDeny() {
			Debug.debug1(8, "MW: floorDeny: ", talkKeyEventDispatcher.getCanStartTalkTimer());
			callListView.floorUpdate();
			// After a deny, a pending key event still runs when the current timer expires, but
			// further key events no longer extend it.
			talkKeyEventDispatcher.setCanStartTalkTimer(false);
		}

		/**
		 * Shows the localised "talking" label while this client holds the floor.
		 */
		@Override
		public final synchronized void floorGrant(int priority) {
			Debug.debug1(8, "MW: floorGrant: ", talkKeyEventDispatcher.getCanStartTalkTimer());
			callControls.setFloorState(app.rb.getString("talking"));
			callListView.floorUpdate();
			// A grant lets later key events extend a pending timer again.
			talkKeyEventDispatcher.setCanStartTalkTimer(true);
		}

		/**
		 * An idle floor clears the label and allows timer restarts.
		 */
		@Override
		public final synchronized void floorIdle() {
			Debug.debug1(8, "MW: floorIdle: ", talkKeyEventDispatcher.getCanStartTalkTimer());
			callControls.setFloorState("");
			callListView.floorUpdate();
			talkKeyEventDispatcher.setCanStartTalkTimer(true);
		}

		/**
		 * A revoke cancels any pending replay and blocks restarts until the next grant, idle or
		 * call.
		 */
		@Override
		public final synchronized void floorRevoke() {
			Debug.debug1(8, "MW: floorRevoke: ", talkKeyEventDispatcher.getCanStartTalkTimer());
			callControls.setFloorState("");
			callListView.floorUpdate();
			talkKeyEventDispatcher.stopTalkTimer();
		}

		/**
		 * Shows the speaker's participant name and whether a queue exists; the talker name and
		 * radio id are not used here.
		 */
		@Override
		public final synchronized void floorTaken(Participant participant, boolean hasQueue, String talkerName, String radioId) {
			Debug.debug1(8, "MW: floorTaken: ", talkKeyEventDispatcher.getCanStartTalkTimer());
			callControls.setFloorState(participant.name, hasQueue);
			callListView.floorUpdate();
			// Another speaker holds the floor, so a pending local key event must not keep
			// extending the timer.
			talkKeyEventDispatcher.setCanStartTalkTimer(false);
		}

		@Override
		public final void emergencyCall(boolean active) {
			callListView.emergencyCall(active);
		}

		@Override
		public final synchronized void emergencyCancel() {
			callListView.emergencyCancel();
		}
	}

	//-------------------------------------------------------------------------
	// MessageManagerObserver items
	//-------------------------------------------------------------------------
	private final class MessageManagerObserver extends MessageManagerObserverNull {
		/**
		 * Message counts are re-read from app.messaging only for request types 3 and 4 that
		 * succeeded with error 0.
		 */
		@Override
		public final void result(int request, long messageId, int error) {
			// Failed requests and other request types leave the counters unchanged.
			if ((request == 3 || request == 4) && error == 0) {
				callControls.updateMessagingStatus(app.messaging.getTotalMessageCount(),
						app.messaging.getUnopenedCount(), app.messaging.getNewCount());
			}
		}

		@Override
		public final void list(int count, int newCount, boolean complete, MessageMetaData[] list) {
			// list and notify use the counts they are given for total and unopened, but always
			// read the new count from app.messaging.
			callControls.updateMessagingStatus(count, newCount, app.messaging.getNewCount());
		}

		@Override
		public final void notify(int messageCount, int newMessageCount) {
			callControls.updateMessagingStatus(messageCount, newMessageCount, app.messaging.getNewCount());
		}

		@Override
		public final void message(Message message) {
			callControls.updateMessagingStatus(app.messaging.getTotalMessageCount(), app.messaging.getUnopenedCount(),
					app.messaging.getNewCount());
		}
	}

	/**
	 * Registered in init as a second tab change listener, after the anonymous one.
	 */
	public final void stateChanged(ChangeEvent e) {
		updateCallSelection();
	}

	/**
	 * Recomputes the talk button from the selected tab: it starts gray, leaves gray when
	 * disconnected, then enables and turns green when something callable is selected. Listen-only
	 * groups, groups that cannot be initiated and the user's own group-member entry override this,
	 * and a single contact or a group with a non-zero network type switches PTT to alert mode.
	 */
	private void updateCallSelection() {
		// Gray is the starting state; only the checks below can turn the button green.
		callControls.setPttgray();

		JComponent component = (JComponent) tabbedPane.getSelectedComponent();
		// Leaving the call and messages tabs closes the call list's call screen.
		if (component != callListView && component != messagingPanelView) {
			callListView.closeCallScreen();
		}

		// Without a connection the method stops here and leaves the button gray.
		if (!app.userState.isConnected()) {
			// Make sure talk button is disabled if network is lost
			callControls.setPttgray();
			return;
		}

		// The selected tab is cast before the null test, so a tab that is not a CallSelector is
		// not expected here.
		CallSelector callSelector = (CallSelector) component;

		callControls.setListenOnlyFalse();
		CallSelector.CallSelection cs = null;
		if (callSelector != null) {
			cs = callSelector.getCallSelection(true);
		}
		// Listen-only is reset first and set only for a group selection marked listenOnly.
		if (cs != null && cs.type == CallSelector.CallSelection.Type.GROUP && cs.group.listenOnly) {
			callControls.setListenOnlyTrue();
		}

		if (cs != null) {
			// The talk button follows isCallSelected, and green is applied only when it is true.
			callControls.talkButton.setEnabled(callSelector.isCallSelected());
			if (callSelector.isCallSelected()) {
				callControls.setPttGreen();
			}
			if (cs.type == CallSelector.CallSelection.Type.GROUP && !cs.group.canInitiate) {
				// If the selected group isn't one that you can initiate,
				// the talk button should be disabled until
				// something that can be initiated is selected.
				callControls.setPttgray();
				callControls.talkButton.setEnabled(false);
			}

			// Alert mode applies to exactly one non-null contact, or to a non-null group, whose
			// networkType is not 0.
			if ((cs.type == CallSelector.CallSelection.Type.CONTACTS &&
					cs.contacts != null && cs.contacts.length == 1 &&
					cs.contacts[0] != null && cs.contacts[0].networkType != 0)
				|| (cs.type == CallSelector.CallSelection.Type.GROUP &&
					cs.group != null && cs.group.networkType != 0)) {
				// Alert mode for a single contact or group on another network
				callControls.setPttAlert(true);
			}

			if (cs.type == CallSelector.CallSelection.Type.GROUP_MEMBER && cs.member.userId == app.config.userId) {
				// If the selected group member is you, the talk button
				// should be disabled until something that can be
				// initiated is selected.
				callControls.setPttgray();
				callControls.talkButton.setEnabled(false);
			}
		}
	}

	/**
	 * Re-enables the other tabs, removes the call tab and re-appends the history tab that
	 * openCallScreen removed when recents are shown, then selects either recents or the default
	 * view.
	 */
	private void closeCallScreen(boolean selectRecentsTab) {
		enableNonCallTabs();
		// Removing a component that is not a tab does nothing, so this is harmless when no call
		// screen is open.
		tabbedPane.remove(callListView);

		// The history tab is re-added in both branches whenever FK_SHOW_RECENT is on; only the
		// choice of tab selected afterwards differs.
		if (app.config.featureKeys[FeatureKey.FK_SHOW_RECENT] && selectRecentsTab) {
			tabbedPane.addTab(app.rb.getString("callHistory"), null, callHistoryView,
					app.rb.getString("callHistory"));
			selectRecentsTab();
		} else {
			if (app.config.featureKeys[FeatureKey.FK_SHOW_RECENT]) {
				tabbedPane.addTab(app.rb.getString("callHistory"), null, callHistoryView,
						app.rb.getString("callHistory"));
			}
			selectDefaultView();
		}
	}

	/**
	 * Disables every tab except call and messaging ones, so during a call the user can still read
	 * messages, and turns off selecting contacts from the map.
	 */
	private void disableNonCallTabs() {
		int tabCount = tabbedPane.getTabCount();
		for (int i = 0; i < tabCount; i++) {
			Component tab = tabbedPane.getComponentAt(i);
			// The count is read once before the loop; the loop only changes enabled states, so
			// indexes stay valid.
			if (tab instanceof CallListView || tab instanceof MessagingPanelView) {
				continue;
			}
			tabbedPane.setEnabledAt(i, false);
		}

		// The contact-from-map item is disabled during calls and restored by enableNonCallTabs
		// according to FK_SHOW_CONTACTS.
		selectContactsInMapViewMenuItem.setEnabled(false);
	}

	/**
	 * Re-enables all tabs except the call tab, turns email support back on and restores the map
	 * contact item from its feature key.
	 */
	private void enableNonCallTabs() {
		int tabCount = tabbedPane.getTabCount();
		for (int i = 0; i < tabCount; i++) {
			Component tab = tabbedPane.getComponentAt(i);
			// The call tab is skipped; it is never disabled by disableNonCallTabs either.
			if (!(tab instanceof CallListView)) {
				tabbedPane.setEnabledAt(i, true);
			}
		}

		enableEmailSupport(true);
		selectContactsInMapViewMenuItem.setEnabled(app.config.featureKeys[FeatureKey.FK_SHOW_CONTACTS]);
	}

	/**
	 * Swaps the history tab for the call tab, appends it at the end and selects it; email support
	 * stays off until enableNonCallTabs runs.
	 */
	private void openCallScreen() {
		if (app.config.featureKeys[FeatureKey.FK_SHOW_RECENT]) {
			tabbedPane.remove(callHistoryView);
		}
		// addTab appends, so the call tab takes the end position that history held.
		tabbedPane.addTab(app.rb.getString("call"), null, callListView, app.rb.getString("call"));
		tabbedPane.setSelectedComponent(callListView);
		enableEmailSupport(false);
	}

	private JMenuBar createMenuBar() {
		JMenuBar menuBar = new JMenuBar();

		//---------------------------------------------------------------------
		// Brand menu
		menu = new JMenu(app.rb.getString("brandName"));
		// Builds the brand, messaging, mapping and help menus and stores the items that other
		// methods enable or toggle later. The messaging and mapping menus start hidden and
		// disabled until enableMessaging or the tab listener, and enableLocation, reveal them.
		menu.setMnemonic(ResourceManagerCustom.BRAND_MENU_HOTKEY);
		menu.getAccessibleContext().setAccessibleDescription(
				app.rb.getString("brandName") + app.rb.getString("appName")
						+ " " + app.rb.getString("clientFunctions"));
		menuBar.add(menu);

		// Do Not Disturb
		dndMenuItem = new JCheckBoxMenuItem(app.rb.getString("doNotDisturb"), app.serviceStates.dnd == 1);
		dndMenuItem.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_D, ActionEvent.ALT_MASK));
		dndMenuItem.getAccessibleContext().setAccessibleDescription(app.rb.getString("toggleDnd"));
		// Item changes on the DND check box reach itemStateChanged, which writes the new state
		// through setDndMode.
		dndMenuItem.addItemListener(this);
		menu.add(dndMenuItem);

		// config
		optionsMenuItem = new JMenuItem(app.rb.getString("options"), KeyEvent.VK_O);
		optionsMenuItem.getAccessibleContext().setAccessibleDescription(app.rb.getString("accessConfigSettings"));
		optionsMenuItem.setActionCommand("configuration");
		optionsMenuItem.addActionListener(this);
		menu.add(optionsMenuItem);
		menu.addSeparator();

		// Exit
		JMenuItem menuItem = new JMenuItem(app.rb.getString("exit"), KeyEvent.VK_X);
		menuItem.getAccessibleContext().setAccessibleDescription(
				app.rb.getString("exit") + " " + app.rb.getString("brandName")
						+ " " + app.rb.getString("appName"));
		menuItem.setActionCommand("quit");
		menuItem.addActionListener(this);
		menu.add(menuItem);

		//---------------------------------------------------------------------
		// Messaging
		messagingMenu = new JMenu(app.rb.getString("messaging"));
		messagingMenu.setMnemonic(KeyEvent.VK_M);
		messagingMenu.getAccessibleContext().setAccessibleDescription(app.rb.getString("manageMessageList"));
		// The messaging menu starts hidden and disabled; enableMessaging enables it and the tab
		// listener shows it only while the messages tab is selected.
		messagingMenu.setVisible(false);
		messagingMenu.setEnabled(false);
		menuBar.add(messagingMenu);

		// Newest-first starts checked and is unchecked below when the stored sort value is not 1,
		// matching the 1 and 0 values doShowNewestFirst writes.
		messagingMenuShowNewestFirst = new JCheckBoxMenuItem(app.rb.getString("showNewestFirst"), true);
		messagingMenuShowNewestFirst.getAccessibleContext().setAccessibleDescription(app.rb.getString("newestFirstDescription"));
		messagingMenuShowNewestFirst.setActionCommand("showNewestFirst");
		messagingMenuShowNewestFirst.addActionListener(this);
		// Any sort value other than 1 shows the item unchecked.
		if (app.messaging.sort != 1) {
			messagingMenuShowNewestFirst.setSelected(false);
		}
		messagingMenu.add(messagingMenuShowNewestFirst);

		menuItem = new JMenuItem(app.rb.getString("markAllRead"), KeyEvent.VK_A);
		menuItem.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_A, ActionEvent.ALT_MASK));
		menuItem.getAccessibleContext().setAccessibleDescription(app.rb.getString("markAllReadDescription"));
		menuItem.setActionCommand("markAllMessagesAsRead");
		menuItem.addActionListener(this);
		messagingMenu.add(menuItem);

		menuItem = new JMenuItem(app.rb.getString("deleteAllEllipsis"), KeyEvent.VK_D);
		menuItem.getAccessibleContext().setAccessibleDescription(app.rb.getString("deleteAllMessages"));
		menuItem.setActionCommand("deleteAllMessages");
		menuItem.addActionListener(this);
		messagingMenu.add(menuItem);

		//---------------------------------------------------------------------
		// Location
		// Mapping Menu
		mappingMenu = new JMenu(app.rb.getString("mapping"));
		mappingMenu.setMnemonic(KeyEvent.VK_P);
		mappingMenu.getAccessibleContext().setAccessibleDescription(app.rb.getString("mappingAndLocationCommands"));
		// The mapping menu stays hidden until enableLocation shows it.
		mappingMenu.setVisible(false);
		mappingMenu.setEnabled(false);
		menuBar.add(mappingMenu);

		// Set My Location
		menuItem = new JMenuItem(app.rb.getString("setMyLocationEllipsis"), KeyEvent.VK_S);
		menuItem.getAccessibleContext().setAccessibleDescription(app.rb.getString("setMyLocationDescription"));
		menuItem.setActionCommand("setMyLocation");
		menuItem.addActionListener(this);
		mappingMenu.add(menuItem);

		// Hide My Location
		locationDisableMenuItem = new JCheckBoxMenuItem(app.rb.getString("hideMyLocation"), false);
		locationDisableMenuItem.getAccessibleContext().setAccessibleDescription(app.rb.getString("hideMyLocationDescription"));
		locationDisableMenuItem.setActionCommand("toggleMyLocationDisable");
		locationDisableMenuItem.addActionListener(this);
		mappingMenu.add(locationDisableMenuItem);

		// Move Map to My Location
		menuItem = new JMenuItem(app.rb.getString("moveMapToMyLocation"), KeyEvent.VK_M);
		menuItem.getAccessibleContext().setAccessibleDescription(app.rb.getString("moveMapToMyLocationDescription"));
		menuItem.setActionCommand("moveToMyLocation");
		menuItem.addActionListener(this);
		mappingMenu.add(menuItem);
		mappingMenu.addSeparator();

		// Select Contacts in the Map View
		selectContactsInMapViewMenuItem = new JMenuItem(app.rb.getString("selectContactsInView"), KeyEvent.VK_V);
		selectContactsInMapViewMenuItem.getAccessibleContext().setAccessibleDescription(app.rb.getString("selectContactsInViewDescription"));
		selectContactsInMapViewMenuItem.setActionCommand("selectContactsInView");
		selectContactsInMapViewMenuItem.addActionListener(this);
		mappingMenu.add(selectContactsInMapViewMenuItem);
		// Contact selection from the map is allowed only when contacts are shown at all.
		selectContactsInMapViewMenuItem.setEnabled(app.config.featureKeys[FeatureKey.FK_SHOW_CONTACTS]);
		mappingMenu.addSeparator();

		// Show All Information Windows
		menuItem = new JMenuItem(app.rb.getString("showAllInfoWindows"), KeyEvent.VK_I);
		menuItem.getAccessibleContext().setAccessibleDescription(app.rb.getString("showAllInfoWindowsDescription"));
		menuItem.setActionCommand("showAllPopups");
		menuItem.addActionListener(this);
		mappingMenu.add(menuItem);

		// Close All Information Windows
		menuItem = new JMenuItem(app.rb.getString("closeAllInfoWindows"), KeyEvent.VK_C);
		menuItem.getAccessibleContext().setAccessibleDescription(app.rb.getString("closeAllInfoWindowsDescription"));
		menuItem.setActionCommand("closeAllPopups");
		menuItem.addActionListener(this);
		mappingMenu.add(menuItem);

		//---------------------------------------------------------------------
		// Help
		helpMenu = new JMenu(app.rb.getString("help"));
		helpMenu.setMnemonic(KeyEvent.VK_H);
		helpMenu.getAccessibleContext().setAccessibleDescription(app.rb.getString("help"));
		menuBar.add(helpMenu);

		// Email Support
		emailSupportMenuItem = new JMenuItem(app.rb.getString("emailSupport"), KeyEvent.VK_0);
		emailSupportMenuItem.getAccessibleContext().setAccessibleDescription(app.rb.getString("emailSupportDescription"));
		emailSupportMenuItem.setActionCommand("support");
		emailSupportMenuItem.addActionListener(this);
		helpMenu.add(emailSupportMenuItem);

		// About
		menuItem = new JMenuItem(app.rb.getString("about"), KeyEvent.VK_A);
		menuItem.getAccessibleContext().setAccessibleDescription(
				app.rb.getString("about") + " " + app.rb.getString("brandName") + app.rb.getString("appName"));
		menuItem.setActionCommand("about");
		menuItem.addActionListener(this);
		helpMenu.add(menuItem);

		//---------------------------------------------------------------------
		menuBar.applyComponentOrientation(ComponentOrientation.getOrientation(app.locale));
		return menuBar;
	}

	/**
	 * Adds Check for Update to the help menu the first time a non-fatal update is announced; later
	 * calls find the item already built and add nothing.
	 */
	private void addSoftwareUpdateMenuItem() {
		// The null test ensures only one separator and one update item are ever added.
		if (updateMenuItem == null) {
			updateMenuItem = new JMenuItem(app.rb.getString("checkForUpdate"), KeyEvent.VK_C);
			updateMenuItem.getAccessibleContext().setAccessibleDescription(app.rb.getString("checkForUpdateDescription"));
			updateMenuItem.setActionCommand("update");
			updateMenuItem.addActionListener(this);
			helpMenu.addSeparator();
			helpMenu.add(updateMenuItem);
		}
	}

	/**
	 * Builds the download URL and asks whether to update. Fatal notices point at the latest build
	 * and quit the app if the user declines; non-fatal ones point at the given version and add the
	 * Check for Update menu item.
	 */
	private void softwareUpdateNotify(boolean fatal, int version) {
		String updatePrompt = app.rb.getString("softwareInvalidMessage");
		String base = app.configBundle.getString("downloadUrl");
		// The fatal URL is base + "/latest/" + prefix + "DispatchSetup.exe"; for example, base B
		// and prefix P give "B/latest/PDispatchSetup.exe".
		url = base + "/latest/" + app.rb.getString("appPrefix") + "DispatchSetup.exe";

		this.version = version;
		Debug.debug3(8, "MW: softwareUpdateNotify, fatal: ", fatal, ", ", version);
		if (!fatal) {
			// A non-fatal notice with version 42 replaces it with "B/42/PDispatchSetup.exe", and
			// the prompt text is formatted with the version and that URL.
			url = base + "/" + version + "/" + app.rb.getString("appPrefix") + "DispatchSetup.exe";
			updatePrompt = String.format(app.rb.getString("softwareUpdateMessage"), version, url);
			addSoftwareUpdateMenuItem();
		}
		JTextArea text = new JTextArea(updatePrompt + app.rb.getString("updateQuestion"));
		text.setEditable(false);
		// Make the text area look like a regular component
		text.setBackground(new Color(0, 0, 0, 0));
		// The dialog uses a parentless frame, an error icon for fatal and a warning icon
		// otherwise, with "yes" as the default button.
		int option =
				JOptionPane.showOptionDialog(null, text,
						app.rb.getString("softwareUpdate"), JOptionPane.YES_NO_OPTION,
						fatal ? JOptionPane.ERROR_MESSAGE : JOptionPane.WARNING_MESSAGE,
						null, new Object[] { app.rb.getString("yes"), app.rb.getString("no") },
						app.rb.getString("yes"));

		Debug.debug5(8, "MW: softwareUpdateNotify, fatal: ", fatal, ", ", version, ", ", option);
		// "yes" is option index 0, which equals YES_OPTION; "no" or closing the dialog (-1) quits
		// only when the notice is fatal.
		if (option == JOptionPane.YES_OPTION) {
			softwareUpdateNotifyDownload(fatal);
		} else if (fatal) {
			// If user selected deny, close application
			app.quit();
		}
	}

	/**
	 * Returns the default view, falling back to the contact list.
	 */
	private JPanel getDefaultView() {
		// The configured default is first passed through getValidValue and accepted only when its
		// feature key is on. Otherwise the first shown view is chosen in the order contacts,
		// groups, messaging, recents; with no config, or nothing shown, contacts is used.
		JPanel defaultPanel = null;
		if (app.config != null) {
			// Only messaging also needs featureSupportedMessaging when picked as the configured
			// default.
			switch (FeatureKeyInt.getValidValue(FeatureKeyInt.FK_DEFAULT_VIEW, app.config.featureKeyInts[FeatureKeyInt.FK_DEFAULT_VIEW])) {
				case FeatureKeyInt.FK_DEFAULT_VIEW_CONTACTS:
					if (app.config.featureKeys[FeatureKey.FK_SHOW_CONTACTS]) {
						defaultPanel = contactListView;
					}
					break;
				case FeatureKeyInt.FK_DEFAULT_VIEW_GROUPS:
					if (app.config.featureKeys[FeatureKey.FK_SHOW_GROUPS]) {
						defaultPanel = groupListView;
					}
					break;
				case FeatureKeyInt.FK_DEFAULT_VIEW_MESSAGES:
					if(app.featureSupportedMessaging && app.config.featureKeys[FeatureKey.FK_MESSAGING]) {
						defaultPanel = messagingPanelView;
					}
					break;
				case FeatureKeyInt.FK_DEFAULT_VIEW_RECENT:
					if (app.config.featureKeys[FeatureKey.FK_SHOW_RECENT]) {
						defaultPanel = callHistoryView;
					}
					break;
				default:
					break;
			}

			// first available tab if the configured default is not available
			if (defaultPanel == null) {
				// This fallback order mirrors the order in which displayUI adds the tabs.
				if (app.config.featureKeys[FeatureKey.FK_SHOW_CONTACTS]) {
					defaultPanel = contactListView;
				} else if (app.config.featureKeys[FeatureKey.FK_SHOW_GROUPS]) {
					defaultPanel = groupListView;
				} else if (app.config.featureKeys[FeatureKey.FK_MESSAGING]) {
					defaultPanel = messagingPanelView;
				} else if (app.config.featureKeys[FeatureKey.FK_SHOW_RECENT]) {
					defaultPanel = callHistoryView;
				}
			}
		}
		// Contacts is the final fallback, so the method never returns null.
		if (defaultPanel == null) {
			defaultPanel = contactListView;
		}

		Debug.debug1(8, "MW: getDefaultView: ", defaultPanel);
		return defaultPanel;
	}

	public final void displayUI() {
		// Rebuilds the menus and tabs from app.config; without a config nothing changes. DND is
		// forced off when it is not allowed, and the tabs are cleared and re-added in the order
		// contacts, groups, messages, history.
		Debug.debug0(8, "MW: displayUI");

		// With no config, the window keeps whatever tabs and menu states it already has.
		if (app.config != null) {
			userStatusView.setRefreshVisible();

			// Each menu item's enabled state follows its feature key on every rebuild.
			dndMenuItem.setEnabled(app.config.featureKeys[FeatureKey.FK_ALLOW_DND]);
			optionsMenuItem.setEnabled(app.config.featureKeys[FeatureKey.FK_SHOW_SETTINGS]);
			locationDisableMenuItem.setSelected(app.getLocalConfiguration().locationIsDisabled);
			locationDisableMenuItem.setEnabled(app.config.featureKeys[FeatureKey.FK_ALLOW_LOCATION_DISABLE]);
			updateBaseStationMapDisplay();
			selectContactsInMapViewMenuItem.setEnabled(app.config.featureKeys[FeatureKey.FK_SHOW_CONTACTS]);

			if (!app.config.featureKeys[FeatureKey.FK_ALLOW_DND]) {
				// Do not disturb overrules what is in config file.
				dndMenuItem.setSelected(false);
				// setDndMode also saves the forced-off state to local configuration, so it
				// persists.
				setDndMode(false);
				app.userState.serviceStateUpdate();
			} else {
				Debug.debug1(8, "MW: displayUI: DnD: ", app.serviceStates.dnd);
				dndMenuItem.setSelected(app.serviceStates.dnd == 1);
				callControls.setDnd(app.serviceStates.dnd == 1);
				app.userState.serviceStateUpdate();
				userStatusView.stateChange();
			}

			// Clearing first means each enable call re-adds its tab in a fixed order, while the
			// disable calls find no tab to remove.
			tabbedPane.removeAll();
			if (app.config.featureKeys[FeatureKey.FK_SHOW_CONTACTS]) {
				enableContacts();
			} else {
				disableContacts();
			}

			if (app.config.featureKeys[FeatureKey.FK_SHOW_GROUPS]) {
				enableGroups();
			} else {
				disableGroups();
			}

			if (app.featureSupportedMessaging && app.config.featureKeys[FeatureKey.FK_MESSAGING]) {
				enableMessaging();
			} else {
				disableMessaging();
			}

			if (app.config.featureKeys[FeatureKey.FK_SHOW_RECENT]) {
				enableRecents();

				// remove talk bursts no longer referenced by the call history
				final CleanUpThread cleanUpThread = new CleanUpThread();
				// Cleanup runs on its own thread each time the history tab is built, so deleting
				// talk-burst files does not block the event thread.
				cleanUpThread.start();
			} else {
				disableRecents();
			}
		}
	}

	/**
	 * Stops playback, then deletes talk bursts not referenced by the history view's current
	 * entries; it does nothing when there is no call player.
	 */
	public class CleanUpThread extends Thread {
		public void run() {
			Debug.debug0(2, "MW: cleanUpThread starting");
			// Playback is stopped before deletion so no burst is removed while it is being played.
			if (app.callPlayer != null) {
				app.callPlayer.stop();
				app.callPlayer.deleteUnreferencedTalkBursts(callHistoryView.getEntriesAsArray());
			}
		}
	}

	private void enableEmailSupport(boolean enabled) {
		emailSupportMenuItem.setEnabled(enabled);
	}

	/**
	 * Selects the default view's tab; when the default is contacts and that tab is missing, the
	 * contacts tab is added first. Any other missing default leaves the selection unchanged.
	 */
	public final void selectDefaultView() {
		JPanel panel = getDefaultView();
		if (tabbedPane == null || panel == null) {
			return;
		}
		int tab = tabbedPane.indexOfComponent(panel);
		// Only contacts gets this recovery, because getDefaultView falls back to it when nothing
		// else is available.
		if (tab < 0 && panel == contactListView) {
			// The case where there are no tabs and the desired default is
			// contacts should not result in an error. Display the contact list
			// as default.
			enableContacts();
		}
		// The index is looked up again because enableContacts may just have added the tab.
		tab = tabbedPane.indexOfComponent(panel);
		if (tab >= 0) {
			Debug.debug0(8, "MW: selectDefaultView: " + tab + ": " + panel);
			tabbedPane.setSelectedIndex(tab);
		}
	}

	public final void selectMessagingTab() {
		int tab;
		if (tabbedPane != null && messagingPanelView != null) {
			if ((tab = tabbedPane.indexOfComponent(messagingPanelView)) >= 0) {
				Debug.debug0(8, "MW: selectMessagingTab: " + tab);
				tabbedPane.setSelectedIndex(tab);
			}
		}
	}

	public final void selectRecentsTab() {
		// Select the recents tab
		int tab;
		if (tabbedPane != null && callHistoryView != null) {
			if ((tab = tabbedPane.indexOfComponent(callHistoryView)) >= 0) {
				Debug.debug0(8, "MW: selectRecentsTab: " + tab);
				tabbedPane.setSelectedIndex(tab);
			}
		}
	}

	/**
	 * Returns the contacts tab index after selecting it, or -1 when there is no such tab;
	 * onContactsInMapView relies on the -1.
	 */
	public final int selectContactTab() {
		int tab = -1;
		// Select the contact tab
		if (tabbedPane != null && contactListView != null) {
			if ((tab = tabbedPane.indexOfComponent(contactListView)) >= 0) {
				Debug.debug0(8, "MW: selectContactTab: " + tab);
				tabbedPane.setSelectedIndex(tab);
			}
		}
		// Returns -1 when the tab pane or contacts view is missing, or when contacts is not a tab.
		return tab;
	}

	/**
	 * Starts group presence, shows the selected group on the map when mapping is on, then
	 * refreshes the group view as if its selection had changed.
	 */
	private void groupsStart() {
		app.presenceRequester.groupsStart();
		if (app.isMapEnabled()) {
			app.mapping.showGroup();
		}
		// A null event makes the group view re-read its current selection.
		groupListView.valueChanged(null);
	}

	/**
	 * Closing the window quits the whole app rather than only hiding the frame.
	 */
	private class MainWindowListener extends WindowAdapter {
		public void windowClosing(WindowEvent e) {
			app.quit();
		}
	}

	/**
	 * Ring timeout for incoming alert calls: when it expires, the incoming dialog is closed with a
	 * null value and the current call is ended with reason 16.
	 */
	private final class IncomingAlertTimer extends Util.Timer {
		public IncomingAlertTimer() {
			name = "IncomingAlertTimer";
		}

		/**
		 * Posts its work to the event thread, since the dialog and the call are handled there.
		 */
		public final void expired() {
			Runnable r = new Runnable() {
				public void run() {
					if (incomingAlertPane != null) {
						// A null value closes the dialog; the waiting code in call() then treats
						// it as not answered.
						incomingAlertPane.setValue(null);
					}
					Call call = app.getCurrentCall();
					if (call != null) {
						call.endCall(16);
					}
				}
			};

			SwingUtilities.invokeLater(r);
		}
	}

	/**
	 * Stops the new-message sound when it expires; startNewMessageTimer schedules it for 15
	 * seconds.
	 */
	private final class IncomingMessageAlertTimer extends Util.Timer {
		public IncomingMessageAlertTimer() {
			name = "IncomingMessageAlertTimer";
		}

		/**
		 * Shares stopNewMessage with stopNewMessageTimer, so the sound ends either on timeout or
		 * on an explicit stop.
		 */
		public final void expired() {
			app.voice.stopNewMessage();
		}
	}

	public final void doConnectNow() {
		userStatusView.doConnectNow();
	}

	/**
	 * Schedules the new-message sound to stop after 15 seconds, that is 15000 ms.
	 */
	public final void startNewMessageTimer() {
		Debug.debug1(8, "MW: Set incomingMessageAlertTimer seconds:", 15);
		// Rescheduling the same timer object is left to app.util's scheduleTimer.
		app.util.scheduleTimer(incomingMessageAlertTimer, 15000L);
	}

	/**
	 * Cancels the timer and stops the sound immediately, rather than waiting for the timeout.
	 */
	public final void stopNewMessageTimer() {
		app.util.cancelTimer(incomingMessageAlertTimer);
		app.voice.stopNewMessage();
	}

	public final void updateMessagingStatus() {
		callControls.updateMessagingStatus(app.messaging.getTotalMessageCount(),
				app.messaging.getUnopenedCount(), app.messaging.getNewCount());
	}

	/**
	 * A missed call closes any call screen and selects the recents tab when recents are shown,
	 * otherwise the default view.
	 */
	public final void selectMissedCall() {
		closeCallScreen(true);
	}

	public final void setPttKeyLabel() {
		callControls.setPttKeyLabel();
	}
}
