/*
 * Gives one id per install. It reads the id from the device_file storage through CommonUtil; when
 * the stored value is empty (as on the first call) it makes a random UUID and saves it, so every
 * later call returns the same string.
 */
package org.cocos2dx.javascript;

import android.content.Context;
import android.text.TextUtils;

import java.util.Collections;
import java.util.UUID;

public class DeviceIdUtil {
    private static final String FILE = "device_file";
    private static final String KEY = "deviceId";

    /**
     * A random UUID made on the first call and kept in local storage, so it stays the same for
     * this install.
     */
    public static String getDeviceId(Context context) {
        String deviceId = CommonUtil.getData(context, FILE, KEY);
        if (TextUtils.isEmpty(deviceId)) {
            deviceId = UUID.randomUUID().toString();
            CommonUtil.saveData(context, FILE, Collections.singletonMap(KEY, deviceId));
        }
        return deviceId;
    }
}
