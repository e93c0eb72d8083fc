/*
 * Starts the launcher and checks that it opened the game screen with no transition animation. It
 * then starts the game screen from that same intent and checks that the screen registered with the
 * bridge.
 */
package org.cocos2dx.javascript;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Also the README's start command: it prints what the launcher started and that the game came up. */
@RunWith(RobolectricTestRunner.class)
public class LaunchTest {
    @Test
    public void launcherStartsTheGameScreenWithNoTransition() {
        MainActivity launcher = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The launcher may post its start of the game screen, so the looper is drained before the
        // started intent is read.
        GameScreen.idle();

        Intent started = shadowOf(launcher).getNextStartedActivity();
        System.out.println("launcher started " + started.getComponent().getClassName());
        assertEquals(AppActivity.class.getName(), started.getComponent().getClassName());
        // True when the launcher cancelled the pending transition animation.
        assertTrue(shadowOf(launcher).hasCancelledPendingTransitions());

        AppActivity game = Robolectric.buildActivity(AppActivity.class, started).setup().get();
        assertSame(game, TSJavaBridge.activity);
        System.out.println("game screen came up: " + game.getClass().getName());
    }
}
