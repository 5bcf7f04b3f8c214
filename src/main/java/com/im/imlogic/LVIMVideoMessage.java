package com.im.imlogic;

import java.nio.charset.StandardCharsets;

import org.json.JSONObject;

/**
 * Video message: its file is serialized as UTF-8 JSON into extend3
 * ({"lvim_type":"LVIMVideoMessage", "videoFile":{key, pathExtension} or "tempPath"}).
 */
public class LVIMVideoMessage extends LVIMMediaMessage {
    private LVIMFileContent     videoFile;

    public LVIMFileContent getVideoFile() {
        return videoFile;
    }

    @Override
    public IMMsg parseMediaMessage(IMMsg message) {
        if(super.parseMediaMessage(message) == null || message.extend3 == null){
            return null;
        }
        try {
            JSONObject json = new JSONObject(new String(message.extend3, StandardCharsets.UTF_8));
            if(!json.getString("lvim_type").equals("LVIMVideoMessage")){
                return null;
            }
            // video folders: 7 group (command type 15), 3 private (17)
            int nChatType = cmdType == 15 ? 7 : (cmdType == 17 ? 3 : 0);
            videoFile = LVIMFileContent.fromJson(json, "videoFile", "tempPath", nChatType);
        } catch (Exception e){
            return null;
        }
        return this;
    }
}
