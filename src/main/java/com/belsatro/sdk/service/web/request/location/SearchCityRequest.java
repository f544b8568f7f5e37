/*
 * Searches the geo API for cities that match a text and saves the matches to Realm. makeRequest
 * puts the search text into the resource path and asks for at most 10 results, and runRequest
 * sends the command through the shared OkWeb instance. handleSuccessResult reads the response's
 * "data" array into a list inside a synchronous Realm transaction, then saves the whole list in
 * that same transaction. The other lifecycle hooks are empty.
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
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import okhttp3.Request;
import okhttp3.Response;

public class SearchCityRequest extends OkCommand<JsonReader, Response> {

    private final String searchString;

    public SearchCityRequest(String search) {
        super(new OkJsonReaderHandler(), new OkSimpleResponseHandler());
        // Null becomes an empty string so that the replaceAll in makeRequest cannot fail on null.
        this.searchString = search == null ? "" : search;
    }

    @Override
    public void handleErrorResult(int code, Response response) { }

    @Override
    public Request makeRequest() {
        Request.Builder okRequest = new Request.Builder();

        HashMap<String, String> pram = new HashMap<>();
        pram.put("limit", "10");

        // Literal plus signs become %20 before the text goes into the path; for example "New+York"
        // is sent as "New%20York".
        final String searchValue = searchString.replaceAll("\\+", "%20");

        String url = BelsatroUtil.api().makeGeoApiUrl(BelsatroSettings.getString(R.string.geo_api_cities_search, searchValue), pram);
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
        if (response == null) return;

        BelsatroRealmHelper.transaction(realm -> {
            final List<BelsatroCityLocationData> cityList = new ArrayList<>();
            try {
                response.beginObject();

                // Only the first member of the top-level object is examined, and endObject
                // afterwards expects the object to close right after that member.
                String name = response.nextName();
                switch (name) {
                    case "data":
                        // "data" is an array of city objects; each element is read in turn until
                        // the array ends.
                        response.beginArray();
                        while (response.hasNext()) {
                            BelsatroCityLocationData model = BelsatroCityLocationData.readCity(response, null, null);
                            // Elements that readCity cannot turn into a model are left out of the
                            // list.
                            if (model != null) {
                                cityList.add(model);
                            }
                        }
                        response.endArray();
                        break;
                    default:
                        d("skipping[%s]", name);
                        response.skipValue();
                }
                response.endObject();

            } catch (IOException e) {
                w(e, "Error reading list of cities for searchString[%s] JsonReader", searchString);
            }
            // The save happens after the try block, so any cities parsed before an IOException are
            // still written; if nothing parsed, an empty list is passed.
            d("Saving n[%d] cities to Realm from search: %s", cityList.size(), searchString);
            realm.copyToRealmOrUpdate(cityList);
        }).runTransactionSync();
    }

    @Override
    public void onAfterRequest(boolean b) { }

    @Override
    public void onBeforeRequest() { }

    @Override
    public void onError(int i, Response response) { }

    @Override
    public void onSuccess(int i, Response response) { }

}
