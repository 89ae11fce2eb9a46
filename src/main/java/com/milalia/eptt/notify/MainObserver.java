/*
 * Forwards session-level callbacks to clients as JSON-RPC notifications: session and
 * transaction-processor state names, errors, availability of the list, location and message
 * managers, service-state updates, and full list or presence data. Each sending handler builds its
 * params, wraps them in a JSONRPC2Notification and broadcasts the text with
 * RcsServer.sendToClients, discarding any exception. List data and presence updates share
 * entryListToMap, which picks a conversion by the list's type code and uses two static helpers for
 * department lists and message templates.
 */
package com.milalia.eptt.notify;

import com.milalia.eptt.core.api.Main;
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

public final class MainObserver implements Main.Observer {
    /**
     * Every notification goes through this server; it is set once, in the constructor.
     */
    private RcsServer sink;

    public MainObserver(RcsServer sink) {
        this.sink = sink;
    }

    // mainObs
    public final void sessionStateChange(int state) {
        try {
            HashMap<String, Object> params = new HashMap<String, Object>();
            // The state int is sent as the result of SessionState.getName, so clients receive a
            // name, not the code.
            params.put("state", SessionState.getName(state));
            JSONRPC2Notification n = new JSONRPC2Notification("sessionStateChange", params);
            sink.sendToClients(n.toString());
        } catch (Exception e) {
            // ignore
        }
    }

    public final void error(int errorCode, String extra) {
        try {
            Map<String, Object> params = new HashMap<String, Object>();
            params.put("error", ErrorCode.getName(errorCode));
            params.put("extra", extra);
            // General errors use the plain method name "error", apart from the callError and
            // listManagementError sent by the other observers.
            JSONRPC2Notification n = new JSONRPC2Notification("error", params);
            sink.sendToClients(n.toString());
        } catch (Exception e) {
            // ignore
        }
    }

    public final void serviceStateUpdate() {
        try {
            // Built without params, so the notification carries only its method name; the same
            // holds for the three manager-available notifications below.
            JSONRPC2Notification n = new JSONRPC2Notification("serviceStateUpdate");
            sink.sendToClients(n.toString());
        } catch (Exception e) {
            // ignore
        }
    }

    public final void storeProvisionConfiguration(Configuration.ProvisionInfo info) {
    }

    public final void softwareUpgradeAvailable(int info) {
    }

    public final void featureSupported(int featureID) {
    }

    public final void lowerLayerUp() {
    }

    public final void storeUserConfiguration(Configuration config) {
    }

    public final String getPassword() {
        return null;
    }

    public final byte[] getChallengeResponse(int ha1, int ha2, byte[] realm) {
        return null;
    }

    public final void userAuthenticationRequired(String domain, String realm) {
    }

    public final void setThreadPriority() {
    }

    /**
     * Converts templates into maps of id, name and template in array order; the list is presized
     * to the array length, and a null array would throw NullPointerException, though the only
     * caller checks for null first.
     */
    private static List messageTemplatesToList(MessageTemplate[] mt) {
        List<Map<String, Object>> l = new ArrayList<Map<String, Object>>(mt.length);

        for (int i = 0; i < mt.length; i++) {
            Map<String, Object> m = new HashMap<String, Object>();
            m.put("id", mt[i].id);
            m.put("name", mt[i].name);
            m.put("template", mt[i].template);
            l.add(m);
        }

        return l;
    }

    /**
     * Flattens each department into dId, name and parentId in array order; parent links stay as
     * parentId values rather than nested maps.
     */
    private static List departmentListToList(DepartmentList dl) {
        List<Map<String, Object>> l = new ArrayList<Map<String, Object>>(dl.departments.length);

        for (int i = 0; i < dl.departments.length; i++) {
            Map<String, Object> m = new HashMap<String, Object>();
            m.put("dId", dl.departments[i].dId);
            m.put("name", dl.departments[i].name);
            m.put("parentId", dl.departments[i].parentId);
            l.add(m);
        }

        return l;
    }

    // list types: 0 contacts, 1 groups, 3 group members
    private Map entryListToMap(com.milalia.eptt.core.common.List l) {
        // The header keys type, version and name are always present; types 0 and 1 add
        // departmentList when one exists, and type 3 adds the list's id.
        Map<String, Object> m = new HashMap<String, Object>();
        List<Map<String, Object>> entries = null;

        m.put("type", l.type);
        m.put("version", l.version);
        m.put("name", l.name);

        if (l.type == 0) {
            // The cast relies on the type code matching the runtime class; a mismatch throws
            // ClassCastException, which listData or presenceUpdate catch, so nothing is sent.
            ContactList cl = (ContactList) l;
            if (cl.departmentList != null) {
                m.put("departmentList", departmentListToList(cl.departmentList));
            }
        } else if (l.type == 1) {
            GroupList gl = (GroupList) l;
            if (gl.departmentList != null) {
                m.put("departmentList", departmentListToList(gl.departmentList));
            }
        } else if (l.type == 3) {
            // A type-3 list adds only its own id to the header; its member entries are converted
            // below.
            GroupMemberList gml = (GroupMemberList) l;
            m.put("id", gml.id);
        }

        // entries is always set, even when empty, so every list map has an "entries" key.
        entries = new ArrayList<Map<String, Object>>();

        // The same type test is repeated for each entry, and any type other than 0 or 1 takes the
        // group-member branch; an empty list yields an empty "entries" array.
        for (com.milalia.eptt.core.common.List.ListIterator li = l.iterator(); li.hasNext();) {
            com.milalia.eptt.core.common.List.Entry e = li.next();

            if (l.type == 0) {
                // Contact entries always include id, dId, username, first and last names and the
                // receive flags; capability booleans such as hasLocation and hasPresence are
                // copied directly.
                ContactList.Entry ce = (ContactList.Entry) e;
                Map<String, Object> ent = new HashMap<String, Object>();
                ent.put("id", ce.id);
                ent.put("dId", ce.dId);
                ent.put("username", ce.username);
                ent.put("firstName", ce.firstName);
                ent.put("lastName", ce.lastName);
                // The optional contact fields phoneNumber, emailAddress, customer,
                // networkDisplayName and externalAlias are left out when null rather than sent as
                // null.
                if (ce.phoneNumber != null) {
                    ent.put("phoneNumber", ce.phoneNumber);
                }
                if (ce.emailAddress != null) {
                    ent.put("emailAddress", ce.emailAddress);
                }
                if (ce.customer != null) {
                    ent.put("customer", ce.customer);
                }
                // Enumerated codes such as networkType and presence are sent as names from their
                // getName helpers.
                ent.put("networkType", com.milalia.eptt.core.common.List.NetworkType.getName(ce.networkType));
                if (ce.networkDisplayName != null) {
                    ent.put("networkDisplayName", ce.networkDisplayName);
                }
                if (ce.externalAlias != null) {
                    ent.put("externalAlias", ce.externalAlias);
                }
                ent.put("rxMessages", ce.rxMessages);
                ent.put("hasLocation", ce.hasLocation);
                ent.put("hasPresence", ce.hasPresence);
                ent.put("rxAlertCalls", ce.rxAlertCalls);
                ent.put("rxBargeCalls", ce.rxBargeCalls);
                ent.put("rxMultiAdhocCalls", ce.rxMultiAdhocCalls);
                ent.put("dndOn", ce.isBlocked());
                ent.put("blocked", ce.isBlocked());
                ent.put("presence", Presence.getName(ce.presence));
                entries.add(ent);
            } else if (l.type == 1) {
                // Group entries combine identity fields (id, dId, version, name, description) with
                // call-behaviour settings and optional network and template data.
                GroupList.Entry ge = (GroupList.Entry) e;
                Map<String, Object> ent = new HashMap<String, Object>();
                ent.put("id", ge.id);
                ent.put("dId", ge.dId);
                ent.put("version", ge.version);
                ent.put("name", ge.name);
                // The group type, initiate type and cleanup condition codes are each converted to
                // names; the other group flags and timeouts are sent as stored.
                ent.put("groupType", GroupList.GroupType.getName(ge.groupType));
                ent.put("description", ge.description);
                if (ge.customer != null) {
                    ent.put("customer", ge.customer);
                }
                ent.put("initiateType", GroupList.InitiateType.getName(ge.initiateType));
                ent.put("canInitiate", ge.canInitiate);
                ent.put("joinCallInProgress", ge.joinCallInProgress);
                ent.put("editorOption", ge.editorOption);
                ent.put("visibilityOption", ge.visibilityOption);
                ent.put("alertGroupMembers", ge.alertGroupMembers);
                ent.put("cleanupCallCondition", GroupList.CleanupCallCondition.getName(ge.cleanupCallCondition));
                ent.put("floorTakenDuration", ge.floorTakenDuration);
                ent.put("callIdleTimeout", ge.callIdleTimeout);
                ent.put("networkType", com.milalia.eptt.core.common.List.NetworkType.getName(ge.networkType));
                if (ge.networkDisplayName != null) {
                    ent.put("networkDisplayName", ge.networkDisplayName);
                }
                if (ge.externalAlias != null) {
                    ent.put("externalAlias", ge.externalAlias);
                }
                ent.put("rxMessages", ge.rxMessages);
                ent.put("hasLocation", ge.hasLocation);
                ent.put("viewGroupAllowed", ge.viewGroupAllowed);
                ent.put("listenOnly", ge.listenOnly);
                ent.put("dndOn", ge.isBlocked());
                ent.put("blocked", ge.isBlocked());
                ent.put("presence", Presence.getName(ge.presence));
                // messageTemplates is present only when the group has a non-null template array.
                if (ge.messageTemplates != null) {
                    ent.put("messageTemplates", messageTemplatesToList(ge.messageTemplates));
                }
                entries.add(ent);
            } else {
                // Group-member entries carry receiver, initiate and talker-priority fields; the
                // JSON key for the last one is copied from the field name talkerPrioirty.
                GroupMemberList.Entry gme = (GroupMemberList.Entry) e;
                Map<String, Object> ent = new HashMap<String, Object>();
                ent.put("id", gme.id);
                ent.put("dId", gme.dId);
                ent.put("username", gme.username);
                ent.put("firstName", gme.firstName);
                ent.put("lastName", gme.lastName);
                if (gme.phoneNumber != null) {
                    ent.put("phoneNumber", gme.phoneNumber);
                }
                if (gme.emailAddress != null) {
                    ent.put("emailAddress", gme.emailAddress);
                }
                if (gme.customer != null) {
                    ent.put("customer", gme.customer);
                }
                ent.put("isReceiver", gme.isReceiver);
                ent.put("canInitiate", gme.canInitiate);
                ent.put("talkerPrioirty", gme.talkerPrioirty);
                ent.put("presence", Presence.getName(gme.presence));
                ent.put("listenOnly", gme.listenOnly);
                entries.add(ent);
            }
        }

        m.put("entries", entries);

        return m;
    }

    /**
     * Whole lists go out under "list"; a failure anywhere in the conversion drops the
     * notification, so clients get either the complete list or nothing.
     */
    public final void listData(com.milalia.eptt.core.common.List listData) {
        try {
            HashMap<String, Object> params = new HashMap<String, Object>();
            params.put("list", entryListToMap(listData));
            JSONRPC2Notification n = new JSONRPC2Notification("listData", params);
            sink.sendToClients(n.toString());
        } catch (Exception e) {
            // ignore
        }
    }

    public final void listManagerAvailable() {
        try {
            JSONRPC2Notification n = new JSONRPC2Notification("listManagerAvailable");
            sink.sendToClients(n.toString());
        } catch (Exception e) {
            // ignore
        }
    }

    /**
     * Each manager-available handler sends a distinct method name, so clients can tell which
     * manager has come up.
     */
    public final void locationManagerAvailable() {
        try {
            JSONRPC2Notification n = new JSONRPC2Notification("locationManagerAvailable");
            sink.sendToClients(n.toString());
        } catch (Exception e) {
            // ignore
        }
    }

    public final void messageManagerAvailable() {
        try {
            JSONRPC2Notification n = new JSONRPC2Notification("messageManagerAvailable");
            sink.sendToClients(n.toString());
        } catch (Exception e) {
            // ignore
        }
    }

    /**
     * As in sessionStateChange, only the state name is sent, with no numeric code.
     */
    public final void transactionProcessorStateChange(int state) {
        try {
            HashMap<String, Object> params = new HashMap<String, Object>();
            params.put("state", TransactionProcessorState.getName(state));
            JSONRPC2Notification n = new JSONRPC2Notification("transactionProcessorStateChange", params);
            sink.sendToClients(n.toString());
        } catch (Exception e) {
            // ignore
        }
    }

    /**
     * Presence updates use the same converter as listData, so clients parse both with one list
     * format under "list".
     */
    public final void presenceUpdate(com.milalia.eptt.core.common.List presenceInfo) {
        try {
            HashMap<String, Object> params = new HashMap<String, Object>();
            params.put("list", entryListToMap(presenceInfo));
            JSONRPC2Notification n = new JSONRPC2Notification("presenceUpdate", params);
            sink.sendToClients(n.toString());
        } catch (Exception e) {
            // ignore
        }
    }
}
