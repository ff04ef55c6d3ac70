package com.app.aza;

import android.os.AsyncTask;

import com.app.aza.app.G;

import java.io.ByteArrayOutputStream;
import java.io.File;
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
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            body.write(("--" + boundary + "\r\nContent-Disposition: form-data; name=\"file\"; filename=\""
                    + file.getName() + "\"\r\nContent-Type: image/jpeg\r\n\r\n").getBytes("UTF-8"));
            body.write(Files.readAllBytes(file.toPath()));
            body.write(("\r\n--" + boundary + "--\r\n").getBytes("UTF-8"));
            return Webservice.post(G.host + "upload", "multipart/form-data; boundary=" + boundary, body.toByteArray());
        } catch (Exception e) {
            e.printStackTrace();
            return "";
        }
    }
}
