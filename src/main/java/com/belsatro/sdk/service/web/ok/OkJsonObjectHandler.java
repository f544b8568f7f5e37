/*
 * Reads a whole response body as a string and parses it into a JSONObject. It returns null when
 * the body string is null or parsing fails. The response is kept so closeOpenResources can close
 * it after OkCommand has used the result.
 */
package com.belsatro.sdk.service.web.ok;

import com.belsatro.sdk.util.engine.BelsatroUtil;

import okhttp3.HttpUrl;
import okhttp3.Response;
import okhttp3.ResponseBody;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Attempts to handle the response and parse it to a json object
 */
public class OkJsonObjectHandler extends OkResponseHandler<JSONObject>{

    /**
     * Set on each handleResponse call and closed by closeOpenResources.
     */
    private Response response;

    @Override
    public void closeOpenResources() {
        BelsatroUtil.file().close(response);
    }

    @Override
    public JSONObject handleResponse(Response response) {
        JSONObject json = null;
        this.response = response;
        int code = response.code();
        HttpUrl url = response.request().url();

        String responseBodyString = null;
        try{
            responseBodyString = BelsatroUtil.api().getResponseString(response);
            // A null body string gives null directly, with no parse attempt and no warning.
            if(responseBodyString == null) return null;
            json = new JSONObject(responseBodyString);
            // Pretty-prints the parsed object with an indent of 2 for the debug log.
            d("jsonHandled[%d][%s]: %s", code, url, json.toString(2));
        } catch (JSONException | NullPointerException e){
            ResponseBody body = response.body();
            if(body != null){
                w(e, "Error loading json! [%s]Body: %s", body.contentType(), responseBodyString);
            }
        }

        return json;
    }
}
