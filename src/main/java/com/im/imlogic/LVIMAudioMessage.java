/*
 * Parses an audio media message. After the base-class parse, it reads the audio file descriptor
 * from extend3 through LVIMFileContent.fromMessage, choosing the cache folder index from the
 * command type (0 for any other type).
 */
package com.im.imlogic;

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
        // Audio goes to folder 6 for group messages (command type 15) and 2 for private ones (17).
        audioFile = LVIMFileContent.fromMessage(message, "LVIMAudioMessage", "audioFile",
                cmdType == LVIMMsgTypeDefine.LVIM_CMD_TYPE_GROUPCHAT ? 6 : (cmdType == LVIMMsgTypeDefine.LVIM_CMD_TYPE_CHAT ? 2 : 0));
        // Null when the audio file can't be read from the JSON, so the whole message counts as
        // unparsed.
        return audioFile == null ? null : this;
    }
}
