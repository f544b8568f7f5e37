/*
 * Holds a user's post input and merges it into an article template. The input covers text, link,
 * images, description, override image key, author name and publish flag. prepareArticle
 * deep-copies the template, drops "thumbnail" entries whose SUP input has no matching user data,
 * and fills the remaining ones through fillFromProfile, which recurses into nested "fields".
 * loadWithProfile fetches the current profile first; loadArticle parses the result into
 * BelsatroArticleData, while loadWithTitle extends the title. fieldTypes only logs the input types
 * it finds.
 */
package com.belsatro.sdk.activity.sup;

import android.text.TextUtils;

import com.belsatro.sdk.BelsatroSDK;
import com.belsatro.sdk.db.realm.model.article.BelsatroArticleData;
import com.belsatro.sdk.db.realm.model.image.BelsatroImageData;
import com.belsatro.sdk.db.realm.model.user.BelsatroMyProfile;
import com.belsatro.sdk.service.log.QLog;
import com.belsatro.sdk.service.settings.BelsatroSettings;
import com.belsatro.sdk.util.BelsatroResultListener;
import com.belsatro.sdk.util.engine.BelsatroUtil;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.UUID;

public final class SUPPostBuilder extends Object {

    public String link;
    public String text;
    public JsonObject article;
    public String description;
    public String imageKey; // override image
    public final ArrayList<BelsatroImageData> images = new ArrayList<BelsatroImageData>();
    public String authorName;
    public boolean published = false;

    /**
     * Logs the SUP input type (belsatro_sup_input) of the given field and of all its sub fields.
     */
    public static void fieldTypes(JsonElement root) {
        // Each element passed here must be a JSON object.
        final JsonObject entry = root.getAsJsonObject();
        if(entry == null) return;

        if(entry.has("custom_data")) {
            // The custom_data member must itself be an object; an unknown input value logs
            // nothing.
            final JsonElement input = entry.get("custom_data").getAsJsonObject().get("belsatro_sup_input");
            if(input != null) {
                switch(input.getAsString()) {
                    case "text": {
                        QLog.d("SUPHelper", "field[%s] isText=true", entry.get("id"));
                        break;
                    }
                    case "images": {
                        QLog.d("SUPHelper", "field[%s] isImages=true", entry.get("id"));
                        break;
                    }
                    case "video": {
                        QLog.d("SUPHelper", "field[%s] isVideo=true", entry.get("id"));
                        break;
                    }
                }
            }
        }

        // Children are visited depth first, in array order.
        final JsonElement fields = entry.get("fields");
        if(fields != null) {
            JsonArray array = fields.getAsJsonArray();
            if(array.size() > 0) {
                for(int i = 0; i < array.size(); i++) {
                    fieldTypes(array.get(i));
                }
            }
        }
    }

    /**
     * Update all preview fields for given user profile based on SUP input (preset) data. Uses field
     * name [belsatro_sup_auto] to map fields with user data, field custom value is used to save auto
     * type ID (e.g. [user_name] = userProfile.getFullName())
     * <p>
     * <b>Input types:</b>
     * <pre>
     *  - [user_name] is set to user profile full name;
     *  - [user_image] is set to user profile image chooser image
     *  </pre>
     */
    public final void fillFromProfile(BelsatroMyProfile profile, JsonObject obj) {
        // Without a profile nothing is filled, including nested fields.
        if(profile == null) return;

        final JsonElement value = obj.get("id");
        // Entries without an id are skipped together with all their nested fields.
        if(value == null) return;

        QLog.d("SUPHelper", "Update field: %s", value.getAsString());

        if(obj.has("custom_data")) {
            final JsonObject custom_data = obj.get("custom_data").getAsJsonObject();
            if(custom_data != null) {

                final JsonElement input = custom_data.get("belsatro_sup_input");
                final JsonElement auto = custom_data.get("belsatro_sup_auto");
                final JsonElement autoTime = custom_data.get("belsatro_sup_auto_time");
                // Only one rule applies per entry: belsatro_sup_auto wins over belsatro_sup_input,
                // which wins over belsatro_sup_auto_time.
                if(auto != null) {
                    switch(auto.getAsString()) {
                        case "user_name": {
                            authorName = profile.getFullName();
                            // authorName is also kept for loadWithTitle's title suffix.
                            obj.addProperty("text", authorName);
                            break;
                        }
                        case "user_image": {
                            BelsatroImageData image = profile.getImage();
                            JsonObject imageObject = null;
                            if(image != null) {
                                imageObject = new JsonObject();
                                imageObject.addProperty("key", image.getImageKey());
                            }
                            // With no profile image, any existing "image" member is left
                            // unchanged.
                            if(imageObject != null) obj.add("image", imageObject);
                            break;
                        }
                    }
                } else if(input != null) {
                    switch(input.getAsString()) {
                        case "text": {
                            // A null text is written as JSON null.
                            obj.addProperty("text", this.text);
                            break;
                        }
                        case "images": {

                            // Remove old images and fill with user selected images
                            JsonArray fields = new JsonArray();
                            // The template's child fields are replaced. For example, two images
                            // yield two fields, each with a random UUID id, type "image" and an
                            // {"key": ...} object. With no images, "fields" is removed and not
                            // added back.
                            obj.remove("fields");
                            for(BelsatroImageData imageData : images) {
                                JsonObject img = null;
                                if(imageData != null) {
                                    img = new JsonObject();
                                    img.addProperty("key", imageData.getImageKey());
                                }
                                JsonObject field = new JsonObject();
                                String id = UUID.randomUUID().toString();
                                field.addProperty("id", id);
                                field.addProperty("type", "image");
                                field.add("image", img);
                                fields.add(field);
                            }

                            if(fields.size() > 0) {
                                obj.add("fields", fields);
                            }
                            break;
                        }
                        case "video": {
                            // The link goes to the top level and, if the template already has a
                            // video object, into it as an external source; without a video object
                            // only the top-level link is set.
                            obj.addProperty("link", link); // set link for custom data
                            final JsonElement videoObj = obj.get("video");
                            if(videoObj != null) {
                                final JsonObject video = videoObj.getAsJsonObject();
                                video.addProperty("source", "external");
                                video.addProperty("url", link);
                                obj.add("video", video);
                            }
                            break;
                        }
                    }
                } else if(autoTime != null) {
                    String pattern = autoTime.getAsString();
                    // The template supplies the time format pattern, so the text is the current
                    // time in that pattern.
                    obj.addProperty("text", BelsatroUtil.time().customFormattedTime(pattern));
                }
            }
        }

        // Recursion runs after this entry's own rule, so new image fields are also visited, but
        // they have no custom_data and only get logged.
        final JsonElement fields = obj.get("fields");
        if(fields != null) {
            JsonArray array = fields.getAsJsonArray();
            if(array.size() > 0) {
                for(int i = 0; i < array.size(); i++) {
                    fillFromProfile(profile, array.get(i).getAsJsonObject());
                }
            }
        }
    }

    public final void prepareArticle(final BelsatroResultListener<JsonObject> success,
                                final BelsatroMyProfile profile) {
        // With no template, the listener gets null right away, and loadArticle and loadWithTitle
        // pass that null on.
        if(article == null) {
            success.onResult(null);
            return;
        }
        // Working on a deep copy keeps the template unchanged, so repeated loads start from the
        // same entries.
        JsonObject copy = article.deepCopy();
        // Only the top-level "thumbnail" array is pruned and filled; other top-level members stay
        // as they are in the template.
        JsonArray content = copy.get("thumbnail").getAsJsonArray();
        Iterator<JsonElement> iterator = content.iterator();
        while(iterator != null && iterator.hasNext()) {
            JsonElement nv = iterator.next();
            if(nv != null) {
                boolean remove = false;

                // Remove inputs that have no user data
                JsonObject nvObject = nv.getAsJsonObject();
                if(nvObject != null) {
                    if(nvObject.has("custom_data")) {
                        final JsonElement input = nvObject.get("custom_data").getAsJsonObject().get("belsatro_sup_input");
                        if(input != null) {
                            switch(input.getAsString()) {
                                case "text": {
                                    // For example, empty text removes the text-input entry, and no
                                    // images removes the images entry.
                                    remove = TextUtils.isEmpty(text);
                                    break;
                                }
                                case "images": {
                                    remove = images.isEmpty();
                                    break;
                                }
                                case "video": {
                                    remove = TextUtils.isEmpty(link);
                                    break;
                                }
                            }
                        }
                    }
                }

                if(remove) {
                    iterator.remove();
                    continue;
                }

                // Update new Data
                fillFromProfile(profile, nvObject);
            }
        }

        // The listener is called synchronously, inside the profile callback.
        success.onResult(copy);
    }

    public final void loadArticle(final BelsatroResultListener<BelsatroArticleData> success) {
        loadWithProfile(data-> success.onResult(BelsatroArticleData.read(data)));
    }

    public final void loadWithTitle(final BelsatroResultListener<JsonObject> success) {
        loadWithProfile(data->{
            if(data != null) {
                data = data.deepCopy();
            }

            if(data != null) {
                JsonElement element = data.get("title");
                String title = "";
                if(element != null) {
                    title = element.getAsString();
                }

                String name = authorName;
                // authorName is set only when a user_name auto field was filled; otherwise the
                // name comes from the user settings.
                if(name == null) {
                    name = BelsatroSettings.user().getFullName();
                }

                // For example, title "News", author "X" and text "Hi" give "News X: Hi"; a missing
                // title leaves a leading space.
                data.addProperty("title", title + " " + name + ": " + text);
            }
            success.onResult(data);
        });
    }

    public final void loadWithProfile(final BelsatroResultListener<JsonObject> success) {
        // Each load fetches the profile again and then prepares a fresh copy of the template.
        BelsatroSDK.getMyProfile().onData(value->{
            prepareArticle(success, value);
        }).load();
    }
}
