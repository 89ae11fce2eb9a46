/*
 * A set-location dialog built as a JOptionPane subclass. The constructor builds radio buttons for
 * the location source and a CardLayout whose cards show the matching input. actionPerformed
 * records the choice in locType and flips cards. showDlg resets to the address choice and shows a
 * modal dialog. On OK it fills locLatDec and locLongDec from a geocoded address, the map center,
 * or zeros for clear, and sets locationIsDisabled in the local configuration. While geocoding, the
 * GeoCoder may call selectResult back to let the user pick one of several matches. The public loc
 * fields are the results, read by the caller after showDlg returns.
 */
package com.milalia.eptt.desktop.app;

import com.milalia.eptt.core.platform.Debug;
import com.milalia.eptt.dispatchcommon.config.LocalConfiguration;

import java.awt.BorderLayout;
import java.awt.CardLayout;
import java.awt.Component;
import java.awt.ComponentOrientation;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.ButtonGroup;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JSeparator;
import javax.swing.JTextField;
import javax.swing.ListSelectionModel;
import javax.swing.SwingConstants;

/**
 * This is a custom dialog that does complex set location stuff. It sets the location from an
 * address or the map center, or clears it.
 */
public class LocationInputDlg extends JOptionPane implements GeoCoder.ResultSelector, ActionListener {
    private static final long serialVersionUID = 3604540374372731878L;

    /**
     * Where the location comes from; the choice is held in locType.
     */
    enum LocType {
        LOC_ADDRESS, LOC_LATLONG_DEC, LOC_LATLONG_DMS, LOC_MAP_CENTER, LOC_CLEAR
    }

    // from this dialog
    public LocType locType = LocType.LOC_ADDRESS;
    /**
     * Kept across calls so the last entered address pre-fills the field next time.
     */
    public String locAddress = "";
    /**
     * 0.0 for both means no location: the clear choice writes zeros, and the instruction text
     * treats a 0,0 base station as unset.
     */
    public double locLatDec = 0.0; // lat/lng in a decimal
    public double locLongDec = 0.0; // " form

    // ...and from dms
    public char locLatDir = 'N';
    public int locLatDegrees = 0;
    public int locLatMinutes = 0;
    public int locLatSeconds = 0;
    public char locLongDir = 'W';
    public int locLongDegrees = 0;
    public int locLongMinutes = 0;
    public int locLongSeconds = 0;

    // UI stuff
    JTextField addrInput = null;

    /** Builds the dialog's panels */
    public LocationInputDlg(DesktopEpttApp app) {
        this.app = app;
        // Cached so showDlg can read the current map center.
        this.mapping = this.app.mapping;

        LocalConfiguration localConfig = this.app.getLocalConfiguration();

        this.inputPanel = new JPanel();
        // The instruction label appends the current base station position in italics, formatted
        // with the currentLocationIs resource, unless both stored coordinates are exactly 0.0.
        this.inputPanel.setLayout(new BoxLayout(this.inputPanel, BoxLayout.PAGE_AXIS));

        // instructions
        this.locInstructions = new JLabel("<html>" + this.app.rb.getString("setLocationPrompt")
                + ((localConfig.baseStationLat == 0.0 && localConfig.baseStationLong == 0.0) ? ""
                        : "<br>"
                                + "<i>"
                                + String.format(this.app.rb.getString("currentLocationIs"),
                                        localConfig.baseStationLat, localConfig.baseStationLong)
                                + "</i>")
                + "</html>");
        JPanel instructionsPanel = new JPanel();
        instructionsPanel.add(this.locInstructions);
        this.inputPanel.add(instructionsPanel, this.app.rb.getString("addrBtnString"));

        JRadioButton addrBtn = null;
        JRadioButton latLongBtn = null;
        JRadioButton mapBtn = null;
        JRadioButton clearBtn = null;

        // Action commands are resource keys rather than translated text; actionPerformed compares
        // these keys and passes rb.getString(command) to show, which must match the translated
        // card names used when the cards are added.
        this.addrButton = (addrBtn = new JRadioButton(this.app.rb.getString("addrBtnString")));
        this.addrButton.setMnemonic(KeyEvent.VK_A);
        this.addrButton.setActionCommand("addrBtnString");
        this.addrButton.setSelected(true);

        latLongBtn = new JRadioButton(this.app.rb.getString("latLongBtnString"));
        latLongBtn.setMnemonic(KeyEvent.VK_L);
        latLongBtn.setActionCommand("latLongBtnString");

        mapBtn = new JRadioButton(this.app.rb.getString("mapBtnString"));
        mapBtn.setMnemonic(KeyEvent.VK_M);
        mapBtn.setActionCommand("mapBtnString");

        clearBtn = new JRadioButton(this.app.rb.getString("clearBtnString"));
        clearBtn.setMnemonic(KeyEvent.VK_C);
        clearBtn.setActionCommand("clearBtnString");

        // The group allows only one of the grouped buttons to be selected at a time.
        final ButtonGroup locTypeGroup = new ButtonGroup();
        locTypeGroup.add(this.addrButton);
        locTypeGroup.add(mapBtn);
        locTypeGroup.add(clearBtn);

        // Every source button reports to this dialog's actionPerformed.
        this.addrButton.addActionListener(this);
        latLongBtn.addActionListener(this);
        mapBtn.addActionListener(this);
        clearBtn.addActionListener(this);

        JPanel radioGroup = new JPanel(new BorderLayout());
        JPanel buttonSet = new JPanel();
        buttonSet.setLayout(new BoxLayout(buttonSet, BoxLayout.PAGE_AXIS));
        buttonSet.add(addrBtn);
        buttonSet.add(mapBtn);
        buttonSet.add(clearBtn);
        // In right-to-left layouts the radio column moves to the east side.
        radioGroup.add(buttonSet, UiHelper.isRtl() ? BorderLayout.EAST : BorderLayout.WEST);
        this.inputPanel.add(radioGroup);
        this.inputPanel.add(new JSeparator());

        // the card layout that shows the appropriate UI depending on
        // the radio button selected
        this.locInputPanel = new JPanel();
        // Cards are named by the translated button labels, so each show call must use the same rb
        // strings.
        this.locInputPanelLayout = new CardLayout();
        this.locInputPanel.setLayout(this.locInputPanelLayout);

        JPanel addrPanel = null;
        JPanel latLongPanel = null;
        JPanel mapPanel = null;

        addrPanel = new JPanel();
        addrPanel.setLayout(new BorderLayout());
        // Created with locAddress, which is empty on first construction; showDlg sets the text
        // again each time.
        this.addrInput = new JTextField(this.locAddress, 40);
        this.addrInput.setHorizontalAlignment(UiHelper.isRtl() ? JTextField.RIGHT : JTextField.LEFT);
        // The field and its label swap sides for right-to-left layouts.
        addrPanel.add(this.addrInput, UiHelper.isRtl() ? BorderLayout.WEST : BorderLayout.EAST);
        addrPanel.add(new JLabel(this.app.rb.getString("address") + ": ", SwingConstants.LEADING),
                UiHelper.isRtl() ? BorderLayout.EAST : BorderLayout.WEST);
        this.locInputPanel.add(addrPanel, this.app.rb.getString("addrBtnString"));

        latLongPanel = new JPanel();
        latLongPanel.setLayout(new BoxLayout(latLongPanel, BoxLayout.LINE_AXIS));
        this.locInputPanel.add(latLongPanel, this.app.rb.getString("latLongBtnString"));

        JPanel formatPanel = new JPanel();
        formatPanel.setLayout(new BoxLayout(formatPanel, BoxLayout.PAGE_AXIS));
        formatPanel.add(new JLabel(this.app.rb.getString("format") + ":"));

        JRadioButton formatDecBtn = null;
        JRadioButton formatDmsBtn = null;

        // The format pattern strings act as button label, action command and card name in
        // latLongInputFormatStack all at once.
        formatDecBtn = new JRadioButton(formatDecString);
        formatDecBtn.setMnemonic(KeyEvent.VK_D);
        formatDecBtn.setActionCommand(formatDecString);
        formatDecBtn.setSelected(true);

        formatDmsBtn = new JRadioButton(formatDmsString);
        formatDmsBtn.setMnemonic(KeyEvent.VK_S);
        formatDmsBtn.setActionCommand(formatDmsString);

        final ButtonGroup formatGroup = new ButtonGroup();
        formatGroup.add(formatDecBtn);
        formatGroup.add(formatDmsBtn);

        formatDecBtn.addActionListener(this);
        formatDmsBtn.addActionListener(this);

        formatPanel.add(formatDecBtn);
        formatPanel.add(formatDmsBtn);

        latLongPanel.add(formatPanel); // left
        latLongPanel.add(new JSeparator(SwingConstants.VERTICAL)); // middle
        // A nested card layout on the right switches between decimal and degree-minute-second
        // prompts.
        latLongPanel.add(this.latLongInputFormatStack = new JPanel(
                (this.latLongInputFormatStackLayout = new CardLayout()))); // right

        JPanel decPanel = new JPanel();
        decPanel.add(new JLabel(this.app.rb.getString("latitudeDec")));
        this.latLongInputFormatStack.add(decPanel, formatDecString);

        JPanel dmsPanel = new JPanel();
        dmsPanel.add(new JLabel(this.app.rb.getString("latitudeDms")));
        this.latLongInputFormatStack.add(dmsPanel, formatDmsString);

        mapPanel = new JPanel();
        mapPanel.add(new JLabel("<html>" + this.app.rb.getString("centerMapPrompt") + "</html>"));
        this.locInputPanel.add(mapPanel, this.app.rb.getString("mapBtnString"));

        JPanel clearPanel = new JPanel();
        clearPanel.add(new JLabel("<html>" + this.app.rb.getString("clearLocationPrompt") + "</html>"));
        this.locInputPanel.add(clearPanel, this.app.rb.getString("clearBtnString"));

        this.inputPanel.add(this.locInputPanel);

        applyComponentOrientation(ComponentOrientation.getOrientation(this.app.locale));

        // register the address field as an edit control
        this.app.registerEditControl(this.addrInput);
    }

    /**
     * Presents the set-location dialog and returns the chosen option. On OK the chosen coordinates
     * are left in locLatDec/locLongDec; if an address can't be located the user is told and asked again.
     */
    public int showDlg(Component parent) {
        LocalConfiguration localConfig = this.app.getLocalConfiguration();
        // Saved for selectResult, which the geocoder may call while this method is still running.
        this.guiParent = parent;

        // start with the address option
        this.locType = LocType.LOC_ADDRESS;
        this.addrButton.setSelected(true);
        this.locInputPanelLayout.show(this.locInputPanel, this.app.rb.getString("addrBtnString"));

        // update instructions
        this.locInstructions.setText("<html>" + this.app.rb.getString("setLocationPrompt") +
                ((localConfig.baseStationLat == 0.0 && localConfig.baseStationLong == 0.0) ? ""
                        : "<br>"
                                + "<i>"
                                + String.format(this.app.rb.getString("currentLocationIs"),
                                        localConfig.baseStationLat, localConfig.baseStationLong)
                                + "</i>")
                + "</html>");

        this.addrInput.requestFocusInWindow();
        this.addrInput.setText(this.locAddress);

        // The static showOptionDialog blocks until the dialog closes and returns the chosen
        // option's index: 0 for ok, which equals OK_OPTION, 1 for cancel, or CLOSED_OPTION if the
        // window is closed.
        int result = showOptionDialog(parent,
                this.inputPanel,
                this.app.rb.getString("setMyLocation"),
                JOptionPane.OK_CANCEL_OPTION,
                JOptionPane.PLAIN_MESSAGE,
                ResourceManager.createImageIcon(ResourceManager.ICON_BASE_STATION),
                new Object[] { this.app.rb.getString("ok"), this.app.rb.getString("cancel") },
                this.app.rb.getString("ok"));

        if (result == JOptionPane.OK_OPTION) {
            // The address text is kept on any OK, whichever source was chosen, so it pre-fills the
            // next showing.
            this.locAddress = this.addrInput.getText();

            if (this.locType == LocType.LOC_ADDRESS) {
                // The API key is read from the config bundle, and the app locale's language code
                // is passed along with the address.
                String mapApiKey = this.app.configBundle.getString("mapApiKey");
                GeoCoder.Location geoLoc = this.geo.getLocationForAddress(mapApiKey,
                        this.locAddress,
                        this,
                        this.app.locale.getLanguage());

                // When no location is found the user is told, and the dialog is shown again by
                // recursion; this repeats until a location is found or the user cancels, and the
                // inner call's result is returned.
                if (geoLoc == null) {
                    showOptionDialog(parent,
                            this.app.rb.getString("noLocationFound"),
                            this.app.rb.getString("setMyLocation"),
                            JOptionPane.DEFAULT_OPTION,
                            JOptionPane.PLAIN_MESSAGE,
                            ResourceManager.createImageIcon(ResourceManager.ICON_BASE_STATION),
                            new Object[] { this.app.rb.getString("ok") },
                            this.app.rb.getString("ok"));

                    // ask again
                    return showDlg(parent);
                } else {
                    this.locLatDec = geoLoc.getLat();
                    this.locLongDec = geoLoc.getLng();
                }
            } else if (this.locType == LocType.LOC_MAP_CENTER) {
                // Uses the map's current center as the new position.
                this.locLatDec = this.mapping.getCenterLat();
                this.locLongDec = this.mapping.getCenterLong();
            } else if (this.locType == LocType.LOC_CLEAR) {
                this.locLatDec = 0.0;
                this.locLongDec = 0.0;
            }

            // True only for the clear choice; it is written on every OK and left untouched on
            // cancel.
            localConfig.locationIsDisabled = (this.locType == LocType.LOC_CLEAR) ? true : false;
        }

        // Also logs on cancel, when the coordinates still hold their previous values.
        Debug.debug5(32,
                "LID: showDlg: ", this.locLatDec,
                ", ", this.locLongDec,
                ", ", localConfig.locationIsDisabled);

        return result;
    }

    /** Handles the activation of the radio buttons to present the appropriate UI */
    public void actionPerformed(ActionEvent e) {
        // Choosing lat/long restores the last picked format into locType; picking a format button
        // sets both latLongFormat and locType.
        String command = e.getActionCommand();

        if (command.equals("addrBtnString")) {
            this.locType = LocType.LOC_ADDRESS;
            this.locInputPanelLayout.show(this.locInputPanel, this.app.rb.getString(command));
        } else if (command.equals("latLongBtnString")) {
            this.locType = this.latLongFormat;
            this.locInputPanelLayout.show(this.locInputPanel, this.app.rb.getString(command));
        } else if (command.equals("mapBtnString")) {
            this.locType = LocType.LOC_MAP_CENTER;
            this.locInputPanelLayout.show(this.locInputPanel, this.app.rb.getString(command));
        } else if (command.equals("clearBtnString")) {
            this.locType = LocType.LOC_CLEAR;
            this.locInputPanelLayout.show(this.locInputPanel, this.app.rb.getString(command));
        } else if (command.equals(formatDecString)) {
            this.locType = this.latLongFormat = LocType.LOC_LATLONG_DEC;
            this.latLongInputFormatStackLayout.show(this.latLongInputFormatStack, command);
        } else if (command.equals(formatDmsString)) {
            this.locType = this.latLongFormat = LocType.LOC_LATLONG_DMS;
            this.latLongInputFormatStackLayout.show(this.latLongInputFormatStack, command);
        }

        Debug.debug1(8, "LID: actionPerformed: ", this.locType);
    }

    /** Called when there's a decision to make as to which of multiple results to choose from */
    public GeoCoder.GeocodeResponse.Result selectResult(List<GeoCoder.GeocodeResponse.Result> results) {
        // Shows the matches in a single-selection list with the first one preselected. It returns
        // the selected entry on OK and null on cancel or close. An empty list leaves nothing
        // selected, so it returns null.
        GeoCoder.GeocodeResponse.Result result = null;
        JList<Object> jl = new JList<Object>(results.toArray());

        jl.setBorder(BorderFactory.createCompoundBorder(BorderFactory.createEtchedBorder(),
                BorderFactory.createEmptyBorder(3, 3, 3, 3)));
        jl.getSelectionModel().setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        jl.setSelectedIndex(0);

        int result2 = showOptionDialog(this.guiParent,
                jl,
                this.app.rb.getString("selectBestMatch"),
                JOptionPane.OK_CANCEL_OPTION,
                JOptionPane.PLAIN_MESSAGE,
                ResourceManager.createImageIcon(ResourceManager.ICON_BASE_STATION),
                new Object[] { this.app.rb.getString("ok"), this.app.rb.getString("cancel") },
                this.app.rb.getString("ok"));

        if (result2 == JOptionPane.OK_OPTION) {
            // The cast holds because the list was built from the results list itself.
            result = (GeoCoder.GeocodeResponse.Result) jl.getSelectedValue();
        }

        return result;
    }

    /**
     * One geocoder instance is reused for every showDlg call.
     */
    private GeoCoder geo = new GeoCoder();

    private DesktopEpttApp app = null;
    private RealMapping mapping = null;

    // UI stuff
    private Component guiParent;

    private JPanel inputPanel;
    private JRadioButton addrButton;
    private JLabel locInstructions;
    private JPanel locInputPanel;
    private CardLayout locInputPanelLayout;
    private JPanel latLongInputFormatStack;
    private CardLayout latLongInputFormatStackLayout;

    /**
     * Remembered across choices, so returning to the lat/long option restores the last format
     * picked.
     */
    private LocType latLongFormat = LocType.LOC_LATLONG_DEC;
    /**
     * These fixed patterns are shown untranslated as the format button labels.
     */
    private static final String formatDecString = "DDD.dddd";
    private static final String formatDmsString = "DDD MM SS";
}
