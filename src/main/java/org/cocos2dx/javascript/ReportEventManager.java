/*
 * Sends app events to Adjust. A lazily made single instance keeps the application context from
 * init, while reportEvent itself is static and needs no instance.
 */
package org.cocos2dx.javascript;

import android.content.Context;

import com.adjust.sdk.Adjust;
import com.adjust.sdk.AdjustEvent;

/**
 * Reports app events through the attribution SDK: the event name is the Adjust event token and
 * the value goes along as its "value" callback parameter.
 */
public class ReportEventManager {
    private static ReportEventManager instance;
    private Context context;

    public static ReportEventManager getInstance() {
        if (instance == null) {
            instance = new ReportEventManager();
        }
        return instance;
    }

    public void init(Context context) {
        // Keeps the application context rather than the activity, so holding it does not keep a
        // screen alive.
        this.context = context.getApplicationContext();
    }

    public static void reportEvent(String event, long value) {
        AdjustEvent adjustEvent = new AdjustEvent(event);
        // The long goes out as decimal text, for example 1500 becomes "1500"; the download test
        // checks that its success event carries this key.
        adjustEvent.addCallbackParameter("value", String.valueOf(value));
        Adjust.trackEvent(adjustEvent);
    }
}
