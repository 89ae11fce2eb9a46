package com.milalia.eptt.desktop.app;

import com.milalia.eptt.core.platform.Debug;

import java.awt.Color;
import java.awt.Component;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Toolkit;
import java.awt.image.BufferedImage;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

import javax.swing.ImageIcon;

public class ResourceManager {

    /**
     * Names one image file under /images/. toString returns that file name, which is used both for
     * lookup and as the key into both caches.
     */
    public static final class IconID {

        private String name;

        /**
         * The class is final, so new ids can only be created by code in this package.
         */
        protected IconID(String name) {
            this.name = name;
        }

        public final String toString() {
            return this.name;
        }

    }

    /**
     * Main application windows Application logo Icon
     */
    public static final IconID ICON_APP_WINDOW = new IconID("desktop_rollover.png");
    /**
     * Main application windows Application system tray Icon
     */
    public static final IconID ICON_SYSTEM_TRAY = new IconID("system_tray.png");
    /**
     * Talk Tab Call button
     */
    public static final IconID ICON_TALK_BUTTON_LISTEN_ONLY = new IconID("start_call_listen_only.png");
    public static final IconID ICON_TALK_BUTTON_ROLLOVER_LISTEN_ONLY = new IconID("start_call_rollover_listen_only.png");
    public static final IconID ICON_TALK_BUTTON_DISABLED_LISTEN_ONLY = new IconID("start_call_disabled_listen_only.png");
    public static final IconID ICON_TALK_BUTTON = new IconID("start_call.png");
    public static final IconID ICON_TALK_BUTTON_ROLLOVER = new IconID("start_call_rollover.png");
    public static final IconID ICON_TALK_BUTTON_DISABLED = new IconID("start_call_disabled.png");
    /**
     * Talk Tab Clear button
     */
    public static final IconID ICON_CLEAR_BUTTON = new IconID("end_call.png");
    public static final IconID ICON_CLEAR_BUTTON_ROLLOVER = new IconID("end_call_rollover.png");
    public static final IconID ICON_CLEAR_BUTTON_DISABLED = new IconID("end_call_disabled.png");
    /**
     * Contact Icons in the Contact List, the In Call Tab and the Call History
     */
    public static final IconID ICON_CONTACT_UNAVAILABLE = new IconID("user_grey_medium.png");
    public static final IconID ICON_CONTACT_AVAILABLE = new IconID("user_green_medium.png");
    public static final IconID ICON_CONTACT_IN_CALL = new IconID("user_red_medium.png");
    public static final IconID ICON_CONTACT_DND = new IconID("user_dnd_medium.png");
    public static final IconID ICON_CONTACT_NOT_RESPONDING = new IconID("user_yellow_medium.png");
    public static final IconID ICON_CONTACT_SILENT = new IconID("user_orange_medium.png");
    public static final IconID ICON_CONTACT_SIGNED_OUT = new IconID("user_grey_white_medium.png");
    public static final IconID ICON_CONTACT_BLOCKED = new IconID("user_blocked_medium.png");
    public static final IconID ICON_REMOTE_CONTACT = new IconID("user_blue_medium.png");
    /* icons for the contact tree */
    public static final IconID ICON_TREE_CONTACT_BLOCKED_NONE = new IconID("tree_contact_blocked_none.png");
    public static final IconID ICON_TREE_CONTACT_BLOCKED_SOME = new IconID("tree_contact_blocked_some.png");
    public static final IconID ICON_TREE_CONTACT_BLOCKED_ALL = new IconID("tree_contact_blocked_all.png");
    /**
     * Contact Icons in the Groups List, the In Call Tab and the Call History
     */
    public static final IconID ICON_GROUP_UNAVAILABLE = new IconID("groups_not_available_medium.png");
    public static final IconID ICON_GROUP_AVAILABLE = new IconID("groups_available_medium.png");
    public static final IconID ICON_GROUP_BLOCKED = new IconID("groups_blocked_medium.png");
    public static final IconID ICON_GROUP_BLOCKED_IN_CALL = new IconID("group_blocked_in_call.png");

    public static final IconID ICON_REMOTE_GROUP_UNAVAILABLE = new IconID("remote_groups_not_available.png");
    public static final IconID ICON_REMOTE_GROUP_AVAILABLE = new IconID("remote_groups_available.png");
    public static final IconID ICON_REMOTE_GROUP_BLOCKED = new IconID("remote_group_blocked.png");
    public static final IconID ICON_REMOTE_GROUP_BLOCKED_IN_CALL = new IconID("remote_group_blocked_in_call.png");

    /* group icons for the contact tree */
    public static final IconID ICON_TREE_GROUP_BLOCKED_NONE = new IconID("tree_group_blocked_none.png");
    public static final IconID ICON_TREE_GROUP_BLOCKED_SOME = new IconID("tree_group_blocked_some.png");
    public static final IconID ICON_TREE_GROUP_BLOCKED_ALL = new IconID("tree_group_blocked_all.png");

    /**
     * Group Contact Icons in the Call History
     */
    public static final IconID ICON_GROUP_CONTACT_UNAVAILABLE = new IconID("user_grey_small.png");
    public static final IconID ICON_GROUP_CONTACT_AVAILABLE = new IconID("user_green_small.png");
    public static final IconID ICON_GROUP_CONTACT_IN_CALL = new IconID("user_red_small.png");
    public static final IconID ICON_GROUP_CONTACT_DND = new IconID("user_dnd_small.png");
    public static final IconID ICON_GROUP_CONTACT_NOT_RESPONDING = new IconID("user_yellow_small.png");
    public static final IconID ICON_GROUP_CONTACT_SILENT = new IconID("user_orange_small.png");
    public static final IconID ICON_GROUP_CONTACT_SIGNED_OUT = new IconID("user_grey_white_small.png");
    public static final IconID ICON_GROUP_CALLER_ONLY = new IconID("user_calleronly.png");
    public static final IconID ICON_GROUP_REMOTE_CONTACT = new IconID("user_blue_small.png");
    public static final IconID ICON_GROUP_CONTACT_BLOCKED = new IconID("user_blocked_small.png");
    /**
     * In Call Tab Icons
     */
    public static final IconID ICON_INCALL_JOINED = new IconID("user_green_medium.png");
    public static final IconID ICON_INCALL_LEFT = new IconID("user_grey_medium.png");
    public static final IconID ICON_INCALL_UNKNOWN = new IconID("user_blue_medium.png");
    public static final IconID ICON_INCALL_TALKING = new IconID("sound-wave-medium.png");
    /**
     * Call History Icons
     */
    public static final IconID ICON_HISTORY_SUCCESS_IN = new IconID("history_terminated_green.png");
    public static final IconID ICON_HISTORY_SUCCESS_OUT = new IconID("history_originated_green.png");
    public static final IconID ICON_HISTORY_MISSED_IN = new IconID("history_terminated_blue.png");
    public static final IconID ICON_HISTORY_FAILED_OUT = new IconID("history_originated_blue.png");
    /**
     * Message Tab Icons
     */
    public static final IconID ICON_MESSAGE_DEFAULT = new IconID("message_default.png");

    public static final IconID ICON_MESSAGE_SENT_ADHOC = new IconID("message_sent_adhoc.png");
    public static final IconID ICON_MESSAGE_SENT_GROUP = new IconID("message_sent_group.png");

    public static final IconID ICON_MESSAGE_SENT_GREEN_GREEN = new IconID("message_sent_green_green.png");
    public static final IconID ICON_MESSAGE_SENT_GREEN_YELLOW = new IconID("message_sent_green_yellow.png");
    public static final IconID ICON_MESSAGE_SENT_GREEN_RED = new IconID("message_sent_green_red.png");
    public static final IconID ICON_MESSAGE_SENT_YELLOW_YELLOW = new IconID("message_sent_yellow_yellow.png");
    public static final IconID ICON_MESSAGE_SENT_YELLOW_RED = new IconID("message_sent_yellow_red.png");
    public static final IconID ICON_MESSAGE_SENT_RED_RED = new IconID("message_sent_red_red.png");

    public static final IconID ICON_MESSAGE_RECEIVED_UNOPENED_ADHOC = new IconID("message_received_unopened_adhoc.png");
    public static final IconID ICON_MESSAGE_RECEIVED_UNOPENED_GROUP = new IconID("message_received_unopened_group.png");
    public static final IconID ICON_MESSAGE_RECEIVED_OPENED_ADHOC = new IconID("message_received_opened_adhoc.png");
    public static final IconID ICON_MESSAGE_RECEIVED_OPENED_GROUP = new IconID("message_received_opened_group.png");

    public static final IconID ICON_MESSAGE_HAS_ATTACHEMENT = new IconID("message_has_attachment.png");
    /**
     * Main window Icons
     */
    public static final IconID ICON_STATUS_DISCONNECTED = new IconID("status_disconnected.png");
    public static final IconID ICON_STATUS_CONNECTED = new IconID("status_connected.png");
    public static final IconID ICON_STATUS_CONNECTED_DND = new IconID("status_dnd.png");
    public static final IconID ICON_REFRESH = new IconID("refresh.png");
    public static final IconID ICON_BASE_STATION = new IconID("base.png");

    public static final IconID EPTT_LOGO = new IconID("eptt-logo.png");
    public static final IconID PLAY_BUTTON = new IconID("play.png");
    public static final IconID REWIND_BUTTON = new IconID("rewind.png");
    public static final IconID FORWARD_BUTTON_GRAY = new IconID("forward_gray.png");
    public static final IconID REWIND_BUTTON_GRAY = new IconID("rewind_gray.png");
    public static final IconID FORWARD_BUTTON = new IconID("forward.png");
    public static final IconID CALL_BUTTON = new IconID("telephone.png");
    public static final IconID PAUSE_BUTTON = new IconID("pause.png");

    public static final IconID SMALL_RECORDING = new IconID("small_recording.png");

    /**
     * Keyed by file name, so ids sharing a file, such as ICON_CONTACT_AVAILABLE and
     * ICON_INCALL_JOINED, get the same ImageIcon instance.
     */
    private static Map<String, ImageIcon> map = new HashMap<String, ImageIcon>();
    private static Map<String, ImageIcon> mirrorMap = new HashMap<String, ImageIcon>();

    static {
        // Only ids registered here are mirrored in RTL. Entries start as null and are filled on
        // first load, which is why createMirrorImageIcon tests containsKey rather than the value.
        mirrorMap.put(ICON_TALK_BUTTON.toString(), null);
        mirrorMap.put(ICON_TALK_BUTTON_ROLLOVER.toString(), null);
        mirrorMap.put(ICON_TALK_BUTTON_DISABLED.toString(), null);
        mirrorMap.put(ICON_INCALL_TALKING.toString(), null);
        mirrorMap.put(ICON_HISTORY_SUCCESS_IN.toString(), null);
        mirrorMap.put(ICON_HISTORY_SUCCESS_OUT.toString(), null);
        mirrorMap.put(ICON_HISTORY_MISSED_IN.toString(), null);
        mirrorMap.put(ICON_HISTORY_FAILED_OUT.toString(), null);
    }

    private static final class MirrorImageIcon extends ImageIcon {

        public MirrorImageIcon(URL url) {
            super(url);
        }

        public final synchronized void paintIcon(Component c, Graphics g, int x, int y) {
            // Works on a copy of the Graphics, so the flip does not change the caller's transform.
            Graphics2D g2d = (Graphics2D) g.create();
            // Shifting by the icon width and then scaling by -1 mirrors the image left to right
            // within its own width.
            g2d.translate(this.getIconWidth(), 0);
            g2d.scale(-1.0, 1.0);
            // In RTL, passing -x puts the flipped image back on the span from x to x plus width
            // that the caller asked for. With width 16 and x 10, user space -10 to 6 lands on
            // device 10 to 26.
            super.paintIcon(c, g2d, (UiHelper.isRtl()) ? -x : x, y);
            g2d.dispose();
        }

    }


    public static ImageIcon createImageIcon(IconID id) {
        // In RTL, only ids registered in mirrorMap are flipped. All others come from the normal
        // cache.
        if (UiHelper.isRtl()) {
            return createMirrorImageIcon(id);
        } else {
            return createNormalImageIcon(id);
        }
    }

    public static ImageIcon createNormalImageIcon(IconID id) {
        // Callers share the cached instance. A missing file is not cached, so each call retries
        // the lookup and logs again.
        ImageIcon icon = map.get(id.toString());
        if (icon != null) {
            return icon;
        }

        // The leading slash makes getResource resolve from the classpath root, not from this
        // class's package.
        String path = "/images/" + id.toString();
        URL imageURL = ResourceManager.class.getResource(path);

        if (imageURL != null) {
            icon = new ImageIcon(imageURL);
            map.put(id.toString(), icon);
            return icon;
        } else {
            System.err.println("Couldn't find file: " + path);
            return null;
        }
    }

    public static ImageIcon createMirrorImageIcon(IconID id) {
        // Ids not registered in mirrorMap keep their normal cached image even in RTL.
        if (!mirrorMap.containsKey(id.toString())) {
            return createNormalImageIcon(id);
        }

        // A null value means registered but not yet loaded. A missing file leaves it null, so
        // later calls look it up again, and nothing is logged.
        ImageIcon icon = mirrorMap.get(id.toString());
        if (icon != null) {
            return icon;
        }

        String path = "/images/" + id.toString();
        URL imageURL = ResourceManager.class.getResource(path);

        if (imageURL != null) {
            MirrorImageIcon mirrorIcon = new MirrorImageIcon(imageURL);
            mirrorMap.put(id.toString(), mirrorIcon);
            return mirrorIcon;
        } else {
            return null;
        }
    }

    /**
     * draws the icon with a badge showing the count
     */
    static ImageIcon createImageIconWithBadge(IconID id, int count) {
        // Each call loads the image and builds a new icon. Nothing here is cached or mirrored.
        Image i = createImage(id);
        if (i == null) {
            return null;
        }
        i = new ImageIcon(i).getImage();
        final int width = i.getWidth(null);
        final int height = i.getHeight(null);
        Debug.debug3(8, "image is ", width, " x ", height);
        // TYPE_INT_ARGB keeps an alpha channel, so transparent parts of the source stay
        // transparent in the fresh image.
        BufferedImage bi = new BufferedImage(width, height, // width, height
                BufferedImage.TYPE_INT_ARGB);
        Graphics g = bi.getGraphics();
        g.drawImage(i, 0, 0, null);
        // draw a red circle
        g.setColor(Color.RED);
        // A 17-pixel circle whose right edge sits 1 pixel inside the image. With width 48 it spans
        // x 30 to 47 and y 1 to 18.
        g.fillArc(width - 18, 1, 17, 17, 0, 360);
        // draw the count string in the center of the circle
        g.setColor(Color.WHITE);
        g.setFont(new Font("Arial", Font.BOLD, 10));
        // Counts above 99 are capped at two digits. Zero and negative counts are drawn as given.
        if (count > 99) {
            // Text starts at width minus 12 with baseline 13, inside the circle. With width 48
            // that is x 36, against a circle centre near x 38.
            g.drawString("99", width - 12, 13);
        } else {
            g.drawString(Integer.toString(count), width - 12, 13);
        }
        g.dispose();
        return new ImageIcon(bi);
    }

    /**
     * Returns a fresh ImageIcon on every call, bypassing both caches and RTL mirroring.
     */
    static ImageIcon createImageIconNoCache(IconID id) {
        String path = "/images/" + id.toString();
        URL imageURL = ResourceManager.class.getResource(path);

        if (imageURL != null) {
            return new ImageIcon(imageURL);
        } else {
            System.err.println("Couldn't find file: " + path);
            return null;
        }
    }

    /**
     * Uncached and never mirrored. Returns null, after logging, when the file is missing.
     */
    public static Image createImage(IconID id) {
        String path = "/images/" + id.toString();
        URL imageURL = ResourceManager.class.getResource(path);

        if (imageURL != null) {
            return Toolkit.getDefaultToolkit().getImage(imageURL);
        } else {
            System.err.println("Couldn't find file: " + path);
            return null;
        }
    }

}
