/*
 * Keeps the signed-in user's profile in step with "users/<firebaseUserID>" in both directions.
 * Incoming snapshots may force a full profile reload. Selected fields and consents are then copied
 * into Realm inside a transaction, after which the detached profile is published and listeners are
 * notified. Outgoing, updateMyProfileInFirebase reads the profile and every stored consent, builds
 * a map limited by boolean resources, and sends it through the configured
 * FirebaseConnectionInterface's update call. deleteInFirebase removes the whole user path. Writes
 * and deletes are skipped when no interface is configured.
 */
package com.belsatro.sdk.service.firebase;

import androidx.annotation.NonNull;
import androidx.lifecycle.LifecycleOwner;

import com.belsatro.sdk.BelsatroSDK;
import com.belsatro.sdk.R;
import com.belsatro.sdk.db.realm.BelsatroRealmHelper;
import com.belsatro.sdk.db.realm.model.consent.BelsatroUserConsentData;
import com.belsatro.sdk.db.realm.model.location.BelsatroCityLocationData;
import com.belsatro.sdk.db.realm.model.user.BelsatroMyProfile;
import com.belsatro.sdk.service.log.QLog;
import com.belsatro.sdk.service.settings.BelsatroSettings;
import com.belsatro.sdk.util.BelsatroResultListener;
import com.belsatro.sdk.util.engine.BelsatroUtil;

import io.realm.Realm;

import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Listen for user profile changes in firebase.
 * <p>
 * Update user profile name, email, gender, birth year, city and consent changes.
 * Only listens or update user values defined in resources.
 */
public class UserMyProfileFirebaseConnection extends FirebaseConnection {

    /**
     * A fixed tag is used because the static init cannot call the instance getTag.
     */
    private static final String TAG = "MyProfileFConnection";
    private static final String USERS_PATH = "users/";

    // Internal user ID, normally firebase user ID
    private final String firebaseUserID;

    /**
     * Set up firebase connection with user ID.
     *
     * @param firebaseUserID User identifier
     * @return Profile firebase connection
     */
    public static UserMyProfileFirebaseConnection init(String firebaseUserID) {
        QLog.d(TAG, "Firebase user[%s] connection created", firebaseUserID);
        return new UserMyProfileFirebaseConnection(firebaseUserID);
    }

    private UserMyProfileFirebaseConnection(String firebaseUserID) {
        this.firebaseUserID = firebaseUserID;
    }

    @Override
    public String getPath() {
        return USERS_PATH + firebaseUserID;
    }

    private void fetchMyProfile() {
        // The update interval is set to zero before load, and the log below treats this as a
        // forced reload.
        BelsatroSDK.getMyProfile().setUpdateInterval(0L).onLoadingStarted(() -> {
            QLog.d(TAG, "Forced myProfile load started");
        }).load();
    }

    @Override
    public void onCreate(@NonNull LifecycleOwner owner) {
        super.onCreate(owner);
    }

    @Override
    public void onStart(@NonNull LifecycleOwner owner) {
        super.onStart(owner);
    }

    @Override
    public void onStop(@NonNull LifecycleOwner owner) {
        super.onStop(owner);
    }

    @Override
    public void internalFirebaseDataChange(Map<String, Object> dataMap) {
        // Null when the snapshot has no "updated_firebase" entry. In that case no reload is
        // forced, but the field copy below still runs.
        Date firebaseUpdate = FirebaseUtil.getFirebaseUpdateTimestamp(dataMap);
        QLog.d(getTag(), "firebase myProfile[%s] update: %s", firebaseUserID, firebaseUpdate);
        BelsatroRealmHelper.transaction(realm -> {
            // Update my profile from firebase data
            BelsatroMyProfile realmUser = BelsatroSettings.user().getMyProfile(realm);
            // need to check if the local version is older than the latest one on the backend
            if (firebaseUpdate != null) {
                // internalUpdate: internal update time of my profile
                Date internalUpdate = null;
                if (realmUser != null) internalUpdate = realmUser.getInternalUpdateTime();

                // A reload needs both times and a strictly later Firebase time. For example,
                // Firebase 08:10 against local 08:00 reloads. With no stored profile, or no
                // internal time, no reload is started here. fetchMyProfile is started from inside
                // the transaction lambda.
                if (internalUpdate != null && firebaseUpdate.after(internalUpdate)) {
                    // only fetched when the firebase is updated after internal update
                    fetchMyProfile();
                } else {
                    QLog.i(TAG, "My profile is already up to date");
                }
            } else {
                QLog.i(TAG, "My profile update not needed, firebase update time null");
            }

            // Copying is gated by belsatro_load_firebase_user_data and requires a stored profile.
            // Only keys present in the snapshot are written, so absent keys keep their local
            // values. year_of_birth goes through String.valueOf, so a numeric 1990 becomes "1990"
            // and a null value becomes "null".
            if (BelsatroSettings.getBoolean(R.bool.belsatro_load_firebase_user_data) && realmUser != null) {
                if (dataMap.containsKey("name")) {
                    realmUser.setFullName((String) dataMap.get("name"));
                }
                if (dataMap.containsKey("email")) {
                    realmUser.setEmail((String) dataMap.get("email"));
                }
                if (dataMap.containsKey("gender")) {
                    realmUser.setGender((String) dataMap.get("gender"));
                }
                if (dataMap.containsKey("year_of_birth")) {
                    realmUser.setYearOfBirth(String.valueOf(dataMap.get("year_of_birth")));
                }
                if (dataMap.containsKey("city")) {
                    // Snapshot keys map to city fields as "id" to location UUID and "countryCode"
                    // to country name, the same pairing used when saving. A null city value leaves
                    // the stored city as it is.
                    Map<String, String> cityMap = (Map<String, String>) dataMap.get("city");
                    if (cityMap != null) {
                        BelsatroCityLocationData city = new BelsatroCityLocationData();
                        city.setLocationUuid(cityMap.get("id"));
                        city.setCountryName(cityMap.get("countryCode"));
                        city.setCityName(cityMap.get("name"));
                        city.setStateName(cityMap.get("stateName"));
                        realmUser.setCity(city);
                    }
                }
                // Non-map values and empty maps are ignored. Consents are only added or changed
                // here, never removed.
                if (dataMap.containsKey("consents") && dataMap.get("consents") instanceof Map) {
                    Map<String, Boolean> consentsMap = (Map<String, Boolean>) dataMap.get("consents");
                    if (consentsMap != null && !consentsMap.isEmpty()) {
                        updateConsentsRealm(consentsMap, realm);
                    }
                }
            }

            // copyToRealmOrUpdate stores the edited profile, and copyFromRealm returns an
            // unmanaged copy that the result callback can use outside the transaction.
            if (realmUser != null) {
                return realm.copyFromRealm(realm.copyToRealmOrUpdate(realmUser));
            }
            return realmUser;
        }).onResult(data -> {
            // Publishing is gated by belsatro_firebase_user_data, a different flag from the copy
            // above. Data is null when no profile was stored, and it is still handed to
            // updateMyProfile.
            if (BelsatroSettings.getBoolean(R.bool.belsatro_firebase_user_data)) {
                BelsatroSettings.user().updateMyProfile(data);
                // user updated
                onUpdate();
            }
        }).runTransactionAsync();
    }

    /**
     * Upserts one consent record per entry, keyed by "consentKey": existing records are changed in
     * place and missing ones are created. It writes to Realm, so it must run inside a write
     * transaction, as it does from internalFirebaseDataChange.
     */
    private void updateConsentsRealm(Map<String, Boolean> consentsMap, Realm realm) {
        for (Map.Entry<String, Boolean> entry : consentsMap.entrySet()) {
            BelsatroUserConsentData userConsentData = realm.where(BelsatroUserConsentData.class).equalTo("consentKey", entry.getKey()).findFirst();
            if (userConsentData == null) {
                userConsentData = new BelsatroUserConsentData();
                userConsentData.setConsentKey(entry.getKey());
            }
            userConsentData.setConsent(entry.getValue());
            QLog.d(TAG, "ReadConsent: %s: %s", userConsentData.getConsentKey(), userConsentData.isConsent());
            realm.copyToRealmOrUpdate(userConsentData);
        }
    }

    /**
     * Always includes belsatro_user_key. Every other field is added only when its own boolean
     * resource is on, so the same call can send different key sets under different configurations.
     */
    private Map<String, Object> getMyProfileFirebaseData(@NonNull BelsatroMyProfile user, List<BelsatroUserConsentData> consents) {
        Map<String, Object> values = new HashMap<>();
        if (user == null) return values;
        boolean shouldSaveImage = BelsatroSettings.getBoolean(R.bool.belsatro_firebase_user_data_profile_image);
        boolean shouldSaveName = BelsatroSettings.getBoolean(R.bool.belsatro_firebase_user_data_name);
        boolean shouldSaveEmail = BelsatroSettings.getBoolean(R.bool.belsatro_firebase_user_data_email);
        boolean shouldSaveGender = BelsatroSettings.getBoolean(R.bool.belsatro_firebase_user_data_gender);
        boolean shouldSaveBirthYear = BelsatroSettings.getBoolean(R.bool.belsatro_firebase_user_data_birth_year);
        boolean shouldSaveCity = BelsatroSettings.getBoolean(R.bool.belsatro_firebase_user_data_city);
        boolean shouldSaveConsents = BelsatroSettings.getBoolean(R.bool.belsatro_firebase_user_data_consent);

        values.put("belsatro_user_key", user.getKey());
        if (shouldSaveImage) {
            // A missing image key is sent as an empty string, so the key is always present when
            // images are enabled.
            String imageKey = user.getImageKey() == null ? "" : user.getImageKey();
            values.put("profile_image_key", imageKey);
        }
        if (shouldSaveName) {
            values.put("name", user.getFullName());
        }
        if (shouldSaveEmail) {
            values.put("email", user.getEmail());
        }
        if (shouldSaveGender) {
            values.put("gender", user.getGender());
        }
        if (shouldSaveBirthYear) {
            // The formatted birth year is parsed to an integer, so if it is "1990" it is stored as
            // the number 1990. A null result leaves "year_of_birth" out of the map.
            String serviceBirthYear = BelsatroUtil.time().formatServiceBirthday(user.getYearOfBirth());
            Integer year = null;
            if (serviceBirthYear != null) year = Integer.parseInt(serviceBirthYear);
            if (year != null) {
                values.put("year_of_birth", year);
            }
        }
        if (shouldSaveCity) {
            Map<String, String> cityMap = new HashMap<>();
            // With no city on the profile, an empty map is still written under "city".
            if (user.getCity() != null) {
                cityMap.put("countryCode", user.getCity().getCountryName());
                cityMap.put("id", user.getCity().getUuid());
                cityMap.put("name", user.getCity().getCityName());
                cityMap.put("stateName", user.getCity().getStateName());
            }
            values.put("city", cityMap);
        }
        if (shouldSaveConsents) {
            Map<String, Boolean> consentsMap = new HashMap<>();
            // Every stored consent record is included, and null entries are skipped.
            for (BelsatroUserConsentData consent : consents) {
                if (consent != null) {
                    consentsMap.put(consent.getConsentKey(), consent.isConsent());
                }
            }
            values.put("consents", consentsMap);
        }
        QLog.d(TAG, "Saving myProfile [%s] to firebase: %s", getPath(), values.toString());
        return values;
    }

    /**
     * Sends through updateData rather than saveData, and does nothing when no interface is
     * configured.
     */
    private void updateToFirebase(Map<String, Object> dataMap) {
        FirebaseConnectionInterface firebaseInterface = BelsatroSettings.config().getFirebaseConnectionInterface();
        if (firebaseInterface != null) {
            firebaseInterface.updateData(this, dataMap);
        }
    }

    /**
     * Skipped entirely unless belsatro_firebase_user_data is on. The read returns null when no
     * profile is stored, and the result callback then logs instead of sending.
     */
    public void updateMyProfileInFirebase() {
        if (!BelsatroSettings.getBoolean(R.bool.belsatro_firebase_user_data)) {
            QLog.d(TAG, "Firebase user data disabled");
            return;
        }
        BelsatroRealmHelper.read(realm -> {
            BelsatroMyProfile myProfile = BelsatroSettings.user().getMyProfile(realm);
            if (myProfile == null) {
                QLog.w(TAG, "Unable to update profile to Firebase: my profile is null");
                return null;
            }
            // The consent query has no filter, so all consent records in Realm are sent.
            List<BelsatroUserConsentData> consentsList = realm.where(BelsatroUserConsentData.class).findAll();
            return getMyProfileFirebaseData(myProfile, consentsList);
        }).onResult(data -> {
            if (data != null) {
                QLog.d(TAG, "firebase save data: %s", data.toString());
                updateToFirebase(data);
            } else {
                QLog.w(TAG, "Unable to update profile to Firebase: data map is null");
            }
        }).runTransactionAsync();
    }

    /**
     * Delete user from firebase
     *
     * @param listener result listener.
     */
    public void deleteInFirebase(BelsatroResultListener<Boolean> listener) {
        // Deletes this connection's path, "users/<firebaseUserID>", relative to the database root.
        // When no interface is configured, nothing is deleted and the listener is never called.
        FirebaseConnectionInterface firebaseInterface = BelsatroSettings.config().getFirebaseConnectionInterface();
        if (firebaseInterface != null) {
            firebaseInterface.delete(FirebaseConnectionHelper.getConnectionPath(this), listener);
        }
    }
}
