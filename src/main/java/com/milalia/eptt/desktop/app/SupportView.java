/*
 * Support window that collects an email address, phone number and free-text message, hands them to
 * the app's SupportUploader, and follows the upload through the Observer callbacks. open() keeps
 * one window in the static field me. closing() clears that field, cancels a running upload when
 * asked, and disposes the frame, so the next open() builds a fresh window. The upload button locks
 * the form through doUpload(). The started, progress, success and failure helpers then update the
 * label and bar, close the window on success, or show a dialog and unlock the form on failure.
 * Those four helpers act only while me is non-null, so callbacks that arrive after closing() and
 * before any new open() do nothing.
 */
package com.milalia.eptt.desktop.app;

import com.milalia.eptt.core.common.ServiceStates;
import com.milalia.eptt.dispatchcommon.MessageDatabaseInfo;
import com.milalia.eptt.dispatchcommon.SupportUploader;
import com.milalia.eptt.jcommon.Debugger;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.ComponentOrientation;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.Locale;
import java.util.Map;
import java.util.ResourceBundle;

import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.SwingConstants;

public class SupportView extends JFrame implements SupportUploader.Observer,  ActionListener {
  
  private static final long serialVersionUID = 8266087152879096453L;
  private static final String TAG = "SV";
  /**
   * Localized failure texts indexed by the uploader's failure reason. The constructor fills slots
   * 0 to 6, and the last slot also serves any reason past the end. The field is static, so it is
   * refilled each time a window is built.
   */
  public static String[] FAIL_STRS;
  
  /**
   * The currently open window, or null when none is open. open() sets it and closing() clears it.
   */
  private static SupportView me = null;
  private DesktopEpttApp app;
  private ResourceBundle rb;
  
  private JPanel basePanel = new JPanel(new BorderLayout());
  private JLabel instructionLabel;
  private JTextField emailField;
  private JTextField phoneField;
  private JTextArea msgField;
  private JPanel progressPanel = new JPanel();
  private JProgressBar progressBar;
  private JLabel progressLabel;
  private final JButton acceptButton = new JButton();
  
  /**
   * Reuses the current window if there is one and otherwise constructs a new one, then shows it.
   */
  public static void open(DesktopEpttApp app) {
    if (me == null) me = new SupportView(app);
    me.setVisible(true);
  }

  private SupportView(DesktopEpttApp app) {
    super(app.rb.getString("brandName") + " " + app.rb.getString("support"));
    // This bundle is loaded separately from strings/strings for the app's locale through
    // UTF8Control, and it only feeds FAIL_STRS. Every other text comes from app.rb.
    rb = ResourceBundle.getBundle("strings/strings", app.locale, new UTF8Control());
    // Closing is routed through SVWindowListener to closing(true), so dismissing the window also
    // cancels a running upload.
    setDefaultCloseOperation(JFrame.DO_NOTHING_ON_CLOSE);

    setIconImage(ResourceManager.createImageIcon(ResourceManager.ICON_APP_WINDOW).getImage());
    
    this.app = app;
    FAIL_STRS = new String[7];
    FAIL_STRS[0] = rb.getString("supportUploadFailBusy");
    FAIL_STRS[1] = rb.getString("supportUploadFailNullEmail");
    FAIL_STRS[2] = rb.getString("supportUploadFailInvalidEmail");
    FAIL_STRS[3] = rb.getString("supportUploadFailInvalidPhone");
    FAIL_STRS[4] = rb.getString("supportUploadFailZip");
    FAIL_STRS[5] = rb.getString("supportUploadFailCancelled");
    FAIL_STRS[6] = rb.getString("supportUploadFailUnknown");
    
    progressLabel = new JLabel(app.rb.getString("progressIdle"));
    // The bar runs from 0 to the debugger's maximum file count, and onUploadProgress counts are
    // plotted against it. For example, a maximum of 10 and a count of 4 fill 40% of the bar.
    progressBar = new JProgressBar(0, Debugger.getInstance().getMaxDebugFiles());

    basePanel.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));

    // Top bar with instruction
    instructionLabel = new JLabel(app.rb.getString("supportFormInstructions"));
    instructionLabel.setAlignmentX(Component.CENTER_ALIGNMENT);
    JPanel instructionPanel = new JPanel();
    instructionPanel.add(instructionLabel);
    basePanel.add(instructionPanel, BorderLayout.NORTH);
    
    // Main content
    JPanel contentPanel = new JPanel();
    contentPanel.setLayout(new java.awt.BorderLayout());
    contentPanel.applyComponentOrientation(ComponentOrientation.getOrientation((this.app.locale)));
    // One constraints object is reused for all four cells, and earlier values persist. Each add
    // therefore resets the gridx, gridy and anchor it needs: labels sit at LINE_START in column 0,
    // and field panels sit centred in column 1.
    GridBagConstraints c = new GridBagConstraints();
    JPanel leftPanel = new JPanel();
    leftPanel.setLayout(new GridBagLayout());
    contentPanel.add(leftPanel, BorderLayout.CENTER);
    emailField = new JTextField();
    emailField.applyComponentOrientation(ComponentOrientation.getOrientation((this.app.locale)));
    emailField.setColumns(40);
    emailField.setEditable(true);
    emailField.setToolTipText(this.app.rb.getString("emailFieldTip"));
    app.registerEditControl(emailField);
    JLabel emailLabel = new JLabel(this.app.rb.getString("emailField"), SwingConstants.LEADING);
    c.anchor = GridBagConstraints.LINE_START;
    leftPanel.add(emailLabel, c);
    JPanel emailFieldPanel = new JPanel(new FlowLayout(FlowLayout.TRAILING));
    emailFieldPanel.add(emailField);
    c.gridx = 1;
    c.anchor = GridBagConstraints.CENTER;
    leftPanel.add(emailFieldPanel, c);
    phoneField = new JTextField();
    phoneField.applyComponentOrientation(ComponentOrientation.getOrientation((this.app.locale)));
    phoneField.setColumns(40);
    phoneField.setEditable(true);
    phoneField.setToolTipText(this.app.rb.getString("phoneFieldTip"));
    app.registerEditControl(phoneField);
    JLabel phoneLabel = new JLabel(this.app.rb.getString("phoneField"), SwingConstants.LEADING);
    c.gridx = 0;
    c.gridy = 1;
    c.anchor = GridBagConstraints.LINE_START;
    leftPanel.add(phoneLabel, c);
    JPanel phoneFieldPanel = new JPanel(new FlowLayout(FlowLayout.TRAILING));
    phoneFieldPanel.add(phoneField);
    c.gridx = 1;
    c.gridy = 1;
    c.anchor = GridBagConstraints.CENTER;
    leftPanel.add(phoneFieldPanel, c);
    msgField = new JTextArea(20, 80);
    msgField.applyComponentOrientation(ComponentOrientation.getOrientation((this.app.locale)));
    msgField.setLineWrap(true);
    msgField.setWrapStyleWord(true);
    msgField.setEditable(true);
    // Only an exact match with language iw and region IL gets the 16-point message font. Any other
    // locale, including the same language with another region, gets 12 points.
    Locale locale = new Locale.Builder().setLanguage("iw").setRegion("IL").build();
    if (locale.equals(this.app.locale)) {
    	msgField.setFont(new Font("SansSerif", Font.PLAIN, 16));
    } else {
        msgField.setFont(new Font("SansSerif", Font.PLAIN, 12));
    }

    msgField.setToolTipText(this.app.rb.getString("mesgFieldTip"));
    app.registerEditControl(msgField);
    JScrollPane msgScrollPane = new JScrollPane(msgField);
    JLabel messageLabel = new JLabel(this.app.rb.getString("message"), SwingConstants.LEADING);
    JPanel msgPanel = new JPanel(new FlowLayout(FlowLayout.LEADING));
    msgPanel.add(msgScrollPane);
    progressPanel.applyComponentOrientation(ComponentOrientation.getOrientation((this.app.locale)));
    progressPanel.add(progressLabel);
    progressPanel.add(progressBar);
    JPanel rightPanel = new JPanel();
    rightPanel.setLayout(new BoxLayout(rightPanel, BoxLayout.Y_AXIS));
    rightPanel.add(messageLabel);
    rightPanel.add(msgPanel);
    rightPanel.add(progressPanel);
    contentPanel.add(rightPanel, BorderLayout.PAGE_END);
    basePanel.add(contentPanel, BorderLayout.CENTER);

    // Buttons
    JPanel buttonPane = new JPanel();
    buttonPane.applyComponentOrientation(ComponentOrientation.getOrientation((this.app.locale)));
    buttonPane.setBorder(BorderFactory.createEmptyBorder(10, 0, 0, 0));
    acceptButton.setEnabled(true);
    // The upload button cannot be the default button, and the cancel button is made the default
    // below, so pressing Enter closes the window instead of starting an upload.
    acceptButton.setDefaultCapable(false);
    acceptButton.addActionListener(this);
    buttonPane.add(acceptButton);
    acceptButton.setText(this.app.rb.getString("upload"));
    acceptButton.setActionCommand(UPLOAD_BTN);
    JButton cancelButton = new JButton(this.app.rb.getString("cancel"));
    cancelButton.setDefaultCapable(true);
    cancelButton.setActionCommand(CLOSE_BTN);
    cancelButton.addActionListener(this);
    buttonPane.add(cancelButton);
    basePanel.add(buttonPane, BorderLayout.SOUTH);
    
    getContentPane().add(basePanel);

    addWindowListener(new SVWindowListener());

    // Make the cancel the default button
    getRootPane().setDefaultButton(cancelButton);

    applyComponentOrientation(ComponentOrientation.getOrientation((this.app.locale)));

    // Display the window.
    pack();
    // The window is packed, its minimum size is fixed at the packed size, resizing is turned off,
    // and the null anchor centres it on the screen.
    setMinimumSize(getPreferredSize());
    setResizable(false);
    setLocationRelativeTo(null);
  }

  
  private static final String CLOSE_BTN = "close"; //$NON-NLS-1$
  private static final String UPLOAD_BTN = "upload";   //$NON-NLS-1$

  @Override
  public void actionPerformed(ActionEvent ev) {
    // Dispatches on the action command instead of the source button. CLOSE_BTN goes through
    // closing(true), which also cancels an upload in progress.
    if (CLOSE_BTN.equals(ev.getActionCommand())) {
      closing(true); // Cancel the operation
    } else if (UPLOAD_BTN.equals(ev.getActionCommand())) {
      doUpload();
    }
  }
  
  private class SVWindowListener extends WindowAdapter {
    @Override
    public void windowClosing(WindowEvent ev) {
      Debugger.i(TAG, "Window closing event occurring."); //$NON-NLS-1$
      closing(true);
    }
  }
  
  /**
   * Clears me first so that later uploader callbacks are ignored. The uploader is cancelled only
   * when canceled is true and an uploader exists. success() passes false so that a finished upload
   * is not cancelled.
   */
  private void closing(boolean canceled) {
    me = null;
    if (canceled && app != null && app.supportUploader != null) {
      app.supportUploader.cancel();
    }
    finished();
  }
  
  /**
   * Hides and disposes the frame and drops the app reference. The instance is not reused after
   * this, because open() builds a new one.
   */
  private void finished() {
    setVisible(false);
    dispose();
    app = null;
  }
  
  private void doUpload() {
    Debugger.i(TAG, "doUpload"); //$NON-NLS-1$
    // The inputs and the upload button are locked so the form cannot be edited or submitted twice
    // while an upload runs. failure() unlocks them again.
    emailField.setEditable(false);
    phoneField.setEditable(false);
    msgField.setEditable(false);
    acceptButton.setEnabled(false);
    progressLabel.setText(app.rb.getString("progressStarting"));
    // The field text is passed exactly as typed, with this window as the observer. Rejections come
    // back as onUploadFailure reasons that index FAIL_STRS.
    app.supportUploader.start(true, emailField.getText(), phoneField.getText(), msgField.getText(), this, false, null);
  }
  
  private void started() {
    if (me != null) {
      progressLabel.setText(app.rb.getString("progressProcessing"));
    }
  }
  
  private void progress(int progress) {
    if (me != null) {
      progressBar.setValue(progress);
    }
  }
  
  private void success() {
    if (me != null) {
      // Closes the window after a successful upload without cancelling anything.
      closing(false);
    }
  }
  
  private void failure(int reason) {
    if (me != null) {
      // 5 is a user cancel, which needs no error dialog
      if (reason == 5) return;
      
      // Clamps the reason to the table. For example, reason 3 picks FAIL_STRS[3], while reason 9
      // picks index 6, the unknown-failure text, and the dialog still shows 9.
      int code = (reason < FAIL_STRS.length) ? reason : FAIL_STRS.length - 1;
      progressLabel.setText(app.rb.getString("progressFailed"));
      // The message format receives the failure text and then the raw reason number. The dialog
      // offers a single OK option and blocks until it is dismissed, and only then is the form
      // unlocked.
      JOptionPane.showOptionDialog(this, String.format(app.rb.getString("uploadFailureMesg"), FAIL_STRS[code], reason),
          app.rb.getString("emailSupportFailure"), JOptionPane.DEFAULT_OPTION, JOptionPane.WARNING_MESSAGE, null, new Object[] { app.rb.getString("ok") }, //$NON-NLS-1$
          app.rb.getString("ok")); //$NON-NLS-1$
      emailField.setEditable(true);
      phoneField.setEditable(true);
      msgField.setEditable(true);
      acceptButton.setEnabled(true);
      acceptButton.setEnabled(true);
      // Restores the label and action command so the button starts a new upload.
      acceptButton.setText(app.rb.getString("upload"));
      acceptButton.setActionCommand(UPLOAD_BTN);
    }
  }
  
  // --- SupportUploader.Observer implementation ---------------------------------------------------

  @Override
  public void onUploadStarted() {
    Debugger.i(TAG, "onUploadStarted"); //$NON-NLS-1$
    started();
  }

  @Override
  public void onUploadProgress(int count) {
    // Logs the count against the same maximum that sets the bar's range.
    Debugger.i(TAG, "onUploadProgress: " + count + " of " + Debugger.getInstance().getMaxDebugFiles()); //$NON-NLS-1$ //$NON-NLS-2$
    progress(count);
  }

  @Override
  public void onUploadFinished() {
    Debugger.i(TAG, "onUploadFinished"); //$NON-NLS-1$
    success();
  }

  @Override
  public void onUploadFailure(int reason) {
    Debugger.i(TAG, "onUploadFailure: " + reason); //$NON-NLS-1$
    failure(reason);
  }

  @Override
  public ServiceStates onGetServiceStates() {
    return app.serviceStates;
  }

  @Override
  public String[][] onGetDebugInfo() {
    // Copies the debug-info map into rows of [key, value] in the map's iteration order. An empty
    // map yields a zero-length array.
    LinkedHashMap<String,String> map = app.main.getDebugInfo();
    String[][] state = new String[map.size()][2];
    int i = 0;
    for (Map.Entry<String,String> entry : map.entrySet()) {
      state[i][0] =  entry.getKey();
      state[i][1] = entry.getValue();
      i++;
    }
    return state;
  }

  @Override
  public void onEmailSupport(String errorDesc, byte[] emailAttachment) {
    // Delegates sending to app.main with the uploader's description and attachment bytes.
    app.main.emailSupport(errorDesc, emailAttachment);
  }

  // The desktop's support mail carries no message database or call history summary.
  @Override
  public MessageDatabaseInfo onGetMessageDbInfo() {
    return null;
  }

  @Override
  public LinkedList onGetCallHistory() {
    return null;
  }
}
