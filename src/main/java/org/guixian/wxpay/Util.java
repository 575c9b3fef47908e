package org.guixian.wxpay;

import android.content.Context;
import android.graphics.Bitmap;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class Util {

    public static byte[] httpGet(String url) {
        return send(url, null);
    }

    public static byte[] bmpToByteArray(Bitmap bmp, boolean needRecycle) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        bmp.compress(Bitmap.CompressFormat.PNG, 100, out);
        if (needRecycle) {
            bmp.recycle();
        }
        return out.toByteArray();
    }

    /** POSTs the url's query, with name and key, as a form body to the url's path. */
    public static byte[] sendGetToPost(Context context, String url, String name, String key) {
        String[] parts = url.split("\\?", 2);
        return send(parts[0], (parts.length > 1 ? parts[1] + "&" : "") + "name=" + name + "&key=" + key);
    }

    /** GETs the url, or POSTs the form body when there is one; the reply's bytes, null on failure. */
    private static byte[] send(String url, String body) {
        try {
            HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
            if (body != null) {
                conn.setDoOutput(true);
                conn.getOutputStream().write(body.getBytes("UTF-8"));
            }
            try (InputStream in = conn.getInputStream()) {
                return in.readAllBytes();
            } finally {
                conn.disconnect();
            }
        } catch (Exception e) {
            return null;
        }
    }
}
