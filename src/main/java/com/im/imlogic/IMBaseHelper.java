/*
 * Gathers the host app's identity (app ID, keys, package name, versions and the
 * signing-certificate SHA-1) from the package manager and manifest meta-data, keeps an on-disk
 * cache tree under the app cache directory, and sends the SDK's HTTP queries. Most queries start
 * from getHttpCommonParams, post through IMHttpHelper, and in their listener pass timing to the
 * request-stat listener and close an IMReportMessageState. The config, host-switch and
 * message-monitor queries each keep throttle state (pending flag, last start time, failure count)
 * guarded by the instance lock. A host change resets that state and makes IMCore disconnect and
 * reset. setApplication must run first: without it every package or path lookup returns null.
 * Static helpers cover file I/O, recursive deletes, CRC32 and SHA-1 hex strings, and SIM operator
 * name lookup.
 */
package com.im.imlogic;

import com.google.gson.Gson;

import android.app.Application;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Environment;
import android.text.TextUtils;

import com.im.imcore.IMBridger;
import com.im.imcore.IMCore;
import com.im.imhttp.IMHttpClient;
import com.im.imhttp.IMHttpHelper;
import com.im.imhttp.IMHttpRequest;
import com.im.imhttp.IMHttpResponse;
import com.im.imlogic.uploader.IMUploadListener;
import com.im.imlogic.uploader.IMUploadTokenModel;
import com.im.imlogic.uploader.IMUploaderContext;
import com.im.imlogic.uploader.IMUploaderHelper;
import com.im.imlogic.utils.LvImLogs;
import com.im.libimcore.R;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.lang.ref.WeakReference;
import java.net.URL;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONException;
import org.json.JSONObject;

public final class IMBaseHelper {

    private final static String TAG = "IMBaseHelper";
    /**
     * Endpoint used only by reportPushAction; the signed push-token fields are sent to it as a
     * plain form POST.
     */
    private final static String pushTokenUrl = "http://push.example/rpc/user/report";

    /**
     * Snapshot of the gsm operator system properties. Each value is split on commas, so a dual-SIM
     * device yields one array entry per slot. refresh fills the arrays, and getSimNames maps the
     * SIM codes to operator names through a lazily loaded table.
     */
    public static class IMSimCardInfo{

        /**
         * Lookup table parsed once by Gson from a raw resource and shared by every instance: it
         * maps an MCC string to a map of MNC string to operator name. If the parse yields null the
         * field stays null, and the load is tried again on the next lookup.
         */
        private static Map _simCardMap;

        public String[] iso_mcc_mnc;
        public String[] iso_country;
        public String[] iso_roaming;

        public String[] sim_mcc_mnc;
        public String[] sim_country;

        /**
         * Looks up the MCC level first, then the MNC inside it; note the argument order is (mnc,
         * mcc). A null argument, a missing level, a value of the wrong type or an empty name all
         * yield "", so callers only need to test for emptiness.
         */
        private String getSimCardNam(String mnc, String mcc) {
            if(mnc == null || mcc == null) return "";
            if(_simCardMap == null) {
                // The application is dereferenced here without a null check, so setApplication
                // must have been called on the singleton before the first name lookup.
                String simCardJson = StreamUtils.get(IMBaseHelper.getInstance()
                        .getApplication().getApplicationContext(), R.raw.sim_info_simple);
                if(simCardJson != null) {
                    _simCardMap = new Gson().fromJson(simCardJson, Map.class);
                }
            }
            if(_simCardMap != null) {
                try {
                    // The generic cast is unchecked. A non-string value fails when it is assigned
                    // to name, and the catch below turns that into "".
                    Map<String, String> simInfo = (Map<String, String>) _simCardMap.get(mcc);
                    if (simInfo == null) {
                        return "";
                    }
                    String name = simInfo.get(mnc);
                    return name == null?"": name.isEmpty() ? "" : name;
                } catch (Exception ex){
                    return "";
                }
            }
            return "";
        }

        /**
         * Leaves every array null, so invalid() reports true until refresh is called.
         */
        public IMSimCardInfo(){

        }

        /**
         * Passing true reads the system properties right away; passing false behaves like the
         * no-argument constructor.
         */
        public IMSimCardInfo(boolean doRefresh){
            if(doRefresh){
                refresh();
            }
        }

        /**
         * Reads one system property through IMCore. Returns null for an empty name or an absent or
         * empty value; otherwise returns the comma-split parts, e.g. "46000,46001" becomes
         * ["46000","46001"].
         */
        private String[] getItem(String propertyName){
            if(TextUtils.isEmpty(propertyName)){
                return null;
            }
            String value = IMCore.getSystemProperty(propertyName, null);
            if(TextUtils.isEmpty(value)){
                return null;
            }
            return value.split(",");
        }

        /**
         * Builds a comma-separated list of the operator names found for each SIM code, skipping
         * codes with no known name. Returns "" when invalid() is true, which also keeps
         * sim_mcc_mnc from being null inside the loop.
         */
        public String getSimNames(){
            if(invalid()){
                return "";
            }
            StringBuilder names = new StringBuilder();
            for (int idx = 0; idx < sim_mcc_mnc.length; idx++){
                String simCode = sim_mcc_mnc[idx];
                String mcc = "";
                String mnc = "";
                // The code is cut at fixed positions: characters 0 to 2 become the MCC and
                // characters 3 and 4 the MNC, so "46001" gives MCC "460" and MNC "01". An empty
                // slot keeps both as "", and the lookup then returns "".
                if(!TextUtils.isEmpty(simCode)) {
                    mcc = simCode.substring(0, 3);
                    mnc = simCode.substring(3, 5);
                }
                String simCountry = "";
                if(sim_country != null && sim_country.length > idx + 1){
                    simCountry = sim_country[idx];
                    if(TextUtils.isEmpty(simCountry)){
                    }
                }
                String simName = getSimCardNam(mnc, mcc);
                if (null != simName && !simName.isEmpty()) {
                    // A comma is written only between names, so one known SIM yields just its
                    // name, with no leading or trailing comma.
                    if(names.length() > 0) names.append(",");
                    names.append(simName);
                }
            }
            return names.toString();
        }

        /**
         * Both the network-operator list and the SIM-operator list must be present and non-empty.
         * The roaming and country arrays are not checked.
         */
        public boolean invalid(){
            if(iso_mcc_mnc == null || iso_mcc_mnc.length <= 0){
                return true;
            }
            if(sim_mcc_mnc == null || sim_mcc_mnc.length <= 0){
                return true;
            }
            return false;
        }

        /**
         * Overwrites all five arrays from the current properties. An absent property becomes null,
         * not an empty array.
         */
        public void refresh(){

            iso_mcc_mnc = getItem("gsm.operator.numeric");
            iso_country = getItem("gsm.operator.iso-country");
            iso_roaming = getItem("gsm.operator.isroaming");

            sim_mcc_mnc = getItem("gsm.sim.operator.numeric");
            sim_country = getItem("gsm.sim.operator.iso-country");
        }
    }

    /**
     * Text helpers that read a whole stream line by line and join the lines with "\n".
     */
    public static class StreamUtils{

        /**
         * Opens a raw resource. read always closes the stream in its finally block, so the caller
         * has nothing to release.
         */
        public static String get(Context context,int res) {
            InputStream is = context.getResources().openRawResource(res);
            return read(is);
        }

        public static String read(InputStream is) {
            return read(is, "utf-8");
        }

        /**
         * Returns "" for a null stream, an unsupported encoding or a read error, and the stream is
         * closed in every case. Each line gets "\n" appended, so "a\r\nb" becomes "a\nb\n", with a
         * trailing newline even when the input had none.
         */
        public static String read(InputStream is, String encoding) {
            if (null == is) return "";
            try {
                BufferedReader br = new BufferedReader(new InputStreamReader(is, encoding));
                StringBuilder sb = new StringBuilder();
                String line = null;
                while (null != (line = br.readLine())) {
                    sb.append(line + "\n");
                }
                return sb.toString();
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            } finally {
                closeInputStream(is);
            }
            return "";
        }
    }

    /**
     * Receives the outcome of queryUnReadMessage: errCode 0 with the body on success, or a
     * negative code with null content, plus the HTTP response code where one exists.
     */
    public interface IMQueryUnReadMessageListListener {
        public void onIMQueryUnReadMessageListCallback(int errCode, int responseCode, String content);
    }

    /**
     * Called once per finished request. reqtDelay is the response timestamp minus the request
     * timestamp, msg is the server message on success or the request/response dump on failure, and
     * exception is null on success.
     */
    public interface IMRequestStatListener{
        public void onIMRequest(String url, boolean successed, long reqtDelay, long reqtTime, long reponseTime, int responseCode, String msg, Throwable exception);
    }

    /**
     * Created on first use by getInstance, which locks on the class object only while the field is
     * still null.
     */
    private static IMBaseHelper _instance;

    public static IMBaseHelper getInstance(){
        if(_instance == null){
            synchronized (IMBaseHelper.class){
                if(_instance == null){
                    _instance = new IMBaseHelper();
                }
            }
        }
        return _instance;
    }

    /**
     * Returns 0 for null or empty text and also when UTF-8 encoding fails, so a result of 0 alone
     * does not show that the input was empty. Otherwise it passes the whole UTF-8 buffer to
     * IMCore's CRC32 routine.
     */
    public static int getStringCRC32(String content){
        if(content == null || content.length() <= 0){
            return 0;
        }
        byte[] data = null;
        try {
            data = content.getBytes("UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        } catch (Exception ex){
            ex.printStackTrace();
        } catch (Throwable tx){
            tx.printStackTrace();
        }
        if(data == null || data.length <= 0){
            return 0;
        }
        int crc32 = IMCore.getBufferCRC32(data, 0, data.length);
        return crc32;
    }

    /**
     * Formats the local date as year, month and day, padding month and day to two digits. A
     * separator of '\0' means none is written: month 3 and day 5 give "<year>-03-05" with '-' and
     * "<year>0305" with '\0'.
     */
    public static String getTodayString(char splite){
        Calendar c = Calendar.getInstance();
        int y = c.get(Calendar.YEAR);
        // Calendar months are zero-based, hence the +1.
        int m = c.get(Calendar.MONTH) + 1;
        int d = c.get(Calendar.DAY_OF_MONTH);
        StringBuilder sb = new StringBuilder();
        sb.append(y + "");
        if(splite != 0){
            sb.append(splite);
        }
        if(m < 10){
            sb.append('0');
        }
        sb.append(m + "");
        if(splite != 0){
            sb.append(splite);
        }
        if(d < 10){
            sb.append('0');
        }
        sb.append(d + "");
        return sb.toString();
    }

    /**
     * Reads a whole file into a new array. Returns null for an empty path, a missing file, a
     * non-file, a size of zero or one not below maxLength, a failed allocation, or a read that
     * ends before the reported size.
     */
    public static byte[] readFileBuffer(String absolutePathFilename, int maxLength){
        if(TextUtils.isEmpty(absolutePathFilename)){
            return null;
        }
        File file = new File(absolutePathFilename);
        if(!file.exists()){
            return null;
        }
        if(!file.isFile()){
            return null;
        }
        int dataLength = 0;
        FileInputStream ips = null;
        try {
            ips = new FileInputStream(file);
            // The buffer size comes from available() on the freshly opened stream, which is read
            // once here and never updated.
            dataLength = ips.available();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (Exception ex){
            ex.printStackTrace();
        } catch (Throwable tx){
            tx.printStackTrace();
        }
        if(ips == null){
            return null;
        }
        // The limit is strict: with maxLength 1024 a 1024-byte file is rejected and a 1023-byte
        // file is accepted.
        if(dataLength <= 0 || dataLength >= maxLength){
            closeInputStream(ips);
            return null;
        }
        byte[] dataBuffer = null;
        try {
            dataBuffer = new byte[dataLength];
        }catch (Exception ex){
            ex.printStackTrace();
        } catch (Throwable tx){
            tx.printStackTrace();
        }
        if(dataBuffer == null){
            closeInputStream(ips);
            return null;
        }
        int countBytes = 0;
        // Reads until the buffer is full. End of stream breaks out early, and the countBytes check
        // after the loop turns such a short read into null. A non-positive count waits 10 ms and
        // tries again.
        while (true){
            try {
                int bytes = ips.read(dataBuffer, countBytes, dataLength - countBytes);
                if(-1 == bytes){
                    break;
                }
                if(bytes <= 0){
                    Thread.sleep(10);
                    continue;
                }
                countBytes += bytes;
                if(countBytes >= dataLength){
                    break;
                }
            } catch (IOException e) {
                e.printStackTrace();
                break;
            } catch (Exception ex){
                ex.printStackTrace();
                break;
            } catch (Throwable tx){
                tx.printStackTrace();
                break;
            }
        }
        // The stream is closed before the length check, so every exit path after the open releases
        // it.
        closeInputStream(ips);
        if(countBytes < dataLength){
            return null;
        }
        return dataBuffer;
    }

    /**
     * Writes data[offset, offset+length) to the file, either replacing it or appending to it.
     * Returns 0 on success, -1 for an empty path, -2 for no data, -3 for an offset outside the
     * array, -4 for a bad length (data length 10, offset 8, length 3 gives 11 > 10, so -4), -10 if
     * the file cannot be opened, and -20, -21 or -22 for a write failure of each throwable kind.
     */
    public static int writeFileBuffer(String absolutePathFilename, byte[] data, int offset, int length, boolean appendFieldData){
        if(TextUtils.isEmpty(absolutePathFilename)){
            return -1;
        }
        if(data == null || data.length <= 0){
            return -2;
        }
        if(offset < 0 || offset >= data.length){
            return -3;
        }
        if(length <= 0 || offset + length > data.length){
            return -4;
        }
        File file = new File(absolutePathFilename);
        // When not appending, an existing file is removed before the stream is opened, so the
        // result holds only the new bytes.
        if(!appendFieldData) {
            if (file.exists()) {
                file.delete();
            }
        }
        FileOutputStream ops = null;
        try {
            ops = new FileOutputStream(file, appendFieldData);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (Exception ex){
            ex.printStackTrace();
        } catch (Throwable tx){
            tx.printStackTrace();
        }
        if(ops == null){
            return -10;
        }
        int result = 0;
        try {
            ops.write(data, offset, length);
        } catch (IOException e) {
            e.printStackTrace();
            result = -20;
        } catch (Exception ex){
            ex.printStackTrace();
            result = -21;
        } catch (Throwable tx){
            tx.printStackTrace();
            result = -22;
        }
        // Close is attempted whether or not the write succeeded. A close error is only printed and
        // does not change the returned code.
        try {
            ops.close();
        } catch (IOException e) {
            e.printStackTrace();
        } catch (Exception ex){
            ex.printStackTrace();
        } catch (Throwable tx){
            tx.printStackTrace();
        }
        return result;
    }

    /**
     * Returns 0 when the file was deleted or was already absent, -1 for an empty path, -2 when the
     * path is a directory, and -3 when the delete fails.
     */
    public static int removeFile(String absolutePathFilename){
        if(TextUtils.isEmpty(absolutePathFilename)){
            return -1;
        }
        File file = new File(absolutePathFilename);
        if(!file.exists()){
            return 0;
        }
        if(!file.isFile()){
            return -2;
        }
        boolean deleted = file.delete();
        if(!deleted){
            return -3;
        }
        return 0;
    }

    /**
     * String entry point: a null or empty path gives -1; anything else goes to the File overload.
     */
    public static int removeDirectory(String absolutePathFilename, boolean removeSelf){
        if(absolutePathFilename == null || absolutePathFilename.isEmpty()){
            return -1;
        }
        File dirFile = new File(absolutePathFilename);
        return removeDirectory(dirFile, removeSelf);
    }

    /**
     * Depth-first recursive delete. removeSelf=false empties the directory but keeps it. A missing
     * path or a non-directory counts as success (0). Failures stop at the first problem and leave
     * later entries in place: -10 when an empty directory cannot be deleted, -20 when a file
     * remains, -30 when a subdirectory fails (its own code is not passed up), and -40 when the
     * directory itself remains.
     */
    public static int removeDirectory(File dirFile, boolean removeSelf){
        if(dirFile == null){
            return -1;
        }
        if(!dirFile.exists()){
            return 0;
        }
        if(!dirFile.isDirectory()){
            return 0;
        }
        File[] allFiles = dirFile.listFiles();
        // A null listing is handled like an empty directory.
        if(allFiles == null || allFiles.length <= 0){
            if(removeSelf){
                boolean deleted = dirFile.delete();
                if(!deleted){
                    return -10;
                }
            }
            return 0;
        }
        boolean deleted = true;
        for (int idx = 0; idx < allFiles.length ; idx++){
            if(allFiles[idx].isFile()){
                // A failed delete counts as an error only when the file still exists, so an entry
                // removed by someone else meanwhile does not abort the walk.
                deleted = allFiles[idx].delete();
                if(!deleted){
                    if(allFiles[idx].exists()) {
                        return -20;
                    }
                }
                continue;
            }
            if(allFiles[idx].isDirectory()){
                // Child directories are always removed whole (removeSelf=true), whatever the
                // caller asked for the top directory.
                int result = removeDirectory(allFiles[idx], true);
                if(0 != result){
                    return -30;
                }
            }
        }
        if(removeSelf){
            deleted = dirFile.delete();
            if(!deleted) {
                if(dirFile.exists()) {
                    return -40;
                }
            }
        }
        return 0;
    }

    /**
     * Weak reference, so this helper does not keep the Application alive. getApplication returns
     * null if it was never set or has been collected.
     */
    private WeakReference<Application> mApp;
    /**
     * The identity fields below are filled lazily by their getters on the first successful lookup
     * and reused after that.
     */
    private String mMetaAppID;
    private String mMetaAppKEY;
    private String mMetaAppDebugKEY;
    private String mAppVersionName;
    private long mAppVersionCode;
    private String mOSVersion;
    private String mAppPackageName;
    private String mAppSignSHA1;
    private String mCachePath;
    /**
     * Added to every cached media file name, so two names made in the same millisecond with the
     * same random part still differ. It starts at 0, so the first name gets 1.
     */
    private AtomicInteger mMediaFileIndex = new AtomicInteger(0);
    private Map<String,String> mHttpConnomParams = null;

    /**
     * Config-query throttle: the failure count stretches the wait by 1 s per failure on top of the
     * 500 ms interval, the pending flag blocks overlapping requests, and the time field holds the
     * start of the last attempt.
     */
    private int mQueryIMConfigFailedCount = 0;
    private boolean mQueryIMConfigPending = false;
    private long mQueryIMConfigTime = 0;
    private final long mQueryIMConfigInterval = 500;
    /**
     * Same throttle scheme for the host-switch query, with its own counter. querySwitchIBMHost
     * stops trying after five counted failures.
     */
    private int mQueryIMSwithIbmFailedCount = 0;
    private boolean mQueryIMSwithIbmPending = false;
    private long mQueryIMSwithIbmTime = 0;
    private final long mQueryIMSwithIbmInterval = 500;

    /**
     * Message-monitor throttle: 15 s base interval plus 5 s per failure, capped at three minutes.
     */
    private int mQueryIMMessageMonitorFailedCount = 0;
    private boolean mQueryIMMessageMonitorPending = false;
    private long mQueryIMMessageMonitorTime = 0;
    private final long mQueryIMMessageMonitorInterval = 15*1000;

    /**
     * True while a user-log upload is in flight. mUploadUserLogTime holds the start of the last
     * attempt and limits uploads to one per minute.
     */
    private boolean mUploadingUserLogState = false;
    private long mUploadUserLogTime = 0;
    private IMBaseHelper.IMRequestStatListener mIMRequestStatListener;
    /**
     * Every request listener in this class reports through this object. It copies the current
     * listener into a local first, so a concurrent setIMRequestStatListener(null) between the
     * check and the call cannot cause a null dereference.
     */
    private IMBaseHelper.IMRequestStatListener defaultIMRequestStatListener = new IMBaseHelper.IMRequestStatListener() {
        @Override
        public void onIMRequest(String url, boolean successed, long reqtDelay, long reqtTime, long reponseTime, int responseCode, String msg, Throwable exception) {
            IMBaseHelper.IMRequestStatListener lst = mIMRequestStatListener;
            if(lst != null){
                lst.onIMRequest(url, successed, reqtDelay, reqtTime, reponseTime, responseCode, msg, exception);
            }
        }
    };

    /**
     * Replaces the stat listener; null turns forwarding off.
     */
    public void setIMRequestStatListener(IMBaseHelper.IMRequestStatListener lst){
        mIMRequestStatListener = lst;
    }

    /**
     * Builds the failure message for the stat listener from both objects' toString. Returns ""
     * when either one is missing.
     */
    private static String getRequestLog(IMHttpRequest request, IMHttpResponse response){
        if(request == null) return "";
        if(response == null) return "";
        StringBuilder sb = new StringBuilder();
        sb.append("CMHttpRequest=");
        sb.append(request.toString());
        sb.append(", ");
        sb.append("CMHttpResponse=");
        sb.append(response.toString());
        return sb.toString();
    }

    /**
     * Reports a push token. The signature is the MD5 (via IMHttpHelper) of action, aid, appid,
     * user, token, timestamp in seconds and the IMCore push key, concatenated in that order with
     * no separators, so changing the order changes the digest. The same values except the key are
     * sent as form fields beside the signature. Nothing is sent when the SDK config is null.
     */
    public static void reportPushAction(String user, int applicationAction, String token, IMHttpClient.CMHttpEventListener lst){
        IMConfig config = LVIMSDK.sharedInstance().getConfig();
        if(config == null) return;
        String xiaoAid = config.mAppXAID;
        String appID = LVIMSDK.sharedInstance().getAppID();
        // Seconds here, while the other timestamps in this class are milliseconds.
        long timetsamp = System.currentTimeMillis() / 1000;
        String key = IMCore.getPushSignKey();
        StringBuilder sb = new StringBuilder();
        sb.append(applicationAction + "");
        sb.append(xiaoAid);
        sb.append(appID);
        sb.append(user);
        sb.append(token);
        sb.append(timetsamp);
        sb.append(key);
        String content = sb.toString();
        String sign = IMHttpHelper.getStringMD5(content);
        LvImLogs.d(TAG,"reportPushAction sign = " + sign);
        Map<String, String> params = new HashMap<String, String>();
        params.put("action",applicationAction + "");
        params.put("aid",xiaoAid);
        params.put("appid",appID);
        params.put("openid",user);
        params.put("regid",token);
        params.put("timestamp",timetsamp + "");
        params.put("sign",sign);
        IMHttpHelper.easyPOST(pushTokenUrl,params,lst);
    }

    /**
     * Private so that only getInstance creates the shared instance.
     */
    private IMBaseHelper(){

    }

    /**
     * Replaces the weak reference only; identity values cached from an earlier Application are
     * kept.
     */
    public void setApplication(Application app) {
        mApp = new WeakReference<>(app);
    }

    /**
     * Clears the failure counts and pending flags of the config and monitor queries and stamps
     * their last time with now, so the next call still waits one base interval (500 ms or 15 s).
     * The host-switch throttle is not touched.
     */
    public void resetQueryState(){
        long currentTime = System.currentTimeMillis();
        synchronized (this){
            mQueryIMConfigFailedCount = 0;
            mQueryIMConfigTime = currentTime;
            mQueryIMConfigPending = false;
            mQueryIMMessageMonitorFailedCount = 0;
            mQueryIMMessageMonitorTime = currentTime;
            mQueryIMMessageMonitorPending = false;
        }
    }


    public Application getApplication() {
        if (mApp == null)
            return null;

        return mApp.get();
    }

    /**
     * Returns the ID stored by setIMAppIDKey or read from application meta-data, cached after the
     * first non-null result. With no Application or no meta-data entry it returns null without
     * caching, so the next call reads again. The second check under the lock keeps whichever value
     * was stored first.
     */
    public String getAppID(){
        if(mMetaAppID == null) {
            Application app = getApplication();
            if (null == app)
                return null;

            String metaDataAppID = null;
            PackageManager pkgManager = app.getPackageManager();
            try {
                ApplicationInfo appInfo = pkgManager.getApplicationInfo(app.getPackageName(), PackageManager.GET_META_DATA);
                Bundle metaData = appInfo.metaData;
                if (null != metaData) {
                    metaDataAppID = metaData.getString("com.lmim.config.APPID");
                }
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }catch (Exception ex){
                ex.printStackTrace();
            }catch (Throwable tx){
                tx.printStackTrace();
            }
            // Only a non-null value is stored, so a missing entry does not block a later
            // setIMAppIDKey.
            if (metaDataAppID != null) {
                if(mMetaAppID == null) {
                    synchronized (this) {
                        if (mMetaAppID == null) {
                            mMetaAppID = metaDataAppID;
                        }
                    }
                }
            }
        }
        return mMetaAppID;
    }

    /**
     * Each value is stored only while its field is still null, so the first non-null value wins.
     * An ID already read from meta-data, or from an earlier call, is not replaced.
     */
    public void setIMAppIDKey(String appid, String releasekey, String debugkey){
        if(mMetaAppID == null && appid != null) {
            mMetaAppID = appid;
        }
        if(mMetaAppKEY == null && releasekey != null){
            mMetaAppKEY = releasekey;
        }
        if(mMetaAppDebugKEY == null && debugkey != null){
            mMetaAppDebugKEY = debugkey;
        }
    }

    /**
     * Returns the key for the mode. When a key is already cached, debug mode overwrites
     * mMetaAppKEY with the debug key, which may be null. From then on later calls return whatever
     * mMetaAppKEY holds, whichever mode they pass, and a null there makes the next call fall back
     * to meta-data.
     */
    public String setAppKey(boolean debugMode) {
        if(mMetaAppKEY != null){
            if ( debugMode) {
                mMetaAppKEY = mMetaAppDebugKEY;
            }
            return  mMetaAppKEY;
        }
        // Fallback path: reads the debug or release key from application meta-data, caches it and
        // returns it. An absent or empty entry returns null and caches nothing.
        Application app = getApplication();
        if(null == app)
            return null;

        String metaDataKeyName = null;
        PackageManager pkgManager = app.getPackageManager();
        try {
            ApplicationInfo appInfo = pkgManager.getApplicationInfo(app.getPackageName(), PackageManager.GET_META_DATA);
            Bundle metaData = appInfo.metaData;
            if (null != metaData) {
                if ( debugMode )
                    metaDataKeyName = metaData.getString("com.lmim.config.APPKEY_DEBUG");
                else
                    metaDataKeyName = metaData.getString("com.lmim.config.APPKEY_RELEASE");
            }
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        } catch (Exception ex){
            ex.printStackTrace();
        }catch (Throwable tx){
            tx.printStackTrace();
        }
        if(TextUtils.isEmpty(metaDataKeyName))
            return null;
        synchronized(this) {
            mMetaAppKEY = metaDataKeyName;
        }
        return  metaDataKeyName;
    }

    /**
     * Returns only the cached key and never loads one, so it is null until setIMAppIDKey or
     * setAppKey has stored a key.
     */
    public String getAppKEY(){
        return mMetaAppKEY;
    }

    /**
     * Builds a fresh map per call, so callers can add their own fields. The signature is the
     * uppercase SHA-1 of "appID|appKEY|timestamp|nonce", e.g. "a|k|1700000000000|<uuid>" for ID
     * "a" and key "k". A new nonce and timestamp are drawn on each call.
     */
    public Map<String,String> getHttpCommonParams(){
        Map<String,String> params = new HashMap<>();
        String appID = this.getAppID();
        String appKEY = this.getAppKEY();
        String usid = null;
        String pkgName = this.getAppPackage();
        String appver = this.getAppVersionCode() + "";
        String appSign = this.getAppSignSHA1();
        String cmToken = null;
        String isoCode = "";
        int deviceType = this.getDeviceType();
        IMConfig config = LVIMSDK.sharedInstance().getConfig();
        if(config != null) {
            usid = config.mAppUserID;
            isoCode = config.mAppUserCountry;
            // The token is fetched for the configured user; without a config the user, country and
            // token stay at their defaults.
            cmToken = IMCore.getIMToken(usid);
        }
        // Appending "" turns a null into the text "null", so every parameter is present and
        // non-null, and a missing app key is signed as "null".
        appID = appID + "";
        appKEY = appKEY + "";
        pkgName = pkgName + "";
        appver = appver + "";
        appSign = appSign + "";
        cmToken = cmToken + "";
        usid = usid + "";
        isoCode = isoCode + "";

        params.put("appUid", usid);
        params.put("appId", appID);
        params.put("appKey", appKEY);
        // The key is sent under both spellings.
        params.put("appkey", appKEY);
        params.put("appPkg", pkgName);
        params.put("appVer", appver);
        params.put("appSign",appSign);
        params.put("cmimToken",cmToken);
        params.put("devType",deviceType + "");
        params.put("osVersion", getOSVersion() + "");
        params.put("countryCode",isoCode);
        long timestamp = System.currentTimeMillis();
        params.put("timestamp", "" + timestamp);

        String nonce = UUID.randomUUID().toString();
        params.put("nonce",nonce + "");
        String signature = appID + "|" + appKEY + "|"  + timestamp + "|" + nonce;
        String sign = getSHA1(signature);
        if(sign != null && sign.length() > 0){
            sign = sign.toUpperCase();
        }
        params.put("sign", sign + "");
        return params;
    }

    /**
     * Returns 0 when no network info exists or the network is unavailable. The query methods treat
     * 0 as offline and return before sending anything.
     */
    public int getNetworkType(){
        IMNetworkHelper.IMNetworkInfo info = IMNetworkHelper.getCurrentNetworkInfo(false);
        if(info == null) return 0;
        if(!info.isAvailable()) return 0;
        return info.type;
    }

    /**
     * Cached after the first non-empty result; null when there is no Application or the lookup
     * fails.
     */
    public String getAppPackage(){
        if(mAppPackageName != null && !mAppPackageName.isEmpty()){
            return mAppPackageName;
        }
        Application app = getApplication();
        if(null == app)
            return null;
        try {
            PackageManager pkgManager = app.getPackageManager();
            if(pkgManager == null) return null;
            ;
            PackageInfo packageInfo = pkgManager.getPackageInfo(app.getPackageName(), 0);
            if(packageInfo != null){
                mAppPackageName = packageInfo.packageName;
            }
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }catch (Exception ex){
            ex.printStackTrace();
        }catch (Throwable tx){
            tx.printStackTrace();
        }
        return mAppPackageName;
    }

    /**
     * Reads versionName from this app's PackageInfo (the same source as getAppVersionName) and
     * caches it once non-empty. Returns null when there is no Application, no package manager or
     * the lookup throws. The value is sent as osVersion in the common parameters.
     */
    public String getOSVersion(){
        if (!TextUtils.isEmpty(mOSVersion)) return mOSVersion;

        if (null == mApp)
            return null;

        Application app = mApp.get();
        if (null == app)
            return null;
        String osVersion = null;
        try{
            PackageManager pkgManager = app.getPackageManager();
            if(pkgManager == null) return null;
            PackageInfo packageInfo = pkgManager.getPackageInfo(app.getPackageName(), 0);
            if (null != packageInfo) {
                osVersion = mOSVersion = packageInfo.versionName;
            }
        }catch (Exception e){
            e.printStackTrace();
        }catch (Throwable tx){
            tx.getStackTrace();
        }
        return osVersion;
    }

    public String getAppVersionName()
    {
        if(mAppVersionName != null && !mAppVersionName.isEmpty()){
            return mAppVersionName;
        }
        Application app = getApplication();
        if(null == app)
            return null;
        try {
            PackageManager pkgManager = app.getPackageManager();
            if(pkgManager == null) return null;;
            PackageInfo packageInfo = pkgManager.getPackageInfo(app.getPackageName(), 0);
            if(packageInfo != null){
                mAppVersionName = packageInfo.versionName;
            }
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }catch (Exception ex){
            ex.printStackTrace();
        }catch (Throwable tx){
            tx.printStackTrace();
        }
        return mAppVersionName;
    }

    /**
     * Cached only once positive, so a failed or zero lookup is retried on every call. The int
     * versionCode field is widened to long.
     */
    public long getAppVersionCode(){
        if(mAppVersionCode > 0){
            return mAppVersionCode;
        }
        Application app = getApplication();
        if(null == app)
            return 0;
        try {
            PackageManager pkgManager = app.getPackageManager();
            if(pkgManager == null) return 0;;
            PackageInfo packageInfo = pkgManager.getPackageInfo(app.getPackageName(), 0);
            if(packageInfo != null){
                mAppVersionCode = packageInfo.versionCode;
            }
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }catch (Exception ex){
            ex.printStackTrace();
        }catch (Throwable tx){
            tx.printStackTrace();
        }
        return mAppVersionCode;
    }

    public String getSystemVersion()
    {
        return android.os.Build.VERSION.RELEASE;
    }

    public int getSystemAPIVersion(){
        return android.os.Build.VERSION.SDK_INT;
    }

    public String getSystemLanguage(){
        return Locale.getDefault().getLanguage();
    }

    /**
     * Always 2; sent as devType in the common parameters.
     */
    public int getDeviceType()
    {
        return 2;
    }

    /**
     * True when the screen-layout size bucket is large or bigger. With no Application it returns
     * false.
     */
    public boolean isPad()
    {
        Application app = getApplication();
        if (null == app)
            return false;

        return (app.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) >= Configuration.SCREENLAYOUT_SIZE_LARGE;
    }

    /**
     * Uses the external app cache when external storage is mounted and not removable and the
     * directory exists; otherwise the internal cache directory, if it exists. Returns null when
     * neither is usable or there is no Application.
     */
    public String getDiskCachePath(){
        Application app = getApplication();
        if(null == app)
            return null;
        String cachePath = null;
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()) && !Environment.isExternalStorageRemovable()) {
            File externalCacheDir = app.getExternalCacheDir();
            if(null != externalCacheDir)
            {
                cachePath = externalCacheDir.getPath();
            }
            if(cachePath != null && !cachePath.isEmpty()) {
                File dir = new File(cachePath);
                if (!dir.exists()) {
                    cachePath = null;
                }
            }
        }
        if(cachePath == null || cachePath.isEmpty()){
            File externalCacheDir = app.getCacheDir();
            if(null != externalCacheDir)
            {
                cachePath = externalCacheDir.getPath();
            }
            if(cachePath != null && !cachePath.isEmpty()) {
                File dir = new File(cachePath);
                if (!dir.exists()) {
                    cachePath = null;
                }
            }
        }
        return cachePath;
    }

    /**
     * Returns "<cache>/IM", first deleting a plain file at that path and then creating the
     * directory with mkdir; the parent is the cache directory already checked to exist. Always
     * overwrites mCachePath, so a failure here also clears the cached path to null.
     */
    public String getDiskBasePath(){
        String cachePath = getDiskCachePath();
        if(cachePath != null && !cachePath.isEmpty()){
            cachePath = cachePath + "/IM";
            File basePath = new File(cachePath);
            // After a successful delete the path no longer exists, so the block below creates the
            // directory in its place.
            if(basePath.exists() && basePath.isFile()){
                boolean deleted = basePath.delete();
                if(!deleted){
                    cachePath = null;
                }
            }
            if(!basePath.exists()){
                boolean created = basePath.mkdir();
                if(!created){
                    cachePath = null;
                }
            }
        }
        mCachePath = cachePath;
        return mCachePath;
    }

    /**
     * Returns "<base>/<child>" as a directory, replacing a non-directory at that path and creating
     * missing parents. Null when the base is unavailable or the delete or create fails.
     */
    public String getFileBasePath(String child){
        String basePath = getDiskBasePath();
        if(basePath == null || basePath.isEmpty()){
            return null;
        }
        basePath += "/";
        basePath += child;
        File dir = new File(basePath);
        if(dir.exists() && !dir.isDirectory()){
            boolean deleted = dir.delete();
            if(!deleted){
                return null;
            }
        }
        if(!dir.exists()){
            boolean created = dir.mkdirs();
            if(!created){
                return null;
            }
        }
        return basePath;
    }

    /**
     * Returns the cached base path without checking that it still exists on disk; it is recomputed
     * only when nothing is cached.
     */
    public String getCachePath(){
        if(mCachePath != null && !mCachePath.isEmpty())
        {
            return mCachePath;
        }
        return getDiskBasePath();
    }

    /**
     * Empties the "remote" or "local" folder under the cache path and keeps the folder itself.
     */
    public void removeCacheMediaFile(boolean isRemote){
        String cachePath = getCachePath();
        String location = isRemote ? "remote" : "local";
        String folderName = cachePath + "/" + location;
        removeDirectory(folderName, false);
    }

    /**
     * Builds a unique new file path "<cache>/<remote|local>/<type
     * folder>/<yyyyMMdd>/<ms>.<random>.<counter>.<ext>" and creates its folder. mediaType must be
     * 1 to 8, otherwise the result is null, as it is when the cache path or the folder cannot be
     * made.
     */
    public String getCacheMediaFileName(boolean isRemote,  int mediaType, String userFolder, String todayFolder, String fileExt){
        if(mediaType <= 0) {
            return null;
        }
        if(mediaType >= 9){
            return null;
        }
        String cachePath = getCachePath();
         if(cachePath == null || cachePath.isEmpty())
            return null;
        String today = getTodayString('\0');
        // The range check above keeps the index between 1 and 8.
        String folderName = IMConfig.IM_MEDIA_FILE_DIRECTORY_NAMES[mediaType];
        String location = isRemote ? "remote" : "local";
        folderName = location + "/" + folderName + "/" + today;
        // A value from 0 to 9999.
        int randomValue = (int)(Math.random() * 10000);
        long timetamp = System.currentTimeMillis();
        String fileName = timetamp + "." + randomValue + "." + mMediaFileIndex.incrementAndGet() + "." + fileExt;
        String finalFolder = getCachePath() + "/" + folderName;
        File file = new File(finalFolder);
        // A plain file in the way of the folder is deleted so that mkdirs can create the folder.
        if(file.exists() && !file.isDirectory()){
            file.delete();
        }
        if(!file.exists()){
            boolean created = file.mkdirs();
            if(!created){
                return null;
            }
        }
        return finalFolder + "/" + fileName;
    }

    /**
     * Log folder for the normal log type.
     */
    public String getLogPath(){
        return getLogPath(LvImLogs.CM_LogTypes_Nomarl);
    }

    /**
     * "<base>/logs" for the normal type, "<base>/logs_<type>" otherwise, e.g. "<base>/logs_3" for
     * type 3. The mkdirs result is ignored, so the path is returned even if creation failed; null
     * only when the base path is unavailable.
     */
    public String getLogPath(int logType){
        String basePath = getDiskBasePath();
        if(basePath == null || basePath.isEmpty()){
            return null;
        }
        String tmpPath = basePath + "/logs";
        if (logType != LvImLogs.CM_LogTypes_Nomarl) {
            tmpPath = basePath + "/logs_" + logType;
        }
        File dir = new File(tmpPath);
        if(dir.exists() && !dir.isDirectory()){
            dir.delete();
        }
        if(!dir.exists()){
            dir.mkdirs();
        }
        return tmpPath;
    }

    /**
     * "<base>/dbs" as a directory, replacing a plain file at that path. Null when the base path is
     * unavailable or the delete or create fails.
     */
    public String getCacheDataBasePath(){
        String basePath = getDiskBasePath();
        if(basePath == null || basePath.isEmpty()){
            return null;
        }
        basePath += "/dbs";
        File dir = new File(basePath);
        if(dir.exists() && !dir.isDirectory()){
            boolean deleted = dir.delete();
            if(!deleted){
                return null;
            }
        }
        if(!dir.exists()){
            boolean created = dir.mkdirs();
            if(!created){
                return null;
            }
        }
        return basePath;
    }

    /**
     * Starts a process through Runtime.exec, which splits the string on whitespace into a command
     * and its arguments. Returns null for an empty command or any failure to start.
     */
    private Process executeShellCommand(String cmd){
        if(cmd == null || cmd.isEmpty()){
            return null;
        }
        Process process = null;
        try {
            process = Runtime.getRuntime().exec(cmd);
        } catch (IOException e) {
            e.printStackTrace();
        } catch (Exception ex){
            ex.printStackTrace();
        } catch (Throwable tx){
            tx.printStackTrace();
        }
        return process;
    }

    /**
     * Null is accepted; errors while destroying are printed and swallowed.
     */
    private void destroyProcess(Process process){
        if(process == null){
            return ;
        }
        try {
            process.destroy();
        } catch (Exception ex){
            ex.printStackTrace();
        } catch (Throwable tx){
            tx.printStackTrace();
        }
    }

    /**
     * Shared by readFileBuffer and StreamUtils.read. A null stream is accepted and close errors
     * are only printed.
     */
    private static void closeInputStream(InputStream inputStream){
        if(inputStream == null) {
            return;
        }
        try {
            inputStream.close();
        } catch (IOException e) {
            e.printStackTrace();
        } catch (Exception ex){
            ex.printStackTrace();
        } catch (Throwable tx){
            tx.printStackTrace();
        }
    }

    /**
     * Runs getprop and collects the output lines that contain "dns" or "DNS", joined by newlines
     * and trimmed. Returns "" when none match and null when the process or its output stream is
     * unavailable. Afterwards it closes the buffered reader, the inner reader and the stream, then
     * destroys the process.
     */
    public String getLocalDns(){
        Process process = executeShellCommand("getprop");
        if(process == null){
            return null;
        }
        InputStream inputStream = process.getInputStream();
        if(inputStream == null){
            destroyProcess(process);
            return  null;
        }
        BufferedReader reader = null;
        InputStreamReader readerInput = null;
        try {
            readerInput = new InputStreamReader(inputStream);
            reader = new BufferedReader(readerInput);
        } catch (Exception ex){
            ex.printStackTrace();
        } catch (Throwable tx){
            tx.printStackTrace();
        }
        StringBuilder sb = new StringBuilder();
        if(reader != null){
            while (true){
                String line = null;
                try {
                    line = reader.readLine();
                } catch (IOException e) {
                    e.printStackTrace();
                    break;
                } catch (Exception ex){
                    ex.printStackTrace();
                    break;
                } catch (Throwable tx){
                    tx.printStackTrace();
                    break;
                }
                if(line == null){
                    break;
                }
                // The match is case-sensitive, so only those two spellings are picked up.
                if(line.contains("dns") || line.contains("DNS")){
                    sb.append(line);
                    sb.append('\n');
                }
                // An empty line ends the reading even if more output follows it.
                if(line.isEmpty()){
                    break;
                }
            }
            try {
                reader.close();
            } catch (IOException e) {
                e.printStackTrace();
            } catch (Exception ex){
                ex.printStackTrace();
            } catch (Throwable tx){
                tx.printStackTrace();
            }
        }
        if(readerInput != null){
            try {
                readerInput.close();
            } catch (IOException e) {
                e.printStackTrace();
            } catch (Exception ex){
                ex.printStackTrace();
            } catch (Throwable tx){
                tx.printStackTrace();
            }
        }
        closeInputStream(inputStream);
        destroyProcess(process);
        String dnsList = sb.toString().trim();
        return dnsList;
    }

    /**
     * Posts this query's own signed fields, with the common parameters as a separate argument, to
     * a fixed endpoint. Returns false only when the config is missing or the post cannot start.
     * Every outcome afterwards arrives in the listener, and each path there must clear
     * mQueryIMSwithIbmPending, through logFailure or the success block, or later calls get -10.
     */
    private boolean realQueryIMSwithIbm(String usid){
        Map<String,String> paramList = getHttpCommonParams();
        IMConfig config = LVIMSDK.sharedInstance().getConfig();
        if(config == null){
            return false;
        }
        final IMBridger.IMReportMessageState reportState = new IMBridger.IMReportMessageState();
        IMHttpClient.CMHttpEventListener httpLst = new IMHttpClient.CMHttpEventListener() {
            @Override
            public void onCMHttpEventFailed(IMHttpRequest req, IMHttpResponse response) {
                // Both objects are needed to compute the delay, so a start failure, which passes
                // nulls, skips the stat report.
                if(req != null && response != null){
                    URL url = req.getUrl();
                    if(url != null){
                        defaultIMRequestStatListener.onIMRequest(url.toString(),false,
                                response.mResponseTimestamp - req.mRequestTimestamp,
                                req.mRequestTimestamp, response.mResponseTimestamp, response.mErrorCode,
                                getRequestLog(req, response), req.mMonitorData.exception);
                    }
                }
                // A null response means the post never started; the direct call with (null, null)
                // below takes this branch.
                if(response != null){
                    logFailure(response.mErrorCode, -100, "HTTP_ERROR " + response.mErrorMsg);
                    reportState.end(response.mErrorCode, 0, -100, true);
                } else {
                    logFailure(-100, -101, "HTTP_ERROR");
                    reportState.end(-100, 0, -100, false);
                }
            }

            @Override
            public void onCMHttpEventSuccessed(final IMHttpRequest req, IMHttpResponse response) {
                IMConfig config = LVIMSDK.sharedInstance().getConfig();
                if(config == null){
                    logFailure(0, 11001, "INVALID_SDK_CONFIG");
                    return ;
                }
                if(config.invalid()){
                    logFailure(0, 11001, "INVALID_SDK_CONFIG");
                    return ;
                }
                String userID = config.mAppUserID;

                if(userID == null) {
                    logFailure(0, 11002, "DIFF_SDK_USERID");
                    return;
                }
                // contentEquals needs an exact, case-sensitive match.
                if(!usid.contentEquals(userID)){
                    logFailure(0, 11002, "DIFF_SDK_USERID");
                    return ;
                }
                if(req != null && response != null){
                    try {
                        URL url = req.getUrl();
                        if(url != null){
                            defaultIMRequestStatListener.onIMRequest(url.toString(),true,
                                    response.mResponseTimestamp - req.mRequestTimestamp,
                                    req.mRequestTimestamp, response.mResponseTimestamp, response.mErrorCode, response.mErrorMsg, null);
                        }
                    } catch (Exception ex) {
                        ex.printStackTrace();
                        logFailure(response.mErrorCode, -10, "EXCEPTION");
                        return;
                    } catch (Throwable tx) {
                        tx.printStackTrace();
                        logFailure(response.mErrorCode, -10, "EXCEPTION");
                        return;
                    }
                }
                int rCode = 0;
                try {
                    JSONObject configJsonData = null;
                    String content = response.getStringContent();
                    if(content != null && !content.isEmpty()){
                        JSONObject jsonObject = new JSONObject(content);
                        configJsonData = jsonObject.optJSONObject("data");
                        // "status" takes priority over "code". If neither is present rCode stays
                        // 0, which fails the 200 check below.
                        if(jsonObject.has("status")){
                            rCode = jsonObject.optInt("status", 0);
                        } else if(jsonObject.has("code")){
                            rCode = jsonObject.optInt("code", 0);
                        }
                    }
                    if(configJsonData == null){
                        logFailure(response.mErrorCode, rCode, "DATA_ERROR");
                        return ;
                    }
                    if(200 != rCode){
                        logFailure(response.mErrorCode, rCode, "STATUS_ERROR");
                        return ;
                    }
                    IMCore.writeLogContent(true, "IM_QUERY_IBM_HOST_SUCCESSED");
                    // "switch" equal to "on" with a non-empty host: new URL(host) throws on a
                    // malformed value (caught below as a failure). The host is then stored in
                    // IMCore and the SDK, the server config is cleared, the query state reset, and
                    // IMCore disconnected and reset. Any other "switch" value goes to
                    // changeHostBackToAWS. "on" with an empty host changes nothing but still
                    // counts as success.
                    String mode = configJsonData.optString("switch", "");
                    if(mode.equals("on")){
                        String host = configJsonData.optString(LVIMMsgTypeDefine.C_CLOUD_KEY, "");
                        if(host != null && host.length() > 0){
                            // throws if the host is not a valid URL
                            URL testUrl = new URL(host);
                            IMCore.loadIMSwitchIBMHost();
                            IMCore.setIMSwitchIBMHost(host);
                            LVIMSDK.sharedInstance().setHost(host);
                            IMCore.setIMServerConfig("");
                            IMCore.applyIMServerConfig();
                            resetQueryState();
                            IMCore.disconnect(false);
                            IMCore.reset(false, false, true);
                            IMCore.writeLogContent(true, "IM_HOST_CHANGE_TO(" + host + ")");
                        }
                    } else {
                        changeHostBackToAWS();
                    }
                    // Success ends the report and clears this query's failure count and pending
                    // flag; resetQueryState above only touched the config and monitor state.
                    reportState.end(response.mErrorCode, rCode, 0, true);
                    synchronized (IMBaseHelper.this){
                        mQueryIMSwithIbmFailedCount = 0;
                        mQueryIMSwithIbmPending = false;
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    logFailure(response.mErrorCode, -10, "EXCEPTION");
                    return ;
                } catch (Exception ex){
                    ex.printStackTrace();
                    logFailure(response.mErrorCode, -10, "EXCEPTION");
                    return ;
                } catch (Throwable tx){
                    tx.printStackTrace();
                    logFailure(response.mErrorCode, -10, "EXCEPTION");
                    return ;
                }
            }

            // Logs the failure, increments the switch failure count and clears the pending flag.
            // After five counted failures querySwitchIBMHost returns -5 without sending.
            public void logFailure(int errCode, int rcode, String msg){
                IMCore.writeLogContent(true, "IM_QUERY_SWITCH_IBM_FAILED(" + errCode + "/" + rcode + ") " + msg);
                synchronized (IMBaseHelper.this){
                    mQueryIMSwithIbmFailedCount++;
                    mQueryIMSwithIbmPending = false;
                }
            }
        };
        String url = "http://203.0.113.10:20071/api/rest/getSwitchFromIbm";
        reportState.begin("QUERY_IM_SWITCH_IBM", url);
        HashMap<String,String> params = new HashMap<>();
        // Null values become "" so that the form fields and the signed string carry the same text.
        String appUserID = config.mAppUserID;
        if(appUserID == null){
            appUserID = "";
        }
        params.put("appUid",appUserID);
        String appKey = getInstance().getAppKEY();
        if(appKey == null){
            appKey = "";
        }
        params.put("appkey",appKey);
        long timestamp = System.currentTimeMillis();
        params.put("timestamp",timestamp +"");
        String appId = getInstance().getAppID();
        if(appId == null){
            appId = "";
        }
        params.put("appId",appId);
        String nonce = UUID.randomUUID().toString();
        params.put("nonce",nonce + "");

        // Signs "appId=..&appkey=..&appUid=..&nonce=..&timestamp=.." with keys in case-insensitive
        // alphabetical order, e.g. "appId=a&appkey=k&appUid=u&nonce=<uuid>&timestamp=<ms>". The
        // uppercase MD5 of that string is sent as sign.
        StringBuilder rawString = new StringBuilder();
        rawString.append("appId=");
        rawString.append(appId);
        rawString.append("&appkey=");
        rawString.append(appKey);
        rawString.append("&appUid=");
        rawString.append(appUserID);
        rawString.append("&nonce=");
        rawString.append(nonce);
        rawString.append("&timestamp=");
        rawString.append(timestamp);
        String signature = rawString.toString();
        String sign = IMHttpHelper.getStringMD5(signature).toUpperCase();
        params.put("sign",sign);
        // If the post cannot start, the failure handler runs right here with nulls, which logs,
        // counts the failure and clears pending; the false return then makes the caller clear
        // pending again.
        if(!IMHttpHelper.easyPOST(url, params,paramList, httpLst)){
            httpLst.onCMHttpEventFailed(null, null);
            return false;
        }
        IMCore.writeLogContent(true, "IM_QUERY_SWITCH_IBM_PENDING");
        return true;
    }

    /**
     * Posts only the common parameters to the configured config URL. On status 200 it stores the
     * reply's "data" object as IMCore's server config, and "ibmswitch" equal to "off" also
     * switches the host back. Status 10001 leads to the token-expired handling below. The same
     * pending-flag rules apply as for the switch query.
     */
    private boolean realQueryIMConfig(String usid, String cmToken){
        Map<String,String> paramList = getHttpCommonParams();
        IMConfig config = LVIMSDK.sharedInstance().getConfig();
        if(config == null){
            return false;
        }
        final IMBridger.IMReportMessageState reportState = new IMBridger.IMReportMessageState();
        IMHttpClient.CMHttpEventListener httpLst = new IMHttpClient.CMHttpEventListener() {
            @Override
            public void onCMHttpEventFailed(IMHttpRequest req, IMHttpResponse response) {
                if(req != null && response != null){
                    URL url = req.getUrl();
                    if(url != null){
                        defaultIMRequestStatListener.onIMRequest(url.toString(), false,
                                response.mResponseTimestamp - req.mRequestTimestamp,
                                req.mRequestTimestamp, response.mResponseTimestamp, response.mErrorCode,
                                getRequestLog(req, response), req.mMonitorData.exception);
                    }
                }
                if(response != null){
                    logFailure(response.mErrorCode, -100, "HTTP_ERROR " + response.mErrorMsg);
                    reportState.end(response.mErrorCode, 0, -100, true);
                } else {
                    logFailure(-100, -101, "HTTP_ERROR");
                    reportState.end(-100, 0, -100, false);
                }
            }

            @Override
            public void onCMHttpEventSuccessed(final IMHttpRequest req, IMHttpResponse response) {
                IMConfig config = LVIMSDK.sharedInstance().getConfig();
                if(config == null){
                    logFailure(0, 11001, "INVALID_SDK_CONFIG");
                    return ;
                }
                if(config.invalid()){
                    logFailure(0, 11001, "INVALID_SDK_CONFIG");
                    return ;
                }
                String userID = config.mAppUserID;
                if(userID == null){
                    logFailure(0, 11002, "DIFF_SDK_USERID");
                    return ;
                }
                if(!usid.contentEquals(userID)){
                    logFailure(0, 11002, "DIFF_SDK_USERID");
                    return ;
                }
                if(req != null && response != null){
                    try {
                        URL url = req.getUrl();
                        if(url != null){
                            defaultIMRequestStatListener.onIMRequest(url.toString(), true,
                                    response.mResponseTimestamp - req.mRequestTimestamp,
                                    req.mRequestTimestamp, response.mResponseTimestamp, response.mErrorCode, response.mErrorMsg, null);
                        }
                    } catch (Exception ex) {
                        ex.printStackTrace();
                        logFailure(response.mErrorCode, -10, "EXCEPTION");
                        return;
                    } catch (Throwable tx) {
                        tx.printStackTrace();
                        logFailure(response.mErrorCode, -10, "EXCEPTION");
                        return;
                    }
                }
                int rCode = 0;
                try {
                    String content = response.getStringContent();
                    JSONObject configJsonData = null;
                    if(content != null && !content.isEmpty()){
                        JSONObject jsonObject = new JSONObject(content);
                        configJsonData = jsonObject.optJSONObject("data");
                        // Only "status" is read here, unlike the switch query, which also accepts
                        // "code".
                        rCode = jsonObject.optInt("status", 0);
                    }
                    if(configJsonData == null){
                        logFailure(response.mErrorCode, rCode, "DATA_ERROR");
                        return ;
                    }
                    // The inner "data" object, not the outer envelope, is what IMCore stores.
                    content = configJsonData.toString();
                    if(content == null || content.isEmpty()){
                        logFailure(response.mErrorCode, rCode, "JSON_DATA_ERROR");
                        return ;
                    }
                    // Checked before the 200 test. The module listener gets the token and user
                    // this request used, all IMCore caches are cleared and the connection dropped,
                    // and the case is still counted as a config failure.
                    if(10001 == rCode){
                        IMBridger.IMModuleEventListener lst = IMBridger.mEventListener;
                        if(lst != null){
                            lst.onIMTokenExpired(cmToken, usid);
                        }
                        IMCore.clearCache(true, true, true, true);
                        IMCore.disconnect(false);
                        logFailure(0, 10001, "IM_QUERY_CONFIG_TOKEN_EXPIRED");
                        return;
                    }
                    if(200 != rCode){
                        logFailure(response.mErrorCode, rCode, "STATUS_ERROR");
                        return ;
                    }
                    IMCore.writeLogContent(true, "IM_QUERY_CONFIG_SUCCESSED");
                    LvImLogs.d(IMBaseHelper.getInstance(), "realQueryConfig content = " + content);
                    IMCore.setIMServerConfig(content);
                    String mode = configJsonData.optString("ibmswitch", "");
                    if(mode.equals("off")){
                        changeHostBackToAWS();
                    }
                    // Success ends the report and clears the config failure count and pending
                    // flag, so the next query waits only the base 500 ms.
                    reportState.end(response.mErrorCode, rCode, 0, true);
                    synchronized (IMBaseHelper.this){
                        mQueryIMConfigFailedCount = 0;
                        mQueryIMConfigPending = false;
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    logFailure(response.mErrorCode, -10, "EXCEPTION");
                    return ;
                } catch (Exception ex){
                    ex.printStackTrace();
                    logFailure(response.mErrorCode, -10, "EXCEPTION");
                    return ;
                } catch (Throwable tx){
                    tx.printStackTrace();
                    logFailure(response.mErrorCode, -10, "EXCEPTION");
                    return ;
                }
            }

            // Each counted failure adds 1 s to the next wait. At ten failures queryIMConfig hands
            // over to querySwitchIBMHost.
            public void logFailure(int errCode, int rcode, String msg){
                IMCore.writeLogContent(true, "IM_QUERY_CONFIG_FAILED(" + errCode + "/" + rcode + ") " + msg);
                synchronized (IMBaseHelper.this){
                    mQueryIMConfigFailedCount++;
                    mQueryIMConfigPending = false;
                }
            }
        };
        String url = getQueryIMConfigURL();
        reportState.begin("QUERY_IM_CONFIG", url);
        if(!IMHttpHelper.easyPOST(url, paramList, httpLst)){
            httpLst.onCMHttpEventFailed(null, null);
            return false;
        }
        IMCore.writeLogContent(true, "IM_QUERY_CONFIG_PENDING");
        return true;
    }

    /**
     * Read without the lock, so the value is only a snapshot.
     */
    public boolean isQueryIMConfigPending(){
        return mQueryIMConfigPending;
    }

    /**
     * Debug mode uses only the debug URL, with no fall back to the release URL. An empty choice
     * gives null. The other URL getters below follow the same rule.
     */
    public String getQueryIMConfigURL(){
        IMConfig config = LVIMSDK.sharedInstance().getConfig();
        if(null == config){
            return null;
        }
        String urlString = config.mIMQueryConfigURL;
        if(config.mIsDebugMode){
            urlString = config.mIMQueryConfigURL_DEBUG;
        }
        if(urlString == null || urlString.isEmpty()){
            return null;
        }
        return urlString;
    }

    /**
     * Returns -5 after five counted failures (only a successful switch reply clears that count),
     * -1 with no user, -2 when offline, -10 while a request is pending, -11 when called too soon,
     * -30 if the post cannot start, and 0 once a request is in flight. The wait is failures × 1000
     * + 500 ms; three failures give 3.5 s.
     */
    public int querySwitchIBMHost(String usid){
        if(mQueryIMSwithIbmFailedCount >= 5){
            return -5;
        }
        if (usid == null || usid.isEmpty()) {
            return -1;
        }
        if (getNetworkType() == 0) {
            return -2;
        }
        long timeout = mQueryIMSwithIbmFailedCount * 1000 + mQueryIMSwithIbmInterval;
        // With at most four counted failures on this path the wait peaks at 4.5 s, below the
        // three-minute cap.
        if(timeout > 3*60*1000){
            timeout = 3*60*1000;
        }
        synchronized (this){
            if(mQueryIMSwithIbmPending){
                return -10;
            }
            long currentTime = System.currentTimeMillis();
            // The absolute value keeps a clock set backwards from holding the throttle shut
            // indefinitely.
            long deltaTime = Math.abs(currentTime - mQueryIMSwithIbmTime);
            if(deltaTime < timeout){
                return -11;
            }
            // Pending flag and start time are set together under the lock, so a second caller sees
            // pending and gets -10.
            mQueryIMSwithIbmPending = true;
            mQueryIMSwithIbmTime = currentTime;
        }
        // A start failure clears the flag so the next call can try again once the wait has passed.
        if (!realQueryIMSwithIbm(usid)) {
            synchronized (this){
                mQueryIMSwithIbmPending = false;
            }
            return -30;
        }
        return 0;
    }

    /**
     * After ten counted failures it returns querySwitchIBMHost's result instead. Otherwise: -1
     * with no user, -2 with no token, -3 when offline, -10 while pending, -11 when too soon, -30
     * when the post cannot start, 0 when started. Nine failures give a wait of 9 × 1000 + 500 =
     * 9.5 s.
     */
    public int queryIMConfig(String usid, String cmToken){
        if(mQueryIMConfigFailedCount >= 10){
            return querySwitchIBMHost(usid);
        }
        if (usid == null || usid.isEmpty()) {
            return -1;
        }
        if (cmToken == null || cmToken.isEmpty()) {
            return -2;
        }
        if (getNetworkType() == 0) {
            return -3;
        }
        long timeout = mQueryIMConfigFailedCount * 1000 + mQueryIMConfigInterval;
        if(timeout > 3*60*1000){
            timeout = 3*60*1000;
        }
        synchronized (this){
            if(mQueryIMConfigPending){
                return -10;
            }
            long currentTime = System.currentTimeMillis();
            long deltaTime = Math.abs(currentTime - mQueryIMConfigTime);
            if(deltaTime < timeout){
                return -11;
            }
            mQueryIMConfigPending = true;
            mQueryIMConfigTime = currentTime;
        }
        // The server config is cleared before sending, so a failed query leaves IMCore without one
        // until a later query succeeds.
        IMCore.setIMServerConfig(null);
        if (!realQueryIMConfig(usid, cmToken)) {
            synchronized (this){
                mQueryIMConfigPending = false;
            }
            return -30;
        }
        return 0;
    }

    public String getQueryIMUnReadMessageURL(){
        IMConfig config = LVIMSDK.sharedInstance().getConfig();
        if(null == config){
            return null;
        }
        String urlString = config.mIMQueryUnReadMessageURL;
        if(config.mIsDebugMode){
            urlString = config.mIMQueryUnReadMessageURL_DEBUG;
        }
        if(urlString == null || urlString.isEmpty()){
            return null;
        }
        return urlString;
    }

    /**
     * Posts the common parameters plus type and cursor fields. msgType must be "all", "private",
     * "group", "system" or "notify", otherwise -6. Other return codes: -1 no user, -2 no type, -3
     * count not positive, -4 offline, -5 no listener, -30 post not started, in which case the
     * listener is never called. The listener gets 0 with the body, -101 with no response, -102 for
     * non-200 or an empty body, -201 for a missing or invalid config, and -202 when the user
     * changed.
     */
    public int queryUnReadMessage(String forUserID, String msgType, long latestDeletedMsgID, long latestID, long latestSequence, int requestCount, final IMQueryUnReadMessageListListener lst){
        if(TextUtils.isEmpty(forUserID)){
            return -1;
        }
        if(TextUtils.isEmpty(msgType)){
            return -2;
        }
        if(requestCount <= 0){
            return -3;
        }
        if (getNetworkType() == 0) {
            return -4;
        }
        if(lst == null){
            return -5;
        }
        // The nested tests form a whitelist of the five accepted types.
        if(!"all".contentEquals(msgType)){
            if(!"private".contentEquals(msgType)){
                if(!"group".contentEquals(msgType)){
                    if(!"system".contentEquals(msgType)){
                        if(!"notify".contentEquals(msgType)){
                            return -6;
                        }
                    }
                }
            }
        }
        final IMBridger.IMReportMessageState reportState = new IMBridger.IMReportMessageState();
        String url = getQueryIMUnReadMessageURL();

        Map<String, String> params = getHttpCommonParams();
        params.put("type", msgType);
        params.put("msgId", latestID + "");
        params.put("cMsgId", latestDeletedMsgID + "");
        params.put("sequence", latestSequence + "");
        params.put("count", requestCount + "");
        // The report name carries the upper-cased type, e.g. "group" gives
        // "IM_QUERY_GROUP_UNREAD_MESSAGE".
        reportState.begin("IM_QUERY_" + msgType.toUpperCase() + "_UNREAD_MESSAGE", url);
        if(!IMHttpHelper.easyPOST(url, params, new IMHttpClient.CMHttpEventListener() {
            @Override
            public void onCMHttpEventFailed(IMHttpRequest req, IMHttpResponse response) {
                if(req != null && response != null){
                    URL url = req.getUrl();
                    if(url != null){
                        defaultIMRequestStatListener.onIMRequest(url.toString(), false,
                                response.mResponseTimestamp - req.mRequestTimestamp,
                                req.mRequestTimestamp, response.mResponseTimestamp, response.mErrorCode,
                                getRequestLog(req, response), req.mMonitorData.exception);
                    }
                }
                if(response != null){
                    reportState.end(response.mErrorCode, -100, response.mErrorCode,  true);
                    lst.onIMQueryUnReadMessageListCallback(response.mErrorCode, response.mResponseCode, null);
                }
                else {
                    reportState.end(-100, -100, -100, false);
                    lst.onIMQueryUnReadMessageListCallback(-101, 0, null);
                }
            }

            @Override
            public void onCMHttpEventSuccessed(IMHttpRequest req, IMHttpResponse response) {
                if(req != null && response != null){
                    URL url = req.getUrl();
                    if(url != null) {
                        defaultIMRequestStatListener.onIMRequest(url.toString(), true,
                                response.mResponseTimestamp - req.mRequestTimestamp,
                                req.mRequestTimestamp, response.mResponseTimestamp, response.mErrorCode, response.mErrorMsg, null);
                    }
                }
                int errorCode = 0;
                if(response != null){
                    errorCode = response.mErrorCode;
                }
                int responseCode = 0;
                if(response != null){
                    responseCode = response.mResponseCode;
                }
                String content = null;
                IMConfig config = LVIMSDK.sharedInstance().getConfig();
                if(config == null){
                    reportState.end(response.mResponseCode, -201,  response.mErrorCode, true);
                    lst.onIMQueryUnReadMessageListCallback(-201, responseCode, content);
                    return ;
                }
                if(config.invalid()){
                    reportState.end(response.mResponseCode, -201,  response.mErrorCode, true);
                    lst.onIMQueryUnReadMessageListCallback(-201, responseCode, content);
                    return ;
                }
                String usid = config.mAppUserID;
                if(usid == null) {
                    reportState.end(response.mResponseCode, -202,  response.mErrorCode, true);
                    lst.onIMQueryUnReadMessageListCallback(-202, responseCode, content);
                    return;
                }
                // The reply belongs to forUserID; a different current user gets -202 and no
                // content.
                if(!forUserID.contentEquals(usid)){
                    reportState.end(response.mResponseCode, -202,  response.mErrorCode, true);
                    lst.onIMQueryUnReadMessageListCallback(-202, responseCode, content);
                    return ;
                }
                if(response == null){
                    reportState.end(responseCode, -200,  errorCode, true);
                    lst.onIMQueryUnReadMessageListCallback(-102, responseCode, content);
                    return ;
                }
                if(200 != response.mResponseCode){
                    reportState.end(responseCode, -200,  errorCode, true);
                    lst.onIMQueryUnReadMessageListCallback(-102, responseCode, content);
                    return ;
                }
                content = response.getStringContent();
                if(content == null || content.length() <= 0) {
                    reportState.end(responseCode, -200,  errorCode, true);
                    lst.onIMQueryUnReadMessageListCallback(-102, responseCode, null);
                    return;
                }
                reportState.end(response.mResponseCode, 0,  response.mErrorCode, true);
                lst.onIMQueryUnReadMessageListCallback(0, responseCode, content);
            }
        })){
            return -30;
        }
        return 0;
     }

    public String getQueryIMSessionListURL(){
        IMConfig config = LVIMSDK.sharedInstance().getConfig();
        if(null == config){
            return null;
        }
        String urlString = config.mIMQuerySessionListURL;
        if(config.mIsDebugMode){
            urlString = config.mIMQuerySessionListURL_DEBUG;
        }
        if(urlString == null || urlString.isEmpty()){
            return null;
        }
        return urlString;
    }

    /**
     * Page number 0 is accepted; a negative page number or a page size of 0 or less gives -1. The
     * listener gets (code, HTTP code, body status, JSON): 0 with the "status" field and the parsed
     * body, -101 with no response, -102 for non-200, and -103 when the body does not parse.
     */
    public int querySessionList(int pagenum, int pagesize, final IMBridger.IMQuerySessionListListener lst){
        if(pagenum < 0 || pagesize <= 0){
            return -1;
        }
        if(lst == null){
            return -2;
        }
        IMConfig config = LVIMSDK.sharedInstance().getConfig();
        if(config == null) {
            return -3;
        }
        if(config.invalid()){
            return -4;
        }
        String url = getQueryIMSessionListURL();
        if(url == null || url.isEmpty()){
            return -5;
        }
        final IMBridger.IMReportMessageState reportState = new IMBridger.IMReportMessageState();
        Map<String, String> params = getHttpCommonParams();
        params.put("pageNum", pagenum + "");
        params.put("pageSize", pagesize + "");
        reportState.begin("IM_QUERY_SESSION_MESSAGE", url);
        if(!IMHttpHelper.easyPOST(url, params, new IMHttpClient.CMHttpEventListener() {
            @Override
            public void onCMHttpEventFailed(IMHttpRequest req, IMHttpResponse response) {
                if(req != null && response != null){
                    URL url = req.getUrl();
                    if(url != null){
                        defaultIMRequestStatListener.onIMRequest(url.toString(), false,
                                response.mResponseTimestamp - req.mRequestTimestamp,
                                req.mRequestTimestamp, response.mResponseTimestamp, response.mErrorCode,
                                getRequestLog(req, response), req.mMonitorData.exception);
                    }
                }
                if(response != null){
                    reportState.end(response.mErrorCode, -100, response.mErrorCode,  true);
                    lst.onIMQuerySessionListCallback(response.mErrorCode, response.mResponseCode, 0, null);
                } else {
                    reportState.end(-100, -100, -100, false);
                    lst.onIMQuerySessionListCallback(-101, 0, 0, null);
                }
            }

            @Override
            public void onCMHttpEventSuccessed(IMHttpRequest req, IMHttpResponse response) {
                if(req != null && response != null){
                    URL url = req.getUrl();
                    if(url != null) {
                        defaultIMRequestStatListener.onIMRequest(url.toString(), true,
                                response.mResponseTimestamp - req.mRequestTimestamp,
                                req.mRequestTimestamp, response.mResponseTimestamp, response.mErrorCode, response.mErrorMsg, null);
                    }
                }
                String content = response != null ? response.getStringContent() : null;
                int errorCode = response != null ? response.mErrorCode : 0;
                int responseCode = response != null ? response.mResponseCode : 0;
                if(response == null || 200 != response.mResponseCode){
                    reportState.end(responseCode, -200,  errorCode, true);
                    lst.onIMQuerySessionListCallback(-102, responseCode, 0, null);
                    return ;
                }
                JSONObject jsonObject = null;
                try {
                    jsonObject = new JSONObject(content);
                } catch (JSONException e) {
                    e.printStackTrace();
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
                if(jsonObject == null){
                    reportState.end(responseCode, -201,  errorCode, true);
                    lst.onIMQuerySessionListCallback(-103, responseCode, 0, jsonObject);
                    return ;
                }
                // optInt returns 0 when "status" is absent or not a number, and that still counts
                // as a successful callback.
                int rCode = jsonObject.optInt("status");
                reportState.end(response.mResponseCode, 0,  response.mErrorCode, true);
                lst.onIMQuerySessionListCallback(0, responseCode, rCode, jsonObject);
            }
        })){
            return -30;
        }
        return 0;
    }

    public String getQueryIMSessionMessageURL(){
        IMConfig config = LVIMSDK.sharedInstance().getConfig();
        if(null == config){
            return null;
        }
        String urlString = config.mIMQuerySessionMessageURL;
        if(config.mIsDebugMode){
            urlString = config.mIMQuerySessionMessageURL_DEBUG;
        }
        if(urlString == null || urlString.isEmpty()){
            return null;
        }
        return urlString;
    }

    /**
     * Sends the own user as fuid, the target as tuid, and the direction in the "type" field.
     * Return codes match querySessionList except -1, which here means an empty target. On success
     * the body status is read from "code", not "status".
     */
    public int querySessionMessage(String targetID, long sequence, int requestCount, int direction,final IMBridger.IMQuerySessionMessageListener lst){
        if((targetID == null) || targetID.isEmpty()){
            return -1;
        }
        if(lst == null){
            return -2;
        }
        IMConfig config = LVIMSDK.sharedInstance().getConfig();
        if(config == null){
            return -3;
        }
        if(config.invalid()){
            return -4;
        }
        String url = getQueryIMSessionMessageURL();
        if(url == null || url.isEmpty()){
            return -5;
        }
        final IMBridger.IMReportMessageState reportState = new IMBridger.IMReportMessageState();
        Map<String,String> params = getHttpCommonParams();
        params.put("fuid",config.mAppUserID);
        params.put("tuid",targetID);
        params.put("sequence",sequence + "");
        params.put("count",requestCount + "");
        params.put("type",direction + "");
        reportState.begin("IM_QUERY_SESSION_MESSAGE", url);
        if(!IMHttpHelper.easyPOST(url, params, new IMHttpClient.CMHttpEventListener() {
            @Override
            public void onCMHttpEventFailed(IMHttpRequest req, IMHttpResponse response) {
                System.out.println("onCMHttpEventFailed" + response.toString());
                if(req != null && response != null){
                    URL url = req.getUrl();
                    if(url != null){
                        defaultIMRequestStatListener.onIMRequest(url.toString(), false,
                                response.mResponseTimestamp - req.mRequestTimestamp,
                                req.mRequestTimestamp, response.mResponseTimestamp, response.mErrorCode,
                                getRequestLog(req, response), req.mMonitorData.exception);
                    }
                }
                reportState.end(response.mErrorCode, -100, response.mErrorCode,  true);
                lst.onIMQuerySessionMessageCallback(response.mErrorCode, response.mResponseCode, 0, null);
            }

            @Override
            public void onCMHttpEventSuccessed(IMHttpRequest req, IMHttpResponse response) {
                if(req != null && response != null){
                    URL url = req.getUrl();
                    if(url != null) {
                        defaultIMRequestStatListener.onIMRequest(url.toString(), true,
                                response.mResponseTimestamp - req.mRequestTimestamp,
                                req.mRequestTimestamp, response.mResponseTimestamp, response.mErrorCode, response.mErrorMsg, null);
                    }
                }
                String content = response != null ? response.getStringContent() : null;
                LvImLogs.d(IMBaseHelper.getInstance(), "content = " + content);
                int errorCode = response != null ? response.mErrorCode : 0;
                int responseCode = response != null ? response.mResponseCode : 0;
                if(response == null || 200 != response.mResponseCode){
                    reportState.end(responseCode, -200,  errorCode, true);
                    lst.onIMQuerySessionMessageCallback(-102, responseCode, 0, null);
                    return ;
                }
                JSONObject jsonObject = null;
                try {
                    jsonObject = new JSONObject(content);
                } catch (JSONException e) {
                    e.printStackTrace();
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
                if(jsonObject == null){
                    reportState.end(responseCode, -201,  errorCode, true);
                    lst.onIMQuerySessionMessageCallback(-103, responseCode, 0, jsonObject);
                    return ;
                }
                int rCode = jsonObject.optInt("code");
                reportState.end(response.mResponseCode, 0,  response.mErrorCode, true);
                lst.onIMQuerySessionMessageCallback(0, responseCode, rCode, jsonObject);
            }
        })){
            return  -30;
        }
        return 0;
    }

    /**
     * Appends the current user ID as the ulUid query parameter without URL encoding.
     */
    public String getIMNewQueryUploadReportURL(){
        IMConfig config = LVIMSDK.sharedInstance().getConfig();
        if(null == config){
            return null;
        }
        String urlString = config.mIMNewQueryUploadReportURL;
        if(config.mIsDebugMode){
            urlString = config.mIMNewQueryUploadReportURL_DEBUG;
        }
        if(urlString == null || urlString.isEmpty()){
            return null;
        }
        return urlString + "?ulUid=" + LVIMSDK.sharedInstance().getConfig().mAppUserID;
    }

    public String getIMUploadFileURL(){
        IMConfig config = LVIMSDK.sharedInstance().getConfig();
        if(null == config){
            return null;
        }
        String urlString = config.mIMUploadFileURL;
        if(config.mIsDebugMode){
            urlString = config.mIMUploadFileURL_DEBUG;
        }
        if(urlString == null || urlString.isEmpty()){
            return null;
        }
        return urlString;
    }

    /**
     * GETs the monitor config with a "dldt" value built from local time in quarter-hour buckets:
     * 14:37 gives "<y>_<m>_<d>_14_2". The wait is 15 s plus 5 s per failure, capped at three
     * minutes, so two failures give 25 s. Returns -1 for no URL, -2 offline, -10 while pending and
     * also when the GET cannot start, -11 when too soon, and 0 when started.
     */
    public int queryMessageMonitorConfig(String urlString){
        if((urlString == null) || (urlString.isEmpty())){
            return -1;
        }
        if(getNetworkType() == 0){
            return -2;
        }
        long timeout = mQueryIMMessageMonitorFailedCount * 5000 + mQueryIMMessageMonitorInterval;
        if(timeout > 3*60*1000){
            timeout = 3*60*1000;
        }
        synchronized (this){
            if(mQueryIMMessageMonitorPending){
                return -10;
            }
            long currentTime = System.currentTimeMillis();
            long deltaTime = Math.abs(currentTime - mQueryIMMessageMonitorTime);
            if(deltaTime < timeout){
                return -11;
            }
            mQueryIMMessageMonitorPending = true;
            mQueryIMMessageMonitorTime = currentTime;
        }
        final IMBridger.IMReportMessageState reportState = new IMBridger.IMReportMessageState();
        reportState.begin("QUERY_IM_MESSAGE_MONITOR", urlString);
        StringBuilder paramBuilder = new StringBuilder();
        Calendar c = Calendar.getInstance();
        if(c != null){
            paramBuilder.append(c.get(Calendar.YEAR) + "_");
            paramBuilder.append(c.get(Calendar.MONTH) + 1 + "_");
            paramBuilder.append(c.get(Calendar.DAY_OF_MONTH) + "_");
            paramBuilder.append(c.get(Calendar.HOUR_OF_DAY) + "_");
            // minute / 15 is 0 to 3, so the value stays the same for a whole quarter hour.
            paramBuilder.append(c.get(Calendar.MINUTE) / 15);
        } else {
            paramBuilder.append(System.currentTimeMillis() / 1000);
        }
        Map<String,String> paramList = new HashMap<>();
        paramList.put("dldt", paramBuilder.toString());
        if(!IMHttpHelper.easyGET(urlString, paramList, new IMHttpClient.CMHttpEventListener() {
            @Override
            public void onCMHttpEventFailed(IMHttpRequest req, IMHttpResponse response) {
                if(req != null && response != null){
                    URL url = req.getUrl();
                    if(url != null){
                        defaultIMRequestStatListener.onIMRequest(url.toString(), false,
                                response.mResponseTimestamp - req.mRequestTimestamp,
                                req.mRequestTimestamp, response.mResponseTimestamp, response.mErrorCode,
                                getRequestLog(req, response), req.mMonitorData.exception);
                    }
                }
                if(response != null){
                    reportState.end(response.mResponseCode, -100, response.mErrorCode,  true);
                } else {
                    reportState.end(-100, -100, -100, false);
                }
                synchronized (IMBaseHelper.this){
                    mQueryIMMessageMonitorFailedCount++;
                    mQueryIMMessageMonitorPending = false;
                }
            }

            @Override
            public void onCMHttpEventSuccessed(IMHttpRequest req, IMHttpResponse response) {
                if(req != null && response != null){
                    URL url = req.getUrl();
                    if(url != null) {
                        defaultIMRequestStatListener.onIMRequest(url.toString(), true,
                                response.mResponseTimestamp - req.mRequestTimestamp,
                                req.mRequestTimestamp, response.mResponseTimestamp, response.mErrorCode, response.mErrorMsg, null);
                    }
                }
                String content = response != null ? response.getStringContent() : null;
                if(response != null){
                    reportState.end(response.mResponseCode, 0, response.mErrorCode,  true);
                } else {
                    reportState.end(0, 0, 0, true);
                }
                // The body is stored only when IMCore accepts it (code 0), but the failure count
                // is reset either way, since the HTTP request itself succeeded.
                int errorCode = IMCore.applyMessageMonitorConfig(content);
                if(errorCode == 0){
                    IMCore.setIMMonitorConfig(content);
                }
                synchronized (IMBaseHelper.this){
                    mQueryIMMessageMonitorFailedCount = 0;
                    mQueryIMMessageMonitorPending = false;
                }
            }
        })){
            // No callback runs when the GET cannot start, so the failure is counted and the flag
            // cleared here.
            synchronized (IMBaseHelper.this){
                mQueryIMMessageMonitorFailedCount++;
                mQueryIMMessageMonitorPending = false;
            }
            return -10;
        }
        return 0;
    }

    public String getQueryUploadTokenS3URL(){
        IMConfig config = LVIMSDK.sharedInstance().getConfig();
        if(null == config){
            return null;
        }
        String urlString = config.mIMQueryUploadTokenURL;
        if(config.mIsDebugMode){
            urlString = config.mIMQueryUploadTokenURL_DEBUG;
        }
        if(urlString == null || urlString.isEmpty()){
            return null;
        }
        return urlString;
    }

    public String getNewQueryUploadTokenS3URL(){
        IMConfig config = LVIMSDK.sharedInstance().getConfig();
        if(null == config){
            return null;
        }
        String urlString = config.mIMNewQueryUploadTokenURL;
        if(config.mIsDebugMode){
            urlString = config.mIMNewQueryUploadTokenURL_DEBUG;
        }
        if(urlString == null || urlString.isEmpty()){
            return null;
        }
        return urlString;
    }

    /**
     * Lowercase hex SHA-1 of the bytes, or null for empty input or when the digest cannot be
     * computed.
     */
    public static String getSHA1(byte[] data){
        if(data == null || data.length <= 0){
            return null;
        }
        byte[] output = null;
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-1");
            digest.update(data);
            output = digest.digest();
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        } catch (Exception ex){
            ex.printStackTrace();
        } catch (Throwable tx){
            tx.printStackTrace();
        }
        return byte2hex(output);
    }

    /**
     * Hashes the UTF-8 bytes and returns uppercase hex, so "abc" gives
     * "A9993E364706816ABA3E25717850C26C9CD0D89D". Null for null or empty text.
     */
    public static String getSHA1(String value) {
        if (null == value || value.length() <= 0)
            return null;

        byte[] data = null;
        try {
            data = value.getBytes("UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }catch (Exception ex){
            ex.printStackTrace();
        }catch (Throwable tx){
            tx.printStackTrace();
        }
        String output = getSHA1(data);
        if (output != null && output.length() > 0) {
            output = output.toUpperCase();
        }
        return output;
    }

    /**
     * Two lowercase hex digits per byte; & 0xFF turns the signed byte into 0 to 255 and single
     * digits are zero-padded, so 10 gives "0a" and -1 gives "ff". Null for empty input.
     */
    public static String byte2hex(byte [] buffer){
        if(buffer == null || buffer.length <= 0)
            return null;

        String h = "";
        for (int i = 0; i < buffer.length; i++) {
            String temp = Integer.toHexString(buffer[i] & 0xFF);
            if (temp.length() == 1) {
                h = h + "0" + temp;
            } else {
                h = h + temp;
            }
        }

        return h;

    }

    /**
     * Uppercase SHA-1 of the first signing certificate, cached once non-empty. The first value
     * stored under the lock is kept, though each caller returns the value it computed itself. Null
     * when there is no Application or the lookup fails, and recomputed on the next call.
     */
    public String getAppSignSHA1(){
        if(mAppSignSHA1 != null && mAppSignSHA1.length() > 0){
            return mAppSignSHA1;
        }
        String output = null;
        Application app = getApplication();
        if(null == app)
            return null;
        PackageManager pkgManager = app.getPackageManager();
        if(pkgManager == null) return null;
        try {
            PackageInfo packageInfo = pkgManager.getPackageInfo(app.getPackageName(), PackageManager.GET_SIGNATURES);
            Signature[] signs = packageInfo.signatures;
            output = getSHA1(signs[0].toByteArray());
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        } catch (Exception ex){
            ex.printStackTrace();
        }catch (Throwable tx){
            tx.printStackTrace();
        }
        if(output != null && output.length() > 0){
            output = output.toUpperCase();
        }
        synchronized (this){
            if(mAppSignSHA1 == null || mAppSignSHA1.isEmpty()) {
                mAppSignSHA1 = output;
            }
            return output;
        }
    }

    /**
     * Creates "<user id>.zip" through getFileBasePath and adds the log folder of the given type
     * under "/IM/logs/", then each pathList entry (key: source path, value: folder inside the zip)
     * and each fileList entry (key and value passed to addFile). Returns the zip path, or null
     * when there is no user, no path, or the zip cannot be opened, in which case the partial zip
     * is removed.
     */
    public String zipUserLog(Map<String,String> pathList, Map<String,String> fileList, int userlogType){
        String usid = LVIMSDK.sharedInstance().getUserID();
        if(usid == null || usid.isEmpty()){
            return null;
        }
        String logPath = getFileBasePath(usid + ".zip");
        if(logPath == null || logPath.isEmpty()){
            return null;
        }
        IMZFile zipFile = new IMZFile();
        int result = zipFile.open(logPath, true);
        if(0 != result){
            zipFile.remove();
            zipFile = null;
            return null;
        }
        zipFile.addPath(this.getLogPath(userlogType), null, "/IM/logs/", 0);
        if(pathList != null && pathList.size() > 0){
            for (Map.Entry<String,String> entry : pathList.entrySet()){
                zipFile.addPath(entry.getKey(), null, entry.getValue(), 0);
            }
        }
        if(fileList != null && fileList.size() > 0){
            for (Map.Entry<String,String> entry : fileList.entrySet()){
                zipFile.addFile(entry.getKey(), entry.getValue());
            }
        }
        zipFile.close();
        zipFile = null;
        return logPath;
    }


    /**
     * Uses the normal log type.
     */
    public void uploadUserLogByParams(Map<String,String> paramMap, final Map<String,String> pathList, final Map<String,String> fileList){
        uploadUserLogByParams(paramMap,pathList,fileList,LvImLogs.CM_LogTypes_Nomarl);
    }

    /**
     * Takes the upload settings from the "ultype", "ulurl", "dlurl" and "rpurl" keys and runs
     * uploadUserLog on a new thread. The unlocked in-flight check only avoids starting a thread;
     * the real guard is inside uploadUserLog.
     */
    public void uploadUserLogByParams(Map<String,String> paramMap, final Map<String,String> pathList, final Map<String,String> fileList, final int userlogType){
        if(paramMap == null || paramMap.size() <= 0){
            return ;
        }
        if(mUploadingUserLogState){
            return;
        }
        final String type = paramMap.get("ultype");
        final String ulurl = paramMap.get("ulurl");
        final String dlurl = paramMap.get("dlurl");
        final String rpurl = paramMap.get("rpurl");
        Thread uploadThread = new Thread(new Runnable() {
            @Override
            public void run() {
                uploadUserLog(type, ulurl, dlurl, rpurl, pathList, fileList, userlogType);
            }
        });
        uploadThread.start();
    }

    /**
     * Allows at most one attempt per 60 s, counted from the start of the previous attempt, and one
     * at a time. The in-flight flag stays set while an upload runs and is cleared by the upload
     * listener, or here when the type is unsupported or the upload cannot start. An empty type
     * defaults to "s3".
     */
    public void uploadUserLog(String type, final String ulurl, final String dlurl, String rpurl, Map<String,String> pathList, Map<String,String> fileList, final int userLogType){
        long currentTime = System.currentTimeMillis();
        if(Math.abs(currentTime - mUploadUserLogTime) < 60000){
            return ;
        }
        synchronized (this){
            if(mUploadingUserLogState){
                return ;
            }
            mUploadingUserLogState = true;
            // The time is taken at the start, so even an attempt that fails to start blocks the
            // next one for a minute.
            mUploadUserLogTime = System.currentTimeMillis();
        }
        int result = 0;
        if(type == null || type.isEmpty()){
            type = "s3";
        }
        if(type.contentEquals("s3")){
            String logPath = zipUserLog(pathList, fileList, userLogType);
            result = uploadUserLogToS3(logPath, ulurl, dlurl, rpurl, userLogType);
        } else {
            mUploadingUserLogState = false;
        }
        if(result != 0){
            mUploadingUserLogState = false;
        }
    }

    /**
     * True only when a regular file existed and was deleted; false for directories and missing
     * paths.
     */
    public boolean deleteFile(String fileName) {
        File file = new File(fileName);
        if (file.isFile() && file.exists()) {
            return file.delete();
        }
        return false;
    }

    public boolean deleteDirectory(String dirName) {
        // 如果dir不以文件分隔符结尾，自动添加文件分隔符
        String tmpDirName = dirName;
        if (!dirName.endsWith(File.separator)) {
            tmpDirName = dirName + File.separator;
        }
        // A trailing separator is added to the path first; the resulting File names the same
        // directory.
        File dirFile = new File(tmpDirName);
        // 如果dir对应的文件不存在，或者不是一个目录，则退出
        if (!dirFile.exists() || !dirFile.isDirectory()) {
            return false;
        }
        boolean flag = true;
        // 删除文件夹下的所有文件(包括子目录)
        File[] files = dirFile.listFiles();
        // Entries are removed depth-first, and the first failure stops the loop so the directory
        // itself is kept.
        for (int i = 0; i < files.length; i++) {
            // 删除子文件
            if (files[i].isFile()) {
                flag = deleteFile(files[i].getAbsolutePath());
                if (!flag)
                    break;
            } // 删除子目录
            else {
                flag = deleteDirectory(files[i].getAbsolutePath());
                if (!flag)
                    break;
            }
        }
        if (!flag)
            return false;
        // 删除当前目录
        if (dirFile.delete()) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * 删除文件或目录
     *
     * @param filePath$Name 要删除的文件或目录的路径
     * @return 删除成功返回true，否则返回false
     */
    public boolean DeleteFolder(String filePath$Name) {
        // Returns false for a missing path; otherwise dispatches to deleteFile or deleteDirectory.
        File file = new File(filePath$Name);
        // 如果文件路径所对应的文件存在，并且是一个文件，则直接删除
        if (!file.exists()) {
            return false;
        } else {
            if (file.isFile()) {
                return deleteFile(filePath$Name);
            } else {
                return deleteDirectory(filePath$Name);
            }
        }
    }

    /**
     * Starts the upload through IMUploaderHelper; connect and send-ack logs are flagged as connect
     * logs. A nonzero start code is shifted by -10000 (e.g. -2 becomes -10002), so the caller sees
     * nonzero and clears the in-flight flag. Returns 0 once started.
     */
    public int uploadUserLogToS3(String logPath, final String ulUrl, final String dlUrl, final String reportUrl, final int userLogType){
        if(logPath == null || logPath.isEmpty()){
            return -1;
        }
        final long startTime = System.currentTimeMillis();
        IMUploadListener lst = new IMUploadListener() {
            @Override
            public void onIMUploadProgress(IMUploaderContext uploadContext) {

            }

            @Override
            public void onIMUploadSuccessed(IMUploaderContext uploadContext) {
                // The flag is cleared first, so a new upload may start while the report below is
                // still being sent.
                mUploadingUserLogState = false;
                String dlUrl = null;
                boolean successed = true;
                // The upload counts as successful only with a valid context and a non-empty
                // download URL (fdl) in its token data.
                if(uploadContext == null){
                    successed = false;
                } else if(uploadContext.invalid()){
                    successed = false;
                } else {
                    IMUploadTokenModel uploadModel = uploadContext.mUploadModel;
                    if (uploadModel != null) {
                        IMUploadTokenModel.IMUploadTokenDataModel data = uploadModel.data;
                        if(data != null){
                            dlUrl = data.fdl;
                        }
                    }
                    if(dlUrl == null || dlUrl.isEmpty()){
                        successed = false;
                    }
                }
                long deltaUploadTime = System.currentTimeMillis() - startTime;
                IMCore.writeLogContent(true, "IM_USER_LOG_UPLOAD_TO_S3_RESPONSE(" + successed + ") ULDELAY(" + deltaUploadTime + ") RPURL(" + reportUrl + ") DLURL(" + dlUrl + ")");
                // The report's logType is 1 for connect logs and 0 for all other types.
                reportUploadUserLog(successed ? 0 : -1, 200, reportUrl, dlUrl, deltaUploadTime, userLogType == LvImLogs.CM_LogTypes_Connect? 1 : 0);
                // For connect and send-ack logs, the log folder and the zip are deleted and
                // IMCore's logger for that type is reset; other log types keep their files.
                if (userLogType == LvImLogs.CM_LogTypes_Connect || userLogType == LvImLogs.CM_LogTypes_SendAck ) {
                    String userLogPath = getLogPath(userLogType);
                    try {
                        DeleteFolder(userLogPath);
                        DeleteFolder(logPath);
                        IMCore.resetLogger(userLogType);
                    } catch (Exception ex){
                        ex.printStackTrace();
                    }
                }
            }

            @Override
            public void onIMUploadFailed(IMUploaderContext uploadContext, int errCode, String errMsg, int responseCode, String responseErrMsg) {
                // A failed upload is only logged; no report is sent.
                mUploadingUserLogState = false;
                long deltaUploadTime = System.currentTimeMillis() - startTime;
                IMCore.writeLogContent(true, "IM_USER_LOG_UPLOAD_TO_S3_FAILED ECODE(" + errCode + ") RCODE(" + responseCode + ") ULDELAY(" + deltaUploadTime + ") EMSG(" + errMsg + ") RMSG(" + responseErrMsg + ") RPURL(" + reportUrl + ")");
            }
        };
        boolean isConnectLog = false;
        if (userLogType == LvImLogs.CM_LogTypes_Connect || userLogType == LvImLogs.CM_LogTypes_SendAck) {
            isConnectLog = true;
        }
        int result = IMUploaderHelper.uploadUserLogToAS3(logPath,lst, isConnectLog);
        if(result != 0){
            result = result - 10000;
            return result;
        }
        return 0;
    }

    /**
     * Returns 0 in every case; with no report URL nothing is sent, and the outcome of the POST is
     * only logged. The report carries the common parameters plus error code, HTTP code, download
     * URL, upload delay, log type and country.
     */
    public int reportUploadUserLog(int errCode, int responseCode, String reportUrl, String dlUrl, long deltaUploadTime, int logType){
        if(reportUrl == null || reportUrl.isEmpty()){
            return  0;
        }
        Map<String,String> params = getHttpCommonParams();
        params.put("ecode", errCode + "");
        params.put("rcode", responseCode + "");
        // A null download URL is sent as the text "null".
        params.put("dlUrl", dlUrl + "");
        params.put("ulDelay", deltaUploadTime + "");
        String countryCode = "";
        IMConfig config = LVIMSDK.sharedInstance().getConfig();
        if (config != null && config.mAppUserCountry != null) {
            countryCode = config.mAppUserCountry;
        }
        params.put("logType", logType + "");
        params.put("countrycode", countryCode);
        final String finalIsoCode = countryCode;
        boolean post = IMHttpHelper.easyPOST(reportUrl, params, new IMHttpClient.CMHttpEventListener() {
            @Override
            public void onCMHttpEventFailed(IMHttpRequest req, IMHttpResponse response) {
                int errCode = response != null ? response.mErrorCode : 0;
                int responseCode = response != null ? response.mResponseCode : 0;
                String responseMsg = response != null ? response.mResponseMessage : "";
                IMCore.writeLogContent(true, "IM_USER_LOG_REPORT_FAILED ECODE(" + errCode + ") RCODE(" + responseCode + ") ULDELAY(" + deltaUploadTime + ") RPURL(" + reportUrl + ") DLURL(" + dlUrl + ") COUNTRYCODE(" + finalIsoCode + ") RMSG(" + responseMsg + ")");
            }

            @Override
            public void onCMHttpEventSuccessed(IMHttpRequest req, IMHttpResponse response) {
                int errCode = response != null ? response.mErrorCode : 0;
                int responseCode = response != null ? response.mResponseCode : 0;
                IMCore.writeLogContent(true, "IM_USER_LOG_REPORT_RESPONSE ECODE(" + errCode + ") RCODE(" + responseCode + ") ULDELAY(" + deltaUploadTime  + ") RPURL(" + reportUrl + ") COUNTRYCODE(" + finalIsoCode + ") DLURL(" + dlUrl + ")");
            }
        });
        IMCore.writeLogContent(true, "IM_USER_LOG_REPORTING(" + post + ") ECODE(" + errCode + ") RCODE(" + responseCode + ") ULDELAY(" + deltaUploadTime + ") RPURL(" + reportUrl + ") COUNTRYCODE(" + countryCode + ") DLURL(" + dlUrl + ")");
        return 0;
    }

    /**
     * Acts only when IMCore holds a non-empty switched host: it removes that host, restores the
     * configured host when present, clears the server config, resets the query state, and
     * disconnects and resets IMCore, mirroring the switch-on path. With no stored host nothing
     * changes.
     */
    public void changeHostBackToAWS(){
        String configHost = IMCore.loadIMSwitchIBMHost();
        if(configHost.length() > 0){
            IMCore.removeIMSwitchIBMHost();
            IMConfig config = LVIMSDK.sharedInstance().getConfig();
            if(config != null && config.host != null){
                LVIMSDK.sharedInstance().setHost(config.host);
                IMCore.writeLogContent(true, "IM_HOST_CHANGE_TO_AWS(" + config.host + ")");
            }
            IMCore.setIMServerConfig("");
            IMCore.applyIMServerConfig();
            resetQueryState();
            IMCore.disconnect(false);
            IMCore.reset(false, false, true);
        }
    }
}
