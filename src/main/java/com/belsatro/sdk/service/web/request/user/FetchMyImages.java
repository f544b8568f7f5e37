/*
 * Requests one page of the signed-in user's images and merges them into the locally stored image
 * list keyed by the user key. The constructor fixes the user key and page token. setupRequest
 * builds a GET with "u" and, for later pages, "next". handleSuccessResult streams the JSON
 * "images" array into image records, then writes them in one synchronous database transaction. A
 * null page token marks the first page, which replaces the stored images; any other token appends
 * to them.
 */
package com.belsatro.sdk.service.web.request.user;

import com.google.gson.stream.JsonReader;

import com.belsatro.sdk.R;
import com.belsatro.sdk.StringConcat;
import com.belsatro.sdk.db.realm.BelsatroRealm;
import com.belsatro.sdk.db.realm.BelsatroRealmHelper;
import com.belsatro.sdk.db.realm.model.image.BelsatroImageData;
import com.belsatro.sdk.db.realm.model.image.BelsatroImageList;
import com.belsatro.sdk.service.log.QLog;
import com.belsatro.sdk.service.settings.BelsatroSettings;
import com.belsatro.sdk.service.web.ok.OkJsonReaderHandler;
import com.belsatro.sdk.service.web.ok.OkSimpleResponseHandler;
import com.belsatro.sdk.service.web.request.BaseBelsatroRequest;
import com.belsatro.sdk.util.engine.BelsatroUtil;
import com.google.gson.Gson;

import io.realm.RealmSet;

import java.io.IOException;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import okhttp3.Request;
import okhttp3.Response;

/**
 * Fetches one page of the current user's images and stores them in the BelsatroImageList whose
 * listID is the user key captured at construction.
 */
public class FetchMyImages extends BaseBelsatroRequest<JsonReader, Response> {
	protected final String userKey;
	protected final String nextToken;

	public FetchMyImages(String nextToken) {
		this(nextToken, null);
	}

	public FetchMyImages(String nextToken, Date lastUpdate) {
		super(StringConcat.concat("FetchMyImages[",nextToken,"]"), new OkJsonReaderHandler(), new OkSimpleResponseHandler());
		userKey = BelsatroSettings.user().getMyUserKey();
		this.nextToken = nextToken;
		// Embeds the page token in the request name and asks the base request to skip this one
		// when a matching request is already running.
		setShouldSkipIfAlreadyOngoing(true);
		setAuthEnabled(true);
	}

	private Map<String,String> getRequestParams() {
		Map<String,String> params = new HashMap<>();
		// The "u" value is read from settings again here rather than from the userKey field, so it
		// reflects the user at send time, while storage below uses the key captured at
		// construction.
		params.put("u", BelsatroSettings.user().getMyUserKey());
		if (nextToken != null) {
			params.put("next", nextToken);
		}
		return params;
	}

	@Override
	public void setupRequest(Request.Builder builder) {
		String url = BelsatroUtil.api().makeApiUrl(BelsatroSettings.getString(R.string.api_user_images), getRequestParams());
		builder.removeHeader("Accept-Encoding");
		builder.url(url).get();
	}

	@Override
	public void handleSuccessResult(int responseCode, JsonReader result) {
		if (result == null)
			return;
		Gson parser = BelsatroRealm.getGsonParser();
		RealmSet<BelsatroImageData> newKeys = new RealmSet<>();
		try {
			result.beginObject();
			while(result.hasNext()) {
				String name = result.nextName();
				switch (name) {
					case "images":
						result.beginArray();
						while (result.hasNext()) {
							// Each array element is deserialized directly from the stream, and
							// null results are not added.
							final BelsatroImageData ck = parser.fromJson(result, BelsatroImageData.class);
							if (ck != null) {
								newKeys.add(ck);
								QLog.i(TAG, "ImageData[%s] read", ck.getKey());
							}
						}
						result.endArray();
						break;
					default:
						QLog.d(TAG, "Skipping[%s]: ", name);
						// Any other top-level field is skipped so the reader stays positioned at
						// the next name.
						result.skipValue();
						break;
				}
			}
		} catch (IOException e) {
			// A read failure aborts before the transaction, so nothing from a malformed body is
			// stored.
			throw new RuntimeException(e);
		}

		BelsatroRealmHelper.transaction(realm -> {
			// Reuses the list whose listID equals this user's key, or creates one with that listID
			// when none exists yet.
			BelsatroImageList it = realm.where(BelsatroImageList.class).equalTo("listID", userKey).findFirst();
			if (it == null) {
				it = new BelsatroImageList();
				it.setListID(userKey);
			}
			it.setInternalUpdateTime(new Date());

			RealmSet<BelsatroImageData> items = it.getImages();
			if (items == null) items = new RealmSet<>();

			// First page replaces the stored images
			if (nextToken == null) {
				items.clear();
			}

			// Image records are upserted first, and the managed copies returned by the upsert are
			// what the set holds.
			items.addAll(realm.copyToRealmOrUpdate(newKeys));
			it.setImages(items);
			realm.copyToRealmOrUpdate(it);
		}).runTransactionSync();
	}

	@Override
	public void handleErrorResult(int responseCode, Response result) {
		/* Ignore */
	}
}
