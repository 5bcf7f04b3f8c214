/*
 * Wraps message operations for the IM SDK: a remote session history query, local history deletes
 * and queries, a database size limit, message insert and update, and read acknowledgements. Each
 * public method checks its arguments first. It then checks the config from
 * LVIMSDK.sharedInstance(), and for most methods also the user ID or the login state, returning a
 * small code on the first failed check. Only then does it call IMBaseHelper, IMDB or IMCore.
 * Lower-layer failures are shifted into separate ranges so callers can tell validation codes from
 * backend codes.
 */
package com.im.imlogic;

import android.text.TextUtils;

import com.im.imcore.IMBridger;
import com.im.imcore.IMCore;
import com.im.imcore.IMDB;

import java.util.List;

public class LVIMMsgManager {
    private final String TAG = "LVIMMsgManager";


    /**
     * Starts an asynchronous fetch, so the return value only says whether the request was
     * accepted; messages arrive later through the listener wrapped in a RemoteSessionCallback.
     * Returns -1 for an empty session, -2 for a missing or invalid config, and -6 when there is no
     * user ID.
     */
    public int queryRemoteSessionMessage(String sessionId, long timeMs, int nbCount, int direction, IMBridger.IMQueryRemoteSessionMessageListener listener) {

        if(TextUtils.isEmpty(sessionId)){
            return -1;

        }

        IMConfig imConfig = LVIMSDK.sharedInstance().getConfig();
        if(imConfig == null || imConfig.invalid()){
            return -2;

        }

        if(TextUtils.isEmpty(LVIMSDK.sharedInstance().getUserID())){
            return -6;
        }


        int result = IMBaseHelper.getInstance().querySessionMessage(sessionId,timeMs,nbCount,direction,new RemoteSessionCallback(this, listener));
        // Shifts a helper failure by -10000 so it cannot collide with -1, -2 or -6; for example, a
        // helper result of 5 becomes -9995 and -3 becomes -10003.
        if(result != 0){
            return result - 10000;
        }

        return 0;
    }




    /**
     * Touches only local database rows for this user and session; this method passes 3 and the
     * group variant passes 2 to select the history IMDB works on.
     */
    public int deleteLocalPrivateHistoryMessage(String sessionID) {

        if(TextUtils.isEmpty(sessionID)){
            return -1;
        }

        IMConfig imConfig = LVIMSDK.sharedInstance().getConfig();
        if(imConfig == null || imConfig.invalid()){
            return -2;

        }

        String userId = LVIMSDK.sharedInstance().getUserID();

        if(TextUtils.isEmpty(userId)){
            return -6;
        }

        int result = IMDB.deleteLocalHistoryMessage(3,userId,sessionID);
        // Negative database codes are moved down by one million, so -2 becomes -1000002; zero or
        // positive results are returned as IMDB gave them.
        if(result < 0){
            return result - 1000000;
        }

        // Reached only after a successful delete, and passes a null message so conversation state
        // gets refreshed.
        LVIMSDK.sharedInstance().getConversationManager().notifyMessage(null);
        return result;
    }

    public int deleteLocalGroupHistoryMessage(String sessionID) {

        if(TextUtils.isEmpty(sessionID)){
            return -1;
        }

        IMConfig imConfig = LVIMSDK.sharedInstance().getConfig();
        if(imConfig == null || imConfig.invalid()){
            return -2;

        }

        String userId = LVIMSDK.sharedInstance().getUserID();

        if(TextUtils.isEmpty(userId)){
            return -6;

        }

        int result = IMDB.deleteLocalHistoryMessage(2,userId,sessionID);
        if(result < 0){
            return result - 1000000;
        }

        LVIMSDK.sharedInstance().getConversationManager().notifyMessage(null);

        return result;
    }


    /**
     * Fills the list the caller supplies instead of returning one, so that list must be non-null;
     * time is the paging point and older picks the direction. The codes here are -1, -2, -3 and
     * -7, numbered differently from the delete methods.
     */
    public int queryLocalPrivateHistoryMessage(String sessionID, long time, int count, boolean older, List<IMMsg> localHistoryMsgs) {

        if(TextUtils.isEmpty(sessionID)){
            return -1;
        }

        if(localHistoryMsgs == null){
            return -2;
        }

        IMConfig imConfig = LVIMSDK.sharedInstance().getConfig();
        if(imConfig == null || imConfig.invalid()){
            return -3;

        }

        String userId = LVIMSDK.sharedInstance().getUserID();
        if(TextUtils.isEmpty(userId)){
            return -7;
        }

       int result = IMDB.queryLocalHistoryMessage(3,userId,sessionID,time,count,older,localHistoryMsgs);

       if(result < 0){
            return result - 1000000;
        }

        return result;
    }

    public int queryLocalGroupHistoryMessage(String sessionID, long time, int count, boolean older, List<IMMsg> localHistoryMsgs) {

        if(TextUtils.isEmpty(sessionID)){
            return -1;
        }

        if(localHistoryMsgs == null){
            return -2;
        }

        IMConfig imConfig = LVIMSDK.sharedInstance().getConfig();
        if(imConfig == null || imConfig.invalid()){
            return -3;

        }

        String userId = LVIMSDK.sharedInstance().getUserID();
        if(TextUtils.isEmpty(userId)){
            return -7;
        }

        int result = IMDB.queryLocalHistoryMessage(2,userId,sessionID,time,count,older,localHistoryMsgs);

        if(result < 0){
            return result - 1000000;
        }

        return result;
    }

    /**
     * Unlike the other local methods, this one needs no user ID, and it returns the IMDB result
     * without any offset.
     */
    public int setDBStorageMax(int type,int size) {

        if(size <= 0){
            return -1;
        }

        IMConfig imConfig = LVIMSDK.sharedInstance().getConfig();
        if(imConfig == null || imConfig.invalid()){
            return -3;
        }


       return IMDB.setDBStorageMax(type,size);
    }

    /**
     * Writes a new row through IMDB.updateMessage with the final flag true, then stores the
     * returned id in imMsg.dbid. Only types 3 and 2 are accepted; for any other input it returns
     * 3105 and leaves dbid unchanged.
     */
    public long insertMessage(int type,IMMsg imMsg) {

        if(imMsg == null){
            return 3105L;
        }

        if(type != 3 && type != 2){
            return 3105L;
        }

        long result = IMDB.updateMessage(type,imMsg.cmdType,imMsg.subType,
                imMsg.cmsgid,imMsg.toID,imMsg.extend1,
                imMsg.msgContent,imMsg.pushTitle,imMsg.extend2,
                imMsg.extend3,imMsg.extend4,imMsg.extend5,imMsg.extend6,
                imMsg.ctime,imMsg.send_state.value(),true);

        imMsg.dbid = result;
        return result;
    }

    /**
     * Sends the same field list as insertMessage but with the flag false, and does not touch dbid.
     */
    public int updateMediaMessage(int type,IMMsg imMsg){
        if(imMsg == null){
            return 3105;
        }

        if(type != 3 && type != 2){
            return 3105;
        }

        return IMDB.updateMessage(type,imMsg.cmdType,imMsg.subType,
                imMsg.cmsgid,imMsg.toID,imMsg.extend1,
                imMsg.msgContent,imMsg.pushTitle,imMsg.extend2,
                imMsg.extend3,imMsg.extend4,imMsg.extend5,imMsg.extend6,
                imMsg.ctime,imMsg.send_state.value(),false);

    }

    /**
     * Uses positive codes, unlike the query methods: 1 for bad arguments, 3 for config, 6 when not
     * logged in. The outcome of the send arrives through the listener.
     */
    public int sendPrivateMessageReadedAck(List<IMMsg> messages, String toID, Object context, IMBridger.IMSendMessageListener listener) {


        if(messages == null || messages.size() == 0){
            return 1;
        }


        if(toID == null || toID.isEmpty()){
            return 1;
        }

        IMConfig imConfig = LVIMSDK.sharedInstance().getConfig();
        if(imConfig == null || imConfig.invalid()){
            return 3;
        }

        if(!imConfig.isAppUserLoginSuccessed()){
            return 6;
        }

        // Runs only after every check passes, so nothing is prepared for a rejected request.
        LVIMSDK.sharedInstance().mLogic.prepareSend();

        IMBridger.IMSendMessageContext imSendMessageContext = new IMBridger.IMSendMessageContext();
        imSendMessageContext.context = context;
        // Asks the core layer to deliver the listener callback on the UI thread.
        imSendMessageContext.isRunOnUIThread = true;
        imSendMessageContext.listener = listener;

        return IMCore.sendPrivateMessageReadedAck(messages.toArray(),toID,imSendMessageContext);

    }

    public int queryLocalPrivateNeedReadedMessage(String sessionID, long time, int count, boolean older, List<IMMsg> localHistoryMsgs) {

        if(TextUtils.isEmpty(sessionID)){
            return -1;
        }

        if(localHistoryMsgs == null){
            return -2;
        }

        IMConfig imConfig = LVIMSDK.sharedInstance().getConfig();
        if(imConfig == null || imConfig.invalid()){
            return -3;

        }

        String userId = LVIMSDK.sharedInstance().getUserID();
        if(TextUtils.isEmpty(userId)){
            return -7;
        }

        // Caps the page size: a request for 80 returns at most 50 rows, while counts of 50 or
        // less, including zero or negative ones, pass through unchanged.
        if(count > 50){
            count = 50;
        }

        // Limits received messages to those whose send state matches the READED_ACK value.
        int result = IMDB.queryLocalReceivedMessages(3,
                userId,sessionID,time,count,older,
                IMMsg.LVIM_MESSAGE_SEND_STATE.LVIM_MESSAGE_READED_ACK.value(),
                localHistoryMsgs);

        if(result < 0){
            return result - 1000000;
        }

        return result;
    }

    /**
     * Acknowledges by a server timestamp instead of a message list; a zero or negative stime is
     * rejected with 1.
     */
    public int sendPrivateReadedAckWithStime(long stime, String toID, Object context, IMBridger.IMSendMessageListener listener) {

        if(0 >= stime){
            return 1;
        }

        if(toID == null || toID.isEmpty()){
            return 1;
        }

        IMConfig imConfig = LVIMSDK.sharedInstance().getConfig();
        if(imConfig == null || imConfig.invalid()){
            return 3;

        }

        if(!imConfig.isAppUserLoginSuccessed()){
            return 6;
        }

        LVIMSDK.sharedInstance().mLogic.prepareSend();

        IMBridger.IMSendMessageContext imSendMessageContext = new IMBridger.IMSendMessageContext();
        imSendMessageContext.context = context;
        imSendMessageContext.isRunOnUIThread = true;
        imSendMessageContext.listener = listener;

        return IMCore.sendPrivateReadedAckWithStime(stime,toID,imSendMessageContext);
    }
}
