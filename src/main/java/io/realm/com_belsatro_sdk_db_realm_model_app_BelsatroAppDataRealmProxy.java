/*
 * Maps the BelsatroAppData model onto a Realm table. Each realmGet$/realmSet$ override reads or
 * writes one column of the row held in proxyState, using column keys that the nested column-info
 * class looks up by name in the open schema. Static methods bring data in from a JSONObject or a
 * JsonReader, copy unmanaged object graphs in through copyOrUpdate (which then calls copy or
 * update), write rows directly with native table calls (insert, insertOrUpdate) and build detached
 * unmanaged copies. Every link is handed to the target type's own proxy class. One cache map
 * travels through each recursive call, so a source object maps to a single row and cycles end.
 */
package io.realm;

import android.util.JsonReader;
import android.util.JsonToken;

import com.belsatro.sdk.db.realm.BelsatroCustomData;
import com.belsatro.sdk.db.realm.model.app.BelsatroAppConfig;
import com.belsatro.sdk.db.realm.model.app.BelsatroAppData;
import com.belsatro.sdk.db.realm.model.app.BelsatroNavigationData;
import com.belsatro.sdk.db.realm.model.app.BelsatroScreenData;
import com.belsatro.sdk.db.realm.model.app.BelsatroShareSettings;
import com.belsatro.sdk.db.realm.model.app.BelsatroSplashData;
import com.belsatro.sdk.db.realm.model.app.BelsatroToolbarData;
import com.belsatro.sdk.db.realm.model.app.BelsatroUpdatePolicy;
import com.belsatro.sdk.db.realm.model.app.StudioAppProfile;
import com.belsatro.sdk.db.realm.model.consent.ConsentSettingsData;
import com.belsatro.sdk.db.realm.model.image.BelsatroImageData;
import com.belsatro.sdk.db.realm.model.translations.BelsatroDictionaryData;

import io.realm.exceptions.RealmException;
import io.realm.internal.ColumnInfo;
import io.realm.internal.OsList;
import io.realm.internal.OsObject;
import io.realm.internal.OsObjectSchemaInfo;
import io.realm.internal.OsSchemaInfo;
import io.realm.internal.RealmObjectProxy;
import io.realm.internal.Row;
import io.realm.internal.Table;
import io.realm.internal.android.JsonUtils;
import io.realm.internal.objectstore.OsObjectBuilder;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Each instance is bound to one stored row, and every accessor is overridden to go through
 * proxyState, so the model's own fields are bypassed. The constructor body dereferences
 * proxyState, so realm$injectObjectContext must already have filled columnInfo and proxyState from
 * the per-thread object context. newProxyInstance, copyOrUpdate and createOrUpdateUsingJsonObject
 * all set that context just before they construct a proxy.
 */
@SuppressWarnings("all")
public class com_belsatro_sdk_db_realm_model_app_BelsatroAppDataRealmProxy extends BelsatroAppData
    implements RealmObjectProxy, com_belsatro_sdk_db_realm_model_app_BelsatroAppDataRealmProxyInterface {

    /**
     * Holds the column key of each of the 17 BelsatroAppData properties, looked up by name in the
     * schema. The count passed to super and this field list must match
     * createExpectedObjectSchemaInfo. A property added there needs a key here, in the schema
     * constructor and in copy.
     */
    public static final class BelsatroAppDataColumnInfo extends ColumnInfo {
        /**
         * Key of the primary-key column. Every lookup by key uses this column: findFirstString for
         * a key, or findFirstNull for a null key. So does every call that makes a new row with a
         * key.
         */
        long keyColKey;
        long configColKey;
        long customDataColKey;
        long defaultNavItemColKey;
        long fallbackScreenColKey;
        long imageColKey;
        /**
         * Column that holds the ordered list of BelsatroScreenData links. It is read and written
         * through an OsList, never through setLink like the single links.
         */
        long screensColKey;
        long shareSettingsColKey;
        long splashColKey;
        long studioAppProfileColKey;
        long titleColKey;
        long toolbarDataColKey;
        long updatePolicyColKey;
        long consentColKey;
        /**
         * Date columns such as this one hold timestamps. insert and insertOrUpdate write
         * Date.getTime() milliseconds, so 1000 stands for one second after the epoch.
         */
        long updatedColKey;
        long dictionaryColKey;
        long internalUpdateTimeColKey;

        /**
         * Looks up each key by property name in the schema of the opened file, so the values
         * follow that file and not the field order here. The internal and public names are the
         * same string for all 17 properties, and the 17 given to super sizes the base map for
         * them.
         */
        public BelsatroAppDataColumnInfo(OsSchemaInfo schemaInfo) {
            super(17);
            // This class name must equal getSimpleClassName and
            // ClassNameHelper.INTERNAL_CLASS_NAME, because all three refer to the same table.
            OsObjectSchemaInfo objectSchemaInfo = schemaInfo.getObjectSchemaInfo("BelsatroAppData");
            this.keyColKey = addColumnDetails("key", "key", objectSchemaInfo);
            this.configColKey = addColumnDetails("config", "config", objectSchemaInfo);
            this.customDataColKey = addColumnDetails("customData", "customData", objectSchemaInfo);
            this.defaultNavItemColKey = addColumnDetails("defaultNavItem", "defaultNavItem", objectSchemaInfo);
            this.fallbackScreenColKey = addColumnDetails("fallbackScreen", "fallbackScreen", objectSchemaInfo);
            this.imageColKey = addColumnDetails("image", "image", objectSchemaInfo);
            this.screensColKey = addColumnDetails("screens", "screens", objectSchemaInfo);
            this.shareSettingsColKey = addColumnDetails("shareSettings", "shareSettings", objectSchemaInfo);
            this.splashColKey = addColumnDetails("splash", "splash", objectSchemaInfo);
            this.studioAppProfileColKey = addColumnDetails("studioAppProfile", "studioAppProfile", objectSchemaInfo);
            this.titleColKey = addColumnDetails("title", "title", objectSchemaInfo);
            this.toolbarDataColKey = addColumnDetails("toolbarData", "toolbarData", objectSchemaInfo);
            this.updatePolicyColKey = addColumnDetails("updatePolicy", "updatePolicy", objectSchemaInfo);
            this.consentColKey = addColumnDetails("consent", "consent", objectSchemaInfo);
            this.updatedColKey = addColumnDetails("updated", "updated", objectSchemaInfo);
            this.dictionaryColKey = addColumnDetails("dictionary", "dictionary", objectSchemaInfo);
            this.internalUpdateTimeColKey = addColumnDetails("internalUpdateTime", "internalUpdateTime", objectSchemaInfo);
        }

        /**
         * The base class copies its own state with the mutable flag unchanged. The 17 keys are
         * then taken from src through copy(src, this), so a copy starts with exactly the source's
         * keys.
         */
        public BelsatroAppDataColumnInfo(ColumnInfo src, boolean mutable) {
            super(src, mutable);
            copy(src, this);
        }

        /**
         * Lets base code take a snapshot of this column info, mutable or not, without knowing the
         * concrete type.
         */
        @Override
        public final ColumnInfo copy(boolean mutable) {
            return new BelsatroAppDataColumnInfo(this, mutable);
        }

        /**
         * Both arguments must be BelsatroAppDataColumnInfo, or the casts throw ClassCastException.
         * A key left out of this list would keep its old value in dst.
         */
        @Override
        public final void copy(ColumnInfo rawSrc, ColumnInfo rawDst) {
            final BelsatroAppDataColumnInfo src = (BelsatroAppDataColumnInfo) rawSrc;
            final BelsatroAppDataColumnInfo dst = (BelsatroAppDataColumnInfo) rawDst;
            dst.keyColKey = src.keyColKey;
            dst.configColKey = src.configColKey;
            dst.customDataColKey = src.customDataColKey;
            dst.defaultNavItemColKey = src.defaultNavItemColKey;
            dst.fallbackScreenColKey = src.fallbackScreenColKey;
            dst.imageColKey = src.imageColKey;
            dst.screensColKey = src.screensColKey;
            dst.shareSettingsColKey = src.shareSettingsColKey;
            dst.splashColKey = src.splashColKey;
            dst.studioAppProfileColKey = src.studioAppProfileColKey;
            dst.titleColKey = src.titleColKey;
            dst.toolbarDataColKey = src.toolbarDataColKey;
            dst.updatePolicyColKey = src.updatePolicyColKey;
            dst.consentColKey = src.consentColKey;
            dst.updatedColKey = src.updatedColKey;
            dst.dictionaryColKey = src.dictionaryColKey;
            dst.internalUpdateTimeColKey = src.internalUpdateTimeColKey;
        }
    }

    private static final String NO_ALIAS = "";
    /**
     * Built once when the class loads and returned by getExpectedObjectSchemaInfo, so every caller
     * gets this same instance.
     */
    private static final OsObjectSchemaInfo expectedObjectSchemaInfo = createExpectedObjectSchemaInfo();

    /**
     * Per-proxy column keys, set only in realm$injectObjectContext. Every accessor dereferences
     * this field, so using a proxy before injection throws NullPointerException.
     */
    private BelsatroAppDataColumnInfo columnInfo;
    /**
     * Binds this proxy to its Realm, its row and the construction-time settings. It stays null
     * until realm$injectObjectContext runs, and the constructor below already calls it.
     */
    private ProxyState<BelsatroAppData> proxyState;
    /**
     * Wrapper for the screens list. It is built on the first realmGet$screens and reused
     * afterwards, and it is never reset, so one proxy hands out the same RealmList object each
     * time.
     */
    private RealmList<BelsatroScreenData> screensRealmList;

    /**
     * setConstructionFinished moves the setters out of construction mode. In that mode they may
     * skip model defaults or copy unmanaged values in; in normal mode they write straight to the
     * row.
     */
    public com_belsatro_sdk_db_realm_model_app_BelsatroAppDataRealmProxy() {
        proxyState.setConstructionFinished();
    }

    @Override
    public void realm$injectObjectContext() {
        // A second call returns here, so a proxy never moves to another row or Realm once it is
        // bound.
        if (this.proxyState != null) {
            return;
        }

        // Reads the context that the creating code filled with objectContext.set just before
        // constructing the proxy. That code clears the context afterwards, so its values are only
        // read here, once per proxy.
        final BaseRealm.RealmObjectContext context = BaseRealm.objectContext.get();
        this.columnInfo = (BelsatroAppDataColumnInfo) context.getColumnInfo();
        this.proxyState = new ProxyState<BelsatroAppData>(this);
        proxyState.setRealm$realm(context.getRealm());
        proxyState.setRow$realm(context.getRow());
        // These two values steer the setters while the object is under construction.
        // acceptDefaultValue false makes them ignore model defaults, and excludeFields names link
        // properties the caller will set itself.
        proxyState.setAcceptDefaultValue$realm(context.getAcceptDefaultValue());
        proxyState.setExcludeFields$realm(context.getExcludeFields());
    }

    @Override
    @SuppressWarnings("cast")
    public String realmGet$key() {
        // checkIfValid guards each read and write and throws when the Realm is closed or is used
        // from another thread.
        proxyState.getRealm$realm().checkIfValid();
        return (java.lang.String) proxyState.getRow$realm().getString(columnInfo.keyColKey);
    }

    @Override
    public void realmSet$key(String value) {
        // While under construction, the key is already in the row, because createObjectInternal
        // and createRowWithPrimaryKey take it as an argument. Any assignment made during
        // construction is therefore ignored.
        if (proxyState.isUnderConstruction()) {
            // the primary key is set when the row is created
            return;
        }

        proxyState.getRealm$realm().checkIfValid();
        // After construction every call throws, even one that passes the value already stored.
        throw new RealmException("Primary key field 'key' cannot be changed after object was created.");
    }

    @Override
    @SuppressWarnings("cast")
    public BelsatroAppConfig realmGet$config() {
        proxyState.getRealm$realm().checkIfValid();
        // A null link reads as null. Otherwise Realm.get wraps the linked object key in a
        // BelsatroAppConfig proxy with no default values and no excluded fields. Unlike screens,
        // nothing is cached, so each call goes through Realm.get again.
        if (proxyState.getRow$realm().isNullLink(columnInfo.configColKey)) {
            return null;
        }
        return (BelsatroAppConfig) proxyState.getRealm$realm().get(BelsatroAppConfig.class, proxyState.getRow$realm().getLink(columnInfo.configColKey), false, Collections.<String>emptyList());
    }

    /**
     * Works in two modes. Under construction it honours acceptDefaultValue and excludeFields,
     * turns an unmanaged value into a managed one with copyToRealm, and writes through the table
     * with the default flag true. Otherwise the value must be a managed object of this Realm,
     * which checkValidObject enforces before the link is stored on the row.
     */
    @Override
    public void realmSet$config(BelsatroAppConfig value) {
        final Realm realm = (Realm) proxyState.getRealm$realm();
        if (proxyState.isUnderConstruction()) {
            if (!proxyState.getAcceptDefaultValue$realm()) {
                return;
            }
            // config is in the list when createOrUpdateUsingJsonObject will set it from the JSON.
            // This keeps a model default from being copied into the Realm only to be replaced a
            // moment later.
            if (proxyState.getExcludeFields$realm().contains("config")) {
                return;
            }
            // copyToRealm adds the unmanaged object as a new row. image, consent and dictionary
            // use copyToRealmOrUpdate instead, which merges into a stored row with the same
            // primary key.
            if (value != null && !(RealmObject.isManaged(value))) {
                value = realm.copyToRealm(value);
            }

            final Row row = proxyState.getRow$realm();
            if (value == null) {
                row.nullifyLink(columnInfo.configColKey);
            } else {
                proxyState.checkValidObject(value);
                // The link target is the object key of the managed value's row. The trailing true
                // marks the write as a default value, as for every construction-mode write in this
                // class.
                row.getTable().setLink(columnInfo.configColKey, row.getObjectKey(), ((RealmObjectProxy) value).realmGet$proxyState().getRow$realm().getObjectKey(), true);
            }
            return;
        }
        proxyState.getRealm$realm().checkIfValid();
        if (value == null) {
            proxyState.getRow$realm().nullifyLink(columnInfo.configColKey);
        } else {
            // A value that is unmanaged, invalid or from another Realm is rejected here rather
            // than copied in, unlike in the construction branch above.
            proxyState.checkValidObject(value);
            proxyState.getRow$realm().setLink(columnInfo.configColKey, ((RealmObjectProxy) value).realmGet$proxyState().getRow$realm().getObjectKey());
        }
    }

    @Override
    @SuppressWarnings("cast")
    public BelsatroCustomData realmGet$customData() {
        proxyState.getRealm$realm().checkIfValid();
        // Same read as config. A null link gives null; otherwise Realm.get builds a
        // BelsatroCustomData proxy for the linked row.
        if (proxyState.getRow$realm().isNullLink(columnInfo.customDataColKey)) {
            return null;
        }
        return (BelsatroCustomData) proxyState.getRealm$realm().get(BelsatroCustomData.class, proxyState.getRow$realm().getLink(columnInfo.customDataColKey), false, Collections.<String>emptyList());
    }

    /**
     * Follows the config setter rule for rule. Construction mode may skip the write or copy an
     * unmanaged value in with copyToRealm; normal mode accepts only a managed value of this Realm.
     */
    @Override
    public void realmSet$customData(BelsatroCustomData value) {
        final Realm realm = (Realm) proxyState.getRealm$realm();
        if (proxyState.isUnderConstruction()) {
            if (!proxyState.getAcceptDefaultValue$realm()) {
                return;
            }
            // customData is excluded when the JSON carries that name, because
            // createOrUpdateUsingJsonObject adds it to excludeFields before creating the row.
            if (proxyState.getExcludeFields$realm().contains("customData")) {
                return;
            }
            if (value != null && !(RealmObject.isManaged(value))) {
                value = realm.copyToRealm(value);
            }

            final Row row = proxyState.getRow$realm();
            if (value == null) {
                row.nullifyLink(columnInfo.customDataColKey);
            } else {
                proxyState.checkValidObject(value);
                row.getTable().setLink(columnInfo.customDataColKey, row.getObjectKey(), ((RealmObjectProxy) value).realmGet$proxyState().getRow$realm().getObjectKey(), true);
            }
            return;
        }
        proxyState.getRealm$realm().checkIfValid();
        // A null value only clears the link. The BelsatroCustomData row it pointed to stays in the
        // Realm.
        if (value == null) {
            proxyState.getRow$realm().nullifyLink(columnInfo.customDataColKey);
        } else {
            proxyState.checkValidObject(value);
            proxyState.getRow$realm().setLink(columnInfo.customDataColKey, ((RealmObjectProxy) value).realmGet$proxyState().getRow$realm().getObjectKey());
        }
    }

    @Override
    @SuppressWarnings("cast")
    public BelsatroNavigationData realmGet$defaultNavItem() {
        proxyState.getRealm$realm().checkIfValid();
        if (proxyState.getRow$realm().isNullLink(columnInfo.defaultNavItemColKey)) {
            return null;
        }
        // getLink returns the object key of the target row, which Realm.get turns into a
        // BelsatroNavigationData proxy.
        return (BelsatroNavigationData) proxyState.getRealm$realm().get(BelsatroNavigationData.class, proxyState.getRow$realm().getLink(columnInfo.defaultNavItemColKey), false, Collections.<String>emptyList());
    }

    /**
     * Same two-mode setter as config. During construction an unmanaged BelsatroNavigationData is
     * stored with copyToRealm before it is linked.
     */
    @Override
    public void realmSet$defaultNavItem(BelsatroNavigationData value) {
        final Realm realm = (Realm) proxyState.getRealm$realm();
        if (proxyState.isUnderConstruction()) {
            if (!proxyState.getAcceptDefaultValue$realm()) {
                return;
            }
            if (proxyState.getExcludeFields$realm().contains("defaultNavItem")) {
                return;
            }
            if (value != null && !(RealmObject.isManaged(value))) {
                value = realm.copyToRealm(value);
            }

            final Row row = proxyState.getRow$realm();
            if (value == null) {
                row.nullifyLink(columnInfo.defaultNavItemColKey);
            } else {
                proxyState.checkValidObject(value);
                row.getTable().setLink(columnInfo.defaultNavItemColKey, row.getObjectKey(), ((RealmObjectProxy) value).realmGet$proxyState().getRow$realm().getObjectKey(), true);
            }
            return;
        }
        proxyState.getRealm$realm().checkIfValid();
        if (value == null) {
            proxyState.getRow$realm().nullifyLink(columnInfo.defaultNavItemColKey);
        } else {
            proxyState.checkValidObject(value);
            // setLink on the row needs the target's object key, which is read from the value's own
            // proxyState row.
            proxyState.getRow$realm().setLink(columnInfo.defaultNavItemColKey, ((RealmObjectProxy) value).realmGet$proxyState().getRow$realm().getObjectKey());
        }
    }

    @Override
    @SuppressWarnings("cast")
    public String realmGet$fallbackScreen() {
        proxyState.getRealm$realm().checkIfValid();
        // The column is nullable, so no isNull test is needed: getString gives null for a null
        // cell.
        return (java.lang.String) proxyState.getRow$realm().getString(columnInfo.fallbackScreenColKey);
    }

    /**
     * The plain-value setters check acceptDefaultValue but not excludeFields. In
     * createOrUpdateUsingJsonObject, only link and list names are ever placed in that list.
     */
    @Override
    public void realmSet$fallbackScreen(String value) {
        if (proxyState.isUnderConstruction()) {
            if (!proxyState.getAcceptDefaultValue$realm()) {
                return;
            }
            final Row row = proxyState.getRow$realm();
            if (value == null) {
                // Under construction, the table-level setNull and setString take the object key
                // and true for the default flag, like the link setters.
                row.getTable().setNull(columnInfo.fallbackScreenColKey, row.getObjectKey(), true);
            } else {
                row.getTable().setString(columnInfo.fallbackScreenColKey, row.getObjectKey(), value, true);
            }
            return;
        }
        proxyState.getRealm$realm().checkIfValid();
        // Normal mode writes straight to the row after checkIfValid, and a null clears the string.
        if (value == null) {
            proxyState.getRow$realm().setNull(columnInfo.fallbackScreenColKey);
        } else {
            proxyState.getRow$realm().setString(columnInfo.fallbackScreenColKey, value);
        }
    }

    @Override
    @SuppressWarnings("cast")
    public BelsatroImageData realmGet$image() {
        proxyState.getRealm$realm().checkIfValid();
        if (proxyState.getRow$realm().isNullLink(columnInfo.imageColKey)) {
            return null;
        }
        // Reads the image link. A null link gives null; otherwise Realm.get wraps the object key
        // in a BelsatroImageData proxy.
        return (BelsatroImageData) proxyState.getRealm$realm().get(BelsatroImageData.class, proxyState.getRow$realm().getLink(columnInfo.imageColKey), false, Collections.<String>emptyList());
    }

    /**
     * Like config, except that an unmanaged image is stored with copyToRealmOrUpdate. A
     * BelsatroImageData that shares its primary key with a stored one updates that row instead of
     * adding another.
     */
    @Override
    public void realmSet$image(BelsatroImageData value) {
        final Realm realm = (Realm) proxyState.getRealm$realm();
        if (proxyState.isUnderConstruction()) {
            if (!proxyState.getAcceptDefaultValue$realm()) {
                return;
            }
            if (proxyState.getExcludeFields$realm().contains("image")) {
                return;
            }
            if (value != null && !(RealmObject.isManaged(value))) {
                // copyToRealmOrUpdate returns the managed object for the merged or new row, and
                // that object is what gets linked below.
                value = realm.copyToRealmOrUpdate(value);
            }

            final Row row = proxyState.getRow$realm();
            if (value == null) {
                row.nullifyLink(columnInfo.imageColKey);
            } else {
                proxyState.checkValidObject(value);
                row.getTable().setLink(columnInfo.imageColKey, row.getObjectKey(), ((RealmObjectProxy) value).realmGet$proxyState().getRow$realm().getObjectKey(), true);
            }
            return;
        }
        proxyState.getRealm$realm().checkIfValid();
        if (value == null) {
            proxyState.getRow$realm().nullifyLink(columnInfo.imageColKey);
        } else {
            proxyState.checkValidObject(value);
            // Normal mode: the value must already be managed in this Realm, and only the link is
            // written.
            proxyState.getRow$realm().setLink(columnInfo.imageColKey, ((RealmObjectProxy) value).realmGet$proxyState().getRow$realm().getObjectKey());
        }
    }

    @Override
    @SuppressWarnings("cast")
    public RealmList<BelsatroScreenData> realmGet$screens() {
        // The validity check runs before the cached wrapper is returned, so a closed Realm throws
        // even on the cached path.
        proxyState.getRealm$realm().checkIfValid();
        // use the cached value if available
        if (screensRealmList != null) {
            return screensRealmList;
        } else {
            // getModelList gives an OsList bound to this row's list column. The RealmList built
            // over it is live, so later changes to the stored list show through the cached
            // wrapper.
            OsList osList = proxyState.getRow$realm().getModelList(columnInfo.screensColKey);
            screensRealmList = new RealmList<BelsatroScreenData>(BelsatroScreenData.class, osList, proxyState.getRealm$realm());
            return screensRealmList;
        }
    }

    /**
     * Unlike the single-link setters, construction mode does not return after preparing the value.
     * An unmanaged list is rebuilt from managed items and then falls through to the same write as
     * normal mode. A managed list passes through as it is.
     */
    @Override
    public void realmSet$screens(RealmList<BelsatroScreenData> value) {
        if (proxyState.isUnderConstruction()) {
            if (!proxyState.getAcceptDefaultValue$realm()) {
                return;
            }
            if (proxyState.getExcludeFields$realm().contains("screens")) {
                return;
            }
            if (value != null && !value.isManaged()) {
                final Realm realm = (Realm) proxyState.getRealm$realm();
                final RealmList<BelsatroScreenData> original = value;
                value = new RealmList<BelsatroScreenData>();
                // Null items and managed items are kept as they are. Each unmanaged item is stored
                // with copyToRealmOrUpdate, so an item that shares a primary key with a stored
                // screen updates that row.
                for (BelsatroScreenData item : original) {
                    if (item == null || RealmObject.isManaged(item)) {
                        value.add(item);
                    } else {
                        value.add(realm.copyToRealmOrUpdate(item));
                    }
                }
            }
        }

        // Both modes meet here, and value now holds only managed items or nulls.
        proxyState.getRealm$realm().checkIfValid();
        OsList osList = proxyState.getRow$realm().getModelList(columnInfo.screensColKey);
        // same size: overwrite the rows in place
        if (value != null && value.size() == osList.size()) {
            // For example, a stored list of 3 and a new list of 3 give three setRow calls on
            // indices 0 to 2, with no removal.
            int objects = value.size();
            for (int i = 0; i < objects; i++) {
                RealmModel linkedObject = value.get(i);
                proxyState.checkValidObject(linkedObject);
                osList.setRow(i, ((RealmObjectProxy) linkedObject).realmGet$proxyState().getRow$realm().getObjectKey());
            }
        } else {
            // Reached when the sizes differ or value is null, and all entries are removed first. A
            // stored list of 3 set to a list of 2 ends with 2 entries; set to null, it ends empty.
            // Only the links are removed, not the screen rows.
            osList.removeAll();
            if (value == null) {
                return;
            }
            int objects = value.size();
            for (int i = 0; i < objects; i++) {
                RealmModel linkedObject = value.get(i);
                // Each item must be a managed object of this Realm; checkValidObject throws for
                // anything else.
                proxyState.checkValidObject(linkedObject);
                osList.addRow(((RealmObjectProxy) linkedObject).realmGet$proxyState().getRow$realm().getObjectKey());
            }
        }
    }

    @Override
    @SuppressWarnings("cast")
    public BelsatroShareSettings realmGet$shareSettings() {
        proxyState.getRealm$realm().checkIfValid();
        if (proxyState.getRow$realm().isNullLink(columnInfo.shareSettingsColKey)) {
            return null;
        }
        // Reads the shareSettings link. A null link gives null; otherwise Realm.get builds a
        // BelsatroShareSettings proxy for the target row.
        return (BelsatroShareSettings) proxyState.getRealm$realm().get(BelsatroShareSettings.class, proxyState.getRow$realm().getLink(columnInfo.shareSettingsColKey), false, Collections.<String>emptyList());
    }

    /**
     * Two-mode setter as for config. During construction an unmanaged BelsatroShareSettings is
     * added with copyToRealm.
     */
    @Override
    public void realmSet$shareSettings(BelsatroShareSettings value) {
        final Realm realm = (Realm) proxyState.getRealm$realm();
        if (proxyState.isUnderConstruction()) {
            if (!proxyState.getAcceptDefaultValue$realm()) {
                return;
            }
            if (proxyState.getExcludeFields$realm().contains("shareSettings")) {
                return;
            }
            // The unmanaged value is replaced by its managed copy before linking, because a link
            // can only point to a row.
            if (value != null && !(RealmObject.isManaged(value))) {
                value = realm.copyToRealm(value);
            }

            final Row row = proxyState.getRow$realm();
            if (value == null) {
                row.nullifyLink(columnInfo.shareSettingsColKey);
            } else {
                proxyState.checkValidObject(value);
                row.getTable().setLink(columnInfo.shareSettingsColKey, row.getObjectKey(), ((RealmObjectProxy) value).realmGet$proxyState().getRow$realm().getObjectKey(), true);
            }
            return;
        }
        proxyState.getRealm$realm().checkIfValid();
        if (value == null) {
            proxyState.getRow$realm().nullifyLink(columnInfo.shareSettingsColKey);
        } else {
            proxyState.checkValidObject(value);
            proxyState.getRow$realm().setLink(columnInfo.shareSettingsColKey, ((RealmObjectProxy) value).realmGet$proxyState().getRow$realm().getObjectKey());
        }
    }

    @Override
    @SuppressWarnings("cast")
    public BelsatroSplashData realmGet$splash() {
        proxyState.getRealm$realm().checkIfValid();
        if (proxyState.getRow$realm().isNullLink(columnInfo.splashColKey)) {
            return null;
        }
        // Reads the splash link. A null link gives null; otherwise Realm.get builds a
        // BelsatroSplashData proxy.
        return (BelsatroSplashData) proxyState.getRealm$realm().get(BelsatroSplashData.class, proxyState.getRow$realm().getLink(columnInfo.splashColKey), false, Collections.<String>emptyList());
    }

    /**
     * Same two-mode rules as config. splash is skipped under construction when defaults are
     * refused or when the JSON path listed it in excludeFields.
     */
    @Override
    public void realmSet$splash(BelsatroSplashData value) {
        final Realm realm = (Realm) proxyState.getRealm$realm();
        if (proxyState.isUnderConstruction()) {
            if (!proxyState.getAcceptDefaultValue$realm()) {
                return;
            }
            if (proxyState.getExcludeFields$realm().contains("splash")) {
                return;
            }
            // An unmanaged splash becomes a new row through copyToRealm.
            if (value != null && !(RealmObject.isManaged(value))) {
                value = realm.copyToRealm(value);
            }

            final Row row = proxyState.getRow$realm();
            if (value == null) {
                row.nullifyLink(columnInfo.splashColKey);
            } else {
                proxyState.checkValidObject(value);
                row.getTable().setLink(columnInfo.splashColKey, row.getObjectKey(), ((RealmObjectProxy) value).realmGet$proxyState().getRow$realm().getObjectKey(), true);
            }
            return;
        }
        proxyState.getRealm$realm().checkIfValid();
        if (value == null) {
            proxyState.getRow$realm().nullifyLink(columnInfo.splashColKey);
        } else {
            proxyState.checkValidObject(value);
            proxyState.getRow$realm().setLink(columnInfo.splashColKey, ((RealmObjectProxy) value).realmGet$proxyState().getRow$realm().getObjectKey());
        }
    }

    @Override
    @SuppressWarnings("cast")
    public StudioAppProfile realmGet$studioAppProfile() {
        proxyState.getRealm$realm().checkIfValid();
        if (proxyState.getRow$realm().isNullLink(columnInfo.studioAppProfileColKey)) {
            return null;
        }
        // Reads the studioAppProfile link. A null link gives null; otherwise Realm.get builds a
        // StudioAppProfile proxy for the target row.
        return (StudioAppProfile) proxyState.getRealm$realm().get(StudioAppProfile.class, proxyState.getRow$realm().getLink(columnInfo.studioAppProfileColKey), false, Collections.<String>emptyList());
    }

    /**
     * Two-mode setter as for config: a construction-time copy with copyToRealm, then a
     * managed-only link write after construction.
     */
    @Override
    public void realmSet$studioAppProfile(StudioAppProfile value) {
        final Realm realm = (Realm) proxyState.getRealm$realm();
        if (proxyState.isUnderConstruction()) {
            if (!proxyState.getAcceptDefaultValue$realm()) {
                return;
            }
            if (proxyState.getExcludeFields$realm().contains("studioAppProfile")) {
                return;
            }
            // An unmanaged StudioAppProfile is stored with copyToRealm, not copyToRealmOrUpdate,
            // before its row key is linked.
            if (value != null && !(RealmObject.isManaged(value))) {
                value = realm.copyToRealm(value);
            }

            final Row row = proxyState.getRow$realm();
            if (value == null) {
                row.nullifyLink(columnInfo.studioAppProfileColKey);
            } else {
                proxyState.checkValidObject(value);
                row.getTable().setLink(columnInfo.studioAppProfileColKey, row.getObjectKey(), ((RealmObjectProxy) value).realmGet$proxyState().getRow$realm().getObjectKey(), true);
            }
            return;
        }
        proxyState.getRealm$realm().checkIfValid();
        if (value == null) {
            proxyState.getRow$realm().nullifyLink(columnInfo.studioAppProfileColKey);
        } else {
            proxyState.checkValidObject(value);
            proxyState.getRow$realm().setLink(columnInfo.studioAppProfileColKey, ((RealmObjectProxy) value).realmGet$proxyState().getRow$realm().getObjectKey());
        }
    }

    @Override
    @SuppressWarnings("cast")
    public String realmGet$title() {
        proxyState.getRealm$realm().checkIfValid();
        // Nullable string column, read without an isNull test, like fallbackScreen.
        return (java.lang.String) proxyState.getRow$realm().getString(columnInfo.titleColKey);
    }

    /**
     * Same rules as fallbackScreen. Only acceptDefaultValue can skip the write under construction,
     * and null clears the cell.
     */
    @Override
    public void realmSet$title(String value) {
        if (proxyState.isUnderConstruction()) {
            if (!proxyState.getAcceptDefaultValue$realm()) {
                return;
            }
            final Row row = proxyState.getRow$realm();
            if (value == null) {
                row.getTable().setNull(columnInfo.titleColKey, row.getObjectKey(), true);
            } else {
                row.getTable().setString(columnInfo.titleColKey, row.getObjectKey(), value, true);
            }
            return;
        }
        proxyState.getRealm$realm().checkIfValid();
        // Normal mode: null goes to setNull and any other value to setString on the row.
        if (value == null) {
            proxyState.getRow$realm().setNull(columnInfo.titleColKey);
        } else {
            proxyState.getRow$realm().setString(columnInfo.titleColKey, value);
        }
    }

    @Override
    @SuppressWarnings("cast")
    public BelsatroToolbarData realmGet$toolbarData() {
        proxyState.getRealm$realm().checkIfValid();
        if (proxyState.getRow$realm().isNullLink(columnInfo.toolbarDataColKey)) {
            return null;
        }
        // Reads the toolbarData link. A null link gives null; otherwise Realm.get builds a
        // BelsatroToolbarData proxy.
        return (BelsatroToolbarData) proxyState.getRealm$realm().get(BelsatroToolbarData.class, proxyState.getRow$realm().getLink(columnInfo.toolbarDataColKey), false, Collections.<String>emptyList());
    }

    /**
     * Two-mode setter as for config, with copyToRealm for an unmanaged value during construction.
     */
    @Override
    public void realmSet$toolbarData(BelsatroToolbarData value) {
        final Realm realm = (Realm) proxyState.getRealm$realm();
        if (proxyState.isUnderConstruction()) {
            if (!proxyState.getAcceptDefaultValue$realm()) {
                return;
            }
            if (proxyState.getExcludeFields$realm().contains("toolbarData")) {
                return;
            }
            // The managed copy replaces the unmanaged value, so checkValidObject below sees a
            // row-backed object.
            if (value != null && !(RealmObject.isManaged(value))) {
                value = realm.copyToRealm(value);
            }

            final Row row = proxyState.getRow$realm();
            if (value == null) {
                row.nullifyLink(columnInfo.toolbarDataColKey);
            } else {
                proxyState.checkValidObject(value);
                row.getTable().setLink(columnInfo.toolbarDataColKey, row.getObjectKey(), ((RealmObjectProxy) value).realmGet$proxyState().getRow$realm().getObjectKey(), true);
            }
            return;
        }
        proxyState.getRealm$realm().checkIfValid();
        if (value == null) {
            proxyState.getRow$realm().nullifyLink(columnInfo.toolbarDataColKey);
        } else {
            proxyState.checkValidObject(value);
            proxyState.getRow$realm().setLink(columnInfo.toolbarDataColKey, ((RealmObjectProxy) value).realmGet$proxyState().getRow$realm().getObjectKey());
        }
    }

    @Override
    @SuppressWarnings("cast")
    public BelsatroUpdatePolicy realmGet$updatePolicy() {
        proxyState.getRealm$realm().checkIfValid();
        if (proxyState.getRow$realm().isNullLink(columnInfo.updatePolicyColKey)) {
            return null;
        }
        // Reads the updatePolicy link. A null link gives null; otherwise Realm.get builds a
        // BelsatroUpdatePolicy proxy.
        return (BelsatroUpdatePolicy) proxyState.getRealm$realm().get(BelsatroUpdatePolicy.class, proxyState.getRow$realm().getLink(columnInfo.updatePolicyColKey), false, Collections.<String>emptyList());
    }

    /**
     * Two-mode setter as for config. updatePolicy is one of the names that
     * createOrUpdateUsingJsonObject may exclude.
     */
    @Override
    public void realmSet$updatePolicy(BelsatroUpdatePolicy value) {
        final Realm realm = (Realm) proxyState.getRealm$realm();
        if (proxyState.isUnderConstruction()) {
            if (!proxyState.getAcceptDefaultValue$realm()) {
                return;
            }
            if (proxyState.getExcludeFields$realm().contains("updatePolicy")) {
                return;
            }
            // An unmanaged BelsatroUpdatePolicy is stored with copyToRealm before its row key is
            // linked.
            if (value != null && !(RealmObject.isManaged(value))) {
                value = realm.copyToRealm(value);
            }

            final Row row = proxyState.getRow$realm();
            if (value == null) {
                row.nullifyLink(columnInfo.updatePolicyColKey);
            } else {
                proxyState.checkValidObject(value);
                row.getTable().setLink(columnInfo.updatePolicyColKey, row.getObjectKey(), ((RealmObjectProxy) value).realmGet$proxyState().getRow$realm().getObjectKey(), true);
            }
            return;
        }
        proxyState.getRealm$realm().checkIfValid();
        if (value == null) {
            proxyState.getRow$realm().nullifyLink(columnInfo.updatePolicyColKey);
        } else {
            proxyState.checkValidObject(value);
            proxyState.getRow$realm().setLink(columnInfo.updatePolicyColKey, ((RealmObjectProxy) value).realmGet$proxyState().getRow$realm().getObjectKey());
        }
    }

    @Override
    @SuppressWarnings("cast")
    public ConsentSettingsData realmGet$consent() {
        proxyState.getRealm$realm().checkIfValid();
        if (proxyState.getRow$realm().isNullLink(columnInfo.consentColKey)) {
            return null;
        }
        // Reads the consent link. A null link gives null; otherwise Realm.get builds a
        // ConsentSettingsData proxy.
        return (ConsentSettingsData) proxyState.getRealm$realm().get(ConsentSettingsData.class, proxyState.getRow$realm().getLink(columnInfo.consentColKey), false, Collections.<String>emptyList());
    }

    /**
     * Like config, except that an unmanaged consent object is stored with copyToRealmOrUpdate, so
     * one sharing a stored primary key updates that row.
     */
    @Override
    public void realmSet$consent(ConsentSettingsData value) {
        final Realm realm = (Realm) proxyState.getRealm$realm();
        if (proxyState.isUnderConstruction()) {
            if (!proxyState.getAcceptDefaultValue$realm()) {
                return;
            }
            if (proxyState.getExcludeFields$realm().contains("consent")) {
                return;
            }
            if (value != null && !(RealmObject.isManaged(value))) {
                // The merged or new managed ConsentSettingsData replaces value, and its row key
                // becomes the link target.
                value = realm.copyToRealmOrUpdate(value);
            }

            final Row row = proxyState.getRow$realm();
            if (value == null) {
                row.nullifyLink(columnInfo.consentColKey);
            } else {
                proxyState.checkValidObject(value);
                row.getTable().setLink(columnInfo.consentColKey, row.getObjectKey(), ((RealmObjectProxy) value).realmGet$proxyState().getRow$realm().getObjectKey(), true);
            }
            return;
        }
        proxyState.getRealm$realm().checkIfValid();
        if (value == null) {
            proxyState.getRow$realm().nullifyLink(columnInfo.consentColKey);
        } else {
            proxyState.checkValidObject(value);
            proxyState.getRow$realm().setLink(columnInfo.consentColKey, ((RealmObjectProxy) value).realmGet$proxyState().getRow$realm().getObjectKey());
        }
    }

    @Override
    @SuppressWarnings("cast")
    public Date realmGet$updated() {
        proxyState.getRealm$realm().checkIfValid();
        // Date columns are read with an isNull test first, so a null cell returns null and never
        // reaches getDate.
        if (proxyState.getRow$realm().isNull(columnInfo.updatedColKey)) {
            return null;
        }
        return (java.util.Date) proxyState.getRow$realm().getDate(columnInfo.updatedColKey);
    }

    /**
     * Plain-value setter with the same construction rules as fallbackScreen: acceptDefaultValue
     * may skip it, and excludeFields is not consulted.
     */
    @Override
    public void realmSet$updated(Date value) {
        if (proxyState.isUnderConstruction()) {
            if (!proxyState.getAcceptDefaultValue$realm()) {
                return;
            }
            final Row row = proxyState.getRow$realm();
            if (value == null) {
                row.getTable().setNull(columnInfo.updatedColKey, row.getObjectKey(), true);
            } else {
                // Under construction the Date goes through the table with the default flag true.
                row.getTable().setDate(columnInfo.updatedColKey, row.getObjectKey(), value, true);
            }
            return;
        }
        proxyState.getRealm$realm().checkIfValid();
        if (value == null) {
            proxyState.getRow$realm().setNull(columnInfo.updatedColKey);
        } else {
            proxyState.getRow$realm().setDate(columnInfo.updatedColKey, value);
        }
    }

    @Override
    @SuppressWarnings("cast")
    public BelsatroDictionaryData realmGet$dictionary() {
        proxyState.getRealm$realm().checkIfValid();
        if (proxyState.getRow$realm().isNullLink(columnInfo.dictionaryColKey)) {
            return null;
        }
        // Reads the dictionary link. A null link gives null; otherwise Realm.get builds a
        // BelsatroDictionaryData proxy.
        return (BelsatroDictionaryData) proxyState.getRealm$realm().get(BelsatroDictionaryData.class, proxyState.getRow$realm().getLink(columnInfo.dictionaryColKey), false, Collections.<String>emptyList());
    }

    /**
     * Like config, except that an unmanaged dictionary is stored with copyToRealmOrUpdate, merging
     * with a stored row of the same primary key.
     */
    @Override
    public void realmSet$dictionary(BelsatroDictionaryData value) {
        final Realm realm = (Realm) proxyState.getRealm$realm();
        if (proxyState.isUnderConstruction()) {
            if (!proxyState.getAcceptDefaultValue$realm()) {
                return;
            }
            if (proxyState.getExcludeFields$realm().contains("dictionary")) {
                return;
            }
            // After this, value is managed, so the link write below can use its row's object key.
            if (value != null && !(RealmObject.isManaged(value))) {
                value = realm.copyToRealmOrUpdate(value);
            }

            final Row row = proxyState.getRow$realm();
            if (value == null) {
                row.nullifyLink(columnInfo.dictionaryColKey);
            } else {
                proxyState.checkValidObject(value);
                row.getTable().setLink(columnInfo.dictionaryColKey, row.getObjectKey(), ((RealmObjectProxy) value).realmGet$proxyState().getRow$realm().getObjectKey(), true);
            }
            return;
        }
        proxyState.getRealm$realm().checkIfValid();
        if (value == null) {
            proxyState.getRow$realm().nullifyLink(columnInfo.dictionaryColKey);
        } else {
            proxyState.checkValidObject(value);
            proxyState.getRow$realm().setLink(columnInfo.dictionaryColKey, ((RealmObjectProxy) value).realmGet$proxyState().getRow$realm().getObjectKey());
        }
    }

    @Override
    @SuppressWarnings("cast")
    public Date realmGet$internalUpdateTime() {
        proxyState.getRealm$realm().checkIfValid();
        // Same null-first read as updated, so a null cell gives null.
        if (proxyState.getRow$realm().isNull(columnInfo.internalUpdateTimeColKey)) {
            return null;
        }
        return (java.util.Date) proxyState.getRow$realm().getDate(columnInfo.internalUpdateTimeColKey);
    }

    /**
     * Same rules as updated: acceptDefaultValue may skip the write under construction, and null
     * clears the cell.
     */
    @Override
    public void realmSet$internalUpdateTime(Date value) {
        if (proxyState.isUnderConstruction()) {
            if (!proxyState.getAcceptDefaultValue$realm()) {
                return;
            }
            final Row row = proxyState.getRow$realm();
            if (value == null) {
                row.getTable().setNull(columnInfo.internalUpdateTimeColKey, row.getObjectKey(), true);
            } else {
                row.getTable().setDate(columnInfo.internalUpdateTimeColKey, row.getObjectKey(), value, true);
            }
            return;
        }
        // Normal mode: after the validity check, null goes to setNull and a Date to setDate.
        proxyState.getRealm$realm().checkIfValid();
        if (value == null) {
            proxyState.getRow$realm().setNull(columnInfo.internalUpdateTimeColKey);
        } else {
            proxyState.getRow$realm().setDate(columnInfo.internalUpdateTimeColKey, value);
        }
    }

    /**
     * Declares the shape the stored table must have: 17 persisted and 0 computed properties. Only
     * "key" is the primary key. Every property is nullable, each link names its target class, and
     * screens is a list of BelsatroScreenData.
     */
    private static OsObjectSchemaInfo createExpectedObjectSchemaInfo() {
        // The property names added here are the same names that BelsatroAppDataColumnInfo looks
        // up, so both describe the same table.
        OsObjectSchemaInfo.Builder builder = new OsObjectSchemaInfo.Builder("", "BelsatroAppData", false, 17, 0);
        // The three booleans are primary key, indexed and required. Only key sets the first to
        // true, which makes findFirstString on keyColKey match at most one row.
        builder.addPersistedProperty("", "key", RealmFieldType.STRING, true, false, false);
        builder.addPersistedLinkProperty("", "config", RealmFieldType.OBJECT, "BelsatroAppConfig");
        builder.addPersistedLinkProperty("", "customData", RealmFieldType.OBJECT, "BelsatroCustomData");
        builder.addPersistedLinkProperty("", "defaultNavItem", RealmFieldType.OBJECT, "BelsatroNavigationData");
        builder.addPersistedProperty("", "fallbackScreen", RealmFieldType.STRING, false, false, false);
        builder.addPersistedLinkProperty("", "image", RealmFieldType.OBJECT, "BelsatroImageData");
        // A LIST of links to BelsatroScreenData, handled elsewhere in this class through
        // getModelList and OsList.
        builder.addPersistedLinkProperty("", "screens", RealmFieldType.LIST, "BelsatroScreenData");
        builder.addPersistedLinkProperty("", "shareSettings", RealmFieldType.OBJECT, "BelsatroShareSettings");
        builder.addPersistedLinkProperty("", "splash", RealmFieldType.OBJECT, "BelsatroSplashData");
        builder.addPersistedLinkProperty("", "studioAppProfile", RealmFieldType.OBJECT, "StudioAppProfile");
        builder.addPersistedProperty("", "title", RealmFieldType.STRING, false, false, false);
        builder.addPersistedLinkProperty("", "toolbarData", RealmFieldType.OBJECT, "BelsatroToolbarData");
        builder.addPersistedLinkProperty("", "updatePolicy", RealmFieldType.OBJECT, "BelsatroUpdatePolicy");
        builder.addPersistedLinkProperty("", "consent", RealmFieldType.OBJECT, "ConsentSettingsData");
        // The date properties are DATE columns that are not required, which is why the readers
        // test isNull first.
        builder.addPersistedProperty("", "updated", RealmFieldType.DATE, false, false, false);
        builder.addPersistedLinkProperty("", "dictionary", RealmFieldType.OBJECT, "BelsatroDictionaryData");
        builder.addPersistedProperty("", "internalUpdateTime", RealmFieldType.DATE, false, false, false);
        return builder.build();
    }

    /**
     * Returns the one schema object built at class load, not a new one per call.
     */
    public static OsObjectSchemaInfo getExpectedObjectSchemaInfo() {
        return expectedObjectSchemaInfo;
    }

    /**
     * Builds column info against the given schema, so the keys reflect that schema's columns.
     */
    public static BelsatroAppDataColumnInfo createColumnInfo(OsSchemaInfo schemaInfo) {
        return new BelsatroAppDataColumnInfo(schemaInfo);
    }

    /**
     * Must stay equal to the name the column-info constructor looks up and to
     * ClassNameHelper.INTERNAL_CLASS_NAME.
     */
    public static String getSimpleClassName() {
        return "BelsatroAppData";
    }

    public static final class ClassNameHelper {
        public static final String INTERNAL_CLASS_NAME = "BelsatroAppData";
    }

    /**
     * Applies a JSON object to a managed BelsatroAppData and returns it. With update true, a
     * stored row whose key matches is wrapped and changed; otherwise, or when no row matches, a
     * new row is created with the JSON key. Only names present in the JSON are written. Nested
     * objects go through each target proxy's own createOrUpdateUsingJsonObject with the same
     * update flag. The writes need an open write transaction, as any Realm write does.
     */
    @SuppressWarnings("cast")
    public static BelsatroAppData createOrUpdateUsingJsonObject(Realm realm, JSONObject json,
        boolean update)
        throws JSONException {
        // Capacity 12 gives one slot per link or list property: config, customData,
        // defaultNavItem, image, screens, shareSettings, splash, studioAppProfile, toolbarData,
        // updatePolicy, consent and dictionary.
        final List<String> excludeFields = new ArrayList<String>(12);
        BelsatroAppData obj = null;
        // With update, the stored row is searched for first, so that it is changed in place rather
        // than created again.
        if (update) {
            Table table = realm.getTable(BelsatroAppData.class);
            BelsatroAppDataColumnInfo columnInfo = (BelsatroAppDataColumnInfo) realm.getSchema().getColumnInfo(BelsatroAppData.class);
            long pkColumnKey = columnInfo.keyColKey;
            long colKey = Table.NO_MATCH;
            // JSONObject.isNull is true both for an explicit null and for a missing name. JSON
            // without "key" therefore searches here for a row whose key is null.
            if (json.isNull("key")) {
                colKey = table.findFirstNull(pkColumnKey);
            } else {
                colKey = table.findFirstString(pkColumnKey, json.getString("key"));
            }
            // NO_MATCH means no stored row has this key. obj stays null, and the create path below
            // runs.
            if (colKey != Table.NO_MATCH) {
                final BaseRealm.RealmObjectContext objectContext = BaseRealm.objectContext.get();
                // The context is set only for the proxy constructor and cleared in finally, so a
                // failure there does not leave this row in the per-thread context for the next
                // proxy.
                try {
                    objectContext.set(realm, table.getUncheckedRow(colKey), realm.getSchema().getColumnInfo(BelsatroAppData.class), false, Collections.<String> emptyList());
                    // Wraps the existing row with acceptDefaultValue false, so model defaults do
                    // not overwrite stored values.
                    obj = new com_belsatro_sdk_db_realm_model_app_BelsatroAppDataRealmProxy();
                } finally {
                    objectContext.clear();
                }
            }
        }
        // Create path: every link or list name present in the JSON is excluded. Model defaults for
        // those fields are then not copied into the Realm before the JSON values below replace
        // them.
        if (obj == null) {
            if (json.has("config")) {
                excludeFields.add("config");
            }
            if (json.has("customData")) {
                excludeFields.add("customData");
            }
            if (json.has("defaultNavItem")) {
                excludeFields.add("defaultNavItem");
            }
            if (json.has("image")) {
                excludeFields.add("image");
            }
            if (json.has("screens")) {
                excludeFields.add("screens");
            }
            if (json.has("shareSettings")) {
                excludeFields.add("shareSettings");
            }
            if (json.has("splash")) {
                excludeFields.add("splash");
            }
            if (json.has("studioAppProfile")) {
                excludeFields.add("studioAppProfile");
            }
            if (json.has("toolbarData")) {
                excludeFields.add("toolbarData");
            }
            if (json.has("updatePolicy")) {
                excludeFields.add("updatePolicy");
            }
            if (json.has("consent")) {
                excludeFields.add("consent");
            }
            if (json.has("dictionary")) {
                excludeFields.add("dictionary");
            }
            // createObjectInternal makes the row with the given key, which may be null. It passes
            // acceptDefaultValue true, so plain model defaults and links not excluded are kept.
            if (json.has("key")) {
                if (json.isNull("key")) {
                    obj = (com_belsatro_sdk_db_realm_model_app_BelsatroAppDataRealmProxy) realm.createObjectInternal(BelsatroAppData.class, null, true, excludeFields);
                } else {
                    obj = (com_belsatro_sdk_db_realm_model_app_BelsatroAppDataRealmProxy) realm.createObjectInternal(BelsatroAppData.class, json.getString("key"), true, excludeFields);
                }
            } else {
                // Reached only on the create path. On the update path, a row matched by a null key
                // is changed even though the JSON had no "key".
                throw new IllegalArgumentException("JSON object doesn't have the primary key field 'key'.");
            }
        }
        // Each field is touched only when its name is present. An absent name leaves the stored or
        // default value, and a JSON null clears the field.
        if (json.has("config")) {
            if (json.isNull("config")) {
                ((com_belsatro_sdk_db_realm_model_app_BelsatroAppDataRealmProxyInterface) obj).realmSet$config(null);
            } else {
                // The nested object goes through BelsatroAppConfig's proxy with the same update
                // flag, and the managed result is then linked.
                BelsatroAppConfig configObj = com_belsatro_sdk_db_realm_model_app_BelsatroAppConfigRealmProxy.createOrUpdateUsingJsonObject(realm, json.getJSONObject("config"), update);
                ((com_belsatro_sdk_db_realm_model_app_BelsatroAppDataRealmProxyInterface) obj).realmSet$config(configObj);
            }
        }
        if (json.has("customData")) {
            if (json.isNull("customData")) {
                ((com_belsatro_sdk_db_realm_model_app_BelsatroAppDataRealmProxyInterface) obj).realmSet$customData(null);
            } else {
                BelsatroCustomData customDataObj = com_belsatro_sdk_db_realm_BelsatroCustomDataRealmProxy.createOrUpdateUsingJsonObject(realm, json.getJSONObject("customData"), update);
                ((com_belsatro_sdk_db_realm_model_app_BelsatroAppDataRealmProxyInterface) obj).realmSet$customData(customDataObj);
            }
        }
        if (json.has("defaultNavItem")) {
            if (json.isNull("defaultNavItem")) {
                ((com_belsatro_sdk_db_realm_model_app_BelsatroAppDataRealmProxyInterface) obj).realmSet$defaultNavItem(null);
            } else {
                BelsatroNavigationData defaultNavItemObj = com_belsatro_sdk_db_realm_model_app_BelsatroNavigationDataRealmProxy.createOrUpdateUsingJsonObject(realm, json.getJSONObject("defaultNavItem"), update);
                ((com_belsatro_sdk_db_realm_model_app_BelsatroAppDataRealmProxyInterface) obj).realmSet$defaultNavItem(defaultNavItemObj);
            }
        }
        if (json.has("fallbackScreen")) {
            if (json.isNull("fallbackScreen")) {
                ((com_belsatro_sdk_db_realm_model_app_BelsatroAppDataRealmProxyInterface) obj).realmSet$fallbackScreen(null);
            } else {
                ((com_belsatro_sdk_db_realm_model_app_BelsatroAppDataRealmProxyInterface) obj).realmSet$fallbackScreen((String) json.getString("fallbackScreen"));
            }
        }
        if (json.has("image")) {
            if (json.isNull("image")) {
                ((com_belsatro_sdk_db_realm_model_app_BelsatroAppDataRealmProxyInterface) obj).realmSet$image(null);
            } else {
                BelsatroImageData imageObj = com_belsatro_sdk_db_realm_model_image_BelsatroImageDataRealmProxy.createOrUpdateUsingJsonObject(realm, json.getJSONObject("image"), update);
                ((com_belsatro_sdk_db_realm_model_app_BelsatroAppDataRealmProxyInterface) obj).realmSet$image(imageObj);
            }
        }
        // An existing list is cleared and refilled in JSON order. A JSON null goes through
        // realmSet$screens(null), which leaves the list empty.
        if (json.has("screens")) {
            if (json.isNull("screens")) {
                ((com_belsatro_sdk_db_realm_model_app_BelsatroAppDataRealmProxyInterface) obj).realmSet$screens(null);
            } else {
                ((com_belsatro_sdk_db_realm_model_app_BelsatroAppDataRealmProxyInterface) obj).realmGet$screens().clear();
                JSONArray array = json.getJSONArray("screens");
                for (int i = 0; i < array.length(); i++) {
                    // Each array element must be an object; getJSONObject throws JSONException for
                    // anything else, null included.
                    BelsatroScreenData item = com_belsatro_sdk_db_realm_model_app_BelsatroScreenDataRealmProxy.createOrUpdateUsingJsonObject(realm, array.getJSONObject(i), update);
                    ((com_belsatro_sdk_db_realm_model_app_BelsatroAppDataRealmProxyInterface) obj).realmGet$screens().add(item);
                }
            }
        }
        if (json.has("shareSettings")) {
            if (json.isNull("shareSettings")) {
                ((com_belsatro_sdk_db_realm_model_app_BelsatroAppDataRealmProxyInterface) obj).realmSet$shareSettings(null);
            } else {
                BelsatroShareSettings shareSettingsObj = com_belsatro_sdk_db_realm_model_app_BelsatroShareSettingsRealmProxy.createOrUpdateUsingJsonObject(realm, json.getJSONObject("shareSettings"), update);
                ((com_belsatro_sdk_db_realm_model_app_BelsatroAppDataRealmProxyInterface) obj).realmSet$shareSettings(shareSettingsObj);
            }
        }
        if (json.has("splash")) {
            if (json.isNull("splash")) {
                ((com_belsatro_sdk_db_realm_model_app_BelsatroAppDataRealmProxyInterface) obj).realmSet$splash(null);
            } else {
                BelsatroSplashData splashObj = com_belsatro_sdk_db_realm_model_app_BelsatroSplashDataRealmProxy.createOrUpdateUsingJsonObject(realm, json.getJSONObject("splash"), update);
                ((com_belsatro_sdk_db_realm_model_app_BelsatroAppDataRealmProxyInterface) obj).realmSet$splash(splashObj);
            }
        }
        if (json.has("studioAppProfile")) {
            if (json.isNull("studioAppProfile")) {
                ((com_belsatro_sdk_db_realm_model_app_BelsatroAppDataRealmProxyInterface) obj).realmSet$studioAppProfile(null);
            } else {
                StudioAppProfile studioAppProfileObj = com_belsatro_sdk_db_realm_model_app_StudioAppProfileRealmProxy.createOrUpdateUsingJsonObject(realm, json.getJSONObject("studioAppProfile"), update);
                ((com_belsatro_sdk_db_realm_model_app_BelsatroAppDataRealmProxyInterface) obj).realmSet$studioAppProfile(studioAppProfileObj);
            }
        }
        if (json.has("title")) {
            if (json.isNull("title")) {
                ((com_belsatro_sdk_db_realm_model_app_BelsatroAppDataRealmProxyInterface) obj).realmSet$title(null);
            } else {
                ((com_belsatro_sdk_db_realm_model_app_BelsatroAppDataRealmProxyInterface) obj).realmSet$title((String) json.getString("title"));
            }
        }
        if (json.has("toolbarData")) {
            if (json.isNull("toolbarData")) {
                ((com_belsatro_sdk_db_realm_model_app_BelsatroAppDataRealmProxyInterface) obj).realmSet$toolbarData(null);
            } else {
                BelsatroToolbarData toolbarDataObj = com_belsatro_sdk_db_realm_model_app_BelsatroToolbarDataRealmProxy.createOrUpdateUsingJsonObject(realm, json.getJSONObject("toolbarData"), update);
                ((com_belsatro_sdk_db_realm_model_app_BelsatroAppDataRealmProxyInterface) obj).realmSet$toolbarData(toolbarDataObj);
            }
        }
        if (json.has("updatePolicy")) {
            if (json.isNull("updatePolicy")) {
                ((com_belsatro_sdk_db_realm_model_app_BelsatroAppDataRealmProxyInterface) obj).realmSet$updatePolicy(null);
            } else {
                BelsatroUpdatePolicy updatePolicyObj = com_belsatro_sdk_db_realm_model_app_BelsatroUpdatePolicyRealmProxy.createOrUpdateUsingJsonObject(realm, json.getJSONObject("updatePolicy"), update);
                ((com_belsatro_sdk_db_realm_model_app_BelsatroAppDataRealmProxyInterface) obj).realmSet$updatePolicy(updatePolicyObj);
            }
        }
        if (json.has("consent")) {
            if (json.isNull("consent")) {
                ((com_belsatro_sdk_db_realm_model_app_BelsatroAppDataRealmProxyInterface) obj).realmSet$consent(null);
            } else {
                ConsentSettingsData consentObj = com_belsatro_sdk_db_realm_model_consent_ConsentSettingsDataRealmProxy.createOrUpdateUsingJsonObject(realm, json.getJSONObject("consent"), update);
                ((com_belsatro_sdk_db_realm_model_app_BelsatroAppDataRealmProxyInterface) obj).realmSet$consent(consentObj);
            }
        }
        // A string is parsed with JsonUtils.stringToDate. Any other value is read as milliseconds
        // with getLong, so 1000 becomes one second after the epoch.
        if (json.has("updated")) {
            if (json.isNull("updated")) {
                ((com_belsatro_sdk_db_realm_model_app_BelsatroAppDataRealmProxyInterface) obj).realmSet$updated(null);
            } else {
                // get returns the raw value so its type can choose the branch. A value that is
                // neither a string nor a number makes getLong throw JSONException.
                Object timestamp = json.get("updated");
                if (timestamp instanceof String) {
                    ((com_belsatro_sdk_db_realm_model_app_BelsatroAppDataRealmProxyInterface) obj).realmSet$updated(JsonUtils.stringToDate((String) timestamp));
                } else {
                    ((com_belsatro_sdk_db_realm_model_app_BelsatroAppDataRealmProxyInterface) obj).realmSet$updated(new Date(json.getLong("updated")));
                }
            }
        }
        if (json.has("dictionary")) {
            if (json.isNull("dictionary")) {
                ((com_belsatro_sdk_db_realm_model_app_BelsatroAppDataRealmProxyInterface) obj).realmSet$dictionary(null);
            } else {
                BelsatroDictionaryData dictionaryObj = com_belsatro_sdk_db_realm_model_translations_BelsatroDictionaryDataRealmProxy.createOrUpdateUsingJsonObject(realm, json.getJSONObject("dictionary"), update);
                ((com_belsatro_sdk_db_realm_model_app_BelsatroAppDataRealmProxyInterface) obj).realmSet$dictionary(dictionaryObj);
            }
        }
        // Same date rules as updated: a string is parsed, and a number is taken as milliseconds.
        if (json.has("internalUpdateTime")) {
            if (json.isNull("internalUpdateTime")) {
                ((com_belsatro_sdk_db_realm_model_app_BelsatroAppDataRealmProxyInterface) obj).realmSet$internalUpdateTime(null);
            } else {
                Object timestamp = json.get("internalUpdateTime");
                if (timestamp instanceof String) {
                    ((com_belsatro_sdk_db_realm_model_app_BelsatroAppDataRealmProxyInterface) obj).realmSet$internalUpdateTime(JsonUtils.stringToDate((String) timestamp));
                } else {
                    ((com_belsatro_sdk_db_realm_model_app_BelsatroAppDataRealmProxyInterface) obj).realmSet$internalUpdateTime(new Date(json.getLong("internalUpdateTime")));
                }
            }
        }
        // On the update path this is the proxy for the matched row; on the create path it is the
        // new row's proxy.
        return obj;
    }

    /**
     * Reads one JSON object from the stream into an unmanaged BelsatroAppData and then stores it
     * with copyToRealmOrUpdate. A stored object with the same key is overwritten rather than
     * rejected. Names not listed here are skipped. A missing "key" is reported only after the
     * whole object has been read.
     */
    @SuppressWarnings("cast")
    public static BelsatroAppData createUsingJsonStream(Realm realm, JsonReader reader)
        throws IOException {
        boolean jsonHasPrimaryKey = false;
        // A plain unmanaged model, so the setters below store into the model's own fields.
        // realmSet$key here is the model's method, not this proxy's throwing one.
        final BelsatroAppData obj = new BelsatroAppData();
        reader.beginObject();
        while (reader.hasNext()) {
            String name = reader.nextName();
            if (name.equals("key")) {
                // The token is peeked first because a JSON null must be consumed with skipValue;
                // nextString would throw on it.
                if (reader.peek() == JsonToken.NULL) {
                    reader.skipValue();
                    ((com_belsatro_sdk_db_realm_model_app_BelsatroAppDataRealmProxyInterface) obj).realmSet$key(null);
                } else {
                    ((com_belsatro_sdk_db_realm_model_app_BelsatroAppDataRealmProxyInterface) obj).realmSet$key((String) reader.nextString());
                }
                // Set for a null key as well, so {"key":null} passes the check at the end and goes
                // on to copyToRealmOrUpdate with a null key.
                jsonHasPrimaryKey = true;
            } else if (name.equals("config")) {
                if (reader.peek() == JsonToken.NULL) {
                    reader.skipValue();
                    ((com_belsatro_sdk_db_realm_model_app_BelsatroAppDataRealmProxyInterface) obj).realmSet$config(null);
                } else {
                    // The nested call reads the whole nested object from the same reader and
                    // leaves it at this object's next name.
                    BelsatroAppConfig configObj = com_belsatro_sdk_db_realm_model_app_BelsatroAppConfigRealmProxy.createUsingJsonStream(realm, reader);
                    ((com_belsatro_sdk_db_realm_model_app_BelsatroAppDataRealmProxyInterface) obj).realmSet$config(configObj);
                }
            } else if (name.equals("customData")) {
                if (reader.peek() == JsonToken.NULL) {
                    reader.skipValue();
                    ((com_belsatro_sdk_db_realm_model_app_BelsatroAppDataRealmProxyInterface) obj).realmSet$customData(null);
                } else {
                    BelsatroCustomData customDataObj = com_belsatro_sdk_db_realm_BelsatroCustomDataRealmProxy.createUsingJsonStream(realm, reader);
                    ((com_belsatro_sdk_db_realm_model_app_BelsatroAppDataRealmProxyInterface) obj).realmSet$customData(customDataObj);
                }
            } else if (name.equals("defaultNavItem")) {
                if (reader.peek() == JsonToken.NULL) {
                    reader.skipValue();
                    ((com_belsatro_sdk_db_realm_model_app_BelsatroAppDataRealmProxyInterface) obj).realmSet$defaultNavItem(null);
                } else {
                    BelsatroNavigationData defaultNavItemObj = com_belsatro_sdk_db_realm_model_app_BelsatroNavigationDataRealmProxy.createUsingJsonStream(realm, reader);
                    ((com_belsatro_sdk_db_realm_model_app_BelsatroAppDataRealmProxyInterface) obj).realmSet$defaultNavItem(defaultNavItemObj);
                }
            } else if (name.equals("fallbackScreen")) {
                if (reader.peek() == JsonToken.NULL) {
                    reader.skipValue();
                    ((com_belsatro_sdk_db_realm_model_app_BelsatroAppDataRealmProxyInterface) obj).realmSet$fallbackScreen(null);
                } else {
                    ((com_belsatro_sdk_db_realm_model_app_BelsatroAppDataRealmProxyInterface) obj).realmSet$fallbackScreen((String) reader.nextString());
                }
            } else if (name.equals("image")) {
                if (reader.peek() == JsonToken.NULL) {
                    reader.skipValue();
                    ((com_belsatro_sdk_db_realm_model_app_BelsatroAppDataRealmProxyInterface) obj).realmSet$image(null);
                } else {
                    BelsatroImageData imageObj = com_belsatro_sdk_db_realm_model_image_BelsatroImageDataRealmProxy.createUsingJsonStream(realm, reader);
                    ((com_belsatro_sdk_db_realm_model_app_BelsatroAppDataRealmProxyInterface) obj).realmSet$image(imageObj);
                }
            } else if (name.equals("screens")) {
                if (reader.peek() == JsonToken.NULL) {
                    reader.skipValue();
                    ((com_belsatro_sdk_db_realm_model_app_BelsatroAppDataRealmProxyInterface) obj).realmSet$screens(null);
                } else {
                    ((com_belsatro_sdk_db_realm_model_app_BelsatroAppDataRealmProxyInterface) obj).realmSet$screens(new RealmList<BelsatroScreenData>());
                    // A new empty list is set before the array is read, and each parsed item is
                    // then appended through realmGet$screens in array order.
                    reader.beginArray();
                    while (reader.hasNext()) {
                        BelsatroScreenData item = com_belsatro_sdk_db_realm_model_app_BelsatroScreenDataRealmProxy.createUsingJsonStream(realm, reader);
                        ((com_belsatro_sdk_db_realm_model_app_BelsatroAppDataRealmProxyInterface) obj).realmGet$screens().add(item);
                    }
                    reader.endArray();
                }
            } else if (name.equals("shareSettings")) {
                if (reader.peek() == JsonToken.NULL) {
                    reader.skipValue();
                    ((com_belsatro_sdk_db_realm_model_app_BelsatroAppDataRealmProxyInterface) obj).realmSet$shareSettings(null);
                } else {
                    BelsatroShareSettings shareSettingsObj = com_belsatro_sdk_db_realm_model_app_BelsatroShareSettingsRealmProxy.createUsingJsonStream(realm, reader);
                    ((com_belsatro_sdk_db_realm_model_app_BelsatroAppDataRealmProxyInterface) obj).realmSet$shareSettings(shareSettingsObj);
                }
            } else if (name.equals("splash")) {
                if (reader.peek() == JsonToken.NULL) {
                    reader.skipValue();
                    ((com_belsatro_sdk_db_realm_model_app_BelsatroAppDataRealmProxyInterface) obj).realmSet$splash(null);
                } else {
                    BelsatroSplashData splashObj = com_belsatro_sdk_db_realm_model_app_BelsatroSplashDataRealmProxy.createUsingJsonStream(realm, reader);
                    ((com_belsatro_sdk_db_realm_model_app_BelsatroAppDataRealmProxyInterface) obj).realmSet$splash(splashObj);
                }
            } else if (name.equals("studioAppProfile")) {
                if (reader.peek() == JsonToken.NULL) {
                    reader.skipValue();
                    ((com_belsatro_sdk_db_realm_model_app_BelsatroAppDataRealmProxyInterface) obj).realmSet$studioAppProfile(null);
                } else {
                    StudioAppProfile studioAppProfileObj = com_belsatro_sdk_db_realm_model_app_StudioAppProfileRealmProxy.createUsingJsonStream(realm, reader);
                    ((com_belsatro_sdk_db_realm_model_app_BelsatroAppDataRealmProxyInterface) obj).realmSet$studioAppProfile(studioAppProfileObj);
                }
            } else if (name.equals("title")) {
                if (reader.peek() == JsonToken.NULL) {
                    reader.skipValue();
                    ((com_belsatro_sdk_db_realm_model_app_BelsatroAppDataRealmProxyInterface) obj).realmSet$title(null);
                } else {
                    ((com_belsatro_sdk_db_realm_model_app_BelsatroAppDataRealmProxyInterface) obj).realmSet$title((String) reader.nextString());
                }
            } else if (name.equals("toolbarData")) {
                if (reader.peek() == JsonToken.NULL) {
                    reader.skipValue();
                    ((com_belsatro_sdk_db_realm_model_app_BelsatroAppDataRealmProxyInterface) obj).realmSet$toolbarData(null);
                } else {
                    BelsatroToolbarData toolbarDataObj = com_belsatro_sdk_db_realm_model_app_BelsatroToolbarDataRealmProxy.createUsingJsonStream(realm, reader);
                    ((com_belsatro_sdk_db_realm_model_app_BelsatroAppDataRealmProxyInterface) obj).realmSet$toolbarData(toolbarDataObj);
                }
            } else if (name.equals("updatePolicy")) {
                if (reader.peek() == JsonToken.NULL) {
                    reader.skipValue();
                    ((com_belsatro_sdk_db_realm_model_app_BelsatroAppDataRealmProxyInterface) obj).realmSet$updatePolicy(null);
                } else {
                    BelsatroUpdatePolicy updatePolicyObj = com_belsatro_sdk_db_realm_model_app_BelsatroUpdatePolicyRealmProxy.createUsingJsonStream(realm, reader);
                    ((com_belsatro_sdk_db_realm_model_app_BelsatroAppDataRealmProxyInterface) obj).realmSet$updatePolicy(updatePolicyObj);
                }
            } else if (name.equals("consent")) {
                if (reader.peek() == JsonToken.NULL) {
                    reader.skipValue();
                    ((com_belsatro_sdk_db_realm_model_app_BelsatroAppDataRealmProxyInterface) obj).realmSet$consent(null);
                } else {
                    ConsentSettingsData consentObj = com_belsatro_sdk_db_realm_model_consent_ConsentSettingsDataRealmProxy.createUsingJsonStream(realm, reader);
                    ((com_belsatro_sdk_db_realm_model_app_BelsatroAppDataRealmProxyInterface) obj).realmSet$consent(consentObj);
                }
            } else if (name.equals("updated")) {
                // Three token cases: NULL clears the date, NUMBER is taken as milliseconds, and
                // anything else is read as a string for JsonUtils.stringToDate.
                if (reader.peek() == JsonToken.NULL) {
                    reader.skipValue();
                    ((com_belsatro_sdk_db_realm_model_app_BelsatroAppDataRealmProxyInterface) obj).realmSet$updated(null);
                } else if (reader.peek() == JsonToken.NUMBER) {
                    // Only numbers above -1 are stored. 0 gives the epoch, while -5 is read and
                    // dropped, leaving whatever value the field already had.
                    long timestamp = reader.nextLong();
                    if (timestamp > -1) {
                        ((com_belsatro_sdk_db_realm_model_app_BelsatroAppDataRealmProxyInterface) obj).realmSet$updated(new Date(timestamp));
                    }
                } else {
                    ((com_belsatro_sdk_db_realm_model_app_BelsatroAppDataRealmProxyInterface) obj).realmSet$updated(JsonUtils.stringToDate(reader.nextString()));
                }
            } else if (name.equals("dictionary")) {
                if (reader.peek() == JsonToken.NULL) {
                    reader.skipValue();
                    ((com_belsatro_sdk_db_realm_model_app_BelsatroAppDataRealmProxyInterface) obj).realmSet$dictionary(null);
                } else {
                    BelsatroDictionaryData dictionaryObj = com_belsatro_sdk_db_realm_model_translations_BelsatroDictionaryDataRealmProxy.createUsingJsonStream(realm, reader);
                    ((com_belsatro_sdk_db_realm_model_app_BelsatroAppDataRealmProxyInterface) obj).realmSet$dictionary(dictionaryObj);
                }
            } else if (name.equals("internalUpdateTime")) {
                if (reader.peek() == JsonToken.NULL) {
                    reader.skipValue();
                    ((com_belsatro_sdk_db_realm_model_app_BelsatroAppDataRealmProxyInterface) obj).realmSet$internalUpdateTime(null);
                } else if (reader.peek() == JsonToken.NUMBER) {
                    // Same rule as for updated: a negative number is consumed but not stored.
                    long timestamp = reader.nextLong();
                    if (timestamp > -1) {
                        ((com_belsatro_sdk_db_realm_model_app_BelsatroAppDataRealmProxyInterface) obj).realmSet$internalUpdateTime(new Date(timestamp));
                    }
                } else {
                    ((com_belsatro_sdk_db_realm_model_app_BelsatroAppDataRealmProxyInterface) obj).realmSet$internalUpdateTime(JsonUtils.stringToDate(reader.nextString()));
                }
            } else {
                // Unknown names are skipped together with their whole value, nested objects
                // included.
                reader.skipValue();
            }
        }
        reader.endObject();
        // Checked only after endObject, so the reader has consumed the whole object even when this
        // throws.
        if (!jsonHasPrimaryKey) {
            throw new IllegalArgumentException("JSON object doesn't have the primary key field 'key'.");
        }
        // The managed object returned by copyToRealmOrUpdate, not obj, is what callers receive.
        return realm.copyToRealmOrUpdate(obj);
    }

    /**
     * Binds a new proxy to an existing row. The context is filled for the constructor with
     * acceptDefaultValue false and cleared afterwards, so model defaults leave the row untouched.
     */
    public static com_belsatro_sdk_db_realm_model_app_BelsatroAppDataRealmProxy newProxyInstance(BaseRealm realm, Row row) {
        final BaseRealm.RealmObjectContext objectContext = BaseRealm.objectContext.get();
        objectContext.set(realm, row, realm.getSchema().getColumnInfo(BelsatroAppData.class), false, Collections.<String>emptyList());
        com_belsatro_sdk_db_realm_model_app_BelsatroAppDataRealmProxy obj = new com_belsatro_sdk_db_realm_model_app_BelsatroAppDataRealmProxy();
        objectContext.clear();
        return obj;
    }

    /**
     * Returns a managed BelsatroAppData for the given object. An unfrozen proxy from a Realm on
     * another thread is rejected. One already in a Realm with this path is returned unchanged.
     * Frozen objects always take the copy path. With update true, a stored row with the same key
     * is overwritten through update; otherwise copy makes a new row.
     */
    public static BelsatroAppData copyOrUpdate(Realm realm, BelsatroAppDataColumnInfo columnInfo, BelsatroAppData object, boolean update, Map<RealmModel,RealmObjectProxy> cache, Set<ImportFlag> flags) {
        // Frozen objects skip this shortcut and fall through to the cache and copy logic below.
        if (object instanceof RealmObjectProxy && !RealmObject.isFrozen(object)) {
            RealmObjectProxy proxy = (RealmObjectProxy) object;
            if (proxy.realmGet$proxyState().getRealm$realm() != null) {
                final BaseRealm otherRealm = proxy.realmGet$proxyState().getRealm$realm();
                // A live proxy from another thread cannot be read here, so it is rejected before
                // any row is touched.
                if (otherRealm.threadId != realm.threadId) {
                    throw new IllegalArgumentException("Objects which belong to Realm instances in other threads cannot be copied into this Realm instance.");
                }
                // The same path means the object already lives in this file, so it is returned as
                // it is, without a copy.
                if (otherRealm.getPath().equals(realm.getPath())) {
                    return object;
                }
            }
        }
        final BaseRealm.RealmObjectContext objectContext = BaseRealm.objectContext.get();
        // The cache maps source objects to managed results already made in this call tree. A hit
        // returns that result, which also ends cycles.
        RealmObjectProxy cachedRealmObject = (RealmObjectProxy) cache.get(object);
        if (cachedRealmObject != null) {
            return (BelsatroAppData) cachedRealmObject;
        }

        BelsatroAppData realmObject = null;
        boolean canUpdate = update;
        if (canUpdate) {
            Table table = realm.getTable(BelsatroAppData.class);
            long pkColumnKey = columnInfo.keyColKey;
            long colKey = Table.NO_MATCH;
            String value = ((com_belsatro_sdk_db_realm_model_app_BelsatroAppDataRealmProxyInterface) object).realmGet$key();
            // A null key is a valid key, and findFirstNull finds the row that holds it.
            if (value == null) {
                colKey = table.findFirstNull(pkColumnKey);
            } else {
                colKey = table.findFirstString(pkColumnKey, value);
            }
            if (colKey == Table.NO_MATCH) {
                // No matching row, so copy is used instead. update is still passed along, so
                // nested objects can merge with stored rows.
                canUpdate = false;
            } else {
                try {
                    objectContext.set(realm, table.getUncheckedRow(colKey), columnInfo, false, Collections.<String> emptyList());
                    realmObject = new com_belsatro_sdk_db_realm_model_app_BelsatroAppDataRealmProxy();
                    // Cached before update runs, so a nested object that points back to this one
                    // reuses this proxy instead of recursing.
                    cache.put(object, (RealmObjectProxy) realmObject);
                } finally {
                    objectContext.clear();
                }
            }
        }

        // update rewrites the matched row in place, while copy builds a new row from newObject.
        return (canUpdate) ? update(realm, columnInfo, realmObject, object, cache, flags) : copy(realm, columnInfo, object, update, cache, flags);
    }

    public static BelsatroAppData copy(Realm realm, BelsatroAppDataColumnInfo columnInfo, BelsatroAppData newObject, boolean update, Map<RealmModel,RealmObjectProxy> cache, Set<ImportFlag> flags) {
        // Same cache check as copyOrUpdate, for callers that reach copy directly.
        RealmObjectProxy cachedRealmObject = (RealmObjectProxy) cache.get(newObject);
        if (cachedRealmObject != null) {
            return (BelsatroAppData) cachedRealmObject;
        }

        // Plain values are queued on the builder and written in one createNewObject call. The
        // links are set afterwards on the new proxy.
        OsObjectBuilder builder = new OsObjectBuilder(realm.getTable(BelsatroAppData.class), flags);

        // Add all non-"object reference" fields
        builder.addString(columnInfo.keyColKey, ((com_belsatro_sdk_db_realm_model_app_BelsatroAppDataRealmProxyInterface) newObject).realmGet$key());
        builder.addString(columnInfo.fallbackScreenColKey, ((com_belsatro_sdk_db_realm_model_app_BelsatroAppDataRealmProxyInterface) newObject).realmGet$fallbackScreen());
        builder.addString(columnInfo.titleColKey, ((com_belsatro_sdk_db_realm_model_app_BelsatroAppDataRealmProxyInterface) newObject).realmGet$title());
        builder.addDate(columnInfo.updatedColKey, ((com_belsatro_sdk_db_realm_model_app_BelsatroAppDataRealmProxyInterface) newObject).realmGet$updated());
        builder.addDate(columnInfo.internalUpdateTimeColKey, ((com_belsatro_sdk_db_realm_model_app_BelsatroAppDataRealmProxyInterface) newObject).realmGet$internalUpdateTime());

        // Create the underlying object and cache it before setting any object/objectlist references
        // This will allow us to break any circular dependencies by using the object cache.
        Row row = builder.createNewObject();
        // newProxyInstance binds the proxy with acceptDefaultValue false, and its constructor ends
        // construction mode. The setters below therefore write in normal mode and accept only
        // managed values.
        com_belsatro_sdk_db_realm_model_app_BelsatroAppDataRealmProxy realmObjectCopy = newProxyInstance(realm, row);
        cache.put(newObject, realmObjectCopy);

        // Finally add all fields that reference other Realm Objects, either directly or through a list
        BelsatroAppConfig configObj = ((com_belsatro_sdk_db_realm_model_app_BelsatroAppDataRealmProxyInterface) newObject).realmGet$config();
        // A null link is written as an explicit null, and a cached result is reused. Otherwise the
        // child's copyOrUpdate makes or finds the managed object, with this call's update flag.
        if (configObj == null) {
            ((com_belsatro_sdk_db_realm_model_app_BelsatroAppDataRealmProxyInterface) realmObjectCopy).realmSet$config(null);
        } else {
            BelsatroAppConfig cacheconfig = (BelsatroAppConfig) cache.get(configObj);
            if (cacheconfig != null) {
                ((com_belsatro_sdk_db_realm_model_app_BelsatroAppDataRealmProxyInterface) realmObjectCopy).realmSet$config(cacheconfig);
            } else {
                // Column info for the child type is fetched from the schema each time a child is
                // copied.
                com_belsatro_sdk_db_realm_model_app_BelsatroAppConfigRealmProxy.BelsatroAppConfigColumnInfo configColumnInfo = (com_belsatro_sdk_db_realm_model_app_BelsatroAppConfigRealmProxy.BelsatroAppConfigColumnInfo) realm.getSchema().getColumnInfo(BelsatroAppConfig.class);
                ((com_belsatro_sdk_db_realm_model_app_BelsatroAppDataRealmProxyInterface) realmObjectCopy).realmSet$config(com_belsatro_sdk_db_realm_model_app_BelsatroAppConfigRealmProxy.copyOrUpdate(realm, configColumnInfo, configObj, update, cache, flags));
            }
        }

        BelsatroCustomData customDataObj = ((com_belsatro_sdk_db_realm_model_app_BelsatroAppDataRealmProxyInterface) newObject).realmGet$customData();
        if (customDataObj == null) {
            ((com_belsatro_sdk_db_realm_model_app_BelsatroAppDataRealmProxyInterface) realmObjectCopy).realmSet$customData(null);
        } else {
            BelsatroCustomData cachecustomData = (BelsatroCustomData) cache.get(customDataObj);
            if (cachecustomData != null) {
                ((com_belsatro_sdk_db_realm_model_app_BelsatroAppDataRealmProxyInterface) realmObjectCopy).realmSet$customData(cachecustomData);
            } else {
                com_belsatro_sdk_db_realm_BelsatroCustomDataRealmProxy.BelsatroCustomDataColumnInfo customDataColumnInfo = (com_belsatro_sdk_db_realm_BelsatroCustomDataRealmProxy.BelsatroCustomDataColumnInfo) realm.getSchema().getColumnInfo(BelsatroCustomData.class);
                ((com_belsatro_sdk_db_realm_model_app_BelsatroAppDataRealmProxyInterface) realmObjectCopy).realmSet$customData(com_belsatro_sdk_db_realm_BelsatroCustomDataRealmProxy.copyOrUpdate(realm, customDataColumnInfo, customDataObj, update, cache, flags));
            }
        }

        BelsatroNavigationData defaultNavItemObj = ((com_belsatro_sdk_db_realm_model_app_BelsatroAppDataRealmProxyInterface) newObject).realmGet$defaultNavItem();
        if (defaultNavItemObj == null) {
            ((com_belsatro_sdk_db_realm_model_app_BelsatroAppDataRealmProxyInterface) realmObjectCopy).realmSet$defaultNavItem(null);
        } else {
            BelsatroNavigationData cachedefaultNavItem = (BelsatroNavigationData) cache.get(defaultNavItemObj);
            if (cachedefaultNavItem != null) {
                ((com_belsatro_sdk_db_realm_model_app_BelsatroAppDataRealmProxyInterface) realmObjectCopy).realmSet$defaultNavItem(cachedefaultNavItem);
            } else {
                com_belsatro_sdk_db_realm_model_app_BelsatroNavigationDataRealmProxy.BelsatroNavigationDataColumnInfo defaultNavItemColumnInfo = (com_belsatro_sdk_db_realm_model_app_BelsatroNavigationDataRealmProxy.BelsatroNavigationDataColumnInfo) realm.getSchema().getColumnInfo(BelsatroNavigationData.class);
                ((com_belsatro_sdk_db_realm_model_app_BelsatroAppDataRealmProxyInterface) realmObjectCopy).realmSet$defaultNavItem(com_belsatro_sdk_db_realm_model_app_BelsatroNavigationDataRealmProxy.copyOrUpdate(realm, defaultNavItemColumnInfo, defaultNavItemObj, update, cache, flags));
            }
        }

        BelsatroImageData imageObj = ((com_belsatro_sdk_db_realm_model_app_BelsatroAppDataRealmProxyInterface) newObject).realmGet$image();
        if (imageObj == null) {
            ((com_belsatro_sdk_db_realm_model_app_BelsatroAppDataRealmProxyInterface) realmObjectCopy).realmSet$image(null);
        } else {
            BelsatroImageData cacheimage = (BelsatroImageData) cache.get(imageObj);
            if (cacheimage != null) {
                ((com_belsatro_sdk_db_realm_model_app_BelsatroAppDataRealmProxyInterface) realmObjectCopy).realmSet$image(cacheimage);
            } else {
                com_belsatro_sdk_db_realm_model_image_BelsatroImageDataRealmProxy.BelsatroImageDataColumnInfo imageColumnInfo = (com_belsatro_sdk_db_realm_model_image_BelsatroImageDataRealmProxy.BelsatroImageDataColumnInfo) realm.getSchema().getColumnInfo(BelsatroImageData.class);
                ((com_belsatro_sdk_db_realm_model_app_BelsatroAppDataRealmProxyInterface) realmObjectCopy).realmSet$image(com_belsatro_sdk_db_realm_model_image_BelsatroImageDataRealmProxy.copyOrUpdate(realm, imageColumnInfo, imageObj, update, cache, flags));
            }
        }

        // A null source list leaves the new row's list empty. Otherwise items are copied in order,
        // each through the cache or through BelsatroScreenData's copyOrUpdate.
        RealmList<BelsatroScreenData> screensList = ((com_belsatro_sdk_db_realm_model_app_BelsatroAppDataRealmProxyInterface) newObject).realmGet$screens();
        if (screensList != null) {
            RealmList<BelsatroScreenData> screensRealmList = ((com_belsatro_sdk_db_realm_model_app_BelsatroAppDataRealmProxyInterface) realmObjectCopy).realmGet$screens();
            // The list belongs to a row created just above, and clearing it makes the result hold
            // exactly the source items.
            screensRealmList.clear();
            for (int i = 0; i < screensList.size(); i++) {
                BelsatroScreenData screensItem = screensList.get(i);
                BelsatroScreenData cachescreens = (BelsatroScreenData) cache.get(screensItem);
                if (cachescreens != null) {
                    screensRealmList.add(cachescreens);
                } else {
                    screensRealmList.add(com_belsatro_sdk_db_realm_model_app_BelsatroScreenDataRealmProxy.copyOrUpdate(realm, (com_belsatro_sdk_db_realm_model_app_BelsatroScreenDataRealmProxy.BelsatroScreenDataColumnInfo) realm.getSchema().getColumnInfo(BelsatroScreenData.class), screensItem, update, cache, flags));
                }
            }
        }

        BelsatroShareSettings shareSettingsObj = ((com_belsatro_sdk_db_realm_model_app_BelsatroAppDataRealmProxyInterface) newObject).realmGet$shareSettings();
        if (shareSettingsObj == null) {
            ((com_belsatro_sdk_db_realm_model_app_BelsatroAppDataRealmProxyInterface) realmObjectCopy).realmSet$shareSettings(null);
        } else {
            BelsatroShareSettings cacheshareSettings = (BelsatroShareSettings) cache.get(shareSettingsObj);
            if (cacheshareSettings != null) {
                ((com_belsatro_sdk_db_realm_model_app_BelsatroAppDataRealmProxyInterface) realmObjectCopy).realmSet$shareSettings(cacheshareSettings);
            } else {
                com_belsatro_sdk_db_realm_model_app_BelsatroShareSettingsRealmProxy.BelsatroShareSettingsColumnInfo shareSettingsColumnInfo = (com_belsatro_sdk_db_realm_model_app_BelsatroShareSettingsRealmProxy.BelsatroShareSettingsColumnInfo) realm.getSchema().getColumnInfo(BelsatroShareSettings.class);
                ((com_belsatro_sdk_db_realm_model_app_BelsatroAppDataRealmProxyInterface) realmObjectCopy).realmSet$shareSettings(com_belsatro_sdk_db_realm_model_app_BelsatroShareSettingsRealmProxy.copyOrUpdate(realm, shareSettingsColumnInfo, shareSettingsObj, update, cache, flags));
            }
        }

        BelsatroSplashData splashObj = ((com_belsatro_sdk_db_realm_model_app_BelsatroAppDataRealmProxyInterface) newObject).realmGet$splash();
        if (splashObj == null) {
            ((com_belsatro_sdk_db_realm_model_app_BelsatroAppDataRealmProxyInterface) realmObjectCopy).realmSet$splash(null);
        } else {
            BelsatroSplashData cachesplash = (BelsatroSplashData) cache.get(splashObj);
            if (cachesplash != null) {
                ((com_belsatro_sdk_db_realm_model_app_BelsatroAppDataRealmProxyInterface) realmObjectCopy).realmSet$splash(cachesplash);
            } else {
                com_belsatro_sdk_db_realm_model_app_BelsatroSplashDataRealmProxy.BelsatroSplashDataColumnInfo splashColumnInfo = (com_belsatro_sdk_db_realm_model_app_BelsatroSplashDataRealmProxy.BelsatroSplashDataColumnInfo) realm.getSchema().getColumnInfo(BelsatroSplashData.class);
                ((com_belsatro_sdk_db_realm_model_app_BelsatroAppDataRealmProxyInterface) realmObjectCopy).realmSet$splash(com_belsatro_sdk_db_realm_model_app_BelsatroSplashDataRealmProxy.copyOrUpdate(realm, splashColumnInfo, splashObj, update, cache, flags));
            }
        }

        StudioAppProfile studioAppProfileObj = ((com_belsatro_sdk_db_realm_model_app_BelsatroAppDataRealmProxyInterface) newObject).realmGet$studioAppProfile();
        if (studioAppProfileObj == null) {
            ((com_belsatro_sdk_db_realm_model_app_BelsatroAppDataRealmProxyInterface) realmObjectCopy).realmSet$studioAppProfile(null);
        } else {
            StudioAppProfile cachestudioAppProfile = (StudioAppProfile) cache.get(studioAppProfileObj);
            if (cachestudioAppProfile != null) {
                ((com_belsatro_sdk_db_realm_model_app_BelsatroAppDataRealmProxyInterface) realmObjectCopy).realmSet$studioAppProfile(cachestudioAppProfile);
            } else {
                com_belsatro_sdk_db_realm_model_app_StudioAppProfileRealmProxy.StudioAppProfileColumnInfo studioAppProfileColumnInfo = (com_belsatro_sdk_db_realm_model_app_StudioAppProfileRealmProxy.StudioAppProfileColumnInfo) realm.getSchema().getColumnInfo(StudioAppProfile.class);
                ((com_belsatro_sdk_db_realm_model_app_BelsatroAppDataRealmProxyInterface) realmObjectCopy).realmSet$studioAppProfile(com_belsatro_sdk_db_realm_model_app_StudioAppProfileRealmProxy.copyOrUpdate(realm, studioAppProfileColumnInfo, studioAppProfileObj, update, cache, flags));
            }
        }

        BelsatroToolbarData toolbarDataObj = ((com_belsatro_sdk_db_realm_model_app_BelsatroAppDataRealmProxyInterface) newObject).realmGet$toolbarData();
        if (toolbarDataObj == null) {
            ((com_belsatro_sdk_db_realm_model_app_BelsatroAppDataRealmProxyInterface) realmObjectCopy).realmSet$toolbarData(null);
        } else {
            BelsatroToolbarData cachetoolbarData = (BelsatroToolbarData) cache.get(toolbarDataObj);
            if (cachetoolbarData != null) {
                ((com_belsatro_sdk_db_realm_model_app_BelsatroAppDataRealmProxyInterface) realmObjectCopy).realmSet$toolbarData(cachetoolbarData);
            } else {
                com_belsatro_sdk_db_realm_model_app_BelsatroToolbarDataRealmProxy.BelsatroToolbarDataColumnInfo toolbarDataColumnInfo = (com_belsatro_sdk_db_realm_model_app_BelsatroToolbarDataRealmProxy.BelsatroToolbarDataColumnInfo) realm.getSchema().getColumnInfo(BelsatroToolbarData.class);
                ((com_belsatro_sdk_db_realm_model_app_BelsatroAppDataRealmProxyInterface) realmObjectCopy).realmSet$toolbarData(com_belsatro_sdk_db_realm_model_app_BelsatroToolbarDataRealmProxy.copyOrUpdate(realm, toolbarDataColumnInfo, toolbarDataObj, update, cache, flags));
            }
        }

        BelsatroUpdatePolicy updatePolicyObj = ((com_belsatro_sdk_db_realm_model_app_BelsatroAppDataRealmProxyInterface) newObject).realmGet$updatePolicy();
        if (updatePolicyObj == null) {
            ((com_belsatro_sdk_db_realm_model_app_BelsatroAppDataRealmProxyInterface) realmObjectCopy).realmSet$updatePolicy(null);
        } else {
            BelsatroUpdatePolicy cacheupdatePolicy = (BelsatroUpdatePolicy) cache.get(updatePolicyObj);
            if (cacheupdatePolicy != null) {
                ((com_belsatro_sdk_db_realm_model_app_BelsatroAppDataRealmProxyInterface) realmObjectCopy).realmSet$updatePolicy(cacheupdatePolicy);
            } else {
                com_belsatro_sdk_db_realm_model_app_BelsatroUpdatePolicyRealmProxy.BelsatroUpdatePolicyColumnInfo updatePolicyColumnInfo = (com_belsatro_sdk_db_realm_model_app_BelsatroUpdatePolicyRealmProxy.BelsatroUpdatePolicyColumnInfo) realm.getSchema().getColumnInfo(BelsatroUpdatePolicy.class);
                ((com_belsatro_sdk_db_realm_model_app_BelsatroAppDataRealmProxyInterface) realmObjectCopy).realmSet$updatePolicy(com_belsatro_sdk_db_realm_model_app_BelsatroUpdatePolicyRealmProxy.copyOrUpdate(realm, updatePolicyColumnInfo, updatePolicyObj, update, cache, flags));
            }
        }

        ConsentSettingsData consentObj = ((com_belsatro_sdk_db_realm_model_app_BelsatroAppDataRealmProxyInterface) newObject).realmGet$consent();
        if (consentObj == null) {
            ((com_belsatro_sdk_db_realm_model_app_BelsatroAppDataRealmProxyInterface) realmObjectCopy).realmSet$consent(null);
        } else {
            ConsentSettingsData cacheconsent = (ConsentSettingsData) cache.get(consentObj);
            if (cacheconsent != null) {
                ((com_belsatro_sdk_db_realm_model_app_BelsatroAppDataRealmProxyInterface) realmObjectCopy).realmSet$consent(cacheconsent);
            } else {
                com_belsatro_sdk_db_realm_model_consent_ConsentSettingsDataRealmProxy.ConsentSettingsDataColumnInfo consentColumnInfo = (com_belsatro_sdk_db_realm_model_consent_ConsentSettingsDataRealmProxy.ConsentSettingsDataColumnInfo) realm.getSchema().getColumnInfo(ConsentSettingsData.class);
                ((com_belsatro_sdk_db_realm_model_app_BelsatroAppDataRealmProxyInterface) realmObjectCopy).realmSet$consent(com_belsatro_sdk_db_realm_model_consent_ConsentSettingsDataRealmProxy.copyOrUpdate(realm, consentColumnInfo, consentObj, update, cache, flags));
            }
        }

        BelsatroDictionaryData dictionaryObj = ((com_belsatro_sdk_db_realm_model_app_BelsatroAppDataRealmProxyInterface) newObject).realmGet$dictionary();
        if (dictionaryObj == null) {
            ((com_belsatro_sdk_db_realm_model_app_BelsatroAppDataRealmProxyInterface) realmObjectCopy).realmSet$dictionary(null);
        } else {
            BelsatroDictionaryData cachedictionary = (BelsatroDictionaryData) cache.get(dictionaryObj);
            if (cachedictionary != null) {
                ((com_belsatro_sdk_db_realm_model_app_BelsatroAppDataRealmProxyInterface) realmObjectCopy).realmSet$dictionary(cachedictionary);
            } else {
                com_belsatro_sdk_db_realm_model_translations_BelsatroDictionaryDataRealmProxy.BelsatroDictionaryDataColumnInfo dictionaryColumnInfo = (com_belsatro_sdk_db_realm_model_translations_BelsatroDictionaryDataRealmProxy.BelsatroDictionaryDataColumnInfo) realm.getSchema().getColumnInfo(BelsatroDictionaryData.class);
                ((com_belsatro_sdk_db_realm_model_app_BelsatroAppDataRealmProxyInterface) realmObjectCopy).realmSet$dictionary(com_belsatro_sdk_db_realm_model_translations_BelsatroDictionaryDataRealmProxy.copyOrUpdate(realm, dictionaryColumnInfo, dictionaryObj, update, cache, flags));
            }
        }

        // The returned proxy is the one placed in the cache for newObject.
        return realmObjectCopy;
    }

    /**
     * Writes object as a new row and returns its object key; a live object already in this file
     * returns its own key at once. A stored row with the same key throws rather than being
     * changed. Only non-null values are written, since a new row starts with nulls and an empty
     * list. Links recurse through each child type's insert with the shared cache, which maps
     * source objects to row keys.
     */
    public static long insert(Realm realm, BelsatroAppData object, Map<RealmModel,Long> cache) {
        if (object instanceof RealmObjectProxy && !RealmObject.isFrozen(object) && ((RealmObjectProxy) object).realmGet$proxyState().getRealm$realm() != null && ((RealmObjectProxy) object).realmGet$proxyState().getRealm$realm().getPath().equals(realm.getPath())) {
            return ((RealmObjectProxy) object).realmGet$proxyState().getRow$realm().getObjectKey();
        }
        Table table = realm.getTable(BelsatroAppData.class);
        long tableNativePtr = table.getNativePtr();
        BelsatroAppDataColumnInfo columnInfo = (BelsatroAppDataColumnInfo) realm.getSchema().getColumnInfo(BelsatroAppData.class);
        long pkColumnKey = columnInfo.keyColKey;
        String primaryKeyValue = ((com_belsatro_sdk_db_realm_model_app_BelsatroAppDataRealmProxyInterface) object).realmGet$key();
        long rowIndex = Table.NO_MATCH;
        if (primaryKeyValue == null) {
            rowIndex = Table.nativeFindFirstNull(tableNativePtr, pkColumnKey);
        } else {
            rowIndex = Table.nativeFindFirstString(tableNativePtr, pkColumnKey, primaryKeyValue);
        }
        // No row has this key yet, so createRowWithPrimaryKey makes one holding the key.
        if (rowIndex == Table.NO_MATCH) {
            rowIndex = OsObject.createRowWithPrimaryKey(table, pkColumnKey, primaryKeyValue);
        } else {
            // A duplicate key throws before any value of this object is written.
            Table.throwDuplicatePrimaryKeyException(primaryKeyValue);
        }
        // Recorded before children are written, so a child that links back to this object finds
        // its key in the cache instead of inserting it again.
        cache.put(object, rowIndex);
        BelsatroAppConfig configObj = ((com_belsatro_sdk_db_realm_model_app_BelsatroAppDataRealmProxyInterface) object).realmGet$config();
        if (configObj != null) {
            Long cacheconfig = cache.get(configObj);
            if (cacheconfig == null) {
                cacheconfig = com_belsatro_sdk_db_realm_model_app_BelsatroAppConfigRealmProxy.insert(realm, configObj, cache);
            }
            // The final false marks an ordinary write, not a default value.
            Table.nativeSetLink(tableNativePtr, columnInfo.configColKey, rowIndex, cacheconfig, false);
        }
        BelsatroCustomData customDataObj = ((com_belsatro_sdk_db_realm_model_app_BelsatroAppDataRealmProxyInterface) object).realmGet$customData();
        if (customDataObj != null) {
            Long cachecustomData = cache.get(customDataObj);
            if (cachecustomData == null) {
                cachecustomData = com_belsatro_sdk_db_realm_BelsatroCustomDataRealmProxy.insert(realm, customDataObj, cache);
            }
            Table.nativeSetLink(tableNativePtr, columnInfo.customDataColKey, rowIndex, cachecustomData, false);
        }
        BelsatroNavigationData defaultNavItemObj = ((com_belsatro_sdk_db_realm_model_app_BelsatroAppDataRealmProxyInterface) object).realmGet$defaultNavItem();
        if (defaultNavItemObj != null) {
            Long cachedefaultNavItem = cache.get(defaultNavItemObj);
            if (cachedefaultNavItem == null) {
                cachedefaultNavItem = com_belsatro_sdk_db_realm_model_app_BelsatroNavigationDataRealmProxy.insert(realm, defaultNavItemObj, cache);
            }
            Table.nativeSetLink(tableNativePtr, columnInfo.defaultNavItemColKey, rowIndex, cachedefaultNavItem, false);
        }
        String realmGet$fallbackScreen = ((com_belsatro_sdk_db_realm_model_app_BelsatroAppDataRealmProxyInterface) object).realmGet$fallbackScreen();
        if (realmGet$fallbackScreen != null) {
            Table.nativeSetString(tableNativePtr, columnInfo.fallbackScreenColKey, rowIndex, realmGet$fallbackScreen, false);
        }
        BelsatroImageData imageObj = ((com_belsatro_sdk_db_realm_model_app_BelsatroAppDataRealmProxyInterface) object).realmGet$image();
        if (imageObj != null) {
            Long cacheimage = cache.get(imageObj);
            if (cacheimage == null) {
                cacheimage = com_belsatro_sdk_db_realm_model_image_BelsatroImageDataRealmProxy.insert(realm, imageObj, cache);
            }
            Table.nativeSetLink(tableNativePtr, columnInfo.imageColKey, rowIndex, cacheimage, false);
        }
        RealmList<BelsatroScreenData> screensList = ((com_belsatro_sdk_db_realm_model_app_BelsatroAppDataRealmProxyInterface) object).realmGet$screens();
        if (screensList != null) {
            // The OsList wraps the new row's empty list, and items are appended in source order.
            // An item that appears twice gives two entries pointing to one row.
            OsList screensOsList = new OsList(table.getUncheckedRow(rowIndex), columnInfo.screensColKey);
            for (BelsatroScreenData screensItem : screensList) {
                Long cacheItemIndexscreens = cache.get(screensItem);
                if (cacheItemIndexscreens == null) {
                    cacheItemIndexscreens = com_belsatro_sdk_db_realm_model_app_BelsatroScreenDataRealmProxy.insert(realm, screensItem, cache);
                }
                screensOsList.addRow(cacheItemIndexscreens);
            }
        }
        BelsatroShareSettings shareSettingsObj = ((com_belsatro_sdk_db_realm_model_app_BelsatroAppDataRealmProxyInterface) object).realmGet$shareSettings();
        if (shareSettingsObj != null) {
            Long cacheshareSettings = cache.get(shareSettingsObj);
            if (cacheshareSettings == null) {
                cacheshareSettings = com_belsatro_sdk_db_realm_model_app_BelsatroShareSettingsRealmProxy.insert(realm, shareSettingsObj, cache);
            }
            Table.nativeSetLink(tableNativePtr, columnInfo.shareSettingsColKey, rowIndex, cacheshareSettings, false);
        }
        BelsatroSplashData splashObj = ((com_belsatro_sdk_db_realm_model_app_BelsatroAppDataRealmProxyInterface) object).realmGet$splash();
        if (splashObj != null) {
            Long cachesplash = cache.get(splashObj);
            if (cachesplash == null) {
                cachesplash = com_belsatro_sdk_db_realm_model_app_BelsatroSplashDataRealmProxy.insert(realm, splashObj, cache);
            }
            Table.nativeSetLink(tableNativePtr, columnInfo.splashColKey, rowIndex, cachesplash, false);
        }
        StudioAppProfile studioAppProfileObj = ((com_belsatro_sdk_db_realm_model_app_BelsatroAppDataRealmProxyInterface) object).realmGet$studioAppProfile();
        if (studioAppProfileObj != null) {
            Long cachestudioAppProfile = cache.get(studioAppProfileObj);
            if (cachestudioAppProfile == null) {
                cachestudioAppProfile = com_belsatro_sdk_db_realm_model_app_StudioAppProfileRealmProxy.insert(realm, studioAppProfileObj, cache);
            }
            Table.nativeSetLink(tableNativePtr, columnInfo.studioAppProfileColKey, rowIndex, cachestudioAppProfile, false);
        }
        String realmGet$title = ((com_belsatro_sdk_db_realm_model_app_BelsatroAppDataRealmProxyInterface) object).realmGet$title();
        if (realmGet$title != null) {
            Table.nativeSetString(tableNativePtr, columnInfo.titleColKey, rowIndex, realmGet$title, false);
        }
        BelsatroToolbarData toolbarDataObj = ((com_belsatro_sdk_db_realm_model_app_BelsatroAppDataRealmProxyInterface) object).realmGet$toolbarData();
        if (toolbarDataObj != null) {
            Long cachetoolbarData = cache.get(toolbarDataObj);
            if (cachetoolbarData == null) {
                cachetoolbarData = com_belsatro_sdk_db_realm_model_app_BelsatroToolbarDataRealmProxy.insert(realm, toolbarDataObj, cache);
            }
            Table.nativeSetLink(tableNativePtr, columnInfo.toolbarDataColKey, rowIndex, cachetoolbarData, false);
        }
        BelsatroUpdatePolicy updatePolicyObj = ((com_belsatro_sdk_db_realm_model_app_BelsatroAppDataRealmProxyInterface) object).realmGet$updatePolicy();
        if (updatePolicyObj != null) {
            Long cacheupdatePolicy = cache.get(updatePolicyObj);
            if (cacheupdatePolicy == null) {
                cacheupdatePolicy = com_belsatro_sdk_db_realm_model_app_BelsatroUpdatePolicyRealmProxy.insert(realm, updatePolicyObj, cache);
            }
            Table.nativeSetLink(tableNativePtr, columnInfo.updatePolicyColKey, rowIndex, cacheupdatePolicy, false);
        }
        ConsentSettingsData consentObj = ((com_belsatro_sdk_db_realm_model_app_BelsatroAppDataRealmProxyInterface) object).realmGet$consent();
        if (consentObj != null) {
            Long cacheconsent = cache.get(consentObj);
            if (cacheconsent == null) {
                cacheconsent = com_belsatro_sdk_db_realm_model_consent_ConsentSettingsDataRealmProxy.insert(realm, consentObj, cache);
            }
            Table.nativeSetLink(tableNativePtr, columnInfo.consentColKey, rowIndex, cacheconsent, false);
        }
        Date realmGet$updated = ((com_belsatro_sdk_db_realm_model_app_BelsatroAppDataRealmProxyInterface) object).realmGet$updated();
        if (realmGet$updated != null) {
            Table.nativeSetTimestamp(tableNativePtr, columnInfo.updatedColKey, rowIndex, realmGet$updated.getTime(), false);
        }
        BelsatroDictionaryData dictionaryObj = ((com_belsatro_sdk_db_realm_model_app_BelsatroAppDataRealmProxyInterface) object).realmGet$dictionary();
        if (dictionaryObj != null) {
            Long cachedictionary = cache.get(dictionaryObj);
            if (cachedictionary == null) {
                cachedictionary = com_belsatro_sdk_db_realm_model_translations_BelsatroDictionaryDataRealmProxy.insert(realm, dictionaryObj, cache);
            }
            Table.nativeSetLink(tableNativePtr, columnInfo.dictionaryColKey, rowIndex, cachedictionary, false);
        }
        Date realmGet$internalUpdateTime = ((com_belsatro_sdk_db_realm_model_app_BelsatroAppDataRealmProxyInterface) object).realmGet$internalUpdateTime();
        if (realmGet$internalUpdateTime != null) {
            Table.nativeSetTimestamp(tableNativePtr, columnInfo.internalUpdateTimeColKey, rowIndex, realmGet$internalUpdateTime.getTime(), false);
        }
        return rowIndex;
    }

    /**
     * Bulk form of insert. The table, its native pointer and the column info are fetched once for
     * all objects, and each object then goes through the same steps as the single insert.
     */
    public static void insert(Realm realm, Iterator<? extends RealmModel> objects, Map<RealmModel,Long> cache) {
        Table table = realm.getTable(BelsatroAppData.class);
        long tableNativePtr = table.getNativePtr();
        BelsatroAppDataColumnInfo columnInfo = (BelsatroAppDataColumnInfo) realm.getSchema().getColumnInfo(BelsatroAppData.class);
        long pkColumnKey = columnInfo.keyColKey;
        BelsatroAppData object = null;
        while (objects.hasNext()) {
            object = (BelsatroAppData) objects.next();
            // An object already written earlier in this call is skipped, so repeats in the
            // iterator are written once.
            if(cache.containsKey(object)) {
                continue;
            }
            // A live object of this file is only recorded with its existing key; nothing is
            // written for it.
            if (object instanceof RealmObjectProxy && !RealmObject.isFrozen(object) && ((RealmObjectProxy) object).realmGet$proxyState().getRealm$realm() != null && ((RealmObjectProxy) object).realmGet$proxyState().getRealm$realm().getPath().equals(realm.getPath())) {
                cache.put(object, ((RealmObjectProxy) object).realmGet$proxyState().getRow$realm().getObjectKey());
                continue;
            }
            String primaryKeyValue = ((com_belsatro_sdk_db_realm_model_app_BelsatroAppDataRealmProxyInterface) object).realmGet$key();
            long rowIndex = Table.NO_MATCH;
            if (primaryKeyValue == null) {
                rowIndex = Table.nativeFindFirstNull(tableNativePtr, pkColumnKey);
            } else {
                rowIndex = Table.nativeFindFirstString(tableNativePtr, pkColumnKey, primaryKeyValue);
            }
            if (rowIndex == Table.NO_MATCH) {
                rowIndex = OsObject.createRowWithPrimaryKey(table, pkColumnKey, primaryKeyValue);
            } else {
                // A duplicate key throws and ends the loop. Objects earlier in the iterator have
                // already been written by then.
                Table.throwDuplicatePrimaryKeyException(primaryKeyValue);
            }
            cache.put(object, rowIndex);
            BelsatroAppConfig configObj = ((com_belsatro_sdk_db_realm_model_app_BelsatroAppDataRealmProxyInterface) object).realmGet$config();
            if (configObj != null) {
                Long cacheconfig = cache.get(configObj);
                if (cacheconfig == null) {
                    cacheconfig = com_belsatro_sdk_db_realm_model_app_BelsatroAppConfigRealmProxy.insert(realm, configObj, cache);
                }
                Table.nativeSetLink(tableNativePtr, columnInfo.configColKey, rowIndex, cacheconfig, false);
            }
            BelsatroCustomData customDataObj = ((com_belsatro_sdk_db_realm_model_app_BelsatroAppDataRealmProxyInterface) object).realmGet$customData();
            if (customDataObj != null) {
                Long cachecustomData = cache.get(customDataObj);
                if (cachecustomData == null) {
                    cachecustomData = com_belsatro_sdk_db_realm_BelsatroCustomDataRealmProxy.insert(realm, customDataObj, cache);
                }
                Table.nativeSetLink(tableNativePtr, columnInfo.customDataColKey, rowIndex, cachecustomData, false);
            }
            BelsatroNavigationData defaultNavItemObj = ((com_belsatro_sdk_db_realm_model_app_BelsatroAppDataRealmProxyInterface) object).realmGet$defaultNavItem();
            if (defaultNavItemObj != null) {
                Long cachedefaultNavItem = cache.get(defaultNavItemObj);
                if (cachedefaultNavItem == null) {
                    cachedefaultNavItem = com_belsatro_sdk_db_realm_model_app_BelsatroNavigationDataRealmProxy.insert(realm, defaultNavItemObj, cache);
                }
                Table.nativeSetLink(tableNativePtr, columnInfo.defaultNavItemColKey, rowIndex, cachedefaultNavItem, false);
            }
            String realmGet$fallbackScreen = ((com_belsatro_sdk_db_realm_model_app_BelsatroAppDataRealmProxyInterface) object).realmGet$fallbackScreen();
            if (realmGet$fallbackScreen != null) {
                Table.nativeSetString(tableNativePtr, columnInfo.fallbackScreenColKey, rowIndex, realmGet$fallbackScreen, false);
            }
            BelsatroImageData imageObj = ((com_belsatro_sdk_db_realm_model_app_BelsatroAppDataRealmProxyInterface) object).realmGet$image();
            if (imageObj != null) {
                Long cacheimage = cache.get(imageObj);
                if (cacheimage == null) {
                    cacheimage = com_belsatro_sdk_db_realm_model_image_BelsatroImageDataRealmProxy.insert(realm, imageObj, cache);
                }
                Table.nativeSetLink(tableNativePtr, columnInfo.imageColKey, rowIndex, cacheimage, false);
            }
            RealmList<BelsatroScreenData> screensList = ((com_belsatro_sdk_db_realm_model_app_BelsatroAppDataRealmProxyInterface) object).realmGet$screens();
            if (screensList != null) {
                OsList screensOsList = new OsList(table.getUncheckedRow(rowIndex), columnInfo.screensColKey);
                for (BelsatroScreenData screensItem : screensList) {
                    Long cacheItemIndexscreens = cache.get(screensItem);
                    if (cacheItemIndexscreens == null) {
                        cacheItemIndexscreens = com_belsatro_sdk_db_realm_model_app_BelsatroScreenDataRealmProxy.insert(realm, screensItem, cache);
                    }
                    screensOsList.addRow(cacheItemIndexscreens);
                }
            }
            BelsatroShareSettings shareSettingsObj = ((com_belsatro_sdk_db_realm_model_app_BelsatroAppDataRealmProxyInterface) object).realmGet$shareSettings();
            if (shareSettingsObj != null) {
                Long cacheshareSettings = cache.get(shareSettingsObj);
                if (cacheshareSettings == null) {
                    cacheshareSettings = com_belsatro_sdk_db_realm_model_app_BelsatroShareSettingsRealmProxy.insert(realm, shareSettingsObj, cache);
                }
                Table.nativeSetLink(tableNativePtr, columnInfo.shareSettingsColKey, rowIndex, cacheshareSettings, false);
            }
            BelsatroSplashData splashObj = ((com_belsatro_sdk_db_realm_model_app_BelsatroAppDataRealmProxyInterface) object).realmGet$splash();
            if (splashObj != null) {
                Long cachesplash = cache.get(splashObj);
                if (cachesplash == null) {
                    cachesplash = com_belsatro_sdk_db_realm_model_app_BelsatroSplashDataRealmProxy.insert(realm, splashObj, cache);
                }
                Table.nativeSetLink(tableNativePtr, columnInfo.splashColKey, rowIndex, cachesplash, false);
            }
            StudioAppProfile studioAppProfileObj = ((com_belsatro_sdk_db_realm_model_app_BelsatroAppDataRealmProxyInterface) object).realmGet$studioAppProfile();
            if (studioAppProfileObj != null) {
                Long cachestudioAppProfile = cache.get(studioAppProfileObj);
                if (cachestudioAppProfile == null) {
                    cachestudioAppProfile = com_belsatro_sdk_db_realm_model_app_StudioAppProfileRealmProxy.insert(realm, studioAppProfileObj, cache);
                }
                Table.nativeSetLink(tableNativePtr, columnInfo.studioAppProfileColKey, rowIndex, cachestudioAppProfile, false);
            }
            String realmGet$title = ((com_belsatro_sdk_db_realm_model_app_BelsatroAppDataRealmProxyInterface) object).realmGet$title();
            if (realmGet$title != null) {
                Table.nativeSetString(tableNativePtr, columnInfo.titleColKey, rowIndex, realmGet$title, false);
            }
            BelsatroToolbarData toolbarDataObj = ((com_belsatro_sdk_db_realm_model_app_BelsatroAppDataRealmProxyInterface) object).realmGet$toolbarData();
            if (toolbarDataObj != null) {
                Long cachetoolbarData = cache.get(toolbarDataObj);
                if (cachetoolbarData == null) {
                    cachetoolbarData = com_belsatro_sdk_db_realm_model_app_BelsatroToolbarDataRealmProxy.insert(realm, toolbarDataObj, cache);
                }
                Table.nativeSetLink(tableNativePtr, columnInfo.toolbarDataColKey, rowIndex, cachetoolbarData, false);
            }
            BelsatroUpdatePolicy updatePolicyObj = ((com_belsatro_sdk_db_realm_model_app_BelsatroAppDataRealmProxyInterface) object).realmGet$updatePolicy();
            if (updatePolicyObj != null) {
                Long cacheupdatePolicy = cache.get(updatePolicyObj);
                if (cacheupdatePolicy == null) {
                    cacheupdatePolicy = com_belsatro_sdk_db_realm_model_app_BelsatroUpdatePolicyRealmProxy.insert(realm, updatePolicyObj, cache);
                }
                Table.nativeSetLink(tableNativePtr, columnInfo.updatePolicyColKey, rowIndex, cacheupdatePolicy, false);
            }
            ConsentSettingsData consentObj = ((com_belsatro_sdk_db_realm_model_app_BelsatroAppDataRealmProxyInterface) object).realmGet$consent();
            if (consentObj != null) {
                Long cacheconsent = cache.get(consentObj);
                if (cacheconsent == null) {
                    cacheconsent = com_belsatro_sdk_db_realm_model_consent_ConsentSettingsDataRealmProxy.insert(realm, consentObj, cache);
                }
                Table.nativeSetLink(tableNativePtr, columnInfo.consentColKey, rowIndex, cacheconsent, false);
            }
            Date realmGet$updated = ((com_belsatro_sdk_db_realm_model_app_BelsatroAppDataRealmProxyInterface) object).realmGet$updated();
            if (realmGet$updated != null) {
                Table.nativeSetTimestamp(tableNativePtr, columnInfo.updatedColKey, rowIndex, realmGet$updated.getTime(), false);
            }
            BelsatroDictionaryData dictionaryObj = ((com_belsatro_sdk_db_realm_model_app_BelsatroAppDataRealmProxyInterface) object).realmGet$dictionary();
            if (dictionaryObj != null) {
                Long cachedictionary = cache.get(dictionaryObj);
                if (cachedictionary == null) {
                    cachedictionary = com_belsatro_sdk_db_realm_model_translations_BelsatroDictionaryDataRealmProxy.insert(realm, dictionaryObj, cache);
                }
                Table.nativeSetLink(tableNativePtr, columnInfo.dictionaryColKey, rowIndex, cachedictionary, false);
            }
            Date realmGet$internalUpdateTime = ((com_belsatro_sdk_db_realm_model_app_BelsatroAppDataRealmProxyInterface) object).realmGet$internalUpdateTime();
            if (realmGet$internalUpdateTime != null) {
                Table.nativeSetTimestamp(tableNativePtr, columnInfo.internalUpdateTimeColKey, rowIndex, realmGet$internalUpdateTime.getTime(), false);
            }
        }
    }

    /**
     * Upsert: a stored row with the same key is reused, otherwise one is created. Unlike insert,
     * every property is written, nulls included, so values left on a reused row are cleared. Links
     * recurse through each child's insertOrUpdate with the shared cache. Returns the row's object
     * key.
     */
    public static long insertOrUpdate(Realm realm, BelsatroAppData object, Map<RealmModel,Long> cache) {
        if (object instanceof RealmObjectProxy && !RealmObject.isFrozen(object) && ((RealmObjectProxy) object).realmGet$proxyState().getRealm$realm() != null && ((RealmObjectProxy) object).realmGet$proxyState().getRealm$realm().getPath().equals(realm.getPath())) {
            return ((RealmObjectProxy) object).realmGet$proxyState().getRow$realm().getObjectKey();
        }
        Table table = realm.getTable(BelsatroAppData.class);
        long tableNativePtr = table.getNativePtr();
        BelsatroAppDataColumnInfo columnInfo = (BelsatroAppDataColumnInfo) realm.getSchema().getColumnInfo(BelsatroAppData.class);
        long pkColumnKey = columnInfo.keyColKey;
        String primaryKeyValue = ((com_belsatro_sdk_db_realm_model_app_BelsatroAppDataRealmProxyInterface) object).realmGet$key();
        long rowIndex = Table.NO_MATCH;
        if (primaryKeyValue == null) {
            rowIndex = Table.nativeFindFirstNull(tableNativePtr, pkColumnKey);
        } else {
            rowIndex = Table.nativeFindFirstString(tableNativePtr, pkColumnKey, primaryKeyValue);
        }
        // No duplicate error here: a found row is simply overwritten.
        if (rowIndex == Table.NO_MATCH) {
            rowIndex = OsObject.createRowWithPrimaryKey(table, pkColumnKey, primaryKeyValue);
        }
        cache.put(object, rowIndex);
        BelsatroAppConfig configObj = ((com_belsatro_sdk_db_realm_model_app_BelsatroAppDataRealmProxyInterface) object).realmGet$config();
        if (configObj != null) {
            Long cacheconfig = cache.get(configObj);
            if (cacheconfig == null) {
                cacheconfig = com_belsatro_sdk_db_realm_model_app_BelsatroAppConfigRealmProxy.insertOrUpdate(realm, configObj, cache);
            }
            Table.nativeSetLink(tableNativePtr, columnInfo.configColKey, rowIndex, cacheconfig, false);
        } else {
            // Clears the link, so a reused row keeps no old target when the source has none.
            Table.nativeNullifyLink(tableNativePtr, columnInfo.configColKey, rowIndex);
        }
        BelsatroCustomData customDataObj = ((com_belsatro_sdk_db_realm_model_app_BelsatroAppDataRealmProxyInterface) object).realmGet$customData();
        if (customDataObj != null) {
            Long cachecustomData = cache.get(customDataObj);
            if (cachecustomData == null) {
                cachecustomData = com_belsatro_sdk_db_realm_BelsatroCustomDataRealmProxy.insertOrUpdate(realm, customDataObj, cache);
            }
            Table.nativeSetLink(tableNativePtr, columnInfo.customDataColKey, rowIndex, cachecustomData, false);
        } else {
            Table.nativeNullifyLink(tableNativePtr, columnInfo.customDataColKey, rowIndex);
        }
        BelsatroNavigationData defaultNavItemObj = ((com_belsatro_sdk_db_realm_model_app_BelsatroAppDataRealmProxyInterface) object).realmGet$defaultNavItem();
        if (defaultNavItemObj != null) {
            Long cachedefaultNavItem = cache.get(defaultNavItemObj);
            if (cachedefaultNavItem == null) {
                cachedefaultNavItem = com_belsatro_sdk_db_realm_model_app_BelsatroNavigationDataRealmProxy.insertOrUpdate(realm, defaultNavItemObj, cache);
            }
            Table.nativeSetLink(tableNativePtr, columnInfo.defaultNavItemColKey, rowIndex, cachedefaultNavItem, false);
        } else {
            Table.nativeNullifyLink(tableNativePtr, columnInfo.defaultNavItemColKey, rowIndex);
        }
        String realmGet$fallbackScreen = ((com_belsatro_sdk_db_realm_model_app_BelsatroAppDataRealmProxyInterface) object).realmGet$fallbackScreen();
        if (realmGet$fallbackScreen != null) {
            Table.nativeSetString(tableNativePtr, columnInfo.fallbackScreenColKey, rowIndex, realmGet$fallbackScreen, false);
        } else {
            // The null is written explicitly; insert can skip this because its rows are new.
            Table.nativeSetNull(tableNativePtr, columnInfo.fallbackScreenColKey, rowIndex, false);
        }
        BelsatroImageData imageObj = ((com_belsatro_sdk_db_realm_model_app_BelsatroAppDataRealmProxyInterface) object).realmGet$image();
        if (imageObj != null) {
            Long cacheimage = cache.get(imageObj);
            if (cacheimage == null) {
                cacheimage = com_belsatro_sdk_db_realm_model_image_BelsatroImageDataRealmProxy.insertOrUpdate(realm, imageObj, cache);
            }
            Table.nativeSetLink(tableNativePtr, columnInfo.imageColKey, rowIndex, cacheimage, false);
        } else {
            Table.nativeNullifyLink(tableNativePtr, columnInfo.imageColKey, rowIndex);
        }
        // The list of a reused row may already have entries, so its size is compared with the
        // source list below.
        OsList screensOsList = new OsList(table.getUncheckedRow(rowIndex), columnInfo.screensColKey);
        RealmList<BelsatroScreenData> screensList = ((com_belsatro_sdk_db_realm_model_app_BelsatroAppDataRealmProxyInterface) object).realmGet$screens();
        // Example: stored 2 and source 2 give setRow on 0 and 1. Stored 4 and source 2 take the
        // else branch, which empties the list and appends 2.
        if (screensList != null && screensList.size() == screensOsList.size()) {
            // same size: overwrite the rows in place
            int objectCount = screensList.size();
            for (int i = 0; i < objectCount; i++) {
                BelsatroScreenData screensItem = screensList.get(i);
                Long cacheItemIndexscreens = cache.get(screensItem);
                if (cacheItemIndexscreens == null) {
                    cacheItemIndexscreens = com_belsatro_sdk_db_realm_model_app_BelsatroScreenDataRealmProxy.insertOrUpdate(realm, screensItem, cache);
                }
                screensOsList.setRow(i, cacheItemIndexscreens);
            }
        } else {
            // A null source list also lands here and leaves the stored list empty.
            screensOsList.removeAll();
            if (screensList != null) {
                for (BelsatroScreenData screensItem : screensList) {
                    Long cacheItemIndexscreens = cache.get(screensItem);
                    if (cacheItemIndexscreens == null) {
                        cacheItemIndexscreens = com_belsatro_sdk_db_realm_model_app_BelsatroScreenDataRealmProxy.insertOrUpdate(realm, screensItem, cache);
                    }
                    screensOsList.addRow(cacheItemIndexscreens);
                }
            }
        }
        BelsatroShareSettings shareSettingsObj = ((com_belsatro_sdk_db_realm_model_app_BelsatroAppDataRealmProxyInterface) object).realmGet$shareSettings();
        if (shareSettingsObj != null) {
            Long cacheshareSettings = cache.get(shareSettingsObj);
            if (cacheshareSettings == null) {
                cacheshareSettings = com_belsatro_sdk_db_realm_model_app_BelsatroShareSettingsRealmProxy.insertOrUpdate(realm, shareSettingsObj, cache);
            }
            Table.nativeSetLink(tableNativePtr, columnInfo.shareSettingsColKey, rowIndex, cacheshareSettings, false);
        } else {
            Table.nativeNullifyLink(tableNativePtr, columnInfo.shareSettingsColKey, rowIndex);
        }
        BelsatroSplashData splashObj = ((com_belsatro_sdk_db_realm_model_app_BelsatroAppDataRealmProxyInterface) object).realmGet$splash();
        if (splashObj != null) {
            Long cachesplash = cache.get(splashObj);
            if (cachesplash == null) {
                cachesplash = com_belsatro_sdk_db_realm_model_app_BelsatroSplashDataRealmProxy.insertOrUpdate(realm, splashObj, cache);
            }
            Table.nativeSetLink(tableNativePtr, columnInfo.splashColKey, rowIndex, cachesplash, false);
        } else {
            Table.nativeNullifyLink(tableNativePtr, columnInfo.splashColKey, rowIndex);
        }
        StudioAppProfile studioAppProfileObj = ((com_belsatro_sdk_db_realm_model_app_BelsatroAppDataRealmProxyInterface) object).realmGet$studioAppProfile();
        if (studioAppProfileObj != null) {
            Long cachestudioAppProfile = cache.get(studioAppProfileObj);
            if (cachestudioAppProfile == null) {
                cachestudioAppProfile = com_belsatro_sdk_db_realm_model_app_StudioAppProfileRealmProxy.insertOrUpdate(realm, studioAppProfileObj, cache);
            }
            Table.nativeSetLink(tableNativePtr, columnInfo.studioAppProfileColKey, rowIndex, cachestudioAppProfile, false);
        } else {
            Table.nativeNullifyLink(tableNativePtr, columnInfo.studioAppProfileColKey, rowIndex);
        }
        String realmGet$title = ((com_belsatro_sdk_db_realm_model_app_BelsatroAppDataRealmProxyInterface) object).realmGet$title();
        if (realmGet$title != null) {
            Table.nativeSetString(tableNativePtr, columnInfo.titleColKey, rowIndex, realmGet$title, false);
        } else {
            Table.nativeSetNull(tableNativePtr, columnInfo.titleColKey, rowIndex, false);
        }
        BelsatroToolbarData toolbarDataObj = ((com_belsatro_sdk_db_realm_model_app_BelsatroAppDataRealmProxyInterface) object).realmGet$toolbarData();
        if (toolbarDataObj != null) {
            Long cachetoolbarData = cache.get(toolbarDataObj);
            if (cachetoolbarData == null) {
                cachetoolbarData = com_belsatro_sdk_db_realm_model_app_BelsatroToolbarDataRealmProxy.insertOrUpdate(realm, toolbarDataObj, cache);
            }
            Table.nativeSetLink(tableNativePtr, columnInfo.toolbarDataColKey, rowIndex, cachetoolbarData, false);
        } else {
            Table.nativeNullifyLink(tableNativePtr, columnInfo.toolbarDataColKey, rowIndex);
        }
        BelsatroUpdatePolicy updatePolicyObj = ((com_belsatro_sdk_db_realm_model_app_BelsatroAppDataRealmProxyInterface) object).realmGet$updatePolicy();
        if (updatePolicyObj != null) {
            Long cacheupdatePolicy = cache.get(updatePolicyObj);
            if (cacheupdatePolicy == null) {
                cacheupdatePolicy = com_belsatro_sdk_db_realm_model_app_BelsatroUpdatePolicyRealmProxy.insertOrUpdate(realm, updatePolicyObj, cache);
            }
            Table.nativeSetLink(tableNativePtr, columnInfo.updatePolicyColKey, rowIndex, cacheupdatePolicy, false);
        } else {
            Table.nativeNullifyLink(tableNativePtr, columnInfo.updatePolicyColKey, rowIndex);
        }
        ConsentSettingsData consentObj = ((com_belsatro_sdk_db_realm_model_app_BelsatroAppDataRealmProxyInterface) object).realmGet$consent();
        if (consentObj != null) {
            Long cacheconsent = cache.get(consentObj);
            if (cacheconsent == null) {
                cacheconsent = com_belsatro_sdk_db_realm_model_consent_ConsentSettingsDataRealmProxy.insertOrUpdate(realm, consentObj, cache);
            }
            Table.nativeSetLink(tableNativePtr, columnInfo.consentColKey, rowIndex, cacheconsent, false);
        } else {
            Table.nativeNullifyLink(tableNativePtr, columnInfo.consentColKey, rowIndex);
        }
        Date realmGet$updated = ((com_belsatro_sdk_db_realm_model_app_BelsatroAppDataRealmProxyInterface) object).realmGet$updated();
        if (realmGet$updated != null) {
            Table.nativeSetTimestamp(tableNativePtr, columnInfo.updatedColKey, rowIndex, realmGet$updated.getTime(), false);
        } else {
            Table.nativeSetNull(tableNativePtr, columnInfo.updatedColKey, rowIndex, false);
        }
        BelsatroDictionaryData dictionaryObj = ((com_belsatro_sdk_db_realm_model_app_BelsatroAppDataRealmProxyInterface) object).realmGet$dictionary();
        if (dictionaryObj != null) {
            Long cachedictionary = cache.get(dictionaryObj);
            if (cachedictionary == null) {
                cachedictionary = com_belsatro_sdk_db_realm_model_translations_BelsatroDictionaryDataRealmProxy.insertOrUpdate(realm, dictionaryObj, cache);
            }
            Table.nativeSetLink(tableNativePtr, columnInfo.dictionaryColKey, rowIndex, cachedictionary, false);
        } else {
            Table.nativeNullifyLink(tableNativePtr, columnInfo.dictionaryColKey, rowIndex);
        }
        Date realmGet$internalUpdateTime = ((com_belsatro_sdk_db_realm_model_app_BelsatroAppDataRealmProxyInterface) object).realmGet$internalUpdateTime();
        if (realmGet$internalUpdateTime != null) {
            Table.nativeSetTimestamp(tableNativePtr, columnInfo.internalUpdateTimeColKey, rowIndex, realmGet$internalUpdateTime.getTime(), false);
        } else {
            Table.nativeSetNull(tableNativePtr, columnInfo.internalUpdateTimeColKey, rowIndex, false);
        }
        return rowIndex;
    }

    /**
     * Bulk upsert over an iterator, with the same per-object steps as the single insertOrUpdate.
     * The table, pointer and column info are fetched once.
     */
    public static void insertOrUpdate(Realm realm, Iterator<? extends RealmModel> objects, Map<RealmModel,Long> cache) {
        Table table = realm.getTable(BelsatroAppData.class);
        long tableNativePtr = table.getNativePtr();
        BelsatroAppDataColumnInfo columnInfo = (BelsatroAppDataColumnInfo) realm.getSchema().getColumnInfo(BelsatroAppData.class);
        long pkColumnKey = columnInfo.keyColKey;
        BelsatroAppData object = null;
        while (objects.hasNext()) {
            object = (BelsatroAppData) objects.next();
            // Objects already in the cache are skipped, so repeats in the iterator are written
            // once.
            if(cache.containsKey(object)) {
                continue;
            }
            if (object instanceof RealmObjectProxy && !RealmObject.isFrozen(object) && ((RealmObjectProxy) object).realmGet$proxyState().getRealm$realm() != null && ((RealmObjectProxy) object).realmGet$proxyState().getRealm$realm().getPath().equals(realm.getPath())) {
                cache.put(object, ((RealmObjectProxy) object).realmGet$proxyState().getRow$realm().getObjectKey());
                continue;
            }
            String primaryKeyValue = ((com_belsatro_sdk_db_realm_model_app_BelsatroAppDataRealmProxyInterface) object).realmGet$key();
            long rowIndex = Table.NO_MATCH;
            if (primaryKeyValue == null) {
                rowIndex = Table.nativeFindFirstNull(tableNativePtr, pkColumnKey);
            } else {
                rowIndex = Table.nativeFindFirstString(tableNativePtr, pkColumnKey, primaryKeyValue);
            }
            if (rowIndex == Table.NO_MATCH) {
                rowIndex = OsObject.createRowWithPrimaryKey(table, pkColumnKey, primaryKeyValue);
            }
            cache.put(object, rowIndex);
            BelsatroAppConfig configObj = ((com_belsatro_sdk_db_realm_model_app_BelsatroAppDataRealmProxyInterface) object).realmGet$config();
            if (configObj != null) {
                Long cacheconfig = cache.get(configObj);
                if (cacheconfig == null) {
                    cacheconfig = com_belsatro_sdk_db_realm_model_app_BelsatroAppConfigRealmProxy.insertOrUpdate(realm, configObj, cache);
                }
                Table.nativeSetLink(tableNativePtr, columnInfo.configColKey, rowIndex, cacheconfig, false);
            } else {
                Table.nativeNullifyLink(tableNativePtr, columnInfo.configColKey, rowIndex);
            }
            BelsatroCustomData customDataObj = ((com_belsatro_sdk_db_realm_model_app_BelsatroAppDataRealmProxyInterface) object).realmGet$customData();
            if (customDataObj != null) {
                Long cachecustomData = cache.get(customDataObj);
                if (cachecustomData == null) {
                    cachecustomData = com_belsatro_sdk_db_realm_BelsatroCustomDataRealmProxy.insertOrUpdate(realm, customDataObj, cache);
                }
                Table.nativeSetLink(tableNativePtr, columnInfo.customDataColKey, rowIndex, cachecustomData, false);
            } else {
                Table.nativeNullifyLink(tableNativePtr, columnInfo.customDataColKey, rowIndex);
            }
            BelsatroNavigationData defaultNavItemObj = ((com_belsatro_sdk_db_realm_model_app_BelsatroAppDataRealmProxyInterface) object).realmGet$defaultNavItem();
            if (defaultNavItemObj != null) {
                Long cachedefaultNavItem = cache.get(defaultNavItemObj);
                if (cachedefaultNavItem == null) {
                    cachedefaultNavItem = com_belsatro_sdk_db_realm_model_app_BelsatroNavigationDataRealmProxy.insertOrUpdate(realm, defaultNavItemObj, cache);
                }
                Table.nativeSetLink(tableNativePtr, columnInfo.defaultNavItemColKey, rowIndex, cachedefaultNavItem, false);
            } else {
                Table.nativeNullifyLink(tableNativePtr, columnInfo.defaultNavItemColKey, rowIndex);
            }
            String realmGet$fallbackScreen = ((com_belsatro_sdk_db_realm_model_app_BelsatroAppDataRealmProxyInterface) object).realmGet$fallbackScreen();
            if (realmGet$fallbackScreen != null) {
                Table.nativeSetString(tableNativePtr, columnInfo.fallbackScreenColKey, rowIndex, realmGet$fallbackScreen, false);
            } else {
                Table.nativeSetNull(tableNativePtr, columnInfo.fallbackScreenColKey, rowIndex, false);
            }
            BelsatroImageData imageObj = ((com_belsatro_sdk_db_realm_model_app_BelsatroAppDataRealmProxyInterface) object).realmGet$image();
            if (imageObj != null) {
                Long cacheimage = cache.get(imageObj);
                if (cacheimage == null) {
                    cacheimage = com_belsatro_sdk_db_realm_model_image_BelsatroImageDataRealmProxy.insertOrUpdate(realm, imageObj, cache);
                }
                Table.nativeSetLink(tableNativePtr, columnInfo.imageColKey, rowIndex, cacheimage, false);
            } else {
                Table.nativeNullifyLink(tableNativePtr, columnInfo.imageColKey, rowIndex);
            }
            OsList screensOsList = new OsList(table.getUncheckedRow(rowIndex), columnInfo.screensColKey);
            RealmList<BelsatroScreenData> screensList = ((com_belsatro_sdk_db_realm_model_app_BelsatroAppDataRealmProxyInterface) object).realmGet$screens();
            if (screensList != null && screensList.size() == screensOsList.size()) {
                // same size: overwrite the rows in place
                int objectCount = screensList.size();
                for (int i = 0; i < objectCount; i++) {
                    BelsatroScreenData screensItem = screensList.get(i);
                    Long cacheItemIndexscreens = cache.get(screensItem);
                    if (cacheItemIndexscreens == null) {
                        cacheItemIndexscreens = com_belsatro_sdk_db_realm_model_app_BelsatroScreenDataRealmProxy.insertOrUpdate(realm, screensItem, cache);
                    }
                    screensOsList.setRow(i, cacheItemIndexscreens);
                }
            } else {
                // The size differs or the source is null, so all stored entries are dropped before
                // the source items are appended.
                screensOsList.removeAll();
                if (screensList != null) {
                    for (BelsatroScreenData screensItem : screensList) {
                        Long cacheItemIndexscreens = cache.get(screensItem);
                        if (cacheItemIndexscreens == null) {
                            cacheItemIndexscreens = com_belsatro_sdk_db_realm_model_app_BelsatroScreenDataRealmProxy.insertOrUpdate(realm, screensItem, cache);
                        }
                        screensOsList.addRow(cacheItemIndexscreens);
                    }
                }
            }
            BelsatroShareSettings shareSettingsObj = ((com_belsatro_sdk_db_realm_model_app_BelsatroAppDataRealmProxyInterface) object).realmGet$shareSettings();
            if (shareSettingsObj != null) {
                Long cacheshareSettings = cache.get(shareSettingsObj);
                if (cacheshareSettings == null) {
                    cacheshareSettings = com_belsatro_sdk_db_realm_model_app_BelsatroShareSettingsRealmProxy.insertOrUpdate(realm, shareSettingsObj, cache);
                }
                Table.nativeSetLink(tableNativePtr, columnInfo.shareSettingsColKey, rowIndex, cacheshareSettings, false);
            } else {
                Table.nativeNullifyLink(tableNativePtr, columnInfo.shareSettingsColKey, rowIndex);
            }
            BelsatroSplashData splashObj = ((com_belsatro_sdk_db_realm_model_app_BelsatroAppDataRealmProxyInterface) object).realmGet$splash();
            if (splashObj != null) {
                Long cachesplash = cache.get(splashObj);
                if (cachesplash == null) {
                    cachesplash = com_belsatro_sdk_db_realm_model_app_BelsatroSplashDataRealmProxy.insertOrUpdate(realm, splashObj, cache);
                }
                Table.nativeSetLink(tableNativePtr, columnInfo.splashColKey, rowIndex, cachesplash, false);
            } else {
                Table.nativeNullifyLink(tableNativePtr, columnInfo.splashColKey, rowIndex);
            }
            StudioAppProfile studioAppProfileObj = ((com_belsatro_sdk_db_realm_model_app_BelsatroAppDataRealmProxyInterface) object).realmGet$studioAppProfile();
            if (studioAppProfileObj != null) {
                Long cachestudioAppProfile = cache.get(studioAppProfileObj);
                if (cachestudioAppProfile == null) {
                    cachestudioAppProfile = com_belsatro_sdk_db_realm_model_app_StudioAppProfileRealmProxy.insertOrUpdate(realm, studioAppProfileObj, cache);
                }
                Table.nativeSetLink(tableNativePtr, columnInfo.studioAppProfileColKey, rowIndex, cachestudioAppProfile, false);
            } else {
                Table.nativeNullifyLink(tableNativePtr, columnInfo.studioAppProfileColKey, rowIndex);
            }
            String realmGet$title = ((com_belsatro_sdk_db_realm_model_app_BelsatroAppDataRealmProxyInterface) object).realmGet$title();
            if (realmGet$title != null) {
                Table.nativeSetString(tableNativePtr, columnInfo.titleColKey, rowIndex, realmGet$title, false);
            } else {
                Table.nativeSetNull(tableNativePtr, columnInfo.titleColKey, rowIndex, false);
            }
            BelsatroToolbarData toolbarDataObj = ((com_belsatro_sdk_db_realm_model_app_BelsatroAppDataRealmProxyInterface) object).realmGet$toolbarData();
            if (toolbarDataObj != null) {
                Long cachetoolbarData = cache.get(toolbarDataObj);
                if (cachetoolbarData == null) {
                    cachetoolbarData = com_belsatro_sdk_db_realm_model_app_BelsatroToolbarDataRealmProxy.insertOrUpdate(realm, toolbarDataObj, cache);
                }
                Table.nativeSetLink(tableNativePtr, columnInfo.toolbarDataColKey, rowIndex, cachetoolbarData, false);
            } else {
                Table.nativeNullifyLink(tableNativePtr, columnInfo.toolbarDataColKey, rowIndex);
            }
            BelsatroUpdatePolicy updatePolicyObj = ((com_belsatro_sdk_db_realm_model_app_BelsatroAppDataRealmProxyInterface) object).realmGet$updatePolicy();
            if (updatePolicyObj != null) {
                Long cacheupdatePolicy = cache.get(updatePolicyObj);
                if (cacheupdatePolicy == null) {
                    cacheupdatePolicy = com_belsatro_sdk_db_realm_model_app_BelsatroUpdatePolicyRealmProxy.insertOrUpdate(realm, updatePolicyObj, cache);
                }
                Table.nativeSetLink(tableNativePtr, columnInfo.updatePolicyColKey, rowIndex, cacheupdatePolicy, false);
            } else {
                Table.nativeNullifyLink(tableNativePtr, columnInfo.updatePolicyColKey, rowIndex);
            }
            ConsentSettingsData consentObj = ((com_belsatro_sdk_db_realm_model_app_BelsatroAppDataRealmProxyInterface) object).realmGet$consent();
            if (consentObj != null) {
                Long cacheconsent = cache.get(consentObj);
                if (cacheconsent == null) {
                    cacheconsent = com_belsatro_sdk_db_realm_model_consent_ConsentSettingsDataRealmProxy.insertOrUpdate(realm, consentObj, cache);
                }
                Table.nativeSetLink(tableNativePtr, columnInfo.consentColKey, rowIndex, cacheconsent, false);
            } else {
                Table.nativeNullifyLink(tableNativePtr, columnInfo.consentColKey, rowIndex);
            }
            Date realmGet$updated = ((com_belsatro_sdk_db_realm_model_app_BelsatroAppDataRealmProxyInterface) object).realmGet$updated();
            if (realmGet$updated != null) {
                Table.nativeSetTimestamp(tableNativePtr, columnInfo.updatedColKey, rowIndex, realmGet$updated.getTime(), false);
            } else {
                Table.nativeSetNull(tableNativePtr, columnInfo.updatedColKey, rowIndex, false);
            }
            BelsatroDictionaryData dictionaryObj = ((com_belsatro_sdk_db_realm_model_app_BelsatroAppDataRealmProxyInterface) object).realmGet$dictionary();
            if (dictionaryObj != null) {
                Long cachedictionary = cache.get(dictionaryObj);
                if (cachedictionary == null) {
                    cachedictionary = com_belsatro_sdk_db_realm_model_translations_BelsatroDictionaryDataRealmProxy.insertOrUpdate(realm, dictionaryObj, cache);
                }
                Table.nativeSetLink(tableNativePtr, columnInfo.dictionaryColKey, rowIndex, cachedictionary, false);
            } else {
                Table.nativeNullifyLink(tableNativePtr, columnInfo.dictionaryColKey, rowIndex);
            }
            Date realmGet$internalUpdateTime = ((com_belsatro_sdk_db_realm_model_app_BelsatroAppDataRealmProxyInterface) object).realmGet$internalUpdateTime();
            if (realmGet$internalUpdateTime != null) {
                Table.nativeSetTimestamp(tableNativePtr, columnInfo.internalUpdateTimeColKey, rowIndex, realmGet$internalUpdateTime.getTime(), false);
            } else {
                // The last property, like every other one here, is written even when null, so a
                // reused row ends matching the source in all 17 properties.
                Table.nativeSetNull(tableNativePtr, columnInfo.internalUpdateTimeColKey, rowIndex, false);
            }
        }
    }

    /**
     * Builds an unmanaged BelsatroAppData from a managed one, following links up to maxDepth.
     * Links and list items are copied at currentDepth + 1, and anything past maxDepth becomes
     * null. Example: depth 0 with maxDepth 0 copies only the five plain values; links and screens
     * are null. With maxDepth 1 the linked objects are copied, but their own links stop.
     */
    public static BelsatroAppData createDetachedCopy(BelsatroAppData realmObject, int currentDepth, int maxDepth, Map<RealmModel, CacheData<RealmModel>> cache) {
        // A null source gives null, so the link getters' null results need no check by the
        // callers.
        if (currentDepth > maxDepth || realmObject == null) {
            return null;
        }
        CacheData<RealmModel> cachedObject = cache.get(realmObject);
        BelsatroAppData unmanagedObject;
        // First visit: the empty copy is cached before it is filled, so a cycle back to this
        // object returns this copy.
        if (cachedObject == null) {
            unmanagedObject = new BelsatroAppData();
            cache.put(realmObject, new RealmObjectProxy.CacheData<RealmModel>(currentDepth, unmanagedObject));
        } else {
            // Already copied at this depth or a shallower one, so it is filled at least as deep as
            // needed now and is returned.
            if (currentDepth >= cachedObject.minDepth) {
                return (BelsatroAppData) cachedObject.object;
            }
            // Reached again at a shallower depth than before, for example first at 2 and now at 1.
            // The same copy is refilled so links cut off earlier are included, and minDepth drops
            // to 1.
            unmanagedObject = (BelsatroAppData) cachedObject.object;
            cachedObject.minDepth = currentDepth;
        }
        // The source must be a managed proxy, so an unmanaged BelsatroAppData fails this cast.
        Realm objectRealm = (Realm) ((RealmObjectProxy) realmObject).realmGet$proxyState().getRealm$realm();
        com_belsatro_sdk_db_realm_model_app_BelsatroAppDataRealmProxyInterface unmanagedCopy = (com_belsatro_sdk_db_realm_model_app_BelsatroAppDataRealmProxyInterface) unmanagedObject;
        com_belsatro_sdk_db_realm_model_app_BelsatroAppDataRealmProxyInterface realmSource = (com_belsatro_sdk_db_realm_model_app_BelsatroAppDataRealmProxyInterface) realmObject;
        // Plain values (key, fallbackScreen, title and both dates) are copied directly at every
        // depth.
        unmanagedCopy.realmSet$key(realmSource.realmGet$key());

        // Deep copy of config
        unmanagedCopy.realmSet$config(com_belsatro_sdk_db_realm_model_app_BelsatroAppConfigRealmProxy.createDetachedCopy(realmSource.realmGet$config(), currentDepth + 1, maxDepth, cache));

        // Deep copy of customData
        unmanagedCopy.realmSet$customData(com_belsatro_sdk_db_realm_BelsatroCustomDataRealmProxy.createDetachedCopy(realmSource.realmGet$customData(), currentDepth + 1, maxDepth, cache));

        // Deep copy of defaultNavItem
        unmanagedCopy.realmSet$defaultNavItem(com_belsatro_sdk_db_realm_model_app_BelsatroNavigationDataRealmProxy.createDetachedCopy(realmSource.realmGet$defaultNavItem(), currentDepth + 1, maxDepth, cache));
        unmanagedCopy.realmSet$fallbackScreen(realmSource.realmGet$fallbackScreen());

        // Deep copy of image
        unmanagedCopy.realmSet$image(com_belsatro_sdk_db_realm_model_image_BelsatroImageDataRealmProxy.createDetachedCopy(realmSource.realmGet$image(), currentDepth + 1, maxDepth, cache));

        // Deep copy of screens
        if (currentDepth == maxDepth) {
            // At the depth limit, screens is set to null rather than to an empty list. Single
            // links at that depth become null through the child's own depth check.
            unmanagedCopy.realmSet$screens(null);
        } else {
            RealmList<BelsatroScreenData> managedscreensList = realmSource.realmGet$screens();
            RealmList<BelsatroScreenData> unmanagedscreensList = new RealmList<BelsatroScreenData>();
            // The list is attached before it is filled, and items are copied at currentDepth + 1
            // in stored order.
            unmanagedCopy.realmSet$screens(unmanagedscreensList);
            int nextDepth = currentDepth + 1;
            int size = managedscreensList.size();
            for (int i = 0; i < size; i++) {
                BelsatroScreenData item = com_belsatro_sdk_db_realm_model_app_BelsatroScreenDataRealmProxy.createDetachedCopy(managedscreensList.get(i), nextDepth, maxDepth, cache);
                unmanagedscreensList.add(item);
            }
        }

        // Deep copy of shareSettings
        unmanagedCopy.realmSet$shareSettings(com_belsatro_sdk_db_realm_model_app_BelsatroShareSettingsRealmProxy.createDetachedCopy(realmSource.realmGet$shareSettings(), currentDepth + 1, maxDepth, cache));

        // Deep copy of splash
        unmanagedCopy.realmSet$splash(com_belsatro_sdk_db_realm_model_app_BelsatroSplashDataRealmProxy.createDetachedCopy(realmSource.realmGet$splash(), currentDepth + 1, maxDepth, cache));

        // Deep copy of studioAppProfile
        unmanagedCopy.realmSet$studioAppProfile(com_belsatro_sdk_db_realm_model_app_StudioAppProfileRealmProxy.createDetachedCopy(realmSource.realmGet$studioAppProfile(), currentDepth + 1, maxDepth, cache));
        unmanagedCopy.realmSet$title(realmSource.realmGet$title());

        // Deep copy of toolbarData
        unmanagedCopy.realmSet$toolbarData(com_belsatro_sdk_db_realm_model_app_BelsatroToolbarDataRealmProxy.createDetachedCopy(realmSource.realmGet$toolbarData(), currentDepth + 1, maxDepth, cache));

        // Deep copy of updatePolicy
        unmanagedCopy.realmSet$updatePolicy(com_belsatro_sdk_db_realm_model_app_BelsatroUpdatePolicyRealmProxy.createDetachedCopy(realmSource.realmGet$updatePolicy(), currentDepth + 1, maxDepth, cache));

        // Deep copy of consent
        unmanagedCopy.realmSet$consent(com_belsatro_sdk_db_realm_model_consent_ConsentSettingsDataRealmProxy.createDetachedCopy(realmSource.realmGet$consent(), currentDepth + 1, maxDepth, cache));
        unmanagedCopy.realmSet$updated(realmSource.realmGet$updated());

        // Deep copy of dictionary
        unmanagedCopy.realmSet$dictionary(com_belsatro_sdk_db_realm_model_translations_BelsatroDictionaryDataRealmProxy.createDetachedCopy(realmSource.realmGet$dictionary(), currentDepth + 1, maxDepth, cache));
        unmanagedCopy.realmSet$internalUpdateTime(realmSource.realmGet$internalUpdateTime());

        // Through the cache, the returned copy may be shared with other parts of the detached
        // graph.
        return unmanagedObject;
    }

    /**
     * Overwrites every property of the stored row from newObject and returns realmObject, the
     * proxy already bound to that row. All values are queued on a builder, nulls included through
     * addNull, and written together by updateExistingTopLevelObject. Children are merged with
     * copyOrUpdate and update true, whatever flag the outer call had.
     */
    public static BelsatroAppData update(Realm realm, BelsatroAppDataColumnInfo columnInfo, BelsatroAppData realmObject, BelsatroAppData newObject, Map<RealmModel, RealmObjectProxy> cache, Set<ImportFlag> flags) {
        OsObjectBuilder builder = new OsObjectBuilder(realm.getTable(BelsatroAppData.class), flags);

        // Add all non-"object reference" fields
        builder.addString(columnInfo.keyColKey, ((com_belsatro_sdk_db_realm_model_app_BelsatroAppDataRealmProxyInterface) newObject).realmGet$key());

        // Add all object fields
        BelsatroAppConfig configObj = ((com_belsatro_sdk_db_realm_model_app_BelsatroAppDataRealmProxyInterface) newObject).realmGet$config();
        // A null link is queued as an explicit null, so the stored link is cleared.
        if (configObj == null) {
            builder.addNull(columnInfo.configColKey);
        } else {
            BelsatroAppConfig cacheconfig = (BelsatroAppConfig) cache.get(configObj);
            if (cacheconfig != null) {
                builder.addObject(columnInfo.configColKey, cacheconfig);
            } else {
                com_belsatro_sdk_db_realm_model_app_BelsatroAppConfigRealmProxy.BelsatroAppConfigColumnInfo configColumnInfo = (com_belsatro_sdk_db_realm_model_app_BelsatroAppConfigRealmProxy.BelsatroAppConfigColumnInfo) realm.getSchema().getColumnInfo(BelsatroAppConfig.class);
                // update is fixed to true here, so nested objects with a stored key are merged
                // rather than duplicated.
                builder.addObject(columnInfo.configColKey, com_belsatro_sdk_db_realm_model_app_BelsatroAppConfigRealmProxy.copyOrUpdate(realm, configColumnInfo, configObj, true, cache, flags));
            }
        }

        BelsatroCustomData customDataObj = ((com_belsatro_sdk_db_realm_model_app_BelsatroAppDataRealmProxyInterface) newObject).realmGet$customData();
        if (customDataObj == null) {
            builder.addNull(columnInfo.customDataColKey);
        } else {
            BelsatroCustomData cachecustomData = (BelsatroCustomData) cache.get(customDataObj);
            if (cachecustomData != null) {
                builder.addObject(columnInfo.customDataColKey, cachecustomData);
            } else {
                com_belsatro_sdk_db_realm_BelsatroCustomDataRealmProxy.BelsatroCustomDataColumnInfo customDataColumnInfo = (com_belsatro_sdk_db_realm_BelsatroCustomDataRealmProxy.BelsatroCustomDataColumnInfo) realm.getSchema().getColumnInfo(BelsatroCustomData.class);
                builder.addObject(columnInfo.customDataColKey, com_belsatro_sdk_db_realm_BelsatroCustomDataRealmProxy.copyOrUpdate(realm, customDataColumnInfo, customDataObj, true, cache, flags));
            }
        }

        BelsatroNavigationData defaultNavItemObj = ((com_belsatro_sdk_db_realm_model_app_BelsatroAppDataRealmProxyInterface) newObject).realmGet$defaultNavItem();
        if (defaultNavItemObj == null) {
            builder.addNull(columnInfo.defaultNavItemColKey);
        } else {
            BelsatroNavigationData cachedefaultNavItem = (BelsatroNavigationData) cache.get(defaultNavItemObj);
            if (cachedefaultNavItem != null) {
                builder.addObject(columnInfo.defaultNavItemColKey, cachedefaultNavItem);
            } else {
                com_belsatro_sdk_db_realm_model_app_BelsatroNavigationDataRealmProxy.BelsatroNavigationDataColumnInfo defaultNavItemColumnInfo = (com_belsatro_sdk_db_realm_model_app_BelsatroNavigationDataRealmProxy.BelsatroNavigationDataColumnInfo) realm.getSchema().getColumnInfo(BelsatroNavigationData.class);
                builder.addObject(columnInfo.defaultNavItemColKey, com_belsatro_sdk_db_realm_model_app_BelsatroNavigationDataRealmProxy.copyOrUpdate(realm, defaultNavItemColumnInfo, defaultNavItemObj, true, cache, flags));
            }
        }

        builder.addString(columnInfo.fallbackScreenColKey, ((com_belsatro_sdk_db_realm_model_app_BelsatroAppDataRealmProxyInterface) newObject).realmGet$fallbackScreen());

        BelsatroImageData imageObj = ((com_belsatro_sdk_db_realm_model_app_BelsatroAppDataRealmProxyInterface) newObject).realmGet$image();
        if (imageObj == null) {
            builder.addNull(columnInfo.imageColKey);
        } else {
            BelsatroImageData cacheimage = (BelsatroImageData) cache.get(imageObj);
            if (cacheimage != null) {
                builder.addObject(columnInfo.imageColKey, cacheimage);
            } else {
                com_belsatro_sdk_db_realm_model_image_BelsatroImageDataRealmProxy.BelsatroImageDataColumnInfo imageColumnInfo = (com_belsatro_sdk_db_realm_model_image_BelsatroImageDataRealmProxy.BelsatroImageDataColumnInfo) realm.getSchema().getColumnInfo(BelsatroImageData.class);
                builder.addObject(columnInfo.imageColKey, com_belsatro_sdk_db_realm_model_image_BelsatroImageDataRealmProxy.copyOrUpdate(realm, imageColumnInfo, imageObj, true, cache, flags));
            }
        }

        // The new list replaces the stored one. Its items come from the cache or from
        // copyOrUpdate, in source order.
        RealmList<BelsatroScreenData> screensList = ((com_belsatro_sdk_db_realm_model_app_BelsatroAppDataRealmProxyInterface) newObject).realmGet$screens();
        if (screensList != null) {
            RealmList<BelsatroScreenData> managedscreensList = new RealmList<BelsatroScreenData>();
            for (int i = 0; i < screensList.size(); i++) {
                BelsatroScreenData screensItem = screensList.get(i);
                BelsatroScreenData cachescreens = (BelsatroScreenData) cache.get(screensItem);
                if (cachescreens != null) {
                    managedscreensList.add(cachescreens);
                } else {
                    managedscreensList.add(com_belsatro_sdk_db_realm_model_app_BelsatroScreenDataRealmProxy.copyOrUpdate(realm, (com_belsatro_sdk_db_realm_model_app_BelsatroScreenDataRealmProxy.BelsatroScreenDataColumnInfo) realm.getSchema().getColumnInfo(BelsatroScreenData.class), screensItem, true, cache, flags));
                }
            }
            builder.addObjectList(columnInfo.screensColKey, managedscreensList);
        } else {
            // A null source list is written as an empty list, which removes every stored entry.
            builder.addObjectList(columnInfo.screensColKey, new RealmList<BelsatroScreenData>());
        }

        BelsatroShareSettings shareSettingsObj = ((com_belsatro_sdk_db_realm_model_app_BelsatroAppDataRealmProxyInterface) newObject).realmGet$shareSettings();
        if (shareSettingsObj == null) {
            builder.addNull(columnInfo.shareSettingsColKey);
        } else {
            BelsatroShareSettings cacheshareSettings = (BelsatroShareSettings) cache.get(shareSettingsObj);
            if (cacheshareSettings != null) {
                builder.addObject(columnInfo.shareSettingsColKey, cacheshareSettings);
            } else {
                com_belsatro_sdk_db_realm_model_app_BelsatroShareSettingsRealmProxy.BelsatroShareSettingsColumnInfo shareSettingsColumnInfo = (com_belsatro_sdk_db_realm_model_app_BelsatroShareSettingsRealmProxy.BelsatroShareSettingsColumnInfo) realm.getSchema().getColumnInfo(BelsatroShareSettings.class);
                builder.addObject(columnInfo.shareSettingsColKey, com_belsatro_sdk_db_realm_model_app_BelsatroShareSettingsRealmProxy.copyOrUpdate(realm, shareSettingsColumnInfo, shareSettingsObj, true, cache, flags));
            }
        }

        BelsatroSplashData splashObj = ((com_belsatro_sdk_db_realm_model_app_BelsatroAppDataRealmProxyInterface) newObject).realmGet$splash();
        if (splashObj == null) {
            builder.addNull(columnInfo.splashColKey);
        } else {
            BelsatroSplashData cachesplash = (BelsatroSplashData) cache.get(splashObj);
            if (cachesplash != null) {
                builder.addObject(columnInfo.splashColKey, cachesplash);
            } else {
                com_belsatro_sdk_db_realm_model_app_BelsatroSplashDataRealmProxy.BelsatroSplashDataColumnInfo splashColumnInfo = (com_belsatro_sdk_db_realm_model_app_BelsatroSplashDataRealmProxy.BelsatroSplashDataColumnInfo) realm.getSchema().getColumnInfo(BelsatroSplashData.class);
                builder.addObject(columnInfo.splashColKey, com_belsatro_sdk_db_realm_model_app_BelsatroSplashDataRealmProxy.copyOrUpdate(realm, splashColumnInfo, splashObj, true, cache, flags));
            }
        }

        StudioAppProfile studioAppProfileObj = ((com_belsatro_sdk_db_realm_model_app_BelsatroAppDataRealmProxyInterface) newObject).realmGet$studioAppProfile();
        if (studioAppProfileObj == null) {
            builder.addNull(columnInfo.studioAppProfileColKey);
        } else {
            StudioAppProfile cachestudioAppProfile = (StudioAppProfile) cache.get(studioAppProfileObj);
            if (cachestudioAppProfile != null) {
                builder.addObject(columnInfo.studioAppProfileColKey, cachestudioAppProfile);
            } else {
                com_belsatro_sdk_db_realm_model_app_StudioAppProfileRealmProxy.StudioAppProfileColumnInfo studioAppProfileColumnInfo = (com_belsatro_sdk_db_realm_model_app_StudioAppProfileRealmProxy.StudioAppProfileColumnInfo) realm.getSchema().getColumnInfo(StudioAppProfile.class);
                builder.addObject(columnInfo.studioAppProfileColKey, com_belsatro_sdk_db_realm_model_app_StudioAppProfileRealmProxy.copyOrUpdate(realm, studioAppProfileColumnInfo, studioAppProfileObj, true, cache, flags));
            }
        }

        builder.addString(columnInfo.titleColKey, ((com_belsatro_sdk_db_realm_model_app_BelsatroAppDataRealmProxyInterface) newObject).realmGet$title());

        BelsatroToolbarData toolbarDataObj = ((com_belsatro_sdk_db_realm_model_app_BelsatroAppDataRealmProxyInterface) newObject).realmGet$toolbarData();
        if (toolbarDataObj == null) {
            builder.addNull(columnInfo.toolbarDataColKey);
        } else {
            BelsatroToolbarData cachetoolbarData = (BelsatroToolbarData) cache.get(toolbarDataObj);
            if (cachetoolbarData != null) {
                builder.addObject(columnInfo.toolbarDataColKey, cachetoolbarData);
            } else {
                com_belsatro_sdk_db_realm_model_app_BelsatroToolbarDataRealmProxy.BelsatroToolbarDataColumnInfo toolbarDataColumnInfo = (com_belsatro_sdk_db_realm_model_app_BelsatroToolbarDataRealmProxy.BelsatroToolbarDataColumnInfo) realm.getSchema().getColumnInfo(BelsatroToolbarData.class);
                builder.addObject(columnInfo.toolbarDataColKey, com_belsatro_sdk_db_realm_model_app_BelsatroToolbarDataRealmProxy.copyOrUpdate(realm, toolbarDataColumnInfo, toolbarDataObj, true, cache, flags));
            }
        }

        BelsatroUpdatePolicy updatePolicyObj = ((com_belsatro_sdk_db_realm_model_app_BelsatroAppDataRealmProxyInterface) newObject).realmGet$updatePolicy();
        if (updatePolicyObj == null) {
            builder.addNull(columnInfo.updatePolicyColKey);
        } else {
            BelsatroUpdatePolicy cacheupdatePolicy = (BelsatroUpdatePolicy) cache.get(updatePolicyObj);
            if (cacheupdatePolicy != null) {
                builder.addObject(columnInfo.updatePolicyColKey, cacheupdatePolicy);
            } else {
                com_belsatro_sdk_db_realm_model_app_BelsatroUpdatePolicyRealmProxy.BelsatroUpdatePolicyColumnInfo updatePolicyColumnInfo = (com_belsatro_sdk_db_realm_model_app_BelsatroUpdatePolicyRealmProxy.BelsatroUpdatePolicyColumnInfo) realm.getSchema().getColumnInfo(BelsatroUpdatePolicy.class);
                builder.addObject(columnInfo.updatePolicyColKey, com_belsatro_sdk_db_realm_model_app_BelsatroUpdatePolicyRealmProxy.copyOrUpdate(realm, updatePolicyColumnInfo, updatePolicyObj, true, cache, flags));
            }
        }

        ConsentSettingsData consentObj = ((com_belsatro_sdk_db_realm_model_app_BelsatroAppDataRealmProxyInterface) newObject).realmGet$consent();
        if (consentObj == null) {
            builder.addNull(columnInfo.consentColKey);
        } else {
            ConsentSettingsData cacheconsent = (ConsentSettingsData) cache.get(consentObj);
            if (cacheconsent != null) {
                builder.addObject(columnInfo.consentColKey, cacheconsent);
            } else {
                com_belsatro_sdk_db_realm_model_consent_ConsentSettingsDataRealmProxy.ConsentSettingsDataColumnInfo consentColumnInfo = (com_belsatro_sdk_db_realm_model_consent_ConsentSettingsDataRealmProxy.ConsentSettingsDataColumnInfo) realm.getSchema().getColumnInfo(ConsentSettingsData.class);
                builder.addObject(columnInfo.consentColKey, com_belsatro_sdk_db_realm_model_consent_ConsentSettingsDataRealmProxy.copyOrUpdate(realm, consentColumnInfo, consentObj, true, cache, flags));
            }
        }

        builder.addDate(columnInfo.updatedColKey, ((com_belsatro_sdk_db_realm_model_app_BelsatroAppDataRealmProxyInterface) newObject).realmGet$updated());

        BelsatroDictionaryData dictionaryObj = ((com_belsatro_sdk_db_realm_model_app_BelsatroAppDataRealmProxyInterface) newObject).realmGet$dictionary();
        if (dictionaryObj == null) {
            builder.addNull(columnInfo.dictionaryColKey);
        } else {
            BelsatroDictionaryData cachedictionary = (BelsatroDictionaryData) cache.get(dictionaryObj);
            if (cachedictionary != null) {
                builder.addObject(columnInfo.dictionaryColKey, cachedictionary);
            } else {
                com_belsatro_sdk_db_realm_model_translations_BelsatroDictionaryDataRealmProxy.BelsatroDictionaryDataColumnInfo dictionaryColumnInfo = (com_belsatro_sdk_db_realm_model_translations_BelsatroDictionaryDataRealmProxy.BelsatroDictionaryDataColumnInfo) realm.getSchema().getColumnInfo(BelsatroDictionaryData.class);
                builder.addObject(columnInfo.dictionaryColKey, com_belsatro_sdk_db_realm_model_translations_BelsatroDictionaryDataRealmProxy.copyOrUpdate(realm, dictionaryColumnInfo, dictionaryObj, true, cache, flags));
            }
        }

        builder.addDate(columnInfo.internalUpdateTimeColKey, ((com_belsatro_sdk_db_realm_model_app_BelsatroAppDataRealmProxyInterface) newObject).realmGet$internalUpdateTime());

        // All queued values reach the row in this one call; this method writes nothing to the row
        // before this point.
        builder.updateExistingTopLevelObject();
        // realmObject is returned rather than a new proxy, so callers keep the instance that
        // copyOrUpdate placed in the cache.
        return realmObject;
    }

    /**
     * Invalid or deleted objects print as "Invalid object". Links print only their type name or
     * "null", and screens prints only its size, such as
     * "{screens:RealmList<BelsatroScreenData>[3]}", so nested objects are never walked.
     */
    @Override
    public String toString() {
        // Checked first, so the getters below are not reached for a deleted object or a closed
        // Realm.
        if (!RealmObject.isValid(this)) {
            return "Invalid object";
        }
        StringBuilder stringBuilder = new StringBuilder("BelsatroAppData = proxy[");
        stringBuilder.append("{key:");
        // Plain values print as stored, and a null key prints as the word null.
        stringBuilder.append(realmGet$key() != null ? realmGet$key() : "null");
        stringBuilder.append("}");
        stringBuilder.append(",");
        stringBuilder.append("{config:");
        stringBuilder.append(realmGet$config() != null ? "BelsatroAppConfig" : "null");
        stringBuilder.append("}");
        stringBuilder.append(",");
        stringBuilder.append("{customData:");
        stringBuilder.append(realmGet$customData() != null ? "BelsatroCustomData" : "null");
        stringBuilder.append("}");
        stringBuilder.append(",");
        stringBuilder.append("{defaultNavItem:");
        stringBuilder.append(realmGet$defaultNavItem() != null ? "BelsatroNavigationData" : "null");
        stringBuilder.append("}");
        stringBuilder.append(",");
        stringBuilder.append("{fallbackScreen:");
        stringBuilder.append(realmGet$fallbackScreen() != null ? realmGet$fallbackScreen() : "null");
        stringBuilder.append("}");
        stringBuilder.append(",");
        stringBuilder.append("{image:");
        stringBuilder.append(realmGet$image() != null ? "BelsatroImageData" : "null");
        stringBuilder.append("}");
        stringBuilder.append(",");
        stringBuilder.append("{screens:");
        // Reading the size builds and caches the screens wrapper if it was not built yet.
        stringBuilder.append("RealmList<BelsatroScreenData>[").append(realmGet$screens().size()).append("]");
        stringBuilder.append("}");
        stringBuilder.append(",");
        stringBuilder.append("{shareSettings:");
        stringBuilder.append(realmGet$shareSettings() != null ? "BelsatroShareSettings" : "null");
        stringBuilder.append("}");
        stringBuilder.append(",");
        stringBuilder.append("{splash:");
        stringBuilder.append(realmGet$splash() != null ? "BelsatroSplashData" : "null");
        stringBuilder.append("}");
        stringBuilder.append(",");
        stringBuilder.append("{studioAppProfile:");
        stringBuilder.append(realmGet$studioAppProfile() != null ? "StudioAppProfile" : "null");
        stringBuilder.append("}");
        stringBuilder.append(",");
        stringBuilder.append("{title:");
        stringBuilder.append(realmGet$title() != null ? realmGet$title() : "null");
        stringBuilder.append("}");
        stringBuilder.append(",");
        stringBuilder.append("{toolbarData:");
        stringBuilder.append(realmGet$toolbarData() != null ? "BelsatroToolbarData" : "null");
        stringBuilder.append("}");
        stringBuilder.append(",");
        stringBuilder.append("{updatePolicy:");
        stringBuilder.append(realmGet$updatePolicy() != null ? "BelsatroUpdatePolicy" : "null");
        stringBuilder.append("}");
        stringBuilder.append(",");
        stringBuilder.append("{consent:");
        stringBuilder.append(realmGet$consent() != null ? "ConsentSettingsData" : "null");
        stringBuilder.append("}");
        stringBuilder.append(",");
        stringBuilder.append("{updated:");
        // A Date prints through Date.toString.
        stringBuilder.append(realmGet$updated() != null ? realmGet$updated() : "null");
        stringBuilder.append("}");
        stringBuilder.append(",");
        stringBuilder.append("{dictionary:");
        stringBuilder.append(realmGet$dictionary() != null ? "BelsatroDictionaryData" : "null");
        stringBuilder.append("}");
        stringBuilder.append(",");
        stringBuilder.append("{internalUpdateTime:");
        stringBuilder.append(realmGet$internalUpdateTime() != null ? realmGet$internalUpdateTime() : "null");
        stringBuilder.append("}");
        stringBuilder.append("]");
        return stringBuilder.toString();
    }

    @Override
    public ProxyState<?> realmGet$proxyState() {
        return proxyState;
    }

    /**
     * Hashes the Realm path, table name and row object key, which equals also compares, so equal
     * proxies hash alike. Starting at 17, each part is folded in as 31 * result + part. The long
     * key becomes an int by xor of its high and low halves, so key 5 gives 5.
     */
    @Override
    public int hashCode() {
        String realmName = proxyState.getRealm$realm().getPath();
        String tableName = proxyState.getRow$realm().getTable().getName();
        long rowIndex = proxyState.getRow$realm().getObjectKey();

        int result = 17;
        result = 31 * result + ((realmName != null) ? realmName.hashCode() : 0);
        result = 31 * result + ((tableName != null) ? tableName.hashCode() : 0);
        // The unsigned shift brings the high 32 bits down, and the cast keeps the low 32 bits of
        // the xor.
        result = 31 * result + (int) (rowIndex ^ (rowIndex >>> 32));
        return result;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // Only proxies of exactly this class can be equal. An unmanaged BelsatroAppData never
        // equals a proxy, even one with the same key.
        if (o == null || getClass() != o.getClass()) return false;

        com_belsatro_sdk_db_realm_model_app_BelsatroAppDataRealmProxy aBelsatroAppData = (com_belsatro_sdk_db_realm_model_app_BelsatroAppDataRealmProxy)o;

        // Two proxies match only when they share the Realm path, frozen state, Realm version,
        // table name and object key.
        BaseRealm otherRealm = aBelsatroAppData.proxyState.getRealm$realm();
        BaseRealm thisRealm = proxyState.getRealm$realm();
        String path1 = thisRealm.getPath();
        String path2 = otherRealm.getPath();
        if (path1 == null ? path2 != null : !path1.equals(path2)) return false;
        // A frozen proxy and a live proxy of the same row are never equal.
        if (thisRealm.isFrozen() != otherRealm.isFrozen()) return false;
        // Different versions are not equal even for the same row, as with two frozen snapshots
        // taken at different times.
        if (!thisRealm.sharedRealm.getVersionID().equals(otherRealm.sharedRealm.getVersionID())) {
            return false;
        }

        String tableName1 = proxyState.getRow$realm().getTable().getName();
        String tableName2 = aBelsatroAppData.proxyState.getRow$realm().getTable().getName();
        if (tableName1 == null ? tableName2 != null : !tableName1.equals(tableName2)) return false;

        // The object key identifies the row within its table, which the table-name check has
        // already fixed.
        if (proxyState.getRow$realm().getObjectKey() != aBelsatroAppData.proxyState.getRow$realm().getObjectKey()) return false;

        return true;
    }
}
