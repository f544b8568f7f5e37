/*
 * Shared steps for the shop and purchase history tests: building Play purchases from JSON, tapping
 * a text that opens the next screen, and reading views.
 */
package com.belsatro.sdk.activity.purchase;

import android.app.Activity;
import android.view.View;
import android.widget.TextView;

import com.android.billingclient.api.Purchase;
import com.belsatro.studio.AppRunner;
import com.belsatro.studio.Taps;

/** Test steps of the shop jobs: Play purchases for the billing stand-in, taps, texts. */
public final class ShopRun {
    private ShopRun() {
    }

    /** A purchase as Play reports it: purchaseState 0 purchased, 4 pending. */
    public static Purchase purchase(String orderId, String productId, int state, String token) throws Exception {
        // Built from the JSON Play sends, with the current time as purchase time and an empty
        // signature; acknowledged is true only for state 0, so state 4 gives an unacknowledged
        // purchase.
        return new Purchase("{\"orderId\":\"" + orderId + "\",\"packageName\":\"com.belsatro.studio.android\",\"productId\":\"" + productId
                + "\",\"purchaseTime\":" + System.currentTimeMillis() + ",\"purchaseState\":" + state + ",\"purchaseToken\":\"" + token
                + "\",\"acknowledged\":" + (state == 0) + "}", "");
    }

    public static Activity tap(Activity screen, String text) throws Exception {
        // Waits for the text first because it may appear only after loading, then taps it and
        // returns the screen started within ten seconds.
        Taps.await(root(screen), text);
        Taps.tap(root(screen), text);
        return AppRunner.nextScreen(10_000);
    }

    public static View root(Activity activity) {
        // The decor view is the window's top view, so searches from it cover the whole screen.
        return activity.getWindow().getDecorView();
    }

    public static String text(Activity screen, int id) {
        // A view that is not a TextView throws ClassCastException, and a missing id throws
        // NullPointerException on getText.
        return ((TextView) screen.findViewById(id)).getText().toString();
    }
}
