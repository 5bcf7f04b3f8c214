/*
 * Describes one multipart upload: the form params, the file part's name, the file path, the file
 * name to report and a listener. IMHttpClient calls write on the open connection. mListener then
 * hears began before the request, progress while the file bytes are written, and success or
 * failure after the response.
 */
package com.im.imhttp;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.util.Map;

public class IMHttpUploadFile {
    public interface CMHttpUploadFileListener {
        void onCMHttpUploadFileBegan(IMHttpUploadFile f);

        void onCMHttpUploadFileProgress(IMHttpUploadFile f, int completed, int total, long userData);

        void onCMHttpUploadFileSuccessed(IMHttpUploadFile f, long userData);

        void onCMHttpUploadFileFailed(IMHttpUploadFile f, int errorCode, long userData);

        void onCMHttpUploadFileCanceled(IMHttpUploadFile f, long userData);
    }

    public interface CMHttpUploadIMFileListener {
        void onCMHttpEventFailed(IMHttpRequest req, IMHttpResponse resp);

        void onCMHttpUploadIMFileSuccessed(int code, String thumbnailUrl, String originalUrl);
    }

    private final Map<String, String> mParams;
    private final String mPartName;
    private final String mFileNameField;
    private final String mFilePath;
    private final String mFileName;
    /**
     * Package-private so IMHttpClient can report begin and end; it may be null, and every call
     * site checks for that.
     */
    final CMHttpUploadFileListener mListener;

    /**
     * Package-private; easyUpload is the shown caller that builds it.
     */
    IMHttpUploadFile(Map<String, String> params, String partName, String fileNameField, String filePath, String fileName, CMHttpUploadFileListener listener) {
        mParams = params;
        mPartName = partName;
        mFileNameField = fileNameField;
        mFilePath = filePath;
        mFileName = fileName;
        mListener = listener;
    }

    // Writes the multipart/form-data body: a text part per param, then the file part. Progress
    // counts the file bytes sent.
    void write(HttpURLConnection conn) throws Exception {
        // The boundary comes from nanoTime, so it differs between calls; it is assumed not to
        // occur in the params or the file.
        String boundary = "IMHttpBoundary" + Long.toHexString(System.nanoTime());
        StringBuilder sb = new StringBuilder();
        if (mParams != null) {
            for (Map.Entry<String, String> e : mParams.entrySet()) {
                // Names and values are written as they are, without escaping.
                sb.append("--").append(boundary).append("\r\nContent-Disposition: form-data; name=\"").append(e.getKey())
                        .append("\"\r\n\r\n").append(e.getValue()).append("\r\n");
            }
        }
        sb.append("--").append(boundary).append("\r\nContent-Disposition: form-data; name=\"").append(mPartName).append("\"; ")
                .append(mFileNameField).append("=\"").append(mFileName).append("\"\r\nContent-Type: application/octet-stream\r\n\r\n");
        byte[] head = sb.toString().getBytes("UTF-8");
        // The closing boundary adds the trailing "--" that ends the multipart body.
        byte[] tail = ("\r\n--" + boundary + "--\r\n").getBytes("UTF-8");
        File file = new File(mFilePath);
        InputStream in = new FileInputStream(file);
        try {
            // The size is read before streaming and the declared length is fixed from it, so the
            // file must not change size while it is sent.
            long total = file.length();
            conn.setDoOutput(true);
            conn.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
            // Content-Length is exactly head plus file plus tail; a mismatch in bytes written
            // makes the connection fail the request.
            conn.setFixedLengthStreamingMode(head.length + total + tail.length);
            OutputStream os = conn.getOutputStream();
            os.write(head);
            byte[] buf = new byte[8192];
            long done = 0;
            for (int n; (n = in.read(buf)) > 0; ) {
                os.write(buf, 0, n);
                done += n;
                if (mListener != null) {
                    // Progress is cumulative: a 20000-byte file read in full 8 KB chunks reports
                    // 8192, 16384 and 20000, each out of 20000.
                    mListener.onCMHttpUploadFileProgress(this, (int) done, (int) total, 0);
                }
            }
            os.write(tail);
            os.close();
        } finally {
            // The file is closed even when writing fails; the exception still reaches perform,
            // which marks the request failed.
            in.close();
        }
    }
}
