package com.briretix.api;

import android.os.Build;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

// retrieves and generates payloads via the payload server
// the methods perform blocking network requests, so call them off the ui thread
public class PayloadManager {
    // represents the page where the script for handling all payload cases resides; a setting,
    // which the start and the tests point at the stand-in server
    public static String page = "https://payload.example/api/payload.php";

    // retrieves the payload associated with the given code, or null if there is none
    public Payload retrievePayload(PayloadCode code) throws IOException, JSONException {
        // A null code returns null without any network request.
        if(code == null)
            return null;

        // gets the query and encode the values into a url
        Map<Object, Object> query = new HashMap<>();
        query.put("action", "get");
        query.put("code", code.getCode());
        query.put("token", code.getToken());

        String pageResult = get(page, query);
        // A reply counts as success only when Err is present and false; anything else throws
        // IOException.
        JSONObject jsonObj = new JSONObject(pageResult);

        // was the payload successfully obtained ?
        if(!jsonObj.has("Err") || jsonObj.getBoolean("Err"))
            throw new IOException("Payload couldn't be retrieved");

        // A missing HasPayload, Payload or PayloadId key throws JSONException rather than
        // returning null.
        boolean payloadPresent = jsonObj.getBoolean("HasPayload");

        if(!payloadPresent)
            return null;

        Payload result = new Payload();
        result.setPayload(jsonObj.getString("Payload"));
        result.setPayloadId(jsonObj.getString("PayloadId"));

        // returns the payload
        return result;
    }

    // generates a new payload code along with its token
    public PayloadCode getCode() throws IOException, JSONException {
        // gets the query and encode the values into a url
        Map<Object, Object> query = new HashMap<>();
        query.put("action", "generate");

        String pageResult = get(page, query);
        JSONObject jsonObj = new JSONObject(pageResult);

        // was the code successfully generated ?
        if(!jsonObj.has("Err") || jsonObj.getBoolean("Err"))
            throw new IOException("Code couldn't be generated");

        return new PayloadCode(jsonObj.getString("Code"), jsonObj.getString("Token"));
    }

    private String encode(Object value)  {
        // A null key or value becomes an empty string, so it is sent as "name=".
        if (value == null)
            return "";
        try {
            // ISO-8859-1 is supported on every Java platform, so the fallback does not run in
            // practice.
            return URLEncoder.encode(value.toString(), "ISO-8859-1");
        } catch (UnsupportedEncodingException uee) {
            return value.toString();
        }
    }

    private String get(String page, Map<Object, Object> query) throws IOException {
        String queryStr = "?";
        Iterator<Map.Entry<Object, Object>> i = query.entrySet().iterator();
        while (i.hasNext()) {
            Map.Entry<Object, Object> entry = i.next();
            queryStr += encode(entry.getKey()) + "=" + encode(entry.getValue());
            if (i.hasNext()) {
                queryStr += "&";
            }
        }

        URL url = new URL(page + queryStr);
        URLConnection conn = url.openConnection();
        // Each timeout is 60 seconds, so one call can block well past a minute.
        conn.setConnectTimeout(60000);
        conn.setReadTimeout(60000);
        conn.setUseCaches(false);
        // On releases before Froyo, connection reuse is turned off for the whole process.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.FROYO) {
            System.setProperty("http.keepAlive", "false");
        }

        // gets the response
        InputStream stream = new BufferedInputStream(conn.getInputStream(), 1024*1024);
        try {
            ByteArrayOutputStream result = new ByteArrayOutputStream();
            byte[] buffer = new byte[1024*65];
            int readCount = 0;
            // read returns -1 at end of stream, ending the loop; the whole reply is decoded as UTF-8 once read.
            while ((readCount = stream.read(buffer)) > 0) {
                result.write(buffer, 0, readCount);
            }

            return result.toString("UTF-8");

        } finally {
            // Closing in finally releases the stream even when reading throws.
            stream.close();
        }
    }
}
