/*
 * Stand-in for the device string tools, whose server cannot be had here: the device string is a
 * random one, made once and kept in SharedPreferences.
 */
package com.sywl.tools;

import android.content.Context;
import android.content.SharedPreferences;

import com.sywl.tools.deviceStr.IDevStrListener;

import java.util.UUID;

public class ApplicationInformationUtils {
    private static ApplicationInformationUtils instance;
    private Context appContext;

    public static ApplicationInformationUtils getInstance() {
        if (instance == null) {
            instance = new ApplicationInformationUtils();
        }
        return instance;
    }

    private SharedPreferences prefs(Context context) {
        return (context != null ? context : appContext).getSharedPreferences("sywl_tools", Context.MODE_PRIVATE);
    }

    public void onAppAttach(Context base) {
        appContext = base;
    }

    public void initServerDevStr(Context context, IDevStrListener listener) {
        String devStr = getDevStr(context);
        if (devStr.isEmpty()) {
            devStr = UUID.randomUUID().toString().replace("-", "");
            prefs(context).edit().putString("dev_str", devStr).apply();
        }
        listener.onSuccess(devStr);
    }

    /**
     * "" until initServerDevStr has run.
     */
    public String getDevStr(Context context) {
        return prefs(context).getString("dev_str", "");
    }
}
