/*
 * Streams one local file to the server's upload path on a background thread, reporting the percent
 * sent as it goes. It then hands the trimmed answer text to onResult on the main thread. Any I/O
 * error, a missing file included, yields null instead. The entity fields only ride along for the
 * callbacks' use.
 */
package com.ralnevio.tengxiantututongcheng.utils;

import android.os.AsyncTask;

import com.ralnevio.tengxiantututongcheng.core.http.HttpConfig;
import com.ralnevio.tengxiantututongcheng.data.entity.TaskInfoEntity;
import com.ralnevio.tengxiantututongcheng.data.entity.UploadImgEntity;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

/**
 * Uploads one image to the forum server. execute takes the local file, its server path and its thumbnail's server
 * path; onProgress gets the percent sent, onResult the server's answer ("1" when stored) or null when it could not
 * be sent.
 */
public abstract class UploadImgTask extends AsyncTask<String, Integer, String> {

    private UploadImgEntity imgEntity;
    private TaskInfoEntity taskEntity;

    public abstract void onResult(String data);

    public abstract void onProgress(Integer value);

    @Override
    protected String doInBackground(String... params) {
        File file = new File(params[0]);
        // A missing file throws FileNotFoundException here, which is an IOException, so the result
        // is null.
        try (InputStream in = new FileInputStream(file)) {
            // Both server paths go URL-encoded in the query, so bbs/p1/a.jpg becomes
            // bbs%2Fp1%2Fa.jpg.
            HttpURLConnection conn = (HttpURLConnection) new URL(HttpConfig.SERVER + HttpConfig.UPLOAD_PATH + "?pic="
                    + URLEncoder.encode(params[1], "UTF-8") + "&thumb=" + URLEncoder.encode(params[2], "UTF-8"))
                    .openConnection();
            long length = file.length();
            conn.setDoOutput(true);
            // The body length is fixed to the file size, so exactly that many bytes must be
            // written.
            conn.setFixedLengthStreamingMode(length);
            try (OutputStream out = conn.getOutputStream()) {
                byte[] buffer = new byte[8192];
                long sent = 0;
                for (int n; (n = in.read(buffer)) > 0; ) {
                    out.write(buffer, 0, n);
                    sent += n;
                    // Reports the percent of bytes sent: a 30000-byte file read in full 8192-byte
                    // chunks reports 27, 54, 81, then 100. An empty file ends the loop at once, so
                    // length 0 is never divided by.
                    publishProgress((int) (sent * 100 / length));
                }
            }
            // An HTTP error status makes getInputStream throw, which also returns null.
            return new String(conn.getInputStream().readAllBytes(), "UTF-8").trim();
        } catch (IOException e) {
            return null;
        }
    }

    @Override
    protected void onProgressUpdate(Integer... values) {
        onProgress(values[0]);
    }

    @Override
    protected void onPostExecute(String result) {
        onResult(result);
    }

    public UploadImgEntity getImgEntity() {
        return imgEntity;
    }

    public void setImgEntity(UploadImgEntity imgEntity) {
        this.imgEntity = imgEntity;
    }

    public TaskInfoEntity getTaskEntity() {
        return taskEntity;
    }

    public void setTaskEntity(TaskInfoEntity taskEntity) {
        this.taskEntity = taskEntity;
    }
}
