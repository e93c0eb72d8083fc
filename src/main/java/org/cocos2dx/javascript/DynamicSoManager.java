/*
 * Makes sure the native library described by a DynamicSoInfo is on disk with the expected digest,
 * downloading and unpacking it when it is not, and reports the result to callbacks. Files live
 * under filesDir/dyn/<name>/<abi>/<hash>/, which holds the downloaded <hash>.zip and the extracted
 * libName. checkSynamicSo is the entry point. It checks an existing library's SHA-256 against hash
 * and succeeds at once, or else deletes the old files and hands off to download. download runs
 * downloadFile, verifyZipFile, unpackZip and verifySoHash on a new thread. sCallbackMap holds the
 * callbacks waiting on each library, so overlapping requests share one download. The waiting
 * callbacks get onSucc or onFail, and the entry is then removed.
 */
package org.cocos2dx.javascript;

import android.content.Context;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

import okio.BufferedSink;
import okio.BufferedSource;
import okio.Okio;

public class DynamicSoManager {
    private static final String ROOT_DIR_NAME = "dyn";
    private static final String ZIP_SUFFIX = ".zip";
    private static final String TAG = "dynamic_load";

    private static final int DOWNLOAD_CHUNK_SIZE = 1024 * 2;

    /**
     * Keyed by DynamicSoInfo, so two requests share an entry only when DynamicSoInfo's equals and
     * hashCode match. An entry exists only while a check or download is in flight.
     */
    private static final Map<DynamicSoInfo, List<DynamicSoCallback>> sCallbackMap = new HashMap<>();
    /**
     * Guards sCallbackMap between the calling thread and the download thread.
     */
    private final Object mSyncObject = new Object();

    // 0. 检测初始化目录
    private void ensureSoDirs(Context context, DynamicSoInfo soInfo) {
        // Each level is created in turn with mkdir, because mkdir makes only one directory level
        // at a time.
        File rootDir = context.getFilesDir();

        File dynamicDir = new File(rootDir, ROOT_DIR_NAME);
        if (!dynamicDir.exists()) {
            dynamicDir.mkdir();
        }

        File soNameDir = new File(dynamicDir, soInfo.name);
        if (!soNameDir.exists()) {
            soNameDir.mkdir();
        }

        File abizDir = new File(soNameDir, soInfo.abi);
        if (!abizDir.exists()) {
            abizDir.mkdir();
        }

        File hashDir = new File(abizDir, soInfo.hash);
        if (!hashDir.exists()) {
            hashDir.mkdir();
        }
    }

    private String getRootPath(Context context) {
        return context.getFilesDir().getAbsolutePath() + File.separator + ROOT_DIR_NAME;
    }

    /**
     * Ends with a separator, which unpackZip relies on when it appends the zip name and the entry
     * names.
     */
    private String getSoFileDir(Context context, DynamicSoInfo soInfo) {
        return getRootPath(context) + File.separator + soInfo.name
                + File.separator + soInfo.abi + File.separator + soInfo.hash + File.separator;
    }

    /**
     * The zip is named after the hash and sits beside the extracted library.
     */
    private String getSoZipPath(Context context, DynamicSoInfo soInfo) {
        return getRootPath(context) + File.separator + soInfo.name
                + File.separator + soInfo.abi + File.separator + soInfo.hash + File.separator
                + soInfo.hash + ZIP_SUFFIX;
    }

    private String getSoFilePath(Context context, DynamicSoInfo soInfo) {
        return getRootPath(context) + File.separator + soInfo.name
                + File.separator + soInfo.abi + File.separator + soInfo.hash + File.separator
                + soInfo.libName;
    }

    // 1.检测文件存在性
    private boolean checkSoExist(Context context, DynamicSoInfo soInfo) {
        String soFileName = getSoFilePath(context, soInfo);
        File soFile = new File(soFileName);

        return soFile.exists();
    }

    // 2. 下载文件
    private boolean downloadFile(Context context, DynamicSoInfo soInfo,
                                 DynamicSoCallback callback) {
        // Runs synchronously on the calling thread, which is the thread started by download.
        OkHttpClient client = new OkHttpClient();
        Request request = new Request.Builder().url(soInfo.url)
                .build();

        try {
            Response response = client.newCall(request).execute();

            ResponseBody body = response.body();
            long contentLength = body.contentLength();
            long progress = 0;

            BufferedSource source = body.source();

            // 创建文件并且写入文件
            ensureSoDirs(context, soInfo);
            // Any old zip is removed first, so the new download starts from an empty file.
            File zipFile = new File(getSoZipPath(context, soInfo));
            if (zipFile.exists()) {
                zipFile.delete();
            }
            zipFile.createNewFile();
            BufferedSink sink = Okio.buffer(Okio.sink(zipFile));

            long bytesRead = 0;
            // Each read moves up to 2048 bytes into the sink's buffer; -1 means the body is
            // exhausted.
            while ((bytesRead = source.read(sink.buffer(), DOWNLOAD_CHUNK_SIZE)) != -1) {
                progress += bytesRead;

                // Percent of the reported length, e.g. 512 of 2048 bytes gives 25; 0 while the
                // length is unknown.
                int currentProgress = contentLength > 0 ? (int) (progress * 100 / contentLength) : 0;
                synchronized (mSyncObject) {
                    // Progress goes to every waiting callback. The callback passed in is used only
                    // when no callbacks are waiting.
                    List<DynamicSoCallback> callbacks = sCallbackMap.get(soInfo);
                    if (callbacks != null && callbacks.size() > 0) {
                        for (DynamicSoCallback cb : callbacks) {
                            cb.onProgress(currentProgress);
                        }
                    } else if (callback != null) {
                        callback.onProgress(currentProgress);
                    }
                }
            }

            // Flushing moves the bytes still held in the sink's buffer into the file before it is
            // closed.
            sink.writeAll(source);
            sink.flush();
            sink.close();

        } catch (IOException e) {
            // Any network or file error ends the attempt with false, and download then reports
            // onFail.
            e.printStackTrace();

            return false;
        }

        return true;
    }

    // 3. 校验zip包的大小
    private boolean verifyZipFile(Context context, DynamicSoInfo soInfo) {
        boolean res = true;

        // Compares the byte length on disk with the expected size. A missing file has length 0, so
        // it fails unless size is 0.
        File zipFile = new File(getSoZipPath(context, soInfo));
        if (soInfo.size != zipFile.length()) {
            res = false;
        }

        return res;
    }

    // 4. 解压缩
    private boolean unpackZip(String path, String zipname) {
        InputStream is;
        ZipInputStream zis;
        try {
            String filename;
            is = new FileInputStream(path + zipname);
            zis = new ZipInputStream(new BufferedInputStream(is));
            // Canonical base that resolveEntry uses to check that every entry stays inside the
            // target directory.
            File baseDir = new File(path).getCanonicalFile();
            ZipEntry ze;
            byte[] buffer = new byte[1024];
            int count;

            while ((ze = zis.getNextEntry()) != null) {
                filename = ze.getName();
                // An entry such as ../x.so resolves outside baseDir, so resolveEntry throws and
                // the whole unpack returns false.
                File target = resolveEntry(baseDir, path + filename);

                // Need to create directories if not exists, or
                // it will generate an Exception...
                if (ze.isDirectory()) {
                    target.mkdirs();
                    continue;
                }

                // An existing file is overwritten. No parent folder is created here, so a file
                // inside a subfolder needs that folder's directory entry to come earlier in the
                // zip.
                FileOutputStream fout = new FileOutputStream(target);

                // reading and writing
                while ((count = zis.read(buffer)) != -1) {
                    fout.write(buffer, 0, count);
                }

                fout.close();
                zis.closeEntry();
            }

            zis.close();
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }

        return true;
    }

    /**
     * Making the path canonical resolves .. and symbolic links, so the prefix test sees the real
     * location. Adding the separator stops a sibling folder such as hashX from passing as inside
     * hash.
     */
    private static File resolveEntry(File baseDir, String entryPath) throws IOException {
        File target = new File(entryPath).getCanonicalFile();
        if (!target.equals(baseDir)
                && !target.getPath().startsWith(baseDir.getPath() + File.separator)) {
            throw new IOException("Zip entry is outside of the target dir: " + entryPath);
        }
        return target;
    }

    // 5. 计算so文件的sha256
    private String sha256(Context context, DynamicSoInfo soInfo) {
        // Hashes the extracted library. Returns null if the file cannot be opened, and the finally
        // block closes the stream on every path.
        String fileName = getSoFilePath(context, soInfo);
        InputStream fis = null;
        try {
            fis = new FileInputStream(fileName);
            return DynamicSoUtil.sha256Hex(fis);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } finally {
            if (fis != null) {
                try {
                    fis.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        return null;
    }

    private boolean verifySoHash(Context context, DynamicSoInfo soInfo) {
        boolean res = true;

        // hash serves as both the directory name and the expected lowercase hex digest. A null
        // digest never equals it, so a library that cannot be read fails the check.
        String sha256 = sha256(context, soInfo);
        if (!soInfo.hash.equals(sha256)) {
            res = false;
        }

        return res;
    }

    private void download(Context context, DynamicSoInfo soInfo,
                          DynamicSoCallback callback) {
        // Network and disk work run on a new thread, and the callbacks are invoked on that thread,
        // not on the caller's.
        new Thread(new Runnable() {

            @Override
            public void run() {
                //上报开始下载事件
                long oldTime = System.currentTimeMillis() / 1000;
                // Start is reported with 0 and success with the elapsed whole seconds; a start at
                // second 100 and a finish at 107 gives 7.
                ReportEventManager.reportEvent("download_engine_so_start", 0L);
                // Stays false unless every step passes. Each step runs only if the one before it
                // passed, so a failed download skips the size check, unpacking and hashing.
                boolean res = false;

                // 1. 下载文件 2. 校验zip包的大小
                if (downloadFile(context, soInfo, callback) && verifyZipFile(context, soInfo)) {
                    // 3. 解压
                    String path = getSoFileDir(context, soInfo);
                    String zipName = soInfo.hash + ZIP_SUFFIX;
                    // 4. 校验sha256
                    if (unpackZip(path, zipName) && verifySoHash(context, soInfo)) {
                        // path and soDir are filled only after the digest matches, so callers find
                        // them set only inside onSucc.
                        soInfo.path = getSoFilePath(context, soInfo);
                        soInfo.soDir = getSoFileDir(context, soInfo);

                        //上报下载成功事件
                        long newTime = System.currentTimeMillis() / 1000;
                        long diff = newTime - oldTime;
                        ReportEventManager.reportEvent("download_engine_so_success", diff);
                        res = true;
                    }
                }

                // Callbacks that joined while the download ran are notified here as well. Removing
                // the entry last lets a later request start a fresh attempt.
                synchronized (mSyncObject) {
                    List<DynamicSoCallback> cbList = sCallbackMap.get(soInfo);
                    if (cbList != null && cbList.size() > 0) {
                        for (DynamicSoCallback cb : cbList) {
                            if (res) {
                                cb.onSucc(soInfo);
                            } else {
                                cb.onFail();
                            }
                        }
                    } else {
                        if (res && callback != null) {
                            callback.onSucc(soInfo);
                        } else if (!res && callback != null) {
                            callback.onFail();
                        }
                    }

                    sCallbackMap.remove(soInfo);
                }
            }

        }).start();
    }

    /**
     * A request for a library already being checked only joins the waiting list; a null callback
     * is not queued. The first request runs the check.
     */
    public synchronized void checkSynamicSo(final Context context,
                                            final DynamicSoInfo soInfo,
                                            final DynamicSoCallback callback) {
        Log.d(TAG, "checkSynamicSo");
        synchronized (mSyncObject) {
            if (sCallbackMap.containsKey(soInfo)) {
                List<DynamicSoCallback> callbacks = sCallbackMap.get(soInfo);
                if (callbacks == null) {
                    callbacks = new ArrayList<DynamicSoCallback>();
                }

                if (callback != null) {
                    callbacks.add(callback);
                }
                sCallbackMap.put(soInfo, callbacks);
            } else {
                List<DynamicSoCallback> callbacks = new ArrayList<DynamicSoCallback>();

                if (callback != null) {
                    callbacks.add(callback);
                }

                sCallbackMap.put(soInfo, callbacks);

                // 首先确保目录存在
                ensureSoDirs(context, soInfo);
                // 1. 检测so文件是否存在
                boolean res = checkSoExist(context, soInfo);
                // When the file exists, its digest decides between succeeding now and downloading
                // again.
                if (res) {
                    // 2. 存在校验sha256，成功直接返回，失败重新下载
                    res = verifySoHash(context, soInfo);
                    if (res) {
                        // This branch runs on the caller's thread, so the callbacks fire before
                        // checkSynamicSo returns, and the entry is removed at once.
                        soInfo.path = getSoFilePath(context, soInfo);
                        soInfo.soDir = getSoFileDir(context, soInfo);

                        // 成功直接返回
                        if (callbacks.size() > 0) {
                            for (DynamicSoCallback cb : callbacks) {
                                if (cb != null) {
                                    cb.onSucc(soInfo);
                                }
                            }
                        }
                        sCallbackMap.remove(soInfo);
                    } else {
                        // 失败
                        // 2.1 删除原先文件
                        File soFile = new File(getSoFilePath(context, soInfo));
                        // The rejected library and any leftover zip are deleted, so the next
                        // download and unpack start with no old files in place.
                        soFile.delete();

                        File zipFile = new File(getSoZipPath(context, soInfo));
                        if (zipFile.exists()) {
                            zipFile.delete();
                        }

                        // 2.2 重新下载
                        download(context, soInfo, callback);
                    }
                } else {
                    // 3. 不存在，直接下载
                    download(context, soInfo, callback);
                }
            }
        }
    }
}
