/*
 * Holds one app listener and relays conversation changes and unread-count changes to it as posts
 * on the main looper. The callbacks always run later on the main thread, even when the caller is
 * already on it.
 */
package com.im.imlogic;

import android.os.Handler;
import android.os.Looper;

import com.im.imcore.IMBridger;

/**
 * Tells the app's conversation listener, on the main looper, that the conversations or the unread
 * number changed.
 */
public class LVIMConversationManager {
    private volatile IMBridger.IMConversationListener mListener;

    public void setConversationListener(IMBridger.IMConversationListener listener) {
        mListener = listener;
    }

    public void notifyMessage(IMMsg msg) {
        post(false);
    }

    public void refreshUnReadNumber() {
        post(true);
    }

    private void post(final boolean unReadNumber) {
        // The listener is read once into a local, so a concurrent setConversationListener(null)
        // can't clear it between the check and the post. The listener current at post time is the
        // one called.
        final IMBridger.IMConversationListener listener = mListener;
        if (listener == null) {
            return;
        }
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (unReadNumber) {
                    listener.onAllUnReadNumberRefreshed();
                } else {
                    listener.onConversationRefreshed();
                }
            }
        });
    }
}
