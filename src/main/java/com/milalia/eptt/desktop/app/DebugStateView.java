/*
 * A debug window that shows a timestamp, the app configuration as JSON with line breaks added, and
 * the support uploader's debug information in a read-only text area. The static open method
 * creates one instance on first use, keeps it in a static field and shows it again on later calls.
 * Refresh rebuilds the text in place. Closing, whether by button or by the window's close box,
 * clears the static field and disposes the frame, so the next open builds a new window.
 */
package com.milalia.eptt.desktop.app;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.Date;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;

/**
 * State display
 */
public class DebugStateView extends JFrame implements ActionListener {
  private static final long serialVersionUID = -858498298581807955L;
  private static final String REFRESH_STR = "Refresh";
  private static final String CANCEL_STR = "Cancel";

  /**
   * Holds the single open instance; null means none exists and open must build one.
   */
  private static DebugStateView me = null;
  private static DesktopEpttApp app = null;

  private JTextArea displayText;

  /**
   * When a window already exists, the app argument is ignored and the existing window is shown.
   */
  public static void open(DesktopEpttApp app) {
    if (me == null) {
      me = new DebugStateView(app);
    }
    me.setVisible(true);
  }

  private DebugStateView(DesktopEpttApp app) {
    // Super initialization
    super(app.rb.getString("brandName") + " " + app.rb.getString("clientStatus"));
    // Must be set before getDisplayText runs below, since that method reads this static field.
    DebugStateView.app = app;
    // The close box goes through the window listener to close(), so the static instance is cleared
    // too.
    super.setDefaultCloseOperation(DO_NOTHING_ON_CLOSE);

    // Icon
    super.setIconImage(ResourceManager.createImageIcon(ResourceManager.ICON_APP_WINDOW).getImage());

    // Main panel
    JPanel contentPanel = new JPanel();
    contentPanel.setLayout(new BorderLayout());
    contentPanel.setBorder(BorderFactory.createEtchedBorder());

    // Text panel
    JPanel textPanel = new JPanel();
    textPanel.setLayout(new BorderLayout());
    displayText = new JTextArea(getDisplayText());
    displayText.setEditable(false);
    // Keeps the scroll pane at the top of the text rather than at its end.
    displayText.setCaretPosition(0);

    JScrollPane sp = new JScrollPane(displayText);
    textPanel.add(sp, BorderLayout.CENTER);

    // Button panel
    JPanel buttonPanel = new JPanel();
    buttonPanel.setBorder(BorderFactory.createEmptyBorder(10, 0, 0, 0));

    // Refresh
    JButton btn = new JButton(REFRESH_STR);
    btn.setEnabled(true);
    btn.setDefaultCapable(false);
    btn.setActionCommand(REFRESH_STR);
    btn.addActionListener(this);
    buttonPanel.add(btn);

    // Cancel
    JButton button = new JButton(CANCEL_STR);
    button.setDefaultCapable(true);
    button.setActionCommand(CANCEL_STR);
    button.addActionListener(this);

    buttonPanel.add(button);

    // Add the panels to the main panel
    contentPanel.add(textPanel, BorderLayout.CENTER);
    contentPanel.add(buttonPanel, BorderLayout.SOUTH);

    // Add a window listener for the close button
    this.addWindowListener(
      new WindowAdapter() {
      @Override
      public void windowClosing(WindowEvent e) {
        close();
      }
    }
    );

    // Add the content panel and pack frame
    this.add(contentPanel);
    pack();
    // A null argument centers the frame on the screen.
    this.setLocationRelativeTo(null);
  }

  @Override
  public void actionPerformed(ActionEvent e) {
    String action = e.getActionCommand();

    if (REFRESH_STR.equals(action)) {
      refresh();
    }
    else if (CANCEL_STR.equals(action)) {
      close();
    }
  }

  /**
   * The regexes turn {"a":1,"b":2} into a line for the brace, one line per field and a line for
   * the closing brace; a comma inside a string value also gets a break.
   */
  private String getDisplayText() {
    String jsonText = app.jsonParser.getConfigurationParser().asJsonString(app.config);
    // Insert newlines
    jsonText = jsonText.replaceAll("(\\{)", "\n$1\n");
    jsonText = jsonText.replaceAll("(\\})", "\n$1");
    jsonText = jsonText.replaceAll("(,)", "$1\n");
    
    app.supportUploader.setObserver(app.supportUploaderObserver);
    String debugText = 
      app.rb.getString("Timestamp") + " " + (new Date()).toString() +
      "\n\n" + app.rb.getString("jsonConfiguration") + ": \n" + jsonText + "\n\n" +
      app.supportUploader.getDebugInformation();
    
    return debugText;
  }

  private void refresh() {
    displayText.setText(getDisplayText());
    displayText.setCaretPosition(0);
  }

  private void close() {
    // Clearing the instance first makes the next open create a fresh window.
    me = null;
    super.setVisible(false);
    super.dispose();
  }

}
