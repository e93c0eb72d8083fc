// Stand-in for the game engine's activity (org.cocos2dx.lib, not served here). No renderer runs:
// the engine's GL thread is the main looper (see Cocos2dxHelper).
package org.cocos2dx.lib;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;

public class Cocos2dxActivity extends Activity {
    private static Context sContext;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Only records the context, while the Cocos2d-x activity also builds its GL view and
        // engine here.
        sContext = this;
    }

    public static Context getContext() {
        return sContext;
    }

    public void runOnGLThread(Runnable runnable) {
        Cocos2dxHelper.runOnGLThread(runnable);
    }
}
