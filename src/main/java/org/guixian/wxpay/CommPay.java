package org.guixian.wxpay;

import android.os.Build;

import java.util.UUID;

public class CommPay {
    /** The pay server; the system property pay.host points it elsewhere. */
    public static String WEB_HOST = System.getProperty("pay.host", "http://127.0.0.1:8080/");

    public static String getDeviceID() {
        return UUID.nameUUIDFromBytes((Build.FINGERPRINT + Build.SERIAL).getBytes()).toString();
    }
}
