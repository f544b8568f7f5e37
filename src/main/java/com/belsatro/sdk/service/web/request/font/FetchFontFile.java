/*
 * Downloads a font file into a caller-given destination file. It sends a GET to a server URL built
 * from the font key; OkFileHandler writes the body and errors are read as plain responses. The
 * result is only logged, and nothing else is updated.
 */
package com.belsatro.sdk.service.web.request.font;

import com.belsatro.sdk.R;
import com.belsatro.sdk.service.settings.BelsatroSettings;
import com.belsatro.sdk.service.web.ok.OkFileHandler;
import com.belsatro.sdk.service.web.ok.OkSimpleResponseHandler;
import com.belsatro.sdk.service.web.request.BaseBelsatroRequest;
import com.belsatro.sdk.util.engine.BelsatroUtil;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import okhttp3.Request;
import okhttp3.Response;

public class FetchFontFile extends BaseBelsatroRequest<File, Response> {

    private final String fontKey;

    public FetchFontFile(String fontKey, File destinationFile) {
        // The request label embeds the font key, e.g. "FetchFontFile[serif]", so requests for
        // different keys carry distinct labels.
        super("FetchFontFile[" + fontKey + "]", new OkFileHandler(destinationFile), new OkSimpleResponseHandler());
        this.fontKey = fontKey;

        setShouldSkipIfAlreadyOngoing(true);
    }

    @Override
    public void setupRequest(Request.Builder reqBuilder) {
        Map<String, String> params = new HashMap<>();

        String url = BelsatroSettings.getString(R.string.api_fetch_font, fontKey);
        // The params map is empty, so only the formatted path reaches makeServerXUrl.
        url = BelsatroUtil.api().makeServerXUrl(url, params);

        reqBuilder
                .url(url)
                .get();
    }

    @Override
    public void handleSuccessResult(int responseCode, File result) {
        if (result != null) {
            d("Successfully fetched file [%s]", result.getAbsolutePath());
        } else {
            w("Failed to fetch file");
        }
    }

    @Override
    public void handleErrorResult(int responseCode, Response errorResult) {
    }
}
