// Stand-in for the Adjust attribution SDK (com.adjust.sdk, not served here); it contacts nothing.
// It keeps the config and the events it is given. What Adjust's server or the device would supply
// (attribution, adid, ad ids) stays null until a test sets it.
package com.adjust.sdk;

import android.content.Context;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class Adjust {
    public static volatile AdjustConfig config;
    public static final List<AdjustEvent> events = new CopyOnWriteArrayList<>();
    public static volatile AdjustAttribution attribution;
    public static volatile String adid;
    public static volatile String googleAdId;
    public static volatile String amazonAdId;

    public static void onCreate(AdjustConfig adjustConfig) {
        config = adjustConfig;
    }

    public static void trackEvent(AdjustEvent event) {
        events.add(event);
    }

    public static AdjustAttribution getAttribution() {
        return attribution;
    }

    public static String getAdid() {
        return adid;
    }

    public static String getAmazonAdId(Context context) {
        return amazonAdId;
    }

    public static void getGoogleAdId(Context context, OnDeviceIdsRead onDeviceIdsRead) {
        // Calls back at once on the caller's thread, unlike Adjust, which reads the id in the
        // background first.
        onDeviceIdsRead.onGoogleAdIdRead(googleAdId);
    }
}
