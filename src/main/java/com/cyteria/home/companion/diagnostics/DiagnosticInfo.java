/*
 * Builds an insertion-ordered map of app version parts and Android build fields, filled once in
 * the constructor; getInfo returns that map itself, not a copy.
 */
package com.cyteria.home.companion.diagnostics;

import android.os.Build;

import java.util.LinkedHashMap;

public class DiagnosticInfo {

    private final String appVersion;
    private final String buildTag;
    private LinkedHashMap<String,String> info;

    public DiagnosticInfo(String version, String tag) {
        appVersion = version;
        buildTag = tag;
        info = new LinkedHashMap<>();

        parseAppVersion();
        info.put("OS Version", "" + Build.VERSION.RELEASE);
        info.put("OS Version Int", "" + Build.VERSION.SDK_INT);
        info.put("Phone Brand", Build.MANUFACTURER);
        info.put("Phone Model", Build.MODEL);
        info.put("Phone Name", Build.MODEL);

    }

    public LinkedHashMap<String, String> getInfo() {
        return info;
    }

    private void parseAppVersion() {
        // Example: "1.4.2_beta_3" gives version "1.4.2" and sub version "beta_3"; "1.4.2" has
        // length 5, 5 >= 6 fails, so no sub version entry is added.
        String version = appVersion.split("_")[0];
        String subVersion = appVersion.length()>=version.length()+1?appVersion.substring(version.length()+1):null;

        info.put("App Version",version);
        if(null != subVersion) {
            info.put("App Sub Version",subVersion);
        }
    }
}
