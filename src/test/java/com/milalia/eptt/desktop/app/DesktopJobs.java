package com.milalia.eptt.desktop.app;

import static com.milalia.eptt.core.StandInCore.await;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.milalia.eptt.core.StandInCore;
import com.milalia.eptt.core.api.Call;
import com.milalia.eptt.core.api.CallManager;
import com.milalia.eptt.core.api.MessageManager;
import com.milalia.eptt.core.common.ContactList;
import com.milalia.eptt.core.common.GroupList;
import com.milalia.eptt.core.common.Message;
import com.milalia.eptt.core.common.MessageMetaData;
import com.milalia.eptt.core.common.OutgoingMessage;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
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
import java.util.regex.Matcher;
import java.util.function.Predicate;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;
import javax.swing.AbstractButton;
import javax.swing.JEditorPane;
import javax.swing.JFileChooser;
import javax.swing.JMenu;
import javax.swing.JSlider;
import javax.swing.JTabbedPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.JTree;
import javax.swing.SwingUtilities;
import javax.swing.tree.TreePath;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestInstance;
import org.junit.jupiter.api.TestMethodOrder;

/**
 * Issue 7: the desktop's jobs on a virtual display (run by DesktopJobsTest through VirtualDisplay):
 * DesktopEpttApp as DesktopMain starts it, activated through its windows against the stand-in server,
 * with a second user (a core made as the programs make it) on the other side.
 */
@TestInstance(TestInstance.Lifecycle.PER_CLASS)
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class DesktopJobs {
    private StandInCore fixture;
    private StandInCore.Client bob;
    private DesktopEpttApp app;

    /** The activation code of this user in the stand-in server's data file. */
    static String code(String user) throws Exception {
        Matcher m = Pattern.compile("(?m)^user \\d+ name=" + user + " code=(\\S+)").matcher(Files.readString(Paths.get("stubs/server/data.txt")));
        assertTrue(m.find(), user);
        return m.group(1);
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

    static <T> T window(Class<T> type) {
        return edt(() -> type.cast(components().stream().filter(type::isInstance).findFirst().orElse(null)));
    }

    /** The uid of this user in the stand-in server's data file. */
    static int uid(String user) throws Exception {
        Matcher m = Pattern.compile("(?m)^user (\\d+) name=" + user + " ").matcher(Files.readString(Paths.get("stubs/server/data.txt")));
        assertTrue(m.find(), user);
        return Integer.parseInt(m.group(1));
    }

    /** Shows the main window's tab that holds this view, and returns the view. */
    <T extends Component> T tab(Class<T> view) {
        return edt(() -> {
            JTabbedPane tabs = window(JTabbedPane.class);
            for (int i = 0; i < tabs.getTabCount(); i++) {
                if (view.isInstance(tabs.getComponentAt(i))) {
                    tabs.setSelectedIndex(i);
                    return view.cast(tabs.getComponentAt(i));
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
        bob = fixture.register(code("bob"));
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
        JTextField field = window(LimitedTextField.class);
        String code = code("alice");
        edt(() -> {
            field.setText(code.substring(0, 9));
            return null;
        });
        assertFalse(button(app.rb.getString("provision")).isEnabled(), "a code of 9 characters is refused");
        edt(() -> {
            field.setText(code.toLowerCase());
            return null;
        });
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
        int bobId = uid("bob");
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

    /** Alice holds the floor on the call she just placed, bob hears her; the call screen's red button ends it. */
    private void talkAndEnd(int call) throws Exception {
        await("bob's call", () -> bobCalls.size() == call);
        await("alice granted the floor", () -> app.floorControl.getState() == 2);
        await("bob hears alice", () -> bob("floorTaken") == call);
        ptt(false);
        await("bob's floor idle", () -> bob("floorIdle") >= call);
        click("clear");
        await("alice's call ends", () -> app.getCallManager().getState() == 0);
        if (bobCalls.get(call - 1).isGroupCall()) {   // a group call goes on for the others
            bobCalls.get(call - 1).endCall(0);
        }
        await("bob's call ends", () -> bob("ended") == call);
    }

    @Test
    @Order(4)
    void privateGroupAdhocAndAlertCalls() throws Exception {
        ContactListView contacts = tab(ContactListView.class);
        TreePath bobPath = path(contacts, o -> o instanceof ContactList.Entry && ((ContactList.Entry) o).username.equals("bob"));
        select(contacts, false, bobPath);
        ptt(true);
        await("call screen", () -> window(CallListView.class) != null);
        JSlider volume = edt(() -> (JSlider) components().stream().filter(c -> c instanceof JSlider).findFirst().orElseThrow());
        edt(() -> {
            volume.setValue(40);
            return null;
        });
        assertEquals(0.4f, app.localConfig.volume, 0.001f);
        talkAndEnd(1);

        GroupListView groups = tab(GroupListView.class);
        select(groups, false, path(groups, o -> o instanceof GroupList.Entry && ((GroupList.Entry) o).name.equals("Dispatch")));
        ptt(true);
        await("bob's group call", () -> bobCalls.size() == 2 && bobCalls.get(1).isGroupCall());
        talkAndEnd(2);

        tab(ContactListView.class);
        select(contacts, false, bobPath, path(contacts, o -> o instanceof ContactList.Entry && ((ContactList.Entry) o).username.equals("carol")));
        ptt(true);
        talkAndEnd(3);

        // bob's alert calls to alice: ignored, then answered
        ContactList.Entry alice = bob.list(ContactList.class).getEntryByUid(app.config.userId);
        for (String choice : new String[] {"ignore", "answer"}) {
            bob.main.getCallManager().originateAdhocCall(1, alice);
            await("alert dialog", () -> button(app.rb.getString(choice)) != null);
            click(app.rb.getString(choice));
            await("bob's alert call ignored", () -> choice.equals("answer") || bob("ended") == 4);
        }
        await("alice in the answered call", () -> app.getCallManager().getState() != 0);
        bobCalls.get(bobCalls.size() - 1).endCall(0);
        await("alice's call ends", () -> app.getCallManager().getState() == 0);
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

        MessagingPanelView messages = tab(MessagingPanelView.class);
        JTable table = edt(() -> (JTable) components().stream().filter(c -> c instanceof JTable && SwingUtilities.isDescendingFrom(c, messages)).findFirst().orElseThrow());
        edt(() -> {
            table.changeSelection(0, 0, false, false);
            return null;
        });
        await("the message is read", () -> app.messaging.getUnopenedCount() == 1);
        await("and shown", () -> edt(() -> components().stream().anyMatch(c -> c instanceof JEditorPane && !((JEditorPane) c).isEditable()
                && ((JEditorPane) c).getText().matches("(?s).*(hello alice|are you there).*"))));

        // a reply with an image, chosen as the user does
        click("reply");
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
        clickLater("markAllMessagesAsRead");
        await("confirm", () -> button(app.rb.getString("ok")) != null);
        click(app.rb.getString("ok"));
        await("all read", () -> app.messaging.getUnopenedCount() == 0);
    }

    private static int presence(StandInCore.Client watcher, int uid) {
        ContactList contacts = watcher.list(ContactList.class);
        ContactList.Entry e = contacts == null ? null : contacts.getEntryByUid(uid);
        return e == null ? -1 : e.presence;
    }
}
