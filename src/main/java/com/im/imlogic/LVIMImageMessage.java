/*
 * Builds outgoing image chat messages and rebuilds them from stored messages. A static builder
 * runs genImage to put a scaled or copied image and a thumbnail in the media cache, then
 * buildMessageRequest for the header fields, then updateMediaData to pack both sizes, the origin
 * flag and each file's key data or temp path into extend3 as UTF-8 JSON. parseMediaMessage reads
 * that JSON back into the same fields. uploadFiles sends each file that has no key yet, deletes
 * temp files that the upload replaced, and rewrites extend3 and the DB row. The download methods
 * pass a file's download result on to the caller.
 */
package com.im.imlogic;

import android.graphics.Bitmap;

import com.im.imcore.IMBridger;
import com.im.imlogic.uploader.IMUploaderHelper;
import com.im.imlogic.utils.LVIMMediaFileUtils;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;

import org.json.JSONObject;

public class LVIMImageMessage extends LVIMMediaMessage {
    /**
     * Both file fields stay null until genImage or parseMediaMessage succeeds; while they are
     * null, uploadFiles and the download methods report -1.
     */
    private LVIMFileContent     imageFile;
    private IMSize              imageSize;
    private LVIMFileContent     thumbnailImageFile;
    private IMSize              thumbnailImageSize;
    /**
     * True when the source was copied unchanged rather than scaled; stored in extend3 under
     * "isOrigin".
     */
    private boolean             isOrigin;

    /**
     * Packs the fields into JSON under the keys "size", "sizeT", "lvim_type", "isOrigin" and
     * either "imageFile"/"thumbnailImageFile" or "tempPath"/"tempPathT", the same keys
     * parseMediaMessage reads. extend3 is assigned only as the last step, so any exception on the
     * way (such as a size that was never set) leaves extend3 as it was.
     */
    private void updateMediaData(){
        try {
            JSONObject jsonObject = new JSONObject();
            JSONObject size = new JSONObject();
            size.put("w", imageSize.getWidth());
            size.put("h", imageSize.getHeight());
            jsonObject.put("size", size);

            JSONObject sizeT = new JSONObject();
            sizeT.put("w", thumbnailImageSize.getWidth());
            sizeT.put("h", thumbnailImageSize.getHeight());
            jsonObject.put("sizeT", sizeT);

            jsonObject.put("lvim_type", "LVIMImageMessage");
            jsonObject.put("isOrigin", isOrigin);
            // A file with a key is written as its own JSON object, from which parseMediaMessage
            // reads "key" and "pathExtension". A file with no key is written only as its local
            // path, so it can still be uploaded later.
            if(imageFile.getKey() != null){
                jsonObject.put("imageFile", imageFile.jsonObject());
            } else{
                jsonObject.put("tempPath", imageFile.getLocalPath());
            }
            if(thumbnailImageFile.getKey() != null){
                jsonObject.put("thumbnailImageFile", thumbnailImageFile.jsonObject());
            } else{
                jsonObject.put("tempPathT", thumbnailImageFile.getLocalPath());
            }
            extend3 = jsonObject.toString().getBytes(StandardCharsets.UTF_8);
        } catch (Exception e) {

        }

    }

    /**
     * Maps the caller's image type to the cache file extension: 1 gives "jpg", 2 gives "png", and
     * any other value gives an empty string, which is passed to getCacheMediaFileName as it is.
     */
    private String fsuffixFromType(int nType){
        String fSuffix = "";
        switch (nType){
            case 1:{
                fSuffix = "jpg";
                break;
            }
            case 2:{
                fSuffix = "png";
                break;
            }
            default:{
                break;
            }
        }
        return fSuffix;
    }

    /**
     * Returns 0 on success and 1 when the path is null, missing, a directory or not an image. Fills
     * both file fields and both sizes, which updateMediaData later reads.
     */
    private int genImage(String path, boolean bOrg, int nType, String userId, String targetId, int nChatType){
        if(path == null){
            return 1;
        }

        File file = new File(path);
        if(!file.exists()){

            return 1;
        }

        if(file.isDirectory()){
            return 1;
        }

        // Set before the later steps, so the flag keeps this value even when a later step returns
        // 1.
        isOrigin = bOrg;

        String extension = fsuffixFromType(nType);
        // Both cache paths are built from the same sender, target, chat type and extension; the
        // two file fields point at them at the end of a successful call.
        String strThumb = IMBaseHelper.getInstance().getCacheMediaFileName(false, nChatType, userId, targetId, extension);
        String strImage = IMBaseHelper.getInstance().getCacheMediaFileName(false, nChatType, userId, targetId, extension);
        // When not sending the original, the image is scaled with 960 as the limit and saved under
        // strImage, and imageSize records the scaled bitmap's dimensions. When sending the
        // original, the source is copied unchanged to strImage (the upload moves that file away,
        // so it is never the caller's own) and imageSize is the source's size.
        if(!bOrg){
            Bitmap bmp = LVIMMediaFileUtils.scaleImage(path, 960);
            if(bmp != null) {
                this.imageSize = new IMSize(bmp.getWidth(), bmp.getHeight());
                LVIMMediaFileUtils.saveImageFromName(strImage, bmp);
                // Frees the bitmap's pixel memory once it has been saved; the check keeps it from
                // being recycled twice.
                if(!bmp.isRecycled()){
                    bmp.recycle();
                }

            }
        } else {
            try {
                // REPLACE_EXISTING overwrites any file already at strImage; a failed copy returns
                // 1 before any thumbnail is made.
                Files.copy(file.toPath(), new File(strImage).toPath(), StandardCopyOption.REPLACE_EXISTING);
            } catch (Exception e) {
                return 1;
            }
            this.imageSize = LVIMMediaFileUtils.getImageSize(path);
        }

        // The thumbnail is scaled with 200 as the limit and saved under strThumb.
        Bitmap thumnnailBmp = LVIMMediaFileUtils.scaleImage(path, 200);
        // Without a thumbnail the whole call returns 1, and the file fields keep their old values.
        if(thumnnailBmp == null){
            return 1;
        }
        this.thumbnailImageSize = new IMSize(thumnnailBmp.getWidth(), thumnnailBmp.getHeight());
        LVIMMediaFileUtils.saveImageFromName(strThumb, thumnnailBmp);
        if(!thumnnailBmp.isRecycled()){
            thumnnailBmp.recycle();
        }

        // The file fields are assigned only here, after every step has passed.
        imageFile = new LVIMFileContent(strImage, nChatType);
        thumbnailImageFile = new LVIMFileContent(strThumb, nChatType);

        return 0;
    }

    /**
     * Builds a private-chat image message: genImage with chat type 1 and the current user as
     * sender, then buildMessageRequest with LVIM_CMD_TYPE_CHAT and LVIM_SUB_TYPE_IMAGE, where name
     * becomes the message type. Returns null when genImage returns 1 or buildMessageRequest
     * returns 3105; extend3 is filled only after both succeed.
     */
    public static LVIMImageMessage buildImagePrivateRequest(
            long cmsgid, String toID,
            String name, String imagePath,
            boolean bOrigin,
            String msgContent,
            int nImgType,
            LVPushContent pushContent){
        LVIMImageMessage message = new LVIMImageMessage();

        if(message.genImage(imagePath, bOrigin, nImgType, LVIMSDK.sharedInstance().getUserID(), toID, 1) == 0){
            if(message.buildMessageRequest(cmsgid,
                    LVIMMsgTypeDefine.LVIM_CMD_TYPE_CHAT, LVIMMsgTypeDefine.LVIM_SUB_TYPE_IMAGE,
                    toID,
                    name, msgContent, pushContent) == 0){
                message.updateMediaData();
                return message;
            }
        }
        return null;
    }

    /**
     * Same steps as the private builder, but with chat type 5 and LVIM_CMD_TYPE_GROUPCHAT;
     * parseMediaMessage maps that command type back to 5.
     */
    public static LVIMImageMessage buildImageGroupRequest(
            long cmsgid, String toID,
            String name, String imagePath,
            boolean bOrigin,
            String msgContent,
            int nImgType,
            LVPushContent pushContent){
        LVIMImageMessage message = new LVIMImageMessage();

        if(message.genImage(imagePath, bOrigin, nImgType, LVIMSDK.sharedInstance().getUserID(), toID, 5) == 0){
            if(message.buildMessageRequest(cmsgid,
                    LVIMMsgTypeDefine.LVIM_CMD_TYPE_GROUPCHAT, LVIMMsgTypeDefine.LVIM_SUB_TYPE_IMAGE,
                    toID,
                    name, msgContent, pushContent) == 0){
                message.updateMediaData();
                return message;
            }
        }
        return null;
    }

    public LVIMFileContent getImageFile() {
        return imageFile;
    }

    public IMSize getImageSize() {
        return imageSize;
    }

    public LVIMFileContent getThumbnailImageFile() {
        return thumbnailImageFile;
    }

    public IMSize getThumbnailImageSize() {
        return thumbnailImageSize;
    }

    public boolean isOrigin() {
        return this.isOrigin;
    }

    @Override
    public IMMsg parseMediaMessage(IMMsg message) {
        // The base call copies every header and extend field, cmdType and extend3 among them, so
        // both are set before they are read below.
        if(super.parseMediaMessage(message) != null){
            if(message.extend3 == null){
                return null;
            }
            try {
                JSONObject json = new JSONObject(new String(message.extend3, "UTF-8"));
                // getString and getJSONObject throw when a key is missing, and the catch turns
                // that into null, just as it does for bytes that are not JSON.
                if(!json.getString("lvim_type").equals("LVIMImageMessage")){
                    return null;
                }
                JSONObject orgSize = json.getJSONObject("size");
                JSONObject thumbnailSize = json.getJSONObject("sizeT");

                this.isOrigin = json.getBoolean("isOrigin");
                this.imageSize = new IMSize(orgSize.getInt("w"), orgSize.getInt("h"));
                this.thumbnailImageSize = new IMSize(thumbnailSize.getInt("w"), thumbnailSize.getInt("h"));

                // chat type derived from the command type (group / private)
                int nChatType = 0;
                // Any other cmdType leaves the chat type at 0.
                if(this.cmdType == LVIMMsgTypeDefine.LVIM_CMD_TYPE_GROUPCHAT){
                    nChatType = 5;
                } else if(this.cmdType == LVIMMsgTypeDefine.LVIM_CMD_TYPE_CHAT){
                    nChatType = 1;
                }
                // Makes the same choice as updateMediaData: a file stored with "key" and
                // "pathExtension" is rebuilt from its key, and otherwise "tempPath" must be
                // present or parsing fails.
                if(json.has("imageFile")){
                    JSONObject fileInfo = json.getJSONObject("imageFile");
                    imageFile = new LVIMFileContent(fileInfo.getString("key"), nChatType, fileInfo.getString("pathExtension"));
                } else {
                    String tempPath = json.getString("tempPath");
                    imageFile = new LVIMFileContent(tempPath, nChatType);
                }
                imageFile.getLocalPath();


                if(json.has("thumbnailImageFile")){
                    JSONObject fileInfo = json.getJSONObject("thumbnailImageFile");
                    thumbnailImageFile = new LVIMFileContent(fileInfo.getString("key"), nChatType, fileInfo.getString("pathExtension"));
                } else {
                    String tempPath = json.getString("tempPathT");
                    thumbnailImageFile = new LVIMFileContent(tempPath, nChatType);
                }
                thumbnailImageFile.getLocalPath();

            } catch (Exception e){
                return null;
            }

            return this;
        }
        return null;
    }

    @Override
    public void uploadFiles(IMBridger.IMUploadLintener listener) {
        // Without both file contents it reports -1 and returns before the state change or the DB
        // insert.
        if(imageFile == null || thumbnailImageFile == null){
            if(listener != null) {
                listener.onComplete(-1);
            }
            return;
        }
        // The state is set first, as the base call inserts the row into the DB when needed; the row
        // then exists before it is updated below.
        send_state = LVIM_MESSAGE_SEND_STATE.LVIM_MESSAGE_SENDING;
        super.uploadFiles(listener);
        if(isNeedSaveToDB()){
            LVIMSDK.sharedInstance().getMsgManager().updateMediaMessage(tableDBType(),this);
        }
        // Upload service: group or private by the command type, otherwise 0.
        int service = 0;
        if(cmdType == LVIMMsgTypeDefine.LVIM_CMD_TYPE_GROUPCHAT){
            service = IMUploaderHelper.IM_UPLOAD_SERVICE_GROUP;
        } else if(cmdType == LVIMMsgTypeDefine.LVIM_CMD_TYPE_CHAT){
            service = IMUploaderHelper.IM_UPLOAD_SERVICE_PRIVATE;
        }
        ArrayList<LVIMFileContent> fileContentArrayList = new ArrayList<>();
        String strOrgFile = null;
        String strThumbFile = null;
        // Only files with no key are uploaded. Their local paths are kept now, so that after the
        // upload they can be compared with each file's local path at that point.
        if(imageFile.getKey() == null){
            fileContentArrayList.add(imageFile);
            strOrgFile = imageFile.getLocalPath();
        }
        if(thumbnailImageFile.getKey() == null){
            fileContentArrayList.add(thumbnailImageFile);
            strThumbFile = thumbnailImageFile.getLocalPath();
        }
        // When both files already have keys there is nothing to send, so the listener gets -1,
        // though the state is already SENDING and the base call has run.
        if(fileContentArrayList.size() == 0){
            if(listener != null) {
                listener.onComplete(-1);
            }
            return;
        }


        // Final copies so the anonymous listener can read the paths.
        final String fOrgFilePath = strOrgFile;
        final String fThumbFilePath = strThumbFile;
        LVIMFileContent.uploadFileWithContents(fileContentArrayList, new IMBridger.IMUploadLintener() {
            @Override
            public void onComplete(int result) {
                // On failure the state becomes LVIM_MESSAGE_MEDIA_FAILED; on success it is left as
                // SENDING here.
                if (result != 0) {
                    send_state = LVIM_MESSAGE_SEND_STATE.LVIM_MESSAGE_MEDIA_FAILED;
                } else {
                    if(fOrgFilePath != null){
                        // The temp file is deleted only when the file's local path changed during
                        // the upload, so a file still in use at the same path is kept.
                        if(!imageFile.getLocalPath().equals(fOrgFilePath)){
                            File file = new File(fOrgFilePath);
                            file.delete();
                        }
                    }

                    if(fThumbFilePath != null){
                        if(!thumbnailImageFile.getLocalPath().equals(fThumbFilePath)){
                            File file = new File(fThumbFilePath);
                            file.delete();
                        }
                    }
                }
                // Runs after success and failure alike, so extend3 and the DB row hold any new
                // keys, or the unchanged temp paths, before the caller's listener is told.
                updateMediaData();
                if(isNeedSaveToDB()){
                    LVIMSDK.sharedInstance().getMsgManager().updateMediaMessage(tableDBType(), LVIMImageMessage.this);
                }
                if(listener != null){
                    listener.onComplete(result);
                }
            }

            @Override
            public void onProgress(double progress) {
                // Progress values are passed on unchanged; their range is whatever the uploader
                // reports.
                if(listener != null){
                    listener.onProgress(progress);
                }
            }
        }, service);
    }

    /**
     * Downloads the full image through its file content and passes the result code to the
     * listener; with no image file it reports -1 at once. A null listener is allowed in both
     * cases.
     */
    public void downloadImage(IMBridger.IMDownloadLintener listener){
        if(imageFile != null){
            imageFile.downloadFile(new IMBridger.IMDownloadLintener() {
                @Override
                public void onComplete(int result) {
                    if(listener != null) {
                        listener.onComplete(result);
                    }
                }
            });
        } else {
            if(listener != null){
                listener.onComplete(-1);
            }
        }
    }

    /**
     * Works like downloadImage, for the thumbnail file.
     */
    public void downloadThumbnailImage(IMBridger.IMDownloadLintener listener){
        if(thumbnailImageFile != null){
            thumbnailImageFile.downloadFile(new IMBridger.IMDownloadLintener() {
                @Override
                public void onComplete(int result) {
                    if(listener != null) {
                        listener.onComplete(result);
                    }
                }
            });
        } else {
            if(listener != null){
                listener.onComplete(-1);
            }
        }
    }
}
