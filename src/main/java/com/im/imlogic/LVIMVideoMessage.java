/*
 * Parses a video media message. After the base-class parse, it reads the video file descriptor
 * from extend3 through LVIMFileContent.fromMessage, choosing the cache folder index from the
 * command type (0 for any other type).
 */
package com.im.imlogic;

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
        // Video goes to folder 7 for group messages (command type 15) and 3 for private ones (17).
        videoFile = LVIMFileContent.fromMessage(message, "LVIMVideoMessage", "videoFile",
                cmdType == LVIMMsgTypeDefine.LVIM_CMD_TYPE_GROUPCHAT ? 7 : (cmdType == LVIMMsgTypeDefine.LVIM_CMD_TYPE_CHAT ? 3 : 0));
        // Null when the video file can't be read from the JSON, so the whole message counts as
        // unparsed.
        return videoFile == null ? null : this;
    }
}
