package com.milalia.eptt.desktop.app;

import static com.milalia.eptt.core.StandInCore.await;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.milalia.eptt.core.StandInCore;
import com.milalia.eptt.core.api.Call;
import com.milalia.eptt.core.api.CallManager;
import com.milalia.eptt.core.api.MessageManager;
import com.milalia.eptt.core.common.CallHistEntry;
import com.milalia.eptt.core.common.ContactList;
import com.milalia.eptt.core.common.GroupList;
import com.milalia.eptt.core.common.LocationInfo;
import com.milalia.eptt.core.common.Message;
import com.milalia.eptt.core.common.MessageMetaData;
import com.milalia.eptt.core.common.OutgoingMessage;
import com.milalia.eptt.dispatchcommon.ClientVersion;
import com.milalia.eptt.dispatchrci.RealLocation;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.lang.reflect.InvocationTargetException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Deque;
import java.util.Enumeration;
import java.util.List;
import java.util.ResourceBundle;
import java.util.concurrent.Callable;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Predicate;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;
import javax.swing.AbstractButton;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JEditorPane;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JOptionPane;
import javax.swing.JSlider;
import javax.swing.JTabbedPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.JTree;
import javax.swing.SwingUtilities;
import javax.swing.text.JTextComponent;
import javax.swing.tree.TreePath;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestInstance;
import org.junit.jupiter.api.TestMethodOrder;

/**
 * The desktop's jobs on a virtual display (run by DesktopJobsTest through VirtualDisplay):
 * DesktopEpttApp as DesktopMain starts it, activated through its windows against the stand-in server,
 * with a second user (a core made as the programs make it) on the other side.
 */
@TestInstance(TestInstance.Lifecycle.PER_CLASS)
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class DesktopJobs {
    private StandInCore fixture;
    private StandInCore.Client bob;
    private int bobId;
    private DesktopEpttApp app;

    /** The uid and the activation code of this user in the stand-in server's data file. */
    static String[] user(String name) throws Exception {
        Matcher m = Pattern.compile("(?m)^user (\\d+) name=" + name + " code=(\\S+)").matcher(Files.readString(Paths.get("stubs/server/data.txt")));
        assertTrue(m.find(), name);
        return new String[] {m.group(1), m.group(2)};
    }

    /** Runs this on the event thread and returns its result. */
    static <T> T edt(Callable<T> c) {
        AtomicReference<T> r = new AtomicReference<>();
        Runnable run = () -> {
            try {
                r.set(c.call());
            } catch (RuntimeException | Error e) {
                throw e;
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        };
        if (SwingUtilities.isEventDispatchThread()) {
            run.run();
        } else {
            try {
                SwingUtilities.invokeAndWait(run);
            } catch (InvocationTargetException e) {
                if (e.getCause() instanceof Error) {
                    throw (Error) e.getCause();
                }
                throw new IllegalStateException(e.getCause());
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
        }
        return r.get();
    }

    /** Every component of the showing windows, menus included. */
    static List<Component> components() {
        List<Component> all = new ArrayList<>();
        for (Window w : Window.getWindows()) {
            if (w.isShowing()) {
                add(w, all);
            }
        }
        return all;
    }

    private static void add(Component c, List<Component> all) {
        all.add(c);
        Component[] children = c instanceof JMenu ? ((JMenu) c).getMenuComponents()
                : c instanceof Container ? ((Container) c).getComponents() : new Component[0];
        for (Component child : children) {
            add(child, all);
        }
    }

    /** The button or menu item with this action command or text, one on screen first, or null. */
    static AbstractButton button(String command) {
        return edt(() -> components().stream().filter(c -> c instanceof AbstractButton).map(c -> (AbstractButton) c)
                .filter(b -> command.equals(b.getActionCommand()) || command.equals(b.getText()))
                .min(Comparator.comparing(b -> !b.isShowing())).orElse(null));   // menu items show only when their menu is open
    }

    static void click(String command) {
        AbstractButton b = button(command);
        assertTrue(b != null && b.isEnabled(), command + " is shown and enabled");
        edt(() -> {
            b.doClick();
            return null;
        });
    }

    /** Clicks it later on the event thread, for buttons that open a modal dialog. */
    static void clickLater(String command) {
        AbstractButton b = button(command);
        assertTrue(b != null && b.isEnabled(), command + " is shown and enabled");
        SwingUtilities.invokeLater(b::doClick);
    }

    /** The button of this option in a showing dialog whose message starts with this text, or null. */
    static AbstractButton optionButton(String option, String message) {
        return edt(() -> (AbstractButton) components().stream().filter(c -> c instanceof AbstractButton && c.isShowing()
                && option.equals(((AbstractButton) c).getText())).filter(c -> {
                    JOptionPane pane = (JOptionPane) SwingUtilities.getAncestorOfClass(JOptionPane.class, c);
                    return pane != null && String.valueOf(pane.getMessage()).startsWith(message);
                }).findFirst().orElse(null));
    }

    /** Waits for the dialog with this message, and chooses this option. */
    void choose(String option, String messageKey) throws InterruptedException {
        String message = app.rb.getString(messageKey);
        await("a dialog: " + message, () -> optionButton(app.rb.getString(option), message) != null);
        edt(() -> {
            optionButton(app.rb.getString(option), message).doClick();
            return null;
        });
    }

    static <T> T window(Class<T> type) {
        return edt(() -> type.cast(components().stream().filter(type::isInstance).findFirst().orElse(null)));
    }

    /** Shows the main window's tab that holds this view, and returns the view. */
    <T extends Component> T tab(Class<T> view) {
        return edt(() -> {
            for (Component c : components()) {
                JTabbedPane tabs = c instanceof JTabbedPane ? (JTabbedPane) c : new JTabbedPane();
                for (int i = 0; i < tabs.getTabCount(); i++) {
                    if (view.isInstance(tabs.getComponentAt(i))) {
                        tabs.setSelectedIndex(i);
                        return view.cast(tabs.getComponentAt(i));
                    }
                }
            }
            throw new AssertionError(view.getSimpleName() + " tab");
        });
    }

    /** The path of the first node of the view's tree that matches, or null. */
    static TreePath path(Component view, Predicate<Object> match) {
        return edt(() -> {
            JTree tree = tree(view);
            Deque<TreePath> todo = new ArrayDeque<>(List.of(new TreePath(tree.getModel().getRoot())));
            while (!todo.isEmpty()) {
                TreePath p = todo.pop();
                if (match.test(p.getLastPathComponent())) {
                    return p;
                }
                for (int i = 0; i < tree.getModel().getChildCount(p.getLastPathComponent()); i++) {
                    todo.add(p.pathByAddingChild(tree.getModel().getChild(p.getLastPathComponent(), i)));
                }
            }
            return null;
        });
    }

    static JTree tree(Component view) {
        List<Component> all = new ArrayList<>();
        add(view, all);
        return (JTree) all.stream().filter(c -> c instanceof JTree).findFirst().orElseThrow();
    }

    /** Selects these nodes of the view's tree; with popup, then right-clicks for the tree's menu. */
    static void select(Component view, boolean popup, TreePath... paths) {
        edt(() -> {
            JTree tree = tree(view);
            for (TreePath p : paths) {
                tree.makeVisible(p);
            }
            tree.setSelectionPaths(paths);
            if (popup) {
                // the tree's menu is for its selection, wherever the click is
                tree.dispatchEvent(new MouseEvent(tree, MouseEvent.MOUSE_PRESSED, System.currentTimeMillis(), 0, 1, 1, 1, true, MouseEvent.BUTTON3));
            }
            return null;
        });
    }

    /** Presses (or releases) the push-to-talk button. */
    void ptt(boolean press) {
        edt(() -> {
            MainWindow w = window(MainWindow.class);
            Component b = components().stream().filter(c -> c != w && List.of(c.getMouseListeners()).contains(w)).findFirst().orElseThrow();
            b.dispatchEvent(new MouseEvent(b, press ? MouseEvent.MOUSE_PRESSED : MouseEvent.MOUSE_RELEASED, System.currentTimeMillis(), 0, 5, 5, 1, false, MouseEvent.BUTTON1));
            return null;
        });
    }

    /** Bob's calls: each Call his core handed over, with what its observer was told (name, arguments...). */
    private final List<Call> bobCalls = new CopyOnWriteArrayList<>();
    private final List<Object[]> bobCallEvents = new CopyOnWriteArrayList<>();

    private long bob(String event) {
        return StandInCore.calls(bobCallEvents, event).count();
    }

    @BeforeAll
    void startDesktop() throws Exception {
        app = edt(DesktopEpttApp::new);
        // the fixture's cores load the JNI libraries again: from another folder, so the desktop's stay intact
        System.setProperty("java.io.tmpdir", Files.createTempDirectory("libs").toString());
        fixture = new StandInCore(Files.createTempDirectory("desktopjobs"));
        bob = fixture.register(user("bob")[1]);
        bobId = Integer.parseInt(user("bob")[0]);
        bob.main.getCallManager().registerObserver(StandInCore.observer(CallManager.Observer.class, (m, a) -> {
            if (m.equals("call")) {
                ((Call) a[0]).registerObserver(StandInCore.recorder(Call.Observer.class, bobCallEvents));
                bobCalls.add((Call) a[0]);
            }
            return null;
        }));
        String url = fixture.server.provisionUrl();
        ResourceBundle config = app.configBundle;
        app.configBundle = new ResourceBundle() {   // the stand-in server runs on free ports here
            @Override
            protected Object handleGetObject(String key) {
                return key.equals("provisionUrl") ? url : config.getObject(key);
            }

            @Override
            public Enumeration<String> getKeys() {
                return config.getKeys();
            }
        };
        edt(() -> {
            app.start();
            return null;
        });
    }

    @AfterAll
    void stop() {
        fixture.close();
    }

    @Test
    @Order(1)
    void activatesWithACodeIntoTheMainWindow() throws Exception {
        click("activateNew");
        String code = user("alice")[1];
        enterCode(code.substring(0, 9));
        assertFalse(button(app.rb.getString("provision")).isEnabled(), "a code of 9 characters is refused");
        enterCode(code.toLowerCase());
        click(app.rb.getString("provision"));
        await("main window", () -> window(MainWindow.class) != null);
        await("registered", () -> app.main.getSessionState() == 4);
        assertEquals(code.toUpperCase(), app.getPersonality());
    }

    @Test
    @Order(2)
    void doNotDisturbShowsToOtherUsers() throws Exception {
        int alice = app.config.userId;
        await("bob sees alice available", () -> presence(bob, alice) == 1);
        click(app.rb.getString("doNotDisturb"));
        await("bob sees alice in DND", () -> presence(bob, alice) == 3);
        click(app.rb.getString("doNotDisturb"));
        await("bob sees alice available again", () -> presence(bob, alice) == 1);
    }

    @Test
    @Order(3)
    void contactsAndGroupsShowPresenceAndBlockCalls() throws Exception {
        ContactListView contacts = tab(ContactListView.class);
        TreePath bobPath = path(contacts, o -> o instanceof ContactList.Entry && ((ContactList.Entry) o).id == bobId);
        assertTrue(bobPath != null, "bob is listed");
        await("bob shown available", () -> app.contactList.getEntryByUid(bobId).presence == 1);
        select(contacts, true, bobPath);
        click("blockCalls");
        await("bob blocked", () -> app.contactList.getEntryByUid(bobId).blocked);
        select(contacts, true, bobPath);
        click("unblockCalls");
        await("bob unblocked", () -> !app.contactList.getEntryByUid(bobId).blocked);

        GroupListView groups = tab(GroupListView.class);
        TreePath dispatch = path(groups, o -> o instanceof GroupList.Entry && ((GroupList.Entry) o).name.equals("Dispatch"));
        edt(() -> {
            tree(groups).expandPath(dispatch);
            return null;
        });
        await("bob's presence in his groups", () -> app.groupMemberList.values().stream()
                .anyMatch(g -> g.getEntryByUserId(bobId) != null && g.getEntryByUserId(bobId).presence == 1));
    }

    /** Alice presses push-to-talk on what she selected: bob gets the call and hears her; she lets go. */
    private Call callAndTalk() throws Exception {
        int calls = bobCalls.size();
        long taken = bob("floorTaken"), idle = bob("floorIdle");
        ptt(true);
        await("bob's call", () -> bobCalls.size() == calls + 1);
        await("alice granted the floor", () -> app.floorControl.getState() == 2);
        await("bob hears alice", () -> bob("floorTaken") > taken);
        ptt(false);
        await("bob's floor idle", () -> bob("floorIdle") > idle);
        return bobCalls.get(calls);
    }

    /** The call screen's red button ends the call (bob leaves a group call himself); the screen is closed. */
    private void endAndClose(Call bobs) throws Exception {
        long ended = bob("ended");
        click("clear");
        await("alice's call ends", () -> app.getCallManager().getState() == 0);
        if (bobs.isGroupCall()) {   // a group call goes on for the others
            bobs.endCall(0);
        }
        await("bob's call ends", () -> bob("ended") > ended);
        closeCallScreen();
    }

    /** Closes the call screen as its close button does; the recents come back. */
    private void closeCallScreen() throws InterruptedException {
        await("close button", () -> button("closeButton") != null && button("closeButton").isShowing());
        click("closeButton");
        await("call screen closed", () -> edt(() -> components().stream().noneMatch(c -> c instanceof CallListView)));
    }

    @Test
    @Order(4)
    void privateGroupAdhocAndAlertCalls() throws Exception {
        ContactListView contacts = tab(ContactListView.class);
        TreePath bobPath = path(contacts, o -> o instanceof ContactList.Entry && ((ContactList.Entry) o).username.equals("bob"));
        select(contacts, false, bobPath);
        Call call = callAndTalk();
        JSlider volume = edt(() -> (JSlider) components().stream().filter(c -> c instanceof JSlider && c.isShowing()).findFirst().orElseThrow());
        edt(() -> {
            volume.setValue(40);
            return null;
        });
        assertEquals(0.4f, app.localConfig.volume, 0.001f);
        endAndClose(call);

        GroupListView groups = tab(GroupListView.class);
        select(groups, false, path(groups, o -> o instanceof GroupList.Entry && ((GroupList.Entry) o).name.equals("Dispatch")));
        call = callAndTalk();
        assertTrue(call.isGroupCall());
        endAndClose(call);

        tab(ContactListView.class);
        select(contacts, false, bobPath, path(contacts, o -> o instanceof ContactList.Entry && ((ContactList.Entry) o).username.equals("carol")));
        endAndClose(callAndTalk());

        // bob's alert calls to alice: ignored, then answered
        ContactList.Entry alice = bob.list(ContactList.class).getEntryByUid(app.config.userId);
        for (String choice : new String[] {"ignore", "answer"}) {
            bob.main.getCallManager().originateAdhocCall(1, alice);
            choose(choice, "incomingCallFrom");
            await("bob's alert call ignored", () -> choice.equals("answer") || bob("ended") == 4);
        }
        await("alice in the answered call", () -> app.getCallManager().getState() != 0);
        bobCalls.get(bobCalls.size() - 1).endCall(0);
        await("alice's call ends", () -> app.getCallManager().getState() == 0);
        closeCallScreen();
    }

    @Test
    @Order(5)
    void messagesReadReplyWithImageDeleteAndMarkRead() throws Exception {
        List<Object[]> bobMessages = new CopyOnWriteArrayList<>();
        MessageManager bobs = bob.main.getMessageManager();
        bobs.registerObserver(StandInCore.recorder(MessageManager.Observer.class, bobMessages));
        for (String text : new String[] {"hello alice", "are you there"}) {
            bobs.sendMessage(new OutgoingMessage(new int[] {app.config.userId}, text, null));
        }
        await("alice's new messages", () -> app.messaging.getTotalMessageCount() == 2 && app.messaging.getUnopenedCount() == 2);

        JTable table = messageTable();
        edt(() -> {
            table.changeSelection(0, 0, false, false);
            return null;
        });
        await("the message is read", () -> app.messaging.getUnopenedCount() == 1);
        await("and shown", () -> edt(() -> components().stream().anyMatch(c -> c instanceof JEditorPane && !((JEditorPane) c).isEditable()
                && ((JEditorPane) c).getText().matches("(?s).*(hello alice|are you there).*"))));

        // a reply with an image, chosen as the user does
        click("reply");
        addImage();
        await("image shown", () -> button("removeImage").isEnabled());
        edt(() -> {
            JEditorPane editor = (JEditorPane) components().stream().filter(c -> c instanceof JEditorPane && c.isShowing() && ((JEditorPane) c).isEditable()).findFirst().orElseThrow();
            editor.replaceSelection("on my way");   // as typed
            return null;
        });
        click("send");
        await("bob is told of alice's reply", () -> StandInCore.calls(bobMessages, "notify").anyMatch(e -> (int) e[2] > 0));
        bobs.getMessageList(0, null);
        await("bob's list", () -> StandInCore.calls(bobMessages, "list").anyMatch(e -> e[4] != null && ((MessageMetaData[]) e[4]).length > 0));
        MessageMetaData[] list = (MessageMetaData[]) StandInCore.calls(bobMessages, "list").reduce((a, b) -> b).get()[4];
        bobs.getMessage(Arrays.stream(list).mapToLong(m -> m.mid).max().getAsLong());
        await("bob reads the reply with its image", () -> StandInCore.calls(bobMessages, "message").map(e -> (Message) e[1])
                .anyMatch(m -> "on my way".equals(m.text) && m.image != null && !m.image.isEmpty()));

        int total = app.messaging.getTotalMessageCount();
        click("delete");
        await("a message deleted", () -> app.messaging.getTotalMessageCount() == total - 1);
        assertEquals(1, app.messaging.getUnopenedCount());
        clickLater("markAllMessagesAsRead");
        choose("ok", "sureMarkAllRead");
        await("all read", () -> app.messaging.getUnopenedCount() == 0);
    }

    @Test
    @Order(6)
    void recentsListTheCallsAndCallBack() throws Exception {
        tab(CallHistoryView.class);
        JTable table = edt(() -> (JTable) components().stream()
                .filter(c -> c instanceof JTable && ((JTable) c).getModel() == app.callhist.getCallHistoryModelTable()).findFirst().orElseThrow());
        await("the five calls listed", () -> edt(table::getRowCount) == 5);
        int row = edt(() -> {
            for (int i = 0; i < table.getRowCount(); i++) {
                CallHistEntry e = app.callhist.getValueAt(i);
                if (!e.mobileOriginated && e.callType == 0 && e.originator.userId == bobId) {
                    table.changeSelection(i, 0, false, false);   // bob's answered alert call
                    return i;
                }
            }
            throw new AssertionError("bob's call in the recents");
        });
        Call call = callAndTalk();
        call.floorRequest();   // bob answers: alice's client records what she hears
        await("alice hears bob", () -> app.floorControl.getState() == 3);
        Thread.sleep(1000);
        call.floorRelease();
        await("floor idle", () -> app.floorControl.getState() == 0);
        endAndClose(call);
        await("the call back listed", () -> edt(table::getRowCount) == 6);
        tab(CallHistoryView.class);

        // the call back's recorded talk burst plays back
        VoiceRecordView player = window(VoiceRecordView.class);
        JTable bursts = edt(() -> {
            int newest = 0;
            for (int i = 0; i < table.getRowCount(); i++) {
                newest = app.callhist.getValueAt(i).timestamp > app.callhist.getValueAt(newest).timestamp ? i : newest;
            }
            table.changeSelection(newest, 0, false, false);
            table.dispatchEvent(new MouseEvent(table, MouseEvent.MOUSE_CLICKED, System.currentTimeMillis(), 0, 5, 5, 1, false, MouseEvent.BUTTON1));
            return (JTable) components().stream().filter(c -> c instanceof JTable && SwingUtilities.isDescendingFrom(c, player)).findFirst().orElseThrow();
        });
        await("its talk bursts", () -> edt(() -> player.isShowing() && bursts.getRowCount() > 0));
        Callable<List<Component>> buttons = () -> components().stream().filter(c -> c instanceof JButton && c.isShowing()
                && SwingUtilities.isDescendingFrom(c, player)).toList();
        List<Component> idle = edt(buttons);
        edt(() -> {
            bursts.dispatchEvent(new MouseEvent(bursts, MouseEvent.MOUSE_CLICKED, System.currentTimeMillis(), 0, 5, 5, 2, false, MouseEvent.BUTTON1));
            return null;
        });
        await("playing: the play button turns to pause", () -> !idle.containsAll(edt(buttons)));

        edt(() -> {
            table.changeSelection(row, 0, false, false);
            table.dispatchEvent(new MouseEvent(table, MouseEvent.MOUSE_PRESSED, System.currentTimeMillis(), 0, 1, 1, 1, true, MouseEvent.BUTTON3));
            return null;
        });
        clickLater("delete");
        choose("yes", "deleteRecordingsWarning");   // its recordings go too
        await("an entry deleted", () -> edt(table::getRowCount) == 5);
    }

    /** Bob's emergency call on Dispatch, with the emergency colour setting off (no acknowledge button): alice can still end it here. */
    @Test
    @Order(7)
    void anEmergencyCallCanBeEndedOnTheCallScreen() throws Exception {
        int calls = bobCalls.size(), colour = app.config.emergencyReceiverSoundProfile.coloredElement.use;
        app.config.emergencyReceiverSoundProfile.coloredElement.use = 0;
        bob.main.getCallManager().originateGroupCall(2001, true);
        await("bob's emergency call", () -> bobCalls.size() == calls + 1);
        await("alice in the emergency call", () -> app.getCurrentCall() != null && app.getCurrentCall().isEmergencyCall());
        await("its end button shown", () -> button("clear") != null && button("clear").isShowing());
        bobCalls.get(calls).cancelEmergency();   // else bob's client starts his emergency call again when it ends
        click("clear");
        await("alice's call ends", () -> app.getCallManager().getState() == 0);
        bobCalls.get(calls).endCall(0);
        closeCallScreen();
        app.config.emergencyReceiverSoundProfile.coloredElement.use = colour;
    }

    @Test
    @Order(8)
    void mapShowsAContactsLocation() throws Exception {
        LocationInfo here = new LocationInfo();
        here.valid = LocationInfo.IS_VALID_LATITUDE | LocationInfo.IS_VALID_LONGITUDE;
        here.latitude = 47_123_450;
        here.longitude = -122_345_670;
        RealLocation location = new RealLocation();   // bob reports where he is, as the dispatch service does
        location.setLocation(here);
        bob.main.registerLocation(location);
        bob.main.updatePresence();

        List<Object[]> shown = new CopyOnWriteArrayList<>();
        app.mapping.registerObserver(StandInCore.recorder(RealMapping.Observer.class, shown));
        ContactListView contacts = tab(ContactListView.class);
        select(contacts, false, path(contacts, o -> o instanceof ContactList.Entry && ((ContactList.Entry) o).username.equals("bob")));
        await("bob on the map", () -> {
            AbstractButton warning = optionButton("OK", app.rb.getString("googleMapUnavailable"));   // no internet here: the map vendor is unreachable
            if (warning != null) {
                edt(() -> {
                    warning.doClick();
                    return null;
                });
            }
            click(app.rb.getString("showOnMap"));
            return StandInCore.calls(shown, "setLocations").flatMap(e -> ((List<?>) e[1]).stream()).map(e -> (RealMapping.LocationEntry) e)
                    .anyMatch(e -> e.uid == bobId && e.valid && e.latitude == here.latitude && e.longitude == here.longitude);
        });
    }

    @Test
    @Order(9)
    void supportUploadAndAbout() throws Exception {
        click("support");
        SupportView support = window(SupportView.class);
        edt(() -> {
            List<Component> fields = components().stream().filter(c -> c instanceof JTextComponent && SwingUtilities.isDescendingFrom(c, support)).toList();
            ((JTextComponent) fields.get(0)).setText("alice@example.com");
            ((JTextComponent) fields.get(fields.size() - 1)).setText("no sound on calls");
            return null;
        });
        click("upload");
        await("uploaded: the support window closes itself", () -> window(SupportView.class) == null);

        click("about");
        AboutView about = window(AboutView.class);
        assertTrue(edt(() -> components().stream().anyMatch(c -> c instanceof JLabel && SwingUtilities.isDescendingFrom(c, about)
                && String.valueOf(((JLabel) c).getText()).contains(ClientVersion.getVersionStringHuman()))), "the version is shown");
    }

    @Test
    @Order(10)
    void optionsAudioTonesExternalKeyThenDeactivate() throws Exception {
        click("configuration");
        ConfigurationView options = window(ConfigurationView.class);
        String output = edt(() -> {
            List<Component> all = components().stream().filter(c -> SwingUtilities.isDescendingFrom(c, options)).toList();
            JComboBox<?> audio = (JComboBox<?>) all.stream().filter(c -> c instanceof JComboBox).findFirst().orElseThrow();
            audio.setSelectedIndex(audio.getItemCount() - 1);
            for (Component c : all) {
                if (c instanceof JCheckBox && ((JCheckBox) c).getText().equals(app.rb.getString("playGrantTone"))) {
                    ((JCheckBox) c).setSelected(false);
                }
                if (c instanceof JCheckBox && List.of(app.rb.getString("useExternalPttInput"), app.rb.getString("control")).contains(((JCheckBox) c).getText())) {
                    ((JCheckBox) c).setSelected(true);
                }
                if (c instanceof LimitedTextField) {
                    ((LimitedTextField) c).setText("p");
                }
            }
            return (String) audio.getSelectedItem();
        });
        click("accept");
        assertEquals(output, app.localConfig.audioTargetName);
        assertFalse(app.config.defaultSoundProfile.playGrantTone.use);
        assertTrue(app.localConfig.externalPttEnable && app.localConfig.externalPttKeyCtrl);
        assertEquals(KeyEvent.VK_P, app.localConfig.externalPttKeyCode);

        click("configuration");
        clickLater("reset");
        choose("yes", "sureDeactivatePersonality");
        await("back to the personality choice", () -> window(PersonalitySelectView.class) != null && window(MainWindow.class) == null);
        assertFalse(app.main.isRunning());
    }

    /** Alice activates again and replies with an image, then removes it: with no text typed, Send is off. */
    @Test
    @Order(20)
    void removingTheOnlyImageOfAReplyTurnsSendOff() throws Exception {
        click("activateNew");
        enterCode(user("alice")[1]);
        click(app.rb.getString("provision"));
        await("registered again", () -> window(MainWindow.class) != null && app.main.getSessionState() == 4);
        await("her messages", () -> app.messaging.getTotalMessageCount() > 0);
        JTable table = messageTable();
        edt(() -> {
            for (int i = 0; i < table.getRowCount(); i++) {
                if (app.messaging.getValueAt(i).sender.uid == bobId) {
                    table.changeSelection(i, 0, false, false);   // bob's message
                }
            }
            return null;
        });
        await("reply", () -> button("reply") != null && button("reply").isShowing());
        click("reply");
        addImage();
        await("image shown", () -> button("removeImage").isEnabled() && button("send").isEnabled());
        click("removeImage");
        assertFalse(button("send").isEnabled(), "nothing to send");
    }

    /** Types text into the activation dialog's code field. */
    private static void enterCode(String text) {
        JTextField field = window(LimitedTextField.class);
        edt(() -> {
            field.setText(text);
            return null;
        });
    }

    /** The message list's table on the messages tab. */
    private JTable messageTable() {
        MessagingPanelView messages = tab(MessagingPanelView.class);
        return edt(() -> (JTable) components().stream().filter(c -> c instanceof JTable && SwingUtilities.isDescendingFrom(c, messages)).findFirst().orElseThrow());
    }

    /** Adds a new picture to the message being written, chosen in the file chooser as the user does. */
    private static void addImage() throws Exception {
        Path png = Files.createTempFile("photo", ".png");
        ImageIO.write(new BufferedImage(64, 48, BufferedImage.TYPE_INT_RGB), "png", png.toFile());
        clickLater("addImage");
        await("file chooser", () -> window(JFileChooser.class) != null);
        edt(() -> {
            JFileChooser chooser = window(JFileChooser.class);
            chooser.setSelectedFile(png.toFile());
            chooser.approveSelection();
            return null;
        });
    }

    private static int presence(StandInCore.Client watcher, int uid) {
        ContactList contacts = watcher.list(ContactList.class);
        ContactList.Entry e = contacts == null ? null : contacts.getEntryByUid(uid);
        return e == null ? -1 : e.presence;
    }
}
