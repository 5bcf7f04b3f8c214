/*
 * IMMsg is a mutable message record. Its static builders check their arguments, set the command
 * type, subtype and target, and store the content type, content, push data and callback data as
 * UTF-8 bytes. fromJsonObject rebuilds a message from a JSON object, picks a send state by
 * comparing the sender with the current SDK user, and passes the result to
 * LVIMMessageHelper.parseToExtendMessage. The predicates sort a message by cmdType or subType and
 * check that the fields a send needs are present. The getters decode the stored bytes back into
 * strings.
 */
package com.im.imlogic;

import android.text.TextUtils;

import com.im.imcore.IMDB;

import java.io.UnsupportedEncodingException;
import java.util.Arrays;

import org.json.JSONObject;

/**
 * All fields are public and callers read and write them directly. The text-bearing byte arrays are
 * filled through the setters below, while extend4 stores the caller's array reference as given.
 */
public class IMMsg {
    public int origin;
    public long dbid;
    public int isReaded;
    /**
     * Starts at -1. Each builder overwrites it, and invalid() treats any negative value as unset.
     */
    public int cmdType;
    public int subType;
    public String fromID;
    public String toID;
    public byte[] msgContent;
    /**
     * Holds the content type as UTF-8. invalid() and every isValid*Message check require it to be
     * non-empty.
     */
    public byte[] extend1;
    public byte[] extend2; //推送消息字段
    public byte[] extend3;
    public byte[] extend4;
    public byte[] extend5; //通知服务端动作：扩展
    public byte[] extend6; //通知服务端服务器推通知时额外需要的信息
    public byte[] extend7;
    public byte[] extend8;
    public byte[] extend9;
    /**
     * Must be non-zero for every builder; a zero id makes the builder return null.
     */
    public long cmsgid;
    public long smsgid;
    public long sequence;
    public long ctime;
    public long stime;
    public String requestID;

    public byte[] pushTitle; //推送消息title
    public String tempLocalPath; //临时文件路径
    public int httpResponseCode; //存储HTTP请求返回error code
    public int serviceResponseCode; //存储LV SERVICE返回结果code
    public String responseContent; //发送操作返回内容
    public String hpath; //服务器URL
    public long hdelay; //请求http cost时间
    public long sdelay; //请求svr cost时间
    public long qdelay; //消息实际排队时间
    /**
     * The code shown here sets this only in fromJsonObject.
     */
    public LVIM_MESSAGE_SEND_STATE send_state;

    /**
     * With cmdType at -1, invalid() reports true. With subType at -1, the 0..8 range checks in
     * isValidPrivateMessage, isValidGroupMessage and isValidEventMessage fail until a builder or
     * caller sets real values.
     */
    public IMMsg() {
        this.isReaded = 0;
        this.cmdType = -1;
        this.subType = -1;
    }

    /**
     * Returns null for a zero id, for a null or empty rid, contentType or uploadSuffix, or when
     * the two record arrays differ in length. Both arrays must be non-null, because their lengths
     * are read before anything else.
     */
    public static IMMsg buildImageChatRoomMessage(long cmsgid, String rid, String contentType, String uploadSuffix, String[] records, String[] records_values) {
        if (0 == cmsgid) return null;
        if (null == rid || rid.isEmpty()) return null;
        if (null == contentType || contentType.isEmpty()) return null;
        if (null == uploadSuffix || uploadSuffix.isEmpty()) return null;
        if (records.length != records_values.length) return null;

        IMMsg m = new IMMsg();
        m.cmsgid = cmsgid;
        m.cmdType = LVIMMsgTypeDefine.LVIM_CMD_TYPE_ROOM;
        m.subType = LVIMMsgTypeDefine.LVIM_SUB_TYPE_ROOM_IMAGE;
        m.toID = rid;
        m.setMsgType(contentType);
        // The upload suffix, not a text body, becomes msgContent for room image messages.
        m.setMsgContent(uploadSuffix);

        // Keys and values are joined with commas in the same order. For example, records {"w","h"}
        // and values {"640","480"} give "w,h" in extend8 and "640,480" in extend9. Empty arrays
        // give empty byte arrays rather than null.
        StringBuilder sb_keys = new StringBuilder();
        StringBuilder sb_values = new StringBuilder();
        for (int i = 0; i < records.length; i++) {
            String key = records[i];
            String value = records_values[i];
            if (i != 0) {
                sb_keys.append(",");
                sb_values.append(",");
            }
            sb_keys.append(key);
            sb_values.append(value);
        }
        // If encoding throws, the error is only printed. extend8 and extend9 then stay null and
        // the message is still returned.
        try {
            m.extend8 = sb_keys.toString().getBytes("UTF-8");
            m.extend9 = sb_values.toString().getBytes("UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        } catch (Throwable e) {
            e.printStackTrace();
        }
        return m;
    }

    /**
     * Same checks as the room image builder, but the content is stored directly and no extend8 or
     * extend9 data is attached.
     */
    public static IMMsg buildChatRoomMessage(long cmsgid, String rid, String contentType, String content) {
        if (0 == cmsgid) return null;
        if (null == rid || rid.isEmpty()) return null;
        if (null == contentType || contentType.isEmpty()) return null;
        if (null == content || content.isEmpty()) return null;

        IMMsg m = new IMMsg();
        m.cmsgid = cmsgid;
        m.cmdType = LVIMMsgTypeDefine.LVIM_CMD_TYPE_ROOM;
        m.subType = LVIMMsgTypeDefine.LVIM_SUB_TYPE_ROOM_DIY;
        m.toID = rid;
        m.setMsgType(contentType);
        m.setMsgContent(content);
        return m;
    }

    /**
     * Each typed private builder only fixes the subtype and forwards everything else to
     * buildPrivateMessage.
     */
    public static IMMsg buildTextPrivateMessage(long cmsgid, String rid, String contentType, String content, LVPushContent push,
                                                String uuid, byte[] targetUserPushContent, String callbackAction, String callbackParameter) {
        return IMMsg.buildPrivateMessage(cmsgid, LVIMMsgTypeDefine.LVIM_SUB_TYPE_TEXT, rid, contentType, content, push, uuid, targetUserPushContent, callbackAction, callbackParameter);
    }

    public static IMMsg buildImagePrivateMessage(long cmsgid, String rid, String contentType, String content, LVPushContent push,
                                                 String uuid, byte[] targetUserPushContent, String callbackAction, String callbackParameter) {
        return IMMsg.buildPrivateMessage(cmsgid, LVIMMsgTypeDefine.LVIM_SUB_TYPE_IMAGE, rid, contentType, content, push, uuid, targetUserPushContent, callbackAction, callbackParameter);
    }

    public static IMMsg buildAudioPrivateMessage(long cmsgid, String rid, String contentType, String content, LVPushContent push,
                                                 String uuid, byte[] targetUserPushContent, String callbackAction, String callbackParameter) {
        return IMMsg.buildPrivateMessage(cmsgid, LVIMMsgTypeDefine.LVIM_SUB_TYPE_AUDIO, rid, contentType, content, push, uuid, targetUserPushContent, callbackAction, callbackParameter);
    }

    public static IMMsg buildVideoPrivateMessage(long cmsgid, String rid, String contentType, String content, LVPushContent push,
                                                 String uuid, byte[] targetUserPushContent, String callbackAction, String callbackParameter) {
        return IMMsg.buildPrivateMessage(cmsgid, LVIMMsgTypeDefine.LVIM_SUB_TYPE_VEDIO, rid, contentType, content, push, uuid, targetUserPushContent, callbackAction, callbackParameter);
    }

    /**
     * msgType must lie between 0 and 8 inclusive, or the result is null. The push object is
     * serialized with toJson into extend2. uuid goes to extend3, and a null or empty uuid clears
     * it.
     */
    public static IMMsg buildPrivateMessage(long cmsgid, int msgType, String rid, String contentType, String content, LVPushContent push,
                                            String uuid, byte[] targetUserPushContent, String callbackAction, String callbackParameter) {
        if (0 == cmsgid) return null;
        if (msgType < 0 || msgType > 8) return null;
        if (null == rid || rid.isEmpty()) return null;
        if (null == contentType || contentType.isEmpty()) return null;
        if (null == content || content.isEmpty()) return null;

        IMMsg m = new IMMsg();
        m.cmsgid = cmsgid;
        m.cmdType = LVIMMsgTypeDefine.LVIM_CMD_TYPE_CHAT;
        m.subType = msgType;
        m.toID = rid;
        m.setMsgType(contentType);
        m.setMsgContent(content);

        if (null != push) {
            m.setPushContent(push.toJson());
        }

        m.setExtend3(uuid);
        m.extend4 = targetUserPushContent;

        //callback
        m.extend5 = null;
        // The callback action is encoded only when it is non-empty. If encoding fails, extend5
        // stays null and the whole message is rejected with null. A failed encoding in setMsgType,
        // by contrast, is only printed.
        if (!TextUtils.isEmpty(callbackAction)) {
            try {
                m.extend5 = callbackAction.getBytes("UTF-8");
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            } catch (Exception e) {
                e.printStackTrace();
            }
            if (null == m.extend5) return null;
        }
        m.extend6 = null;
        // The callback parameter follows the same rule: if a non-empty parameter cannot be
        // encoded, the builder returns null.
        if (!TextUtils.isEmpty(callbackParameter)) {
            try {
                m.extend6 = callbackParameter.getBytes("UTF-8");
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            } catch (Exception e) {
                e.printStackTrace();
            }
            if (null == m.extend6) return null;
        }
        return m;
    }

    /**
     * Unlike the other builders, this one does not check contentType. A null or empty contentType
     * leaves extend1 null, which invalid() and isValidGroupMessage then report. There are no
     * callback arguments, so extend5 and extend6 are always cleared.
     */
    public static IMMsg buildGroupMessage(long cmsgid, int msgType, String rid, String contentType, String content, LVPushContent push,
                                          String uuid, byte[] targetUserPushContent) {
        if (0 == cmsgid) return null;
        if (msgType < 0 || msgType > 8) return null;
        if (null == rid || rid.isEmpty()) return null;
        if (null == content || content.isEmpty()) return null;

        IMMsg im = new IMMsg();
        im.cmsgid = cmsgid;
        im.cmdType = LVIMMsgTypeDefine.LVIM_CMD_TYPE_GROUPCHAT;
        im.subType = msgType;
        im.toID = rid;
        im.setMsgType(contentType);
        im.setMsgContent(content);
        if (null != push) {
            im.setPushContent(push.toJson());
        }

        im.setExtend3(uuid);
        im.extend4 = targetUserPushContent;

        //callback
        im.extend5 = null;
        im.extend6 = null;
        return im;
    }

    /**
     * The subtype is always the text subtype and the command type is the event type. Everything
     * else matches buildPrivateMessage, including returning null when a callback string cannot be
     * encoded.
     */
    public static IMMsg buildEventMessage(long cmsgid, String rid, String contentType, String content, LVPushContent push,
                                          String uuid, byte[] targetUserPushContent, String callbackAction, String callbackParameter) {
        if (0 == cmsgid) return null;
        if (null == rid || rid.isEmpty()) return null;
        if (null == contentType || contentType.isEmpty()) return null;
        if (null == content || content.isEmpty()) return null;

        IMMsg m = new IMMsg();
        m.cmsgid = cmsgid;
        m.cmdType = LVIMMsgTypeDefine.LVIM_CMD_TYPE_EVENT;
        m.subType = LVIMMsgTypeDefine.LVIM_SUB_TYPE_TEXT;
        m.toID = rid;
        m.setMsgType(contentType);
        m.setMsgContent(content);

        if (null != push) {
            m.setPushContent(push.toJson());
        }

        m.setExtend3(uuid);
        m.extend4 = targetUserPushContent;

        //callback
        m.extend5 = null;
        if (!TextUtils.isEmpty(callbackAction)) {
            try {
                m.extend5 = callbackAction.getBytes("UTF-8");
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            } catch (Exception e) {
                e.printStackTrace();
            }
            if (null == m.extend5) return null;
        }
        m.extend6 = null;
        if (!TextUtils.isEmpty(callbackParameter)) {
            try {
                m.extend6 = callbackParameter.getBytes("UTF-8");
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            } catch (Exception e) {
                e.printStackTrace();
            }
            if (null == m.extend6) return null;
        }
        return m;
    }

    /**
     * optInt and optLong return 0 and optString returns "" for missing keys. A missing "type"
     * therefore gives cmdType 0, not the constructor's -1. Empty strings clear extend1, extend2,
     * extend3 and pushTitle through their setters, while setMsgContent leaves msgContent null.
     */
    public static IMMsg fromJsonObject(JSONObject json) {
        IMMsg im = new IMMsg();

        // A null input yields null before any field is read.
        if (null == json) return null;
        im.isReaded = json.optInt("readed");
        im.cmdType = json.optInt("type");
        im.subType = json.optInt("subType");
        im.fromID = json.optString("from");
        im.toID = json.optString("to");
        im.cmsgid = json.optLong("cMsgId");
        im.smsgid = json.optLong("msgId");
        im.sequence = json.optLong("sequence");
        im.ctime = json.optLong("clientTime");
        im.stime = json.optLong("serverTime");
        im.setMsgContent(json.optString("content"));
        im.setMsgType(json.optString("extend1"));
        im.setPushContent(json.optString("extend2"));
        im.setPushTitle(json.optString("title"));
        im.setExtend3(json.optString("extend3"));

        //extend4
        String extendContent = null;
        // extend4 to extend6 are set only when the JSON string is non-empty. Otherwise they keep
        // their default null.
        if (!TextUtils.isEmpty(extendContent = json.optString("extend4"))) {
            try {
                im.extend4 = extendContent.getBytes("UTF-8");
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        //extend5
        extendContent = null;
        if (!TextUtils.isEmpty(extendContent = json.optString("extend5"))) {
            try {
                im.extend5 = extendContent.getBytes("UTF-8");
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        //extend6
        extendContent = null;
        if (!TextUtils.isEmpty(extendContent = json.optString("extend6"))) {
            try {
                im.extend6 = extendContent.getBytes("UTF-8");
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        // fromID comes from optString, so equals is called on a string. A message whose sender
        // equals the current SDK user ID is marked as sent and read; any other message is marked
        // as received and read.
        if (im.fromID.equals(LVIMSDK.sharedInstance().getUserID())) {
            im.send_state = LVIM_MESSAGE_SEND_STATE.LVIM_MESSAGE_SENT_SUCC_READ;
        } else {
            im.send_state = LVIM_MESSAGE_SEND_STATE.LVIM_MESSAGE_RECEIVED_READ;
        }

        // The caller gets whatever parseToExtendMessage returns for im, not necessarily im itself.
        return LVIMMessageHelper.parseToExtendMessage(im);
    }

    public static long generateLocalMsgID() {
        // Local ids come from IMDB, not from any counter in this class.
        return IMDB.getNextMsgID();
    }

    //判断消息合法性
    public boolean invalid() {
        // Only the command type and the content type are checked. toID, msgContent and subType are
        // not examined.
        if (cmdType < 0) return true;
        if (null == extend1 || extend1.length <= 0) return true;
        return false;
    }

    public String getMsgType() {
        // Returns null when extend1 is absent or empty, and also when decoding throws, since the
        // exception is only printed.
        if (null != extend1 && extend1.length > 0) {
            String msgType = null;
            try {
                msgType = new String(extend1, "UTF-8");
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            } catch (Exception e) {
                e.printStackTrace();
            }
            return msgType;
        }
        return null;
    }


    public boolean isChatroomMessage() {
        return (LVIMMsgTypeDefine.LVIM_CMD_TYPE_ROOM == cmdType);
    }

    //内容合法性
    public boolean isValidChatroomMessage() {
        // subType is not checked here, unlike the private, group and event checks.
        if (LVIMMsgTypeDefine.LVIM_CMD_TYPE_ROOM != cmdType) return false;

        if (null == toID || toID.isEmpty()) return false;

        if (null == extend1 || extend1.length <= 0) return false;

        return true;
    }

    public boolean isPrivateMessage() {
        return (LVIMMsgTypeDefine.LVIM_CMD_TYPE_CHAT == cmdType);
    }

    public boolean isValidPrivateMessage() {
        // cmdType is not checked here; isPrivateMessage covers it. Only the 0..8 subtype range, a
        // non-empty target and a content type are required.
        if (subType < 0 || subType > 8) return false;

        if (null == toID || toID.isEmpty()) return false;

        if (null == extend1 || extend1.length <= 0) return false;

        return true;
    }

    public boolean isGroupMessage() {
        return (LVIMMsgTypeDefine.LVIM_CMD_TYPE_GROUPCHAT == cmdType);
    }

    public boolean isValidGroupMessage() {
        // Same rules as isValidPrivateMessage. Group and private messages differ only in cmdType,
        // which this method does not test.
        if (subType < 0 || subType > 8) return false;

        if (null == toID || toID.isEmpty()) return false;

        if (null == extend1 || extend1.length <= 0) return false;
        return true;
    }

    public boolean isEventMessage() {
        return (LVIMMsgTypeDefine.LVIM_CMD_TYPE_EVENT == cmdType);
    }

    public boolean isValidEventMessage() {
        // The same three conditions apply to event messages. For example, a freshly built event
        // message passes because its subtype is the text subtype.
        if (subType < 0 || subType > 8) return false;

        if (null == toID || toID.isEmpty()) return false;

        if (null == extend1 || extend1.length <= 0) return false;
        return true;
    }

    public boolean isSystemMessage() {
        return (LVIMMsgTypeDefine.LVIM_CMD_TYPE_SYSTEM == cmdType);
    }

    public boolean isGatewayMessage() {
        return (LVIMMsgTypeDefine.LVIM_CMD_TYPE_GATEWAY == cmdType);
    }

    public boolean isTextContent() {
        // Two subtypes count as text, so both the plain and the LEGION variants are true here. The
        // image, audio and video checks below follow the same pattern.
        return (LVIMMsgTypeDefine.LVIM_SUB_TYPE_TEXT == subType || LVIMMsgTypeDefine.LVIM_SUB_TYPE_LEGION_TEXT == subType);
    }

    public boolean isImageContent() {
        return (LVIMMsgTypeDefine.LVIM_SUB_TYPE_IMAGE == subType || LVIMMsgTypeDefine.LVIM_SUB_TYPE_LEGION_IMAGE == subType);
    }

    public boolean isAudioContent() {
        return (LVIMMsgTypeDefine.LVIM_SUB_TYPE_AUDIO == subType || LVIMMsgTypeDefine.LVIM_SUB_TYPE_LEGION_AUDIO == subType);
    }

    public boolean isVideoContent() {
        return (LVIMMsgTypeDefine.LVIM_SUB_TYPE_VEDIO == subType || LVIMMsgTypeDefine.LVIM_SUB_TYPE_LEGION_VIDEO == subType);
    }

    /**
     * Each constant's value equals its position, from 0 to 8, so value and ordinal agree.
     */
    public enum LVIM_MESSAGE_SEND_STATE {
        LVIM_MESSAGE_SENDING(0), //正在发送中
        LVIM_MESSAGE_FAILED(1), // 发送失败
        LVIM_MESSAGE_SENT_SUCC_UNREAD(2), // 发送成功未读
        LVIM_MESSAGE_SENT_SUCC_READ(3), // 发送成功已读
        LVIM_MESSAGE_RECEIVED_UNREAD(4), // 接收未读
        LVIM_MESSAGE_RECEIVED_READ(5), // 接收已读
        LVIM_MESSAGE_ENCODE_MEDIA_FAILED(6), //资源加密失败
        LVIM_MESSAGE_MEDIA_FAILED(7),//资源上传失败
        LVIM_MESSAGE_READED_ACK(8); //消息已读ACK返回成功
        public int value = 0;

        private LVIM_MESSAGE_SEND_STATE(int value) {
            this.value = value;
        }

        /**
         * Any number outside 0..8 falls back to SENDING. For example, 9 or -1 both return
         * LVIM_MESSAGE_SENDING.
         */
        public static LVIM_MESSAGE_SEND_STATE getEnumByValue(int value) {
            switch (value) {
                case 0:
                    return LVIM_MESSAGE_SENDING;
                case 1:
                    return LVIM_MESSAGE_FAILED;
                case 2:
                    return LVIM_MESSAGE_SENT_SUCC_UNREAD;
                case 3:
                    return LVIM_MESSAGE_SENT_SUCC_READ;
                case 4:
                    return LVIM_MESSAGE_RECEIVED_UNREAD;
                case 5:
                    return LVIM_MESSAGE_RECEIVED_READ;
                case 6:
                    return LVIM_MESSAGE_ENCODE_MEDIA_FAILED;
                case 7:
                    return LVIM_MESSAGE_MEDIA_FAILED;
                case 8:
                    return LVIM_MESSAGE_READED_ACK;
                default:
                    return LVIM_MESSAGE_SENDING;
            }
        }

        public int value() {
            return this.value;
        }
    }

    public void setMsgType(String msgType) {
        // A null or empty type clears extend1. If encoding throws, extend1 keeps whatever it held
        // before.
        if (null != msgType && !msgType.isEmpty()) {
            try {
                extend1 = msgType.getBytes("UTF-8");
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            } catch (Exception e) {
                e.printStackTrace();
            } catch (Throwable e) {
                e.printStackTrace();
            }
        } else {
            extend1 = null;
        }
    }

    //文本内容存储内容函数
    public void setMsgContent(String content) {
        // Unlike the other setters, a null or empty content leaves msgContent unchanged instead of
        // clearing it. Reusing an object can therefore keep old content.
        if (null != content && !content.isEmpty()) {
            try {
                msgContent = content.getBytes("UTF-8");
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            } catch (Exception e) {
                e.printStackTrace();
            } catch (Throwable e) {
                e.printStackTrace();
            }
        }
    }

    public String getMsgContent() {
        // Returns null for absent or empty content, and also when decoding fails.
        if (null != msgContent && msgContent.length > 0) {
            String content = null;
            try {
                content = new String(msgContent, "UTF-8");
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            } catch (Exception e) {
                e.printStackTrace();
            } catch (Throwable e) {
                e.printStackTrace();
            }
            return content;
        } else {
            return null;
        }
    }

    public void setExtend3(String url) {
        // Despite the parameter name, this stores whatever string is given; the builders pass the
        // uuid. An empty or null string clears extend3.
        if (null != url && url.length() > 0) {
            try {
                extend3 = url.getBytes("UTF-8");
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            } catch (Exception e) {
                e.printStackTrace();
            } catch (Throwable e) {
                e.printStackTrace();
            }
        } else {
            extend3 = null;
        }
    }

    public void setPushTitle(String title) {
        // A null or empty title clears pushTitle. It is set from the JSON "title" key in
        // fromJsonObject.
        if (null != title && !title.isEmpty()) {
            try {
                pushTitle = title.getBytes("UTF-8");
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            } catch (Exception e) {
                e.printStackTrace();
            } catch (Throwable e) {
                e.printStackTrace();
            }
        } else {
            pushTitle = null;
        }
    }

    //推送消息存储函数
    public void setPushContent(String push) {
        // Builders pass the push object's JSON here, and fromJsonObject passes the "extend2"
        // string. An empty value clears extend2.
        if (null != push && !push.isEmpty()) {
            try {
                extend2 = push.getBytes("UTF-8");
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            } catch (Exception e) {
                e.printStackTrace();
            } catch (Throwable e) {
                e.printStackTrace();
            }
        } else {
            extend2 = null;
        }
    }

    public String getPushContent() {
        // A decoding failure is only printed and yields null, the same as when no push content is
        // stored.
        if (null != extend2 && extend2.length > 0) {
            String push = null;
            try {
                push = new String(extend2, "UTF-8");
            } catch (Exception e) {
                e.printStackTrace();
            } catch (Throwable e) {
                e.printStackTrace();
            }
            return push;
        } else {
            return null;
        }
    }

    /**
     * msgContent and extend1 are printed as decoded text. The other byte fields are printed as
     * number lists, and extend7 to extend9 are left out.
     */
    @Override
    public String toString() {
        return "IMMsg{" +
                "origin=" + origin +
                ", dbid=" + dbid +
                ", isReaded=" + isReaded +
                ", cmdType=" + cmdType +
                ", subType=" + subType +
                ", fromID='" + fromID + '\'' +
                ", toID='" + toID + '\'' +
                ", msgContent=" + getMsgContent() +
                ", extend1=" + getMsgType() +
                ", extend2=" + Arrays.toString(extend2) +
                ", extend3=" + Arrays.toString(extend3) +
                ", extend4=" + Arrays.toString(extend4) +
                ", extend5=" + Arrays.toString(extend5) +
                ", extend6=" + Arrays.toString(extend6) +
                ", cmsgid=" + cmsgid +
                ", smsgid=" + smsgid +
                ", sequence=" + sequence +
                ", ctime=" + ctime +
                ", stime=" + stime +
                ", requestID='" + requestID + '\'' +
                ", pushTitle=" + Arrays.toString(pushTitle) +
                ", tempLocalPath='" + tempLocalPath + '\'' +
                ", httpResponseCode=" + httpResponseCode +
                ", serviceResponseCode=" + serviceResponseCode +
                ", responseContent='" + responseContent + '\'' +
                ", hpath='" + hpath + '\'' +
                ", hdelay=" + hdelay +
                ", sdelay=" + sdelay +
                ", qdelay=" + qdelay +
                ", send_state=" + send_state +
                '}';
    }

    /**
     * Maps the chat command type to 3 and the group chat command type to 2. Every other command
     * type, including room and event, gives 0.
     */
    public int tableDBType() {
        int dbType = 0;
        if (cmdType == LVIMMsgTypeDefine.LVIM_CMD_TYPE_CHAT) {
            dbType = 3;
        } else if (cmdType == LVIMMsgTypeDefine.LVIM_CMD_TYPE_GROUPCHAT) {
            dbType = 2;
        }
        return dbType;
    }
}
