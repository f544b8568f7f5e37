/*
 * Shows a round profile picture and a name label that open the studio profile screen when tapped,
 * or a sign-in prompt and grey placeholder icon when there is no profile or it is anonymous. The
 * constructor runs init, which inflates the layout, subscribes profileListener to user updates and
 * starts the first profile load. Each load or update ends in onProfileLoaded. For a logged-in user
 * that method also recolours the name from the parent style and reads app settings in a
 * transaction, which can replace the name with the generic profile label.
 */
package com.belsatro.sdk.activity.profile.user;

import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.widget.TextView;

import com.belsatro.sdk.BelsatroSDK;
import com.belsatro.sdk.R;
import com.belsatro.sdk.activity.content.OnBelsatroContentClick;
import com.belsatro.sdk.db.realm.BelsatroRealmHelper;
import com.belsatro.sdk.db.realm.model.app.BelsatroAppData;
import com.belsatro.sdk.db.realm.model.article.BelsatroStyle;
import com.belsatro.sdk.db.realm.model.user.BelsatroMyProfile;
import com.belsatro.sdk.service.BelsatroWorkService;
import com.belsatro.sdk.service.settings.BelsatroSettings;
import com.belsatro.sdk.util.CTextUtils;
import com.belsatro.sdk.util.BelsatroResultListener;
import com.belsatro.sdk.util.engine.BelsatroUtil;
import com.belsatro.sdk.util.view.BelsatroLifecycleFrameLayout;
import com.belsatro.sdk.util.view.image.BelsatroModifiableImageView;

/**
 * View for user NAME and IMAGE if logged in or SIGN IN message if user is guest.
 */
public final class UserLoginProfileView extends BelsatroLifecycleFrameLayout {

    /**
     * Kept in a field so that the same listener instance is registered in init and removed by the
     * destroy callback installed through setOnDestroy.
     */
    public final BelsatroResultListener profileListener = (BelsatroResultListener<BelsatroMyProfile>) this::onProfileLoaded;

    /**
     * Parent style read by applyStyleColors; while it is null, colours are left untouched.
     */
    public BelsatroStyle style;
    public BelsatroModifiableImageView imageView;
    public TextView nameText;
    /**
     * Whether the user's full name may be shown; starts true and is overwritten from the app's
     * studio profile settings by loadAppSettings.
     */
    public boolean nameEnabled = true;

    /**
     * Reads the app record for the configured app key in an asynchronous transaction. When that
     * record has a studio profile, it stores the name flag and, if names are disabled, posts the
     * label change to the UI thread.
     */
    public final void loadAppSettings() {
        BelsatroRealmHelper.transaction((realm)->{
            BelsatroAppData app = BelsatroAppData.getAppData(realm, BelsatroSettings.getString(R.string.belsatro_app_key));
            if(app!=null && app.getStudioAppProfile()!=null){
                nameEnabled = app.getStudioAppProfile().isNameEnabled();
                BelsatroWorkService.runOnUiThread(() -> {
                    if(!nameEnabled)
                        nameText.setText(BelsatroSettings.getString(R.string.belsatro_profile));
                });
            }
        }).runTransactionAsync();
    }

    public final void openProfile(View view) {
        new OnBelsatroContentClick().setInternalUrl("belsatro://studio/profile").openContent();
    }

    /**
     * Null or anonymous profiles get the sign-in text and grey icon. Otherwise the image loads
     * with the grey icon as its default, and the name falls back to the generic profile label when
     * names are disabled or the full name is empty.
     */
    public final void onProfileLoaded(BelsatroMyProfile profile){
        if(profile==null || profile.isAnonymous()){
            nameText.setText(BelsatroSettings.getString(R.string.belsatro_sign_in));
            imageView.setImageResource(R.drawable.belsatro_ic_profile_grey);
        }else{
            profile.getImageChooser().setDefaultResource(R.drawable.belsatro_ic_profile_grey).to(imageView);
            String userName = profile.getFullName();
            if(!nameEnabled || CTextUtils.isEmpty(userName))
                userName = BelsatroSettings.getString(R.string.belsatro_profile);
            nameText.setText(userName);
            applyStyleColors();
            // On the first load nameEnabled still holds its default of true, so the full name set
            // above may be replaced once this settings read completes.
            loadAppSettings();
        }
    }

    public final void loadProfile(){
        // Does nothing until init has found both child views, because onProfileLoaded writes to
        // them.
        if(nameText==null || imageView==null) return;
        BelsatroSDK.getMyProfile().onData(this::onProfileLoaded).load();
    }

    /**
     * Text colour priority is the style's text colour, then its primary colour, then a contrast
     * colour computed from its background, else black. For example, a style with only a background
     * colour gets that background's contrast colour.
     */
    public final void applyStyleColors(){
        if(style==null) return;
        String textColor = style.getTextColor();
        String backgroundColor = style.getBgColor();
        String primaryColor = style.getPrimaryColor();
        int color = Color.BLACK;
        if(!CTextUtils.isEmpty(textColor))
            color = BelsatroUtil.color().hexToColor(textColor);
        else if(!CTextUtils.isEmpty(primaryColor))
            color = BelsatroUtil.color().hexToColor(primaryColor);
        else if(!CTextUtils.isEmpty(backgroundColor))
            color = BelsatroUtil.color().getContrastColor(BelsatroUtil.color().hexToColor(backgroundColor));
        BelsatroUtil.text(nameText).textColor(color);
    }

    public final void init() {
        // The layout must be inflated into this view before the findViewById calls below can find
        // the child views.
        inflate(getContext(), R.layout.belsatro_user_login_profile_view, this);
        imageView = findViewById(R.id.belsatro_user_view_image);
        imageView.setImageModifiers(BelsatroModifiableImageView.CIRCLE_MODIFIER);
        nameText = findViewById(R.id.belsatro_user_view_text);
        setBackgroundResource(R.drawable.transparent_button_black);
        setClickable(true);
        setOnClickListener(this::openProfile);
        // Registered before the first load so later user updates also refresh this view. The
        // listener is removed when the view is destroyed.
        BelsatroSettings.user().onUserUpdate(profileListener);
        // Passing null still installs the unsubscribe hook even if no host callback is ever set.
        setOnDestroy(null);
        loadProfile();
    }

    public UserLoginProfileView(Context context) {
        super(context);
        init();
    }

    @Override
    public void setOnDestroy(Runnable onDestroy) {
        // Unregisters on destroy, before the host callback, so no profile update reaches a
        // destroyed view.
        super.setOnDestroy(() -> {
            BelsatroSettings.user().removeOnUserUpdateListener(profileListener);
            if(onDestroy!=null) onDestroy.run();
        });
    }

    /**
     * Recolours right away, so the style applies whether it arrives before or after the profile
     * loads.
     */
    public void setParentStyle(BelsatroStyle style){
        this.style = style;
        applyStyleColors();
    }
}
