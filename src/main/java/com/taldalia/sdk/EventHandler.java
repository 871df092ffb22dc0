/*
 * A process-wide broadcaster: onEvent calls every registered listener in registration order with
 * the same arguments. Untagged adds may repeat a listener, while tagged adds keep one per tag.
 */
package com.taldalia.sdk;

import android.content.Context;

import com.taldalia.sdk.log.MonitorLog;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Hands each SDK event to every listener. A listener may send another event while it is called.
 */
public class EventHandler {
    private static EventHandler instance;
    /**
     * This is a copy-on-write list, so onEvent iterates a snapshot. A listener added or removed
     * while an event is being delivered counts only from the next event.
     */
    private final List<IEventListener> listeners = new CopyOnWriteArrayList<>();
    private final Map<String, IEventListener> taggedListeners = new HashMap<>();

    public static EventHandler getInstance() {
        if (instance == null) {
            instance = new EventHandler();
        }
        return instance;
    }

    public void addListener(IEventListener listener) {
        listeners.add(listener);
    }

    /**
     * Replaces the listener kept under the tag.
     */
    public void addListener(IEventListener listener, String tag) {
        // Re-registering the same object under the same tag removes it and appends it again, so it
        // moves to the end instead of being called twice.
        IEventListener old = taggedListeners.put(tag, listener);
        if (old != null) {
            listeners.remove(old);
        }
        listeners.add(listener);
    }

    public void onEvent(Context context, int eventType, boolean success, String msg, Object obj) {
        for (IEventListener listener : listeners) {
            listener.onEvent(context, eventType, success, msg, obj);
        }
    }

    public void makeCallLog(String call) {
        MonitorLog.write("call " + call);
    }
}
