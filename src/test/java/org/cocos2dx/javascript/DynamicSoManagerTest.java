/*
 * Tests the engine library download against a local MockWebServer. A zip holding the library is
 * served and unpacked under files/dyn/<name>/<abi>/<hash>/. The unpacked file is checked against
 * its SHA-256, and the zip against its byte size. The results are reported through the callback
 * and through attribution events. Further cases cover a second caller joining a running download,
 * rejecting a wrong size or an entry path that leaves the target folder, and reusing or replacing
 * a library already on disk.
 */
package org.cocos2dx.javascript;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.adjust.sdk.Adjust;
import com.adjust.sdk.AdjustEvent;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.HexFormat;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okio.Buffer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DynamicSoManagerTest {
    /**
     * Filled in setUp with i*31 cast to a byte, so the content is fixed and varied; for example,
     * i=9 gives 279, which is stored as 23.
     */
    private final byte[] library = new byte[20000];
    private final Context context = RuntimeEnvironment.getApplication();
    private MockWebServer server;

    /** Records what the download reports, and waits for its outcome. */
    private static class Outcome implements DynamicSoCallback {
        final CountDownLatch done = new CountDownLatch(1);
        /**
         * A copy-on-write list, because progress arrives on the download thread while the test
         * thread reads it.
         */
        final List<Integer> progress = new CopyOnWriteArrayList<>();
        /**
         * Boxed so that null means no outcome yet, and volatile because it is written on the
         * download thread and read after the latch wait.
         */
        volatile Boolean succeeded;

        public void onSucc(DynamicSoInfo soInfo) {
            succeeded = true;
            done.countDown();
        }

        public void onFail() {
            succeeded = false;
            done.countDown();
        }

        public void onProgress(int value) {
            progress.add(value);
        }
    }

    @Before
    public void setUp() throws Exception {
        for (int i = 0; i < library.length; i++) {
            library[i] = (byte) (i * 31);
        }
        server = new MockWebServer();
        server.start();
        // Events are static and accumulate, so they are cleared before each test to make the index
        // checks hold.
        Adjust.events.clear();
    }

    @After
    public void tearDown() throws Exception {
        server.shutdown();
    }

    private static byte[] zip(String entryName, byte[] content) throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            zip.putNextEntry(new ZipEntry(entryName));
            zip.write(content);
            zip.closeEntry();
        }
        return bytes.toByteArray();
    }

    private DynamicSoInfo info(byte[] zip) throws Exception {
        DynamicSoInfo soInfo = new DynamicSoInfo();
        soInfo.url = server.url("/engine.so").toString();
        soInfo.abi = "x86_64";
        soInfo.name = "cocos2djs";
        soInfo.libName = "libcocos2djs.so";
        // The hash is of the unpacked library, while size is the zip's length, so the two checks
        // cover different bytes.
        soInfo.hash = HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(library));
        soInfo.size = zip.length;
        return soInfo;
    }

    private Outcome check(DynamicSoInfo soInfo) throws Exception {
        Outcome outcome = new Outcome();
        // checkSynamicSo returns before the outcome arrives, so the latch waits up to 10 s for
        // onSucc or onFail.
        new DynamicSoManager().checkSynamicSo(context, soInfo, outcome);
        assertTrue(outcome.done.await(10, TimeUnit.SECONDS));
        return outcome;
    }

    private File libraryFile(DynamicSoInfo soInfo) {
        // A different hash gives a different folder, so a new library version never overwrites the
        // old one's path.
        return new File(context.getFilesDir(), "dyn/cocos2djs/x86_64/" + soInfo.hash + "/libcocos2djs.so");
    }

    @Test
    public void downloadUnpacksAndVerifiesTheLibrary() throws Exception {
        byte[] zip = zip("libcocos2djs.so", library);
        server.enqueue(new MockResponse().setBody(new Buffer().write(zip)));
        DynamicSoInfo soInfo = info(zip);

        Outcome outcome = check(soInfo);

        assertTrue(outcome.succeeded);
        assertEquals(libraryFile(soInfo).getPath(), soInfo.path);
        // soDir is the library's folder with a trailing separator.
        assertEquals(libraryFile(soInfo).getParent() + File.separator, soInfo.soDir);
        assertArrayEquals(library, Files.readAllBytes(libraryFile(soInfo).toPath()));
        // The last progress report is 100.
        assertEquals(100, (int) outcome.progress.get(outcome.progress.size() - 1));
        List<AdjustEvent> events = Adjust.events;
        // A start event comes before the success event, and the success event carries a "value"
        // parameter.
        assertEquals("download_engine_so_start", events.get(0).eventToken);
        assertEquals("download_engine_so_success", events.get(1).eventToken);
        assertTrue(events.get(1).callbackParameters.containsKey("value"));
    }

    @Test
    public void checkWithoutCallbackJoinsTheRunningDownload() throws Exception {
        byte[] zip = zip("libcocos2djs.so", library);
        // The 300 ms body delay keeps the first download running while the second check arrives.
        server.enqueue(new MockResponse().setBody(new Buffer().write(zip)).setBodyDelay(300, TimeUnit.MILLISECONDS));
        DynamicSoInfo soInfo = info(zip);
        DynamicSoManager manager = new DynamicSoManager();
        Outcome outcome = new Outcome();

        manager.checkSynamicSo(context, soInfo, outcome);
        // A null callback joins the running download instead of starting another, so the server
        // sees one request and the first callback still fires.
        manager.checkSynamicSo(context, soInfo, null);

        assertTrue(outcome.done.await(10, TimeUnit.SECONDS));
        assertTrue(outcome.succeeded);
        assertEquals(1, server.getRequestCount());
    }

    @Test
    public void wrongSizeOrEscapingEntryFails() throws Exception {
        byte[] zip = zip("libcocos2djs.so", library);
        server.enqueue(new MockResponse().setBody(new Buffer().write(zip)));
        DynamicSoInfo wrongSize = info(zip);
        // One byte more than the real zip is enough to fail, and path stays unset.
        wrongSize.size = zip.length + 1;
        assertFalse(check(wrongSize).succeeded);
        assertNull(wrongSize.path);

        // The entry name climbs two folders up from the hash folder, which would land in
        // dyn/cocos2djs/. The checks below confirm that nothing was written there and that no
        // success event was sent.
        byte[] escaping = zip("../../libcocos2djs.so", library);
        server.enqueue(new MockResponse().setBody(new Buffer().write(escaping)));
        DynamicSoInfo soInfo = info(escaping);
        assertFalse(check(soInfo).succeeded);
        assertFalse(new File(context.getFilesDir(), "dyn/cocos2djs/libcocos2djs.so").exists());
        assertTrue(Adjust.events.stream().noneMatch(e -> e.eventToken.equals("download_engine_so_success")));
    }

    @Test
    public void libraryInPlaceIsReusedOrFetchedAgain() throws Exception {
        byte[] zip = zip("libcocos2djs.so", library);
        DynamicSoInfo soInfo = info(zip);
        File file = libraryFile(soInfo);
        // Places the exact library at its expected path before any download.
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), library);

        assertTrue(check(soInfo).succeeded);
        // A file whose hash matches is reused with no request at all.
        assertEquals(0, server.getRequestCount());

        // Three bytes no longer match the hash, so the next check downloads the library again and
        // overwrites the file in place.
        Files.write(file.toPath(), new byte[] {1, 2, 3});
        server.enqueue(new MockResponse().setBody(new Buffer().write(zip)));
        assertTrue(check(info(zip)).succeeded);
        assertEquals(1, server.getRequestCount());
        assertArrayEquals(library, Files.readAllBytes(file.toPath()));
    }
}
