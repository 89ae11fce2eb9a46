/*
 * Builds the nested maps that JSON-RPC notifications carry, from call history entries, threaded
 * messages and the user's configuration. Each public method starts a fresh HashMap, copies fields
 * under fixed keys, turns coded ints into names or labels, and nests sub-maps such as
 * participants, senders or configuration sections beneath. The methods keep no state, so they can
 * be called in any order, and threadedMessagesToList simply applies threadedMessageToMap to each
 * element. Required inputs are read without checks, so a null where a field is read throws out of
 * the method and the caller decides what to do; ServiceNotifier.notifyConfiguration catches such a
 * failure and prints it.
 */
package com.milalia.eptt.rci;

import com.milalia.eptt.core.common.CallEndReason;
import com.milalia.eptt.core.common.CallHistEntry;
import com.milalia.eptt.core.common.Configuration;
import com.milalia.eptt.core.common.MessageParticipant;
import com.milalia.eptt.core.common.MessageStatus;
import com.milalia.eptt.core.common.MessageType;
import com.milalia.eptt.jcommon.messaging.ThreadedMessage;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Static helpers that turn core objects into nested HashMaps for JSON-RPC notifications. Optional
 * fields are left out rather than stored as null.
 */
public final class NotificationMapper {
    /**
     * Returns one flat map with the originator and participants nested as maps. Worked example:
     * callType 0 with callAnswerType 1 gives "ADHOC" and "ALERT", while callType 2 is labelled
     * "GROUP" yet gets no group details, because those need callType exactly 1.
     */
    public static Map callHistEntryToMap(CallHistEntry che, boolean hasRecording) {
        Map<String, Object> params = new HashMap<>();

        params.put("callId", che.callid);
        // Only two labels exist: any callType other than 0 becomes "GROUP", and any callAnswerType
        // other than 1 becomes "BARGE".
        params.put("callType", (che.callType == 0)
                ? "ADHOC" : "GROUP");
        params.put("callAnswerType", (che.callAnswerType == 1)
                ? "ALERT" : "BARGE");
        params.put("mobileOriginated", Boolean.valueOf(che.mobileOriginated));
        params.put("missed", Boolean.valueOf(che.missed));
        // The end reason is sent as the name from CallEndReason.getName, not as its int.
        params.put("endReason", CallEndReason.getName(che.endReason));
        params.put("duration", che.duration);
        // The timestamp is copied as held in the entry, unlike threadedMessageToMap, which
        // converts a Date to milliseconds.
        params.put("timestamp", che.timestamp);
        // Group details are added only for callType 1. A customerId or departmentId of 0 is
        // treated as absent and left out.
        if (che.callType == 1 && che.groupInfo != null) {
            // Once groupInfo exists, gid is always put, even when it is 0; only customerId and
            // departmentId use 0 as absent.
            params.put("gid", che.groupInfo.groupId);
            if (che.groupInfo.groupName != null) {
                params.put("groupName", che.groupInfo.groupName);
            }
            if (che.groupInfo.customerId != 0) {
                params.put("customerId", che.groupInfo.customerId);
            }
            if (che.groupInfo.customer != null) {
                params.put("customer", che.groupInfo.customer);
            }
            if (che.groupInfo.departmentId != 0) {
                params.put("departmentId", che.groupInfo.departmentId);
            }
            if (che.groupInfo.department != null) {
                params.put("department", che.groupInfo.department);
            }
        }
        // The originator goes through the same helper as the participants, so both carry the same
        // keys.
        if (che.originator != null) {
            params.put("originator", participantToMap(che.originator));
        }
        // hasRecording is put exactly as passed and is not derived from the entry.
        params.put("hasRecording", hasRecording);
        // The participants list must be non-null; a null list throws.
        List participantList = new ArrayList(che.participants.size());
        // Participants keep their list order, and an empty list gives an empty participants array.
        for (CallHistEntry.Participant p : che.participants) {
            participantList.add(participantToMap(p));
        }
        params.put("participants", participantList);

        return params;
    }

    /**
     * userId and username are always put, even a null username, while first and last names appear
     * only when set. The keys here are userId, firstName and lastName, unlike the uid, first and
     * last keys used for message users.
     */
    private static Map participantToMap(CallHistEntry.Participant p) {
        Map<String, Object> params = new HashMap<>();

        params.put("userId", p.userId);
        params.put("username", p.username);
        if (p.firstName != null) {
            params.put("firstName", p.firstName);
        }
        if (p.lastName != null) {
            params.put("lastName", p.lastName);
        }
        return params;
    }

    /**
     * sender, contextInfo and timestamp must be non-null, because they are read without checks. A
     * gid of 0 or less is treated as "no group".
     */
    public static Map threadedMessageToMap(ThreadedMessage message) {
        Map<String, Object> params = new HashMap<>();
        Map<String, Object> contextInfo = new HashMap<>();
        contextInfo.put("contextId", message.contextInfo.contextId);
        if(message.contextInfo.gid > 0) {
            contextInfo.put("gid", message.contextInfo.gid);
            if(message.group != null) {
                contextInfo.put("group", message.group);
            }
        }
        // Worked example: uids [5, 7, 9], receivers with uids 7 and 9, and sender uid 5 give users
        // for 7 and 9 from the receivers, then 5 filled from the sender. A leftover uid 11 that is
        // not the sender would get only "UNKNOWN". Receivers whose uid is not in uids are still
        // listed.
        if(message.contextInfo.uids != null) {
            // Copied as boxed Integers so that matched uids can be removed without changing the
            // message's own array.
            ArrayList<Integer> uids = new ArrayList<>();
            for (int uid : message.contextInfo.uids) {
                uids.add(uid);
            }

            // The size is only a capacity hint; the list grows again when leftover uids are added.
            List users = new ArrayList(message.receivers != null ? message.receivers.length : 0);
            if (message.receivers != null) {
                for (MessageParticipant participant : message.receivers) {
                    // The int is boxed for indexOf, so the match is by value, not by identity.
                    int i = uids.indexOf(participant.uid);
                    if (i != -1) {
                        // Integer.valueOf makes this call List.remove(Object), which removes the
                        // value. A plain int would call remove(int) and remove by index instead.
                        // Only the first copy of a duplicate uid is removed.
                        uids.remove(Integer.valueOf(participant.uid));
                    }
                    Map<String, Object> p = new HashMap<>();
                    p.put("uid", participant.uid);
                    p.put("username", participant.username);
                    if (participant.first != null) {
                        p.put("first", participant.first);
                    }
                    if (participant.last != null) {
                        p.put("last", participant.last);
                    }
                    if (participant.customer != null) {
                        p.put("customer", participant.customer);
                    }
                    users.add(p);
                }
            }

            // remaining uids are not among the receivers; only the sender's details are known
            for (int uid : uids) {
                Map<String, Object> params2 = new HashMap<>();
                params2.put("uid", uid);
                // The leftover uid is matched to the sender by uid alone; no other field is
                // compared.
                if(uid == message.sender.uid) {
                    params2.put("username", message.sender.username);
                    if(message.sender.first != null) {
                        params2.put("first", message.sender.first);
                    }
                    if(message.sender.last != null) {
                        params2.put("last", message.sender.last);
                    }
                    if(message.sender.customer != null) {
                        params2.put("customer", message.sender.customer);
                    }
                } else {
                    params2.put("username", "UNKNOWN");
                }
                users.add(params2);
            }
            // Users are ordered with the receivers first, in array order, then the leftover uids
            // in their original order.
            contextInfo.put("users", users);
        }
        // A negative count means the count is left out; 0 is still sent.
        if(message.contextInfo.totalCount >= 0) {
            contextInfo.put("totalCount", message.contextInfo.totalCount);
        }
        if(message.contextInfo.unopenedCount >= 0) {
            contextInfo.put("unopenedCount", message.contextInfo.unopenedCount);
        }
        if(message.contextInfo.newCount >= 0) {
            contextInfo.put("newCount", message.contextInfo.newCount);
        }
        if(message.contextInfo.lastSeenMessage != null) {
            // The last-seen message is flattened into two keys rather than nested as its own map.
            contextInfo.put("lastSeenMid", message.contextInfo.lastSeenMessage.mid);
            contextInfo.put("lastSeenPos", message.contextInfo.lastSeenMessage.position);
        }
        params.put("contextInfo", contextInfo);
        params.put("mid", message.mid);
        // The sender map uses the same key set as the receiver entries, so a client can read both
        // the same way.
        Map<String, Object> sender = new HashMap<>();
        sender.put("uid", message.sender.uid);
        sender.put("username", message.sender.username);
        if(message.sender.first != null){
            sender.put("first", message.sender.first);
        }
        if(message.sender.last != null) {
            sender.put("last", message.sender.last);
        }
        if(message.sender.customer != null) {
            sender.put("customer", message.sender.customer);
        }
        params.put("sender", sender);
        // Sent as epoch milliseconds.
        params.put("timestamp", message.timestamp.getTime());
        // Type and status are sent as their names, not their ints.
        params.put("type", MessageType.toString(message.type));
        params.put("status", MessageStatus.toString(message.status));
        // fetching, total, received and opened are copied as given, with no range check.
        params.put("fetching", message.fetching);
        if(message.summary != null) {
            params.put("summary", message.summary);
        }
        if(message.text != null) {
            params.put("textMessage", message.text);
        }
        if(message.image != null) {
            params.put("imageMessage", message.image);
        }
        params.put("total", message.total);
        params.put("received", message.received);
        params.put("opened", message.opened);
        return params;
    }

    /**
     * Keeps the array order. A null array throws.
     */
    public static ArrayList threadedMessagesToList(ThreadedMessage[] messages) {
        // An empty array gives an empty list. A null element throws inside threadedMessageToMap
        // when its contextInfo is read, and no list is returned.
        ArrayList params = new ArrayList();
        for(ThreadedMessage message : messages) {
            params.add(threadedMessageToMap(message));
        }
        return params;
    }

    /**
     * A null ac leaves out "audioConfiguration" entirely. maxCalls and sessionLifetime are copied
     * as given.
     */
    public static Map configurationToMap(Configuration configuration, AudioController.AudioConfiguration ac,
                                         int maxCalls, int sessionLifetime) {
        // The result has four sections, callOptions, userInfo, featureInfo and emergencyInfo, plus
        // audioConfiguration when ac is present.
        Map<String, Object> params = new HashMap<>();

        Map<String, Object> callOptions = new HashMap<>();
        // Every option is read from its .use field, so none of the sound profile fields may be
        // null.
        callOptions.put("ringOnIncomingCall", Boolean.valueOf(configuration.defaultSoundProfile.ringOnIncomingCall.use));
        callOptions.put("playGrantTone", Boolean.valueOf(configuration.defaultSoundProfile.playGrantTone.use));
        callOptions.put("playTakenTone", Boolean.valueOf(configuration.defaultSoundProfile.playTakenTone.use));
        callOptions.put("playIdleTone", Boolean.valueOf(configuration.defaultSoundProfile.playIdleTone.use));
        callOptions.put("playDenyTone", Boolean.valueOf(configuration.defaultSoundProfile.playDenyTone.use));
        callOptions.put("playRevokeTone", Boolean.valueOf(configuration.defaultSoundProfile.playRevokeTone.use));
        callOptions.put("playCallLostTone", Boolean.valueOf(configuration.defaultSoundProfile.playCallLostTone.use));
        callOptions.put("playBusyBonk", Boolean.valueOf(configuration.defaultSoundProfile.playBusyBonk.use));
        // Unlike the tone flags, the ring time is copied as its raw .use value rather than wrapped
        // as a Boolean.
        callOptions.put("alertCallRingTime", configuration.alertCallRingTime.use);
        params.put("callOptions", callOptions);

        if(ac != null) {
            Map<String, Object> audioConfiguration = new HashMap<>();
            // The keys cross over: inputSelect carries targetMixer and outputSelect carries
            // sourceMixer, so both sides must be changed together to keep what clients see.
            audioConfiguration.put("inputSelect", ac.targetMixer);
            audioConfiguration.put("outputSelect", ac.sourceMixer);
            audioConfiguration.put("volume", ac.volume);
            audioConfiguration.put("pan", ac.pan);
            audioConfiguration.put("ringGain", ac.ringGain);
            audioConfiguration.put("toneGain", ac.toneGain);
            params.put("audioConfiguration", audioConfiguration);
        }

        Map<String, Object> userInfo = new HashMap<>();
        // userInfo values are put without null checks, so a null name or department appears as an
        // explicit null key, unlike the optional fields in the other maps.
        userInfo.put("userId", configuration.userId);
        userInfo.put("username", configuration.username);
        userInfo.put("firstName", configuration.firstname);
        userInfo.put("lastName", configuration.lastname);
        userInfo.put("customerId", configuration.customerId);
        userInfo.put("customer", configuration.customer);
        userInfo.put("departmentId", configuration.departmentId);
        userInfo.put("department", configuration.department);
        userInfo.put("serverName", configuration.serverName);
        params.put("userInfo", userInfo);

        Map<String, Object> featureInfo = new HashMap<>();
        // The flags come from fixed positions in the array. featureKeys must have at least 29
        // entries, because index 28 is read, or the method throws.
        featureInfo.put("showContacts",
                Boolean.valueOf(configuration.featureKeys[11]));
        featureInfo.put("allowLmContacts",
                Boolean.valueOf(configuration.featureKeys[3]));
        // Worked example: featureKeys[12] true and featureKeys[23] false still give showChannels
        // true, because either flag is enough.
        featureInfo.put("showChannels",
                Boolean.valueOf(configuration.featureKeys[23]
                        || configuration.featureKeys[12]));
        featureInfo.put("allowLmChannels",
                Boolean.valueOf(configuration.featureKeys[4]));
        featureInfo.put("allowMessaging",
                Boolean.valueOf(configuration.featureKeys[7]));
        featureInfo.put("allowMessageBlock",
                Boolean.valueOf(configuration.featureKeys[28]));
        featureInfo.put("showMap",
                Boolean.valueOf(configuration.featureKeys[1]));
        featureInfo.put("showRecents",
                Boolean.valueOf(configuration.featureKeys[13]));
        featureInfo.put("allowDnd", Boolean.valueOf(configuration.featureKeys[18]));
        featureInfo.put("allowCallBlock",
                Boolean.valueOf(configuration.featureKeys[22]));
        // Both idle timeouts are copied as given, without conversion or range check.
        featureInfo.put("adhocIdleBargeTimeout", configuration.adhocIdleBargeTimeout);
        featureInfo.put("adhocIdleAlertTimeout", configuration.adhocIdleAlertTimeout);
        // True only for a positive value; featureKeyInts must have at least 7 entries.
        featureInfo.put("allowRecording",
                Boolean.valueOf(configuration.featureKeyInts[6] > 0));
        featureInfo.put("maxCalls", Integer.valueOf(maxCalls));
        featureInfo.put("sessionLifetime", Integer.valueOf(sessionLifetime));
        params.put("featureInfo", featureInfo);

        Map<String, Object> emergencyInfo = new HashMap<>();
        // "Configured Group" is chosen only when groupId is positive. groupId itself is always
        // sent, including 0.
        emergencyInfo.put("select", configuration.emergencyCall.groupId.use > 0 ? "Configured Group" : "None");
        emergencyInfo.put("groupId", configuration.emergencyCall.groupId.use);
        // The hold times are read from their .use fields and copied without any range check, so
        // the emergencyCall fields must be non-null.
        emergencyInfo.put("holdTimeStart", configuration.emergencyCall.holdTimeStart.use);
        emergencyInfo.put("holdTimeCancel", configuration.emergencyCall.holdTimeCancel.use);
        params.put("emergencyInfo", emergencyInfo);

        return params;
    }
}
