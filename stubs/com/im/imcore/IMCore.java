/*
 * Plain stand-in for the native IM core (connection, protocol, local database), which cannot be
 * had here. It does the work in memory: the connection is a flag, the IM server's group table is
 * a map, and every callback goes through IMBridger asynchronously on LVIMSDK's work thread, as
 * the native core would call it.
 */
package com.im.imcore;

import android.content.SharedPreferences;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Process;
import android.os.SystemProperties;

import com.im.imlogic.IMBaseHelper;
import com.im.imlogic.IMMsg;
import com.im.imlogic.LVIMGroup;
import com.im.imlogic.LVIMSDK;
import com.im.imlogic.LVIMUser;
import com.im.imlogic.utils.LvImLogs;

import java.io.File;
import java.io.FileOutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.zip.CRC32;

import org.json.JSONObject;

public final class IMCore {
    /** The one lock of the stand-in (IMCore and IMDB); callbacks are posted outside it. */
    static final Object mLock = new Object();

    private static final String PREFS_NAME = "im_core";
    private static final String PREFS_IBM_HOST = "ibm_host";

    private static final SimpleDateFormat mLogTime = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.US);

    private static boolean mConnected;
    private static final Map<Integer, String> mLogPaths = new HashMap<>();
    private static final Map<String, String> mTokens = new HashMap<>();
    private static String mServerConfig;
    private static String mAppliedServerConfig;
    private static String mMonitorConfig;

    private static final Map<String, Group> mGroups = new LinkedHashMap<>();

    private static final class Member {
        String mNickName;
        boolean mGag;
        boolean mNotifiable = true;

        Member(String nickName) {
            mNickName = nickName;
        }
    }

    private static final class Group {
        final String mID;
        String mName;
        String mTopic;
        String mAdminID;
        boolean mAllGag;
        final Map<String, Member> mMembers = new LinkedHashMap<>();

        Group(String id, String name, String adminID) {
            mID = id;
            mName = name;
            mAdminID = adminID;
        }
    }

    private IMCore() {
    }

    ///////////////日志/////////////////////

    public static void writeLogContent(boolean flush, String content) {
        writeLog(LvImLogs.CM_LogTypes_Nomarl, content);
    }

    /** Forgets the folder the logger of that type holds (the log upload deleted it); its next line makes it again. */
    public static synchronized void resetLogger(int logType) {
        mLogPaths.remove(logType);
    }

    /** Appends a time-stamped line to the day file in the folder the logger of that type holds, taken when it holds none. */
    private static synchronized void writeLog(int logType, String content) {
        try {
            String dir = mLogPaths.get(logType);
            if (dir == null) {
                dir = IMBaseHelper.getInstance().getLogPath(logType);
                if (dir == null || dir.isEmpty()) {
                    return;
                }
                mLogPaths.put(logType, dir);
            }
            String line = mLogTime.format(new Date()) + " " + content + "\n";
            FileOutputStream out = new FileOutputStream(new File(dir, IMBaseHelper.getTodayString('\0') + ".log"), true);
            try {
                out.write(line.getBytes("UTF-8"));
            } finally {
                out.close();
            }
        } catch (Exception e) {
            e.printStackTrace();
        } catch (Throwable t) {
            t.printStackTrace();
        }
    }

    ///////////////系统/////////////////////

    public static int getCurrentPID() {
        return Process.myPid();
    }

    public static String getSystemProperty(String name, String def) {
        try {
            return SystemProperties.get(name, def);
        } catch (Exception e) {
            e.printStackTrace();
        } catch (Throwable t) {
            t.printStackTrace();
        }
        return def;
    }

    public static int getBufferCRC32(byte[] buffer, int offset, int length) {
        CRC32 crc = new CRC32();
        crc.update(buffer, offset, length);
        return (int) crc.getValue();
    }

    /** The signing secret lives in the native library; the stand-in reads it from a setting. */
    public static String getPushSignKey() {
        return System.getProperty("im.push.sign.key", "");
    }

    ///////////////连接/////////////////////

    public static int connect(final String userID, final String token) {
        writeLog(LvImLogs.CM_LogTypes_Connect, "IM_CORE_CONNECT(" + userID + ") HOST(" + LVIMSDK.sharedInstance().getHost() + ")");
        final boolean valid = token != null && !token.isEmpty();
        final long unread;
        synchronized (mLock) {
            if (valid) {
                mTokens.put(userID, token);
            }
            mConnected = valid;
            unread = IMDB.countUnread(userID);
        }
        post(new Runnable() {
            @Override
            public void run() {
                IMBridger.onIMConnectCallback(true);
                IMBridger.onIMAuthCallback(valid ? IMBridger.IM_AUTH_SUCCESSED : 2, 0, token, userID, unread, 0, 0);
            }
        });
        return 0;
    }

    public static boolean isConnected() {
        synchronized (mLock) {
            return mConnected;
        }
    }

    public static String getIMToken(String usid) {
        synchronized (mLock) {
            return usid == null ? null : mTokens.get(usid);
        }
    }

    public static void disconnect(boolean wait) {
        writeLog(LvImLogs.CM_LogTypes_Connect, "IM_CORE_DISCONNECT(" + me() + ")");
        synchronized (mLock) {
            mConnected = false;
        }
        post(new Runnable() {
            @Override
            public void run() {
                IMBridger.onIMConnectCallback(false);
            }
        });
    }

    public static void reset(boolean a, boolean b, boolean c) {
        synchronized (mLock) {
            mConnected = false;
        }
    }

    ///////////////配置/////////////////////

    public static void clearCache(boolean token, boolean serverConfig, boolean monitorConfig, boolean switchHost) {
        synchronized (mLock) {
            if (token) mTokens.clear();
            if (serverConfig) mServerConfig = null;
            if (monitorConfig) mMonitorConfig = null;
        }
        if (switchHost) removeIMSwitchIBMHost();
    }

    public static void setIMServerConfig(String config) {
        synchronized (mLock) {
            mServerConfig = (config == null || config.isEmpty()) ? null : config;
        }
    }

    /** Returns 0 when a stored config was applied, -1 when there was none (defaults apply). */
    public static int applyIMServerConfig() {
        synchronized (mLock) {
            mAppliedServerConfig = mServerConfig;
            return mAppliedServerConfig == null ? -1 : 0;
        }
    }

    public static int applyMessageMonitorConfig(String config) {
        if (config == null || config.isEmpty()) {
            return -1;
        }
        try {
            new JSONObject(config);
            return 0;
        } catch (Exception e) {
            return -2;
        }
    }

    public static void setIMMonitorConfig(String config) {
        synchronized (mLock) {
            mMonitorConfig = config;
        }
    }

    private static SharedPreferences prefs() {
        try {
            return IMBaseHelper.getInstance().getApplication().getSharedPreferences(PREFS_NAME, 0);
        } catch (Exception e) {
            e.printStackTrace();
        } catch (Throwable t) {
            t.printStackTrace();
        }
        return null;
    }

    public static String loadIMSwitchIBMHost() {
        SharedPreferences p = prefs();
        String host = p == null ? null : p.getString(PREFS_IBM_HOST, "");
        return host == null ? "" : host;
    }

    public static void setIMSwitchIBMHost(String host) {
        SharedPreferences p = prefs();
        if (p != null) p.edit().putString(PREFS_IBM_HOST, host).commit();
    }

    public static void removeIMSwitchIBMHost() {
        SharedPreferences p = prefs();
        if (p != null) p.edit().remove(PREFS_IBM_HOST).commit();
    }

    ///////////////群组/////////////////////
    // Answer codes of the group stand-in: 404 unknown group, 409 group id exists or already a
    // member, 403 caller is not the admin, 406 caller or target is not a member, 400 unknown operate.

    public static int createGroup(final String cid, String gname, String nickName, final Object ctx) {
        final String me = me();
        final int code;
        synchronized (mLock) {
            if (!mConnected) return 2;
            code = mGroups.containsKey(cid) ? 409 : 0;
            if (code == 0) {
                Group g = new Group(cid, gname, me);
                g.mMembers.put(me, new Member(nickName));
                mGroups.put(cid, g);
            }
        }
        post(new Runnable() {
            @Override
            public void run() {
                IMBridger.onGroupObjectCallback(code, 0, code == 0 ? cid : null, ctx);
            }
        });
        return 0;
    }

    public static int joinGroup(String gid, String nickName, Object ctx) {
        String me = me();
        int code;
        synchronized (mLock) {
            if (!mConnected) return 2;
            Group g = mGroups.get(gid);
            code = g == null ? 404 : g.mMembers.containsKey(me) ? 409 : 0;
            if (code == 0) g.mMembers.put(me, new Member(nickName));
        }
        return answerGroup(code, ctx, gid, IMBridger.CMIM_SUB_GROUP_JOIN, me, 0);
    }

    public static int getGroupInfo(String gid, final Object ctx) {
        final LVIMGroup info;
        synchronized (mLock) {
            if (!mConnected) return 2;
            Group g = mGroups.get(gid);
            info = g == null ? null : toGroup(g, me());
        }
        post(new Runnable() {
            @Override
            public void run() {
                IMBridger.onGroupObjectCallback(info == null ? 404 : 0, 0, info, ctx);
            }
        });
        return 0;
    }

    public static int updateGroupName(String gid, String gname, Object ctx) {
        int code;
        synchronized (mLock) {
            code = check(gid, false, null);
            if (code == 0) mGroups.get(gid).mName = gname;
        }
        return answerGroup(code, ctx, gid, 0, null, 0);
    }

    public static int editGroupTopic(String gid, String topic, Object ctx) {
        int code;
        synchronized (mLock) {
            code = check(gid, false, null);
            if (code == 0) mGroups.get(gid).mTopic = topic;
        }
        return answerGroup(code, ctx, gid, 0, null, 0);
    }

    public static int changeGroupAdmin(String gid, String adminId, Object ctx) {
        int code;
        synchronized (mLock) {
            code = check(gid, true, adminId);
            if (code == 0) mGroups.get(gid).mAdminID = adminId;
        }
        return answerGroup(code, ctx, gid, IMBridger.CMIM_SUB_GROUP_ADMIN, adminId, 0);
    }

    public static int leaveGroup(String gid, Object ctx) {
        String me = me();
        int code;
        synchronized (mLock) {
            code = check(gid, false, null);
            if (code == 0) removeMember(mGroups.get(gid), me);
        }
        return answerGroup(code, ctx, gid, IMBridger.CMIM_SUB_GROUP_EXIT, me, 0);
    }

    /** Operate 1 dissolves the group (admin only); other values answer 400. */
    public static int operateGroup(String gid, int operate, Object ctx) {
        int code;
        synchronized (mLock) {
            code = check(gid, true, null);
            if (code == 0 && operate != 1) code = 400;
            if (code == 0) mGroups.remove(gid);
        }
        return answerGroup(code, ctx, gid, IMBridger.CMIM_SUB_GROUP_DISSOLVE, me(), 0);
    }

    public static int groupGag(String gid, String tid, boolean mode, Object ctx) {
        int code;
        synchronized (mLock) {
            code = check(gid, true, tid);
            if (code == 0) mGroups.get(gid).mMembers.get(tid).mGag = mode;
        }
        return answerSend(code, ctx, gid, IMBridger.CMIM_SUB_GROUP_GAG, tid, mode ? 1 : 0);
    }

    public static int groupAllGag(String gid, boolean mode, Object ctx) {
        int code;
        synchronized (mLock) {
            code = check(gid, true, null);
            if (code == 0) mGroups.get(gid).mAllGag = mode;
        }
        return answerSend(code, ctx, gid, IMBridger.CMIM_SUB_GROUP_ALLGAG, me(), mode ? 1 : 0);
    }

    public static int groupKick(String gid, String tid, Object ctx) {
        int code;
        synchronized (mLock) {
            code = check(gid, true, tid);
            if (code == 0) removeMember(mGroups.get(gid), tid);
        }
        return answerSend(code, ctx, gid, IMBridger.CMIM_SUB_GROUP_KICK, tid, 0);
    }

    public static int groupNotifiable(String gid, boolean notifiable, Object ctx) {
        int code;
        synchronized (mLock) {
            code = check(gid, false, null);
            if (code == 0) mGroups.get(gid).mMembers.get(me()).mNotifiable = notifiable;
        }
        return answerSend(code, ctx, gid, 0, null, 0);
    }

    public static int getGroupList(int page, int size, Object ctx) {
        LVIMGroup[] result;
        synchronized (mLock) {
            if (!mConnected) return 2;
            result = page(userGroups(me()), page, size);
        }
        return answerList(0, result, ctx);
    }

    public static int getGroupUserList(String gid, int page, int size, Object ctx) {
        int code;
        LVIMUser[] result;
        synchronized (mLock) {
            if (!mConnected) return 2;
            code = mGroups.containsKey(gid) ? 0 : 404;
            result = page(groupUsers(gid), page, size);
        }
        return answerList(code, result, ctx);
    }

    /** The groups userID is a member of. */
    static LVIMGroup[] userGroups(String userID) {
        synchronized (mLock) {
            List<LVIMGroup> list = new ArrayList<>();
            for (Group g : mGroups.values()) {
                if (g.mMembers.containsKey(userID)) list.add(toGroup(g, userID));
            }
            return list.toArray(new LVIMGroup[0]);
        }
    }

    /** The members of group gid, empty when there is no such group. */
    static LVIMUser[] groupUsers(String gid) {
        synchronized (mLock) {
            Group g = mGroups.get(gid);
            if (g == null) return new LVIMUser[0];
            List<LVIMUser> list = new ArrayList<>();
            for (Map.Entry<String, Member> e : g.mMembers.entrySet()) {
                LVIMUser u = new LVIMUser();
                u.userID = e.getKey();
                u.nickName = e.getValue().mNickName;
                u.gag = e.getValue().mGag;
                list.add(u);
            }
            return list.toArray(new LVIMUser[0]);
        }
    }

    private static <T> T[] page(T[] all, int page, int size) {
        long from = (long) (page - 1) * size;
        if (page < 1 || size < 1 || from >= all.length) return Arrays.copyOf(all, 0);
        return Arrays.copyOfRange(all, (int) from, (int) Math.min(all.length, from + size));
    }

    private static LVIMGroup toGroup(Group g, String userID) {
        LVIMGroup r = new LVIMGroup();
        r.groupID = g.mID;
        r.name = g.mName;
        r.topic = g.mTopic;
        r.adminID = g.mAdminID;
        r.allGag = g.mAllGag;
        Member m = g.mMembers.get(userID);
        r.notifiable = m == null || m.mNotifiable;
        r.memberCount = g.mMembers.size();
        return r;
    }

    /**
     * Checks that the signed-in user may act on group gid: a member (and the admin when asked),
     * with target, if given, a member too. Returns the answer code, or -1 when the core is not
     * connected. The caller holds mLock and applies the change when it is 0.
     */
    private static int check(String gid, boolean admin, String target) {
        if (!mConnected) return -1;
        Group g = mGroups.get(gid);
        String me = me();
        if (g == null) return 404;
        if (!g.mMembers.containsKey(me)) return 406;
        if (admin && !me.equals(g.mAdminID)) return 403;
        if (target != null && !g.mMembers.containsKey(target)) return 406;
        return 0;
    }

    /** A leaving admin hands the group to the next member; the last one out removes it. */
    private static void removeMember(Group g, String userID) {
        g.mMembers.remove(userID);
        if (g.mMembers.isEmpty()) {
            mGroups.remove(g.mID);
        } else if (userID.equals(g.mAdminID)) {
            g.mAdminID = g.mMembers.keySet().iterator().next();
        }
    }

    private static int answerGroup(final int code, final Object ctx, String gid, int notify, String userID, int status) {
        if (code < 0) return 2;
        post(new Runnable() {
            @Override
            public void run() {
                IMBridger.onGroupCallback(code, 0, ctx);
            }
        });
        if (code == 0 && notify != 0) pushNotify(notify, gid, userID, status);
        return 0;
    }

    private static int answerSend(final int code, final Object ctx, String gid, int notify, String userID, int status) {
        if (code < 0) return 2;
        post(new Runnable() {
            @Override
            public void run() {
                IMBridger.onIMSendMessageCallback(code, 0, null, null, 0, 0, 0, 0, 0, 0, ctx);
            }
        });
        if (code == 0 && notify != 0) pushNotify(notify, gid, userID, status);
        return 0;
    }

    private static int answerList(final int code, final Object[] result, final Object ctx) {
        post(new Runnable() {
            @Override
            public void run() {
                IMBridger.onGroupListCallback(code, 0, result, ctx);
            }
        });
        return 0;
    }

    private static void pushNotify(final int cmdtype, final String gid, final String userID, final int status) {
        post(new Runnable() {
            @Override
            public void run() {
                IMBridger.onNotifyMessageCallback(0, 0, cmdtype, gid, null, userID, status);
            }
        });
    }

    ///////////////已读回执/////////////////////

    public static int sendPrivateMessageReadedAck(Object[] msgs, String toID, Object ctx) {
        List<Long> ids = new ArrayList<>();
        for (Object o : msgs == null ? new Object[0] : msgs) {
            if (o instanceof IMMsg) ids.add(((IMMsg) o).cmsgid);
        }
        writeLog(LvImLogs.CM_LogTypes_SendAck, "IM_CORE_READED_ACK(" + toID + ") CMSGIDS(" + ids + ")");
        IMDB.markReadedAck(me(), toID, ids, 0);
        return answerSend(0, ctx, null, 0, null, 0);
    }

    public static int sendPrivateReadedAckWithStime(long stime, String toID, Object ctx) {
        writeLog(LvImLogs.CM_LogTypes_SendAck, "IM_CORE_READED_ACK(" + toID + ") STIME(" + stime + ")");
        IMDB.markReadedAck(me(), toID, null, stime);
        return answerSend(0, ctx, null, 0, null, 0);
    }

    ///////////////内部/////////////////////

    private static String me() {
        return LVIMSDK.sharedInstance().getUserID();
    }

    /** Answers on the work thread, as the native core does; nothing when it is not running. */
    private static void post(final Runnable action) {
        HandlerThread thread = LVIMSDK.sharedInstance().mWorkThread;
        if (thread == null || thread.getLooper() == null) {
            return;
        }
        new Handler(thread.getLooper()).post(new Runnable() {
            @Override
            public void run() {
                try {
                    action.run();
                } catch (Exception e) {
                    e.printStackTrace();
                } catch (Throwable t) {
                    t.printStackTrace();
                }
            }
        });
    }
}
