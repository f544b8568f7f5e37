/*
 * Serves translated strings for Android resource ids from a map loaded out of Realm for a single
 * chosen language. updateDictionary reads the stored dictionary and hands it to setDictionary,
 * which triggers checkLanguage. checkLanguage picks the language, and updateTranslations may start
 * a network fetch before reloading the map synchronously. getString then reads only the map.
 */
package com.belsatro.sdk.service.settings;

import com.belsatro.sdk.db.realm.BelsatroRealmHelper;
import com.belsatro.sdk.db.realm.model.translations.BelsatroDictionaryData;
import com.belsatro.sdk.db.realm.model.translations.BelsatroTranslationData;
import com.belsatro.sdk.service.log.BelsatroLogService;
import com.belsatro.sdk.service.web.request.translations.FetchTranslations;
import com.belsatro.sdk.util.CTextUtils;
import com.belsatro.sdk.util.engine.BelsatroUtil;

import io.realm.Realm;
import io.realm.RealmResults;

import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

class BelsatroTranslationSettings extends BelsatroLogService {

    private final static String PREFERENCE_DICTIONARY_UPRATE_TIME = "belsatro_dictionary_update_time";
    private final static String PREFERENCE_LOADED_LANGUAGE = "belsatro_current_Lang";

    /**
     * Keys are resource entry names, the same ids getString derives from a resource, and values
     * are format templates.
     */
    private final Map<String, String> translationsMap = new HashMap<>();
    private BelsatroDictionaryData dictionaryData;
    private String currentLanguage = null;

    public BelsatroTranslationSettings() {
        super("C-TranslationSettings");
    }

    private void fetchTranslations() {
        if (dictionaryData == null || currentLanguage == null) return;
        final Date now = BelsatroUtil.time().getDateNow();
        new FetchTranslations(dictionaryData.getKey(), currentLanguage, now)
                .setOnAfterRequestListener(success -> {
                    if (!success) {
                        // Resetting the stored time to zero makes the next updateTranslations see
                        // the copy as older than any dictionary with a positive update time, so
                        // the fetch is retried.
                        BelsatroSettings.preferences().storeLong(PREFERENCE_DICTIONARY_UPRATE_TIME, 0L);
                        return;
                    }

                    Date updated = dictionaryData.getUpdated();
                    if (updated != null) {
                        BelsatroSettings.preferences().storeLong(PREFERENCE_DICTIONARY_UPRATE_TIME, updated.getTime());
                    }
                    // Saving the time and language before reloading makes the nested
                    // updateTranslations find its fetch condition false, so a successful fetch
                    // does not start another one.
                    BelsatroSettings.preferences().storeString(PREFERENCE_LOADED_LANGUAGE, currentLanguage);
                    updateTranslations();
                }).runRequest();
    }

    private String getSystemLanguage() {
        return Locale.getDefault().getLanguage();
    }

    private void setDictionary(BelsatroDictionaryData dictionaryData) {
        if (dictionaryData == null) return;
        this.dictionaryData = dictionaryData;
        checkLanguage();
    }

    private void updateTranslations() {
        if (dictionaryData == null) return;
        Date updated = dictionaryData.getUpdated();
        long localUpdateTime = BelsatroSettings.preferences().loadLong(PREFERENCE_DICTIONARY_UPRATE_TIME, 0L);
        String loadedLanguage = BelsatroSettings.preferences().loadString(PREFERENCE_LOADED_LANGUAGE, "");
        // A fetch is needed when the stored copy is older than the dictionary, or it was loaded for
        // another language. A dictionary with no update time is fetched once per language.
        if ((updated != null && localUpdateTime < updated.getTime())
                || !CTextUtils.isSame(loadedLanguage, currentLanguage)) {
            fetchTranslations();
        }
        BelsatroRealmHelper.read((Realm realm) -> {
            RealmResults<BelsatroTranslationData> results = realm.where(BelsatroTranslationData.class)
                    .equalTo("language", currentLanguage)
                    .findAll();
            // copyFromRealm detaches the rows so onResult can read them after the read transaction
            // has closed.
            return results != null ? realm.copyFromRealm(results) : null;
        }).onResult((List<BelsatroTranslationData> results) -> {
            // With no rows, the map keeps its previous entries instead of being emptied.
            if (results == null || results.isEmpty()) return;
            translationsMap.clear();
            for (BelsatroTranslationData data : results) {
                translationsMap.put(data.getId(), data.getTranslation());
            }
        }).runTransactionSync();
    }

    public void checkLanguage() {
        if (dictionaryData == null) return;
        String systemLanguage = getSystemLanguage();
        // An unchanged language returns early, so repeated calls cause no reload. On the first
        // call currentLanguage is null, so it always proceeds.
        if (systemLanguage.equals(currentLanguage)) return;
        // Example: device language "de" with dictionary languages ["en","fr"] selects the
        // dictionary's default language.
        if (dictionaryData.getLanguages().contains(systemLanguage)) {
            currentLanguage = systemLanguage;
        } else {
            currentLanguage = dictionaryData.getDefaultLanguage();
        }
        updateTranslations();
    }

    public String getString(int resource, Object... args) {
        // getString returns null until checkLanguage has chosen a language, and also for unknown
        // resources or untranslated ids, so callers need their own fallback.
        if (currentLanguage == null) return null;
        String id = null;
        try {
            id = BelsatroSettings.getContext().getResources().getResourceEntryName(resource);
        } catch (Exception e) {
            w(e, "Unable to convert resource[%s] into string", resource);
        }
        if (id == null) return null;
        String value = translationsMap.get(id);
        if (value != null) {
            try {
                // If formatting throws, the warning is logged and the raw template is returned
                // unformatted.
                value = String.format(value, args);
            } catch (Exception e) {
                w(e, "Unable to set args ");
            }
        }
        return value;
    }

    public void updateDictionary() {
        // Only the first stored dictionary row is used. When none exists, nothing changes and no
        // language is chosen.
        BelsatroRealmHelper.read(realm -> {
            BelsatroDictionaryData data = realm.where(BelsatroDictionaryData.class).findFirst();
            return data != null ? realm.copyFromRealm(data) : null;
        }).onResult(data -> {
            if (data != null) setDictionary(data);
        }).runTransactionSync();
    }
}
