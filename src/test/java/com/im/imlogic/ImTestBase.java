/*
 * Gives every Robolectric test a shared harness: a module event listener that records each
 * callback as a short string, a fixed config, a connected Wi-Fi network, and manual driving of the
 * SDK's work-thread looper and the main looper. A test calls start to install the listener, init
 * and log in, then uses settle or await to run queued work until the expected events appear.
 * Before each test the core's three loggers are reset. After it the SDK is logged out if it was
 * initialised and the listener is removed, so no state carries into the next test.
 */
package com.im.imlogic;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;

import com.im.imcore.IMBridger;
import com.im.imcore.IMCore;
import com.im.imlogic.utils.LvImLogs;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

/**
 * Shared set-up: an app, its config, a connected network (the device's part), and waiting for
 * the work thread and the main looper.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class ImTestBase {

    /**
     * Filled from callbacks that may run on the work thread or the main looper, so every access
     * goes through this list's own monitor.
     */
    protected final List<String> mEvents = new ArrayList<>();

    /**
     * Each callback becomes one space-separated string that tests compare exactly, so changing a
     * format breaks their assertions; authFailed leaves out errorStatus.
     */
    protected final IMBridger.IMModuleEventListener mEventListener = new IMBridger.IMModuleEventListener() {
        public void onIMConnected(Object context) { add("connected"); }
        public void onIMLosted() { add("losted"); }
        public void onQueryIMToken() { add("queryToken"); }
        public void onIMUserKicked(String fulluid, int type) { add("kicked " + fulluid + " " + type); }
        public void onIMTokenExpired(String token, String fulluid) { add("expired " + token + " " + fulluid); }
        public void onIMAuthSucceed(String token, String fulluid, long cnt) { add("auth " + token + " " + fulluid + " " + cnt); }
        public void onIMAuthFailed(String token, String fulluid, int errorCode, int errorStatus, boolean result) {
            add("authFailed " + token + " " + fulluid + " " + errorCode + " " + result);
        }
    };

    protected void add(String event) {
        synchronized (mEvents) {
            mEvents.add(event);
        }
    }

    /**
     * Returns a copy taken under the lock, so a test can index into it while further events
     * arrive.
     */
    protected List<String> events() {
        synchronized (mEvents) {
            return new ArrayList<>(mEvents);
        }
    }

    protected static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    protected static IMConfig newConfig() {
        IMConfig config = new IMConfig();
        config.host = "im.test:9000";
        config.mIsGroupEnabled = true;
        config.mAppXAID = "xaid";
        config.mAppUserCountry = "GB";
        return config;
    }

    protected static void setWifi() {
        ConnectivityManager cm = (ConnectivityManager) app().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED);
        shadowOf(cm).setActiveNetworkInfo(info);
    }

    /** Each test runs in a new app with new folders: the core's loggers start afresh, as in a new process. */
    @Before
    public void resetLoggers() {
        for (int type : new int[]{LvImLogs.CM_LogTypes_Nomarl, LvImLogs.CM_LogTypes_Connect, LvImLogs.CM_LogTypes_SendAck}) {
            IMCore.resetLogger(type);
        }
    }

    /** init and login as the app would, then wait for the core's answers. */
    protected IMConfig start(String user, String token) {
        // The listener is set before init, so the connected event raised during init and login is
        // recorded first.
        IMConfig config = newConfig();
        IMBridger.setEventListener(mEventListener);
        LVIMSDK.sharedInstance().init(app(), config);
        LVIMSDK.sharedInstance().login(user, token);
        settle();
        return config;
    }

    /** Runs what the work thread and the main looper hold until both are idle. */
    protected static void settle() {
        // Four passes over both loopers let work that hops between them a few times finish; longer
        // chains, or work on other real threads, need await instead.
        for (int i = 0; i < 4; i++) {
            shadowOf(LVIMSDK.sharedInstance().mWorkThread.getLooper()).idle();
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /** Waits (running the loopers) until the condition holds, for at most 10 s. */
    protected static void await(BooleanSupplier condition) {
        // The deadline is wall-clock time, and each 10 ms sleep lets real background threads
        // progress between settles; an interrupt fails the test.
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            settle();
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    @After
    public void stopSdk() {
        // Only an initialised SDK is logged out, and settle runs that logout's queued work before
        // the listener is cleared.
        if (LVIMSDK.sharedInstance().getConfig() != null) {
            LVIMSDK.sharedInstance().logout();
            settle();
        }
        IMBridger.setEventListener(null);
    }
}
