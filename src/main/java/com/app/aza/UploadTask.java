package com.app.aza;

import android.os.AsyncTask;

import com.app.aza.app.G;

import java.io.File;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;

/**
 * Uploads the file at the given path (multipart, field "file") to the back-end's upload action, which
 * then serves it as G.domain + "/signature/" + its name. Answers the back-end's text, "" on failure.
 */
public class UploadTask extends AsyncTask<String, Void, String> {

    @Override
    protected String doInBackground(String... paths) {
        String boundary = "----aza" + System.currentTimeMillis();
        File file = new File(paths[0]);
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(G.host + "upload").openConnection();
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(30000);
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
            try (OutputStream out = connection.getOutputStream()) {
                out.write(("--" + boundary + "\r\nContent-Disposition: form-data; name=\"file\"; filename=\""
                        + file.getName() + "\"\r\nContent-Type: image/jpeg\r\n\r\n").getBytes("UTF-8"));
                out.write(Files.readAllBytes(file.toPath()));
                out.write(("\r\n--" + boundary + "--\r\n").getBytes("UTF-8"));
            }
            return Webservice.read(connection);
        } catch (Exception e) {
            e.printStackTrace();
            return "";
        }
    }
}
