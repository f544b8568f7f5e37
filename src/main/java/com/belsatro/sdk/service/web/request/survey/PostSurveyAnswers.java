/*
 * Sends a user's survey answers as a JSON POST to an API URL built from the survey key, with the
 * current user's key as the "u" query parameter. setupRequest turns the answer map into a single
 * "answer" array and picks each answer's JSON field from its type. The map keys only drive the
 * iteration, and the values supply the data. Both result handlers are empty, so the response is
 * not processed.
 */
package com.belsatro.sdk.service.web.request.survey;

import com.google.gson.stream.JsonReader;

import com.belsatro.sdk.R;
import com.belsatro.sdk.db.realm.model.file.BelsatroFileData;
import com.belsatro.sdk.db.realm.model.survey.SurveyAnswerData;
import com.belsatro.sdk.service.settings.BelsatroSettings;
import com.belsatro.sdk.service.web.ok.OkCommand;
import com.belsatro.sdk.service.web.ok.OkJsonReaderHandler;
import com.belsatro.sdk.service.web.ok.OkSimpleResponseHandler;
import com.belsatro.sdk.service.web.request.BaseBelsatroRequest;
import com.belsatro.sdk.util.engine.BelsatroUtil;

import io.realm.RealmList;

import java.util.HashMap;
import java.util.Map;

import okhttp3.MultipartBody;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@SuppressWarnings("ALL")
public class PostSurveyAnswers extends BaseBelsatroRequest<JsonReader, Response> {

    private final String surveyKey;
    /**
     * Kept as the reference passed in and read only when setupRequest runs.
     */
    Map<String, SurveyAnswerData> answers;

    public PostSurveyAnswers(String surveyKey, Map<String, SurveyAnswerData> answers) {
        super(new OkJsonReaderHandler(), new OkSimpleResponseHandler());
        this.surveyKey = surveyKey;
        this.answers = answers;
        setAuthEnabled(true);
    }

    private Map<String, String> getRequestParams(){
        Map<String, String> params = new HashMap<>();
        params.put("u", BelsatroSettings.user().getMyUserKey());
        return params;
    }

    @Override
    public void setupRequest(Request.Builder request) {
        MultipartBody.Builder mBuilder = new MultipartBody.Builder().setType(MultipartBody.FORM);

        JSONObject formJSON = new JSONObject();
        try {
            JSONArray answerArr = new JSONArray();
            // Each entry adds one object with field_id plus at most one typed value. With an empty
            // map no "answer" key is written and the body is {}.
            for (String fieldID : answers.keySet()) {
                SurveyAnswerData answer = answers.get(fieldID);
                JSONObject answerJSON = new JSONObject();
                answerJSON.put("field_id", answer.getFieldID());
                // Types outside these cases send only field_id. putOpt skips null values, so a
                // text answer with no string also sends only field_id.
                switch (answer.getType()) {
                    case "text":
                    case "name":
                    case "email":
                    case "phone_number":
                        answerJSON.putOpt("value_string", answer.getValueString());
                        break;
                    case "number":
                    case "slider":
                        answerJSON.putOpt("value_number", answer.getValueNumber());
                        break;
                    case "checkbox":
                    case "toggle":
                        answerJSON.putOpt("value_boolean", answer.isValueBoolean());
                        break;
                    // Dates are read from the string value, so they go out in whatever format
                    // getValueString holds.
                    case "date":
                    case "birthday":
                        answerJSON.putOpt("value_date", answer.getValueString());
                        break;
                    case "image":
                        JSONArray imgArr = new JSONArray();
                        for (String s : answer.getValues()) {
                            imgArr.put(s);
                        }
                        answerJSON.putOpt("images", imgArr);
                        break;
                    // Files are sent by key only: two files with keys k1 and k2 give
                    // "files":["k1","k2"].
                    case "files":
                        JSONArray fileArr = new JSONArray();
                        for (BelsatroFileData fileData : answer.getFiles()) {
                            fileArr.put(fileData.getKey());
                        }
                        answerJSON.putOpt("files", fileArr);
                        break;
                    // multiple_choice and dropdown_list both end up under value_ids, as the
                    // selected value strings in list order.
                    case "multiple_choice":
                        RealmList<String> values = answer.getValues();
                        JSONArray idArr = new JSONArray();
                        for(int i = 0; i < values.size(); i ++) {
                            idArr.put(values.get(i));
                        }
                        answerJSON.putOpt("value_ids", idArr);
                        break;
                    case "dropdown_list":
                        JSONArray dropdownIdArr = new JSONArray();
                        for (String s : answer.getValues()) {
                            dropdownIdArr.put(s);
                        }
                        answerJSON.putOpt("value_ids", dropdownIdArr);
                        break;
                }
                answerArr.put(answerJSON);
                // Putting the same array again after each answer leaves one "answer" key, whose
                // array holds every answer added so far.
                formJSON.put("answer", answerArr);
            }
            d("Survey Answer JSON: %s", formJSON.toString(2));
        } catch (JSONException e) {
            w(e, "Error making Survey Answer JSON");
        }

        String api = BelsatroUtil.api().makeApiUrl(BelsatroSettings.getString(R.string.api_answer_survey, surveyKey), getRequestParams());
        request.url(api);
        request.post(RequestBody.create(formJSON.toString(), OkCommand.MEDIA_TYPE_JSON));
    }


    @Override
    public void handleSuccessResult(int code, JsonReader result) {

    }

    @Override public void handleErrorResult(int code, Response result) {

    }
}
