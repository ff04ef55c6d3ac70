package com.app.aza;

import com.app.aza.app.G;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;

import org.apache.http.NameValuePair;

/**
 * Talks to the back-end: POSTs form fields and returns the answer as text.
 */
public class Webservice {

    /**
     * url is an action name, put after G.host, or a whole address. Returns "" when the call fails.
     */
    public static String readUrl(String url, ArrayList<NameValuePair> params) {
        try {
            StringBuilder form = new StringBuilder();
            for (NameValuePair pair : params) {
                if (form.length() > 0) form.append('&');
                form.append(URLEncoder.encode(pair.getName(), "UTF-8")).append('=')
                        .append(URLEncoder.encode(pair.getValue(), "UTF-8"));
            }
            HttpURLConnection connection = (HttpURLConnection) new URL(url.startsWith("http") ? url : G.host + url).openConnection();
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(15000);
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
            try (OutputStream out = connection.getOutputStream()) {
                out.write(form.toString().getBytes("UTF-8"));
            }
            return read(connection);
        } catch (Exception e) {
            e.printStackTrace();
            return "";
        }
    }

    /** The answer's body as UTF-8 text; "" for an error status. */
    static String read(HttpURLConnection connection) throws java.io.IOException {
        if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) return "";
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        try (InputStream in = connection.getInputStream()) {
            byte[] buffer = new byte[4096];
            for (int n; (n = in.read(buffer)) > 0; ) body.write(buffer, 0, n);
        }
        return body.toString("UTF-8");
    }
}
