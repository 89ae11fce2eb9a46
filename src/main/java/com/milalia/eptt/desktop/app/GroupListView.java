/*
 * Shows the user's callable groups in a Swing tree and lets the user select, message, map, block
 * or unblock them. The tree is a flat sorted list, or, when more than one department exists, the
 * groups are nested under a department hierarchy. updateList copies and sorts the incoming groups
 * and departments into orderedGroupList and orderedDepartmentList, which GroupListTreeModel reads
 * on every query. It then tells the JTree the structure changed and restores the earlier
 * expansions and selection. Expanding or collapsing a group node adds it to or removes it from
 * app.presenceRequester, and the renderer draws departments, groups and members from the same
 * sorted state.
 */
package com.milalia.eptt.desktop.app;

import com.milalia.eptt.core.common.DepartmentList;
import com.milalia.eptt.core.common.DepartmentList.Department;
import com.milalia.eptt.core.common.DndState;
import com.milalia.eptt.core.common.FeatureKey;
import com.milalia.eptt.core.common.GroupList;
import com.milalia.eptt.core.common.GroupList.Entry;
import com.milalia.eptt.core.common.GroupList.GroupListIterator;
import com.milalia.eptt.core.common.GroupMemberList;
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
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.ListIterator;
import java.util.Vector;

import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JTree;
import javax.swing.SwingConstants;
import javax.swing.UIManager;
import javax.swing.event.TreeExpansionEvent;
import javax.swing.event.TreeExpansionListener;
import javax.swing.event.TreeModelEvent;
import javax.swing.event.TreeModelListener;
import javax.swing.event.TreeSelectionEvent;
import javax.swing.event.TreeSelectionListener;
import javax.swing.tree.DefaultTreeCellRenderer;
import javax.swing.tree.DefaultTreeSelectionModel;
import javax.swing.tree.TreeCellRenderer;
import javax.swing.tree.TreeModel;
import javax.swing.tree.TreePath;

/**
 * Acts as the CallSelector for this view, so the tree selection is what getCallSelection reports;
 * it also handles its own buttons, its popup items and selection changes.
 */
class GroupListView extends JPanel implements CallSelector, ActionListener, TreeSelectionListener {
	private static final long serialVersionUID = -1575272690202704741L;
	private static final int DEFAULT_WIDTH = 1200; // a really big number that will max out the group label at its largest sane size (just under endless)

	/** icons **/
	private ImageIcon images[] = null;
	/**
	 * Four slots used when a group's networkType is nonzero, in the same layout as images: the
	 * index gets 1 added when presence is 2 and 2 added when blocked.
	 */
	private ImageIcon remoteImages[] = null;
	/**
	 * Indexed directly by a member's presence value, so that value has to stay within 0 to 8.
	 */
	private ImageIcon mimages[] = null;
	private ImageIcon callerOnlyImage = null;
	private ImageIcon noPresenceImage = null;
	private ImageIcon treeGroupBlockedNone = null;
	private ImageIcon treeGroupBlockedSome = null;
	private ImageIcon treeGroupBlockedAll = null;

	/** sorted lists backing the tree **/
	private Vector<GroupList.Entry> orderedGroupList = new Vector<GroupList.Entry>();
	/**
	 * Null when the last GroupList had no departments, otherwise sorted. The tree model tells its
	 * two roots apart by type: this ArrayList in department mode, the Vector orderedGroupList in
	 * flat mode.
	 */
	private ArrayList<Department> orderedDepartmentList = null;

	private CallSelectionListener callSelectionListener = null;
	private JScrollPane listScroller = null;
	private GroupListTreeModel groupListTreeModel = null;
	private DesktopEpttApp app = null;
	private JTree tree = null;

	private JPanel buttonPanel = null;
	private JButton btnSendMsg = null;
	private String btnSendMsgStr;
	private JButton btnShowOnMap = null;
	private String btnShowOnMapStr;
	private MessageView msgView = null;
	/**
	 * The last popup built, kept after it closes; actionPerformed reads the node and path stored
	 * on it as client properties.
	 */
	private JPopupMenu popup;

	/**
	 * Paths that were expanded before a model refresh; storeExpandedNodes fills it and
	 * restoreExpandedNodes replays it.
	 */
	private Vector<TreePath> expansions;

	/**
	 * Builds the tree, the message view and a hidden button row; app.rb and app.locale are read
	 * here, so they must already be set.
	 */
	GroupListView(DesktopEpttApp app) {
		setLayout(new BoxLayout(this, BoxLayout.Y_AXIS));
		this.app = app;
		btnSendMsgStr = this.app.rb.getString("composeMessage");
		btnShowOnMapStr = this.app.rb.getString("showOnMap");

		// Icons for local groups, indexed as described on remoteImages.
		images = new ImageIcon[4];
		images[0] = ResourceManager.createImageIcon(ResourceManager.ICON_GROUP_UNAVAILABLE);
		images[1] = ResourceManager.createImageIcon(ResourceManager.ICON_GROUP_AVAILABLE);
		images[2] = ResourceManager.createImageIcon(ResourceManager.ICON_GROUP_BLOCKED);
		images[3] = ResourceManager.createImageIcon(ResourceManager.ICON_GROUP_BLOCKED_IN_CALL);

		remoteImages = new ImageIcon[4];
		remoteImages[0] = ResourceManager.createImageIcon(ResourceManager.ICON_REMOTE_GROUP_UNAVAILABLE);
		remoteImages[1] = ResourceManager.createImageIcon(ResourceManager.ICON_REMOTE_GROUP_AVAILABLE);
		remoteImages[2] = ResourceManager.createImageIcon(ResourceManager.ICON_REMOTE_GROUP_BLOCKED);
		remoteImages[3] = ResourceManager.createImageIcon(ResourceManager.ICON_REMOTE_GROUP_BLOCKED_IN_CALL);

		mimages = new ImageIcon[9];
		mimages[0] = ResourceManager.createImageIcon(ResourceManager.ICON_GROUP_CONTACT_UNAVAILABLE);
		mimages[1] = ResourceManager.createImageIcon(ResourceManager.ICON_GROUP_CONTACT_AVAILABLE);
		mimages[2] = ResourceManager.createImageIcon(ResourceManager.ICON_GROUP_CONTACT_IN_CALL);
		mimages[3] = ResourceManager.createImageIcon(ResourceManager.ICON_GROUP_CONTACT_DND);
		mimages[4] = ResourceManager.createImageIcon(ResourceManager.ICON_GROUP_CONTACT_NOT_RESPONDING);
		mimages[5] = ResourceManager.createImageIcon(ResourceManager.ICON_GROUP_CONTACT_SILENT);
		mimages[6] = ResourceManager.createImageIcon(ResourceManager.ICON_GROUP_CONTACT_AVAILABLE);
		mimages[7] = ResourceManager.createImageIcon(ResourceManager.ICON_GROUP_CONTACT_IN_CALL);
		mimages[8] = ResourceManager.createImageIcon(ResourceManager.ICON_GROUP_CONTACT_SIGNED_OUT);

		this.callerOnlyImage = ResourceManager.createImageIcon(ResourceManager.ICON_GROUP_CALLER_ONLY);
		this.noPresenceImage = ResourceManager.createImageIcon(ResourceManager.ICON_GROUP_REMOTE_CONTACT);

		treeGroupBlockedNone = ResourceManager.createImageIcon(ResourceManager.ICON_TREE_GROUP_BLOCKED_NONE);
		treeGroupBlockedSome = ResourceManager.createImageIcon(ResourceManager.ICON_TREE_GROUP_BLOCKED_SOME);
		treeGroupBlockedAll = ResourceManager.createImageIcon(ResourceManager.ICON_TREE_GROUP_BLOCKED_ALL);

		JPanel listPanel = new JPanel();
		listPanel.setLayout(new BorderLayout());

		this.listScroller = new JScrollPane();
		this.listScroller.setPreferredSize(new Dimension(250, 500));
		this.listScroller.setHorizontalScrollBarPolicy(JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
		this.listScroller.setVerticalScrollBarPolicy(JScrollPane.VERTICAL_SCROLLBAR_ALWAYS);
		listPanel.add(this.listScroller, BorderLayout.CENTER);
		add(listPanel);

		tree = new JTree();
		this.listScroller.setViewportView(this.tree);
		DefaultTreeSelectionModel smodel = new DefaultTreeSelectionModel();

		// Single selection keeps getCallSelection and the popup menu working on one node.
		smodel.setSelectionMode(DefaultTreeSelectionModel.SINGLE_TREE_SELECTION);
		tree.setSelectionModel(smodel);
		this.tree.setCellRenderer(new GroupListTreeRenderer());
		// The root is the backing list itself, so it is hidden and its children become the top
		// rows.
		this.tree.setRootVisible(false);
		this.tree.setModel(this.groupListTreeModel = new GroupListTreeModel());
		// A row height of zero makes JTree ask the renderer for each row's height, so two-line
		// group rows can be taller than member rows.
		this.tree.setRowHeight(0);
		this.tree.addTreeSelectionListener(this);
		this.tree.addTreeExpansionListener(new GroupListExpansionListener());
		this.tree.addMouseListener(new TreeMouseListener());

		msgView = new MessageView(this.app, false); // text input region for composed messages
		msgView.addMessageEditViewComponentListener(new MessageViewComponentListener());
		add(msgView);

		buttonPanel = new JPanel();
		buttonPanel.setLayout(new BorderLayout());
		buttonPanel.applyComponentOrientation(ComponentOrientation.getOrientation(this.app.locale));

		JPanel subP0 = new JPanel();
		subP0.setLayout(new BoxLayout(subP0, BoxLayout.LINE_AXIS));
		subP0.applyComponentOrientation(ComponentOrientation.getOrientation(this.app.locale));

		btnSendMsg = new JButton(btnSendMsgStr);
		btnSendMsg.setActionCommand("sendMessage");
		btnSendMsg.setMnemonic(KeyEvent.VK_C);
		btnSendMsg.addActionListener(this);
		// Both buttons start hidden; valueChanged shows them once something is selected and the
		// matching feature is on.
		btnSendMsg.setVisible(false);
		subP0.add(btnSendMsg);

		btnShowOnMap = new JButton(btnShowOnMapStr);
		btnShowOnMap.setActionCommand("showOnMap");
		btnShowOnMap.setMnemonic(KeyEvent.VK_S);
		btnShowOnMap.addActionListener(this);
		btnShowOnMap.setVisible(false);
		subP0.add(btnShowOnMap);

		// Capping the height at the buttons' preferred height stops the vertical BoxLayout from
		// giving spare space to the button row.
		buttonPanel.setMaximumSize(new Dimension(Integer.MAX_VALUE, subP0.getPreferredSize().height));
		buttonPanel.add(subP0, BorderLayout.LINE_START);
		add(buttonPanel);
	}

	@Override
	public void setCallSelectionListener(CallSelectionListener l) {
		callSelectionListener = l;
	}

	/**
	 * Turns the selected node into a CallSelection: a group node gives type GROUP and a member
	 * node gives GROUP_MEMBER. Any other node, such as a department, gives null, and so does an
	 * empty selection. With single selection the loop sees at most one path.
	 */
	@Override
	public CallSelection getCallSelection(boolean nullSelAllowed) {
		if (this.tree.getSelectionModel().isSelectionEmpty()) {
			return null;
		}

		CallSelection sel = new CallSelection();
		TreePath[] selPaths = this.tree.getSelectionModel().getSelectionPaths();

		for (TreePath p : selPaths) {
			Object obj = p.getLastPathComponent();

			Debug.debug1(32, "GLV: getCallSelection: ", obj.getClass().getName());
			if (obj instanceof GroupList.Entry) {
				GroupList.Entry entry = (GroupList.Entry)obj;
				sel.type = CallSelection.Type.GROUP;
				sel.group = entry;
			} else if (obj instanceof GroupMemberList.Entry) {
				GroupMemberList.Entry entry = (GroupMemberList.Entry)obj;
				sel.type = CallSelection.Type.GROUP_MEMBER;
				sel.member = entry;
			} else {
				Debug.debug1(2, "GLV: getCallSelection, unrecognized entry: ", obj.getClass().getName());
				return null;
			}
		}
		return sel;
	}

	/**
	 * True for any selected row, department rows included.
	 */
	@Override
	public boolean isCallSelected() {
		if (!this.tree.isSelectionEmpty()) {
			return true;
		}
		return false;
	}

	/**
	 * Runs on every selection change. The send button is enabled only for a group whose rxMessages
	 * is set, but it is made visible for any selection, so selecting a member shows it disabled.
	 * callSelectionListener is called without a null check and must be set before the first
	 * change.
	 */
	@Override
	public void valueChanged(TreeSelectionEvent e) {
		CallSelection sel = getCallSelection(false);
		boolean enabled = false;
		if ((sel != null) && (sel.group != null) && sel.group.rxMessages) {
			enabled = true;
		}
		callSelectionListener.callSelectionChanged();

		if (this.app.messagingAllowed) {
			btnSendMsg.setEnabled(enabled);
			if (!msgView.getViewType().hasType(2)) {
				btnSendMsg.setVisible(isCallSelected());
			}
		}

		// The map button follows the selection only when mapping is enabled.
		if (this.app.isMapEnabled())
			btnShowOnMap.setVisible(isCallSelected());
	}

	/**
	 * Builds the full path to a group node. It takes the parent path from groupIdToTreeParent,
	 * then adds the node getChild returns at the index from groupIdToTreeListIndex. The result is
	 * null when either lookup fails.
	 */
	private TreePath getTreePathToGroupMemberList(int groupId, int deptId) {
		TreePath refPath = groupIdToTreeParent(groupId, deptId);
		int idx = groupIdToTreeListIndex(groupId, deptId);

		if ((refPath != null) && (idx >= 0)) {
			TreePath p2 = null;
			Debug.debug3(32, "GLV: got index=", idx, " in path ", refPath);
			p2 = refPath.pathByAddingChild(groupListTreeModel.getChild(refPath.getLastPathComponent(), idx));
			return p2;
		} else {
			Debug.debug1(2, "GLV: could not get tree path for id=", groupId);
		}

		return null;
	}

	/**
	 * Department of the group that owns a member list, found through the sorted group list; 0 when
	 * the group is absent, for example a group dropped for lacking canInitiate.
	 */
	private int getDepartmentId(GroupMemberList gml) {
		Entry ge = getEntryByGid(gml.id);
		if (ge != null)
			return ge.dId;
		else
			return 0;
	}

	//TODO: optimize this and getEntry by creating a sparse array of group ID (key) to group entry (value)
	public void updateList(List list) {
		// Only a GroupList rebuilds the sorted backing lists; any other list type just refreshes
		// the tree from the lists already held.
		if (list instanceof GroupList) {
			GroupList gl = (GroupList)list;

			// Clears presence registrations; restoreExpandedNodes later adds back the groups that
			// are still expanded.
			app.presenceRequester.groupsReset();

			// copy list order over to another datastructure we can edit
			orderedGroupList.removeAllElements();
			if (gl != null) {
				// Departments are copied into an editable ArrayList and sorted. With none, the
				// field goes back to null, which isGogEnabled reads as flat mode.
				if (gl.departmentList != null && gl.departmentList.departments.length > 0) {
					orderedDepartmentList = new ArrayList<Department>(gl.departmentList.departments.length);
					for (int i = 0; i < gl.departmentList.departments.length; ++i) {
						orderedDepartmentList.add(gl.departmentList.departments[i]);
					}
					// alphabetize departments
					Collections.sort(orderedDepartmentList, CoreHelper.getDepartmentComparator());
				} else {
					orderedDepartmentList = null;
				}

				GroupListIterator it = gl.iterator();
				while (it.hasNext()) {
					GroupList.Entry g = it.next();
					// Groups the user cannot initiate calls on never enter the tree, so
					// getEntryByGid and the index lookups do not find them either.
					if (!g.canInitiate)
						continue;
					orderedGroupList.add(g);
				}
				// alphabetize
				Collections.sort(orderedGroupList, CoreHelper.getListEntryComparator());
			}
		}

		// The model's own listener list is walked directly; the JTree added itself to it when
		// setModel was called.
		ListIterator<TreeModelListener> tit = groupListTreeModel.listeners.listIterator();

		Object root = groupListTreeModel.getRoot();
		TreePath rootPath = new TreePath(root);

		// The selection is captured before the structure event, because JTree drops selected paths
		// under the changed path.
		TreePath[] selpaths = this.tree.getSelectionModel().getSelectionPaths();
        Debug.debug0(8, "GLV: updateGroupList storeExpandedNodes");
		// Expansion state has to be saved now, because the structure event on the root path
		// discards JTree's record of expanded descendants.
		storeExpandedNodes();

		while(tit.hasNext()) {
			TreeModelListener tml = tit.next();
			tml.treeStructureChanged(new TreeModelEvent(groupListTreeModel, rootPath));
		}

		// Replays the saved paths against the new objects, matched by id, and sends presence
		// requests for the groups that are open again.
		restoreExpandedNodes();

		// Single selection means at most one path was saved, so only the first is put back.
		if (selpaths != null && selpaths.length > 0) {
			try {
				this.tree.getSelectionModel().setSelectionPath(selpaths[0]);
			} catch (Exception e) {
				// in case we are restoring to a stale path
			}
		}
	}

	/**
	 * Records each visible row that is expanded; rows inside a collapsed parent are not visible,
	 * so their state is not kept.
	 */
	private void storeExpandedNodes() {
		expansions = new Vector<TreePath>(0);
		int rowCount = this.tree.getRowCount();
		for (int i=0; i<rowCount; i++) {
			if (this.tree.isExpanded(i)) {
				Debug.debug0(32, "GLV: storeExpandedNodes: expanded: " + this.tree.getPathForRow(i));
				expansions.addElement(this.tree.getPathForRow(i));
			}
		}
	}

	/**
	 * Linear search of orderedGroupList by group id. The entry returned is the current object,
	 * which is how old references held in saved paths are swapped for fresh ones.
	 */
	private Entry getEntryByGid(int id) {
		Entry g = null;

		Iterator<Entry> groupIt = orderedGroupList.iterator();
		while (groupIt.hasNext()) {
			g = groupIt.next();
			if (g.id == id)
				return g;
		}

		return null;
	}

	/**
	 * Takes the first group entry on the path, swaps it for the current entry with the same id and
	 * adds it to presenceRequester. It does not send requests; restoreExpandedNodes sends them
	 * once after its loop.
	 */
	private void refreshGroupPresence(TreePath tp) {
		// walk the tree path from the root object and stop
		// when we find an entry that matches a group.  register group for presence
		// updates.
		if (tp == null) {
			return;
		}

		Entry g = null;
		try {
			// The break fires on the pass after a group is found, so g holds the group entry
			// nearest the root.
			for (int i = 0; i < tp.getPathCount(); ++i) {
				if (g != null) {
					break;
				}
				Object o = tp.getPathComponent(i);
				if (o instanceof GroupList.Entry) {
					g = (GroupList.Entry)o;
				}
			}
		} catch (IllegalArgumentException e) {
			// ignore an index outside the path
		}

		if (g != null) {
			GroupList.Entry ge = getEntryByGid(g.id);
			if (ge != null) {
				Debug.debug3(32, "GLV: refreshGroupPresence: ", ge.name, ", ", tree.isExpanded(tp));
				app.presenceRequester.groupsAdd(ge);
			}
		}
	}

	/**
	 * Linear lookup of a department by id in the sorted list; null when absent.
	 * orderedDepartmentList must be non-null when this is called.
	 */
	private Department getDepartment(int did) {
		Debug.debug1(8, "GLV: getDepartment=", did);
		Department[] deptArr = orderedDepartmentList.toArray(new Department[orderedDepartmentList.size()]);
		for (Department d : deptArr) {
			if (d.dId == did)
				return d;
		}
		return null;
	}

	/**
	 * Rebuilds each saved path from a fresh root, translating stored departments and groups into
	 * the current objects by id. For example, a saved path of old root, department A, group 5
	 * becomes new root, current A, current group 5. Objects with no match, and other types such as
	 * the old root list, are skipped, which shortens the rebuilt path. Each path has its own try,
	 * so one failure does not stop the others.
	 */
	private void restoreExpandedNodes() {
		for (TreePath oTP : expansions) {
			try {
				TreePath tp = new TreePath(groupListTreeModel.getRoot());
				Object[] objArr = oTP.getPath();
				Debug.debug0(32, "GLV: restoreExpandedNodes");
				for (int i=0; i<objArr.length; i++) {
					// map the stored path objects to the current ones
					String indent = "";
					for(int x=0; x<i; ++x) {
						indent += "\t";
					}
					Debug.debug3(8, indent, i, "=", objArr[i].getClass().getName());
					if (objArr[i] instanceof Department && orderedDepartmentList != null) {
						Department dept = getDepartment(((Department) objArr[i]).dId);
						if (dept != null)
							tp = tp.pathByAddingChild(dept);
					} else if (objArr[i] instanceof Entry) {
						GroupList.Entry ge = getEntryByGid(((GroupList.Entry)objArr[i]).id);
						if (ge != null) {
							tp = tp.pathByAddingChild(ge);
						}
					}
				}
				Debug.debug1(32, "GLV: restoreExpandedNodes: re-expand: ", tp);
				this.tree.expandPath(tp);
				refreshGroupPresence(tp);
			} catch (Exception exp) {
				exp.printStackTrace();
				Debug.debug1(32, "GLV: restoreExpandedNodes: fail re-expand: ", oTP);
			}
		}
		// One batch of requests after all groups are re-added, instead of one per path.
		app.presenceRequester.sendGroupPresenceRequests();
	}

	/**
	 * Signals a change at the root so visible rows redraw with the new presence. Saving and
	 * replaying expansions around the event also adds the expanded groups back to
	 * presenceRequester and sends requests.
	 */
	public void updatePresence(int[] gids) {
		Debug.debug0(8, "GLV: updatePresence");
		ListIterator<TreeModelListener> tit = groupListTreeModel.listeners.listIterator();

		Object root = groupListTreeModel.getRoot();
		TreePath rootPath = new TreePath(root);

		storeExpandedNodes();

		while(tit.hasNext()) {
			TreeModelListener tml = tit.next();
			tml.treeNodesChanged(new TreeModelEvent(groupListTreeModel, rootPath));
		}

		restoreExpandedNodes();
	}

	/**
	 * Redraws one group's node after its member presence changes, by firing treeNodesChanged on
	 * the path to that group; nothing is fired when the group is not in the tree.
	 */
	public void updatePresence(GroupMemberList list, int[] seqNums) {
		Debug.debug1(32, "GLV: updatePresence ", list.name);
		ListIterator<TreeModelListener> tit = groupListTreeModel.listeners.listIterator();

		int deptId = getDepartmentId(list);
		TreePath tp = getTreePathToGroupMemberList(list.id, deptId);

		if (tp != null) {
			while(tit.hasNext()) {
				TreeModelListener tml = tit.next();
				tml.treeNodesChanged(new TreeModelEvent(groupListTreeModel, tp));
			}
		} else {
			Debug.debug1(2, "GLV: could not find path for list ", list.id);
		}
	}

	/**
	 * In flat mode every group's parent is the root. In department mode it climbs parentId links
	 * from the group's department up to a top department (parentId 0), inserting each at the
	 * front. For example, department 7 under 3, with 3 at top level, gives root, 3, 7. Any missing
	 * department makes the whole result null.
	 */
	private TreePath groupIdToTreeParent(int gid, int dId) {
		Object root = groupListTreeModel.getRoot();

		// for non-gog case, we are given the vector and asked to produce the path
		if (root instanceof Vector) {
			return new TreePath(root);
		}

		// for gog case, we have to choose the path
		ArrayList<Object> objList = new ArrayList<Object>(2);
		Department curr = getDepartment(dId);
		objList.add(0, curr);
		while (curr != null && curr.parentId != 0) {
			curr = getDepartment(curr.parentId);
			objList.add(0, curr);
		}

		TreePath tp = new TreePath(root);
		for (Object o : objList) {
			if (o == null) {
				return null;
			}
			tp = tp.pathByAddingChild(o);
		}
		return tp;
	}

	/**
	 * Corresponds to orderedGroupList.
	 */
	private int groupIdToListIndex(int gid) {
		// Ids of zero or below are not searched and give -1.
		if (gid > 0) {
			for (int i=0; i<orderedGroupList.size(); i++) {

				if (orderedGroupList.elementAt(i).id == gid)
					return i;

			}
		}

		return -1;
	}

	// index of the group among the children of its department, after the sub-departments
	private int groupIdToTreeListIndex(int gid, int dId) {
		if (gid > 0) {
			ArrayList<Department> orderedDeptsOf = getDepartmentsOf(dId);
			ArrayList<Entry> orderedEntriesOf;

			if ((orderedEntriesOf = getEntriesUnderDepartment(dId)) != null) {
				for (int i=0; i<orderedEntriesOf.size(); i++) {
					if (orderedEntriesOf.get(i).id == gid) {
						// Groups follow the sub-departments among a department's children, so
						// their count is added as an offset. With two sub-departments, the third
						// group (i = 2) sits at child index 4.
						return i + (orderedDeptsOf != null ? orderedDeptsOf.size() : 0);
					}
				}
			}
		}

		return -1;
	}

	/**
	 * Selects the group's row, which runs valueChanged, then starts a message for it; nothing
	 * happens when the path cannot be built.
	 */
	public void sendMessage(GroupList.Entry gle) {
		if (gle != null) {
			TreePath selectedPath = getTreePathToGroupMemberList(gle.id, gle.dId);
			if (selectedPath != null) {
				this.tree.setSelectionPath(selectedPath);
				this.sendMessage();
			}
		}
	}

	/**
	 * Hides the send button while composing; MessageViewComponentListener shows it again when the
	 * message view is hidden.
	 */
	void sendMessage() {
		CallSelection sel = getCallSelection(false);
		if ((sel != null) && (sel.group != null)) {
			btnSendMsg.setVisible(false);
			msgView.composeNewMessage(sel.group);
		} else {
			Debug.debug0(1, "GroupListView.sendMessage(): getCallSelection() returned no group.");
		}
	}

	/**
	 * Groups whose dId equals the given department, in sorted group order; the list is empty when
	 * there are none, never null.
	 */
	private ArrayList<Entry> getEntriesUnderDepartment(int dId) {
		ArrayList<Entry> orderedEntriesOfDept = new ArrayList<Entry>();

		Iterator<Entry> groupIt = orderedGroupList.iterator();
		while (groupIt.hasNext()) {
			Entry g = groupIt.next();
			if (g.dId == dId)
				orderedEntriesOfDept.add(g);
		}

		return orderedEntriesOfDept;
	}

	/**
	 * Direct child departments in sorted order, where id 0 gives the top-level ones; the list is
	 * empty, never null, when there are no departments.
	 */
	private ArrayList<Department> getDepartmentsOf(int dId) {
		ArrayList<Department> orderedDeptsOfDept = new ArrayList<Department>();

		// without departments there are no sub-departments
		if (orderedDepartmentList != null) {
			Iterator<Department> deptIt = orderedDepartmentList.iterator();
			while (deptIt.hasNext()) {
				Department g = deptIt.next();
				if (g.parentId == dId)
					orderedDeptsOfDept.add(g);
			}
		}

		return orderedDeptsOfDept;
	}

	/**
	 * Depth first: a department's own groups come before the groups of each sub-department, in
	 * sorted order. It expects the parentId links to form a tree.
	 */
	private void getGroupsUnderDepartment(ArrayList<Entry> groups, Department dept) {
		Debug.debug1(8, "GLV: getGroupsUnderDepartment ", dept.name);

		groups.addAll(getEntriesUnderDepartment(dept.dId));

		ArrayList<Department> depts;
		if ((depts = getDepartmentsOf(dept.dId)) != null) {
			for (Department d : depts) {
				getGroupsUnderDepartment(groups, d);
			}
		}
	}

	/**
	 * Only a selected group is mapped; its presence is added and requested first, and then the map
	 * shows the group.
	 */
	void showOnMap() {
		if (this.tree.getSelectionModel().isSelectionEmpty())
			return;

		CallSelection sel = getCallSelection(false);

		if ((sel != null) && (sel.group != null)) {
			app.presenceRequester.groupsAdd(sel.group);			// want to start getting presence (if not already)
			app.presenceRequester.sendGroupPresenceRequests();
			this.app.mapping.showGroup(sel.group);
		}
	}

	// Show the entire department tree on the map
	void showDeptTreeOnMap(Department dept) {
		// traverse the tree looking for the group entries
		Debug.debug1(32, "GLV: show groups on map under dept ", dept.name);

		// Collects every group in the department and its sub-departments, at any depth, before
		// anything is requested.
		ArrayList<Entry> list = new ArrayList<Entry>();
		getGroupsUnderDepartment(list, dept);

		// getting presence needs to happen first
		for (Entry entry : list) {
			Debug.debug1(32, "GLV: add group to show on map ", entry.name);
			app.presenceRequester.groupsAdd(entry);
		}
		// Requests go out in one batch before the map call.
		app.presenceRequester.sendGroupPresenceRequests();
		app.mapping.showGroups(list.toArray(new Entry[list.size()]));
	}

	/**
	 * Pre-order: the department is expanded before its children, so each child path is visible
	 * when it is expanded in turn. Groups under the department stay as they are.
	 */
	private void expandTree(TreePath basePath, Department dept) {
		// expand the dept and all departments under it
		Debug.debug5(8, "GLV: expandTree for dept ", dept.name, ", pathCount=", basePath.getPathCount(), ", path=", basePath.toString());
		this.tree.expandPath(basePath);

		// traverse the child departments
		ArrayList<Department> depts;
		if ((depts = getDepartmentsOf(dept.dId)) != null) {
			for (Department d : depts) {
				TreePath deptTreePath = basePath.pathByAddingChild(d);
				expandTree(deptTreePath, d);
			}
		}
	}
	/**
	 * Post-order on purpose: JTree expands a path's ancestors whenever that path's expanded state
	 * is set. Collapsing the parent first would therefore let the children's collapse open it
	 * again.
	 */
	private void collapseTree(TreePath basePath, Department dept) {
		// collapse the dept and all departments under it
		Debug.debug5(8, "GLV: expandTree for dept ", dept.name, ", pathCount=", basePath.getPathCount(), ", path=", basePath.toString());

		// collapse the child departments first
		ArrayList<Department> depts;
		if ((depts = getDepartmentsOf(dept.dId)) != null) {
			for (Department d : depts) {
				TreePath deptTreePath = basePath.pathByAddingChild(d);
				collapseTree(deptTreePath, d);
			}
		}

		this.tree.collapsePath(basePath);
	}

	/**
	 * Handles button and popup menu commands.
	 */
	@Override
	public void actionPerformed(ActionEvent evt) {
		// Dispatches on the action command, which both the buttons and the popup items set.
		if (evt.getActionCommand().equals("sendMessage")) {
			this.sendMessage();
		} else if (evt.getActionCommand().equals("showOnMap")) {
			Department dept = null;
			// popup stays set once any popup has been shown. For a popup command the department
			// comes from the last popup's stored object; for the button, or if no popup was ever
			// created, the tree selection is read. A non-department object falls through to
			// showOnMap for the selected group.
			if (popup != null && evt.getSource() != btnShowOnMap) {
				Object pu = popup.getClientProperty("object");
				if (pu != null && (pu instanceof Department)) {
					dept = (Department)pu;
				}
			} else {
				TreePath[] selPaths = this.tree.getSelectionModel().getSelectionPaths();
				for (TreePath p : selPaths) {
					Object obj = p.getLastPathComponent();
					if (obj instanceof Department) {
						dept = (Department)obj;
					}
				}
			}

			if (dept == null) {
				this.showOnMap();
			} else {
				this.showDeptTreeOnMap(dept);
			}
		} else if (evt.getActionCommand().equals("blockCalls")) {
			// A department popup blocks every group under the department through the list manager
			// and returns. Otherwise only the selected group is blocked, by passing a DndState
			// with state true to app.main.
			if (popup != null) {
				Object pu = popup.getClientProperty("object");
				if (pu != null && (pu instanceof Department)) {
					Department dept = (Department)pu;
					Debug.debug1(32, "GLV: recursive block dept ", dept.name);
					app.getListManager().setBlockGroupsRecursive(dept.dId, true);
					return;
				}
			}
			if (!this.tree.getSelectionModel().isSelectionEmpty()) {
				CallSelection sel = getCallSelection(false);

				if ((sel != null) && (sel.group != null)) {
					Debug.debug1(32, "GLV: block group ", sel.group.name);
					DndState dnds = new DndState();
					dnds.entry = sel.group;
					dnds.state = true;
					app.main.setEntryDnd(dnds);
				}
			}
		} else if (evt.getActionCommand().equals("unblockCalls")) {
			// Mirror of blockCalls, with state false.
			if (popup != null) {
				Object pu = popup.getClientProperty("object");
				if (pu != null && (pu instanceof Department)) {
					Department dept = (Department)pu;
					Debug.debug1(32, "GLV: recursive unblock dept ", dept.name);
					app.getListManager().setBlockGroupsRecursive(dept.dId, false);
					return;
				}
			}
			if (!this.tree.getSelectionModel().isSelectionEmpty()) {
				CallSelection sel = getCallSelection(false);

				if ((sel != null) && (sel.group != null)) {
					Debug.debug1(32, "GLV: unblock group ", sel.group.name);

					DndState dnds = new DndState();
					dnds.entry = sel.group;
					dnds.state = false;
					app.main.setEntryDnd(dnds);
				}
			}
		} else if (evt.getActionCommand().equals("expandGroups")) {
			// Expand and collapse come only from the department popup, so both its stored path and
			// its department are required.
			if (popup == null) {
				return;
			}
			Object tObj = popup.getClientProperty("treepath");
			Object pu = popup.getClientProperty("object");
			if (tObj != null && (tObj instanceof TreePath) && pu != null && (pu instanceof Department)) {
				TreePath tpath = (TreePath)tObj;
				Department dept = (Department)pu;
				expandTree(tpath, dept);
				refreshGroupPresence(tpath);
			}
		} else if (evt.getActionCommand().equals("collapseGroups")) {
			if (popup == null) {
				return;
			}
			Object tObj = popup.getClientProperty("treepath");
			Object pu = popup.getClientProperty("object");
			if (tObj != null && (tObj instanceof TreePath) && pu != null && (pu instanceof Department)) {
				TreePath tpath = (TreePath)tObj;
				Department dept = (Department)pu;
				collapseTree(tpath, dept);
			}
		}
	}

	/**
	 * Department mode needs more than one department; a single department, like none, keeps the
	 * flat Vector root.
	 */
	private boolean isGogEnabled() {
		if (orderedDepartmentList != null) {
			Debug.debug1(8, "GLV: isGogEnabled size = ", orderedDepartmentList.size());
		}
		boolean isGog = (orderedDepartmentList != null ? (orderedDepartmentList.size() > 1) : false);
		Debug.debug1(8, "GLV: isGogEnabled = ", isGog);
		return isGog;
	}

	/**
	 * In right-to-left layouts, moves the horizontal scroll bar back to 0 each time a cell is
	 * rendered.
	 */
	private void resetHorizontalScrollBar() {
		if (UiHelper.isRtl()) {
			this.listScroller.getHorizontalScrollBar().setValue(0);
		}
	}

	/**
	 * Starts and stops group presence as groups are expanded and collapsed.
	 */
	private class GroupListExpansionListener implements TreeExpansionListener {
		@Override
		public void treeExpanded(TreeExpansionEvent tee) {
			Object obj = null;
			GroupList.Entry gle = null;

			// The root alone has a path count of 1 and is skipped; only the last component of a
			// longer path is checked.
			int pathCount = tee.getPath().getPathCount();
			Debug.debug1(8, "GLV: treeExpanded, count=", pathCount);
			if (pathCount > 1)
				obj = tee.getPath().getPathComponent(pathCount-1);

			if (obj instanceof GroupList.Entry) {
				gle = (GroupList.Entry)obj;
				Debug.debug1(8, "GLV: treeExpanded, group ", gle.name);
				// no presence for large groups
				if (!((Entry) obj).largeGroup) {
					// Requests are sent only when groupsAdd returns true.
					if (app.presenceRequester.groupsAdd(gle))
						app.presenceRequester.sendGroupPresenceRequests();
				}
			} else if (obj != null) {
				Debug.debug1(8, "GLV: treeExpanded, object=", obj.getClass().toString());
			}
		}

		@Override
		public void treeCollapsed(TreeExpansionEvent tee) {
			// Collapsing a group takes it out of presenceRequester; the group is found the same
			// way as on expand, from the last path component.
			int pathCount = tee.getPath().getPathCount();
			if (pathCount > 1) {
				Object obj = tee.getPath().getPathComponent(pathCount-1);
				if (obj instanceof GroupList.Entry) {
					GroupList.Entry gle = (GroupList.Entry)obj;
					app.presenceRequester.groupsRemove(gle);
				}
			}
		}
	}

	/**
	 * Only componentHidden acts: when the message view hides, the send button shows again if a row
	 * is selected and messaging is allowed.
	 */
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

		@Override
		public void componentHidden(ComponentEvent e) {
			if (app.messagingAllowed) {
				btnSendMsg.setVisible(isCallSelected());
			}
		}
	}

	/**
	 * Folds the blocked flags of every group under the department, at any depth: none blocked
	 * gives NONE, a mix gives SOME, all blocked gives ALL. A department with no groups keeps
	 * allBlocked true, so it gives ALL.
	 */
	private TreeBlockState getBlockStateForTreeUnderDept(Department dept) {
		ArrayList<Entry> groups = new ArrayList<Entry>();

		getGroupsUnderDepartment(groups, dept);

		TreeBlockState blockState = TreeBlockState.NONE;
		boolean allBlocked = true;
		for (Entry entry : groups) {
			if (entry.blocked) {
				blockState = TreeBlockState.SOME;
			} else {
				allBlocked = false;
			}
		}

		if (allBlocked)
			blockState = TreeBlockState.ALL;

		return blockState;
	}

	/**
	 * Checks for the popup trigger on both press and release, because platforms differ on which of
	 * the two reports isPopupTrigger.
	 */
	final class TreeMouseListener implements MouseListener {
		@Override
		public final void mouseClicked(MouseEvent e) {
		}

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

		/**
		 * The menu is built from the selection model's path, not from the row under the mouse.
		 */
		private void maybeShowPopup(MouseEvent e) {
			if (e.isPopupTrigger()) {
				if (!tree.getSelectionModel().isSelectionEmpty()) {
					TreePath tpath = tree.getSelectionModel().getSelectionPath();
					Object obj = tpath.getLastPathComponent();
					if (obj instanceof GroupList.Entry) {
						GroupList.Entry entry = (GroupList.Entry)obj;

						// Swaps the tree's entry for the current one with the same id, so the menu
						// reads fresh rxMessages, location and blocked flags; a group no longer in
						// the list gets no menu.
						entry = getEntryByGid(entry.id);
						if (entry == null) {
							return;
						}

						Debug.debug1(32, "Show popup for group: ", entry.name);

						popup = new JPopupMenu(app.rb.getString("groupActions"));
						if (app.getFeatureMessaging() && entry.rxMessages) {
							JMenuItem item = popup.add(app.rb.getString("sendMessage"));
							item.setActionCommand("sendMessage");
							item.addActionListener(GroupListView.this);
						}
						// no 'show on map' for large groups
						if (app.isMapEnabled() && entry.hasLocation && !entry.largeGroup) {
							JMenuItem item = popup.add(app.rb.getString("showOnMap"));
							item.setActionCommand("showOnMap");
							item.addActionListener(GroupListView.this);
						}

						// Exactly one of block or unblock is offered, chosen from the group's
						// current blocked flag.
						if (app.config.featureKeys[FeatureKey.FK_ALLOW_DND]) {
							if (entry.blocked) {
								JMenuItem item = popup.add(app.rb.getString("unblockCalls"));
								item.setActionCommand("unblockCalls");
								item.addActionListener(GroupListView.this);
							} else {
								JMenuItem item = popup.add(app.rb.getString("blockCalls"));
								item.setActionCommand("blockCalls");
								item.addActionListener(GroupListView.this);
							}
						}
						// The path and node are stored so actionPerformed can act on them after
						// the menu closes.
						popup.putClientProperty("treepath", tpath);
						popup.putClientProperty("object", obj);

						popup.show(e.getComponent(), e.getX(), e.getY());
					} else if (obj instanceof Department) {

						Department dept = (Department) obj;
						TreeBlockState bstate = getBlockStateForTreeUnderDept(dept);

						Debug.debug1(32, "Show popup for ", dept.name);

						popup = new JPopupMenu(app.rb.getString("gogActions"));
						JMenuItem item = popup.add(app.rb.getString("expandGroups"));
						item.setActionCommand("expandGroups");
						item.addActionListener(GroupListView.this);

						item = popup.add(app.rb.getString("collapseGroups"));
						item.setActionCommand("collapseGroups");
						item.addActionListener(GroupListView.this);

						popup.addSeparator();

						if (app.config.featureKeys[FeatureKey.FK_ALLOW_DND] &&
							app.config.featureKeys[FeatureKey.FK_ALLOW_LM_GROUPS]) {
							// NONE offers only block, ALL offers only unblock, and SOME offers
							// both.
							if (bstate != TreeBlockState.NONE) {
								item = popup.add(app.rb.getString("unblockCalls"));
								item.setActionCommand("unblockCalls");
								item.addActionListener(GroupListView.this);
							}
							if (bstate != TreeBlockState.ALL) {
								item = popup.add(app.rb.getString("blockCalls"));
								item.setActionCommand("blockCalls");
								item.addActionListener(GroupListView.this);
							}
						}
						popup.putClientProperty("treepath", tpath);
						popup.putClientProperty("object", obj);

						popup.show(e.getComponent(), e.getX(), e.getY());
					}
				}
			}
		}
	}

	/**
	 * Computes every answer on demand from orderedDepartmentList, orderedGroupList and the app's
	 * member maps and keeps no copy, so changes reach the JTree only through the events fired in
	 * updateList and updatePresence. Node kinds are the root list, Department, GroupList.Entry and
	 * GroupMemberList.Entry.
	 */
	private final class GroupListTreeModel implements TreeModel {
		/**
		 * updateList and updatePresence iterate this list directly to fire their events.
		 */
		private java.util.List<TreeModelListener> listeners = new LinkedList<TreeModelListener>();

		@Override
		public final Object getRoot() {
			Debug.debug0(8, "GLTM: getRoot");

			if (isGogEnabled()) {
				return orderedDepartmentList;
			} else {
				return orderedGroupList;
			}
		}

		@Override
		public final Object getChild(Object parent, int index) {
			Debug.debug3(8, "GLTM: getChild parent=", parent.getClass().toString(), ", index=", index);

			// The ArrayList root has only top-level departments as children; groups hang below
			// their departments, and an index out of range falls through to null.
			if (parent instanceof ArrayList<?>) {
				// root level objects are departments
				ArrayList<Department> orderedDepartmentsOf = getDepartmentsOf(0);

				if (index < orderedDepartmentsOf.size())
					return orderedDepartmentsOf.get(index);
			} else if (parent instanceof Vector) {
				Vector<GroupList.Entry> dlist = (Vector<GroupList.Entry>)parent;
				if (index < dlist.size()) {
					GroupList.Entry g = dlist.get(index);
					Debug.debug1(8, "GLTM: got group=", g.name);
					return g;
				} else {
					Debug.debug3(1, "GLTM: Asked for index=", index, " but count=", dlist.size());
				}
			} else if (parent instanceof Department) {
				int deptcount = 0;
				Department d = (Department)parent;

				// Department objects can point to Department objects
				ArrayList<Department> orderedDepartmentsOf = getDepartmentsOf(d.dId);
				ArrayList<Entry> orderedEntriesUnderDept = getEntriesUnderDepartment(d.dId);

				Debug.debug3(32, "GLTM: asking about entry ", d.name, ", id=", d.dId);

				// A department's children are its sub-departments first, at 0 to n-1, then its
				// groups from n on. With 2 sub-departments, index 3 is the second group.
				if (orderedDepartmentsOf != null && index < orderedDepartmentsOf.size()) {
					return orderedDepartmentsOf.get(index);
				} else {
					deptcount += (orderedDepartmentsOf != null ? orderedDepartmentsOf.size() : 0);
				}

				if (orderedEntriesUnderDept != null && index - deptcount < orderedEntriesUnderDept.size()) {
					return orderedEntriesUnderDept.get(index - deptcount);
				}
			} else if (parent instanceof GroupList.Entry) {
				// group entries can point to group member lists
				Entry ge = (Entry)parent;
				Debug.debug3(32, "GLTM: asking about entry ", ge.getFullyQualifiedName(), ", id=", ge.id);

				// Members come from app.sortedGroupMemberList keyed by group id, while
				// getChildCount counts from app.groupMemberList; both must hold the same members
				// for the indexes to line up.
				Vector<GroupMemberList.Entry> memberVector = app.sortedGroupMemberList.get(ge.id);
				if (memberVector != null && memberVector.size() > index) {
					return memberVector.elementAt(index);
				}
			}

			return null;
		}

		@Override
		public final int getChildCount(Object parent) {
			Debug.debug1(8, "GLTM: getChildCount parent=", parent.getClass().toString());

			if (parent instanceof ArrayList<?>) {
				// root level contains only departments
				ArrayList<Department> orderedDepartmentsOf = getDepartmentsOf(0);
				Debug.debug1(8, "GLTM: got root department count=", orderedDepartmentsOf.size());
				return orderedDepartmentsOf.size();
			} else if (parent instanceof Vector) {
				Vector<GroupList.Entry> dlist = (Vector<GroupList.Entry>)parent;
				int count = dlist.size();
				Debug.debug1(8, "GLTM: got group count=", count);
				return count;
			} else if (parent instanceof Department) {
				// departments contain other departments and groups
				Department d = (Department)parent;
				ArrayList<Department> orderedDepartmentsOf = getDepartmentsOf(d.dId);
				ArrayList<Entry> orderedEntriesOf = getEntriesUnderDepartment(d.dId);

				int count = 0;
				if (orderedDepartmentsOf != null) {
					Debug.debug3(8, "GLTM: got (", d.name, ") dept count=", orderedDepartmentsOf.size());
					count += orderedDepartmentsOf.size();
				}
				if (orderedEntriesOf != null) {
					Debug.debug3(8, "GLTM: got (", d.name, ") group count=", orderedEntriesOf.size());
					count += orderedEntriesOf.size();
				}
				return count;
			} else if (parent instanceof GroupList.Entry) {
				// group list entries only contain members
				Entry ge = (Entry)parent; // group entry
				GroupMemberList gml = app.groupMemberList.get(ge.id); // group member list
				int count = 0;
				String debugName = Integer.toString(ge.id);

				// Large groups report no children, so expanding one shows no members.
				if (gml != null && ge.largeGroup == false) {
					count = gml.getEntryCount();
					debugName = gml.name;
				}

				Debug.debug3(8, "GLTM: got group member (", debugName, ") count=", count);
				return count;
			} else {
				Debug.debug1(2, "GLTM: could not find object type: ", parent.getClass().getName());
			}

			return 0;
		}

		@Override
		public final boolean isLeaf(Object node) {
			// Only members are leaves; an empty department or group still shows as a branch that
			// expands to nothing.
			if (node instanceof GroupMemberList.Entry)
				return true;
			else
				return false;
		}

		@Override
		public final int getIndexOfChild(Object parent, Object child) {
			if (parent == null || child == null) {
				Debug.debug0(1, "GLTM: null in getIndexOfChild");
				return -1;
			}

			Debug.debug3(32, "GLTM: getIndexOf ", child.getClass().getName(), " in ", parent.getClass().getName());

			// Children are matched by id rather than identity, so objects from before a refresh
			// still map to their new positions.
			if (parent instanceof ArrayList<?>) {
				Department d = (Department)child;
				ArrayList<Department> orderedDepartmentsOf = getDepartmentsOf(0);

				for (int i=0; i<orderedDepartmentsOf.size(); i++) {
					if (orderedDepartmentsOf.get(i).dId == d.dId)
						return i;
				}

				return -1;
			} else if (parent instanceof Vector) {
				Entry e = (Entry)child;
				// In flat mode the index is the group's position in orderedGroupList.
				return groupIdToListIndex(e.id);
			} else if (parent instanceof Department) {
				Department parentDept = (Department) parent;
				ArrayList<Department> depts = getDepartmentsOf(parentDept.dId);
				int deptCount = (depts != null ? depts.size() : 0);
				// what kind of child do you want?
				if (child instanceof Department) {
					Department childDept = (Department)child;

					for (int i=0; i<deptCount; i++) {
						if (depts.get(i).dId == childDept.dId) {
							return i;
						}
					}
				} else if (child instanceof Entry) {
					Entry childEntry = (Entry)child;
					ArrayList<Entry> entries = getEntriesUnderDepartment(parentDept.dId);

					if (entries != null) {
						for (int i=0; i<entries.size(); i++) {
							if (entries.get(i).id == childEntry.id) {
								// Group positions are shifted past the sub-departments, as in
								// getChild.
								return i + deptCount;
							}
						}
					}
				}
			} else if (parent instanceof Entry) {
				Entry e = (Entry)parent;
				GroupMemberList.Entry childEntry = (GroupMemberList.Entry)child;
				// ask group entries for GroupMemberList index
				Vector<GroupMemberList.Entry> entries = app.sortedGroupMemberList.get(e.id);
				if (entries != null) {
		            // i also counts null slots, so it stays equal to the vector position that
		            // getChild uses.
		            int i=0;
					for (GroupMemberList.Entry entry : entries) {
						if (entry != null) {
							if (childEntry.id == entry.id) {
						        Debug.debug1(8, "GLTM: getIndexOfChild()=", i);
						        return i;
							}
						}
		                ++i;
					}
				}
			}

			return -1;
		}

		/**
		 * Edits are not supported; the call is only logged.
		 */
		@Override
		public final void valueForPathChanged(TreePath tpath, Object o) {
			Debug.debug0(8, "GLTM: valueForPathChanged");
		}

		@Override
		public final void addTreeModelListener (TreeModelListener l) {
			listeners.add(l);
		}

		@Override
		public final void removeTreeModelListener (TreeModelListener l) {
			listeners.remove(l);
		}
	}


	/**
	 * Renders departments, groups and group members.
	 */
	private final class GroupListTreeRenderer implements TreeCellRenderer {
		/**
		 * One set of components is reused for every row, so each branch of
		 * getTreeCellRendererComponent must set every property it shows. groupStamp holds the icon
		 * and two labels, and memberStamp serves both members and departments.
		 */
		private JLabel label1 = new JLabel();
		private JLabel label2 = new JLabel();
		private JLabel icon = new JLabel();
		private JPanel groupStamp = new JPanel();
		private JLabel memberStamp = new JLabel();

		private DefaultTreeCellRenderer defaultRenderer = new DefaultTreeCellRenderer();
		private Color fg, bg;

		/**
		 * Row colors come from the List look-and-feel keys, so tree rows match list selection
		 * colors.
		 */
		protected final void setColors(boolean sel) {
			if (sel) {
				this.bg = UIManager.getColor("List.selectionBackground");
				this.fg = UIManager.getColor("List.selectionForeground");
			} else {
				this.bg = UIManager.getColor("List.background");
				this.fg = UIManager.getColor("List.foreground");
			}
		}

		public GroupListTreeRenderer() {
			this.groupStamp.setLayout(new BorderLayout());
			this.groupStamp.setOpaque(true);

			this.label1.setVerticalAlignment(SwingConstants.CENTER);
			// Measuring a single "W" fixes the height at one text line plus 2 pixels, while the
			// width is forced to DEFAULT_WIDTH.
			this.label1.setText("W");
			Dimension size = this.label1.getPreferredSize();
			size.height += 2;
			size.width = DEFAULT_WIDTH;	//Huge
			this.label1.setPreferredSize(new Dimension(size));

			Font f = this.label1.getFont();
			// Both fonts are SansSerif, two points above the default label size: bold for the
			// group name, plain for the type line.
			Font bf = new Font("SansSerif", Font.BOLD, f.getSize()+2);
			Font lf = new Font("SansSerif", Font.PLAIN, f.getSize()+2);
			this.label1.setFont(bf);
			this.label2.setFont(lf);

			this.label2.setVerticalAlignment(SwingConstants.CENTER);

			this.icon.setIconTextGap(5);

			setBorder(BorderFactory.createEmptyBorder(2, 2, 2, 2));

			JPanel labelPanelT = new JPanel();
			labelPanelT.setLayout(new BoxLayout(labelPanelT, BoxLayout.PAGE_AXIS));
			labelPanelT.setOpaque(false);
			labelPanelT.setBorder(BorderFactory.createEmptyBorder(1, 5, 1, 1));
			labelPanelT.add(this.label1);
			labelPanelT.add(this.label2);
			labelPanelT.add(this.icon);

			JPanel labelPanelB = new JPanel(new BorderLayout());
			labelPanelB.setOpaque(false);
			labelPanelB.setBorder(BorderFactory.createEmptyBorder(1, 5, 1, 1));
			labelPanelB.add(labelPanelT, BorderLayout.SOUTH);

			// The icon sits on the east side in right-to-left layouts and on the west otherwise.
			this.groupStamp.add(this.icon, UiHelper.isRtl() ? BorderLayout.EAST : BorderLayout.WEST);
			this.groupStamp.add(labelPanelB, BorderLayout.CENTER);
			this.groupStamp.applyComponentOrientation(ComponentOrientation.getOrientation(app.locale));

			this.memberStamp.setOpaque(true);
			this.memberStamp.setVerticalAlignment(SwingConstants.CENTER);
			// The icon and "W" are set only so that the preferred height is measured with an icon
			// present.
			this.memberStamp.setIcon(mimages[0]);
			this.memberStamp.setIconTextGap(5);
			this.memberStamp.setText("W");

			this.memberStamp.setFont(bf);

			size = this.memberStamp.getPreferredSize();
			size.height += 2;
			size.width = DEFAULT_WIDTH;
			this.memberStamp.setPreferredSize(new Dimension(size));
			this.memberStamp.applyComponentOrientation(ComponentOrientation.getOrientation(app.locale));
		}

		@Override
		public final Component getTreeCellRendererComponent(JTree tree, Object value, boolean selected, boolean expanded, boolean leaf, int row, boolean hasFocus) {
			// default select colors
			if (value instanceof Department) {
				Department dept = (Department)value;
				TreeBlockState bstate = getBlockStateForTreeUnderDept(dept);
				this.setColors(selected);

				this.memberStamp.setForeground(this.fg);
				this.memberStamp.setBackground(this.bg);

				// The department icon tells whether none, some or all of the groups under it are
				// blocked.
				if (bstate == TreeBlockState.ALL) {
					memberStamp.setIcon(treeGroupBlockedAll);
				} else if (bstate == TreeBlockState.SOME) {
					memberStamp.setIcon(treeGroupBlockedSome);
				} else {
					memberStamp.setIcon(treeGroupBlockedNone);
				}
				this.memberStamp.setText(dept.name);
  				// A department row is as tall as its block icon plus 2 pixels. Its width is pinned
  				// at DEFAULT_WIDTH, like the other stamps.
  				Dimension size = memberStamp.getPreferredSize();
 				size.height = memberStamp.getIcon().getIconHeight() + 2;
 				size.width = DEFAULT_WIDTH;
  				memberStamp.setPreferredSize(new Dimension(size));

				resetHorizontalScrollBar();
				return this.memberStamp;
			} else if (value instanceof GroupList.Entry) {
				Entry entry = (Entry) value;
				this.setColors(selected);

				// Only groupStamp gets the background; the label panels are non-opaque, so it
				// shows through them.
				this.groupStamp.setBackground(this.bg);

				this.label1.setForeground(this.fg);
				this.label2.setForeground(this.fg);
				this.label1.setHorizontalAlignment(SwingConstants.LEADING);
				this.label1.applyComponentOrientation(ComponentOrientation.getOrientation(app.locale));
				this.label2.setHorizontalTextPosition(SwingConstants.LEADING);
				this.label2.applyComponentOrientation(ComponentOrientation.getOrientation(app.locale));

				// 1 is added when presence is 2 and 2 when blocked, so a blocked group with
				// presence 2 uses slot 3 and an unblocked group with any other presence uses slot
				// 0; remote networks use remoteImages.
				int imageIndex = 0;
				if (entry.presence == 2) {
					imageIndex++;
				}
				if (entry.blocked) {
					imageIndex += 2;
				}
				if (entry.networkType != 0) {
					this.icon.setIcon(remoteImages[imageIndex]);
				} else {
					this.icon.setIcon(images[imageIndex]);
				}

				String valueString = entry.getName();
				// A non-empty external alias is appended after " : ".
				if (entry.externalAlias != null && entry.externalAlias.length() > 0) {
					valueString += " : " + entry.externalAlias;
				}

				this.label1.setText(valueString);

				// Type line order: types 0 and 1 first, then broadcast when groupType or
				// initiateType is 3, then large, 2, 4, 5 or generic, and listenOnly overrides that
				// last set. For example, a large listen-only type-2 group reads as the
				// listenOnlyGroup text.
				if (entry.groupType == 0) {
					this.label2.setText(app.rb.getString("personalGroup"));
				} else if (entry.groupType == 1) {
					// The owner is named only when set and different from the signed-in username.
					if ((entry.getOwner()) == null || entry.getOwner().equals(app.config.username)) {
						this.label2.setText(app.rb.getString("memberGroup"));
					} else {
						this.label2.setText(app.rb.getString("memberGroupOwnedBy") + " " + entry.getOwner());
					}
				} else if (entry.groupType == 3 || entry.initiateType == 3) {
					this.label2.setText(app.rb.getString("broadcastGroup"));
				} else {
					if (entry.largeGroup) {
						this.label2.setText(app.rb.getString("largeGroup"));
					} else if (entry.groupType == 2) {
						this.label2.setText(app.rb.getString("enterpriseGroup"));
					} else if (entry.groupType == 4) {
						this.label2.setText(app.rb.getString("dispatchGroup"));
					} else if (entry.groupType == 5) {
						this.label2.setText(app.rb.getString("surveillanceGroup"));
					} else {
						this.label2.setText(app.rb.getString("group"));
					}
					if (entry.listenOnly) {
						this.label2.setText(app.rb.getString("listenOnlyGroup"));
					}
				}

				resetHorizontalScrollBar();
				return this.groupStamp;
			} else if (value instanceof GroupMemberList.Entry) {
				GroupMemberList.Entry entry = (GroupMemberList.Entry)value;
				this.setColors(selected);

				this.memberStamp.setForeground(this.fg);
				this.memberStamp.setBackground(this.bg);

				// Members that are not receivers get the caller-only icon whatever their presence.
				if (!entry.isReceiver) {
					this.memberStamp.setIcon(callerOnlyImage);
				} else {
					this.memberStamp.setIcon(mimages[entry.presence]);
				}

				String s = entry.username;
				if (entry.listenOnly)
					s += " (" + app.rb.getString("listenOnly") + ")";
				// The member's customer is appended only when both it and the configured customer
				// are set and they differ.
				if (entry.customer != null && app.config.customer != null && !entry.customer.equals(app.config.customer))
					s += " (" + entry.customer + ")";

				this.memberStamp.setText(s);

				resetHorizontalScrollBar();
				return this.memberStamp;
			} else {
				resetHorizontalScrollBar();
				// Anything else, such as the hidden root, uses Swing's default renderer.
				return defaultRenderer.getTreeCellRendererComponent(tree, value, selected, expanded, leaf, row, hasFocus);
			}
		}
	}

	/**
	 * Hides or shows the send button directly, regardless of the selection; valueChanged and the
	 * message view listener may change it again later.
	 */
	public void disableMessaging() {
		btnSendMsg.setVisible(false);
	}

	public void enableMessaging() {
		btnSendMsg.setVisible(true);
	}
}
