/*
 * Bridges a core query callback to the main thread. The fields are public and final so the posted
 * task can read the manager and the app listener.
 */
package com.im.imlogic;

import android.os.Handler;
import android.os.Looper;

import com.im.imcore.IMBridger;

import org.json.JSONObject;

/**
 * Takes the answer of a remote session-message query and hands it, as a RemoteSessionResultTask,
 * to the main looper, where the task parses it and calls listener.
 */
public class RemoteSessionCallback implements IMBridger.IMQuerySessionMessageListener {
    public final LVIMMsgManager manager;
    public final IMBridger.IMQueryRemoteSessionMessageListener listener;

    public RemoteSessionCallback(LVIMMsgManager manager, IMBridger.IMQueryRemoteSessionMessageListener listener) {
        this.manager = manager;
        this.listener = listener;
    }

    @Override
    public void onIMQuerySessionMessageCallback(int errorCode, int httpCode, int bizCode, JSONObject resultJson) {
        // Because of the post, the listener runs later on the main thread and never inside the
        // core's callback, whatever thread that runs on.
        new Handler(Looper.getMainLooper()).post(new RemoteSessionResultTask(this, errorCode, httpCode, bizCode, resultJson));
    }
}
