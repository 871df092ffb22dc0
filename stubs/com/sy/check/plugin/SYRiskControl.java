/*
 * Stand-in for the risk-control service, which cannot be had here: init succeeds for an activity and
 * a non-empty key; the data it is handed is kept and logged.
 */
package com.sy.check.plugin;

import android.app.Activity;
import android.text.TextUtils;
import android.util.Log;

import com.sy.check.plugin.callback.SYCallback;

import java.util.Arrays;

public class SYRiskControl {
    private static final String TAG = "SYRiskControl";
    private static SYRiskControl instance;
    private String gameId;
    private String domainName;
    private String[] roleInfo;

    public static SYRiskControl getInstance() {
        if (instance == null) {
            instance = new SYRiskControl();
        }
        return instance;
    }

    public void init(Activity activity, String key, SYCallback callback) {
        callback.result(activity != null && !TextUtils.isEmpty(key));
    }

    public void dataAcquisition(String gameId) {
        this.gameId = gameId;
        Log.d(TAG, "dataAcquisition gameId=" + gameId);
    }

    public void setDomainName(String domainName) {
        this.domainName = domainName;
        Log.d(TAG, "setDomainName " + domainName);
    }

    public void setRoleInfo(String accountId, String roleId, String roleName, String serverName, String serverId, String gameJson) {
        roleInfo = new String[]{accountId, roleId, roleName, serverName, serverId, gameJson};
        Log.d(TAG, "setRoleInfo " + Arrays.toString(roleInfo));
    }

    public void unDataAcquisition() {
        Log.d(TAG, "unDataAcquisition gameId=" + gameId + " domain=" + domainName);
    }
}
