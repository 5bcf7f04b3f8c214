/*
 * Receive and event messages share dispatch and differ only in fromType, 0 or 1; the sflow
 * argument is dropped. Each message is posted to the main looper and counted in mPendingCount
 * until its task runs, so size reports how many are still queued. A read-time event goes to
 * onIMMessageReadedForStime and skips the conversation refresh; every other message reaches
 * onIMReceiveMessageHandler and then the conversation manager.
 */
package com.im.imlogic;

import android.os.Handler;
import android.os.Looper;

import com.im.imcore.IMBridger;

import java.util.concurrent.atomic.AtomicLong;

/**
 * Queues received and event messages onto the main looper and hands each to the receive
 * listener, then refreshes the conversations.
 */
public class IMMessageDispatcher {
    /**
     * Created lazily on the first getInstance call.
     */
    private static IMMessageDispatcher _instance;
    private final AtomicLong mPendingCount = new AtomicLong(0);

    public static IMMessageDispatcher getInstance() {
        if (_instance == null) {
            synchronized (IMMessageDispatcher.class) {
                if (_instance == null) {
                    _instance = new IMMessageDispatcher();
                }
            }
        }
        return _instance;
    }

    public long size() {
        return mPendingCount.get();
    }

    public int dispatchReceiveMessage(IMMsg msg, int dmodel, int cflow, int sflow, IMBridger.IMReceiveMessageListener listener) {
        return dispatch(msg, dmodel, cflow, 0, listener);
    }

    public int dispatchEventsMessage(IMMsg msg, int dmodel, int cflow, int sflow, IMBridger.IMReceiveMessageListener listener) {
        return dispatch(msg, dmodel, cflow, 1, listener);
    }

    private int dispatch(final IMMsg msg, final int dmodel, final int cflow, final int fromType, final IMBridger.IMReceiveMessageListener listener) {
        // Returns 1 and posts nothing when the message or listener is null; otherwise it returns 0
        // once posted.
        if (msg == null || listener == null) {
            return 1;
        }
        // Group and chatroom messages are keyed by toID, private ones by the sender, so a private
        // message from u2 to u1 goes to session "u2".
        final String sessionID = (msg.isGroupMessage() || msg.isChatroomMessage()) ? msg.toID : msg.fromID;
        mPendingCount.incrementAndGet();
        // The task runs later on the main thread, never before dispatch returns, even when called
        // from the main thread.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                // Decremented first, so size no longer counts a message once its handling has
                // begun.
                mPendingCount.decrementAndGet();
                if (fromType == 1 && msg.subType == LVIMMsgTypeDefine.LVIM_SUB_TYPE_MESSAGE_READ_TIME) {
                    listener.onIMMessageReadedForStime(sessionID, msg.stime);
                    return;
                }
                listener.onIMReceiveMessageHandler(sessionID, msg, 0, dmodel, cflow, fromType);
                LVIMSDK.sharedInstance().getConversationManager().notifyMessage(msg);
            }
        });
        return 0;
    }
}
