package com.im.imlogic.uploader;

/**
 * Gson model of the upload-token answer: {"code":200,"msg":"..","data":{"ful":"<PUT url>","fdl":"<download url>"}}.
 */
public class IMUploadTokenModel {
    public int code;
    public String msg;
    public IMUploadTokenDataModel data;

    public static class IMUploadTokenDataModel {
        /** The URL the file is PUT to. */
        public String ful;
        /** The URL the file is downloaded from afterwards. */
        public String fdl;

        public boolean invalid() {
            return ful == null || ful.isEmpty() || fdl == null || fdl.isEmpty();
        }
    }

    public boolean invalid() {
        return code != 200 || data == null || data.invalid();
    }
}
