/*
 * Checks the message layer inside one process. It covers rows written through the message manager
 * and read back by ctime, the storage cap, and read acks sent through the core. It also covers the
 * bridge callbacks that carry received messages, send results and auth outcomes to listeners. Most
 * tests call start, drive the bridge's static callbacks directly, and then run settle, because
 * many deliveries are posted to the main looper. Listeners turn what they receive into strings
 * appended to lists, so the order and content of deliveries are checked by index.
 */
package com.im.imlogic;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.im.imcore.IMBridger;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

public class MessagesTest extends ImTestBase {

    /**
     * Filled in delivery order by mReceiver; tests read it by index, so one extra delivery shifts
     * every later assertion.
     */
    private final List<String> mReceived = new ArrayList<>();

    /**
     * Accepts every message in the filter and returns 0 from the handler; the read callback
     * without a time records nothing.
     */
    private final IMBridger.IMReceiveMessageListener mReceiver = new IMBridger.IMReceiveMessageListener() {
        public boolean onIMReceiveMessageFilter(int origin, int errorCode, int tmpType, int status, String senderID, String receiverID,
                                                String messageID, byte[] content, int dmodel, int option, int cflow, int sflow) {
            mReceived.add("filter " + senderID + " " + option);
            return true;
        }

        public int onIMReceiveMessageHandler(String sessionID, IMMsg msgInfo, int errorCode, int tmpType, int status, int fromType) {
            mReceived.add("handle " + sessionID + " " + msgInfo.getMsgContent() + " " + fromType);
            return 0;
        }

        public void onIMMessageReaded(long sessionID) {
        }

        public void onIMMessageReadedForStime(String sessionID, long stime) {
            mReceived.add("readTime " + sessionID + " " + stime);
        }
    };

    private final List<String> mConversation = new ArrayList<>();

    private void listenConversations() {
        LVIMSDK.sharedInstance().getConversationManager().setConversationListener(new IMBridger.IMConversationListener() {
            public void onConversationRefreshed() { mConversation.add("refreshed"); }
            // Reads the unread count when the callback fires, so the entry shows the value the SDK
            // holds at that moment.
            public void onAllUnReadNumberRefreshed() { mConversation.add("unread " + LVIMSDK.sharedInstance().getUnReadMsgNumber()); }
        });
    }

    /**
     * Builds a private text message to the given session with a fresh local id, then overrides the
     * send state and the ctime, which the history queries order and filter by.
     */
    private static IMMsg text(String to, String content, IMMsg.LVIM_MESSAGE_SEND_STATE state, long ctime) {
        IMMsg msg = IMMsg.buildTextPrivateMessage(IMMsg.generateLocalMsgID(), to, "text", content, null, null, null, null, null);
        msg.send_state = state;
        msg.ctime = ctime;
        return msg;
    }

    /**
     * Feeds one incoming message into the bridge with the given cmdType, sender, receiver and
     * UTF-8 content, with message type text and fixed values in the remaining fields, and returns
     * the bridge's code.
     */
    private static int receive(int cmdType, String from, String to, String content) throws Exception {
        return IMBridger.onIMMessageReceived(0, 0, 0, cmdType, 0, from, to, content.getBytes("UTF-8"), "text".getBytes("UTF-8"),
                null, null, null, null, null, 11, 22, 33, 44, 55, 0, 0, 0);
    }

    @Test
    public void localHistoryInsertQueryAndDelete() {
        start("u1", "t1");
        listenConversations();
        LVIMMsgManager manager = LVIMSDK.sharedInstance().getMsgManager();
        // The three rows share session hist with ctimes 1000, 2000 and 3000, which fix the order
        // the queries below return.
        IMMsg first = text("hist", "one", IMMsg.LVIM_MESSAGE_SEND_STATE.LVIM_MESSAGE_SENT_SUCC_UNREAD, 1000);
        IMMsg second = text("hist", "two", IMMsg.LVIM_MESSAGE_SEND_STATE.LVIM_MESSAGE_RECEIVED_UNREAD, 2000);
        IMMsg third = text("hist", "three", IMMsg.LVIM_MESSAGE_SEND_STATE.LVIM_MESSAGE_SENT_SUCC_READ, 3000);
        assertTrue(manager.insertMessage(3, first) > 0);
        assertTrue(manager.insertMessage(3, second) > 0);
        assertTrue(manager.insertMessage(3, third) > 0);
        assertEquals(3105L, manager.insertMessage(1, third));

        List<IMMsg> newest = new ArrayList<>();
        // Newest first from offset 0 with a limit of 2 gives the two largest ctimes: three (3000),
        // then two (2000).
        assertEquals(2, manager.queryLocalPrivateHistoryMessage("hist", 0, 2, true, newest));
        assertEquals("three", newest.get(0).getMsgContent());
        assertEquals("two", newest.get(1).getMsgContent());
        List<IMMsg> after = new ArrayList<>();
        // With false, the query returns rows after ctime 1000 in ascending order: two (2000), then
        // three (3000). The row at exactly 1000 is excluded.
        assertEquals(2, manager.queryLocalPrivateHistoryMessage("hist", 1000, 5, false, after));
        assertEquals("two", after.get(0).getMsgContent());
        assertEquals(IMMsg.LVIM_MESSAGE_SEND_STATE.LVIM_MESSAGE_RECEIVED_UNREAD, after.get(0).send_state);
        List<IMMsg> group = new ArrayList<>();
        // The same session name holds no group rows, because private and group history are queried
        // separately.
        assertEquals(0, manager.queryLocalGroupHistoryMessage("hist", 0, 5, true, group));

        third.setMsgContent("three!");
        // Updating a stored row returns that row's dbid; a message that was never inserted gets a
        // negative code.
        assertEquals(third.dbid, manager.updateMediaMessage(3, third));
        IMMsg absent = text("hist", "x", IMMsg.LVIM_MESSAGE_SEND_STATE.LVIM_MESSAGE_SENDING, 1);
        assertTrue(manager.updateMediaMessage(3, absent) < 0);

        // Delete returns the number of rows removed; the conversation refresh it triggers is
        // posted, so it is checked only after settle.
        assertEquals(3, manager.deleteLocalPrivateHistoryMessage("hist"));
        settle();
        assertEquals("refreshed", mConversation.get(mConversation.size() - 1));
        List<IMMsg> none = new ArrayList<>();
        assertEquals(0, manager.queryLocalPrivateHistoryMessage("hist", 0, 5, true, none));

        // Argument checks: an empty session gives -1, a null output list gives -2, and a null
        // group id for deletion gives -1.
        assertEquals(-1, manager.queryLocalPrivateHistoryMessage("", 0, 5, true, none));
        assertEquals(-2, manager.queryLocalPrivateHistoryMessage("hist", 0, 5, true, null));
        assertEquals(-1, manager.deleteLocalGroupHistoryMessage(null));
    }

    @Test
    public void storageMaxDropsTheOldestRows() {
        start("u1", "t1");
        LVIMMsgManager manager = LVIMSDK.sharedInstance().getMsgManager();
        // A cap of 0 is refused with -1.
        assertEquals(-1, manager.setDBStorageMax(2, 0));
        IMMsg g1 = IMMsg.buildGroupMessage(IMMsg.generateLocalMsgID(), 0, "gmax", "text", "a", null, null, null);
        IMMsg g2 = IMMsg.buildGroupMessage(IMMsg.generateLocalMsgID(), 0, "gmax", "text", "b", null, null, null);
        g1.send_state = g2.send_state = IMMsg.LVIM_MESSAGE_SEND_STATE.LVIM_MESSAGE_SENT_SUCC_READ;
        g1.ctime = 1;
        g2.ctime = 2;
        manager.insertMessage(2, g1);
        manager.insertMessage(2, g2);
        // With group rows at ctime 1 and 2, a cap of 1 drops the older row and keeps only b. After
        // the cap is raised again, deleting finds that single row, which shows the drop happened
        // in the database.
        assertEquals(0, manager.setDBStorageMax(2, 1));
        List<IMMsg> rows = new ArrayList<>();
        assertEquals(1, manager.queryLocalGroupHistoryMessage("gmax", 0, 5, true, rows));
        assertEquals("b", rows.get(0).getMsgContent());
        manager.setDBStorageMax(2, 100000);
        assertEquals(1, manager.deleteLocalGroupHistoryMessage("gmax"));
    }

    @Test
    public void readAcksLeaveTheNeedAckQuery() {
        start("u1", "t1");
        LVIMMsgManager manager = LVIMSDK.sharedInstance().getMsgManager();
        IMMsg in1 = text("acks", "in1", IMMsg.LVIM_MESSAGE_SEND_STATE.LVIM_MESSAGE_RECEIVED_UNREAD, 100);
        IMMsg in2 = text("acks", "in2", IMMsg.LVIM_MESSAGE_SEND_STATE.LVIM_MESSAGE_RECEIVED_READ, 200);
        IMMsg out = text("acks", "out", IMMsg.LVIM_MESSAGE_SEND_STATE.LVIM_MESSAGE_SENT_SUCC_UNREAD, 300);
        manager.insertMessage(3, in1);
        manager.insertMessage(3, in2);
        manager.insertMessage(3, out);
        List<IMMsg> need = new ArrayList<>();
        // Two rows need a read ack: the received rows in1 and in2, whatever their read state. The
        // sent row out does not count.
        assertEquals(2, manager.queryLocalPrivateNeedReadedMessage("acks", 0, 80, true, need));

        final List<String> results = new ArrayList<>();
        // Records the result code and the context string passed in, which comes back unchanged.
        IMBridger.IMSendMessageListener listener = (code, ctx, sid, msg, context) -> results.add(code + " " + context);
        List<IMMsg> acked = new ArrayList<>();
        acked.add(in1);
        acked.add(out);
        // The call returns 0 at once; the listener result arrives only after settle. Afterwards
        // only in2 still needs an ack.
        assertEquals(0, manager.sendPrivateMessageReadedAck(acked, "acks", "c1", listener));
        settle();
        assertEquals("0 c1", results.get(0));
        need.clear();
        assertEquals(1, manager.queryLocalPrivateNeedReadedMessage("acks", 0, 50, true, need));
        assertEquals("in2", need.get(0).getMsgContent());
        // only received rows are acked: the sent one stays the user's own
        List<IMMsg> rows = new ArrayList<>();
        manager.queryLocalPrivateHistoryMessage("acks", 0, 1, true, rows);
        assertEquals("out u1 LVIM_MESSAGE_SENT_SUCC_UNREAD", rows.get(0).getMsgContent() + " " + rows.get(0).fromID + " " + rows.get(0).send_state);

        // Acking by stime 200 clears the remaining received rows up to that time, so in2 at ctime
        // 200 leaves the query and nothing needs an ack.
        assertEquals(0, manager.sendPrivateReadedAckWithStime(200, "acks", "c2", listener));
        settle();
        assertEquals("0 c2", results.get(1));
        need.clear();
        assertEquals(0, manager.queryLocalPrivateNeedReadedMessage("acks", 0, 50, true, need));

        // An empty list, stime 0 and an empty session are each refused with 1. After logout, the
        // same valid call gives 6.
        assertEquals(1, manager.sendPrivateMessageReadedAck(new ArrayList<IMMsg>(), "acks", null, listener));
        assertEquals(1, manager.sendPrivateReadedAckWithStime(0, "acks", null, listener));
        assertEquals(1, manager.sendPrivateReadedAckWithStime(5, "", null, listener));
        LVIMSDK.sharedInstance().logout();
        assertEquals(6, manager.sendPrivateReadedAckWithStime(5, "acks", null, listener));
        manager.deleteLocalPrivateHistoryMessage("acks");
    }

    @Test
    public void receivedMessagesReachTheListenerOnTheMainLooper() throws Exception {
        // With no global listener and no login, an incoming message is refused with -100.
        IMBridger.setGlobalReceiveMessageListener(null);
        assertEquals(-100, receive(17, "u2", "u1", "hi"));
        start("u1", "t1");
        listenConversations();
        IMBridger.setGlobalReceiveMessageListener(mReceiver);
        IMBridger.setChatroomReceiveMessageListener(null);

        // The first filter call reaches the listener, which answers true and records sender u2
        // with option 0. The second, with 40 and 100 in front, returns false and, as the next
        // index shows, never reaches the listener.
        assertTrue(IMBridger.onIMFilterReceiveMessage(17, 0, 0, 0, "u2", "s", "m", "x".getBytes(), 0, 0, 0));
        assertEquals("filter u2 0", mReceived.get(0));
        assertEquals(false, IMBridger.onIMFilterReceiveMessage(40, 100, 0, 0, "u2", "s", "m", "x".getBytes(), 0, 0, 0));

        // A private message from u2 and a type-15 message to g9 are both accepted with 0. They
        // wait in the dispatcher, two entries, until settle delivers them on the main looper.
        assertEquals(0, receive(17, "u2", "u1", "hi"));
        assertEquals(0, receive(15, "u3", "g9", "group hi"));
        assertEquals(2, IMMessageDispatcher.getInstance().size());
        settle();
        assertEquals(0, IMMessageDispatcher.getInstance().size());
        // The handler's session is the sender u2 for the private message and the receiver g9 for
        // the other.
        assertEquals("handle u2 hi 0", mReceived.get(1));
        assertEquals("handle g9 group hi 0", mReceived.get(2));
        assertTrue(mConversation.contains("refreshed"));

        // chatroom: own messages refused, others from a signed-in user delivered
        assertEquals(-102, receive(20, "u1", "room", "mine"));
        assertEquals(0, receive(20, "u4", "room", "theirs"));
        settle();
        assertEquals("handle room theirs 0", mReceived.get(3));
        LVIMSDK.sharedInstance().logout();
        // After logout there is no signed-in user, so even another sender's chatroom message is
        // refused with -103.
        assertEquals(-103, receive(20, "u4", "room", "late"));

        // unknown type: dropped when received, dispatched as an event otherwise
        assertEquals(0, receive(99, "u5", "u1", "odd"));
        // An event message (type 32, as the event builder sets) from u6 reaches only the read-time
        // callback, with u6 as the session and 777 as the stime.
        IMBridger.onIMMessageReceived(1, 0, 0, 32, 86, "u6", "u1", "t".getBytes(), "text".getBytes(),
                null, null, null, null, null, 1, 2, 3, 4, 777, 0, 0, 0);
        settle();
        assertEquals("readTime u6 777", mReceived.get(4));
        // Five entries in all, which shows the type-99 message delivered nothing.
        assertEquals(5, mReceived.size());
        IMBridger.setGlobalReceiveMessageListener(null);
    }

    @Test
    public void sendResultsAreDeliveredOncePerContext() {
        start("u1", "t1");
        List<String> results = new ArrayList<>();
        IMBridger.IMSendMessageContext ctx = new IMBridger.IMSendMessageContext();
        ctx.msg = new IMMsg();
        // A context marked for the UI thread gets its result posted to the main looper, so nothing
        // arrives until settle.
        ctx.isRunOnUIThread = true;
        ctx.context = "ctx";
        ctx.listener = (code, user, sid, msg, context) -> results.add(code + " " + sid + " " + msg.smsgid + " " + msg.send_state + " " + context);
        IMBridger.onIMSendMessageCallback(0, 1, "content", "sid", 0, 5, 6, 7, 8, 9, ctx);
        assertEquals(0, results.size());
        settle();
        // The delivery carries the session id, the 6 copied into the message's smsgid, and the
        // sent-unread state.
        assertEquals("0 sid 6 LVIM_MESSAGE_SENT_SUCC_UNREAD ctx", results.get(0));
        // A second callback on the same context, here with code 3, delivers nothing: each context
        // reports once.
        IMBridger.onIMSendMessageCallback(3, 1, "content", "sid", 0, 5, 6, 7, 8, 9, ctx);
        settle();
        assertEquals(1, results.size());

        IMBridger.IMSendMessageContext http = new IMBridger.IMSendMessageContext();
        http.msg = new IMMsg();
        http.isHttpMessage = true;
        http.listener = (code, user, sid, msg, context) -> results.add(code + " " + msg.httpResponseCode + " " + msg.serviceResponseCode + " " + msg.responseContent);
        // An HTTP context is delivered without settle, with 404, 5001 and the body copied into the
        // message's response fields.
        IMBridger.onIMSendHttpMessageCallback(0, 1, 404, 5001, 1, 2, 3, 4, 5, 6, 7, 8, "body".getBytes(), http);
        assertEquals("0 404 5001 body", results.get(1));

        IMBridger.IMSendMessageContext room = new IMBridger.IMSendMessageContext();
        room.listener = (code, user, sid, msg, context) -> results.add("room " + code + " " + sid);
        // A join callback passes code 7 and the string join as sid. A callback whose context
        // object is not a send context is dropped, which leaves three results.
        IMBridger.onIMJoinChatroomCallback(7, 1, "r1", "join", room);
        IMBridger.onIMJoinChatroomCallback(0, 1, "r1", "join", "not a context");
        assertEquals(3, results.size());
        assertEquals("room 7 join", results.get(2));
    }

    @Test
    public void authCallbacksReachTheListener() {
        start("u1", "t1");
        listenConversations();
        mEvents.clear();
        // Code 0 with count 4 reports success and sets the unread count to 4, which the
        // conversation listener also sees.
        IMBridger.onIMAuthCallback(0, 0, "t1", "u1", 4, 0, 0);
        settle();
        assertEquals("auth t1 u1 4", events().get(0));
        assertEquals(4, LVIMSDK.sharedInstance().getUnReadMsgNumber());
        assertTrue(mConversation.contains("unread 4"));

        // Code 2 fails with result false and is followed by a lost event.
        IMBridger.onIMAuthCallback(2, 0, "t1", "u1", 0, 0, 0);
        settle();
        assertEquals("authFailed t1 u1 2 false", events().get(1));
        assertEquals("losted", events().get(2));

        // Code 1 fails with result true and also removes the token held for u1.
        IMBridger.onIMAuthCallback(1, 0, "t1", "u1", 0, 0, 0);
        settle();
        assertEquals("authFailed t1 u1 1 true", events().get(3));
        assertNull(com.im.imcore.IMCore.getIMToken("u1"));

        mEvents.clear();
        // With code 0 but 1 in the second slot, only a lost event is raised.
        IMBridger.onIMAuthCallback(0, 1, "t1", "u1", 0, 0, 0);
        settle();
        assertEquals("losted", String.join(",", events()));

        // The connect callback records connected at once, without settle. A kick records the user
        // and type and clears the login flag.
        IMBridger.onIMConnectCallback(true);
        assertEquals("connected", events().get(1));
        IMBridger.onUserKicked(3);
        settle();
        assertTrue(events().contains("kicked u1 3"));
        assertEquals(false, LVIMSDK.sharedInstance().getConfig().isAppUserLoginSuccessed());
    }

    @Test
    public void buildersRejectMissingArguments() {
        // Builder checks need no login. A text message gets cmdType 17 and subType 0, keeps the
        // action string in extend5, and carries the push title in its push content.
        LVPushContent push = new LVPushContent("title", "body");
        IMMsg msg = IMMsg.buildTextPrivateMessage(9, "u2", "text", "hello", push, null, null, "act", "param");
        assertEquals(17, msg.cmdType);
        assertEquals(0, msg.subType);
        assertEquals("act", new String(msg.extend5));
        assertTrue(msg.getPushContent().contains("title"));
        assertEquals(1, IMMsg.buildImagePrivateMessage(9, "u2", "image", "c", null, null, null, null, null).subType);
        // Both 0,0 and 9,9 in the two leading slots are refused with null, as are an empty
        // receiver and empty content.
        assertNull(IMMsg.buildPrivateMessage(0, 0, "u2", "text", "c", null, null, null, null, null));
        assertNull(IMMsg.buildPrivateMessage(9, 9, "u2", "text", "c", null, null, null, null, null));
        assertNull(IMMsg.buildTextPrivateMessage(9, "", "text", "c", null, null, null, null, null));
        assertNull(IMMsg.buildTextPrivateMessage(9, "u2", "text", "", null, null, null, null, null));

        // A group message with a null message type is still built but reports itself invalid.
        IMMsg group = IMMsg.buildGroupMessage(9, 0, "g1", null, "c", null, null, null);
        assertTrue(group.invalid());
        assertEquals(32, IMMsg.buildEventMessage(9, "u2", "evt", "c", null, null, null, null, null).cmdType);
        assertNull(IMMsg.buildEventMessage(9, "u2", "", "c", null, null, null, null, null));
        // A chatroom text gets subType 80, and null content gives null. The image chatroom builder
        // joins its two arrays with commas into extend8 and extend9, and refuses arrays of unequal
        // length.
        assertEquals(80, IMMsg.buildChatRoomMessage(9, "r1", "text", "c").subType);
        assertNull(IMMsg.buildChatRoomMessage(9, "r1", "text", null));
        IMMsg image = IMMsg.buildImageChatRoomMessage(9, "r1", "image", "jpg", new String[]{"a", "b"}, new String[]{"1", "2"});
        assertEquals("a,b", new String(image.extend8));
        assertEquals("1,2", new String(image.extend9));
        assertNull(IMMsg.buildImageChatRoomMessage(9, "r1", "image", "jpg", new String[]{"a"}, new String[0]));

        long id = IMMsg.generateLocalMsgID();
        assertTrue(IMMsg.generateLocalMsgID() > id);
    }

    @Test
    public void jsonParsingPicksTheMediaClass() throws Exception {
        start("u1", "t1");
        org.json.JSONObject json = new org.json.JSONObject()
                .put("type", 17).put("from", "u1").put("to", "u2").put("content", "hey").put("extend1", "text")
                .put("msgId", 5).put("serverTime", 77);
        // A message from the logged-in user u1 parses as sent and read; the same message from u2
        // parses as received and read.
        IMMsg sent = IMMsg.fromJsonObject(json);
        assertEquals("hey", sent.getMsgContent());
        assertEquals(IMMsg.LVIM_MESSAGE_SEND_STATE.LVIM_MESSAGE_SENT_SUCC_READ, sent.send_state);
        json.put("from", "u2");
        assertEquals(IMMsg.LVIM_MESSAGE_SEND_STATE.LVIM_MESSAGE_RECEIVED_READ, IMMsg.fromJsonObject(json).send_state);
        assertNull(IMMsg.fromJsonObject(null));

        org.json.JSONObject flutter = new org.json.JSONObject().put("cmdType", 15).put("toID", "g1").put("msgContent", "c")
                .put("msgType", "text").put("sendState", 7).put("extend4", "e4");
        // The other key set is read too: sendState 7 comes back as the media-failed state, and
        // extend4 becomes the string's bytes.
        IMMsg parsed = LVIMMessageHelper.fromFlutterJsonObject(flutter);
        assertEquals(IMMsg.LVIM_MESSAGE_SEND_STATE.LVIM_MESSAGE_MEDIA_FAILED, parsed.send_state);
        assertArrayEquals("e4".getBytes(), parsed.extend4);

        IMMsg media = new IMMsg();
        media.cmdType = 17;
        media.extend3 = MEDIA_IMAGE.getBytes("UTF-8");
        // The lvim_type in extend3 picks the media class. An unknown type gives null, and
        // parseToExtendMessage then returns the same message object.
        assertTrue(LVIMMediaMessage.mediaMessageWithIMMessahe(media) instanceof LVIMImageMessage);
        media.extend3 = MEDIA_AUDIO.getBytes("UTF-8");
        assertTrue(LVIMMediaMessage.mediaMessageWithIMMessahe(media) instanceof LVIMAudioMessage);
        media.extend3 = MEDIA_VIDEO.getBytes("UTF-8");
        assertTrue(LVIMMediaMessage.mediaMessageWithIMMessahe(media) instanceof LVIMVideoMessage);
        media.extend3 = "{\"lvim_type\":\"Other\"}".getBytes("UTF-8");
        assertNull(LVIMMediaMessage.mediaMessageWithIMMessahe(media));
        assertTrue(LVIMMessageHelper.parseToExtendMessage(media) == media);
    }

    /**
     * Minimal extend3 payloads per media class: the image one has both sizes and both temp paths,
     * the audio one a file key, suffix and duration.
     */
    static final String MEDIA_IMAGE = "{\"lvim_type\":\"LVIMImageMessage\",\"size\":{\"w\":4,\"h\":3},\"sizeT\":{\"w\":2,\"h\":1},"
            + "\"isOrigin\":false,\"tempPath\":\"/tmp/a.jpg\",\"tempPathT\":\"/tmp/b.jpg\"}";
    static final String MEDIA_AUDIO = "{\"lvim_type\":\"LVIMAudioMessage\",\"audioFile\":{\"key\":\"http://x/a\",\"pathExtension\":\"amr\"},\"duration\":5}";
    static final String MEDIA_VIDEO = "{\"lvim_type\":\"LVIMVideoMessage\",\"tempPath\":\"/t/v.mp4\",\"size\":{\"w\":3,\"h\":2}}";
}
