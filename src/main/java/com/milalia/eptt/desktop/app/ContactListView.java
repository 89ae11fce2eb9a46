/*
 * Shows the user's contacts in a Swing panel, either as a flat list sorted by presence or as a
 * department tree, and turns the current selection into a CallSelection for calls, messages and
 * the map. The tree replaces the list when the contact data has more than one department, and
 * updateList swaps the widget inside the same scroll pane. Both models read the shared
 * orderedContactList and orderedDepartmentList fields and notify their listeners directly. The
 * popup menus and buttons send command strings to ContactListActionListener, and the handlers it
 * calls read the target back from the last popup's client properties.
 */
package com.milalia.eptt.desktop.app;

import com.milalia.eptt.core.api.CallManager;
import com.milalia.eptt.core.common.CallManagerState;
import com.milalia.eptt.core.common.ContactList;
import com.milalia.eptt.core.common.DepartmentList;
import com.milalia.eptt.core.common.DndState;
import com.milalia.eptt.core.common.FeatureKey;
import com.milalia.eptt.core.common.List;
import com.milalia.eptt.core.platform.Debug;
import com.milalia.eptt.dispatchcommon.CoreHelper;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.ComponentOrientation;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ComponentEvent;
import java.awt.event.ComponentListener;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Vector;

import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.DefaultListModel;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JTree;
import javax.swing.ListCellRenderer;
import javax.swing.ListModel;
import javax.swing.ListSelectionModel;
import javax.swing.ScrollPaneConstants;
import javax.swing.SwingConstants;
import javax.swing.UIManager;
import javax.swing.event.ListDataEvent;
import javax.swing.event.ListDataListener;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.event.TreeModelEvent;
import javax.swing.event.TreeModelListener;
import javax.swing.event.TreeSelectionEvent;
import javax.swing.event.TreeSelectionListener;
import javax.swing.tree.DefaultTreeCellRenderer;
import javax.swing.tree.DefaultTreeSelectionModel;
import javax.swing.tree.TreeCellRenderer;
import javax.swing.tree.TreeModel;
import javax.swing.tree.TreePath;

class ContactListView extends JPanel implements CallSelector {
	private static final long serialVersionUID = -6921014779721789532L;

	/**
	 * Upper bound on contacts in one selection; larger selections yield no CallSelection and raise
	 * the too-many-contacts error condition.
	 */
	private static final int MAX_CONTACTS_SELECTED = 127;
	private static final int DEFAULT_WIDTH = 1200;

	/**
	 * Presence icons; ContactList.Entry.presence must be 0 to 8 or rendering fails with an index
	 * error.
	 */
	private ImageIcon images[] = null;
	private ImageIcon contactBlockedImage = null;
	private ImageIcon noPresenceContact = null;

	private ImageIcon treeContactBlockedNone = null;
	private ImageIcon treeContactBlockedSome = null;
	private ImageIcon treeContactBlockedAll = null;

	/**
	 * Every contact from the last updateList, kept sorted by the presence comparator; both the
	 * list model and the tree model read from it.
	 */
	private Vector<ContactList.Entry> orderedContactList = null;
	/**
	 * Departments sorted by the department comparator, or null when the last list had none. Its
	 * size drives the mode check in isGogEnabled, and the tree model uses the list object itself
	 * as its root.
	 */
	private ArrayList<DepartmentList.Department> orderedDepartmentList = null;

	private DesktopEpttApp app = null;

	private CallSelector.CallSelectionListener callSelectionListener = null;

	/**
	 * Non-null only in list mode; updateList nulls it when switching to the tree.
	 */
	private JList list = null;
	private ContactListModel contactListModel = new ContactListModel();
	private ContactListActionListener contactListActionListener = new ContactListActionListener();

	/**
	 * Non-null only in tree mode; created fresh, with a new tree model, on each switch into that
	 * mode.
	 */
	private JTree tree = null;
	private ContactListTreeModel contactListTreeModel = null;

	private JScrollPane listScroller = null;

	private ContactListMouseListener contactListMouseListener = new ContactListMouseListener();

	private JPanel buttonPanel = null;
	private JButton btnSendMsg = null;
	private String btnSendMsgStr;
	private JButton btnShowOnMap = null;
	private String btnShowOnMapStr;
	private JButton btnShowAllOnMap = null;

	private MessageView msgView = null;

	/**
	 * Last popup shown; the action handlers read the clicked object and tree path back from its
	 * client properties.
	 */
	private JPopupMenu popup;
	/**
	 * Paths that were expanded before the last tree refresh, replayed by restoreExpandedNodes.
	 */
	private Vector<TreePath> expansions;

	ContactListView(DesktopEpttApp app) {
		super();
		setLayout(new BoxLayout(this, BoxLayout.Y_AXIS));

		this.app = app;

		this.btnSendMsgStr = this.app.rb.getString("composeMessage");
		this.btnShowOnMapStr = this.app.rb.getString("showOnMap");

		// indexed by the contact's presence value
		images = new ImageIcon[9];
		images[0] = ResourceManager.createImageIcon(ResourceManager.ICON_CONTACT_UNAVAILABLE);
		images[1] = ResourceManager.createImageIcon(ResourceManager.ICON_CONTACT_AVAILABLE);
		images[2] = ResourceManager.createImageIcon(ResourceManager.ICON_CONTACT_IN_CALL);
		images[3] = ResourceManager.createImageIcon(ResourceManager.ICON_CONTACT_DND);
		images[4] = ResourceManager
				.createImageIcon(ResourceManager.ICON_CONTACT_NOT_RESPONDING);
		images[5] = ResourceManager.createImageIcon(ResourceManager.ICON_CONTACT_SILENT);
		images[6] = ResourceManager
				.createImageIcon(ResourceManager.ICON_CONTACT_AVAILABLE);
		images[7] = ResourceManager.createImageIcon(ResourceManager.ICON_CONTACT_IN_CALL);
		images[8] = ResourceManager
				.createImageIcon(ResourceManager.ICON_CONTACT_SIGNED_OUT);

		this.contactBlockedImage = ResourceManager.createImageIcon(ResourceManager.ICON_CONTACT_BLOCKED);
		this.noPresenceContact = ResourceManager.createImageIcon(ResourceManager.ICON_REMOTE_CONTACT);

		this.treeContactBlockedNone = ResourceManager.createImageIcon(ResourceManager.ICON_TREE_CONTACT_BLOCKED_NONE);
		this.treeContactBlockedSome = ResourceManager.createImageIcon(ResourceManager.ICON_TREE_CONTACT_BLOCKED_SOME);
		this.treeContactBlockedAll = ResourceManager.createImageIcon(ResourceManager.ICON_TREE_CONTACT_BLOCKED_ALL);

		// The list shares contactListModel, whose listeners field is notified directly by
		// updateList and updatePresence.
		this.list = new JList();
		this.list.setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);
		this.list.setLayoutOrientation(JList.VERTICAL);
		this.list.setCellRenderer(new ContactListRenderer());
		this.list.setModel(this.contactListModel);
		this.list.addListSelectionListener(new ContactListSelectionListener());

		this.list.addMouseListener(this.contactListMouseListener);

		final JPanel listPanel = new JPanel();
		listPanel.setLayout(new BorderLayout());
		this.listScroller = new JScrollPane(this.list);
		this.listScroller.setPreferredSize(new Dimension(250, 500));
		this.listScroller.setHorizontalScrollBarPolicy(ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER);
		this.listScroller.setVerticalScrollBarPolicy(ScrollPaneConstants.VERTICAL_SCROLLBAR_ALWAYS);
		listPanel.add(this.listScroller, BorderLayout.CENTER);
		add(listPanel);

		msgView = new MessageView(app, false);
		msgView.addMessageEditViewComponentListener(new MessageViewComponentListener());

		add(msgView);

		buttonPanel = new JPanel();
		buttonPanel.setLayout(new BorderLayout());
		final JPanel buttonRow = new JPanel();
		buttonRow.setLayout(new BoxLayout(buttonRow, BoxLayout.LINE_AXIS));
		buttonRow.applyComponentOrientation(ComponentOrientation.getOrientation(this.app.locale));

		btnSendMsg = new JButton(btnSendMsgStr);
		btnSendMsg.setActionCommand(btnSendMsgStr);
		btnSendMsg.setMnemonic(KeyEvent.VK_C);
		btnSendMsg.addActionListener(this.contactListActionListener);
		// All three buttons start hidden; selection listeners and updateList reveal them when a
		// selection or the map feature allows it.
		btnSendMsg.setVisible(false);
		buttonRow.add(btnSendMsg);

		btnShowOnMap = new JButton(btnShowOnMapStr);
		btnShowOnMap.setActionCommand(btnShowOnMapStr);
		btnShowOnMap.setMnemonic(KeyEvent.VK_S);
		btnShowOnMap.addActionListener(contactListActionListener);
		btnShowOnMap.setVisible(false);
		buttonRow.add(btnShowOnMap);

		btnShowAllOnMap = new JButton(this.app.rb.getString("showAllOnMap"));
		btnShowAllOnMap.setActionCommand("showAllOnMap");
		btnShowAllOnMap.setMnemonic(KeyEvent.VK_A);
		btnShowAllOnMap.addActionListener(contactListActionListener);
		btnShowAllOnMap.setVisible(false);
		buttonRow.add(btnShowAllOnMap);
		// Caps the button panel at the row's preferred height so the vertical BoxLayout gives
		// spare space to the list and message view.
		buttonPanel.setMaximumSize(new Dimension(Integer.MAX_VALUE, buttonRow.getPreferredSize().height));
		buttonPanel.add(buttonRow);

		add(buttonPanel);

		this.orderedContactList = new Vector<ContactList.Entry>(895);
	}

	public void setCallSelectionListener(CallSelectionListener callSelectionListener) {
		this.callSelectionListener = callSelectionListener;
	}

	/**
	 * Builds the selection from whichever widget is active; returns null for an empty selection,
	 * an unrecognized tree node, or more than MAX_CONTACTS_SELECTED contacts.
	 */
	public CallSelection getCallSelection(boolean contactsOnly) {
		CallSelection callSelection = new CallSelection();
		callSelection.type = CallSelection.Type.CONTACTS;

		// In tree mode a selected department contributes every contact beneath it, recursively,
		// unless contactsOnly is set. A contact selected both directly and through its department
		// is added twice. The size check runs after expansion, so one department holding 130
		// contacts makes the result null.
		if (isGogEnabled()) {
			if (tree.getSelectionModel().isSelectionEmpty()) {
				return null;
			}

			final TreePath[] tp = tree.getSelectionModel().getSelectionPaths();
			final ArrayList<ContactList.Entry> ce = new ArrayList<ContactList.Entry>();
			for (int i = 0; i < tp.length; i++) {
				final Object o = tp[i].getLastPathComponent();
				Debug.debug1(32, "CLV: getCallSelection: ", o.getClass().getName());
				if (o instanceof ContactList.Entry) {
					ce.add((ContactList.Entry) o);
				} else if (o instanceof DepartmentList.Department) {
					if (contactsOnly) {
						continue;
					}
					getContactsUnderDepartment(ce, (DepartmentList.Department) o);
				} else {
					Debug.debug1(2, "CLV: getCallSelection, unrecognized entry: ", o.getClass().getName());
					return null;
				}
			}
			if ((ce.size() == 0) || (ce.size() > MAX_CONTACTS_SELECTED)) {
				return null;
			}

			callSelection.contacts = ce.toArray(new ContactList.Entry[ce.size()]);
		} else {
			// In list mode selected row indices map straight into orderedContactList; an index
			// past its end leaves that slot null.
			final int[] selection = this.list.getSelectedIndices();
			if ((selection.length == 0) || (selection.length > MAX_CONTACTS_SELECTED)) {
				return null;
			}

			callSelection.contacts = new ContactList.Entry[selection.length];
			for (int i = 0; i < selection.length; i++) {
				if (selection[i] < this.orderedContactList.size()) {
					callSelection.contacts[i] = this.orderedContactList.get(selection[i]);
				}
			}
		}

		return callSelection;
	}

	/**
	 * True when the active widget has any selection, department rows included.
	 */
	public boolean isCallSelected() {
		if (isGogEnabled()) {
			if (!tree.isSelectionEmpty()) {
				return true;
			}
		} else {
			if (!list.isSelectionEmpty()) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Replaces the stored data from a ContactList, switches between list and tree widgets when the
	 * department count crosses the mode threshold, then makes the active widget redraw. A null or
	 * non-ContactList argument keeps the old data but still refreshes the view.
	 */
	public void updateList(List list) {
		Debug.debug0(8, "CLV: updateList");
		// Captured before the data changes so the mode switch below can be detected.
		boolean oldGogEnabled = isGogEnabled();
		if (list != null && (list instanceof ContactList)) {
			final ContactList l = (ContactList) list;

			this.orderedContactList.removeAllElements();

			// The department list is replaced by the new list's departments, or cleared when it
			// carries none, and with it the display mode.
			if (l.departmentList != null && l.departmentList.departments.length > 0) {
				this.orderedDepartmentList = new ArrayList<DepartmentList.Department>(
						l.departmentList.departments.length);
				for (int i = 0; i < l.departmentList.departments.length; i++) {
					this.orderedDepartmentList.add(l.departmentList.departments[i]);
				}
				Collections.sort(this.orderedDepartmentList, CoreHelper.getDepartmentComparator());
			} else {
				this.orderedDepartmentList = null;
			}

			ContactList.ContactListIterator it = l.iterator();
			while (it.hasNext()) {
				ContactList.Entry entry = it.next();
				this.orderedContactList.add(entry);
			}
			// The presence-aware comparator fixes row order; list indices and tree contact indices
			// both depend on it.
			Collections.sort(this.orderedContactList, CoreHelper.getListEntryWithPresenceComparator());
		} else {
			Debug.debug0(2, "CLV: contactList is null or not a contact list");
		}

		boolean newGogEnabled = isGogEnabled();
		if (oldGogEnabled != newGogEnabled) {
			Debug.debug0(2, "CLV: change gog mode");
			// Rebuilds a JList with the same setup as the constructor and puts it back into the
			// existing scroll pane.
			if (oldGogEnabled) { // change back to list
				this.list = new JList();
				this.listScroller.setViewportView(this.list);

				this.list.setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);
				this.list.setLayoutOrientation(JList.VERTICAL);
				this.list.setCellRenderer(new ContactListRenderer());
				this.list.setModel(this.contactListModel);
				this.list.addListSelectionListener(new ContactListSelectionListener());

				this.list.addMouseListener(this.contactListMouseListener);

				this.tree = null;
			} else { // change to tree
				// Each switch into tree mode builds a new tree and tree model, so tree listeners
				// never carry over between switches.
				this.tree = new JTree();
				this.listScroller.setViewportView(this.tree);

				final DefaultTreeSelectionModel tsm = new DefaultTreeSelectionModel();
				tsm.setSelectionMode(DefaultTreeSelectionModel.DISCONTIGUOUS_TREE_SELECTION);
				tree.setSelectionModel(tsm);

				tree.setCellRenderer(new ContactListTreeRenderer());
				tree.setRootVisible(false);

				this.tree.setModel(this.contactListTreeModel = new ContactListTreeModel());

				tree.setRowHeight(30);

				tree.addTreeSelectionListener(new ContactListTreeSelectionListener());
				tree.addMouseListener(this.contactListMouseListener);

				tree.applyComponentOrientation(ComponentOrientation.getOrientation(this.app.locale));

				// Giving the old list an empty model detaches it from the shared contactListModel
				// before the reference is dropped.
				this.list.setModel(new DefaultListModel());
				this.list = null;
			}

		}

		if (isGogEnabled()) {
			Iterator<TreeModelListener> it = (Iterator<TreeModelListener>) this.contactListTreeModel.listeners
					.listIterator();
			// The event path is the root only, so the whole tree is rebuilt from the new data.
			TreePath tp = new TreePath(this.contactListTreeModel.getRoot());

			// The selection is read before the structure change, which may clear it.
			final TreePath[] s = this.tree.getSelectionModel().getSelectionPaths();

			Debug.debug0(8, "GLV: updateGroupList storeExpandedNodes");
			// Expansion state must be stored before the event, because a structure change at the
			// root collapses the tree.
			storeExpandedNodes();

			while (it.hasNext()) {
				final TreeModelListener l = it.next();
				l.treeStructureChanged(new TreeModelEvent(this.contactListTreeModel, tp));
			}

			// Restores expansion by matching department and contact ids against the new objects.
			restoreExpandedNodes();

			// re-select something
			if (s != null && s.length > 0) {
				// Only the first previous selection path is restored; if its objects are no longer
				// in the tree the exception is swallowed and nothing is selected.
				try {
					this.tree.getSelectionModel().setSelectionPath(s[0]);
				} catch (final Exception e) {
				}
			}

		} else {
			final Iterator<ListDataListener> it = (Iterator<ListDataListener>) this.contactListModel.listeners
					.listIterator();
			while (it.hasNext()) {
				final ListDataListener l = it.next();
				// Reports the whole range, from 0 to the size, as changed so the JList repaints
				// every row.
				l.contentsChanged(new ListDataEvent(this.contactListModel, 0, 0, this.contactListModel.getSize()));
			}
		}

		// The show-all button depends only on the location feature and map permission, not on any
		// selection.
		if (app.featureSupportedLocation && app.mapAllowed) {
			this.btnShowAllOnMap.setVisible(true);
		} else {
			this.btnShowAllOnMap.setVisible(false);
		}
	}

	/**
	 * Re-sorts the whole contact list because presence changes can move rows, then repaints. The
	 * tree gets a nodes-changed event at the root, and expansion is stored and restored around it.
	 */
	public void updatePresence(int[] contactIds) {
		Debug.debug0(8, "CLV: updatePresence");

		Collections.sort(this.orderedContactList, CoreHelper.getListEntryWithPresenceComparator());

		if (isGogEnabled()) {
			final Iterator<TreeModelListener> it = (Iterator<TreeModelListener>) this.contactListTreeModel.listeners
					.listIterator();
			final TreePath tp = new TreePath(this.contactListTreeModel.getRoot());

			storeExpandedNodes();
			while (it.hasNext()) {
				final TreeModelListener l = it.next();
				l.treeNodesChanged(new TreeModelEvent(this.contactListTreeModel, tp));
			}
			restoreExpandedNodes();
		} else {
			final Iterator<ListDataListener> it = (Iterator<ListDataListener>) this.contactListModel.listeners
					.listIterator();
			while (it.hasNext()) {
				final ListDataListener l = it.next();
				l.contentsChanged(new ListDataEvent(this.contactListModel, 0, 0, this.contactListModel.getSize()));
			}
		}

	}

	/**
	 * Selects the given contacts in the active widget and then opens the message composer for that
	 * selection.
	 */
	public void sendMessage(ContactList.Entry[] contacts) {
		selectContacts(contacts);
		sendMessage();
	}

	/**
	 * Selects the given contacts, clearing the previous selection first; null or empty input
	 * leaves the selection unchanged.
	 */
	public void selectContacts(ContactList.Entry[] selectedList) {
		if (selectedList != null && selectedList.length > 0) {
			Debug.debug1(8, "CLV: selectContacts: ", selectedList.length);

			if (isGogEnabled()) {
				tree.clearSelection();

				// Array sized to the input; count tracks the filled prefix, since null entries and
				// contacts without a tree path are skipped.
				final TreePath[] tp = new TreePath[selectedList.length];
				int count = 0;
				for (ContactList.Entry c : selectedList) {
					if (c != null) {
						Debug.debug5(32, "CLV: select contact ", c.username, ", id=", c.id, ", dId=",
								c.dId);

						TreePath aTreePath = getTreePathToContact(c.id, c.dId);
						if (aTreePath != null) {
							Debug.debug1(32, "CLV: select tree path ", aTreePath.toString());
							tp[count++] = aTreePath;
						}
					}
				}
				if (count > 0) {
					tree.setSelectionPaths(tp);
					Debug.debug0(8, "Selection done");
				}

			} else {
				list.clearSelection();

				final int[] listItems = new int[selectedList.length];
				int count = 0;
				for (ContactList.Entry c : selectedList) {
					if (c != null) {
						// An id not found in the list gives -1; Arrays.copyOf below trims the
						// array to the entries actually filled.
						listItems[count++] = userIdToListIndex(c.id);
					}
				}
				if (count > 0) {
					list.setSelectedIndices(Arrays.copyOf(listItems, count));
				}
			}
		}
	}

	/**
	 * Hides the send button while the composer is open; MessageViewComponentListener shows it
	 * again when the message view is hidden.
	 */
	void sendMessage() {
		final CallSelection cs = getCallSelection(false);
		if (cs != null && cs.contacts != null && cs.contacts.length != 0) {
			btnSendMsg.setVisible(false);
			msgView.composeNewMessage(cs.contacts);
		} else {
			Debug.debug0(1, "CLV: sendMessage(): getCallSelection() returned no contacts.");
		}
	}

	void showOnMap() {
		final CallSelection cs = getCallSelection(false);
		if (cs != null && cs.contacts != null && cs.contacts.length != 0) {
			app.mapping.showContacts(cs.contacts);
		} else {
			Debug.debug0(1, "CLV: showOnMap(): getCallSelection() returned no contacts.");
		}
	}

	/**
	 * Passes null rather than a selection to the mapping view and then closes every open map
	 * popup.
	 */
	void showAllOnMap() {
		Debug.debug0(1, "ContactListView.showAllOnMap");
		app.mapping.showContacts(null);
		app.mapping.closeAllPopups();
	}

	/**
	 * Starts an alert call to the contact the last popup was opened on. This happens only when the
	 * call manager is IDLE, so a click during a call does nothing. The contact then becomes the
	 * app's only last-call selection.
	 */
	void startAlertCall() {
		if (popup != null) {
			final Object lastMouseObject = popup.getClientProperty("object");
			if (lastMouseObject != null && lastMouseObject instanceof ContactList.Entry) {
				final ContactList.Entry c = (ContactList.Entry) lastMouseObject;
				final CallManager callManager = app.getCallManager();
				final int callState = callManager.getState();
				// only when no call is in progress
				if (callState == CallManagerState.IDLE) {
					Debug.debug1(32, "CLV: Start alert call to user ", c.username);
					this.app.lastAlertEntry = c;
					callManager.originateAdhocCall(1, c);
					this.app.lastCallSelection.clear();
					this.app.lastCallSelection.add(c);
				}
			}
		}
	}

	/**
	 * Sends a DND state for the popup's contact; block true blocks calls from that user and false
	 * unblocks them.
	 */
	void setBlockCallsForUser(boolean block) {
		if (popup != null) {
			final Object lastMouseObject = popup.getClientProperty("object");
			if (lastMouseObject != null && lastMouseObject instanceof ContactList.Entry) {
				final ContactList.Entry c = (ContactList.Entry) lastMouseObject;
				Debug.debug3(32, "CLV: ", block ? "B" : "Unb", "lock calls from user ", c.username);
				final DndState ds = new DndState();
				ds.entry = c;
				ds.state = block;
				this.app.main.setEntryDnd(ds);
			}
		}
	}

	/**
	 * Asks the list manager to block or unblock every contact under the popup's department,
	 * sub-departments included.
	 */
	void setBlockCallsForDept(boolean block) {
		if (popup != null) {
			final Object lastMouseObject = popup.getClientProperty("object");
			if (lastMouseObject != null && lastMouseObject instanceof DepartmentList.Department) {
				final DepartmentList.Department c = (DepartmentList.Department) lastMouseObject;
				Debug.debug3(32, "CLV: recursive ", block ? "b" : "unb", "lock dept ", c.name);
				this.app.getListManager().setBlockContactsRecursive(c.dId, block);
			}
		}
	}

	/**
	 * Switches the active widget between single and multiple selection and reports whether the
	 * mode actually changed.
	 */
	private boolean setSelectionMode(boolean single) {
		boolean changed = false;
		if (isGogEnabled()) {
			final int oldMode = tree.getSelectionModel().getSelectionMode();
			final int newMode = single ? DefaultTreeSelectionModel.SINGLE_TREE_SELECTION
					: DefaultTreeSelectionModel.DISCONTIGUOUS_TREE_SELECTION;
			if (oldMode != newMode) {
				changed = true;
				Debug.debug1(8, "CLV: change selection mode to: ", newMode);
				tree.getSelectionModel().setSelectionMode(newMode);
			}
		} else {
			final int oldMode = list.getSelectionMode();
			final int newMode = single ? ListSelectionModel.SINGLE_SELECTION
					: ListSelectionModel.MULTIPLE_INTERVAL_SELECTION;
			if (oldMode != newMode) {
				changed = true;
				Debug.debug1(8, "CLV: change selection mode to: ", newMode);
				list.setSelectionMode(newMode);
			}
		}
		return changed;
	}

	/**
	 * True only when every non-null selected contact accepts multi-party ad hoc calls; a null
	 * selection or null array also counts as allowed.
	 */
	private boolean getMultiAllowed(CallSelection cs) {
		if (cs == null || cs.contacts == null) {
			return true;
		}
		boolean ret = true;
		for (int i = 0; i < cs.contacts.length && ret; i++) {
			ret = cs.contacts[i] == null || cs.contacts[i].rxMultiAdhocCalls;
		}
		return ret;
	}

	/**
	 * Forces single selection when any selected contact refuses multi-party calls. Department rows
	 * are ignored because contactsOnly is true. Traced cases: if multiple is allowed, or one
	 * contact or none is selected, the invalid-selection error is cleared. If three contacts
	 * include one refusing and the mode just switched to single, the error is set. If the mode was
	 * already single with more than one contact, the error keeps its previous value.
	 */
	private void updateSelectionMode() {
		int count = 0;
		final CallSelection s = getCallSelection(true);
		if (s != null && s.contacts != null) {
			count = s.contacts.length;
		}
		boolean multiAllowed = getMultiAllowed(s);
		boolean changed = setSelectionMode(!multiAllowed);
		if (changed && !multiAllowed && count > 1) {
			app.errorConditions.setInvalidContactSelection(true);
		} else if (multiAllowed || count <= 1) {
			app.errorConditions.setInvalidContactSelection(false);
		}
	}

	/*
	 * Events
	 */
	private final class ContactListSelectionListener implements ListSelectionListener {

		@Override
		public final void valueChanged(ListSelectionEvent e) {
			// The selection mode is settled first so the listener and the button checks below see
			// the final selection. callSelectionListener must be set before the first selection
			// event.
			updateSelectionMode();
			callSelectionListener.callSelectionChanged();
			int[] selectedIx = list.getSelectedIndices();
			if ((selectedIx != null) && (selectedIx.length > MAX_CONTACTS_SELECTED)) {
				app.errorConditions.setTooManyContacts(true);
			} else {
				app.errorConditions.setTooManyContacts(false);
			}
			CallSelection cs;
			// The send button is hidden when messaging is off, or when exactly one contact is
			// selected and it does not receive messages. Otherwise it follows isCallSelected, but
			// is left alone while the message view reports view type 2.
			if (!app.getFeatureMessaging() || ((selectedIx != null) && (selectedIx.length == 1)
					&& (cs = getCallSelection(false)) != null && cs.contacts != null && cs.contacts[0] != null
					&& !cs.contacts[0].rxMessages)) {
				Debug.debug0(8, "CLV: this contact doesnt support messaging");
				btnSendMsg.setVisible(false);
			} else {
				Debug.debug0(8, "CLV: this contact support messaging");
				if (!msgView.getViewType().hasType(2)) {
					btnSendMsg.setVisible(ContactListView.this.isCallSelected());
				}
			}
			// The map button follows the same rule, using the map setting and the single contact's
			// hasLocation.
			if (!app.isMapEnabled() || ((selectedIx != null) && (selectedIx.length == 1)
					&& (cs = getCallSelection(false)) != null && cs.contacts != null && cs.contacts[0] != null
					&& !cs.contacts[0].hasLocation)) {
				btnShowOnMap.setVisible(false);
			} else {
				btnShowOnMap.setVisible(ContactListView.this.isCallSelected());
			}
		}
	}

	private final class ContactListActionListener implements ActionListener {
		@Override
		public final void actionPerformed(final ActionEvent e) {
			// Buttons carry localized strings as action commands, while popup items use fixed
			// command names, so each action accepts both. The first matching branch wins.
			if (e.getActionCommand().equals(btnSendMsgStr) || e.getActionCommand().equals("sendMessage")) {
				sendMessage();
			} else if (e.getActionCommand().equals("showAllOnMap")) {
				showAllOnMap();
			} else if (e.getActionCommand().equals(btnShowOnMapStr) || e.getActionCommand().equals("showOnMap")) {
				showOnMap();
			}
			// popup action listeners
			else if (e.getActionCommand().equals("startAlertCall")) {
				startAlertCall();
			} else if (e.getActionCommand().equals("blockCalls")) {
				setBlockCallsForUser(true);
			} else if (e.getActionCommand().equals("unblockCalls")) {
				setBlockCallsForUser(false);
			} else if (e.getActionCommand().equals("blockCallsDept")) {
				setBlockCallsForDept(true);
			} else if (e.getActionCommand().equals("unblockCallsDept")) {
				setBlockCallsForDept(false);
			} else if (e.getActionCommand().equals("expandContacts")) {
				// Expand and collapse need both the tree path and the department stored on the
				// popup; list-mode popups store no path, so these commands do nothing there.
				if (popup != null) {
					final Object t = popup.getClientProperty("treepath");
					final Object o = popup.getClientProperty("object");
					if (t != null && (t instanceof TreePath)) {
						if (o != null && (o instanceof DepartmentList.Department)) {
							expandTree((TreePath) t, (DepartmentList.Department) o);
						}
					}
				}
			} else if (e.getActionCommand().equals("collapseContacts")) {
				if (popup != null) {
					final Object t = popup.getClientProperty("treepath");
					final Object o = popup.getClientProperty("object");
					if (t != null && (t instanceof TreePath)) {
						if (o != null && (o instanceof DepartmentList.Department)) {
							collapseTree((TreePath) t, (DepartmentList.Department) o);
						}
					}
				}
			}

		}
	}

	/*
	 * Models, Renderers, Listeners
	 */
	public class ContactListModel implements ListModel {
		@Override
		public int getSize() {
			return orderedContactList.size();
		}

		@Override
		public Object getElementAt(int index) {
			return orderedContactList.get(index);
		}

		@Override
		public void addListDataListener(ListDataListener l) {
			listeners.add(l);
		}

		@Override
		public void removeListDataListener(ListDataListener l) {
			listeners.remove(l);
		}

		public java.util.List<ListDataListener> listeners = new LinkedList<ListDataListener>();
	}

	/**
	 * One label reused for every row; each call overwrites its colours, icon and text.
	 */
	class ContactListRenderer extends JLabel implements ListCellRenderer {

		private static final long serialVersionUID = 3105305000995002600L;

		public ContactListRenderer() {
			super();
			setOpaque(true); // MUST do this for background to show up.
			setVerticalAlignment(SwingConstants.CENTER);
			setIconTextGap(5);
			setBorder(BorderFactory.createEmptyBorder(2, 2, 2, 2));
			setFont(new Font(Font.SANS_SERIF, Font.BOLD, getFont().getSize() + 2));
			applyComponentOrientation(ComponentOrientation.getOrientation(app.locale));
		}

		@Override
		public Component getListCellRendererComponent(
			JList list, // the list
			Object value, // value to display
			int index, // cell index
			boolean isSelected, // is the cell selected
			boolean cellHasFocus) // the list and the cell have the focus
		{
			ContactList.Entry contact = (ContactList.Entry) value;
			if (isSelected) {
				setBackground(list.getSelectionBackground());
				setForeground(list.getSelectionForeground());
			} else {
				setBackground(list.getBackground());
				setForeground(list.getForeground());
			}

			// A blocked contact shows the blocked icon whatever its presence; a contact without
			// presence gets the remote icon; otherwise presence indexes the images array.
			if (contact.blocked) {
				setIcon(contactBlockedImage);
			} else if (contact.hasPresence == false) {
				setIcon(noPresenceContact);
			} else {
				setIcon(images[contact.presence]);
			}

			String txt = contact.username;
			// A non-empty external alias is appended after " : ", for example "alice : ops-desk".
			if (contact.externalAlias != null && contact.externalAlias.length() > 0) {
				txt += (" : " + contact.externalAlias);
			}
			setText(txt);

			return this;
		}
	}

	class MessageViewComponentListener implements ComponentListener {

		@Override
		public void componentResized(ComponentEvent e) {
		}

		@Override
		public void componentMoved(ComponentEvent e) {
		}

		@Override
		public void componentShown(ComponentEvent e) {

		}

		/**
		 * Restores the send button when the message view closes, but only when messaging is
		 * supported and something is selected.
		 */
		@Override
		public void componentHidden(ComponentEvent e) {
			if (ContactListView.this.app.featureSupportedMessaging) {
				btnSendMsg.setVisible(ContactListView.this.isCallSelected());
			}
		}
	}

	final class ContactListMouseListener implements MouseListener {

		@Override
		public final void mouseClicked(MouseEvent e) {

		}

		/**
		 * Checked on both press and release because Swing reports the popup trigger on different
		 * events depending on the platform.
		 */
		@Override
		public final void mousePressed(MouseEvent e) {
			maybeShowPopup(e);
		}

		@Override
		public final void mouseReleased(MouseEvent e) {
			maybeShowPopup(e);
		}

		@Override
		public final void mouseEntered(MouseEvent e) {

		}

		@Override
		public final void mouseExited(MouseEvent e) {

		}
	}

	/**
	 * Builds a context menu for the right-clicked item and remembers it in popup. In tree mode the
	 * target is the selection's lead path, not the node under the pointer. In list mode the row
	 * under the pointer is selected first if needed.
	 */
	private void maybeShowPopup(final MouseEvent e) {
		if (e.isPopupTrigger()) {
			if (tree != null && !tree.getSelectionModel().isSelectionEmpty()) {
				final TreePath tp = tree.getSelectionModel().getSelectionPath();
				Object o = tp.getLastPathComponent();
				if (o instanceof ContactList.Entry) {
					// The contact is looked up again by id so the menu reflects the current
					// entry's flags.
					final ContactList.Entry e2 = getEntryByUid(((ContactList.Entry) o).id);
					if (e2 == null) {
						return;
					}
					Debug.debug1(32, "Show popup for contact: ", e2.username);

					this.popup = new JPopupMenu(app.rb.getString("groupActions"));
					// Alert call is offered only when exactly one tree node is selected.
					if (e2.rxAlertCalls && tree.getSelectionModel().getSelectionCount() == 1) {
						JMenuItem mi = popup.add(app.rb.getString("startAlertCall"));
						mi.setActionCommand("startAlertCall");
						mi.addActionListener(contactListActionListener);
					}
					if (app.getFeatureMessaging() && e2.rxMessages) {
						JMenuItem mi2 = popup.add(app.rb.getString("sendMessage"));
						mi2.setActionCommand("sendMessage");
						mi2.addActionListener(contactListActionListener);
					}
					if (app.isMapEnabled() && e2.hasLocation) {
						JMenuItem mi3 = popup.add(app.rb.getString("showOnMap"));
						mi3.setActionCommand("showOnMap");
						mi3.addActionListener(contactListActionListener);
					}
					if (app.config.featureKeys[FeatureKey.FK_ALLOW_DND]) {
						if (e2.blocked) {
							JMenuItem mi2 = popup.add(app.rb.getString("unblockCalls"));
							mi2.setActionCommand("unblockCalls");
							mi2.addActionListener(contactListActionListener);
						} else {
							JMenuItem mi2 = popup.add(app.rb.getString("blockCalls"));
							mi2.setActionCommand("blockCalls");
							mi2.addActionListener(contactListActionListener);
						}
					}
				} else if (o instanceof DepartmentList.Department) {
					final DepartmentList.Department d2 = (DepartmentList.Department) o;
					// Block state of the whole subtree decides the block items: NONE offers only
					// block, ALL offers only unblock, and SOME offers both.
					final TreeBlockState tbs2 = getBlockStateForTreeUnderDept(d2);

					Debug.debug1(32, "Show popup for ", d2.name);

					this.popup = new JPopupMenu(app.rb.getString("gogActions"));
					JMenuItem mi = popup.add(app.rb.getString("expandContacts"));
					mi.setActionCommand("expandContacts");
					mi.addActionListener(contactListActionListener);
					JMenuItem mi3 = popup.add(app.rb.getString("collapseContacts"));
					mi3.setActionCommand("collapseContacts");
					mi3.addActionListener(contactListActionListener);

					this.popup.addSeparator();

					// Only contacts placed directly in this department are counted against the
					// limit, not those in sub-departments.
					if (app.getFeatureMessaging() && getEntriesUnderDepartment(d2.dId).size() <= MAX_CONTACTS_SELECTED) {
						JMenuItem mi2 = popup.add(app.rb.getString("sendMessage"));
						mi2.setActionCommand("sendMessage");
						mi2.addActionListener(contactListActionListener);
					}
					if (app.isMapEnabled()) {
						JMenuItem mi4 = popup.add(this.btnShowOnMapStr);
						mi4.setActionCommand("showOnMap");
						mi4.addActionListener(contactListActionListener);
					}
					if (app.config.featureKeys[FeatureKey.FK_ALLOW_DND]) {
						// Department blocking needs both the DND feature key and the
						// FK_ALLOW_LM_CONTACTS key.
						if (app.config.featureKeys[FeatureKey.FK_ALLOW_LM_CONTACTS]) {
							if (tbs2 != TreeBlockState.NONE) {
								JMenuItem mi2 = popup.add(app.rb.getString("unblockCalls"));
								mi2.setActionCommand("unblockCallsDept");
								mi2.addActionListener(contactListActionListener);
							}
							if (tbs2 != TreeBlockState.ALL) {
								JMenuItem mi2 = popup.add(app.rb.getString("blockCalls"));
								mi2.setActionCommand("blockCallsDept");
								mi2.addActionListener(contactListActionListener);
							}
						}
					}

				} else {
					return;
				}

				// The action handlers read these properties back, so they must be set before the
				// menu can fire.
				popup.putClientProperty("treepath", tp);
				popup.putClientProperty("object", o);

				popup.show(e.getComponent(), e.getX(), e.getY());
			} else if (list != null) {
				// The list popup targets the row under the pointer, which is selected first if it
				// is not already.
				int index = list.locationToIndex(e.getPoint());
				// locationToIndex returns -1 for an empty list; the pointer may also be below the
				// last row.
				if (index < 0) {
					return;
				}
				if (!list.isSelectedIndex(index)) {
					list.setSelectedIndex(index);
				}
				ContactList.Entry contact = this.orderedContactList.get(index);
				Debug.debug1(32, "Show popup for ", contact.username);

				this.popup = new JPopupMenu("Contact Actions");

				if (contact.rxAlertCalls) {
					JMenuItem mi = popup.add(app.rb.getString("startAlertCall"));
					mi.setActionCommand("startAlertCall");
					mi.addActionListener(contactListActionListener);
				}
				if (app.getFeatureMessaging() && contact.rxMessages) {
					JMenuItem mi2 = popup.add(app.rb.getString("sendMessage"));
					mi2.setActionCommand("sendMessage");
					mi2.addActionListener(contactListActionListener);
				}
				if (app.isMapEnabled() && contact.hasLocation) {
					JMenuItem mi3 = popup.add(app.rb.getString("showOnMap"));
					mi3.setActionCommand("showOnMap");
					mi3.addActionListener(contactListActionListener);
				}
				if (app.config.featureKeys[FeatureKey.FK_ALLOW_DND]) {
					if (contact.blocked) {
						JMenuItem mi2 = popup.add(app.rb.getString("unblockCalls"));
						mi2.setActionCommand("unblockCalls");
						mi2.addActionListener(contactListActionListener);
					} else {
						JMenuItem mi2 = popup.add(app.rb.getString("blockCalls"));
						mi2.setActionCommand("blockCalls");
						mi2.addActionListener(contactListActionListener);
					}
				}
				popup.putClientProperty("object", contact);

				popup.show(e.getComponent(), e.getX(), e.getY());
			}

		}
	}

	/**
	 * Tree mode needs more than one department; a list with a single department is still shown
	 * flat.
	 */
	private boolean isGogEnabled() {
		if (this.orderedDepartmentList != null) {
			if (this.orderedDepartmentList.size() > 1) {
				return true;
			} else {
				return false;
			}
		} else {
			return false;
		}
	}

	/**
	 * Contacts whose dId equals the given department, in the sorted order of orderedContactList;
	 * sub-departments are not searched.
	 */
	private ArrayList<ContactList.Entry> getEntriesUnderDepartment(int dId) {
		final ArrayList<ContactList.Entry> entries = new ArrayList<ContactList.Entry>();
		for (ContactList.Entry e : this.orderedContactList) {
			if (e.dId == dId) {
				entries.add(e);
			}
		}
		return entries;
	}

	/**
	 * Direct children of a department, in sorted department order; parent id 0 yields the
	 * top-level departments. Requires orderedDepartmentList to be non-null.
	 */
	private ArrayList<DepartmentList.Department> getDepartmentsOf(int iPid) {
		final ArrayList<DepartmentList.Department> dList = new ArrayList<DepartmentList.Department>();
		for (DepartmentList.Department d : this.orderedDepartmentList) {
			if (d.parentId == iPid) {
				dList.add(d);
			}
		}
		return dList;
	}

	/**
	 * Linear search for the row of a user id; ids of zero or below, and unknown ids, give -1.
	 */
	private int userIdToListIndex(int userId) {
		if (userId > 0) {
			for (int i = 0; i < this.orderedContactList.size(); i++) {
				final ContactList.Entry e = this.orderedContactList.elementAt(i);
				if (e.id == userId) {
					return i;
				}
			}
		}

		return -1;
	}

	/**
	 * Tree index of a contact among its department's children, where sub-departments come first.
	 * With 2 sub-departments, the contact at position 1 among direct contacts gets index 3.
	 */
	private int userIdToTreeListIndex(int userId, int dId) {
		if (userId > 0) {
			// return the index among the department's children; sub-departments come first
			final ArrayList<ContactList.Entry> ce = getEntriesUnderDepartment(dId);
			if (ce != null) {
				for (int i = 0; ce != null && i < ce.size(); i++) {
					if (ce.get(i).id == userId) {
						return i + getDepartmentsOf(dId).size();
					}
				}
			}
		}

		return -1;
	}

	/**
	 * Builds the path from the root down to a department by following parentId upward until it
	 * reaches 0, inserting each ancestor at the front. Department 7 under 3, whose parent is 0,
	 * gives [root, 3, 7]. Any missing ancestor gives null.
	 */
	private TreePath userIdToTreeParent(int dId) {
		final ArrayList<DepartmentList.Department> dp = new ArrayList<DepartmentList.Department>(2);
		DepartmentList.Department d = getDepartment(dId);
		if (d == null) {
			return null;
		}
		dp.add(0, d);
		while (d != null && d.parentId != 0) {
			d = getDepartment(d.parentId);
			if (d == null) {
				return null;
			}
			dp.add(0, d);
		}
		TreePath tp = new TreePath(this.contactListTreeModel.getRoot());
		final Iterator<DepartmentList.Department> it = dp.iterator();
		while (it.hasNext()) {
			final DepartmentList.Department o = it.next();
			tp = tp.pathByAddingChild(o);
		}
		return tp;
	}

	/**
	 * Appends contacts depth-first: this department's own contacts, then each sub-department's in
	 * sorted order.
	 */
	private void getContactsUnderDepartment(ArrayList<ContactList.Entry> ce, DepartmentList.Department iDept) {
		Debug.debug1(8, "CLV: getContactsUnderDepartment ", iDept.name);
		ce.addAll(getEntriesUnderDepartment(iDept.dId));

		final ArrayList<DepartmentList.Department> d = getDepartmentsOf(iDept.dId);
		if (d != null) {
			final Iterator<DepartmentList.Department> it = d.iterator();
			while (it.hasNext()) {
				getContactsUnderDepartment(ce, it.next());
			}
		}
	}

	/**
	 * Classifies the subtree's contacts: none blocked gives NONE, some blocked gives SOME, every
	 * one blocked gives ALL. A department with no contacts anywhere below it also gives ALL,
	 * because the all flag is never cleared.
	 */
	private TreeBlockState getBlockStateForTreeUnderDept(DepartmentList.Department iDept) {
		TreeBlockState status;
		final ArrayList<ContactList.Entry> ce = new ArrayList<ContactList.Entry>();
		getContactsUnderDepartment(ce, iDept);
		boolean all = true;
		status = TreeBlockState.NONE;
		Iterator<ContactList.Entry> it = ce.iterator();
		while (it.hasNext()) {
			ContactList.Entry e = it.next();
			if (e.blocked) {
				status = TreeBlockState.SOME;
			} else {
				all = false;
			}
		}
		if (all) {
			return TreeBlockState.ALL;
		}
		return status;
	}

	/**
	 * Linear search by user id in the current list; null when absent.
	 */
	private ContactList.Entry getEntryByUid(int uid) {
		Iterator<ContactList.Entry> it = this.orderedContactList.iterator();
		while (it.hasNext()) {
			ContactList.Entry e = it.next();
			if (e.id == uid) {
				return e;
			}
		}
		return null;
	}

	/**
	 * Linear search by id; requires orderedDepartmentList to be non-null.
	 */
	private DepartmentList.Department getDepartment(int dId) {
		Debug.debug1(8, "CLV: getDepartment=", dId);
		final Iterator<DepartmentList.Department> it = this.orderedDepartmentList.iterator();
		while (it.hasNext()) {
			final DepartmentList.Department d = it.next();
			if (d.dId == dId) {
				return d;
			}
		}
		return null;
	}

	/**
	 * Tree view computed on demand from the two shared lists. The root is the department
	 * ArrayList, its children are the departments with parent 0, and each department lists its
	 * sub-departments followed by its own contacts. Nothing is cached, so each query reflects the
	 * current fields.
	 */
	private final class ContactListTreeModel implements TreeModel {
		private java.util.List<TreeModelListener> listeners = new LinkedList<TreeModelListener>();

		@Override
		public final Object getRoot() {
			Debug.debug0(8, "CLTM: getRoot");
			return ContactListView.this.orderedDepartmentList;
		}

		@Override
		public final Object getChild(Object parent, int index) {
			Debug.debug3(8, "CLTM: getChild parent=", parent.getClass().toString(), ", index=", index);

			// Node kinds are told apart by runtime class: the ArrayList root, a Vector treated as
			// a flat contact list, or a department.
			if (parent instanceof ArrayList) {
				final ArrayList<DepartmentList.Department> d = getDepartmentsOf(0); // "fake" root
				if (index < d.size()) {
					Debug.debug3(32, "CLTM: root dept at index=", index, ", dept=", d.get(index).name);
					return d.get(index);
				}
			} else if (parent instanceof Vector) {
				final Vector v = (Vector) parent;
				if (index < v.size()) {
					final ContactList.Entry entry = (ContactList.Entry) v.get(index);
					Debug.debug1(8, "CLTM: got contact=", entry.username);
					return entry;
				} else {
					Debug.debug3(1, "CLTM: Asked for index=", index, " but count=", v.size());
				}
			} else if (parent instanceof DepartmentList.Department) {
				final DepartmentList.Department dept = (DepartmentList.Department) parent;
				final ArrayList<DepartmentList.Department> d = getDepartmentsOf(dept.dId);
				final ArrayList<ContactList.Entry> ce = getEntriesUnderDepartment(dept.dId);
				Debug.debug3(32, "CLTM: asking about entry ", dept.name, ", id=", dept.dId);
				if (d != null && index < d.size()) {
					Debug.debug3(32, "CLTM: child dept at index=", index, ", dept=", d.get(index).name);
					return d.get(index);
				} else {
					// Indices past the sub-departments address contacts. With 2 sub-departments
					// and 3 contacts, index 3 becomes 1, the second contact.
					index -= (d != null ? d.size() : 0);
					if (ce != null && index < ce.size()) {
						Debug.debug3(32, "CLTM: child contact at index=", index, ", dept=",
							ce.get(index).username);
						return ce.get(index);
					}
				}
			}
			Debug.debug0(1, "CLTM: error in get child");
			return null;
		}

		@Override
		public final int getChildCount(Object parent) {
			Debug.debug1(8, "CLTM: getChildCount parent=", parent.getClass().toString());
			// Child counts use the same layout as getChild, so a department with 2 sub-departments
			// and 3 contacts reports 5.
			if (parent instanceof ArrayList) {
				final ArrayList<DepartmentList.Department> d = getDepartmentsOf(0);
				Debug.debug1(8, "CLTM: got root department count=", d.size());
				return d.size();
			} else if (parent instanceof Vector) {
				final Vector v = (Vector) parent;
				final int count = v.size();
				Debug.debug1(8, "CLTM: got contact count=", count);
				return count;
			} else if (parent instanceof DepartmentList.Department) {
				final DepartmentList.Department dept = (DepartmentList.Department) parent;
				final ArrayList<DepartmentList.Department> d = getDepartmentsOf(dept.dId);
				final ArrayList<ContactList.Entry> ce = getEntriesUnderDepartment(dept.dId);
				int count = 0;
				if (d != null) {
					Debug.debug3(8, "CLTM: got (", dept.name, ") dept count=", d.size());
					count += d.size();
				}
				if (ce != null) {
					Debug.debug3(8, "CLTM: got (", dept.name, ") contact count=", ce.size());
					count += ce.size();
				}
				return count;
			}
			Debug.debug1(2, "CLTM: could not find object type: ", parent.getClass().getName());
			return 0;
		}

		@Override
		public final boolean isLeaf(Object node) {
			// Only contacts are leaves, so a department with no children still shows as an
			// expandable node.
			return node instanceof ContactList.Entry;
		}

		@Override
		public final int getIndexOfChild(Object parent, Object child) {
			if (parent != null && child != null) {
				Debug.debug3(32, "CLTM: getIndexOf ", child.getClass().getName(), " in ",
					parent.getClass().getName());

				// Root children are matched by department id, not by identity, so objects from an
				// earlier list still resolve.
				if (parent instanceof ArrayList) {
					// child is department
					final DepartmentList.Department d = (DepartmentList.Department) child;
					final ArrayList<DepartmentList.Department> rootDepts = getDepartmentsOf(0);
					for (int i = 0; i < rootDepts.size(); i++) {
						DepartmentList.Department dd = rootDepts.get(i);
						if (dd.dId == d.dId) {
							return i;
						}
					}
					return -1;
				} else if (parent instanceof Vector) {
					// child is contact entry
					final ContactList.Entry e = (ContactList.Entry) child;
					// Under a Vector parent the index is the contact's row in orderedContactList.
					return userIdToListIndex(e.id);
				} else if (parent instanceof DepartmentList.Department) {
					final DepartmentList.Department p = (DepartmentList.Department) parent;
					final ArrayList<DepartmentList.Department> d = getDepartmentsOf(p.dId);
					final int dSize = (d != null ? d.size() : 0);
					if (child instanceof DepartmentList.Department) {
						final DepartmentList.Department c = (DepartmentList.Department) child;
						for (int i = 0; i < dSize; i++) {
							DepartmentList.Department dd = d.get(i);
							if (dd.dId == c.dId) {
								return i;
							}
						}
					} else if (child instanceof ContactList.Entry) {
						final ContactList.Entry c = (ContactList.Entry) child;
						final ArrayList<ContactList.Entry> ce = getEntriesUnderDepartment(p.dId);
						if (ce != null) {
							for (int i = 0; i < ce.size(); i++) {
								ContactList.Entry e = ce.get(i);
								if (e.id == c.id) {
									// Contact positions are offset by the number of
									// sub-departments, matching getChild.
									return dSize + i;
								}
							}
						}
					}
				}
			} else {
				Debug.debug0(1, "CLTM: null in getIndexOfChild");
			}
			return -1;
		}

		@Override
		public final void valueForPathChanged(TreePath path, Object newValue) {
			Debug.debug0(8, "CLTM: valueForPathChanged");
		}

		@Override
		public final void addTreeModelListener(TreeModelListener l) {
			listeners.add(l);
		}

		@Override
		public final void removeTreeModelListener(TreeModelListener l) {
			listeners.remove(l);
		}

	}

	/**
	 * Renders departments with a block-state icon and contacts like the list renderer, using one
	 * shared label. Any other node goes to the default tree renderer.
	 */
	private final class ContactListTreeRenderer implements TreeCellRenderer {
		private JLabel label = new JLabel();
		private DefaultTreeCellRenderer defaultRenderer = new DefaultTreeCellRenderer();
		private Color fg;
		private Color bg;

		/**
		 * Takes the list colours from the look and feel so tree rows match the flat list.
		 */
		protected final void setColors(boolean selected) {
			if (selected) {
				this.bg = UIManager.getColor("List.selectionBackground");
				this.fg = UIManager.getColor("List.selectionForeground");
			} else {
				this.bg = UIManager.getColor("List.background");
				this.fg = UIManager.getColor("List.foreground");
			}
		}

		public ContactListTreeRenderer() {
			super();
			this.label.setOpaque(true);
			this.label.setVerticalAlignment(SwingConstants.CENTER);
			this.label.setIconTextGap(5);
			this.label.setBorder(BorderFactory.createEmptyBorder(2, 2, 2, 2));
			this.label.setFont(new Font(Font.SANS_SERIF, Font.BOLD, label.getFont().getSize() + 2));

			final Dimension d = label.getPreferredSize();
			d.height += 2;
			// A fixed wide preferred width makes each row's background fill the tree's visible
			// width.
			d.width = DEFAULT_WIDTH;
			label.setPreferredSize(new Dimension(d));

			label.applyComponentOrientation(ComponentOrientation.getOrientation(app.locale));
		}

		@Override
		public final Component getTreeCellRendererComponent(final JTree tree, final Object value,
				final boolean selected,
				final boolean expanded, final boolean leaf, final int row, final boolean hasFocus) {
			if (value instanceof DepartmentList.Department) {
				final DepartmentList.Department d = (DepartmentList.Department) value;
				// Walks the department's whole subtree on every paint to pick the icon.
				final TreeBlockState s = getBlockStateForTreeUnderDept(d);
				setColors(selected);
				label.setForeground(this.fg);
				label.setBackground(this.bg);

				if (s == TreeBlockState.ALL) {
					label.setIcon(treeContactBlockedAll);
				} else if (s == TreeBlockState.SOME) {
					label.setIcon(treeContactBlockedSome);
				} else {
					label.setIcon(treeContactBlockedNone);
				}
				label.setText(d.name);

				final Dimension ds = label.getPreferredSize();
				// Row height follows the chosen icon plus 2 pixels.
				ds.height = label.getIcon().getIconHeight() + 2;
				ds.width = DEFAULT_WIDTH;
				label.setPreferredSize(new Dimension(ds));

				resetHorizontalScrollBar();

				return label;
			} else if (value instanceof ContactList.Entry) {
				final ContactList.Entry e = (ContactList.Entry) value;
				setColors(selected);
				label.setForeground(this.fg);
				label.setBackground(this.bg);
				if (e.blocked) {
					label.setIcon(contactBlockedImage);
				} else if (!e.hasPresence) {
					label.setIcon(noPresenceContact);
				} else {
					label.setIcon(images[e.presence]);
				}
				if (e.externalAlias != null && e.externalAlias.length() > 0) {
					label.setText(e.username + " : " + e.externalAlias);
				} else {
					label.setText(e.username);
				}

				resetHorizontalScrollBar();

				return label;
			} else {
				resetHorizontalScrollBar();
				return defaultRenderer.getTreeCellRendererComponent(tree, value, selected, expanded, leaf, row,
					hasFocus);
			}
		}
	}

	private final class ContactListTreeSelectionListener implements TreeSelectionListener {

		@Override
		public final void valueChanged(final TreeSelectionEvent e) {
			updateSelectionMode();
			callSelectionListener.callSelectionChanged();

			// Counts selected rows, departments included, against the contact limit, whereas the
			// list listener counts contacts.
			int[] selectedIx = tree.getSelectionRows();
			if ((selectedIx != null) && (selectedIx.length > MAX_CONTACTS_SELECTED)) {
				app.errorConditions.setTooManyContacts(true);
			} else {
				app.errorConditions.setTooManyContacts(false);
			}

			CallSelection cs;
			// The same rule as the list listener written in positive form: the button is shown
			// when messaging is on and the selection is not a single contact lacking message
			// support.
			if (app.getFeatureMessaging() && (selectedIx == null || selectedIx.length > 1
					|| (cs = getCallSelection(false)) == null || cs.contacts == null || cs.contacts[0] == null
					|| cs.contacts[0].rxMessages)) {
				Debug.debug0(8, "CLTSL: this contact support messaging");
				if (!msgView.getViewType().hasType(2)) {
					btnSendMsg.setVisible(ContactListView.this.isCallSelected());
				}
			} else {
				Debug.debug0(8, "CLTSL: this contact doesnt support messaging");
				btnSendMsg.setVisible(false);
			}
			if (app.isMapEnabled() && (selectedIx == null || selectedIx.length > 1
					|| (cs = getCallSelection(false)) == null || cs.contacts == null || cs.contacts[0] == null
					|| cs.contacts[0].hasLocation)) {
				btnShowOnMap.setVisible(ContactListView.this.isCallSelected());
			} else {
				btnShowOnMap.setVisible(false);
			}

		}
	}

	/**
	 * In right-to-left layouts each render resets the horizontal scroll position to 0.
	 */
	private void resetHorizontalScrollBar() {
		if (UiHelper.isRtl()) {
			this.listScroller.getHorizontalScrollBar().setValue(0);
		}
	}

	/**
	 * Collapses the deepest sub-departments first and this department last, so a later expand does
	 * not reopen previously expanded children.
	 */
	private void collapseTree(TreePath tp, DepartmentList.Department d) {
		Debug.debug5(8, "CLV: expandTree for dept ", d.name, ", pathCount=", tp.getPathCount(),
			", path=", tp.toString());

		ArrayList<DepartmentList.Department> ds = getDepartmentsOf(d.dId);
		if (ds != null) {
			Iterator<DepartmentList.Department> it = ds.iterator();
			while (it.hasNext()) {
				DepartmentList.Department dd = it.next();
				collapseTree(tp.pathByAddingChild(dd), dd);
			}
		}
		tree.collapsePath(tp);
	}

	/**
	 * Expands this department first and then each sub-department recursively, so every level
	 * becomes visible.
	 */
	private void expandTree(TreePath tp, DepartmentList.Department d) {
		Debug.debug5(8, "CLV: expandTree for dept ", d.name, ", pathCount=", tp.getPathCount(),
			", path=", tp.toString());
		tree.expandPath(tp);
		ArrayList<DepartmentList.Department> ds = getDepartmentsOf(d.dId);
		if (ds != null) {
			Iterator<DepartmentList.Department> it = ds.iterator();
			while (it.hasNext()) {
				DepartmentList.Department dd = it.next();
				expandTree(tp.pathByAddingChild(dd), dd);
			}
		}
	}

	/**
	 * Combines the department path with the contact's tree index and takes the child node from the
	 * model; null when either part cannot be found.
	 */
	private TreePath getTreePathToContact(int contactId, int dId) {
		TreePath path = userIdToTreeParent(dId);
		int index = userIdToTreeListIndex(contactId, dId);
		if (path != null && index >= 0) {
			Debug.debug3(32, "CLV: got index=", index, " in path ", path);
			path = path.pathByAddingChild(this.contactListTreeModel.getChild(path.getLastPathComponent(), index));
		} else {
			Debug.debug1(2, "CLV: could not get tree path for id=", contactId);
			path = null;
		}
		return path;
	}

	/**
	 * Only visible rows are scanned, so nodes inside collapsed parents are not recorded.
	 */
	private void storeExpandedNodes() {
		expansions = new Vector<TreePath>(0);
		int rowCount = tree.getRowCount();
		for (int i = 0; i < rowCount; ++i) {
			if (tree.isExpanded(i)) {
				Debug.debug0(32, "CLV: storeExpandedNodes: expanded: " + tree.getPathForRow(i));
				expansions.addElement(tree.getPathForRow(i));
			}
		}
	}

	/**
	 * Each stored path is rebuilt from the current root with current objects, matched by id. Nodes
	 * that no longer exist are skipped, which shortens the path, and a failure on one path does
	 * not stop the others.
	 */
	private void restoreExpandedNodes() {
		for (TreePath p : expansions) {
			try {
				TreePath tp = new TreePath(this.contactListTreeModel.getRoot());
				Object[] nodes = p.getPath();

				Debug.debug0(32, "CLV: restoreExpandedNodes");
				for (int i = 0; i < nodes.length; i++) {
					String indent = "";
					for (int j = 0; j < i; j++) {
						indent += "\t";
					}
					Debug.debug3(8, indent, i, "=", nodes[i].getClass().getName());
					if ((nodes[i] instanceof DepartmentList.Department) && this.orderedDepartmentList != null) {
						DepartmentList.Department d = getDepartment(((DepartmentList.Department) nodes[i]).dId);
						if (d != null) {
							tp = tp.pathByAddingChild(d);
						}
					} else if (nodes[i] instanceof ContactList.Entry) {
						ContactList.Entry c = getEntryByUid(((ContactList.Entry) nodes[i]).id);
						if (c != null) {
							tp = tp.pathByAddingChild(c);
						}
					}
				}
				Debug.debug1(32, "CLV: restoreExpandedNodes: re-expand: ", tp);
				tree.expandPath(tp);
			} catch (Exception e) {
				e.printStackTrace();
				Debug.debug1(32, "CLV: restoreExpandedNodes: fail re-expand: ", p);
			}
		}
	}

	public void disableMessaging() {
		btnSendMsg.setVisible(false);
	}
	
	public void enableMessaging() {
		btnSendMsg.setVisible(true);
	}
}
