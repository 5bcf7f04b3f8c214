/*
 * Turns a message given as a JSON object into an IMMsg and, when its extend3 names a known media
 * type, into the matching media message. Keys that are missing read as 0 for numbers and as empty
 * strings for strings, through optInt, optLong and optString.
 */
package com.im.imlogic;

import android.text.TextUtils;

import java.io.UnsupportedEncodingException;

import org.json.JSONObject;

public class LVIMMessageHelper {

    /**
     * Falls back to the plain message when media parsing gives null, so a non-null message always
     * comes back.
     */
    public static IMMsg parseToExtendMessage(IMMsg msg) {
        IMMsg tmpMsg = LVIMMediaMessage.mediaMessageWithIMMessahe(msg);
        if (tmpMsg == null) {
            return msg;
        }
        return tmpMsg;
    }

    public static IMMsg fromFlutterJsonObject(JSONObject json) {
        IMMsg imMsg = new IMMsg();
        // Checked after the IMMsg is created; null JSON gives null.
        if (json == null) {
            return null;
        }
        imMsg.origin = json.optInt("origin");
        imMsg.isReaded = json.optInt("readed");
        imMsg.cmdType = json.optInt("cmdType");
        imMsg.subType = json.optInt("subType");
        imMsg.fromID = json.optString("fromID");
        imMsg.toID = json.optString("toID");
        imMsg.cmsgid = json.optLong("cmsgid");
        imMsg.smsgid = json.optLong("smsgid");
        imMsg.sequence = json.optLong("sequence");
        imMsg.ctime= json.optLong("ctime");
        imMsg.stime = json.optLong("stime");
        imMsg.dbid = json.optLong("dbid");
        imMsg.send_state = IMMsg.LVIM_MESSAGE_SEND_STATE.getEnumByValue(json.optInt("sendState"));
        imMsg.setMsgContent(json.optString("msgContent"));
        imMsg.setMsgType(json.optString("msgType"));
        // The push content is read from the "extend2" key.
        imMsg.setPushContent(json.optString("extend2"));
        imMsg.setPushTitle(json.optString("pushTitle"));
        imMsg.setExtend3(json.optString("extend3"));


        // extend4 to extend6 are stored as UTF-8 bytes only when the string is non-empty, so a
        // missing key leaves the field at its IMMsg default.
        String extend4  =  json.optString("extend4");
        if(!TextUtils.isEmpty(extend4)){
            try {
                imMsg.extend4 = extend4.getBytes("UTF-8");
            } catch (UnsupportedEncodingException e){
                e.printStackTrace();
            } catch (Exception exception){
                exception.printStackTrace();
            }

        }

        String extend5  =  json.optString("extend5");
        if(!TextUtils.isEmpty(extend5)){
            try {
                imMsg.extend5 = extend5.getBytes("UTF-8");
            } catch (UnsupportedEncodingException e){
                e.printStackTrace();
            } catch (Exception exception){
                exception.printStackTrace();
            }

        }

        String extend6  =  json.optString("extend6");
        if(!TextUtils.isEmpty(extend6)){
            try {
                imMsg.extend6 = extend6.getBytes("UTF-8");
            } catch (UnsupportedEncodingException e){
                e.printStackTrace();
            } catch (Exception exception){
                exception.printStackTrace();
            }

        }

        // Media parsing runs last, once all fields including extend3 are set, because the
        // dispatcher reads extend3 and the subclass copies every field.
        return parseToExtendMessage(imMsg);
    }
}
