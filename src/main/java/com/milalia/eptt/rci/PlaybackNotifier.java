/*
 * Sends JSON-RPC 2.0 notifications about call history and playback through the RciServer given at
 * construction. New history entries go out as callHistoryEntryAdded, and errors go out as
 * playbackError. The started, progress, paused and completed events all share the method name
 * playbackStatus, and only the keys sent alongside index tell them apart. Exceptions are caught
 * and dropped, so a failed send produces neither a notification nor an error.
 */
package com.milalia.eptt.rci;

import com.milalia.eptt.core.common.CallHistEntry;
import com.thetransactioncompany.jsonrpc2.JSONRPC2Notification;

import java.util.HashMap;
import java.util.Map;

public class PlaybackNotifier {
    private RciServer sender;

    PlaybackNotifier(RciServer sender) {
        this.sender = sender;
    }

    public final void notifyEntryAdded(CallHistEntry entry, boolean nonActive) {
        try {
            HashMap map = new HashMap<>();
            // NotificationMapper converts the entry, which is then nested under the key entry;
            // nonActive is passed through to that conversion.
            map.put("entry", NotificationMapper.callHistEntryToMap(entry, nonActive));
            JSONRPC2Notification req = new JSONRPC2Notification("callHistoryEntryAdded", map);
            sender.send(req.toString());
        } catch (Exception e) { }
    }

    public final void notifyPlaybackError(int index, String error) {
        try {
            Map map = new HashMap<>();
            map.put("index", index);
            map.put("error", error);
            JSONRPC2Notification req = new JSONRPC2Notification("playbackError", map);
            sender.send(req.toString());
        } catch (Exception e) { }
    }

    public final void notifyPlaybackStarted(int index, int numBursts) {
        try {
            Map map = new HashMap<>();
            map.put("index", index);
            map.put("started", true);
            // totalFrames carries the numBursts count.
            map.put("totalFrames", numBursts);
            JSONRPC2Notification req = new JSONRPC2Notification("playbackStatus", map);
            sender.send(req.toString());
        } catch (Exception e) { }
    }

    public final void notifyPlaybackProgress(int index, int numBursts, int currentBurst) {
        try {
            Map map = new HashMap<>();
            map.put("index", index);
            // numBursts is sent as burstPosition and currentBurst as callPosition, and a receiver
            // reads progress from these two keys.
            map.put("burstPosition", numBursts);
            map.put("callPosition", currentBurst);
            JSONRPC2Notification req = new JSONRPC2Notification("playbackStatus", map);
            sender.send(req.toString());
        } catch (Exception e) { }
    }

    public final void notifyPlaybackPaused(int index) {
        try {
            Map map = new HashMap<>();
            map.put("index", index);
            // paused and completed are only ever sent as true; this class has no matching false
            // message.
            map.put("paused", true);
            JSONRPC2Notification req = new JSONRPC2Notification("playbackStatus", map);
            sender.send(req.toString());
        } catch (Exception e) { }
    }

    public final void notifyPlaybackComplete(int index) {
        try {
            Map map = new HashMap<>();
            map.put("index", index);
            map.put("completed", true);
            JSONRPC2Notification req = new JSONRPC2Notification("playbackStatus", map);
            sender.send(req.toString());
        } catch (Exception e) { }
    }
}
