/*
 * Receives JSON-RPC 2.0 request strings, parses each one and routes it by method name through a
 * Dispatcher to one of seven inner handlers. Each handler reads the named parameters, calls the
 * matching controller and builds the response. The controllers and the RciServer link are fields
 * of the outer object and are injected through setters after construction. Handlers read them
 * through their owner reference only when a request arrives, so a setter must run before any
 * request that needs its controller. Every handler turns a thrown JSONRPC2Error into an error
 * response carrying the request id. Any other exception, or a case that built no response, ends as
 * INVALID_PARAMS, while processRequest itself returns the serialized reply or null.
 */
package com.milalia.eptt.rci;

import com.milalia.eptt.core.common.CallEndReason;
import com.milalia.eptt.core.common.CallHistEntry;
import com.milalia.eptt.core.common.Configuration;
import com.milalia.eptt.core.common.ContactList;
import com.milalia.eptt.core.common.DndState;
import com.milalia.eptt.core.common.GroupList;
import com.milalia.eptt.core.common.GroupMemberList;
import com.milalia.eptt.core.common.ListManagementResponse;
import com.milalia.eptt.core.common.LocationInfo;
import com.milalia.eptt.core.common.MessageStatus;
import com.milalia.eptt.core.common.SessionState;
import com.milalia.eptt.core.platform.Debug;
import com.milalia.eptt.jcommon.messaging.LastSeenMessage;
import com.milalia.eptt.jcommon.messaging.ThreadedMessage;
import com.milalia.eptt.jcommon.messaging.ThreadedOutgoingMessage;
import com.milalia.eptt.jcommon.recording.RecordedTalkBurst;
import com.thetransactioncompany.jsonrpc2.JSONRPC2Error;
import com.thetransactioncompany.jsonrpc2.JSONRPC2Request;
import com.thetransactioncompany.jsonrpc2.JSONRPC2Response;
import com.thetransactioncompany.jsonrpc2.server.Dispatcher;
import com.thetransactioncompany.jsonrpc2.server.MessageContext;
import com.thetransactioncompany.jsonrpc2.server.RequestHandler;
import com.thetransactioncompany.jsonrpc2.util.NamedParamsRetriever;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Date;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Holds the controllers that requests act on and the one Dispatcher that owns the handler
 * instances. All state shared between handlers lives in these fields, and the handlers read them
 * at request time rather than keeping their own references.
 */
public class RpcServer {
	/**
	 * Used by ping and by originateGroupCall to re-announce an existing call. originateGroupCall
	 * checks it for null and then falls back to starting a new call; ping calls it directly, so a
	 * ping before setLink throws, reaches the generic catch and answers INVALID_PARAMS.
	 */
	private RciServer link = null;
    /**
     * Built once in the constructor and the only route from processRequest to the handlers. The
     * names each handler returns from handledRequests decide which handler receives a given
     * method.
     */
    private Dispatcher dispatcher;
    /**
     * Target of lifecycle requests (start, stop, quit, configReset, personalities, versions, crash
     * clearing), of the global emergency start and cancel, and of the multiselect index update
     * that follows a multi-call floorRequest.
     */
    private ClientControl appController = null;
    /**
     * Serves every AudioHandler request plus the per-call volume and pan used by configureCall; no
     * audio case checks it for null.
     */
    private AudioController audioController = null;
    /**
     * getSessionState is the only request that tests this for null, answering NEVER_STARTED. The
     * other session requests call it directly, so before setSessionController runs they throw,
     * fall into the generic catch and return INVALID_PARAMS.
     */
    private CoreService sessionController = null;
    /**
     * Resolves calls by call id, by slot index or by group id, and starts new adhoc, alert and
     * group calls. It also holds the selected transmit target and the recorder-busy flag checked
     * by floorRequest.
     */
    private CallManager2 callController = null;
    /**
     * Receives every ContactHandler request; entries passed to it are built here with only the
     * identifier fields filled from the request.
     */
    private ListManager2 contactController = null;
    /**
     * May be null. Both location requests test it and answer INVALID_REQUEST when it is unset,
     * instead of throwing.
     */
    private LocationManager2 locationController = null;
    /**
     * Every message request tests this for null and answers INVALID_REQUEST when it is unset. This
     * differs from the session and call controllers, which are used unchecked.
     */
    protected ThreadedMessageManager messageController = null;
    /**
     * Serves all CallHistoryHandler requests, both the history list and recorded-call playback; it
     * is used without a null check.
     */
    private CallHistory callHistoryController = null;

    /**
     * Creates the dispatcher and registers one instance of each handler. The handlers capture this
     * object as owner, so controllers injected later through the setters are still visible to
     * them.
     */
    public RpcServer() {
        this.dispatcher = new Dispatcher();
        this.dispatcher.register(new GeneralHandler());
        this.dispatcher.register(new AudioHandler());
        this.dispatcher.register(new CallHandler());
        this.dispatcher.register(new ContactHandler());
        this.dispatcher.register(new LocationHandler());
        this.dispatcher.register(new MessageHandler());
        this.dispatcher.register(new CallHistoryHandler());
    }

    /**
     * The only public setter; the controller setters are package-private, so only code in this
     * package can inject controllers.
     */
    public final void setLink(RciServer link) {
        this.link = link;
    }

    /**
     * Each of these setters only stores the reference. None validates the argument, and passing
     * null makes later requests to that controller take the null paths described in the handlers.
     */
    final void setAppController(ClientControl appController) {
        this.appController = appController;
    }

    final void setAudioController(AudioController audioController) {
        this.audioController = audioController;
    }

    final void setSessionController(CoreService sessionController) {
        this.sessionController = sessionController;
    }

    final void setCallController(CallManager2 callController) {
        this.callController = callController;
    }

    final void setContactController(ListManager2 contactController) {
        this.contactController = contactController;
    }

    final void setLocationController(LocationManager2 locationController) {
        this.locationController = locationController;
    }

    final void setMessageController(ThreadedMessageManager messageController) {
        this.messageController = messageController;
    }
    final void setCallHistoryController(CallHistory callHistoryController) {
        this.callHistoryController = callHistoryController;
    }

    /**
     * Parses one JSON-RPC request string, dispatches it and returns the response as JSON text. A
     * null string logs length 0, then parse throws and the method returns null. Any exception from
     * parsing or dispatch is logged and also yields null rather than an error response, so callers
     * must read null as "no reply".
     */
    public final String processRequest(String request) {
        try {
            // The length alone goes out at level 8, and the full request text only at level 32.
            // This keeps large payloads, such as base64 zip files for emailSupport, out of the
            // lower-level trace.
            Debug.debug1(8, "RCP: processRequest: Len: ", request != null ? request.length() : 0);
            JSONRPC2Request req = JSONRPC2Request.parse(request);
            boolean isLog;
            // isLog is assigned inside the condition. For "log" requests the level-32 echo of both
            // request and response is skipped, so each client log line is written once, by the log
            // case, and not again inside the request trace.
            if (!(isLog = req.getMethod().equals("log"))) {
                Debug.debug1(32, "RCP: processRequest: ", request);
            }
            // The MessageContext is null; none of the handlers here reads ctx, so nothing depends
            // on it.
            JSONRPC2Response resp = this.dispatcher.process(req, (MessageContext)null);
            // A null response from the dispatcher is passed on as null, the same signal used for
            // parse failures.
            if (resp == null) {
                return null;
            } else {
                if (!isLog) {
                    Debug.debug1(32, "RCP: sending response: ", resp);
                }
                return resp.toString();
            }
        } catch (Exception e) {
            Debug.exception(e);
            return null;
        }
    }

    /**
     * Reads an optional JSON object parameter as a String-to-String table. An absent parameter
     * returns null, not an empty table. Entries whose value is not a String are dropped:
     * {"a":"x","b":5} yields {a=x}. The caller passes the result straight to the session
     * controller, which must accept null.
     */
    private static Hashtable readStringMap(String name, NamedParamsRetriever p) throws JSONRPC2Error {
        Map tempMap = p.getOptMap(name, null);
        Hashtable<String, String> retM = null;
        // When the map is absent retM stays null, so callers cannot tell an absent parameter from
        // one that was never set.
        if(tempMap != null)
        {
            Set keys = tempMap.keySet();
            // The table is sized to the key count up front, since at most that many entries can be
            // copied.
            retM = new Hashtable<String, String>(keys.size());
            
            for(Object key : keys) {
                String sKey = (String)key;
                Object val = tempMap.get(sKey);
                // The instanceof test drops numbers, booleans, nested objects and JSON null.
                // Dropping null also matters because Hashtable.put throws on a null value.
                if(val instanceof String) {
                    retM.put(sKey, (String)val);
                }
            }
        }
        return retM;
    }

    /**
     * Serves session lifecycle, service-state, DND, presence, logging, token and housekeeping
     * requests against appController, sessionController and link.
     */
    private final class GeneralHandler implements RequestHandler {
        /**
         * Always the enclosing RpcServer. Controllers are read through it at call time, so setter
         * changes made after registration are picked up.
         */
        private RpcServer owner;

        private GeneralHandler() {
            this.owner = RpcServer.this;
        }

        /**
         * The dispatcher routes only the names listed here. A new case added to the switch below
         * is never reached unless its name is added to this array as well.
         */
        public final String[] handledRequests() {
            return new String[]{"start", "stop", "getSessionState", "forceRegister", "updateServiceStates", "setContactDnd", "setGroupDnd", "updatePresence", "getGroupMemberPresence", "quit", "configReset", "getPersonalities", "emailSupport", "getReadyState", "clearListFetchFailures", "getDebugFilter", "log", "eventLog", "setGrantCode", "setAccessToken", "ping", "getVersion", "clearCrash"};
        }

        /**
         * Returns "OK" for most requests, or a result value for the getters. A missing or mistyped
         * required parameter makes the retriever throw JSONRPC2Error, which becomes an error
         * response. Anything else that throws, or leaves resp null, ends as INVALID_PARAMS.
         */
        public final JSONRPC2Response process(JSONRPC2Request request, MessageContext ctx) {
            JSONRPC2Response resp = null;

            try {
                String status;
                NamedParamsRetriever p;
                Map params;
                switch(request.getMethod()) {
                    // start applies storage path, service states and app info first, and only then
                    // reads the required activationCode. If that code is missing, the earlier
                    // settings stay applied even though the request fails with an error.
                    case "start": {
                        params = request.getNamedParams();
                        p = new NamedParamsRetriever(params);
                        // status is reused here to hold the storage path; it is set only when
                        // "path" is supplied.
                        status = p.getOptString("path", null);
                        if (status != null) {
                            this.owner.appController.setStorageArea(status);
                        }

                        Map temp;
                        // serviceStates is optional, but when present all four keys dnd, silent,
                        // dutyMode and location are required. A missing key throws JSONRPC2Error
                        // after the storage area has already been set.
                        if ((temp = p.getOptMap("serviceStates", null)) != null) {
                            NamedParamsRetriever states = new NamedParamsRetriever(temp);
                            this.owner.appController.setServiceStates(states.getString("dnd"), states.getString("silent"), states.getString("dutyMode"), states.getString("location"));
                        }

                        String brand = p.getOptString("brand", null);
                        int buildNumber = p.getOptInt("buildNumber", -1);
                        String os = p.getOptString("os", null);
                        String osVer = p.getOptString("osVer", null);
                        // setAppInfo runs when any one field is given. buildNumber counts as given
                        // only above zero, so a request with only buildNumber 0 skips the call. A
                        // request with only os "x" calls setAppInfo(null, -1, "x", null).
                        if (brand != null || buildNumber > 0 || os != null || osVer != null) {
                            this.owner.appController.setAppInfo(brand, buildNumber, os, osVer);
                        }

                        boolean unlock = p.getOptBoolean("unlock", false);
                        String code = p.getString("activationCode");
                        boolean useAltSocketProvider;
                        // The flag is forwarded only when true. Sending false never turns off a
                        // provider that an earlier start enabled.
                        if (useAltSocketProvider = p.getOptBoolean("useAltSocketProvider", false)) {
                            this.owner.appController.setUseAltSocketProvider(true);
                        }

                        int result;
                        // A non-negative result answers "OK". Negative results are compared
                        // against the codes listed below, and each match becomes an error with
                        // that code and its name.
                        if ((result = this.owner.appController.startPersonality(code, unlock)) < 0) {
                            if (result == -32000) {
                                resp = new JSONRPC2Response(new JSONRPC2Error(-32000, "LOCKED"), request.getID());
                            } else if (result == -32004) {
                                resp = new JSONRPC2Response(new JSONRPC2Error(-32004, "RUNNING_WITH_SAME_ACTIVATION_CODE"), request.getID());
                            } else if (result == -32003) {
                                resp = new JSONRPC2Response(new JSONRPC2Error(-32003, "RUNNING_WITH_DIFFERENT_ACTIVATION_CODE"), request.getID());
                            } else if (result == -32005) {
                                resp = new JSONRPC2Response(new JSONRPC2Error(-32005, "DLL_LOAD_FAILURE"), request.getID());
                            } else {
                                resp = new JSONRPC2Response(JSONRPC2Error.INTERNAL_ERROR, request.getID());
                            }
                        } else {
                            resp = new JSONRPC2Response("OK", request.getID());
                        }
                        break;
                    }
                    // deregister defaults to false, so a bare stop calls stop(false).
                    case "stop": {
                        params = request.getNamedParams();
                        p = new NamedParamsRetriever(params);
                        boolean deregister = p.getOptBoolean("deregister", false);
                        this.owner.appController.stop(deregister);
                        resp = new JSONRPC2Response("OK", request.getID());
                        break;
                    }
                    case "getSessionState":
                        // When no session controller has been injected, the literal name
                        // NEVER_STARTED is returned instead of a mapped state.
                        status = this.owner.sessionController != null ? SessionState.getName(this.owner.sessionController.getSessionState()) : "NEVER_STARTED";
                        resp = new JSONRPC2Response(status, request.getID());
                        break;
                    case "forceRegister":
                        this.owner.sessionController.forceRegister();
                        resp = new JSONRPC2Response("OK", request.getID());
                        break;
                    // The four states are stored on the app controller first, and only then does
                    // the session controller push them. Swapping the two calls would push the
                    // previous values.
                    case "updateServiceStates":
                        params = request.getNamedParams();
                        p = new NamedParamsRetriever(params);
                        this.owner.appController.setServiceStates(p.getString("dnd"), p.getString("silent"), p.getString("dutyMode"), p.getString("location"));
                        this.owner.sessionController.updateServiceStates();
                        resp = new JSONRPC2Response("OK", request.getID());
                        break;
                    case "setContactDnd": {
                        params = request.getNamedParams();
                        p = new NamedParamsRetriever(params);
                        // A one-element DndState array is built with only the entry id set, so the
                        // session controller receives no name or other fields. The contact and
                        // group cases share setEntryDnd and differ only in the entry type.
                        DndState[] list = new DndState[1];
                        list[0] = new DndState();
                        ContactList.Entry entry = new ContactList.Entry();
                        entry.id = p.getInt("uid");
                        list[0].entry = entry;
                        list[0].state = p.getBoolean("state");
                        this.owner.sessionController.setEntryDnd(list);
                        resp = new JSONRPC2Response("OK", request.getID());
                        break;
                    }
                    case "setGroupDnd": {
                        params = request.getNamedParams();
                        p = new NamedParamsRetriever(params);
                        DndState[] list = new DndState[1];
                        list[0] = new DndState();
                        // Same as the contact case, but with a GroupList entry keyed by "gid".
                        GroupList.Entry entry = new GroupList.Entry();
                        entry.id = p.getInt("gid");
                        list[0].entry = entry;
                        list[0].state = p.getBoolean("state");
                        this.owner.sessionController.setEntryDnd(list);	
                        resp = new JSONRPC2Response("OK", request.getID());
                        break;
                    }
                    case "updatePresence":
                        // Only triggers the update; the response carries no presence data.
                        this.owner.sessionController.updatePresence();
                        resp = new JSONRPC2Response("OK", request.getID());
                        break;
                    case "getGroupMemberPresence": {
                        params = request.getNamedParams();
                        p = new NamedParamsRetriever(params);
                        // "OK" only acknowledges the request, because getGroupMemberPresence's
                        // outcome is not placed in the response.
                        GroupList.Entry entry = new GroupList.Entry();
                        entry.id = p.getInt("gid");
                        this.owner.sessionController.getGroupMemberPresence(entry);
                        resp = new JSONRPC2Response("OK", request.getID());
                        break;
                    }
                    case "quit":
                        this.owner.appController.quit();
                        resp = new JSONRPC2Response("OK", request.getID());
                        break;
                    case "configReset": {
                        params = request.getNamedParams();
                        p = new NamedParamsRetriever(params);
                        // personality is required; a missing value throws before configReset runs.
                        String personality = p.getString("personality");
                        this.owner.appController.configReset(personality);
                        resp = new JSONRPC2Response("OK", request.getID());
                        break;
                    }
                    case "getPersonalities": {
                        // The list is wrapped in a one-entry map under "personalities", so the
                        // client receives an object rather than a bare array.
                        ArrayList personalities = this.owner.appController.getPersonalities();
                        Map map = new HashMap(1);
                        map.put("personalities", personalities);
                        resp = new JSONRPC2Response(map, request.getID());
                        break;
                    }
                    case "emailSupport": {
                        params = request.getNamedParams();
                        p = new NamedParamsRetriever(params);
                        // All four fields are optional and arrive at emailSupport as null when
                        // absent.
                        String zipFile = p.getOptString("zip", null);
                        String phone = p.getOptString("phoneNumber", null);
                        String email = p.getOptString("emailAddress", null);
                        String notes = p.getOptString("message", null);
                        byte[] content = null;
                        if (zipFile != null) {
                            Debug.debug0(8, "Decode zip");
                            // Base64 text that does not decode makes the decoder throw
                            // IllegalArgumentException. That reaches the generic catch, so
                            // emailSupport is not called and the reply is INVALID_PARAMS.
                            content = Base64.getDecoder().decode(zipFile);
                            // An empty decoded array becomes null, so the controller sees the same
                            // null for a missing zip and for an empty one.
                            if (content != null && content.length == 0) {
                                content = null;
                            }
                        }

                        this.owner.appController.emailSupport(content, phone, email, notes);
                        resp = new JSONRPC2Response("OK", request.getID());
                        break;
                    }
                    case "getReadyState":
                        resp = new JSONRPC2Response(this.owner.sessionController.isReady(), request.getID());
                        break;
                    case "clearListFetchFailures":
                        this.owner.sessionController.clearListFetchFailures();
                        resp = new JSONRPC2Response("OK", request.getID());
                        break;
                    case "getDebugFilter": {
                        // Each bit of the filter adds that level's name to the reply list. For
                        // filter 41 (32+8+1) the list holds the names of levels 1, 8 and 32, in
                        // the order 1, 8, 32, because 16 is tested first and 1 second.
                        int filter = Debug.getFilter();
                        ArrayList list = new ArrayList();
                        if ((filter & 16) == 16) {
                            list.add(Debug.getLevelName(16));
                        }
                        if ((filter & 1) == 1) {
                            list.add(Debug.getLevelName(1));
                        }
                        if ((filter & 2) == 2) {
                            // Names from level 2 upward are trimmed, while those for 16 and 1 are
                            // added as returned.
                            list.add(Debug.getLevelName(2).trim());
                        }
                        if ((filter & 4) == 4) {
                            list.add(Debug.getLevelName(4).trim());
                        }
                        if ((filter & 8) == 8) {
                            list.add(Debug.getLevelName(8).trim());
                        }
                        if ((filter & 32) == 32) {
                            list.add(Debug.getLevelName(32).trim());
                        }
                        if ((filter & 64) == 64) {
                            list.add(Debug.getLevelName(64).trim());
                        }
                        // The 96 test needs both bits 32 and 64 set. With filter 96 the list ends
                        // with the names for 32, 64 and then 96.
                        if ((filter & 96) == 96) {
                            list.add(Debug.getLevelName(96).trim());
                        }
                        resp = new JSONRPC2Response(list, request.getID());
                        break;
                    }
                    case "log": {
                        params = request.getNamedParams();
                        p = new NamedParamsRetriever(params);
                        // Both level and msg are required. The level name is mapped back to a
                        // number by Debug.getLevel, and msg is written at that level.
                        status = p.getString("level");
                        String msg = p.getString("msg");
                        Debug.debug0(Debug.getLevel(status), msg);
                        resp = new JSONRPC2Response("OK", request.getID());
                        break;
                    }
                    case "eventLog":
                        params = request.getNamedParams();
                        p = new NamedParamsRetriever(params);
                        // status is reused here for the message text, which goes to the event log
                        // rather than the debug trace.
                        status = p.getString("msg");
                        Debug.event(status);
                        resp = new JSONRPC2Response("OK", request.getID());
                        break;
                    case "setGrantCode":
                        params = request.getNamedParams();
                        p = new NamedParamsRetriever(params);
                        status = p.getString("code");
                        // The code is required. The two extra maps are optional and reach
                        // setGrantCode as null when absent, or as string-only tables built by
                        // readStringMap.
                        this.owner.sessionController.setGrantCode(status, RpcServer.readStringMap("extraPostParams", p), RpcServer.readStringMap("extraSocketProperties", p));
                        resp = new JSONRPC2Response("OK", request.getID());
                        break;
                    case "setAccessToken":
                        params = request.getNamedParams();
                        p = new NamedParamsRetriever(params);
                        status = p.getString("token");
                        // Same parameter handling as setGrantCode, with "token" as the required
                        // value.
                        this.owner.sessionController.setAccessToken(status, RpcServer.readStringMap("extraPostParams", p), RpcServer.readStringMap("extraSocketProperties", p));
                        resp = new JSONRPC2Response("OK", request.getID());
                        break;
                    case "ping":
                        // The link is told about the ping before the "pong" reply is built. If
                        // link is unset this throws, and the request ends as INVALID_PARAMS.
                        this.owner.link.ping();
                        resp = new JSONRPC2Response("pong", request.getID());
                        break;
                    case "getVersion": {
                        // The version map from the app controller is returned as is, as the result
                        // object.
                        Map vmap = this.owner.appController.getVersions();
                        resp = new JSONRPC2Response(vmap, request.getID());
                        break;
                    }
                    case "clearCrash":
                        this.owner.appController.clearCrash();
                        resp = new JSONRPC2Response("OK", request.getID());
                }
            } catch (JSONRPC2Error error) {
                return new JSONRPC2Response(error, request.getID());
            } catch (Exception ex) {
                Debug.exception(ex);
            } finally {
                if (resp == null) {
                    new JSONRPC2Response(JSONRPC2Error.INVALID_PARAMS, request.getID());
                }

            }

            // Reached with null resp after a generic exception, or when a case built no response.
            // The client then receives INVALID_PARAMS regardless of the actual cause.
            if (resp == null) {
                resp = new JSONRPC2Response(JSONRPC2Error.INVALID_PARAMS, request.getID());
            }

            return resp;
        }
    }

    /**
     * Serves audio device selection, per-call volume and pan, tone options, stored configuration
     * and PTT input mode requests against audioController and callController.
     */
    private final class AudioHandler implements RequestHandler {
        private RpcServer owner;

        private AudioHandler() {
            this.owner = RpcServer.this;
        }

        public final String[] handledRequests() {
            return new String[]{"configure", "configureCall", "setVolume", "setPan", "getAvailableAudioDevices", "getAppConfiguration", "storeAppConfiguration", "getConfiguration", "setExternalInputMode", "getAvailableExternalInputDevices", "setExternalInput", "setKeyboardInput"};
        }

        /**
         * Unlike the other handlers, many audio cases leave resp null when the controller returns
         * false. Those failures reach the client as INVALID_PARAMS, not INVALID_REQUEST.
         */
        public final JSONRPC2Response process(JSONRPC2Request request, MessageContext ctx) {
            JSONRPC2Response resp = null;

            try {
                NamedParamsRetriever p;
                int index;
                Map temp;
                Map params;
                switch(request.getMethod()) {
                    // Both sub-objects are optional. success first reflects the audio
                    // configuration, or true if none was sent, and then is overwritten by
                    // setCallOptions when callOptions is present. A failed audio configuration
                    // followed by accepted call options therefore answers "OK".
                    case "configure": {
                        boolean success;
                        params = request.getNamedParams();
                        p = new NamedParamsRetriever(params);
                        if ((temp = p.getOptMap("audioConfiguration", null)) != null) {
                            NamedParamsRetriever p2 = new NamedParamsRetriever(temp);
                            String inputSelect = p2.getString("inputSelect");
                            String outputSelect = p2.getString("outputSelect");
                            float levelVolume = p2.getFloat("volume");
                            // Within audioConfiguration, volume, inputSelect and outputSelect are
                            // required. Pan defaults to 0.0 and both gains to 1.0.
                            float levelPan = p2.getOptFloat("pan", 0.0F);
                            float ringGain = p2.getOptFloat("ringGain", 1.0F);
                            float toneGain = p2.getOptFloat("toneGain", 1.0F);
                            success = this.owner.audioController.setDefaultAudioConfiguration(new AudioController.AudioConfiguration(inputSelect, outputSelect, levelVolume, levelPan, ringGain, toneGain));
                        } else {
                            success = true;
                        }

                        if ((temp = p.getOptMap("callOptions", null)) != null) {
                            NamedParamsRetriever p2 = new NamedParamsRetriever(temp);
                            // Defaults when omitted: ring, taken tone and idle tone off; grant,
                            // deny, revoke and lost tones and the busy bonk on.
                            boolean ringOnIncomingCall = p2.getOptBoolean("ringOnIncomingCall", false);
                            boolean playGrantTone = p2.getOptBoolean("playGrantTone", true);
                            boolean playTakenTone = p2.getOptBoolean("playTakenTone", false);
                            boolean playIdleTone = p2.getOptBoolean("playIdleTone", false);
                            boolean playDenyTone = p2.getOptBoolean("playDenyTone", true);
                            boolean playRevokeTone = p2.getOptBoolean("playRevokeTone", true);
                            boolean playLostTone = p2.getOptBoolean("playLostTone", true);
                            boolean playBusyBonk = p2.getOptBoolean("playBusyBonk", true);
                            success = this.owner.audioController.setCallOptions(new AudioController.CallOptions(ringOnIncomingCall, playGrantTone, playTakenTone, playIdleTone, playDenyTone, playRevokeTone, playLostTone, playBusyBonk));
                        }

                        if (success) {
                            resp = new JSONRPC2Response("OK", request.getID());
                        }
                        break;
                    }
                    // Unlike configure, audioConfiguration is required here and pan is required
                    // inside it. The call is chosen by callId or index.
                    case "configureCall": {
                        params = request.getNamedParams();
                        p = new NamedParamsRetriever(params);
                        index = p.getOptInt("index", -1);
                        int callId = p.getOptInt("callId", -1);
                        temp = p.getMap("audioConfiguration");
                        NamedParamsRetriever p2 = new NamedParamsRetriever(temp);
                        String inputSelect = p2.getString("inputSelect");
                        String outputSelect = p2.getString("outputSelect");
                        float levelVolume = p2.getFloat("volume");
                        float levelPan = p2.getFloat("pan");
                        float ringGain = p2.getOptFloat("ringGain", 1.0F);
                        float toneGain = p2.getOptFloat("toneGain", 1.0F);
                        ActiveCall call = null;
                        // A callId above 0 takes precedence, and index is used only otherwise.
                        // With callId 7 and index 2, only call 7 is looked up, and if it is
                        // missing there is no fallback to index 2.
                        if (callId > 0) {
                            call = this.owner.callController.getCallByCallid(callId);
                        } else if (index >= 0) {
                            call = this.owner.callController.getCall(index);
                        }

                        boolean success;
                        // The steps run in order and stop at the first failure: device and gain
                        // configuration, then volume, then pan. Earlier steps stay applied when a
                        // later one fails, and the reply is then INVALID_PARAMS.
                        if ((success = call != null && this.owner.audioController.setCallAudioConfiguration(call, inputSelect, outputSelect, ringGain, toneGain))) {
                            // Volume and pan are set through call.getIndex(), because the call may
                            // have been found by callId and the request's index may be -1.
                            success = this.owner.audioController.setCallVolume(call.getIndex(), levelVolume);
                        }

                        if (success) {
                            success = this.owner.audioController.setCallPan(call.getIndex(), levelPan);
                        }

                        if (success) {
                            resp = new JSONRPC2Response("OK", request.getID());
                        }
                        break;
                    }
                    case "setVolume": {
                        params = request.getNamedParams();
                        p = new NamedParamsRetriever(params);
                        // Both index and volume are required. A false result from the controller
                        // leaves resp null and so answers INVALID_PARAMS.
                        index = p.getInt("index");
                        float volume = p.getFloat("volume");
                        if (this.owner.audioController.setCallVolume(index, volume)) {
                            resp = new JSONRPC2Response("OK", request.getID());
                        }
                        break;
                    }
                    case "setPan": {
                        params = request.getNamedParams();
                        p = new NamedParamsRetriever(params);
                        // Same shape as setVolume, applying pan to the call at the given slot
                        // index.
                        index = p.getInt("index");
                        float pan = p.getFloat("pan");
                        if (this.owner.audioController.setCallPan(index, pan)) {
                            resp = new JSONRPC2Response("OK", request.getID());
                        }
                        break;
                    }
                    case "getAvailableAudioDevices": {
                        // The request succeeds when at least one device list is non-null. A null
                        // list leaves its key out of the map, so the client must allow either key
                        // to be absent. When both are null the reply is INVALID_PARAMS.
                        boolean success = false;
                        String[] inputDevices;
                        String[] outputDevices;
                        Map devices = new HashMap(2);
                        if ((inputDevices = this.owner.audioController.getAvailableAudioInputDevices()) != null) {
                            success = true;
                            Debug.debug2(8, "RCP: Got ", inputDevices.length, " input devices");
                            for(int i = 0; i < inputDevices.length; ++i) {
                                // Each device name is logged only at level 32; the count is logged
                                // at level 8.
                                Debug.debug3(32, "RCP: Input[", i, "]: ", inputDevices[i]);
                            }

                            devices.put("inputDevices", inputDevices);
                        } else {
                            Debug.debug0(2, "RCP: no available audio input devices");
                        }

                        if ((outputDevices = this.owner.audioController.getAvailableAudioOutputDevices()) != null) {
                            success = true;
                            Debug.debug2(8, "RCP: Got ", outputDevices.length, " output devices");
                            for(int i = 0; i < outputDevices.length; ++i) {
                                Debug.debug3(32, "RCP: Output[", i, "]: ", outputDevices[i]);
                            }

                            devices.put("outputDevices", outputDevices);
                        } else {
                            Debug.debug0(2, "RCP: no available audio output devices");
                        }

                        if (success) {
                            resp = new JSONRPC2Response(devices, request.getID());
                        }
                        break;
                    }
                    case "getAppConfiguration": {
                        String cfg;
                        // A null or empty stored configuration both answer the named error -32006
                        // DOES_NOT_EXIST, so an empty string is never returned as a result.
                        if ((cfg = this.owner.audioController.getAppConfiguration()) != null && cfg.length() > 0) {
                            resp = new JSONRPC2Response(cfg, request.getID());
                        } else {
                            resp = new JSONRPC2Response(new JSONRPC2Error(-32006, "DOES_NOT_EXIST"), request.getID());
                        }
                        break;
                    }
                    case "storeAppConfiguration": {
                        params = request.getNamedParams();
                        p = new NamedParamsRetriever(params);
                        String cfg = p.getString("config");
                        // The config string is stored as given; no check of its content is made
                        // here.
                        this.owner.audioController.storeAppConfiguration(cfg);
                        resp = new JSONRPC2Response("OK", request.getID());
                        break;
                    }
                    case "getConfiguration": {
                        Configuration config;
                        if ((config = this.owner.audioController.getUserConfiguration()) != null) {
                            // The reply combines the user configuration with the current audio
                            // configuration, the maximum call count and the lifetime, merged into
                            // one map by NotificationMapper.
                            resp = new JSONRPC2Response(NotificationMapper.configurationToMap(config, this.owner.audioController.getAudioConfiguration(), this.owner.audioController.getMaxCalls(), this.owner.audioController.getLifetime()), request.getID());
                        } else {
                            resp = new JSONRPC2Response(new JSONRPC2Error(-32006, "DOES_NOT_EXIST"), request.getID());
                        }
                        break;
                    }
                    case "setExternalInputMode": {
                        params = request.getNamedParams();
                        p = new NamedParamsRetriever(params);
                        String mode = p.getString("mode");
                        // The mode starts as Disabled, which is what "NONE" leaves in place. The
                        // comparisons ignore case, so "keyboard" selects Keyboard.
                        AudioController.InputMode iMode = AudioController.InputMode.Disabled;
                        if ("CONFIGURATION".equalsIgnoreCase(mode)) {
                            iMode = AudioController.InputMode.Configuration;
                        } else if ("KEYBOARD".equalsIgnoreCase(mode)) {
                            iMode = AudioController.InputMode.Keyboard;
                        } else if ("EXTERNAL".equalsIgnoreCase(mode)) {
                            // The request word EXTERNAL selects the Gamepad input mode.
                            iMode = AudioController.InputMode.Gamepad;
                        } else if (!"NONE".equalsIgnoreCase(mode)) {
                            // Any other string, for example "MOUSE", produces INVALID_PARAMS, and
                            // setPttInputMode is not called.
                            resp = new JSONRPC2Response(JSONRPC2Error.INVALID_PARAMS, request.getID());
                        }

                        // resp is non-null only after an unknown mode, so this test applies the
                        // mode for every accepted value.
                        if (resp == null) {
                            this.owner.audioController.setPttInputMode(iMode);
                            resp = new JSONRPC2Response("OK", request.getID());
                        }
                        break;
                    }
                    case "getAvailableExternalInputDevices": {
                        ArrayList platformDevices;
                        // A null or empty device list answers with the string "NONE" as a
                        // successful result rather than an error, so clients must handle either a
                        // list or that string.
                        if ((platformDevices = this.owner.audioController.getAvailableExternalInputDevices()) != null && platformDevices.size() != 0) {
                            resp = new JSONRPC2Response(platformDevices, request.getID());
                        } else {
                            resp = new JSONRPC2Response("NONE", request.getID());
                        }
                        break;
                    }
                    case "setExternalInput": {
                        params = request.getNamedParams();
                        p = new NamedParamsRetriever(params);
                        String device = p.getString("device");
                        String button = p.getString("button");
                        // device and button are both required; a false result from
                        // setExternalInput answers INVALID_PARAMS.
                        if (this.owner.audioController.setExternalInput(device, button)) {
                            resp = new JSONRPC2Response("OK", request.getID());
                        }
                        break;
                    }
                    case "setKeyboardInput": {
                        params = request.getNamedParams();
                        p = new NamedParamsRetriever(params);
                        // The key code and all three modifier flags are required, so a request
                        // that omits shift fails before the controller is called.
                        int keyCode = p.getInt("keycode");
                        boolean shift = p.getBoolean("shift");
                        boolean ctrl = p.getBoolean("ctrl");
                        boolean alt = p.getBoolean("alt");
                        if (this.owner.audioController.setKeyboardInput(keyCode, shift, ctrl, alt)) {
                            resp = new JSONRPC2Response("OK", request.getID());
                        }
                    }
                }
            } catch (JSONRPC2Error error) {
                // This handler also writes the full stack trace of parameter errors at level 1
                // before returning the error response; the other handlers return it without
                // logging.
                StringWriter sw = new StringWriter();
                error.printStackTrace(new PrintWriter(sw));
                Debug.debug1(1, "RCP: jsonrpc exception: ", sw.toString());
                Debug.exception(error);
                return new JSONRPC2Response(error, request.getID());
            } catch (Exception ex) {
                // Generic exceptions are logged only as stack-trace text here, not through
                // Debug.exception, and the request then ends as INVALID_PARAMS.
                StringWriter sw = new StringWriter();
                ex.printStackTrace(new PrintWriter(sw));
                Debug.debug1(1, "RCP: exception: ", sw.toString());
            } finally {
                if (resp == null) {
                    new JSONRPC2Response(JSONRPC2Error.INVALID_PARAMS, request.getID());
                }

            }

            if (resp == null) {
                resp = new JSONRPC2Response(JSONRPC2Error.INVALID_PARAMS, request.getID());
            }

            return resp;
        }
    }

    /**
     * Serves call origination, ending and answering, floor control, emergency handling,
     * transmit-target selection, PTT and the call-state snapshot against callController, with
     * appController and link for a few cases.
     */
    private final class CallHandler implements RequestHandler {
        private RpcServer owner;

        private CallHandler() {
            this.owner = RpcServer.this;
        }

        public final String[] handledRequests() {
            return new String[]{"originateAdhocCall", "originateGroupCall", "endCall", "answerCall", "floorRequest", "floorRelease", "startEmergencyCall", "cancelEmergencyCall", "escalateToEmergency", "setSelectedTxCall", "setSelectedGroupTx", "setSelectedUserTx", "setSelectedUsersTx", "getCallStates", "sendTalkerName", "pttPress", "pttRelease", "setSelectedMultiGroupsTx"};
        }

        /**
         * Most call cases answer INVALID_REQUEST when the target call cannot be found. Cases that
         * throw, such as a list element that is not a number, end as INVALID_PARAMS.
         */
        public final JSONRPC2Response process(JSONRPC2Request request, MessageContext ctx) {
            JSONRPC2Response resp = null;

            try {
                NamedParamsRetriever p;
                Map params;
                switch(request.getMethod()) {
                    // callType and contacts are both required, even though callType is examined
                    // only when exactly one contact is given.
                    case "originateAdhocCall": {
                        params = request.getNamedParams();
                        p = new NamedParamsRetriever(params);
                        String callType = p.getString("callType");
                        List al = p.getList("contacts");
                        // Each element must be a JSON object with an integer uid. An element of
                        // another type throws ClassCastException and the reply is INVALID_PARAMS.
                        ContactList.Entry[] list = new ContactList.Entry[al.size()];
                        for(int x = 0; x < al.size(); ++x) {
                            NamedParamsRetriever p2 = new NamedParamsRetriever((Map)al.get(x));
                            int uid = p2.getInt("uid");
                            list[x] = new ContactList.Entry();
                            list[x].id = uid;
                            list[x].username = p2.getOptString("username", null);
                            list[x].firstName = p2.getOptString("firstName", null);
                            list[x].lastName = p2.getOptString("lastName", null);
                        }

                        // Exactly one contact starts either an alert call, when callType equals
                        // "alert" ignoring case, or a single-party adhoc call.
                        if (list.length == 1) {
                            if (callType.equalsIgnoreCase("alert")) {
                                this.owner.callController.originateAlertCall(list[0].id);
                            } else {
                                // Without a username the name falls back to "UID:" plus the id, so
                                // uid 42 gives "UID:42".
                                this.owner.callController.originateAdhocCall(0, list[0].id, list[0].username != null ? list[0].username : "UID:" + list[0].id, list[0].firstName, list[0].lastName);
                            }
                        } else {
                            // Zero or two or more contacts go to the array overload; an empty
                            // contacts list passes an empty array.
                            this.owner.callController.originateAdhocCall(list);
                        }

                        resp = new JSONRPC2Response("OK", request.getID());
                        break;
                    }
                    case "originateGroupCall": {
                        params = request.getNamedParams();
                        p = new NamedParamsRetriever(params);
                        List al;
                        // The single-gid path runs when gids is absent or empty. gid is then
                        // required, and isEmergency defaults to false.
                        if ((al = p.getOptList("gids", true, (List)null)) == null || al.size() <= 0) {
                            int gid = p.getInt("gid");
                            boolean isEmergency = p.getOptBoolean("isEmergency", false);
                            ActiveCall call = this.owner.callController.getCallByGid(gid);
                            // If a call for this group already exists with the same emergency
                            // flag, it is announced again through the link instead of being
                            // originated twice. With no link set, a new origination is requested.
                            if (call != null && call.isInitiatedEmergencyCall() == isEmergency && this.owner.link != null) {
                                this.owner.link.doCallStart(call);
                            } else {
                                GroupList.Entry entry = new GroupList.Entry();
                                entry.id = gid;
                                this.owner.callController.originateGroupCall(entry, isEmergency);
                            }

                            resp = new JSONRPC2Response("OK", request.getID());
                            break;
                        }

                        boolean some = false;

                        for(int x = 0; x < al.size(); ++x) {
                            GroupList.Entry entry = new GroupList.Entry();
                            // List elements are cast to Long, so a non-integer element throws and
                            // the reply is INVALID_PARAMS. Groups started through this list are
                            // never emergency calls.
                            entry.id = (int)((Long)al.get(x)).longValue();
                            some = true;
                            this.owner.callController.originateGroupCall(entry, false);
                        }

                        if (some) {
                            resp = new JSONRPC2Response("OK", request.getID());
                        } else {
                            resp = new JSONRPC2Response(JSONRPC2Error.INVALID_REQUEST, request.getID());
                        }
                        break;
                    }
                    case "endCall": {
                        params = request.getNamedParams();
                        p = new NamedParamsRetriever(params);
                        // reason is required and converted by CallEndReason.getValue. The call is
                        // chosen by callId above 0, otherwise by index of 0 or more.
                        int index = p.getOptInt("index", -1);
                        int callId = p.getOptInt("callId", -1);
                        String reason = p.getString("reason");
                        ActiveCall aCall = null;
                        if (callId > 0) {
                            aCall = this.owner.callController.getCallByCallid(callId);
                        } else if (index >= 0) {
                            aCall = this.owner.callController.getCall(index);
                        }

                        // An unknown callId or index, or neither one supplied, answers
                        // INVALID_REQUEST.
                        if (aCall != null) {
                            aCall.endCall(CallEndReason.getValue(reason));
                            resp = new JSONRPC2Response("OK", request.getID());
                        } else {
                            resp = new JSONRPC2Response(JSONRPC2Error.INVALID_REQUEST, request.getID());
                        }
                        break;
                    }
                    case "answerCall": {
                        params = request.getNamedParams();
                        p = new NamedParamsRetriever(params);
                        int index = p.getOptInt("index", -1);
                        int callId = p.getOptInt("callId", -1);
                        ActiveCall acall = null;
                        if (callId > 0) {
                            acall = this.owner.callController.getCallByCallid(callId);
                        } else if (index >= 0) {
                            acall = this.owner.callController.getCall(index);
                        }

                        if (acall != null) {
                            // Answers the call found by callId or index; the same lookup rules as
                            // endCall apply.
                            acall.answer();
                            resp = new JSONRPC2Response("OK", request.getID());
                        } else {
                            resp = new JSONRPC2Response(JSONRPC2Error.INVALID_REQUEST, request.getID());
                        }
                        break;
                    }
                    case "sendTalkerName": {
                        params = request.getNamedParams();
                        p = new NamedParamsRetriever(params);
                        int index = p.getOptInt("index", -1);
                        int callId = p.getOptInt("callId", -1);
                        String talkerName = p.getString("talkerName");
                        ActiveCall acall = null;
                        if (callId > 0) {
                            acall = this.owner.callController.getCallByCallid(callId);
                        } else if (index >= 0) {
                            acall = this.owner.callController.getCall(index);
                        }

                        if (acall != null) {
                            // talkerName is required, and it is sent on the call found by the
                            // usual callId-then-index lookup.
                            acall.sendTalkerName(talkerName);
                            resp = new JSONRPC2Response("OK", request.getID());
                        } else {
                            resp = new JSONRPC2Response(JSONRPC2Error.INVALID_REQUEST, request.getID());
                        }
                        break;
                    }
                    case "floorRequest": {
                        params = request.getNamedParams();
                        p = new NamedParamsRetriever(params);
                        // Three selector forms are accepted, in this priority: callIds, then
                        // indexes, then a single callId or index.
                        List indices = p.getOptList("indexes", true, (List)null);
                        List callIds = p.getOptList("callIds", true, (List)null);
                        // The recorder check runs before any call is looked up. While it is busy
                        // the request answers the named error -32001 RECORDER_BUSY and no floor is
                        // requested.
                        if (this.owner.callController.getRecorderBusy()) {
                            Debug.debug0(2, "RCP: recorder busy in floorRequest");
                            resp = new JSONRPC2Response(new JSONRPC2Error(-32001, "RECORDER_BUSY"), request.getID());
                        } else {
                            // A non-empty callIds list wins even when indexes is also supplied;
                            // the indexes list is then ignored.
                            if (callIds != null && callIds.size() > 0) {
                                boolean some = false;
                                ArrayList actives = new ArrayList(callIds.size());

                                for(int x = 0; x < callIds.size(); ++x) {
                                    int callid = (int)((Long)callIds.get(x)).longValue();
                                    ActiveCall call = this.owner.callController.getCallByCallid(callid);
                                    if (call != null) {
                                        some = true;
                                        // Unknown ids are skipped silently. actives collects the
                                        // slot index of each found call, so callIds [5, 9] with
                                        // only 9 present records just call 9's index.
                                        actives.add(call.getIndex());
                                        call.floorRequest();
                                    }
                                }

                                if (some) {
                                    // The multiselect indexes are updated only when at least one
                                    // call was found. If none was found the reply is
                                    // INVALID_REQUEST and the selection is left unchanged.
                                    this.owner.appController.setMultiselectIndexes(actives);
                                    resp = new JSONRPC2Response("OK", request.getID());
                                } else {
                                    resp = new JSONRPC2Response(JSONRPC2Error.INVALID_REQUEST, request.getID());
                                }
                            } else if (indices != null && indices.size() > 0) {
                                boolean some = false;
                                ArrayList actives = new ArrayList(indices.size());

                                for(int x = 0; x < indices.size(); ++x) {
                                    int index = (int)((Long)indices.get(x)).longValue();
                                    ActiveCall call = this.owner.callController.getCall(index);
                                    if (call != null) {
                                        some = true;
                                        actives.add(call.getIndex());
                                        call.floorRequest();
                                    }
                                }

                                if (some) {
                                    this.owner.appController.setMultiselectIndexes(actives);
                                    resp = new JSONRPC2Response("OK", request.getID());
                                } else {
                                    resp = new JSONRPC2Response(JSONRPC2Error.INVALID_REQUEST, request.getID());
                                }
                            } else {
                                // The single-call form also reads optional tone, talker and
                                // radio-id data. Those optional strings and the list accept JSON
                                // null as absent.
                                int index = p.getOptInt("index", -1);
                                int callId = p.getOptInt("callId", -1);
                                List tempTones = p.getOptList("toneCommands", true, (List)null);
                                String talkerName = p.getOptString("talkerName", true, (String)null);
                                String radioId = p.getOptString("radioId", true, (String)null);
                                ActiveCall aCall = null;
                                if (callId > 0) {
                                    aCall = this.owner.callController.getCallByCallid(callId);
                                } else if (index >= 0) {
                                    aCall = this.owner.callController.getCall(index);
                                }

                                if (aCall != null) {
                                    int[] tones;
                                    // Only one variant is used, in this priority: toneCommands,
                                    // then talkerName, then radioId, then a plain request. A
                                    // request with both tones and a talker name sends only the
                                    // tones.
                                    if (tempTones != null) {
                                        tones = new int[tempTones.size()];

                                        for(int x = 0; x < tempTones.size(); ++x) {
                                            // Each tone value is narrowed from Long with intValue,
                                            // so a value beyond the int range wraps instead of
                                            // failing.
                                            tones[x] = ((Long)tempTones.get(x)).intValue();
                                        }

                                        aCall.floorRequestWithTones(tones);
                                        resp = new JSONRPC2Response("OK", request.getID());
                                    } else if (talkerName != null) {
                                        aCall.floorRequestWithTalker(talkerName);
                                        resp = new JSONRPC2Response("OK", request.getID());
                                    } else if (radioId != null) {
                                        aCall.floorRequestWithRadioId(radioId);
                                        resp = new JSONRPC2Response("OK", request.getID());
                                    } else {
                                        aCall.floorRequest();
                                        resp = new JSONRPC2Response("OK", request.getID());
                                    }
                                } else {
                                    resp = new JSONRPC2Response(JSONRPC2Error.INVALID_REQUEST, request.getID());
                                }
                            }
                        }
                        break;
                    }
                    // Release uses the same three selector forms and priority as floorRequest, but
                    // skips the recorder check and the multiselect update.
                    case "floorRelease": {
                        params = request.getNamedParams();
                        p = new NamedParamsRetriever(params);
                        List indices = p.getOptList("indexes", true, (List)null);
                        List callIds = p.getOptList("callIds", true, (List)null);
                        if (callIds != null && callIds.size() > 0) {
                            boolean some = false;

                            for(int x = 0; x < callIds.size(); ++x) {
                                int callid = (int)((Long)callIds.get(x)).longValue();
                                ActiveCall call = this.owner.callController.getCallByCallid(callid);
                                if (call != null) {
                                    some = true;
                                    call.floorRelease();
                                }
                            }

                            if (some) {
                                resp = new JSONRPC2Response("OK", request.getID());
                            } else {
                                resp = new JSONRPC2Response(JSONRPC2Error.INVALID_REQUEST, request.getID());
                            }
                        } else if (indices != null && indices.size() > 0) {
                            boolean some = false;

                            for(int x = 0; x < indices.size(); ++x) {
                                int index = (int)((Long)indices.get(x)).longValue();
                                ActiveCall call = this.owner.callController.getCall(index);
                                if (call != null) {
                                    some = true;
                                    call.floorRelease();
                                }
                            }

                            if (some) {
                                resp = new JSONRPC2Response("OK", request.getID());
                            } else {
                                resp = new JSONRPC2Response(JSONRPC2Error.INVALID_REQUEST, request.getID());
                            }
                        } else {
                            int index = p.getOptInt("index", -1);
                            int callId = p.getOptInt("callId", -1);
                            ActiveCall call = null;
                            if (callId > 0) {
                                call = this.owner.callController.getCallByCallid(callId);
                            } else if (index >= 0) {
                                call = this.owner.callController.getCall(index);
                            }

                            if (call != null) {
                                call.floorRelease();
                                resp = new JSONRPC2Response("OK", request.getID());
                            } else {
                                resp = new JSONRPC2Response(JSONRPC2Error.INVALID_REQUEST, request.getID());
                            }
                        }
                        break;
                    }
                    case "startEmergencyCall": {
                        int result;
                        // A result of 0 answers "OK", and -32002 becomes the named error
                        // EMERGENCY. Any other value answers INVALID_REQUEST.
                        if ((result = this.owner.appController.startEmergencyCall()) == 0) {
                            resp = new JSONRPC2Response("OK", request.getID());
                        } else if (result == -32002) {
                            resp = new JSONRPC2Response(new JSONRPC2Error(-32002, "EMERGENCY"), request.getID());
                        } else {
                            resp = new JSONRPC2Response(JSONRPC2Error.INVALID_REQUEST, request.getID());
                        }
                        break;
                    }
                    case "cancelEmergencyCall": {
                        params = request.getNamedParams();
                        p = new NamedParamsRetriever(params);
                        int index = p.getOptInt("index", -1);
                        int callId = p.getOptInt("callId", -1);
                        // With neither selector given (both -1), the global emergency is
                        // cancelled. callId 0 with no index matches neither test: 0 is not below
                        // 0, and it is not above 0 either. That combination falls to the final
                        // else and answers INVALID_REQUEST.
                        if (index < 0 && callId < 0) {
                            this.owner.appController.cancelEmergencyCall();
                            resp = new JSONRPC2Response("OK", request.getID());
                        } else if (index >= 0 || callId > 0) {
                            ActiveCall call = null;
                            if (callId > 0) {
                                call = this.owner.callController.getCallByCallid(callId);
                            } else if (index >= 0) {
                                call = this.owner.callController.getCall(index);
                            }

                            // Only a call this client initiated as an emergency can be cancelled
                            // here; any other found call answers INVALID_REQUEST.
                            if (call != null && call.isInitiatedEmergencyCall()) {
                                call.cancelEmergency();
                                resp = new JSONRPC2Response("OK", request.getID());
                            } else {
                                resp = new JSONRPC2Response(JSONRPC2Error.INVALID_REQUEST, request.getID());
                            }
                        } else {
                            resp = new JSONRPC2Response(JSONRPC2Error.INVALID_REQUEST, request.getID());
                        }
                        break;
                    }
                    case "escalateToEmergency": {
                        params = request.getNamedParams();
                        p = new NamedParamsRetriever(params);
                        int index = p.getOptInt("index", -1);
                        int callId = p.getOptInt("callId", -1);
                        ActiveCall aCall = null;
                        if (callId > 0) {
                            aCall = this.owner.callController.getCallByCallid(callId);
                        } else if (index >= 0) {
                            aCall = this.owner.callController.getCall(index);
                        }

                        // Escalation is accepted only for group calls; a found adhoc call answers
                        // INVALID_REQUEST.
                        if (aCall != null && aCall.isGroupCall()) {
                            aCall.escalateToEmergency();
                            resp = new JSONRPC2Response("OK", request.getID());
                        } else {
                            resp = new JSONRPC2Response(JSONRPC2Error.INVALID_REQUEST, request.getID());
                        }
                        break;
                    }
                    case "setSelectedTxCall": {
                        params = request.getNamedParams();
                        p = new NamedParamsRetriever(params);
                        int index = p.getOptInt("index", -1);
                        int callId = p.getOptInt("callId", -1);
                        ActiveCall tcall = null;
                        boolean success = false;
                        if (callId > 0) {
                            tcall = this.owner.callController.getCallByCallid(callId);
                        } else if (index >= 0) {
                            tcall = this.owner.callController.getCall(index);
                        }

                        if (tcall != null) {
                            // setSelectedCallTx decides the outcome. A missing call and a refused
                            // selection both answer INVALID_REQUEST.
                            success = this.owner.callController.setSelectedCallTx(tcall);
                        }
                        resp = success ? new JSONRPC2Response("OK", request.getID()) : new JSONRPC2Response(JSONRPC2Error.INVALID_REQUEST, request.getID());
                        break;
                    }
                    case "setSelectedGroupTx": {
                        params = request.getNamedParams();
                        p = new NamedParamsRetriever(params);
                        // A missing gid is passed as -1, and the controller decides whether that
                        // is refused.
                        int gid = p.getOptInt("gid", -1);
                        boolean success = this.owner.callController.setSelectedGroupTx(gid);
                        resp = success ? new JSONRPC2Response("OK", request.getID()) : new JSONRPC2Response(JSONRPC2Error.INVALID_REQUEST, request.getID());
                        break;
                    }
                    case "setSelectedUserTx": {
                        boolean success = false;
                        params = request.getNamedParams();
                        p = new NamedParamsRetriever(params);
                        int uid;
                        // uid is required and must be above 0. The username defaults to "UID:"
                        // plus the uid, so uid 42 without a username is selected as "UID:42".
                        if ((uid = p.getInt("uid")) > 0) {
                            success = this.owner.callController.setSelectedUserTx(uid, p.getOptString("username", "UID:" + uid), p.getOptString("firstName", null), p.getOptString("lastName", null));
                        }
                        resp = success ? new JSONRPC2Response("OK", request.getID()) : new JSONRPC2Response(JSONRPC2Error.INVALID_REQUEST, request.getID());
                        break;
                    }
                    case "setSelectedUsersTx": {
                        boolean success = false;
                        params = request.getNamedParams();
                        p = new NamedParamsRetriever(params);
                        int[] uids = null;
                        List tempUids;
                        // An absent uids list answers INVALID_REQUEST without calling the
                        // controller. An empty list is still passed on, as a zero-length array.
                        if ((tempUids = p.getOptList("uids", true, (List)null)) != null) {
                            uids = new int[tempUids.size()];

                            for(int x = 0; x < tempUids.size(); ++x) {
                                uids[x] = (int)((Long)tempUids.get(x)).longValue();
                            }
                        }

                        if (uids != null) {
                            if (this.owner.callController.setSelectedUsersTx(uids)) {
                                success = true;
                            }
                        }

                        resp = success ? new JSONRPC2Response("OK", request.getID()) : new JSONRPC2Response(JSONRPC2Error.INVALID_REQUEST, request.getID());
                        break;
                    }
                    case "setSelectedMultiGroupsTx": {
                        boolean success = false;
                        params = request.getNamedParams();
                        p = new NamedParamsRetriever(params);
                        // Same shape as setSelectedUsersTx, using the gids list and
                        // setSelectedGroupsTx; each element must be an integer.
                        List al = p.getOptList("gids", true, (List)null);
                        int[] groups = null;
                        if (al != null) {
                            groups = new int[al.size()];

                            for(int x = 0; x < al.size(); ++x) {
                                groups[x] = (int)((Long)al.get(x)).longValue();
                            }
                        }

                        if (groups != null) {
                            if (this.owner.callController.setSelectedGroupsTx(groups)) {
                                success = true;
                            }
                        }

                        resp = success ? new JSONRPC2Response("OK", request.getID()) : new JSONRPC2Response(JSONRPC2Error.INVALID_REQUEST, request.getID());
                        break;
                    }
                    case "getCallStates": {
                        ArrayList all = new ArrayList(8);

                        // Slots 0 through 7 are probed in order and empty slots are skipped. With
                        // calls in slots 0 and 3, the list holds two maps, in that order.
                        for(int x = 0; x < 8; ++x) {
                            ActiveCall call;
                            if ((call = this.owner.callController.getCall(x)) != null) {
                                // Each occupied slot is converted by CallNotifier.callToMap with
                                // its flag set to true, the same mapping used by call
                                // notifications.
                                Map m = CallNotifier.callToMap(call, true);
                                all.add(m);
                            }
                        }

                        // The list is wrapped under "calls", so an idle client receives an object
                        // with an empty list rather than an error.
                        Map result = new HashMap();
                        result.put("calls", all);
                        resp = new JSONRPC2Response(result, request.getID());
                        break;
                    }
                    case "pttPress":
                        // PTT press and release carry no parameters and always answer "OK" unless
                        // the controller throws.
                        this.owner.callController.pttPress();
                        resp = new JSONRPC2Response("OK", request.getID());
                        break;
                    case "pttRelease":
                        this.owner.callController.pttRelease();
                        resp = new JSONRPC2Response("OK", request.getID());
                }
            } catch (JSONRPC2Error error) {
                return new JSONRPC2Response(error, request.getID());
            } catch (Exception ex) {
                Debug.exception(ex);
            } finally {
                if (resp == null) {
                    new JSONRPC2Response(JSONRPC2Error.INVALID_PARAMS, request.getID());
                }

            }

            if (resp == null) {
                resp = new JSONRPC2Response(JSONRPC2Error.INVALID_PARAMS, request.getID());
            }

            return resp;
        }
    }

    /**
     * Serves contact, group and channel-list editing, blocking, favourites and search against
     * contactController. Each case builds entries holding only the ids taken from the request.
     */
    private final class ContactHandler implements RequestHandler {
        private RpcServer owner;

        private ContactHandler() {
            this.owner = RpcServer.this;
        }

        public final String[] handledRequests() {
            return new String[]{"addContact", "addContacts", "deleteContacts", "createPersonalGroup", "createMemberGroup", "addGroup", "addMembersToGroup", "removeGroup", "deleteGroup", "deleteMembersFromGroup", "search", "setBlockContactsRecursive", "setBlockGroupsRecursive", "setFavoriteContact", "setFavoriteGroup", "getListManagerVersion", "setContactOnChannelList", "removeContactFromChannelList"};
        }

        /**
         * Every successful contact case answers "OK". Results of these operations do not appear in
         * the response.
         */
        public final JSONRPC2Response process(JSONRPC2Request request, MessageContext ctx) {
            JSONRPC2Response resp = null;

            try {
                NamedParamsRetriever p;
                Map params;
                switch(request.getMethod()) {
                    case "addContact": {
                        params = request.getNamedParams();
                        p = new NamedParamsRetriever(params);
                        int uid = p.getInt("uid");
                        // The entry carries only the uid, with a null second argument, and no name
                        // is read from the request.
                        ListManagementResponse.LmEntry adc = new ListManagementResponse.LmEntry(uid, null);
                        this.owner.contactController.addContact(adc);
                        resp = new JSONRPC2Response("OK", request.getID());
                        break;
                    }
                    case "addContacts": {
                        params = request.getNamedParams();
                        p = new NamedParamsRetriever(params);
                        List al = p.getList("contacts");
                        // contacts is required. Each element must be an object with a uid, so an
                        // element without one throws JSONRPC2Error and nothing is added.
                        ListManagementResponse.LmEntry[] list = new ListManagementResponse.LmEntry[al.size()];
                        for(int x = 0; x < al.size(); ++x) {
                            NamedParamsRetriever p2 = new NamedParamsRetriever((Map)al.get(x));
                            int uid = p2.getInt("uid");
                            list[x] = new ListManagementResponse.LmEntry(uid, null);
                        }

                        this.owner.contactController.addContacts(list);
                        resp = new JSONRPC2Response("OK", request.getID());
                        break;
                    }
                    case "deleteContacts": {
                        params = request.getNamedParams();
                        p = new NamedParamsRetriever(params);
                        List al = p.getList("contacts");
                        // Removal entries carry only the id; any other fields sent by the client
                        // are ignored.
                        ContactList.Entry[] removeContacts = new ContactList.Entry[al.size()];
                        for(int x = 0; x < al.size(); ++x) {
                            NamedParamsRetriever p2 = new NamedParamsRetriever((Map)al.get(x));
                            removeContacts[x] = new ContactList.Entry();
                            removeContacts[x].id = p2.getInt("uid");
                        }

                        this.owner.contactController.deleteContacts(removeContacts);
                        resp = new JSONRPC2Response("OK", request.getID());
                        break;
                    }
                    case "createPersonalGroup": {
                        params = request.getNamedParams();
                        p = new NamedParamsRetriever(params);
                        String name = p.getString("name");
                        // contacts is optional. Without it the group is created with a null member
                        // array rather than an empty one.
                        List al = p.getOptList("contacts", null);
                        if (al != null) {
                            ContactList.Entry[] cc = new ContactList.Entry[al.size()];
                            for(int x = 0; x < al.size(); ++x) {
                                NamedParamsRetriever p2 = new NamedParamsRetriever((Map)al.get(x));
                                cc[x] = new ContactList.Entry();
                                cc[x].id = p2.getInt("uid");
                            }

                            this.owner.contactController.createPersonalGroup(name, cc);
                        } else {
                            this.owner.contactController.createPersonalGroup(name, null);
                        }

                        resp = new JSONRPC2Response("OK", request.getID());
                        break;
                    }
                    case "createMemberGroup": {
                        params = request.getNamedParams();
                        p = new NamedParamsRetriever(params);
                        String name = p.getString("name");
                        // The same optional-contacts handling as createPersonalGroup, passed to
                        // createMemberGroup.
                        List al = p.getOptList("contacts", null);
                        if (al != null) {
                            ContactList.Entry[] cc = new ContactList.Entry[al.size()];
                            for(int x = 0; x < al.size(); ++x) {
                                NamedParamsRetriever p2 = new NamedParamsRetriever((Map)al.get(x));
                                cc[x] = new ContactList.Entry();
                                cc[x].id = p2.getInt("uid");
                            }

                            this.owner.contactController.createMemberGroup(name, cc);
                        } else {
                            this.owner.contactController.createMemberGroup(name, null);
                        }

                        resp = new JSONRPC2Response("OK", request.getID());
                        break;
                    }
                    case "addGroup": {
                        params = request.getNamedParams();
                        p = new NamedParamsRetriever(params);
                        // The group is identified by gid alone, wrapped in an LmEntry with a null
                        // second argument.
                        int gid = p.getInt("gid");
                        ListManagementResponse.LmEntry adg = new ListManagementResponse.LmEntry(gid, null);
                        this.owner.contactController.addGroup(adg);
                        resp = new JSONRPC2Response("OK", request.getID());
                        break;
                    }
                    case "addMembersToGroup": {
                        params = request.getNamedParams();
                        p = new NamedParamsRetriever(params);
                        // Both gid and name are required here, unlike removeGroup and deleteGroup,
                        // which send only the id.
                        GroupList.Entry rg = new GroupList.Entry();
                        rg.id = p.getInt("gid");
                        rg.name = p.getString("name");
                        List al = p.getList("contacts");
                        ContactList.Entry[] contacts = new ContactList.Entry[al.size()];
                        for(int x = 0; x < al.size(); ++x) {
                            NamedParamsRetriever p2 = new NamedParamsRetriever((Map)al.get(x));
                            contacts[x] = new ContactList.Entry();
                            contacts[x].id = p2.getInt("uid");
                        }

                        this.owner.contactController.addMembersToGroup(rg, contacts);
                        resp = new JSONRPC2Response("OK", request.getID());
                        break;
                    }
                    case "removeGroup": {
                        params = request.getNamedParams();
                        p = new NamedParamsRetriever(params);
                        GroupList.Entry rg = new GroupList.Entry();
                        // removeGroup and deleteGroup build the same id-only entry and differ only
                        // in the controller method they call.
                        rg.id = p.getInt("gid");
                        this.owner.contactController.removeGroup(rg);
                        resp = new JSONRPC2Response("OK", request.getID());
                        break;
                    }
                    case "deleteGroup": {
                        params = request.getNamedParams();
                        p = new NamedParamsRetriever(params);
                        GroupList.Entry dg = new GroupList.Entry();
                        dg.id = p.getInt("gid");
                        this.owner.contactController.deleteGroup(dg);
                        resp = new JSONRPC2Response("OK", request.getID());
                        break;
                    }
                    case "deleteMembersFromGroup": {
                        params = request.getNamedParams();
                        p = new NamedParamsRetriever(params);
                        GroupList.Entry dg = new GroupList.Entry();
                        dg.id = p.getInt("gid");
                        dg.name = p.getString("name");
                        List members = p.getList("members");
                        // Members come from the "members" key, not "contacts", and their uid is
                        // stored in the entry's userId field.
                        GroupMemberList.Entry[] removeContacts = new GroupMemberList.Entry[members.size()];
                        for(int x = 0; x < members.size(); ++x) {
                            NamedParamsRetriever p2 = new NamedParamsRetriever((Map)members.get(x));
                            removeContacts[x] = new GroupMemberList.Entry();
                            removeContacts[x].userId = p2.getInt("uid");
                        }

                        this.owner.contactController.deleteMembersFromGroup(dg, removeContacts);
                        resp = new JSONRPC2Response("OK", request.getID());
                        break;
                    }
                    case "search": {
                        params = request.getNamedParams();
                        p = new NamedParamsRetriever(params);
                        boolean isGroup = p.getBoolean("group");
                        String value;
                        // group and value are both required, and the value is passed along with a
                        // fixed third argument of 1.
                        this.owner.contactController.search(isGroup, value = p.getString("value"), 1);
                        resp = new JSONRPC2Response("OK", request.getID());
                        break;
                    }
                    case "setBlockContactsRecursive": {
                        params = request.getNamedParams();
                        p = new NamedParamsRetriever(params);
                        // departmentId and state are both required. The contact and group variants
                        // differ only in the controller method.
                        int departmentId = p.getInt("departmentId");
                        boolean state = p.getBoolean("state");
                        this.owner.contactController.setBlockContactsRecursive(departmentId, state);
                        resp = new JSONRPC2Response("OK", request.getID());
                        break;
                    }
                    case "setBlockGroupsRecursive": {
                        params = request.getNamedParams();
                        p = new NamedParamsRetriever(params);
                        int departmentId = p.getInt("departmentId");
                        boolean state = p.getBoolean("state");
                        this.owner.contactController.setBlockGroupsRecursive(departmentId, state);
                        resp = new JSONRPC2Response("OK", request.getID());
                        break;
                    }
                    case "setFavoriteContact": {
                        params = request.getNamedParams();
                        p = new NamedParamsRetriever(params);
                        // Favourite flags use an id-only entry, with state as the new flag value.
                        ContactList.Entry cons = new ContactList.Entry();
                        cons.id = p.getInt("uid");
                        boolean state = p.getBoolean("state");
                        this.owner.contactController.setFavoriteContact(cons, state);
                        resp = new JSONRPC2Response("OK", request.getID());
                        break;
                    }
                    case "setFavoriteGroup": {
                        params = request.getNamedParams();
                        p = new NamedParamsRetriever(params);
                        GroupList.Entry grp = new GroupList.Entry();
                        grp.id = p.getInt("gid");
                        boolean state = p.getBoolean("state");
                        this.owner.contactController.setFavoriteGroup(grp, state);
                        resp = new JSONRPC2Response("OK", request.getID());
                        break;
                    }
                    case "getListManagerVersion":
                        // The version value is returned as is, as the result.
                        resp = new JSONRPC2Response(this.owner.contactController.getVersion(), request.getID());
                        break;
                    case "setContactOnChannelList": {
                        params = request.getNamedParams();
                        p = new NamedParamsRetriever(params);
                        ContactList.Entry cons = new ContactList.Entry();
                        // Adding to and removing from the channel list both use an id-only contact
                        // entry.
                        cons.id = p.getInt("uid");
                        this.owner.contactController.createContactOnChannelListGroup(cons);
                        resp = new JSONRPC2Response("OK", request.getID());
                        break;
                    }
                    case "removeContactFromChannelList": {
                        params = request.getNamedParams();
                        p = new NamedParamsRetriever(params);
                        ContactList.Entry cons = new ContactList.Entry();
                        cons.id = p.getInt("uid");
                        this.owner.contactController.deleteContactOnChannelListGroup(cons);
                        resp = new JSONRPC2Response("OK", request.getID());
                    }
                }
            } catch (JSONRPC2Error error) {
                return new JSONRPC2Response(error, request.getID());
            } catch (Exception ex) {
                Debug.exception(ex);
            } finally {
                if (resp == null) {
                    new JSONRPC2Response(JSONRPC2Error.INVALID_PARAMS, request.getID());
                }

            }

            if (resp == null) {
                resp = new JSONRPC2Response(JSONRPC2Error.INVALID_PARAMS, request.getID());
            }

            return resp;
        }
    }

    /**
     * Serves location queries and the client's own position update against locationController. An
     * unset controller answers INVALID_REQUEST instead of throwing.
     */
    private final class LocationHandler implements RequestHandler {
        private RpcServer owner;

        private LocationHandler() {
            this.owner = RpcServer.this;
        }

        public final String[] handledRequests() {
            return new String[]{"setLocation", "getLocationInformation"};
        }

        public final JSONRPC2Response process(JSONRPC2Request request, MessageContext ctx) {
            JSONRPC2Response resp = null;

            try {
                NamedParamsRetriever p;
                Map params;
                switch(request.getMethod()) {
                    case "getLocationInformation": {
                        params = request.getNamedParams();
                        p = new NamedParamsRetriever(params);
                        // Selectors are checked in this priority: contacts list, then gid above 0,
                        // then groups list. When none is given, the user lookup is made with null.
                        List contacts = p.getOptList("contacts", null);
                        int gid = p.getOptInt("gid", -1);
                        List groups = p.getOptList("groups", null);
                        int[] uids;
                        if (contacts != null) {
                            // An empty contacts list still takes this branch and passes a
                            // zero-length uid array.
                            uids = new int[contacts.size()];
                            for(int x = 0; x < contacts.size(); ++x) {
                                NamedParamsRetriever p2 = new NamedParamsRetriever((Map)contacts.get(x));
                                uids[x] = p2.getInt("uid");
                            }

                            if(this.owner.locationController != null)
                            {
                                this.owner.locationController.getLocationInformationByUserId(uids);
                                resp = new JSONRPC2Response("OK", request.getID());
                            }
                        } else if (gid > 0) {
                            if(this.owner.locationController != null)
                            {
                                this.owner.locationController.getLocationInformationByGroupId(gid);
                                resp = new JSONRPC2Response("OK", request.getID());
                            }
                        } else if (groups != null) {
                            // The array is named uids but holds group ids read from each element's
                            // "gid".
                            uids = new int[groups.size()];
                            for(int x = 0; x < groups.size(); ++x) {
                                NamedParamsRetriever p2 = new NamedParamsRetriever((Map)groups.get(x));
                                uids[x] = p2.getInt("gid");
                            }
                            if(this.owner.locationController != null)
                            {
                                this.owner.locationController.getLocationInformationByGroupId(uids);
                                resp = new JSONRPC2Response("OK", request.getID());
                            }
                        } else {
                            if(this.owner.locationController != null)
                            {
                                // With no selector, getLocationInformationByUserId receives null
                                // rather than an empty array.
                                this.owner.locationController.getLocationInformationByUserId(null);
                                resp = new JSONRPC2Response("OK", request.getID());
                            }
                        }

                        // resp is still null here only when locationController is unset.
                        if (resp == null) {
                            resp = new JSONRPC2Response(JSONRPC2Error.INVALID_REQUEST, request.getID());
                        }
                        break;
                    }
                    case "setLocation": {
                        params = request.getNamedParams();
                        p = new NamedParamsRetriever(params);
                        // Latitude and longitude are required and always flagged valid. The other
                        // fields use -1 as "absent", and each gets its validity bit only when 0 or
                        // more.
                        float latitude = p.getFloat("latitude");
                        float longitude = p.getFloat("longitude");
                        int altitude = p.getOptInt("altitude", -1);
                        int heading = p.getOptInt("heading", -1);
                        float speed = p.getOptFloat("speed", -1.0F);
                        int accuracy = p.getOptInt("accuracy", -1);
                        int timestamp = p.getOptInt("timestamp", -1);
                        LocationInfo info = new LocationInfo();
                        info.valid = LocationInfo.IS_VALID_LATITUDE | LocationInfo.IS_VALID_LONGITUDE;
                        // Degrees are stored as int millionths: 51.5 becomes 51500000 and -0.12
                        // becomes -120000. Float precision can shift the last digit.
                        info.latitude = (int)(latitude * 1000000.0F);
                        info.longitude = (int)(longitude * 1000000.0F);
                        if (altitude >= 0) {
                            info.valid |= LocationInfo.IS_VALID_ALTITUDE;
                            info.altitude = altitude;
                        }

                        if (heading >= 0) {
                            info.valid |= LocationInfo.IS_VALID_HEADING;
                            info.heading = heading;
                        }

                        if (speed >= 0.0F) {
                            info.valid |= LocationInfo.IS_VALID_SPEED;
                            // The speed value is multiplied by 4 before truncation, so 2.5 is
                            // stored as 10 and 0.3 as 1.
                            info.speed = (int)(speed * 4.0F);
                        }

                        if (accuracy >= 0) {
                            info.valid |= LocationInfo.IS_VALID_ACCURACY;
                            info.accuracy = accuracy;
                        }

                        // The timestamp is copied when supplied, but unlike the other fields it
                        // sets no validity bit.
                        if (timestamp >= 0) {
                            info.timestamp = timestamp;
                        }
                        // Without a location controller the built LocationInfo is discarded, and
                        // the reply below is INVALID_REQUEST.
                        if(this.owner.locationController != null)
                        {
                            this.owner.locationController.setLocation(info);
                            resp = new JSONRPC2Response("OK", request.getID());
                        }

                        if (resp == null) {
                            resp = new JSONRPC2Response(JSONRPC2Error.INVALID_REQUEST, request.getID());
                        }
                    }
                }
            } catch (JSONRPC2Error error) {
                return new JSONRPC2Response(error, request.getID());
            } catch (Exception ex) {
                Debug.exception(ex);
            } finally {
                if (resp == null) {
                    new JSONRPC2Response(JSONRPC2Error.INVALID_PARAMS, request.getID());
                }

            }

            if (resp == null) {
                resp = new JSONRPC2Response(JSONRPC2Error.INVALID_PARAMS, request.getID());
            }

            return resp;
        }
    }

    /**
     * Serves threaded-message sending, paging, contexts, counts, read and seen markers and
     * deletion against messageController. Every case checks that controller for null first.
     */
    private final class MessageHandler implements RequestHandler {
        private RpcServer owner;
        private final String[] requestNames;

        MessageHandler() {
            this.owner = RpcServer.this;
            // The name list is built once per handler instance, and the same array is returned on
            // each handledRequests call.
            this.requestNames = new String[]{"sendMessage", "getMessagesByContext", "getMostRecentMessageMetaData", "createContextFor", "getContextFor", "getMessage", "statusMessage", "getMessageCount", "getUnopenedMessageCount", "getNewMessageCount", "markAllMessagesAsReadByContext", "markAllMessagesAsRead", "deleteContext", "deleteAllMessages", "resetAllNewMessageCounts", "resetNewMessageCount", "getMessageDeliveryStatus", "setLastSeenMessageForContext", "getLastSeenMessageForContext", "getMessageManagerVersion"};
        }

        public final String[] handledRequests() {
            return this.requestNames;
        }

        /**
         * Negative counts or ids from the controller leave resp null and answer INVALID_PARAMS. An
         * unset controller answers INVALID_REQUEST.
         */
        public final JSONRPC2Response process(JSONRPC2Request request, MessageContext ctx) {
            JSONRPC2Response resp = null;

            try {
                NamedParamsRetriever p;
                Map params;
                int contextId;
                long mid;
                switch(request.getMethod()) {
                    case "sendMessage": {
                        params = request.getNamedParams();
                        p = new NamedParamsRetriever(params);
                        ThreadedOutgoingMessage msg = new ThreadedOutgoingMessage();
                        // contextId is required and templateId defaults to 0. text and image are
                        // optional and accept JSON null.
                        msg.contextId = p.getInt("contextId");
                        msg.templateId = p.getOptInt("templateId", 0);
                        msg.text = p.getOptString("textMessage", true, (String)null);
                        msg.image = p.getOptString("imageMessage", true, (String)null);
                        long ret;
                        // Only a positive return counts as success, and that value is sent back as
                        // the result. Zero or negative answers INVALID_REQUEST.
                        if (this.owner.messageController != null && (ret = this.owner.messageController.sendMessage(msg)) > 0L) {
                            resp = new JSONRPC2Response(ret, request.getID());
                        } else {
                            resp = new JSONRPC2Response(JSONRPC2Error.INVALID_REQUEST, request.getID());
                        }
                        break;
                    }
                    case "getMessagesByContext": {
                        params = request.getNamedParams();
                        p = new NamedParamsRetriever(params);
                        contextId = p.getInt("contextId");
                        int pos = p.getInt("position");
                        int count = p.getInt("count");
                        boolean fetch = p.getOptBoolean("fetchIfNeeded", false);
                        if (this.owner.messageController != null) {
                            ThreadedMessage[] chunks;
                            long start;
                            long end;
                            // A request with either date uses the date form. The missing bound
                            // then defaults to 0, which becomes Date(0).
                            if (p.hasParam("startDate") || p.hasParam("endDate")) {
                                Debug.debug0(8, "getMessagesByContext(date)");
                                start = p.getOptLong("startDate", 0L);
                                end = p.getOptLong("endDate", 0L);
                                Debug.debug3(8, "getMessagesByContext(date), start=", start, ", end=", end);
                                // Dates arrive in seconds and are converted to milliseconds, so
                                // startDate 60 becomes a Date of 60000 ms. position and count
                                // still apply within the range.
                                chunks = this.owner.messageController.getMessagesByContext(contextId, new Date(start * 1000L), new Date(end * 1000L), pos, count, fetch);
                            } else {
                                Debug.debug0(8, "getMessagesByContext(pos)");
                                chunks = this.owner.messageController.getMessagesByContext(contextId, pos, count, fetch);
                            }

                            // Both forms return the chunk array converted into a list by
                            // NotificationMapper.
                            resp = new JSONRPC2Response(NotificationMapper.threadedMessagesToList(chunks), request.getID());
                        } else {
                            resp = new JSONRPC2Response(JSONRPC2Error.INVALID_REQUEST, request.getID());
                        }
                        break;
                    }
                    case "getMostRecentMessageMetaData":
                        if (this.owner.messageController != null) {
                            ThreadedMessage[] chunks = this.owner.messageController.getMostRecentMessageMetaData();
                            resp = new JSONRPC2Response(NotificationMapper.threadedMessagesToList(chunks), request.getID());
                        } else {
                            resp = new JSONRPC2Response(JSONRPC2Error.INVALID_REQUEST, request.getID());
                        }
                        break;
                    case "createContextFor": {
                        params = request.getNamedParams();
                        p = new NamedParamsRetriever(params);
                        // gid above 0 takes precedence and the uids are then ignored. Otherwise
                        // the uids, if present, create an adhoc context.
                        int gid = p.getOptInt("gid", -1);
                        long c;
                        List id = p.getOptList("uids", (List)null);
                        int[] uids = null;
                        if (id != null) {
                            uids = new int[id.size()];
                            int x = 0;
                            Iterator items = id.iterator();

                            while(items.hasNext()) {
                                Object item;
                                // Integer and Long elements are accepted, and any other type is
                                // logged and skipped. [5, "x", 7] yields uids [5, 7].
                                if ((item = items.next()) instanceof Integer) {
                                    uids[x] = (Integer)item;
                                    ++x;
                                } else if (item instanceof Long) {
                                    uids[x] = (int)((Long)item).longValue();
                                    ++x;
                                } else {
                                    Debug.debug1(2, "RCP: don't handle type: ", item.getClass());
                                }
                            }
                            // Skipped elements leave no slot behind.
                            uids = Arrays.copyOf(uids, x);
                        } else {
                            Debug.debug0(64, "RCP: uidList is null");
                        }

                        if (this.owner.messageController != null) {
                            // A non-positive context id from either create call leaves resp null
                            // and answers INVALID_PARAMS rather than INVALID_REQUEST.
                            if (gid > 0) {
                                if ((c = this.owner.messageController.createContextForGroup(gid)) > 0L) {
                                    resp = new JSONRPC2Response(c, request.getID());
                                }
                            } else if (uids != null && (c = this.owner.messageController.createContextForAdhoc(uids)) > 0L) {
                                resp = new JSONRPC2Response(c, request.getID());
                            }
                        } else {
                            resp = new JSONRPC2Response(JSONRPC2Error.INVALID_REQUEST, request.getID());
                        }
                        break;
                    }
                    case "getContextFor": {
                        params = request.getNamedParams();
                        p = new NamedParamsRetriever(params);
                        // As with createContextFor, gid above 0 wins, but here the uids are also
                        // passed along with the gid. JSON numbers arrive as Long here, so every
                        // number is copied into uids.
                        int gid = p.getOptInt("gid", -1);
                        long c;
                        List id = p.getOptList("uids", (List)null);
                        int[] uids = null;
                        if (id != null) {
                            uids = new int[id.size()];
                            int x = 0;
                            for(Object ctxId : id) {
                                if (ctxId instanceof Number) {
                                    uids[x] = ((Number)ctxId).intValue();
                                    ++x;
                                }
                            }
                            uids = Arrays.copyOf(uids, x);
                        }

                        if (this.owner.messageController != null) {
                            if (gid > 0) {
                                if ((c = this.owner.messageController.getContextForGroup(gid, uids)) > 0L) {
                                    resp = new JSONRPC2Response(c, request.getID());
                                }
                            } else if (uids != null && (c = this.owner.messageController.getContextForAdhoc(uids)) > 0L) {
                                resp = new JSONRPC2Response(c, request.getID());
                            }
                        } else {
                            resp = new JSONRPC2Response(JSONRPC2Error.INVALID_REQUEST, request.getID());
                        }
                        break;
                    }
                    case "getMessage": {
                        params = request.getNamedParams();
                        p = new NamedParamsRetriever(params);
                        // mid is required and read as a long. fetchIfNeeded defaults to false.
                        mid = p.getLong("mid");
                        boolean fetch = p.getOptBoolean("fetchIfNeeded", false);
                        if (this.owner.messageController != null) {
                            ThreadedMessage tm;
                            // A null message leaves resp null, so an unknown mid answers
                            // INVALID_PARAMS.
                            if ((tm = this.owner.messageController.getMessage(mid, fetch)) != null) {
                                // An image of the form "chunkCount=N" is reported as a chunk count instead of image data
                                int chunkCount = -1;
                                // "chunkCount=12" splits into "chunkCount" and "12" and parses to
                                // 12. A non-numeric tail such as "chunkCount=x" leaves chunkCount
                                // at -1, and the image text is kept as is.
                                if (tm.image != null && tm.image.startsWith("chunkCount=")) {
                                    String[] parts;
                                    if ((parts = tm.image.split("=")) != null && parts.length > 1) {
                                        try {
                                            chunkCount = Integer.parseInt(parts[1]);
                                        } catch (Exception ignored) {
                                        }

                                        // Only a count above 0 clears the image. "chunkCount=0"
                                        // therefore stays in the image field.
                                        if (chunkCount > 0) {
                                            Debug.debug1(64, "RCP: replace chunkCount=", chunkCount);
                                            tm.image = null;
                                        }
                                    }
                                }

                                Map chunkMap = NotificationMapper.threadedMessageToMap(tm);
                                // The count is added after mapping, because the mapped message no
                                // longer carries the image text it came from.
                                if (chunkCount > 0) {
                                    chunkMap.put("chunkCount", chunkCount);
                                }

                                resp = new JSONRPC2Response(chunkMap, request.getID());
                            }
                        } else {
                            resp = new JSONRPC2Response(JSONRPC2Error.INVALID_REQUEST, request.getID());
                        }
                        break;
                    }
                    case "statusMessage": {
                        params = request.getNamedParams();
                        p = new NamedParamsRetriever(params);
                        mid = p.getLong("mid");
                        String status = p.getString("status");
                        if (this.owner.messageController != null) {
                            // The status string is converted by MessageStatus.fromString, and the
                            // reply is "OK" regardless of whether the string matched a known
                            // status.
                            this.owner.messageController.statusMessage(mid, MessageStatus.fromString(status));
                            resp = new JSONRPC2Response("OK", request.getID());
                        } else {
                            resp = new JSONRPC2Response(JSONRPC2Error.INVALID_REQUEST, request.getID());
                        }
                        break;
                    }
                    case "getMessageCount": {
                        params = request.getNamedParams();
                        p = new NamedParamsRetriever(params);
                        contextId = p.getInt("contextId");
                        int count;
                        if (this.owner.messageController != null) {
                            // A count of 0 or more is returned together with its contextId. A
                            // negative count answers INVALID_PARAMS.
                            if ((count = this.owner.messageController.getMessageCount(contextId)) >= 0) {
                                Map m = new HashMap();
                                m.put("count", count);
                                m.put("contextId", contextId);
                                resp = new JSONRPC2Response(m, request.getID());
                            }
                        } else {
                            resp = new JSONRPC2Response(JSONRPC2Error.INVALID_REQUEST, request.getID());
                        }
                        break;
                    }
                    case "getUnopenedMessageCount": {
                        params = request.getNamedParams();
                        p = new NamedParamsRetriever(params);
                        contextId = p.getInt("contextId");
                        int count;
                        if (this.owner.messageController != null) {
                            // Same shape as getMessageCount, using the unopened count.
                            if ((count = this.owner.messageController.getUnopenedMessageCount(contextId)) >= 0) {
                                Map m = new HashMap();
                                m.put("count", count);
                                m.put("contextId", contextId);
                                resp = new JSONRPC2Response(m, request.getID());
                            }
                        } else {
                            resp = new JSONRPC2Response(JSONRPC2Error.INVALID_REQUEST, request.getID());
                        }
                        break;
                    }
                    case "getNewMessageCount": {
                        params = request.getNamedParams();
                        p = new NamedParamsRetriever(params);
                        contextId = p.getInt("contextId");
                        int count;
                        if (this.owner.messageController != null) {
                            // Same shape as getMessageCount, using the new-message count.
                            if ((count = this.owner.messageController.getNewMessageCount(contextId)) >= 0) {
                                Map m = new HashMap();
                                m.put("count", count);
                                m.put("contextId", contextId);
                                resp = new JSONRPC2Response(m, request.getID());
                            }
                        } else {
                            resp = new JSONRPC2Response(JSONRPC2Error.INVALID_REQUEST, request.getID());
                        }
                        break;
                    }
                    case "markAllMessagesAsReadByContext":
                        params = request.getNamedParams();
                        p = new NamedParamsRetriever(params);
                        contextId = p.getInt("contextId");
                        if (this.owner.messageController != null) {
                            // The per-context form calls the markAllMessagesAsRead overload that
                            // takes the context id.
                            this.owner.messageController.markAllMessagesAsRead(contextId);
                            resp = new JSONRPC2Response("OK", request.getID());
                        } else {
                            resp = new JSONRPC2Response(JSONRPC2Error.INVALID_REQUEST, request.getID());
                        }
                        break;
                    case "markAllMessagesAsRead":
                        if (this.owner.messageController != null) {
                            this.owner.messageController.markAllMessagesAsRead();
                            resp = new JSONRPC2Response("OK", request.getID());
                        } else {
                            resp = new JSONRPC2Response(JSONRPC2Error.INVALID_REQUEST, request.getID());
                        }
                        break;
                    case "deleteContext":
                        params = request.getNamedParams();
                        p = new NamedParamsRetriever(params);
                        contextId = p.getInt("contextId");
                        if (this.owner.messageController != null) {
                            // The context is deleted by id; the reply is "OK" once the call
                            // returns.
                            this.owner.messageController.deleteContext(contextId);
                            resp = new JSONRPC2Response("OK", request.getID());
                        } else {
                            resp = new JSONRPC2Response(JSONRPC2Error.INVALID_REQUEST, request.getID());
                        }
                        break;
                    case "deleteAllMessages":
                        if (this.owner.messageController != null) {
                            this.owner.messageController.deleteAllMessages();
                            resp = new JSONRPC2Response("OK", request.getID());
                        } else {
                            resp = new JSONRPC2Response(JSONRPC2Error.INVALID_REQUEST, request.getID());
                        }
                        break;
                    case "resetAllNewMessageCounts":
                        if (this.owner.messageController != null) {
                            // Resets every context's new-message count, where resetNewMessageCount
                            // below targets one context.
                            this.owner.messageController.resetAllNewMessageCounts();
                            resp = new JSONRPC2Response("OK", request.getID());
                        } else {
                            resp = new JSONRPC2Response(JSONRPC2Error.INVALID_REQUEST, request.getID());
                        }
                        break;
                    case "resetNewMessageCount":
                        params = request.getNamedParams();
                        p = new NamedParamsRetriever(params);
                        contextId = p.getInt("contextId");
                        if (this.owner.messageController != null) {
                            this.owner.messageController.resetNewMessageCount(contextId);
                            resp = new JSONRPC2Response("OK", request.getID());
                        } else {
                            resp = new JSONRPC2Response(JSONRPC2Error.INVALID_REQUEST, request.getID());
                        }
                        break;
                    case "getMessageDeliveryStatus":
                        params = request.getNamedParams();
                        p = new NamedParamsRetriever(params);
                        mid = p.getLong("mid");
                        if (this.owner.messageController != null) {
                            // The reply is only "OK"; nothing returned by the status query is
                            // placed in the response.
                            this.owner.messageController.getMessageDeliveryStatus(mid);
                            resp = new JSONRPC2Response("OK", request.getID());
                        } else {
                            resp = new JSONRPC2Response(JSONRPC2Error.INVALID_REQUEST, request.getID());
                        }
                        break;
                    case "setLastSeenMessageForContext":
                        params = request.getNamedParams();
                        p = new NamedParamsRetriever(params);
                        contextId = p.getInt("contextId");
                        mid = p.getLong("mid");
                        if (this.owner.messageController != null) {
                            // Both contextId and mid are required.
                            this.owner.messageController.setLastSeenMessageForContext(contextId, mid);
                            resp = new JSONRPC2Response("OK", request.getID());
                        } else {
                            resp = new JSONRPC2Response(JSONRPC2Error.INVALID_REQUEST, request.getID());
                        }
                        break;
                    case "getLastSeenMessageForContext": {
                        params = request.getNamedParams();
                        p = new NamedParamsRetriever(params);
                        contextId = p.getInt("contextId");
                        LastSeenMessage lsm;
                        // A null last-seen record answers INVALID_REQUEST. Otherwise the reply
                        // maps mid and position.
                        if (this.owner.messageController != null && (lsm = this.owner.messageController.getLastSeenMessageForContext(contextId)) != null) {
                            Map m = new HashMap();
                            m.put("mid", lsm.mid);
                            m.put("position", lsm.position);
                            resp = new JSONRPC2Response(m, request.getID());
                        } else {
                            resp = new JSONRPC2Response(JSONRPC2Error.INVALID_REQUEST, request.getID());
                        }
                        break;
                    }
                    case "getMessageManagerVersion":
                        if (this.owner.messageController != null) {
                            // The int version is boxed and returned as the result.
                            int resVersion = this.owner.messageController.getVersion();
                            resp = new JSONRPC2Response(Integer.valueOf(resVersion), request.getID());
                        } else {
                            resp = new JSONRPC2Response(JSONRPC2Error.INVALID_REQUEST, request.getID());
                        }
                }
            } catch (JSONRPC2Error error) {
                return new JSONRPC2Response(error, request.getID());
            } catch (Exception ex) {
                Debug.exception(ex);
            } finally {
                if (resp == null) {
                    new JSONRPC2Response(JSONRPC2Error.INVALID_PARAMS, request.getID());
                }

            }

            if (resp == null) {
                resp = new JSONRPC2Response(JSONRPC2Error.INVALID_PARAMS, request.getID());
            }

            return resp;
        }
    }

    /**
     * Serves the call-history list and entries, their deletion, recorded talk-burst details and
     * recording playback controls against callHistoryController.
     */
    private final class CallHistoryHandler implements RequestHandler {
        private RpcServer owner;
        private final String[] requestNames;

        CallHistoryHandler() {
            this.owner = RpcServer.this;
            // The name list is built once per handler instance, and the same array is returned on
            // each handledRequests call.
            this.requestNames = new String[]{"getCallHistoryCount", "getCallHistory", "getCallHistoryEntry", "deleteCallHistoryEntry", "deleteAllCallHistoryEntries", "getRecordedCallInfo", "playCallRecording", "stopPlayback", "pausePlayback", "resumePlayback", "playbackSkip"};
        }

        public final String[] handledRequests() {
            return this.requestNames;
        }

        /**
         * Lookups that return null answer INVALID_PARAMS. Playback controls that return false
         * answer INVALID_REQUEST.
         */
        public final JSONRPC2Response process(JSONRPC2Request request, MessageContext ctx) {
            JSONRPC2Response resp = null;

            try {
                NamedParamsRetriever p;
                Map params;
                int callId;
                switch(request.getMethod()) {
                    case "getCallHistoryCount":
                        resp = new JSONRPC2Response(this.owner.callHistoryController.getCallHistoryCount(), request.getID());
                        break;
                    case "getCallHistory": {
                        params = request.getNamedParams();
                        p = new NamedParamsRetriever(params);
                        int pos = p.getInt("position");
                        int count = p.getInt("count");
                        List chlist;
                        // position and count are required. A null list answers INVALID_PARAMS,
                        // while an empty list answers with an empty array.
                        if ((chlist = this.owner.callHistoryController.getCallHistory(pos, count)) != null) {
                            ArrayList all = new ArrayList();

                            for(CallHistEntry entry : (List<CallHistEntry>) chlist) {
                                // Each entry is mapped with a recordings flag from a separate
                                // hasRecordings query keyed by its call id.
                                Map m = NotificationMapper.callHistEntryToMap(entry, this.owner.callHistoryController.hasRecordings(entry.callid));
                                all.add(m);
                            }

                            resp = new JSONRPC2Response(all, request.getID());
                        }
                        break;
                    }
                    case "getCallHistoryEntry": {
                        params = request.getNamedParams();
                        p = new NamedParamsRetriever(params);
                        callId = p.getInt("callId");
                        CallHistEntry entry;
                        // An unknown callId yields null and therefore INVALID_PARAMS.
                        if ((entry = this.owner.callHistoryController.getCallHistoryEntry(callId)) != null) {
                            Map m = NotificationMapper.callHistEntryToMap(entry, this.owner.callHistoryController.hasRecordings(entry.callid));
                            resp = new JSONRPC2Response(m, request.getID());
                        }
                        break;
                    }
                    case "deleteCallHistoryEntry":
                        params = request.getNamedParams();
                        p = new NamedParamsRetriever(params);
                        callId = p.getInt("callId");
                        // The reply is "OK" once the delete call returns, whether or not the entry
                        // existed.
                        this.owner.callHistoryController.deleteCallHistoryEntry(callId);
                        resp = new JSONRPC2Response("OK", request.getID());
                        break;
                    case "deleteAllCallHistoryEntries":
                        this.owner.callHistoryController.deleteAllCallHistoryEntries();
                        resp = new JSONRPC2Response("OK", request.getID());
                        break;
                    case "getRecordedCallInfo": {
                        params = request.getNamedParams();
                        p = new NamedParamsRetriever(params);
                        callId = p.getInt("callId");
                        List tblist;
                        // A null result answers INVALID_PARAMS. Otherwise each talk burst becomes
                        // one map in the "talkBursts" list, next to the callId.
                        if ((tblist = this.owner.callHistoryController.getRecordedCallInfo(callId)) != null) {
                            ArrayList all = new ArrayList();

                            for(RecordedTalkBurst itb : (List<RecordedTalkBurst>) tblist) {
                                Map m = new HashMap();
                                m.put("index", itb.index);
                                m.put("userId", itb.userId);
                                m.put("username", itb.username);
                                // firstName and lastName are left out of the map when null, so
                                // clients must treat them as optional keys.
                                if (itb.firstName != null) {
                                    m.put("firstName", itb.firstName);
                                }

                                if (itb.lastName != null) {
                                    m.put("lastName", itb.lastName);
                                }

                                m.put("totalFrames", itb.totalFrames);
                                // The burst time is sent in whole seconds: 90500 ms becomes 90,
                                // with the remainder dropped.
                                m.put("timestamp", itb.timestamp.getTime() / 1000L);
                                m.put("error", itb.error);
                                all.add(m);
                            }

                            Map result = new HashMap();
                            result.put("callId", callId);
                            result.put("talkBursts", all);
                            resp = new JSONRPC2Response(result, request.getID());
                        }
                        break;
                    }
                    case "playCallRecording": {
                        params = request.getNamedParams();
                        p = new NamedParamsRetriever(params);
                        callId = p.getInt("callId");
                        // Playback starts at burst index 0 unless an index is given.
                        int idx = p.getOptInt("index", 0);
                        if (this.owner.callHistoryController.playCallRecording(callId, idx)) {
                            resp = new JSONRPC2Response("OK", request.getID());
                        } else {
                            resp = new JSONRPC2Response(JSONRPC2Error.INVALID_REQUEST, request.getID());
                        }
                        break;
                    }
                    case "stopPlayback":
                        // stop, pause and resume take no parameters, and each answers
                        // INVALID_REQUEST when the controller returns false.
                        if (this.owner.callHistoryController.stopPlayback()) {
                            resp = new JSONRPC2Response("OK", request.getID());
                        } else {
                            resp = new JSONRPC2Response(JSONRPC2Error.INVALID_REQUEST, request.getID());
                        }
                        break;
                    case "pausePlayback":
                        if (this.owner.callHistoryController.pausePlayback()) {
                            resp = new JSONRPC2Response("OK", request.getID());
                        } else {
                            resp = new JSONRPC2Response(JSONRPC2Error.INVALID_REQUEST, request.getID());
                        }
                        break;
                    case "resumePlayback":
                        if (this.owner.callHistoryController.resumePlayback()) {
                            resp = new JSONRPC2Response("OK", request.getID());
                        } else {
                            resp = new JSONRPC2Response(JSONRPC2Error.INVALID_REQUEST, request.getID());
                        }
                        break;
                    case "playbackSkip": {
                        params = request.getNamedParams();
                        p = new NamedParamsRetriever(params);
                        // The required boolean "direction" is passed to playbackSkip as is; false
                        // from the controller answers INVALID_REQUEST.
                        boolean forward = p.getBoolean("direction");
                        if (this.owner.callHistoryController.playbackSkip(forward)) {
                            resp = new JSONRPC2Response("OK", request.getID());
                        } else {
                            resp = new JSONRPC2Response(JSONRPC2Error.INVALID_REQUEST, request.getID());
                        }
                    }
                }
            } catch (JSONRPC2Error error) {
                return new JSONRPC2Response(error, request.getID());
            } catch (Exception ex) {
                Debug.exception(ex);
            } finally {
                if (resp == null) {
                    new JSONRPC2Response(JSONRPC2Error.INVALID_PARAMS, request.getID());
                }

            }

            if (resp == null) {
                resp = new JSONRPC2Response(JSONRPC2Error.INVALID_PARAMS, request.getID());
            }

            return resp;
        }
    }
}
