/*
 * Bridges the service layer to a remote client over the RciServer: session, service,
 * transaction-processor and ready-state changes, errors, manager availability, authentication
 * requests, configuration and whole lists all become notifications. Most senders turn int codes
 * into names through getName helpers before sending. notifyListData is the heavy path: it writes
 * the common list fields, then type-specific header fields, then walks the list iterator and
 * flattens each entry of the matching type into a map. notifyConfiguration also pulls audio
 * settings, max calls and lifetime from the AudioController handed to setSettings, so that setter
 * has to run first.
 */
package com.milalia.eptt.rci;

import com.milalia.eptt.core.common.Configuration;
import com.milalia.eptt.core.common.ContactList;
import com.milalia.eptt.core.common.DepartmentList;
import com.milalia.eptt.core.common.ErrorCode;
import com.milalia.eptt.core.common.GroupList;
import com.milalia.eptt.core.common.GroupMemberList;
import com.milalia.eptt.core.common.MessageTemplate;
import com.milalia.eptt.core.common.Presence;
import com.milalia.eptt.core.common.SessionState;
import com.milalia.eptt.core.common.TransactionProcessorState;
import com.thetransactioncompany.jsonrpc2.JSONRPC2Notification;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Turns service events into JSON-RPC 2.0 notifications and passes their string form to
 * settings.send. Every sender catches every exception, so a failure to map or send a notification
 * never reaches the caller. Only notifyConfiguration prints the stack trace; the others drop
 * the notification without any output.
 */
public class ServiceNotifier {
    /**
     * Transport that every notification goes through; set once in the constructor and never
     * replaced.
     */
    private final RciServer settings;
    /**
     * Stays null until setSettings is called. notifyConfiguration reads it without a null
     * check.
     */
    private AudioController settings2 = null;

    ServiceNotifier(RciServer server) {
        settings = server;
    }

    /**
     * Must be called before notifyConfiguration. Until then, that method throws a
     * NullPointerException inside its try, prints the trace and sends nothing.
     */
    final void setSettings(AudioController audioController) {
        settings2 = audioController;
    }

    /**
     * The state goes out as the name from SessionState.getName, not as the raw number.
     */
    public final void notifySessionState(int state) {
        try {
            Map<String, Object> params = new HashMap<>();
            params.put("state", SessionState.getName(state));
            JSONRPC2Notification notification = new JSONRPC2Notification(
                    "sessionStateChange", params);
            settings.send(notification.toString());
        } catch (Exception e) {}
    }

    /**
     * Same params as ListManagementNotifier.notifyError but under the method name "error". extra
     * is put as given, including null.
     */
    public final void notifyError(int error, String extra) {
        try {
            Map<String, Object> params = new HashMap<>();
            params.put("error", ErrorCode.getName(error));
            params.put("extra", extra);
            JSONRPC2Notification notification = new JSONRPC2Notification(
                    "error", params);
            settings.send(notification.toString());
        } catch (Exception e) {}
    }

    /**
     * Sent without a params member; the method name alone signals the update.
     */
    public final void notifyServiceStateUpdate() {
        try {
            JSONRPC2Notification notification = new JSONRPC2Notification(
                    "serviceStateUpdate");
            settings.send(notification.toString());
        } catch (Exception e) {}
    }

    /**
     * Makes one map per department, in array order; an empty array gives an empty list. A null
     * departments array throws, and the calling notifyListData then sends nothing.
     */
    private static List toDepartmentMaps(DepartmentList departmentList) {
        // The list is sized to the department count up front and filled in array order.
        List ret = new ArrayList(departmentList.departments.length);
        for(int i = 0; i < departmentList.departments.length; i++) {
            Map<String, Object> m = new HashMap<>();
            m.put("dId", departmentList.departments[i].dId);
            m.put("name", departmentList.departments[i].name);
            // parentId is copied as stored, with no lookup of the parent department.
            m.put("parentId", departmentList.departments[i].parentId);
            ret.add(m);
        }
        return ret;
    }

    /**
     * Sends params.list holding type, version and name, a departmentList for contact and group
     * lists when one is set, the owning id for group-member lists, and an entries array.
     */
    public final void notifyListData(com.milalia.eptt.core.common.List list) {
        try {
            Map<String, Object> params = new HashMap<>();
            Map<String, Object> ld = new HashMap<>();

            ld.put("type", list.type);
            ld.put("version", list.version);
            ld.put("name", list.name);
            // list types: 0 contacts, 1 groups, 3 group members
            if (list.type == 0) {
                // The cast relies on type 0 meaning a ContactList; any other class throws
                // ClassCastException and the catch drops the notification.
                final ContactList cl = (ContactList) list;
                if (cl.departmentList != null) {
                    ld.put("departmentList", toDepartmentMaps(cl.departmentList));
                }
            } else if (list.type == 1) {
                final GroupList cl = (GroupList) list;
                if (cl.departmentList != null) {
                    ld.put("departmentList", toDepartmentMaps(cl.departmentList));
                }
            } else if (list.type == 3) {
                final GroupMemberList gml = (GroupMemberList) list;
                // Only type 3 gets an id at list level. For any other type value, e.g. 2, none of
                // these branches matches and none of the entry branches below matches either, so
                // only the common fields and an empty entries list are sent.
                ld.put("id", gml.id);
            }
            List<Map<String, Object>> entries = new ArrayList<>();
            // The entries list is put into ld before it is filled. Later adds still show up
            // because ld holds the same list object.
            ld.put("entries", entries);
            com.milalia.eptt.core.common.List.Entry e;
            for (com.milalia.eptt.core.common.List.ListIterator itr = list.iterator(); itr.hasNext();) {
                e = itr.next();
                // Both the list type and the entry's class must match. An entry of another class
                // is skipped without error, so a mixed list sends only the matching entries.
                if (list.type == 0 && e instanceof ContactList.Entry) {
                    final ContactList.Entry entry = (ContactList.Entry) e;
                    Map<String, Object> m = new HashMap<>();
                    m.put("id", entry.id);
                    m.put("dId", entry.dId);
                    m.put("username", entry.username);
                    m.put("firstName", entry.firstName);
                    m.put("lastName", entry.lastName);
                    // Optional contact fields are left out when null, so the key is absent. id,
                    // dId, username and both name fields are put even when null.
                    if (entry.countryCode != null) {
                        m.put("countryCode", entry.countryCode);
                    }
                    if (entry.phoneNumber != null) {
                        m.put("phoneNumber", entry.phoneNumber);
                    }
                    if (entry.emailAddress != null) {
                        m.put("emailAddress", entry.emailAddress);
                    }
                    if (entry.customer != null) {
                        m.put("customer", entry.customer);
                    }
                    // networkType is sent as its name from List.NetworkType.getName, while the
                    // boolean flags that follow are sent as raw values.
                    m.put("networkType", com.milalia.eptt.core.common.List.NetworkType.getName(entry.networkType));
                    if (entry.networkDisplayName != null) {
                        m.put("networkDisplayName", entry.networkDisplayName);
                    }
                    if (entry.externalAlias != null) {
                        m.put("externalAlias", entry.externalAlias);
                    }
                    m.put("rxMessages", entry.rxMessages);
                    m.put("hasLocation", entry.hasLocation);
                    m.put("hasPresence", entry.hasPresence);
                    m.put("rxAlertCalls", entry.rxAlertCalls);
                    m.put("rxBargeCalls", entry.rxBargeCalls);
                    m.put("rxMultiAdhocCalls", entry.rxMultiAdhocCalls);
                    m.put("blocked", entry.blocked);
                    // presence is turned into its name with Presence.getName, in the same form as
                    // group and group-member entries use.
                    m.put("presence", Presence.getName(entry.presence));
                    m.put("favorite", entry.favorite);
                    entries.add(m);
                } else if (list.type == 1 && e instanceof GroupList.Entry) {
                    final GroupList.Entry entry = (GroupList.Entry) e;
                    Map<String, Object> m = new HashMap<>();
                    m.put("id", entry.id);
                    m.put("dId", entry.dId);
                    m.put("version", entry.version);
                    m.put("name", entry.name);
                    // groupType, initiateType, cleanupCallCondition and networkType are sent as
                    // names. editorOption, visibilityOption, floorTakenDuration and
                    // callIdleTimeout go out as raw values.
                    m.put("groupType", GroupList.GroupType.getName(entry.groupType));
                    m.put("description", entry.description);
                    if (entry.customer != null) {
                        m.put("customer", entry.customer);
                    }
                    m.put("initiateType", GroupList.InitiateType.getName(entry.initiateType));
                    m.put("canInitiate", entry.canInitiate);
                    m.put("isReceiver", entry.isReceiver);
                    m.put("editorOption", entry.editorOption);
                    m.put("visibilityOption", entry.visibilityOption);
                    m.put("alertGroupMembers", entry.alertGroupMembers);
                    m.put("cleanupCallCondition", GroupList.CleanupCallCondition.getName(entry.cleanupCallCondition));
                    m.put("floorTakenDuration", entry.floorTakenDuration);
                    m.put("callIdleTimeout", entry.callIdleTimeout);
                    m.put("networkType", com.milalia.eptt.core.common.List.NetworkType.getName(entry.networkType));
                    if (entry.networkDisplayName != null) {
                        m.put("networkDisplayName", entry.networkDisplayName);
                    }
                    if (entry.externalAlias != null) {
                        m.put("externalAlias", entry.externalAlias);
                    }
                    m.put("rxMessages", entry.rxMessages);
                    m.put("hasLocation", entry.hasLocation);
                    m.put("viewGroupAllowed", entry.viewGroupAllowed);
                    m.put("listenOnly", entry.listenOnly);
                    m.put("blocked", entry.blocked);
                    m.put("presence", Presence.getName(entry.presence));
                    m.put("favorite", entry.favorite);
                    m.put("channelNumber", entry.channelNumber);
                    m.put("largeGroup", entry.largeGroup);
                    // The messageTemplates key appears only when the array is non-null. An empty
                    // array gives an empty list, and a null element throws and drops the whole
                    // notification.
                    if (entry.messageTemplates != null) {
                        MessageTemplate[] templates = entry.messageTemplates;
                        List maps = new ArrayList<>(templates.length);
                        for (MessageTemplate t : templates) {
                            Map<String, Object> map = new HashMap<>();
                            map.put("id", t.id);
                            map.put("name", t.name);
                            map.put("template", t.template);
                            maps.add(map);
                        }
                        m.put("messageTemplates", maps);
                    }
                    entries.add(m);
                } else if (list.type == 3 && e instanceof GroupMemberList.Entry) {
                    // Group-member entries carry both id and userId, and unlike group entries they
                    // have no networkType or favorite field.
                    final GroupMemberList.Entry entry = (GroupMemberList.Entry) e;
                    Map<String, Object> m = new HashMap<>();
                    m.put("id", entry.id);
                    m.put("userId", entry.userId);
                    m.put("dId", entry.dId);
                    m.put("username", entry.username);
                    m.put("firstName", entry.firstName);
                    m.put("lastName", entry.lastName);
                    if (entry.countryCode != null) {
                        m.put("countryCode", entry.countryCode);
                    }
                    if (entry.phoneNumber != null) {
                        m.put("phoneNumber", entry.phoneNumber);
                    }
                    if (entry.emailAddress != null) {
                        m.put("emailAddress", entry.emailAddress);
                    }
                    if (entry.customer != null) {
                        m.put("customer", entry.customer);
                    }
                    m.put("isReceiver", entry.isReceiver);
                    m.put("canInitiate", entry.canInitiate);
                    // The field talkerPrioirty is sent under the key talkerPriority.
                    m.put("talkerPriority", entry.talkerPrioirty);
                    m.put("presence", Presence.getName(entry.presence));
                    m.put("listenOnly", entry.listenOnly);
                    entries.add(m);
                }
            }
            // params holds only the list map, so the client reads the data from params.list and
            // the rows from params.list.entries.
            params.put("list", ld);
            JSONRPC2Notification notification = new JSONRPC2Notification(
                    "listData", params);
            settings.send(notification.toString());
        } catch (Exception e) {
        }
    }

    /**
     * Merges the Configuration with the audio configuration, max calls and lifetime read from
     * settings2 through NotificationMapper.configurationToMap, and sends the result as
     * configurationUpdate.
     */
    public final void notifyConfiguration(Configuration c) {
        try {
            Map<String, Object> params = new HashMap<>();
            params.put("configuration", NotificationMapper.configurationToMap(c,
                    settings2.getAudioConfiguration(),
                    settings2.getMaxCalls(),
                    settings2.getLifetime()));
            JSONRPC2Notification notification = new JSONRPC2Notification(
                    "configurationUpdate", params);
            settings.send(notification.toString());
        } catch (Exception e) {
            // The only sender that prints the trace. Whatever failed, nothing is sent.
            e.printStackTrace();
        }
    }

    /**
     * url, method and clientId are all put even when null, so the three keys are always present.
     */
    public final void notifyUserAuthenticationRequired(String url, String method, String clientId) {
        try {
            Map<String, Object> params = new HashMap<>();
            params.put("url", url);
            params.put("method", method);
            params.put("clientId", clientId);
            JSONRPC2Notification notification = new JSONRPC2Notification(
                    "userAuthenticationRequired", params);
            settings.send(notification.toString());
        } catch (Exception e) {
        }
    }

    public final void notifyListManagerAvailable() {
        try {
            JSONRPC2Notification notification = new JSONRPC2Notification(
                    "listManagerAvailable");
            settings.send(notification.toString());
        } catch (Exception e) {
        }
    }

    /**
     * With a key, params carries apiKey. With null, the notification has no params at all instead
     * of an apiKey of null.
     */
    public final void notifyLocationManagerAvailable(String apiKey) {
        try {
            JSONRPC2Notification notification;
            if(apiKey != null) {
                Map<String, Object> params = new HashMap<>();
                params.put("apiKey", apiKey);
                notification = new JSONRPC2Notification(
                        "locationManagerAvailable", params);
            } else {
                notification = new JSONRPC2Notification(
                        "locationManagerAvailable");
            }
            settings.send(notification.toString());
        } catch (Exception e) {
        }
    }

    /**
     * Like the other manager-availability senders without a key, it carries only the method name.
     */
    public final void notifyMessageManagerAvailable() {
        try {
            JSONRPC2Notification notification = new JSONRPC2Notification(
                    "messageManagerAvailable");
            settings.send(notification.toString());
        } catch (Exception e) {
        }
    }

    public final void notifyTransactionProcessorState(int state) {
        try {
            Map<String, Object> params = new HashMap<>();
            // The state goes out as the name from TransactionProcessorState.getName, not as the
            // raw int.
            params.put("state", TransactionProcessorState.getName(state));
            JSONRPC2Notification notification = new JSONRPC2Notification(
                    "transactionProcessorStateChange", params);
            settings.send(notification.toString());
        } catch (Exception e) {}
    }

    /**
     * The group id is sent as a number under "gid", the same key that notifyListFetchLoopFailure
     * uses.
     */
    public final void notifyGroupMemberPresenceFailure(int groupId) {
        try {
            Map<String, Object> params = new HashMap<>();
            params.put("gid", groupId);
            JSONRPC2Notification notification = new JSONRPC2Notification(
                    "groupMemberPresenceFailure", params);
            settings.send(notification.toString());
        } catch (Exception e) {}
    }

    public final void notifyReadyState(boolean state) {
        try {
            Map<String, Object> params = new HashMap<>();
            // The boolean is boxed so it can sit in the params map and is sent as a JSON true or
            // false.
            params.put("state", Boolean.valueOf(state));
            JSONRPC2Notification notification = new JSONRPC2Notification(
                    "readyStateChange", params);
            settings.send(notification.toString());
        } catch (Exception e) {}
    }

    /**
     * listType goes out as a raw int, the same form as the type field in notifyListData, and the
     * group id goes under "gid".
     */
    public final void notifyListFetchLoopFailure(int listType, int groupId) {
        try {
            Map<String, Object> params = new HashMap<>();
            params.put("type", listType);
            params.put("gid", groupId);
            JSONRPC2Notification notification = new JSONRPC2Notification(
                    "listFetchLoopFailure", params);
            settings.send(notification.toString());
        } catch (Exception e) {}
    }

}
