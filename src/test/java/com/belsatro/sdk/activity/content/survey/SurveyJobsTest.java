/*
 * Exercises survey screens against the server. It covers required-field validation and a full
 * submission, a file field whose upload is deleted when the survey is left unsent, and the
 * countdown and closed states of surveys outside their dates. The static helpers search the view
 * tree for a field by its ID and for a typed child view. They read the server's answers as raw
 * text, and comparing snapshots of that text shows whether anything was sent.
 */
package com.belsatro.sdk.activity.content.survey;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.provider.OpenableColumns;
import android.view.View;
import android.widget.TextView;
import android.view.ViewGroup;
import android.widget.EditText;
import com.belsatro.sdk.activity.content.ContentRun;

import com.belsatro.sdk.util.view.survey.SurveyInputView;
import com.belsatro.studio.AppRunner;
import com.belsatro.studio.Taps;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboCursor;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SurveyJobsTest {

    /**
     * Waits up to 5 seconds until the survey fragment exists and has built its
     * fieldStackController, which the tests treat as the form being ready.
     */
    static SurveyFragment open(String link) throws Exception {
        Activity screen = AppRunner.start(link);
        AppRunner.waitUntil(() -> fragment(screen) != null && fragment(screen).fieldStackController != null, 5000);
        return fragment(screen);
    }

    static SurveyFragment fragment(Activity screen) {
        return ContentRun.content(screen, SurveyFragment.class);
    }

    /**
     * Depth-first search for the SurveyInputView whose getFieldID equals fieldId. It returns the
     * first match in child order, or null when none exists.
     */
    static SurveyInputView input(View root, String fieldId) {
        if (root instanceof SurveyInputView && fieldId.equals(((SurveyInputView) root).getFieldID())) return (SurveyInputView) root;
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                SurveyInputView found = input(((ViewGroup) root).getChildAt(i), fieldId);
                if (found != null) return found;
            }
        }
        return null;
    }

    /**
     * Returns root itself when it is of the type, otherwise the first match in a depth-first walk
     * of its descendants, or null. The tests use it to reach the EditText inside a field view.
     */
    static <T extends View> T child(View root, Class<T> type) {
        if (type.isInstance(root)) return type.cast(root);
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                T found = child(((ViewGroup) root).getChildAt(i), type);
                if (found != null) return found;
            }
        }
        return null;
    }

    /**
     * Raw body of the server's answer list for the survey. Equal snapshots before and after a
     * submit prove that nothing was sent.
     */
    static String answers(String survey) throws Exception {
        return AppRunner.http("GET", "/api/surveys/" + survey + "/answers", null);
    }

    @Test
    public void emptyRequiredFieldShowsItsErrorAndSendsNothingThenAFullAnswerIsKept() throws Exception {
        SurveyFragment survey = open("belsatro://survey/feedback");
        List<String> texts = AppRunner.texts(survey.requireView());
        assertTrue(texts.toString(), texts.containsAll(List.of("Name", "Age", "Submit")));
        String before = answers("feedback");

        // Submitting the empty form must put the required-field error on the name input and leave
        // the server's answers unchanged.
        Taps.tap(survey.submitButton);
        AppRunner.idle(500);
        EditText name = child(input(survey.requireView(), "q-name"), EditText.class);
        assertEquals("This field is required", String.valueOf(name.getError()));
        assertEquals(before, answers("feedback"));

        // refused for the empty age; then the name is emptied, and its earlier answer is not sent
        name.setText("Ada");
        // The age is still empty here, so this submit is also refused.
        Taps.tap(survey.submitButton);
        EditText age = child(input(survey.requireView(), "q-age"), EditText.class);
        age.setText("36");
        // Clearing the name after the age is filled checks that validation reads the current text.
        // An answer typed earlier must not be sent.
        name.setText("");
        Taps.tap(survey.submitButton);
        AppRunner.idle(500);
        assertEquals(before, answers("feedback"));

        name.setText("Ada");
        child(input(survey.requireView(), "q-phone"), EditText.class).setText("5551234");
        // Tapping the birthday input opens a date picker dialog. Clicking its positive button
        // accepts the date it shows.
        Taps.tap(child(input(survey.requireView(), "q-birthday"), EditText.class));
        org.robolectric.shadows.ShadowDialog.getLatestDialog().findViewById(android.R.id.button1).performClick(); // the picker's OK
        AppRunner.idle(100);
        Taps.tap(survey.submitButton);
        // A successful submit finishes the activity, so finishing is the sign that the answers
        // were sent.
        AppRunner.waitUntil(() -> survey.requireActivity().isFinishing(), 5000);
        String after = answers("feedback");
        // The saved answers must hold the name, the phone as a value_string, and a birthday
        // value_date that starts with a four-digit year.
        assertTrue(after, after.contains("Ada") && after.contains("q-name") && after.contains("\"value_string\":\"5551234\"")
                && after.matches("(?s).*\"q-birthday\",\"value_date\":\"\\d{4}-.*"));
    }

    @Test
    public void fileFieldUploadsItsFileAndALeftSurveyDeletesIt() throws Exception {
        SurveyFragment survey = open("belsatro://survey/feedback");
        Activity screen = survey.requireActivity();
        Uri uri = Uri.parse("content://docs/notes.txt");
        // The cursor answers the display-name query for the URI, and the registered stream
        // supplies its bytes. Together they make the picked file look like notes.txt containing
        // "my notes".
        RoboCursor cursor = new RoboCursor();
        cursor.setColumnNames(List.of(OpenableColumns.DISPLAY_NAME));
        cursor.setResults(new Object[][]{{"notes.txt"}});
        shadowOf(screen.getContentResolver()).setCursor(uri, cursor);
        shadowOf(screen.getContentResolver()).registerInputStream(uri, new ByteArrayInputStream("my notes".getBytes(StandardCharsets.UTF_8)));

        SurveyInputView file = input(survey.requireView(), "q-file");
        Taps.tap(file.findViewById(com.belsatro.sdk.R.id.survey_field_file_upload_button_icon));
        // The upload button starts a picker for a result. Feeding RESULT_OK with the URI back
        // plays the user's choice.
        Intent picker = shadowOf(screen).getNextStartedActivityForResult().intent;
        shadowOf(screen).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(uri));
        AppRunner.waitUntil(() -> file.getAnswer().getFiles().size() == 1, 5000);
        // The uploaded file's key addresses it under /upload, whose body must equal the file's
        // contents.
        String key = file.getAnswer().getFiles().get(0).getKey();
        assertEquals("my notes", AppRunner.http("GET", "/upload/" + key, null));

        Taps.tap(survey.submitButton); // refused: the name is empty
        // Destroying the screen while the survey is still unsent must make the server drop the
        // upload, seen as a not_found body.
        AppRunner.controller.pause().stop().destroy();
        AppRunner.waitUntil(() -> AppRunner.http("GET", "/upload/" + key, null).contains("not_found"), 5000);
    }

    @Test
    public void beforeItsStartTheSurveyShowsTheCountdown() throws Exception {
        Activity screen = AppRunner.start("belsatro://survey/upcoming");
        // An upcoming survey shows the announced fragment's countdown instead of the form, so
        // fieldStackController is expected to stay null.
        AppRunner.waitUntil(() -> fragment(screen) != null && fragment(screen).announcedFragment != null
                && fragment(screen).announcedFragment.countDownView != null, 5000);
        SurveyFragment survey = fragment(screen);
        AppRunner.idle(500);
        List<String> texts = AppRunner.texts(survey.announcedFragment.requireView());
        assertTrue(texts.toString(), texts.contains("Coming soon"));
        assertEquals(View.VISIBLE, survey.announcedFragment.countDownView.getVisibility());
        assertTrue(survey.fieldStackController == null);
    }

    @Test
    public void afterItsEndTheSurveySaysItIsClosed() throws Exception {
        Activity screen = AppRunner.start("belsatro://survey/ended");
        // A survey past its end shows the announced fragment's closed text, checked for visibility
        // and the word "Closed".
        AppRunner.waitUntil(() -> fragment(screen) != null && fragment(screen).announcedFragment != null
                && fragment(screen).announcedFragment.closedText != null, 5000);
        AppRunner.idle(500);
        TextView closed = fragment(screen).announcedFragment.closedText;
        assertEquals(View.VISIBLE, closed.getVisibility());
        assertEquals("Closed", closed.getText().toString());
    }
}
