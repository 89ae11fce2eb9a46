/*
 * Shows the stored configuration path in a read-only field and lets the user choose a new
 * directory with a file chooser. Browse runs doConfigure, which asks for confirmation, stores the
 * path through the app's file storage, switches the storage area and resets the debugger, and
 * shows a warning if either storage step fails. OK and the window close button both hide this
 * frame and call start on the personality selection view passed to the constructor. Callers use
 * start, not setVisible, so that the path field is refreshed before the frame appears.
 */
package com.milalia.eptt.desktop.app;

import com.milalia.eptt.core.platform.Debug;
import com.milalia.eptt.jcommon.Debugger;

import java.awt.BorderLayout;
import java.awt.ComponentOrientation;
import java.awt.FlowLayout;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;
import java.io.IOException;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;

/** Application personality configuration view. 
 */
public class PersonalityConfigureView extends JFrame implements ActionListener {

	private static final long serialVersionUID = 8266087152879096453L;

	private static final String TAG = "PCV";
	
	/**
	 * Supplies the resource bundle, the locale and the file storage that every path read and write
	 * goes through.
	 */
	private DesktopEpttApp app;				// need app handle to access configuration file methods/values
	private PersonalitySelectView personalitySelectView;	// personality selection window

	private JPanel basePanel = new JPanel(new BorderLayout());

    private JLabel instructionLabel;

	private JTextField pathField;	// selected configuration path view
	
	/**
	 * Labelled browse further down; its "browse" command routes to doConfigure.
	 */
	private final JButton acceptButton = new JButton();
	
	/** Constructor for PersonalityConfigureView. 
	 * Configures the view and its layout when it is first invoked.
	 */
	public PersonalityConfigureView(DesktopEpttApp app, PersonalitySelectView personalitySelectView) {
		// The title comes from the brandName and personalityConfiguration bundle keys, so app.rb
		// must already be loaded when this runs.
		super(app.rb.getString("brandName") + " " + app.rb.getString("personalityConfiguration"));
		
		// Closing is left to SVWindowListener, so the frame is only hidden and control returns to
		// the selection view instead of the frame being disposed.
		setDefaultCloseOperation(JFrame.DO_NOTHING_ON_CLOSE);
		setIconImage(ResourceManager.createImageIcon(ResourceManager.ICON_APP_WINDOW).getImage());
		
		this.app = app;
		this.personalitySelectView = personalitySelectView;
		
        basePanel.setBorder(BorderFactory.createEmptyBorder(10,10,10,10));
        
        // Wrapping the text in html lets a long instruction wrap inside the label.
        instructionLabel = new JLabel("<html>" + app.rb.getString("changeConfigPath") + "</html>");
        instructionLabel.setAlignmentX(JLabel.CENTER_ALIGNMENT);
        
        JPanel tp;

        tp = new JPanel();
        tp.add(instructionLabel);
        
        basePanel.add(tp, BorderLayout.NORTH);
        
        // Build center panel
        JPanel cp = new JPanel();
        cp.setLayout(new BorderLayout());
        
        JPanel cpl = new JPanel(new GridLayout(2,1));
        JPanel cpr = new JPanel(new GridLayout(2,1));
        
        cp.add(cpl, BorderLayout.LINE_START);
        cp.add(cpr, BorderLayout.CENTER);
        
		// Configuration Path

        pathField = new JTextField();
        pathField.setColumns(40);
        // The path changes only through the chooser, so after setPathField the field always
        // matches the stored value.
        pathField.setEditable(false);
        pathField.setToolTipText(app.rb.getString("configPathTip"));
        pathField.setBorder(BorderFactory.createTitledBorder(app.rb.getString("path")));
        
	    JPanel addpa = new JPanel(new FlowLayout(FlowLayout.LEADING));
		addpa.add(pathField);
		cpr.add(addpa);
        
        basePanel.add(cp, BorderLayout.CENTER);
        
		// Bottom panel, including buttons
        JPanel bp = new JPanel();
        bp.setBorder(BorderFactory.createEmptyBorder(10,0,0,0));

		JButton okButton = new JButton(app.rb.getString("ok"));
		okButton.setDefaultCapable(true);
		// The "close" command makes actionPerformed call closing(true), which reopens the
		// selection view.
		okButton.setActionCommand("close");
		okButton.addActionListener(this);
		bp.add(okButton);
		
        acceptButton.setEnabled(true);
        acceptButton.setDefaultCapable(false);
        acceptButton.addActionListener(this);
        bp.add(acceptButton);
        
		acceptButton.setText(app.rb.getString("browse"));
		acceptButton.setActionCommand("browse");
		
        basePanel.add(bp, BorderLayout.SOUTH);

        getContentPane().add(basePanel);

        addWindowListener(new SVWindowListener());
        
        // Pressing Enter triggers OK, so the keyboard path also returns to the selection view.
        getRootPane().setDefaultButton(okButton);
        applyComponentOrientation(ComponentOrientation.getOrientation(app.locale));
        pack();
		// Packing first and then pinning the minimum to the preferred size, with resizing turned
		// off, keeps the frame at its packed layout size.
		setMinimumSize(getPreferredSize());
		setResizable(false);
		setLocationRelativeTo(null);
    }

    /** Handle common Action Listener callback.
     */
    public void actionPerformed(ActionEvent e) {
    	// Commands are matched by the strings set in the constructor, and any other command is
    	// ignored.
    	if ("close".equals(e.getActionCommand())) {
    		closing(true);
    	}
    	else if ("browse".equals(e.getActionCommand())) {
    		doConfigure();
    	}
    }
    
    /** external start method. */
    public void start() {
		// The stored path may have changed since this frame was last shown, so it is re-read
		// before the frame becomes visible.
		setPathField();
    	setVisible(true);
    }
    
    /** Get the configuration path selection from a file chooser approach.
     * @return The selected configuration path, or the starting path
     * (configured path, user home or ".") if no selection or on error. 
     */
    private String getConfigPathSelection() {
    	String path;
		
		JFileChooser fc = new JFileChooser();
	
		// The chooser starts at the configured path, then the user home, then "."; that same value
		// is returned when nothing is chosen.
		if ((path = app.getFileStorage().getConfigPath()) == null) {
			path = app.getFileStorage().getUserHomePath();
		}
		if (path == null) {
			path = ".";
		}
		Debug.debug1(8, "getConfigPathSelection: in: ", path);
		File dir = new File(path);
	
		fc.setCurrentDirectory(dir);
		fc.setDialogTitle(app.rb.getString("setConfigPath"));
		fc.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
		fc.setAcceptAllFileFilterUsed(true);
		// A throwaway parent frame carries the locale orientation into the dialog and is disposed
		// as soon as the dialog closes.
		JFrame frame = new JFrame();
        frame.applyComponentOrientation(ComponentOrientation.getOrientation(app.locale));
		int chooserStatus = fc.showOpenDialog(frame);
		frame.dispose();
		if (chooserStatus == JFileChooser.APPROVE_OPTION) {
			try {
				File sf = fc.getSelectedFile();
				// If getCanonicalPath throws, path keeps its starting value. For example,
				// cancelling with /a configured returns /a, and doConfigure then sees no change.
				path = sf.getCanonicalPath();
				String filePath = path;
				String dirPath = fc.getCurrentDirectory().getCanonicalPath();
				
				Debugger.s(TAG, "getConfigPathSelection: dir: " + dirPath + ", file: " + filePath);
	        } catch (IOException ioe) {
	        	Debug.debug1(1,  "Fail getConfigPathSelection: ", ioe);
	  	    	Debug.exception(ioe);
	        }
		} else {
	  	    Debug.debug0(8, "getConfigPathSelection: No Selection");
		}
		Debug.debug1(8, "getConfigPathSelection: out: ", path);
		return(path);
    }

	/** Handle inner class window action management.
	 * Just hides the config window, does not kill it.
	 * @param done true to start the personality selection view again, false to only refresh it
	 */
    private void closing(boolean done) {
        // The frame is hidden before the selection view is shown, so only one of the two windows
        // is visible.
        finished();
        if (done)
        	personalitySelectView.start();
        else
        	personalitySelectView.refresh();
    }
    
    private void finished() {
    	setVisible(false);
    }
    
    /** Let the user choose a new configuration path and apply it after confirmation. */
    private void doConfigure() {
		// The current path is read before the chooser opens; it is used for the equality test and
		// for both message formats.
		String currentPath = app.getFileStorage().getConfigPath();
    	String newPath = getConfigPathSelection();
    	Debugger.i(TAG, "doConfigure: " + currentPath + " -> " + newPath);
    	
    	// A selection equal to the current path skips the dialog. A null current path never equals
    	// the new one, so the confirmation is shown.
    	if (newPath != null && !newPath.equals(currentPath)) {
			// Yes is option index 0, which equals YES_OPTION. No, or closing the dialog, returns a
			// different value and leaves storage untouched.
			int n = JOptionPane.showOptionDialog(this,
					String.format(app.rb.getString("changePathSure"), currentPath, newPath),
					app.rb.getString("brandName") + " " + app.rb.getString("appName"),
					JOptionPane.YES_NO_OPTION,
					JOptionPane.QUESTION_MESSAGE,
					null,
					new Object[]{app.rb.getString("yes"), app.rb.getString("no")},
					app.rb.getString("yes")); 
			if (n == JOptionPane.YES_OPTION) {
				// setStorageArea runs only after the path is stored, and resetDebugger runs only
				// when both steps succeed.
				if (app.getFileStorage().putConfigPath(newPath)) {
					if (!app.getFileStorage().setStorageArea()) {
						Debugger.i(TAG, "Fail doConfigure: setStorageArea: " + newPath);
						n = JOptionPane.showOptionDialog(this,
								String.format(app.rb.getString("changePathError"), currentPath, newPath),
								app.rb.getString("brandName") + " " + app.rb.getString("appName"),
								JOptionPane.DEFAULT_OPTION,
								JOptionPane.WARNING_MESSAGE,
								null,
								new Object[]{app.rb.getString("ok")},
								app.rb.getString("ok")); 
					} else {
						app.resetDebugger();
					}
				} else {
					Debugger.i(TAG, "Fail doConfigure: putConfigPath: " + newPath);
					n = JOptionPane.showOptionDialog(this,
							String.format(app.rb.getString("changePathError"), currentPath, newPath),
							app.rb.getString("brandName") + " " + app.rb.getString("appName"),
							JOptionPane.DEFAULT_OPTION,
							JOptionPane.WARNING_MESSAGE,
							null,
							new Object[]{app.rb.getString("ok")},
							app.rb.getString("ok")); 
				}
			}
    	}
    	// The path is re-read from storage, so the field shows what storage holds even after a
    	// failed or declined change.
    	Debugger.i(TAG, "doConfigure: " + app.getFileStorage().getConfigPath());
    	setPathField();
    }

	private void setPathField() {
        pathField.setText(app.getFileStorage().getConfigPath());
	}
    
	/** Handle inner class action management.
	 */
    private class SVWindowListener extends WindowAdapter {
    	
        /** Handle closing event.
         */
        public void windowClosing(WindowEvent evt){
        	Debugger.i(TAG, "Window closing event occurring.");
        	// The close button behaves exactly like OK and returns to the selection view.
        	closing(true);
        }
    }
	
}
