/*
 * Turns one JSON-RPC text message into a reply string by parsing it and handing it to a dispatcher
 * that routes each method name to one of six inner handlers: session control, audio, calls,
 * contacts and groups, location, and messaging. The handlers read the collaborator fields set
 * through the setters at the moment a request arrives, so those setters must run before requests
 * for that area come in. Every handler follows the same pattern: it starts with a null result and
 * fills it in only on success or on a chosen error. A JSONRPC2Error thrown while reading
 * parameters is returned with its own code. Any other exception, or a result left null, becomes
 * INVALID_PARAMS in the finally block.
 */
package com.milalia.eptt.notify;

import com.milalia.eptt.core.api.Call;
import com.milalia.eptt.core.api.CallManager;
import com.milalia.eptt.core.api.ListManager;
import com.milalia.eptt.core.api.LocationManager;
import com.milalia.eptt.core.api.Main;
import com.milalia.eptt.core.api.MessageManager;
import com.milalia.eptt.core.common.CallEndReason;
import com.milalia.eptt.core.common.ContactList;
import com.milalia.eptt.core.common.DndState;
import com.milalia.eptt.core.common.GroupList;
import com.milalia.eptt.core.common.GroupMemberList;
import com.milalia.eptt.core.common.ListManagementResponse;
import com.milalia.eptt.core.common.Message;
import com.milalia.eptt.core.common.MessageReceiver;
import com.milalia.eptt.core.common.MessageSort;
import com.milalia.eptt.core.common.MessageStatus;
import com.milalia.eptt.core.common.Participant;
import com.milalia.eptt.core.common.SessionState;
import com.milalia.eptt.core.platform.Debug;
import com.thetransactioncompany.jsonrpc2.JSONRPC2Error;
import com.thetransactioncompany.jsonrpc2.JSONRPC2ParseException;
import com.thetransactioncompany.jsonrpc2.JSONRPC2Request;
import com.thetransactioncompany.jsonrpc2.JSONRPC2Response;
import com.thetransactioncompany.jsonrpc2.server.Dispatcher;
import com.thetransactioncompany.jsonrpc2.server.MessageContext;
import com.thetransactioncompany.jsonrpc2.server.RequestHandler;
import com.thetransactioncompany.jsonrpc2.util.NamedParamsRetriever;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.codec.binary.Base64;

/**
 * Dispatches incoming JSON-RPC messages to the client's managers. Requests receive a response;
 * notifications do not.
 */
public class JsonRpcServer
{
	/**
	 * Built once in the constructor and never replaced; it is the only route from processRequest
	 * to the handlers.
	 */
	private Dispatcher dispatcher;
	/**
	 * Used only by sendMessage as the sender of outgoing messages; it stays null until setUsername
	 * is called.
	 */
	private String username = null;
	/**
	 * Receives session start/stop, service states, emergency call start and cancel, personalities
	 * and support mail; the main, audio and call handlers all read it.
	 */
	private ServiceControl clientControl = null;
	/**
	 * Holds the audio and call-option settings that AudioHandler writes and, on request, saves.
	 */
	private ClientConfig audioSettings = null;
	/**
	 * None of these manager fields is checked for null by MainHandler, AudioHandler, CallHandler
	 * or ContactHandler, so a request that reaches one before its setter has run throws, and the
	 * catch-all turns that into INVALID_PARAMS.
	 */
	private Main main = null;
	private CallManager callManager = null;
	private ListManager listManager = null;
	/**
	 * LocationHandler and MessageHandler test this field and messageManager for null and answer
	 * INVALID_REQUEST when unset, unlike the other handlers.
	 */
	private LocationManager locationManager = null;
	private MessageManager messageManager = null;

	/**
	 * Registers each handler under the names returned by its handledRequests; a method name that
	 * no handler lists never reaches process code here.
	 */
	public JsonRpcServer() {
		dispatcher = new Dispatcher();
		dispatcher.register(new MainHandler());
		dispatcher.register(new AudioHandler());
		dispatcher.register(new CallHandler());
		dispatcher.register(new ContactHandler());
		dispatcher.register(new LocationHandler());
		// Handlers are inner classes, so the managers they see are whatever the setters last
		// stored, not values fixed at registration.
		dispatcher.register(new MessageHandler());
	}

	public final void setUsername(final String value) {
		username = value;
	}

	public final void setClientControl(final ServiceControl value) {
		clientControl = value;
	}

	public final void setAudioSettings(final ClientConfig value) {
		audioSettings = value;
	}

	public final void setMain(final Main value) {
		main = value;
	}

	public final void setCallManager(final CallManager value) {
		callManager = value;
	}

	public final void setListManager(final ListManager value) {
		listManager = value;
	}

	public final void setLocationManager(final LocationManager value) {
		locationManager = value;
	}

	public final void setMessageManager(final MessageManager value) {
		// Logs the manager being installed before storing it; the other setters store silently.
		Debug.debug1(8, "RCP: registerMessageManager: ", value);
		messageManager = value;
	}

	/**
	 * Returns the serialized response, or null when there is nothing to send back: either the
	 * dispatcher produced no response, or the text could not be parsed. A parse failure is only
	 * logged, so the sender receives no error reply.
	 */
	public final String processRequest(final String request)
	{
		// Logs only the length at the lower debug level and the full text at the higher one; a
		// null request logs length 0 and then fails in parse.
		Debug.debug1(8, "RCP: processRequest: Len: ", (request != null) ? request.length() : 0);
		Debug.debug1(32, "RCP: processRequest: ", request);
		try {
			// The null MessageContext passed on the next line means handlers get no transport
			// details; none of them reads ctx.
			final JSONRPC2Request fromClient = JSONRPC2Request.parse(request);
			final JSONRPC2Response response = dispatcher.process(fromClient, null);
			if (response == null) {
				// notification
				return null;
			}
			return response.toString();
		} catch (JSONRPC2ParseException ex) {
			Debug.exception(ex);
			return null;
		}
	}

	/**
	 * Handles session lifecycle and presence methods, mostly by forwarding to clientControl or
	 * main and answering the string OK.
	 */
	final class MainHandler implements RequestHandler {
		@Override
		public final String[] handledRequests() {
			return new String[] { "start", "stop", "getState", "forceRegister", "updateServiceStates",
					"setContactDnd", "setGroupDnd", "clearAllContactAndGroupDnd", "updatePresence", "getGroupMemberPresence", "quit", "configReset", "getPersonalities",
					"emailSupport" };
		}
		@Override
		public final JSONRPC2Response process(final JSONRPC2Request req, final MessageContext ctx) {
			JSONRPC2Response result = null;
			try {
				// Methods are compared with equals in a chain; a listed name with no branch here
				// would leave result null and be answered INVALID_PARAMS.
				if (req.getMethod().equals("start")) {
					final NamedParamsRetriever retriever = new NamedParamsRetriever(req.getNamedParams());
					// The optional serviceStates object, when present, must carry all four keys,
					// because getString throws INVALID_PARAMS for any missing one before the
					// personality is started.
					Map opt = retriever.getOptMap("serviceStates", null);
					if (opt != null) {
						NamedParamsRetriever retriever2 = new NamedParamsRetriever(opt);
						// Service states are stored before either start call runs, so they are
						// already set when the personality starts.
						clientControl.setServiceStates(retriever2.getString("dnd"), retriever2.getString("silent"), retriever2.getString("dutyMode"), retriever2.getString("location"));
					}
					boolean unlock = retriever.getOptBoolean("unlock", false);
					String activationCode = retriever.getOptString("activationCode", null);
					int rc = 0;
					// Without an activation code the default personality starts; with one, the
					// personality for that code starts; both take the unlock flag, which defaults
					// to false.
					if (activationCode == null) {
						rc = clientControl.startDefaultPersonality(unlock);
					} else {
						rc = clientControl.startPersonality(activationCode, unlock);
					}
					// Negative return codes become errors and zero or positive becomes OK; for
					// example rc -32003 gives error code -32003 with message
					// RUNNING_WITH_DIFFERENT_ACTIVATION_CODE.
					if (rc < 0) {
						if (rc == -32000) {
							result = new JSONRPC2Response(new JSONRPC2Error(-32000, "LOCKED"), req.getID());
						} else if (rc == -32004) {
							result = new JSONRPC2Response(new JSONRPC2Error(-32004, "RUNNING_WITH_SAME_ACTIVATION_CODE"), req.getID());
						} else if (rc == -32003) {
							result = new JSONRPC2Response(new JSONRPC2Error(-32003, "RUNNING_WITH_DIFFERENT_ACTIVATION_CODE"), req.getID());
						} else if (rc == -32005) {
							result = new JSONRPC2Response(new JSONRPC2Error(-32005, "DLL_LOAD_FAILURE"), req.getID());
						} else {
							// Any negative code without its own name, such as -1, is reported as
							// the library's generic INTERNAL_ERROR, so the original code is lost.
							result = new JSONRPC2Response(JSONRPC2Error.INTERNAL_ERROR, req.getID());
						}
					} else {
						result = new JSONRPC2Response("OK", req.getID());
					}
				} else if (req.getMethod().equals("stop")) {
					NamedParamsRetriever retriever = new NamedParamsRetriever(req.getNamedParams());
					// deregister is optional and defaults to false when absent.
					boolean deregister = retriever.getOptBoolean("deregister", false);
					clientControl.stop(deregister);
					result = new JSONRPC2Response("OK", req.getID());
				} else if (req.getMethod().equals("getState")) {
					int state = main.getSessionState();
					// The numeric session state from main is returned as its name string from
					// SessionState rather than as the number.
					result = new JSONRPC2Response(SessionState.getName(state), req.getID());
				} else if (req.getMethod().equals("forceRegister")) {
					main.forceRegister();
					result = new JSONRPC2Response("OK", req.getID());
				} else if (req.getMethod().equals("updateServiceStates")) {
					final NamedParamsRetriever retriever = new NamedParamsRetriever(req.getNamedParams());
					// Unlike start, all four states are required here, and the stored states are
					// pushed through main right after being set.
					clientControl.setServiceStates(retriever.getString("dnd"), retriever.getString("silent"), retriever.getString("dutyMode"), retriever.getString("location"));
					main.updateServiceStates();
					result = new JSONRPC2Response("OK", req.getID());
				} else if (req.getMethod().equals("setContactDnd")) {
					final NamedParamsRetriever retriever = new NamedParamsRetriever(req.getNamedParams());
					// main.setEntryDnd takes an array, so a single contact is wrapped in a
					// one-element DndState array; setGroupDnd below does the same with a group
					// entry.
					DndState[] dndStates = new DndState[1];
					dndStates[0] = new DndState();
					ContactList.Entry entry = new ContactList.Entry();
					// getInt and getString throw INVALID_PARAMS when uid or username is missing,
					// so main is only called with a fully built entry.
					entry.id = retriever.getInt("uid");
					entry.username = retriever.getString("username");
					dndStates[0].entry = entry;
					dndStates[0].state = retriever.getBoolean("state");
					main.setEntryDnd(dndStates);
					result = new JSONRPC2Response("OK", req.getID());
				} else if (req.getMethod().equals("setGroupDnd")) {
					final NamedParamsRetriever retriever = new NamedParamsRetriever(req.getNamedParams());
					DndState[] dndStates = new DndState[1];
					dndStates[0] = new DndState();
					final GroupList.Entry entry = new GroupList.Entry();
					entry.id = retriever.getInt("gid");
					entry.name = retriever.getString("name");
					dndStates[0].entry = entry;
					dndStates[0].state = retriever.getBoolean("state");
					main.setEntryDnd(dndStates);
					result = new JSONRPC2Response("OK", req.getID());
				} else if (req.getMethod().equals("clearAllContactAndGroupDnd")) {
					// Takes no parameters; any params sent are ignored.
					main.clearAllContactAndGroupDnd();
					result = new JSONRPC2Response("OK", req.getID());
				} else if (req.getMethod().equals("updatePresence")) {
					main.updatePresence();
					result = new JSONRPC2Response("OK", req.getID());
				} else if (req.getMethod().equals("getGroupMemberPresence")) {
					// Presence is requested for a group identified by both gid and name; the reply
					// OK only confirms the request was passed on, not that presence data came
					// back.
					final NamedParamsRetriever retriever = new NamedParamsRetriever(req.getNamedParams());
					final GroupList.Entry entry = new GroupList.Entry();
					entry.id = retriever.getInt("gid");
					entry.name =  retriever.getString("name");
					main.getGroupMemberPresence(entry);
					result = new JSONRPC2Response("OK", req.getID());
				} else if (req.getMethod().equals("quit")) {
					clientControl.quit();
					result = new JSONRPC2Response("OK", req.getID());
				} else if (req.getMethod().equals("configReset")) {
					final NamedParamsRetriever retriever = new NamedParamsRetriever(req.getNamedParams());
					String id = retriever.getString("personality");
					clientControl.configReset(id);
					result = new JSONRPC2Response("OK", req.getID());
				} else if (req.getMethod().equals("getPersonalities")) {
					// The personality list from clientControl is wrapped in a one-key map so the
					// result is an object with a personalities member, not a bare array.
					final ArrayList list = clientControl.getPersonalities();
					final HashMap map = new HashMap(1);
					map.put("personalities", list);
					result = new JSONRPC2Response(map, req.getID());
				} else if (req.getMethod().equals("emailSupport")) {
					byte[] wav = null;
					final NamedParamsRetriever retriever = new NamedParamsRetriever(req.getNamedParams());
					// The zip parameter is optional; when absent, null is passed on and
					// clientControl.emailSupport gets no attachment bytes.
					String zipBytes = retriever.getOptString("zip", null);
					if (zipBytes != null) {
						// The zip string is Base64-decoded into raw bytes before being handed on;
						// the JSON string itself is never forwarded.
						wav = Base64.decodeBase64(zipBytes);
					}
					clientControl.emailSupport(wav);
					result = new JSONRPC2Response("OK", req.getID());
				}
			} catch (JSONRPC2Error err) {
				// Returning here sends the retriever's own error code, such as INVALID_PARAMS for
				// a missing key; the finally block still runs but cannot change this already-built
				// response.
				return new JSONRPC2Response(err, req.getID());
			} catch (Exception ex) {
				// Any other exception, including a NullPointerException from an unset manager, is
				// logged and leaves result null for the finally block below.
				Debug.exception(ex);
			} finally {
				if (result == null) {
					// This fallback also catches a recognized method whose branch never assigned
					// result, so every request always gets some response.
					result = new JSONRPC2Response(JSONRPC2Error.INVALID_PARAMS, req.getID());
				}
			}
			return result;
		}
	}

	/**
	 * Applies audio and call-behavior settings to audioSettings and lists the available audio
	 * devices.
	 */
	final class AudioHandler implements RequestHandler {
		@Override
		public final String[] handledRequests() {
			return new String[] { "configure", "configureCall", "setVolume", "setPan", "getAvailableAudioDevices" };
		}
		@Override
		public final JSONRPC2Response process(final JSONRPC2Request req, final MessageContext ctx) {
			JSONRPC2Response result = null;
			try {
				if (req.getMethod().equals("configure")) {
					// configOk starts true so that a configure request without an
					// audioConfiguration section still succeeds; only setDefaultAudioConfiguration
					// can make it false.
					boolean configOk = true;
					final NamedParamsRetriever retriever = new NamedParamsRetriever(req.getNamedParams());
					final Map audioConfiguration = retriever.getOptMap("audioConfiguration", null);
					// Each of the four sections (audioConfiguration, callOptions, recordOptions,
					// externalPttOptions) is optional and applied only if present, in that order.
					if (audioConfiguration != null) {
						final NamedParamsRetriever audioConfigRetriever = new NamedParamsRetriever(audioConfiguration);
						final String inputSelect = audioConfigRetriever.getString("inputSelect");
						final String outputSelect = audioConfigRetriever.getString("outputSelect");
						final float volume = audioConfigRetriever.getFloat("volume");
						final float pan = audioConfigRetriever.getFloat("pan");
						// If this returns false no OK is produced and the request ends as
						// INVALID_PARAMS, yet the sections after it are still applied and stay in
						// effect.
						configOk = audioSettings.setDefaultAudioConfiguration(inputSelect, outputSelect, volume, pan);
					}
					final Map callOptions = retriever.getOptMap("callOptions", null);
					if (callOptions != null) {
						final NamedParamsRetriever callOptionsRetriever = new NamedParamsRetriever(callOptions);
						// Each setter runs as soon as its key is read, so a missing required key
						// partway through, for example playDenyTone, throws after the earlier
						// options have already been changed.
						audioSettings.setRingOnIncomingCall(callOptionsRetriever.getBoolean("ringOnIncomingCall"));
						audioSettings.setPlayGrantTone(callOptionsRetriever.getBoolean("playGrantTone"));
						audioSettings.setPlayTakenTone(callOptionsRetriever.getBoolean("playTakenTone"));
						audioSettings.setPlayIdleTone(callOptionsRetriever.getBoolean("playIdleTone"));
						audioSettings.setPlayDenyTone(callOptionsRetriever.getBoolean("playDenyTone"));
						audioSettings.setPlayRevokeTone(callOptionsRetriever.getBoolean("playRevokeTone"));
						// The parameter name alertCallRingTime feeds setAlertRingTime, so clients
						// must use the longer name.
						audioSettings.setAlertRingTime(callOptionsRetriever.getInt("alertCallRingTime"));
						// These two options are the only optional keys in callOptions; when
						// absent, whatever audioSettings already holds is kept.
						if (callOptionsRetriever.hasParam("foregroundAppOnCall")) {
							audioSettings.setForegroundAppOnCall(callOptionsRetriever.getBoolean("foregroundAppOnCall"));
						}
						if (callOptionsRetriever.hasParam("showCallEndReason")) {
							audioSettings.setShowCallEndReason(callOptionsRetriever.getBoolean("showCallEndReason"));
						}
					}
					final Map recordOptions = retriever.getOptMap("recordOptions", null);
					if (recordOptions != null) {
						final NamedParamsRetriever recordOptionsRetriever = new NamedParamsRetriever(recordOptions);
						// All eight arguments are read before the setter runs, so a missing key
						// here throws without changing the record options.
						audioSettings.setRecordOptions(recordOptionsRetriever.getBoolean("enableTx"),
								recordOptionsRetriever.getString("txFormat"),
								recordOptionsRetriever.getString("txHost"),
								recordOptionsRetriever.getInt("txPort"),
								recordOptionsRetriever.getBoolean("enableRx"),
								recordOptionsRetriever.getString("rxFormat"),
								recordOptionsRetriever.getString("rxHost"),
								recordOptionsRetriever.getInt("rxPort"));
					}
					final Map externalPttOptions = retriever.getOptMap("externalPttOptions", null);
					if (externalPttOptions != null) {
						final NamedParamsRetriever externalPttOptionsRetriever = new NamedParamsRetriever(externalPttOptions);
						// The keycode and the shift, ctrl and alt modifier flags must all be
						// present along with enable.
						audioSettings.setExternalPttOptions(externalPttOptionsRetriever.getBoolean("enable"),
								externalPttOptionsRetriever.getInt("keycode"),
								externalPttOptionsRetriever.getBoolean("shift"),
								externalPttOptionsRetriever.getBoolean("ctrl"),
								externalPttOptionsRetriever.getBoolean("alt"));
					}
					// save defaults to false; saving happens only after every section has applied
					// and only when the default audio configuration was accepted.
					final boolean save = retriever.getOptBoolean("save", false);
					if (configOk) {
						result = new JSONRPC2Response("OK", req.getID());
						if (save) {
							audioSettings.saveConfig();
						}
					}
				} else if (req.getMethod().equals("configureCall")) {
					final NamedParamsRetriever retriever = new NamedParamsRetriever(req.getNamedParams());
					final int index = retriever.getInt("index");
					// Unlike configure, audioConfiguration is required here, and getMap throws
					// INVALID_PARAMS if it is missing.
					final Map opt = retriever.getMap("audioConfiguration");
					final NamedParamsRetriever audioConfigRetriever = new NamedParamsRetriever(opt);
					final String inputSelect = audioConfigRetriever.getString("inputSelect");
					final String outputSelect = audioConfigRetriever.getString("outputSelect");
					final float volume = audioConfigRetriever.getFloat("volume");
					final float pan = audioConfigRetriever.getFloat("pan");
					// The three setters run in sequence and stop at the first that returns false;
					// for example, if setCallVolume fails, the pan is never applied but the device
					// selection already is.
					boolean configOk = audioSettings.setCallAudioConfiguration(index, inputSelect, outputSelect);
					if (configOk) {
						configOk = audioSettings.setCallVolume(index, volume);
					}
					if (configOk) {
						configOk = audioSettings.setCallPan(index, pan);
					}
					// Any false from the chain leaves result null, which the finally block turns
					// into INVALID_PARAMS.
					if (configOk) {
						result = new JSONRPC2Response("OK", req.getID());
					}
				} else if (req.getMethod().equals("setVolume")) {
					final NamedParamsRetriever retriever = new NamedParamsRetriever(req.getNamedParams());
					final int index = retriever.getInt("index");
					final float volume = retriever.getFloat("volume");
					// A false return, for example for an index setCallVolume does not accept,
					// gives INVALID_PARAMS rather than a specific error.
					final boolean configOk = audioSettings.setCallVolume(index, volume);
					if (configOk) {
						result = new JSONRPC2Response("OK", req.getID());
					}
				} else if (req.getMethod().equals("setPan")) {
					final NamedParamsRetriever retriever = new NamedParamsRetriever(req.getNamedParams());
					final int index = retriever.getInt("index");
					final float pan = retriever.getFloat("pan");
					final boolean configOk = audioSettings.setCallPan(index, pan);
					if (configOk) {
						result = new JSONRPC2Response("OK", req.getID());
					}
				} else if (req.getMethod().equals("getAvailableAudioDevices")) {
					// The result object can hold inputDevices, outputDevices or both, depending on
					// which lists are non-null.
					final HashMap map = new HashMap(2);
					// ok becomes true if at least one device list is available; only when both are
					// null does the request end as INVALID_PARAMS.
					boolean ok = false;
					final String[] inputDevices = audioSettings.getAvailableAudioInputDevices();
					if (inputDevices != null) {
						Debug.debug2(8, "RCP: Got ", inputDevices.length, " input devices");
						for (int i = 0; i < inputDevices.length; i++) {
							Debug.debug3(32, "RCP: Input[", i, "]: ", inputDevices[i]);
						}
						map.put("inputDevices", inputDevices);
						ok = true;
					} else {
						Debug.debug0(2, "RCP: no available audio input devices");
					}
					final String[] outputDevices = audioSettings.getAvailableAudioOutputDevices();
					if (outputDevices != null) {
						Debug.debug2(8, "RCP: Got ", outputDevices.length, " output devices");
						for (int i = 0; i < outputDevices.length; i++) {
							Debug.debug3(32, "RCP: Output[", i, "]: ", outputDevices[i]);
						}
						map.put("outputDevices", outputDevices);
						ok = true;
					} else {
						Debug.debug0(2, "RCP: no available audio output devices");
					}
					if (ok) {
						result = new JSONRPC2Response(map, req.getID());
					}
				}
			} catch (JSONRPC2Error err) {
				final StringWriter sw = new StringWriter();
				err.printStackTrace(new PrintWriter(sw));
				Debug.debug1(1, "RCP: jsonrpc exception: ", sw.toString());
				Debug.exception(err);
				// Unlike the other handlers, this one also writes the full stack trace to the
				// debug log before returning the error.
				return new JSONRPC2Response(err, req.getID());
			} catch (Exception ex) {
				// Other exceptions are logged here only as a stack-trace string, not through
				// Debug.exception, and then fall through to INVALID_PARAMS.
				final StringWriter sw = new StringWriter();
				ex.printStackTrace(new PrintWriter(sw));
				Debug.debug1(1, "RCP: exception: ", sw.toString());
			} finally {
				if (result == null) {
					result = new JSONRPC2Response(JSONRPC2Error.INVALID_PARAMS, req.getID());
				}
			}
			return result;
		}
	}

	/**
	 * Edits contacts and groups through listManager, turning JSON objects into entry structures;
	 * every method answers OK once the call is passed on.
	 */
	final class ContactHandler implements RequestHandler {
		@Override
		public final String[] handledRequests() {
			return new String[] { "addContact", "addContacts", "deleteContacts", "createPersonalGroup", "createMemberGroup", "addGroup", "addMembersToGroup", "removeGroup", "deleteGroup", "deleteMembersFromGroup", "search",
					"setBlockContactsRecursive", "setBlockGroupsRecursive" };
		}
		@Override
		public final JSONRPC2Response process(final JSONRPC2Request req, final MessageContext ctx) {
			JSONRPC2Response result = null;
			try {
				if (req.getMethod().equals("addContact")) {
					final NamedParamsRetriever retriever = new NamedParamsRetriever(req.getNamedParams());
					final int id = retriever.getInt("uid");
					String username = retriever.getString("username");
					// A single contact is wrapped in an LmEntry built from uid and username;
					// addGroup below builds the same type from gid and name.
					listManager.addContact(new ListManagementResponse.LmEntry(id, username));
					result = new JSONRPC2Response("OK", req.getID());
				} else if (req.getMethod().equals("addContacts")) {
					final NamedParamsRetriever retriever = new NamedParamsRetriever(req.getNamedParams());
					// Every element of the list is cast to Map, so an element that is not a JSON
					// object throws ClassCastException and the request ends as INVALID_PARAMS.
					final List list = retriever.getList("contacts");
					// The array is sized to the list, so an empty contacts list yields an empty
					// array rather than an error.
					final ListManagementResponse.LmEntry[] contacts = new ListManagementResponse.LmEntry[list.size()];
					for (int i = 0; i < list.size(); i++) {
						NamedParamsRetriever contactRetriever = new NamedParamsRetriever((Map) list.get(i));
						final int id = contactRetriever.getInt("uid");
						final String username = contactRetriever.getString("username");
						contacts[i] = new ListManagementResponse.LmEntry(id, username);
					}
					listManager.addContacts(contacts);
					result = new JSONRPC2Response("OK", req.getID());
				} else if (req.getMethod().equals("deleteContacts")) {
					final NamedParamsRetriever retriever = new NamedParamsRetriever(req.getNamedParams());
					final List list = retriever.getList("contacts");
					final ContactList.Entry[] contacts = new ContactList.Entry[list.size()];
					for (int i = 0; i < list.size(); i++) {
						NamedParamsRetriever contactRetriever = new NamedParamsRetriever((Map) list.get(i));
						contacts[i] = new ContactList.Entry();
						contacts[i].id = contactRetriever.getInt("uid");
						contacts[i].username = contactRetriever.getString("username");
					}
					listManager.deleteContacts(contacts);
					result = new JSONRPC2Response("OK", req.getID());
				} else if (req.getMethod().equals("createPersonalGroup")) {
					final NamedParamsRetriever retriever = new NamedParamsRetriever(req.getNamedParams());
					final String name = retriever.getString("name");
					// contacts is optional for group creation; when absent, null is passed as the
					// member array instead of an empty one.
					final List list = retriever.getOptList("contacts", null);
					if (list != null) {
						final ContactList.Entry[] contacts = new ContactList.Entry[list.size()];
						for (int i = 0; i < list.size(); i++) {
							NamedParamsRetriever contactRetriever = new NamedParamsRetriever((Map) list.get(i));
							contacts[i] = new ContactList.Entry();
							contacts[i].id = contactRetriever.getInt("uid");
							contacts[i].username = contactRetriever.getString("username");
						}
						listManager.createPersonalGroup(name, contacts);
					} else {
						listManager.createPersonalGroup(name, null);
					}
					result = new JSONRPC2Response("OK", req.getID());
				} else if (req.getMethod().equals("createMemberGroup")) {
					final NamedParamsRetriever retriever = new NamedParamsRetriever(req.getNamedParams());
					final String name = retriever.getString("name");
					final List list = retriever.getOptList("contacts", null);
					if (list != null) {
						final ContactList.Entry[] contacts = new ContactList.Entry[list.size()];
						for (int i = 0; i < list.size(); i++) {
							NamedParamsRetriever contactRetriever = new NamedParamsRetriever((Map) list.get(i));
							contacts[i] = new ContactList.Entry();
							contacts[i].id = contactRetriever.getInt("uid");
							contacts[i].username = contactRetriever.getString("username");
						}
						listManager.createMemberGroup(name, contacts);
					} else {
						listManager.createMemberGroup(name, null);
					}
					result = new JSONRPC2Response("OK", req.getID());
				} else if (req.getMethod().equals("addGroup")) {
					final NamedParamsRetriever retriever = new NamedParamsRetriever(req.getNamedParams());
					final int id = retriever.getInt("gid");
					final String name = retriever.getString("name");
					listManager.addGroup(new ListManagementResponse.LmEntry(id, name));
					result = new JSONRPC2Response("OK", req.getID());
				} else if (req.getMethod().equals("addMembersToGroup")) {
					final NamedParamsRetriever retriever = new NamedParamsRetriever(req.getNamedParams());
					GroupList.Entry entry = new GroupList.Entry();
					entry.id = retriever.getInt("gid");
					entry.name = retriever.getString("name");
					final List list = retriever.getList("contacts");
					final ContactList.Entry[] contacts = new ContactList.Entry[list.size()];
					for (int i = 0; i < list.size(); i++) {
						NamedParamsRetriever contactRetriever = new NamedParamsRetriever((Map) list.get(i));
						contacts[i] = new ContactList.Entry();
						contacts[i].id = contactRetriever.getInt("uid");
						contacts[i].username = contactRetriever.getString("username");
					}
					listManager.addMembersToGroup(entry, contacts);
					result = new JSONRPC2Response("OK", req.getID());
				} else if (req.getMethod().equals("removeGroup")) {
					final NamedParamsRetriever retriever = new NamedParamsRetriever(req.getNamedParams());
					GroupList.Entry entry = new GroupList.Entry();
					entry.id = retriever.getInt("gid");
					entry.name = retriever.getString("name");
					listManager.removeGroup(entry);
					result = new JSONRPC2Response("OK", req.getID());
				} else if (req.getMethod().equals("deleteGroup")) {
					final NamedParamsRetriever retriever = new NamedParamsRetriever(req.getNamedParams());
					GroupList.Entry entry = new GroupList.Entry();
					entry.id = retriever.getInt("gid");
					entry.name = retriever.getString("name");
					listManager.deleteGroup(entry);
					result = new JSONRPC2Response("OK", req.getID());
				} else if (req.getMethod().equals("deleteMembersFromGroup")) {
					final NamedParamsRetriever retriever = new NamedParamsRetriever(req.getNamedParams());
					GroupList.Entry entry = new GroupList.Entry();
					entry.id = retriever.getInt("gid");
					entry.name = retriever.getString("name");
					// This method reads its list under the key members, while the other list
					// methods use contacts; each element becomes a GroupMemberList entry keyed by
					// userId.
					final List list = retriever.getList("members");
					final GroupMemberList.Entry[] contacts = new GroupMemberList.Entry[list.size()];
					for (int i = 0; i < list.size(); i++) {
						NamedParamsRetriever contactRetriever = new NamedParamsRetriever((Map) list.get(i));
						contacts[i] = new GroupMemberList.Entry();
						contacts[i].userId = contactRetriever.getInt("uid");
						contacts[i].username = contactRetriever.getString("username");
					}
					listManager.deleteMembersFromGroup(entry, contacts);
					result = new JSONRPC2Response("OK", req.getID());
				} else if (req.getMethod().equals("search")) {
					final NamedParamsRetriever retriever = new NamedParamsRetriever(req.getNamedParams());
					final boolean group = retriever.getBoolean("group");
					final String searchString = retriever.getString("value");
					// The third argument is passed as the constant 1 for every search.
					listManager.search(
							group,
							searchString,
							1
					);
					result = new JSONRPC2Response("OK", req.getID());
				} else if (req.getMethod().equals("setBlockContactsRecursive")) {
					final NamedParamsRetriever retriever = new NamedParamsRetriever(req.getNamedParams());
					final int departmentId = retriever.getInt("departmentId");
					final boolean state = retriever.getBoolean("state");
					listManager.setBlockContactsRecursive(departmentId, state);
					result = new JSONRPC2Response("OK", req.getID());
				} else if (req.getMethod().equals("setBlockGroupsRecursive")) {
					final NamedParamsRetriever retriever = new NamedParamsRetriever(req.getNamedParams());
					final int departmentId = retriever.getInt("departmentId");
					final boolean state = retriever.getBoolean("state");
					listManager.setBlockGroupsRecursive(departmentId, state);
					result = new JSONRPC2Response("OK", req.getID());
				}
			} catch (JSONRPC2Error err) {
				return new JSONRPC2Response(err, req.getID());
			} catch (Exception ex) {
				Debug.exception(ex);
			} finally {
				if (result == null) {
					result = new JSONRPC2Response(JSONRPC2Error.INVALID_PARAMS, req.getID());
				}
			}
			return result;
		}
	}

	final class CallHandler implements RequestHandler {
		@Override
		public final String[] handledRequests() {
			return new String[] { "originateAdhocCall", "originateGroupCall", "endCall", "answerCall", "floorRequest", "floorRelease",
					"startEmergencyCall", "cancelEmergencyCall", "escalateToEmergency" };
		}
		@Override
		public final JSONRPC2Response process(final JSONRPC2Request req, final MessageContext ctx) {
			JSONRPC2Response result = null;
			try {
				// Both emergency flags are read once before the method is examined, so every call
				// method, including those that ignore them, calls clientControl on entry.
				final boolean emergency = (clientControl.isEmergencyCallActive());
				final boolean emergencyComplete = (clientControl.isEmergencyCallDeliveryComplete());
				if (req.getMethod().equals("originateAdhocCall")) {
					// New adhoc and group calls are refused with error -32002 EMERGENCY while an
					// emergency call is active.
					if (!emergency) {
						final NamedParamsRetriever retriever = new NamedParamsRetriever(req.getNamedParams());
						final String callType = retriever.getString("callType");
						final List list = retriever.getList("contacts");
						final ContactList.Entry[] contacts = new ContactList.Entry[list.size()];
						for (int i = 0; i < list.size(); i++) {
							NamedParamsRetriever contactRetriever = new NamedParamsRetriever((Map) list.get(i));
							final int id = contactRetriever.getInt("uid");
							final String username = contactRetriever.getString("username");
							contacts[i] = new ContactList.Entry();
							contacts[i].id = id;
							contacts[i].username = username;
						}
						// One contact goes to the indexed overload with a call type, while any
						// other count, including zero, goes to the array overload, where callType
						// is read but not used; for example callType "Alert" with one contact
						// selects type 1.
						if (contacts.length == 1) {
							// call type 1 is an alert, 0 a regular call
							callManager.originateAdhocCall(
									callType.equalsIgnoreCase("alert") ? 1 : 0,
											contacts[0].id,
											contacts[0].username);
						} else {
							callManager.originateAdhocCall(contacts);
						}
						result = new JSONRPC2Response("OK", req.getID());
					} else {
						result = new JSONRPC2Response(new JSONRPC2Error(-32002, "EMERGENCY"), req.getID());
					}
				} else if (req.getMethod().equals("originateGroupCall")) {
					if (!emergency) {
						final NamedParamsRetriever retriever = new NamedParamsRetriever(req.getNamedParams());
						int id = retriever.getInt("gid");
						String name = retriever.getString("name");
						boolean isEmergency = retriever.getOptBoolean("isEmergency", false);
						GroupList.Entry entry = new GroupList.Entry();
						entry.id = id;
						entry.name = name;
						callManager.originateGroupCall(entry, isEmergency);
						result = new JSONRPC2Response("OK", req.getID());
					} else {
						result = new JSONRPC2Response(new JSONRPC2Error(-32002, "EMERGENCY"), req.getID());
					}
				} else if (req.getMethod().equals("endCall")) {
					// endCall is carried out only while clientControl reports emergency delivery
					// complete; otherwise the reply is -32002 EMERGENCY and the call is left
					// running.
					if (emergencyComplete) {
						final NamedParamsRetriever retriever = new NamedParamsRetriever(req.getNamedParams());
						int index = retriever.getInt("index");
						// The reason string is turned into a value by CallEndReason.getValue
						// before ending the call.
						String reason = retriever.getString("reason");
						final Call call = callManager.getCall(index);
						if (call != null) {
							// getCall returns null for an index with no call, which is answered
							// INVALID_REQUEST rather than INVALID_PARAMS.
							call.endCall(CallEndReason.getValue(reason));
							result = new JSONRPC2Response("OK", req.getID());
						} else {
							result = new JSONRPC2Response(JSONRPC2Error.INVALID_REQUEST, req.getID());
						}
					} else {
						result = new JSONRPC2Response(new JSONRPC2Error(-32002, "EMERGENCY"), req.getID());
					}
				} else if (req.getMethod().equals("answerCall")) {
					final NamedParamsRetriever retriever = new NamedParamsRetriever(req.getNamedParams());
					int index = retriever.getInt("index");
					final Call call = callManager.getCall(index);
					if (call != null) {
						call.answer();
						result = new JSONRPC2Response("OK", req.getID());
					} else {
						result = new JSONRPC2Response(JSONRPC2Error.INVALID_REQUEST, req.getID());
					}
				} else if (req.getMethod().equals("floorRequest")) {
					final NamedParamsRetriever retriever = new NamedParamsRetriever(req.getNamedParams());
					int index = retriever.getInt("index");
					// The recorder-busy check comes before the call lookup, so a busy recorder
					// gives -32001 RECORDER_BUSY even for an index with no call.
					if (callManager.getRecorderBusy()) {
						Debug.debug0(2, "RCP: recorder busy in floorRequest");
						result = new JSONRPC2Response(new JSONRPC2Error(-32001, "RECORDER_BUSY"), req.getID());
					} else {
						Call call = callManager.getCall(index);
						if (call != null) {
							call.floorRequest();
							result = new JSONRPC2Response("OK", req.getID());
						} else {
							result = new JSONRPC2Response(JSONRPC2Error.INVALID_REQUEST, req.getID());
						}
					}
				} else if (req.getMethod().equals("floorRelease")) {
					final NamedParamsRetriever retriever = new NamedParamsRetriever(req.getNamedParams());
					int index = retriever.getInt("index");
					final Call call = callManager.getCall(index);
					if (call != null) {
						call.floorRelease();
						result = new JSONRPC2Response("OK", req.getID());
					} else {
						result = new JSONRPC2Response(JSONRPC2Error.INVALID_REQUEST, req.getID());
					}
				} else if (req.getMethod().equals("startEmergencyCall")) {
					boolean start = false;
					// An active emergency means startEmergencyCall is never called, and start
					// stays false.
					if (!emergency) {
						start = clientControl.startEmergencyCall();
					}
					// Both an already active emergency and a false return from clientControl give
					// the same -32002 EMERGENCY reply.
					if (start) {
						result = new JSONRPC2Response("OK", req.getID());
					} else {
						result = new JSONRPC2Response(new JSONRPC2Error(-32002, "EMERGENCY"), req.getID());
					}
				} else if (req.getMethod().equals("cancelEmergencyCall")) {
					final NamedParamsRetriever retriever = new NamedParamsRetriever(req.getNamedParams());
					// index defaults to -1, which selects cancelling the emergency as a whole
					// rather than one call.
					int index = retriever.getOptInt("index", -1);
					// Three cases: index 0 or more cancels that call if it is an emergency call
					// this side initiated; index -1 with delivery complete is INVALID_REQUEST;
					// index -1 with delivery incomplete calls clientControl.cancelEmergencyCall.
					if ((index >= 0) || (emergencyComplete)) {
						if (index >= 0) {
							final Call call = callManager.getCall(index);
							// An index that maps to no call, or to a call not initiated as an
							// emergency, gives INVALID_REQUEST.
							if ((call != null) && (call.isInitiatedEmergencyCall())) {
								call.cancelEmergency();
								result = new JSONRPC2Response("OK", req.getID());
							} else {
								result = new JSONRPC2Response(JSONRPC2Error.INVALID_REQUEST, req.getID());
							}
						} else {
							result = new JSONRPC2Response(JSONRPC2Error.INVALID_REQUEST, req.getID());
						}
					} else {
						// For example, a request with no index while emergency delivery is still
						// incomplete reaches this line and is answered OK.
						clientControl.cancelEmergencyCall();
						result = new JSONRPC2Response("OK", req.getID());
					}
				} else if (req.getMethod().equals("escalateToEmergency")) {
					final NamedParamsRetriever retriever = new NamedParamsRetriever(req.getNamedParams());
					int index = retriever.getInt("index");
					final Call call = callManager.getCall(index);
					// Only group calls can be escalated; any other call, or no call at the index,
					// gives INVALID_REQUEST.
					if ((call != null) && (call.isGroupCall())) {
						call.escalateToEmergency();
						result = new JSONRPC2Response("OK", req.getID());
					} else {
						result = new JSONRPC2Response(JSONRPC2Error.INVALID_REQUEST, req.getID());
					}
				}
			} catch (JSONRPC2Error err) {
				return new JSONRPC2Response(err, req.getID());
			} catch (Exception ex) {
				Debug.exception(ex);
			} finally {
				if (result == null) {
					result = new JSONRPC2Response(JSONRPC2Error.INVALID_PARAMS, req.getID());
				}
			}
			return result;
		}
	}

	/**
	 * Requests location information for contacts, a single group, several groups or call
	 * participants through locationManager.
	 */
	final class LocationHandler implements RequestHandler {
		@Override
		public String[] handledRequests() {
			return new String[] { "getLocationInformation" };
		}
		@Override
		public final JSONRPC2Response process(final JSONRPC2Request req, final MessageContext ctx) {
			JSONRPC2Response result = null;
			try {
				// All five selectors are read up front as optional; only the first one that
				// matches, in the order below, is used.
				if (req.getMethod().equals("getLocationInformation")) {
					final NamedParamsRetriever retriever = new NamedParamsRetriever(req.getNamedParams());
					final List listContacts = retriever.getOptList("contacts", null);
					// gid defaults to -1, so an absent gid counts as unset in the single-group
					// test below.
					final int gid = retriever.getOptInt("gid", -1);
					final String name = retriever.getOptString("name", null);
					final List listGroups = retriever.getOptList("groups",  null);
					final List listParticipants = retriever.getOptList("participants", null);
					// contacts takes precedence, so a request carrying both contacts and groups
					// only queries the contacts.
					if (listContacts != null) {
						final ContactList.Entry[] contacts = new ContactList.Entry[listContacts.size()];
						for (int i = 0; i < listContacts.size(); i++) {
							final NamedParamsRetriever contactRetriever = new NamedParamsRetriever((Map) listContacts.get(i));
							final int id = contactRetriever.getInt("uid");
							final String username = contactRetriever.getString("username");
							contacts[i] = new ContactList.Entry();
							contacts[i].id = id;
							contacts[i].username = username;
						}
						// Each branch builds its entries before checking locationManager, so bad
						// elements still fail with INVALID_PARAMS even when no manager is set.
						if (locationManager != null) {
							locationManager.getLocationInformation(contacts);
							result = new JSONRPC2Response("OK", req.getID());
						}
					} else if ((gid > 0) || (name != null)) {
						GroupList.Entry entry = new GroupList.Entry();
						entry.id = gid;
						entry.name = name;
						if (locationManager != null) {
							locationManager.getLocationInformation(entry);
							result = new JSONRPC2Response("OK", req.getID());
						}
					} else if (listGroups != null) {
						final GroupList.Entry[] groups = new GroupList.Entry[listGroups.size()];
						for (int i = 0; i < listGroups.size(); i++) {
							final NamedParamsRetriever groupRetriever = new NamedParamsRetriever((Map) listGroups.get(i));
							final int id = groupRetriever.getInt("gid");
							final String groupName = groupRetriever.getString("name");
							groups[i] = new GroupList.Entry();
							groups[i].id = id;
							groups[i].name = groupName;
						}
						if (locationManager != null) {
							locationManager.getLocationInformation(groups);
							result = new JSONRPC2Response("OK", req.getID());
						}
					} else if (listParticipants != null) {
						final Participant[] participants = new Participant[listParticipants.size()];
						for (int i = 0; i < listParticipants.size(); i++) {
							final NamedParamsRetriever participantRetriever = new NamedParamsRetriever((Map) listParticipants.get(i));
							participants[i] = new Participant();
							participants[i].userId = participantRetriever.getInt("uid");
							participants[i].name = participantRetriever.getString("username");
						}
						if (locationManager != null) {
							locationManager.getLocationInformation(participants);
							result = new JSONRPC2Response("OK", req.getID());
						}
					} else {
						// With no selector at all, the contact overload is called with null.
						if (locationManager != null) {
							// The cast picks the ContactList.Entry array overload, since a bare
							// null would match several overloads.
							locationManager.getLocationInformation((ContactList.Entry[]) null);
							result = new JSONRPC2Response("OK", req.getID());
						}
					}
					// A null result here means locationManager was unset, so the reply is
					// INVALID_REQUEST instead of the finally block's INVALID_PARAMS.
					if (result == null) {
						result = new JSONRPC2Response(JSONRPC2Error.INVALID_REQUEST, req.getID());
					}
				}
			} catch (JSONRPC2Error err) {
				return new JSONRPC2Response(err, req.getID());
			} catch (Exception ex) {
				Debug.exception(ex);
			} finally {
				if (result == null) {
					result = new JSONRPC2Response(JSONRPC2Error.INVALID_PARAMS, req.getID());
				}
			}
			return result;
		}
	}

	final class MessageHandler implements RequestHandler {
		@Override
		public String[] handledRequests() {
			return new String[] { "getMessageList", "getMessage", "sendMessage", "statusMessage", "markAllMessagesAsRead", "deleteAllMessages",
					"getMessageStatusList", "getMessageDeliveryStatus", "setMessageSortOrder", "getMessageManagerVersion" };
		}
		@Override
		public JSONRPC2Response process(JSONRPC2Request req, MessageContext ctx) {
			JSONRPC2Response result = null;
			try {
				if (req.getMethod().equals("getMessageList")) {
					final NamedParamsRetriever retriever = new NamedParamsRetriever(req.getNamedParams());
					// page and sinceMid default to -1 and sinceTimestamp to -1, and each counts as
					// absent only through the range checks below.
					final int page = retriever.getOptInt("page", -1);
					final int sinceMid = retriever.getOptInt("sinceMid", -1);
					final long sinceTimestamp = retriever.getOptLong("sinceTimestamp", -1);
					if (messageManager != null) {
						// The message manager version picks the paging style: version 1 needs page
						// greater than 0, and a later version needs sinceMid 0 or more or a
						// positive sinceTimestamp.
						if ((page > 0) && (messageManager.getVersion() == 1)) {
							messageManager.getMessageList(page);
							result = new JSONRPC2Response("OK", req.getID());
						} else if (((sinceMid >= 0) || (sinceTimestamp > 0)) && (messageManager.getVersion() > 1)) {
							// sinceTimestamp is taken as milliseconds since the epoch by the Date
							// constructor; a non-positive value is passed as null.
							messageManager.getMessageList(
									sinceMid,
									(sinceTimestamp > 0) ? new Date(sinceTimestamp) : null
							);
							result = new JSONRPC2Response("OK", req.getID());
						} else {
							result = new JSONRPC2Response(JSONRPC2Error.INVALID_REQUEST, req.getID());
						}
					} else {
						result = new JSONRPC2Response(JSONRPC2Error.INVALID_REQUEST, req.getID());
					}
				} else if (req.getMethod().equals("getMessage")) {
					final NamedParamsRetriever retriever = new NamedParamsRetriever(req.getNamedParams());
					final int mid = retriever.getInt("mid");
					if (messageManager != null) {
						messageManager.getMessage(mid);
						result = new JSONRPC2Response("OK", req.getID());
					} else {
						result = new JSONRPC2Response(JSONRPC2Error.INVALID_REQUEST, req.getID());
					}
				} else if (req.getMethod().equals("sendMessage")) {
					final NamedParamsRetriever retriever = new NamedParamsRetriever(req.getNamedParams());
					Message message = new Message();
					// The sender is the stored username, not anything from the request; it is null
					// if setUsername was never called.
					message.sender = username;
					// toGid defaults to 0 when no group receiver is given.
					message.receiverGid = retriever.getOptInt("toGid", 0);
					// The true argument lets an empty group name through as an empty string rather
					// than rejecting it.
					message.receiverGroup = retriever.getOptString("toGroupName", true, null);
					final List listContacts = retriever.getOptList("toContacts", null);
					if (listContacts != null) {
						final MessageReceiver[] receivers = new MessageReceiver[listContacts.size()];
						for (int i = 0; i < listContacts.size(); i++) {
							final NamedParamsRetriever contactRetriever = new NamedParamsRetriever((Map) listContacts.get(i));
							receivers[i] = new MessageReceiver(
									contactRetriever.getOptInt("uid", 0),
									contactRetriever.getOptString("username", true, null)
							);
						}
						message.receiverContacts = receivers;
					}
					// The message timestamp is the local time at which the request is handled.
					message.timestamp = new Date();
					message.message = retriever.getOptString("textMessage", true, null);
					message.imageMessage = retriever.getOptString("imageMessage", true, null);
					// type bits: 1 = text, 2 = image
					message.type = 0;
					if (message.message != null) {
						message.type |= 1;
					}
					if (message.imageMessage != null) {
						message.type |= 2;
					}
					// The message is fully built before this check, so a missing manager only
					// shows up as INVALID_REQUEST after parameter parsing has succeeded.
					if (messageManager != null) {
						messageManager.sendMessage(message);
						result = new JSONRPC2Response("OK", req.getID());
					} else {
						result = new JSONRPC2Response(JSONRPC2Error.INVALID_REQUEST, req.getID());
					}
				} else if (req.getMethod().equals("statusMessage")) {
					final NamedParamsRetriever retriever = new NamedParamsRetriever(req.getNamedParams());
					final int mid = retriever.getInt("mid");
					final String status = retriever.getString("status");
					if (messageManager != null) {
						// The status string is turned into a MessageStatus by
						// MessageStatus.fromString before being passed on.
						messageManager.statusMessage(mid, MessageStatus.fromString(status));
						result = new JSONRPC2Response("OK", req.getID());
					} else {
						result = new JSONRPC2Response(JSONRPC2Error.INVALID_REQUEST, req.getID());
					}
				} else if (req.getMethod().equals("markAllMessagesAsRead")) {
					if (messageManager != null) {
						messageManager.markAllMessagesAsRead();
						result = new JSONRPC2Response("OK", req.getID());
					} else {
						result = new JSONRPC2Response(JSONRPC2Error.INVALID_REQUEST, req.getID());
					}
				} else if (req.getMethod().equals("deleteAllMessages")) {
					if (messageManager != null) {
						messageManager.deleteAllMessages();
						result = new JSONRPC2Response("OK", req.getID());
					} else {
						result = new JSONRPC2Response(JSONRPC2Error.INVALID_REQUEST, req.getID());
					}
				} else if (req.getMethod().equals("getMessageStatusList")) {
					if (messageManager != null) {
						messageManager.getMessageStatusList();
						result = new JSONRPC2Response("OK", req.getID());
					} else {
						result = new JSONRPC2Response(JSONRPC2Error.INVALID_REQUEST, req.getID());
					}
				} else if (req.getMethod().equals("getMessageDeliveryStatus")) {
					final NamedParamsRetriever retriever = new NamedParamsRetriever(req.getNamedParams());
					final int mid = retriever.getInt("mid");
					if (messageManager != null) {
						messageManager.getMessageDeliveryStatus(mid);
						result = new JSONRPC2Response("OK", req.getID());
					} else {
						result = new JSONRPC2Response(JSONRPC2Error.INVALID_REQUEST, req.getID());
					}
				} else if (req.getMethod().equals("setMessageSortOrder")) {
					final NamedParamsRetriever retriever = new NamedParamsRetriever(req.getNamedParams());
					final String order = retriever.getString("order");
					if (messageManager != null) {
						// The order string is converted by MessageSort.parseString; the reply is
						// OK whenever a manager is present.
						messageManager.setSortOrder(MessageSort.parseString(order));
						result = new JSONRPC2Response("OK", req.getID());
					} else {
						result = new JSONRPC2Response(JSONRPC2Error.INVALID_REQUEST, req.getID());
					}
				} else if (req.getMethod().equals("getMessageManagerVersion")) {
					if (messageManager != null) {
						final int version = messageManager.getVersion();
						// The version is returned as a plain number result, the same value that
						// selects the paging style in getMessageList.
						result = new JSONRPC2Response(Integer.valueOf(version), req.getID());
					} else {
						result = new JSONRPC2Response(JSONRPC2Error.INVALID_REQUEST, req.getID());
					}
				}
			} catch (JSONRPC2Error err) {
				return new JSONRPC2Response(err, req.getID());
			} catch (Exception ex) {
				Debug.exception(ex);
			} finally {
				if (result == null) {
					result = new JSONRPC2Response(JSONRPC2Error.INVALID_PARAMS, req.getID());
				}
			}
			return result;
		}
	}
}
