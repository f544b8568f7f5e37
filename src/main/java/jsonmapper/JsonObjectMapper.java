/*
 * Static helper that maps a parsed JSON tree onto a class, returning null without parsing when the
 * tree is absent.
 */
package jsonmapper;

import com.belsatro.sdk.db.realm.BelsatroRealm;
import com.google.gson.JsonElement;

/**
 * Maps parsed JSON onto a model class with the SDK's shared Gson parser (dates, custom data and
 * string lists as BelsatroRealm configures them).
 */
public final class JsonObjectMapper {

    private JsonObjectMapper() {
    }

    /**
     * @return the mapped object, or null for null JSON
     */
    public static <T> T fromJson(JsonElement json, Class<T> type) {
        // Both a Java null and a JsonNull element give null.
        if (json == null || json.isJsonNull()) return null;
        return BelsatroRealm.getGsonParser().fromJson(json, type);
    }
}
