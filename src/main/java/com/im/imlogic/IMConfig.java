/*
 * A plain holder of public fields that the app fills in. Only host is validated, by invalid, and
 * the login flag is volatile so a change on one thread is seen by readers on others.
 */
package com.im.imlogic;

/**
 * Settings the app hands to LVIMSDK.init: the signed-in user, the default IM host and the HTTP
 * endpoints, each with a debug twin used when mIsDebugMode is set.
 */
public class IMConfig {
    /**
     * Media folder names, indexed by the chat type of a media file (1 private chat, 5 group chat).
     */
    public static final String[] IM_MEDIA_FILE_DIRECTORY_NAMES = {
            "common", "chat", "chat_audio", "chat_video", "room", "group", "group_audio", "group_video", "other"
    };

    public String mAppUserID;
    public String mAppXAID;
    public String mIMDeviceID;
    public String mAppUserCountry;
    public String host;
    public boolean mIsDebugMode;
    public boolean mIsGroupEnabled;

    public String mIMQueryConfigURL;
    public String mIMQueryConfigURL_DEBUG;
    public String mIMQueryUnReadMessageURL;
    public String mIMQueryUnReadMessageURL_DEBUG;
    public String mIMQuerySessionListURL;
    public String mIMQuerySessionListURL_DEBUG;
    public String mIMQuerySessionMessageURL;
    public String mIMQuerySessionMessageURL_DEBUG;
    public String mIMNewQueryUploadReportURL;
    public String mIMNewQueryUploadReportURL_DEBUG;
    public String mIMUploadFileURL;
    public String mIMUploadFileURL_DEBUG;
    public String mIMQueryUploadTokenURL;
    public String mIMQueryUploadTokenURL_DEBUG;
    public String mIMNewQueryUploadTokenURL;
    public String mIMNewQueryUploadTokenURL_DEBUG;

    /**
     * Volatile because it is set and read from different threads without a lock.
     */
    private volatile boolean mAppUserLoginSuccessed;

    public boolean invalid() {
        // Only host is required; the endpoint URLs may all stay null.
        return host == null || host.isEmpty();
    }

    public boolean isAppUserLoginSuccessed() {
        return mAppUserLoginSuccessed;
    }

    public void setAppUserLoginSuccessed(boolean successed) {
        mAppUserLoginSuccessed = successed;
    }
}
