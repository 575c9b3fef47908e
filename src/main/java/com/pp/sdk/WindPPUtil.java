/*
 * Stores the app's package name in pkgname each time getUMengName reads and returns it.
 */
package com.pp.sdk;

import android.content.Context;

public class WindPPUtil {
    public static String pkgname = "";

    public static String getUMengName(Context context) {
        pkgname = context.getPackageName();
        return pkgname;
    }
}
