/*
 * Keeps the current user's identity and credentials: a device secret, a device JWT, access and
 * refresh tokens, the user key, an anonymity flag and a full name. Each value is cached in a field
 * and persisted in preferences, with the secret and tokens in the encrypted store. Getters load
 * lazily and move older plain-preference entries into the encrypted store, and the constructor
 * warms these caches in a delayed task. handleAuthApiResponseSync stores tokens from an auth
 * response, writes the profile to Realm and checks token expiry. Profile changes and logout reach
 * listeners on the UI thread, and a Firebase connection mirrors the profile while the user is
 * logged in.
 */
package com.belsatro.sdk.service.settings;

import com.google.gson.stream.JsonReader;

import android.os.Build;
import android.os.Message;
import android.text.TextUtils;
import android.util.Base64;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.lifecycle.ProcessLifecycleOwner;

import com.belsatro.sdk.R;
import com.belsatro.sdk.db.realm.BelsatroRealmHelper;
import com.belsatro.sdk.db.realm.model.sup.BelsatroSUPData;
import com.belsatro.sdk.db.realm.model.survey.SurveyAnswerData;
import com.belsatro.sdk.db.realm.model.user.BelsatroMyProfile;
import com.belsatro.sdk.service.BelsatroEventService;
import com.belsatro.sdk.service.BelsatroLoginListener;
import com.belsatro.sdk.service.BelsatroProviderRegisterListener;
import com.belsatro.sdk.service.BelsatroWorkService;
import com.belsatro.sdk.service.firebase.FirebaseConnectionInterface;
import com.belsatro.sdk.service.firebase.UserMyProfileFirebaseConnection;
import com.belsatro.sdk.service.log.BelsatroLogService;
import com.belsatro.sdk.service.web.request.ProviderError;
import com.belsatro.sdk.service.web.request.user.JwtTokenHelper;
import com.belsatro.sdk.service.web.request.user.ProviderAnonymousRegistrationRequest;
import com.belsatro.sdk.service.web.request.user.ProviderRegistrationRequest;
import com.belsatro.sdk.service.web.request.user.ProviderTokenRegistrationRequest;
import com.belsatro.sdk.service.web.request.user.RefreshTokenRequest;
import com.belsatro.sdk.service.web.request.user.UpdateProfile;
import com.belsatro.sdk.util.CTextUtils;
import com.belsatro.sdk.util.BelsatroResultListener;
import com.belsatro.sdk.util.engine.BelsatroUtil;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import io.realm.Realm;

import java.nio.charset.StandardCharsets;
import java.util.Date;
import java.util.HashSet;
import java.util.Random;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stores and provides access to the current user info
 */
public class BelsatroUserSettings extends BelsatroLogService {

    /**
     * Tri-state cache where null means not yet determined, so isLoggedIn() falls back to
     * preferences and then to checkLoggedIn().
     */
    private Boolean isLoggedIn = null;

    /**
     * In-memory caches for values the getters load lazily; a null field makes the matching getter
     * go back to storage.
     */
    private String deviceSecret;
    /**
     * Built only by makeDeviceToken in the constructor's delayed task, so getDeviceToken returns
     * null until that task has run.
     */
    private JwtTokenHelper deviceToken;
    private String accessToken;
    private String refreshToken;

    /**
     * Non-null between openUserFirebaseConnection and clearUserData; while it is set, no second
     * connection is opened.
     */
    private UserMyProfileFirebaseConnection userConnection;
    /**
     * Set by the connection's first update; updateMyProfileToFirebase does nothing while it is
     * false.
     */
    private boolean isFirstUserFirebaseSyncDone = false;

    /**
     * Guarded by synchronizing on the set itself in add, remove and notify; a listener added twice
     * is kept once.
     */
    private final Set<BelsatroResultListener<BelsatroMyProfile>> userUpdateListeners = new HashSet<>();

    public BelsatroUserSettings() {
        final long startTime = System.currentTimeMillis();
        setTag("C-UserSettings");
        // get encoded data
        BelsatroWorkService.runDelayedAsync(() -> {
            // Runs after a 25 ms delay because the getters await the encrypted store. The secret
            // is loaded first because makeDeviceToken needs it, and each getter also fills its
            // field as a side effect.
            this.deviceSecret = getDeviceSecret();
            makeDeviceToken(deviceSecret);

            this.accessToken = getAccessToken();
            // The field is normally still null here, so this reads the stored flag or derives the
            // status from key and token.
            this.isLoggedIn = isLoggedIn();
            this.refreshToken = getRefreshToken();

            d("BelsatroUserSettings().init() time: %s", BelsatroUtil.time().logTimeFrom(startTime));
        }, 25L);
    }

    /**
     * Logged in means both a user key and an access token are non-empty, e.g. a stored key with a
     * null token gives false. The result is persisted so later isLoggedIn() calls skip this
     * derivation.
     */
    private boolean checkLoggedIn() {
        String key = getMyUserKey();
        String token = getAccessToken();
        boolean isLoggedIn = !TextUtils.isEmpty(key) && !TextUtils.isEmpty(token);
        setLoginStatus(isLoggedIn);
        return isLoggedIn;
    }

    /**
     * Preference keys: the secret and tokens live in the encrypted store, the rest in plain
     * preferences. Changing any value strands data already stored under the old key.
     */
    static final String IS_ANONYMOUS = "belsatro_is_anonymous";
    static final String USER_KEY = "belsatro_user_key";
    static final String USER_DEVICE_SECRET = "belsatro_device_secret";
    static final String USER_ACCESS_TOKEN = "belsatro_user_access_token";
    static final String USER_FULL_NAME = "belsatro_user_full_name";
    static final String USER_REFRESH_TOKEN = "belsatro_user_refresh_token";
    static final String USER_IS_LOGGED_IN = "belsatro_user_is_logger_in";

    /**
     * Blocks until the Realm transaction finishes. If readJsonObject yields null, it only logs and
     * changes nothing, and a missing token field keeps the previous token instead of clearing it.
     */
    public void handleAuthApiResponseSync(@Nullable JsonReader source) {
        JsonObject json = BelsatroUtil.api().readJsonObject(source);
        if (json == null) {
            w("Unable to handle result, JSON is null");
            return;
        }

        JsonElement jToken;
        // parse token
        jToken = json.get("access_token");
        if (jToken != null) {
            String token = jToken.getAsString();
            setAccessToken(token);
        }

        // parse refresh token
        jToken = json.get("refresh_token");
        if (jToken != null) {
            String token = jToken.getAsString();
            setRefreshToken(token);
        }

        // Tokens are set before this block so that a login check made during the profile update
        // can find the new access token. myProfile may be null when the response has no readable
        // profile.
        BelsatroRealmHelper.transaction(realm -> {
            // update my profile
            BelsatroMyProfile myProfile = BelsatroMyProfile.readSingleProfile(json);
            if (myProfile != null) {
                realm.copyToRealmOrUpdate(myProfile);
            }
            BelsatroSettings.user().updateMyProfile(myProfile);
        }).runTransactionSync();

        // Runs after the tokens are stored, so a new token that expires within 24 hours triggers a
        // refresh straight away.
        checkAccessToken();
    }

    /**
     * Resets to logged out: status and tokens are cleared in memory and storage, then the Firebase
     * connection is torn down. The Realm user rows are deleted asynchronously, so this returns
     * before the delete completes.
     */
    private void clearUserData() {
        setLoginStatus(false);
        setAccessToken(null);
        setRefreshToken(null);

        if (this.userConnection != null) {
            this.userConnection.onDestroy(null);
            this.userConnection = null;
        }

        setIsAnonymous(null);
        setUserKey(null);

        BelsatroRealmHelper.transaction(realm -> {
            realm.delete(BelsatroMyProfile.class);
            realm.delete(SurveyAnswerData.class);
            realm.delete(BelsatroSUPData.class);
        }).runTransactionAsync();
    }

    @Nullable
    public String getMyUserKey() {
        // Read from plain preferences on each call, with no field cache.
        return BelsatroSettings.preferences().loadString(USER_KEY, null);
    }

    /**
     * Returns true if app is logged in as anonymous user
     *
     * @return Boolean to tell if user is anonymous
     */
    public boolean isAnonymous() {
        return BelsatroSettings.preferences().loadBoolean(IS_ANONYMOUS, false);
    }

    /**
     * AES key built lazily from the device secret and used only by decrypt for tokens held in the
     * older plain-preference format.
     */
    @Deprecated
    private SecretKeySpec secret;

    /**
     * Any failure, such as a wrong key or corrupt bytes, is logged and yields null, and the
     * migrating getters then store that null as the token.
     */
    @Deprecated
    @SuppressWarnings("CharsetObjectCanBeUsed")
    private String decrypt(byte[] text) {
        String decrypted;
        try {
            Cipher cipher = Cipher.getInstance(getTransformation());
            cipher.init(Cipher.DECRYPT_MODE, getSecret());
            decrypted = new String(cipher.doFinal(text), StandardCharsets.UTF_8);
            return decrypted;
        } catch (Exception e) {
            w(e, "Error decrypting: %s", new String(text));
            return null;
        }
    }

    /**
     * Uses the first 32 characters of the device secret as key bytes. A generated UUID string has
     * 36 ASCII characters and so gives a 32-byte key. A shorter secret makes substring throw
     * inside decrypt's try, which turns it into null.
     */
    @Deprecated
    private SecretKeySpec getSecret() {
        if (this.secret == null) {
            String secret = getDeviceSecret();
            this.secret = new SecretKeySpec(secret.substring(0, 32).getBytes(), "AES");
        }
        return secret;
    }

    /**
     * Supplies the transformation passed to Cipher.getInstance in decrypt; it must match how the
     * older values were encrypted, or decryption fails.
     */
    @Deprecated
    private String getTransformation() {
        return new String(new char[]{
                'A', 'E', 'S'
        }) + new String(new char[]{
                '/', 'E', 'C', 'B'
        }) + new String(new char[]{
                '/', 'P', 'K', 'C', 'S', '5', 'P', 'a', 'd', 'd', 'i', 'n', 'g'
        });
    }

    /**
     * Updates MyProfile to be used in the app
     */
    public void updateMyProfile(BelsatroMyProfile myProfile) {
        // A null profile returns early, leaving the stored key, anonymity and name untouched.
        if (myProfile == null) return;

        this.setUserKey(myProfile.getKey());
        this.setIsAnonymous(myProfile.isAnonymous());
        this.setFullName(myProfile.getFullName());

        // Event 2 carries the stored user key in obj, or a null obj when no key is stored. It is
        // dispatched after the login status is recomputed, so handlers see the updated status.
        Message message = Message.obtain();
        message.what = 2;
        String key = getMyUserKey();
        if (key != null) {
            message.obj = key;
        }

        isLoggedIn = checkLoggedIn();
        BelsatroEventService.getInstance().dispatchEvent(message);
        notifyUserUpdate(myProfile);
    }

    private void notifyUserUpdate(BelsatroMyProfile myProfile) {
        // Holding the lock while looping keeps a concurrent add or remove from breaking the
        // iteration. Each listener gets its own UI-thread callback, and logout passes null.
        synchronized (this.userUpdateListeners) {
            for (final BelsatroResultListener<BelsatroMyProfile> userListener : this.userUpdateListeners) {
                if (userListener != null) {
                    BelsatroWorkService.runOnUiThread(() -> userListener.onResult(myProfile));
                }
            }
        }
    }

    @Nullable
    public BelsatroMyProfile getMyProfile(Realm realm) {
        // Returns null when no profile matches the stored key. Otherwise copyFromRealm returns an
        // unmanaged copy that outlives the realm, but changes to it are not saved unless written
        // back.
        BelsatroMyProfile myProfile = BelsatroMyProfile.getMyProfile(realm, getMyUserKey());
        if (myProfile == null) {
            w("MyProfile is null");
            return myProfile;
        }
        myProfile = realm.copyFromRealm(myProfile);

        return myProfile;
    }


    /**
     * Set's the user key and saves to preferences
     *
     * @param key User key to set
     */
    public void setUserKey(String key) {
        BelsatroSettings.preferences().storeString(USER_KEY, key);
    }

    /**
     * Set's the user anonymity
     *
     * @param anonymity is given to set anonymous
     */
    public void setIsAnonymous(Boolean anonymity) {
        BelsatroSettings.preferences().storeBoolean(IS_ANONYMOUS, anonymity);
    }

    /**
     * Set's the user full name
     *
     * @param fullName user full name that is given to save
     */
    public void setFullName(String fullName) {
        BelsatroSettings.preferences().storeString(USER_FULL_NAME, fullName);
    }

    /**
     * Returns the user's full name that's stored in preferences.
     */
    public @Nullable String getFullName() {
        return BelsatroSettings.preferences().loadString(USER_FULL_NAME, null);
    }

    /**
     * Generates a random username.
     */
    public String generateRandomUsername() {
        // Result is "User", one digit 0-9 and four characters from the 62-character
        // letter-and-digit pool, e.g. User7aQ3z, nine characters in all; nothing checks
        // uniqueness.
        final Random randomGenerator = new Random();
        final int userNumber = randomGenerator.nextInt(10);

        final String capChar = "ABCDEFGHIJKLMNOPQRSTUVWXYZ";
        final String lowerChar = capChar.toLowerCase();
        final String numbers = "0123456789";
        final String charPool = capChar + lowerChar + numbers;

        final StringBuilder rndUsr = new StringBuilder(4);
        int charPoolLen = charPool.length();
        for (int i = 0; i < 4; i++) {
            rndUsr.append(charPool.charAt(randomGenerator.nextInt(charPoolLen)));
        }

        return "User" + userNumber + rndUsr;
    }

    /**
     * Gets the device secret
     *
     * @return Device secret key
     */
    public String getDeviceSecret() {
        // Resolution order: the cached field, then a plain-preference value, then the encrypted
        // store. A plain value is copied into the encrypted store and then removed from plain
        // storage.
        if (this.deviceSecret != null) {
            return this.deviceSecret;
        }

        //Gets the key if not null
        this.deviceSecret = BelsatroSettings.preferences().loadString(USER_DEVICE_SECRET, null);
        if (!CTextUtils.isEmpty(this.deviceSecret)) {
            d("Migrating device secret");
            // write new secret
            BelsatroSettings.preferences().encrypted().storeString(USER_DEVICE_SECRET, this.deviceSecret);
            // clear old secret
            BelsatroSettings.preferences().clearKey(USER_DEVICE_SECRET);
        } else {
            //Gets the key previously encrypted-
            this.deviceSecret = BelsatroWorkService.await(BelsatroSettings.preferences().encrypted().loadString(USER_DEVICE_SECRET));
        }

        // Reached when neither store held a value. The new UUID is stored before returning so that
        // later loads find it instead of generating another, which keeps the device token and the
        // decrypt key stable.
        if (CTextUtils.isEmpty(this.deviceSecret)) {
            //Generates new secret key
            this.deviceSecret = UUID.randomUUID().toString();
            d("Generating device secret");
            BelsatroSettings.preferences().encrypted().storeString(USER_DEVICE_SECRET, this.deviceSecret);
        }

        return this.deviceSecret;
    }

    /**
     * Get device token to be used for device identification in server
     *
     * @return Device token to identify user device with server
     */
    public String getDeviceToken() {
        if (this.deviceToken == null) {
            w("Warning: empty device token");
            return null;
        }
        return this.deviceToken.getToken();
    }

    /**
     * Header declares HS256 and JWT; the payload carries device id, OS level, model and a client
     * string. A user agent "My App" with version "2.1" gives client "my-app 2.1".
     */
    private void makeDeviceToken(String secret) {
        this.deviceToken = new JwtTokenHelper(secret);

        String userAgent = BelsatroSettings.getString(R.string.belsatro_user_agent);
        if (!CTextUtils.isEmpty(userAgent)) {
            // convert to simple user-agent String
            userAgent = userAgent.toLowerCase().replace(" ", "-");
        }

        String appVersion = BelsatroSettings.config().getVersionName();

        this.deviceToken.editHeader("alg", "HS256");
        this.deviceToken.editHeader("typ", "JWT");

        this.deviceToken.editPayload("device_id", BelsatroSettings.config().getDeviceID());
        this.deviceToken.editPayload("os", "Android " + Build.VERSION.SDK_INT);
        this.deviceToken.editPayload("model", Build.MANUFACTURER + " " + Build.MODEL);

        this.deviceToken.editPayload("client", userAgent + " " + appVersion);

        // iat is in whole seconds: milliseconds are divided by 1000 and truncated, e.g. 12345 ms
        // becomes 12.
        long unixTime = BelsatroUtil.time().getMsNow() / 1000;
        this.deviceToken.editPayload("iat", unixTime);
    }

    /**
     * On auth API has failed if access token is null
     *
     * @return Auth access token that's used in auth header
     */
    public String getAccessToken() {
        if (this.accessToken != null) {
            return this.accessToken;
        }
        final long time = System.currentTimeMillis();
        String key = BelsatroSettings.preferences().loadString(USER_ACCESS_TOKEN, null);
        // A plain-preference value holds Base64 ciphertext. It is decrypted, removed from plain
        // storage and rewritten through setAccessToken into the encrypted store, and the plain
        // entry goes even when decryption yields null.
        if (!CTextUtils.isEmpty(key)) {
            // start migrate old key
            byte[] data = Base64.decode(key, Base64.DEFAULT);
            // migrate old data
            String decrypted = decrypt(data);
            // clean old data
            BelsatroSettings.preferences().clearKey(USER_ACCESS_TOKEN);
            d("Migrating accessToken");
            setAccessToken(decrypted);
            return decrypted;
        }

        // A null result is not cached, so the next call reads storage again.
        this.accessToken = BelsatroWorkService.await(BelsatroSettings.preferences().encrypted().loadString(USER_ACCESS_TOKEN));
        d("load access token ready: %s", BelsatroUtil.time().logTimeFrom(time));
        return this.accessToken;
    }

    /**
     * Gets refresh token for user auth
     *
     * @return Refresh token
     */
    public String getRefreshToken() {
        if (this.refreshToken != null) {
            return this.refreshToken;
        }
        String key = BelsatroSettings.preferences().loadString(USER_REFRESH_TOKEN, null);
        // Same migration as getAccessToken, except the plain entry is removed before decrypting.
        if (!CTextUtils.isEmpty(key)) {
            // start migrate old key
            byte[] data = Base64.decode(key, Base64.DEFAULT);
            // clean old data
            BelsatroSettings.preferences().clearKey(USER_REFRESH_TOKEN);
            // migrate old data
            String decrypted = decrypt(data);
            d("Migrating refreshToken");
            setRefreshToken(decrypted);
            return decrypted;
        }

        this.refreshToken = BelsatroWorkService.await(BelsatroSettings.preferences().encrypted().loadString(USER_REFRESH_TOKEN));
        return this.refreshToken;
    }

    /**
     * Sets access token
     *
     * @param token Set the access token for future authentication.
     */
    public void setAccessToken(String token) {
        // Updates the cache and the encrypted store together. Passing null, as clearUserData does,
        // empties the cache so the next getAccessToken goes back to storage.
        this.accessToken = token;
        BelsatroSettings.preferences().encrypted().storeString(USER_ACCESS_TOKEN, token);
    }

    /**
     * Sets refresh token
     *
     * @param token Set refresh token for setting new access token
     */
    public void setRefreshToken(String token) {
        this.refreshToken = token;
        BelsatroSettings.preferences().encrypted().storeString(USER_REFRESH_TOKEN, token);
    }

    /**
     * Returns boolean based on user's current logged in status.
     *
     * @return User's current logged-in status
     */
    public boolean isLoggedIn() {
        // load from cache
        if (this.isLoggedIn != null) {
            return this.isLoggedIn;
        }

        // load if key is present
        //noinspection ConstantConditions
        if (BelsatroSettings.preferences().isKey(USER_IS_LOGGED_IN)) {
            // Returns without filling the field, so until setLoginStatus runs, each call reads
            // preferences again; the stored flag takes precedence over the key-and-token
            // derivation.
            return BelsatroSettings.preferences().loadBoolean(USER_IS_LOGGED_IN, false);
        }

        // check by generated values
        return checkLoggedIn();
    }

    private void setLoginStatus(boolean isLoggedIn) {
        // Writes both the field and the stored flag so the first two tiers of isLoggedIn() agree.
        this.isLoggedIn = isLoggedIn;
        BelsatroSettings.preferences().storeBoolean(USER_IS_LOGGED_IN, isLoggedIn);
    }

    /**
     * Checks and refreshes Auth token if expiring within the next 24h.
     */
    public void checkAccessToken() {
        d("checkAccessToken()");
        final String token = getAccessToken();
        if (CTextUtils.isEmpty(token)) {
            d("Access token is empty");
            return;
        }

        // The payload is decoded locally only to read exp; if it cannot be read, the method
        // returns without refreshing.
        JwtTokenHelper jwt = new JwtTokenHelper();
        jwt.decodeToken(token);

        JSONObject payload = jwt.getPayload();
        if (payload == null) return;

        // A missing exp reads as 0.
        int exp = payload.optInt("exp", 0);
        Date expTo = BelsatroUtil.time().parseUnixTimestamp(exp);

        long currentTime = System.currentTimeMillis();
        long timeLeft = expTo.getTime() - currentTime;

        d("token expTo: %s", BelsatroUtil.time().logTime(timeLeft));

        // Refreshes when less than 24 hours remain. exp 30 hours ahead gives no refresh, 10 hours
        // ahead gives a refresh, and a token already past exp has a negative timeLeft and also
        // refreshes.
        long overFlow = TimeUnit.HOURS.toMillis(24);
        boolean needToRefresh = timeLeft < overFlow;
        if (needToRefresh) {
            new RefreshTokenRequest().runRequest();
        }

        try {
            d("AccessToken payload: %s", payload.toString(2));
        } catch (JSONException e) {
            w(e, "Error reading Access Token Payload");
        }
    }

    /**
     * Login provider
     *
     * @param systemName   Name of system which user has logged in
     * @param token        Token to identify user in system
     * @param data         Payload if user information in login system
     * @param delayedTimer Listener notified of the login result
     */
    public void loginProvider(
            @NonNull String systemName,
            @NonNull String token,
            @Nullable ProviderRegistrationRequest.ProviderPayloadBuilder data,
            BelsatroLoginListener delayedTimer
    ) {
        // A non-anonymous logged-in user gets success without any request, while an anonymous
        // session goes on to provider login. The listener is called after the superclass handler
        // in both callbacks.
        if (isLoggedIn() && !isAnonymous()) {
            delayedTimer.loginSuccess();
            return;
        }
        new ProviderRegistrationRequest(systemName, token, data) {
            @Override
            public void onError(int responseCode, Response response) {
                super.onError(responseCode, response);
                delayedTimer.loginError(responseCode, "Belsatro server login failed");
            }

            @Override
            public void onSuccess(int responseCode, Response response) {
                super.onSuccess(responseCode, response);
                delayedTimer.loginSuccess();
            }
        }.runRequest();
    }

    /**
     * Login anonymously to Belsatro and create anonymous user with the entered AlternativeID
     */
    public void loginProviderAnonymous(String alternativeID, @NonNull BelsatroProviderRegisterListener delayedTimer) {

        // An empty or null ID fails on the calling thread with code -1 and error code "internal
        // error". The later checks and the request run inside BelsatroWorkService.execute.
        if (TextUtils.isEmpty(alternativeID)) {
            w("loginProviderAnonymous: altProviderID is empty");
            ProviderError providerError = new ProviderError();
            providerError.setCode("internal error");
            delayedTimer.onRegisterFail(-1, providerError);
            return;
        }

        BelsatroWorkService.execute(() -> {
            if (isLoggedIn() && isAnonymous()) {
                // Success code 0 here means no request was sent because an anonymous session
                // already exists.
                delayedTimer.onRegisterSuccess(0);
                return;
            }

            // force logout
            if (isLoggedIn()) {
                // A logged-in non-anonymous user is logged out first, which clears user data and
                // calls restartApp before the anonymous registration is sent.
                logout();
            }

            new ProviderAnonymousRegistrationRequest(alternativeID) {
                @Override
                public void handleRegisterErrors(int code, ProviderError data) {
                    super.handleRegisterErrors(code, data);
                    delayedTimer.onRegisterFail(code, data);
                }

                @Override
                public void onSuccess(int code, Response response) {
                    super.onSuccess(code, response);
                    delayedTimer.onRegisterSuccess(code);
                }
            }.runRequest();

        });
    }

    /**
     * Login provider with a token.
     *
     * @param clientId     Client ID needed for the login
     * @param clientSecret Client secret needed for the login
     * @param token        Token to identify the user in system
     * @param delayedTimer Listener notified of the login result
     */
    public void loginProviderToken(String clientId, String clientSecret, String token, @NonNull BelsatroProviderRegisterListener delayedTimer) {
        if (isLoggedIn() && !isAnonymous()) {
            // Code 0 marks the no-request path for a logged-in non-anonymous user; anonymous
            // sessions continue to the token request.
            delayedTimer.onRegisterSuccess(0);
            return;
        }

        new ProviderTokenRegistrationRequest(clientId, clientSecret, token) {
            @Override
            public void handleRegisterErrors(int code, ProviderError data) {
                super.handleRegisterErrors(code, data);
                delayedTimer.onRegisterFail(code, data);
            }

            @Override
            public void onSuccess(int code, Response response) {
                super.onSuccess(code, response);
                delayedTimer.onRegisterSuccess(code);
            }
        }.runRequest();
    }

    public void logout() {
        // Returns when already logged out, so repeated calls dispatch nothing. Otherwise data is
        // cleared before restartApp, then listeners receive null and event 10 is dispatched.
        if (!isLoggedIn()) {
            return;
        }
        // handle logout
        clearUserData();

        // restart app
        BelsatroSettings.start().restartApp();

        notifyUserUpdate(null);
        BelsatroEventService.getInstance().dispatchEvent(10);
    }

    /**
     * Listen to user updates
     */
    public void onUserUpdate(BelsatroResultListener<BelsatroMyProfile> listener) {
        synchronized (this.userUpdateListeners) {
            // The set holds a strong reference until removeOnUserUpdateListener is called.
            this.userUpdateListeners.add(listener);
        }
    }

    public void removeOnUserUpdateListener(BelsatroResultListener<BelsatroMyProfile> listener) {
        synchronized (this.userUpdateListeners) {
            this.userUpdateListeners.remove(listener);
        }
    }

    public void openUserFirebaseConnection() {

        // Opens at most one connection, and only for a logged-in user with a non-empty Firebase
        // user ID from the configured interface; a missing precondition returns silently.
        if (!isLoggedIn()) return;
        if (this.userConnection != null) return;
        FirebaseConnectionInterface fi = BelsatroSettings.config().getFirebaseConnectionInterface();
        if (fi == null) return;

        d("openUserFirebaseConnection()");
        String firebaseUserID = fi.getFirebaseUserID();
        if (CTextUtils.isEmpty(firebaseUserID)) return;

        this.userConnection = UserMyProfileFirebaseConnection.init(firebaseUserID);

        this.userConnection.startConnection(ProcessLifecycleOwner.get());
        this.userConnection.setOnUpdate(() -> {
            d("user myProfile firebase connection update");

            // isInitial holds the flag's previous value, so the first update after opening sets
            // the flag and pushes the local profile once; later updates only log.
            boolean isInitial = this.isFirstUserFirebaseSyncDone;
            this.isFirstUserFirebaseSyncDone = true;

            if (!isInitial) {
                updateMyProfileToFirebase();
            }
        });
    }

    /**
     * * ----------------------------------------- * Firebase Updating * -----------------------------------------
     */
    public void updateMyProfileToFirebase() {

        // Until the connection's first update arrives, nothing is pushed, and with no open
        // connection the call does nothing.
        if (!this.isFirstUserFirebaseSyncDone) {
            w("Waiting for first user database sync");
            return;
        }

        if (this.userConnection != null) {
            d("updateMyProfileToFirebase");
            this.userConnection.updateMyProfileInFirebase();
        }
    }

    /**
     * Sends UpdateProfile request with the given profile image.
     *
     * @param imageUrl Url of the profile image
     */
    public void updateProfileImage(String imageUrl) {
        // Builds the request from the image URL alone; no result is reported back to the caller.
        new UpdateProfile(imageUrl).runRequest();
    }

    /**
     * Sends a new UpdateProfile request.
     */
    public void updateProfileToServer() {
        new UpdateProfile().runRequest();

    }
}
