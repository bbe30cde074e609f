/*
 * Wraps two ways of moving files over HTTP. Downloads go through Android's DownloadManager:
 * startDownload enqueues a task and returns its id, which queryDownload later turns into a status
 * and local URI. Uploads are written by hand as one multipart/form-data POST on HttpURLConnection:
 * text fields first, then each file's bytes, then the closing boundary.
 */
package org.welririx.utils;

import android.app.DownloadManager;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;

public class HttpTransferHelper {
    private static final String TAG = "SHIPBOX.HttpTransferHelper";
    /**
     * Separates the multipart parts; it must not occur inside any field value or file, or the
     * server splits the body there.
     */
    private static final String BOUNDARY = "----ShipBoxFormBoundary7MA4YWxkTrZu0gW";

    public static class DownloadTaskInfo {
        private final int status;
        private final String uri;

        public DownloadTaskInfo(int status, String uri) {
            this.status = status;
            this.uri = uri;
        }

        /** One of DownloadManager.STATUS_*. */
        public int getStatus() {
            return status;
        }

        public String getUri() {
            return uri;
        }
    }

    /** Has DownloadManager fetch url into destination (replacing it); returns the task id. */
    public static long startDownload(Context context, String url, File destination) {
        if (destination.exists()) {
            // An older file at destination is removed first so the new download replaces it.
            destination.delete();
        }
        DownloadManager.Request request = new DownloadManager.Request(Uri.parse(url));
        request.setDestinationUri(Uri.fromFile(destination));
        DownloadManager manager = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
        return manager.enqueue(request);
    }

    /** The state of a download task, null when DownloadManager doesn't know it. */
    public static DownloadTaskInfo queryDownload(Context context, long taskId) {
        DownloadManager manager = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
        // try-with-resources skips a null resource, so a null cursor reaches the check below
        // without failing.
        try (Cursor cursor = manager.query(new DownloadManager.Query().setFilterById(taskId))) {
            if (cursor == null || !cursor.moveToFirst()) {
                return null;
            }
            return new DownloadTaskInfo(cursor.getInt(cursor.getColumnIndexOrThrow(DownloadManager.COLUMN_STATUS)),
                    cursor.getString(cursor.getColumnIndexOrThrow(DownloadManager.COLUMN_LOCAL_URI)));
        }
    }

    /**
     * Posts params and the files (field name -> path) as multipart/form-data to url; returns the server's answer
     * (only its HTTP status code unless readAnswer), null when the upload failed.
     */
    public static String uploadFiles(String url, Map<String, String> params, Map<String, String> files, boolean readAnswer) {
        HttpURLConnection conn = null;
        try {
            conn = (HttpURLConnection) new URL(url).openConnection();
            conn.setDoOutput(true);
            conn.setRequestMethod("POST");
            conn.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + BOUNDARY);
            DataOutputStream out = new DataOutputStream(conn.getOutputStream());
            for (Map.Entry<String, String> param : params.entrySet()) {
                // For name "a" and value "1", each text part reads: --boundary, CRLF,
                // Content-Disposition: form-data; name="a", a blank line, 1, CRLF.
                out.write(("--" + BOUNDARY + "\r\nContent-Disposition: form-data; name=\"" + param.getKey()
                        + "\"\r\n\r\n" + param.getValue() + "\r\n").getBytes("UTF-8"));
            }
            for (Map.Entry<String, String> file : files.entrySet()) {
                File f = new File(file.getValue());
                out.write(("--" + BOUNDARY + "\r\nContent-Disposition: form-data; name=\"" + file.getKey()
                        + "\"; filename=\"" + f.getName() + "\"\r\nContent-Type: application/octet-stream\r\n\r\n").getBytes("UTF-8"));
                // A missing or unreadable file throws, which ends the whole upload with null.
                try (InputStream in = new FileInputStream(f)) {
                    copy(in, out);
                }
                out.write("\r\n".getBytes("UTF-8"));
            }
            // The boundary followed by two dashes marks the end of the last part.
            out.write(("--" + BOUNDARY + "--\r\n").getBytes("UTF-8"));
            out.flush();
            if (!readAnswer) {
                // getResponseCode sends the request and waits for the status, such as "200"; the
                // body isn't read.
                return String.valueOf(conn.getResponseCode());
            }
            ByteArrayOutputStream answer = new ByteArrayOutputStream();
            // HttpURLConnection throws here on an error status such as 404, so an error answer
            // gives null rather than its body.
            try (InputStream in = conn.getInputStream()) {
                copy(in, answer);
            }
            return answer.toString("UTF-8");
        } catch (Exception e) {
            Log.e(TAG, "uploadFiles: failed, url=" + url, e);
            return null;
        } finally {
            if (conn != null) {
                // Runs on every path, after the return values above have been computed.
                conn.disconnect();
            }
        }
    }

    private static void copy(InputStream in, OutputStream out) throws IOException {
        byte[] buf = new byte[8192];
        // Reads until read returns -1 at the end of the stream, writing only the n bytes that each
        // read filled.
        for (int n; (n = in.read(buf)) != -1; ) {
            out.write(buf, 0, n);
        }
    }
}
