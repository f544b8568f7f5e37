/*
 * Edits and submits a SUP post for a stored SUP record. Loading starts from a Realm key in the
 * arguments. The record is copied out of Realm, its article JSON is fetched into the shared draft,
 * and only then does content setup run. The user edits text, adds images through pick request 7005
 * and enters a video link, which is checked after typing pauses. The first done tap copies the
 * editor state into the draft and opens a preview. The second tap builds JSON and posts it. Back
 * while the preview is open saves the preview description and returns to the editor.
 */
package com.belsatro.sdk.activity.sup;

import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.belsatro.sdk.BelsatroSDK;
import com.belsatro.sdk.R;
import com.belsatro.sdk.activity.content.BelsatroContentFragment;
import com.belsatro.sdk.activity.content.BelsatroScreenActivity;
import com.belsatro.sdk.activity.content.OnBelsatroContentClick;
import com.belsatro.sdk.activity.video.BelsatroVideoView;
import com.belsatro.sdk.db.realm.BelsatroRealmHelper;
import com.belsatro.sdk.db.realm.model.BelsatroVideoData;
import com.belsatro.sdk.db.realm.model.image.BelsatroImageData;
import com.belsatro.sdk.db.realm.model.sup.BelsatroSUPData;
import com.belsatro.sdk.service.BelsatroWorkService;
import com.belsatro.sdk.service.image.PickImageListener;
import com.belsatro.sdk.service.settings.BelsatroSettings;
import com.belsatro.sdk.service.web.request.article.FetchSingleArticleJSON;
import com.belsatro.sdk.service.web.request.sup.PostSUP;
import com.belsatro.sdk.service.web.request.video.BelsatroVideoUrlCheckRequest;
import com.belsatro.sdk.util.BackPressHandler;
import com.belsatro.sdk.util.CTextUtils;
import com.belsatro.sdk.util.OnBackListener;
import com.belsatro.sdk.util.adapter.PaddingItemDecoration;
import com.belsatro.sdk.util.engine.BelsatroUtil;
import com.belsatro.sdk.util.view.image.BelsatroModifiableImageView;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;

public class BelsatroSUPFragment extends BelsatroContentFragment implements OnBackListener {

    /**
     * One draft instance is shared by the editor, the preview fragment (assigned by reference) and
     * the final post, so changes made in either screen reach the others.
     */
    public final SUPPostBuilder supDraft = new SUPPostBuilder();
    // Video URL is checked only after typing pauses for a moment
    public final TextWatcher videoUrlWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {

        }

        @Override
        public void afterTextChanged(Editable s) {
            // Cancelling before rescheduling leaves at most one pending check. For example, five
            // characters typed 100 ms apart produce one check, 400 ms after the last character.
            // The spinner turns on right away and is turned off by loadVideoUrl or
            // onVideoUrlChecked.
            videoUrl = s.toString();
            videoView.setLoading(true);
            BelsatroWorkService.cancelDelayedUiTask(checkUrlTask);
            BelsatroWorkService.runOnUiThreadDelayed(checkUrlTask, 400L);
        }
    };
    /**
     * Reads the field when it runs, not when it is scheduled, so it always checks the latest text.
     */
    public final Runnable checkUrlTask = () -> {
        d("checkUrl: %s", this.videoUrl);
        loadVideoUrl(this.videoUrl);
    };
    /**
     * Only pick results are acted on: each path is resolved to image data. The upload and cancel
     * callbacks deliberately do nothing.
     */
    public final PickImageListener imagePickListener = new PickImageListener() {

        @Override
        public void onImageUploadStarted() { }

        @Override
        public void onImageUploadFailed() { }

        @Override
        public void onImagePickCanceled() { }

        @Override
        public void onMultipleImagesPicked(String[] images) {
            for (String path :  images) {
                addImageToList(path);
            }
        }

        @Override
        public void onImagePicked(String image) {
            addImageToList(image);
        }
    };
    /**
     * A detached copy taken with copyFromRealm, so it can be read outside a transaction. It stays
     * null until the async read finishes.
     */
    public BelsatroSUPData supData;
    public View textTab;
    public View imageTab;
    public View videoTab;
    public View imageLayout;
    public View videoLayout;
    public EditText textEditor;
    public BelsatroVideoView videoView;
    public SUPImageAdapter imageAdapter;
    public RecyclerView imageRecycler;
    public BelsatroModifiableImageView profileImage;
    public TextView profileName;
    public String videoUrl;
    /**
     * Kept as a field so onArticleFetched can read the response after the request completes.
     */
    public FetchSingleArticleJSON articleRequest;
    /**
     * Non-null exactly while the preview is on top; onOkClick and onBackPressed switch behaviour
     * on it.
     */
    public BelsatroSUPPreviewFragment previewFragment;
    /**
     * True only from the start of the post request until its response arrives; it blocks repeated
     * done taps.
     */
    public boolean submitting = false;

    @Override
    public int getLayout() {
        return R.layout.belsatro_sup_fragment;
    }

    @Override
    public void onLayoutCreated(View view, Bundle savedInstanceState) {
        // Stays in the loading phase until the article fetch succeeds, or the fragment finishes.
        startLoadingPhase();
        loadSupFromArguments();
        profileImage = findViewById(R.id.belsatro_sup_fragment_profile_image);
        imageRecycler = findViewById(R.id.belsatro_sup_create_image_recycler);
        profileName = findViewById(R.id.belsatro_sup_fragment_profile_name);
        findViewById(R.id.belsatro_sup_fragment_edit_profile_layout)
                .setOnClickListener(new OnBelsatroContentClick().setInternalUrl("belsatro://studio/profile"));
        findViewById(R.id.belsatro_sup_fragment_add_image_button)
                .setOnClickListener(new OnBelsatroContentClick().setImageRequestID(7005).setMultiSelectAllowed(true));

        textTab = findViewById(R.id.belsatro_sup_fragment_tab_text);
        imageTab = findViewById(R.id.belsatro_sup_fragment_tab_image);
        videoTab = findViewById(R.id.belsatro_sup_fragment_tab_video);

        assert textTab != null;
        assert imageTab != null;
        assert videoTab != null;
        setTab(textTab, R.string.belsatro_sup_tab_text, R.drawable.belsatro_ic_chat);
        setTab(imageTab, R.string.belsatro_sup_tab_image, R.drawable.belsatro_ic_black_camera);
        setTab(videoTab, R.string.belsatro_sup_tab_video, R.drawable.belsatro_ic_video_play);

        textTab.setOnClickListener(this::onTabClick);
        imageTab.setOnClickListener(this::onTabClick);
        videoTab.setOnClickListener(this::onTabClick);

        EditText videoUrlEdit = findViewById(R.id.belsatro_sup_fragment_video_link_edit_text);
        assert videoUrlEdit != null;
        videoUrlEdit.addTextChangedListener(videoUrlWatcher);

        videoView = findViewById(R.id.belsatro_sup_fragment_video_view);
        videoLayout = findViewById(R.id.belsatro_sup_fragment_video_layout);
        imageLayout = findViewById(R.id.belsatro_sup_fragment_image_layout);
        textEditor = findViewById(R.id.belsatro_sup_fragment_edit_text);

        // Opens on the image tab. onTabClick also disables that tab after its 300 ms delay.
        onTabClick(imageTab);
    }

    private static void setTab(View tab, int textRes, int iconRes) {
        TextView tabText = tab.findViewById(R.id.belsatro_sup_tab_text);
        ImageView tabImage = tab.findViewById(R.id.belsatro_sup_tab_image);
        tabText.setText(BelsatroSettings.getString(textRes));
        tabImage.setImageResource(iconRes);
    }

    public void onTabClick(View view) {
        // Tab enabled states change after a 300 ms delay, but layout visibility changes
        // immediately. The disabled tab marks the current one and cannot be tapped again.
        BelsatroWorkService.runOnUiThreadDelayed(() -> {
            textTab.setEnabled(true);
            videoTab.setEnabled(true);
            imageTab.setEnabled(true);
            view.setEnabled(false);
        }, 300L);
        int viewId = view.getId();
        if(viewId == R.id.belsatro_sup_fragment_tab_image) {
            imageLayout.setVisibility(View.VISIBLE);
            videoLayout.setVisibility(View.GONE);
        }
        else if(viewId == R.id.belsatro_sup_fragment_tab_video) {
            videoLayout.setVisibility(View.VISIBLE);
            imageLayout.setVisibility(View.GONE);
        }
        else if(viewId == R.id.belsatro_sup_fragment_tab_text) {
            // The text tab hides both the image and video layouts.
            imageLayout.setVisibility(View.GONE);
            videoLayout.setVisibility(View.GONE);
        }
    }

    public void loadVideoUrl(String url) {
        // Text that isn't a video URL, including an empty string, clears the link and the preview
        // without any network request.
        if (BelsatroUtil.link().isVideoUrl(url)) {
            BelsatroVideoUrlCheckRequest checkRequest = new BelsatroVideoUrlCheckRequest(url);
            checkRequest.setOnAfterRequestListener(result -> onVideoUrlChecked(url, result));
            checkRequest.runRequest();
        }
        else {
            supDraft.link = null;
            videoView.setLoading(false);
            videoView.setVideoData(null);
        }
    }

    public void onVideoUrlChecked(String url, boolean result) {
        d("isVideoUrl: %s");
        // The draft link is set only after a successful server check, so it stays null for an
        // unchecked or rejected URL.
        if(result) {
            supDraft.link = url;
            BelsatroVideoData videoData = new BelsatroVideoData();
            videoData.setUrl(url);
            videoView.setLoading(false);
            videoView.setVideoData(videoData);
        }
        else {
            supDraft.link = null;
            videoView.setLoading(false);
            videoView.setVideoData(null);
        }
    }

    public void loadSupFromArguments() {
        Bundle bundle = getArguments();
        // Without arguments there is no key to load, so the fragment closes at once.
        if(bundle == null) {
            finish();
            return;
        }
        String key = bundle.getString("intent_belsatro_key");
        BelsatroRealmHelper.read(realm -> {
                    BelsatroSUPData result = BelsatroSUPData.getSup(realm, key);
                    if(result != null) supData = realm.copyFromRealm(result);
                })
                .onAfterTransaction(success -> {
                    // Closes on a failed transaction or an unknown key. Otherwise the article
                    // fetch starts, because it needs supData's article key.
                    if(!success || supData == null) finish();
                    else fetchArticle();
                })
                .runTransactionAsync();
    }

    public void fetchArticle() {
        if(supData == null) return;
        String articleKey = supData.getArticleKey();
        articleRequest = new FetchSingleArticleJSON(articleKey);
        articleRequest.setOnAfterRequestListener(this::onArticleFetched);
        articleRequest.runRequest();
    }

    public void onArticleFetched(boolean result) {
        // Any failure, whether a false result or a missing response, closes the fragment instead
        // of showing a partial editor.
        if(result && articleRequest != null && articleRequest.getJsonResponse() != null) {
            supDraft.article = articleRequest.getJsonResponse();
            for(JsonElement element : (Iterable<JsonElement>) supDraft.article.getAsJsonArray("thumbnail").asList())  SUPPostBuilder.fieldTypes(element);
            startContentPhase();
            updateContent();
        }
        else finish();
    }

    @Override
    public void updateContent(BelsatroScreenActivity activity, Bundle bundle) {
        if(supData == null) return;

        // The adapter is created only once, so repeated updateContent calls do not add the layout
        // manager or item decoration again.
        if(imageAdapter == null) {
            imageAdapter = new SUPImageAdapter(activity);
            imageAdapter.setEdit(true);
            imageRecycler.setLayoutManager(new LinearLayoutManager(activity, LinearLayoutManager.HORIZONTAL, false));
            imageRecycler.setAdapter(imageAdapter);
            imageRecycler.addItemDecoration(new PaddingItemDecoration(BelsatroSettings.getDimensionPixelSize(R.dimen.margin_one), imageAdapter.getColumnCount(), 2));
        }

        // The done button is enabled, labelled Preview, only once the draft can produce non-null
        // JSON.
        supDraft.loadWithTitle(json -> {
            if(json == null) return;
            setBackAfterOk(false);
            setHasDoneButton(true);
            setDoneButtonText(BelsatroSettings.getString(R.string.belsatro_sup_preview));
        });
    }

    /**
     * Called on every resume, so edits made in the profile screen show up when the user returns.
     */
    public void loadProfile() {
        BelsatroSDK.getMyProfile()
                .onData(data -> {
                    if(data == null) return;
                    data.getImageChooser().to(profileImage);
                    profileName.setText(data.getFullName());
                }).load();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Removes the listener with the same request ID and instance that onResume registered.
        BelsatroSettings.image().removeImagePickListener(7005, imagePickListener);
    }

    @Override
    public void onResume() {
        super.onResume();
        BelsatroSettings.image().addImagePickListener(7005, imagePickListener);
        loadProfile();
    }

    @Override
    public void onOkClick() {
        if(submitting) return;
        if(previewFragment == null) {

            // Newlines become <br/> tags. The description is replaced only when the draft already
            // had text and the edit changed it. For example, draft text "Hi" edited to "Hi\nthere"
            // sets the description to "Hi<br/>there". With empty draft text, the description is
            // left as it was.
            String editorText = textEditor.getText().toString();
            if(!CTextUtils.isEmpty(editorText)) editorText = editorText.replace("\n", "<br/>");
            String originalText = supDraft.text;
            if(!CTextUtils.isEmpty(originalText) && !originalText.equals(editorText)) supDraft.description = editorText;
            supDraft.text = editorText;
            List<BelsatroImageData> imageList = new ArrayList<>();
            if(imageAdapter != null) {
                // The adapter's current images replace the draft's list, so removals made in the
                // editor carry over.
                for (int i = 0; i < imageAdapter.getRealItemCount(); i++) {
                    imageList.add(imageAdapter.getItem(i));
                }
            }
            supDraft.images.clear();
            supDraft.images.addAll(imageList);
            previewFragment = new BelsatroSUPPreviewFragment();
            previewFragment.postData = supDraft;
            previewFragment.topic = supData.getTopic();
            addOnTop(previewFragment, true);
            setDoneButtonText(BelsatroSettings.getString(R.string.belsatro_sup_publish));
            BelsatroUtil.text().hideKeyboard(textEditor);

        } else {
            // Second tap, with the preview showing: the draft builds its JSON and submitSup posts
            // it.
            supDraft.loadWithTitle(this::submitSup);
        }
    }

    @Override
    public boolean onUpClick() {
        return BackPressHandler.handleBackPress(this);
    }

    @Override
    public boolean onBackPressed() {
        if(previewFragment != null) {
            // The preview's description is kept, with newlines converted, before the preview is
            // popped. Reopening the preview then starts from the edited draft.
            String previewText = previewFragment.descriptionText.getText().toString();
            supDraft.description = !CTextUtils.isEmpty(previewText) ? previewText.replace("\n", "<br/>") : previewText;
            popBackStack();
            previewFragment = null;
            setDoneButtonText(BelsatroSettings.getString(R.string.belsatro_sup_preview));
            return true;
        }
        // Returning false when no preview is open leaves the back press to the default handling.
        return false;
    }

    public void submitSup(JsonObject json) {
        // No request is sent when the draft yields no JSON, and submitting stays false.
        if(json == null) {
            w("JSON is null, unable to post SUP");
            return;
        }
        json.remove("article_key");
        d("PostSUP: \n%s", json);
        // Only reached from onOkClick's preview branch, so previewFragment is set. Its current
        // description text overrides the draft's.
        String editorText = previewFragment.descriptionText.getText().toString();
        if(!CTextUtils.isEmpty(editorText)) editorText = editorText.replace("\n", "<br/>");
        supDraft.description = editorText;
        startLoadingPhase();
        // Stays true until the request listener runs. On failure a toast is shown, submitting is
        // reset and the user can retry.
        submitting = true;
        PostSUP postSUP = new PostSUP(supData.getKey(), json, supDraft.published, supDraft.description, supDraft.imageKey);
        postSUP.setOnAfterRequestListener(success -> {
            startContentPhase();
            submitting = false;
            if(success) finish();
            else {
                Toast.makeText(getContext(), BelsatroSettings.getString(R.string.belsatro_generic_error), Toast.LENGTH_SHORT).show();
            }
        });
        postSUP.runRequest();
    }

    public void addImageToList(String image) {
        BelsatroSDK.getImage(image)
                .onData(data -> {
                    // Images picked before updateContent has created the adapter are dropped, as
                    // are paths that resolve to no data.
                    if (data == null) return;
                    if (imageAdapter != null) {
                        imageAdapter.add(data);
                        imageAdapter.notifyDataSetChanged();
                    }
                }).load();
    }
}
