/*
 * Shows a borderless, always-on-top About window with the logo, product and version text, and
 * links to the website, privacy policy and legal notices. It also shows a grid of Java, JavaFX and
 * platform versions. open keeps at most one instance in the static field me and shows it. close
 * clears that field and disposes the frame, so the next open builds a new one. Clicking the logo,
 * text or version grid, pressing a key, or closing the window dismisses it; the three link labels
 * open the system browser first.
 */
package com.milalia.eptt.desktop.app;

import com.milalia.eptt.core.platform.Debug;
import com.milalia.eptt.dispatchcommon.ClientVersion;
import com.milalia.eptt.dispatchcommon.RealUtil;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.ComponentOrientation;
import java.awt.Cursor;
import java.awt.Desktop;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;
import java.io.File;
import java.net.URI;

import javax.swing.BorderFactory;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingConstants;
import javax.swing.WindowConstants;

public class AboutView extends JFrame {
    private static final long serialVersionUID = -4451593160253219827L;
    /**
     * The single live instance: null until open is first called, and null again after close.
     */
    private static AboutView me = null;
        
    /**
     * Reuses the current window if there is one and builds it otherwise; either way it is made
     * visible, so repeated calls bring back the same window.
     */
    public static void open(DesktopEpttApp app) {
        if (me == null) {
            me = new AboutView(app);
        }
        me.setVisible(true);
    }
    
    private AboutView(DesktopEpttApp appIn) {
        // Final copy so that the anonymous listeners below can read the app's bundles.
        final DesktopEpttApp app = appIn;
        setUndecorated(true);
        // Closing goes through the window listener below, which calls close and so also resets me;
        // a plain hide or dispose would leave me set.
        setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);
        
        JPanel aboutPanelContainer = new JPanel(new BorderLayout());
        aboutPanelContainer.setBorder(BorderFactory.createEtchedBorder());

        JLabel eptt = new JLabel();
        eptt.setIcon(ResourceManager.createImageIconNoCache(ResourceManager.EPTT_LOGO));
        
        aboutPanelContainer.add(eptt, BorderLayout.NORTH);
        
        JPanel aboutPanel = new JPanel(new BorderLayout());
        
        Font f = new Font("Arial", 0, 12);
        String s = "<html><center><br>" + app.rb.getString("brandName") + " " + app.rb.getString("appName") + " - "
                + app.rb.getString("version") + " " + ClientVersion.getVersionStringHuman() + ", core 3.3.1"
                + ".2010"
                + "<br>" + app.rb.getString("copyrightStr") + " " + ClientVersion.getCopyright() + "<br>"
                + app.rb.getString("companyNameStr") + "<br><br></center></html>";
        JLabel info = new JLabel(s);
        info.setFont(f);
        info.setOpaque(true);
        // All labels and panels are made opaque with the shared logo colors so that the whole
        // window shows one background.
        info.setBackground(ResourceManagerCustom.LOGO_BACKGROUND_COLOR);
        info.setForeground(ResourceManagerCustom.LOGO_FOREGROUND_COLOR);
        info.setAlignmentX(Component.CENTER_ALIGNMENT);
        info.setHorizontalAlignment(SwingConstants.CENTER);
        
        // The anchor tag only gives the text its link styling; the actual navigation happens in
        // the mouse listener added further down.
        JLabel website = new JLabel("<html><center><a href=\"\">" + app.configBundle.getString("companyWebsite")
                + "</a><br><br></center></html>");
        website.setCursor(new Cursor(Cursor.HAND_CURSOR));
        website.setFont(f);
        website.setOpaque(true);
        website.setBackground(ResourceManagerCustom.LOGO_BACKGROUND_COLOR);
        website.setForeground(ResourceManagerCustom.LOGO_FOREGROUND_COLOR);
        website.setAlignmentX(Component.CENTER_ALIGNMENT);
        website.setHorizontalAlignment(SwingConstants.CENTER);
        
        // Same link styling as the website label, but the text comes from the localized bundle
        // rather than the config bundle.
        JLabel privacy = new JLabel("<html><center><a href=\"\">" + app.rb.getString("privacyPolicy")
                + "</a><br><br></center></html>");
        privacy.setCursor(new Cursor(Cursor.HAND_CURSOR));
        privacy.setFont(f);
        privacy.setOpaque(true);
        privacy.setBackground(ResourceManagerCustom.LOGO_BACKGROUND_COLOR);
        privacy.setForeground(ResourceManagerCustom.LOGO_FOREGROUND_COLOR);
        privacy.setAlignmentX(Component.CENTER_ALIGNMENT);
        privacy.setHorizontalAlignment(SwingConstants.CENTER);

        JLabel legal = new JLabel("<html><center><a href=\"\">" + app.rb.getString("legalNotices")
        + "</a><br><br></center></html>");
        legal.setCursor(new Cursor(Cursor.HAND_CURSOR));
        legal.setFont(f);
        legal.setOpaque(true);
        legal.setBackground(ResourceManagerCustom.LOGO_BACKGROUND_COLOR);
        legal.setForeground(ResourceManagerCustom.LOGO_FOREGROUND_COLOR);
        legal.setAlignmentX(Component.CENTER_ALIGNMENT);
        legal.setHorizontalAlignment(SwingConstants.CENTER);

        // One constraints object is reused for every cell. GridBagLayout copies the constraints on
        // add, so changing gridx and gridy afterwards does not move cells that are already placed.
        GridBagConstraints gbc = new GridBagConstraints();
        JPanel panelVersions = new JPanel();
        panelVersions.setLayout(new GridBagLayout());
        panelVersions.setFont(f);
        panelVersions.setOpaque(true);
        panelVersions.setBackground(ResourceManagerCustom.LOGO_BACKGROUND_COLOR);
        panelVersions.setForeground(ResourceManagerCustom.LOGO_FOREGROUND_COLOR);

        // row 1
        JPanel labelPanel_r1 = new JPanel(new FlowLayout(FlowLayout.TRAILING));
        labelPanel_r1.setFont(f);
        labelPanel_r1.setOpaque(true);
        labelPanel_r1.setBackground(ResourceManagerCustom.LOGO_BACKGROUND_COLOR);
        labelPanel_r1.setForeground(ResourceManagerCustom.LOGO_FOREGROUND_COLOR);
        // Caption cells sit in TRAILING flow panels so the text lines up against the value column,
        // and value cells use LEADING panels so values start right next to it.
        JLabel labelJava = new JLabel(app.rb.getString("javaVersion"));
        labelJava.setFont(f);
        labelJava.setOpaque(true);
        labelJava.setBackground(ResourceManagerCustom.LOGO_BACKGROUND_COLOR);
        labelJava.setForeground(ResourceManagerCustom.LOGO_FOREGROUND_COLOR);
        labelPanel_r1.add(labelJava);
        // LINE_START is set once and applies to every cell added afterwards.
        gbc.anchor = GridBagConstraints.LINE_START;
        panelVersions.add(labelPanel_r1, gbc);

        JPanel valuePanel_r1_c1 = new JPanel(new FlowLayout(FlowLayout.LEADING));
        valuePanel_r1_c1.setFont(f);
        valuePanel_r1_c1.setOpaque(true);
        valuePanel_r1_c1.setBackground(ResourceManagerCustom.LOGO_BACKGROUND_COLOR);
        valuePanel_r1_c1.setForeground(ResourceManagerCustom.LOGO_FOREGROUND_COLOR);
        // The running JVM's version is read directly from the system properties rather than from
        // ClientVersion.
        JLabel javaVersion = new JLabel(System.getProperty("java.version"));
        javaVersion.setFont(f);
        javaVersion.setOpaque(true);
        javaVersion.setBackground(ResourceManagerCustom.LOGO_BACKGROUND_COLOR);
        javaVersion.setForeground(ResourceManagerCustom.LOGO_FOREGROUND_COLOR);
        valuePanel_r1_c1.add(javaVersion);
        gbc.gridx = 1;
        panelVersions.add(valuePanel_r1_c1, gbc);
        
        // row 2
        JPanel labelPanel_r2 = new JPanel(new FlowLayout(FlowLayout.TRAILING));
        labelPanel_r2.setFont(f);
        labelPanel_r2.setOpaque(true);
        labelPanel_r2.setBackground(ResourceManagerCustom.LOGO_BACKGROUND_COLOR);
        labelPanel_r2.setForeground(ResourceManagerCustom.LOGO_FOREGROUND_COLOR);
        JLabel labelJavaFxVersion = new JLabel(app.rb.getString("javaFxVersion"));
        labelJavaFxVersion.setFont(f);
        labelJavaFxVersion.setOpaque(true);
        labelJavaFxVersion.setBackground(ResourceManagerCustom.LOGO_BACKGROUND_COLOR);
        labelJavaFxVersion.setForeground(ResourceManagerCustom.LOGO_FOREGROUND_COLOR);
        labelPanel_r2.add(labelJavaFxVersion);
        // Later rows set gridx and gridy explicitly, with column 0 for the caption and column 1
        // for the value.
        gbc.gridx = 0;
        gbc.gridy = 1;
        panelVersions.add(labelPanel_r2, gbc);

        JPanel valuePanel_r2_c1 = new JPanel(new FlowLayout(FlowLayout.LEADING));
        valuePanel_r2_c1.setFont(f);
        valuePanel_r2_c1.setOpaque(true);
        valuePanel_r2_c1.setBackground(ResourceManagerCustom.LOGO_BACKGROUND_COLOR);
        valuePanel_r2_c1.setForeground(ResourceManagerCustom.LOGO_FOREGROUND_COLOR);
        // The JavaFX version text comes from ClientVersion, and the platform row below does the
        // same with getPlatformString.
        JLabel javaFxVersionValue = new JLabel(ClientVersion.getJavaFXVersion());
        javaFxVersionValue.setFont(f);
        javaFxVersionValue.setOpaque(true);
        javaFxVersionValue.setBackground(ResourceManagerCustom.LOGO_BACKGROUND_COLOR);
        javaFxVersionValue.setForeground(ResourceManagerCustom.LOGO_FOREGROUND_COLOR);
        valuePanel_r2_c1.add(javaFxVersionValue);
        gbc.gridx = 1;
        panelVersions.add(valuePanel_r2_c1, gbc);
        
        // row 3
        JPanel labelPanel_r3 = new JPanel(new FlowLayout(FlowLayout.TRAILING));
        labelPanel_r3.setFont(f);
        labelPanel_r3.setOpaque(true);
        labelPanel_r3.setBackground(ResourceManagerCustom.LOGO_BACKGROUND_COLOR);
        labelPanel_r3.setForeground(ResourceManagerCustom.LOGO_FOREGROUND_COLOR);
        JLabel labelPlatform = new JLabel(app.rb.getString("platform"));
        labelPlatform.setFont(f);
        labelPlatform.setOpaque(true);
        labelPlatform.setBackground(ResourceManagerCustom.LOGO_BACKGROUND_COLOR);
        labelPlatform.setForeground(ResourceManagerCustom.LOGO_FOREGROUND_COLOR);
        labelPanel_r3.add(labelPlatform);
        gbc.gridx = 0;
        gbc.gridy = 2;
        panelVersions.add(labelPanel_r3, gbc);
        
        JPanel valuePanel_r3_c1 = new JPanel(new FlowLayout(FlowLayout.LEADING));
        valuePanel_r3_c1.setFont(f);
        valuePanel_r3_c1.setOpaque(true);
        valuePanel_r3_c1.setBackground(ResourceManagerCustom.LOGO_BACKGROUND_COLOR);
        valuePanel_r3_c1.setForeground(ResourceManagerCustom.LOGO_FOREGROUND_COLOR);
        JLabel platform = new JLabel(ClientVersion.getPlatformString());
        platform.setFont(f);
        platform.setOpaque(true);
        platform.setBackground(ResourceManagerCustom.LOGO_BACKGROUND_COLOR);
        platform.setForeground(ResourceManagerCustom.LOGO_FOREGROUND_COLOR);
        valuePanel_r3_c1.add(platform);
        gbc.gridx = 1;
        panelVersions.add(valuePanel_r3_c1, gbc);
                
        // Stacks the links with the website on top, the privacy policy in the middle and the legal
        // notices at the bottom.
        JPanel labels = new JPanel(new BorderLayout());
        labels.add(website, BorderLayout.NORTH);
        labels.add(privacy, BorderLayout.CENTER);
        labels.add(legal, BorderLayout.SOUTH);
        
        // Final stacking: the logo sits at the top of the outer container, followed by the info
        // text, links and version grid in the inner panel.
        aboutPanel.add(info, BorderLayout.NORTH);
        aboutPanel.add(labels, BorderLayout.CENTER);
        aboutPanel.add(panelVersions, BorderLayout.SOUTH);

        aboutPanelContainer.add(aboutPanel, BorderLayout.CENTER);

        // Shared dismiss handlers. The link labels get their own mouse listeners instead, so a
        // click on them tries to open the link before closing.
        MouseAdapter mouseAA = new MouseAdapter() {
            @Override
            public void mousePressed(MouseEvent ev) {
                close();
            }
        };
        
        KeyAdapter keyAA = new KeyAdapter() {
            @Override
            public void keyPressed(KeyEvent ke) {
                close();
            }
        };

        // Only the logo, the info text and the version grid get the plain dismiss handler.
        eptt.addMouseListener(mouseAA);
        info.addMouseListener(mouseAA);
        panelVersions.addMouseListener(mouseAA);
        website.addMouseListener(new MouseAdapter() {
            @Override
            public void mousePressed(MouseEvent ev) {
                try {
                    // The window closes only if browsing is supported and browse returns without
                    // throwing; otherwise it stays open and the exception is swallowed.
                    if (Desktop.isDesktopSupported() && Desktop.getDesktop().isSupported(Desktop.Action.BROWSE)) {
                        Desktop.getDesktop().browse(
                                new URI("http://" + app.configBundle.getString("companyWebsite")));
                        close();
                    }
                } catch (Exception e) {
                    return;
                }
            }
        });
        privacy.addMouseListener(new MouseAdapter() {
            @Override
            public void mousePressed(MouseEvent ev) {
                try {
                    if (Desktop.isDesktopSupported() && Desktop.getDesktop().isSupported(Desktop.Action.BROWSE)) {
                        Desktop.getDesktop().browse(new URI(app.configBundle.getString("privacyPolicyLink")));
                        close();
                    }
                } catch (Exception e) {
                    return;
                }
            }
        });
        legal.addMouseListener(new MouseAdapter() {
            @Override
            public void mousePressed(MouseEvent ev) {
                // The bundled legal page is first copied into the temp directory so that browse
                // can be given a file URI.
                String tmpdir = "";
                // Outside Linux, backslashes in the temp path are turned into forward slashes
                // before the path is joined with /legal.html to form the extraction target.
                if (RealUtil.OS.compareTo("Linux") != 0) {
                    tmpdir = System.getProperty("java.io.tmpdir").replace("\\", "/");
                } else {
                    tmpdir = System.getProperty("java.io.tmpdir");
                }
                RealUtil.extractFile("/strings/legal.html", tmpdir + "/legal.html");
                
                try {
                    if (Desktop.isDesktopSupported() && Desktop.getDesktop().isSupported(Desktop.Action.BROWSE)) {
                        Debug.debug0(8, "Open legal notices at " + tmpdir + "/legal.html");
                        Desktop.getDesktop().browse(new File(tmpdir, "legal.html").toURI());
                        close();
                    }
                } catch (Exception e) {
                    // ignore
                }
            }
        });

        // Key presses on the logo, text, grid, outer container or the frame itself all dismiss the
        // window; the link labels do not get the key handler.
        eptt.addKeyListener(keyAA);
        info.addKeyListener(keyAA);
        panelVersions.addKeyListener(keyAA);
        aboutPanelContainer.addKeyListener(keyAA);

        // Needed because of DO_NOTHING_ON_CLOSE: the system close request is turned into close, so
        // me is cleared as well.
        WindowListener wl = new WindowAdapter() {
            @Override
            public void windowClosing(WindowEvent ev) {
                close();
            }
        };
        addKeyListener(keyAA);
        addWindowListener(wl);
        
        this.add(aboutPanelContainer);
        this.setAlwaysOnTop(true);
        // Applied after all children are added so that the locale's text direction reaches every
        // nested panel.
        this.applyComponentOrientation(ComponentOrientation.getOrientation(app.locale));
        // The window is sized to its content before it is fixed and centered, because
        // setLocationRelativeTo(null) needs the packed size to center it on the screen.
        this.pack();
        this.setResizable(false);
        setLocationRelativeTo(null);
    }

    /**
     * Clearing me first means the next open builds a fresh window instead of showing this disposed
     * one.
     */
    private void close() {
        me = null;
        setVisible(false);
        dispose();
    }
}
