/*
 * Shows a survey field where the user picks files from the device, uploads them and can delete
 * them again, listed in a two-column grid. A pick goes from onPickFileClick through the host
 * activity's file picker, a background read of the name and file, a duplicate-name check, then
 * fetchFileUploadUrl. That method asks for an upload URL and, on success, uploads the file behind
 * a progress popup and adds the returned name and key to the adapter. The adapter is the only
 * store of picked files: getFiles, getAnswer, the required check and the upload button's
 * visibility all read it. maxFiles comes from updateInput and caps how many files may be added.
 */
package com.belsatro.sdk.util.view.survey;

import android.content.Context;
import android.net.Uri;
import android.util.Pair;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.belsatro.sdk.R;
import com.belsatro.sdk.activity.content.BelsatroScreenActivity;
import com.belsatro.sdk.activity.content.popup.BelsatroPopupFragment;
import com.belsatro.sdk.db.realm.model.article.BelsatroInputData;
import com.belsatro.sdk.db.realm.model.file.BelsatroFileData;
import com.belsatro.sdk.db.realm.model.survey.SurveyAnswerData;
import com.belsatro.sdk.service.BelsatroWorkService;
import com.belsatro.sdk.service.log.QLog;
import com.belsatro.sdk.service.settings.BelsatroSettings;
import com.belsatro.sdk.service.web.request.file.DeleteFileStorageRequest;
import com.belsatro.sdk.service.web.request.file.FetchUploadFileUrl;
import com.belsatro.sdk.service.web.request.file.UploadFileStorageRequest;
import com.belsatro.sdk.util.CTextUtils;
import com.belsatro.sdk.util.BelsatroResultListener;
import com.belsatro.sdk.util.adapter.FileRecyclerAdapter;
import com.belsatro.sdk.util.adapter.PaddingItemDecoration;
import com.belsatro.sdk.util.engine.BelsatroUtil;
import com.belsatro.sdk.util.engine.StyleUtilEngine;

import io.realm.RealmList;

import java.io.File;

public class SurveyFileResultHolder extends BelsatroSurveyFieldResultHolder{

    /**
     * Holds the uploaded files; its contents are what getFiles and getAnswer report.
     */
    private final FileRecyclerAdapter fileAdapter;
    private final TextView errorTextHolder;
    private final View uploadButton;
    private final Context context;

    /**
     * Limit set by updateInput and 0 until then; the upload button hides once the adapter count
     * equals it.
     */
    private int maxFiles;

    public SurveyFileResultHolder(@NonNull View view, String rowId) {
        super(view, rowId);
        context = view.getContext();
        errorTextHolder = view.findViewById(R.id.survey_field_error_text);
        uploadButton = view.findViewById(R.id.survey_field_file_upload_button_icon);
        // Starts with no error shown and the upload button available; the button is hidden later
        // only when the limit is reached.
        errorTextHolder.setVisibility(View.GONE);
        uploadButton.setVisibility(View.VISIBLE);
        RecyclerView recyclerView = view.findViewById(R.id.survey_field_files_recycler);
        recyclerView.setLayoutManager(new GridLayoutManager(view.getContext(), 2));

        uploadButton.setOnClickListener(this::onPickFileClick);

        fileAdapter = new FileRecyclerAdapter();
        final int paddingSize = BelsatroSettings.getDimensionPixelSize(R.dimen.margin_one);
        // The decoration takes its span count from the adapter rather than from the grid's literal
        // 2 above.
        final int paddingSpanCount = fileAdapter.getColumnCount();
        final int paddingVertical = 0;
        PaddingItemDecoration paddingDecoration = new PaddingItemDecoration(paddingSize, paddingSpanCount, paddingVertical);
        recyclerView.addItemDecoration(paddingDecoration);

         fileAdapter.setEdit(false);
        fileAdapter.setOnFileDeleteListener(fileID -> {
           // Empty keys are ignored, so no delete request is sent without a file key.
           if(CTextUtils.isEmpty(fileID)) return;
           deleteFileFromServer(fileID);
        });

        recyclerView.setAdapter(fileAdapter);
    }

    /**
     * Deletes on the server first and removes the local item only in the success callback, so a
     * failed request leaves the list unchanged and shows the generic error toast.
     */
    private void deleteFileFromServer( String fileID){
        new DeleteFileStorageRequest()
            .setFileKey(fileID)
            .setOnErrorListener(errorCode -> {
                Toast.makeText(context, BelsatroSettings.getString(R.string.belsatro_generic_error), Toast.LENGTH_SHORT).show();
            })
           .setOnSuccessListener(() -> {
                fileAdapter.remove(fileID);
                // The removal drops the count below the limit, so the upload button can be shown
                // again.
                checkUploadButtonVisibility();
                fileAdapter.notifyDataSetChanged();
                // Refreshes the required marker, which turns off when the last file is gone.
                updateRequiredImage();
            })
            .runRequest();
    }

    /**
     * Shows the upload button unless the count still equals maxFiles; this method never hides it,
     * which happens only after a successful upload.
     */
    private void checkUploadButtonVisibility(){
        if(maxFiles == fileAdapter.getAdapterItemSize()) return;
        uploadButton.setVisibility(View.VISIBLE);
    }

    /**
     * Two chained requests: the first obtains an upload URL plus a file name and key for fileName,
     * and only in its success callback is the file sent to that URL; the activity hosts the
     * progress popup.
     */
    private void fetchFileUploadUrl(BelsatroScreenActivity activity, String fileName, File file){
         FetchUploadFileUrl fileUploadUrlRequest = new FetchUploadFileUrl(fileName);
         fileUploadUrlRequest.setOnAfterRequestListener(success -> {
             // Reports a failed URL request with the generic error toast.
             if(!success) Toast.makeText(context, BelsatroSettings.getString(R.string.belsatro_generic_error), Toast.LENGTH_SHORT).show();
         });
         fileUploadUrlRequest.setOnSuccessListener(() -> {

             BelsatroPopupFragment downloadPopup = BelsatroPopupFragment.createPopup(BelsatroPopupFragment.TYPE_PROGRESS_DIALOG)
                     .setTitle(BelsatroSettings.getString(R.string.belsatro_survey_upload_file));
             downloadPopup.showPopup(activity);

             new UploadFileStorageRequest()
                     .setFile(file)
                     .setUrl(fileUploadUrlRequest.uploadUrl)
                     .setProgressListener(todoProgress -> {
                         // Progress updates are skipped while the popup has no progress bar yet,
                         // and when no value is given.
                         if(downloadPopup.progressBar == null || todoProgress == null) return;
                         QLog.d(TAG, "popup-progress %s", todoProgress.toString());
                         // The progress value is cut to an int for the popup, e.g. if it carries
                         // 42.7 the popup shows 42.
                         downloadPopup.updateProgress(todoProgress.intValue());
                     })
                     .setOnErrorListener(errorCode -> {
                         downloadPopup.closePopup();
                         Toast.makeText(context, BelsatroSettings.getString(R.string.belsatro_generic_error), Toast.LENGTH_SHORT).show();
                     })
                     .setOnSuccessListener(() -> {
                         downloadPopup.closePopup();
                         // The stored entry uses the name and key returned by the URL request, so
                         // later deletes and the answer use that key.
                         BelsatroFileData fileData = new BelsatroFileData(fileUploadUrlRequest.fileName, fileUploadUrlRequest.fileKey);
                         fileAdapter.add(fileData);
                         // A successful upload clears a visible error, since the field now has a
                         // file.
                         if(errorTextHolder.getVisibility() == View.VISIBLE) hideError();
                         // Hides the button once the limit is reached, e.g. with maxFiles 3 right
                         // after the third upload.
                         if(maxFiles == fileAdapter.getAdapterItemSize()) uploadButton.setVisibility(View.GONE);
                         updateRequiredImage();
                         fileAdapter.notifyDataSetChanged();
                     })
                     .runRequest();
         }).runRequest();
    }

    /**
     * Marks the required indicator as satisfied when the adapter holds at least one real item.
     */
    private void updateRequiredImage(){
        boolean isEmpty = fileAdapter.getRealItemCount() == 0;
        updateIsRequiredImage(!isEmpty);
    }

    @Override
    public void updateInput(View view, BelsatroInputData input) {
        // Only the max count is taken from the input; the views were already set up in the
        // constructor.
        maxFiles = input.getMax();
    }

    @Override
    public void setStyle(StyleUtilEngine engine, View view) {}

    @Override
    public void onAnswerUpdate(SurveyAnswerData answer) {}

    @Override
    public void hideError() { errorTextHolder.setVisibility(View.GONE); }

    @Override
    public boolean isInputFilledCorrectly() {
        // Optional fields always pass; required ones need at least one uploaded file.
        return !isRequired || getFiles().size() > 0;
    }

    @Override
    public SurveyAnswerData getAnswer() {
        SurveyAnswerData data = new SurveyAnswerData();
        // The answer key joins survey key and field ID, e.g. survey "s1" and field "f2" give
        // "s1f2".
        data.setKey(surveyKey + fieldID);
        data.setSurveyKey(surveyKey);
        data.setFieldID(fieldID);
        data.setType(fieldType);
        data.setFiles(getFiles());
        return data;
    }

    /**
     * Collects the adapter's non-null items, up to getRealItemCount, into a new list.
     */
    private RealmList<BelsatroFileData> getFiles(){
        RealmList<BelsatroFileData> list = new RealmList<>();
        for( int i = 0; i < fileAdapter.getRealItemCount(); i ++){
            BelsatroFileData fileData = fileAdapter.getItem(i);
            if(fileData == null) continue;
            list.add(fileData);
        }
        return list;
    }

    public void onPickFileClick(View view) {
        // When the count already equals maxFiles, a toast is shown and no picker opens.
        if (fileAdapter.getItemCount() == maxFiles) {
            Toast.makeText(context, BelsatroSettings.getString(R.string.belsatro_generic_error), Toast.LENGTH_SHORT).show();
            return;
        }
        // The file picker needs a BelsatroScreenActivity host. With any other context, the click
        // does nothing.
        if (!(context instanceof BelsatroScreenActivity)) return;
        BelsatroScreenActivity activity = (BelsatroScreenActivity) context;
        // fetchFile resolves the picked URI through BelsatroWorkService.execute, and the toast
        // below is posted back with runOnUiThread.
        activity.openFilePicker(uri -> fetchFile(uri, fileNameFile -> {
            // A null pair means the URI gave no name and file, so nothing happens.
            if (fileNameFile == null) return;
            // Files are matched by name only, so a different file with an already used name is
            // refused with a toast.
            if (checkFileIsUploadAlready(fileNameFile.first)) {
                BelsatroWorkService.runOnUiThread(() ->
                    Toast.makeText(context, BelsatroSettings.getString(R.string.belsatro_generic_error), Toast.LENGTH_SHORT).show());
                return;
            }
            fetchFileUploadUrl(activity, fileNameFile.first, fileNameFile.second);
        }));
    }

    /**
     * Linear scan comparing names exactly; null items are skipped.
     */
    private boolean checkFileIsUploadAlready(String name){
        for(int i = 0; i < fileAdapter.getAdapterItemSize(); i ++){
            BelsatroFileData fileData = fileAdapter.getItem(i);
            if(fileData == null || !fileData.getFileName().equals(name)) continue;
            return true;
        }
        return false;
    }

    private void fetchFile(Uri uri, BelsatroResultListener<Pair<String, File>> callback){
        // Reads the name and file from the URI through BelsatroWorkService.execute and hands the
        // pair, possibly null, to callback.
        BelsatroWorkService.execute(() -> callback.onResult(BelsatroUtil.file().getFileAndNameFromUri(context, uri)));
    }

    @Override
    public void showError(String errorMsg) {
        // Optional fields never show an error.
        if(!isRequired) return;
        errorTextHolder.setVisibility(View.VISIBLE);
        errorTextHolder.setText(errorMsg);
    }
}
