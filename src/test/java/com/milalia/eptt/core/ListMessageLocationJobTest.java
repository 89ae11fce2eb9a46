package com.milalia.eptt.core;

import static com.milalia.eptt.core.StandInCore.await;
import static com.milalia.eptt.core.StandInCore.calls;
import static com.milalia.eptt.core.StandInCore.recorder;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.milalia.eptt.core.api.MessageManager;
import com.milalia.eptt.core.common.ContactList;
import com.milalia.eptt.core.common.DndState;
import com.milalia.eptt.core.common.GroupList;
import com.milalia.eptt.core.common.GroupMemberList;
import com.milalia.eptt.core.common.ListManagementResponse;
import com.milalia.eptt.core.common.LocationInfo;
import com.milalia.eptt.core.common.Message;
import com.milalia.eptt.core.common.MessageMetaData;
import com.milalia.eptt.core.common.MessageStatusMetaData;
import com.milalia.eptt.core.common.NamedLocationInfo;
import com.milalia.eptt.core.common.OutgoingMessage;
import com.milalia.eptt.dispatchrci.RealLocation;

import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;
import org.junit.jupiter.api.io.TempDir;

/**
 * A registered core downloads its contact, group and member lists, sends a message that a
 * second client reads, reports its location to the other (and a moved one, periodically), and blocks and unblocks a contact.
 * Also a sender's delivery counts, favourites, and groups added, removed and deleted.
 */
@Timeout(90)
class ListMessageLocationJobTest {
    private static int[] uids(com.milalia.eptt.core.common.List list) {
        return list == null ? new int[0] : Arrays.stream(list.entries).filter(e -> e != null).mapToInt(e -> e.id).sorted().toArray();
    }

    private static boolean located(List<Object[]> found, LocationInfo at) {
        return calls(found, "results").anyMatch(e -> Arrays.stream((NamedLocationInfo[]) e[1])
                .anyMatch(l -> l.userId == 1001 && l.latitude == at.latitude && l.longitude == at.longitude));
    }

    @Test
    @Timeout(150)   // a moved location waits for alice's periodic report, a minute after her last report
    void listsMessagesLocationAndBlocking(@TempDir Path dir) throws Exception {
        try (StandInCore fixture = new StandInCore(dir)) {
            StandInCore.Client alice = fixture.register("alice01001");
            StandInCore.Client bob = fixture.register("bob0001002");

            // lists: contacts and groups after registration, members on request
            await("alice's contacts", () -> Arrays.equals(new int[] {1002, 1003, 1004}, uids(alice.list(ContactList.class))));
            await("alice's groups", () -> Arrays.equals(new int[] {2001, 2002}, uids(alice.list(GroupList.class))));
            alice.main.getGroupMemberPresence(alice.list(GroupList.class).getEntryByGid(2002));
            await("members of Field Team", () -> Arrays.equals(new int[] {1001, 1003, 1004}, uids(alice.list(GroupMemberList.class))));

            // a message from alice that bob is told of and reads
            List<Object[]> sent = new CopyOnWriteArrayList<>(), received = new CopyOnWriteArrayList<>();
            alice.main.getMessageManager().registerObserver(recorder(MessageManager.Observer.class, sent));
            bob.main.getMessageManager().registerObserver(recorder(MessageManager.Observer.class, received));
            alice.main.getMessageManager().sendMessage(new OutgoingMessage(new int[] {1002}, "hello bob", null));
            await("bob is told of a message", () -> calls(received, "notify").anyMatch(e -> (int) e[2] > 0));
            bob.main.getMessageManager().getMessageList(0, null);
            await("bob's message list", () -> calls(received, "list").anyMatch(e -> e[4] != null && ((MessageMetaData[]) e[4]).length == 1));
            MessageMetaData meta = ((MessageMetaData[]) calls(received, "list").reduce((a, b) -> b).get()[4])[0];
            assertEquals(1001, meta.sender.uid);
            bob.main.getMessageManager().getMessage(meta.mid);
            await("bob reads it", () -> calls(received, "message").anyMatch(e -> "hello bob".equals(((Message) e[1]).text)));

            // alice reports her location, bob fetches his contacts' locations (no uids, as the desktop's "Show all on map")
            LocationInfo here = new LocationInfo();
            here.valid = LocationInfo.IS_VALID_LATITUDE | LocationInfo.IS_VALID_LONGITUDE;
            here.latitude = 4_712_345;
            here.longitude = -12_234_567;
            RealLocation location = new RealLocation();
            location.setLocation(here);
            alice.main.registerLocation(location);
            alice.main.updatePresence();    // the server's presence answer is acked with the location
            List<Object[]> found = new CopyOnWriteArrayList<>();
            bob.main.getLocationManager().registerObserver(recorder(com.milalia.eptt.core.api.LocationManager.Observer.class, found));
            int[] asked = {0};
            await("bob finds alice's location", () -> {
                if (asked[0]++ % 20 == 0) {
                    bob.main.getLocationManager().getLocationInformation((ContactList.Entry[]) null);
                }
                return located(found, here);
            });

            // alice moves after her core's initial report (20 s): her periodic report (the configuration's sample and report
            // periods: a sample 30 s in, sent a minute after that initial report) brings it to bob, who asks for his groups' members
            Thread.sleep(21_000);
            LocationInfo moved = new LocationInfo();
            moved.valid = here.valid;
            moved.latitude = here.latitude + 20_000;
            moved.longitude = here.longitude;
            location.setLocation(moved);
            alice.main.registerLocation(location);   // as the service's setLocation does
            for (int i = 0; i < 900 && !located(found, moved); i++) {
                if (i % 10 == 0) {
                    bob.main.getLocationManager().getLocationInformationByGroupId(new int[] {2001, 2002});
                }
                Thread.sleep(100);
            }
            assertTrue(located(found, moved), "bob finds alice moved");

            // block and unblock a contact
            alice.main.setEntryDnd(new DndState(alice.list(ContactList.class).getEntryByUid(1003), true));
            await("carol blocked", () -> alice.list(ContactList.class).getEntryByUid(1003).blocked);
            alice.main.setEntryDnd(new DndState(alice.list(ContactList.class).getEntryByUid(1003), false));
            await("carol unblocked", () -> !alice.list(ContactList.class).getEntryByUid(1003).blocked);
            assertEquals(0, calls(alice.events, "error").count(), () -> Arrays.deepToString(calls(alice.events, "error").toArray()));
        }
    }

    @Test
    void messageStatusAndDelete(@TempDir Path dir) throws Exception {
        try (StandInCore fixture = new StandInCore(dir)) {
            StandInCore.Client alice = fixture.register("alice01001");
            StandInCore.Client bob = fixture.register("bob0001002");
            List<Object[]> sent = new CopyOnWriteArrayList<>(), received = new CopyOnWriteArrayList<>();
            MessageManager aliceMessages = alice.main.getMessageManager(), bobMessages = bob.main.getMessageManager();
            aliceMessages.registerObserver(recorder(MessageManager.Observer.class, sent));
            bobMessages.registerObserver(recorder(MessageManager.Observer.class, received));
            aliceMessages.sendMessage(new OutgoingMessage(new int[] {1002}, "read me", null));
            await("bob is told of a message", () -> calls(received, "notify").anyMatch(e -> (int) e[2] > 0));
            bobMessages.getMessageList(0, null);
            await("bob's message list", () -> calls(received, "list").anyMatch(e -> e[4] != null && ((MessageMetaData[]) e[4]).length == 1));
            long mid = ((MessageMetaData[]) calls(received, "list").reduce((a, b) -> b).get()[4])[0].mid;

            bobMessages.statusMessage(mid, 1);      // read
            int[] asked = {0};
            await("alice sees it opened", () -> {
                if (asked[0]++ % 20 == 0) {
                    aliceMessages.getMessageStatusList();
                }
                return calls(sent, "statusList").anyMatch(e -> e[1] != null && Arrays.stream((MessageStatusMetaData[]) e[1])
                        .anyMatch(m -> m.mid == mid && m.total == 2 && m.received == 2 && m.opened == 2));   // counts include the sender
            });

            bobMessages.deleteMessages(new long[] {mid});
            await("the delete is answered", () -> calls(received, "result").anyMatch(e -> (int) e[1] == 8));
            long lists = calls(received, "list").count();
            bobMessages.getMessageList(0, null);
            await("bob's list is empty", () -> calls(received, "list").skip(lists)
                    .anyMatch(e -> e[4] == null || ((MessageMetaData[]) e[4]).length == 0));
            assertEquals(0, calls(received, "error").count(), () -> Arrays.deepToString(calls(received, "error").toArray()));
        }
    }

    @Test
    void createsAndManagesAGroup(@TempDir Path dir) throws Exception {
        try (StandInCore fixture = new StandInCore(dir)) {
            StandInCore.Client alice = fixture.register("alice01001");
            StandInCore.Client bob = fixture.register("bob0001002");
            await("alice's contacts", () -> alice.list(ContactList.class) != null);
            ContactList contacts = alice.list(ContactList.class);
            alice.main.getListManager().createPersonalGroup("Pair", new ContactList.Entry[] {contacts.getEntryByUid(1002)});
            await("alice's new group", () -> group(alice, "Pair") != null);
            await("bob's new group", () -> group(bob, "Pair") != null);

            GroupList.Entry pair = group(alice, "Pair");
            alice.main.getListManager().addMembersToGroup(pair, new ContactList.Entry[] {contacts.getEntryByUid(1003)});
            await("carol added", () -> group(alice, "Pair") != null && group(alice, "Pair").version > pair.version);
            alice.main.getGroupMemberPresence(group(alice, "Pair"));
            await("members of Pair", () -> Arrays.equals(new int[] {1001, 1002, 1003}, uids(alice.list(GroupMemberList.class))));

            alice.main.setEntryDnd(new DndState(group(alice, "Pair"), true));
            await("Pair blocked", () -> group(alice, "Pair").blocked);

            // favourites; bob takes Pair off his list and back on; alice deletes the group she made
            alice.main.getListManager().setFavoriteContact(1002, true);
            alice.main.getListManager().setFavoriteGroup(pair.id, true);
            await("bob and Pair are favourites", () -> alice.list(ContactList.class).getEntryByUid(1002).favorite && group(alice, "Pair").favorite);
            bob.main.getListManager().removeGroup(group(bob, "Pair"));
            await("Pair off bob's list", () -> group(bob, "Pair") == null);
            bob.main.getListManager().addGroup(new ListManagementResponse.LmEntry(pair.id, "Pair"));
            await("Pair back on bob's list", () -> group(bob, "Pair") != null);
            alice.main.getListManager().deleteGroup(group(alice, "Pair"));
            await("Pair deleted", () -> group(alice, "Pair") == null && group(bob, "Pair") == null);
            assertEquals(0, calls(alice.events, "error").count(), () -> Arrays.deepToString(calls(alice.events, "error").toArray()));
        }
    }

    @Test
    void groupNameWithABackslashArrivesAsWritten(@TempDir Path dir) throws Exception {
        try (StandInCore fixture = new StandInCore(dir)) {
            StandInCore.Client alice = fixture.register("alice01001");
            ContactList contacts = alice.list(ContactList.class);
            alice.main.getListManager().createPersonalGroup("North\\South", new ContactList.Entry[] {contacts.getEntryByUid(1002)});
            await("alice's new group", () -> group(alice, "North\\South") != null);
        }
    }

    private static GroupList.Entry group(StandInCore.Client client, String name) {
        GroupList groups = client.list(GroupList.class);
        return groups == null ? null : Arrays.stream(groups.entries).map(e -> (GroupList.Entry) e)
                .filter(e -> e != null && name.equals(e.name)).findFirst().orElse(null);
    }
}
