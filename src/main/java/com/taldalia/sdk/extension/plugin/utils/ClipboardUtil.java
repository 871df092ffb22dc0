/*
 * Static helpers around the system clipboard service that do not throw. Every failure, including a
 * missing service, is logged and becomes false from write or null from read.
 */
package com.taldalia.sdk.extension.plugin.utils;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;

import com.taldalia.sdk.log.TaldaLiaLog;

/**
 * Plain text on the primary clip (extended functions 1052 and 1053).
 */
public class ClipboardUtil {

    public static boolean write(Context context, String text) {
        try {
            ClipboardManager cm = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
            if (cm == null) {
                return false;
            }
            // The label "text" is only the clip's description. The content is the given string,
            // which replaces any previous clip.
            cm.setPrimaryClip(ClipData.newPlainText("text", text));
            return true;
        } catch (Exception e) {
            TaldaLiaLog.e("ClipboardUtil write error: " + e.toString());
            return false;
        }
    }

    /**
     * Returns the text of the primary clip, or null when there is none.
     */
    public static String read(Context context) {
        try {
            ClipboardManager cm = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
            ClipData clip = cm == null ? null : cm.getPrimaryClip();
            if (clip == null || clip.getItemCount() == 0) {
                return null;
            }
            // Only the first item is read; coerceToText also turns a URI or intent item into text.
            CharSequence text = clip.getItemAt(0).coerceToText(context);
            return text == null ? null : text.toString();
        } catch (Exception e) {
            TaldaLiaLog.e("ClipboardUtil read error: " + e.toString());
            return null;
        }
    }
}
