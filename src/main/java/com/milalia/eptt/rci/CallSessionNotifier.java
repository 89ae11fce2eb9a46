/*
 * Sends JSON-RPC 2.0 notifications about one call slot through the RciServer, where the slot is
 * fixed by the index given at construction. setCall binds the current ActiveCall, and every
 * notification then carries both the slot index and that call's callId, so setCall has to run
 * first. Each method builds a parameter map, wraps it with a fixed method name and sends its
 * string form. Exceptions are caught, and only notifyStateChange logs them, so a missing call or a
 * failed send otherwise passes silently. Participants are encoded with
 * CallNotifier.participantToMap so that they match the callStart format.
 */
package com.milalia.eptt.rci;

import com.milalia.eptt.core.common.CallDropReason;
import com.milalia.eptt.core.common.CallEndReason;
import com.milalia.eptt.core.common.CallState;
import com.milalia.eptt.core.common.LocationInfo;
import com.milalia.eptt.core.common.Participant;
import com.milalia.eptt.core.common.VoiceQualityRxReport;
import com.milalia.eptt.core.common.VoiceQualityTxReport;
import com.milalia.eptt.core.platform.Debug;
import com.thetransactioncompany.jsonrpc2.JSONRPC2Notification;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class CallSessionNotifier {
    private final RciServer sender;
    /**
     * The slot number is sent as index in every notification; it stays fixed while the bound call
     * may change.
     */
    private final int callIndex;
    /**
     * This stays null until setCall runs. While it is null, every notify method fails on
     * getCallId, the exception is caught, and nothing is sent.
     */
    private ActiveCall currentCall = null;

    CallSessionNotifier(RciServer sender, int callIndex) {
        this.sender = sender;
        this.callIndex = callIndex;
    }

    /**
     * Replaces the bound call without clearing any other state, so later notifications from this
     * slot carry the new call's callId.
     */
    public final void setCall(ActiveCall call) {
        currentCall = call;
    }

    /**
     * The state is sent as a name through CallState.getName, the same lookup used for the debug
     * log line.
     */
    public final void notifyStateChange(int state) {
        Debug.debug1(64, "CO-RCI: stateChange: ", CallState.getName(state));

        try {
            Map map = new HashMap<>();
            map.put("index", callIndex);
            map.put("callId", currentCall.getCallId());
            map.put("state", CallState.getName(state));
            JSONRPC2Notification req = new JSONRPC2Notification("callStateChange", map);
            sender.send(req.toString());
        } catch (Exception e) {
            // Only this method reports its failure, at debug level 16, instead of dropping it.
            Debug.debug0(16, e.toString());
        }
    }

    public final void notifyParticipantsUpdate() {
        try {
            Participant[] participants = null;
            ArrayList part_list = new ArrayList();

            // Sends the whole current participant list rather than only the changes; a null array
            // goes out as an empty list.
            if ((participants = currentCall.getParticipants()) != null) {
                for (Participant part : participants) {
                    part_list.add(CallNotifier.participantToMap(part));
                }
            }
            Map map = new HashMap<>();
            map.put("index", callIndex);
            map.put("callId", currentCall.getCallId());
            map.put("participants", part_list);
            JSONRPC2Notification req = new JSONRPC2Notification("callUpdate", map);
            sender.send(req.toString());
        } catch (Exception e) { }
    }

    public final void notifyCallEnded(boolean byUser, int reason) {
        try {
            Map map = new HashMap<>();
            map.put("index", callIndex);
            map.put("callId", currentCall.getCallId());
            // byUser is published under the key byMe.
            map.put("byMe", byUser);
            map.put("reason", CallEndReason.getName(reason));
            JSONRPC2Notification req = new JSONRPC2Notification("callEnded", map);
            sender.send(req.toString());
        } catch (Exception e) { }
    }

    /**
     * The reason is sent as a CallDropReason name, which is a different lookup from the
     * CallEndReason names used by callEnded.
     */
    public final void notifyCallDropped(int reason) {
        try {
            Map map = new HashMap<>();
            map.put("index", callIndex);
            map.put("callId", currentCall.getCallId());
            map.put("reason", CallDropReason.getName(reason));
            JSONRPC2Notification req = new JSONRPC2Notification("callDropped", map);
            sender.send(req.toString());
        } catch (Exception e) { }
    }

    /**
     * Builds a nested location map that holds only the fields whose bit is set in info.valid.
     * Example: if valid has only the latitude and longitude bits, the location map holds those two
     * keys, plus timestamp if it is greater than zero.
     */
    public final void notifyLocation(int userId, LocationInfo info) {
        try {
            Map locmap = new HashMap<>();

            // Each test masks one flag and compares the result with the flag itself, so a field is
            // included only if all bits of that flag are set.
            if ((info.valid & LocationInfo.IS_VALID_LATITUDE) == LocationInfo.IS_VALID_LATITUDE) {
                locmap.put("latitude", info.latitude);
            }

            if ((info.valid & LocationInfo.IS_VALID_LONGITUDE) == LocationInfo.IS_VALID_LONGITUDE) {
                locmap.put("longitude", info.longitude);
            }

            if ((info.valid & LocationInfo.IS_VALID_ALTITUDE) == LocationInfo.IS_VALID_ALTITUDE) {
                locmap.put("altitude", info.altitude);
            }

            if ((info.valid & LocationInfo.IS_VALID_HEADING) == LocationInfo.IS_VALID_HEADING) {
                locmap.put("heading", info.heading);
            }

            if ((info.valid & LocationInfo.IS_VALID_SPEED) == LocationInfo.IS_VALID_SPEED) {
                locmap.put("speed", info.speed);
            }

            if ((info.valid & LocationInfo.IS_VALID_ACCURACY) == LocationInfo.IS_VALID_ACCURACY) {
                locmap.put("accuracy", info.accuracy);
            }

            // A timestamp of zero or below is treated as absent.
            if (info.timestamp > 0) {
                locmap.put("timestamp", info.timestamp);
            }
            Map map = new HashMap<>();
            map.put("index", callIndex);
            map.put("callId", currentCall.getCallId());
            map.put("userId", userId);
            map.put("location", locmap);
            JSONRPC2Notification req = new JSONRPC2Notification("callLocation", map);
            sender.send(req.toString());
        } catch (Exception e) { }
    }

    /**
     * floorIdle, floorDeny and floorRevoke carry only index and callId.
     */
    public final void notifyFloorIdle() {
        try {
            Map map = new HashMap<>();
            map.put("index", callIndex);
            map.put("callId", currentCall.getCallId());
            JSONRPC2Notification req = new JSONRPC2Notification("floorIdle", map);
            sender.send(req.toString());
        } catch (Exception e) { }
    }

    /**
     * The call slot goes out as index and the granted participant's index goes out as
     * participantIndex, so the two must not be swapped.
     */
    public final void notifyFloorGrant(int index) {
        try {
            Map map = new HashMap<>();
            map.put("index", callIndex);
            map.put("callId", currentCall.getCallId());
            map.put("participantIndex", index);
            JSONRPC2Notification req = new JSONRPC2Notification("floorGrant", map);
            sender.send(req.toString());
        } catch (Exception e) { }
    }

    public final void notifyFloorDeny() {
        try {
            Map map = new HashMap<>();
            map.put("index", callIndex);
            map.put("callId", currentCall.getCallId());
            JSONRPC2Notification req = new JSONRPC2Notification("floorDeny", map);
            sender.send(req.toString());
        } catch (Exception e) { }
    }

    public final void notifyFloorRevoke() {
        try {
            Map map = new HashMap<>();
            map.put("index", callIndex);
            map.put("callId", currentCall.getCallId());
            JSONRPC2Notification req = new JSONRPC2Notification("floorRevoke", map);
            sender.send(req.toString());
        } catch (Exception e) { }
    }

    /**
     * talkerName and radioId are added only when non-null, and the userId argument is published
     * under radioId. talker is passed to participantToMap, which reads its fields directly.
     */
    public final void notifyFloorTaken(Participant talker, boolean override, String name, String userId) {
        try {
            Map map = new HashMap<>();
            map.put("index", callIndex);
            map.put("callId", currentCall.getCallId());
            map.put("participant", CallNotifier.participantToMap(talker));
            map.put("overridePossible", override);

            if (name != null) {
                map.put("talkerName", name);
            }

            if (userId != null) {
                map.put("radioId", userId);
            }
            JSONRPC2Notification req = new JSONRPC2Notification("floorTaken", map);
            sender.send(req.toString());
        } catch (Exception e) { }
    }

    /**
     * exigent is published under the key forMe.
     */
    public final void notifyEmergencyCall(boolean exigent) {
        try {
            Map map = new HashMap<>();
            map.put("index", callIndex);
            map.put("callId", currentCall.getCallId());
            map.put("forMe", exigent);
            JSONRPC2Notification req = new JSONRPC2Notification("emergencyCall", map);
            sender.send(req.toString());
        } catch (Exception e) { }
    }

    /**
     * emergencyCancel and emergencyError carry only index and callId, with no reason.
     */
    public final void notifyEmergencyCancel() {
        try {
            Map map = new HashMap<>();
            map.put("index", callIndex);
            map.put("callId", currentCall.getCallId());
            JSONRPC2Notification req = new JSONRPC2Notification("emergencyCancel", map);
            sender.send(req.toString());
        } catch (Exception e) { }
    }

    public final void notifyEmergencyError() {
        try {
            Map map = new HashMap<>();
            map.put("index", callIndex);
            map.put("callId", currentCall.getCallId());
            JSONRPC2Notification req = new JSONRPC2Notification("emergencyError", map);
            sender.send(req.toString());
        } catch (Exception e) { }
    }

    /**
     * toneCommands carries the array passed in, in its given order.
     */
    public final void notifyPlayTones(int[] tones) {
        try {
            Map map = new HashMap<>();
            map.put("index", callIndex);
            map.put("callId", currentCall.getCallId());
            map.put("toneCommands", tones);
            JSONRPC2Notification req = new JSONRPC2Notification("playTones", map);
            sender.send(req.toString());
        } catch (Exception e) { }
    }

    /**
     * Copies the transmit report fields one to one, under the same names.
     */
    public final void notifyVoiceQualityTx(VoiceQualityTxReport report) {
        try {
            Map map = new HashMap<>();
            map.put("index", callIndex);
            map.put("callId", currentCall.getCallId());
            map.put("networkType", report.networkType);
            map.put("signalStrength", report.signalStrength);
            map.put("txVoicePacketCount", report.txVoicePacketCount);
            map.put("floorRequestDuration", report.floorRequestDuration);
            map.put("floorRequestResendCount", report.floorRequestResendCount);
            JSONRPC2Notification req = new JSONRPC2Notification("voiceQualityTxReport", map);
            sender.send(req.toString());
        } catch (Exception e) { }
    }

    public final void notifyVoiceQualityRx(VoiceQualityRxReport report) {
        try {
            Map map = new HashMap<>();
            map.put("index", callIndex);
            map.put("callId", currentCall.getCallId());
            map.put("networkType", report.networkType);
            map.put("signalStrength", report.signalStrength);
            map.put("packetCount", report.packetCount);
            map.put("dropCount", report.dropCount);
            // The integer valid flag becomes a boolean, and any non-zero value sends true.
            map.put("valid", report.valid != 0);
            map.put("avgDelay", report.avgDelay);
            map.put("maxDelay", report.maxDelay);
            JSONRPC2Notification req = new JSONRPC2Notification("voiceQualityRxReport", map);
            sender.send(req.toString());
        } catch (Exception e) { }
    }
}
