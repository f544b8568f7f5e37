/*
 * Base for shop screens that keep a connection to the configured shop manager open while the
 * fragment exists. onCreate registers shopStatusListener and starts a connection, and onDestroy
 * ends it. Each status change goes to onShopStatusUpdate, which shows content when billing is
 * unavailable or reconnects after a drop while the activity is on top. When no shop manager is
 * configured, every shop call is skipped.
 */
package com.belsatro.sdk.activity.purchase;

import android.os.Bundle;

import com.belsatro.sdk.activity.content.BelsatroContentFragment;
import com.belsatro.sdk.service.purchase.BelsatroShopManagerInterface;
import com.belsatro.sdk.service.purchase.ShopManagerStatusListener;
import com.belsatro.sdk.service.settings.BelsatroSettings;

public abstract class BaseShopFragment extends BelsatroContentFragment {

    // shop manager response codes
    protected final int SERVICE_TIMEOUT           = -3;
    protected final int FEATURE_NOT_SUPPORTED     = -2;
    protected final int SERVICE_DISCONNECTED      = -1;
    protected final int OK                        = 0;
    protected final int USER_CANCELED             = 1;
    protected final int SERVICE_UNAVAILABLE       = 2;
    protected final int BILLING_UNAVAILABLE       = 3;
    protected final int ITEM_UNAVAILABLE          = 4;
    protected final int DEVELOPER_ERROR           = 5;
    protected final int ERROR                     = 6;
    protected final int ITEM_ALREADY_OWNED        = 7;
    protected final int ITEM_NOT_OWNED            = 8;

    protected BelsatroShopManagerInterface shopManager;

    /**
     * Leaves the loading phase and shows content; subclasses may override this.
     */
    public void onBillingUnavailable() {
        startContentPhase();
    }

    /**
     * The same listener instance is used to register, start and end the connection.
     */
    final protected ShopManagerStatusListener shopStatusListener = this::onShopStatusUpdate;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        shopManager = BelsatroSettings.config().getShopManager();
        if (shopManager != null) {
            shopManager.addBillingClientListener(shopStatusListener);
        }
        openShopConnection();
    }

    @Override
    public void onDestroy() {
        if(shopManager!=null) shopManager.endConnection(shopStatusListener);
        super.onDestroy();
    }

    public void onShopStatusUpdate(boolean connected, int responseCode) {
        d("shopStatusListener isConnected[%s] responseCode[%s]", connected, responseCode);
        // Billing-unavailable is checked before the connected flag. A disconnect triggers a new
        // connection attempt only while the activity is on top, so a backgrounded screen does not
        // reconnect.
        if (BILLING_UNAVAILABLE == responseCode) onBillingUnavailable();
        else if (!connected && isActivityOnTop()) openShopConnection();
    }

    public void openShopConnection() {
        if(shopManager!=null) shopManager.startConnection(getContext(), shopStatusListener);
    }
}
