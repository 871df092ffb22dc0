/*
 * A debug hook for extended functions. init loads two tables keyed by function id from an optional
 * asset. The before and after checks look up the id, report the configured result through
 * TaldaLiaSDK, and return true so the caller stops. The context and data arguments of the checks
 * are not used.
 */
package com.taldalia.sdk.extension.plugin.debug;

import android.content.Context;

import com.taldalia.sdk.TaldaLiaSDK;
import com.taldalia.sdk.log.TaldaLiaLog;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

/**
 * Answers extended functions from the optional asset taldalia_ext_mock.json:
 * {"before":{"id":{"success":..,"msg":..}},"after":{...}}. Ids under "before" are answered instead
 * of their handler, ids under "after" only when no handler takes them.
 */
public class ExtFunctionMockDataHandler {

    private static final String MOCK_FILE = "taldalia_ext_mock.json";

    private static JSONObject before;
    private static JSONObject after;

    /**
     * Reads the mock file; without it (or with a broken one) nothing is answered.
     */
    public static void init(Context context) {
        // Both tables are cleared first, so a re-init with a missing or broken file turns mocking
        // off instead of keeping the old answers.
        before = null;
        after = null;
        try (InputStream in = context.getAssets().open(MOCK_FILE)) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int n;
            // Copies the whole asset in 4 KB chunks before parsing, because JSONObject needs the
            // complete text.
            while ((n = in.read(buffer)) != -1) {
                out.write(buffer, 0, n);
            }
            JSONObject json = new JSONObject(new String(out.toByteArray(), StandardCharsets.UTF_8));
            before = json.optJSONObject("before");
            after = json.optJSONObject("after");
            TaldaLiaLog.d("ExtFunctionMockDataHandler loaded " + MOCK_FILE);
        } catch (IOException e) {
            // A missing asset is the normal case, so it is logged only at debug level.
            TaldaLiaLog.d("ExtFunctionMockDataHandler no mock file");
        } catch (JSONException e) {
            TaldaLiaLog.e("ExtFunctionMockDataHandler bad mock file: " + e.toString());
        }
    }

    public static boolean handleExtendedFunctionBefore(Context context, int functionId, String data) {
        return answer(before, functionId);
    }

    public static boolean handleExtendedFunctionAfter(Context context, int functionId, String data) {
        return answer(after, functionId);
    }

    private static boolean answer(JSONObject table, int functionId) {
        // Ids are matched as strings: function 1008 looks up key "1008". An entry that is not an
        // object counts as absent.
        JSONObject item = table == null ? null : table.optJSONObject(String.valueOf(functionId));
        if (item == null) {
            return false;
        }
        TaldaLiaLog.d("ExtFunctionMockDataHandler answers " + functionId);
        // An entry with missing fields still answers, as success true with an empty message, so {}
        // is a valid mock.
        TaldaLiaSDK.getInstance().onExtendedFunctionInterfaceResult(functionId
                , item.optBoolean("success", true), item.optString("msg", ""));
        return true;
    }
}
