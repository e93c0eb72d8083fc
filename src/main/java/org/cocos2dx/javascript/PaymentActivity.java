/*
 * Opens the payment page. The address is the bridge's API base plus the URL-encoded amount and
 * name, started in the browser through TSJavaBridge.activity, so the bridge's init must have run
 * first.
 */
package org.cocos2dx.javascript;

import android.content.Intent;
import android.net.Uri;

/**
 * Opens the game's payment page in the browser. The payment itself happens on the game's server.
 */
public class PaymentActivity {
    private static PaymentActivity instance;

    public static PaymentActivity getInstance() {
        if (instance == null) {
            instance = new PaymentActivity();
        }
        return instance;
    }

    public void startPayment(String payMoney, String payName) {
        // Form encoding turns a space into +, so "100" and "Gold pack" give
        // /pay?amount=100&name=Gold+pack.
        String url = TSJavaBridge.getApiUrl() + "/pay?amount=" + CommonUtil.toURLEncoded(payMoney)
                + "&name=" + CommonUtil.toURLEncoded(payName);
        TSJavaBridge.activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
    }
}
