/*
 * Shows a stack of error and warning rows, one per entry of the ErrorConditions model, built once
 * in the constructor in model index order. errorUpdate runs once at construction and then as the
 * model's observer callback. It refreshes every row's text, shows only the rows whose error is
 * set, and hides the whole view when no error is set. A press on a row clears that error in the
 * model, then asks MainWindow or the app for a follow-up step chosen by the error's id.
 * Registration happens last in the constructor, and close undoes it.
 */
package com.milalia.eptt.desktop.app;

import com.milalia.eptt.core.common.FeatureKey;
import com.milalia.eptt.core.platform.Debug;

import java.awt.BorderLayout;
import java.awt.ComponentOrientation;
import java.awt.Font;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ResourceBundle;
import java.util.Vector;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.Icon;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextArea;
import javax.swing.UIManager;
import javax.swing.border.EtchedBorder;

/**
 * The view for error conditions. Creates a label for each error condition indicator. Listens for
 * changes to the model ErrorConditions, and updates when necessary
 */
public class ErrorView extends JPanel implements ErrorConditions.ErrorConditionsObserver {
    private static final long serialVersionUID = -2254427010846100182L;

    /** Preferred constructor */
    public ErrorView(ErrorConditions errorModel, MainWindow mainWindow, DesktopEpttApp app) {
        // BorderLayout lets the single etched stack panel fill the whole view.
        super(new BorderLayout());

        this.errorConditions = errorModel;
        this.mainWindow = mainWindow;

        this.app = app;
        // rb and app must be assigned before the row loop below, because each ErrorPanel
        // constructor reads rb and app.locale from this outer instance.
        this.rb = app.rb;

        // Starts hidden; errorUpdate(null) at the end of the constructor decides the real
        // visibility from the model.
        this.setVisible(false);

        // Empty border of 3 pixels on top and 1 pixel on the other sides.
        setBorder(BorderFactory.createEmptyBorder(3, 1, 1, 1));

        // Create the topmost panel
        this.space = new JPanel();
        this.space.setLayout(new BoxLayout(this.space, BoxLayout.PAGE_AXIS));
        this.space.setBorder(BorderFactory.createEtchedBorder(EtchedBorder.LOWERED));

        // panels to hold information and error icons
        Icon errorIcon = UIManager.getIcon("OptionPane.errorIcon");
        // Clearable entries get the warning icon and all others the error icon, as chosen in the
        // loop below.
        Icon warningIcon = UIManager.getIcon("OptionPane.warningIcon");

        // Position i in this vector belongs to errorConditions.getErrorInfo(i); errorUpdate looks
        // rows up by that same index, so the model's info count must not grow after construction.
        this.errorMessages = new Vector<ErrorPanel>(this.errorConditions.getErrorInfoCount());

        // create a panel for each error condition
        for (int i = 0; i < this.errorConditions.getErrorInfoCount(); i++) {
            ErrorPanel errorPanel = new ErrorPanel();

            this.errorMessages.add(errorPanel);

            ErrorConditions.ErrorInfo errorInfo = this.errorConditions.getErrorInfo(i);

            // Initial text only; errorUpdate copies text and description from the model again on
            // every refresh.
            errorPanel.text.setText(errorInfo.text);
            errorPanel.icon.setIcon(errorInfo.clearable ? warningIcon : errorIcon);
            errorPanel.extra.setText(errorInfo.description);

            errorPanel.setVisible(false);

            // Glue is added before each row in the vertical stack, so the stack holds two
            // components per model entry.
            this.space.add(Box.createHorizontalGlue());
            this.space.add(errorPanel);

            // One adapter is shared by the panel and its description area, so presses and hovers
            // on the text area act the same as on the panel around it.
            LabelMouseAdapter lma = new LabelMouseAdapter(errorInfo, errorPanel);
            errorPanel.addMouseListener(lma);
            errorPanel.extra.addMouseListener(lma);
        }

        add(this.space, BorderLayout.CENTER);
        // The null id only reaches the debug line; visibility comes from the model's set count.
        errorUpdate(null); // set to proper visibility

        // Registered only after every row exists, so an update can never index an empty
        // errorMessages.
        this.errorConditions.insertObserver(this);
    }

    /**
     * Close method. Removes the observer relationship with the error model
     */
    public void close() {
        Debug.debug0(8, "EV close");

        // Until close is called the model keeps this view as an observer and keeps pushing updates
        // to it.
        this.errorConditions.removeObserver(this);
    }

    @Override
    public void errorUpdate(ErrorConditions.ErrorInfoId id) {
        Debug.debug0(8, "EV errorUpdate: " + id);

        // With one or more set errors every row is refreshed and its visibility becomes
        // errorInfo.set; with none, only the outer view is hidden, and rows keep their last
        // visibility until the next refresh.
        if (this.errorConditions.getSetErrorCount() > 0) {
            Debug.debug0(8, "EV errorUpdate - showing");

            // update the proper strings
            for (int i = 0; i < this.errorConditions.getErrorInfoCount(); i++) {
                ErrorConditions.ErrorInfo errorInfo = this.errorConditions.getErrorInfo(i);
                ErrorPanel errorPanel = this.errorMessages.get(i);

                errorPanel.text.setText(errorInfo.text);
                errorPanel.extra.setText(errorInfo.description);

                errorPanel.setVisible(errorInfo.set);
            }

            this.setVisible(true);
        } else {
            Debug.debug0(8, "EV errorUpdate - hiding");

            this.setVisible(false);
        }
    }

    /**
     * Per-row listener holding the model entry and the panel it drew, so handlers need no index
     * lookup.
     */
    private class LabelMouseAdapter extends MouseAdapter {
        private ErrorConditions.ErrorInfo errorInfo = null;

        private ErrorPanel errorPanel = null;

        public LabelMouseAdapter(ErrorConditions.ErrorInfo errorInfo, ErrorPanel errorPanel) {
            this.errorInfo = errorInfo;
            this.errorPanel = errorPanel;
        }

        @Override
        public void mousePressed(MouseEvent event) {
            // a mouse press clears the error, then acts on its kind
            ErrorView.this.errorConditions.clearError(this.errorInfo);

            // After clearing, the id picks the follow-up: SOFTWARE_UPGRADE_AVAILABLE starts the
            // download notice, DISCONNECTED_FROM_SERVER does nothing more, and the other ids are
            // handled below.
            if (this.errorInfo.id == ErrorConditions.ErrorInfoId.SOFTWARE_UPGRADE_AVAILABLE) {
                ErrorView.this.mainWindow.softwareUpdateNotifyDownload(false);
            }
            else if (this.errorInfo.id != ErrorConditions.ErrorInfoId.DISCONNECTED_FROM_SERVER) {
                if (this.errorInfo.id == ErrorConditions.ErrorInfoId.GOG_MISCONFIGURATION) {
                    ErrorView.this.mainWindow.displayGogMisconfigurationDetails();
                }
                else if (this.errorInfo.id == ErrorConditions.ErrorInfoId.NEW_MESSAGE) {
                    // The new-message count is reset before updateMessagingStatus, so the status
                    // shown reflects the zero count.
                    ErrorView.this.mainWindow.selectMessagingTab();
                    ErrorView.this.app.messaging.resetNewCount();
                    ErrorView.this.mainWindow.updateMessagingStatus();
                    ErrorView.this.mainWindow.stopNewMessageTimer();
                }
                else if (this.errorInfo.id == ErrorConditions.ErrorInfoId.MISSED_CALL
                        && ErrorView.this.app.getCurrentCall() == null) {
                    // A missed call jumps to the recent list only when no call is in progress and
                    // the FK_SHOW_RECENT entry of the feature key array is enabled.
                    if (ErrorView.this.app.config.featureKeys[FeatureKey.FK_SHOW_RECENT]) {
                        ErrorView.this.mainWindow.selectMissedCall();
                    }
                }
            }
        }

        @Override
        public void mouseEntered(MouseEvent event) {
            // Only clearable rows get hover feedback; mouseExited puts back the lowered border
            // that ErrorPanel starts with.
            if (this.errorInfo.clearable) {
                this.errorPanel.setBorder(BorderFactory.createEtchedBorder(EtchedBorder.RAISED));
            }
        }

        @Override
        public void mouseExited(MouseEvent event) {
            if (this.errorInfo.clearable) {
                this.errorPanel.setBorder(BorderFactory.createEtchedBorder(EtchedBorder.LOWERED));
            }
        }
    }

    // used to group the icon and text
    private class ErrorPanel extends JPanel {
        private static final long serialVersionUID = -5577402691305897111L;

        /**
         * Icon at the line start and, stacked vertically at the center, a title label over a
         * wrapped two-row description.
         */
        ErrorPanel() {
            super(new BorderLayout());

            setBorder(BorderFactory.createEtchedBorder(EtchedBorder.LOWERED));

            // BEFORE_LINE_BEGINS follows this orientation, so in right-to-left locales the icon
            // sits on the right.
            applyComponentOrientation(ComponentOrientation.getOrientation(app.locale));

            String clickToAckString = rb.getString("clickToAck");

            this.icon = new JLabel();
            this.icon.setToolTipText(clickToAckString);
            this.text = new JLabel();
            this.text.setToolTipText(clickToAckString);

            this.extra = new JTextArea();
            this.extra.setEditable(false);
            // Non-editable and disabled so the description takes no edits or focus; the disabled
            // text colour below keeps it from looking greyed out.
            this.extra.setEnabled(false);
            this.extra.setOpaque(false);
            this.extra.setWrapStyleWord(true);
            this.extra.setLineWrap(true);
            this.extra.setRows(2);
            this.extra.setDisabledTextColor(this.text.getForeground());
            this.extra.setToolTipText(clickToAckString);
            this.extra.applyComponentOrientation(ComponentOrientation.getOrientation(app.locale));

            Font f = this.text.getFont();
            // The description uses the plain style of the title label's font.
            f = f.deriveFont(Font.PLAIN);

            this.extra.setFont(f);

            // we use box layout here.
            JPanel textPanel = new JPanel();

            textPanel.setLayout(new BoxLayout(textPanel, BoxLayout.PAGE_AXIS));
            textPanel.applyComponentOrientation(ComponentOrientation.getOrientation(app.locale));
            textPanel.add(this.text);
            textPanel.add(this.extra);

            // Rows start hidden; errorUpdate shows the ones whose error is set.
            this.setVisible(false);

            this.add(this.icon, BorderLayout.BEFORE_LINE_BEGINS);
            this.add(textPanel, BorderLayout.CENTER);
        }

        /**
         * Public so the enclosing view can set text and icons directly.
         */
        public JLabel icon = null;
        public JLabel text = null;
        public JTextArea extra = null;
    }

    private ErrorConditions errorConditions = null;
    private JPanel space = null;
    private Vector<ErrorPanel> errorMessages = null;
    private MainWindow mainWindow = null;
    private DesktopEpttApp app = null;
    private ResourceBundle rb = null;
}
