package com.belsatro.sdk.util.view.navigation;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Message;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.belsatro.sdk.R;
import com.belsatro.sdk.activity.content.BelsatroScreenActivity;
import com.belsatro.sdk.activity.contest.ContestColors;
import com.belsatro.sdk.db.realm.model.ImageIdentifierInterface;
import com.belsatro.sdk.db.realm.model.app.BelsatroNavigationData;
import com.belsatro.sdk.db.realm.model.article.BelsatroRectangle;
import com.belsatro.sdk.db.realm.model.article.BelsatroStyle;
import com.belsatro.sdk.db.realm.model.image.BelsatroImageData;
import com.belsatro.sdk.service.BelsatroEventService;
import com.belsatro.sdk.service.image.BelsatroImageService;
import com.belsatro.sdk.service.image.BelsatroImageView;
import com.belsatro.sdk.service.log.QLog;
import com.belsatro.sdk.service.settings.BelsatroSettings;
import com.belsatro.sdk.util.CTextUtils;
import com.belsatro.sdk.util.engine.BelsatroUtil;
import com.belsatro.sdk.util.engine.LinkEngine;

import org.json.JSONObject;

public class BelsatroNavigationView extends FrameLayout {

    private static final String TAG = "BelsatroNavigationView";

    /**
     * Defaults given in DP
     */
    private static final int VERTICAL_TEXT_SIZE = 10;
    private static final int HORIZONTAL_TEXT_SIZE = 16;

    LinearLayout linearLayout;

    private OnNavigationDataListener onNavigationDataListener;
    private BelsatroImageView imageView;

    /**
     * One of the main texts displayed within the navigation item
     */
    private TextView textView;

    private View.OnClickListener onClickListener;

    private BelsatroButtonConfig config;
    private BelsatroStyle parentStyle;

    private boolean defaultToMainFrame = false;

    /**
     * Set when the selection state changes. Used by {@link #updateContent(boolean)}
     * and {@link #setupIconTint(Integer, Integer, Integer)} to refresh the content.
     */
    private boolean hasChanged = false;

    private boolean isDebug = true;

    /**
     * Determine if your navigation item is within a toolbar. This boolean
     * determines whether to follow the configuration set by
     * the {@link BelsatroButtonConfig#isHideTextInToolbar()} configuration.
     */
    private boolean isInToolbar = false;

    /**
     * When true, the text size follows the selection state of this navigation item.
     */
    private boolean textHeightIncreaseOnSelect = false;

    /**
     * Total number of navigation items in the collection this item belongs to,
     * passed on to the accessibility data.
     */
    private int collectionTotal = -1;
    /**
     * Same as {@link #collectionTotal}, but represents the index of the navigation item
     * in a navigation items collection.
     */
    private int collectionIndex = -1;

    private boolean onDebugClick(View view) {
        return false;
    }

    private void openTestNavigation() {
    }

    private void openTestPopup() {
    }

    private void createTestNotification() {
    }

    private String getTestInternalUrl(String textToDebug) {
        return null;
    }

    public BelsatroNavigationView(Context context) {
        super(context);
        init(null, 0);
    }

    public BelsatroNavigationView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(attrs, 0);
    }

    public BelsatroNavigationView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(attrs, defStyle);
    }

    public int getOrientation() {
        return linearLayout.getOrientation();
    }

    /**
     * Flips the current layout direction of the navigation view,
     * and applies the current orientation again.
     */
    public void reverseLayout() {
        setLayoutDirection(getLayoutDirection() == View.LAYOUT_DIRECTION_LTR ?
                View.LAYOUT_DIRECTION_RTL :
                View.LAYOUT_DIRECTION_LTR);
        // Reapplying the orientation updates the text gravity to match the new direction.
        setOrientation(getOrientation());
    }

    private void closeDrawer() {
        Context context = getContext();
        if (context instanceof BelsatroScreenActivity) {
            ((BelsatroScreenActivity) context).closeDrawer();
        }
    }

    /**
     * Finds the closest BelsatroNavigationLayout among the parents of the given view.
     * This function calls itself as long as the parent view is also a {@link View}.
     *
     * @param view View to get the parent view from.
     * @return Returns the BelsatroNavigationLayout parent of the sent view,
     * returns null if none was found.
     */
    private BelsatroNavigationLayout getParentNavigationLayout(View view) {
        if (view == null)
            return null;
        // This walks up the parents until it finds a navigation layout or reaches a parent that is
        // not a View.
        ViewParent parent = view.getParent();
        if (parent == null)
            return null;
        if (parent instanceof BelsatroNavigationLayout)
            return (BelsatroNavigationLayout) parent;
        if (parent instanceof View)
            return getParentNavigationLayout(((View) parent));
        return null;
    }

    /**
     * Initializes this navigation view, and some of it's children.
     *
     * @param attrs   Set of attributes from the XML layout.
     * @param defStyle Style attributes from XML layout.
     */
    private void init(AttributeSet attrs, int defStyle) {
        LayoutInflater.from(getContext()).inflate(R.layout.belsatro_navigation_view, this, true);

        linearLayout = findViewById(R.id.belsatro_navigation_view_linear_layout);

        setMinimumHeight(BelsatroUtil.view().dpToPx(16));

        linearLayout.setGravity(Gravity.CENTER);

        setClickable(true);
        setFocusable(true);
        // The root click handler is registered on the superclass directly because the overridden
        // setOnClickListener only stores the listener. Root clicks therefore always reach
        // onRootClick, which then calls the stored listener first.
        super.setOnClickListener(this::onRootClick);

        setClipToPadding(false);
        setClipChildren(false);

        imageView = (BelsatroImageView) findViewById(R.id.belsatro_navigation_view_image);
        imageView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);

        textView = (TextView) findViewById(R.id.belsatro_navigation_view_text);

        setOrientation(getOrientation());

        // At construction config is still null, so this call returns at once. Real content is
        // applied later by setButtonConfig or setParentStyle.
        updateContent(true);
    }

    /**
     * @param selected Whether to enforce the {@link View#isSelected()} status.
     * @param animate Whether to navigate if the new selection status is different than
     *        the previous selection status
     */
    private void internalSetSelected(boolean selected, boolean animate) {
        // hasChanged is set only on a real change of state. Navigation starts only when an item
        // becomes selected with animate true, and it runs after the content has been refreshed for
        // the new state.
        boolean navigate = false;
        if (isSelected() != selected) {
            hasChanged = true;
            if (selected && animate)
                navigate = true;
        }
        super.setSelected(selected);
        // This refresh does real work only when the state actually changed, because
        // updateContent(false) returns early while hasChanged is false.
        updateContent(false); // Updates image, text etc.
        if (navigate) {
            navigate();
        }
    }

    private boolean isCurrentScreen(String key) {
        Context context = getContext();
        if (CTextUtils.isEmpty(key) || !(context instanceof BelsatroScreenActivity))
            return false;
        String currentScreenKey = ((BelsatroScreenActivity) getContext()).getScreenKey();
        // The comparison ignores case. The result is false when the key is empty or the view is
        // not hosted in a BelsatroScreenActivity.
        return key.equalsIgnoreCase(currentScreenKey);
    }

    private void enableDebug() {
        isDebug = true;
    }

    private void navigate() {
        if (config == null)
            return;
        BelsatroNavigationData navData = config.getNavData();
        if (navData == null)
            return;

        // Frame or screen key to open
        String targetFrame = navData.getTargetFrameId();
        String key = navData.getScreenKey();

        LinkEngine engine = BelsatroUtil.link(navData.getInternalUrl());
        if (engine.isNavigationUndefined()) {
            closeDrawer();
            return;
        }

        String type = engine.getType();

        // Links that leave the app (a browser, another app, a web page marked for the browser, a
        // custom tab or a web app) open through the navigation data, as the same item does as a
        // button, leave the item unselected, so it does not stay highlighted, and close the drawer.
        if ("browser".equals(type) || "app".equals(type) || engine.getData().getBoolean("intent_open_in_browser")) {
            navData.navigateToScreen();
            setSelected(false);
            closeDrawer();
            return;
        }

        boolean isScreen = "screen".equals(type) || "altscreen".equals(type);


        boolean targetFrameMissing = CTextUtils.isEmpty(targetFrame);
        boolean keyMissing = CTextUtils.isEmpty(key);
        // When the navigation data names neither a frame nor a screen, the fallback order is: the
        // link's own screen key; then the main frame if defaultToMainFrame is set; then the app's
        // fallback screen. A screen link to the screen already shown only closes the drawer.
        if (targetFrameMissing && keyMissing) {
            if (isScreen) {
                key = engine.getKey();
                if (isCurrentScreen(key)) {
                    // The button is supposed to lead to the same screen, close the drawer.
                    closeDrawer();
                    return;
                }
            } else if (defaultToMainFrame) {
                targetFrame = "main";
            } else {
                key = BelsatroSettings.config().getFallbackScreenKey();
            }
        }
        // A target frame takes precedence over a screen key.
        if (!CTextUtils.isEmpty(targetFrame)) {
            if (onNavigationDataListener != null)
                onNavigationDataListener.onNavigationClick(targetFrame, navData);
            else {
                QLog.w(TAG, "Unable to open target frame, opening default screen instead");
                // Without a listener the target frame cannot be opened, navigate to the screen instead.
                navData.navigateToScreen();
            }
        } else if (!CTextUtils.isEmpty(key)) {
            navData.navigateToScreen();
            setSelected(false);
        }
        // For screen and altscreen links, the alternative starting point is stored before the
        // hosting activity is finished. This also happens after a frame was opened.
        if (isScreen) {
            setAppDefaultNavigation();
            Context context = getContext();
            if (context instanceof Activity) {
                ((Activity) context).finish();
            }
        }
    }

    /**
     * Order: the listener set on this view runs first, then the config's listener, then the
     * selection or navigation handling.
     */
    private void onRootClick(View view) {
        boolean navigate = true;
        if (onClickListener != null)
            onClickListener.onClick(view);
        if (config != null && config.getOnClickListener() != null)
            config.getOnClickListener().onClick(view);
        // Without config or navigation data nothing is dispatched. Clicking an already selected item
        // only dispatches message 52 carrying the link key; it does not navigate again.
        if (isSelected()) {
            BelsatroNavigationData selectedNavData = config != null ? config.getNavData() : null;
            if (selectedNavData == null)
                return;
            Message msgObj = Message.obtain();
            msgObj.what = 52;
            msgObj.obj = BelsatroUtil.link(selectedNavData.getInternalUrl()).getKey();
            BelsatroEventService.getInstance().dispatchEvent(msgObj);
        } else {
            // Inside a navigation layout, an item without a screen key hands selection to the
            // layout and does not navigate by itself.
            BelsatroNavigationLayout navigationLayout = getParentNavigationLayout(view);
            BelsatroNavigationData navData = config != null ? config.getNavData() : null;
            String screenKey = navData != null ? navData.getScreenKey() : null;
            if (navigationLayout != null && CTextUtils.isEmpty(screenKey)) {
                navigationLayout.setSelectedView(this);
                navigate = false;
            }
            if (navigate)
                navigate();
        }
    }

    /**
     * Stores the screen or app of this item's link as the alternative
     * starting point of the application.
     * <p>
     * We are doing this through {@link BelsatroSettings#start()}.
     */
    private void setAppDefaultNavigation() {
        if (config == null || config.getNavData() == null)
            return;
        LinkEngine engine = BelsatroUtil.link(config.getNavData().getInternalUrl());

        String type = engine.getType();
        // A null type leaves the stored starting point unchanged, and so does any type other than
        // screen, altscreen or app.
        String key = engine.getKey();
        if (type == null)
            return;
        switch (type) {
            case "altscreen":
            case "screen":
                BelsatroSettings.start().setAltStartingScreen(key);
                break;
            case "app":
                BelsatroSettings.start().setAltStartingApp(key);
                break;
            default:
                break;
        }
    }

    /**
     * @param textSize Text size in DP (Density pixels)
     */
    private void setTextSize(int textSize) {
        textView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, textSize);
    }

    private static void setWeight(View view, int weight) {
        // The view's layout params must be LinearLayout.LayoutParams, otherwise the cast throws.
        LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) view.getLayoutParams();
        params.weight = weight;
        view.setLayoutParams(params);
    }

    /**
     * @see #setImageTint(Integer)
     */
    private void setupIconTint(Integer defaultIconTint, Integer primaryColor, Integer secondaryColor) {
        // This consumes the change flag. isUpdate tells changeIconTint that the state has just
        // switched from previousTintColor to currentTintColor.
        boolean isUpdate = hasChanged;
        if (isUpdate)
            hasChanged = false;

        Integer currentTintColor = null;
        Integer previousTintColor = null;

        // A default tint wins in both states. Otherwise a selected item uses the secondary color
        // and an unselected one the primary color, and the opposite color serves as the previous
        // one.
        if (defaultIconTint == null) {
            if (primaryColor == null && secondaryColor == null) {
                // No colors specified, null so we remove the existing tint determined by the color state selector.
            } else if (isSelected()) {
                currentTintColor = secondaryColor;
                previousTintColor = primaryColor;
            } else {
                currentTintColor = primaryColor;
                previousTintColor = secondaryColor;
            }
        } else {
            currentTintColor = defaultIconTint;
            previousTintColor = defaultIconTint;
        }

        // No tint color, remove any existing tint.
        if (currentTintColor == null) {
            imageView.setColorFilter(null);
            return;
        }

        // A tint is applied only to an image data object that has alpha, or to a resource image.
        // In every other case any existing filter is cleared.
        BelsatroImageData buttonConfigImage = config != null ? config.getImage() : null;
        boolean noImage = true;
        if (buttonConfigImage != null && buttonConfigImage.hasAlpha()) {
            noImage = false;
        } else if (config != null && config.getImageRes() != null) {
            noImage = false;
        }
        if (noImage) {
            imageView.setColorFilter(null);
            return;
        }
        BelsatroUtil.image(imageView).changeIconTint(isUpdate, currentTintColor, previousTintColor);
    }

    /**
     * Applies the current textview's text color.
     *
     * @param defaultTextColor Color used when given.
     * @param primaryColor     Color used when not selected and no default color is given.
     * @param secondaryColor   Color used when selected and no default color is given.
     */
    private void setupTextColor(Integer defaultTextColor, int primaryColor, int secondaryColor) {
        int color;
        if (defaultTextColor != null)
            color = defaultTextColor;
        else
            color = isSelected() ? secondaryColor : primaryColor;
        textView.setTextColor(color);
    }

    /**
     * Applies the current textview's size.
     *
     * @param defaultTextSize The text size given by the button's own style.
     * @param parentTextSize  The text size given by the parent style or the orientation default.
     */
    private void setupTextSize(Integer defaultTextSize, Integer parentTextSize) {
        // parentTextSize must be non-null here because it is unboxed; stylize always fills it in
        // before calling. With a button size, a selected item animates to that size and an
        // unselected one back to the parent size. Example: a button size of 14 in vertical
        // orientation with no parent size gives 14 when selected and 10 when not.
        int textSize = 0;
        if (defaultTextSize != null) {
            textSize = isSelected() ? defaultTextSize : parentTextSize;
        }
        if (defaultTextSize != null)
            BelsatroUtil.text(textView).animateTextSizeChangeDp(textSize);
        else
            setTextSize(parentTextSize);
    }

    /**
     * Applies the view's current style.
     */
    private void stylize() {

        Integer configTextColor = null;
        Integer configIconTint = null;
        if (config != null) {
            configIconTint = config.getIconTint();
            configTextColor = config.getTextColor();
        }

        Integer parentTextColor = null;
        Integer parentIconTint = null;
        Integer parentPrimaryColor = null;
        Integer parentSecondaryColor = null;
        String parentFontKey = null;
        Integer parentTextSize = null;
        if (parentStyle != null) {
            String textColor = parentStyle.getTextColor();
            String iconTint = parentStyle.getIconTint();
            String tempPrimaryColor = parentStyle.getPrimaryColor();
            String tempSecondaryColor = parentStyle.getSecondaryColor();
            parentFontKey = parentStyle.getFontKey();
            if (!CTextUtils.isEmpty(textColor)) {
                parentTextColor = ContestColors.parseColor(textColor);
            }
            if (!CTextUtils.isEmpty(iconTint)) {
                parentIconTint = ContestColors.parseColor(iconTint);
            }
            if (!CTextUtils.isEmpty(tempPrimaryColor)) {
                parentPrimaryColor = ContestColors.parseColor(tempPrimaryColor);
            }
            if (!CTextUtils.isEmpty(tempSecondaryColor)) {
                parentSecondaryColor = ContestColors.parseColor(tempSecondaryColor);
            }
            parentTextSize = parentStyle.getTextSize();
        }

        Integer mainBackgroundColor = null;
        Integer mainTextColor = null;
        Integer mainIconTint = null;
        Integer mainPrimaryColor = null;
        Integer mainSecondaryColor = null;
        String styleFontKey = null;
        Integer mainTextSize = null;
        BelsatroRectangle padding = null;
        BelsatroRectangle margin = null;

        BelsatroStyle style = null;
        if (config != null) {
            style = config.getStyle();
        }
        if (style != null) {
            String textColor = style.getTextColor();
            String iconTint = style.getIconTint();
            String tempBackgroundColor = style.getBgColor();
            String primaryColor = style.getPrimaryColor();
            String secondaryColor = style.getSecondaryColor();
            styleFontKey = style.getFontKey();

            // The style's text color is used for the unselected state only when no other color is given.
            if (!CTextUtils.isEmpty(textColor)) {
                mainTextColor = ContestColors.parseColor(textColor);
                // The button style's text color fills in for a missing config text color. It also
                // serves as the selected color further down.
                if (configTextColor == null) {
                    configTextColor = mainTextColor;
                }
            }
            if (!CTextUtils.isEmpty(iconTint)) {
                mainIconTint = ContestColors.parseColor(iconTint);
            }

            if (!CTextUtils.isEmpty(tempBackgroundColor)) {
                mainBackgroundColor = ContestColors.parseColor(tempBackgroundColor);
            }
            if (!CTextUtils.isEmpty(primaryColor)) {
                mainPrimaryColor = ContestColors.parseColor(primaryColor);
            }
            if (!CTextUtils.isEmpty(secondaryColor)) {
                mainSecondaryColor = ContestColors.parseColor(secondaryColor);
            }

            // Sizes of 5 or less in the button style count as unset.
            if (style.getTextSize() > 5)
                mainTextSize = style.getTextSize();

            padding = style.getPadding();
            margin = style.getMargin();

            // The collection index and total are read here. setCollectionIndex and
            // setCollectionTotal do not refresh the view, so they must be called before the config
            // or parent style is set, otherwise -1 is passed.
            if (style.getAccessibility() != null) {
                BelsatroUtil.accessibility(this)
                        .setCollectionPositionData(collectionIndex, collectionTotal)
                        .setAccessibilityData(style.getAccessibility());
            }
        }

        // a) Icon color
        // 1. Priority. BelsatroStyle given
        // 2. BelsatroStyle parent
        // 3. Custom default color given by the nav view's config
        Integer currentIconTint = null;

        // Each later assignment overrides the earlier one, so the resulting priority is style,
        // then parent, then config.
        currentIconTint = configIconTint != null ? configIconTint : currentIconTint;
        currentIconTint = parentIconTint != null ? parentIconTint : currentIconTint;
        currentIconTint = mainIconTint != null ? mainIconTint : currentIconTint;

        setupIconTint(currentIconTint, mainPrimaryColor != null ? mainPrimaryColor : parentPrimaryColor,
                mainSecondaryColor != null ? mainSecondaryColor : parentSecondaryColor);

        // b) text color
        int primaryColor = Color.BLACK;
        int secondaryColor = Color.BLACK;

        primaryColor = parentPrimaryColor != null ? parentPrimaryColor : primaryColor;
        secondaryColor = parentSecondaryColor != null ? parentSecondaryColor : secondaryColor;

        primaryColor = mainPrimaryColor != null ? mainPrimaryColor : primaryColor;
        secondaryColor = mainSecondaryColor != null ? mainSecondaryColor : secondaryColor;

        // The style's font overrides the parent's font.
        String fontKey = !CTextUtils.isEmpty(styleFontKey) ? styleFontKey : parentFontKey;

        // Without any font key, selection is shown through a bold typeface.
        if (CTextUtils.isEmpty(fontKey)) {
            textView.setTypeface(isSelected() ? Typeface.DEFAULT_BOLD : Typeface.DEFAULT);
        } else {
            BelsatroUtil.text(textView).setFont(fontKey);
        }

        // When unselected the background uses color 0, which is transparent. The style's
        // background color is used only while the item is selected.
        setupBackgroundColor(0, mainBackgroundColor);

        // Unselected: the parent's text color, then the config's, then the style's.
        Integer currentTextColor = null;
        currentTextColor = configTextColor != null ? configTextColor : currentTextColor;
        currentTextColor = parentTextColor != null ? parentTextColor : currentTextColor;

        // Selected: the style's text color, then the parent's.
        Integer selectedTextColor = mainTextColor != null ? mainTextColor : parentTextColor;

        setupTextColor(isSelected() ? selectedTextColor : currentTextColor, primaryColor, secondaryColor);

        // Parent sizes below 6, or none at all, fall back to the orientation default: 10 for
        // vertical, 16 for horizontal.
        if (parentTextSize == null || parentTextSize < 6)
            parentTextSize = getOrientation() == LinearLayout.VERTICAL ? VERTICAL_TEXT_SIZE : HORIZONTAL_TEXT_SIZE;

        // Without the select-increase option, a button text size is applied as it is, and when
        // none is given the size set by setOrientation stays.
        if (textHeightIncreaseOnSelect) {
            setupTextSize(mainTextSize, parentTextSize);
        } else if (mainTextSize != null) {
            setTextSize(mainTextSize);
        }

        if (padding != null)
            BelsatroUtil.view(this).applyPadding(padding);
        if (margin != null)
            BelsatroUtil.view(this).applyMargin(margin);
    }

    /**
     * Selects or deselects this navigation item depending on whether its
     * screen link points to the currently shown screen.
     * Skipped in vertical orientation.
     */
    private void updateAppDefaultNavigation() {
        // Only the plain "screen" type is matched here, not "altscreen". Vertical items are never
        // auto-selected.
        if (config == null || getOrientation() == LinearLayout.VERTICAL)
            return;
        BelsatroNavigationData navData = config.getNavData();
        if (navData == null)
            return;
        LinkEngine linkEngine = BelsatroUtil.link(navData.getInternalUrl());
        String type = linkEngine.getType();
        if (CTextUtils.isEmpty(type))
            return;
        String key = linkEngine.getKey();
        if ("screen".equals(type)) {
            boolean isSelected = isCurrentScreen(key);
            // Selection is changed without animate, so a state found from the current screen never
            // starts navigation. The nested updateContent then finds the state already matching
            // and does not recurse further.
            if (isSelected != isSelected())
                internalSetSelected(isSelected, false);
        }
    }

    /**
     * Will apply the current content/data given to the BelsatroNavigationView.
     * Will stylize the view itself, {@link #stylize()}.
     * <p>
     * Will update the current BelsatroNavigationData item's for when "selected",
     * by checking the currently selected screen. Using {@link #updateAppDefaultNavigation()}.
     *
     * @param init If this is the first time the content is to be updated
     */
    private void updateContent(boolean init) {
        // hasChanged is cleared later, inside setupIconTint during stylize, so a second call
        // without a state change does nothing unless init is true.
        if (config == null || (!init && !hasChanged))
            return;
        updateAppDefaultNavigation();

        String text = config.getText();
        Integer imageRes = config.getImageRes();
        ImageIdentifierInterface configImage = config.getImage();

        // In a toolbar the config can hide the text even when the text is present.
        if (isInToolbar && config.isHideTextInToolbar()) {
            textView.setVisibility(GONE);
        } else {
            textView.setVisibility(CTextUtils.isEmpty(text) ? GONE : VISIBLE);
        }

        BelsatroNavigationData navData = config.getNavData();
        boolean crossFade = true;
        int crossFadeDuration = 400;
        if (navData != null) {
            JSONObject customData = navData.getCustomData();
            if (customData != null) {
                // Cross fading defaults to on, with a duration of 400, unless the navigation
                // data's custom data overrides it.
                crossFade = customData.optBoolean("cross_fade", true);
                crossFadeDuration = customData.optInt("cross_fade_duration", 400);
            }
        }

        ImageIdentifierInterface altImage = config.getAltImage();

        BelsatroImageService chooser = BelsatroImageService.getInstance();

        // Both the main and the alternative image are loaded regardless of the current selection.
        if (configImage != null)
            chooser.loadImageInThread(configImage.getImageChooser());
        if (altImage != null)
            chooser.loadImageInThread(altImage.getImageChooser());

        // The alternative image is shown only while the item is selected. A resource image is used
        // only when there is no config image.
        if (isSelected() && altImage != null)
            altImage
                    .getImageChooser()
                    .useDefaultResource(false)
                    .setBlur(false)
                    .setCrossFade(crossFade)
                    .setCrossFadeDuration(crossFadeDuration)
                    .to(imageView);

        else if (configImage != null)
            configImage
                    .getImageChooser()
                    .useDefaultResource(false)
                    .setBlur(false)
                    .setCrossFade(crossFade)
                    .setCrossFadeDuration(crossFadeDuration)
                    .to(imageView);


        if (configImage == null && imageRes != null) {
            imageView.setImageResource(imageRes);
        }

        // An alternative image alone does not make the image view visible.
        imageView.setVisibility(configImage != null || imageRes != null ? VISIBLE : GONE);

        stylize();

        setText(text);
    }

    public void setButtonConfig(BelsatroButtonConfig config) {
        this.config = config;
        updateContent(true);
    }

    /**
     * @param collectionIndex The current index in the navigation'ed button collection it's placed in.
     */
    public void setCollectionIndex(int collectionIndex) {
        this.collectionIndex = collectionIndex;
    }

    /**
     * Total collection of navigations buttons that this current view is a part of.
     * The total amount of navigation buttons that parents this current button.
     *
     * @param collectionTotal The collection total
     */
    public void setCollectionTotal(int collectionTotal) {
        this.collectionTotal = collectionTotal;
    }

    /**
     * When the navigation data has neither a target frame nor a screen key
     * and the link is not a screen, navigate to the main frame instead of
     * the fallback screen.
     *
     * @param defaultToMainFrame Whether to default to the main frame.
     */
    public void setDefaultToMainFrameIfNoScreenOrFrame(boolean defaultToMainFrame) {
        this.defaultToMainFrame = defaultToMainFrame;
    }

    /**
     * @param navigationData Image to show, the image view is hidden when null.
     */
    public void setImage(BelsatroImageData navigationData) {
        // This bypasses the config, so the next content update can replace this image.
        imageView.setVisibility(navigationData == null ? GONE : VISIBLE);
        if (navigationData != null)
            navigationData.getImageChooser()
                    .setBlur(false)
                    .to(imageView);
    }

    /**
     * Whether this BelsatroNavigationView is shown in a toolbar.
     * In a toolbar the text is hidden when the button config asks for it.
     *
     * @param inToolbar Whether the view is in a toolbar.
     */
    public void setInToolbar(boolean inToolbar) {
        isInToolbar = inToolbar;
    }

    @Override
    public void setOnClickListener(View.OnClickListener l) {
        // This only stores the listener; the actual click handling stays in onRootClick, which
        // calls the listener first.
        onClickListener = l;
    }

    /**
     * @param listener Receives navigation clicks that target a frame.
     */
    public void setOnNavigationClickListener(OnNavigationDataListener listener) {
        onNavigationDataListener = listener;
    }

    /**
     * Vertical orientation will result in a stacked layout of the text and image.
     * {@link LinearLayout#VERTICAL} {@link LinearLayout#HORIZONTAL}
     *
     * @param orientation Vertical orientation places the image above the text.
     *                    Horizontal orientation will result in a side by side view of the image and text.
     */
    public void setOrientation(int orientation) {
        linearLayout.setOrientation(orientation);
        // This guards calls made before the child views have been looked up.
        if (textView == null || imageView == null)
            return;
        linearLayout.setGravity(orientation == LinearLayout.VERTICAL ? Gravity.CENTER : Gravity.CENTER_VERTICAL);

        // Text gravity depends on the layout direction, which is why reverseLayout calls this
        // method again.
        int direction = getLayoutDirection();
        Resources resources = getResources();

        // Resets the text size on each orientation change.
        setTextSize(orientation == LinearLayout.VERTICAL ? VERTICAL_TEXT_SIZE : HORIZONTAL_TEXT_SIZE);

        ViewGroup.MarginLayoutParams imageParams = (ViewGroup.MarginLayoutParams) imageView.getLayoutParams();
        ViewGroup.MarginLayoutParams textParams = (ViewGroup.MarginLayoutParams) textView.getLayoutParams();
        if (orientation == LinearLayout.HORIZONTAL) {
            int normalMarginWidth = resources.getDimensionPixelSize(R.dimen.margin_normal);
            int smallMarginWidth = resources.getDimensionPixelSize(R.dimen.margin_normal);

            if (direction == View.LAYOUT_DIRECTION_LTR) {
                textView.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
            } else {
                textView.setGravity(Gravity.RIGHT | Gravity.CENTER_VERTICAL);
            }

            textView.getLayoutParams().height = ViewGroup.LayoutParams.WRAP_CONTENT;
            // In horizontal orientation the icon is fixed at 36dp square and the text takes the
            // remaining width through weight 1.
            imageParams.height = BelsatroUtil.view().dpToPx(36);
            imageParams.width = BelsatroUtil.view().dpToPx(36);

            // When the current image is the first child
            if (linearLayout.getChildAt(0).equals(imageView)) {
                textParams.leftMargin = smallMarginWidth;
                textParams.rightMargin = smallMarginWidth;
            } else {
                textParams.leftMargin = normalMarginWidth / 2;
                textParams.rightMargin = normalMarginWidth / 2;
            }
            setWeight(textView, 1);
            setWeight(imageView, 0);
        } else { // VERTICAL
            textView.getLayoutParams().height = ViewGroup.LayoutParams.WRAP_CONTENT;

            textView.setGravity(Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL);

            setWeight(textView, 0);
            // In vertical orientation the image gets height 0 with weight 1, so it fills the
            // height left after the text.
            imageParams.height = 0;
            imageParams.width = ViewGroup.LayoutParams.MATCH_PARENT;
            textParams.leftMargin = 0;
            textParams.rightMargin = 0;
            setWeight(imageView, 1);
        }
    }

    /**
     * @param parentStyle Style inherited from the parent. The button's own style
     *                    overrides most of its values.
     */
    public void setParentStyle(BelsatroStyle parentStyle) {
        this.parentStyle = parentStyle;
        updateContent(true);
    }

    @Override
    public void setSelected(boolean selected) {
        internalSetSelected(selected, true);
    }

    /**
     * @param text Text shown as HTML in the textview.
     */
    public void setText(String text) {
        BelsatroUtil.text(textView).html(text);
    }

    /**
     * Applies the given color to the {@link #textView}.
     *
     * @param color Color int.
     */
    public void setTextColor(int color) {
        textView.setTextColor(color);
    }

    /**
     * Default text height for both vertical (10dp) and horizontal (16dp) are different.
     * When enabled, the text size follows the selection state.
     */
    public void setTextIncreaseOnSelect(boolean textIncreaseOnSelect) {
        this.textHeightIncreaseOnSelect = textIncreaseOnSelect;
    }

    /**
     * Sets a ripple background on this view.
     *
     * @param unselectedColor Applied when not selected, or when the selected color is null.
     * @param selectedColor   Applied when the item is selected and this color is not null.
     */
    public void setupBackgroundColor(int unselectedColor, Integer selectedColor) {
        // A null selected color, or an unselected state, falls back to the unselected color. The
        // ripple color is the contrast color of whichever background color is used.
        if (selectedColor != null && isSelected())
            BelsatroUtil.view(this).setupRippleBackground(selectedColor, BelsatroUtil.color().getContrastColor(selectedColor));
        else
            BelsatroUtil.view(this).setupRippleBackground(unselectedColor, BelsatroUtil.color().getContrastColor(unselectedColor));
        this.clearAnimation();
    }

    /**
     * Unlike setImage(BelsatroImageData), this method always shows the image view.
     */
    public void setImage(int resourceId) {
        imageView.setVisibility(VISIBLE);
        imageView.setImageResource(resourceId);
    }

    /**
     * Uses the given color as the icon tint regardless of the selection state.
     *
     * @param defaultColor Tint color, null removes the tint.
     */
    public void setImageTint(Integer defaultColor) {
        // Passing the same color as default, primary and secondary makes it apply in both states.
        // A null color removes the tint.
        setupIconTint(defaultColor, defaultColor, defaultColor);
    }

}
