/*
 * Base class for media messages. A static dispatcher reads "lvim_type" from extend3 and lets the
 * matching subclass parse the message. parseMediaMessage copies a stored message's header and
 * extend fields onto this object, and buildMessageRequest checks and sets the fields of an
 * outgoing message. uploadFiles inserts the message into the DB when needSaveToDB is set.
 * LVIMImageMessage calls the base parse and upload before doing its own media work.
 */
package com.im.imlogic;

import com.im.imcore.IMBridger;

import org.json.JSONObject;

public class LVIMMediaMessage extends IMMsg {

    /**
     * Returns null when extend3 is null or is not UTF-8 JSON with "lvim_type", when the type is
     * none of the three handled, or when the subclass parse fails; any exception also gives null.
     */
    public static IMMsg mediaMessageWithIMMessahe(IMMsg message){
        if(message.extend3 == null){
            return null;
        }
        try {
            JSONObject json = new JSONObject(new String(message.extend3, "UTF-8"));
            String lvimType = json.getString("lvim_type");
            if(lvimType.equals("LVIMAudioMessage")){
                LVIMAudioMessage audioMessage = new LVIMAudioMessage();
                return audioMessage.parseMediaMessage(message);
            } else if(lvimType.equals("LVIMImageMessage")){
                LVIMImageMessage imageMessage = new LVIMImageMessage();
                return imageMessage.parseMediaMessage(message);
            } else if(lvimType.equals("LVIMVideoMessage")){
                LVIMVideoMessage videoMessage = new LVIMVideoMessage();
                return  videoMessage.parseMediaMessage(message);
            }else {
                return null;
            }
        } catch (Exception e){
            return  null;
        }
    }
    /**
     * Defaults to false, so the upload path neither inserts nor updates a DB row unless a caller
     * sets it.
     */
    private        boolean     needSaveToDB;

    public boolean isNeedSaveToDB() {
        return needSaveToDB;
    }

    public void setNeedSaveToDB(boolean needSaveToDB) {
        this.needSaveToDB = needSaveToDB;
    }



    private void updateMediaData(){

    }

    /**
     * Plain field assignment, so the byte arrays such as extend3 are shared with the source
     * message, not copied. Returns this so a subclass can go on from the filled object.
     */
    public IMMsg parseMediaMessage(IMMsg message){
        this.origin = message.origin;
        this.dbid = message.dbid;
        this.isReaded = message.isReaded;
        this.cmsgid = message.cmsgid;
        this.smsgid = message.smsgid;
        this.sequence = message.sequence;
        this.ctime = message.ctime;
        this.stime = message.stime;
        this.send_state = message.send_state;
        this.cmdType = message.cmdType;
        this.subType = message.subType;
        this.fromID = message.fromID;
        this.toID = message.toID;
        this.extend1 = message.extend1;
        this.msgContent = message.msgContent;
        this.pushTitle = message.pushTitle;
        this.extend2 = message.extend2;
        this.extend3 = message.extend3;
        this.extend4 = message.extend4;
        this.extend5 = message.extend5;
        this.extend6 = message.extend6;
        return this;
    }

    public int buildMessageRequest(long cmsgid,
                            int cmdType, int subType,
                            String toID,
                            String msgType,
                            String msgContent,
                            LVPushContent pushContent) {
        // Every failed check returns 3105: subType must be 0 to 8, and toID, msgType and
        // msgContent must be non-empty. Fields are set only after all checks pass, so a failed
        // call leaves the message unchanged.
        if (subType < 0 || subType > 8) {
            return 3105;
        }

        if (toID == null || toID.isEmpty()) {
            return 3105;
        }

        if (msgType == null || msgType.isEmpty()) {
            return 3105;
        }

        if (msgContent == null || msgContent.isEmpty()) {
            return 3105;
        }

        this.cmsgid = cmsgid;
        this.fromID = LVIMSDK.sharedInstance().getUserID();
        this.cmdType = cmdType;
        this.subType = subType;
        this.toID = toID;
        this.setMsgType(msgType);
        this.setMsgContent(msgContent);
        // Push content is optional; with null the push field is not touched.
        if(pushContent != null) {
            this.setPushContent(pushContent.toJson());
        }
        return 0;
    }

    /**
     * Only inserts the row; LVIMImageMessage updates it after this returns and again when the
     * upload ends.
     */
    public void uploadFiles(IMBridger.IMUploadLintener listener){
        if(this.needSaveToDB){
            LVIMSDK.sharedInstance().getMsgManager().insertMessage(tableDBType(), this);
        }
    }
}
