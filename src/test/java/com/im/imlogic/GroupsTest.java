/*
 * Exercises the group manager reached through LVIMSDK's shared instance, checking both the codes
 * its calls return at once and what its listeners receive later. Result and send listeners append
 * tagged lines to mOut, marking any that arrive off the main looper, while the notify delegate
 * appends to mNotes. taken() joins both lists as results|notifications and clears them, so each
 * assertion sees only what happened since the previous one. Tests switch users by calling start
 * again, so order matters: each group action runs as whichever user was started last.
 */
package com.im.imlogic;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.os.Looper;

import com.im.imcore.IMBridger;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Test;

public class GroupsTest extends ImTestBase {

    /**
     * G2 is blocked by u1 in the first test and then expected to be missing from u1's local
     * groups.
     */
    private static final String G1 = "gt-g1", G2 = "gt-g2";
    /**
     * Synchronized because listeners may add from threads other than the test thread, which reads
     * and clears it.
     */
    private final List<String> mOut = Collections.synchronizedList(new ArrayList<String>());
    /**
     * Kept apart from mOut so taken() can place notifications after the | separator.
     */
    private final List<String> mNotes = Collections.synchronizedList(new ArrayList<String>());
    /**
     * Holds only the most recent result object, so it must be read right after the call whose
     * result is wanted ran last.
     */
    private Object mObj;

    private void out(String s) {
        // Any other looper, including none on a plain thread, adds offMain, so expected strings
        // without that suffix assert delivery on the main thread.
        mOut.add(Looper.myLooper() == Looper.getMainLooper() ? s : s + " offMain");
    }

    private IMBridger.IMGroupListener res(final String tag) {
        // A String result, such as the group ID from create, is appended after the code, giving
        // e.g. create 0 gt-g1; other result objects are only kept in mObj.
        return (c, u, o) -> {
            mObj = o;
            out(tag + " " + c + (o instanceof String ? " " + o : ""));
        };
    }

    private IMBridger.IMSendMessageListener send(final String tag) {
        // Only the code is recorded; the other four arguments are ignored.
        return (c, u, s, m, ctx) -> out(tag + " " + c);
    }

    /** Records notifications as they arrive (on the core's thread). */
    private final IMBridger.IMGroupNotifyListener mNotify = new IMBridger.IMGroupNotifyListener() {
        // Each line names the event, then the group and user, so taken() shows e.g. join gt-g1 u2
        // after the separator.
        public void onGroupUserJoined(String g, String u) { mNotes.add("join " + g + " " + u); }
        public void onGroupUserExited(String g, String u) { mNotes.add("exit " + g + " " + u); }
        public void onGroupAdminChaned(String g, String u) { mNotes.add("admin " + g + " " + u); }
        // The last test expects a gag flag of 2 from the core to arrive here as false.
        public void onGroupUserGag(String g, String u, boolean on) { mNotes.add("gag " + g + " " + u + " " + on); }
        public void onGroupUserAllGag(String g, boolean on) { mNotes.add("allGag " + g + " " + on); }
        public void onGroupBlocked(String g) { mNotes.add("blocked " + g); }
        public void onGroupUserKicked(String g, String u) { mNotes.add("kick " + g + " " + u); }
    };

    /**
     * Looked up on every call, so it always uses the manager the shared instance holds at that
     * moment, across logins and logouts.
     */
    private static LVIMGroupManager gm() {
        return LVIMSDK.sharedInstance().getGroupManager();
    }

    /**
     * Used to hit length limits exactly: a 64-char name and 1024-char topic pass, while 65 and
     * 1025 return 1.
     */
    private static String rep(char c, int n) {
        char[] a = new char[n];
        Arrays.fill(a, c);
        return new String(a);
    }

    /** Settles, then returns and clears what the listeners saw: results | notifications. */
    private String taken() {
        settle();
        // Joining before clearing means empty lists give just "|", which the argument test relies
        // on.
        String s = String.join(",", mOut) + "|" + String.join(",", mNotes);
        mOut.clear();
        mNotes.clear();
        return s;
    }

    @Test
    public void twoUsersRunGroupsAndEveryChangeIsNotified() {
        start("u1", "t1");
        // The delegate stays set across the user switches below and is cleared at the end so later
        // tests do not record into this instance.
        gm().setGroupNotifyDelegate(mNotify);
        String name = rep('n', 64), topic = rep('t', 1024);
        // The 25-char key is accepted here and later shows up as u1's nick name in G1's user list.
        assertEquals(0, gm().createGroup(G1, "First", rep('k', 25), null, res("create")));
        assertEquals(0, gm().createGroup(G2, "Second", "one", null, res("create")));
        assertEquals(0, gm().updateGroupName(G1, name, null, res("name")));
        assertEquals(0, gm().editGroupTopic(G1, topic, null, res("topic")));
        assertEquals(0, gm().getGroupInfo(G1, null, res("info")));
        // Create, rename, topic edit and info produce no notifications, so nothing follows the |.
        assertEquals("create 0 gt-g1,create 0 gt-g2,name 0,topic 0,info 0|", taken());
        // info ran last, so mObj is its LVIMGroup.
        LVIMGroup info = (LVIMGroup) mObj;
        assertEquals(G1 + " " + name + " " + topic + " u1", info.groupID + " " + info.name + " " + info.topic + " " + info.adminID);

        LVIMSDK.sharedInstance().logout();
        start("u2", "t2");
        assertEquals(0, gm().joinGroup(G1, "two", null, res("join")));
        // u2's own join is delivered to the delegate as well as to its result listener.
        assertEquals("join 0|join gt-g1 u2", taken());
        LVIMUser[] users = gm().localGroupUsers(G1);
        // Users come back in join order: creator u1 with the key given at creation as nick name,
        // then u2 with the one given at join.
        assertEquals("u1 " + rep('k', 25) + " u2 two", users[0].userID + " " + users[0].nickName + " " + users[1].userID + " " + users[1].nickName);

        start("u1", "t1");
        assertEquals(0, gm().groupGag(G1, "u2", true, null, send("gag")));
        assertEquals(0, gm().groupAllGag(G1, true, null, send("allGag")));
        assertEquals(0, gm().groupNotifiable(G1, false, null, send("notifiable")));
        // Operation 1 on G2 is reported as blocked gt-g2 and removes G2 from u1's local groups
        // below.
        assertEquals(0, gm().operateGroup(G2, 1, null, res("operate")));
        assertEquals(0, gm().changeGroupAdmin(G1, "u2", null, res("admin")));
        // groupNotifiable produces no notification; the other four produce one each, in call
        // order.
        assertEquals("gag 0,allGag 0,notifiable 0,operate 0,admin 0"
                + "|gag gt-g1 u2 true,allGag gt-g1 true,blocked gt-g2,admin gt-g1 u2", taken());
        // Index 1 is u2, per the join order shown above.
        assertTrue(gm().localGroupUsers(G1)[1].gag);
        List<String> mine = new ArrayList<>();
        for (LVIMGroup g : gm().localUserGroups()) {
            mine.add(g.groupID);
            // Only G1 is checked field by field: all gag on, notifications off, admin moved to u2.
            if (G1.equals(g.groupID)) assertTrue(g.allGag && !g.notifiable && "u2".equals(g.adminID));
        }
        assertTrue(mine.contains(G1) && !mine.contains(G2));

        start("u2", "t2");
        // u2, now admin, kicks u1 and then leaves; the exit note names u2.
        assertEquals(0, gm().groupKick(G1, "u1", null, send("kick")));
        assertEquals(0, gm().leaveGroup(G1, null, res("leave")));
        assertEquals("kick 0,leave 0|kick gt-g1 u1,exit gt-g1 u2", taken());
        gm().setGroupNotifyDelegate(null);
    }

    /**
     * Runs all twelve operations on one ID with null contexts and listeners, returning their
     * immediate codes in a fixed order for comparison with twelve(code).
     */
    private static int[] allOps(String gid) {
        LVIMGroupManager m = gm();
        return new int[]{m.createGroup(gid, "n", "k", null, null), m.joinGroup(gid, "k", null, null),
                m.getGroupInfo(gid, null, null), m.updateGroupName(gid, "n", null, null),
                m.changeGroupAdmin(gid, "u2", null, null), m.leaveGroup(gid, null, null), m.operateGroup(gid, 1, null, null),
                m.editGroupTopic(gid, "t", null, null), m.groupGag(gid, "u2", true, null, null),
                m.groupAllGag(gid, true, null, null), m.groupKick(gid, "u2", null, null), m.groupNotifiable(gid, true, null, null)};
    }

    private static int[] twelve(int code) {
        int[] a = new int[12];
        Arrays.fill(a, code);
        return a;
    }

    @Test
    public void argumentRulesLocalChecksAndCoreRefusal() {
        IMConfig config = start("gt-u", "t");
        LVIMGroupManager m = gm();
        // A 36-character ID makes every one of the twelve operations return 1.
        assertArrayEquals(twelve(1), allOps(rep('i', 36)));
        // Each line breaks one rule: empty ID, empty or 65-char name, empty key, 26-char join key,
        // null name, empty admin, empty or 1025-char topic, empty gag user, null kick user.
        assertEquals(1, m.createGroup("", "n", "k", null, null));
        assertEquals(1, m.createGroup("gt-x", "", "k", null, null));
        assertEquals(1, m.createGroup("gt-x", rep('n', 65), "k", null, null));
        assertEquals(1, m.createGroup("gt-x", "n", "", null, null));
        assertEquals(1, m.joinGroup("gt-x", rep('k', 26), null, null));
        assertEquals(1, m.updateGroupName("gt-x", null, null, null));
        assertEquals(1, m.changeGroupAdmin("gt-x", "", null, null));
        assertEquals(1, m.editGroupTopic("gt-x", "", null, null));
        assertEquals(1, m.editGroupTopic("gt-x", rep('t', 1025), null, null));
        assertEquals(1, m.groupGag("gt-x", "", true, null, null));
        assertEquals(1, m.groupKick("gt-x", null, null, null));
        // Operation 0 is refused with 3105, not with 1.
        assertEquals(3105, m.operateGroup("gt-x", 0, null, null));
        // An invalid ID gives null, not an empty array.
        assertNull(m.localGroupUsers(rep('i', 36)));

        // Groups turned off make every operation return 3; the flag is restored first so only the
        // work state differs in the next check.
        config.mIsGroupEnabled = false;
        assertArrayEquals(twelve(3), allOps("gt-x"));
        config.mIsGroupEnabled = true;
        // Work state 0 gives 7 everywhere; it is set back to 1 before logging out.
        LVIMSDK.sharedInstance().mWorkState.set(0);
        assertArrayEquals(twelve(7), allOps("gt-x"));
        LVIMSDK.sharedInstance().mWorkState.set(1);
        LVIMSDK.sharedInstance().logout();
        // After logout every operation returns 6, local lookups give null, and remote loads return
        // an empty list yet still call back with code 6.
        assertArrayEquals(twelve(6), allOps("gt-x"));
        assertNull(m.localUserGroups());
        assertTrue(m.userGroupsLoadRemote(null).isEmpty());
        assertEquals(0, remote(null).size());
        assertEquals(6, mCode);
        assertEquals(0, remote("gt-x").size());
        assertEquals(6, mCode);

        // After login with an empty token the core refuses everything with -9998; with no
        // listeners passed nothing is recorded.
        LVIMSDK.sharedInstance().login("gt-u", "");
        settle();
        assertArrayEquals(twelve(-9998), allOps("gt-x"));
        assertEquals("|", taken());
    }

    private List<?> mList;
    /**
     * mList doubles as the done flag remote() waits on, so a callback must set it non-null for the
     * wait to end.
     */
    private int mCode;

    private void loaded(int code, int user, Object list) {
        // Remote load results must be delivered on the main looper.
        assertTrue(Looper.myLooper() == Looper.getMainLooper());
        mCode = code;
        mList = (List<?>) list;
    }

    /**
     * Loads the user's groups when gid is null, otherwise that group's users; returns the list
     * given back at once and leaves the callback's code and list in mCode and mList.
     */
    private List<?> remote(String gid) {
        // Reset so the wait below ends only on this call's callback.
        mList = null;
        List<?> local = gid == null ? gm().userGroupsLoadRemote(this::loaded) : gm().groupUsersLoadRemote(gid, this::loaded);
        await(() -> mList != null);
        return local;
    }

    @Test
    public void remoteListsPageBy200UntilEmptyAndAtMostTenPages() {
        start("gt-many", "t");
        // 450 groups by gt-many, then 450 other users each join gt-m0, giving it 451 members.
        for (int i = 0; i < 450; i++) gm().createGroup("gt-m" + i, "m", "k", null, null);
        for (int i = 0; i < 450; i++) {
            LVIMSDK.sharedInstance().login("gt-p" + i, "t");
            gm().joinGroup("gt-m0", "k", null, null);
        }
        start("gt-many", "t");
        // The immediate list and the callback's both hold all 450 groups in creation order.
        assertEquals(450, remote(null).size());
        assertEquals(0, mCode);
        assertEquals(450, mList.size());
        assertEquals("gt-m0 gt-m449", ((LVIMGroup) mList.get(0)).groupID + " " + ((LVIMGroup) mList.get(449)).groupID);

        // 451 members: the creator plus 450 joiners, the last joiner at index 450.
        assertEquals(451, remote("gt-m0").size());
        assertEquals(451, mList.size());
        assertEquals("gt-p449", ((LVIMUser) mList.get(450)).userID);
        // An unknown group gives code 404 and an empty, not null, list.
        assertEquals(0, remote("gt-none").size());
        assertEquals(404, mCode);
        assertTrue(mList.isEmpty());

        // 1600 more make 2050 groups: the immediate list holds all 2050, but the callback's stops
        // at 2000, ten pages of 200.
        for (int i = 450; i < 2050; i++) gm().createGroup("gt-m" + i, "m", "k", null, null);
        settle();
        assertEquals(2050, remote(null).size());
        assertEquals(2000, mList.size());
        assertEquals("gt-m1999", ((LVIMGroup) mList.get(1999)).groupID);
    }

    @Test
    public void roomBlacklistAndNotifyCallbacksFromTheCore() {
        start("u1", "t1");
        IMBridger.IMChatRoomContext room = new IMBridger.IMChatRoomContext();
        room.isRunOnUIThread = true;
        room.listener = (c, u, map) -> out("room " + c + " " + map);
        // With isRunOnUIThread set the listener is not run inline, so mOut is still empty right
        // after.
        IMBridger.onRoomDataCallback(0, 1, "{\"k\":\"v\"}", room);
        assertTrue(mOut.isEmpty());
        // A second result for the same context is expected not to reach the listener: taken()
        // shows only {k=v}.
        IMBridger.onRoomDataCallback(0, 1, "{\"k\":\"w\"}", room);
        IMBridger.IMChatRoomContext inline = new IMBridger.IMChatRoomContext();
        inline.listener = (c, u, map) -> mOut.add("inline " + c + " " + map);
        // Without isRunOnUIThread the listener runs inline; bad JSON gives a null map with code 5
        // passed through.
        IMBridger.onRoomDataCallback(5, 1, "{bad", inline);
        // A context of another type adds nothing.
        IMBridger.onRoomDataCallback(0, 1, "{}", new IMBridger.IMGroupContext<Object>());
        assertEquals("[inline 5 null]", mOut.toString());
        // The inline entry was recorded before the deferred room result was delivered, so it comes
        // first.
        assertEquals("inline 5 null,room 0 {k=v}|", taken());

        IMBridger.IMGroupContext<List<String>> black = new IMBridger.IMGroupContext<>();
        black.listener = (c, u, l) -> mOut.add("black " + c + " " + l);
        // Only entries carrying toUserId are kept, giving [a, c]; this context runs inline.
        IMBridger.onPrivateBlackListCallback(0, 1, "[{\"toUserId\":\"a\"},{\"x\":\"b\"},{\"toUserId\":\"c\"}]", black);
        IMBridger.IMGroupContext<List<String>> later = new IMBridger.IMGroupContext<>();
        later.isRunOnUIThread = true;
        later.listener = (c, u, l) -> out("black " + c + " " + l);
        // Unparsable text still calls the deferred listener, with code 3 and an empty list.
        IMBridger.onPrivateBlackListCallback(3, 1, "not json", later);
        assertEquals("black 0 [a, c]", mOut.get(0));
        assertEquals("black 0 [a, c],black 3 []|", taken());

        gm().setGroupNotifyDelegate(null);
        // With no delegate set the callback returns -999.
        assertEquals(-999, IMBridger.onNotifyMessageCallback(0, 0, IMBridger.CMIM_SUB_GROUP_JOIN, "g", null, "u", 0));
        gm().setGroupNotifyDelegate(mNotify);
        // A nonzero code is returned unchanged, and taken() below shows nothing reached the
        // delegate.
        assertEquals(7, IMBridger.onNotifyMessageCallback(7, 0, IMBridger.CMIM_SUB_GROUP_JOIN, "g", null, "u", 0));
        // An unknown sub-type, 99, also gives -999.
        assertEquals(-999, IMBridger.onNotifyMessageCallback(0, 0, 99, "g", null, "u", 0));
        // A gag notice returns 0 and reaches the delegate with flag 2 reported as false.
        assertEquals(0, IMBridger.onNotifyMessageCallback(0, 0, IMBridger.CMIM_SUB_GROUP_GAG, "g", null, "u", 2));
        assertEquals("|gag g u false", taken());
        gm().setGroupNotifyDelegate(null);
    }
}
