/*
 * Shows the user's messages as a single-selection table and keeps a separate message view in step
 * with it. The table shares its model with the app's messaging list. Selecting a row records the
 * row and message id and asks the message view to load that id. When the model changes at or above
 * the selected row, selectMessage looks the same id up again, or falls back to the old row
 * position. One reused renderer panel draws every row. A popup menu offers reply, reply all or
 * delete as the message view's flags allow, and actionPerformed sends the choice back to the
 * message view.
 */
package com.milalia.eptt.desktop.app;

import com.milalia.eptt.core.common.MessageMetaData;
import com.milalia.eptt.core.common.MessageStatus;
import com.milalia.eptt.core.platform.Debug;
import com.milalia.eptt.core.platform.Util;
import com.milalia.eptt.dispatchcommon.StringHelpers;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.ComponentOrientation;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.text.DateFormat;

import javafx.application.Platform;

import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.ListSelectionModel;
import javax.swing.SwingUtilities;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.event.TableModelEvent;
import javax.swing.event.TableModelListener;
import javax.swing.table.TableCellRenderer;

public class MessageListView extends JPanel implements ActionListener {
    private static final long serialVersionUID = 669084756000551684L;
    // Indices of message type specific icons
    enum MsgIconType {
        DEFAULT,
        SENT_ADHOC,
        SENT_GROUP,
        RECEIVED_UNOPENED_ADHOC,
        RECEIVED_UNOPENED_GROUP,
        RECEIVED_OPENED_ADHOC,
        RECEIVED_OPENED_GROUP,
        HAS_ATTACHMENT,
        SENT_GREEN_GREEN,
        SENT_GREEN_YELLOW,
        SENT_GREEN_RED,
        SENT_YELLOW_YELLOW,
        SENT_YELLOW_RED,
        SENT_RED_RED
    }
    
    private DesktopEpttApp app;
    private RealMessageList messageList;
    private MessageView messageView;
    /**
     * Indexed by MsgIconType ordinal; the renderer picks icons from here by that index.
     */
    private ImageIcon images[];
    private JTable table;
    /**
     * Id of the message last loaded from a selection; -1 means none, and the retry logic only runs
     * when it is 0 or more.
     */
    private long currSelectedMsgId = -1L;
    /**
     * Last row the selection listener accepted, kept so selectMessage can fall back to the same
     * position when the id is gone.
     */
    private int currSelectedRow = -1;
    private JPopupMenu popup;
    
    MessageListView(DesktopEpttApp app, MessageView messageView) {
        super(new BorderLayout());
        this.app = app;
        messageList = this.app.messaging;
        this.messageView = messageView;
        // Sized from the enum so every ordinal is a valid index; a constant added to the enum
        // needs its icon loaded below or its slot stays null.
        images = new ImageIcon[MsgIconType.values().length];
        
        //Load the message icons.
        images[MsgIconType.DEFAULT.ordinal()] = ResourceManager.createImageIcon(ResourceManager.ICON_MESSAGE_DEFAULT);
        images[MsgIconType.SENT_ADHOC.ordinal()] = ResourceManager.createImageIcon(ResourceManager.ICON_MESSAGE_SENT_ADHOC);
        images[MsgIconType.SENT_GROUP.ordinal()] = ResourceManager.createImageIcon(ResourceManager.ICON_MESSAGE_SENT_GROUP);
        images[MsgIconType.RECEIVED_UNOPENED_ADHOC.ordinal()] = ResourceManager.createImageIcon(ResourceManager.ICON_MESSAGE_RECEIVED_UNOPENED_ADHOC);
        images[MsgIconType.RECEIVED_UNOPENED_GROUP.ordinal()] = ResourceManager.createImageIcon(ResourceManager.ICON_MESSAGE_RECEIVED_UNOPENED_GROUP);
        images[MsgIconType.RECEIVED_OPENED_ADHOC.ordinal()] = ResourceManager.createImageIcon(ResourceManager.ICON_MESSAGE_RECEIVED_OPENED_ADHOC);
        images[MsgIconType.RECEIVED_OPENED_GROUP.ordinal()] = ResourceManager.createImageIcon(ResourceManager.ICON_MESSAGE_RECEIVED_OPENED_GROUP);
        images[MsgIconType.HAS_ATTACHMENT.ordinal()] = ResourceManager.createImageIcon(ResourceManager.ICON_MESSAGE_HAS_ATTACHEMENT);
        images[MsgIconType.SENT_GREEN_GREEN.ordinal()] = ResourceManager.createImageIcon(ResourceManager.ICON_MESSAGE_SENT_GREEN_GREEN);
        images[MsgIconType.SENT_GREEN_YELLOW.ordinal()] = ResourceManager.createImageIcon(ResourceManager.ICON_MESSAGE_SENT_GREEN_YELLOW);
        images[MsgIconType.SENT_GREEN_RED.ordinal()] = ResourceManager.createImageIcon(ResourceManager.ICON_MESSAGE_SENT_GREEN_RED);
        images[MsgIconType.SENT_YELLOW_YELLOW.ordinal()] = ResourceManager.createImageIcon(ResourceManager.ICON_MESSAGE_SENT_YELLOW_YELLOW);
        images[MsgIconType.SENT_YELLOW_RED.ordinal()] = ResourceManager.createImageIcon(ResourceManager.ICON_MESSAGE_SENT_YELLOW_RED);
        images[MsgIconType.SENT_RED_RED.ordinal()] = ResourceManager.createImageIcon(ResourceManager.ICON_MESSAGE_SENT_RED_RED);
                
        //Create the message list
        MessageListRenderer renderer = new MessageListRenderer();
        table = new JTable();
        table.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        // The table and messageList share one model object, so rows inserted or removed there show
        // up here without any copying.
        table.setModel(messageList.getMessageListModelTable());
        table.setDefaultRenderer(MessageMetaData.class, renderer);
        table.setShowGrid(false);
        // The row height is the renderer panel's preferred height as it stands right after
        // construction; the renderer resets each row's height again whenever it draws it.
        table.setRowHeight(renderer.getDefaultRowHeight());
        table.addMouseListener(new TableMouseListener());
        
        //Set the view ports size.
        JScrollPane sp;
        sp = new JScrollPane(table);
        // The horizontal bar is never shown, so the table is held to the viewport width; the
        // vertical bar is always shown, so that width does not jump as rows are added.
        sp.setPreferredSize(new Dimension(250, 300));
        sp.setAlignmentX(Component.LEFT_ALIGNMENT);
        sp.setHorizontalScrollBarPolicy(JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
        sp.setVerticalScrollBarPolicy(JScrollPane.VERTICAL_SCROLLBAR_ALWAYS);
        
        //Add listeners for table model and selections
        messageList.getMessageListModelTable().addTableModelListener(new MsgTableModelListener());
        table.getSelectionModel().addListSelectionListener(new MsgSelectionListener());
        
        // Build the UI panel
        setMinimumSize(new Dimension(100, 100));
        add(sp, BorderLayout.CENTER);
    }

    /**
     * Selects by message id; the change goes through the selection model and so reaches
     * MsgSelectionListener. If the id is not in the list but a row was selected before, it selects
     * the same row number, clamped to the new end. Example: row 5 was selected, the id is gone and
     * 3 rows remain, so row 2 is selected. With 0 rows, rowNum becomes -1 and nothing is selected.
     */
    void selectMessage(long mid) {
        int idx = messageList.getMessageListIndex(mid);
        Debug.debug0(8, "selectMessage 1 msgid: " + idx);
        if (idx >= 0) {// Check for mid in local cache
            table.changeSelection(idx, 0, false, false);
        }
        else if (currSelectedRow >= 0) {// If not currently selected load from neighbor
            Debug.debug0(8, "selectMessage  2  msgid: " + idx);
            int rowNum = currSelectedRow;
            int rowCount = table.getRowCount();
            if (currSelectedRow >= rowCount) //Check for current row passed the end of list
                rowNum = rowCount - 1;
            if (rowNum >= 0) { // check for row on the list 
                table.changeSelection(rowNum, 0, false, false);
            }
        }
    }

    class MsgSelectionListener implements ListSelectionListener {
        @Override
        public void valueChanged(ListSelectionEvent e) {
            // With an empty table, it only removes type 1 from the message view's view type; the
            // remembered row and id are kept for later reselection.
            if (table.getRowCount() <= 0) {
                messageView.getViewType().removeType(1);
                return;
            }
            int tableRow = table.getSelectedRow();
            Debug.debug0(8, "MLV: valueChanged: row " + tableRow + "  currMsgId " + currSelectedMsgId);
            // The row must also lie within the list's total count. A null entry at that row still
            // loads, with id -1.
            if (tableRow >= 0 && tableRow < messageList.getTotalMessageCount()) {
                currSelectedRow = tableRow;
                MessageMetaData meta = messageList.getValueAt(tableRow);
                currSelectedMsgId = (meta == null) ? -1L : meta.mid;
                messageView.loadMessage(currSelectedMsgId);
            } else if (currSelectedMsgId >= 0L) {
                // it is possible that we are not completely synced. If we were given a valid
                // mid to select but it was not found in our placeholder, then we probably are not
                // ready to show the mid in the list. schedule a refresh to search again in 500ms.
                selectMessage(currSelectedMsgId);
                // run the retry on the Swing event dispatch thread
                app.util.scheduleTimer(new Util.Timer() {
                    @Override
                    public void expired() {
                        SwingUtilities.invokeLater(new Runnable() {
                            @Override
                            public void run() {
                                selectMessage(currSelectedMsgId);
                            }
                        });
                    }
                }, 500);
            }
        }
    }
    
    // Table changed, reselect the current message if rows at or above it changed
    class MsgTableModelListener implements TableModelListener {
        @Override
        public void tableChanged(final TableModelEvent e) {
            Debug.debug0(8, "MLV: TABLE CHANGED: type " + e.getType() + "  firstRow " + e.getFirstRow() + "  lastRow " + e.getLastRow());
            // Any change whose first row is at or above the selected row may have shifted it.
            // Example: one row inserted at row 0 while row 4 is selected; reselecting by id finds
            // the message at row 5. Whole-table and structure events use a first row of 0 or -1,
            // so they always pass this test when an id is held.
            if (e.getFirstRow() <= currSelectedRow && currSelectedMsgId >= 0) {
                Debug.debug0(8, "MLV: SELECT MSG: " + currSelectedMsgId);
                selectMessage(currSelectedMsgId);
            }
        }
    }
    
    /**
     * One panel and its labels are reused for every cell, so each call must set every text and
     * icon, or values from the row drawn before would show.
     */
    class MessageListRenderer implements TableCellRenderer {
        private JPanel smallPanel = new JPanel();
        private JLabel sicon = new JLabel();
        private JLabel slabel1 = new JLabel();
        private JLabel slabel2 = new JLabel();
        private JLabel sdate = new JLabel();
        private JLabel sattachment = new JLabel();
        private DateFormat df;

        public MessageListRenderer() {
            GridBagLayout layout = new GridBagLayout();
            smallPanel.setLayout(layout);
            // Set component orientation for RTL support
            smallPanel.applyComponentOrientation(ComponentOrientation.getOrientation(app.locale));
            // Modify fonts for entries
            Font font =slabel1.getFont();
            // Both text lines use a size 2 points larger than the default label font. The date is
            // 0.75 of that, truncated: a 12-point default gives 14-point lines and a 10-point date
            // (10.5 cut to 10).
            Font bfont = new Font("SansSerif", Font.BOLD, font.getSize()+2);
            Font pfont = new Font("SansSerif", Font.PLAIN, font.getSize()+2);
            Font dfont = new Font("SansSerif", Font.PLAIN, (int)(bfont.getSize()*0.75));
            slabel1.setFont(bfont);
            slabel2.setFont(pfont);
            sdate.setFont(dfont);

            // Construct row item, add icon on the leading side
            sicon.setIcon(images[MsgIconType.DEFAULT.ordinal()]);
            // This one constraints object is changed and reused for every child. Any field not
            // reset carries over, so all five children get the same 0,2,6,2 insets.
            GridBagConstraints c1 = new GridBagConstraints();
            c1.gridheight = GridBagConstraints.REMAINDER;
            c1.anchor = GridBagConstraints.CENTER;
            c1.fill = GridBagConstraints.VERTICAL;
            c1.insets = new Insets(0, 2, 6, 2); //bottom and side padding
            smallPanel.add(sicon, c1);

            // First line of message entry
            c1.gridx = 1;
            c1.gridheight = 1;
            // Only the first text column has a horizontal weight, so it takes the spare width and
            // pushes the date column to the trailing edge.
            c1.weightx = 1;
            c1.weighty = 1;
            // Text aligns to the leading edge and the date to the trailing edge, mirrored for
            // right-to-left locales.
            c1.anchor = UiHelper.isRtl() ? GridBagConstraints.EAST : GridBagConstraints.WEST;
            c1.fill = GridBagConstraints.NONE;
            smallPanel.add(slabel1, c1);
            // Second line of message entry
            c1.gridy = 1;
            c1.weightx = 0;
            c1.weighty = 0;
            c1.anchor = UiHelper.isRtl() ? GridBagConstraints.EAST : GridBagConstraints.WEST;
            c1.fill = GridBagConstraints.NONE;
            smallPanel.add(slabel2, c1);
            // Date line of message entry
            c1.gridx = 2;
            c1.gridy = 0; // Messing with this can move date around
            c1.anchor = UiHelper.isRtl() ? GridBagConstraints.WEST : GridBagConstraints.EAST;
            smallPanel.add(sdate, c1);
            // Add attachment icon below the date
            c1.gridy = 1; // Messing with this can move icon around
            c1.anchor = UiHelper.isRtl() ? GridBagConstraints.NORTHWEST : GridBagConstraints.NORTHEAST;
            smallPanel.add(sattachment, c1);
            smallPanel.setOpaque(true);
            
            // Create dateformat
            df = DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT, app.locale);
        }
        
        public int getDefaultRowHeight() {
            return smallPanel.getPreferredSize().height;
        }
        public int getSelectedRowHeight() {
            // Returns the same height as getDefaultRowHeight, so a row keeps its height whether or
            // not it is selected.
            return smallPanel.getPreferredSize().height;
        }

        @Override
        public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column) {
            String label1;
            String label2;
            String date;
            ImageIcon attachmentImg = null;
            int iusage = MsgIconType.DEFAULT.ordinal();

            // A null cell value means the row's data has not arrived yet; it shows the loading
            // text with the default icon and no date.
            if (value == null) {
                label1 = app.rb.getString("messageLoading");
                label2 = "";
                date = "";
            }
            else {
                MessageMetaData msg = (MessageMetaData)value;
                label2 = msg.summary;
                // The order of checks decides the type: a blank username means an unknown sender;
                // then it counts as sent by us when a positive uid equals our user id, or when uid
                // is 0 and the username equals ours; anything else counts as received.
                if (msg.sender.username == null || msg.sender.username.isEmpty()) {
                    label1 = app.rb.getString("unknownSender");

                } else if ((msg.sender.uid > 0 && msg.sender.uid == app.config.userId)
                || (msg.sender.uid == 0 && msg.sender.username.equals(app.config.username))) {
                    label1 = app.rb.getString("sentTo") + " ";
                    if (msg.group != null && !msg.group.isEmpty()) {
                        // Sent to group
                        label1 += RealMessageList.humanizeGroup(msg.group);
                        iusage = MsgIconType.SENT_GROUP.ordinal();
                    }
                    else {
                        label1 += StringHelpers.makeCommaSeparatedList(msg.receivers);
                        iusage = MsgIconType.SENT_ADHOC.ordinal();
                    }
                    // Aggregate delivery and open status
                    if (msg.received <= 1) {// dead message delivery
                        iusage = MsgIconType.SENT_RED_RED.ordinal();
                    }
                    else if (msg.received == msg.total) {
                        if (msg.opened <= 1) {// dead by open
                            iusage = MsgIconType.SENT_GREEN_RED.ordinal();
                        } else if (msg.opened == msg.total) {
                            iusage = MsgIconType.SENT_GREEN_GREEN.ordinal();
                        }
                        else {
                            iusage = MsgIconType.SENT_GREEN_YELLOW.ordinal();
                        }
                    }
                    else {
                        if (msg.opened <= 1) {// dead by open
                            iusage = MsgIconType.SENT_YELLOW_RED.ordinal();
                        } else  {
                            iusage = MsgIconType.SENT_YELLOW_YELLOW.ordinal();                        
                        }
                    }
                }
                else {
                    // received
                    label1 = msg.sender.username;
                    if (msg.group != null && !msg.group.isEmpty()) {
                        // Received in a group
                        label1 +=  " " + app.rb.getString("tol") + " " + RealMessageList.humanizeGroup(msg.group);
                        // Any status other than OPENED gets the unopened icon.
                        if (msg.status == MessageStatus.OPENED)
                            iusage = MsgIconType.RECEIVED_OPENED_GROUP.ordinal();
                        else
                            iusage = MsgIconType.RECEIVED_UNOPENED_GROUP.ordinal();
                    }
                    else {
                        if (msg.status == MessageStatus.OPENED)
                            iusage = MsgIconType.RECEIVED_OPENED_ADHOC.ordinal();
                        else
                            iusage = MsgIconType.RECEIVED_UNOPENED_ADHOC.ordinal();
                    }
                }
                if (msg.timestamp != null) {
                    // Add Date stamp
                    date = df.format(msg.timestamp);
                }
                else {
                    date = "";
                }
                // Bit value 2 of the type field alone decides whether the attachment icon shows;
                // otherwise it stays null, which clears the icon left from the row drawn before.
                if ((msg.type & 2) != 0) {
                    attachmentImg = images[MsgIconType.HAS_ATTACHMENT.ordinal()];
                }
            }
            //Set icons
            sicon.setIcon(images[iusage]);
            sattachment.setIcon(attachmentImg);
                    //Set text
            slabel1.setText(label1);
            slabel2.setText(label2);
            sdate.setText(date);

            // Both text labels get an explicit foreground. sdate has none of its own, so it
            // follows the panel's foreground.
            if (isSelected) {
                smallPanel.setBackground(table.getSelectionBackground());
                smallPanel.setForeground(table.getSelectionForeground());
                slabel1.setForeground(table.getSelectionForeground());
                slabel2.setForeground(table.getSelectionForeground());
                int height = getSelectedRowHeight();
                // setRowHeight resizes and repaints the table, which calls this renderer again, so
                // the height is set only when it differs; this stops a repaint loop.
                if (table.getRowHeight(row) != height) {
                   table.setRowHeight(row, height);
                }
            } else {
                smallPanel.setBackground(table.getBackground());
                smallPanel.setForeground(table.getForeground());
                slabel1.setForeground(table.getForeground());
                slabel2.setForeground(table.getForeground());
                int height = getDefaultRowHeight();
                if (table.getRowHeight(row) != height) {
                   table.setRowHeight(row, height);
                }
            }
            return smallPanel;
        }
    }

    /**
     * Handles only the context menu; plain clicks are left to the table's own selection handling.
     */
    final class TableMouseListener implements MouseListener {

        @Override
        public final void mouseClicked(final MouseEvent e) {
        }

        @Override
        public final void mousePressed(final MouseEvent e) {
            // Both press and release are checked because platforms differ on which of the two is
            // the popup trigger.
            this.maybeShowPopup(e);
        }

        @Override
        public final void mouseReleased(final MouseEvent e) {
            this.maybeShowPopup(e);
        }

        @Override
        public final void mouseEntered(final MouseEvent e) {
        }

        @Override
        public final void mouseExited(final MouseEvent e) {
        }

        private void maybeShowPopup(MouseEvent e) {
          // The menu is for the selected row, not for the row under the pointer, and it only
          // appears when some row is selected and has data.
          if (e.isPopupTrigger() && table.getSelectedRowCount() > 0) {
              Debug.debug0(8, "MLV: maybeShowPopup: mid: " + currSelectedMsgId);
              int rn = table.getSelectedRow();
              MessageMetaData meta = (rn < 0) ? null : messageList.getValueAt(rn);
              if (meta != null) {
                  Debug.debug1(8, "MLV: Show popup for ", meta.mid);
                  // A new menu is built on each trigger, so its items always match the message
                  // view's current flags.
                  popup = new JPopupMenu(app.rb.getString("messageActions"));
                  // Bit 1 adds reply, bit 2 adds reply all, bit 4 adds delete. Example: flags 5
                  // gives reply and delete. With flags 0 an empty menu is still shown.
                  int flags = messageView.getDisplayMessageButtonVisibility();
                  if ((flags & 1) > 0) {
                      JMenuItem item = popup.add(app.rb.getString("reply"));
                      item.setActionCommand("reply");
                      item.addActionListener(MessageListView.this);
                  }
                  if ((flags & 2) > 0) {
                      JMenuItem item = popup.add(app.rb.getString("replyAll"));
                      item.setActionCommand("replyAll");
                      item.addActionListener(MessageListView.this);
                  }
                  if ((flags & 4) > 0) {
                      JMenuItem item = popup.add(app.rb.getString("delete"));
                      item.setActionCommand("delete");
                      item.addActionListener(MessageListView.this);
                  }
                  popup.show(e.getComponent(), e.getX(), e.getY());
              }
          }
      }
    }
    
    @Override
    public void actionPerformed(ActionEvent ae)
    {
        // These command strings must match the ones set on the popup items; any other command is
        // ignored.
        if (ae.getActionCommand().equals("reply")) {
            messageView.reply();
        }
        else if (ae.getActionCommand().equals("replyAll")) {
            messageView.replyAll();        
        }
        else if (ae.getActionCommand().equals("delete")) {
            messageView.deleteMsg();
        }
    }
}
