/*
 * Shows one survey and sends its answers. When the layout is created, a Firebase connection for
 * the survey key calls updateContent on each update; updateContent loads the survey and hands it
 * to showSurvey. showSurvey either shows an announcement while the survey is outside its start and
 * end dates, or binds every field into the scroll layout, styles it and binds the buttons.
 * onSubmit walks the view tree through collectAnswers, checks required fields and posts the
 * answers. The submitted flag shared by these methods switches collectAnswers between submit and
 * reset rules.
 */
package com.belsatro.sdk.activity.content.survey;

import android.app.Activity;
import android.os.BaseBundle;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.annotation.Nullable;
import androidx.cardview.widget.CardView;

import com.belsatro.sdk.BelsatroSDK;
import com.belsatro.sdk.R;
import com.belsatro.sdk.activity.content.BelsatroButtonView;
import com.belsatro.sdk.activity.content.BelsatroContentFragment;
import com.belsatro.sdk.activity.content.BelsatroScreenActivity;
import com.belsatro.sdk.activity.content.article.ArticleContentAdapter;
import com.belsatro.sdk.activity.content.article.FieldStackVH;
import com.belsatro.sdk.activity.content.popup.BelsatroAnnouncedFragment;
import com.belsatro.sdk.db.realm.model.BelsatroButtonData;
import com.belsatro.sdk.db.realm.model.article.ArticleFieldData;
import com.belsatro.sdk.db.realm.model.article.BelsatroAccessibilityData;
import com.belsatro.sdk.db.realm.model.file.BelsatroFileData;
import com.belsatro.sdk.db.realm.model.survey.BelsatroSurveyData;
import com.belsatro.sdk.db.realm.model.survey.BelsatroSurveySettingsData;
import com.belsatro.sdk.db.realm.model.survey.SurveyAnswerData;
import com.belsatro.sdk.service.firebase.SurveyFirebaseConnection;
import com.belsatro.sdk.service.settings.BelsatroSettings;
import com.belsatro.sdk.service.web.request.file.DeleteFileStorageRequest;
import com.belsatro.sdk.service.web.request.survey.PostSurveyAnswers;
import com.belsatro.sdk.util.CTextUtils;
import com.belsatro.sdk.util.BelsatroResultListener;
import com.belsatro.sdk.util.engine.BelsatroUtil;
import com.belsatro.sdk.util.engine.StyleUtilEngine;
import com.belsatro.sdk.util.view.survey.SurveyInputView;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

/**
 * Hosts one survey, keyed by the "intent_belsatro_key" argument. Answers are gathered from the
 * view tree, and the survey is reset on destroy unless it was submitted.
 */
public class SurveyFragment extends BelsatroContentFragment {

    // ui
    public FieldStackVH fieldStackController;
    /**
     * Root of the field views: collectAnswers starts its walk here and showSurvey binds fields
     * into it.
     */
    public LinearLayout scrollLayout;
    public CardView bottomCard;
    public BelsatroButtonView submitButton;
    public BelsatroButtonView cancelButton;
    /**
     * Non-null once an announcement has been placed. showAnnouncement checks it to avoid adding a
     * second one, and showSurvey removes it once the survey is running.
     */
    public BelsatroAnnouncedFragment announcedFragment;
    // data
    public final ArrayList<String> requiredFieldIds = new ArrayList<>();
    /**
     * Answers keyed by field ID; if two views share an ID, the last one visited wins.
     */
    public final HashMap<String, SurveyAnswerData> answers = new HashMap<>();
    public final ArticleContentAdapter fieldAdapter = new ArticleContentAdapter();
    /**
     * True means submit rules apply in collectAnswers and onDestroy skips the reset.
     */
    public boolean submitted = false;

    @Override
    public int getLayout() {
        return R.layout.survey_fragment;
    }

    @Override
    public void onLayoutCreated(View view, @Nullable @org.jetbrains.annotations.Nullable Bundle savedInstanceState) {
        scrollLayout = findViewById(R.id.belsatro_survey_view_scroll_linear_layout);
        bottomCard = findViewById(R.id.survey_fragment_bottom_card);
        // The buttons card stays hidden until showSurvey finds the survey inside its date window.
        bottomCard.setVisibility(View.GONE);
        submitButton = findViewById(R.id.survey_fragment_submit_button);
        submitButton.setOnClickListener(onSubmitClick);
        cancelButton = findViewById(R.id.survey_fragment_cancel_button);

        BaseBundle arguments = getArguments();
        // Missing arguments give a null key, and a null or empty key starts no connection.
        String surveyKey = arguments == null ? null : arguments.getString("intent_belsatro_key");
        if (!CTextUtils.isEmpty(surveyKey)) {
            SurveyFirebaseConnection.init(surveyKey)
                    .setOnUpdate(this::updateContent)
                    .startConnection(this);
        }

        startLoadingPhase();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // reset if not submitted properly
        if (!submitted) {
            resetSurvey();
        }
    }

    public void resetSurvey() {
        // Runs with submitted false, so every input with a field ID is collected, filled correctly
        // or not, before file answers are looked for.
        collectAnswers(scrollLayout);
        for (String fieldID : answers.keySet()) {
            SurveyAnswerData answerData = answers.get(fieldID);
            if (answerData == null) {
                continue;
            }

            // Files of every "files" answer are deleted by their keys.
            if (answerData.getType().equals("files")) {
                // Sends one DeleteFileStorageRequest per file key, so a files answer holding three
                // files sends three requests.
                for (BelsatroFileData fileData : answerData.getFiles()) {
                    new DeleteFileStorageRequest()
                            .setFileKey(fileData.getKey())
                            .runRequest();
                }
            }
        }
        BaseBundle arguments = getArguments();
        // Opens a new connection for the same key, passing null when there are no arguments.
        SurveyFirebaseConnection.init(arguments == null ? null : arguments.getString("intent_belsatro_key"))
                .setOnUpdate(this::updateContent)
                .startConnection(this);

        startLoadingPhase();
    }

    public void onSubmit(View view) {
        // Set before collectAnswers so collection uses submit rules and records required field
        // IDs. Unless the send is refused, it also stops onDestroy from resetting the survey.
        submitted = true;
        // Drops answers from an earlier attempt, so a field that was correct last time but is
        // wrong now cannot pass the check.
        answers.clear();
        collectAnswers(scrollLayout);
        // check if all needed fields are available
        boolean error = false;
        // Example: required fields A and B, with A filled correctly and B not. collectAnswers
        // stores only A while requiredFieldIds holds A and B, so B is missing from answers and
        // error becomes true.
        for (String id : requiredFieldIds) {
            if (!answers.containsKey(id)) {
                error = true;
                break;
            }
        }
        // Cleared on both outcomes because collectAnswers appends to it on every submit.
        requiredFieldIds.clear();
        if (error) {
            d("Survey filled incorrectly");
            // Returning here skips the loading phase and leaves the form editable.
            submitted = false;
            return;
        }

        d("Survey filled correctly");

        // The after-request listener returns to the content phase whatever the result.
        startLoadingPhase();
        BaseBundle arguments = getArguments();
        new PostSurveyAnswers(arguments == null ? null : arguments.getString("intent_belsatro_key"), answers)
                .setOnAfterRequestListener(success -> {
                    startContentPhase();
                    // Only a successful post leaves the screen, through the activity's back
                    // handling. A detached fragment stays where it is.
                    if (success) {
                        Activity activity = getActivity();
                        if (activity != null) {
                            activity.onBackPressed();
                        }
                    }
                })
                .setOnErrorListener(this::showError)
                .runRequest();
    }

    /**
     * Walks the view tree depth first. A SurveyInputView is treated as a leaf and its children are
     * not searched, while any other ViewGroup is entered recursively. Inputs with an empty field
     * ID are skipped.
     */
    public void collectAnswers(ViewGroup layout) {
        for (int i = 0; i < layout.getChildCount(); i++) {
            View childView = layout.getChildAt(i);
            if (childView instanceof SurveyInputView) {
                SurveyInputView inputView = (SurveyInputView) childView;
                String fieldID = inputView.getFieldID();
                if (CTextUtils.isEmpty(fieldID)) {
                    continue;
                }

                SurveyAnswerData answer = inputView.getAnswer();

                // Under submit rules, required IDs are recorded even when the input is wrong, but
                // the answer is stored only if the input is filled correctly. This is what lets
                // onSubmit spot a required field that failed. Outside submit, every answer is
                // stored.
                if (submitted) {
                    if (inputView.isRequired()) {
                        requiredFieldIds.add(fieldID);
                    }
                    if (inputView.isInputFilledCorrectly()) {
                        answers.put(fieldID, answer);
                    }
                } else {
                    answers.put(fieldID, answer);
                }
            } else if (childView instanceof ViewGroup) {
                collectAnswers((ViewGroup) childView);
            }
        }
    }

    @Override
    public void updateContent(BelsatroScreenActivity activity, @Nullable @org.jetbrains.annotations.Nullable Bundle savedInstanceState) {
        BaseBundle arguments = getArguments();
        String surveyKey = arguments == null ? null : arguments.getString("intent_belsatro_key");
        if (CTextUtils.isEmpty(surveyKey)) {
            return;
        }

        // The loaded survey goes to showSurvey, which ends the loading phase.
        BelsatroSDK.getSurvey(surveyKey)
                .onData(this::showSurvey)
                .load();
    }

    public void showSurvey(BelsatroSurveyData survey) {
        // A missing survey just ends the loading phase, and the buttons card stays hidden.
        if (survey == null) {
            startContentPhase();
            return;
        }

        // check if the survey is active or not
        Date now = BelsatroUtil.time()
                .getDateNow();
        Date start = survey.getStart();
        Date end = survey.getEnd();

        // Example: a start tomorrow or an end yesterday shows the announcement. A null start or
        // end leaves that side of the window open.
        if (start != null && start.after(now)) {
            showAnnouncement(survey);
        } else if (end != null && end.before(now)) {
            showAnnouncement(survey);
        } else {
            // we can show survey items if we are ready
            if (announcedFragment != null) {
                removeFragment(announcedFragment);
            }

            bottomCard.setVisibility(View.VISIBLE);
            // fill data to adapter
            BaseBundle arguments = getArguments();
            fieldAdapter.articleKey = arguments == null ? null : arguments.getString("intent_belsatro_key");
            fieldAdapter.style = survey.getStyle();
            fieldAdapter.setData(survey.getFields(), false);
            fieldAdapter.notifyDataSetChanged();

            // Built once, on the first running survey, so later updates rebind into the same
            // views. The layout gets the stack_content id before the controller is built around
            // it.
            if (fieldStackController == null) {
                // init a stack manager
                scrollLayout.setId(R.id.stack_content);
                fieldStackController = new FieldStackVH(fieldAdapter, scrollLayout);
            }

            for (int i = 0; i < fieldAdapter.getRealItemCount(); i++) {
                ArticleFieldData field = fieldAdapter.getItem(i);
                if (field != null) {
                    fieldStackController.bindField(field, i);
                }
            }
            // Passes the count of fields just bound, which is the first index past them.
            fieldStackController.trimFieldsFrom(fieldAdapter.getRealItemCount());

            scrollLayout.requestLayout();
            scrollLayout.postInvalidate();
            scrollLayout.forceLayout();

            // Margin, padding and background come from the survey style, and the card gets the
            // same background color.
            if (survey.getStyle() != null) {
                StyleUtilEngine styleUtil = BelsatroUtil.style()
                        .setStyle(survey.getStyle());
                BelsatroUtil.view(scrollLayout)
                        .applyMargin(styleUtil.getMargin())
                        .applyPadding(styleUtil.getPadding())
                        .setBackgroundColor(styleUtil.getBackgroundColor());
                bottomCard.setCardBackgroundColor(styleUtil.getBackgroundColor());

                // layout is not declared in this class and may be null here.
                if (layout != null) {
                    BelsatroAccessibilityData accessibilityData = styleUtil.getAccessibility();
                    BelsatroUtil.accessibility(layout)
                            .setAccessibilityData(accessibilityData);
                }
            }
        }

        // Runs after both branches, so buttons are bound even when the announcement is shown.
        BelsatroSurveySettingsData settings = survey.getSettings();
        if (settings != null) {
            BelsatroButtonData submit = settings.getSubmitButton();
            BelsatroButtonData cancel = settings.getCancelButton();

            String submitText = BelsatroSettings.getString(R.string.belsatro_submit);
            String cancelText = BelsatroSettings.getString(R.string.belsatro_cancel);

            // Submit always gets button data, falling back to the localized submit title. Cancel
            // gets a fallback title only when it exists, and with no cancel data the button is
            // hidden.
            if (submit == null) {
                submit = new BelsatroButtonData();
            }
            if (submit.getTitle() == null) {
                submit.setTitle(submitText);
            }
            if (cancel != null && cancel.getTitle() == null) {
                cancel.setTitle(cancelText);
            }

            submitButton.bind(submit, "button_positive");
            cancelButton.bind(cancel, "button_negative");
            cancelButton.setVisibility(cancel == null ? View.GONE : View.VISIBLE);
        }

        // Reached in both branches, ending the loading phase started by onLayoutCreated,
        // resetSurvey or onSubmit.
        startContentPhase();
    }

    public void showAnnouncement(BelsatroSurveyData survey) {
        // already showing the annoucement?
        if (announcedFragment != null) {
            return;
        }

        announcedFragment = new BelsatroAnnouncedFragment();
        announcedFragment.survey = survey;
        announcedFragment.resultListener = (BelsatroResultListener<String>) announcedState -> {
            d("announcedState: %s", announcedState);
            // A running state reloads the survey, and showSurvey then removes this announcement.
            if ("running".equals(announcedState)) {
                updateContent();
            }
        };

        replaceFragment(R.id.belsatro_survey_fragment_view, announcedFragment, false, false);
    }

    /**
     * Created as a field initializer, so it exists before onLayoutCreated attaches it to the
     * submit button.
     */
    public final View.OnClickListener onSubmitClick = this::onSubmit;
}
