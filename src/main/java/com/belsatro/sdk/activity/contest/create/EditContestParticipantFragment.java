/*
 * Edits the title of one contest participant. updateContent saves any pending title, reads the
 * participant key from the arguments and loads that participant from Realm asynchronously. The
 * result goes to bindParticipant, which fills the card or clears and hides it. saveTitle writes
 * the edited title in an async Realm transaction. It runs before the key is replaced and again on
 * destroy, so edits reach the participant that was on screen. When the title really changed, it
 * dispatches event 45 with the key.
 */
package com.belsatro.sdk.activity.contest.create;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.EditText;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.cardview.widget.CardView;

import com.belsatro.sdk.R;
import com.belsatro.sdk.activity.content.BelsatroContentFragment;
import com.belsatro.sdk.activity.content.BelsatroScreenActivity;
import com.belsatro.sdk.db.realm.BelsatroRealmHelper;
import com.belsatro.sdk.db.realm.model.contest.BelsatroParticipantData;
import com.belsatro.sdk.util.CTextUtils;
import com.belsatro.sdk.util.engine.BelsatroUtil;

import io.realm.Realm;

public class EditContestParticipantFragment extends BelsatroContentFragment {

    public ImageView image;
    public EditText titleInput;
    public EditText videoUrlInput;
    public CardView cardView;

    /**
     * Key of the participant on screen. Null means nothing is bound, and saveTitle then does
     * nothing.
     */
    public String participantId;

    @Override
    public final int getLayout() {
        return R.layout.edit_contest_participant_fragment;
    }

    @Override
    public final void onDestroy() {
        super.onDestroy();

        // Runs after super.onDestroy and still reads titleInput, so the last edit is saved when
        // the screen closes.
        saveTitle();
    }

    @Override
    public final void onLayoutCreated(@NonNull View layout, @Nullable Bundle saveArgs) {
        cardView = layout.findViewById(R.id.edit_contest_participant_card);
        image = layout.findViewById(R.id.edit_contest_participant_image);
        titleInput = layout.findViewById(R.id.edit_contest_participant_title);
        videoUrlInput = layout.findViewById(R.id.edit_contest_participant_video_url);
    }

    /**
     * Gets the result of the async read in updateContent. A null participant, such as an unknown
     * key, clears every field and hides the card.
     */
    public final void bindParticipant(@Nullable BelsatroParticipantData participant) {
        if (participant == null) {
            cardView.setVisibility(View.GONE);
            image.setImageBitmap(null);
            titleInput.setText("");
            videoUrlInput.setText("");
            return;
        }

        participant.getImageChooser().to(image);

        if (participant.getImage() != null) {
            // Calculate image view height
            int imageWidth = image.getWidth();
            // getWidth returns 0 until the view has been laid out, so the height setup waits for
            // the first global layout. The listener removes itself at once so it runs a single
            // time.
            if (imageWidth == 0) {
                image.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                    @Override
                    public void onGlobalLayout() {
                        image.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                        BelsatroUtil.image(image).setupViewHeight(1.0, image.getWidth(), null);
                    }
                });
            } else {
                BelsatroUtil.image(image).setupViewHeight(1.0, imageWidth, null);
            }
        }

        d("updating participant[%s]: %s", participantId, participant.getTitle());

        titleInput.setText(participant.getTitle());
        // The URL field is emptied when there is no video, so an earlier participant's URL does
        // not stay visible.
        if (participant.getVideo() != null) {
            videoUrlInput.setText(participant.getVideo().getUrl());
        } else {
            videoUrlInput.setText("");
        }

        cardView.setVisibility(View.VISIBLE);
    }

    @Override
    public final void updateContent(@NonNull BelsatroScreenActivity screenActivity, @Nullable Bundle args) {
        // Saving before participantId is replaced sends pending edits to the previous participant,
        // not the new one.
        saveTitle();
        participantId = args.getString("intent_participant_key");

        // A missing or empty key resets the screen and sets the id to null, which turns later
        // saveTitle calls into no-ops.
        if (TextUtils.isEmpty(participantId)) {
            participantId = null;
            cardView.setVisibility(View.GONE);
            image.setImageBitmap(null);
            titleInput.setText("");
            videoUrlInput.setText("");
            return;
        }

        // The read runs off the calling thread. Its result, possibly null, is handed to
        // bindParticipant.
        BelsatroRealmHelper.read(realm -> BelsatroParticipantData.getContestParticipant(realm, participantId))
                .onResult(this::bindParticipant)
                .runTransactionAsync();
    }

    public final void saveTitle() {
        if (participantId == null) {
            return;
        }

        String newTitle = titleInput.getText().toString();
        // Copies the field because the transaction runs later and participantId may already point
        // to another participant by then.
        final String pId = participantId;
        Bundle edited = new Bundle();
        edited.putString("intent_participant_key", pId);
        // Event 45 carries the key of a participant whose title changed, for the server to get.
        BelsatroRealmHelper.transaction((Realm realm) -> saveParticipantTitle(pId, newTitle, realm))
                .onResult(changed -> {
                    // Boolean.TRUE.equals also treats a null result as "not changed".
                    if (Boolean.TRUE.equals(changed)) eb.dispatchEvent(45, edited);
                })
                .runTransactionAsync();
    }

    /**
     * Must run inside a Realm transaction. If the participant is missing, nothing is written.
     *
     * @return whether the title changed
     */
    public static boolean saveParticipantTitle(String participantId, String newTitle, @NonNull Realm realm) {
        BelsatroParticipantData participant = BelsatroParticipantData.getContestParticipant(realm, participantId);
        if (participant == null) {
            return false;
        }

        String oldTitle = participant.getTitle();
        // Two empty values, null or "", count as unchanged. Otherwise any difference counts. Old
        // null and new "" gives false. Old "A" and new "" gives true. Old "A" and new "A" gives
        // false.
        boolean changed = !(CTextUtils.isEmpty(newTitle) && CTextUtils.isEmpty(oldTitle)) && (newTitle == null || !newTitle.equals(oldTitle));
        if (changed) {
            participant.setTitle(newTitle);
        }
        // Runs even when nothing changed. Only the returned flag decides whether the event is
        // sent.
        realm.copyToRealmOrUpdate(participant);
        return changed;
    }

}
