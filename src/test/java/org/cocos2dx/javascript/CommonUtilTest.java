/*
 * Checks three parts of CommonUtil: how it maps files to content URIs through the app's
 * FileProvider, how it stores key-value pairs per named file, and its UTF-8 URL encoding and
 * decoding, including the empty and null cases.
 */
package org.cocos2dx.javascript;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.Context;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CommonUtilTest {
    @Test
    public void localUriIsAContentUriForAnExistingFile() throws Exception {
        AppActivity game = GameScreen.start();
        File file = new File(game.getCacheDir(), "invite.png");
        file.createNewFile();
        String expected = "content://com.two.seven.x.bt.yn.game.FileProvider" + file.getAbsolutePath();

        assertEquals(expected, CommonUtil.getLocalUri(game, file.getAbsolutePath()).toString());
        assertEquals(expected, CommonUtil.getLocalUri(game, "file://" + file.getAbsolutePath()).toString());
        // A path to a file that does not exist yields null.
        assertNull(CommonUtil.getLocalUri(game, new File(game.getCacheDir(), "missing.png").getPath()));
    }

    @Test
    public void savedDataAndUrlCodingComeBack() {
        Context context = GameScreen.start();
        Map<String, String> values = new HashMap<>();
        values.put("coins", "120");
        values.put("name", "Ayu");
        CommonUtil.saveData(context, "player", values);
        assertEquals("120", CommonUtil.getData(context, "player", "coins"));
        assertEquals("Ayu", CommonUtil.getData(context, "player", "name"));
        // A missing key reads as "", which DeviceIdUtil treats as having no id yet.
        assertEquals("", CommonUtil.getData(context, "player", "missing"));

        String text = "a b&c=d/é";
        // Space becomes +, reserved characters become %XX, and é becomes its two UTF-8 bytes,
        // %C3%A9.
        assertEquals("a+b%26c%3Dd%2F%C3%A9", CommonUtil.toURLEncoded(text));
        assertEquals(text, CommonUtil.toURLDecoder(CommonUtil.toURLEncoded(text)));
        // null encodes to "" rather than throwing.
        assertEquals("", CommonUtil.toURLEncoded(null));
        assertEquals("", CommonUtil.toURLDecoder(""));
    }
}
