/*
 * Represents a message's media file in two states: local-only (mKey null) or uploaded (mKey holds
 * the download URL). uploadFileWithContents moves a list from the first state to the second, file
 * by file, and moves each file to its key-derived cache path. downloadFile fills that same path
 * for a received message, while fromMessage and jsonObject carry the key and extension through the
 * extend3 JSON. getLocalPath ties these together: its answer depends on whether mKey is set, so
 * one object points to different paths before and after upload.
 */
package com.im.imlogic;

import com.im.imcore.IMBridger;
import com.im.imhttp.IMHttpClient;
import com.im.imhttp.IMHttpHelper;
import com.im.imhttp.IMHttpRequest;
import com.im.imhttp.IMHttpResponse;
import com.im.imlogic.uploader.IMUploadListener;
import com.im.imlogic.uploader.IMUploaderContext;
import com.im.imlogic.uploader.IMUploaderHelper;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.List;

import org.json.JSONObject;

/**
 * A media file of a message: either a local file not yet uploaded, or an uploaded one known by its
 * key (its download URL), cached under a path derived from the key.
 */
public class LVIMFileContent {
    private String mKey;
    private String mLocalPath;
    private String mPathExtension;
    private final int mChatType;

    public LVIMFileContent(String localPath, int chatType) {
        mLocalPath = localPath;
        mChatType = chatType;
        // The extension is taken only when the last dot comes after the last slash. "/x/photo.jpg"
        // gives "jpg"; "/a.b/c", or a name without a dot, leaves it null.
        if (localPath != null && localPath.lastIndexOf('.') > localPath.lastIndexOf('/')) {
            mPathExtension = localPath.substring(localPath.lastIndexOf('.') + 1);
        }
    }

    public LVIMFileContent(String key, int chatType, String pathExtension) {
        mKey = key;
        mChatType = chatType;
        mPathExtension = pathExtension;
    }

    /**
     * The file of a media message whose extend3 JSON has lvimType: written as jsonObject() under
     * name, or else a local path under "tempPath"; chatType picks its cache folder. Null for another
     * type, bad JSON, or neither key.
     */
    static LVIMFileContent fromMessage(IMMsg message, String lvimType, String name, int chatType) {
        try {
            // A null extend3, a missing lvim_type, or a file object missing key or pathExtension
            // all throw and end as null. An incomplete file object does not fall back to tempPath.
            JSONObject json = new JSONObject(new String(message.extend3, StandardCharsets.UTF_8));
            if (!json.getString("lvim_type").equals(lvimType)) {
                return null;
            }
            if (json.has(name)) {
                JSONObject fileInfo = json.getJSONObject(name);
                return new LVIMFileContent(fileInfo.getString("key"), chatType, fileInfo.getString("pathExtension"));
            }
            return new LVIMFileContent(json.getString("tempPath"), chatType);
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Null until the file is uploaded.
     */
    public String getKey() {
        return mKey;
    }

    /**
     * The local file, or for a keyed file its cache path
     * (cache/remote/<chat folder>/<MD5 of key>.<extension>, the folder created).
     */
    public String getLocalPath() {
        if (mKey == null) {
            return mLocalPath;
        }
        // mChatType must be a valid index into the folder names, or the array access throws.
        // mkdirs runs on every call, so the folder exists before a download writes into it.
        String folder = IMBaseHelper.getInstance().getCachePath() + "/remote/" + IMConfig.IM_MEDIA_FILE_DIRECTORY_NAMES[mChatType];
        new File(folder).mkdirs();
        // The MD5 of the key makes the name stable. The same key always maps to the same file,
        // which is how downloadFile finds a cached copy.
        return folder + "/" + IMHttpHelper.getStringMD5(mKey) + "." + mPathExtension;
    }

    public JSONObject jsonObject() {
        JSONObject json = new JSONObject();
        try {
            // org.json drops a key that is put with a null value, so a file not yet uploaded
            // yields JSON without "key".
            json.put("key", mKey);
            json.put("pathExtension", mPathExtension);
        } catch (Exception e) {
        }
        return json;
    }

    /**
     * 0 at once when the local file exists. Otherwise GETs the key and writes the body to
     * getLocalPath(): 0, or -1 no key, -2 request not started, -3 no answer, -4 status not 200,
     * -5 write failed.
     */
    public void downloadFile(final IMBridger.IMDownloadLintener listener) {
        final String path = getLocalPath();
        // An existing file short-circuits, so a keyed file is fetched once per cache path. path is
        // null only for a local-only file that has no path.
        if (path != null && new File(path).isFile()) {
            complete(listener, 0);
            return;
        }
        if (mKey == null) {
            complete(listener, -1);
            return;
        }
        // -2 is delivered synchronously when the request could not be started. The other codes
        // come from the HTTP callbacks.
        boolean started = IMHttpHelper.easyGET(mKey, null, new IMHttpClient.CMHttpEventListener() {
            @Override
            public void onCMHttpEventFailed(IMHttpRequest request, IMHttpResponse response) {
                complete(listener, -3);
            }

            @Override
            public void onCMHttpEventSuccessed(IMHttpRequest request, IMHttpResponse response) {
                if (response == null || response.mResponseCode != 200 || response.mContent == null) {
                    complete(listener, -4);
                    return;
                }
                int result = 0;
                try {
                    Files.write(Paths.get(path), response.mContent);
                } catch (Exception e) {
                    result = -5;
                } catch (Throwable t) {
                    result = -5;
                }
                if (result != 0) {
                    // A failed write deletes any partial file. Otherwise the isFile check above
                    // would report it as a complete cached copy next time.
                    new File(path).delete();
                }
                complete(listener, result);
            }
        });
        if (!started) {
            complete(listener, -2);
        }
    }

    /**
     * Uploads the files one after another. Each success sets the file's key to the download URL and
     * moves the file to its key path. One onComplete: 0, or the first error (then the rest are not
     * uploaded).
     */
    public static void uploadFileWithContents(List<LVIMFileContent> list, IMBridger.IMUploadLintener listener, int service) {
        uploadNext(list, 0, listener, service);
    }

    private static void uploadNext(final List<LVIMFileContent> list, final int index, final IMBridger.IMUploadLintener listener, final int service) {
        // Reached after the last success, or at once for an empty list; either way onComplete(0)
        // is called.
        if (index >= list.size()) {
            if (listener != null) {
                listener.onComplete(0);
            }
            return;
        }
        final LVIMFileContent file = list.get(index);
        // Captured before the upload, because once mKey is set getLocalPath answers the cache path
        // instead, and that is the move target.
        final String oldPath = file.getLocalPath();
        int result = IMUploaderHelper.uploadFileToAS3(service, IMUploaderHelper.IM_UPLOAD_FILE_PICTURE, file.mPathExtension, oldPath, new IMUploadListener() {
            @Override
            public void onIMUploadProgress(IMUploaderContext ctx) {
                if (listener != null && ctx.mFileSize > 0) {
                    // Overall progress across the list. With 3 files, index 1 and half of it sent:
                    // (1 + 0.5) / 3 = 0.5. The mFileSize guard avoids dividing by zero.
                    listener.onProgress((index + (double) ctx.mCompleted / ctx.mFileSize) / list.size());
                }
            }

            @Override
            public void onIMUploadSuccessed(IMUploaderContext ctx) {
                // Setting the key first switches getLocalPath to this key's cache path, so the
                // move renames the original file into the cache.
                file.mKey = ctx.mUploadModel.data.fdl;
                try {
                    Files.move(Paths.get(oldPath), Paths.get(file.getLocalPath()), StandardCopyOption.REPLACE_EXISTING);
                } catch (Exception e) {
                    // A failed move is only printed. The key stays set, and the chain still goes
                    // on to the next file.
                    e.printStackTrace();
                } catch (Throwable t) {
                    t.printStackTrace();
                }
                uploadNext(list, index + 1, listener, service);
            }

            @Override
            public void onIMUploadFailed(IMUploaderContext ctx, int errCode, String errMsg, int responseCode, String responseErrMsg) {
                if (listener != null) {
                    listener.onComplete(errCode);
                }
            }
        }, false);
        // A synchronous start failure reports its code and ends the chain. Later files stay
        // unuploaded, with mKey null.
        if (result != 0 && listener != null) {
            listener.onComplete(result);
        }
    }

    private static void complete(IMBridger.IMDownloadLintener listener, int result) {
        if (listener != null) {
            listener.onComplete(result);
        }
    }
}
