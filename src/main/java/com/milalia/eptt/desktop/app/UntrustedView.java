/*
 * Window that shows the provisioner's trust string and lets the user retry the connection or
 * cancel it, while it mirrors provisioner callbacks. The constructor registers the window as the
 * provisioner's observer. connecting() reports the session state, complete() detaches the window
 * and disposes it, and error() shows a dialog and re-enables Connect. The Cancel button only asks
 * the provisioner to cancel, and the window stays open. Closing the window cancels the provisioner
 * and then disposes the frame.
 */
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
import javax.swing.JTextArea;
import javax.swing.SwingConstants;

/**
 * The Class UntrustedView.
 */
public class UntrustedView extends JFrame implements Provisioner.Observer, ActionListener {
  
  /** The hash test. */
  private JTextArea hashTest;
  
  /** The processing text. */
  private JLabel processingText;
  
  /** The progress. */
  private JProgressBar progress;
  
  /** The connect button. */
  private JButton connectButton;
  
  /** The cancel button. */
  private JButton cancelButton;
  
  /** The app. */
  private DesktopEpttApp app;
  /** The provisioner. */
  private Provisioner provisioner;

  private static final long serialVersionUID = 964078942885496414L;
  
  /**
   * Instantiates a new untrusted view.
   *
   * @param app the app
   * @param provisioner the provisioner
   */
  public UntrustedView(DesktopEpttApp app, Provisioner provisioner) {
    super(app.rb.getString("brandName") + " " + app.rb.getString("appName") + " " + app.rb.getString("untrusted"));
    this.app = app;
    this.provisioner = provisioner;
    // Registration comes before any other set-up, so provisioner callbacks reach this window from
    // the start.
    this.provisioner.setObserver(this);
    
    JLabel instruction = new JLabel(app.rb.getString("brandName") + " " + app.rb.getString("appName") + " " + app.rb.getString("untrusted"), SwingConstants.CENTER); 
    instruction.setBorder(BorderFactory.createEmptyBorder(2, 2, 2, 2));
    JLabel remedy = new JLabel(app.rb.getString("remedyTryAgainOrContactSupport"), SwingConstants.CENTER);
    remedy.setBorder(BorderFactory.createEmptyBorder(2, 2, 2, 2));
    
    JPanel top = new JPanel();
    // Dump the instructions on a couple of rows
    top.setLayout(new GridLayout(2, 1));
    top.add(instruction);
    top.add(remedy);

    
    // A read-only text area that wraps lines and holds the trust string that updateHash() writes.
    hashTest = new JTextArea(3, 15);
    hashTest.setEditable(false);
    hashTest.setLineWrap(true);
    hashTest.setBorder(BorderFactory.createEmptyBorder(2, 4, 2, 4));
    
    processingText = new JLabel("");
    progress = new JProgressBar();
    connectButton = new JButton(app.rb.getString("connect"));
    connectButton.setActionCommand(CONNECT_BTN);
    connectButton.addActionListener(this);
    cancelButton = new JButton(app.rb.getString("cancel"));
    cancelButton.setActionCommand(CANCEL_BTN);
    cancelButton.addActionListener(this);

    JPanel buttons = new JPanel();
    
    buttons.add(connectButton);
    buttons.add(cancelButton);
    
    JPanel bottom = new JPanel();
    bottom.setLayout(new GridLayout(3, 1));
    bottom.add(processingText);
    bottom.add(progress);
    bottom.add(buttons);
    
    Container pane = getContentPane();
    pane.add(top, BorderLayout.NORTH);
    pane.add(hashTest, BorderLayout.CENTER);
    pane.add(bottom, BorderLayout.SOUTH);
    
    this.setIconImage(ResourceManager.createImageIcon(ResourceManager.ICON_APP_WINDOW).getImage());
    
    addWindowListener(new CSVWindowListener());
    
    // Pressing Enter triggers Connect.
    getRootPane().setDefaultButton(connectButton);
    
    updateHash();

    applyComponentOrientation(ComponentOrientation.getOrientation(this.app.locale));
    
    pack();
    setResizable(false);
  }
  
  /** Connect Button */
  private static final String CONNECT_BTN = "connect"; //$NON-NLS-1$
  /** Cancel Button */
  private static final String CANCEL_BTN = "cancel"; //$NON-NLS-1$

  /**
   * Action performed.
   *
   * @param ev the ev
   */
  @Override
  public void actionPerformed(ActionEvent ev) {
    if (CONNECT_BTN.equals(ev.getActionCommand())) {
      // reset() must run first: it re-enables Connect and re-attaches the observer that complete()
      // removes, and the lines below then disable Connect again. It also blanks the trust string
      // while the connection runs.
      reset();
      progress.setIndeterminate(true);
      processingText.setText(app.rb.getString("connecting"));
      connectButton.setEnabled(false);
      provisioner.untrustedConnect();
    } else if (CANCEL_BTN.equals(ev.getActionCommand())) {
      // Only the provisioner is told to cancel. The window stays open and its buttons are
      // unchanged.
      provisioner.cancel();
    }
  }

  protected class CSVWindowListener extends WindowAdapter {
      @Override
      public void windowClosing(WindowEvent ev) {
        Debug.debug0(8, "Window close event occurring."); //$NON-NLS-1$
        closing(true);
      }
    }

  /**
   * Shows the provisioner's trust string.
   */
  public void updateHash() {
    hashTest.setText(provisioner.getTrustString());
  }
  
  /**
   * Reset.
   */
  public void reset() {
    Debug.debug0(8, "UV: reset"); //$NON-NLS-1$
    hashTest.setText(""); //$NON-NLS-1$
    processingText.setText(""); //$NON-NLS-1$
    connectButton.setEnabled(true);
    cancelButton.setEnabled(true);
    provisioner.setObserver(this);
  }
  
  @Override
  public void connecting(int state) {
    Debug.debug0(8, "UV: connecting: " + state); //$NON-NLS-1$
    connectButton.setEnabled(false);
    progress.setIndeterminate(true);
    // Each known session state maps to its own label, and any other state blanks the label.
    // Connect stays disabled for every state.
    if (state == SessionState.REGISTERING) {
      processingText.setText(app.rb.getString("registering")); //$NON-NLS-1$
    } else if (state == SessionState.AUTHENTICATING) {
      processingText.setText(app.rb.getString("authenticating")); //$NON-NLS-1$
    } else if (state == SessionState.UNREGISTERED) {
      processingText.setText(app.rb.getString("unregistered")); //$NON-NLS-1$
    }else if (state == SessionState.PROVISION) {
      processingText.setText(app.rb.getString("provisioning")); //$NON-NLS-1$
    }else if (state == SessionState.CONFIG_UPDATE) {
      processingText.setText(app.rb.getString("updatingConfiguration")); //$NON-NLS-1$
    } else {
      processingText.setText("");
    }
  }
  
  @Override
  public void complete() {
    Debug.debug0(2, "UV: complete"); //$NON-NLS-1$
    processingText.setText("");
    progress.setIndeterminate(false);
    connectButton.setEnabled(false);
    cancelButton.setEnabled(false); 
    // Detaching the observer stops later provisioner callbacks from touching the disposed window.
    // reset() attaches it again.
    provisioner.setObserver(null);
    setVisible(false);
    dispose();
  }
  
  @Override
  public void error(int code, String s) {
    Debug.debug0(2, "UV: error: " + code + ": " + s); //$NON-NLS-1$ //$NON-NLS-2$

    switch (code) {
      // A processing-delay error is ignored entirely: no dialog is shown, and the progress bar and
      // buttons are left as they were.
      case ErrorCode.PROCESSING_DELAY_EXCEEDED: return;
    }
    progress.setIndeterminate(false);
    processingText.setText(app.rb.getString("failed")); //$NON-NLS-1$
    String remedy = null;
    // An UNTRUSTED code replaces the generic failed label with the untrusted one.
    if (code == ErrorCode.UNTRUSTED) {
      processingText.setText(app.rb.getString("untrusted")); //$NON-NLS-1$
    }
    switch (code) {
      case ErrorCode.AUTH_FAILURE:
      case ErrorCode.CONFIG_UPDATE_FAILURE_BUSY:
      case ErrorCode.CONFIG_UPDATE_FAILURE_TIMEOUT:
      case ErrorCode.CONFIG_UPDATE_FAILURE_INTERNAL:
      case ErrorCode.CONFIG_UPDATE_FAILURE_DEVICE_NOT_FOUND:
      case ErrorCode.CONFIG_UPDATE_FAILURE_DEVICE_NOT_TRUSTED:
      case ErrorCode.CONFIG_UPDATE_FAILURE_PUBLIC_KEY_REQUIRED:
      case ErrorCode.CONFIG_UPDATE_FAILURE_PUBLIC_KEY_MISMATCH:
      case ErrorCode.CONFIG_UPDATE_FAILURE_ACCESS_TOKEN_REQUIRED:
      case ErrorCode.CONFIG_UPDATE_FAILURE_ACCESS_TOKEN_INVALID:
      case ErrorCode.CONFIG_UPDATE_FAILURE_USER_NOT_FOUND:
      case ErrorCode.CONFIG_UPDATE_FAILURE_UNIQUE_NAME_MISSING:
      case ErrorCode.CONFIG_UPDATE_FAILURE_SECURITY_ERROR:
      case ErrorCode.CONFIG_UPDATE_FAILURE_SSL_HANDSHAKE_ERROR:
      case ErrorCode.CONFIG_UPDATE_FAILURE_GENERAL_TRANSIENT:
      case ErrorCode.SERVER_CERTIFICATE_NAME_MISMATCH:
      case ErrorCode.SERVER_CERTIFICATE_EXPIRED:
      case ErrorCode.SERVER_CERTIFICATE_BAD:
      case ErrorCode.CONFIG_UPDATE_FAILURE_GENERAL_PERMANENT:
        // For the listed codes, the incoming text is replaced by ErrorConditions' user-visible
        // message and a remedy. All other codes use connectFailMesg formatted with the code. In
        // both branches the text passed in is only logged.
        s = ErrorConditions.getUserVisibleConfigUpdateError(true, code);
        remedy = ErrorConditions.getUserVisibleRemedy(code);
        break;
      default:
        s = String.format(app.rb.getString("connectFailMesg"), code); //$NON-NLS-1$
    }
    
    // Custom button text
    Object[] options = {app.rb.getString("ok"), app.rb.getString("emailSupport")}; //$NON-NLS-1$ //$NON-NLS-2$
    // The message is the text, then the remedy on its own line if there is one, then an
    // "ErrorCode:" line. The returned n is 0 for OK, 1 for Email Support, and -1 if the dialog is
    // closed.
    int n = JOptionPane.showOptionDialog(this, s + ((remedy != null) ? "\n" + remedy : "") + "\nErrorCode: " + code, app.rb.getString("error"),  //$NON-NLS-1$ //$NON-NLS-2$
        JOptionPane.DEFAULT_OPTION, JOptionPane.ERROR_MESSAGE, null, options, options[0]);
    
    if (n == 1) {
      Debug.debug0(8, "UV: Email Support");        //$NON-NLS-1$
    }
    
    // Connect is re-enabled after the dialog so the user can try again. The progress bar has
    // already stopped.
    connectButton.setEnabled(true);
  }
  
  /**
   * Closing.
   *
   * @param cancelled the cancelled
   */
  private void closing(boolean cancelled) {
    // Window closing cancels the provisioner before the frame is hidden and disposed.
    if (cancelled) provisioner.cancel();
    finished();
  }

  /**
   * Finished.
   */
  private void finished() {
    setVisible(false);
    dispose();
  }
  
}
