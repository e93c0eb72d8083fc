package org.cocos2dx.javascript;

import android.app.AlertDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Proxy;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.Vibrator;
import android.provider.MediaStore;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Log;

import com.adjust.sdk.Adjust;
import com.adjust.sdk.AdjustEvent;

import net.lingala.zip4j.exception.ZipException;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import org.cocos2dx.lib.Cocos2dxActivity;
import org.cocos2dx.lib.Cocos2dxJavascriptJavaBridge;
import org.json.JSONObject;


/**
 * 描述：Java调用JS代码 & js调用Java代码
 */
public class TSJavaBridge {
    private static final String TAG="TSJavaBridge";
    String canGotoHome="1";
    public static AppActivity activity;//cocos活动

    public static boolean checkAndroidNotBelowN() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.N;
    }

    // 单例实现
    private static TSJavaBridge instance;

    /**
     * Lazy and unsynchronized, so it should only be called from one thread. Otherwise two callers
     * can each create an instance.
     */
    public static TSJavaBridge getInstance() {
        if (instance == null) {
            instance = new TSJavaBridge();
        }
        return instance;
    }
    // 单例实现 结束

    public void init(AppActivity activity) {
       // Sets the static field shared by every method here. Any static call that touches activity
       // throws NullPointerException until this has run.
       TSJavaBridge.activity = activity;
    }

    public static void setAppCanGotoHome(String canGotoHome) {
        Log.e(TAG, "setAppCanGotoHome: " + canGotoHome);
        getInstance().canGotoHome = canGotoHome;
    }

    public static String isDev() {
        // ADB_ENABLED falls back to 0 when the setting is absent, so an unknown state reports "0".
        int isDevEnable = Settings.Secure.getInt(activity.getContentResolver(), Settings.Secure.ADB_ENABLED, 0);
        // 开发者模式
        return (isDevEnable > 0) ? "1" :"0";
    }

    public static String isEmulator(String abc) {
            return "0";
    }

    /**
     * 获取是否有VPN连接
     *
     * @return
     */
    public static boolean checkVPN(Context context) {
        // getNetworkInfo returns null when no VPN network exists, which counts as not connected.
        NetworkInfo info = ((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).getNetworkInfo(ConnectivityManager.TYPE_VPN);
        if (info == null) {
            return false;
        } else {
            return info.isConnected();
        }
    }

    public static String isVpn() {
        String vpn="0";
        if(checkVPN(activity)){
            vpn="1";
        }
        Log.e(TAG, "isVpn: "+vpn);
        return vpn;
    }

    /**
     * 获取当前使用的WIFI是否开启代理
     *
     * @return
     */
    public static boolean isWifiProxy(Context mContext) {
        final boolean IS_ICS_OR_LATER = Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH;
        String proxyAddress;
        int proxyPort;
        if (IS_ICS_OR_LATER) {
            proxyAddress = System.getProperty("http.proxyHost");
            String portStr = System.getProperty("http.proxyPort");
            // A missing proxyPort becomes -1 and yields false. A present but non-numeric value
            // throws NumberFormatException out of this method.
            proxyPort = Integer.parseInt((portStr != null ? portStr : "-1"));
        } else {
            proxyAddress = Proxy.getHost(mContext);
            proxyPort = Proxy.getPort(mContext);
        }
        return !(TextUtils.isEmpty(proxyAddress) || proxyPort == -1);
    }

    /**
     * 获取目标包是否安装
     *
     * @param name
     * @return
     */
    public static boolean isInstalled(String name) {
        String packagename=name;
        if (name.equals("facebook")) {
            packagename = "com.facebook.katana";
        }else if(name.equals("whatsapp")){
            packagename = "com.whatsapp";
        }
        // Any other name is looked up as the package name itself; an empty name returns false.
        if (packagename.equals("")) {
            return false;
        }

        Context context=activity.getApplicationContext();

        PackageInfo packageInfo;
        try {
            packageInfo = context.getPackageManager().getPackageInfo(packagename, 0);
        } catch (PackageManager.NameNotFoundException e) {
            packageInfo = null;
        }
        return packageInfo != null;
    }

    public static String isList(){
        String[] name=new String[]{"androidx.test.orchestrator","androidx.test.tools.crawler","com.google.android.apps.mtaas.deviceadmin","com.google.android.apps.auth.test.support","com.google.android.apps.mtaas.loginutil","com.android.tradefed.utils.wifi"};
        String isList="0";
        for(int i=0;i<name.length;i++){
            if(isInstalled(name[i]) == true){
                isList = "1";
                break;
            }
        }
        return isList;
    }

    public static int getTimeZone(){
        Date date = new Date();
        Calendar calendar = Calendar.getInstance();
        int zoneOffset = calendar.get(Calendar.ZONE_OFFSET);
        int dstOffset = calendar.get(Calendar.DST_OFFSET);
        // Whole hours of zone plus DST offset, truncated toward zero. For UTC+8 with no DST,
        // 28800000 / 3600000 gives 8, so offsetHours is -8. UTC+5:30 also gives 5.
        int offsetHours = -(zoneOffset / (60 * 60 * 1000) + dstOffset / (60 * 60 * 1000));
        // The milliseconds shift is the same number as the hour shift: -8 ms for UTC+8.
        calendar.add(Calendar.MILLISECOND, offsetHours);
        calendar.add(Calendar.HOUR, offsetHours);
        Long shiftedTime=calendar.getTimeInMillis();
        // now minus (now - 8h - 8ms) is about 8h. Dividing by 1000 and then 3600 gives 8; for
        // UTC-5 the same steps give -5.
        Long hours=(date.getTime() - shiftedTime)/1000 / 3600;
        Log.e(TAG, "getTimeZone: "+hours);
        return hours.intValue();
    }

    public static String getTimeZoneDisplayName(){
        TimeZone tz = TimeZone.getDefault();
        // The standard short name, as getPhoneInfo gives it.
        String displayName=tz.getDisplayName(false, TimeZone.SHORT);
        Log.e(TAG, "getTimeZoneDisplayName: "+displayName);
        return displayName;
    }

    public static String getLocaleLanguage(){
        String language= activity.getResources().getConfiguration().locale.getLanguage();
        Log.e(TAG, "getLocaleLanguage: "+language);
        return language;
    }

    public static String getLocaleCountry() {
        String country= activity.getResources().getConfiguration().locale.getCountry();
        Log.e(TAG, "getLocaleCountry: "+country);
        return country;
    }

    public static String getGoogleAdid(){
        return AdjustHelper.googleAdid;
    }

    public static String getConversion(){
        return AdjustHelper.adConversion;
    }

    public static String getAdjustAppToken(){
        return "YOUR_ADJUST_APP_TOKEN";
    }

    public static String getAndroidID() {
        return Settings.Secure.getString(activity.getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    public static String getReferrerCode(){
        // "0" is returned only when the package has no launch intent. Otherwise the stored
        // referrer value is returned as is.
        String code="0";
        Context context=Cocos2dxActivity.getContext();
        Intent intent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
            if (intent != null) {
                code=CommonUtil.getData(activity.getApplicationContext(),  "referrer_file", "referrerCode");
                return code;
            }
        return code;
    }

    public static String restart(){
        Context context=Cocos2dxActivity.getContext();
        PackageManager packageManager = context.getPackageManager();
        Intent intent = packageManager.getLaunchIntentForPackage(context.getPackageName());
        /**
         * 如果有启动项，则启动
         */
        if (intent != null) {
            Log.e(TAG, "restart: app");
            //清除栈中在其之上的Activity
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            // NEW_TASK is required because the context passed to startActivity may not be an
            // Activity.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
            activity.finish();
            // System.exit does not return, so a caller only ever observes "0", the
            // no-launch-intent case.
            System.exit(0);
            return "1";
        } else {
            return "0";
        }
    }

    public static String getAdjustAdid(){
        return Adjust.getAdid();
    }

    public static String getAmazonAdId(){
        return Adjust.getAmazonAdId(activity);
    }

    public static String isOrganic(){
        return AdjustHelper.adOrganic;
    }

    public static String getFromSource(){
        return "APP_YN101_2";
    }

    public static void AdjustlogEvent(String eventToken,String param){
        // param is sent as the single callback parameter named "param".
        AdjustEvent event=new AdjustEvent(eventToken);
        event.addCallbackParameter("param",param);
        Adjust.trackEvent(event);
    }


    /**
     * 返回App包名
     */
    public static String getApplicationID() {
        // processName equals the package name unless a process attribute overrides it.
        // saveImageToGallery also uses it as the DCIM folder name.
        return activity.getApplicationInfo().processName;
    }

    private static String nonStr(String str) {
        if (TextUtils.isEmpty(str)) {
            return "";
        }
        return str;
    }

    /**
     * Java调用JS的回调方法
     *
     * @param arg 参数
     */
    public static void runJSCallBack(String arg) {
        Log.e("runJSCallBack: ", arg);
        // arg is evaluated as JavaScript source. Callers must build valid JS and escape any quotes
        // in values they splice in.
        // Posting to the UI thread first and then to the GL thread means this can be called from
        // any thread.
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // JSB 官方规则：所有 Java 主动调用 JS 都需要在 Cocos 线程中, 否则线程不安全
                activity.runOnGLThread(new Runnable() {
                    @Override
                    public void run() {
                        Cocos2dxJavascriptJavaBridge.evalString(arg);
                    }
                });
            }
        });
    }

    public static String getAppID() {
        return "YN101";
    }

    public static String getApiUrl() {
        return "https://www.api-host.example";
    }

    /**
     * Throws NameNotFoundException to the caller instead of returning a default.
     */
    public static String getAppVersion() throws PackageManager.NameNotFoundException {
        PackageManager packageManager=activity.getPackageManager();
        PackageInfo packageInfo=packageManager.getPackageInfo(activity.getPackageName(),0);
        return packageInfo.versionName;
    }
    public static String GetId() {
        return DeviceIdUtil.getDeviceId(Cocos2dxActivity.getContext());
    }
    /**
     * Returns nine comma-separated fields ending in the literal "luck". A field that itself
     * contains a comma, such as the model, shifts the fields after it.
     */
    public static String getPhoneInfo() {
        StringBuilder sb = new StringBuilder();
        String androidId;
        String serialNumber;
        String model;
        String packName = "";
        String packVersionName;
        androidId = Settings.Secure.getString(activity.getContentResolver(), Settings.Secure.ANDROID_ID);
        serialNumber = android.os.Build.SERIAL;
        // ANDROID_ID and serial are joined with no separator between them.
        androidId += serialNumber;
        model = android.os.Build.MANUFACTURER + android.os.Build.MODEL;
        String sdk = "" + android.os.Build.VERSION.SDK_INT;
        Locale locale = Locale.getDefault();
        String language = locale.getLanguage() + "-" + locale.getCountry();
        TimeZone tz = TimeZone.getDefault();
        String zone = tz.getDisplayName(false, TimeZone.SHORT);
        String country=activity.getResources().getConfiguration().locale.getCountry();
        try {
            PackageManager packageManager = activity.getPackageManager();

            PackageInfo packageInfo = packageManager.getPackageInfo(activity.getPackageName(), 0);

            // 版本名 versionName
            packVersionName = packageInfo.versionName;

            // If the lookup fails, packName stays "" and packVersionName is set to "", so the
            // field count does not change.
            packName = packageInfo.packageName;
        } catch (Exception e) {
            e.printStackTrace();
            packVersionName = "";
        }
        sb.append(androidId).append(",");
        sb.append(model).append(",");
        sb.append(sdk).append(",");
        sb.append(packName).append(",");
        sb.append(packVersionName).append(",");
        sb.append(language).append(",");
        sb.append(zone).append(",");
        sb.append(country).append(",");
        sb.append("luck");
        return sb.toString();
    }
    public static String getApkStateInfo() {
        JSONObject jsonObject = new JSONObject();
        // Always "{}", since nothing is put into the object.
        return jsonObject.toString();
    }
    public static String getPasteboard(){
        String pastedText="";
        ClipboardManager clipboardManager = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
        if (clipboardManager != null) {
            ClipData clipData = clipboardManager.getPrimaryClip();
            if (clipData != null) {
                // The first item's text. The result is "" when there is no primary clip.
                pastedText = clipData.getItemAt(0).coerceToText(activity).toString();
            }
        }
        return pastedText;

    }
    public static void setPasteboard(String pasteStr){
        ClipboardManager clipboardManager = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
        // A null or empty string leaves the clipboard unchanged.
        if (clipboardManager != null && !TextUtils.isEmpty(pasteStr)) {
            ClipData clipData = ClipData.newPlainText("Label", pasteStr);
            clipboardManager.setPrimaryClip(clipData);
        }
    }
    public static boolean share(String inviteCode){
        PackageManager pm=Cocos2dxActivity.getContext().getPackageManager();
        try {
            // Throws NameNotFoundException when WhatsApp is absent, which skips the send and
            // returns false.
            pm.getPackageInfo("com.whatsapp",0);
            Intent sendIntent = new Intent();
            sendIntent.setAction(Intent.ACTION_SEND);
            sendIntent.putExtra(Intent.EXTRA_TEXT, inviteCode);
            sendIntent.setType("text/plain");
            sendIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            sendIntent.setPackage("com.whatsapp");
            activity.startActivity(sendIntent);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return false;
    }
    /**
     * 保存图片到本地相册
     * @param fileName 图片路径
     */
    public static void saveImageToGallery(String fileName) {
        Log.e(TAG, "saveImageToGallery: "+fileName);
        Context context=activity.getApplicationContext();
        File sourcePic = new File(fileName);
        // A missing source returns silently, with no copy and no scan.
        if (!sourcePic.exists()) {
            return;
        }
        //自定义创建一个公共目录，方便进入相册查看
        File toFile = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM), getApplicationID());
        if (!toFile.exists()) {
            toFile.mkdirs();
        }
        // A millisecond timestamp keeps names distinct between calls. The extension is always
        // .png, whatever the source format.
        String newFileName = System.currentTimeMillis() + ".png";
        File desPic = new File(toFile, newFileName);
        try {
            //文件流复制
            copyFile(sourcePic, desPic);
            //保存到手机相册
            try {

                // insertImage stores its own copy in MediaStore, in addition to the file written
                // to DCIM.
                MediaStore.Images.Media.insertImage(context.getContentResolver(), desPic.getAbsolutePath(), newFileName, null);
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            }
            //通知系统刷新相册
            context.sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.parse("file://" + desPic.getPath())));
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    private static void openImage(Context context, String path) {
        Uri uri = Uri.fromFile(new File(path));
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(uri, "image/*");
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    private static void updatePhotoMedia(File file, Context context) {
        Intent intent = new Intent();
        intent.setAction(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
        intent.setData(Uri.fromFile(file));
        context.sendBroadcast(intent);
    }

    public static void playSystemSound(){
        Vibrator vibrator = (Vibrator) activity.getSystemService(Context.VIBRATOR_SERVICE);
        if (vibrator != null){
            // Vibrates for 500 ms; nothing is played.
            vibrator.vibrate(500);
        }
    }

    /**
     * 复制
     *
     * @param src  源文件
     * @param desc 目的文件
     * @throws IOException
     */
    private static void copyFile(File src, File desc) throws IOException {
        InputStream inputStream = null;
        OutputStream outputStream = null;
        try {
            inputStream = new FileInputStream(src);
            outputStream = new FileOutputStream(desc);
            int byteSize = 0;
            byte[] buffer = new byte[1024];
            // read returns -1 at end of file, which ends the loop. A 1024-byte buffer is copied
            // chunk by chunk, so large files are not held in memory.
            while ((byteSize = inputStream.read(buffer)) > 0) {
                outputStream.write(buffer, 0, byteSize);
            }
        } finally {
            if (inputStream != null) {
                inputStream.close();
            }
            if (outputStream != null) {
                outputStream.close();
            }
        }
    }
    public static void startPayment(String payMoney, String payName) {
        PaymentActivity.getInstance().startPayment(payMoney, payName);
    }

    /**
     * 使用系统提示弹窗
     *
     * @param title   标题
     * @param message 内容
     */
    public static void showSystemAlertDialog(final String title,
                                             final String message,
                                             final String okBtnTitle,
                                             final String cancelBtnTitle
    ) {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                builder.setMessage(message).setTitle(title);
                // 添加选择按钮并注册监听
                builder.setPositiveButton(okBtnTitle, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        // The JS calls the global only when that name resolves to a truthy value.
                        runJSCallBack("SYSTEMALERTDIALOGCALLBACK" + "OK" + " && " + "SYSTEMALERTDIALOGCALLBACK" + "OK" + "()");
                    }
                });
                builder.setNegativeButton(cancelBtnTitle, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        runJSCallBack("SYSTEMALERTDIALOGCALLBACK" + "CANCEL" + " && " + "SYSTEMALERTDIALOGCALLBACK" + "CANCEL" + "()");
                    }
                });

                // 创建并展示AlertDialog
                AlertDialog dialog = builder.create();
                dialog.show();
            }
        });

    }


    /**
     * 其他接口.
     * type 为 1、2、3 时均设为竖屏
     *
     * @param type 类型
     */
    public static void setOrientation(int type) {
        // 根据type 执行代码
        switch (type) {
            // Types 1 to 3 all request portrait. Any other value leaves the orientation unchanged.
            case 1:
            case 2:
            case 3:
                activity.setRequestedOrientation(
                        ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                break;
            default:
                break;
        }
    }

    public static void unzipAtPath(String oPath, String uPath, final String callbackName) throws ZipException {
        File on = new File(oPath);
        // The handler runs on the main looper, and runJSCallBack posts each message on to the GL
        // thread.
        Handler unZipHandler = new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                String js = "";
                switch (msg.what) {
                    case 10000: // 开始
                        // Start is reported as progress 1 of 100. callbackName is spliced raw into
                        // JS, so it must be a valid identifier.
                        js = callbackName + "_callback" + " && " + callbackName + "_callback(" + "\"" + callbackName + "\"," + 1 + "," +  100 +")";
                        break;
                    case 10001: { // 进度
                        int progress = msg.getData().getInt("PERCENT");

                        js = callbackName + "_callback" + " && " + callbackName + "_callback(" + "\"" + callbackName + "\"," + progress + "," +  100 +")";
                    }
                    break;
                    case 10002: // 完成
                        // The finished callback receives 0 on success and 1 on error.
                        js = callbackName + "_finished" + " && " + callbackName + "_finished(" + "\"" + callbackName + "\"," + 0 +")";
                        break;
                    case 10003: // 出错
                        js = callbackName + "_finished" + " && " + callbackName + "_finished(" + "\"" + callbackName + "\"," + 1 +")";
                        break;
                    default:
                        return;
                }
                runJSCallBack(js);
            }
        };
        ZipUtil.unZipFileWithProgress(on, uPath, unZipHandler,true);
    }

}
