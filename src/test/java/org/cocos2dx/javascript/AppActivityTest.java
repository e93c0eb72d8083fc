/*
 * Robolectric tests of the game screen. They check that it registers with the bridge, loads the
 * engine library from the download folder before starting, and obeys the back-key flag. They also
 * check that it routes image picks, crop settings and permission answers through the image picker.
 * Each test starts a fresh screen through GameScreen. tearDown resets the download path and the
 * back flag, because both are static and would otherwise carry into the next test.
 */
package org.cocos2dx.javascript;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.KeyEvent;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class AppActivityTest {
    @After
    public void tearDown() {
        // libDirPath is static, so a value left by the library test would make every later start
        // try to load that file.
        AppActivity.libDirPath = "";
        // Puts the flag back to the value under which back moves the task behind.
        TSJavaBridge.setAppCanGotoHome("1");
    }

    @Test
    public void gameScreenJoinsTheBridge() throws Exception {
        AppActivity game = GameScreen.start();
        // The bridge's init stores the started screen in its static activity field.
        assertSame(game, TSJavaBridge.activity);
        assertEquals("1.0", TSJavaBridge.getAppVersion());
    }

    @Test
    public void engineLibraryIsLoadedFromTheDownloadFolder() throws Exception {
        // A three-byte file is not a loadable library, so System.load must fail. An error message
        // naming this temp folder shows that the load used libDirPath before the engine activity
        // started.
        File dir = Files.createTempDirectory("so").toFile();
        Files.write(new File(dir, "libcocos2djs.so").toPath(), new byte[] {1, 2, 3});
        // The trailing separator does no harm, because the path is joined through new File(dir,
        // name).
        AppActivity.libDirPath = dir.getPath() + File.separator;
        UnsatisfiedLinkError error = assertThrows(UnsatisfiedLinkError.class, GameScreen::start);
        assertTrue(error.getMessage(), error.getMessage().contains(dir.getPath()));
    }

    /**
     * Sends the full down and up pair of the back key, which is what makes the activity call
     * onBackPressed.
     */
    private static void pressBack(AppActivity game) {
        game.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        game.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
    }

    @Test
    public void backKeyHonoursCanGotoHome() {
        AppActivity game = GameScreen.start();
        // With "0", back does nothing: the task stays in front, and since super is never called
        // the activity is not finishing either.
        TSJavaBridge.setAppCanGotoHome("0");
        pressBack(game);
        assertFalse(shadowOf(game).isTaskMovedToBack());
        assertFalse(game.isFinishing());

        TSJavaBridge.setAppCanGotoHome("1");
        pressBack(game);
        assertTrue(shadowOf(game).isTaskMovedToBack());
    }

    @Test
    public void pickedImageReachesTheScriptsAsBase64() {
        AppActivity game = GameScreen.start();
        // needClip 2 takes the picked image straight to the scripts, with no crop step.
        ImagePicker.openPhoto("{\"clipX\":100,\"clipY\":100,\"needClip\":2}");
        ShadowActivity.IntentForResult pick = shadowOf(game).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_PICK, pick.intent.getAction());
        assertEquals(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, pick.intent.getData());

        Uri image = Uri.parse("content://media/external/images/media/7");
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, png);
        shadowOf(game.getContentResolver()).registerInputStream(image, new ByteArrayInputStream(png.toByteArray()));

        // A cancelled result must produce no script, even when image data is attached.
        shadowOf(game).receiveResult(pick.intent, Activity.RESULT_CANCELED, new Intent().setData(image));
        assertTrue(GameScreen.scripts().isEmpty());

        shadowOf(game).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(image));
        List<String> scripts = GameScreen.scripts();
        assertEquals(1, scripts.size());
        // The source is an 8x8 PNG, yet the payload must begin the way base64 JPEG data does. So
        // the picker re-encodes the image and passes it, quoted, to the engine call.
        assertTrue(scripts.get(0), scripts.get(0).matches("Base64ImageCallbackToCocos\\('/9j/[A-Za-z0-9+/=]+'\\)"));
    }

    @Test
    public void clipSettingsChooseTheCropOrTheAlbum() {
        AppActivity game = GameScreen.start();
        // needClip 1 sends the picked image on to a crop chooser, whose output size comes from
        // clipX and clipY (120 by 80 here).
        ImagePicker.openPhoto("{\"clipX\":120,\"clipY\":80,\"needClip\":1}");
        ShadowActivity.IntentForResult pick = shadowOf(game).getNextStartedActivityForResult();
        shadowOf(game).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://media/1")));

        ShadowActivity.IntentForResult crop = shadowOf(game).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_CHOOSER, crop.intent.getAction());
        Intent cropIntent = crop.intent.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("com.android.camera.action.CROP", cropIntent.getAction());
        assertEquals(120, cropIntent.getIntExtra("outputX", 0));
        assertEquals(80, cropIntent.getIntExtra("outputY", 0));
        // Nothing reaches the scripts until the crop itself returns.
        assertTrue(GameScreen.scripts().isEmpty());

        // Malformed settings keep the previous ones and still open the album.
        ImagePicker.openPhoto("not json");
        assertEquals(Intent.ACTION_PICK, shadowOf(game).getNextStartedActivityForResult().intent.getAction());
        // Puts the shared picker settings back to no-crop, since settings persist between calls.
        ImagePicker.openPhoto("{\"clipX\":1,\"clipY\":1,\"needClip\":2}");
    }

    @Test
    public void deniedStoragePermissionShowsItsToast() {
        AppActivity game = GameScreen.start();
        // Request code 1 is the storage request: a grant is silent, and a denial shows the toast
        // checked below.
        game.onRequestPermissionsResult(1, new String[] {"android.permission.WRITE_EXTERNAL_STORAGE"},
                new int[] {PackageManager.PERMISSION_GRANTED});
        assertNull(ShadowToast.getLatestToast());
        game.onRequestPermissionsResult(1, new String[] {"android.permission.WRITE_EXTERNAL_STORAGE"},
                new int[] {PackageManager.PERMISSION_DENIED});
        assertEquals("The permission to read and write the contents of the memory card is denied",
                ShadowToast.getTextOfLatestToast());
    }
}
