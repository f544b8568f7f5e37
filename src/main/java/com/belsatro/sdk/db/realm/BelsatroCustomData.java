/*
 * Stores a raw JSON string as a Realm object and hands it back either unchanged or parsed. The
 * getter and setter both go through the realmGet$/realmSet$ accessors rather than the field. On a
 * Realm proxy subclass, those accessors can be overridden to reach stored data.
 */
package com.belsatro.sdk.db.realm;

import com.belsatro.sdk.service.log.QLog;

import io.realm.RealmObject;
import io.realm.com_belsatro_sdk_db_realm_BelsatroCustomDataRealmProxyInterface;
import io.realm.internal.RealmObjectProxy;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Class for saving custom JSON data
 */
public class BelsatroCustomData extends RealmObject
        implements com_belsatro_sdk_db_realm_BelsatroCustomDataRealmProxyInterface {
    private static final String TAG = "BelsatroCustomData";

    private String customData;

    public BelsatroCustomData() {
        // Only Realm proxy subclasses pass this check; plain instances skip it.
        if (this instanceof RealmObjectProxy) {
            ((RealmObjectProxy) this).realm$injectObjectContext();
        }
    }

    public JSONObject getJSON(){
        // Unset data yields null rather than an empty JSONObject.
        if(realmGet$customData() == null){
            return null;
        }

        try {
            return new JSONObject(realmGet$customData());
        }
        catch (JSONException e) {
            QLog.w(TAG, "Unable to make custom data JSON");
            return null;
        }
    }

    public String getString(){
        return realmGet$customData();
    }

    public void setCustomData(String customData) {
        realmSet$customData(customData);
    }

    @Override
    public String realmGet$customData() {
        return customData;
    }

    @Override
    public void realmSet$customData(String customData) {
        this.customData = customData;
    }
}
