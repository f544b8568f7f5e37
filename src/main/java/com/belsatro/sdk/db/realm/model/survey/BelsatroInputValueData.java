package com.belsatro.sdk.db.realm.model.survey;

import com.belsatro.sdk.db.realm.model.ImageIdentifierInterface;
import com.belsatro.sdk.db.realm.model.image.BelsatroImageData;
import com.belsatro.sdk.service.image.ImageChooser;
import com.belsatro.sdk.util.engine.BelsatroUtil;
import com.belsatro.sdk.util.image.BelsatroImageSize;
import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import io.realm.RealmObject;

/**
 * One value to choose in a survey field.
 */
public class BelsatroInputValueData extends RealmObject implements ImageIdentifierInterface {

    @Expose
    @SerializedName("value")
    private String value;

    @Expose
    @SerializedName("image")
    private BelsatroImageData image;

    public String getValue() {
        return value;
    }

    @Override
    public BelsatroImageData getImage() {
        return image;
    }

    @Override
    public String getImageKey() {
        return image != null ? image.getImageKey() : null;
    }

    @Override
    public ImageChooser getImageChooser() {
        return BelsatroUtil.image().getImageChooser(this);
    }

    @Override
    public ImageChooser getImageChooser(BelsatroImageSize size) {
        return BelsatroUtil.image().getImageChooser(this, size);
    }
}
