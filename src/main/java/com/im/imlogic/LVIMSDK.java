/*
 * A process-wide singleton that wires the library together. init stores the config and
 * application, builds fresh message, conversation and group managers plus an UnreadSyncManager
 * handed to the group manager, and starts the work thread. login needs a prior init and hands the
 * user to IMCore.connect; logout clears the login flag and disconnects. mHost is reset to
 * config.host at each init and can then be replaced by setHost.
 */
package com.im.imlogic;

import android.app.Application;
import android.os.HandlerThread;

import app.im.messaging.UnreadSyncManager;

import com.im.imcore.IMCore;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Entry point of the library: init with the app and its config, then login. Holds the managers,
 * the work thread the core answers on, and the host the core connects to.
 */
public final class LVIMSDK {
    private static LVIMSDK _instance;

    public HandlerThread mWorkThread;
    public final AtomicInteger mWorkState = new AtomicInteger(0);
    public UnreadSyncManager mLogic;

    private IMConfig mConfig;
    private String mUserID;
    private String mHost;
    private int mUnReadMsgNumber;
    private LVIMMsgManager mMsgManager;
    private LVIMConversationManager mConversationManager;
    private LVIMGroupManager mGroupManager;

    public static LVIMSDK sharedInstance() {
        if (_instance == null) {
            synchronized (LVIMSDK.class) {
                if (_instance == null) {
                    _instance = new LVIMSDK();
                }
            }
        }
        return _instance;
    }

    public int init(Application app, IMConfig config) {
        if (app == null || config == null) {
            return -1;
        }
        mConfig = config;
        mHost = config.host;
        IMBaseHelper.getInstance().setApplication(app);
        // The config's debug flag chooses between the debug and the release app key.
        IMBaseHelper.getInstance().setAppKey(config.mIsDebugMode);
        // Each init replaces the managers, so references taken before a second init still point to
        // the old ones.
        mMsgManager = new LVIMMsgManager();
        mConversationManager = new LVIMConversationManager();
        mGroupManager = new LVIMGroupManager();
        mLogic = new UnreadSyncManager();
        mGroupManager.setImLogic(mLogic);
        // The thread is reused across inits while it is alive. It is replaced only if it was never
        // started or has ended.
        if (mWorkThread == null || !mWorkThread.isAlive()) {
            mWorkThread = new HandlerThread("LVIMSDK-work");
            mWorkThread.start();
        }
        // Goes from 0 to 1 once init has run.
        mWorkState.set(1);
        return 0;
    }

    public int login(String userID, String token) {
        if (mConfig == null) {
            return -1;
        }
        if (userID == null || userID.isEmpty()) {
            return -2;
        }
        mUserID = userID;
        mConfig.mAppUserID = userID;
        // Login is marked on the config before IMCore.connect runs, and the connect code is
        // returned unchanged.
        mConfig.setAppUserLoginSuccessed(true);
        return IMCore.connect(userID, token);
    }

    public void logout() {
        if (mConfig != null) {
            mConfig.setAppUserLoginSuccessed(false);
        }
        // Disconnect runs even when init was never called.
        IMCore.disconnect(false);
    }

    public IMConfig getConfig() {
        return mConfig;
    }

    public String getAppID() {
        return IMBaseHelper.getInstance().getAppID();
    }

    public String getUserID() {
        return mUserID;
    }

    public String getHost() {
        return mHost;
    }

    public void setHost(String host) {
        mHost = host;
    }

    public int getUnReadMsgNumber() {
        return mUnReadMsgNumber;
    }

    public void setUnReadMsgNumber(int number) {
        mUnReadMsgNumber = number;
        // Before init there is no conversation manager, so the number is stored without any
        // notification.
        if (mConversationManager != null) {
            mConversationManager.refreshUnReadNumber();
        }
    }

    public LVIMMsgManager getMsgManager() {
        return mMsgManager;
    }

    public LVIMConversationManager getConversationManager() {
        return mConversationManager;
    }

    public LVIMGroupManager getGroupManager() {
        return mGroupManager;
    }
}
