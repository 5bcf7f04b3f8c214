/*
 * Turns raw callback arguments (ids, byte arrays, status codes and JSON strings) into IMMsg
 * objects, maps or lists, and hands them to listeners registered through the static setters or
 * public static fields. Send, group and chatroom operations carry a context object
 * (IMSendMessageContext, IMGroupContext or IMChatRoomContext). After one delivery its listener is
 * cleared, and it decides whether that callback runs inline or is posted to the main looper.
 * Incoming messages are screened by onIMFilterReceiveMessage, then built and routed to the
 * chatroom or global listener through IMMessageDispatcher by onIMMessageReceived. Auth, kick and
 * connect callbacks drive IMCore cache, config and connection resets and notify the module event
 * listener, while the report helpers turn connection and request metrics into listener calls or
 * log lines.
 */
package com.im.imcore;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.google.gson.reflect.TypeToken;

import android.os.Build;
import android.os.Handler;
import android.os.Looper;

import com.im.imhttp.IMUrl;
import com.im.imlogic.IMBaseHelper;
import com.im.imlogic.IMConfig;
import com.im.imlogic.IMJsonHelper;
import com.im.imlogic.IMMessageDispatcher;
import com.im.imlogic.IMMsg;
import com.im.imlogic.IMNetworkHelper;
import com.im.imlogic.LVIMMessageHelper;
import com.im.imlogic.LVIMMsgTypeDefine;
import com.im.imlogic.LVIMSDK;
import com.im.imlogic.utils.LvImLogs;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import org.json.JSONObject;

public final class IMBridger {
    /**
     * Value compared in onIMAuthCallback against errorCode; zero means the authentication
     * succeeded.
     */
    public static final int IM_AUTH_SUCCESSED = 0;
    /**
     * Used for two checks in onIMAuthCallback: as a refreshType it triggers a config refresh
     * without notifying anyone, and as an errorCode it triggers a failed-auth notice plus a full
     * cache clear and reset.
     */
    public static final int IM_AUTH_TOKEN_EXPIRED = 1;

    public interface IMConversationListener {
        /**
         * 会话刷新
         */
        void onConversationRefreshed();

        /**
         * 未读消息数更新
         */
        void onAllUnReadNumberRefreshed();
    }
    public interface IMReportListener {
        void onIMReportConnectState(IMReportConnState reportState);

        void onIMReportMessageState(Map<String, String> reportState);
    }

    public interface IMUploadLogFilterListener {
        Map<String, String> onIMUploadLogFilterFile(String directory);

        Map<String, String> onIMUploadLogFilterDirectory(String directory);
    }

    public interface IMQuerySessionListListener {
        void onIMQuerySessionListCallback(int errorCode, int httpCode, int bizCode, JSONObject resultJson);
    }

    public interface IMQuerySessionMessageListener {
        void onIMQuerySessionMessageCallback(int errorCode, int httpCode, int bizCode, JSONObject resultJson);
    }

    public interface IMQueryRemoteSessionListListener {
        void onIMQueryRemoteSessionListCallback(int code, int userContext, int errorDetail, List<IMMsg> lastMessages);
    }

    public interface IMQueryRemoteSessionMessageListener {
        void onIMQueryRemoteSessionListCallback(int code, int httpCode, int bizCode, List<IMMsg> messages);
    }

    public interface IMUploadLintener {
        void onProgress(double progress);

        void onComplete(int errorCode);
    }

    public interface IMDownloadLintener {

        void onComplete(int errorCode);
    }

    public interface IMUploadPushTokenListener {
        void onIMUploadPushTokenCallback(int code, String deviceToken);
    }

    /**
     * Global listener for incoming messages. Both receive paths return early when it is null, even
     * for chatroom messages that would go to the chatroom listener.
     */
    private static IMReceiveMessageListener mReceiveMessageListener;
    /**
     * Optional listener used instead of the global one for room command types and chatroom
     * messages; when null those messages fall back to the global listener.
     */
    private static IMReceiveMessageListener mChatRoomReceiveMessageListener;
    /**
     * Read by reportConnectState and reportMessageState; each copies it into a local before
     * calling, so clearing it from another thread between check and call cannot cause a null
     * dereference.
     */
    private static IMReportListener mReportListener;
    public static IMUploadLogFilterListener mUploadLogFilterListener;
    /**
     * Receives connect, auth and kick events; every user of it copies the field into a local and
     * skips the call when it is null.
     */
    public static IMModuleEventListener mEventListener;

    public static void setReportListener(IMReportListener listener) {
        mReportListener = listener;
    }

    public static void setEventListener(IMModuleEventListener listener) {
        mEventListener = listener;
    }

    public static void setGlobalReceiveMessageListener(IMReceiveMessageListener receiveMessageListener) {
        mReceiveMessageListener = receiveMessageListener;
    }

    public static void setChatroomReceiveMessageListener(IMReceiveMessageListener receiveMessageListener) {
        mChatRoomReceiveMessageListener = receiveMessageListener;
    }

    public static void setUploadLogFilterListener(IMUploadLogFilterListener filterListener) {
        mUploadLogFilterListener = filterListener;
    }

    /**
     * Builds the header lines for a log file as "KEY value" strings, taking locale, device, app
     * version and signing details from the platform and IMBaseHelper.
     */
    public static Object[] getLogHeaderInfo() {
        String appId = null;
        String appUserUid = null;
        String appUserXAID = null;
        String appUserDID = null;
        IMConfig config = LVIMSDK.sharedInstance().getConfig();
        // App id and user ids are read only when a config exists; otherwise they stay null and the
        // concatenations below print the literal text "null", e.g. "IM_INIT_UID null".
        if (config != null) {
            appId = IMBaseHelper.getInstance().getAppID();
            appUserUid = config.mAppUserID;
            appUserXAID = config.mAppXAID;
            appUserDID = config.mIMDeviceID;
        }
        // The array has 20 slots but only 18 are filled: slot 1 and slot 19 stay null, so any
        // consumer must skip null entries.
        String[] logInfos = new String[20];
        logInfos[0] = "IM_INIT_UTC " + System.currentTimeMillis();
        logInfos[1] = null;
        logInfos[2] = "IM_INIT_COUNTRY " + Locale.getDefault().getCountry();
        logInfos[3] = "IM_INIT_DISPLAY_COUNTRY " + Locale.getDefault().getDisplayCountry();
        logInfos[4] = "IM_INIT_ISO3_COUNTRY " + Locale.getDefault().getISO3Country();
        logInfos[5] = "IM_INIT_LANGUAGE " + Locale.getDefault().getLanguage();
        logInfos[6] = "IM_INIT_DISPLAY_LANGUAGE " + Locale.getDefault().getDisplayLanguage();
        logInfos[7] = "IM_INIT_ISO3_LANGUAGE " + Locale.getDefault().getISO3Language();
        logInfos[8] = "IM_INIT_MODEL " + Build.MODEL;
        logInfos[9] = "IM_INIT_BRAND " + Build.BRAND;
        logInfos[10] = "IM_INIT_OSVER " + Build.VERSION.RELEASE;
        logInfos[11] = "IM_INIT_OSSDKVER " + Build.VERSION.SDK_INT;
        logInfos[12] = "IM_INIT_APPVER " + IMBaseHelper.getInstance().getAppVersionName();
        logInfos[13] = "IM_INIT_APPVERCODE " + IMBaseHelper.getInstance().getAppVersionCode();
        logInfos[14] = "IM_INIT_APPID " + appId;
        logInfos[15] = "IM_INIT_AID " + appUserXAID;
        logInfos[16] = "IM_INIT_UID " + appUserUid;
        logInfos[17] = "IM_INIT_DID " + appUserDID;
        logInfos[18] = "IM_INIT_APPSIGN " + IMBaseHelper.getInstance().getAppSignSHA1();
        return logInfos;
    }

    public static void onIMCreateChatroomCallback(int errorCode, int userContext, String chatroomID, String sendContextID, Object context) {
        // Returns early for a null context and for any context whose class is not assignable from
        // IMSendMessageContext; note that an instance of a subclass of IMSendMessageContext fails
        // this test and is dropped.
        if (context == null || !context.getClass().isAssignableFrom(IMSendMessageContext.class)) {
            return;
        }
        // Chatroom create, join and leave results all reuse the send-message delivery path; the
        // listener receives sendContextID as its session id and whatever msg the context holds.
        performCallback(errorCode, userContext, chatroomID, sendContextID, 0, 0, (IMSendMessageContext) context);
    }

    public static void onIMJoinChatroomCallback(int errorCode, int userContext, String chatroomID, String sendContextID, Object context) {
        if (context == null || !context.getClass().isAssignableFrom(IMSendMessageContext.class)) {
            return;
        }
        performCallback(errorCode, userContext, chatroomID, sendContextID, 0, 0, (IMSendMessageContext) context);
    }

    public static void onIMLeaveChatroomCallback(int errorCode, int userContext, String chatroomID, String sendContextID, Object context) {
        if (context == null || !context.getClass().isAssignableFrom(IMSendMessageContext.class)) {
            return;
        }
        performCallback(errorCode, userContext, chatroomID, sendContextID, 0, 0, (IMSendMessageContext) context);
    }

    /**
     * Copies the ids and times from the send result onto the message held by the context, sets its
     * send state from errorCode, and then delivers the result once through performCallback.
     */
    public static void onIMSendMessageCallback(int errorCode, int userContext,
                                               String msgContent, String sendContextID,
                                               long dmsgid, long cmsgid, long smsgid, long sequence, long ctime, long stime,
                                               Object context) {
        if (context == null || !context.getClass().isAssignableFrom(IMSendMessageContext.class)) {
            return;
        }
        IMSendMessageContext sendMessageContext = (IMSendMessageContext) context;

        if (sendMessageContext.msg != null) {
            // dbid is overwritten only for a positive id, so a result with 0 or a negative id
            // keeps the database id already on the message.
            if (dmsgid > 0) sendMessageContext.msg.dbid = dmsgid;
            sendMessageContext.msg.cmsgid = cmsgid;
            sendMessageContext.msg.smsgid = smsgid;
            sendMessageContext.msg.sequence = sequence;

            sendMessageContext.msg.stime = stime;
            sendMessageContext.msg.ctime = ctime;

            // Any non-zero errorCode marks the message as failed; zero marks it as sent and
            // unread.
            sendMessageContext.msg.send_state = (errorCode == 0) ? IMMsg.LVIM_MESSAGE_SEND_STATE.LVIM_MESSAGE_SENT_SUCC_UNREAD : IMMsg.LVIM_MESSAGE_SEND_STATE.LVIM_MESSAGE_FAILED;
        }

        performCallback(errorCode, userContext, msgContent, sendContextID, smsgid, ctime, sendMessageContext);
    }

    /**
     * HTTP variant of the send result: stores the HTTP and service status codes, ids and the three
     * delay values on the message, plus the decoded response body.
     */
    public static void onIMSendHttpMessageCallback(int errorCode, int userContext,
                                                   int responseCode, int errorStatus,
                                                   long cmsgid, long smsgid, long sequence, long ctime,
                                                   long stime, long hdelay, long sdelay, long qdelay,
                                                   byte[] content,
                                                   Object context) {
        if (context == null || !context.getClass().isAssignableFrom(IMSendMessageContext.class))
            return;

        IMSendMessageContext sendMessageContext = (IMSendMessageContext) context;

        if (sendMessageContext.msg != null) {
            sendMessageContext.msg.httpResponseCode = responseCode;
            sendMessageContext.msg.serviceResponseCode = errorStatus;

            sendMessageContext.msg.cmsgid = cmsgid;
            sendMessageContext.msg.smsgid = smsgid;

            sendMessageContext.msg.stime = stime;
            sendMessageContext.msg.hdelay = hdelay;
            sendMessageContext.msg.sdelay = sdelay;
            sendMessageContext.msg.qdelay = qdelay;

            sendMessageContext.msg.sequence = sequence;


            // A null or empty body leaves responseContent as it was and keeps the caller's
            // errorCode.
            if (content != null && content.length > 0) {
                try {
                    String responseContent = new String(content, "UTF-8");
                    sendMessageContext.msg.responseContent = responseContent;
                } catch (UnsupportedEncodingException exception) {
                    // A decoding failure replaces the caller's errorCode with a local code (-9901,
                    // -9902 or -9903 by exception kind), so the listener sees a failure even when
                    // the request itself succeeded.
                    errorCode = -9901;
                    exception.printStackTrace();
                } catch (Exception exception) {
                    errorCode = -9902;
                    exception.printStackTrace();
                } catch (Throwable throwable) {
                    errorCode = -9903;
                    throwable.printStackTrace();
                }
            }
        }

        // The listener receives a null session id here, unlike the socket send path, which passes
        // sendContextID.
        performCallback(errorCode, userContext, null, null, smsgid, ctime, sendMessageContext);
    }

    /**
     * Returns false when there is no global listener, or for a system message of the pull-log or
     * debug sub type. Both checks run before any listener is asked.
     */
    public static boolean onIMFilterReceiveMessage(int cmdType, int subType, int pipeline, int errorCode, String endPoint, String sessionID,
                                                   String messageID, byte[] messageContent, int dmodel,
                                                   int cflow, int sflow) {
        // The field is copied into a local once, so every later check and call in this method uses
        // the same listener instance.
        IMReceiveMessageListener listener = mReceiveMessageListener;
        if (listener == null) {
            return false;
        }

        // System pull-log and debug messages are rejected before any listener is consulted, even
        // when message content is present.
        if (LVIMMsgTypeDefine.LVIM_CMD_TYPE_SYSTEM == cmdType) {
            if (LVIMMsgTypeDefine.LVIM_SUB_TYPE_SYS_PULL_LOG == subType) {
                return false;
            }
            if (LVIMMsgTypeDefine.LVIM_SUB_TYPE_SYS_DEBUG == subType) {
                return false;
            }
        }

        //房间消息单独处理
        if (LVIMMsgTypeDefine.LVIM_CMD_TYPE_ROOM == cmdType && mChatRoomReceiveMessageListener != null) {
            // A chatroom message goes to the chatroom listener when one is set, otherwise to the
            // global one.
            listener = mChatRoomReceiveMessageListener;
        }

        //过滤空消息
        if (messageContent == null || messageContent.length <= 0) {
            // Empty or null content is accepted without asking the listener, so empty messages
            // never reach onIMReceiveMessageFilter.
            return true;
        }
        // The listener's answer becomes the result; the queue size it gets is the dispatcher's
        // current size narrowed to int.
        return listener.onIMReceiveMessageFilter(cmdType, subType, pipeline, errorCode,
                endPoint, sessionID, messageID, messageContent, (int) IMMessageDispatcher.getInstance().size(),
                dmodel, cflow, sflow);
    }

    /**
     * Builds an IMMsg from the raw fields, filters and routes it, and returns a status code: 0
     * when dispatched or when an unrecognised message is only logged; -100 when there is no global
     * listener; -101 to -104 when a chatroom message is filtered out; or the dispatcher's error
     * minus 10000.
     */
    public static int onIMMessageReceived(int receiveType, int origin, long dbID,
                                          int cmdType, int subType,
                                          String senderID, String receiverID,
                                          byte[] content,
                                          byte[] extend1,
                                          byte[] extend2,
                                          byte[] extend3,
                                          byte[] extend4,
                                          byte[] extend5,
                                          byte[] extend6,
                                          long cmsgid, long smsgid, long sequence, long ctime, long stime,
                                          int dmodel,
                                          int cflow, int sflow) {
        IMReceiveMessageListener listener = mReceiveMessageListener;
        if (listener == null) {
            // Without a global listener nothing is built or dispatched, even for chatroom messages
            // that have their own listener.
            return -100;
        }

        IMMsg message = new IMMsg();
        message.origin = origin;

        message.dbid = dbID;
        message.cmdType = cmdType;
        message.subType = subType;

        message.fromID = senderID;
        message.toID = receiverID;

        message.msgContent = content;
        message.extend1 = extend1;
        message.extend2 = extend2;
        message.extend3 = extend3;
        message.extend4 = extend4;
        message.extend5 = extend5;
        message.extend6 = extend6;

        message.cmsgid = cmsgid;
        message.smsgid = smsgid;
        message.sequence = sequence;
        message.ctime = ctime;
        message.stime = stime;

        // Every message built here starts in the received-unread state.
        message.send_state = IMMsg.LVIM_MESSAGE_SEND_STATE.LVIM_MESSAGE_RECEIVED_UNREAD;

        //解析扩展信息
        message = LVIMMessageHelper.parseToExtendMessage(message);

        //判断是聊天室消息
        IMReceiveMessageListener receiveMessageListener = listener;
        // The checks below use the object returned by parseToExtendMessage, not the one filled in
        // above, so the classification depends on that helper's parsing.
        if (message.isChatroomMessage()) {
            if (mChatRoomReceiveMessageListener != null) {
                receiveMessageListener = mChatRoomReceiveMessageListener;
            }

            IMConfig imConfig = LVIMSDK.sharedInstance().getConfig();
            if (imConfig == null) {
                // No config means the login state cannot be checked, so the chatroom message is
                // dropped with -104.
                return -104;
            }

            //1：过滤掉当前登录用户uid无效的消息
            String appUserUID = imConfig.mAppUserID;
            if (appUserUID == null || appUserUID.isEmpty()) {
                return -101;
            }

            //2：过滤掉当前登录用户发送的消息
            if (appUserUID.contentEquals(senderID + "")) {
                // Appending "" turns a null senderID into the text "null" instead of throwing; a
                // message whose sender equals the signed-in user id is dropped with -102, e.g. uid
                // "42" and sender "42".
                return -102;
            }

            //3：过滤掉当前登录入口未进行验证的消息
            if (!imConfig.isAppUserLoginSuccessed()) {
                // Chatroom messages are dropped with -103 until the app user login has succeeded.
                return -103;
            }
        } else if (message.isPrivateMessage() || message.isGroupMessage() || message.isSystemMessage() || message.isEventMessage()) {
            //可识别的消息使用全局监听器
        } else if (receiveType == 0) {
            //无法识别的消息
            String extendedText = null;
            // For a null extend1 the String constructor throws a NullPointerException; the generic
            // catch absorbs it and extendedText stays null in the log line.
            try {
                extendedText = new String(extend1, "UTF-8");
            } catch (UnsupportedEncodingException exception) {
                exception.printStackTrace();
            } catch (Exception exception) {
                exception.printStackTrace();
            } catch (Throwable throwable) {
                throwable.printStackTrace();
            }
            IMCore.writeLogContent(true, "IM_BRIDGER_DISPATCH_UNKNOW_MESSAGE(" + senderID + "," + receiverID + ")(" +
                    cmsgid + "," + smsgid + "," + sequence + 
                    "," + extendedText + ")");
            // An unrecognised message with receiveType 0 is only logged and reported as handled
            // (0); with any other receiveType it falls through to dispatchEventsMessage.
            return 0;
        }
        
        int dispatchError = 0;
        if (receiveType == 0) {
            // receiveType 0 goes through normal message dispatch; any other value goes through
            // event dispatch, both with the listener chosen above.
            dispatchError = IMMessageDispatcher.getInstance().dispatchReceiveMessage(message, dmodel, cflow, sflow, receiveMessageListener);
        } else {
            dispatchError = IMMessageDispatcher.getInstance().dispatchEventsMessage(message, dmodel, cflow, sflow, receiveMessageListener);
        }

        if (dispatchError != 0) {
            // Shifts dispatcher errors into a separate range so callers can tell them apart from
            // the filter codes, e.g. a dispatcher error of 3 is returned as -9997.
            return (dispatchError - 10000);
        }
        return 0;
    }

    /**
     * true reports a connection through onIMConnected with a null context; false reports loss
     * through onIMLosted.
     */
    public static void onIMConnectCallback(boolean status) {
        IMModuleEventListener event = mEventListener;
        if (event == null) {
            return;
        }
        if (status) {
            event.onIMConnected(null);
        } else {
            event.onIMLosted();
        }
    }

    /**
     * Handles an authentication result. A token-expired refreshType wins over errorCode and only
     * refreshes config; otherwise success notifies and may upload logs, errorCode 1 fails with a
     * full reset, and any other code fails with a disconnect.
     */
    public static void onIMAuthCallback(int errorCode, int refreshType, String token, String userID, long msgcnt, int upload, int ulfrom) {
        IMConfig imConfig = LVIMSDK.sharedInstance().getConfig();
        if (IM_AUTH_TOKEN_EXPIRED == refreshType) {
            IMCore.writeLogContent(true, "IM_AUTH_NEED_REFRESH_CONFIG(" + refreshType + ")");

            // The refresh clears part of the cache, drops the stored server config, reapplies it
            // and disconnects, in that order, and returns without telling the event listener.
            IMCore.clearCache(false, true, true, false);
            IMCore.setIMServerConfig(null);
            IMCore.applyIMServerConfig();
            IMCore.disconnect(false);
            return;
        }

        IMModuleEventListener event = mEventListener;
        if (errorCode == IM_AUTH_SUCCESSED) {
            if (event != null) {
                event.onIMAuthSucceed(token, userID, msgcnt);
            }

            // The unread count is updated only for a positive count; the long is narrowed to int,
            // so values beyond the int range wrap.
            if (msgcnt > 0) {
                LVIMSDK.sharedInstance().setUnReadMsgNumber((int) msgcnt);
            }

            //判断是否有需要补全的日志
            if (1 == upload) {
                // Parameters for uploadUserLogByParams: upload type "s3" with empty upload and
                // download URLs, and the report URL taken from IMBaseHelper.
                Map<String, String> auth = new HashMap<>();
                auth.put("ultype", "s3");
                auth.put("ulurl", "");
                auth.put("dlurl", "");
                auth.put("rpurl", IMBaseHelper.getInstance().getIMNewQueryUploadReportURL());

                if (ulfrom == 1) {
                    IMBaseHelper.getInstance().uploadUserLogByParams(auth, null, null,
                            LvImLogs.CM_LogTypes_Connect);
                } else if (ulfrom == 0) {
                    IMBaseHelper.getInstance().uploadUserLogByParams(auth, null, null,
                            LvImLogs.CM_LogTypes_SendAck);
                } else if (ulfrom == 2) {
                    IMBaseHelper.getInstance().uploadUserLogByParams(auth, null, null,
                            LvImLogs.CM_LogTypes_Connect);

                    IMBaseHelper.getInstance().uploadUserLogByParams(auth, null, null,
                            LvImLogs.CM_LogTypes_SendAck);
                }
            }
            // Logged on every successful auth, including when no upload was requested.
            IMCore.writeLogContent(true, "IM_AUTH_LOG_REPORT(" + upload + "," + ulfrom + ")");
        } else if (IM_AUTH_TOKEN_EXPIRED == errorCode) {
            if (event != null) {
                // The last argument true marks the token-expired failure, which is followed by a
                // full cache clear, config reset, disconnect and core reset.
                event.onIMAuthFailed(token, userID, errorCode, 0, true);
            }

            IMCore.clearCache(true, true, true, true);
            IMCore.setIMServerConfig(null);
            IMCore.applyIMServerConfig();
            IMCore.disconnect(false);
            IMCore.reset(false, true, true);
        } else {
            if (event != null) {
                event.onIMAuthFailed(token, userID, errorCode, 0, false);
            }

            // Any other failure only disconnects, leaving cache and server config in place.
            IMCore.disconnect(false);
        }
    }

    /**
     * Maps the native connection metrics onto the IMReportConnState fields, in the same order.
     */
    public static void reportConnectState(long timestamp, long connType, long connState, long nettype,
                                          long netChangeCount, long netChangeDelay, long netChangeType,
                                          String host, String dnsIP, long port,
                                          long connSpanParse, long connSpanMain, long connSpanFirstData,
                                          long connSpanAllData, long connSpanFull,
                                          long reportTimes, String localDNS, int wifiDbm, int gsmDbm) {

        // Returns before building the state object when no listener is set; the field is read
        // again below because it may have changed in between.
        if (mReportListener == null)
            return;

        IMReportConnState reportConn = new IMReportConnState();
        reportConn.timestamp = timestamp;
        reportConn.conntype = connType;
        reportConn.connstate = connState;
        reportConn.nettype = nettype;
        reportConn.netchangecount = netChangeCount;
        reportConn.netchangedelay = netChangeDelay;
        reportConn.netchangetype = netChangeType;

        reportConn.host = host;
        reportConn.dnsip = dnsIP;
        reportConn.port = port;

        reportConn.parse_delay = connSpanParse;
        // Field names differ from the parameter names: the main connect span maps to
        // connect_delay, the first-data span to send_delay and the all-data span to recv_delay.
        reportConn.connect_delay = connSpanMain;

        reportConn.send_delay = connSpanFirstData;
        reportConn.recv_delay = connSpanAllData;
        reportConn.full_delay = connSpanFull;

        reportConn.report_number = reportTimes;
        reportConn.localDns = localDNS;

        reportConn.wifiStrengths = wifiDbm;
        reportConn.mobileStrengths = gsmDbm;

        IMReportListener listener = mReportListener;
        if (listener != null) {
            listener.onIMReportConnectState(reportConn);
        }
    }

    /**
     * Parses a JSON string into a string map and forwards it to the report listener; null, empty,
     * unparsable or empty-object input, or a missing config, produces no call.
     */
    public static void reportMessageState(String messageState) {
        if (messageState == null || messageState.isEmpty()) {
            return;
        }

        Map<String, String> reportMonitorPairs = IMJsonHelper.toStringKVMap(messageState);
        if (reportMonitorPairs == null || reportMonitorPairs.isEmpty()) {
            return;
        }

        IMConfig imConfig = LVIMSDK.sharedInstance().getConfig();
        if (imConfig == null) {
            return;
        }

        // The "rurl" entry is removed before the map is handed to the listener, so listeners never
        // see it.
        reportMonitorPairs.remove("rurl");

        IMReportListener listener = mReportListener;
        if (listener != null) {
            listener.onIMReportMessageState(reportMonitorPairs);
        }
    }


    //回调发送消息状态
    private static void performCallback(int errorCode, int userContext, String msgContent, String sendContextID, long smsgid, long ctime, final IMSendMessageContext context) {
        // Shared delivery for send and chatroom-operation results: hands the listener the error
        // code, user context, session id, the context's message and its stored user object.
        if (context == null)
            return;

        final IMSendMessageListener listener = context.listener;
        if (listener == null)
            return;

        final Object currContext = context.context;
        // Clearing the listener before delivery makes delivery one-shot: a second result for the
        // same context finds a null listener and returns early.
        context.listener = null;

        // With isRunOnUIThread the call is posted to the main looper and runs later, after this
        // method returns; otherwise it runs synchronously on the calling thread.
        if (context.isRunOnUIThread) {
            Runnable action = new Runnable() {
                @Override
                public void run() {

                    if (!context.isHttpMessage) {
                        listener.onIMSendMessageCallback(errorCode, userContext, sendContextID, context.msg, currContext);
                    } else {
                        listener.onIMSendMessageCallback(errorCode, userContext, sendContextID, context.msg, currContext);
                    }
                }
            };

            Handler handler = new Handler(Looper.getMainLooper());
            handler.post(action);
        } else {
            listener.onIMSendMessageCallback(errorCode, userContext, sendContextID, context.msg, currContext);
        }
    }

    /**
     * The id of the user who was signed in is read before logout, and that id is passed to the
     * listener.
     */
    public static void onUserKicked(int type) {
        // The user id is read before logout, so the listener gets the id of the user who was
        // kicked.
        String userID = LVIMSDK.sharedInstance().getUserID();
        LVIMSDK.sharedInstance().logout();
        IMModuleEventListener event = mEventListener;
        if (event != null) {
            event.onIMUserKicked(userID, type);
        }
    }

    ///////////////通用/////////////////////

    public interface IMGroupListener<T> {
        /**
         * Receives group operation results; objects is null for onGroupCallback, a list for
         * onGroupListCallback and a list of user ids for onPrivateBlackListCallback.
         */
        void onGroupOprationCallback(int errorCode, int userContext, T objects);
    }

    /**
     * Per-request context for group operations; its listener is cleared after the first delivery.
     */
    public static class IMGroupContext<T> {
        public String tid;

        public Object context;
        public IMGroupListener<T> listener;

        public boolean isRunOnUIThread;
    }

    /**
     * Same one-shot and thread rules as performCallback, but for group listeners, passing the
     * given object unchanged.
     */
    private static void groupPerformCallback(int errorCode, int userContext, final Object object, final IMGroupContext context) {
        if (context == null)
            return;
        final IMGroupListener listener = context.listener;
        if (listener == null) {
            return;
        }
        // The listener is cleared before the call so a repeated result for the same context is
        // ignored.
        context.listener = null;
        if (context.isRunOnUIThread) {

            Runnable action = new Runnable() {

                @Override
                public void run() {
                    listener.onGroupOprationCallback(errorCode, userContext, object);
                }
            };

            Handler handler = new Handler(Looper.getMainLooper());
            handler.post(action);
        } else {

            listener.onGroupOprationCallback(errorCode, userContext, object);
        }
    }

    public static void onGroupObjectCallback(int errorCode, int userContext, Object object, Object context) {
        // Same context check as the send callbacks: null or a class not assignable from
        // IMGroupContext returns without any call.
        if (context == null || !context.getClass().isAssignableFrom(IMGroupContext.class)) {
            return;
        }
        groupPerformCallback(errorCode, userContext, object, (IMGroupContext) context);
    }

    public static void onGroupCallback(int errorCode, int userContext, Object context) {

        if (context == null || !context.getClass().isAssignableFrom(IMGroupContext.class)) {
            return;
        }
        groupPerformCallback(errorCode, userContext, null, (IMGroupContext) context);
    }

    public static void onGroupListCallback(int errorCode, int userContext, Object[] objects, Object context) {

        if (context == null || !context.getClass().isAssignableFrom(IMGroupContext.class)) {
            return;
        }
        IMGroupContext<List<?>> c = (IMGroupContext) context;

        List<?> l;
        // A null array becomes an empty ArrayList, so the listener never receives null here.
        if (objects == null) {
            l = new ArrayList<Object>();
        } else {
            // Arrays.asList gives a fixed-size list backed by the array, so listeners cannot add
            // or remove items.
            l = Arrays.asList(objects);
        }

        groupPerformCallback(errorCode, userContext, l, c);
    }

    /**
     * Receives chatroom results as a map parsed from JSON, or null when there was no data or it
     * did not parse.
     */
    public interface IMChatRoomListener {
        void onChatRoomCallback(int errorCode, int userContext, Map<String, Object> jsonObject);
    }

    /**
     * Receives group notices routed from onNotifyMessageCallback through groupNotifyListener, one
     * method per group notice type.
     */
    public interface IMGroupNotifyListener {
        void onGroupUserJoined(String groupID, String userID);

        void onGroupUserExited(String groupID, String userID);

        void onGroupAdminChaned(String groupID, String userID);

        void onGroupUserGag(String groupID, String userID, boolean type);

        void onGroupUserAllGag(String groupID, boolean type);

        void onGroupBlocked(String groupID);

        void onGroupUserKicked(String groupID, String userID);
    }

    /**
     * Per-request context for chatroom data calls; like the other contexts, its listener is used
     * once and then cleared.
     */
    public static class IMChatRoomContext {
        public String tid;

        public Object context;
        public IMChatRoomListener listener;

        public boolean isRunOnUIThread;
    }

    /**
     * Returns a random (version 4) UUID in its 36-character hyphenated text form.
     */
    public static String onGetUUID() {
        UUID uuid = UUID.randomUUID();
        return uuid.toString();
    }

    /**
     * One-shot chatroom delivery with the same main-looper or inline choice as the other perform
     * helpers.
     */
    private static void chatRoomPerformCallback(int errorCode, int userContext, final Map<String, Object> object, final IMChatRoomContext context) {
        if (context == null)
            return;
        final IMChatRoomListener listener = context.listener;
        if (listener == null)
            return;

        // Clearing the listener first keeps a repeated result from reaching the caller twice.
        context.listener = null;

        if (context.isRunOnUIThread) {

            Runnable action = new Runnable() {

                @Override
                public void run() {
                    listener.onChatRoomCallback(errorCode, userContext, object);
                }
            };

            Handler handler = new Handler(Looper.getMainLooper());
            handler.post(action);
        } else {
            listener.onChatRoomCallback(errorCode, userContext, object);
        }
    }

    /**
     * A null string, or a parse that throws JsonSyntaxException, gives a null map. The listener is still called with
     * errorCode unchanged.
     */
    public static void onRoomDataCallback(int errorCode, int userContext, String object, Object context) {
        if (context == null || !context.getClass().isAssignableFrom(IMChatRoomContext.class)) {
            return;
        }

        Map<String, Object> dataMap = null;
        IMChatRoomContext c = (IMChatRoomContext) context;
        if (object != null) {
            Gson g = new Gson();
            try {
                // Parsing into a raw HashMap lets Gson pick value types, so JSON numbers arrive as
                // Double, e.g. {"count":3} gives 3.0, and nested objects become maps.
                dataMap = g.fromJson(object, HashMap.class);// JSON 转换为 Map
            } catch (JsonSyntaxException e) {
                dataMap = null;
            }
        }
        chatRoomPerformCallback(errorCode, userContext, dataMap, c);
    }

    /**
     * Extracts the "toUserId" values from a JSON array of objects and hands them as a string list
     * to a group listener.
     */
    public static void onPrivateBlackListCallback(int errorCode, int userContext, String object, Object context) {
        if (context == null || !context.getClass().isAssignableFrom(IMGroupContext.class)) {
            return;
        }
        IMGroupContext<List<String>> c = (IMGroupContext) context;
        // The list starts empty, so a null string, malformed JSON or entries without "toUserId"
        // give an empty or shorter list, and the listener is still called with errorCode
        // unchanged.
        List<String> users = new ArrayList<String>();

        if (object != null) {
            Gson g = new Gson();
            List<Map<String, String>> list = null;
            try {
                list = g.fromJson(object, new TypeToken<List<Map<String, String>>>() {
                }.getType());
                if (list != null && list.size() > 0) {
                    for (Map<String, String> item : list) {
                        // Entries without the key are skipped; e.g. [{"toUserId":"a"},{"x":"b"}]
                        // yields ["a"].
                        if (item.containsKey("toUserId")) {
                            users.add(item.get("toUserId"));
                        }
                    }
                }
            } catch (JsonSyntaxException e) {

            }
        }
        groupPerformCallback(errorCode, userContext, users, c);
    }

    /**
     * Routes a notice by cmdtype: a non-zero errorCode is returned unchanged without routing, the
     * host-change command returns 0, group notice types go to the group notify listener, and
     * anything else returns -999.
     */
    public static int onNotifyMessageCallback(int errorCode, int userContext,
                                              int cmdtype, String group_or_chat_id, String socialID, String userID,
                                              int nStatus) {
        if (errorCode != 0)
            return errorCode;

        int notifyCode = -999;

        if (cmdtype == CMIM_CMD_CHANGE_TO_AWS) {//变更回AWS服务器
            // This command is handled before any group check and never reaches
            // groupNotifyListener.
            IMBaseHelper.getInstance().changeHostBackToAWS();
            notifyCode = 0;
            return notifyCode;
        }
        if (cmdtype == CMIM_SUB_GROUP_JOIN || cmdtype == CMIM_SUB_GROUP_EXIT
                || cmdtype == CMIM_SUB_GROUP_ADMIN || cmdtype == CMIM_SUB_GROUP_GAG
                || cmdtype == CMIM_SUB_GROUP_ALLGAG || cmdtype == CMIM_SUB_GROUP_DISSOLVE
                || cmdtype == CMIM_SUB_GROUP_KICK) {
            notifyCode = onGroupNotifyMessageCallback(errorCode, userContext, cmdtype, group_or_chat_id, socialID, userID, nStatus);
        }
        return notifyCode;
    }

    private static int onGroupNotifyMessageCallback(int errorCode, int userContext,
                                                    int cmdtype, final String group_or_chat_id, String socialID, final String userID,
                                                    int nStatus) {
        // The listener is read once into a local; when none is set the method returns -999 without
        // handling the notice.
        IMGroupNotifyListener listener = groupNotifyListener;
        int notifyCode = -999;
        if (listener == null) {
            return notifyCode;
        }

        if (cmdtype == CMIM_SUB_GROUP_JOIN) {
            listener.onGroupUserJoined(group_or_chat_id, userID);
            notifyCode = 0;
        } else if (cmdtype == CMIM_SUB_GROUP_EXIT) {
            listener.onGroupUserExited(group_or_chat_id, userID);
            notifyCode = 0;
        } else if (cmdtype == CMIM_SUB_GROUP_ADMIN) {
            listener.onGroupAdminChaned(group_or_chat_id, userID);
            notifyCode = 0;
        } else if (cmdtype == CMIM_SUB_GROUP_GAG) {
            // Only an nStatus of exactly 1 means gagged; 0 or any other value passes false.
            listener.onGroupUserGag(group_or_chat_id, userID, nStatus == 1 ? true : false);
            notifyCode = 0;
        } else if (cmdtype == CMIM_SUB_GROUP_ALLGAG) {
            listener.onGroupUserAllGag(group_or_chat_id, nStatus == 1 ? true : false);
            notifyCode = 0;
        } else if (cmdtype == CMIM_SUB_GROUP_DISSOLVE) {
            listener.onGroupBlocked(group_or_chat_id);
            notifyCode = 0;
        } else if (cmdtype == CMIM_SUB_GROUP_KICK) {
            listener.onGroupUserKicked(group_or_chat_id, userID);
            notifyCode = 0;
        } else {
            // Any cmdtype without a matching branch returns 1.
            notifyCode = 1;
        }
        return notifyCode;
    }

    /**
     * Listener for incoming traffic: the filter method decides whether a raw message is accepted,
     * and the handler and read methods take dispatched messages and read receipts.
     */
    public interface IMReceiveMessageListener {
        boolean onIMReceiveMessageFilter(int cmdType, int subType, int pipeline, int errorCode, String senderID, String receiverID,
                                         String messageID, byte[] content, int queueSize, int dmodel,
                                         int cflow, int sflow);

        int onIMReceiveMessageHandler(String sessionID, IMMsg msgInfo, int errorCode, int dmodel, int cflow, int fromType);

        void onIMMessageReaded(long sessionID);

        void onIMMessageReadedForStime(String sessionID, long stime);
    }

    /**
     * Per-send context: msg is updated in place by the send callbacks before delivery, context is
     * passed back to the listener, and listener is cleared after one delivery.
     */
    public static class IMSendMessageContext {
        public String tid;

        public IMMsg msg;
        public Object context;
        public IMSendMessageListener listener;

        public boolean isHttpMessage;
        /**
         * true posts the callback to the main looper instead of running it on the caller's thread.
         */
        public boolean isRunOnUIThread;
    }

    public interface IMSendMessageListener {
        void onIMSendMessageCallback(int errorCode, int userContext, String sessionID, IMMsg msgInfo, Object context);
    }

    /**
     * Receives connection, auth and kick events from the callbacks above; onIMConnected always
     * gets a null context from onIMConnectCallback.
     */
    public interface IMModuleEventListener {
        void onIMConnected(Object context);

        void onIMLosted();

        void onQueryIMToken();

        void onIMUserKicked(String fulluid, int type);

        void onIMTokenExpired(String token, String fulluid);

        void onIMAuthSucceed(String token, String fulluid, long cnt);

        void onIMAuthFailed(String token, String fulluid, int errorCode, int errorStatus, boolean result);
    }

    /**
     * Measures one request: begin records URL, start time and network state, end records result
     * codes, elapsed time and end network state, and report writes the whole record to the log
     * once.
     */
    public static class IMReportMessageState {
        public boolean isReported;
        public int rid;
        public String rname;
        public String url;
        public int netchanged;
        public int begin_nettype;
        /**
         * 10000 is the value left when no signal strength was read, for both begin and end.
         */
        public int begin_strength = 10000;
        public int end_nettype;
        public int end_strength = 10000;
        public long timestamp;
        public int delay;
        public int rcode;
        public int ecode;
        public int estatus;
        public long pid;

        public void begin(String rname, String requestUrl) {
            // An empty or invalid URL returns before anything is set, so timestamp stays 0 and a
            // later end leaves delay at 0.
            if (requestUrl == null || requestUrl.isEmpty()) {
                return;
            }
            IMUrl imUrl = new IMUrl(requestUrl);
            if (imUrl.isInvalid()) {
                return;
            }
            this.rname = rname;
            // The stored URL comes from IMUrl.getUrl(true, false), and rid is its CRC32, so
            // identical URLs get the same rid.
            this.url = imUrl.getUrl(true, false);
            rid = IMBaseHelper.getStringCRC32(this.url);
            pid = IMCore.getCurrentPID();
            timestamp = System.currentTimeMillis();

            IMNetworkHelper.IMNetworkInfo networkInfo = IMNetworkHelper.getCurrentNetworkInfo(true);
            int networkType = IMBaseHelper.getInstance().getNetworkType();
            begin_nettype = networkType;
            if (networkInfo != null && networkType > 0) {
                //移动网络取移动信号强度，其余取WiFi信号强度
                if (networkType > 1 && networkType < 2000) {
                    begin_strength = networkInfo.mobileStrengths;
                } else {
                    begin_strength = networkInfo.wifiStrengths;
                }
            }
        }

        /**
         * end_nettype is always overwritten here, even with 0 or a negative type. end_strength
         * keeps 10000 when no network info or no positive network type is available.
         */
        public void end(int rcode, int estatus, int ecode, boolean autoReport) {
            this.rcode = rcode;
            this.ecode = ecode;
            this.estatus = estatus;
            if (timestamp != 0) {
                // Elapsed milliseconds since begin, narrowed to int.
                delay = (int) (System.currentTimeMillis() - timestamp);
            }

            IMNetworkHelper.IMNetworkInfo networkInfo = IMNetworkHelper.getCurrentNetworkInfo(true);
            int networkType = IMBaseHelper.getInstance().getNetworkType();
            end_nettype = networkType;
            if (networkInfo != null && networkType > 0) {
                //移动网络取移动信号强度，其余取WiFi信号强度
                if (networkType > 1 && networkType < 2000) {
                    end_strength = networkInfo.mobileStrengths;
                } else {
                    end_strength = networkInfo.wifiStrengths;
                }
            }

            // With autoReport the record is logged right away; otherwise the caller must call
            // report itself.
            if (autoReport) {
                report();
            }
        }

        public void report() {
            if (isReported) {
                return;
            }
            // The flag is set before the log is written, so each record is logged at most once
            // even if report is called again.
            isReported = true;

            StringBuilder builder = new StringBuilder();
            builder.append("IM_REPORT_MONITOR_STATE(");
            builder.append(rid + "," + url);
            builder.append(")");
            builder.append(" PID(" + pid + ")");
            builder.append(" DELAY(" + delay + ")");
            builder.append(" ECODE(" + ecode + ")");
            builder.append(" RCODE(" + rcode + ")");
            builder.append(" STATUS(" + estatus + ")");
            builder.append(" NETTYPE(" + begin_nettype + "/" + end_nettype + ")");
            builder.append(" STRENGTHS(" + begin_strength + "/" + end_strength + ")");
            // Writes a single line such as "IM_REPORT_MONITOR_STATE(rid,url) PID(p) DELAY(d) ...
            // NETTYPE(begin/end) STRENGTHS(begin/end)"; no listener is called.
            IMCore.writeLogContent(true, builder.toString());
        }
    }

    /**
     * Holder filled by reportConnectState and handed to IMReportListener.onIMReportConnectState.
     */
    public static class IMReportConnState {
        public long timestamp;
        public long conntype;
        public long connstate;
        public long nettype;
        public long netchangecount;
        public long netchangedelay;
        public long netchangetype;
        public String host;
        public String dnsip;
        public long port;
        public long parse_delay;
        public long connect_delay;
        public long send_delay;
        public long recv_delay;
        public long full_delay;
        public long report_number;
        public String localDns;
        public int wifiStrengths;
        public int mobileStrengths;
    }


    /**
     * Group notice types that onNotifyMessageCallback compares against cmdtype; these fields are
     * not final, so the comparisons use whatever values they hold at the time.
     */
    public static int CMIM_SUB_GROUP_JOIN = 11;
    public static int CMIM_SUB_GROUP_EXIT = 12;
    //将用户设置/取消为群管理员
    public static int CMIM_SUB_GROUP_ADMIN = 15;
    public static int CMIM_SUB_GROUP_GAG = 18;//单个用户的开启/关闭禁言
    public static int CMIM_SUB_GROUP_ALLGAG = 19;//所有用户的开启/关闭禁言
    public static int CMIM_SUB_GROUP_DISSOLVE = 20;
    public static int CMIM_SUB_GROUP_KICK = 25;//从群中踢人

    /**
     * Command that makes onNotifyMessageCallback call changeHostBackToAWS and return 0 before any
     * group handling.
     */
    private static int CMIM_CMD_CHANGE_TO_AWS = -10;

    /**
     * Target for routed group notices; while it is null each group notice returns -999 and is
     * otherwise ignored.
     */
    public static IMGroupNotifyListener groupNotifyListener;


}
