/*
 * Static bridge that forwards Unity-side calls to the SYRiskControl singleton, logging the
 * arguments first. init stores a callback and starts the library on Unity's current activity. The
 * library's boolean result is then relayed to whatever callback is stored at that moment. The
 * other methods pass their arguments straight through.
 */
package com.taldalia.gameguard;

import android.util.Log;

import com.sy.check.plugin.SYRiskControl;
import com.sy.check.plugin.callback.SYCallback;
import com.unity3d.player.UnityPlayer;

public class GameGuard {
    private static String _Tag = "Unity GameGuard";
    private static GuardCb _Cb;

    public static void init(String key, GuardCb cb){
        Log.d(_Tag, "init: " + key);
        // _Cb is static and is read only when a result arrives. If init is called again, the
        // result of the earlier init goes to the newer callback.
        _Cb = cb;
        SYRiskControl.getInstance().init(UnityPlayer.currentActivity, key, new SYCallback() {
            @Override
            public void result(boolean b) {
                Log.d(_Tag, "result: " + b);
                if (_Cb != null){
                    _Cb.onMsg(b);
                }
            }
        });
    }

    public static void dataAcquisition(String gameId) {
        Log.d(_Tag, "dataAcquisition: " + gameId);
        SYRiskControl.getInstance().dataAcquisition(gameId);
    }

    public static void setDomainName(String domainName) {
        SYRiskControl.getInstance().setDomainName(domainName);
    }

    public static void setRoleInfo(String accountId, String roleId, String roleName, String serverName, String serverId, String gameJson) {
        Log.d(_Tag, "setRoleInfo accountId : " + accountId);
        Log.d(_Tag, "setRoleInfo roleId : " + roleId);
        Log.d(_Tag, "setRoleInfo roleName : " + roleName);
        Log.d(_Tag, "setRoleInfo serverName : " + serverName);
        Log.d(_Tag, "setRoleInfo serverId : " + serverId);
        Log.d(_Tag, "setRoleInfo gameJson : " + gameJson);
        SYRiskControl.getInstance().setRoleInfo(accountId,roleId,roleName,serverName, serverId,gameJson);
    }

    public static void unDataAcquisition(){
        Log.d(_Tag, "unDataAcquisition");
        SYRiskControl.getInstance().unDataAcquisition();
    }
}
