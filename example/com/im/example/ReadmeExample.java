/*
 * Drives the IM SDK end to end under Robolectric against a local IMBackendServer. It gives the app
 * a package signature and a connected Wi-Fi network, then initialises and logs in. It writes and
 * reads back local history, creates a group, queries remote session messages and finally logs out.
 * SDK callbacks run on the SDK work thread or the main looper, so each one appends to mResults,
 * and waitFor pumps both loopers until the expected count appears. taken then drains mResults for
 * printing. The finally block always stops the server, even when a step throws.
 */
package com.im.example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;

import com.im.imcore.IMBridger;
import com.im.imlogic.IMBaseHelper;
import com.im.imlogic.IMConfig;
import com.im.imlogic.IMMsg;
import com.im.imlogic.LVIMGroup;
import com.im.imlogic.LVIMGroupManager;
import com.im.imlogic.LVIMMsgManager;
import com.im.imlogic.LVIMSDK;
import com.im.stub.IMBackendServer;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

/**
 * The README's example (no test): plays the app against the backend stand-in and prints each
 * result as an "EXAMPLE " line. Run it with `mvn -B -q -Pexample test`.
 */
@RunWith(RobolectricTestRunner.class)
public class ReadmeExample {

    /**
     * Callbacks append from looper threads while run reads and clears the list, so it is a
     * copy-on-write list.
     */
    private final List<String> mResults = new CopyOnWriteArrayList<>();

    private static void print(String line) {
        System.out.println("EXAMPLE " + line);
    }

    /** Lets the SDK's work thread and the main looper run until mResults holds n entries (10 s at most). */
    private void waitFor(int n) throws InterruptedException {
        // A missing callback makes the loop give up after 10 seconds, and the caller then prints
        // whatever was collected, possibly an empty string, instead of hanging.
        long end = System.currentTimeMillis() + 10000;
        // The do-while idles both loopers at least once even when n is already reached; waitFor(0)
        // after logout relies on this to flush queued work.
        do {
            // Runs the tasks queued on the SDK work thread's looper; anything they post to the
            // main looper is run by the next line.
            shadowOf(LVIMSDK.sharedInstance().mWorkThread.getLooper()).idle();
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        } while (mResults.size() < n && System.currentTimeMillis() < end);
    }

    /**
     * Joins and clears, so each printed line shows only the entries added since the previous call;
     * entries "a" and "b" become "a, b".
     */
    private String taken() {
        String s = String.join(", ", mResults);
        mResults.clear();
        return s;
    }

    @Test
    public void run() throws Exception {
        IMBackendServer server = new IMBackendServer();
        // start() returns the bound port, which is printed; config.host below is built from
        // getPort().
        print("backend stand-in on port " + server.start());
        try {
            // The device's part: the app signed, and a connected Wi-Fi network.
            Application app = RuntimeEnvironment.getApplication();
            // The app's package info is given a signature and reinstalled into the shadowed
            // package manager, so code that reads the package signatures finds one.
            PackageInfo pkg = app.getPackageManager().getPackageInfo(app.getPackageName(), 0);
            pkg.signatures = new Signature[]{new Signature("0123456789abcdef")};
            shadowOf(app.getPackageManager()).installPackage(pkg);
            ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
            shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                    ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));

            // Init and login, as the app does at start.
            IMConfig config = new IMConfig();
            // host is the only field IMConfig.invalid checks; a null or empty host makes the
            // config invalid.
            config.host = "127.0.0.1:" + server.getPort();
            config.mIsGroupEnabled = true;
            // Routes the session-message query to the local server, which
            // queryRemoteSessionMessage uses below.
            config.mIMQuerySessionMessageURL = server.url(IMBackendServer.MESSAGES);
            IMBaseHelper.getInstance().setIMAppIDKey("example-app", "example-key", "example-debug-key");
            LVIMSDK.sharedInstance().init(app, config);
            print("network type " + IMBaseHelper.getInstance().getNetworkType() + " (1 = Wi-Fi)");
            // The listener is set after init but before login, so the connect and auth callbacks
            // from login are captured.
            IMBridger.setEventListener(new IMBridger.IMModuleEventListener() {
                public void onIMConnected(Object context) { mResults.add("connected"); }
                public void onIMLosted() { mResults.add("lost"); }
                public void onQueryIMToken() { }
                public void onIMUserKicked(String fulluid, int type) { mResults.add("kicked"); }
                public void onIMTokenExpired(String token, String fulluid) { mResults.add("token expired"); }
                public void onIMAuthSucceed(String token, String fulluid, long cnt) { mResults.add("auth succeeded (unread " + cnt + ")"); }
                public void onIMAuthFailed(String token, String fulluid, int errorCode, int errorStatus, boolean result) {
                    mResults.add("auth failed " + errorCode);
                }
            });
            LVIMSDK.sharedInstance().login("u1", "token-u1");
            // Login completes asynchronously; two entries are awaited, a connection event and an
            // auth result.
            waitFor(2);
            print("login u1: " + taken());

            // A message to u2 in the local history, then the history read back.
            LVIMMsgManager messages = LVIMSDK.sharedInstance().getMsgManager();
            IMMsg msg = IMMsg.buildTextPrivateMessage(IMMsg.generateLocalMsgID(), "u2", "text", "hello u2", null, null, null, null, null);
            // Send state and ctime are set before the insert, so the stored row carries them.
            msg.send_state = IMMsg.LVIM_MESSAGE_SEND_STATE.LVIM_MESSAGE_SENT_SUCC_UNREAD;
            msg.ctime = System.currentTimeMillis();
            // Prints the database id that insertMessage returns for the stored row.
            print("insert message: dbid " + messages.insertMessage(3, msg));
            List<IMMsg> history = new ArrayList<>();
            // Fills history in place from the local store; nothing asynchronous is involved, so no
            // wait is needed.
            messages.queryLocalPrivateHistoryMessage("u2", 0, 20, true, history);
            List<String> contents = new ArrayList<>();
            for (IMMsg m : history) {
                contents.add(m.getMsgContent());
            }
            print("local history for u2: " + contents);

            // A group, then the groups of u1.
            LVIMGroupManager groups = LVIMSDK.sharedInstance().getGroupManager();
            // A nonzero return means the request was refused; waitFor(1) still runs, up to its
            // 10-second limit, but the refusal code is printed instead of results.
            int code = groups.createGroup("g1", "First group", "u1", null, new IMBridger.IMGroupListener<String>() {
                @Override
                public void onGroupOprationCallback(int errorCode, int userContext, String id) {
                    mResults.add("code " + errorCode + ", id " + id);
                }
            });
            waitFor(1);
            print("create group g1: " + (code == 0 ? taken() : "refused " + code));
            List<String> names = new ArrayList<>();
            // Read after the callback, so the new group should already be in the local list.
            for (LVIMGroup g : groups.localUserGroups()) {
                names.add(g.groupID + " (" + g.name + ")");
            }
            print("groups of u1: " + names);

            // Messages between u1 and u2 that the server holds, newest first.
            server.addMessage("u2", "u1", "hi u1");
            server.addMessage("u1", "u2", "how are you?");
            code = messages.queryRemoteSessionMessage("u2", 0, 20, 0, new IMBridger.IMQueryRemoteSessionMessageListener() {
                @Override
                public void onIMQueryRemoteSessionListCallback(int errorCode, int httpCode, int bizCode, List<IMMsg> list) {
                    List<String> got = new ArrayList<>();
                    // A null list, as on failure, is treated as empty, so the callback always adds
                    // exactly one entry and waitFor(1) returns.
                    for (IMMsg m : list == null ? new ArrayList<IMMsg>() : list) {
                        got.add(m.fromID + ": " + m.getMsgContent());
                    }
                    mResults.add("code " + errorCode + ", " + got);
                }
            });
            waitFor(1);
            print("remote session messages with u2: " + (code == 0 ? taken() : "refused " + code));

            LVIMSDK.sharedInstance().logout();
            // waitFor(0) pumps both loopers once, so queued logout work runs before the server
            // stops.
            waitFor(0);
        } finally {
            server.stop();
        }
    }
}
