package com.im.imlogic;

import java.nio.charset.StandardCharsets;

import org.json.JSONObject;

/**
 * Audio message: its file is serialized as UTF-8 JSON into extend3
 * ({"lvim_type":"LVIMAudioMessage", "audioFile":{key, pathExtension} or "tempPath"}).
 */
public class LVIMAudioMessage extends LVIMMediaMessage {
    private LVIMFileContent     audioFile;

    public LVIMFileContent getAudioFile() {
        return audioFile;
    }

    @Override
    public IMMsg parseMediaMessage(IMMsg message) {
        if(super.parseMediaMessage(message) == null || message.extend3 == null){
            return null;
        }
        try {
            JSONObject json = new JSONObject(new String(message.extend3, StandardCharsets.UTF_8));
            if(!json.getString("lvim_type").equals("LVIMAudioMessage")){
                return null;
            }
            // audio folders: 6 group (command type 15), 2 private (17)
            int nChatType = cmdType == 15 ? 6 : (cmdType == 17 ? 2 : 0);
            audioFile = LVIMFileContent.fromJson(json, "audioFile", "tempPath", nChatType);
        } catch (Exception e){
            return null;
        }
        return this;
    }
}
