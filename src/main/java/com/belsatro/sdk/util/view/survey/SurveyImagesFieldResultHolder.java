/*
 * Shows a survey field of images in a horizontal list, fed by an image picker and reported as a
 * list of image keys. updateInput builds the view: it wires the add button to open the picker with
 * the current keys and registers this holder as pick listener under fieldID.hashCode(), so picks
 * for this field come back through the PickImageListener callbacks. Those callbacks load image
 * records from Realm asynchronously, add detached copies to the adapter and refresh the required
 * marker. The adapter holds all answer state and is created in updateInput, so updateInput must
 * run before any other method that touches it.
 */
package com.belsatro.sdk.util.view.survey;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.belsatro.sdk.R;
import com.belsatro.sdk.activity.content.OnBelsatroContentClick;
import com.belsatro.sdk.db.realm.BelsatroRealmHelper;
import com.belsatro.sdk.db.realm.model.article.BelsatroInputData;
import com.belsatro.sdk.db.realm.model.image.BelsatroImageData;
import com.belsatro.sdk.db.realm.model.survey.SurveyAnswerData;
import com.belsatro.sdk.service.image.PickImageListener;
import com.belsatro.sdk.service.log.QLog;
import com.belsatro.sdk.service.settings.BelsatroSettings;
import com.belsatro.sdk.util.CTextUtils;
import com.belsatro.sdk.util.adapter.ImageRecyclerAdapter;
import com.belsatro.sdk.util.adapter.PaddingItemDecoration;
import com.belsatro.sdk.util.engine.StyleUtilEngine;

import io.realm.RealmList;

import java.util.ArrayList;
import java.util.List;

public class SurveyImagesFieldResultHolder extends BelsatroSurveyFieldResultHolder implements PickImageListener {

    /**
     * Error label, looked up in updateInput and null until then.
     */
    private TextView errorMessageField;
    private ImageRecyclerAdapter imageAdapter;
    /**
     * Picker limit from the input; a value of 1 switches the picker to single selection.
     */
    private int maxImages;

    public SurveyImagesFieldResultHolder(View view, String rowId) {
        super(view, rowId);
    }

    @Override
    public void updateInput( View view, BelsatroInputData input) {
        maxImages = input.getMax();

        errorMessageField = view.findViewById(R.id.survey_field_error_text);
        errorMessageField.setVisibility(View.GONE);

        ImageView addButton = view.findViewById(R.id.survey_field_image_add_button_icon);
        addButton.setOnClickListener( view1 -> {
            // Builds the current selection so the picker opens with these images pre-selected; a
            // slot stays null when its item is null.
            String[] imageKeys = new String[imageAdapter.getRealItemCount()];
            for(int i = 0; i < imageAdapter.getRealItemCount(); i ++){
                BelsatroImageData imageData = imageAdapter.getItem(i);
                if(imageData == null) continue;
                imageKeys[i] = imageData.getImageKey();
            }

            new OnBelsatroContentClick()
                .setImageRequestID(fieldID.hashCode())
                .setMultiSelectAllowed(maxImages != 1)
                .setMaxSelectCount(maxImages)
                .setEmptyAllowed(false)
                .setSelected(imageKeys)
                .openContent();
        });
        // Registers under the same ID as setImageRequestID above; the two must match for results
        // to reach this holder.
        BelsatroSettings.image().addImagePickListener(fieldID.hashCode(),this);

        RecyclerView recyclerView = view.findViewById(R.id.survey_field_images_recycler);
        final int size = BelsatroSettings.getDimensionPixelSize(R.dimen.survey_images_size);
        final int padding = BelsatroSettings.getDimensionPixelSize(R.dimen.margin_half);
        recyclerView.setLayoutManager(new LinearLayoutManager(view.getContext(), LinearLayoutManager.HORIZONTAL, false));

        // Each image item is a size-by-size square from survey_images_size, with half-margin side
        // padding.
        imageAdapter = new SurveyImageAdapter(size, padding);

        final int paddingSize = BelsatroSettings.getDimensionPixelSize(R.dimen.margin_one);
        final int paddingSpanCount = imageAdapter.getColumnCount();
        final int paddingVertical = 0;
        PaddingItemDecoration paddingDecoration = new PaddingItemDecoration(paddingSize, paddingSpanCount, paddingVertical);
        recyclerView.addItemDecoration(paddingDecoration);

        // Edit mode is on here, and deletions are routed to deleteImage.
        imageAdapter.setEdit(true);
        imageAdapter.setOnImageDeleteListener(this::deleteImage);

        recyclerView.setAdapter(imageAdapter);
    }


    @Override
    public void setStyle(StyleUtilEngine engine, View view) {

    }

    @Override
    public void onAnswerUpdate( SurveyAnswerData answer) {
        // Restores a saved answer: full image records are added directly, while bare keys are each
        // loaded from Realm through onImagePicked.
        if(answer == null) return;
        if(!answer.getImages().isEmpty()){
            for( BelsatroImageData image : answer.getImages()){
                imageAdapter.add(image);
            }
        }

        if(!answer.getValues().isEmpty()){
            for(String imageKey : answer.getValues()){
                onImagePicked(imageKey);
            }
        }
        imageAdapter.notifyDataSetChanged();
    }

    @Override
    public void onMultipleImagesPicked(String[] imageKeys) {
        // A multi-pick replaces the whole selection, so the list is cleared before the new records
        // load.
        imageAdapter.clear();
        BelsatroRealmHelper.read(realm -> {
                List<BelsatroImageData> imageDataList = new ArrayList<>();
                for(String belsatroImageKey : imageKeys){
                    BelsatroImageData image = BelsatroImageData.getImage(realm, belsatroImageKey);
                    if(image == null) continue;
                    // copyFromRealm detaches each record so it can still be used in the result
                    // callback after the read.
                    imageDataList.add(realm.copyFromRealm(image));
                }
                return imageDataList;
            }).onResult(data -> {
                 if(data != null){
                     for(BelsatroImageData imageData : data){
                         // Each image is inserted at position 0, so the list order is the reverse
                         // of imageKeys, e.g. keys a, b, c show as c, b, a.
                         imageAdapter.add( 0, imageData);
                     }
                 }
                 // Clears the loading state set by onImageUploadStarted.
                 imageAdapter.setLoading(false);
                 imageAdapter.notifyDataSetChanged();
                 updateRequiredImage();
            }).runTransactionAsync();
    }

    @Override
    public void onImagePickCanceled() {

    }

    @Override
    public void onImagePicked(@Nullable String imagesKey) {
        QLog.d(TAG, "Survey image[%s] picked", imagesKey);
        BelsatroRealmHelper.read(realm -> {
            BelsatroImageData image = BelsatroImageData.getImage(realm, imagesKey);
            // An unknown key adds nothing; the result callback still clears the loading state.
            if(image == null) return null;
            return realm.copyFromRealm(image);
        }).onResult(data -> {
            // New picks go to the front of the list.
            if(data != null) imageAdapter.add(0, data);
            imageAdapter.setLoading(false);
            imageAdapter.notifyDataSetChanged();
            updateRequiredImage();
        }).runTransactionAsync();

    }

    @Override
    public void onImageUploadStarted() {
        // Turns on the loading state at position 0 while the picked image uploads.
        imageAdapter.setLoading(0,true, true);
        imageAdapter.notifyDataSetChanged();
    }

    @Override
    public void onImageUploadFailed() {
        imageAdapter.setLoading(false);
        imageAdapter.notifyDataSetChanged();
    }

    private void updateRequiredImage(){
        boolean isEmpty = imageAdapter.getRealItemCount() == 0;
        updateIsRequiredImage(!isEmpty);
    }

    @Override
    public void showError(String errorMsg) {
        if(!isRequired) return;
        errorMessageField.setVisibility(View.VISIBLE);
        errorMessageField.setText(errorMsg);
    }

    @Override
    public void hideError() {
        errorMessageField.setVisibility(View.GONE);
    }

    @Override
    public boolean isInputFilledCorrectly() {
        // Required fields need at least one image key.
        return !isRequired || getValues().size() > 0;
    }

    @Override
    public SurveyAnswerData getAnswer() {
        SurveyAnswerData data = new SurveyAnswerData();
        data.setKey(surveyKey + fieldID);
        data.setSurveyKey(surveyKey);
        data.setFieldID(fieldID);
        data.setType(fieldType);
        // Only keys go into the answer; onAnswerUpdate accepts both keys and full image records
        // when restoring.
        data.setValues(getValues());
        return data;
    }

    /**
     * Keys of the adapter's non-null items in list order, up to getRealItemCount.
     */
    public RealmList<String> getValues(){
        RealmList<String> list = new RealmList<>();
        for( int i = 0; i < imageAdapter.getRealItemCount(); i ++){
            BelsatroImageData imageData = imageAdapter.getItem(i);
            if(imageData == null) continue;
            list.add(imageData.getImageKey());
        }
        return list;
    }

    public void deleteImage( String imageKey){
        // Empty keys are ignored; removal here is local only and sends no request.
        if(CTextUtils.isEmpty(imageKey)) return;
        imageAdapter.remove(imageKey);
        imageAdapter.notifyDataSetChanged();
        updateRequiredImage();
    }
}
