/*
 * Runs uploads and log reports against a local IMBackendServer that keeps the files and reports it
 * receives. begin starts the server, gives the helper app credentials, logs in, and points the
 * live config's token, upload and report URLs at the server. Callbacks arrive on other threads and
 * are recorded as strings. outcome waits for an entry that is not progress, returns it and clears
 * the list, so each call uses up exactly one result. Tests cover log zipping and the 60-second
 * report limit, file uploads and their argument codes, multipart uploads to the IM server, and
 * image messages from scaling to download.
 */
package com.im.imlogic;

import static com.im.imlogic.uploader.IMUploaderHelper.*;
import static org.junit.Assert.*;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.im.imcore.IMBridger;
import com.im.imhttp.*;
import com.im.imlogic.uploader.*;
import com.im.imlogic.utils.LvImLogs;
import com.im.stub.IMBackendServer;

import java.io.*;
import java.nio.file.Files;
import java.util.*;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Function;
import java.util.zip.*;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.robolectric.annotation.GraphicsMode;

/**
 * Native graphics make Bitmap compress and decode produce real images, which the size assertions
 * depend on.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class UploadsTest extends ImTestBase {
    private final IMBackendServer mServer = new IMBackendServer();
    /**
     * Written by upload and download threads while the test thread reads and clears it.
     */
    private final List<String> mGot = new CopyOnWriteArrayList<>();
    /**
     * The config object the SDK itself uses, so changing its fields steers the next upload.
     */
    private IMConfig mConfig;

    private final IMUploadListener mUpload = new IMUploadListener() {
        public void onIMUploadProgress(IMUploaderContext c) { mGot.add("progress " + c.mCompleted); }
        // Success records the model's fdl, the key the tests then fetch back from the server.
        public void onIMUploadSuccessed(IMUploaderContext c) { mGot.add("ok " + c.mUploadModel.data.fdl); }
        public void onIMUploadFailed(IMUploaderContext c, int code, String msg, int rc, String rmsg) { mGot.add("failed " + code + " " + msg); }
    };

    /**
     * Shared by uploads and downloads; downloads call onComplete too, so both end as done plus a
     * code.
     */
    private final IMBridger.IMUploadLintener mMedia = new IMBridger.IMUploadLintener() {
        public void onProgress(double progress) { mGot.add("progress " + progress); }
        public void onComplete(int code) { mGot.add("done " + code); }
    };

    private final IMHttpUploadFile.CMHttpUploadIMFileListener mIM = new IMHttpUploadFile.CMHttpUploadIMFileListener() {
        public void onCMHttpEventFailed(IMHttpRequest req, IMHttpResponse resp) { mGot.add("failed " + resp.mResponseCode); }
        public void onCMHttpUploadIMFileSuccessed(int code, String thumb, String org) { mGot.add(code + " " + thumb + " " + org); }
    };

    private void begin(String user) {
        mServer.start();
        IMBaseHelper.getInstance().setIMAppIDKey("app1", "key1", "dkey1");
        mConfig = start(user, "tok");
        // start has already run with the default config, so the server URLs go into the live
        // config it returned.
        mConfig.mIMQueryUploadTokenURL = mConfig.mIMNewQueryUploadTokenURL = mServer.url(IMBackendServer.UPLOAD_TOKEN);
        mConfig.mIMUploadFileURL = mServer.url(IMBackendServer.UPLOAD);
        mConfig.mIMNewQueryUploadReportURL = mServer.url(IMBackendServer.LOG_REPORT);
    }

    @After
    public void stopServer() {
        mServer.stop();
    }

    /** Waits for the outcome (the last entry that is no progress), then clears. */
    private String outcome() {
        // Clearing after the wait means a later call waits for a new result instead of seeing this
        // one.
        await(() -> !mGot.isEmpty() && !mGot.get(mGot.size() - 1).startsWith("progress"));
        String last = mGot.get(mGot.size() - 1);
        mGot.clear();
        return last;
    }

    private static File write(String name, byte[] data) throws Exception {
        // Relative names go under the app cache directory, and absolute ones are used as given;
        // parent folders are created first.
        File f = new File(name.startsWith("/") ? name : app().getCacheDir() + "/" + name);
        f.getParentFile().mkdirs();
        Files.write(f.toPath(), data);
        return f;
    }

    private static byte[] bytes(String path) throws Exception {
        return Files.readAllBytes(new File(path).toPath());
    }

    private static String image(String name, int w, int h, Bitmap.CompressFormat format) throws Exception {
        Bitmap bmp = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        // A solid colour compressed at quality 90, so only the dimensions and format matter to the
        // tests.
        bmp.eraseColor(0xff3366cc);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        bmp.compress(format, 90, out);
        return write(name, out.toByteArray()).getPath();
    }

    private static String size(String path) {
        Bitmap bmp = BitmapFactory.decodeFile(path);
        return bmp.getWidth() + "x" + bmp.getHeight();
    }

    private static String sizes(LVIMImageMessage m) {
        return m.getImageSize().getWidth() + "x" + m.getImageSize().getHeight() + " " + m.getThumbnailImageSize().getWidth() + "x"
                + m.getThumbnailImageSize().getHeight() + " " + m.isOrigin();
    }

    private static Map<String, String> zipOf(byte[] zip) throws Exception {
        // A TreeMap sorts entry names, so the key set prints in the fixed order the tests compare
        // against.
        Map<String, String> entries = new TreeMap<>();
        ZipInputStream in = new ZipInputStream(new ByteArrayInputStream(zip));
        for (ZipEntry e; (e = in.getNextEntry()) != null; ) {
            entries.put(e.getName(), new String(in.readAllBytes(), "UTF-8"));
        }
        return entries;
    }

    @Test
    public void userLogUploadZipsPutsReportsOnceIn60s() throws Exception {
        begin("logu");
        IMBaseHelper helper = IMBaseHelper.getInstance();
        // The day's log file is named from today's string plus .log, inside each log type's
        // folder.
        String connect = helper.getLogPath(LvImLogs.CM_LogTypes_Connect), day = IMBaseHelper.getTodayString('\0') + ".log";
        File ackLog = new File(helper.getLogPath(LvImLogs.CM_LogTypes_SendAck), day);
        // the core logs the read ack it sends in its send-ack log
        IMMsg in = IMMsg.buildTextPrivateMessage(IMMsg.generateLocalMsgID(), "logpeer", "text", "hi", null, null, null, null, null);
        in.send_state = IMMsg.LVIM_MESSAGE_SEND_STATE.LVIM_MESSAGE_RECEIVED_UNREAD;
        LVIMMsgManager manager = LVIMSDK.sharedInstance().getMsgManager();
        manager.insertMessage(3, in);
        assertEquals(0, manager.sendPrivateMessageReadedAck(Collections.singletonList(in), "logpeer", null, (c, u, s, m, x) -> { }));
        write("extra/x.txt", "x".getBytes());
        write("extra/sub/y.txt", "y".getBytes());
        // The extra folder is stored under more with its subfolder kept, the single file under
        // top/one.txt without the leading slash, and the send-ack log under IM/logs.
        String zip = helper.zipUserLog(Collections.singletonMap(app().getCacheDir() + "/extra", "more"),
                Collections.singletonMap(write("one.txt", "1".getBytes()).getPath(), "/top/one.txt"), LvImLogs.CM_LogTypes_SendAck);
        Map<String, String> acks = zipOf(bytes(zip));
        assertEquals("[IM/logs/" + day + ", more/sub/y.txt, more/x.txt, top/one.txt]", acks.keySet().toString());
        assertTrue(acks.get("IM/logs/" + day).contains("READED_ACK(logpeer)"));

        // the core asks for its connect log after auth (ulfrom 1): the login's line is in it
        IMBridger.onIMAuthCallback(0, 0, "tok", "logu", 0, 1, 1);
        // The report is done once the server holds one report and both the connect log folder and
        // the earlier zip are gone.
        await(() -> mServer.logReports().size() == 1 && !new File(connect).exists() && !new File(zip).exists());
        Map<String, String> report = mServer.logReports().get(0);
        // The report names user logu, code 0 and log type 1, and its dlUrl leads to the uploaded
        // zip.
        assertEquals("logu 0 1", report.get("ulUid") + " " + report.get("ecode") + " " + report.get("logType"));
        Map<String, String> connects = zipOf(mServer.storedFile(report.get("dlUrl")));
        assertEquals("[IM/logs/" + day + "]", connects.keySet().toString());
        assertTrue(connects.get("IM/logs/" + day).contains("IM_CORE_CONNECT(logu)"));
        // Only the requested log type is removed; the send-ack log stays.
        assertTrue(ackLog.exists());
        // the logger was reset with the folder gone: the core's next line makes it again
        await(() -> {
            // Each round logs out again, giving the core a new connect line to write until the
            // file is back.
            LVIMSDK.sharedInstance().logout();
            return new File(connect, day).exists();
        });

        // within 60 s any further upload is ignored, whichever way it is asked for
        helper.uploadUserLogByParams(Collections.singletonMap("rpurl", mServer.url(IMBackendServer.LOG_REPORT)), null, null,
                LvImLogs.CM_LogTypes_Connect);
        IMBridger.onIMAuthCallback(0, 0, "tok", "logu", 0, 1, 0);
        // Half a second of real time gives any background upload a chance to reach the server
        // before the count is checked.
        Thread.sleep(500);
        settle();
        assertEquals(1, mServer.logReports().size());
        assertTrue(new File(connect, day).exists() && ackLog.exists());
    }

    @Test
    public void fileUploadsPutTheFileAndReportProgress() throws Exception {
        begin("up1");
        byte[] data = new byte[100000];
        // 100000 bytes from a seeded Random, so the content is the same on every run.
        new Random(1).nextBytes(data);
        String p = write("data.bin", data).getPath();
        assertEquals(0, uploadImageFileToAS3(IM_UPLOAD_SERVICE_PRIVATE, p, mUpload));
        await(() -> mGot.size() == 4);
        // Progress arrives in 40960-byte steps capped at the file size (40960, 81920, then
        // 100000), followed by the ok entry.
        assertEquals("progress 40960,progress 81920,progress 100000", String.join(",", mGot.subList(0, 3)));
        String ok = outcome();
        assertTrue(ok, ok.startsWith("ok ") && ok.endsWith(".jpg"));
        // The key ends in .jpg for an image upload, and the server holds the exact bytes.
        assertArrayEquals(data, mServer.storedFile(ok.substring(3)));
        // a file URI is taken as its path; audio keeps its own suffix
        assertEquals(0, uploadAudioFileToAS3(IM_UPLOAD_SERVICE_GROUP, "file://" + p, mUpload));
        assertTrue(outcome().endsWith(".amr"));
    }

    @Test
    public void fileUploadRejectsBadArgumentsAndReportsFailures() throws Exception {
        begin("up2");
        String p = write("d.bin", "data".getBytes()).getPath(), empty = write("empty.bin", new byte[0]).getPath();
        int pic = IM_UPLOAD_FILE_PICTURE, chat = IM_UPLOAD_SERVICE_PRIVATE;
        Function<String, Integer> upload = name -> uploadFileToAS3(chat, pic, "jpg", name, mUpload, false);
        // Each bad argument is refused at once with its own code. Service -1 or the service max
        // gives -1, the file-type max gives -2, an empty suffix -3, a null name -4, a name with a
        // space -6, a missing file -7, and an empty file -20.
        List<Integer> codes = new ArrayList<>(Arrays.asList(uploadFileToAS3(-1, pic, "jpg", p, mUpload, false),
                uploadFileToAS3(IM_UPLOAD_SERVICE_MAX, pic, "jpg", p, mUpload, false),
                uploadFileToAS3(chat, IM_UPLOAD_FILE_MAX, "jpg", p, mUpload, false), uploadFileToAS3(chat, pic, "", p, mUpload, false),
                upload.apply(null), upload.apply("a b"), upload.apply(p + ".gone"), upload.apply(empty)));
        // With no user id the result is -10, and with an empty host it is -5; both values are
        // restored afterwards.
        mConfig.mAppUserID = null;
        codes.add(upload.apply(p));
        mConfig.mAppUserID = "up2";
        mConfig.host = "";
        codes.add(upload.apply(p));
        mConfig.host = "im.test:9000";
        assertEquals("[-1, -1, -2, -3, -4, -6, -7, -20, -10, -5]", codes.toString());
        // None of the refused calls reached the listener.
        assertTrue(mGot.isEmpty());

        mConfig.mIMQueryUploadTokenURL = mServer.url("/none");
        // A failing token request still returns 0, because the failure comes later through the
        // listener. A path the server does not serve gives an invalid token model, and an
        // unreachable port gives a failed query.
        assertEquals(0, (int) upload.apply(p));
        assertEquals("failed -1000 AS3-TOKEN-MODEL-INVALID", outcome());
        mConfig.mIMQueryUploadTokenURL = "http://127.0.0.1:1/up/token";
        assertEquals(0, (int) upload.apply(p));
        assertEquals("failed -1000 QUERY-UPLOAD-TOKEN-FAILED", outcome());

        IMUploaderContext c = new IMUploaderContext();
        c.mUserID = c.mServiceName = c.mFileType = c.mFileSuffix = c.mLocalFileMD5 = "x";
        c.mLocalFileName = p;
        c.mFileSize = 4;
        codes.clear();
        // Without a token model the result is -2, and with an upload URL lacking a host it is -10.
        // When the context's size no longer matches the four-byte file, the result is -10005.
        codes.add(transmitToS3(c));
        c.mUploadModel = IMJsonHelper.modelFromJson("{\"data\":{\"ful\":\"nohost\",\"fdl\":\"x\"}}", IMUploadTokenModel.class);
        codes.add(transmitToS3(c));
        c.mUploadModel.data.ful = mServer.url(IMBackendServer.FILES + "9.jpg");
        c.mFileSize = 5; // the file changed since its token
        codes.add(transmitToS3(c));
        assertEquals("[-2, -10, -10005]", codes.toString());

        // picture, audio and video temp files go; others stay
        String kept = "";
        for (String type : IM_UPLOAD_FILE_TYPES) {
            write(IMBaseHelper.getInstance().getFileBasePath(type) + "/sub/t", new byte[1]);
        }
        // Afterwards kept lists each type whose test file survived, each followed by a space.
        removeAllUploaderTempFiles();
        for (String type : IM_UPLOAD_FILE_TYPES) {
            kept += new File(IMBaseHelper.getInstance().getFileBasePath(type) + "/sub/t").exists() ? type + " " : "";
        }
        assertEquals("log file jnidump ", kept);
    }

    @Test
    public void imServerUploadIsMultipartAndGivesItsUrls() throws Exception {
        begin("up3");
        String p = image("im.png", 400, 300, Bitmap.CompressFormat.PNG);
        // A 400x300 PNG at scale 0.5 yields a 200x150 thumbnail. The listener gets code 200, the
        // thumbnail URL and the original URL, and the original is stored unchanged.
        assertEquals(0, uploadImageFileToIMServer(IM_UPLOAD_SERVICE_GROUP, p, "png", 0.5f, null, mIM));
        String[] urls = outcome().split(" ");
        assertEquals("200", urls[0]); // code, thumbnail, original
        byte[] thumbnail = mServer.storedFile(urls[1]);
        Bitmap scaled = BitmapFactory.decodeByteArray(thumbnail, 0, thumbnail.length);
        assertEquals("200x150", scaled.getWidth() + "x" + scaled.getHeight());
        assertArrayEquals(bytes(p), mServer.storedFile(urls[2]));

        // Scale 1.5 is refused with -5 and a missing file with -8. An upload URL that answers 404
        // is accepted with 0 and fails later with that code.
        assertEquals(-5, uploadFileToIMServer(2, 1, p, "jpg", 1.5f, null, mIM));
        assertEquals(-8, uploadFileToIMServer(2, 1, p + ".gone", "jpg", 1, null, mIM));
        mConfig.mIMUploadFileURL = mServer.url("/none");
        assertEquals(0, uploadFileToIMServer(1, 1, p, "jpg", 1, null, mIM));
        assertEquals("failed 404", outcome());
    }

    private LVIMImageMessage upload(LVIMImageMessage m, int expected) {
        // Marking the message for saving and fixing its ctime makes the upload store a row that
        // stored can find.
        m.setNeedSaveToDB(true);
        m.ctime = 1000;
        m.uploadFiles(mMedia);
        assertEquals("done " + expected, outcome());
        return m;
    }

    private static LVIMImageMessage stored(boolean group, String session) {
        List<IMMsg> rows = new ArrayList<>();
        LVIMMsgManager manager = LVIMSDK.sharedInstance().getMsgManager();
        // Exactly one row must be in the session, and it comes back as an LVIMImageMessage.
        assertEquals(1, group ? manager.queryLocalGroupHistoryMessage(session, 0, 5, true, rows)
                : manager.queryLocalPrivateHistoryMessage(session, 0, 5, true, rows));
        return (LVIMImageMessage) rows.get(0);
    }

    private String download(LVIMImageMessage m, boolean thumbnail) {
        // Adapts the upload listener's onComplete to the download listener, so a download also
        // ends as done plus a code.
        IMBridger.IMDownloadLintener listener = mMedia::onComplete;
        if (thumbnail) {
            m.downloadThumbnailImage(listener);
        } else {
            m.downloadImage(listener);
        }
        return outcome();
    }

    @Test
    public void privateImageIsScaledUploadedStoredAndDownloaded() throws Exception {
        begin("img1");
        LVIMImageMessage m = LVIMImageMessage.buildImagePrivateRequest(IMMsg.generateLocalMsgID(), "imgpeer", "image",
                image("photo.jpg", 1200, 800, Bitmap.CompressFormat.JPEG), false, "a photo", 1, null);
        // Without the original flag, 1200x800 is scaled by 0.8 to 960x640. The thumbnail is 200
        // wide, and 800 x 200 / 1200 = 133.3 gives 133 high.
        assertEquals("960x640 200x133 false", sizes(m));
        String image = m.getImageFile().getLocalPath(), thumb = m.getThumbnailImageFile().getLocalPath();
        assertEquals("960x640 200x133", size(image) + " " + size(thumb));
        JSONObject json = new JSONObject(new String(m.extend3, "UTF-8"));
        // extend3 holds the media JSON with both temp file paths.
        assertEquals("LVIMImageMessage " + image + " " + thumb, json.get("lvim_type") + " " + json.get("tempPath") + " " + json.get("tempPathT"));
        byte[] imageBytes = bytes(image), thumbBytes = bytes(thumb);

        upload(m, 0);
        String key = m.getImageFile().getKey(), keyT = m.getThumbnailImageFile().getKey();
        // After a successful upload the server holds both files byte for byte, and the temp files
        // are deleted.
        assertArrayEquals(imageBytes, mServer.storedFile(key));
        assertArrayEquals(thumbBytes, mServer.storedFile(keyT));
        assertFalse(new File(image).exists() || new File(thumb).exists());

        LVIMImageMessage row = stored(false, "imgpeer");
        assertEquals(key + " " + keyT + " 960x640 200x133 false", row.getImageFile().getKey() + " " + row.getThumbnailImageFile().getKey()
                + " " + sizes(row));
        // Clearing the media cache removes the local copy; both downloads return 0 and bring back
        // the same bytes.
        IMBaseHelper.getInstance().removeCacheMediaFile(true);
        assertFalse(new File(row.getImageFile().getLocalPath()).exists());
        assertEquals("done 0 done 0", download(row, false) + " " + download(row, true));
        assertArrayEquals(imageBytes, bytes(row.getImageFile().getLocalPath()));
        assertArrayEquals(thumbBytes, bytes(row.getThumbnailImageFile().getLocalPath()));
        upload(row, -1); // both files already uploaded
    }

    @Test
    public void groupImageWithOriginalFlagUploadsACopyOfTheOriginal() throws Exception {
        begin("img2");
        String png = image("org.png", 600, 400, Bitmap.CompressFormat.PNG);
        byte[] original = bytes(png);
        LVIMImageMessage m = LVIMImageMessage.buildImageGroupRequest(IMMsg.generateLocalMsgID(), "imggroup", "image",
                png, true, "original", 2, null);
        // With the original flag, the image file is a byte copy of the PNG at its full 600x400.
        // The thumbnail is 200 wide, and 400 x 200 / 600 = 133.3 gives 133.
        assertArrayEquals(original, bytes(m.getImageFile().getLocalPath()));
        assertEquals("600x400 200x133 true", sizes(m));

        upload(m, 0);
        assertArrayEquals(original, mServer.storedFile(m.getImageFile().getKey()));
        // The source PNG is left in place.
        assertTrue(new File(png).exists());
        LVIMImageMessage row = stored(true, "imggroup");
        assertEquals(m.getImageFile().getKey() + " 600x400 200x133 true", row.getImageFile().getKey() + " " + sizes(row));
    }

    @Test
    public void imageMessageFailuresAreMarkedAndKeepTheTempFiles() throws Exception {
        begin("img3");
        String jpg = image("f.jpg", 400, 300, Bitmap.CompressFormat.JPEG);
        // Building gives null for a missing file, for a file that is not an image, and when the
        // string after the original flag is empty.
        assertNull(LVIMImageMessage.buildImagePrivateRequest(1, "imgfail", "image", jpg + ".gone", false, "x", 1, null));
        // writeFileBuffer returns 0 after writing the 12 bytes.
        assertEquals(0, IMBaseHelper.writeFileBuffer(jpg + ".txt", "not an image".getBytes(), 0, 12, false));
        assertNull(LVIMImageMessage.buildImagePrivateRequest(1, "imgfail", "image", jpg + ".txt", false, "x", 1, null));
        assertNull(LVIMImageMessage.buildImagePrivateRequest(1, "imgfail", "image", jpg, false, "", 1, null));

        mConfig.mIMQueryUploadTokenURL = mServer.url("/none");
        // With the token URL at an unserved path the upload ends with -1000. The message and its
        // stored row are both marked media-failed with no key, and the temp file remains.
        LVIMImageMessage m = upload(LVIMImageMessage.buildImagePrivateRequest(2, "imgfail", "image", jpg, false, "x", 1, null), -1000);
        LVIMImageMessage row = stored(false, "imgfail");
        assertEquals("LVIM_MESSAGE_MEDIA_FAILED LVIM_MESSAGE_MEDIA_FAILED null", m.send_state + " " + row.send_state + " " + row.getImageFile().getKey());
        assertTrue(new File(row.getImageFile().getLocalPath()).exists());

        // a key the stand-in does not hold, and a message without files
        JSONObject json = new JSONObject(new String(m.extend3, "UTF-8"));
        json.put("imageFile", new JSONObject().put("key", mServer.url("/f/0.jpg")).put("pathExtension", "jpg"));
        IMMsg keyed = new IMMsg();
        keyed.extend3 = json.toString().getBytes("UTF-8");
        LVIMImageMessage keyedImage = (LVIMImageMessage) new LVIMImageMessage().parseMediaMessage(keyed);
        // A key the server does not hold downloads with -4, and a message with no image file at
        // all with -1.
        assertEquals("done -4 done -1", download(keyedImage, false) + " " + download(new LVIMImageMessage(), true));
        keyed.extend3 = "{\"lvim_type\":\"LVIMAudioMessage\"}".getBytes("UTF-8");
        // parseMediaMessage returns null when extend3 names a different media class.
        assertNull(new LVIMImageMessage().parseMediaMessage(keyed));
    }
}
