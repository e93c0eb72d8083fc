/*
 * Starts the Adjust SDK and copies what it reports into static fields that other code reads:
 * whether the install is organic, the attribution text and the Google advertising id. init must
 * run before initSDK, because the advertising-id lookup and the deep-link handler both use the
 * static activity that init sets. initSDK builds an AdjustConfig with its listeners and starts the
 * SDK. It also starts a timer that polls the attribution once a second until one is known. Deep
 * links are not opened by the SDK; only their referrer_code query value is saved to shared
 * preferences.
 */
package org.cocos2dx.javascript;

import android.app.Activity;
import android.content.Context;
import android.net.Uri;
import android.util.Log;

import com.adjust.sdk.Adjust;
import com.adjust.sdk.AdjustAttribution;
import com.adjust.sdk.AdjustConfig;
import com.adjust.sdk.AdjustEventFailure;
import com.adjust.sdk.AdjustEventSuccess;
import com.adjust.sdk.AdjustSessionFailure;
import com.adjust.sdk.AdjustSessionSuccess;
import com.adjust.sdk.LogLevel;
import com.adjust.sdk.OnAttributionChangedListener;
import com.adjust.sdk.OnDeeplinkResponseListener;
import com.adjust.sdk.OnDeviceIdsRead;
import com.adjust.sdk.OnEventTrackingFailedListener;
import com.adjust.sdk.OnEventTrackingSucceededListener;
import com.adjust.sdk.OnSessionTrackingFailedListener;
import com.adjust.sdk.OnSessionTrackingSucceededListener;

import java.util.HashMap;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.cocos2dx.lib.Cocos2dxHelper;

public class AdjustHelper {
    /**
     * Static, yet assigned through the instance in init, so it stays null until init has run.
     */
    public static Activity activity;
    /**
     * Created on the first getInstance call and reused afterwards.
     */
    private static AdjustHelper instance;
    public static Context curContext;

    /**
     * Becomes true once an attribution is known, from either the timer poll or the
     * attribution-changed listener; the timer is cancelled only after this is true.
     */
    public static Boolean isConversion = false;
    /**
     * Empty until the SDK's asynchronous advertising-id callback fires.
     */
    public static String googleAdid = "";
    public static final String LOG_TAG = "report";
    /**
     * "0" when the tracker name is Organic, "1" for any other tracker, and empty until an
     * attribution arrives.
     */
    public static String adOrganic = "";


    /**
     * Text form of the latest attribution, as given by its toString.
     */
    public static String adConversion = "";

    public static AdjustHelper getInstance() {
        if (instance == null) {
            instance = new AdjustHelper();
        }
        return instance;
    }

    public void init(Activity activity) {
        this.activity = activity;
    }

    public void initSDK(Context curContext) {

        Timer timer = new Timer();
        TimerTask timerTask = new TimerTask() {
            @Override
            public void run() {
                // Returns null until the SDK has an attribution. A tracker named Organic gives
                // adOrganic "0"; any other name, such as a paid campaign tracker, gives "1".
                AdjustAttribution attribution = Adjust.getAttribution();
                if (null != attribution) {
                    adOrganic = attribution.trackerName.equals("Organic") ? "0" : "1";
                    adConversion = attribution.toString();
                    isConversion = true;
                }
                // While neither path has seen an attribution, the timer keeps ticking.
                if (!isConversion) {
                    return;
                }
                // The cancel is posted to the game's GL thread, so more ticks may fire before it
                // runs; each tick repeats the same assignments, so extra ticks only overwrite the
                // fields.
                Cocos2dxHelper.runOnGLThread(new Runnable() {
                    @Override
                    public void run() {
                        isConversion = true;
                        timer.cancel();
                    }
                });
            }
        };

        // First run after 100 ms, then every 1000 ms until cancelled.
        timer.schedule(timerTask, 100, 1000);

        AdjustHelper.curContext = curContext;
        String appToken = TSJavaBridge.getAdjustAppToken();
        // The final true lets the SDK accept the SUPRESS log level that is set further down.
        AdjustConfig config = new AdjustConfig(curContext, appToken, "production", true);
        config.setUrlStrategy("url_strategy_india");
        config.setOnEventTrackingFailedListener(new OnEventTrackingFailedListener() {
            @Override
            public void onFinishedEventTrackingFailed(AdjustEventFailure adjustEventFailure) {
                Log.e(LOG_TAG, "onFinishedEventTrackingFailed: ");
            }
        });
        config.setOnEventTrackingSucceededListener(new OnEventTrackingSucceededListener() {
            @Override
            public void onFinishedEventTrackingSucceeded(AdjustEventSuccess adjustEventSuccess) {
                Log.e(LOG_TAG, "onFinishedEventTrackingSucceeded: ");
            }
        });

        config.setOnAttributionChangedListener(new OnAttributionChangedListener() {
            @Override
            public void onAttributionChanged(AdjustAttribution adjustAttribution) {
                // Same mapping as the timer poll. Setting isConversion here makes the next timer
                // tick cancel the timer.
                adOrganic = adjustAttribution.trackerName.equals("Organic") ? "0" : "1";
                adConversion = adjustAttribution.toString();
                isConversion = true;
            }
        });

        config.setOnSessionTrackingFailedListener(new OnSessionTrackingFailedListener() {
            @Override
            public void onFinishedSessionTrackingFailed(AdjustSessionFailure adjustSessionFailure) {

            }
        });

        config.setOnSessionTrackingSucceededListener(new OnSessionTrackingSucceededListener() {
            @Override
            public void onFinishedSessionTrackingSucceeded(AdjustSessionSuccess adjustSessionSuccess) {

            }
        });


        // Called for a deferred deep link; returning false tells the SDK not to open the link
        // itself.
        config.setOnDeeplinkResponseListener(new OnDeeplinkResponseListener() {
            @Override
            public boolean launchReceivedDeeplink(Uri deeplink) {
                Log.e(LOG_TAG, "launchReceivedDeeplink: " + deeplink.toString());
                // A link without referrer_code stores an empty string, which replaces any code
                // saved earlier.
                String referrerCode = deeplink.getQueryParameter("referrer_code");
                if (referrerCode == null) {
                    referrerCode = "";
                }
                //保存到本地
                Log.e("onNewIntent: ", deeplink.toString());
                Log.e("referrerCode: ", referrerCode);
                Map<String, String> sourceMaps = new HashMap<>();
                sourceMaps.put("referrerCode", referrerCode);
                // Saved to the preferences file referrer_file under the key referrerCode. This
                // needs the activity from init, or the call throws NullPointerException.
                CommonUtil.saveData(activity.getApplicationContext(), "referrer_file", sourceMaps);

                return false;
            }
        });
        config.setLogLevel(LogLevel.SUPRESS);
        // All listeners must be set before this call, because the SDK takes the config here.
        Adjust.onCreate(config);


        // copy google adid
        Adjust.getGoogleAdId(activity, new OnDeviceIdsRead() {
            @Override
            public void onGoogleAdIdRead(String googleAdIdParam) {
                // Runs asynchronously, so googleAdid can still be empty right after initSDK
                // returns.
                googleAdid = googleAdIdParam;
            }
        });

    }


}
