/*
 * Implements ThreadedMessageManager over a DispatchMessageManager. It forwards sending, context
 * creation and lookup, counts, read state and deletion. Two methods reshape what they return.
 * getMessage swaps an oversized image for a chunk-count marker and sends the image to the RCI
 * server as separate imageChunk JSON-RPC notifications from a deferred task. The two
 * getMessagesByContext overloads strip the image from every message they return. Image data
 * therefore reaches clients only through getMessage, one message at a time.
 */
package com.milalia.eptt.dispatchrci;

import com.milalia.eptt.rci.RciServer;
import com.milalia.eptt.rci.ThreadedMessageManager;
import com.milalia.eptt.core.common.GroupList;
import com.milalia.eptt.core.platform.Debug;
import com.milalia.eptt.dispatchcommon.AsyncUtil;
import com.milalia.eptt.jcommon.messaging.LastSeenMessage;
import com.milalia.eptt.jcommon.messaging.ThreadedMessage;
import com.milalia.eptt.jcommon.messaging.ThreadedOutgoingMessage;
import com.thetransactioncompany.jsonrpc2.JSONRPC2Notification;

import java.util.Date;

public class RealRciThreadedMessageManager implements ThreadedMessageManager {

    private final DispatchMessageManager dmm;
    /**
     * Used only by getMessage to push image chunks as JSON-RPC notifications apart from the
     * method's own return value.
     */
    private final RciServer rcs;

    public RealRciThreadedMessageManager(DispatchMessageManager dmm, RciServer rcs){
        this.dmm = dmm;
        this.rcs = rcs;
    }

    @Override
    public long sendMessage(ThreadedOutgoingMessage msg) {
        return dmm.sendMessage(msg);
    }

    @Override
    public ThreadedMessage[] getMostRecentMessageMetaData() {
        return dmm.getMostRecentMessageMetaData();
    }

    @Override
    public ThreadedMessage getMessage(long mid, boolean includeImageData) {
        ThreadedMessage msg = dmm.getMessageByMid(mid, includeImageData);

        if( MessageHelpers.messageTooBig(msg)) {
            // The chunks are cut from the full image before the field is overwritten below.
            final String[] imageChunks = MessageHelpers.chunkImage(msg.image);
            Debug.debug1(64, "Doing message chunking with chunkCount=", imageChunks.length);
            try {
                // The returned message carries the text chunkCount=N in place of its image, for
                // example chunkCount=3 when the image was split into three chunks, so the client
                // knows how many imageChunk notifications to collect.
                msg.image = "chunkCount=" + imageChunks.length;

                // This extra final reference is what the anonymous Runnable captures.
                final String[]finalImageChunk = imageChunks;
                // Sending is deferred to a later task instead of running inside this call. Chunks
                // go out in index order from 0 to length-1, each packed with the total count and
                // its own index.
                AsyncUtil.invokeLater(new Runnable() {
                    @Override
                    public void run() {
                        for( int i = 0; i < finalImageChunk.length; i++ ) {
                            JSONRPC2Notification imageChunk = new JSONRPC2Notification("imageChunk",
                                    MessageHelpers.packChunk(finalImageChunk.length, i, finalImageChunk[i]));
                            rcs.send( imageChunk.toString() );
                        }
                    }
                });
            } catch( Exception e ) {
                // Only failures while preparing and scheduling the send land here; exceptions
                // thrown inside run occur later, on the deferred task, and are not caught by this
                // block.
                Debug.debug1(1, "DMML: Exception sending chunked message: ", e.toString());
            }
        }

        return msg;
    }

    @Override
    public void statusMessage(long mid, int status) {
        dmm.statusMessage(mid, status);
    }

    @Override
    public long createContextForGroup(int gid) {
        GroupList groupList = dmm.getGroupList();
        // With no group list or an unknown gid, the overload taking the raw gid is used, so the id
        // is still passed on.
        GroupList.Entry entry = groupList != null ? groupList.getEntryByGid(gid) : null;
        if (entry != null)
            return dmm.createContextForGroup(entry);

        return dmm.createContextForGroup(gid);
    }

    @Override
    public long createContextForAdhoc(int[] sari) {
        return dmm.createContextForAdhoc(sari);
    }

    @Override
    public long getContextForGroup(int gid, int[] sari) {
        return dmm.getContextForGroup(gid, sari);
    }

    @Override
    public long getContextForAdhoc(int[] sari) {
        return dmm.getContextForAdhoc(sari);
    }

    @Override
    public ThreadedMessage[] getMessagesByContext(long context, int offsetFromNewToReturn, int messageCount, boolean includeImageData) {
        ThreadedMessage[] msgs = dmm.getMessagesByContext(context, offsetFromNewToReturn, messageCount, includeImageData);
        // Image data is cleared on every returned message even when includeImageData is true; the
        // flag is still passed to dmm unchanged.
        if( msgs != null) {
            for(ThreadedMessage msg : msgs) {
                msg.image = null;
            }
        }
        return msgs;
    }

    @Override
    public ThreadedMessage[] getMessagesByContext(long context, Date startDate, Date endDate, int offsetFromNewToReturn, int messageCount, boolean includeImageData) {
        ThreadedMessage[] msgs = dmm.getMessagesByContext(context, startDate, endDate, offsetFromNewToReturn, messageCount, includeImageData);
        // Same image stripping as the other overload, applied to the result of the date-range
        // query.
        if( msgs != null) {
            for(ThreadedMessage msg : msgs) {
                msg.image = null;
            }
        }
        return msgs;
    }

    @Override
    public void markAllMessagesAsRead() {
        dmm.markAllMessagesAsRead();
    }

    @Override
    public void markAllMessagesAsRead(long contextId) {
        dmm.markAllMessagesAsRead(contextId);
    }

    @Override
    public void deleteAllMessages() {
        dmm.deleteAllMessages();
    }

    @Override
    public void deleteContext(long contextId) {
        dmm.deleteContext(contextId);
    }

    public int getTotalMessageCount() {
        return dmm.getTotalMessageCount();
    }

    @Override
    public int getMessageCount(long contextId) {
        return dmm.getMessageCount(contextId);
    }

    public int getUnopenedMessageCount() {
        return dmm.getUnopenedMessageCount();
    }

    @Override
    public int getUnopenedMessageCount(long contextId) {
        return dmm.getUnopenedMessageCount(contextId);
    }

    public int getNewMessageCount() {
        return dmm.getNewMessageCount();
    }

    @Override
    public int getNewMessageCount(long contextId) {
        return dmm.getNewMessageCount(contextId);
    }

    @Override
    public void resetAllNewMessageCounts() {
        // Maps to dmm's no-argument resetNewMessageCount, unlike the per-context overload below,
        // which passes the context id.
        dmm.resetNewMessageCount();
    }

    @Override
    public void resetNewMessageCount(long contextId) {
        dmm.resetNewMessageCount(contextId);
    }

    @Override
    public void getMessageDeliveryStatus(long messageId) {
        dmm.getMessageDeliveryStatus(messageId);
    }

    @Override
    public int getVersion() {
        return dmm.getVersion();
    }

    @Override
    public void setLastSeenMessageForContext(long contextId, long lastSeenMid) {
        dmm.setLastSeenMessageForContext(contextId, lastSeenMid);
    }

    @Override
    public LastSeenMessage getLastSeenMessageForContext(long contextId) {
        return dmm.getLastSeenMessageForContext(contextId);
    }
}
