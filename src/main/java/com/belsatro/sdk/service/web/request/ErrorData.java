/*
 * Holds one error entry from a server error body and reads a list of them. readErrors expects the
 * reader at the start of a JSON object, parses its "errors" array into ErrorData objects with the
 * shared Gson parser, and skips every other field. The fields are filled by that parser, not by
 * code here.
 */
package com.belsatro.sdk.service.web.request;

import com.google.gson.stream.JsonReader;

import com.belsatro.sdk.db.realm.BelsatroRealm;
import com.belsatro.sdk.service.log.QLog;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

public class ErrorData {

    private static final String TAG = ErrorData.class.getSimpleName();

    private int code;

    private String language;

    private String title;

    private String message;

    /**
     * Never returns null: a missing "errors" key, an explicit JSON null or a parse failure gives
     * an empty list. A failure after the array was read still returns the parsed list.
     */
    public static List<ErrorData> readErrors(final JsonReader reader) {
        final Gson gsonParser = BelsatroRealm.getGsonParser();
        List<ErrorData> errors = null;
        try {
            reader.beginObject();
            while (reader.hasNext()) {
                final String name = reader.nextName();
                QLog.d(TAG, "reader.nextName[%s]", name);
                switch (name) {
                    case "errors":
                        final Type collectionType = new TypeToken<List<ErrorData>>() {
                        }.getType();
                        errors = (List<ErrorData>) gsonParser.fromJson(reader, collectionType);
                        break;
                    default:
                        QLog.d(TAG, "Skipping[%s]: ", name);
                        reader.skipValue();
                        break;
                }
            }
        } catch (final Exception e) {
            QLog.w(e,TAG, "Problem storing event details");
        }
        if( errors == null){
            return new ArrayList<>();
        }
        return errors;
    }

    public int getCode() {
        return code;
    }

    public String getLanguage() {
        return language;
    }

    public String getMessage() {
        return message;
    }

    public String getTitle() {
        return title;
    }

    public void setCode(int code) {
        this.code = code;
    }

    public void setLanguage(String language) {
        this.language = language;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    @Override
    public String toString() {
        // Code and language are always shown; title and message appear only when set. For example,
        // code 5, language en and no title or message gives code[5] followed by a tab-indented
        // lang[en] line.
        String result = String.format("code[%d]", code);
        result += "\n\tlang[" + language + "]";
        if(title != null){
            result += "\n\ttitle[" + title + "]";
        }
        if(message != null){
            result += "\n\tmsg[" + message + "]";
        }
        return result;
    }
}
