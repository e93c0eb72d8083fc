/*
 * Tests the attribution setup that the game screen performs. It covers the config handed to
 * Adjust, events sent from the bridge, and the organic flag and conversion text taken from
 * attribution, whether it arrives by listener or by polling. It also covers the referrer code read
 * from deep links. setUp sets the advertising id and keeps the config Adjust received. tearDown
 * clears the static attribution and id so that values do not leak between tests.
 */
package org.cocos2dx.javascript;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.net.Uri;

import com.adjust.sdk.Adjust;
import com.adjust.sdk.AdjustAttribution;
import com.adjust.sdk.AdjustConfig;
import com.adjust.sdk.AdjustEvent;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AttributionTest {
    private AdjustConfig config;

    @Before
    public void setUp() {
        Adjust.googleAdId = "gaid-1";
        GameScreen.start();
        config = Adjust.config;
    }

    @After
    public void tearDown() {
        Adjust.attribution = null;
        Adjust.googleAdId = null;
    }

    private static AdjustAttribution attribution(String trackerName) {
        AdjustAttribution attribution = new AdjustAttribution();
        attribution.trackerName = trackerName;
        return attribution;
    }

    @Test
    public void gameScreenStartsTheSdkWithItsConfig() {
        assertEquals("YOUR_ADJUST_APP_TOKEN", config.appToken);
        assertEquals("production", config.environment);
        assertEquals("url_strategy_india", config.urlStrategy);
        // The advertising id set in setUp comes back through the bridge.
        assertEquals("gaid-1", TSJavaBridge.getGoogleAdid());

        // The second argument is attached under the callback key "param", unlike the "value" key
        // that ReportEventManager uses.
        TSJavaBridge.AdjustlogEvent("abc123", "level=3");
        AdjustEvent event = Adjust.events.get(Adjust.events.size() - 1);
        assertEquals("abc123", event.eventToken);
        assertEquals("level=3", event.callbackParameters.get("param"));
    }

    @Test
    public void attributionFromListenerOrPollSetsOrganicAndConversion() throws Exception {
        config.onAttributionChangedListener.onAttributionChanged(attribution("Campaign B"));
        // Any tracker name other than "Organic" gives "1", and "Organic" gives "0".
        assertEquals("1", TSJavaBridge.isOrganic());
        AdjustAttribution organic = attribution("Organic");
        config.onAttributionChangedListener.onAttributionChanged(organic);
        assertEquals("0", TSJavaBridge.isOrganic());
        // The conversion text is the attribution object's toString.
        assertEquals(organic.toString(), TSJavaBridge.getConversion());

        AdjustAttribution paid = attribution("Campaign A");
        // No listener fires here: the attribution is set on Adjust directly. The loop waits up to
        // 5 s (50 rounds of 100 ms) for the bridge's background poll to pick it up.
        Adjust.attribution = paid;
        for (int i = 0; i < 50 && !paid.toString().equals(TSJavaBridge.getConversion()); i++) {
            Thread.sleep(100);
        }
        assertEquals("1", TSJavaBridge.isOrganic());
        assertEquals(paid.toString(), TSJavaBridge.getConversion());
    }

    @Test
    public void deepLinkKeepsTheReferrerCode() {
        // Returning false tells the SDK not to open the link itself, while the referrer_code query
        // value is stored.
        assertFalse(config.onDeeplinkResponseListener.launchReceivedDeeplink(Uri.parse("game://open?referrer_code=ABC")));
        assertEquals("ABC", TSJavaBridge.getReferrerCode());

        // A link without the parameter resets the stored code to the empty string rather than
        // keeping ABC.
        config.onDeeplinkResponseListener.launchReceivedDeeplink(Uri.parse("game://open"));
        assertEquals("", TSJavaBridge.getReferrerCode());
    }
}
