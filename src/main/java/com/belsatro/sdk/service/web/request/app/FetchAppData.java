/*
 * Fetches an app's configuration by app key with an unauthenticated GET that carries a timestamp
 * query parameter, then merges it into Realm in one synchronous transaction. Before saving, the
 * app-wide topic's following flag is taken from the locally stored topic, so the server copy
 * cannot reset it. If the fetched app is the SDK's own app, its default navigation screen becomes
 * the start screen key. A detached copy of the saved data goes to the settings config, and event
 * 49 is dispatched once the transaction succeeds.
 */
package com.belsatro.sdk.service.web.request.app;

import com.google.gson.stream.JsonReader;

import com.belsatro.sdk.BelsatroSDK;
import com.belsatro.sdk.R;
import com.belsatro.sdk.db.realm.BelsatroRealmHelper;
import com.belsatro.sdk.db.realm.model.app.BelsatroAppConfig;
import com.belsatro.sdk.db.realm.model.app.BelsatroAppData;
import com.belsatro.sdk.db.realm.model.app.BelsatroNavigationData;
import com.belsatro.sdk.db.realm.model.feed.TopicData;
import com.belsatro.sdk.service.settings.BelsatroSettings;
import com.belsatro.sdk.service.web.ok.OkJsonReaderHandler;
import com.belsatro.sdk.service.web.ok.OkSimpleResponseHandler;
import com.belsatro.sdk.service.web.request.BaseBelsatroRequest;
import com.belsatro.sdk.util.engine.BelsatroUtil;
import com.belsatro.sdk.StringConcat;

import java.util.Date;
import java.util.HashMap;

import okhttp3.Request;
import okhttp3.Response;

public class FetchAppData extends BaseBelsatroRequest<JsonReader, Response> {

    private final String appKey;
    /**
     * Fixed when the object is built, so every setupRequest call on this instance sends the same
     * timestamp.
     */
    private final Date timestamp;

    public FetchAppData(String appKey) {
        this(appKey, null);
    }

    public FetchAppData(String appKey, Date timestamp) {
        super(StringConcat.concat("FetchAppData[", appKey, "]"), new OkJsonReaderHandler(), new OkSimpleResponseHandler());
        this.appKey = appKey;
        // A null timestamp falls back to the time helper's getDateNowLastMinute value, taken at
        // construction rather than at send time.
        if(timestamp == null){
            this.timestamp = BelsatroUtil.time().getDateNowLastMinute();
        } else {
            this.timestamp = timestamp;
        }
        setShouldSkipIfAlreadyOngoing(true);
        setAuthEnabled(false);
    }

    @Override
    public void setupRequest(Request.Builder builder) {
        HashMap<String, String> r = new HashMap<>();
        // Sent as the "timestamp" query parameter, in the server time format.
        r.put("timestamp", BelsatroUtil.time().timeServerFormat(this.timestamp));
        builder.url(BelsatroUtil.api().makeServerXUrl(BelsatroSettings.getString(R.string.api_get_app, appKey),r)).get();
    }

    @Override
    public void handleSuccessResult(int code, JsonReader jsonObjectSource) {
        if(jsonObjectSource == null) {
            return;
        }

        BelsatroRealmHelper.transaction(r -> {
            final BelsatroAppData appData = BelsatroAppData.readAppData(jsonObjectSource);
            if(appData != null) {

                // ensure predefined following field is saved
                BelsatroAppConfig appConfig = appData.getConfig();
                if(appConfig != null) {
                    TopicData appWideTopic = appConfig.getAppWideTopic();
                    if (appWideTopic != null) {
                        // Looked up by key inside the same transaction. If no local topic exists,
                        // the server's flag is kept as received.
                        TopicData localTopicData = TopicData.getTopic(r, appWideTopic.getTopicKey());
                        if (localTopicData != null) {
                            // For example, if the local topic is following=true and the server
                            // sends false, the saved topic stays true, because copyToRealmOrUpdate
                            // would otherwise overwrite the stored flag.
                            appWideTopic.setFollowing(localTopicData.isFollowing());
                            appConfig.setAppWideTopic(appWideTopic);
                            appData.setConfig(appConfig);
                        }
                    }
                }

                // The returned managed object is used to read the default nav item after the save.
                BelsatroAppData managedAppData = r.copyToRealmOrUpdate(appData);
                BelsatroNavigationData defaultNavData = managedAppData.getDefaultNavItem();
                if(defaultNavData != null) {
                    String stringKey = defaultNavData.getScreenKey();
                    // Compared case-insensitively, so "News" matches "news". Fetching another
                    // app's data never changes the start screen.
                    if(BelsatroSDK.getAppKey().equalsIgnoreCase(appKey)) {
                        BelsatroSettings.start().setStartScreenKey(stringKey);
                    }
                }
                // make a copy that is not managed by the realm
                return r.copyFromRealm(managedAppData);
            }
            // When parsing yields null, null becomes the transaction result and is still passed to
            // updateAppData below.
            return appData;
        }).onResult(r -> {
            // Receives the transaction's return value, which is either the unmanaged copy or null.
            BelsatroSettings.config().updateAppData(r);
        }).onSuccess(() -> es.dispatchEvent(49)).runTransactionSync();
    }

    @Override
    public void handleErrorResult(int code, Response errorSource) {
        // do nothing
    }
}
