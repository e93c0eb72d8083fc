// Stand-in for the game engine's Java-to-JavaScript bridge (org.cocos2dx.lib, not served here).
// No JavaScript engine runs here: each script it is given is logged under its tag instead.
package org.cocos2dx.lib;

import android.util.Log;

public class Cocos2dxJavascriptJavaBridge {
    public static final String TAG = "Cocos2dxJavascriptJavaBridge";

    public static void evalString(String value) {
        Log.i(TAG, value);
    }
}
