/*
 * Helpers shared by the tests. start builds the game screen through its full lifecycle, idle runs
 * the tasks queued on the main looper, and scripts lists every script logged under the engine
 * bridge's tag so far.
 */
package org.cocos2dx.javascript;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.util.List;
import java.util.stream.Collectors;

import org.cocos2dx.lib.Cocos2dxJavascriptJavaBridge;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLog;

/** Starts the game screen as the launcher does, and reads what reached the engine's scripts. */
final class GameScreen {
    static AppActivity start() {
        return Robolectric.buildActivity(AppActivity.class).setup().get();
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    static List<String> scripts() {
        // Runs queued tasks first, so that scripts posted to the engine thread are logged before
        // the log is read. Earlier entries stay in the list.
        idle();
        return ShadowLog.getLogsForTag(Cocos2dxJavascriptJavaBridge.TAG).stream()
                .map(item -> item.msg).collect(Collectors.toList());
    }
}
