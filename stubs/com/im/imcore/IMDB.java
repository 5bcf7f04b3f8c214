/*
 * Plain stand-in for the native IM core (connection, protocol, local database), which cannot be
 * had here: its local message database, doing the work in memory. Tables by type: 3 private,
 * 2 group. Each row belongs to the user signed in when it was stored; queries see only the given
 * user's rows.
 */
package com.im.imcore;

import com.im.imlogic.IMMsg;
import com.im.imlogic.LVIMMessageHelper;
import com.im.imlogic.LVIMSDK;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.atomic.AtomicLong;

public final class IMDB {
    private static final int UNREAD = IMMsg.LVIM_MESSAGE_SEND_STATE.LVIM_MESSAGE_RECEIVED_UNREAD.value();
    private static final int READ = IMMsg.LVIM_MESSAGE_SEND_STATE.LVIM_MESSAGE_RECEIVED_READ.value();
    private static final int ACKED = IMMsg.LVIM_MESSAGE_SEND_STATE.LVIM_MESSAGE_READED_ACK.value();

    private static final AtomicLong mNextMsgID = new AtomicLong(System.currentTimeMillis() * 1000);
    private static final Map<Integer, List<Row>> mTables = new HashMap<>();
    private static final Map<Integer, Integer> mStorageMax = new HashMap<>();
    private static int mNextDbid;

    static {
        mTables.put(2, new ArrayList<Row>());
        mTables.put(3, new ArrayList<Row>());
    }

    private static final class Row {
        int mDbid;
        String mOwner;
        int mCmdType;
        int mSubType;
        long mCmsgid;
        String mToID;
        byte[][] mBytes; // extend1, content, pushTitle, extend2..extend6
        long mCtime;
        int mSendState;
    }

    private IMDB() {
    }

    public static long getNextMsgID() {
        return mNextMsgID.incrementAndGet();
    }

    /** Returns the new row's dbid on insert, else the dbid of the row with cmsgid and toID (-2 when absent); -1 for an unknown type. */
    public static int updateMessage(int type, int cmdType, int subType, long cmsgid, String toID,
                                    byte[] extend1, byte[] content, byte[] pushTitle,
                                    byte[] extend2, byte[] extend3, byte[] extend4, byte[] extend5, byte[] extend6,
                                    long ctime, int sendState, boolean insert) {
        String owner = LVIMSDK.sharedInstance().getUserID();
        synchronized (IMCore.mLock) {
            List<Row> table = mTables.get(type);
            if (table == null) return -1;
            Row row = null;
            if (insert) {
                row = new Row();
                row.mDbid = ++mNextDbid;
                row.mOwner = owner;
                table.add(row);
            } else {
                for (Row r : table) {
                    if (r.mCmsgid == cmsgid && Objects.equals(r.mToID, toID) && Objects.equals(r.mOwner, owner)) row = r;
                }
                if (row == null) return -2;
            }
            row.mCmdType = cmdType;
            row.mSubType = subType;
            row.mCmsgid = cmsgid;
            row.mToID = toID;
            row.mBytes = copy(new byte[][]{extend1, content, pushTitle, extend2, extend3, extend4, extend5, extend6});
            row.mCtime = ctime;
            row.mSendState = sendState;
            int dbid = row.mDbid;
            trim(type);
            return dbid;
        }
    }

    public static int queryLocalHistoryMessage(int type, String userId, String sessionID, long time, int count,
                                               boolean older, List<IMMsg> out) {
        return query(type, userId, sessionID, time, count, older, -1, out);
    }

    /** As queryLocalHistoryMessage, limited to received rows (unread or read) not yet at state. */
    public static int queryLocalReceivedMessages(int type, String userId, String sessionID, long time, int count,
                                                 boolean older, int state, List<IMMsg> out) {
        return query(type, userId, sessionID, time, count, older, state, out);
    }

    public static int deleteLocalHistoryMessage(int type, String userId, String sessionID) {
        synchronized (IMCore.mLock) {
            List<Row> table = mTables.get(type);
            if (table == null) return -1;
            int removed = 0;
            for (Iterator<Row> it = table.iterator(); it.hasNext(); ) {
                Row r = it.next();
                if (Objects.equals(r.mOwner, userId) && Objects.equals(r.mToID, sessionID)) {
                    it.remove();
                    removed++;
                }
            }
            return removed;
        }
    }

    public static int setDBStorageMax(int type, int size) {
        synchronized (IMCore.mLock) {
            if (!mTables.containsKey(type)) return -1;
            if (size <= 0) return -2;
            mStorageMax.put(type, size);
            trim(type);
            return 0;
        }
    }

    /** LVIMGroup[] of the groups the signed-in user is a member of. */
    public static Object localUserGroups() {
        return IMCore.userGroups(LVIMSDK.sharedInstance().getUserID());
    }

    /** LVIMUser[] of the members of group gid. */
    public static Object localGroupUsers(String gid) {
        return IMCore.groupUsers(gid);
    }

    /** Received unread rows of userId in all tables. */
    static int countUnread(String userId) {
        synchronized (IMCore.mLock) {
            int count = 0;
            for (List<Row> table : mTables.values()) {
                for (Row r : table) {
                    if (Objects.equals(r.mOwner, userId) && r.mSendState == UNREAD) count++;
                }
            }
            return count;
        }
    }

    /** Marks userId's received private rows with toID acked: those with the given cmsgids, or (cmsgids null) those up to stime. */
    static void markReadedAck(String userId, String toID, Collection<Long> cmsgids, long stime) {
        synchronized (IMCore.mLock) {
            for (Row r : mTables.get(3)) {
                if (!Objects.equals(r.mOwner, userId) || !Objects.equals(r.mToID, toID)) continue;
                if (received(r) && (cmsgids != null ? cmsgids.contains(r.mCmsgid) : r.mCtime <= stime)) {
                    r.mSendState = ACKED;
                }
            }
        }
    }

    private static boolean received(Row r) {
        return r.mSendState == UNREAD || r.mSendState == READ;
    }

    private static int query(int type, String userId, String sessionID, long time, int count,
                             final boolean older, int state, List<IMMsg> out) {
        List<IMMsg> found = new ArrayList<>();
        synchronized (IMCore.mLock) {
            List<Row> table = mTables.get(type);
            if (table == null) return -1;
            if (out == null) return -2;
            List<Row> rows = new ArrayList<>();
            for (Row r : table) {
                if (!Objects.equals(r.mOwner, userId) || !Objects.equals(r.mToID, sessionID)) continue;
                if (state >= 0 && (!received(r) || r.mSendState == state)) continue;
                if (older ? (time == 0 || r.mCtime < time) : r.mCtime > time) rows.add(r);
            }
            rows.sort(new Comparator<Row>() {
                @Override
                public int compare(Row a, Row b) {
                    int c = a.mCtime != b.mCtime ? Long.compare(a.mCtime, b.mCtime) : Integer.compare(a.mDbid, b.mDbid);
                    return older ? -c : c;
                }
            });
            for (int i = 0; i < rows.size() && i < count; i++) {
                found.add(toMsg(rows.get(i)));
            }
        }
        for (IMMsg m : found) {
            out.add(LVIMMessageHelper.parseToExtendMessage(m));
        }
        return found.size();
    }

    private static IMMsg toMsg(Row r) {
        IMMsg m = new IMMsg();
        byte[][] b = copy(r.mBytes);
        m.dbid = r.mDbid;
        m.cmdType = r.mCmdType;
        m.subType = r.mSubType;
        m.cmsgid = r.mCmsgid;
        m.toID = r.mToID;
        m.fromID = (received(r) || r.mSendState == ACKED) ? r.mToID : r.mOwner;
        m.extend1 = b[0];
        m.msgContent = b[1];
        m.pushTitle = b[2];
        m.extend2 = b[3];
        m.extend3 = b[4];
        m.extend4 = b[5];
        m.extend5 = b[6];
        m.extend6 = b[7];
        m.ctime = r.mCtime;
        m.send_state = IMMsg.LVIM_MESSAGE_SEND_STATE.getEnumByValue(r.mSendState);
        return m;
    }

    private static byte[][] copy(byte[][] src) {
        byte[][] dst = new byte[src.length][];
        for (int i = 0; i < src.length; i++) {
            dst[i] = src[i] == null ? null : src[i].clone();
        }
        return dst;
    }

    /** Drops the oldest stored rows of the table past its storage max. */
    private static void trim(int type) {
        Integer max = mStorageMax.get(type);
        List<Row> table = mTables.get(type);
        while (max != null && table.size() > max) {
            table.remove(0);
        }
    }
}
