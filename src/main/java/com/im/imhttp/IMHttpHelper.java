/*
 * Builds an IMHttpRequest and hands it to the shared IMHttpClient for a form POST, a GET or a
 * multipart upload. Each returns true once the request is queued; the actual outcome arrives later
 * through the listener. It also hashes a string or a file to 32-character lowercase MD5 hex.
 */
package com.im.imhttp;

import com.im.imhttp.IMHttpClient.CMHttpEventListener;
import com.im.imhttp.IMHttpUploadFile.CMHttpUploadFileListener;

import java.io.FileInputStream;
import java.io.InputStream;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.util.Map;

public class IMHttpHelper {
    public static boolean easyPOST(String url, Map<String, String> params, CMHttpEventListener listener) {
        return easyPOST(url, params, null, listener);
    }

    public static boolean easyPOST(String url, Map<String, String> params, Map<String, String> headers, CMHttpEventListener listener) {
        // A null config gives the default timeouts.
        IMHttpRequest req = new IMHttpRequest(null);
        // An invalid URL returns false before anything is queued.
        if (req.initialize(2, url) != 0) {
            return false;
        }
        req.putParams(params);
        return IMHttpClient.getInstance().post(req, headers, listener) == 0;
    }

    public static boolean easyGET(String url, Map<String, String> params, CMHttpEventListener listener) {
        IMHttpRequest req = new IMHttpRequest(null);
        if (req.initialize(1, url) != 0) {
            return false;
        }
        req.putParams(params);
        // easyGET sends no extra headers.
        return IMHttpClient.getInstance().get(req, null, listener) == 0;
    }

    // Posts a multipart form: the params as text parts, then the bytes of filePath as the part
    // named partName, whose Content-Disposition carries fileName under the parameter fileNameField.
    public static boolean easyUpload(IMHttpConfig config, String url, Map<String, String> params, Map<String, String> headers, String partName,
                                     String fileNameField, String filePath, String fileName, CMHttpEventListener listener, CMHttpUploadFileListener uploadListener) {
        IMHttpRequest req = new IMHttpRequest(config);
        if (req.initialize(2, url) != 0) {
            return false;
        }
        // The params are not passed to putParams here; they travel as multipart text parts, not as
        // a form body.
        req.mUpload = new IMHttpUploadFile(params, partName, fileNameField, filePath, fileName, uploadListener);
        return IMHttpClient.getInstance().post(req, headers, listener) == 0;
    }

    private static String hex(MessageDigest md) {
        // BigInteger(1, ...) reads the digest as positive, and %032x pads leading zeros, so a
        // digest starting with a zero byte still gives 32 characters.
        return String.format("%032x", new BigInteger(1, md.digest()));
    }

    /**
     * Returns null on any failure, including null input, where getBytes throws and the exception
     * is swallowed.
     */
    public static String getStringMD5(String s) {
        try {
            MessageDigest md = MessageDigest.getInstance("MD5");
            md.update(s.getBytes("UTF-8"));
            return hex(md);
        } catch (Exception e) {
        } catch (Throwable t) {
        }
        return null;
    }

    public static String getFileMD5(String path) {
        InputStream in = null;
        String md5 = null;
        try {
            MessageDigest md = MessageDigest.getInstance("MD5");
            in = new FileInputStream(path);
            byte[] buf = new byte[8192];
            // The file is read in 8 KB chunks, so a large file is never held in memory whole.
            for (int n; (n = in.read(buf)) > 0; ) {
                md.update(buf, 0, n);
            }
            md5 = hex(md);
        } catch (Exception e) {
        } catch (Throwable t) {
        }
        // The close sits outside the hashing try, so the file is closed even when reading fails;
        // md5 then stays null.
        try {
            if (in != null) {
                in.close();
            }
        } catch (Exception e) {
        }
        return md5;
    }
}
