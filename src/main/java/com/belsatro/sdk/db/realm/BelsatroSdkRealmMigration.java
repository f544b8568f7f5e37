/*
 * Upgrades the schema of a stored Realm file, one version step at a time. Realm calls migrate with
 * the stored and target schema versions. The method takes the schema of the DynamicRealm and
 * enters a fall-through switch at the case for the stored version, so every step from there to the
 * last case runs in ascending order on that one schema object. The steps create classes, add,
 * remove and rename fields and links, and drop classes, and later steps look up classes that
 * earlier steps made or that the file already holds. The target version is only logged, so the
 * chain runs to its final step whatever target is passed.
 */
package com.belsatro.sdk.db.realm;

import com.belsatro.sdk.db.realm.BelsatroRealm.BelsatroRealmVersion;
import com.belsatro.sdk.service.log.QLog;

import io.realm.DynamicRealm;
import io.realm.FieldAttribute;
import io.realm.RealmMigration;
import io.realm.RealmObjectSchema;
import io.realm.RealmSchema;

import java.util.Date;

class BelsatroSdkRealmMigration implements RealmMigration {

    private static final String TAG = "BelsatroSdkRealmMigration";

    /**
     * Holds no state. All of the work happens in migrate, which Realm calls once when it opens a
     * file with an older schema version.
     */
    public BelsatroSdkRealmMigration() {
    }

    /**
     * Migrates the realm schema from an older schema version. WARNING: Implement cases in
     * correct order (lower versions above).
     *
     * @param realm         realm database
     * @param oldVersion    Old schema version
     * @param newVersionNew New schema version
     */
    @Override
    public void migrate(DynamicRealm realm, long oldVersion, long newVersionNew) {
        QLog.d(TAG, "Start RealmMigration from[%d] to[%d]", oldVersion, newVersionNew);
        // Every step below edits this one schema object in place. A class created in an early step
        // can be fetched by name or used through its local variable in any later step of the same
        // run.
        RealmSchema schema = realm.getSchema();

        // Each case falls through and also performs all later migration steps.
        switch ((int) oldVersion) {
            // The long oldVersion is cast to int because the case labels are int constants. A
            // stored version that matches no label runs no step, and only the two log lines are
            // written. For example, with oldVersion equal to VERSION_440, the run adds
            // internalUpdateTime to BelsatroMapData, then creates the dictionary and translation
            // classes, then adds isSwipeEnabled to InnerNavigationData, and stops.
            case BelsatroRealmVersion.VERSION_400:
                // Adds a link from contests to video data. Existing contest rows get a null link,
                // because no values are filled in.
                schema.get("BelsatroContestData").addRealmObjectField("video", schema.get("BelsatroVideoData"));
            case BelsatroRealmVersion.VERSION_401:
                // The new location class is created before BelsatroMyProfile is changed, because
                // the profile's new cityData link needs it as its target. The class starts empty,
                // so the uuid primary key has no duplicates to clash with.
                RealmObjectSchema schemaLocation = schema.create("BelsatroCityLocationData")
                        .addField("uuid", String.class, FieldAttribute.PRIMARY_KEY)
                        .addField("countryName", String.class)
                        .addField("stateName", String.class)
                        .addField("cityName", String.class);
                // cityLocation is dropped and cityData is added as a new link, so stored locations
                // are not carried over and every profile starts with a null cityData.
                schema.get("BelsatroMyProfile")
                        .removeField("cityLocation")
                        .addRealmObjectField("cityData", schemaLocation);
                // Removes three classes outright, so all their stored rows are deleted along with
                // them.
                schema.remove("BelsatroCountryData");
                schema.remove("BelsatroStateData");
                schema.remove("BelsatroCityData");
            case BelsatroRealmVersion.VERSION_402:
                // Adds plain boolean flags. A primitive boolean field is required in Realm, so
                // existing rows read false.
                schema.get("BelsatroContestConfig")
                        .addField("isGridHidden", boolean.class);
                schema.get("BelsatroRatingConfig")
                        .addField("isSubmitButton", boolean.class)
                        .addField("isAllRatingsRequired", boolean.class);
                schema.get("BelsatroMyVotes")
                        .addField("isVoted", boolean.class);
                // Dropping phase discards its stored values. No later step adds a field with that
                // name back.
                schema.get("BelsatroContestData")
                        .removeField("phase");
            case BelsatroRealmVersion.VERSION_403:
                // Adds an id string to the existing actor class and keeps its schema. The next
                // statements use it as the target of the channel's actors list and of three
                // separate links in the settings class.
                RealmObjectSchema schemaActor = schema.get("ConvoActorData")
                        .addField("id", String.class);
                // The single userActor link is replaced by a list of actors. The old link values
                // are not copied into the list, so existing channels start with an empty list.
                schema.get("ConvoChannelData")
                        .removeField("userActor")
                        .addRealmListField("actors", schemaActor)
                        .addField("convoKey", String.class)
                        .addField("isHumanAssistanceRequested", boolean.class)
                        .addField("messageCount", int.class)
                        .addField("internalUpdateTime", Date.class);
                // A message no longer links to an actor object. From here it names the actor by
                // two strings, actorID and actorType, which start out null on existing messages.
                RealmObjectSchema schemaConvoMessage = schema.get("ConvoMessageData")
                        .removeField("actor")
                        .addField("actorID", String.class)
                        .addField("actorType", String.class);
                // The settings class is created here, so ConvoData below can link to it in place
                // of its old config field.
                RealmObjectSchema schemaConvoSettings = schema.create("ConvoSettingsData")
                        .addRealmObjectField("adminActor", schemaActor)
                        .addRealmObjectField("aiActor", schemaActor)
                        .addRealmObjectField("userActor", schemaActor)
                        .addField("privacyLevel", String.class)
                        .addField("channelLimit", int.class)
                        .addField("messageLimit", int.class)
                        .addField("characterLimit", int.class);
                // The config link is removed before ConvoConfigData is dropped on the next line.
                // Settings and the opening message start as null links on existing rows.
                schema.get("ConvoData")
                        .removeField("config")
                        .addRealmObjectField("settings", schemaConvoSettings)
                        .addRealmObjectField("belsatroOpeningMessage", schemaConvoMessage)
                        .addField("internalUpdateTime", Date.class);
                schema.remove("ConvoConfigData");
            case BelsatroRealmVersion.VERSION_404:
                // Extends the navigation block class with two colour strings and keeps its schema.
                // The new InnerNavigationData class then links to it.
                RealmObjectSchema schemaNavBlock = schema.get("BelsatroNavigationBlockData")
                        .addField("startHighlightColor", String.class)
                        .addField("endHighlightColor", String.class);
                // InnerNavigationData is created here and extended again in 442. A run that starts
                // anywhere from 405 to 441 therefore relies on the class already being in the
                // file.
                RealmObjectSchema schemaInnerNav = schema.create("InnerNavigationData")
                        .addField("isSticky", boolean.class)
                        .addField("offset", int.class)
                        .addField("location", String.class)
                        .addRealmObjectField("navigationBlock", schemaNavBlock);
                // Feed rows get a null innerNavigation link until new data is written.
                schema.get("BelsatroFeedData")
                        .addRealmObjectField("innerNavigation", schemaInnerNav);
            case BelsatroRealmVersion.VERSION_405:
                // The gradient class is created first, so BelsatroStyle can link to it as
                // bgGradient.
                RealmObjectSchema schemaGradient = schema.create("BelsatroGradient")
                        .addField("type", String.class)
                        .addField("startColor", String.class)
                        .addField("centerColor", String.class)
                        .addField("endColor", String.class)
                        .addField("angle", int.class);
                // BelsatroStyle is extended again in 406, 407 and 434. Adding a field name that
                // already exists fails, so each step adds only new names.
                schema.get("BelsatroStyle")
                        .addRealmObjectField("bgGradient", schemaGradient)
                        .addField("alpha", double.class)
                        .addField("parentStyle", String.class);
            case BelsatroRealmVersion.VERSION_406:
                // Adds maxLines as a required int, so existing styles read 0.
                schema.get("BelsatroStyle")
                        .addField("maxLines", int.class);
            case BelsatroRealmVersion.VERSION_407:
                // Two more required numeric style fields. Existing rows read 0 and 0.0.
                schema.get("BelsatroStyle")
                        .addField("textLineHeight", int.class)
                        .addField("textLetterSpacing", float.class);
            case BelsatroRealmVersion.VERSION_408:
                // Replaces BelsatroSubscriptionData. It is created first so that subData can link
                // to it.
                RealmObjectSchema schemaPurchaseSub = schema.create("PurchaseSubscriptionData")
                        .addField("isAutoRenew", boolean.class)
                        .addField("graceEnd", Date.class)
                        .addField("expiration", Date.class)
                        .addField("access", boolean.class);
                // The subscription data held in the old subscriptionData field is not moved into
                // subData. Purchases start with a null subData link.
                schema.get("BelsatroPurchaseData")
                        .removeField("subscriptionData")
                        .addRealmObjectField("subData", schemaPurchaseSub);
                // Dropped only after BelsatroPurchaseData no longer has the subscriptionData field
                // that it replaces.
                schema.remove("BelsatroSubscriptionData");
            case BelsatroRealmVersion.VERSION_409:
                // following is replaced by isFollowing with the boxed Boolean type, which makes
                // the field nullable in Realm, unlike the primitive booleans elsewhere here. Old
                // values are not copied, so existing topics read null.
                schema.get("TopicData")
                        .removeField("following")
                        .addField("isFollowing", Boolean.class);
            // VERSION_410 has no body of its own and falls straight into the 411 block, so both
            // stored versions run the same step. The braces keep this block's local variables out
            // of the scope of the later cases.
            case BelsatroRealmVersion.VERSION_410:
            case BelsatroRealmVersion.VERSION_411: {
                // Holds the BelsatroPurchaseData schema. removeField fails on a missing field, so
                // each removal is guarded, and the step works whether or not these flat
                // subscription fields are present.
                RealmObjectSchema schemaNavBlockData = schema.get("BelsatroPurchaseData");
                if (schemaNavBlockData.hasField("subAccess")) schemaNavBlockData.removeField("subAccess");
                if (schemaNavBlockData.hasField("subExpiration"))
                    schemaNavBlockData.removeField("subExpiration");
                if (schemaNavBlockData.hasField("subGraceEnd"))
                    schemaNavBlockData.removeField("subGraceEnd");
                if (schemaNavBlockData.hasField("isSubAutoRenew"))
                    schemaNavBlockData.removeField("isSubAutoRenew");
                // The style and image schemas are fetched once and used as link targets by both
                // ordering classes created below.
                RealmObjectSchema styleSchema = schema.get("BelsatroStyle");
                RealmObjectSchema iconSchema = schema.get("BelsatroImageData");

                // Created before BelsatroContestOrderingData, whose positions list needs it.
                RealmObjectSchema schemaOrderPosition = schema.create("BelsatroContestOrderingPositionData")
                        .addField("id", String.class)
                        .addField("index", int.class)
                        .addField("votes", int.class)
                        .addField("title", String.class)
                        .addRealmObjectField("style", styleSchema)
                        .addRealmObjectField("icon", iconSchema);

                // The ordering class holds a default positionStyle and positionIcon as well as a
                // list of positions, and each position can carry its own style and icon.
                RealmObjectSchema schemaOrderData = schema.create("BelsatroContestOrderingData")
                        .addField("isAllOrderingsRequired", boolean.class)
                        .addField("isSubmitButton", boolean.class)
                        .addField("skin", String.class)
                        .addRealmObjectField("positionStyle", styleSchema)
                        .addRealmObjectField("positionIcon", iconSchema)
                        .addRealmListField("positions", schemaOrderPosition);

                // This is the second of three steps that extend BelsatroContestConfig; 402 added
                // isGridHidden and 436 adds the popup links. Each step adds only names that are
                // new.
                schema.get("BelsatroContestConfig")
                        .addRealmObjectField("ordering", schemaOrderData)
                        .addField("shareTopX", int.class);

                // Adds a required int position, so existing vote counts read 0.
                schema.get("VoteCountData")
                        .addField("position", int.class);

                schema.get("BelsatroParticipantData")
                        .addField("description", String.class);
            }
            case BelsatroRealmVersion.VERSION_420:
                // AdMobData is created before AdData, because AdData's adMobAndroid link points to
                // it.
                RealmObjectSchema adMobData = schema.create("AdMobData")
                        .addField("id", String.class)
                        .addField("format", String.class);
                // AdData links to six existing classes that are looked up by name, so all of them
                // must exist in the stored file by this step. positions is a list of Integer
                // values, not a list of objects.
                RealmObjectSchema adDataSchema = schema.create("AdData")
                        .addField("title", String.class)
                        .addField("type", String.class)
                        .addField("placement", String.class)
                        .addField("frequency", int.class)
                        .addRealmListField("positions", Integer.class)
                        .addField("showPerUser", int.class)
                        .addField("start", Date.class)
                        .addField("end", Date.class)
                        .addField("internalUpdateTime", Date.class)
                        .addRealmObjectField("navigation", schema.get("BelsatroNavigationData"))
                        .addRealmObjectField("image", schema.get("BelsatroImageData"))
                        .addRealmObjectField("article", schema.get("BelsatroArticleData"))
                        .addRealmObjectField("video", schema.get("BelsatroVideoData"))
                        .addRealmObjectField("style", schema.get("BelsatroStyle"))
                        .addRealmObjectField("adMobAndroid", adMobData)
                        .addRealmObjectField("customData", schema.get("BelsatroCustomData"));

                // In this step each old ad field is removed and a link to the new AdData class is
                // added under a new name. No ad values are moved, so every new ad link starts as
                // null.
                schema.get("BelsatroFeedData")
                        .removeField("ad")
                        .addRealmObjectField("adData", adDataSchema);

                // Four video ad fields are swapped for four links. All four links point to the
                // same AdData class.
                schema.get("BelsatroVideoData")
                        .removeField("adPreroll")
                        .removeField("adMidroll")
                        .removeField("adPostroll")
                        .removeField("adPause")
                        .addRealmObjectField("adPrerollData", adDataSchema)
                        .addRealmObjectField("adMidrollData", adDataSchema)
                        .addRealmObjectField("adPostrollData", adDataSchema)
                        .addRealmObjectField("adPauseData", adDataSchema);

                // The screen's three ad slots are swapped for AdData links in the same way.
                schema.get("BelsatroScreenData")
                        .removeField("adBottom")
                        .removeField("adOver")
                        .removeField("adTop")
                        .addRealmObjectField("adBottomData", adDataSchema)
                        .addRealmObjectField("adOverData", adDataSchema)
                        .addRealmObjectField("adTopData", adDataSchema);

                schema.get("BelsatroEarnFreeVote")
                        .removeField("ad")
                        .addRealmObjectField("adData", adDataSchema);

                schema.get("ArticleFieldData")
                        .removeField("ad")
                        .addRealmObjectField("adData", adDataSchema);

                schema.get("BelsatroFreePurchase")
                        .removeField("afterAd")
                        .addRealmObjectField("afterAdData", adDataSchema);

                // BelsatroAdData is dropped only after all the old fields above are removed.
                schema.remove("BelsatroAdData");
            case BelsatroRealmVersion.VERSION_421:
                // Adds a required int status, so existing images read 0.
                schema.get("BelsatroImageData")
                        .addField("status", int.class);
            // The braces limit supData to this case. Existing profiles start with an empty sups
            // list.
            case BelsatroRealmVersion.VERSION_422: {
                // BelsatroSUPData is looked up, not created, so it must already exist in the
                // stored file.
                RealmObjectSchema supData = schema.get("BelsatroSUPData");
                schema.get("BelsatroMyProfile")
                        .addRealmListField("sups", supData);
            }
            case BelsatroRealmVersion.VERSION_423:
                // The file class is created before SurveyAnswerData gets a list of it.
                RealmObjectSchema schemaFileData = schema.create("BelsatroFileData")
                        .addField("fileName", String.class)
                        .addField("key", String.class);
                schema.get("SurveyAnswerData")
                        .addRealmListField("files", schemaFileData);
            case BelsatroRealmVersion.VERSION_424:
                // Existing studio profile phases read false for the new flag.
                schema.get("StudioProfilePhase").addField("isPoweredByBelsatro", boolean.class);
            case BelsatroRealmVersion.VERSION_425:
                // One analytics class serves as the link target for both screens and feeds.
                RealmObjectSchema analyticsData = schema.create("BelsatroAnalyticsData")
                        .addField("utm", String.class);
                schema.get("BelsatroScreenData").addRealmObjectField("analytics", analyticsData);
                schema.get("BelsatroFeedData").addRealmObjectField("analytics", analyticsData);
            case BelsatroRealmVersion.VERSION_426:
                // CloudSettings is created here and linked from BelsatroAppConfig. In the same
                // step, masterShop is removed from BelsatroAppData, a separate class.
                RealmObjectSchema settings = schema.create("CloudSettings")
                        .addField("region", String.class)
                        .addField("updated", Date.class);
                schema.get("BelsatroAppData").removeField("masterShop");
                schema.get("BelsatroAppConfig").addRealmObjectField("cloudSettings", settings);
            case BelsatroRealmVersion.VERSION_427:
                // Map controls are made of required booleans and ints plus a startMode string, so
                // no value in the class is null except startMode.
                RealmObjectSchema schemaMapControls = schema.create("BelsatroMapControlData")
                        .addField("isZoomEnabled", boolean.class)
                        .addField("isMapMoveEnabled", boolean.class)
                        .addField("isBottomDrawer", boolean.class)
                        .addField("isSearchEnabled", boolean.class)
                        .addField("isMarkerNativeNavigationLink", boolean.class)
                        .addField("isNativeToolbar", boolean.class)
                        .addField("isMapEnabled", boolean.class)
                        .addField("isListEnabled", boolean.class)
                        .addField("zoomMin", int.class)
                        .addField("zoomMax", int.class)
                        .addField("zoomStart", int.class)
                        .addField("startMode", String.class);
                // The point class is used both for the marker's points list and for the map's
                // single startPoint link.
                RealmObjectSchema schemaPoint = schema.create("BelsatroMapPoint")
                        .addField("lat", double.class)
                        .addField("lon", double.class);

                // The marker class is not stored in a variable, and no class links to it in this
                // migration. A marker refers to its map and article only through the mapKey and
                // articleKey strings.
                schema.create("BelsatroMapMarkerData")
                        .addField("key", String.class)
                        .addField("title", String.class)
                        .addField("description", String.class)
                        .addRealmListField("searchTerms", String.class)

                        .addField("mapKey", String.class)
                        .addField("articleKey", String.class)

                        .addField("type", String.class)
                        .addField("created", Date.class)
                        .addField("updated", Date.class)
                        .addField("radius", int.class)
                        .addField("zoomMin", int.class)
                        .addField("zoomMax", int.class)

                        .addRealmListField("points", schemaPoint)

                        .addRealmObjectField("image", schema.get("BelsatroImageData"))
                        .addRealmObjectField("markerIcon", schema.get("BelsatroImageData"))
                        .addRealmObjectField("navigation", schema.get("BelsatroNavigationData"))
                        .addRealmObjectField("style", schema.get("BelsatroStyle"));

                // The map class uses key as its primary key. Its searchHelp list targets
                // BelsatroSearchHelp, which must already exist in the file.
                schema.create("BelsatroMapData")
                        .addField("created", Date.class)
                        .addField("updated", Date.class)
                        .addField("key", String.class, FieldAttribute.PRIMARY_KEY)
                        .addField("title", String.class)
                        .addField("next", String.class)
                        .addField("description", String.class)
                        .addRealmObjectField("style", schema.get("BelsatroStyle"))
                        .addRealmObjectField("image", schema.get("BelsatroImageData"))
                        .addRealmObjectField("controls", schemaMapControls)
                        .addRealmObjectField("startPoint", schemaPoint)
                        .addRealmListField("searchHelp", schema.get("BelsatroSearchHelp"));
            case BelsatroRealmVersion.VERSION_428:
                // Created before BelsatroNavigationData gets its link back to this class.
                RealmObjectSchema schemaAltAndroidNavi = schema.create("BelsatroAltAndroidNaviData")
                        .addField("version", String.class)
                        .addRealmObjectField("navi", schema.get("BelsatroNavigationData"))
                        .addRealmObjectField("fallBack", schema.get("BelsatroNavigationData"));

                // This link makes a cycle: BelsatroNavigationData links to
                // BelsatroAltAndroidNaviData, which links back to BelsatroNavigationData through
                // navi and fallBack.
                schema.get("BelsatroNavigationData")
                        .addRealmObjectField("altAndroidNavi", schemaAltAndroidNavi);
            case BelsatroRealmVersion.VERSION_429:
                // Conventions and convention days each gain an optional style link. Venues gain a
                // required int position, which reads 0.
                schema.get("BelsatroConventionData")
                        .addRealmObjectField("style", schema.get("BelsatroStyle"));
                schema.get("BelsatroConventionDayData")
                        .addRealmObjectField("style", schema.get("BelsatroStyle"));
                schema.get("BelsatroVenueData")
                        .addField("position", int.class);
                // TimeSlot searchHelp to String Realm List
                schema.get("BelsatroTimeSlotData")
                        .removeField("searchHelps")
                        .addRealmListField("searchTerms", String.class);
            case BelsatroRealmVersion.VERSION_430:
                // stepSize is stored as a String, not as a number. Existing rating configs read
                // null.
                schema.get("BelsatroRatingConfig")
                        .addField("stepSize", String.class);
            case BelsatroRealmVersion.VERSION_431:
                // Two required booleans on two different classes. Existing rows read false.
                schema.get("StudioAppProfile")
                        .addField("isEmailEnabled", boolean.class);
                schema.get("BelsatroAppConfig")
                        .addField("isLoginRequiredAtStartup", boolean.class);
            case BelsatroRealmVersion.VERSION_432:
                // BelsatroMapData was created in 427, so a start from 428 to 432 relies on the
                // stored file already having it.
                RealmObjectSchema customData = schema.get("BelsatroCustomData");
                // Map rows get a null customData link.
                schema.get("BelsatroMapData")
                        .addRealmObjectField("customData", customData);
            case BelsatroRealmVersion.VERSION_433:
                // Existing consent buttons read false for isEnabled.
                schema.get("ConsentButton")
                        .addField("isEnabled", boolean.class);
            case BelsatroRealmVersion.VERSION_434:
                // The accessibility class is created before BelsatroStyle links to it, and every
                // existing style starts without accessibility data.
                RealmObjectSchema accessibilityData = schema.create("BelsatroAccessibilityData")
                        .addField("description", String.class)
                        .addField("isFocusable", boolean.class)
                        .addField("nextFocus", String.class);
                schema.get("BelsatroStyle")
                        .addRealmObjectField("accessibility", accessibilityData);
            case BelsatroRealmVersion.VERSION_435:
                // The button class created here is looked up again by name in 436. A run that
                // starts at 436 therefore needs it to be in the file already.
                RealmObjectSchema buttonData = schema.create("BelsatroButtonData")
                        .addField("title", String.class)
                        .addRealmObjectField("style", schema.get("BelsatroStyle"))
                        .addRealmObjectField("icon", schema.get("BelsatroImageData"));

                // The survey settings hold two links, and both point to the same button class.
                RealmObjectSchema surveySettings = schema.create("BelsatroSurveySettingsData")
                        .addRealmObjectField("submitButton", buttonData)
                        .addRealmObjectField("cancelButton", buttonData);

                schema.get("BelsatroSurveyData")
                        .addRealmObjectField("settings", surveySettings);
            case BelsatroRealmVersion.VERSION_436:
                // The thanks popup has one close button. The confirm popup below has a positive
                // and a negative button, and both popups link to BelsatroButtonData.
                RealmObjectSchema thanksPopUp = schema.create("BelsatroPopUpVotingThanksData")
                        .addField("title", String.class)
                        .addField("description", String.class)
                        .addField("articleKey", String.class)
                        .addRealmObjectField("style", schema.get("BelsatroStyle"))
                        .addRealmObjectField("closeButton", schema.get("BelsatroButtonData"));

                RealmObjectSchema confirmPopUp = schema.create("BelsatroPopUpVotingConfirmData")
                        .addField("title", String.class)
                        .addField("description", String.class)
                        .addField("articleKey", String.class)
                        .addRealmObjectField("style", schema.get("BelsatroStyle"))
                        .addRealmObjectField("positiveButton", schema.get("BelsatroButtonData"))
                        .addRealmObjectField("negativeButton", schema.get("BelsatroButtonData"));

                // Contest configs link to both popups. Participants, on the next statement, link
                // only to the thanks popup.
                schema.get("BelsatroContestConfig")
                        .addRealmObjectField("votingConfirmPopupData", confirmPopUp)
                        .addRealmObjectField("votingThanksPopupData", thanksPopUp);

                schema.get("BelsatroParticipantData")
                        .addRealmObjectField("votingThanksPopupData", thanksPopUp);
            case BelsatroRealmVersion.VERSION_437:
                // Removing renewFreeVote deletes its stored values from every contest.
                schema.get("BelsatroContestData")
                        .removeField("renewFreeVote");
            case BelsatroRealmVersion.VERSION_438:
                // BelsatroWebControls must already exist. Its fields are renamed in 439.
                schema.get("BelsatroWebContent")
                        .removeField("customData")
                        .addRealmObjectField("webControls", schema.get("BelsatroWebControls"));
            case BelsatroRealmVersion.VERSION_439:
                // renameField keeps the stored values under the new names, unlike the
                // remove-then-add pairs elsewhere here. Each old snake_case name must exist, or
                // the rename fails.
                schema.get("BelsatroWebControls")
                        .renameField("is_refresh", "isRefresh")
                        .renameField("is_back", "isBack")
                        .renameField("is_forward", "isForward")
                        .renameField("is_open_in_browser", "isOpenInBrowser");
            case BelsatroRealmVersion.VERSION_440:
                // Adds a nullable Date, so existing maps read null until the field is written.
                schema.get("BelsatroMapData")
                        .addField("internalUpdateTime", Date.class);
            case BelsatroRealmVersion.VERSION_441:
                // Created before BelsatroAppData links to it. Translations are stored apart and
                // joined to a dictionary by the dictionaryKey string, not by a link.
                RealmObjectSchema dictionaryData = schema.create("BelsatroDictionaryData")
                        .addField("key", String.class, FieldAttribute.PRIMARY_KEY)
                        .addField("updated", Date.class)
                        .addRealmListField("languages", String.class)
                        .addField("defaultLanguage", String.class);

                // The translation class is created with id as its primary key. No class in this
                // migration links to it.
                schema.create("BelsatroTranslationData")
                        .addField("id", String.class, FieldAttribute.PRIMARY_KEY)
                        .addField("updated", Date.class)
                        .addField("dictionaryKey", String.class)
                        .addField("language", String.class)
                        .addField("androidTranslation", String.class)
                        .addField("translation", String.class);

                // Existing app data starts with a null dictionary link.
                schema.get("BelsatroAppData")
                        .addRealmObjectField("dictionary", dictionaryData);
            case BelsatroRealmVersion.VERSION_442:
                // This is the last step. InnerNavigationData gets a required boolean, which reads
                // false on existing rows.
                schema.get("InnerNavigationData")
                        .addField("isSwipeEnabled", boolean.class);
        }
        // This log line is reached after the last step, or straight away when the stored version
        // matches no case.
        QLog.d(TAG, "RealmMigration ready from[%d] to[%d]", oldVersion, newVersionNew);
    }
}
