/*
 * Swing panel that shows one message and composes outgoing ones, with a read-only display panel
 * stacked above an edit panel. A shared ViewType bit set decides what is visible: every setType
 * call pushes the new value to both panels, so DISPLAY, EDIT or both together (COMBO, used for
 * replies) appear. Messages come either from the local message list or through the message()
 * listener callback, and are rendered as escaped HTML with an optional Base64 image. Reply actions
 * fill the edit panel with recipients. Sending strips HTML with Jsoup and, when an image is
 * attached, shrinks and JPEG-encodes it on a SwingWorker until it fits the size limit, then hands
 * the message to the app's messaging list.
 */
package com.milalia.eptt.desktop.app;

import com.milalia.eptt.core.common.ContactList;
import com.milalia.eptt.core.common.GroupList;
import com.milalia.eptt.core.common.Message;
import com.milalia.eptt.core.common.MessageMetaData;
import com.milalia.eptt.core.common.MessageParticipant;
import com.milalia.eptt.core.common.OutgoingMessage;
import com.milalia.eptt.core.platform.Debug;

import java.awt.ComponentOrientation;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Image;
import java.awt.MediaTracker;
import java.awt.RenderingHints;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.ComponentListener;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.image.BufferedImage;
import java.awt.image.ImageObserver;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.text.DateFormat;

import javax.imageio.ImageIO;
import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JEditorPane;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.ProgressMonitor;
import javax.swing.SwingUtilities;
import javax.swing.SwingWorker;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.filechooser.FileNameExtensionFilter;

import org.apache.commons.codec.binary.Base64;
import org.jsoup.Jsoup;

/**
 * Outer panel that owns the state both inner panels read: the message list, the date format and
 * the viewType flags.
 */
public class MessageView extends JPanel implements RealMessageList.MessageListener {
    private static final long serialVersionUID = -8026915980370137883L;

    /**
     * Upper bound in bytes for the JPEG attached to an outgoing message. encodeImage in the edit
     * panel compares against it, and resizeImage aims for a size between 90% of it (921600) and
     * the bound itself.
     */
    private static final int BITMAP_MAX_DATA_SIZE = 1024000;  

    private DesktopEpttApp app;
    private RealMessageList messageList;
    private BoxLayout layout;
    /**
     * A single instance shared by both panels. Its type starts at NONE (0), so both panels stay
     * hidden until a type bit is added.
     */
    private ViewType viewType = new ViewType();
    private MessageDisplayView displayView;
    private MessageEditView editView;

    /**
     * Date in MEDIUM style and time in SHORT style in the app locale, used for the header
     * timestamp.
     */
    private DateFormat df;

    /**
     * Adds both panels, hidden, to a vertical BoxLayout with display above edit. The view is
     * registered as a message listener only when scrollLock is true, so only such a view receives
     * messages pushed through message().
     */
    MessageView(DesktopEpttApp app, boolean scrollLock) {
        this.app = app;
        
        messageList = this.app.messaging;
        df = DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.SHORT, this.app.locale);

        displayView = new MessageDisplayView();
        displayView.setVisible(false);
        editView = new MessageEditView();
        editView.setVisible(false);
        layout = new BoxLayout(this, BoxLayout.Y_AXIS);
        setLayout(layout);
        add(displayView);
        add(editView);
        
        // Orientation follows the locale, so a right-to-left locale mirrors the layout.
        applyComponentOrientation(ComponentOrientation.getOrientation(this.app.locale));

        if (scrollLock) {
            this.app.messaging.addMessageListener(this);
        }
    }

    /**
     * Load the message matching the given id.
     * 
     * @param mid the id of message to load
     */
    public void loadMessage(long mid) {
        // Negative ids are ignored and the display is left unchanged.
        if (mid >= 0) {
            final long messageId = mid;

            // The display enters the loading state first. This clears currentDisplayMsg unless the
            // same message is already shown, and that is what lets showMessage accept the message
            // afterwards.
            displayView.loadingMessageInd(messageId);
            final Message message;
            
            // When the message list has no copy, a fetch is requested from the message manager.
            // The display keeps its loading text until message() is called with a message.
            if ((message = messageList.getMessage(messageId)) == null) {
                app.getMessageManager().getMessage(messageId);
            } else {
                // A cached message is shown through invokeLater, so the display update runs on the
                // event dispatch thread after the current event finishes.
                SwingUtilities.invokeLater(new Runnable() {
                    public void run() {
                        message(message);
                    }
                });                    
            }
        }
    }

    public ViewType getViewType() {
        return viewType;
    }

    /**
     * Adds the EDIT bit without clearing DISPLAY, so a message already on screen stays visible
     * above the draft.
     */
    public void composeNewMessage(ContactList.Entry[] recipients) {
        viewType.addType(ViewType.EDIT);
        editView.composeMessage(recipients);
    }

    public void composeNewMessage(GroupList.Entry recipientGroup) {
        viewType.addType(ViewType.EDIT);
        editView.composeMessage(recipientGroup);
    }

    /**
     * Listener callback, and also the path loadMessage uses. The DISPLAY bit is added only when it
     * is missing, because addType re-applies visibility to both panels.
     */
    @Override
    public void message(Message message) {
        displayView.showMessage(message);

        if (!viewType.hasType(ViewType.DISPLAY)) {
            viewType.addType(ViewType.DISPLAY);
        }
    }

    public void addMessageEditViewComponentListener(ComponentListener listener) {
        editView.addComponentListener(listener);
    }

    public void reply() {
        displayView.reply();
    }

    public void replyAll() {
        displayView.replyAll();
    }

    public void deleteMsg() {
        displayView.deleteMsg();
    }

    /**
     * Computes the buttons as if a compose had been cancelled, so the reply bits are left out
     * while an edit window is open.
     */
    public int getDisplayMessageButtonVisibility() {
        return displayView.getDisplayMessageButtonVisibility(true);
    }

    /**
     * Method to display error dialog.
     */
    private void showImageError(ImageError error) {
        // The error enum is formatted into the localised text by its name, for example
        // ZERO_SIZE_IMAGE.
        JOptionPane.showOptionDialog(
                this,
                String.format(app.rb.getString("mesgEncodeErrorSend"), error),
                app.rb.getString("error"),
                JOptionPane.DEFAULT_OPTION,
                JOptionPane.ERROR_MESSAGE,
                null,
                new Object[] { app.rb.getString("ok") },
                app.rb.getString("ok"));
    }

    /**
     * Method to display an error dialog for image save.
     */
    private void showImageSaveError(ImageError error) {
        JOptionPane.showOptionDialog(
                this,
                String.format(app.rb.getString("mesgEncodeErrorSave"), error),
                app.rb.getString("error"),
                JOptionPane.DEFAULT_OPTION,
                JOptionPane.ERROR_MESSAGE,
                null,
                new Object[]{app.rb.getString("ok")},
                app.rb.getString("ok"));
    }

    /**
     * Redraws the icon's image into a new RGB buffer of the requested size and swaps that buffer
     * into the same ImageIcon, so callers see the change through the object they passed. A size
     * that is zero or negative in either axis returns without change.
     */
    private void scaleImageIcon(ImageIcon imageIcon,int width,int height) {
        if (!isDimensionsValid(new Dimension(width, height)))
            return;
        
        try {
            // TYPE_INT_RGB has no alpha channel, so any transparency in a PNG or GIF source is
            // lost in the scaled copy.
            BufferedImage resizedImage = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);  
            Graphics2D g = resizedImage.createGraphics();  
            g.addRenderingHints(new RenderingHints(RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_SPEED));
            g.drawImage(imageIcon.getImage(), 0, 0, width, height, null);

            // Any failure during drawing is only logged, and the icon keeps its previous image.
            imageIcon.setImage(resizedImage);
        } catch (Exception ex) {
            Debug.debug0(1, "MV: scaleImageIcon scaling error");
            ex.printStackTrace();
        }
    }    

    /**
     * Applied to message text before it goes into the HTML editor pane, so the text shows
     * literally instead of being parsed as markup.
     */
    private static String escapeHtml(String text) {
        StringBuilder sb = new StringBuilder(text.length());
        // Five HTML-significant characters are replaced with entities. For example, a<b becomes
        // a&lt;b.
        for (char ch : text.toCharArray()) {
            switch (ch) {
            case '&': sb.append("&amp;"); break;
            case '<': sb.append("&lt;"); break;
            case '>': sb.append("&gt;"); break;
            case '"': sb.append("&quot;"); break;
            case '\'': sb.append("&#39;"); break;
            default: sb.append(ch);
            }
        }
        return sb.toString();
    }

    /**
     * A zero or negative value in either axis is rejected. For example, scaling a 10x1 image by
     * 0.5 gives height 0, and the scale is skipped here.
     */
    private boolean isDimensionsValid(Dimension d) {
        boolean rc;
        if (d.width <= 0 || d.height <= 0) {
            rc = false;
            Debug.debug0(1, "MV: isDimensionsValid false. width= " + d.width + " height " + d.height);
        } else {
            rc = true;
        }
        return rc;
    }

    /**
     * Scale the image down, keeping its aspect ratio, if it is wider than the given size.
     *
     * @param origImage image to scale
     * @param maxSize size to fit into
     */
    private void scaleImageIfNeeded(ImageIcon origImage, Dimension maxSize){
        // Only width is checked. A 1600x1200 image in an 800-wide panel gets factor 0.5 and
        // becomes 800x600, while a tall narrow image keeps its full height and relies on the
        // scroll pane. Images narrower than the panel are never enlarged.
        double scaleFactor = 1;
        int origWidth = origImage.getIconWidth();
        int origHeight = origImage.getIconHeight();

        if (origWidth > maxSize.width) {
            scaleFactor = (double)maxSize.width / (double) origWidth;
        }
        
        if (scaleFactor != 1) {
            scaleImageIcon(origImage,(int)(origWidth * scaleFactor), (int)(origHeight * scaleFactor));
        }
    }

    /**
     * Method to find a specified dimension that will fit the given boundaries.
     *
     * @param org Dimension of original item
     * @param target dimension of boundary
     * @return dimension that fits within boundary
     */
    Dimension getScaledDimension(Dimension org, Dimension target) {
        // When both axes already fit, the same object is returned rather than a copy.
        if (org.width <= target.width && org.height <= target.height) {
            return org;
        }

        // Using the smaller ratio makes both sides fit. Fitting 3000x2000 into 1920x1080 gives
        // ratios 0.64 and 0.54, so 0.54 is used and the result is 1620x1080.
        double ratio = Math.min(target.getWidth()/org.getWidth(), target.getHeight()/org.getHeight());
        return new Dimension((int)(org.width * ratio), (int)(org.height * ratio));

    }

    private void displayFullImage(ImageIcon scaledImage) {
        // The dialog gets a new ImageIcon wrapping the same Image, so scaling it in place leaves
        // the caller's icon untouched.
        Dimension screenSize = Toolkit.getDefaultToolkit().getScreenSize();

        JDialog d = new JDialog();
        ImageIcon origImage = new ImageIcon(scaledImage.getImage());

        // Make sure original height/width isn't larger than screen size.
        Dimension imageSize = getScaledDimension(new Dimension(origImage.getIconWidth(), origImage.getIconHeight()), screenSize);

        scaleImageIcon(origImage, imageSize.width, imageSize.height);

        JLabel jl = new JLabel(origImage);
        d.add(jl);
        // The dialog is modal, so setVisible blocks the caller until it is closed.
        d.setModal(true);
        d.pack();
        d.setVisible(true);
    }

    // Mouse listeners to display full image (from scaled original image)
    private abstract class ImageListenerNull implements MouseListener {
        public void mouseReleased(MouseEvent event) {}
        public void mousePressed(MouseEvent event) {}
        public void mouseExited(MouseEvent event) {}
        public void mouseEntered(MouseEvent event) {}
    }

    /**
     * Bit set of visible panels. COMBO equals DISPLAY|EDIT, so hasType(COMBO) holds only when both
     * bits are set, and removing EDIT from COMBO leaves DISPLAY.
     */
    public class ViewType {
        public static final int NONE     = 0x0;
        public static final int DISPLAY  = 0x1;
        public static final int EDIT     = 0x2;
        public static final int COMBO    = 0x3;  // Reply, ReplyAll

        private int type;

        public int getType() {
            return type;
        }

        /**
         * Every change re-applies visibility to both panels, even one that sets the same value,
         * and that is what actually shows or hides them.
         */
        public void setType(int type) {
            this.type = type;

            displayView.setViewType(this);
            editView.setViewType(this);
        }

        public void addType(int type) {
            setType(this.type | type);
        }

        public void removeType(int type) {
            setType(this.type & ~type);
        }

        /**
         * Every requested bit must be set. With type DISPLAY, hasType(DISPLAY) is true but
         * hasType(COMBO) is false, and hasType(NONE) is always true.
         */
        public boolean hasType(int type) {
            if ((this.type & type) == type) {
                return true;
            } else {
                return false;
            }
        }

        /**
         * Bits are joined without a separator, so COMBO prints DISPLAYEDIT and NONE prints an
         * empty string.
         */
        @Override
        public String toString() {
            String result = "";
            if ((type & DISPLAY) == DISPLAY) {
                result += "DISPLAY";
            }
            if ((type & EDIT) == EDIT) {
                result += "EDIT";
            }
            return result;
        }
    }

    /* Errors that can occur while processing an image */
    enum ImageError {
        NONE,
        ZERO_SIZE_IMAGE,
        IMAGE_TOO_LARGE,
        ERROR_WRITING_TO_BYTE_STREAM,
        ERROR_LOADING_IMAGE,
        ERROR_SCALING_IMAGE,
        ERROR_DRAWING_TO_BUFFER,
        ERROR_WRITING_TO_FILE
    }

    /**
     * Read-only panel for the current message: header labels, an HTML pane, an optional image and
     * the reply, reply-all and delete buttons. currentDisplayMsg decides whether an incoming
     * message may replace what is shown. imageIconOut keeps the unscaled image, which is used for
     * resizing and full-size viewing, while saving writes the scaled label icon.
     */
    class MessageDisplayView extends JPanel implements ActionListener {
        /** Bitmap positions for buttons.  **/
        static final int SHOW_REPLY_BIT     = 0;
        /**
         * Shifting 1 left by each position gives the masks: reply is 1, reply all is 2 and delete
         * is 4.
         */
        static final int SHOW_REPLY_ALL_BIT = 1;
        static final int SHOW_DELETE_BIT    = 2;

        JLabel uiFrom = new JLabel();
        JLabel uiTo = new JLabel();
        JLabel uiTimestamp = new JLabel();
        JEditorPane uiMessage = new JEditorPane();

        JLabel uiImage = new JLabel();  // Contains image at scaled size
        JScrollPane uiImagePane = null; // Wraps label

        JButton btnReply = new JButton(app.rb.getString("reply"));
        JButton btnReplyAll = new JButton(app.rb.getString("replyAll"));
        JButton btnDelete = new JButton(app.rb.getString("delete"));

        /** Holds original image for display */
        ImageIcon imageIconOut;

        /** Holds reference to message currently loaded */
        Message currentDisplayMsg;

        /**
         * Lays out a single GridBag column of recipients, sender, timestamp, message text and
         * image, then puts the three buttons side by side in row 5.
         */
        MessageDisplayView() {
            setLayout(new GridBagLayout());
            applyComponentOrientation(ComponentOrientation.getOrientation(app.locale));
            setBorder(BorderFactory.createCompoundBorder(
                BorderFactory.createEtchedBorder(),
                BorderFactory.createEmptyBorder(2, 2, 2, 2)));

            GridBagConstraints c = new GridBagConstraints();
            c.gridwidth = GridBagConstraints.REMAINDER;
            c.anchor = GridBagConstraints.NORTHWEST;
            c.fill = GridBagConstraints.HORIZONTAL;
            add(uiTo, c);
            c.gridx = 0;
            c.gridy = 1;
            add(uiFrom, c);
            c.gridx = 0;
            c.gridy = 2;
            uiTimestamp.setFont(new Font("SansSerif", Font.PLAIN, 12));
            add(uiTimestamp, c);

            c.gridx = 0;
            c.gridy = 3;
            // The message row gets weight 0.1 and the image row 1.0, so most extra height goes to
            // the image.
            c.weightx = 0.1;
            c.weighty = 0.1;
            c.fill = GridBagConstraints.BOTH;
            uiMessage.setContentType("text/html");
            uiMessage.setEditable(false);
            uiMessage.setFont(new Font("SansSerif", Font.PLAIN, 12));
            add(new JScrollPane(uiMessage), c);
            
            c.gridx = 0;
            c.gridy = 4;
            c.weightx = 1.0;
            c.weighty = 1.0;
            // The image pane starts hidden and is shown only when a message carries an image.
            uiImagePane = new JScrollPane(uiImage, JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED, JScrollPane.HORIZONTAL_SCROLLBAR_AS_NEEDED);
            uiImage.addMouseListener(new ImageListener());
            uiImagePane.addComponentListener(new ResizeListener());
            uiImagePane.setMinimumSize(new Dimension(50, 50));
            uiImagePane.setVisible(false);

            // Add context control component to scrollpane to enable right-click menu 
            JMenuItem item = new JMenuItem(app.rb.getString("saveAs"), KeyEvent.VK_S);
            item.getAccessibleContext().setAccessibleDescription(app.rb.getString("saveImageFile"));
            // The "save" command reaches saveImage through actionPerformed.
            item.setActionCommand("save");
            item.addActionListener(this);

            JPopupMenu popup = new JPopupMenu();
            popup.add(item);
            uiImagePane.setComponentPopupMenu(popup);

            add(uiImagePane, c);

            c.gridx = 0;
            c.gridy = 5;
            // From here each button takes one column. The earlier REMAINDER width made every row
            // above span the full width.
            c.gridwidth = 1;

            c.weightx = 0.0;
            c.weighty = 0.0;
            c.fill = GridBagConstraints.NONE;

            btnReply.setMnemonic(KeyEvent.VK_R);
            btnReply.setActionCommand("reply");
            btnReply.addActionListener(this);
            // Buttons start hidden until setButtonVisibility reveals them for a loaded message.
            btnReply.setVisible(false);
            add(btnReply, c);

            c.gridx = 1;

            btnReplyAll.setMnemonic(KeyEvent.VK_A);
            btnReplyAll.setActionCommand("reply all");
            btnReplyAll.addActionListener(this);
            btnReplyAll.setVisible(false);
            add(btnReplyAll, c);

            c.gridx = 2;

            btnDelete.setMnemonic(KeyEvent.VK_T);
            btnDelete.setActionCommand("delete");
            btnDelete.addActionListener(this);
            btnDelete.setVisible(false);
            add(btnDelete, c);
        }

        /**
         * Panel visibility follows the DISPLAY bit, and button visibility is recomputed at the
         * same time.
         */
        void setViewType(ViewType type) {
            setVisible(type.hasType(ViewType.DISPLAY));
            setButtonVisibility(type);
        }

        /**
         * Set reply, reply all and delete button visibility for the displayed message.
         */
        void setButtonVisibility(ViewType type) {
            boolean showReply = false;
            boolean showReplyAll = false;
            boolean showDelete = false;

            // Buttons appear only when a message is loaded and the view type is exactly DISPLAY.
            // In COMBO, or with EDIT added, all three are hidden.
            if ((currentDisplayMsg != null) && (MessageView.this.viewType.getType() == ViewType.DISPLAY)) {
                int buttonVisBitMap = getDisplayMessageButtonVisibility(false);
                // Each bit is tested against its mask. A bitmap of 5 (reply plus delete) shows
                // Reply and Delete and hides Reply All.
                showReply = (buttonVisBitMap & (1 << SHOW_REPLY_BIT)) > 0;
                showReplyAll = (buttonVisBitMap & (1 << SHOW_REPLY_ALL_BIT)) > 0;
                showDelete = (buttonVisBitMap & (1 << SHOW_DELETE_BIT)) > 0;
            }

            btnReply.setVisible(showReply);
            btnReplyAll.setVisible(showReplyAll);
            btnDelete.setVisible(showDelete);
        }

        /**
         * A message counts as ours when its metadata's sender uid equals the configured user id.
         * Missing metadata or a missing sender counts as not ours.
         */
        boolean isMsgFromUs(Message msg) {
            MessageMetaData mmd = app.messaging.getMessageMetaData(msg.mid);
            if (mmd != null && mmd.sender != null) { 
                if (mmd.sender.uid == app.config.userId)
                    return true;
            }
            
            return false;
        }

        /**
         * Builds the button bitmap, with Delete (bit 2) always set. When composeWasCanceledFlag is
         * true and an EDIT or COMBO window is open, only Delete remains. When the flag is false,
         * the reply bits depend only on the message.
         */
        int getDisplayMessageButtonVisibility(boolean composeWasCanceledFlag) {
            boolean editReplyWindowExists =
                MessageView.this.viewType.hasType(ViewType.EDIT) ||
                MessageView.this.viewType.hasType(ViewType.COMBO);
            int buttonVisDesign = (1 << SHOW_DELETE_BIT);

            final Message msg = currentDisplayMsg;
            boolean isMsgFromUs = isMsgFromUs(msg);
            // allowReply is false only when the flag is true and an edit window exists.
            boolean allowReply = !composeWasCanceledFlag || (composeWasCanceledFlag && !editReplyWindowExists);

            // Reply only to messages sent by someone else.
            if (!isMsgFromUs && allowReply)
                buttonVisDesign |= (1 << SHOW_REPLY_BIT);

            // Reply all for group or multi-receiver messages, or messages we sent.
            final MessageMetaData mmd = app.messaging.getMessageMetaData(msg.mid);
            // Examples: a one-to-one message from someone else gets reply and delete, 1|4 = 5. A
            // group message from someone else, or one with two or more receivers, also gets reply
            // all, giving 7. Our own message to one person gets 2|4 = 6.
            if (((mmd != null && (mmd.gid != 0 || (mmd.receivers != null && mmd.receivers.length > 1))) ||
                    isMsgFromUs) && allowReply)
            {
                buttonVisDesign |= (1 << SHOW_REPLY_ALL_BIT);
            }

            return buttonVisDesign;
        }

        /**
         * Asking for the message already shown returns early and leaves it on screen. Otherwise
         * currentDisplayMsg is cleared so that showMessage will accept the next message, and the
         * loading text is shown.
         */
        void loadingMessageInd(long mid) {
            Debug.debug0(8, "Loading msg: "+mid);
            if (currentDisplayMsg != null && currentDisplayMsg.mid == mid) {
                return;
            }
            currentDisplayMsg = null;
            // clearMessageUI also cancels any draft in the edit panel.
            clearMessageUI();
            uiMessage.setText(app.rb.getString("messageLoading"));
        }

        void showMessage(Message message) {
            // A message is accepted only when nothing is pinned (after loadingMessageInd) or when
            // its id matches the one shown. Any other message is ignored, so callbacks for
            // unrelated messages do not replace the display.
            if (currentDisplayMsg == null || currentDisplayMsg.mid == message.mid) {
                currentDisplayMsg = message;
                MessageMetaData mmd = messageList.getMessageMetaData(message.mid);

                boolean msgFromUs = isMsgFromUs(message);
                
                String from = "";
                // Messages from others show their sender, and our own messages show a delivery
                // summary instead.
                if (mmd != null && mmd.sender != null && !msgFromUs) {
                    from = app.rb.getString("from") + ": " + mmd.sender.username;
                } else if (mmd != null) {
                    // Each count drops one for ourselves and stops at zero. With received 3,
                    // opened 2 and total 4, the format receives 2, 3, 1 and 3.
                    int accountedForUsAsReceived = (mmd.received > 0) ? mmd.received - 1 : 0;
                    int accountedForUsAsOpened = (mmd.opened > 0) ? mmd.opened - 1 : 0;
                    int accountedForUsAsTotal = (mmd.total > 0) ? mmd.total - 1 : 0;

                    from = String.format(app.rb.getString("mesgSentStatusSummary"), accountedForUsAsReceived,
                            accountedForUsAsTotal, accountedForUsAsOpened, accountedForUsAsTotal);
                }
                
                // Contacts are listed without our own name. When none remain, the group label is
                // used instead, and a result equal to our own username is blanked.
                String to = getReceiverContactsAsString(true, mmd);
                if ((to == null) || (to.isEmpty())) {
                    to = getReceiverGroupAsString(mmd);
                } else if (to.equals(app.config.username)) {
                    to = "";
                }
                
                // A null group label, which happens only when there is no metadata, becomes empty,
                // and only a non-empty list gets the localised prefix.
                if (to == null) {
                    to = "";
                } else if (!to.isEmpty()) {
                    to = app.rb.getString("to") + ": " + to;
                }
                
                String timestamp = (mmd != null && mmd.timestamp != null) ? df.format(mmd.timestamp) : "";
                // Every backslash is removed before escaping, and a null text gives an empty body.
                String theMessage = (message.text != null) ? escapeHtml(message.text.replaceAll("\\\\", "")) : "";

                if (message.image != null) {
                    try {
                        // An IllegalArgumentException while decoding or building the icon is only
                        // logged, and the text part is still shown.
                        byte[] val  = Base64.decodeBase64(message.image);
                        ImageIcon imageIcon = new ImageIcon(val);

                        // Store original image clone for later scaling
                        imageIconOut = new ImageIcon(val);
                        
                        // The image is fitted to the width of this panel. The second ImageIcon,
                        // built from the same bytes, stays unscaled for resizing and full-size
                        // viewing.
                        scaleImageIfNeeded(imageIcon, getSize());
                        uiImage.setIcon(imageIcon);
                        uiImagePane.setVisible(true);
                    } catch (IllegalArgumentException ex) {
                        Debug.debug0(1, "MessageView::showMessage() unable to decode message image.");
                        ex.printStackTrace();
                    }
                }
                
                uiFrom.setText(from);
                uiTo.setText(to);
                uiTimestamp.setText(timestamp);
                uiMessage.setText(theMessage);

                // Buttons are computed after currentDisplayMsg is set, because the bitmap reads
                // it.
                setButtonVisibility(viewType);
            } else {
                return;
            }
        }

        /**
         * Resets every display widget and hides the buttons and the image pane, but keeps
         * currentDisplayMsg, which deleteMsg needs for the id. It also cancels the edit panel's
         * draft, which clears the EDIT bit.
         */
        void clearMessageUI() {
            uiFrom.setText("");
            uiTo.setText("");
            uiTimestamp.setText("");
            uiMessage.setText("");
            uiMessage.setEditable(false);
            uiImage.setText("");
            uiImage.setIcon(null);
            uiImagePane.setVisible(false);
            btnReply.setVisible(false);
            btnReplyAll.setVisible(false);
            btnDelete.setVisible(false);
            
            editView.cancelMessage();
        }

        void reply() {
            MessageMetaData mmd = messageList.getMessageMetaData(currentDisplayMsg.mid);
            
            // Reply goes to the sender only, whatever the number of original recipients
            MessageMetaData mmdReceivers = new MessageMetaData();
            mmdReceivers.receivers = new MessageParticipant[1];
            mmdReceivers.receivers[0] = mmd.sender;
            
            OutgoingMessage msg = new OutgoingMessage(mmdReceivers);
            
            // COMBO shows both panels, so the original stays above the reply. Because the type is
            // no longer exactly DISPLAY, the display buttons are hidden.
            viewType.setType(ViewType.COMBO);
            editView.composeMessage(msg, mmdReceivers);
        }

        /**
         * For a message from bob to us and carol, the receivers become us, carol and bob.
         */
        void replyAll() {
            MessageMetaData mmd = messageList.getMessageMetaData(currentDisplayMsg.mid);
            
            MessageMetaData mmdReceivers = new MessageMetaData();
            
            if (mmd.gid == 0 && mmd.sender.uid != app.config.userId) { // Not a group message, and delivered to us from someone else.

                //  Lets construct a user list so response reaches the sender and whoever else it was delivered to.
                mmdReceivers.receivers = new MessageParticipant[mmd.receivers.length + 1];
                for (int i = 0; i < mmd.receivers.length; i++) { 
                    mmdReceivers.receivers[i] = mmd.receivers[i];
                }

                mmdReceivers.receivers[mmd.receivers.length] = mmd.sender;
                
            } else {
                // For a group message or one we sent, the metadata object returned by
                // getMessageMetaData is reused with its receivers replaced by the sender alone, so
                // its gid travels with the reply.
                mmdReceivers = mmd;

                // Otherwise reply to the sender only.
                mmdReceivers.receivers = new MessageParticipant[1];
                mmdReceivers.receivers[0] = mmd.sender;
            }
            
            OutgoingMessage msg = new OutgoingMessage(mmdReceivers);
        
            viewType.setType(ViewType.COMBO);
            editView.composeMessage(msg, mmdReceivers);
        }

        /**
         * The UI is cleared before deletion. currentDisplayMsg still holds the message at that
         * point, so its id is available.
         */
        void deleteMsg() {
            clearMessageUI();
            app.messaging.deleteMessage(currentDisplayMsg.mid);
        }

        /**
         * Save image file to disk.
         */
        private void saveImage() {
            // Saves the scaled image shown in the label, not the original, as JPEG.
            JFileChooser fc = new JFileChooser();
            fc.setMultiSelectionEnabled(false);
            fc.resetChoosableFileFilters(); // Remove the default filters.
            
            fc.addChoosableFileFilter(new FileNameExtensionFilter("JPEG (*.JPG, *.JPEG)", "jpg", "jpeg"));
            
            switch (fc.showSaveDialog(this)) {
            case JFileChooser.APPROVE_OPTION:
                File file = fc.getSelectedFile();
                if (file != null && uiImage.getIcon() != null) {
                    boolean overwriteFlag = true;
                    // The overwrite check uses the same suffix rule as encodeImage. "photo" and
                    // "photo.jpeg" are checked as "photo.jpg" and "photo.jpeg.jpg", while
                    // "PHOTO.JPG" is kept as it is because the test ignores case.
                    File target = file.getAbsolutePath().toLowerCase().endsWith(".jpg") ? file : new File(file.getAbsolutePath() + ".jpg");
                    if (target.exists()) {
                        switch(JOptionPane.showOptionDialog(this,
                                target + app.rb.getString("fileExists"),
                                app.rb.getString("saveAs"), JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE,
                                null, new Object[]{app.rb.getString("yes"), app.rb.getString("no")},
                                app.rb.getString("yes"))) {
                            case JOptionPane.YES_OPTION:
                                break;
                            // Any answer other than Yes, including closing the dialog, skips the
                            // save.
                            default:
                                overwriteFlag = false;
                        }
                    }
                    
                    if (overwriteFlag) {
                        saveFile((ImageIcon) uiImage.getIcon(), file);
                    }
                } else {
                    // Having no file or no icon is reported as a zero-size image.
                    showImageSaveError(ImageError.ZERO_SIZE_IMAGE);
                }
                break;
            default:
            }
        }

        /**
         * Draws the icon into an RGB buffer and writes it out. If drawImage reports the image
         * fully drawn, encoding happens here. Otherwise the observer encodes once loading
         * completes, so the file is written on one of these two paths.
         */
        private void saveFile(ImageIcon scaledImage, final File file) {
            int height = scaledImage.getIconHeight();
            int width = scaledImage.getIconWidth();
            
            // An image whose size is unknown or zero is rejected before a buffer is allocated.
            if (width <= 0 || height <= 0) {
                showImageSaveError(ImageError.ZERO_SIZE_IMAGE);
                return;
            }
            
            final BufferedImage bufImg = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
            final Graphics2D g = bufImg.createGraphics();
            final BufferedImageObserver imageObserver = new BufferedImageObserver(bufImg, g, file);

            if (g.drawImage(scaledImage.getImage(), 0, 0, imageObserver)) {
                try {
                    if (encodeImage(bufImg, file)) {
                        g.dispose();
                    } else {
                        Debug.debug0(2, "MV: Fail saveFile: encodeImage: "+file);
                        showImageSaveError(ImageError.ERROR_WRITING_TO_FILE);
                    }
                } catch (Exception ex) {
                    Debug.debug0(2, "MV: Fail saveFile: encodeImage: "+file+", "+ex);
                    Debug.exception(ex);
                    showImageSaveError(ImageError.ERROR_WRITING_TO_FILE);
                }
            }
        }

        /**
         * Finishes a save that drawImage could not complete at once. Returning false stops further
         * updates, so the write is attempted once on ALLBITS, and the graphics are disposed after
         * ALLBITS, ERROR or ABORT.
         */
        private class BufferedImageObserver implements ImageObserver {
            private BufferedImage bufImg;
            private Graphics2D graphics;
            private File file;

            BufferedImageObserver(BufferedImage bufImg, Graphics2D graphics, File file) {
                this.bufImg = bufImg;
                this.graphics = graphics;
                this.file = file;
            }

            @Override
            public boolean imageUpdate(Image img, int infoflags, int x, int y, int width, int height) {
                if ((infoflags & ALLBITS) != 0) {
                    try {
                        if (!encodeImage(bufImg, file)) {
                            Debug.debug0(2, "MV: Fail imageUpdate: encodeImage: "+file);
                            showImageSaveError(ImageError.ERROR_WRITING_TO_FILE);
                            return false;
                        }
                    } catch (Exception ex) {
                        Debug.debug0(2, "MV: Fail imageUpdate: encodeImage: "+file+", "+ex);
                        Debug.exception(ex);
                        showImageSaveError(ImageError.ERROR_WRITING_TO_FILE);
                        return false;
                    } finally {
                        graphics.dispose();
                    }

                    return false;
                }

                // An error or abort while loading means the buffer was never fully drawn, so
                // nothing is written.
                if ((infoflags & ERROR) != 0 || (infoflags & ABORT) != 0) {
                    showImageSaveError(ImageError.ERROR_DRAWING_TO_BUFFER);
                    graphics.dispose();
                    return false;
                }
                return true;
            }
        }

        /**
         * Encode to standard JFIF format.
         *
         * @param bufImg image to write
         * @param file output file
         * @return true if successful completion, false otherwise
         */
        private boolean encodeImage(BufferedImage bufImg, File file) {
            // Appends ".jpg" when the path lacks it (ignoring case) and writes with ImageIO's JPEG
            // writer. False comes either from ImageIO reporting no suitable writer or from an
            // IOException.
            boolean rc;
            Debug.debug0(8, "MV: encodeImage: "+file+", "+bufImg);
            File tmpFile = file;

            // Check suffix of the filename. If it doesn't end with .jpg, add it
            try {
                String fileName = file.getAbsolutePath();
                if (!fileName.toLowerCase().endsWith(".jpg")) {
                    tmpFile = new File(fileName + ".jpg");
                }
                // ImageIO.write() will overwrite file, if it exists, without warning
            } catch (Exception ex) {
                Debug.debug0(2, "MV: Fail encodeImage: filename: "+file);
                Debug.exception(ex);
                // If building the path fails, the name is used as given.
                tmpFile = file;
            }
            
            try {
                rc = ImageIO.write(bufImg, "jpg", tmpFile);
            } catch (IOException ex) {
                Debug.debug0(2, "MV: Fail encodeImage: write: "+tmpFile);
                Debug.exception(ex);
                rc = false;
            }

            return rc;
        }
        
        @Override
        public void actionPerformed(ActionEvent e) {
            // Dispatches on the command strings set in the constructor and on the popup menu item.
            if (e.getActionCommand().equals("reply")) {
                reply();
            } else if (e.getActionCommand().equals("reply all")) {
                replyAll();
            } else if (e.getActionCommand().equals("delete")) {
                deleteMsg();
            } else if ("save".equals(e.getActionCommand())) {
                saveImage();
            }
        }

        /**
         * Component resize listener.
         *
         */
        class ResizeListener extends ComponentAdapter {
            /**
             * Each resize rescales a fresh icon built from the unscaled image, so repeated resizes
             * never compound scaling loss, and widening the panel restores detail. getSize() here
             * is the display panel's size, because the listener is not itself a component.
             */
            public void componentResized(ComponentEvent e) {
                if (imageIconOut != null) {
                    Debug.debug0(64, "MV: ResizeListener componentResized");
                    ImageIcon imageIcon = new ImageIcon(imageIconOut.getImage());
                    scaleImageIfNeeded(imageIcon, getSize());
                    uiImage.setIcon(imageIcon);
                }
            }
        }

        // Display full size image in modal dialog box
        private class ImageListener extends ImageListenerNull {
            @Override
            public void mouseClicked(MouseEvent event) {
                // Clicking the scaled image opens the unscaled one, fitted to the screen, in a
                // modal dialog.
                displayFullImage(imageIconOut);
            }
        }

        private static final long serialVersionUID = -3828007234750126600L;
    }

    /**
     * Compose panel. A draft begins in composeMessage, which builds msgToSend and labels the
     * recipients. Send strips HTML and either sends at once or runs ResizeImageTask to encode the
     * image first. Adding an image loads it through ResizeUiImageTask, which keeps the original in
     * imageIconOut and a scaled copy in imageIcon for display. Both tasks report to the shared
     * progressMonitor through propertyChange, and cancelling the monitor cancels the whole draft.
     */
    class MessageEditView extends JPanel implements ActionListener, PropertyChangeListener {
        private static final long serialVersionUID = 4536004108221404630L;

        /**
         * Property name of the progress events fired here. It matches the name SwingWorker uses
         * for its own progress property.
         */
        static final String PROGRESS_KEY = "progress";

        /**
         * The draft being composed, set to null by cancelMessage.
         */
        OutgoingMessage msgToSend;

        /** Holds unmodified image icon. */
        ImageIcon imageIcon;
        
        /** Holds image for display. */
        ImageIcon imageIconOut;

        JLabel uiTo = new JLabel();
        JEditorPane uiMessage = new JEditorPane();

        JLabel uiImage = new JLabel();      // Contains image at scaled size
        JScrollPane uiImagePane = null;     // Wraps label

        JButton btnSend = new JButton(app.rb.getString("send"));
        JButton btnAddImage = new JButton(app.rb.getString("addImage"));
        JButton btnRemoveImage = new JButton(app.rb.getString("noImage"));
        JButton btnCancel = new JButton(app.rb.getString("cancel"));
        
        /**
         * Length of the text the empty editor returns. The HTML content type wraps even empty text
         * in markup, so removeUpdate compares against this baseline rather than against zero.
         */
        int baseLen;

        /**
         * Shared by both tasks. Each launch replaces the earlier reference with a new monitor.
         */
        ProgressMonitor progressMonitor;
        ResizeImageTask resizeImageTask;
        ResizeUiImageTask resizeUiImageTask; // Scale image to ui size

        MessageEditView() {
            setLayout(new GridBagLayout());
            setMinimumSize(new Dimension(200, 200));
            setBorder(BorderFactory.createCompoundBorder(
                BorderFactory.createEtchedBorder(),
                BorderFactory.createEmptyBorder(2, 2, 2, 2)));

            GridBagConstraints c = new GridBagConstraints();
            c.gridwidth = GridBagConstraints.REMAINDER;
            c.anchor = GridBagConstraints.NORTHWEST;
            c.fill = GridBagConstraints.HORIZONTAL;
            add(uiTo, c);
            c.gridx = 0;
            c.gridy = 1;
            c.weightx = 0.1;
            c.weighty = 0.1;
            c.fill = GridBagConstraints.BOTH;
            uiMessage.setContentType("text/html");
            uiMessage.setFont(new Font("SansSerif", Font.PLAIN, 12));
            // Measured after setContentType, so the baseline includes the empty HTML skeleton.
            baseLen = uiMessage.getText().length();
            uiMessage.getDocument().addDocumentListener(new DocumentListener() {
                @Override
                public void insertUpdate(DocumentEvent e) {
                    // Any insertion enables Send.
                    btnSend.setEnabled(true);
                }

                @Override
                public void removeUpdate(DocumentEvent e) {
                    // After a deletion, Send stays enabled only while the HTML is longer than the
                    // empty baseline.
                    String msgText = uiMessage.getText();
                    int curLen = msgText.length();
                    
                    btnSend.setEnabled(curLen > baseLen);
                }

                @Override
                public void changedUpdate(DocumentEvent e) {}
            });
            app.registerEditControl(uiMessage);

            add(new JScrollPane(uiMessage), c);
            
            c.gridy = 2;
            c.weightx = 1.0;
            c.weighty = 1.0;
            uiImagePane = new JScrollPane(uiImage, JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED, JScrollPane.HORIZONTAL_SCROLLBAR_AS_NEEDED);
            uiImagePane.setVisible(false);
            uiImage.addMouseListener(new ImageListener());
            uiImagePane.addComponentListener(new ResizeListener());
            add(uiImagePane, c);
            
            c.gridy = 3;
            c.gridwidth = 1;
            c.weightx = 0.0;
            c.weighty = 0.0;
            c.fill = GridBagConstraints.NONE;
            btnSend.setMnemonic(KeyEvent.VK_N);
            btnSend.setActionCommand("send");
            btnSend.addActionListener(this);
            // Send starts disabled until text or an image is added.
            btnSend.setEnabled(false);
            add(btnSend, c);
            // Add Image and Remove Image share column 1. Only one is visible at a time, and
            // displayImage and removeImage swap them.
            c.gridx = 1;
            btnAddImage.setMnemonic(KeyEvent.VK_I);
            btnAddImage.setActionCommand("addImage");
            btnAddImage.addActionListener(this);
            add(btnAddImage, c);
            btnRemoveImage.setMnemonic(KeyEvent.VK_I);
            btnRemoveImage.setActionCommand("removeImage");
            btnRemoveImage.addActionListener(this);
            btnRemoveImage.setVisible(false);
            add(btnRemoveImage, c);
            c.gridx = 2;
            btnCancel.setMnemonic(KeyEvent.VK_C);
            btnCancel.setActionCommand("cancel");
            btnCancel.addActionListener(this);
            add(btnCancel, c);
        }

        void setViewType(ViewType type) {
            // Visibility of the edit panel follows the EDIT bit only.
            setVisible(type.hasType(ViewType.EDIT));
        }

        /**
         * Makes two passes. The first counts entries with rxMessages, and the second copies uid,
         * username and customer into an array of exactly that size. Three contacts of which two
         * accept messages give a two-element receivers array, and none give an empty one.
         */
        void composeMessage(ContactList.Entry[] recipients) {
            MessageParticipant[] msgReceivers;

            int numValidReceiver = 0;
            for (int i = 0; i < recipients.length; i++) {
                if (recipients[i].rxMessages) {
                    ++numValidReceiver;
                }
            }

            msgReceivers = new MessageParticipant[numValidReceiver];
            MessageMetaData mmd = new MessageMetaData();
            int j = 0;
            for (int i = 0; i < recipients.length; i++) {
                if (recipients[i].rxMessages) {
                    msgReceivers[j] = new MessageParticipant();
                    msgReceivers[j].uid = recipients[i].id;
                    msgReceivers[j].username = recipients[i].username;
                    msgReceivers[j].customer = recipients[i].customer;
                    j++;
                }
            }
            mmd.receivers = msgReceivers;

            OutgoingMessage msg = new OutgoingMessage(mmd);
            composeMessage(msg, mmd);
        }

        void composeMessage(GroupList.Entry recipientGroup) {
            OutgoingMessage msg = new OutgoingMessage(recipientGroup.id, null, null);
            composeMessage(msg, null);
        }

        /**
         * Clears any previous draft UI before labelling. For a group without metadata, a metadata
         * object carrying only the gid is made, so the label comes from the local group list. With
         * toGid 0 and no metadata, the label is just the prefix.
         */
        void composeMessage(OutgoingMessage toSendmsg, MessageMetaData mmd) {
            msgToSend = toSendmsg;

            clearMessageUI();

            String to = "";
            if (msgToSend.toGid != 0) {
                if (mmd == null) {
                    mmd = new MessageMetaData();
                    mmd.gid = msgToSend.toGid;
                }
                to = getReceiverGroupAsString(mmd);
            } else if(mmd != null) { // Local contact list
                to = getReceiverContactsAsString(true, mmd);
            }
    
            uiTo.setText(app.rb.getString("to") + ": " + to);
            // Focus moves to the editor so typing can start at once.
            uiMessage.requestFocusInWindow();
        }

        /**
         * removeImage comes last, so its empty-text check sees the cleared editor and leaves Send
         * disabled.
         */
        void clearMessageUI()
        {
            btnSend.setEnabled(false);
            uiTo.setText("");
            uiMessage.setText("");
            uiImage.setText("");
            removeImage();
        }

        /**
         * Send is disabled at once, so a second click cannot start another send.
         */
        void sendMessage() {
            btnSend.setEnabled(false);
            msgToSend.text = Jsoup.parse(uiMessage.getText()).text();  // Strip all HTML tags
            Debug.debug1(32, "MY OUTPUT MSG: ", msgToSend.text);

            msgToSend.image = null; // Reset to support repeat sends overwrite the same msg

            // Without an image the message is sent synchronously. Otherwise encoding and sending
            // continue in ResizeImageTask.
            if (imageIconOut == null) {
                // No need to encode
                sendMessageFinalStep();
            } else {
                // Show progress while the image is processed in the background
                progressMonitor = new ProgressMonitor(this, app.rb.getString("processingImage"), "", 0, 100);
                // Zero delays make the monitor pop up right away.
                progressMonitor.setMillisToPopup(0);
                progressMonitor.setMillisToDecideToPopup(0);

                resizeImageTask = new ResizeImageTask();
                resizeImageTask.addPropertyChangeListener(this);
                // The progress event fired right after execute sets the monitor to 10 through
                // propertyChange.
                resizeImageTask.execute();

                // Reset dialog
                resizeImageTask.firePropertyChange(
                        PROGRESS_KEY,
                        0, 10);
            }
        }

        /**
         * Method to limit size of image.
         *
         * @param attachedImage image to resize and attach to message
         */
        private void attachImage(ImageIcon attachedImage) {
            // Runs on the worker thread and copies the icon into an RGB buffer. If drawImage
            // completes at once, the buffer is encoded and sent here; otherwise the observer does
            // both steps on ALLBITS. A zero or negative size shows an error and nothing is sent.
            BufferedImage bufImg;  // Converted from ImageIcon

            int height = attachedImage.getIconHeight();
            int width = attachedImage.getIconWidth();
            if (width <= 0 || height <= 0) {
                showImageError(ImageError.ZERO_SIZE_IMAGE);
                return;
            }

            bufImg = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
            Graphics2D g = bufImg.createGraphics();

            if (g.drawImage(attachedImage.getImage(), 0, 0, new BufferedImageObserver(bufImg,g))) {
                if (encodeImage(bufImg)) {
                    sendMessageFinalStep();
                    g.dispose();
                }
            }
        }

        /**
         * First encodes at full size. Only when that exceeds BITMAP_MAX_DATA_SIZE is the image
         * shrunk by resizeImage and encoded again. The final bytes in baos are stored in
         * msgToSend.image as URL-safe Base64, which uses - and _ and has no padding.
         */
        private boolean encodeImage(BufferedImage bufImg) {
            boolean success = true;

            try {
                ByteArrayOutputStream baos = new ByteArrayOutputStream();
                ImageIO.write(bufImg,"jpg",baos);

                byte[] bytes = baos.toByteArray();
                int jpegSize = bytes.length;
                Debug.debug0(8, "Message encoded image size: " + jpegSize);

                if (jpegSize > BITMAP_MAX_DATA_SIZE) {
                    baos = new ByteArrayOutputStream();

                    BufferedImage resizedImage = resizeImage(bufImg, jpegSize);
                    ImageIO.write(resizedImage, "jpg", baos);

                    bytes = baos.toByteArray();
                    jpegSize = bytes.length;
                    Debug.debug0(8, "Message encoded image size: " + jpegSize);
                }

                msgToSend.image = Base64.encodeBase64URLSafeString(baos.toByteArray());

            } catch (IOException ex) {
                ex.printStackTrace();
                showImageError(ImageError.ERROR_WRITING_TO_BYTE_STREAM);
                success = false;
            }

            return success;
        }

        /**
         * Sending is skipped only when toUids exists but is empty and there is no group id, as
         * with contacts that all lack rxMessages. A null toUids or a nonzero toGid passes. After
         * sending, the EDIT bit is cleared, which hides the panel.
         */
        private void sendMessageFinalStep() {
            if (msgToSend.toUids != null && msgToSend.toUids.length <= 0 &&
                    msgToSend.toGid == 0) {
                Debug.debug0(1, "MV: sendMessageFinalStep(): less than one message receiver");
                return;
            }

            app.messaging.sendMessage(msgToSend);
            viewType.removeType(ViewType.EDIT);
        }

        /**
         * The chooser filters to gif, jpg and png. The chosen file is loaded as an ImageIcon and
         * passed on for scaling and display.
         */
        void addImage() {
            JFileChooser fc = new JFileChooser();
            fc.setFileFilter(new FileNameExtensionFilter("Images", "gif", "jpg", "png"));
            int returnVal = fc.showOpenDialog(this);

            if (returnVal == JFileChooser.APPROVE_OPTION) {
                imageIcon = new ImageIcon(fc.getSelectedFile().getPath());
                launchResizeUiImageTask(imageIcon);
            }
        }

        private void launchResizeUiImageTask(ImageIcon imageIcon) {
            Debug.debug0(8, "MV: launchResizeUiImageTask");
            // The task is built from the imageIcon field that addImage has just set.
            resizeUiImageTask = new ResizeUiImageTask(this.imageIcon);

            progressMonitor = new ProgressMonitor(this, app.rb.getString("processingImage"), "", 0, 100);
            progressMonitor.setMillisToPopup(0);
            progressMonitor.setMillisToDecideToPopup(0);

            resizeUiImageTask.addPropertyChangeListener(this);
            resizeUiImageTask.execute();

            // Reset dialog
            resizeUiImageTask.firePropertyChange(
                    PROGRESS_KEY,
                    0, 10);
        }

        /**
         * Finishes an image that was still loading when ResizeUiImageTask checked it. On ALLBITS
         * it passes the icon to imageLoaded, and on error or abort it shows an error. Returning
         * false in both cases ends further notifications.
         */
        private class LoadImageObserver implements ImageObserver {
            private ImageIcon image;

            LoadImageObserver(ImageIcon image) {
                this.image = image;
            }

            @Override
            public boolean imageUpdate(Image img, int infoflags, int x, int y, int width, int height) {
                if ((infoflags & ALLBITS) != 0) {
                    imageLoaded(image);
                    return false;
                }
                else if ((infoflags & ERROR) != 0 || (infoflags & ABORT) != 0) {
                    showImageError(ImageError.ERROR_LOADING_IMAGE);
                    return false;
                }
                return true;
            }
        }

        /**
         * Class used to resize image (user upload) in background.
         */
        private class ResizeImageTask extends SwingWorker<Void, Void> {
            @Override
            public Void doInBackground() {
                // attachImage, and with it encoding and sending, runs off the event thread.
                attachImage(imageIconOut);
                return null;
            }

            @Override
            public void done() {
                // Closing the monitor is queued to the event thread and runs however the work
                // ended.
                if (progressMonitor != null) {
                    SwingUtilities.invokeLater(new Runnable() {
                        public void run() {
                            progressMonitor.close();
                            progressMonitor = null;
                        }
                    });
                }
            }
        }

        /** Scale uploaded (by user) image for the ui once it has loaded. */
        private class ResizeUiImageTask extends SwingWorker<Void, Void> {
            /** original image */
            private ImageIcon image;

            ResizeUiImageTask(ImageIcon imageIcon) {
                image = imageIcon;
            }

            @Override
            public Void doInBackground() {
                // Branches on the icon's load status. COMPLETE displays the image, ERRORED or
                // ABORTED closes the monitor and reports an error, and LOADING attaches a
                // LoadImageObserver to finish later. Any other status does nothing.
                int imageStatus = image.getImageLoadStatus();
                if (imageStatus == MediaTracker.COMPLETE) {
                    imageLoaded(image);
                }
                else if (imageStatus == MediaTracker.ERRORED || imageStatus == MediaTracker.ABORTED) {
                    done();
                    showImageError(ImageError.ERROR_LOADING_IMAGE);

                }
                else if (imageStatus == MediaTracker.LOADING) {
                    imageIcon.setImageObserver(new LoadImageObserver(imageIcon));
                }
                return null;
            }

            @Override
            public void done() {
                if (progressMonitor != null) {
                    SwingUtilities.invokeLater(new Runnable() {
                        public void run() {
                            progressMonitor.close();
                            progressMonitor = null;
                        }
                    });
                }
            }
        }

        /**
         * Scale user-uploaded image to ui display size and show it.
         *
         * @param img original uncompressed image uploaded by user
         */
        private void imageLoaded(ImageIcon img) {
            // Store original image clone for later scaling
            imageIconOut = new ImageIcon(img.getImage());

            // img is scaled in place to the panel width after the copy is taken, so imageIconOut
            // keeps the unscaled pixels.
            scaleImageIfNeeded(img, getSize());

            displayImage(img);
        }

        /**
         * Resize image (max 1mb) to JPEG compressed format for transmission.
         * Rescales up to ten times until the JPEG size is between 90% and 100% of the maximum.
         *
         * @param bufOrig original uncompressed image in application
         * @param jpegBytes JPEG size of the original image
         * @return resized original image
         * @throws IOException
         */
        private BufferedImage resizeImage(BufferedImage bufOrig, int jpegBytes) throws IOException {
            Debug.debug0(8, "MV: resizeImage: start!!");
            BufferedImage bufResized = null;
            double scale;
            int origWidth = bufOrig.getWidth();
            int origHeight = bufOrig.getHeight();

            double currentRatio = origHeight / (double)origWidth;

            double theta = Math.atan(currentRatio);
            // The starting scale is 1 minus the excess fraction times cos(atan(height/width)). For
            // a 4000x3000 image that encodes to 2048000 bytes, the excess fraction is 0.5 and
            // cos(atan(0.75)) is 0.8, so the scale starts at 0.6.
            scale = 1 - (jpegBytes - BITMAP_MAX_DATA_SIZE) / (double)jpegBytes * Math.cos(theta);
            int originalSize = jpegBytes;
            int iter=0;
            // Loops while the size is outside 921600 to 1024000 bytes. Each pass adjusts the scale
            // with getPercentage and redraws from the original, so scale factors compound but
            // pixels do not degrade. In the example, the first pass gives 0.6 × 0.93 = 0.558,
            // because 2048000 is not above twice the limit, and the image becomes 2232x1674.
            while (jpegBytes > BITMAP_MAX_DATA_SIZE || (jpegBytes < BITMAP_MAX_DATA_SIZE * (1 - 0.1))) {
                // Progress values run 10, 10, 20 and so on up to 90 across the ten passes.
                int intervalSeconds = (int) Math.max(iter * 10.0, 10);
                int currentProgress = resizeImageTask.getProgress();
                
                // Reset dialog
                resizeImageTask.firePropertyChange(PROGRESS_KEY, currentProgress, intervalSeconds);
                
                scale = getPercentage(jpegBytes,scale);
                // A non-positive scale stops the loop. The previous pass's image is returned, or
                // null if no pass has finished.
                if (scale <= 0) {
                    Debug.debug0(1, "MV: resizeImage: percentage <= 0. break percentage= " + scale);
                    break ;
                }
                int newWidth = ((int) (origWidth * scale));
                // Height is derived from the new width to keep the aspect ratio, using integer
                // division.
                int newHeight = newWidth * origHeight / origWidth;
                Debug.debug0(1, "MV: scaledWIdth= " + newWidth + " scaledHeight= " + newHeight + " width= " + origWidth + " height= " + origHeight);

                bufResized = new BufferedImage(newWidth, newHeight, BufferedImage.TYPE_INT_RGB);
                Graphics2D g = bufResized.createGraphics();
                Debug.debug0(8, "MV: resizeImage: drawImage");
                g.addRenderingHints(new RenderingHints(RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_SPEED));
                g.drawImage(bufOrig, 0, 0, newWidth, newHeight, null);
                Debug.debug0(8, "MV: resizeImage: drawImage finished");
                g.dispose();

                jpegBytes = getJpegBytes(bufResized);
                Debug.debug0(8, "MV: resizeImage: originalSize= " + originalSize + " jpegSize= " + jpegBytes + " percentage= " + scale+" count= "+iter);
                iter = iter + 1;
                // At most ten passes are made, and the last image is returned even if its size is
                // still outside the range.
                if (iter > 9) {
                    break;
                }
            }
            
            return bufResized;
        }

        /**
         * Multiplies the scale by a factor chosen from the size band: 0.8 above five times the
         * limit, 0.90 above twice, 0.93 above 1.5 times and 0.95 above the limit. Below the limit
         * it uses 1.2 under 20%, 1.1 under 50%, 1.07 under 80% and 1.05 otherwise. A size exactly
         * at the limit leaves the scale unchanged.
         */
        private double getPercentage(final int jpegBytes, double percentage){
            if (jpegBytes > 5 * BITMAP_MAX_DATA_SIZE) { 
                percentage = percentage * 0.8 ; 
            }
            else if (jpegBytes > 2 * BITMAP_MAX_DATA_SIZE) { 
                percentage = percentage * 0.90 ; 
            }
            else if (jpegBytes > BITMAP_MAX_DATA_SIZE * 1.5) { 
                percentage = percentage * 0.93 ; 
            }
            else if (jpegBytes > BITMAP_MAX_DATA_SIZE) { 
                percentage = percentage * 0.95 ; 
            }
            else if (jpegBytes < BITMAP_MAX_DATA_SIZE * 0.2) { 
                percentage = percentage * 1.2 ; 
            }
            else if (jpegBytes < BITMAP_MAX_DATA_SIZE * 0.5) { 
                percentage = percentage * 1.1 ; 
            }
            else if (jpegBytes < BITMAP_MAX_DATA_SIZE * 0.8) { 
                percentage = percentage * 1.07 ; 
            }
            else if (jpegBytes < BITMAP_MAX_DATA_SIZE) { 
                percentage = percentage * 1.05 ; 
            }
            
            return percentage;
        }
        
        /**
         * Return number of bytes for 'jpg' encoded image.
         *
         * @param img source image
         * @return image byte count
         * @throws IOException
         */
        private int getJpegBytes(BufferedImage img) throws IOException {
            // Encodes into memory only to measure the size, and the bytes are then discarded.
            Debug.debug0(64, "MV: getJpegBytes: start");
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            ImageIO.write(img, "jpg", baos);
            baos.close();

            int jpegBytes = baos.toByteArray().length;
            Debug.debug0(64, "MV: getJpegBytes: return jpegBytes= " + jpegBytes);
            return jpegBytes;
        }

        /**
         * Shows the scaled icon and swaps Add Image for Remove Image. Send is enabled because an
         * image alone counts as content.
         */
        private void displayImage(ImageIcon image) {
            uiImage.setIcon(image);
            uiImagePane.setVisible(true);
            btnRemoveImage.setVisible(true);
            btnAddImage.setVisible(false);
            btnSend.setEnabled(true);
        }

        /**
         * Remove image attachment.
         */
        void removeImage() {
            this.imageIcon = null;
            imageIconOut = null;
            uiImage.setIcon(null);
            uiImagePane.setVisible(false);
            btnRemoveImage.setVisible(false);
            btnAddImage.setVisible(true);
            // Send is disabled only when the editor's plain text is empty, so a draft with text
            // stays sendable.
            if (Jsoup.parse(uiMessage.getText()).text().isEmpty()) {
                btnSend.setEnabled(false);
            }
        }

        /**
         * Cancel composing message.
         */
        void cancelMessage() {
            // Closes the monitor and cancels the UI resize task before clearing, then drops the
            // draft and the EDIT bit.
            if (progressMonitor != null) {
                progressMonitor.close();
                progressMonitor = null;
            }
            if (resizeUiImageTask != null) {
                resizeUiImageTask.cancel(true);
                resizeUiImageTask = null;
            }

            clearMessageUI();
            
            msgToSend = null;
            viewType.removeType(ViewType.EDIT);
        }

        @Override
        public void actionPerformed(ActionEvent e) {
            // Dispatches on the command strings set on the four buttons in the constructor.
            if (e.getActionCommand().equals("send")) {
                sendMessage();
            } else if (e.getActionCommand().equals("addImage")) {
                addImage();
            } else if (e.getActionCommand().equals("removeImage")) {
                removeImage();
            } else if (e.getActionCommand().equals("cancel")) {
                cancelMessage();
            }
        }

        /**
         * Rescales the attached image when its pane is resized.
         */
        class ResizeListener extends ComponentAdapter {
            /**
             * The displayed icon is reset to the original image before scaling, so each resize
             * starts from full resolution. getSize() here is the edit panel's size.
             */
            public void componentResized(ComponentEvent e) {
                if (imageIcon != null) {
                    Debug.debug0(64, "MV: ResizeListener componentResized");
                    imageIcon.setImage(imageIconOut.getImage());
                    scaleImageIfNeeded(imageIcon, getSize());
                }
            }
        }

        @Override
        public void propertyChange(PropertyChangeEvent evt) {
            // Every event first checks the monitor, and a cancel by the user cancels the whole
            // draft. Otherwise progress events move the bar to their new value.
            if (progressMonitor != null) {
                if (progressMonitor.isCanceled()) {
                    Debug.debug0(8, "MV: propertyChange progressMonitor.isCanceled= " + progressMonitor.isCanceled());
                    cancelMessage();
                    return;
                }

                if (evt.getPropertyName() == PROGRESS_KEY ) {
                    int status = (Integer) evt.getNewValue();
                    progressMonitor.setProgress(status);
                }
            }
        }

        // Display full size image in modal dialog box
        private class ImageListener extends ImageListenerNull
        {
            @Override
            public void mouseClicked(MouseEvent event) {
                // Clicking the attached image opens the unscaled original, fitted to the screen,
                // in a modal dialog.
                displayFullImage(imageIconOut);
            }
        }

        // Inner class to encode uiImage
        private class BufferedImageObserver implements ImageObserver {
            /**
             * Finishes attachImage when drawImage returned false. On ALLBITS the buffer is encoded
             * and the message sent, and on error or abort an error is shown. Returning false ends
             * further notifications.
             */
            private BufferedImage bufImg;
            private Graphics2D graphics;

            BufferedImageObserver(BufferedImage bufImg, Graphics2D graphics) {
                this.bufImg = bufImg;
                this.graphics = graphics;
            }

            @Override
            public boolean imageUpdate(Image img, int infoflags, int x, int y, int width, int height) {
                if ((infoflags & ALLBITS) != 0) {
                    if (encodeImage(bufImg)) {
                        sendMessageFinalStep();
                        graphics.dispose();
                    }
                    return false;
                }

                if ((infoflags & ERROR) != 0 || (infoflags & ABORT) != 0) {
                    showImageError(ImageError.ERROR_DRAWING_TO_BUFFER);
                    graphics.dispose();
                    return false;
                }
                return true;
            }
        }

    }

    /**
     * Builds the label from the humanized mmd.group, or else the humanized name of the local group
     * entry for mmd.gid, or else an empty string. The first receiver's username is appended after
     * ", " unless it is our own, so a label L with first receiver alice gives "L, alice". Returns
     * null only when mmd is null.
     */
    private String getReceiverGroupAsString(MessageMetaData mmd) {
        String to = null;

        if (mmd != null) {
            if (mmd.group != null && !mmd.group.isEmpty()) {
                to = RealMessageList.humanizeGroup(mmd.group);
            }

            if (to == null || to.isEmpty()) {
                // Otherwise look it up in the local group list
                to = (app.groupList.getEntryByGid(mmd.gid) != null && app.groupList.getEntryByGid(mmd.gid).name != null) 
                        ?   RealMessageList.humanizeGroup(app.groupList.getEntryByGid(mmd.gid).name)
                          : "";
            }
            
            if (mmd.receivers != null && mmd.receivers.length > 0) {
                if (mmd.receivers[0] != null && mmd.receivers[0].username != null && 
                        !mmd.receivers[0].username.equals(app.config.username)) {
                    to += ", " + mmd.receivers[0].username;
                }
                
            }
        } else {
            Debug.debug0(8, "MV: getReceiverGroupsAsString mmd = null return null ");
        }

        return to;
    }
    
    /**
     * Joins receiver usernames with ", ". With omit_sel_from_list true, our own username is
     * skipped and uids are left out; with false, each positive uid is appended in parentheses.
     * Receivers alice (uid 5), us and bob (uid 0) give "alice, bob" in the first case. Null
     * entries are skipped. A null mmd or receivers array returns null, and a list holding only us
     * returns "".
     */
    public String getReceiverContactsAsString(boolean omit_sel_from_list, MessageMetaData mmd) {
        String to = null;

        if (mmd != null && mmd.receivers != null) {
            to = "";
            for (int i = 0; i < mmd.receivers.length; i++) {
                String uid = "";

                if (omit_sel_from_list && mmd.receivers[i] != null && mmd.receivers[i].username != null) {
                    if (mmd.receivers[i].username.equals(app.config.username)) {
                        continue;
                    }
                }

                if (mmd.receivers[i] != null) {
                    uid = (mmd.receivers[i].uid > 0) ? "(" + mmd.receivers[i].uid + ")" : "";

                    // Separate from the previously listed receiver
                    if (!to.isEmpty()) {
                        to += ", ";
                    }
                    to += mmd.receivers[i].username + (omit_sel_from_list ? "" : uid);
                }
            }
        }

        return to;
    }
}
