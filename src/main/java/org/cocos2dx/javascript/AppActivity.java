/*
 * Runs the game screen. Before the engine activity starts, it can load the engine library from a
 * download folder. It then hands itself to the bridge, the image picker and the attribution
 * helper, so that their static calls have an activity to work with. Activity results and
 * permission answers go on to the image picker. The back key reads a flag that the scripts set
 * through the bridge.
 */
package org.cocos2dx.javascript;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import java.io.File;
import java.io.IOException;

import org.cocos2dx.lib.Cocos2dxActivity;

/**
 * The game screen: the engine's activity, which hands itself to the bridge, the image picker and
 * the attribution helper.
 */
public class AppActivity extends Cocos2dxActivity {
    // Folder of the engine library that the launcher downloaded; empty when none was.
    public static String libDirPath = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // With an empty path nothing is loaded here. With a set path, a missing or invalid file
        // makes System.load throw UnsatisfiedLinkError out of onCreate. The test with a three-byte
        // file relies on this.
        if (!TextUtils.isEmpty(libDirPath)) {
            // Loaded before the engine's activity starts.
            System.load(new File(libDirPath, "libcocos2djs.so").getAbsolutePath());
        }
        super.onCreate(savedInstanceState);

        // After this, TSJavaBridge.activity is this screen, and PaymentActivity starts the browser
        // from that field.
        TSJavaBridge.getInstance().init(this);
        ImagePicker.getInstance().init(this);
        AdjustHelper.getInstance().init(this);
        AdjustHelper.getInstance().initSDK(this);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // An IOException while handling the picked image is only printed, so the activity keeps
        // running.
        try {
            ImagePicker.getInstance().onActivityResult(requestCode, resultCode, data);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        ImagePicker.getInstance().onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    @Override
    public void onBackPressed() {
        // "1": the back key leaves to the home screen; otherwise the scripts keep the player here.
        if ("1".equals(TSJavaBridge.getInstance().canGotoHome)) {
            // super.onBackPressed is never called, so back never finishes the activity. Any value
            // other than "1" does nothing, and "1" only moves the whole task behind the home
            // screen.
            moveTaskToBack(true);
        }
    }
}
