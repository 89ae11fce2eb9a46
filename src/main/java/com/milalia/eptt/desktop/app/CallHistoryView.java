/*
 * Shows the call history as a single-column table above a voice-recording view, split vertically,
 * and lets the user act on the selected call. Rows come from the RealCallHistory table model. A
 * custom renderer draws each entry as a compact two-line row, or as a taller row with duration,
 * end reason and participants when it is selected. The selection is tracked both as a row index
 * and as the entry's timestamp, so that after the model changes the same entry can be selected
 * again or, if it is gone, a neighbouring row. The model listener also caps the history at
 * CALL_HISTORY_SIZE rows and raises the missed-call indicator. A popup menu built for the selected
 * entry sends command strings back to actionPerformed, whose helpers resolve the entry to contact
 * or group list entries before calling into the app.
 */
package com.milalia.eptt.desktop.app;

import com.milalia.eptt.core.common.CallEndReason;
import com.milalia.eptt.core.common.CallHistEntry;
import com.milalia.eptt.core.common.ContactList;
import com.milalia.eptt.core.common.DndState;
import com.milalia.eptt.core.common.FeatureKey;
import com.milalia.eptt.core.common.FeatureKeyInt;
import com.milalia.eptt.core.common.GroupList;
import com.milalia.eptt.core.common.List;
import com.milalia.eptt.core.platform.Debug;
import com.milalia.eptt.dispatchcommon.RealCallHistory;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.ComponentOrientation;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;

import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTable;
import javax.swing.JTextArea;
import javax.swing.ListSelectionModel;
import javax.swing.ScrollPaneConstants;
import javax.swing.SwingConstants;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.event.TableModelEvent;
import javax.swing.event.TableModelListener;
import javax.swing.table.TableCellRenderer;

/**
 * Serves as the CallSelector that reports which contacts or group the selected history entry
 * points to, and as the ActionListener for every item in its popup menu.
 */
public class CallHistoryView extends JPanel implements CallSelector, ActionListener {

	private static final long serialVersionUID = 3978221174264559800L;
	
	JSplitPane splitPane;
	VoiceRecordView recView;
	
	/**
	 * Upper bound on table rows, enforced after every model change by deleting rows from the
	 * bottom: with 101 rows, the entry in row 100 is removed.
	 */
	public static final int CALL_HISTORY_SIZE = 100;

    CallHistoryView(RealCallHistory callHistory, DesktopEpttApp app) {
		super(new BorderLayout());
		this.callHistory = callHistory;
		this.app = app;
		
        // The four icons are indexed by the renderer's icnum, where outgoing adds 1 and missed
        // adds 2. They must be loaded before the renderer is built on the next line, because its
        // constructor reads images[0].
        images = new ImageIcon[4];
        images[0] = ResourceManager.createImageIcon(ResourceManager.ICON_HISTORY_SUCCESS_IN);
        images[1] = ResourceManager.createImageIcon(ResourceManager.ICON_HISTORY_SUCCESS_OUT);
        images[2] = ResourceManager.createImageIcon(ResourceManager.ICON_HISTORY_MISSED_IN);
        images[3] = ResourceManager.createImageIcon(ResourceManager.ICON_HISTORY_FAILED_OUT);
		CallHistoryRenderer renderer = new CallHistoryRenderer();
		
		table = new JTable();
		table.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
	    // The same model instance also gets the table model listener below, so trimming and
	    // re-selection follow every change to this data.
	    table.setModel(this.callHistory.getCallHistoryModelTable());
	    // The renderer is applied only to columns whose class the model reports as CallHistEntry.
	    table.setDefaultRenderer(CallHistEntry.class, renderer);
	    table.setShowGrid(false);
	    // Every row starts at the compact panel's height. The renderer then changes single rows to
	    // the taller height while they are selected and back again afterwards.
	    table.setRowHeight(renderer.getDefaultRowHeight());
	    table.addMouseListener(new TableMouseListener());
	    table.setFillsViewportHeight(true);
	    
	    //Create the scroll pane.
	    JScrollPane scrollPane = new JScrollPane(table);
	    scrollPane.setPreferredSize(new Dimension(250, 500));
	    scrollPane.setAlignmentX(LEFT_ALIGNMENT);
	    
		// With no horizontal scrolling, each rendered panel is fitted to the viewport width
		// instead of its own preferred width.
		scrollPane.setHorizontalScrollBarPolicy(ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER);
		scrollPane.setVerticalScrollBarPolicy(ScrollPaneConstants.VERTICAL_SCROLLBAR_ALWAYS);
	    
	    // Keeps the selection on the same entry when rows are inserted or deleted above it, and
	    // trims the history to its size limit.
	    this.callHistory.getCallHistoryModelTable().addTableModelListener(new CallHistTableModelListener());
		
		table.getSelectionModel().addListSelectionListener(new EntrySelectionListener());
		
		//lay out the tab
		recView = new VoiceRecordView(app, this);
		// The table scrolls in the upper pane and the recording view fills the lower pane. The
		// divider is placed 400 pixels down, the same value that setDivider restores.
		splitPane = new JSplitPane(JSplitPane.VERTICAL_SPLIT, scrollPane, recView);
		add(splitPane);
		
		splitPane.setOneTouchExpandable(true);
		splitPane.setDividerLocation(400);
		
		// Mirrors the layout for right-to-left locales of the app.
		applyComponentOrientation(ComponentOrientation.getOrientation(this.app.locale));
	}

	/**
     * Select an entry.
     */
    void selectEntry(final long entryId) {
        // getListIndex maps an entry id (a timestamp) to its current row, and a negative result
        // means the entry is no longer in the model. In that case the selection stays at the same
        // row index, clamped to the last row. For example, if row 5 was selected and only 5 rows
        // remain, row 4 is selected. An empty table selects nothing. changeSelection fires the
        // selection listener, which then records the new row and its entry id.
        final int listIndex = callHistory.getListIndex(entryId);
        if (listIndex >= 0) {
            table.changeSelection(listIndex, 0, false, false);
        } else {
            // The specified entry has been deleted
            if (currSelectedRow >= 0) {
                int idx = currSelectedRow;
                int nrows = table.getRowCount();
                if (currSelectedRow >= nrows) {
                    idx = nrows-1;
                }
                if (idx >= 0) {
                    table.changeSelection(idx, 0, false, false);
                }
            }
        }
    }

    @Override
	public void setCallSelectionListener(CallSelectionListener listener) {
		callSelectionListener = listener;
	}

    /**
     * The result depends on the selected entry. A group call yields its group list entry, or null
     * when the group is not in the list. An outgoing call yields the participants found in the
     * contact list. An incoming call yields the originator looked up by user id. When no known
     * contact is found, a contact entry built from the call's own user id and name is returned
     * with type ADHOC_UNKNOWN, and null is returned where even that is not possible.
     */
    @Override
	public CallSelection getCallSelection(boolean precall) {
		CallSelection res = null;
		GroupList.Entry g;
		
		if (currSelectedRow >= 0) {
			CallHistEntry histEntry = callHistory.getValueAt(currSelectedRow);
			if (histEntry != null) {
				// callType 1 is treated as a group call throughout this class, and every other
				// value is treated as an individual or adhoc call.
				if (histEntry.callType == 1) {
					g = getGroupEntry(histEntry);
					if (g != null) {
		    	        res = new CallSelection();
	    				res.type = CallSelection.Type.GROUP;
						res.group = g;
					}
				} else {
					res = new CallSelection();
				    res.type = CallSelection.Type.CONTACTS;
				    if(histEntry.mobileOriginated) {
				    	res.contacts = getParticipantsAsContacts(histEntry);
				    	if(res.contacts == null) {
				    		ContactList.Entry e;
				    		// This fallback is used only for two-party calls. An outgoing call
				    		// with three or more participants and none of them in the contact list
				    		// yields no selection.
				    		if(histEntry.participants.size() == 2){
				    			CallHistEntry.Participant p;
				    			// The other party is whichever of the two participants does not
				    			// carry the user's own configured id.
				    			if(histEntry.participants.get(0).userId == app.config.userId) {
				    				p = histEntry.participants.get(1);
				    			} else {
				    				p = histEntry.participants.get(0);
				    			}
				    			res.contacts = new ContactList.Entry[1];
				    			e = new ContactList.Entry();
				    			e.id = p.userId;
								e.username = p.username;
				    			res.contacts[0] = e;
				    			res.type = CallSelection.Type.ADHOC_UNKNOWN;
				    		} else {
				    			res = null;
				    		}
				    	}
				    } else {
				    	res.contacts = new ContactList.Entry[1];
				    	// A missing originator or a user id of zero or less leaves contacts[0]
				    	// null, so the next check builds the fallback entry from the originator's
				    	// own fields.
				    	if(histEntry.originator != null && histEntry.originator.userId > 0) {
				    		res.contacts[0] = app.contactList.getEntryByUid(histEntry.originator.userId);
				    	} 
					    if(res.contacts[0] == null){
					    	if(histEntry.originator != null){
					    		res.contacts = new ContactList.Entry[1];
					    		ContactList.Entry e = new ContactList.Entry();
					    		e.id = histEntry.originator.userId;
								e.username = histEntry.originator.username;
								res.contacts[0] = e;
					    		res.type = CallSelection.Type.ADHOC_UNKNOWN;
					    	} else {
					    		res = null;
					    	}
				    	}
				    }
				}
			}
		}
		return res;
	}

    @Override
	public boolean isCallSelected() {
		// Reads the table's live selection, not currSelectedRow, which keeps its last value even
		// after the table clears its selection.
		if (table.getSelectedRowCount() > 0) {
			return true;
		} 
		return false;
	}

    //////////////////////////////////////////////////
    // Private
    //////////////////////////////////////////////////

    class EntrySelectionListener implements ListSelectionListener {
    	
        @Override
		public void valueChanged(ListSelectionEvent e) {
            // A negative row means the table's selection was cleared, which happens for example
            // while the model is being changed.
            int row = table.getSelectedRow();
            Debug.debug0(8,
                    "CHV: valueChanged: row "+row+"  currSelectedEntryId "+currSelectedEntryId);
            // The entry that was selected before is selected again by its id, and the method
            // returns without touching the row and id fields. The nested selection event that
            // follows carries a real row and updates them.
            if (row < 0) {
                // Maintain the current selection, if any
                if (currSelectedEntryId >= 0) {
                    // re-select the same entry
                    selectEntry(currSelectedEntryId);
                }
                return;
            }
            currSelectedRow = row;
    	    CallHistEntry callHistEntry = callHistory.getValueAt(row);
            // The entry's timestamp serves as its id. A missing entry is stored as -1, which the
            // rest of the class reads as no selection.
            currSelectedEntryId = (callHistEntry == null) ? -1L : callHistEntry.timestamp;
            // The listener must already have been set with setCallSelectionListener, because it is
            // called on every real selection change.
            callSelectionListener.callSelectionChanged();
        }
    }

    class CallHistTableModelListener implements TableModelListener {
        @Override
		public void tableChanged(TableModelEvent e) {
            Debug.debug0(8,
            "CHV: TABLE CHANGED: type "+e.getType()+"  firstRow "+e.getFirstRow()+"  lastRow "+e.getLastRow());
            //events: INSERT, UPDATE, DELETE
            if (e.getFirstRow() <= currSelectedRow) {
                if (currSelectedEntryId >= 0) {
                	Debug.debug0(8, "CHV: SELECT ENTRY: "+currSelectedEntryId);
                    selectEntry(currSelectedEntryId);
                }
            }
            //if type is INSERT and this is an entry being added to the top and is missed, set missed indicator 
            if(e.getType() == TableModelEvent.INSERT && e.getFirstRow() == 0 && e.getLastRow() == 0 
            		&& callHistory.getValueAt(0) != null && callHistory.getValueAt(0).missed && callHistory.getHasLoadedDbIntoMemory()){
            	Debug.debug0(8, "CHV: SET_MISSED_CALL");
            	app.setMissedCall();
            }
            //keep at most CALL_HISTORY_SIZE entries: remove the last entry's talk bursts, then the entry
            RealCallHistory.CallHistoryModelTable table = callHistory.getCallHistoryModelTable();
            // The row count is read again on each pass. Each deletion changes the model, so it can
            // enter this listener again before the loop continues.
            while(table.getRowCount() > CALL_HISTORY_SIZE){
            	CallHistEntry entryToRemove = 
            		(CallHistEntry) table.getValueAt(table.getRowCount()-1, 0);
            	// Playback is stopped before the recorded talk bursts of the removed entry are
            	// deleted. When there is no player, only the history entry is removed.
            	if (app.callPlayer != null) {
            		app.callPlayer.stop();
            		app.callPlayer.deleteRecordedTalkBursts(entryToRemove);
            	} 
            	deleteEntryById(entryToRemove.timestamp);
            }
        }
    }
    
    /**
     * One compact panel and one expanded panel are reused for every cell. Each call fills them
     * with that row's text, colours and icon before returning one of them.
     */
    class CallHistoryRenderer implements TableCellRenderer {
    	class CHRPanel extends JPanel {

			private static final long serialVersionUID = -7106667953238230226L;
    		
    	}
    	
        private JPanel smallPanel = new CHRPanel();
        private JPanel largePanel = new CHRPanel();
    	
    	private JLabel sicon = new JLabel();
        private JLabel slabel1 = new JLabel();
    	private JLabel slabel2 = new JLabel();

        private JLabel icon = new JLabel();
    	private JLabel label1 = new JLabel();
        private JLabel label2 = new JLabel();
    	private JTextArea label3 = new JTextArea();

        private DateFormat df = null;
        
        public CallHistoryRenderer() {
        	// Both fonts are SansSerif at two points above the default label font size. Titles are
        	// bold and the other lines are plain.
        	Font font = label1.getFont();
        	Font boldFont = new Font("SansSerif", Font.BOLD, font.getSize()+2);
        	Font regularFont = new Font("SansSerif", Font.PLAIN, font.getSize()+2);
        	
            //smallpanel has 2 rows, slabel1 bold, slabel2 regular
        	slabel1.setFont(boldFont);
            label1.setFont(boldFont);
            slabel2.setFont(regularFont);
            label2.setFont(regularFont);
            label3.setFont(regularFont);
            slabel1.setVerticalAlignment(SwingConstants.CENTER);
            // The placeholder "W" texts give the labels a line height, so the panels' preferred
            // heights used for row heights are non-zero before any real entry has been drawn.
            slabel1.setText("W");
            slabel2.setVerticalAlignment(SwingConstants.CENTER);
            slabel2.setText("W");
            sicon.setIcon(images[0]);
            
            JPanel sp2 = new JPanel();
            sp2.setLayout(new BorderLayout());
            sp2.setOpaque(false);
            sp2.setBorder(BorderFactory.createEmptyBorder(1, 5, 1, 1));
            sp2.add(slabel1, BorderLayout.NORTH); 
            sp2.add(slabel2, BorderLayout.CENTER);
            
            JPanel sp1 = new JPanel(new BorderLayout());
            sp1.add(sicon, BorderLayout.NORTH);
            sp1.setOpaque(false);
            
            smallPanel.setOpaque(true);
            smallPanel.setLayout(new BorderLayout());
            // The icon column goes on the east side in right-to-left layouts and on the west side
            // otherwise, and the component orientation is applied on top of that.
            smallPanel.add(sp1, UiHelper.isRtl()?BorderLayout.EAST:BorderLayout.WEST);
            smallPanel.add(sp2, BorderLayout.CENTER);
    		smallPanel.applyComponentOrientation(ComponentOrientation.getOrientation(app.locale));
            
            label1.setVerticalAlignment(SwingConstants.CENTER);
            label1.setText("W");
            label1.setAlignmentX(LEFT_ALIGNMENT);
            label2.setVerticalAlignment(SwingConstants.CENTER);
            label2.setText("W");
            label2.setAlignmentX(LEFT_ALIGNMENT);
            label3.setText("W");
            label3.setOpaque(false);
            icon.setIcon(images[0]);
            
            JPanel p2 = new JPanel();
            p2.setLayout(new BorderLayout());
            p2.setOpaque(false);
            p2.setBorder(BorderFactory.createEmptyBorder(1, 5, 1, 1));
            p2.add(label1, BorderLayout.NORTH); 
            p2.add(label2, BorderLayout.CENTER);
            p2.add(label3, BorderLayout.SOUTH);
            
            JPanel p1 = new JPanel(new BorderLayout());
            p1.add(icon, BorderLayout.NORTH);
            p1.setOpaque(false);
            
            largePanel.setOpaque(true);
            largePanel.setLayout(new BorderLayout());
            largePanel.add(p1, UiHelper.isRtl()?BorderLayout.EAST:BorderLayout.WEST);
            largePanel.add(p2, BorderLayout.CENTER);
    		largePanel.applyComponentOrientation(ComponentOrientation.getOrientation(app.locale));

            // Dates use the medium style and times use the short style, both in the app's locale.
            df = DateFormat.getDateTimeInstance(DateFormat.MEDIUM,
                                                DateFormat.SHORT,
                                                app.locale);
        }
        
        public int getDefaultRowHeight() {
            return smallPanel.getPreferredSize().height;
        }
        
        /**
         * Because label3 is a text area, this height grows with the number of lines last put into
         * it. The renderer therefore reads it only after the text for the row has been set.
         */
        public int getSelectedRowHeight() {
            return largePanel.getPreferredSize().height;
        }
        
        @Override
		public Component getTableCellRendererComponent(JTable table, 
                Object value, 
                boolean isSelected, 
                boolean hasFocus, 
                int row, int col) {
    	    // s1 becomes the title line (who or which group), s2 the formatted date, and icnum
    	    // picks the icon.
    	    CallHistEntry ce = (CallHistEntry)value;
    	    String s1 = "";
    	    String s2 = "";
    	    int icnum = 0;
    	    if (ce.callType == 1) {
    	    	
    	    	String name = (ce.groupInfo != null && ce.groupInfo.groupName != null) ? ce.groupInfo.groupName : "";
        		//strip any domain part from the group name
        		int percent = name.indexOf('%');
        		if(percent == -1) {
        			percent = name.indexOf('@');
        		}
        		if(percent != -1) {
        			name = name.substring(0,percent);
        		}
        		
    	    	if(ce.mobileOriginated) {
    	    		s1 = app.rb.getString("toGroup")+" "+name;
    	    	} else {
    	    		if(ce.originator != null && ce.originator.username != null) {
    	    			s1 = app.rb.getString("from")+" "+ce.originator.username + " (" + app.rb.getString("group")+name+")";
    	    		} else {
    	    			s1 = app.rb.getString("fromGroup")+" "+name;
    	    		}
    	    	}
    	    } else {
    	    	
    	    	if(ce.mobileOriginated) {
    	    		//just one other participant, display their name
    	    		if(ce.participants.size() < 3) {
    	    			String name;
    	    			if(ce.participants.get(0).userId == app.config.userId) {
    	    				name = ce.participants.get(1).username;
    	    			} else {
    	    				name = ce.participants.get(0).username;
    	    			}
    	    			s1 = app.rb.getString("to")+" "+name;
    	    		}
    	    		//adhoc call: display the number of other participants
    	    		else {
	    	    		if(ce.participants != null && ce.participants.size() > 2) {
	    	    				// The count excludes the user. For example, four participants show
	    	    				// as 3 contacts.
	    	    				s1 = app.rb.getString("adhocTo")+" "+(ce.participants.size()-1) + " " + app.rb.getString("contacts");
	    	    		}
    	    		}
    	    	} else {//incoming calls
    	    		// For incoming calls the originator's name is preferred, then the first
    	    		// participant's name, and otherwise the text after "from" is left empty.
    	    		String name  = (app.rb.getString("from")) +" ";
    	    		if(ce.originator != null && ce.originator.username != null) {
    	    			name += ce.originator.username;
    	    		}  else {
    	    			name += ce.participants != null && ce.participants.size() > 0 ? ce.participants.get(0).username : "";
    	    		}
    	    		s1 = name;
    	    	}
    	    }
    	    // Example: an outgoing call that was missed gives 1 + 2 = 3, the fourth icon.
    	    if (ce.mobileOriginated) icnum++;
    	    if (ce.missed) icnum+=2;
    	    // The timestamp holds seconds and is scaled to milliseconds for Date.
    	    s2 = df.format(new Date(ce.timestamp*1000L));
    	    JPanel drawPanel = null;
    	    
    	    if (isSelected) {
                largePanel.setBackground(table.getSelectionBackground());
                largePanel.setForeground(table.getSelectionForeground());
                label1.setForeground(table.getSelectionForeground());
                label2.setForeground(table.getSelectionForeground());
                label3.setForeground(table.getSelectionForeground());

        	    label1.setText(s1);
        	    label2.setText(s2);
        	    s2 = app.rb.getString("duration") + " " + ce.duration + " " + app.rb.getString("seconds");

        	    label3.setText(s2);
        	    
        	    // The expanded text lists the duration, then the localised end reason, then each
        	    // participant on its own line when there are at least two.
        	    s2 = app.rb.getString("duration") + " " + ce.duration + " " + app.rb.getString("seconds") + "\n" + 
        	          app.rb.getString(CallEndReason.getName(ce.endReason));
        	    if(ce.participants != null && ce.participants.size() > 1){
        	    	s2 = s2 + "\n"+app.rb.getString("Participants")+": ";
        	    	for(int i = 0; i < ce.participants.size(); i++){
        	    		s2 = s2 + "\n - "+ce.participants.get(i).username;
        	    	}
        	    }
        	    label3.setText(s2);
                icon.setIcon(images[icnum]);
                drawPanel = largePanel; 
                int newHeight = getSelectedRowHeight();
                // The row height is changed only when it differs. Setting it makes the table lay
                // out and repaint again, which calls this renderer again.
                if (table.getRowHeight(row) != newHeight) {
                    table.setRowHeight(row, newHeight);
                }
            } else {
            	smallPanel.setBackground(table.getBackground());
            	smallPanel.setForeground(table.getForeground());
                slabel1.setForeground(table.getForeground());
                slabel2.setForeground(table.getForeground());

                slabel1.setText(s1);
        	    slabel2.setText(s2);
                sicon.setIcon(images[icnum]);
                drawPanel = smallPanel;
                int newHeight = getDefaultRowHeight();
                if (table.getRowHeight(row) != newHeight) {
                    table.setRowHeight(row, newHeight);
                }
            }
    	    
            return drawPanel;
        }
    }
    
    final class TableMouseListener implements MouseListener {
    	
	    /**
	     * Show the recorded talk bursts of the selected entry.
	     */
    	@Override
		public final void mouseClicked(MouseEvent e) {

	    	// The recordings shown are those of the currently selected row, not of the point that
	    	// was clicked.
	    	int row = table.getSelectedRow();
    	    CallHistEntry callHistEntry = callHistory.getValueAt(row);

	    	Debug.debug0(8, "CHV: steal focus ");
	    	// Any playback is stopped and the media player is reset before the recording view is
	    	// refilled, so audio from the previous entry does not keep playing.
	    	if (app.callPlayer != null) {
	    		app.callPlayer.stop();
	    	} 
	    	recView.resetMediaPlayer();
		    	
		    recView.populateTalkBurstsForEntry(callHistEntry);
        }
    	
    	@Override
		public final void mousePressed(MouseEvent e)  {
            // The popup trigger is checked on both press and release, because platforms differ in
            // which of the two events reports it.
            maybeShowPopup(e);
        }

    	@Override
		public final void mouseReleased(MouseEvent e)       {
            maybeShowPopup(e);
        }

    	@Override
		public final void mouseEntered(MouseEvent e)  {}

    	@Override
		public final void mouseExited(MouseEvent e)   {}
 
        private void maybeShowPopup(MouseEvent e) {
            // The menu is built only when a row is selected, and it always applies to that
            // selected row.
            if (e.isPopupTrigger() && 
            		table.getSelectedRowCount() > 0) {
                Debug.debug0(8, 
                        "CHV: maybeShowPopup: id: "+currSelectedEntryId);
                CallHistEntry callHistEntry = null;
                int row = table.getSelectedRow();
        	    if (row >= 0) {
        	    	callHistEntry = callHistory.getValueAt(row);
        	    }
                if (callHistEntry != null) {
                    Debug.debug1(8, 
                            "CHV: Show popup for ", callHistEntry.timestamp);
                    // A new menu is built on every trigger, so its items always match the current
                    // entry and feature settings.
                    popup = new JPopupMenu(app.rb.getString("callHistoryActions"));
                    JMenuItem item;
                    ContactList.Entry c = null;
                    GroupList.Entry g = null;
                    boolean hasMessagingKey = false;
                    boolean hasMapKey = false;
                    // When none of the participants is in the contact list, all the contact-based
                    // items are skipped and only the delete items are offered.
                    ContactList.Entry[] participants = getParticipantsAsContacts(callHistEntry);
                    if(participants != null) {
                    	//mobile originated individual calls: check the keys of the other participants
                    	if(callHistEntry.mobileOriginated && callHistEntry.callType == 0) {
	                    	for(ContactList.Entry contactEntry : participants) {
	                    		//don't check ourselves
	                    		if(contactEntry.id != app.config.userId) {
			                    	Debug.debug0(8, "check messaging and map FK for entry: "+contactEntry.username);
			                    	if(contactEntry.hasLocation){
			                    		hasMapKey = true;
			                    		Debug.debug0(8, "has location true "+contactEntry.username);
			                    	}
			                    	if(contactEntry.rxMessages){
			                    		hasMessagingKey = true;
			                    		Debug.debug0(8, "show message true "+contactEntry.username);
			                    	}
	                    		}
	                    	}
                    	} else if(callHistEntry.callType == 0 && !callHistEntry.mobileOriginated) {
                    		c = (ContactList.Entry)getListEntry(callHistEntry);
                    	} else if(callHistEntry.callType == 1) {
                    		g = (GroupList.Entry)getListEntry(callHistEntry);
                    	}
                    	if(callHistEntry.callType == 0){
                    		// An alert call is offered only for individual calls with fewer than
                    		// three participants.
                    		if (callHistEntry.participants != null && callHistEntry.participants.size() < 3) {
                    			item = popup.add(app.rb.getString("startAlertCall"));
                    	        item.setActionCommand("startAlertCall");
                    	        item.addActionListener(CallHistoryView.this);
                    		}
                    	}
	                    if(app.getFeatureMessaging()){
	                	    // At most one send-message item is added. The first matching case
	                	    // wins, and a contact or group must have network type 0.
	                	    if (c != null && c.networkType == 0 && c.rxMessages) {
            	    			item = popup.add(app.rb.getString("sendMessage"));
            	    	        item.setActionCommand("sendMessage");
            	    	        item.addActionListener(CallHistoryView.this);
	                    	} else if (g != null && g.networkType == 0) {
            	    			item = popup.add(app.rb.getString("sendMessage"));
            	    	        item.setActionCommand("sendMessage");
            	    	        item.addActionListener(CallHistoryView.this);
            	    	    } else if(callHistEntry.mobileOriginated && hasMessagingKey) {
            	    			item = popup.add(app.rb.getString("sendMessage"));
            	    	        item.setActionCommand("sendMessage");
            	    	        item.addActionListener(CallHistoryView.this);
	                	    }
	                    }
	                	if(app.isMapEnabled()){
	                		// Show-on-map follows the same first-match rule, and a group also
	                		// needs network type 0.
	                		if (c != null && c.hasLocation) {
            	    			item = popup.add(app.rb.getString("showOnMap"));
            	    	        item.setActionCommand("showOnMap");
            	    	        item.addActionListener(CallHistoryView.this);
	                    	} else if (g != null && g.hasLocation && g.networkType == 0) {
            	    			item = popup.add(app.rb.getString("showOnMap"));
            	    	        item.setActionCommand("showOnMap");
            	    	        item.addActionListener(CallHistoryView.this);
            	    		} else if(callHistEntry.mobileOriginated && hasMapKey) {
            	    			item = popup.add(app.rb.getString("showOnMap"));
            	    	        item.setActionCommand("showOnMap");
            	    	        item.addActionListener(CallHistoryView.this);
	                    	}
	                	}
	                	// The item offered is unblockCalls when the resolved entry is already
	                	// blocked, and blockCalls otherwise. No item is added when no entry
	                	// resolves, for example for an outgoing adhoc call with three or more
	                	// participants, which matches neither branch.
	                	if(app.config.featureKeys[FeatureKey.FK_ALLOW_DND]){
	                		List.Entry entry = null;
	                		Boolean status = false;
	                		if(callHistEntry.mobileOriginated && callHistEntry.callType == 0 &&
	                				callHistEntry.participants != null && callHistEntry.participants.size() < 3) {
	                			//set entry to first contact
	                			entry = participants[0];
	                			status = ((ContactList.Entry)entry).blocked;
	                		} else if(!callHistEntry.mobileOriginated || callHistEntry.callType == 1) {
	                			entry = getListEntry(callHistEntry);
	                			if (entry != null) {
		                			if(callHistEntry.callType == 1){
		                				status = ((GroupList.Entry)entry).blocked;
		                			} else {
		                				status = ((ContactList.Entry)entry).blocked;
		                			}
	                			}
	                		}
                			if(entry != null && status){
                				item = popup.add(app.rb.getString("unblockCalls"));
            	    	        item.setActionCommand("unblockCalls");
            	    	        item.addActionListener(CallHistoryView.this);
                			} else {
                				if(entry != null){
            						item = popup.add(app.rb.getString("blockCalls"));
        	    	        		item.setActionCommand("blockCalls");
        	    	        		item.addActionListener(CallHistoryView.this);
		                    	}
                			}
	                	}
                    }

                    // Delete and delete-all are added whenever an entry is selected, even when no
                    // participant is known.
                    item = popup.add(app.rb.getString("delete"));
                    item.setActionCommand("delete");
                    item.addActionListener(CallHistoryView.this);
                    item = popup.add(app.rb.getString("deleteAll"));
                    item.setActionCommand("deleteAll");
                    item.addActionListener(CallHistoryView.this);
                    popup.show(e.getComponent(), e.getX(), e.getY());
                }
            }
        }
    }
    
    @Override
	public void actionPerformed(ActionEvent event) {

        // The command strings compared here are the ones set on the menu items in maybeShowPopup.
        if (event.getActionCommand().equals("startAlertCall")) {
            alertCallEntry();
        } else if (event.getActionCommand().equals("sendMessage")) {
        	sendMessageEntry();
        } else if (event.getActionCommand().equals("showOnMap")) {
        	showOnMapEntry();
        } else if (event.getActionCommand().equals("unblockCalls")) {
        	unblockCallsEntry();
        } else if (event.getActionCommand().equals("blockCalls")) {
        	blockCallsEntry();
        } else if (event.getActionCommand().equals("delete")) {
        	// When client-side recording is enabled, deleting asks for confirmation first. Option
        	// 0 is "yes", and closing the dialog deletes nothing.
        	if(app.config.featureKeyInts[FeatureKeyInt.FK_CLIENT_SIDE_RECORDING] > 0) {
        		Object[] options = {app.rb.getString("yes"), app.rb.getString("no")};
				int n = JOptionPane.showOptionDialog(this,
				    app.rb.getString("deleteRecordingsWarning"),
				    app.rb.getString("brandName")+" "+app.rb.getString("appName"),
				    JOptionPane.YES_NO_OPTION,
					JOptionPane.QUESTION_MESSAGE,
					null,
					options,
					app.rb.getString("yes"));
        		
				if(n == 0){
        			if (app.callPlayer != null){
        				app.callPlayer.stop();
        				// The recorded talk bursts are deleted before the entry itself, while
        				// currSelectedRow still points at that entry.
        				app.callPlayer.deleteRecordedTalkBursts((CallHistEntry) table.getModel().getValueAt(currSelectedRow, 0));
        			} 
        			deleteEntry();
        			// Passing null clears the recording view, which may have been showing the
        			// deleted entry.
        			recView.populateTalkBurstsForEntry(null);
        		}
        	} else {
        		deleteEntry();
        	}
        } else if (event.getActionCommand().equals("deleteAll")) {
        	deleteAllEntries();
        }
    }
    
    private void alertCallEntry(){//initiate alert exclusive call
    	Debug.debug3(8, "CHV: alertCallEntry: row ", currSelectedRow, "  currSelectedEntryId ", currSelectedEntryId);
	    CallHistEntry callHistEntry;
    	ContactList.Entry[] contacts;
    	if (currSelectedRow >= 0) {
    		callHistEntry = callHistory.getValueAt(currSelectedRow);
    		if (callHistEntry != null) {
    			//one to one call: the contacts list holds the other participant
    			if(callHistEntry.participants.size() == 2) {
	    			contacts = getParticipantsAsContacts(callHistEntry);
		    		if (contacts[0] != null) {
		    			app.lastAlertEntry = contacts[0];
		    			app.getCallManager().originateAdhocCall(1, contacts[0]);	
		    		}
    			}
    		}
    	}
    }
    
    private void sendMessageEntry(){
    	Debug.debug1(8, "CHV: sendMessageEntry: ", currSelectedEntryId);
    	CallHistEntry callHistEntry;
    	if (currSelectedRow >= 0) {
    		callHistEntry = callHistory.getValueAt(currSelectedRow);
    		if (callHistEntry != null) {
    			// Outgoing individual calls send to all known participants. Incoming calls send
    			// only to the resolved originator, and only if it is in the contact list. Any
    			// other call type sends to the group entry.
    			if(callHistEntry.callType == 0 && callHistEntry.mobileOriginated){
    				app.sendMessage(getParticipantsAsContacts(callHistEntry));
    			} else if(callHistEntry.callType == 0){
    				ContactList.Entry[] contacts = new ContactList.Entry[1];
					contacts[0] = (ContactList.Entry)getListEntry(callHistEntry);
					if(contacts[0] != null){
						app.sendMessage(contacts);
					}
    			} else {
	    	    	app.sendMessage(getGroupEntry(callHistEntry));
	    	    }
    		}
    	}
    }
    
    private void showOnMapEntry(){
    	Debug.debug3(8, "CHV: showOnMapEntry: row ", currSelectedRow, "  currSelectedEntryId ", currSelectedEntryId);
    	CallHistEntry callHistEntry;
    	if (currSelectedRow >= 0) {
    		callHistEntry = callHistory.getValueAt(currSelectedRow);
    		// An entry needs at least one participant before anything is shown on the map. Groups,
    		// outgoing participants and the incoming originator are each resolved as in the
    		// send-message path.
    		if (callHistEntry != null && callHistEntry.participants != null && callHistEntry.participants.size() > 0) {
    			if(callHistEntry.callType == 1){
    				app.mapping.showGroup(getGroupEntry(callHistEntry));
    			} else {
    				if(callHistEntry.mobileOriginated){
    					app.mapping.showContacts(getParticipantsAsContacts(callHistEntry));
    				} else {
    					ContactList.Entry[] contacts = new ContactList.Entry[1];
    					contacts[0] = (ContactList.Entry)getListEntry(callHistEntry);
    					if(contacts[0] != null){
    						app.mapping.showContacts(contacts);
    					}
	    			}
    			}
    		}
    	}
    }
    
    private void unblockCallsEntry(){
    	//remove call blocking for this contact
    	setCallBlockStateEntry(false);    	
    }
    
    private void blockCallsEntry(){
    	//block calls for this contact
    	setCallBlockStateEntry(true);
    }
    
    private void deleteEntry(){
    	Debug.debug1(8, "CHV: deleteEntry: ", currSelectedEntryId);
    	// -1 means no entry is selected. Deleting changes the model, and the model listener then
    	// moves the selection to the same row index.
    	if(currSelectedEntryId > -1) {
    		callHistory.deleteEntry(currSelectedEntryId);
    	}
    }
    
    private void deleteEntryById(final long id){
    	Debug.debug1(8, "CHV: deleteEntry: ", id);
    	if(id > -1) {
    		callHistory.deleteEntry(id);
    	}
    }
    
    private void deleteAllEntries(){
    	Debug.debug0(8, "CHV: deleteAllEntries");
    	String message = null;
    	// With client-side recording enabled, the confirmation also warns that the recorded audio
    	// will be deleted.
    	if (app.config.featureKeyInts[FeatureKeyInt.FK_CLIENT_SIDE_RECORDING] > 0) {
    		message = app.rb.getString("sureDeleteAllCallEntries")+" "+
    			app.rb.getString("thisWillDeleteAllRecordedCallAudio");
    	} else {
    		message = app.rb.getString("sureDeleteAllCallEntries");
    	}
    	Object[] options = {
			app.rb.getString("yes"),
			app.rb.getString("no")
	    };
		int n = JOptionPane.showOptionDialog(this,
				message,
		    app.rb.getString("deleteAll"),
		    JOptionPane.YES_NO_OPTION,
			JOptionPane.QUESTION_MESSAGE,
			null,
			options,
			app.rb.getString("yes"));
		// Only option 0 ("yes") deletes. Choosing "no" or closing the dialog falls through to the
		// default case.
		switch (n) {
		case 0:
			// Recorded talk bursts are removed and the recording view is cleared before the
			// history itself is emptied.
			if(app.config.featureKeyInts[FeatureKeyInt.FK_CLIENT_SIDE_RECORDING] > 0){
				if (app.callPlayer != null) {
					app.callPlayer.stop();
				}
				app.deleteRecordedTalkBursts();
				recView.populateTalkBurstsForEntry(null);
			}
			callHistory.deleteAllEntries();
			break;
		default:
			break;
		}
    }
    
    private void setCallBlockStateEntry(boolean b){
    	Debug.debug3(8, 
    			"CHV: "+(b?"":"un")+"blockCalls: row ", 
    			currSelectedRow, "  currSelectedEntryId ", 
    			currSelectedEntryId);
    	CallHistEntry callHistEntry;
    	List.Entry primary = null;
    	if (currSelectedRow >= 0) {
    		callHistEntry = callHistory.getValueAt(currSelectedRow);
    		if (callHistEntry != null && callHistEntry.participants != null && callHistEntry.participants.size() > 0) {
    			//outgoing one to one call: use the other participant
    			if (callHistEntry.callType == 0 && callHistEntry.mobileOriginated 
    					&& callHistEntry.participants.size() == 2) {
    				ContactList.Entry[] contacts = getParticipantsAsContacts(callHistEntry);
    				primary = contacts[0];
    			}
	    		else
	    			primary = getListEntry(callHistEntry);
				if(primary != null) {
					// b true blocks calls and false unblocks them. The choice is passed as a
					// DndState to app.main.
					DndState dnd = new DndState();
					Debug.debug0(8,	
							"CHV: "+(b?"":"un")+"block calls from: "+primary.getFullyQualifiedName());
			    	dnd.entry = primary;
			    	dnd.state = b;
					app.main.setEntryDnd(dnd);
				}
    		}
    	}
    }
    
    /**
     * Returns the call participants found in the contact list, leaving out ourselves,
     * or null if there are none.
     */
    private ContactList.Entry[] getParticipantsAsContacts(CallHistEntry callHistEntry){
    	// Participants with a positive id are looked up by id, skipping the user's own id.
    	// Participants with id 0 are looked up by name, skipping the user's own name. Other ids
    	// are ignored. For example, participants [self, 42, 0/"bob"] yield the contacts with id 42
    	// and name "bob" when both exist.
    	if(callHistEntry.participants != null) {
    		ArrayList<ContactList.Entry> contacts = new ArrayList<ContactList.Entry>();
    		for(Object o : callHistEntry.participants) {
    			CallHistEntry.Participant p = (CallHistEntry.Participant) o;
    			ContactList.Entry contact = null;
    			if(p.userId > 0 && p.userId != app.config.userId) {
    				contact = app.contactList.getEntryByUid(p.userId);
    			} else if(p.userId == 0 && !p.username.equals(app.config.username)) {
    				contact = app.contactList.getEntry(p.username);
    			}
    			if(contact != null) {
    				contacts.add(contact);
    			}
    		}
    		if(!contacts.isEmpty()) {
    			return contacts.toArray(new ContactList.Entry[contacts.size()]);
    		}
    	}
    	return null;
    }
    
    private ContactList.Entry getContactEntry(CallHistEntry callHistEntry){
    	ContactList.Entry contact;
    	// The originator is preferred, and the first participant is used when there is no
    	// originator. In both cases the lookup is by user id when it is positive and by user name
    	// otherwise.
    	if(callHistEntry.originator != null) {
    		if(callHistEntry.originator.userId > 0) {
    			contact = app.contactList.getEntryByUid(callHistEntry.originator.userId);
    		} else {
    			contact = app.contactList.getEntry(callHistEntry.originator.username);
    		}
    	} else if(callHistEntry.participants.get(0).userId > 0) {
    		contact = app.contactList.getEntryByUid(callHistEntry.participants.get(0).userId);
    	} else {
    		contact = app.contactList.getEntry(callHistEntry.participants.get(0).username);
    	}
    	return contact;
    }
    
    private GroupList.Entry getGroupEntry(CallHistEntry callHistEntry){
    	GroupList.Entry group;
    	// Group calls without group info resolve to null. Otherwise the lookup is by group id when
    	// it is positive and by group name otherwise.
    	if(callHistEntry.groupInfo == null) {
    		group = null;
    	} else if(callHistEntry.groupInfo.groupId > 0) {
    		group = app.groupList.getEntryByGid(callHistEntry.groupInfo.groupId);
    	} else {
    		group = app.groupList.getEntry(callHistEntry.groupInfo.groupName);
    	}
    	return group;
    }
    
    /**
     * Resolves group calls to a group entry and all other calls to the originator's contact entry.
     */
    private List.Entry getListEntry(CallHistEntry callHistEntry){
    	if(callHistEntry.callType == 1) {
    		return getGroupEntry(callHistEntry);
    	}
    	return getContactEntry(callHistEntry);
    }
    
    public void setComponentOrientation(){
    	recView.setComponentOrientation();
    }
    
    public void hideVoiceRecordView(){
    	recView.setVisible(false);
    	// The view is revalidated and repainted so the split pane lays out again without the
    	// recording view.
    	revalidate();
    	repaint();
    }
    
    private ImageIcon[] images = null;
    private RealCallHistory callHistory = null;
    private DesktopEpttApp app;

    private JTable table = null;
    
    // currSelectedRow may be different than the row of currSelectedEntryId.
    // This can happen if entries have been deleted.
    private long currSelectedEntryId = -1;
    /**
     * Holds the row last reported by the selection listener, with -1 when none. The action helpers
     * read the entry from this row.
     */
    private int currSelectedRow = -1;
    
    private CallSelectionListener callSelectionListener;
    
    private JPopupMenu popup;

	public void setDivider() {
		splitPane.setDividerLocation(400);
	}

	public void setRecorderTabSelected(boolean selected) {
		Debug.debug0(8, "CHV: setRecorderTabSelsected ="+selected);
		recView.setTabSelected(selected);
	}

	public CallHistEntry[] getEntriesAsArray() {
		// Copies the model's entries into a new array in table order, so later changes to the
		// model do not alter the result.
		RealCallHistory.CallHistoryModelTable modelTable = callHistory.getCallHistoryModelTable();
		CallHistEntry[] stringArray = new CallHistEntry[modelTable.getRowCount()];
		for(int i = 0; i < stringArray.length; i++){
			stringArray[i] = ((CallHistEntry)modelTable.getValueAt(i, 0));
		}
		return stringArray;
	}
}
