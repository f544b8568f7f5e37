/*
 * Downloads one convention's data for a given timestamp and upserts it into Realm, stamping the
 * local update time. The constructor fixes the timestamp and turns auth off. setupRequest sends
 * the timestamp as a query parameter on a GET, and handleSuccessResult parses the body inside a
 * synchronous transaction.
 */
package com.belsatro.sdk.service.web.request.convention;

import com.google.gson.stream.JsonReader;

import com.belsatro.sdk.R;
import com.belsatro.sdk.StringConcat;
import com.belsatro.sdk.db.realm.BelsatroRealm;
import com.belsatro.sdk.db.realm.BelsatroRealmHelper;
import com.belsatro.sdk.db.realm.model.convention.BelsatroConventionData;
import com.belsatro.sdk.service.settings.BelsatroSettings;
import com.belsatro.sdk.service.web.ok.OkJsonReaderHandler;
import com.belsatro.sdk.service.web.ok.OkSimpleResponseHandler;
import com.belsatro.sdk.service.web.request.BaseBelsatroRequest;
import com.belsatro.sdk.util.engine.BelsatroUtil;

import java.util.Date;
import java.util.HashMap;

import okhttp3.Request;
import okhttp3.Response;

public class FetchSingleConvention extends BaseBelsatroRequest<JsonReader, Response> {
    private final String conventionKey;
    private final Date timestamp;

    public FetchSingleConvention(String conventionKey) {
        this(conventionKey, null);
    }

    public FetchSingleConvention(String conventionKey, Date timestamp) {
        super(StringConcat.concat("FetchSingleConvention[", conventionKey, "]"), new OkJsonReaderHandler(), new OkSimpleResponseHandler());
        this.conventionKey = conventionKey;

        // Null means the current time from getDateNowLastMinute. The value is fixed here, so every
        // setupRequest call sends the same timestamp.
        if (timestamp == null) {
            timestamp = BelsatroUtil.time().getDateNowLastMinute();
        }

        this.timestamp = timestamp;

        setShouldSkipIfAlreadyOngoing(true);
        setAuthEnabled(false);
    }

    @Override
    public void handleErrorResult(int responseCode, Response response) { }

    @Override
    public void setupRequest(Request.Builder builder) {
        final HashMap<String, String> params = new HashMap<>();
        params.put("timestamp", BelsatroUtil.time().timeServerFormat(timestamp));

        // The URL is built from the path formatted with the convention key plus the params map
        // holding the timestamp.
        builder.url(BelsatroUtil.api().makeServerXUrl(BelsatroSettings.getString(R.string.api_get_convention_data, conventionKey), params)).get();
    }

    @Override
    public void handleSuccessResult(int responseCode, JsonReader jsonObjectSource) {
        if (jsonObjectSource == null) return;

        BelsatroRealmHelper.transaction(realm -> {
            // copyToRealmOrUpdate replaces the stored convention with the same primary key by the
            // parsed object, so its fields take the parsed values.
            BelsatroConventionData convention = BelsatroRealm.getGsonParser().fromJson(jsonObjectSource, BelsatroConventionData.class);

            if (convention != null) {
                convention.setInternalUpdateTime(new Date()); // remember this update time
                realm.copyToRealmOrUpdate(convention);
            }
        }).runTransactionSync();
    }
}
