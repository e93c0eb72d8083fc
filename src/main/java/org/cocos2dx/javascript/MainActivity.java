/*
 * Launcher activity that shows a loading layout, sets fullscreen and display-cutout options, reads
 * the device language, and opens AppActivity. It also holds a loader that chooses a native engine
 * library description by Build.CPU_ABI and passes it to DynamicSoManager. The loader shows the
 * reported progress and retries on failure up to failCount times. onCreate goes straight to
 * enterGame, and the loader is started through restartDownload, which only retryDownload calls.
 * language is set in onCreate, and the toasts and progress label read it. The retry counters
 * persist for the activity's lifetime.
 */
package org.cocos2dx.javascript;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.two.seven.x.bt.yn.game.R;

import java.lang.reflect.Field;
import java.util.Locale;

public class MainActivity extends Activity {

    private static final String TAG = "dynamic_load";
    /**
     * Empty until onCreate sets it. Any code other than "en" gets the Indonesian text, because the
     * "in" and default branches are identical.
     */
    private String language = "";
    /**
     * currentFailTimes is compared with failCount and is not reset in this class. The 1st to 3rd
     * failures retry, and the 4th (4 > 3) reports and stops, so one cycle makes at most four
     * attempts.
     */
    int failCount = 3;
    int currentFailTimes = 0;

    // 下载引擎so
    private void downloadAndEnterGame() {

        String url = "https://cdn.example/images/static/engine/dyn-cocos2djs-armeabi-v7a-a557a6b9c943010247888c220a61bdcd4492e49a282040d4e80d704eaa054b47.so";
        String abi = "armeabi-v7a";
        String soName = "cocos2djs";
        String soLib = "libcocos2djs.so";
        String key = "a557a6b9c943010247888c220a61bdcd4492e49a282040d4e80d704eaa054b47";
        long size = 8559333L;

        String url64 = "https://cdn.example/images/static/engine/dyn-cocos2djs-arm64-v8a-a28d56e47aaf1117018824f7d053fa76720a053df25994196193fd66294718bc.so";
        String abi64 = "arm64-v8a";
        String soName64 = "cocos2djs";
        String soLib64 = "libcocos2djs.so";
        String key64 = "a28d56e47aaf1117018824f7d053fa76720a053df25994196193fd66294718bc";
        long size64 = 9406810L;

        String urlX86 = "https://cdn.example/images/static/engine/dyn-cocos2djs-x86-7548e49204e815ffbee726accac04a50aedefb6c5645cc94731982dc4496e503.so";
        String abiX86 = "x86";
        String soNameX86 = "cocos2djs";
        String soLibX86 = "libcocos2djs.so";
        String keyX86 = "7548e49204e815ffbee726accac04a50aedefb6c5645cc94731982dc4496e503";
        long sizeX86 = 10122368L;

        String urlX864 = "https://cdn.example/images/static/engine/dyn-cocos2djs-x86_64-5c9da7925abc8d52b698794a4f55a830c26ece994cabcc9db30f21b5031ac77c.so";
        String abiX864 = "x86_64";
        String soNameX864 = "cocos2djs";
        String soLibX864 = "libcocos2djs.so";
        String keyX864 = "5c9da7925abc8d52b698794a4f55a830c26ece994cabcc9db30f21b5031ac77c";
        long sizeX864 = 10392167L;

        DynamicSoInfo soInfo = new DynamicSoInfo();
        soInfo.url = url;
        soInfo.abi = abi;
        soInfo.name = soName;
        soInfo.libName = soLib;
        soInfo.hash = key;
        soInfo.size = size;

        DynamicSoInfo soInfo64 = new DynamicSoInfo();
        soInfo64.url = url64;
        soInfo64.abi = abi64;
        soInfo64.name = soName64;
        soInfo64.libName = soLib64;
        soInfo64.hash = key64;
        soInfo64.size = size64;


        DynamicSoInfo soInfoX86 = new DynamicSoInfo();
        soInfoX86.url = urlX86;
        soInfoX86.abi = abiX86;
        soInfoX86.name = soNameX86;
        soInfoX86.libName = soLibX86;
        soInfoX86.hash = keyX86;
        soInfoX86.size = sizeX86;

        DynamicSoInfo soInfoX864 = new DynamicSoInfo();
        soInfoX864.url = urlX864;
        soInfoX864.abi = abiX864;
        soInfoX864.name = soNameX864;
        soInfoX864.libName = soLibX864;
        soInfoX864.hash = keyX864;
        soInfoX864.size = sizeX864;

        // Any ABI other than arm64-v8a, x86 or x86_64 keeps the armeabi-v7a entry.
        if (Build.CPU_ABI.equals("arm64-v8a")) {
            Log.d(TAG, "use 64 so");

            soInfo = soInfo64;
        } else if (Build.CPU_ABI.equals("x86")) {
            Log.d(TAG, "use x86 so");

            soInfo = soInfoX86;
        } else if (Build.CPU_ABI.equals("x86_64")) {
            Log.d(TAG, "use x86_64 so");

            soInfo = soInfoX864;
        } else {
            Log.d(TAG, "use 32 so");
        }

        // onFail and onProgress wrap their UI work in runOnUiThread, so views are touched on the
        // main thread whichever thread calls them.
        new DynamicSoManager().checkSynamicSo(this, soInfo, new DynamicSoCallback() {

            @Override
            public void onSucc(DynamicSoInfo soInfo) {
                Log.d(TAG, "load onSucc ");

                // An empty path does nothing: the game does not start and no retry is scheduled.
                if (!TextUtils.isEmpty(soInfo.path)) {
                    try {
                        // Stored in a static field before enterGame, so AppActivity can read it
                        // when it starts.
                        AppActivity.libDirPath = soInfo.soDir;

                        enterGame();
                    } catch (Exception exception) {
                        exception.getStackTrace();

                        // 引擎加载失败
                        retryDownload("download_engine_so_load_fail");
                    }
                }

            }

            @Override
            public void onFail() {
                Log.d(TAG, "load onFail");

                runOnUiThread(() -> {
                    // 引擎下载失败
                    retryEngineDownload();
                });
            }

            @Override
            public void onProgress(int progress) {
                // 进度条更新
                runOnUiThread(() -> {
                    updateProgress(progress);
                });
            }

        });

    }

    private void retryEngineDownload() {
        retryDownload("download_engine_so_fail");
    }

    private void updateProgress(int progress) {
        setProgressBar(progress);
    }

    /**
     * Posts through runOnUiThread so it can be called from loader callbacks. This activity is not
     * finished and stays under AppActivity.
     */
    private void enterGame() {
        MainActivity activity = this;

        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Intent intent = new Intent(activity, AppActivity.class);
                startActivity(intent);
                // 去掉activity切换动画
                activity.overridePendingTransition(0, 0);
            }
        });
    }

    /**
     * Counts the failure. Past failCount it reports the event with the value 0L and shows a
     * restart message, with no further attempt. Otherwise it shows a retry message and starts the
     * download again after 2000 ms.
     */
    private void retryDownload(String event) {
        currentFailTimes++;
        // 重试
        if (currentFailTimes > failCount) {
            // 失败超过3次
            // 上报失败事件
            ReportEventManager.reportEvent(event, 0L);

            switch (language) {
                case "en":
                    runOnUiThread(() -> {
                        Toast.makeText(this, "Loading error, please restart!!!", Toast.LENGTH_SHORT).show();
                    });
                    break;
                case "in":
                    runOnUiThread(() -> {
                        Toast.makeText(this, "Kesalahan saat memuat, harap mulai ulang!!!", Toast.LENGTH_SHORT).show();
                    });
                    break;
                default:
                    runOnUiThread(() -> {
                        Toast.makeText(this, "Kesalahan saat memuat, harap mulai ulang!!!", Toast.LENGTH_SHORT).show();
                    });
                    break;
            }
        } else {
            switch (language) {
                case "en":
                    runOnUiThread(() -> {
                        Toast.makeText(this, "Load error,Retry...", Toast.LENGTH_SHORT).show();
                    });
                    break;
                case "in":
                    runOnUiThread(() -> {
                        Toast.makeText(this, "Kesalahan saat memuat, mencoba lagi...", Toast.LENGTH_SHORT).show();
                    });
                    break;
                default:
                    runOnUiThread(() -> {
                        Toast.makeText(this, "Kesalahan saat memuat, mencoba lagi...", Toast.LENGTH_SHORT).show();
                    });
                    break;
            }


            // new Handler() binds to the calling thread's Looper. The onFail route reaches this
            // point on the UI thread, which has one.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    Log.e(TAG, "postDelayed: " + currentFailTimes);
                    runOnUiThread(() -> {
                        restartDownload();
                    });
                }
            }, 2000L);
        }
    }

    private void restartDownload() {
        // 开启下载
        downloadAndEnterGame();
    }

    /**
     * Looks up both views on every update and makes them visible, since the launcher layout is
     * shown before any progress arrives. For example, progress 45 with language "en" shows "Game
     * engine loading...45%".
     */
    private void setProgressBar(int progress) {
        ProgressBar progressBar = findViewById(R.id.progress_bar_node);
        progressBar.setVisibility(View.VISIBLE);
        progressBar.setProgress(progress);

        TextView textView = findViewById(R.id.progress_bar_label);
        textView.setVisibility(View.VISIBLE);

        switch (language) {
            case "en":
                textView.setText("Game engine loading..." + progress + "%");
                break;
            case "in":
                textView.setText("Mesin permainan sedang dimuat..." + progress + "%");
                break;
            default:
                textView.setText("Mesin permainan sedang dimuat..." + progress + "%");
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.luancher);

        // Initialised before anything here can call reportEvent.
        ReportEventManager.getInstance().init(this);

        // 沉浸式状态栏
        WindowManager.LayoutParams lp = getWindow().getAttributes();

        // layoutInDisplayCutoutMode and its constant are reached by reflection. Where the field is
        // missing, NoSuchFieldException skips the rest of the block, including the system UI flags
        // below.
        try {
            Field layoutInDisplayCutoutMode = lp.getClass().getField("layoutInDisplayCutoutMode");
            // getInt(null) reads a static constant, so no instance is needed.
            int LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES = lp.getClass().getDeclaredField("LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES").getInt(null);

            layoutInDisplayCutoutMode.setInt(lp, LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES);

            int SYSTEM_UI_FLAG_IMMERSIVE_STICKY = View.class.getDeclaredField("SYSTEM_UI_FLAG_IMMERSIVE_STICKY").getInt(null);

            int uiOptions = View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                    | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                    | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                    | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                    | View.SYSTEM_UI_FLAG_FULLSCREEN
                    | SYSTEM_UI_FLAG_IMMERSIVE_STICKY;
            getWindow().getDecorView().setSystemUiVisibility(uiOptions);

        } catch (NoSuchFieldException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        }


        // The launch Intent's data is only logged.
        Intent intent = getIntent();
        Uri uriData = intent.getData();
        Log.d(TAG, "Main 的onCreate的data是:");
        System.out.println(uriData);

        // 获取设备语言
        Locale current = Locale.getDefault();
        // Only the language code is kept, for example "en" or "in"; the region is dropped.
        language = current.getLanguage();
        Log.d(TAG, "language是" + language);

        // This startup path leaves AppActivity.libDirPath as it is, since only onSucc sets it.
        enterGame();

    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        Log.d(TAG, "Main的onNewIntent的data是:");
        Uri uriData = intent.getData();
        System.out.println(uriData);
    }
}
