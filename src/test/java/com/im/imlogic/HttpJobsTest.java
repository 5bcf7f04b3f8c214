/*
 * Runs the SDK's HTTP jobs (remote session messages, session list, unread messages, IM config,
 * host switch, monitor config and push reports) plus the report hooks against a local
 * IMBackendServer started before and stopped after each test. login() sets app keys and a Wi-Fi
 * network, starts u1 and points the config's query URLs at that server. Listeners append strings
 * to mGot, which next() takes one at a time, and the request-stat listener records each request's
 * ok flag and URL in mStats. Config, switch and monitor queries keep pending flags and back-off
 * times, so liftBackOff() runs before each such query the test needs sent.
 */
package com.im.imlogic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.telephony.CellSignalStrength;
import android.telephony.TelephonyManager;

import com.im.imcore.IMBridger;
import com.im.imcore.IMCore;
import com.im.imhttp.IMHttpClient;
import com.im.imhttp.IMHttpRequest;
import com.im.imhttp.IMHttpResponse;
import com.im.stub.IMBackendServer;

import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.CellSignalStrengthLteBuilder;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.SignalStrengthBuilder;

public class HttpJobsTest extends ImTestBase {

    /**
     * The tests set KEY to pk1, which the push report expects, or to another value; SWITCHED is
     * the host a switch moves to.
     */
    private static final String KEY = "im.push.sign.key", SWITCHED = "http://10.2.2.2:9000";
    /**
     * One stub server per test instance, started in startServer and stopped in stopServer.
     */
    private final IMBackendServer mServer = new IMBackendServer();
    /**
     * Synchronized because listeners may add from other threads while next() removes from the test
     * thread.
     */
    private final List<String> mGot = Collections.synchronizedList(new ArrayList<String>());
    private final List<String> mStats = Collections.synchronizedList(new ArrayList<String>());

    private final IMHttpClient.CMHttpEventListener mHttp = new IMHttpClient.CMHttpEventListener() {
        public void onCMHttpEventFailed(IMHttpRequest req, IMHttpResponse resp) {
            // Failure lines carry the error code and whether both an error message and a monitored
            // exception were set.
            mGot.add("fail " + resp.mErrorCode + " " + (resp.mErrorMsg != null && req.mMonitorData.exception != null));
        }

        public void onCMHttpEventSuccessed(IMHttpRequest req, IMHttpResponse resp) {
            mGot.add("ok " + resp.mResponseCode + " " + resp.getStringContent());
        }
    };

    @Before
    public void startServer() {
        mServer.start();
        IMBaseHelper.getInstance().setIMRequestStatListener((url, ok, delay, t0, t1, code, msg, ex) -> mStats.add(ok + " " + url));
    }

    @After
    public void stopServer() {
        // Teardown undoes every global change a test may have made: proxy properties, the signing
        // key and both listeners, so nothing carries into later tests.
        mServer.stop();
        proxy(false);
        System.clearProperty(KEY);
        IMBaseHelper.getInstance().setIMRequestStatListener(null);
        IMBridger.setReportListener(null);
    }

    private IMConfig login() {
        IMBaseHelper.getInstance().setIMAppIDKey("app1", "key1", "dkey1");
        setWifi();
        IMConfig c = start("u1", "t1");
        // The URLs are set on the config that start returns, so every query after login goes to
        // the stub server.
        c.mIMQueryConfigURL = mServer.url(IMBackendServer.CONFIG);
        c.mIMQueryUnReadMessageURL = mServer.url(IMBackendServer.UNREAD);
        c.mIMQuerySessionListURL = mServer.url(IMBackendServer.SESSIONS);
        c.mIMQuerySessionMessageURL = mServer.url(IMBackendServer.MESSAGES);
        return c;
    }

    private void proxy(boolean on) {
        // The standard http.proxyHost and http.proxyPort properties send plain-HTTP requests from
        // clients that honour them through the stub server, so a request to another host, such as
        // SWITCHED, still reaches it.
        if (on) {
            System.setProperty("http.proxyHost", "127.0.0.1");
            System.setProperty("http.proxyPort", "" + mServer.getPort());
        } else {
            System.clearProperty("http.proxyHost");
            System.clearProperty("http.proxyPort");
        }
    }

    private String next() {
        // Waits for a line and removes the oldest, so lines are matched in arrival order.
        await(() -> !mGot.isEmpty());
        return mGot.remove(0);
    }

    private static void noNetwork() {
        // The shadow then reports no active network; the helpers refuse offline with the codes
        // asserted below (-4, -3, -2).
        shadowOf((ConnectivityManager) app().getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
    }

    private static Field field(Class<?> c, String name) throws Exception {
        Field f = c.getDeclaredField(name);
        f.setAccessible(true);
        return f;
    }

    /** Waits for pending queries, then lifts the back-off (counts and wait times). */
    private static void liftBackOff() throws Exception {
        IMBaseHelper h = IMBaseHelper.getInstance();
        // Read by reflection, since the switch query's pending flag is private.
        Field switching = field(IMBaseHelper.class, "mQueryIMSwithIbmPending");
        // Waiting first keeps a query still in flight from setting its state again after the
        // reset.
        await(() -> {
            try {
                return !h.isQueryIMConfigPending() && !switching.getBoolean(h);
            } catch (Exception e) {
                throw new AssertionError(e);
            }
        });
        h.resetQueryState();
        // One last-query time per query kind (config, host switch, monitor config); zero means the
        // back-off window has passed.
        for (String n : new String[]{"mQueryIMConfigTime", "mQueryIMSwithIbmTime", "mQueryIMMessageMonitorTime"}) {
            field(IMBaseHelper.class, n).setLong(h, 0);
        }
    }

    /**
     * Reads a static String field of IMCore by name, such as mServerConfig or mMonitorConfig, to
     * see what the core stored.
     */
    private static String core(String name) {
        try {
            return (String) field(IMCore.class, name).get(null);
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    private static void switched() {
        // Sets both the core's stored switch host and the SDK host, the state a successful switch
        // leaves, so switch-back paths can be tested without a server round trip.
        IMCore.setIMSwitchIBMHost(SWITCHED);
        LVIMSDK.sharedInstance().setHost(SWITCHED);
    }

    /**
     * Turns a reply body into data.msgJsons[i].content in order, e.g. [c, b]; null gives "null"
     * and any other shape "bad " plus the body.
     */
    private static String contents(Object body) {
        if (body == null) {
            return "null";
        }
        try {
            JSONArray a = new JSONObject(body.toString()).getJSONObject("data").getJSONArray("msgJsons");
            List<String> out = new ArrayList<>();
            for (int i = 0; i < a.length(); i++) {
                out.add(a.getJSONObject(i).getString("content"));
            }
            return out.toString();
        } catch (Exception e) {
            return "bad " + body;
        }
    }

    @Test
    public void remoteSessionMessagesReachTheListener() throws Exception {
        IMConfig c = login();
        // The value returned for the first message is later passed as a start point, after which
        // only the reply remains.
        long first = mServer.addMessage("u1", "u2", "hello u2");
        mServer.addMessage("u2", "u1", "hi u1");
        mServer.addMessage("u1", "u3", "other");
        LVIMMsgManager m = LVIMSDK.sharedInstance().getMsgManager();
        // Records code, HTTP status, business code and each message with its send state, or null
        // when no list came.
        IMBridger.IMQueryRemoteSessionMessageListener lst = (code, http, biz, msgs) -> {
            List<String> out = msgs == null ? null : new ArrayList<String>();
            for (int i = 0; msgs != null && i < msgs.size(); i++) {
                out.add(msgs.get(i).getMsgContent() + "/" + msgs.get(i).send_state);
            }
            mGot.add(code + " " + http + " " + biz + " " + out);
        };
        // Newest first; the message to u3 is left out, u1's own message reads as sent and u2's as
        // received.
        assertEquals(0, m.queryRemoteSessionMessage("u2", 0, 10, 0, lst));
        assertEquals("0 200 200 [hi u1/LVIM_MESSAGE_RECEIVED_READ, hello u2/LVIM_MESSAGE_SENT_SUCC_READ]", next());
        assertEquals(0, m.queryRemoteSessionMessage("u2", first, 10, 1, lst));
        assertEquals("0 200 200 [hi u1/LVIM_MESSAGE_RECEIVED_READ]", next());
        // A successful query reaches the stat listener with true and its URL.
        assertTrue(mStats.contains("true " + mServer.url(IMBackendServer.MESSAGES)));

        // 404 and no answer (closed port): raw codes; no URL, or one the HTTP layer refuses: shifted codes
        c.mIMQuerySessionMessageURL = mServer.url("/none");
        assertEquals(0, m.queryRemoteSessionMessage("u2", 0, 10, 0, lst));
        // A 404 gives -102 with the status kept and no messages.
        assertEquals("-102 404 0 null", next());
        c.mIMQuerySessionMessageURL = "http://127.0.0.1:1/im/messages";
        assertEquals(0, m.queryRemoteSessionMessage("u2", 0, 10, 0, lst));
        // Nothing listens on port 1, so the connection fails with -1 and status 0, and the stat
        // listener sees false.
        assertEquals("-1 0 0 null", next());
        assertTrue(mStats.contains("false " + c.mIMQuerySessionMessageURL));
        c.mIMQuerySessionMessageURL = "";
        // These return at once without calling back: empty URL -10005, URL with no host -10030,
        // empty session user -1.
        assertEquals(-10005, m.queryRemoteSessionMessage("u2", 0, 10, 0, lst));
        c.mIMQuerySessionMessageURL = "http://";
        assertEquals(-10030, m.queryRemoteSessionMessage("u2", 0, 10, 0, lst));
        assertEquals(-1, m.queryRemoteSessionMessage("", 0, 10, 0, lst));

        // Running the result task directly checks parsing: no body, no data and no msgJsons give
        // -4001, -4002 and -4003; a non-object entry is skipped, leaving []; business code 403
        // gives code 0 and null.
        RemoteSessionCallback cb = new RemoteSessionCallback(m, lst);
        new RemoteSessionResultTask(cb, 0, 200, 200, null).run();
        new RemoteSessionResultTask(cb, 0, 200, 200, new JSONObject()).run();
        new RemoteSessionResultTask(cb, 0, 200, 200, new JSONObject("{\"data\":{}}")).run();
        new RemoteSessionResultTask(cb, 0, 200, 200, new JSONObject("{\"data\":{\"msgJsons\":[1]}}")).run();
        new RemoteSessionResultTask(cb, 0, 200, 403, new JSONObject("{\"data\":{\"msgJsons\":[]}}")).run();
        // mGot is compared whole, so each run() has called the listener before returning.
        assertEquals("[-4001 200 200 null, -4002 200 200 null, -4003 200 200 null, 0 200 200 [], 0 200 403 null]", mGot.toString());
    }

    @Test
    public void sessionListAndUnreadMessages() throws Exception {
        IMConfig c = login();
        IMBaseHelper h = IMBaseHelper.getInstance();
        mServer.addMessage("u2", "u1", "a");
        mServer.addMessage("u3", "u1", "b");
        mServer.addMessage("u1", "u2", "c");
        IMBridger.IMQuerySessionListListener sl = (code, http, status, json) -> mGot.add(code + " " + http + " " + status + " " + contents(json));
        assertEquals(0, h.querySessionList(0, 10, sl));
        // Each session's latest message, newest first: c for u2 (newer than a), then b for u3.
        assertEquals("0 200 200 [c, b]", next());
        // Negative offset or zero count gives -1 and a null listener -2, with no request sent.
        assertEquals(-1, h.querySessionList(-1, 10, sl));
        assertEquals(-1, h.querySessionList(0, 0, sl));
        assertEquals(-2, h.querySessionList(0, 10, null));

        IMBaseHelper.IMQueryUnReadMessageListListener ul = (code, http, content) -> mGot.add(code + " " + http + " " + contents(content));
        assertEquals(0, h.queryUnReadMessage("u1", "all", 0, 0, 0, 10, ul));
        // Only the messages sent to u1, oldest first.
        assertEquals("0 200 [a, b]", next());
        // an answer for another user than the signed-in one is refused
        assertEquals(0, h.queryUnReadMessage("u9", "all", 0, 0, 0, 10, ul));
        assertEquals("-202 200 null", next());
        // Argument checks: empty user -1, empty type -2, zero count -3, null listener -5, unknown
        // type -6.
        assertEquals(-1, h.queryUnReadMessage("", "all", 0, 0, 0, 10, ul));
        assertEquals(-2, h.queryUnReadMessage("u1", "", 0, 0, 0, 10, ul));
        assertEquals(-3, h.queryUnReadMessage("u1", "all", 0, 0, 0, 0, ul));
        assertEquals(-5, h.queryUnReadMessage("u1", "all", 0, 0, 0, 10, null));
        assertEquals(-6, h.queryUnReadMessage("u1", "bogus", 0, 0, 0, 10, ul));

        c.mIMQueryUnReadMessageURL = null;
        // Missing settings are checked before the network: no unread URL -30, no session-list URL
        // -5, no host -4.
        assertEquals(-30, h.queryUnReadMessage("u1", "all", 0, 0, 0, 10, ul));
        c.mIMQuerySessionListURL = null;
        assertEquals(-5, h.querySessionList(0, 10, sl));
        c.host = null;
        assertEquals(-4, h.querySessionList(0, 10, sl));
        c.host = "im.test:9000";
        noNetwork();
        // Offline the unread query gives -4, and none of these refused calls reached a listener.
        assertEquals(-4, h.queryUnReadMessage("u1", "all", 0, 0, 0, 10, ul));
        assertTrue(mGot.isEmpty());
    }

    @Test
    public void imConfigIsStoredAndTokenExpiryClearsTheCore() throws Exception {
        login();
        IMBaseHelper h = IMBaseHelper.getInstance();
        // The server replies with only a host; the core is expected to store it with ibmswitch off
        // added.
        mServer.setConfig("{\"host\":\"10.1.1.1\"}");
        liftBackOff();
        synchronized (mServer) { // the server answers after this block
            // While the first query is pending a second returns -10; once resetQueryState runs, a
            // third returns -11 instead.
            assertEquals(0, h.queryIMConfig("u1", "t1"));
            assertEquals(-10, h.queryIMConfig("u1", "t1"));
            h.resetQueryState();
            assertEquals(-11, h.queryIMConfig("u1", "t1"));
        }
        await(() -> "{\"host\":\"10.1.1.1\",\"ibmswitch\":\"off\"}".equals(core("mServerConfig")));
        // Empty user gives -1, null token -2.
        assertEquals(-1, h.queryIMConfig("", "t1"));
        assertEquals(-2, h.queryIMConfig("u1", null));

        // no token for the user: status 10001
        IMCore.setIMSwitchIBMHost(SWITCHED);
        // The switch host is set first so the test can see the expiry clear it.
        LVIMSDK.sharedInstance().login("u7", "");
        settle();
        liftBackOff();
        assertEquals(0, h.queryIMConfig("u7", "t7"));
        // Expiry is reported as an event naming token and user, after which u1's token, the stored
        // switch host and the connection are gone.
        await(() -> events().contains("expired t7 u7"));
        await(() -> !h.isQueryIMConfigPending());
        assertNull(IMCore.getIMToken("u1"));
        assertEquals("", IMCore.loadIMSwitchIBMHost());
        assertFalse(IMCore.isConnected());
        noNetwork();
        liftBackOff();
        // Offline, with back-off lifted, the config query returns -3.
        assertEquals(-3, h.queryIMConfig("u7", "t7"));
    }

    @Test
    public void hostSwitchOnAndBackToTheDefault() throws Exception {
        login();
        IMBaseHelper h = IMBaseHelper.getInstance();
        mServer.setSwitch(true, SWITCHED);
        // With the proxy on, requests made after the host moves to SWITCHED still reach the stub
        // server.
        proxy(true);
        liftBackOff();
        synchronized (mServer) {
            assertEquals(0, h.querySwitchIBMHost("u1"));
            assertEquals(-10, h.querySwitchIBMHost("u1"));
        }
        // A successful switch changes the SDK host and stores the new host in the core.
        await(() -> SWITCHED.equals(LVIMSDK.sharedInstance().getHost()));
        assertEquals(SWITCHED, IMCore.loadIMSwitchIBMHost());
        // Turning the switch off restores the config host im.test:9000 and stores an empty switch
        // host.
        mServer.setSwitch(false, "");
        liftBackOff();
        assertEquals(0, h.querySwitchIBMHost("u1"));
        await(() -> "im.test:9000".equals(LVIMSDK.sharedInstance().getHost()));
        assertEquals("", IMCore.loadIMSwitchIBMHost());
        proxy(false);
        assertEquals(-1, h.querySwitchIBMHost(""));

        // the core's change-back command
        switched();
        // The notify callback with sub-type -10 switches back before returning 0.
        assertEquals(0, IMBridger.onNotifyMessageCallback(0, 0, -10, null, null, null, 0));
        assertEquals("im.test:9000", LVIMSDK.sharedInstance().getHost());
        assertEquals("", IMCore.loadIMSwitchIBMHost());

        // a config saying the switch is off changes back too
        switched();
        liftBackOff();
        // A config reply whose switch is off restores the default host too.
        assertEquals(0, h.queryIMConfig("u1", "t1"));
        await(() -> "im.test:9000".equals(LVIMSDK.sharedInstance().getHost()));
        assertEquals("", IMCore.loadIMSwitchIBMHost());
    }

    @Test
    public void monitorConfigIsAppliedWhenValid() throws Exception {
        login();
        IMBaseHelper h = IMBaseHelper.getInstance();
        String url = mServer.url(IMBackendServer.MONITOR);
        mServer.setMonitorConfig("{\"enable\":1,\"rate\":5}");
        liftBackOff();
        synchronized (mServer) {
            // A second call while the first is pending returns -10.
            assertEquals(0, h.queryMessageMonitorConfig(url));
            assertEquals(-10, h.queryMessageMonitorConfig(url));
        }
        // After the reply is handled, back-off makes further calls return -11, which serves as the
        // done signal.
        await(() -> h.queryMessageMonitorConfig(url) == -11);
        assertEquals("{\"enable\":1,\"rate\":5}", core("mMonitorConfig"));
        // The request URL seen by the stat listener carries a dldt query parameter.
        assertTrue(mStats.stream().anyMatch(t -> t.startsWith("true " + url + "?dldt=")));
        // An unparsable reply leaves the stored monitor config unchanged.
        mServer.setMonitorConfig("not json");
        liftBackOff();
        assertEquals(0, h.queryMessageMonitorConfig(url));
        await(() -> h.queryMessageMonitorConfig(url) == -11);
        assertEquals("{\"enable\":1,\"rate\":5}", core("mMonitorConfig"));
        // Empty URL gives -1, no network -2.
        assertEquals(-1, h.queryMessageMonitorConfig(""));
        noNetwork();
        assertEquals(-2, h.queryMessageMonitorConfig(url));
    }

    @Test
    public void pushReportIsSignedWithTheCoreKey() {
        login();
        System.setProperty(KEY, "pk1");
        // The proxy lets the report reach the stub server whatever host it targets.
        proxy(true);
        IMBaseHelper.reportPushAction("u1", 2, "reg1", mHttp);
        assertEquals("ok 200 {\"code\":200}", next());
        Map<String, String> r = mServer.pushReports().get(0);
        // The server keeps the form fields: action 2, aid xaid, the app ID, the user as openid and
        // the reg ID.
        assertEquals("2 xaid " + IMBaseHelper.getInstance().getAppID() + " u1 reg1",
                r.get("action") + " " + r.get("aid") + " " + r.get("appid") + " " + r.get("openid") + " " + r.get("regid"));
        // signed with another key than the server holds
        synchronized (mServer) {
            System.setProperty(KEY, "other");
            IMBaseHelper.reportPushAction("u1", 2, "reg2", mHttp);
            System.setProperty(KEY, "pk1");
        }
        // A report signed with another key still gets HTTP 200 but code 403, and is not stored, so
        // the count stays 1.
        assertEquals("ok 200 {\"code\":403}", next());
        assertEquals(1, mServer.pushReports().size());
    }

    @Test
    public void reportsReachTheListenerAndTheLog() throws Exception {
        start("u1", "t1");
        IMBridger.setReportListener(new IMBridger.IMReportListener() {
            public void onIMReportConnectState(IMBridger.IMReportConnState s) {
                mGot.add(s.timestamp + " " + s.conntype + " " + s.connstate + " " + s.nettype + " " + s.netchangecount + " "
                        + s.netchangedelay + " " + s.netchangetype + " " + s.host + " " + s.dnsip + " " + s.port + " " + s.parse_delay + " "
                        + s.connect_delay + " " + s.send_delay + " " + s.recv_delay + " " + s.full_delay + " " + s.report_number + " "
                        + s.localDns + " " + s.wifiStrengths + " " + s.mobileStrengths);
            }

            public void onIMReportMessageState(Map<String, String> s) {
                mGot.add(s.toString());
            }
        });
        // The nineteen arguments fill the state fields in order, so the joined line reads them
        // back unchanged.
        IMBridger.reportConnectState(1, 2, 3, 4, 5, 6, 7, "h", "d", 10, 11, 12, 13, 14, 15, 16, "dns", 18, 19);
        // An object reaches the listener as a map with rurl dropped; an array or empty string
        // reaches nothing.
        IMBridger.reportMessageState("{\"k\":\"v\",\"rurl\":\"x\"}");
        IMBridger.reportMessageState("[1]");
        IMBridger.reportMessageState("");
        assertEquals("[1 2 3 4 5 6 7 h d 10 11 12 13 14 15 16 dns 18 19, {k=v}]", mGot.toString());

        // no network: strengths stay 10000, types 0; logged once
        noNetwork();
        // A URL unique to this run keeps log lines from earlier runs from matching.
        String url = "http://report.test/" + System.nanoTime();
        IMBridger.IMReportMessageState s = new IMBridger.IMReportMessageState();
        // The query string is left out of the logged URL.
        s.begin("R", url + "?q=1");
        s.end(5, 6, 7, false);
        s.report();
        // Reporting twice still writes a single line.
        s.report();
        String log = new String(Files.readAllBytes(Paths.get(IMBaseHelper.getInstance().getLogPath(),
                IMBaseHelper.getTodayString('\0') + ".log")), "UTF-8");
        String line = "IM_REPORT_MONITOR_STATE(" + s.rid + "," + url + ") PID(" + s.pid + ") DELAY(" + s.delay
                + ") ECODE(7) RCODE(5) STATUS(6) NETTYPE(0/0) STRENGTHS(10000/10000)\n";
        // Splitting on the quoted line with limit -1 keeps trailing empty pieces, so the piece
        // count minus one is the number of occurrences.
        assertEquals(1, log.split(java.util.regex.Pattern.quote(line), -1).length - 1);

        // on LTE (type 2 + 13) the strength is the cell's signal in dBm
        TelephonyManager tm = (TelephonyManager) app().getSystemService(Context.TELEPHONY_SERVICE);
        // Robolectric builders give an LTE cell with RSRP -95 on a connected mobile network.
        shadowOf(tm).setSignalStrength(SignalStrengthBuilder.newBuilder().setCellSignalStrengths(Collections.singletonList(
                (CellSignalStrength) CellSignalStrengthLteBuilder.newBuilder().setRsrp(-95).build())).build());
        shadowOf((ConnectivityManager) app().getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_MOBILE, TelephonyManager.NETWORK_TYPE_LTE, true, NetworkInfo.State.CONNECTED));
        IMBridger.IMReportMessageState lte = new IMBridger.IMReportMessageState();
        lte.begin("R", url);
        // begin reads the network at once: type 15 and a strength of -95.
        assertEquals("15 -95", lte.begin_nettype + " " + lte.begin_strength);
    }
}
