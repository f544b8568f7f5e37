/*
 * Shared flow for sign-in providers: a successful Firebase sign-in enters through
 * internalOnSuccess, handleFirebaseUser picks a profile photo and fetches the user's ID token, and
 * performBelsatroRegister sends that token to the backend. On registration success a new user's
 * photo is uploaded, the success handler runs, and the user connection and consents are refreshed.
 * Failures on this path go through one of the internalOnError overloads to the error handler with
 * a status code. Subclasses supply the provider id, enablement rule and button view, and providers
 * sort by a fixed weight of their id.
 */
package com.belsatro.studio.profile;

import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;

import com.belsatro.sdk.activity.BelsatroBaseActivity;
import com.belsatro.sdk.db.realm.model.app.BelsatroAppData;
import com.belsatro.sdk.service.image.BelsatroImageService;
import com.belsatro.sdk.service.image.ImageChooser;
import com.belsatro.sdk.service.image.ImageLoadListener;
import com.belsatro.sdk.service.log.QLog;
import com.belsatro.sdk.service.settings.BelsatroSettings;
import com.belsatro.sdk.service.web.request.ErrorData;
import com.belsatro.sdk.service.web.request.image.UploadImageRequest;
import com.belsatro.sdk.service.web.request.user.FirebaseProviderRegistrationRequest;
import com.belsatro.sdk.util.engine.BelsatroUtil;
import com.google.firebase.auth.AuthResult;
import com.google.firebase.auth.EmailAuthProvider;
import com.google.firebase.auth.FacebookAuthProvider;
import com.google.firebase.auth.FirebaseAuthException;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.auth.PhoneAuthProvider;
import com.google.firebase.auth.UserInfo;

import androidx.activity.result.ActivityResultLauncher;

import com.firebase.ui.auth.data.model.FirebaseAuthUIAuthenticationResult;

import java.io.File;
import java.util.HashMap;
import java.util.List;

/**
 * Base class for sign-in providers. It turns a Firebase sign-in into a Belsatro registration and
 * reports the outcome through the onSuccess and onError handlers.
 */
public abstract class BelsatroStudioAuth implements Comparable<BelsatroStudioAuth> {

    private static final String LOG_TAG = "BelsatroStudioAuth";

    /**
     * Status code passed to onError when Firebase rejects a sign-up because the email already has
     * an account.
     */
    public static final int STATUS_CODE_EMAIL_USED = -84;

    public interface StudioAuthError {
        void onError(int statusCode, List<ErrorData> errorList);
    }

    public interface StudioAuthSuccess {
        void onSuccess(BelsatroStudioAuth auth, boolean isNewUser);
    }

    protected ActivityResultLauncher<Intent> signInLauncher;
    private StudioAuthError onError;
    private StudioAuthSuccess onSuccess;
    private boolean isReAuth = false;

    public abstract void attachActivity(BelsatroBaseActivity activity);
    public abstract boolean isEnabled(BelsatroAppData appData);
    public abstract View getView(ViewGroup parent);
    public abstract String getId();
    public abstract void onAuthResult(FirebaseAuthUIAuthenticationResult result);
    public void doFirebaseAnonymousLogin(){ }

    /**
     * The setters return this so a provider can be wired in one chain. Only one handler of each
     * kind is kept, and a later call replaces it.
     */
    public BelsatroStudioAuth onError(StudioAuthError onError){
        this.onError = onError;
        return this;
    }

    public BelsatroStudioAuth onSuccess(StudioAuthSuccess onSuccess){
        this.onSuccess = onSuccess;
        return this;
    }

    public void setSignInLauncher(ActivityResultLauncher<Intent> signInLauncher){
        this.signInLauncher = signInLauncher;
    }

    public void setReAuth(boolean reAuth){
        this.isReAuth = reAuth;
    }

    // Sort weight of the provider; higher values are ordered first
    private int getIdPosition(){
        switch (getId()){
            case EmailAuthProvider.PROVIDER_ID: return 2;
            case PhoneAuthProvider.PROVIDER_ID: return 1;
            case FacebookAuthProvider.PROVIDER_ID: return -1;
            case "apple": return -2;
            default: return 0;
        }
    }

    /**
     * With no handler set, the call is dropped.
     */
    public void onError(int statusCode, List<ErrorData> errorList){
        if(onError != null) onError.onError(statusCode, errorList);
    }

    public void onSuccess(BelsatroStudioAuth auth, boolean isNewUser){
        if(onSuccess != null) onSuccess.onSuccess(auth, isNewUser);
    }

    public void internalOnSuccess(AuthResult authResult){
        FirebaseUser firebaseUser = authResult.getUser();
        handleFirebaseUser(firebaseUser);
    }

    public void internalOnError(Exception e) {
        // e is null for cancelled tasks and for a missing user or token; then only the code -1 is
        // reported.
        QLog.w(e, LOG_TAG, "error: %s", e != null ? e.getMessage() : "null");
        int code = -1;

        if(e instanceof FirebaseAuthException){
            String errorCode = ((FirebaseAuthException) e).getErrorCode();
            // Only this Firebase error gets its own code; every other exception is reported as -1
            // with no error list.
            if ("ERROR_EMAIL_ALREADY_IN_USE".equals(errorCode)) {
                code = STATUS_CODE_EMAIL_USED;
            }
        }

        onError(code, null);
    }

    public void internalOnError(int statusCode, List<ErrorData> errorList){
        // The titles of the server's errors are collected only for the log; the list itself is
        // passed on unchanged.
        StringBuilder stringBuilder = new StringBuilder();
        if (errorList != null) {
            for (ErrorData error : errorList) {
                stringBuilder.append("\n\tError: ").append(error.getTitle());
            }
        }

        QLog.w(LOG_TAG, "error[%d]%s", statusCode, stringBuilder);

        onError(statusCode, errorList);
    }

    public void handleFirebaseUser(FirebaseUser firebaseUser){

        Uri image = null;

        if (firebaseUser == null) {
            QLog.w(LOG_TAG, "FirebaseUser is null");
            internalOnError(null);
            return;
        }

        // If any linked provider is Facebook, its photo URL gets type=large appended. Otherwise
        // the plain photo URL is used below, and it may be null.
        for (UserInfo profile : firebaseUser.getProviderData()) {
            if (FacebookAuthProvider.PROVIDER_ID.equals(profile.getProviderId())) {
                Uri facebookUri = firebaseUser.getPhotoUrl();
                if (facebookUri != null) {
                    HashMap<String, String> facebookParam = new HashMap<>();
                    facebookParam.put("type", "large");
                    facebookUri = BelsatroUtil.api().addUrlParams(facebookUri, facebookParam);
                    image = facebookUri;
                }
            }
        }

        if(image == null) image = firebaseUser.getPhotoUrl();

        // This effectively final copy lets the token callback capture the image.
        Uri finalImage = image;

        // false uses the cached token unless Firebase must refresh it. Cancellation and a null
        // token are both reported as generic errors.
        firebaseUser.getIdToken(false)
                .addOnSuccessListener(getTokenResult -> {

                    String idToken = getTokenResult.getToken();
                    if (idToken != null) {
                        QLog.d(LOG_TAG, "Firebase login success\nimage: %s", finalImage);
                        performBelsatroRegister(firebaseUser, idToken, finalImage);
                    } else {
                        internalOnError(null);
                    }
                })
                .addOnFailureListener(this::internalOnError)
                .addOnCanceledListener(() -> internalOnError(null));
    }

    /**
     * The ID token is the only credential sent; the request reports whether the account is new to
     * the backend.
     */
    public void performBelsatroRegister(FirebaseUser firebaseUser, String idToken, Uri imageUri){
        FirebaseProviderRegistrationRequest registrationRequest = new FirebaseProviderRegistrationRequest(idToken);
        registrationRequest.setOnSuccessListener(()->{
            boolean isNewUser = registrationRequest.isNewUser();

            QLog.d(LOG_TAG, "Belsatro Registration success, isNewUser[%s]", isNewUser);

            // Only new accounts take the provider photo, so returning users keep their current
            // profile image.
            if(isNewUser && imageUri != null) setProfileImage(imageUri);

            // The success handler runs before the user connection and the consent refresh are
            // started.
            onSuccess(this, isNewUser);

            BelsatroSettings.user().openUserFirebaseConnection();
            BelsatroSettings.consent().updateUserConsents();

        }).setOnErrorListener((statusCode)->{
            // On failure the request's error list is forwarded with its status code.
            internalOnError(statusCode, registrationRequest.getErrorList());
        }).runRequest();
    }

    public void setProfileImage(Uri imageUri) {
        QLog.d(LOG_TAG, "setProfileImage: %s", imageUri);

        // Null images are ignored once the call is logged.
        if(imageUri == null) return;

        // The image is loaded on a background thread and then uploaded. Progress and load failures
        // are ignored, so a failed download leaves the profile image unchanged.
        ImageChooser imageChooser = new ImageChooser(imageUri.toString());
        imageChooser.setImageLoadListener(new ImageLoadListener() {
            @Override
            public void onProgress(float v) {
                // Not needed
            }

            @Override
            public void onSuccess(File file) {
                /*
                Handle image upload
                 */

                Uri fileUri = Uri.parse(file.getAbsolutePath());
                UploadImageRequest request = new UploadImageRequest(-28, fileUri, null, null);
                // The uploaded image's key becomes the profile image only when the upload
                // succeeds; upload failures are not reported.
                request.setOnSuccessListener(()->{
                    String key = request.getImageKey();
                    BelsatroSettings.user().updateProfileImage(key);
                }).runRequest();
            }

            @Override
            public void onFail(int i) {
                // Not needed
            }
        });

        BelsatroImageService.getInstance().loadImageInThread(imageChooser);
    }

    @Override
    public int compareTo(BelsatroStudioAuth belsatroStudioAuth) {
        // The reversed comparison puts higher weights first. For email (2) and Facebook (-1),
        // Integer.compare(-1, 2) is negative, so email sorts before Facebook. Unknown ids weigh 0
        // and fall between phone and Facebook.
        int otherPos = belsatroStudioAuth.getIdPosition();
        int pos = getIdPosition();
        return Integer.compare(otherPos, pos);
    }


}
