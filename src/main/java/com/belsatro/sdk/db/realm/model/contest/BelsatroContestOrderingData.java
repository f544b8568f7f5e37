/*
 * Settings for an ordered list of positions, stored in Realm and filled by Gson. They consist of a
 * submit-button flag, a flag requiring every position to be ordered, a skin string, a style and
 * icon shared by the positions, and the list of positions. The class holds no logic: each public
 * accessor forwards to a realmGet$/realmSet$ pair, so a managed proxy can send reads and writes to
 * the database.
 */
package com.belsatro.sdk.db.realm.model.contest;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import com.belsatro.sdk.db.realm.model.article.BelsatroStyle;
import com.belsatro.sdk.db.realm.model.image.BelsatroImageData;

import io.realm.RealmList;
import io.realm.RealmObject;
import io.realm.com_belsatro_sdk_db_realm_model_contest_BelsatroContestOrderingDataRealmProxyInterface;
import io.realm.internal.RealmObjectProxy;

public class BelsatroContestOrderingData extends RealmObject
        implements com_belsatro_sdk_db_realm_model_contest_BelsatroContestOrderingDataRealmProxyInterface {

    /**
     * The JSON key keeps the is_ prefix while the accessors drop it: isSubmitButton() reads this
     * field and setSubmitButton() writes it.
     */
    @Expose
    @SerializedName("is_submit_button")
    private boolean isSubmitButton;

    /**
     * Read through isAllOrderingsRequired() and written through setAllOrderingsRequired(). A
     * primitive, so it is false when the JSON omits it.
     */
    @Expose
    @SerializedName("is_all_orderings_required")
    private boolean isAllOrderingsRequired;

    @Expose
    @SerializedName("skin")
    private String skin;

    /**
     * A style common to all positions. Each position also carries its own style field.
     */
    @Expose
    @SerializedName("position_style")
    private BelsatroStyle positionStyle;

    @Expose
    @SerializedName("position_icon")
    private BelsatroImageData positionIcon;

    /**
     * Stays null when the JSON has no positions and nothing calls setPositions, so callers must
     * check before iterating.
     */
    @Expose
    @SerializedName("positions")
    private RealmList<BelsatroContestOrderingPositionData> positions;

    /**
     * Injects the Realm object context when this instance is a generated proxy subclass, matching
     * the other models.
     */
    public BelsatroContestOrderingData() {
        if (this instanceof RealmObjectProxy) {
            ((RealmObjectProxy) this).realm$injectObjectContext();
        }
    }

    public BelsatroImageData getPositionIcon() {
        return realmGet$positionIcon();
    }

    public BelsatroStyle getPositionStyle() {
        return realmGet$positionStyle();
    }

    public RealmList<BelsatroContestOrderingPositionData> getPositions() {
        return realmGet$positions();
    }

    public String getSkin() {
        return realmGet$skin();
    }

    public boolean isAllOrderingsRequired() {
        return realmGet$isAllOrderingsRequired();
    }

    public boolean isSubmitButton() {
        return realmGet$isSubmitButton();
    }

    public void setAllOrderingsRequired(boolean allOrderingsRequired) {
        realmSet$isAllOrderingsRequired(allOrderingsRequired);
    }

    public void setPositionIcon(BelsatroImageData positionIcon) {
        realmSet$positionIcon(positionIcon);
    }

    public void setPositionStyle(BelsatroStyle positionStyle) {
        realmSet$positionStyle(positionStyle);
    }

    public void setPositions(RealmList<BelsatroContestOrderingPositionData> positions) {
        realmSet$positions(positions);
    }

    public void setSkin(String skin) {
        realmSet$skin(skin);
    }

    public void setSubmitButton(boolean submitButton) {
        realmSet$isSubmitButton(submitButton);
    }

    /**
     * Proxy-interface accessors that touch only the fields here. Realm's generated subclass
     * overrides them on managed objects.
     */
    @Override
    public boolean realmGet$isAllOrderingsRequired() {
        return isAllOrderingsRequired;
    }

    @Override
    public boolean realmGet$isSubmitButton() {
        return isSubmitButton;
    }

    @Override
    public BelsatroImageData realmGet$positionIcon() {
        return positionIcon;
    }

    @Override
    public BelsatroStyle realmGet$positionStyle() {
        return positionStyle;
    }

    @Override
    public RealmList<BelsatroContestOrderingPositionData> realmGet$positions() {
        return positions;
    }

    @Override
    public String realmGet$skin() {
        return skin;
    }

    @Override
    public void realmSet$isAllOrderingsRequired(boolean isAllOrderingsRequired) {
        this.isAllOrderingsRequired = isAllOrderingsRequired;
    }

    @Override
    public void realmSet$isSubmitButton(boolean isSubmitButton) {
        this.isSubmitButton = isSubmitButton;
    }

    @Override
    public void realmSet$positionIcon(BelsatroImageData positionIcon) {
        this.positionIcon = positionIcon;
    }

    @Override
    public void realmSet$positionStyle(BelsatroStyle positionStyle) {
        this.positionStyle = positionStyle;
    }

    @Override
    public void realmSet$positions(RealmList<BelsatroContestOrderingPositionData> positions) {
        this.positions = positions;
    }

    @Override
    public void realmSet$skin(String skin) {
        this.skin = skin;
    }

}
