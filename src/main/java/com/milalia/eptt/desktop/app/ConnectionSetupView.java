package com.milalia.eptt.desktop.app;

import com.milalia.eptt.core.common.ErrorCode;
import com.milalia.eptt.core.common.SessionState;
import com.milalia.eptt.core.platform.Debug;

import java.awt.BorderLayout;
import java.awt.ComponentOrientation;
import java.awt.Container;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.JTextField;
import javax.swing.border.EmptyBorder;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

/**
 * The view used for the activation screen on the client.
 */
public class ConnectionSetupView extends JFrame implements Provisioner.Observer, ActionListener {
  /*
   * serialVersionUID
   */
  private static final long serialVersionUID = 3770534478766342267L;

  /*
   * The owning application
   */
  private DesktopEpttApp app;

  /*
   * The provisioner on which to operate.
   */
  private Provisioner provisioner;

  /*
   * The base panel for the view
   */
  private JPanel basePanel = new JPanel(new BorderLayout());

  /*
   * The access code entry panel.
   */
  private ProvisionMethodPanel  activationCodePanel;

  /**
   * Text JLabel to indicate processing activity.
   */
  private JLabel processingText;

  /**
   * Visual progress indicator shown while provisioning.
   */
  private JProgressBar progress = new JProgressBar();

  /*
   * Text on the connect button
   */
  private String connectBtnStr;

  /*
   * Text on the cancel button
   */
  private String cancelBtnStr;

  /*
   * The connect button
   */
  private JButton connectButton;

  /*
   * The cancel button
   */
  private JButton cancelButton;

  /**
   * Registers itself as the provisioner's observer, so connecting, complete and error callbacks
   * drive this window.
   */
  public ConnectionSetupView(DesktopEpttApp app, Provisioner provisioner) {
    super(app.rb.getString("brandName") + " " +
          app.rb.getString("activation"));
    // Closing the frame never disposes it directly. CSVWindowListener turns a close into a cancel,
    // and only complete() hides and disposes the frame.
    super.setDefaultCloseOperation(DO_NOTHING_ON_CLOSE); 
    this.app = app;
    this.provisioner = provisioner;
    this.provisioner.setObserver(this);

    activationCodePanel  = new ProvisionMethodPanel();
    processingText = new JLabel(this.app.rb.getString("progress"));
    connectBtnStr = this.app.rb.getString("provision");
    cancelBtnStr = this.app.rb.getString("cancel");
    connectButton = new JButton(connectBtnStr);
    cancelButton = new JButton(cancelBtnStr);
    
    // Set icon and windows listener
    setIconImage(ResourceManager.createImageIcon(ResourceManager.ICON_APP_WINDOW).getImage());
    addWindowListener(new CSVWindowListener());

    // Make it not resizable
    setResizable(false);
    
    // 10 pixel horizontal border
    basePanel.setBorder(BorderFactory.createEmptyBorder( 0, 10, 0, 10 ));

    JPanel labelPane = new JPanel(new BorderLayout());
    labelPane.setBorder(new EmptyBorder(18,8,8,4));

    labelPane.add( new JLabel(app.rb.getString("enterActivationCode") + ":"), BorderLayout.BEFORE_LINE_BEGINS);
    basePanel.add( labelPane, BorderLayout.NORTH );
    basePanel.add( activationCodePanel, BorderLayout.CENTER );

    // Progress bar and processing label
    JPanel progressPane = new JPanel();
    progressPane.setBorder(BorderFactory.createEmptyBorder(20, 0, 20, 0));
    progressPane.setLayout(new GridLayout(2, 1));
    progressPane.add(processingText);
    progressPane.add(progress);
    // Create the connect button
    connectButton.setActionCommand(connectBtnStr);
    connectButton.addActionListener(this);
    // Starts disabled; validateInput enables it once the field holds at least 10 characters.
    connectButton.setEnabled(false);

    // Create the cancel button
    cancelButton.setActionCommand(cancelBtnStr);
    cancelButton.addActionListener(this);

    // Add the panels to the base panel
    JPanel buttonPane = new JPanel();
    buttonPane.setBorder(BorderFactory.createEmptyBorder(0, 0, 6, 0));
    buttonPane.add(connectButton);
    buttonPane.add(cancelButton);
    
    JPanel endButtonsPanel = new JPanel();
    endButtonsPanel.setLayout(new BorderLayout());
    endButtonsPanel.add(progressPane, BorderLayout.NORTH);
    endButtonsPanel.add(buttonPane, BorderLayout.SOUTH);
    
    basePanel.add(endButtonsPanel, BorderLayout.SOUTH);

    // Add the base panel to the view
    Container content = this.getContentPane();
    content.add(this.basePanel);

    // Set the default button
    this.getRootPane().setDefaultButton(connectButton);
    
    // Brings the connect button in line with the field's current text. Later edits, including
    // setDefaultValues, revalidate through InputListener.
    activationCodePanel.validateInput();
    
    // Handle right-to-left languages
    applyComponentOrientation(ComponentOrientation.getOrientation(this.app.locale));

    // Packed last, after the orientation is applied, so the window size fits the final layout.
    this.pack();
  }

  @Override
  public void connecting(int phase) {
    activationCodePanel.connecting(phase);
  }

  @Override
  public void complete() {
    activationCodePanel.complete();
    // The observer is detached before the frame is disposed, so the provisioner makes no further
    // callbacks into this view.
    provisioner.setObserver(null);
    provisioner = null;
    super.setVisible(false);
    super.dispose();
  }

  @Override
  public void error(int errorCode, final String message) {
    String errorReason = null;  // remedy shown to the user, if any

    // A processing delay report (47) is not shown
    if (errorCode == ErrorCode.PROCESSING_DELAY_EXCEEDED) {
      return;
    }
    
    String errorString;

    // The listed codes get the shared config-update message plus a remedy line. Any other code
    // gets the generic connectFailMesg.
    switch (errorCode) {
    case ErrorCode.AUTH_FAILURE:
    case ErrorCode.SERVER_BUSY:
    case ErrorCode.SOFTWARE_INVALID:
    case ErrorCode.NETWORK_TIMEOUT:
    case ErrorCode.NETWORK_FAILURE:
    case ErrorCode.CONFIG_UPDATE_FAILURE_BUSY:
    case ErrorCode.CONFIG_UPDATE_FAILURE_TIMEOUT:
    case ErrorCode.FATAL_ERROR:
    case ErrorCode.UNTRUSTED:
    case ErrorCode.KEY_AGREE_FAILED:
    case ErrorCode.SERVER_AUTH_FAILURE:
    case ErrorCode.SERVER_UNTRUSTED:
    case ErrorCode.CONFIG_UPDATE_FAILURE_INTERNAL:
    case ErrorCode.CONFIG_UPDATE_FAILURE_DEVICE_NOT_FOUND:
    case ErrorCode.CONFIG_UPDATE_FAILURE_DEVICE_NOT_TRUSTED:
    case ErrorCode.CONFIG_UPDATE_FAILURE_PUBLIC_KEY_REQUIRED:
    case ErrorCode.CONFIG_UPDATE_FAILURE_PUBLIC_KEY_MISMATCH:
    case ErrorCode.CONFIG_UPDATE_FAILURE_ACCESS_TOKEN_REQUIRED:
    case ErrorCode.CONFIG_UPDATE_FAILURE_ACCESS_TOKEN_INVALID:
    case ErrorCode.CONFIG_UPDATE_FAILURE_USER_NOT_FOUND:
    case ErrorCode.CONFIG_UPDATE_FAILURE_UNIQUE_NAME_MISSING:
    case ErrorCode.SERVER_TOO_OLD:
    case ErrorCode.CONFIG_UPDATE_FAILURE_SECURITY_ERROR:
    case ErrorCode.CONFIG_UPDATE_FAILURE_SSL_HANDSHAKE_ERROR:
    case ErrorCode.CONFIG_UPDATE_FAILURE_GENERAL_TRANSIENT:
    case ErrorCode.SERVER_CERTIFICATE_NAME_MISMATCH:
    case ErrorCode.SERVER_CERTIFICATE_EXPIRED:
    case ErrorCode.SERVER_CERTIFICATE_BAD:
    case ErrorCode.CONFIG_UPDATE_FAILURE_GENERAL_PERMANENT:
      errorString = ErrorConditions.getUserVisibleConfigUpdateError(true, errorCode);
      errorReason = ErrorConditions.getUserVisibleRemedy(errorCode);
      break;
      
    default:
        // The error code is the only format argument for the localized connectFailMesg pattern.
        errorString = String.format(app.rb.getString("connectFailMesg"), errorCode);    
    }

    String emailSupport = app.rb.getString("emailSupport");
    String ok = app.rb.getString("ok");
    // Option order matters: index 0 is OK and index 1 opens support. Closing the dialog returns -1
    // and is treated like OK.
    Object[] responseOptions = { ok, emailSupport };
    int n = JOptionPane.showOptionDialog(this,
        errorString +
        ((errorReason != null) ? "\n" + errorReason : "") +
        "\nErrorCode: " + errorCode,
        app.rb.getString("error"),
        JOptionPane.DEFAULT_OPTION,
        JOptionPane.ERROR_MESSAGE,
        null,
        responseOptions,
        responseOptions[0]);
    
    // support email option
    if(n == 1) {
      // Open the support view
      SupportView.open(provisioner.getApp());
    }
    
    // The dialog is modal, so input is re-enabled only after the user dismisses it.
    activationCodePanel.error(errorCode, message);
  }

  @Override
  public void actionPerformed(ActionEvent event) {
    // Both buttons use their localized texts as action commands. If the two texts were equal, the
    // connect branch would always win.
    activationCodePanel.actionPerformed(event);
  }

  public void setDefaultValues(String code) {
    activationCodePanel.setDefaultValues(code);
  }

  /**
   * Activation registration code panel.
   */
  protected class ProvisionMethodPanel  extends JPanel {
    /*
     * serialVersionUID
     */
    private static final long serialVersionUID = -7895037498570921609L;

    /**
     * Localized name of the input type shown by this panel.
     */
    public String name;

    /**
     * Activation code entry field.
     */
    private JTextField actField;

    /*
     * Public constructor. Creates the components for the panel.
     */
    public ProvisionMethodPanel () {
      JPanel inputPanel = new JPanel();
      this.name = app.rb.getString("activationCode");

      // Set layout
      inputPanel.setLayout(new GridLayout(1, 2, 20, 3));

      // Create and add the components
      JLabel tmpLbl = new JLabel(app.rb.getString("activationCode") + ": ");
      inputPanel.add(tmpLbl);
      this.actField = new LimitedTextField(30, 30, false);
      this.actField.getDocument().addDocumentListener(new InputListener());
      tmpLbl.setLabelFor(this.actField);
      inputPanel.add(this.actField);

      // Set the view
      add(inputPanel);
    }

    /**
     * Null is shown as an empty field. Setting the text fires InputListener, which revalidates.
     */
    public void setDefaultValues(String value) {
    	this.actField.setText(value != null ? value : "");
    }


    /*
     * Validates the text input values
     */
    private void validateInput() {
      boolean valid = true;

      // Require at least 10 characters
      if (this.actField.getText().length() < 10) {
        valid = false;
      }
      connectButton.setEnabled(valid);
    }

    /**
     * Locks input for the duration of the attempt. Any phase not listed here clears the status
     * text.
     */
    public void connecting(int phase) {
      // Disable the connect button and the input field
      connectButton.setEnabled(false);
      actField.setEnabled(false);
      progress.setIndeterminate(true);
      // message based on the phase
      if(SessionState.REGISTERING == phase) {
        processingText.setText(app.rb.getString("registering"));
      } else if (SessionState.AUTHENTICATING == phase) {
        processingText.setText(app.rb.getString("authenticating"));
      } else if (SessionState.UNREGISTERED == phase) {
        processingText.setText(app.rb.getString("unregistered"));
      } else if (SessionState.PROVISION == phase) {
        processingText.setText(app.rb.getString("provisioning"));
      } else if (SessionState.CONFIG_UPDATE == phase) {
        processingText.setText(app.rb.getString("updatingConfiguration"));
      } else {
        processingText.setText("");
      }
    }

    public void complete() {
      processingText.setText("");
      progress.setIndeterminate(false);
      connectButton.setEnabled(false);
      cancelButton.setEnabled(false);
    }

    /**
     * Re-enables input and connect so the user can retry. The code and message are already shown
     * by the outer view.
     */
    public void error(final int errorCode, final String errorMessage) {
      progress.setIndeterminate(false);
      
      // Set the registration button and input field to enabled so the user can try again
      connectButton.setEnabled(true);
      actField.setEnabled(true);
      processingText.setText("");
    }

    public void actionPerformed(ActionEvent event) {
      // Process the event
      if (connectBtnStr.equals(event.getActionCommand())) {
        // Input is locked before connect() so a second click cannot start another attempt.
        connectButton.setEnabled(false);
        actField.setEnabled(false);
        processingText.setText("");
        // Local configuration is reset to defaults before every attempt.
        app.localConfig.setDefaults();
        // The code is sent in upper case, e.g. "ab12cd34ef" becomes "AB12CD34EF".
        provisioner.connect(actField.getText().toUpperCase());
      }
      else if (cancelBtnStr.equals(event.getActionCommand())) {
        provisioner.cancel();
      }
      else if ("validate".equals(event.getActionCommand())) {
        validateInput();
      }
    }

    /**
     * Input listener used to validate user input.
     */
    protected class InputListener implements DocumentListener {

    	@Override
        public void insertUpdate(DocumentEvent e) {
          validateInput();
        }

    	@Override
        public void removeUpdate(DocumentEvent e) {
          validateInput();
        }

    	@Override
        public void changedUpdate(DocumentEvent e) {
          validateInput();
        }
      }
  }

  /**
   * Listener for the CSV windows.
   */
  protected class CSVWindowListener extends WindowAdapter {
    // If the user closes the window, cancel provisioning.
    @Override
    public void windowClosing(WindowEvent event) {
      Debug.debug0(8,
          "Window close event occurring.");
      provisioner.cancel();
    }
    
  }

}
