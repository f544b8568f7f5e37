/*
 * Inflates a toolbar layout into this card view and, at construction, makes the inner Toolbar the
 * host activity's support action bar with an up arrow. A caller then passes BelsatroToolbarData to
 * setupToolbar(data), which reads the data's style to set the background, elevation, status bar
 * color, text and icon colors, image, and where the title goes. The background color and its
 * contrasting navigation icon color are kept in fields, so a drawer toggle attached later, or a
 * new icon color, is tinted the same way through updateNavigationIconColor. Calls that need the
 * activity do nothing unless the context is a BelsatroScreenActivity.
 */
package com.belsatro.sdk.util.view.toolbar;

import android.content.Context;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.ColorInt;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.view.ViewCompat;
import androidx.core.widget.TextViewCompat;

import com.belsatro.sdk.R;
import com.belsatro.sdk.activity.BelsatroBaseActivity;
import com.belsatro.sdk.activity.content.BelsatroScreenActivity;
import com.belsatro.sdk.activity.contest.ContestColors;
import com.belsatro.sdk.db.realm.model.app.BelsatroNavigationBlockData;
import com.belsatro.sdk.db.realm.model.app.BelsatroToolbarData;
import com.belsatro.sdk.db.realm.model.article.BelsatroRectangle;
import com.belsatro.sdk.db.realm.model.article.BelsatroStyle;
import com.belsatro.sdk.db.realm.model.image.BelsatroImageData;
import com.belsatro.sdk.service.image.BelsatroImageService;
import com.belsatro.sdk.service.settings.BelsatroSettings;
import com.belsatro.sdk.util.engine.BelsatroUtil;
import com.belsatro.sdk.util.view.BelsatroLifecycleCardView;
import com.belsatro.sdk.util.view.navigation.BelsatroButtonConfig;
import com.belsatro.sdk.util.view.navigation.BelsatroNavigationView;
import com.google.android.material.appbar.AppBarLayout;

/**
 * Card view that inflates the toolbar layout and restyles it from BelsatroToolbarData; it
 * registers itself as the support action bar only when hosted directly in a
 * BelsatroScreenActivity.
 */
public class BelsatroToolbar extends BelsatroLifecycleCardView {
    protected AppBarLayout toolbarAppBar;
    protected Toolbar toolbar;
    private BelsatroNavigationView rightButton;
    protected TextView toolbarBigTitle, toolbarBigSubTitle;
    protected ImageView toolbarImage, toolbarBackgroundImage;
    /**
     * Persists across setupToolbar calls: a later style with an empty bgColor keeps the color set
     * by an earlier style rather than returning to this default.
     */
    private int backgroundColor = BelsatroSettings.getColor(R.color.belsatro_screen_default_background_color);
    /**
     * Stays 0 until setupToolbar(data) or setNavigationIconColor assigns it, so a drawer toggle
     * set before then is tinted with 0.
     */
    private int navigationIconColor;//icon color contrasting the toolbar background color
    /**
     * Supplied from outside via setDrawerToggle; only its arrow drawable is tinted here.
     */
    private ActionBarDrawerToggle drawerToggle;

    public BelsatroToolbar(Context context) {
        super(context);
        init(context);
    }

    public BelsatroToolbar(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public BelsatroToolbar(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    /**
     * Only a direct instanceof check, so a context that merely wraps the activity yields null and
     * every activity-dependent call below becomes a no-op.
     */
    private BelsatroScreenActivity getActivity() {
        Context context = getContext();
        if(context instanceof BelsatroScreenActivity) {
            return (BelsatroScreenActivity) context;
        }
        return null;
    }

    /**
     * Inflation must come first so the lookups find the children, and setupToolbar() runs last
     * because it needs both toolbar and rightButton resolved; black and gray title colors hold
     * only until setupToolbar(data) replaces them.
     */
    private void init(Context context) {
        LayoutInflater.from(context).inflate(R.layout.belsatro_toolbar_layout, this, true);
        toolbarAppBar = findViewById(R.id.belsatro_toolbar_app_bar);
        toolbar = findViewById(R.id.belsatro_toolbar);
        rightButton = findViewById(R.id.belsatro_toolbar_top_right_button);
        toolbarBigTitle = findViewById(R.id.belsatro_toolbar_big_title);
        toolbarBigSubTitle = findViewById(R.id.belsatro_toolbar_big_sub_title);
        toolbarImage = findViewById(R.id.belsatro_toolbar_image);
        toolbarBackgroundImage = findViewById(R.id.belsatro_toolbar_background_image);
        // Default up handling forwards to the activity; setNavigationOnClickListener replaces this
        // listener entirely.
        toolbar.setNavigationOnClickListener(view -> onUpClick());
        toolbar.setTitleTextColor(Color.BLACK);
        toolbar.setSubtitleTextColor(Color.GRAY);
        setupToolbar();
    }

    private void onUpClick() {
        BelsatroBaseActivity activity = getActivity();
        if(activity == null) {
            return;
        }
        activity.onUpClick();
    }

    /**
     * Without a BelsatroScreenActivity host this returns before touching anything, including the
     * null-data hide below.
     */
    public void setupToolbar(BelsatroToolbarData data) {
        AppCompatActivity activity = getActivity();
        if(activity == null) {
            return;
        }
        // Hide toolbar
        if(data == null) {
            setVisibility(GONE);
            return;
        }

        Integer headerTextColor = null;
        Integer headerClosestColor = null;
        BelsatroRectangle padding = null;
        int gravity = 0;
        int textSize = 0;
        // Defaults to 4dp; a style elevation of 0 keeps that default, while a negative one is
        // clamped to 0, e.g. -2 gives 0px and 6 gives dpToPx(6).
        int elevationPx = BelsatroUtil.view().dpToPx(4);
        BelsatroStyle toolbarStyle = data.getStyle();
        if(toolbarStyle != null) {
            rightButton.setParentStyle(toolbarStyle);

            if(toolbarStyle.getElevation() != 0) {
                elevationPx = BelsatroUtil.view().dpToPx(Math.max(toolbarStyle.getElevation(), 0));
            }

            if(toolbarStyle.getBgImage() != null) {
                // With no background image, both the bitmap and the image service's tag on the
                // view are cleared so an earlier style's image is not left showing.
                toolbarStyle.getBgImage().getImageChooser().to(toolbarBackgroundImage);
            } else {
                toolbarBackgroundImage.setImageBitmap(null);
                BelsatroImageService.clearTag(toolbarBackgroundImage);
            }
            //Background color
            if (!TextUtils.isEmpty(toolbarStyle.getBgColor())) {
                backgroundColor = BelsatroUtil.color().hexToColor(toolbarStyle.getBgColor());
            }

            gravity = BelsatroUtil.view().getGravity(toolbarStyle);
            padding = toolbarStyle.getPadding();
            if(!TextUtils.isEmpty(toolbarStyle.getTextColor())) {
                headerTextColor = BelsatroUtil.color().hexToColor(toolbarStyle.getTextColor());
            }
            String iconTint = toolbarStyle.getIconTint();
            if(!TextUtils.isEmpty(iconTint)) {
                // Parsed with ContestColors rather than hexToColor, and used below only to tint
                // images that have alpha.
                headerClosestColor = ContestColors.parseColor(iconTint);
            }
            textSize = toolbarStyle.getTextSize();
        }
        // Text falls back to the same contrast color as the icons when the style gives no text
        // color or there is no style at all.
        navigationIconColor = BelsatroUtil.color().getContrastColor(backgroundColor);
        if (headerTextColor == null) {
            headerTextColor = navigationIconColor;
        }
        updateNavigationIconColor(navigationIconColor);
        // Background color
        toolbarBackgroundImage.setBackgroundColor(backgroundColor);
        // Set status bar to darker color
        setStatusBarColor(BelsatroUtil.color().getDarkerColor(backgroundColor, 0.8f));
        ViewCompat.setElevation(toolbarAppBar, elevationPx);
        // Toolbar title
        toolbar.setTitle(null);
        toolbar.setSubtitle(null);
        ActionBar supportActionBar = activity.getSupportActionBar();
        if(supportActionBar != null) {
            supportActionBar.setDisplayShowTitleEnabled(false);
        }

        // Toolbar logo/image is always set (if has one)
        BelsatroImageData toolbarImageData = data.getImage();
        // An image replaces the big title and subtitle; its tint is applied only when the image
        // has alpha, otherwise any earlier tint is removed with null.
        if(toolbarImageData != null) {
            toolbarImageData.getImageChooser().to(toolbarImage);
            toolbarBigTitle.setText(null);
            toolbar.setSubtitle(null);
            toolbarBigTitle.setVisibility(View.GONE);
            toolbarBigSubTitle.setVisibility(View.GONE);
            toolbarImage.setVisibility(View.VISIBLE);
            if(toolbarImageData.hasAlpha()) {
                BelsatroUtil.image(toolbarImage).changeIconTint(headerClosestColor);
            } else {
                BelsatroUtil.image(toolbarImage).changeIconTint(null);
            }
        } else {
            toolbarImage.setVisibility(View.GONE);
            toolbarImage.setImageDrawable(null);
            BelsatroImageService.clearTag(toolbarImage);
        }

        // Centered gravity uses the big title views; any other gravity, including 0 when there is
        // no style, puts title and subtitle on the Toolbar itself.
        if(gravity == Gravity.CENTER) {
            toolbarImage.setScaleType(ImageView.ScaleType.FIT_START);
            String bigToolbarSubtitle = data.getSubtitle();
            toolbarBigTitle.setVisibility(View.VISIBLE);
            // The subtitle view is hidden when the text is empty or null, so no blank line takes
            // space.
            toolbarBigSubTitle.setVisibility(TextUtils.isEmpty(bigToolbarSubtitle) ? View.GONE : View.VISIBLE);
            toolbarBigSubTitle.setText(bigToolbarSubtitle);
            // A size above 1 switches autosizing off and fixes the size, e.g. 18 becomes
            // spToPx(18) pixels; 0 or 1 leaves uniform autosizing on.
            if (textSize > 1) {
                TextViewCompat.setAutoSizeTextTypeWithDefaults(toolbarBigTitle, TextView.AUTO_SIZE_TEXT_TYPE_NONE);
                toolbarBigTitle.setTextSize(TypedValue.COMPLEX_UNIT_PX, BelsatroUtil.text().spToPx(textSize));
            } else {
                TextViewCompat.setAutoSizeTextTypeWithDefaults(toolbarBigTitle, TextView.AUTO_SIZE_TEXT_TYPE_UNIFORM);
            }
            TextViewCompat.setAutoSizeTextTypeWithDefaults(toolbarBigSubTitle, TextView.AUTO_SIZE_TEXT_TYPE_UNIFORM);
            toolbarBigTitle.setText(data.getTitle());
        } else {
            toolbarImage.setVisibility(View.VISIBLE);
            toolbarImage.setScaleType(ImageView.ScaleType.FIT_CENTER);
            toolbarBigTitle.setVisibility(View.GONE);
            toolbarBigSubTitle.setVisibility(View.GONE);
            toolbar.setTitle(data.getTitle());
            toolbar.setSubtitle(data.getSubtitle());
        }

        toolbar.setNavigationContentDescription(BelsatroSettings.getString(R.string.belsatro_accessibility_top_back_button));
        // Change header text colors
        toolbarBigTitle.setTextColor(headerTextColor);
        toolbarBigSubTitle.setTextColor(headerTextColor);
        toolbar.setTitleTextColor(headerTextColor);
        toolbar.setSubtitleTextColor(headerTextColor);
        rightButton.setTextColor(headerTextColor);
        // Change header padding
        BelsatroUtil.view(toolbarImage).applyPadding(padding);

        // Update toolbar
        toolbarAppBar.requestLayout();
        toolbarAppBar.forceLayout();
        toolbarAppBar.postInvalidate();
    }

    /**
     * The right button starts hidden until setRightButton supplies a config, and it is laid out
     * horizontally in reverse order for toolbar placement.
     */
    private void setupToolbar() {
        rightButton.setOrientation(LinearLayout.HORIZONTAL);
        rightButton.reverseLayout();
        rightButton.setVisibility(GONE);
        rightButton.setInToolbar(true);

        AppCompatActivity activity = getActivity();
        if(activity != null) {
            // Registering the toolbar replaces any support action bar the activity had, and the up
            // arrow is enabled so the navigation listener from init has an icon to click.
            activity.setSupportActionBar(toolbar);
            ActionBar supportActionBar = activity.getSupportActionBar();
            if(supportActionBar != null) {
                supportActionBar.setDisplayHomeAsUpEnabled(true);
            }
        }
    }

    /**
     * Both the drawer toggle's arrow and any plain navigation icon get the same color, whichever
     * of them is in use.
     */
    private void updateNavigationIconColor(int color) {
        if(drawerToggle != null) {
            drawerToggle.getDrawerArrowDrawable().setColor(color);
        }
        Drawable navigationIcon = toolbar.getNavigationIcon();
        if(navigationIcon != null) {
            // mutate gives this toolbar its own drawable state, so the color filter does not
            // spread to other users of the same resource drawable.
            navigationIcon = navigationIcon.mutate();
            navigationIcon.setColorFilter(color, PorterDuff.Mode.SRC_ATOP);
        }
        // The icon is set again even when null, so the Toolbar picks up the filtered drawable.
        toolbar.setNavigationIcon(navigationIcon);
    }

    public int getBackgroundColor() {
        return backgroundColor;
    }

    public ActionBarDrawerToggle getDrawerToggle() {
        return drawerToggle;
    }

    public Toolbar getToolbar() {
        return toolbar;
    }

    /**
     * The new toggle is tinted at once with the current icon color, so it matches without another
     * setupToolbar call.
     */
    public void setDrawerToggle(ActionBarDrawerToggle drawerToggle) {
        this.drawerToggle = drawerToggle;
        updateNavigationIconColor(navigationIconColor);
    }

    public void setMenu(BelsatroNavigationBlockData menuData) {
        BelsatroScreenActivity activity = getActivity();
        if(activity != null) {
            activity.setMenu(menuData);
        }
    }

    /**
     * The color is stored so later toggles use it too, until the next setupToolbar(data)
     * recomputes it from the background.
     */
    public void setNavigationIconColor(int color) {
        navigationIconColor = color;
        updateNavigationIconColor(navigationIconColor);
    }

    public void setNavigationOnClickListener(OnClickListener onClickListener) {
        toolbar.setNavigationOnClickListener(onClickListener);
    }

    /**
     * A null config hides the button; any other config shows it.
     */
    public void setRightButton(BelsatroButtonConfig buttonConfig) {
        rightButton.setButtonConfig(buttonConfig);
        rightButton.setVisibility(buttonConfig != null ? VISIBLE : GONE);
    }

    public void setStatusBarColor(@ColorInt int color) {
        BelsatroScreenActivity activity = getActivity();
        if(activity == null) {
            return;
        }
        BelsatroUtil.view().setStatusBarColor(activity, color);
    }

    /**
     * Writes straight to the Toolbar, so with centered gravity the big title views set by
     * setupToolbar(data) are left as they are.
     */
    public void setSubtitle(String subtitle) {
        toolbar.setSubtitle(subtitle);
    }

    public void setTitle(String title) {
        toolbar.setTitle(title);
    }
}
