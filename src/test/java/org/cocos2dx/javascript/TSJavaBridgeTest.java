/*
 * Tests the bridge's static calls against a started game screen: device and network checks, app
 * info, UI actions and zip extraction with progress callbacks. Results that the bridge sends back
 * as scripts are read with GameScreen.scripts. tearDown restores the default time zone and clears
 * the proxy properties, because both are process-wide and would change later tests.
 */
package org.cocos2dx.javascript;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.os.Vibrator;
import android.provider.Settings;

import java.io.File;
import java.io.FileOutputStream;
import java.io.RandomAccessFile;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Random;
import java.util.TimeZone;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import net.lingala.zip4j.exception.ZipException;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowNetworkInfo;

@RunWith(RobolectricTestRunner.class)
public class TSJavaBridgeTest {
    private final TimeZone zone = TimeZone.getDefault();
    private AppActivity game;

    @Before
    public void setUp() {
        game = GameScreen.start();
    }

    @After
    public void tearDown() {
        TimeZone.setDefault(zone);
        System.clearProperty("http.proxyHost");
        System.clearProperty("http.proxyPort");
    }

    /**
     * Registers a package with the shadow package manager so that installed-app checks can see it.
     */
    private void install(String packageName) {
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        shadowOf(game.getPackageManager()).installPackage(info);
    }

    @Test
    public void scriptsReachTheEngineOnItsThread() {
        // The script is posted to the engine thread and appears only after GameScreen.scripts
        // drains the looper.
        TSJavaBridge.runJSCallBack("cc.log(1)");
        assertEquals(Arrays.asList("cc.log(1)"), GameScreen.scripts());
    }

    @Test
    public void adbAndVpnChecks() {
        assertEquals("0", TSJavaBridge.isDev());
        // Setting the ADB_ENABLED secure setting to 1 turns isDev to "1".
        Settings.Secure.putInt(game.getContentResolver(), Settings.Secure.ADB_ENABLED, 1);
        assertEquals("1", TSJavaBridge.isDev());

        assertEquals("0", TSJavaBridge.isVpn());
        ConnectivityManager connectivity = (ConnectivityManager) game.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A connected network of type VPN makes isVpn return "1".
        shadowOf(connectivity).setNetworkInfo(ConnectivityManager.TYPE_VPN, ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_VPN, 0, true, NetworkInfo.State.CONNECTED));
        assertEquals("1", TSJavaBridge.isVpn());
        assertEquals("0", TSJavaBridge.isEmulator(""));
    }

    @Test
    public void wifiProxyNeedsHostAndPort() {
        // A host alone does not count as a proxy; both properties must be set.
        System.setProperty("http.proxyHost", "localhost");
        assertFalse(TSJavaBridge.isWifiProxy(game));
        System.setProperty("http.proxyPort", "8888");
        assertTrue(TSJavaBridge.isWifiProxy(game));
    }

    @Test
    public void installedPackagesByShortOrFullName() {
        // A short name matches its full package name, but only once that package is installed.
        assertFalse(TSJavaBridge.isInstalled("facebook"));
        assertEquals("0", TSJavaBridge.isList());
        install("com.facebook.katana");
        install("com.whatsapp");
        assertTrue(TSJavaBridge.isInstalled("facebook"));
        assertTrue(TSJavaBridge.isInstalled("whatsapp"));
        // isList stays "0" until a package it looks for, here the test orchestrator, is installed.
        install("androidx.test.orchestrator");
        assertEquals("1", TSJavaBridge.isList());
    }

    @Test
    public void timeZoneHoursAndStandardName() {
        TimeZone.setDefault(TimeZone.getTimeZone("Asia/Kolkata"));
        // Hours are truncated, so Kolkata's +5:30 gives 5.
        assertEquals(5, TSJavaBridge.getTimeZone());
        // The display name is the short standard name of the zone.
        assertEquals("IST", TSJavaBridge.getTimeZoneDisplayName());
        TimeZone.setDefault(TimeZone.getTimeZone("Asia/Jakarta"));
        assertEquals("WIB", TSJavaBridge.getTimeZoneDisplayName());

        TimeZone newYork = TimeZone.getTimeZone("America/New_York");
        TimeZone.setDefault(newYork);
        // The offset includes daylight saving: -4 while it is in effect and -5 otherwise.
        assertEquals(newYork.inDaylightTime(new Date()) ? -4 : -5, TSJavaBridge.getTimeZone());
    }

    @Test
    @Config(qualifiers = "fr-rFR")
    public void localeOfTheGameScreen() {
        assertEquals("fr", TSJavaBridge.getLocaleLanguage());
        assertEquals("FR", TSJavaBridge.getLocaleCountry());
    }

    @Test
    public void identityAndAppInfo() throws Exception {
        Settings.Secure.putString(game.getContentResolver(), Settings.Secure.ANDROID_ID, "a1b2c3");
        assertEquals("a1b2c3", TSJavaBridge.getAndroidID());
        assertEquals("1.0", TSJavaBridge.getAppVersion());
        assertEquals("com.two.seven.x.bt.yn.game", TSJavaBridge.getApplicationID());

        // Nine comma-separated fields: the first begins with the Android ID, the fourth and fifth
        // are the application id and version, and the ninth is always luck.
        String[] fields = TSJavaBridge.getPhoneInfo().split(",");
        assertEquals(9, fields.length);
        assertTrue(fields[0].startsWith("a1b2c3"));
        assertEquals("com.two.seven.x.bt.yn.game", fields[3]);
        assertEquals("1.0", fields[4]);
        assertEquals("luck", fields[8]);

        // GetId is non-empty and stays the same, even after a new game screen is started.
        String id = TSJavaBridge.GetId();
        assertFalse(id.isEmpty());
        assertEquals(id, TSJavaBridge.GetId());
        GameScreen.start();
        assertEquals(id, TSJavaBridge.GetId());
    }

    @Test
    public void orientationAndVibration() {
        // 4 maps to unspecified orientation and 2 to portrait.
        TSJavaBridge.setOrientation(4);
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED, game.getRequestedOrientation());
        TSJavaBridge.setOrientation(2);
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, game.getRequestedOrientation());

        TSJavaBridge.playSystemSound();
        // playSystemSound vibrates for 500 ms.
        assertEquals(500, shadowOf((Vibrator) game.getSystemService(Context.VIBRATOR_SERVICE)).getMilliseconds());
    }

    @Test
    public void pasteboardGivesTheCopiedText() {
        assertEquals("", TSJavaBridge.getPasteboard());
        TSJavaBridge.setPasteboard("abc");
        // Setting an empty string leaves the earlier clipboard text in place.
        TSJavaBridge.setPasteboard("");
        assertEquals("abc", TSJavaBridge.getPasteboard());
    }

    @Test
    public void shareGoesToWhatsAppWhenInstalled() {
        // Without the target app installed, share returns false and starts nothing.
        assertFalse(TSJavaBridge.share(CommonUtil.getShareText()));
        assertNull(shadowOf(game).getNextStartedActivity());

        install("com.whatsapp");
        // Once the app is installed, a SEND intent limited to that package is started, carrying
        // the share text.
        assertTrue(TSJavaBridge.share(CommonUtil.getShareText()));
        Intent sent = shadowOf(game).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, sent.getAction());
        assertEquals("com.whatsapp", sent.getPackage());
        assertEquals(CommonUtil.getShareText(), sent.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void savedImageIsCopiedIntoDcim() throws Exception {
        File dcim = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM), "com.two.seven.x.bt.yn.game");
        // A missing source creates no DCIM folder.
        TSJavaBridge.saveImageToGallery(new File(game.getCacheDir(), "missing.jpg").getPath());
        assertFalse(dcim.exists());

        File source = new File(game.getCacheDir(), "shot.jpg");
        try (FileOutputStream out = new FileOutputStream(source)) {
            Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        TSJavaBridge.saveImageToGallery(source.getPath());
        File[] saved = dcim.listFiles();
        assertEquals(1, saved.length);
        // The copy is named .png yet is byte-identical to the JPEG source, so the file is copied,
        // not re-encoded.
        assertTrue(saved[0].getName().endsWith(".png"));
        assertTrue(Arrays.equals(Files.readAllBytes(source.toPath()), Files.readAllBytes(saved[0].toPath())));
    }

    @Test
    public void systemDialogButtonsCallTheScripts() {
        TSJavaBridge.showSystemAlertDialog("Exit", "Leave the table?", "OK", "Cancel");
        // The dialog is shown by a posted task, and idle makes it the latest dialog.
        GameScreen.idle();
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertEquals("Exit", shadowOf(dialog).getTitle());
        assertEquals("Leave the table?", shadowOf(dialog).getMessage());

        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Each button runs a script that calls the matching global function, guarded by && so that
        // nothing runs when it is undefined.
        assertEquals(Arrays.asList("SYSTEMALERTDIALOGCALLBACKOK && SYSTEMALERTDIALOGCALLBACKOK()"), GameScreen.scripts());

        TSJavaBridge.showSystemAlertDialog("Exit", "Leave the table?", "OK", "Cancel");
        GameScreen.idle();
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        // scripts keeps earlier log entries, so the cancel script is the second one.
        assertEquals("SYSTEMALERTDIALOGCALLBACKCANCEL && SYSTEMALERTDIALOGCALLBACKCANCEL()", GameScreen.scripts().get(1));
    }

    @Test
    public void paymentOpensThePaymentPage() {
        TSJavaBridge.startPayment("100", "Gold pack");
        Intent view = shadowOf(game).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        // The name is form-encoded, so its space becomes +.
        assertEquals("https://www.api-host.example/pay?amount=100&name=Gold+pack", view.getDataString());
    }

    private File zip(String name, String entryName, byte[] content) throws Exception {
        // Writes a zip with a single entry into the cache folder.
        File zip = new File(game.getCacheDir(), name);
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
            out.putNextEntry(new ZipEntry(entryName));
            out.write(content);
            out.closeEntry();
        }
        return zip;
    }

    /** Waits up to 10 s for the zip to be deleted and the script to be run. */
    private List<String> awaitUnzip(File zip, String script) throws Exception {
        List<String> scripts = GameScreen.scripts();
        // 200 rounds of 50 ms give the 10 s limit, and the loop stops as soon as the zip is gone
        // and the script has run.
        for (int i = 0; i < 200 && (zip.exists() || !scripts.contains(script)); i++) {
            Thread.sleep(50);
            scripts = GameScreen.scripts();
        }
        return scripts;
    }

    @Test
    public void unzipExtractsAndReportsProgress() throws Exception {
        File zip = zip("assets.zip", "res/a.txt", "hello".getBytes());
        File target = new File(game.getFilesDir(), "assets");
        // Extraction runs in the background. The third argument is the prefix of the callback
        // names and comes back as their first argument.
        TSJavaBridge.unzipAtPath(zip.getPath(), target.getPath(), "hot");

        List<String> scripts = awaitUnzip(zip, "hot_finished && hot_finished(\"hot\",0)");
        assertEquals("hello", new String(Files.readAllBytes(new File(target, "res/a.txt").toPath())));
        assertFalse(zip.exists());
        // Progress is reported as (current, 100): it starts at 1 and reaches 100.
        assertEquals("hot_callback && hot_callback(\"hot\",1,100)", scripts.get(0));
        assertTrue(scripts.contains("hot_callback && hot_callback(\"hot\",100,100)"));
        // Success ends with finished code 0, after all progress calls.
        assertEquals("hot_finished && hot_finished(\"hot\",0)", scripts.get(scripts.size() - 1));

        File notZip = new File(game.getCacheDir(), "bad.zip");
        Files.write(notZip.toPath(), "not a zip".getBytes());
        // A file that is not a zip throws ZipException at once, before any script is sent, so the
        // script list below is unchanged.
        assertThrows(ZipException.class, () -> TSJavaBridge.unzipAtPath(notZip.getPath(), target.getPath(), "bad"));
        assertEquals(scripts, GameScreen.scripts());

        File damaged = zip("damaged.zip", "res/b.txt", "hello".getBytes());
        try (RandomAccessFile file = new RandomAccessFile(damaged, "rw")) {
            // A zip local file header has a fixed size of 30 bytes; with no extra field, the data
            // starts right after the name, so this overwrites its first byte.
            file.seek(30 + "res/b.txt".length()); // the entry's compressed data
            file.write(0xFF);
        }
        TSJavaBridge.unzipAtPath(damaged.getPath(), target.getPath(), "damaged");
        scripts = awaitUnzip(damaged, "damaged_finished && damaged_finished(\"damaged\",1)");
        // A corrupt entry ends with finished code 1.
        assertEquals("damaged_finished && damaged_finished(\"damaged\",1)", scripts.get(scripts.size() - 1));
    }

    @Test
    public void unzipWithoutHandlerDeletesTheZipOnceExtracted() throws Exception {
        // 8 << 20 is 8,388,608 bytes. Seeding with 1 makes every run use the same content.
        byte[] content = new byte[8 << 20];
        new Random(1).nextBytes(content);
        File zip = zip("big.zip", "big.bin", content);
        File target = new File(game.getFilesDir(), "big");

        // A null handler means no scripts are sent. true has the zip deleted once extraction
        // finishes in the background, hence the wait that follows.
        ZipUtil.unZipFileWithProgress(zip, target.getPath(), null, true);

        for (int i = 0; i < 200 && zip.exists(); i++) {
            Thread.sleep(50);
        }
        assertFalse(zip.exists());
        assertArrayEquals(content, Files.readAllBytes(new File(target, "big.bin").toPath()));
    }
}
