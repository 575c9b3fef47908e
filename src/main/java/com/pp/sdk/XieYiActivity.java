package com.pp.sdk;

import android.content.Context;

public class XieYiActivity {

    /** The user-agreement status saved on this device: 1 once agreed, else 0. */
    public static int getYH_XY_sts(Context context) {
        return context.getSharedPreferences("xieyi", Context.MODE_PRIVATE).getInt("yh_xy_sts", 0);
    }
}
