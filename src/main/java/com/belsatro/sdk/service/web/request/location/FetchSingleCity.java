/*
 * Fetches one city by its ID from the geo API and stores it in Realm. makeRequest builds a GET URL
 * with the ID formatted into the resource path and no query parameters, and runRequest hands the
 * command to the shared OkWeb instance. handleSuccessResult streams the JSON object inside a
 * synchronous Realm transaction, keeping only the "data" member as a city and skipping every other
 * member. The remaining lifecycle hooks do nothing.
 */
package com.belsatro.sdk.service.web.request.location;

import com.google.gson.stream.JsonReader;

import com.belsatro.sdk.R;
import com.belsatro.sdk.db.realm.BelsatroRealmHelper;
import com.belsatro.sdk.db.realm.model.location.BelsatroCityLocationData;
import com.belsatro.sdk.service.settings.BelsatroSettings;
import com.belsatro.sdk.service.web.ok.OkCommand;
import com.belsatro.sdk.service.web.ok.OkJsonReaderHandler;
import com.belsatro.sdk.service.web.ok.OkSimpleResponseHandler;
import com.belsatro.sdk.service.web.ok.OkWeb;
import com.belsatro.sdk.util.engine.BelsatroUtil;

import java.io.IOException;

import okhttp3.Request;
import okhttp3.Response;

public class FetchSingleCity extends OkCommand<JsonReader, Response> {

    private final String cityID;

    public FetchSingleCity(String cityID) {
        super(new OkJsonReaderHandler(), new OkSimpleResponseHandler());
        this.cityID = cityID;
    }

    @Override
    public void handleErrorResult(int i, Response response) { }

    @Override
    public Request makeRequest() {
        Request.Builder okRequest = new Request.Builder();
        String url = BelsatroUtil.api().makeGeoApiUrl(BelsatroSettings.getString(R.string.geo_api_single_city, cityID), null);
        okRequest.url(url);
        okRequest.get();
        return okRequest.build();
    }

    @Override
    public void runRequest() {
        OkWeb.getInstance().runCommand(this);
    }

    @Override
    public void handleSuccessResult(int i, JsonReader response) {
        // A null reader means there is nothing to parse, so no transaction is opened.
        if (response == null) return;

        // Parsing runs inside the transaction, so the city is written as soon as it is read;
        // runTransactionSync does not return until the lambda has finished.
        BelsatroRealmHelper.transaction(realm -> {
            try {
                response.beginObject();

                while (response.hasNext()) {
                    String name = response.nextName();
                    switch (name) {
                        case "data":
                            BelsatroCityLocationData model = BelsatroCityLocationData.readCity(response, null, null);
                            // copyToRealmOrUpdate overwrites any stored city with the same primary
                            // key, so fetching the same ID again refreshes it instead of adding a
                            // duplicate.
                            if (model != null) realm.copyToRealmOrUpdate(model);
                            break;
                        default:
                            d("skipping[%s]", name);
                            // Unknown members must be skipped so that the reader stays positioned
                            // for the next name and the final endObject.
                            response.skipValue();
                    }
                }

                response.endObject();

            } catch (IOException e) {
                // The read error is logged and not rethrown, so the transaction lambda still
                // returns normally.
                w(e, "Error reading single city for UUID[%s] JsonReader", cityID);
            }
        }).runTransactionSync();
    }

    @Override
    public void onAfterRequest(boolean success) { }

    @Override
    public void onBeforeRequest() { }

    @Override
    public void onError(int code, Response response) { }

    @Override
    public void onSuccess(int code, Response response) { }

}
