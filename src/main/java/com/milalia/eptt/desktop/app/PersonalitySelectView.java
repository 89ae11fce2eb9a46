package com.milalia.eptt.desktop.app;

import com.milalia.eptt.core.common.Configuration;
import com.milalia.eptt.core.platform.Debug;
import com.milalia.eptt.dispatchcommon.FileStorage;
import com.milalia.eptt.dispatchcommon.config.ConfigurationFile;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.ComponentOrientation;
import java.awt.Container;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import javafx.application.Platform;

import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingConstants;
import javax.swing.border.EmptyBorder;

/** Application personality selection top window. The user is shown all the personalities
 * that exist as folders and provisioned JSON files in the configuration directory and allows
 * to select which one to run with. The panel also allows to configure the application to persist
 * the personality selection as the default so future runs will go directly into that personality.
 */
public class PersonalitySelectView extends JFrame implements ActionListener {
	
	private static final long serialVersionUID = 517334268075730431L;

	private JPanel basePanel = new JPanel();
	private JCheckBox setDefaultCheckbox;
	private JComboBox<String> personalityBox = new JComboBox<String>();

	private JButton okButton;
	
	/** Need app handle to access personality list etc. */
	private DesktopEpttApp app;
	
	/** List of entries for each personality field for the app.start access. */
	private List<String> personalityList = null;
	
	/** The current count of personalities in the combo box. */
	private int personalityCount;
	
	/** handle to object for running/managing the app provisioning request. */
	Provisioner provisioner;
	
	/** handle to object for managing/viewing the personality configure window. */
	private PersonalityConfigureView configureView;
	
	/** Constructor for PersonalitySelectView. 
	 * Configures the view and its layout when it is first invoked.
	 */
	public PersonalitySelectView(DesktopEpttApp app) {
		super(app.rb.getString("brandName") + " " + app.rb.getString("personalitySelection"));
		this.app = app;
		
		provisioner = new Provisioner(app);
		// One configure view is built here and reused on every "configure" press. It is given this
		// view so it can show it again when it closes.
		configureView = new PersonalityConfigureView(app, this);
		
		// Closing is handled by PSVWindowListener, which ends the whole process instead of
		// disposing the frame.
		setDefaultCloseOperation(JFrame.DO_NOTHING_ON_CLOSE);
		addWindowListener(new PSVWindowListener());
		setResizable(false);

		basePanel.setLayout(new BoxLayout(basePanel, BoxLayout.PAGE_AXIS));
		basePanel.setBorder(BorderFactory.createEmptyBorder(0,10,0,10));
		
		// Build description panel
		JPanel hp = new JPanel(new BorderLayout());
		hp.applyComponentOrientation(ComponentOrientation.getOrientation(app.locale));
		hp.setBorder(new EmptyBorder(18, 8, 8, 4));
		hp.add(new JLabel(app.rb.getString("personalitySelectionDescription")), BorderLayout.LINE_START);

		basePanel.add(hp);
		
		// Build combo panel
		JPanel cp = new JPanel(new BorderLayout());
		cp.applyComponentOrientation(ComponentOrientation.getOrientation(app.locale));
		personalityBox.setEditable(false);

		cp.add(personalityBox, BorderLayout.NORTH);
		
		setDefaultCheckbox = new JCheckBox(app.rb.getString("usePersonalityAsDefault"));
		setDefaultCheckbox.setHorizontalTextPosition(SwingConstants.LEADING);
		
		JPanel dbp = new JPanel();
		dbp.setAlignmentX(Component.RIGHT_ALIGNMENT);
		dbp.applyComponentOrientation(ComponentOrientation.getOrientation(app.locale));
		dbp.add(setDefaultCheckbox);
		cp.add(dbp, BorderLayout.SOUTH);
		
		basePanel.add(cp);
		
		// Bottom panel, including buttons
        JPanel bp = new JPanel();
        bp.applyComponentOrientation(ComponentOrientation.getOrientation(app.locale));
        bp.setBorder(BorderFactory.createEmptyBorder(10,0,0,0));

        okButton = new JButton(app.rb.getString("ok"));
        okButton.setDefaultCapable(false);
		okButton.setActionCommand("ok");
		okButton.addActionListener(this);
        // OK stays disabled until loadPersonalities finds at least one usable personality.
        okButton.setEnabled(false);
        bp.add(okButton);
		
        JButton b2 = new JButton(app.rb.getString("activateNew"));
		b2.setDefaultCapable(false);
		b2.setActionCommand("activateNew");
		b2.addActionListener(this);
        bp.add(b2);
        
        JButton b3 = new JButton(app.rb.getString("configure"));
 		b3.setDefaultCapable(false);
 		b3.setActionCommand("configure");
 		b3.addActionListener(this);
        bp.add(b3);
        
        basePanel.add(bp);
        
        Container cp1 = getContentPane();
        cp1.applyComponentOrientation(ComponentOrientation.getOrientation(app.locale));
        cp1.add(basePanel);
        pack();
    }
    
	/** external start method. */
	public void start() {
		
		setDefaultCheckbox.setSelected(!Objects.equals(app.getFileStorage().getDefaultPersonality(), app.getFileStorage().getUserHomePath()));
		
		setVisible(true);
	}
    
	/** refresh the personality combo. */
	public void refresh() {
		Debug.debug0(8, "PSV refresh");
		setVisible(true);
		loadPersonalities();
	}
	
	/** notify the user we are not trusted yet. */
	public void untrusted() {
		provisioner.untrusted();
	}
	
	/**	Handle common Action Listener callback.
	 */
    public void actionPerformed(ActionEvent e) {
		if ("ok".equals(e.getActionCommand())) {
			// personalityList and the combo items are appended together and only for accepted
			// entries, so a combo index is also an index into the list.
			String dirName = personalityList.get(personalityBox.getSelectedIndex());
			Debug.debug1(32, "start personality ", dirName);
			if (setDefaultCheckbox.isSelected()) {
				Debug.debug1(32, "save personality as default: ", dirName);
				// A checked box stores this folder as the default. An unchecked box clears any
				// stored default by passing null.
				app.getFileStorage().setDefaultPersonality(dirName);
			} else {
				app.getFileStorage().setDefaultPersonality(null);
			}
			// The window is hidden before the app starts. OK is then disabled until the next load
			// enables it again.
			setVisible(false);
			app.startWithPersonality(dirName);
			okButton.setEnabled(false);
		} else if ("activateNew".equals(e.getActionCommand())) {
			Debug.debug0(8, "activate new personality");
			setVisible(false);
			
			provisioner.startup(null);
			
		} else if ("configure".equals(e.getActionCommand())) {
			Debug.debug0(8, "configure personality path");
			setVisible(false);
			
			configureView.start();
		}
	}
    
	/** load the stored personalities into the menu combo box and enable button if found. */
	private void loadPersonalities() {
		Debug.debug0(8, "loadPersonalities");
		// The selection is saved before removeAllItems clears it. It is restored only by position
		// and only if it is still in range. If folders were added or removed, the same index may
		// point at a different personality.
		int saveSelectedIndex = personalityBox.getSelectedIndex();
		personalityCount = 0;	// gets incremented for each valid personality we find
		personalityBox.removeAllItems();
		
		FileStorage fs = app.getFileStorage();
		String[] dirName = fs.listPersonalities();

		if (dirName != null) {
			// The list is rebuilt on every load so it stays aligned with the freshly cleared
			// combo.
			personalityList = new ArrayList<String>(dirName.length);
			personalityBox.setEnabled(true);
	    	for (int i = 0; i < dirName.length; i++) {
	    		// for each personality, get the user name from the JSON file
	    		// and add that username to the combo box. Don't add if no username
				if (fs.validatePersonality(dirName[i])) {ConfigurationFile cf = app.getConfigurationFile();	// get configuration file object
			    	// A folder is skipped if validation fails, its JSON gives no Configuration, or
			    	// the username is null. A null customer is shown as the text "null" by string
			    	// concatenation.
			    	Configuration c = cf.loadConfigurationJsonFile(dirName[i]);
			    	if (c != null) {
			    		if (c.username != null) {
				        	Debug.debug1(32, "add personality ", dirName[i]);
				            personalityList.add(dirName[i]);
				    		personalityBox.addItem(c.username + " - " + c.customer);
				    		personalityCount++;
			    		}
			    	}
				}
	        }
	    	if (saveSelectedIndex < personalityCount && saveSelectedIndex >= 0) {
	    		personalityBox.setSelectedIndex(saveSelectedIndex);
	    	}
		} else {
        	// The list is not rebuilt here and personalityCount stays 0, so OK ends up disabled.
        	Debug.debug0(8, "no personalities");
			personalityBox.addItem(app.rb.getString("noPersonalities"));
			personalityBox.setEnabled(false);
		}
		
		okButton.setEnabled(personalityCount > 0);
	}
    	    
	/**	Handle inner class action management.
	 */
    protected class PSVWindowListener  extends WindowAdapter {
    	
        /**	Handle closing event.
         */
        public void windowClosing(WindowEvent e) {
        	Debug.debug0(8, "Window close event occurring.");
        	// The JavaFX runtime is stopped before System.exit ends the JVM.
        	Platform.exit();
        	System.exit(0);
           }

        /**	Handle activating event.
         */
        public void windowActivated(WindowEvent e) {
        	Debug.debug0(8, "PSV windowActivated");
        	// Reloading on every activation means returning from the configure or provisioning
        	// flow shows the folders as they are now.
        	loadPersonalities();
        	Debug.debug1(8, "windowActivated: ", personalityCount);
        }
    }
}
