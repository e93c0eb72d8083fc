/*
 * Static helpers for the bridge layer. They store and read string pairs in private shared
 * preferences, turn a local file path into a Uri other apps can open, and URL-encode or URL-decode
 * strings. The preferences helpers use their key argument as the preferences file name, so
 * saveData and getData meet only when both are given the same file name. The encoding helpers
 * return an empty string for null, empty or failing input instead of throwing.
 */
package org.cocos2dx.javascript;

import androidx.core.content.FileProvider;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.Iterator;
import java.util.Map;

public class CommonUtil {
    //存储推荐链接
    public static String referer = "";

    /**
     * Each entry is written and committed in turn, so an entry whose key is already stored
     * replaces the old value. An empty map writes nothing.
     */
    public static void saveData(Context context, String key, Map<String, String> vals) {
        SharedPreferences sharedPre = context.getSharedPreferences(key, Context.MODE_PRIVATE); //私有数据
        SharedPreferences.Editor editor = sharedPre.edit(); //编辑文件
        Iterator<Map.Entry<String, String>> iter = vals.entrySet().iterator();
        String itemKey, itemVal;
        while (iter.hasNext()) {
            Map.Entry<String, String> entry = iter.next();
            itemKey = entry.getKey();
            itemVal = entry.getValue();
            editor.putString(itemKey, itemVal);
            editor.commit();
        }
    }

    /**
     * Reads the entry named val from the preferences file named key, giving "" when it is absent;
     * for example, getData(ctx, "referrer_file", "referrerCode") reads the value that AdjustHelper
     * stores.
     */
    public static String getData(Context context, String key, String val) {
        SharedPreferences sharedPre = context.getSharedPreferences(key, Context.MODE_PRIVATE); //私有数据
        return sharedPre.getString(val, "");
    }

    public static String getShareText() {
        return "Play Rummy and TeenPatti easily Win 5000Rs Cash! Click to Win";
    }

    public static Uri getLocalUri(Activity activity, String localUrl) {
        File outputImage;
        if (localUrl.contains("file://")) {
            localUrl = localUrl.substring(6);
        }
        outputImage = new File(localUrl);
        if (!outputImage.exists()) {
            return null;
        }
        Uri imageUri;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            imageUri = FileProvider.getUriForFile(activity.getApplicationContext(), activity.getPackageName() + ".FileProvider", outputImage);
        } else {
            imageUri = Uri.fromFile(outputImage);
        }
        return imageUri;
    }

    public static String toURLDecoder(String encodeUrl) {
        // Null and empty input both give "", as do an unsupported encoding and a malformed escape.
        if (encodeUrl == null || encodeUrl.equals("")) {
            return "";
        }
        String decodeUrl;
        try {
            // The string's bytes in the platform charset are read back as UTF-8 before decoding.
            // Decoding turns + into a space and %xx into bytes, so "a+b%26c" gives "a b&c".
            decodeUrl = URLDecoder.decode(new String(encodeUrl.getBytes(), "UTF-8"), "UTF-8");
        } catch (UnsupportedEncodingException | IllegalArgumentException e) {
            decodeUrl = "";
            e.printStackTrace();
        }
        return decodeUrl;
    }

    /**
     * Form-encodes as UTF-8, so a space becomes + and & becomes %26: "a b&c" gives "a+b%26c".
     */
    public static String toURLEncoded(String decodeUrl) {
        if (decodeUrl == null || decodeUrl.equals("")) {
            return "";
        }

        try {
            return URLEncoder.encode(new String(decodeUrl.getBytes(), "UTF-8"), "UTF-8");
        } catch (Exception e) {
            return "";
        }
    }

}
