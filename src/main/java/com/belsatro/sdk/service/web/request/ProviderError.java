/*
 * Reads a single provider error from a JSON body. readError scans the top-level object for an
 * "error" field, parses it with the shared Gson parser, and skips every other field.
 */
package com.belsatro.sdk.service.web.request;

import com.google.gson.stream.JsonReader;

import com.belsatro.sdk.db.realm.BelsatroRealm;
import com.belsatro.sdk.service.log.QLog;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

public class ProviderError {

    private static final String TAG = ProviderError.class.getSimpleName();

    private String code;

    /**
     * Returns the first non-null parsed "error" and stops reading there. A null reader, a missing
     * or null field, or a parse failure yields an empty ProviderError whose code is null, so
     * callers never get null.
     */
    public static ProviderError readError(final JsonReader reader) {
        if( reader != null) {
            final Gson gsonParser = BelsatroRealm.getGsonParser();
            try {
                reader.beginObject();
                while (reader.hasNext()) {
                    final String name = reader.nextName();
                    QLog.d(TAG, "reader.nextName[%s]", name);
                    switch (name) {
                        case "error":
                            final ProviderError error = (ProviderError) gsonParser.fromJson(reader, new TypeToken<ProviderError>() {
                            }.getType());
                            if (error != null) {
                                return error;
                            }
                            break;
                        default:
                            QLog.d(TAG, "Skipping[%s]: ", name);
                            reader.skipValue();
                            break;
                    }
                }
            } catch (final Exception e) {
                QLog.w(e, TAG, "Problem storing event details");
            }
        }
        return new ProviderError();
    }

    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
    }

    @Override
    public String toString() {
        return "code: " + code;
    }
}
