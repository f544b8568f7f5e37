/*
 * Hosts one server-configured screen. It reads the launch Intent into a shared Bundle, loads the
 * screen data for the resolved screen key, and builds the toolbar, side menu, bottom navigation,
 * ads and content fragments from it. Loading runs refreshScreen, then updateScreenDataOnLoad,
 * checkTypeData, setupScreen and updateBottomNavigation, and the same chain reruns on remote
 * updates and on handled app-update messages. Clicks from the bottom bar or the drawer menu arrive
 * through onNavigationClick, and performNavigation turns them into fragments whose arguments are
 * the activity's data Bundle. An optional closing page in a ViewPager2 lets the user swipe the
 * screen away, and a loading overlay covers the content from onCreate until a content phase
 * starts.
 */
package com.belsatro.sdk.activity.content;

import android.animation.ValueAnimator;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.webkit.GeolocationPermissions;
import android.webkit.PermissionRequest;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.cardview.widget.CardView;
import androidx.core.content.ContextCompat;
import androidx.core.view.ViewCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager2.widget.ViewPager2;

import com.belsatro.sdk.BelsatroSDK;
import com.belsatro.sdk.R;
import com.belsatro.sdk.activity.BelsatroBaseActivity;
import com.belsatro.sdk.activity.BelsatroBaseFragment;
import com.belsatro.sdk.activity.content.factory.BelsatroToolbarFactory;
import com.belsatro.sdk.activity.content.popup.BelsatroBasePopupFragment;
import com.belsatro.sdk.activity.content.popup.BelsatroPopupFragment;
import com.belsatro.sdk.db.realm.BelsatroRealm;
import com.belsatro.sdk.db.realm.model.ad.AdData;
import com.belsatro.sdk.db.realm.model.analytics.BelsatroAnalyticsData;
import com.belsatro.sdk.db.realm.model.app.BelsatroNavigationBlockData;
import com.belsatro.sdk.db.realm.model.app.BelsatroNavigationData;
import com.belsatro.sdk.db.realm.model.app.BelsatroScreenData;
import com.belsatro.sdk.db.realm.model.app.BelsatroToolbarData;
import com.belsatro.sdk.db.realm.model.article.BelsatroGradient;
import com.belsatro.sdk.db.realm.model.article.BelsatroStyle;
import com.belsatro.sdk.db.realm.model.article.BelsatroWebContent;
import com.belsatro.sdk.service.BelsatroWorkService;
import com.belsatro.sdk.service.analytics.BelsatroAnalyticService;
import com.belsatro.sdk.service.firebase.ScreenFirebaseConnection;
import com.belsatro.sdk.service.log.QLog;
import com.belsatro.sdk.service.notifications.BelsatroNotificationPermissionHelper;
import com.belsatro.sdk.service.permissions.BelsatroWebPermissionHelper;
import com.belsatro.sdk.service.settings.BelsatroSettings;
import com.belsatro.sdk.util.AnimationEndListener;
import com.belsatro.sdk.util.CTextUtils;
import com.belsatro.sdk.util.BelsatroResultListener;
import com.belsatro.sdk.util.engine.BelsatroUtil;
import com.belsatro.sdk.util.engine.LinkEngine;
import com.belsatro.sdk.util.view.ad.BelsatroAdView;
import com.belsatro.sdk.util.view.navigation.BelsatroButtonConfig;
import com.belsatro.sdk.util.view.navigation.BelsatroNavigationLayout;
import com.belsatro.sdk.util.view.navigation.OnNavigationDataListener;
import com.belsatro.sdk.util.view.toolbar.BelsatroToolbar;

import java.util.ArrayList;
import java.util.List;

/**
 * Also serves as the drawer listener, so deferred navigation can run once the side menu has fully
 * closed, and as the navigation listener for both the bottom bar and the side menu.
 */
@SuppressWarnings({"unused"})
public class BelsatroScreenActivity extends BelsatroBaseActivity implements DrawerLayout.DrawerListener, OnNavigationDataListener {

    // Phase values for the loading overlay; phase starts at PHASE_UNKNOWN, so the first
    // startLoadingPhase call in onCreate always switches the overlay on.
    protected static final int PHASE_UNKNOWN = 0;
    protected static final int PHASE_LOADING = 1;
    protected static final int PHASE_CONTENT = 2;

    // Ids for toolbar right-button configs: DONE for the confirm button, and MORE for the overflow
    // button shown once two or more top-right buttons are registered.
    private static final String DONE_BUTTON_ID = "DONE";
    private static final String MORE_BUTTON_ID = "MORE";

    private ViewGroup rootView;
    private View mainFragmentLayout;
    private DrawerLayout drawerLayout;
    private ViewGroup topAdContainer;
    private ViewGroup bottomAdContainer;
    private ViewGroup overAdContainer;
    private View bottomShadow;
    private View popupFragmentLayout;
    private BelsatroToolbar belsatroToolbar;
    private BelsatroNavigationLayout bottomNavLayout;
    private BelsatroNavigationLayout menuLayout;
    private View solidBackgroundColorView;
    private View blockView;
    private View loadingPhaseLayout;
    private ProgressBar loadingPhaseSpinner;

    // Read from the Intent; when empty, checkTypeData derives it from the link data or from the
    // screen's navigation items.
    private String type;
    private String currentUTM;
    // Null until setHasToolbar first runs; every later call is ignored.
    private Boolean hasToolbar;
    private BelsatroScreenData screenData;

    // Views shifted horizontally together with the closing-page swipe in onPageScrolled.
    private final List<View> movingViews = new ArrayList<>();
    // Tri-state: null means not configured yet, and only the first setHasClosingPage call sets it.
    // isHasClosingPage reads null as false.
    private Boolean hasClosingPage = null;
    // Working arguments for the screen. updateData swaps this reference, and performNavigation
    // hands this same Bundle to new fragments as their arguments.
    private Bundle data = new Bundle();
    // Every add, remove and dispatch in this class holds this list's lock.
    private final List<BelsatroContentListener> listeners = new ArrayList<>();

    private ActivityResultLauncher<Intent> openFileManagerRequestCallback;
    private BelsatroResultListener<Uri> filePickerResultListener;

    // Null means visibility is unknown, and toggleToolbarVisibility does nothing until
    // setHasToolbar or the web auto-hide path gives it a value.
    protected Boolean isToolbarVisible = null;

    protected int phase = PHASE_UNKNOWN;

    private ViewPager2 viewPager;
    private ContentPagerAdapter adapter;
    // When true, onOkClick also performs a back press after notifying listeners.
    private boolean isBackAfterOk = true;

    // Set in setupScreen from whether the bottom navigation list has items; back handling and
    // main-fragment creation depend on it.
    private boolean isBottomNavigation = false;

    // Applied in onCreate and finish only when both values were given through
    // setActivityTransition.
    private Integer enterAnimation;
    private Integer exitAnimation;

    private final BelsatroButtonAdapter topRightClickAdapter = new BelsatroButtonAdapter();

    private Handler handler;

    private final BelsatroWebPermissionHelper webPermissionHelper = new BelsatroWebPermissionHelper(this);
    // Bottom navigation index saved before an app-update refresh; updateBottomNavigation consumes
    // it once to restore the selection.
    private Integer navigateTo = null;
    // The popup currently in the popup frame; it gets a chance to consume back presses before the
    // screen closes.
    private BelsatroBasePopupFragment popup = null;
    // When true, setBackgroundColor paints the background views transparent whatever color it
    // receives.
    private boolean translucentBackground = false;
    private boolean isTopRightDropDownOpen = false;

    // The toolbar overflow button toggles the drop-down, while tapping the dim layer behind it
    // only closes it.
    private final View.OnClickListener onTopRightPopupClick = view -> toggleTopRightDropDown(!isTopRightDropDownOpen);
    private final View.OnClickListener onPopupBlockClick = view -> toggleTopRightDropDown(false);
    private CardView topRightPopupCard;
    private View popupBlockView;
    private BelsatroNotificationPermissionHelper notificationPermissionHelper;

    // Navigation deferred until the drawer has fully closed; onDrawerClosed runs it, and the
    // runnable clears the field itself.
    private Runnable afterDrawerClose = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The navigation bar gets the bottom-bar color before any screen data is known; setupStyle
        // later replaces it.
        final int navigationBarColor = BelsatroSettings.getColor(R.color.belsatro_bottom_navigation_bar_color);
        BelsatroUtil.view().setNavigationBarColor(this, navigationBarColor);

        notificationPermissionHelper = new BelsatroNotificationPermissionHelper(this);
        handler = new Handler();
        setContentView(R.layout.belsatro_screen_activity);

        rootView = findViewById(R.id.belsatro_content_activity_root_view);
        mainFragmentLayout = findViewById(R.id.belsatro_screen_main_fragment);
        popupFragmentLayout = findViewById(R.id.belsatro_screen_popup_dialog_fragment);
        loadingPhaseLayout = findViewById(R.id.belsatro_loading_phase_layout);
        loadingPhaseSpinner = findViewById(R.id.belsatro_loading_phase_spinner);
        BelsatroUtil.color().setupSpinnerColorResource(loadingPhaseSpinner, R.color.belsatro_black);
        solidBackgroundColorView = findViewById(R.id.belsatro_content_activity_solid_background_color_view);
        blockView = findViewById(R.id.belsatro_block_view);
        final Animation animation = AnimationUtils.loadAnimation(this, R.anim.fade_in);
        blockView.startAnimation(animation);
        BelsatroUtil.accessibility(blockView).disableAccessibility();
        belsatroToolbar = findViewById(R.id.belsatro_toolbar_view);
        bottomNavLayout = findViewById(R.id.belsatro_content_activity_bottom_navigation_layout);
        bottomNavLayout.setOnNavigationDataListener(this);
        bottomNavLayout.setOrientation(RecyclerView.HORIZONTAL);
        bottomNavLayout.setDefaultHeight(BelsatroSettings.getDimensionPixelSize(R.dimen.belsatro_bottom_bar_height));
        bottomNavLayout.setMaxWidth(BelsatroUtil.view().getWindowWidth(this));
        bottomNavLayout.setScrollingEnabled(false);
        bottomNavLayout.setTextSizeIncreasesOnSelectEnabled(true);
        // The bottom bar starts collapsed to zero height until updateBottomNavigation gives it
        // content height for screens with items.
        bottomNavLayout.getLayoutParams().height = 0;

        setBackgroundColor(BelsatroSettings.getColor(R.color.belsatro_screen_default_background_color));
        // The loading overlay stays up until screen data arrives or its load fails, and both
        // outcomes call startContentPhase.
        startLoadingPhase();

        drawerLayout = findViewById(R.id.belsatro_toolbar_layout_drawer_layout);
        // The drawer stays locked closed until setupDrawerToggle unlocks it for screens that
        // define a menu.
        drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
        viewPager = findViewById(R.id.belsatro_screen_viewpager);

        // ViewPager2 renders its pages through an internal RecyclerView child; turning off that
        // child's overscroll removes the edge effect during closing-page swipes.
        final View firstViewPagerChild = viewPager.getChildAt(0);

        if (firstViewPagerChild instanceof RecyclerView) {
            ((RecyclerView) firstViewPagerChild).setOverScrollMode(View.OVER_SCROLL_NEVER);
        }

        menuLayout = findViewById(R.id.belsatro_toolbar_layout_menu_layout);
        menuLayout.setOrientation(RecyclerView.VERTICAL);
        final int margin_large = BelsatroSettings.getDimensionPixelSize(R.dimen.margin_large);
        menuLayout.setItemPadding(0, margin_large, 0, margin_large);
        bottomShadow = findViewById(R.id.belsatro_content_activity_bottom_shadow);

        topAdContainer = findViewById(R.id.belsatro_content_activity_top_ad_container_layout);
        bottomAdContainer = findViewById(R.id.belsatro_content_activity_bottom_ad_container_layout);
        overAdContainer = findViewById(R.id.belsatro_content_activity_overlay_ad_container_layout);

        popupBlockView = findViewById(R.id.belsatro_screen_popup_background);
        popupBlockView.setOnClickListener(onPopupBlockClick);
        // The dim layer behind the top-right drop-down starts fully transparent;
        // toggleToolbarDropDown fades it in and out.
        popupBlockView.setAlpha(0f);

        topRightPopupCard = findViewById(R.id.belsatro_screen_top_right_dropdown_card);
        topRightPopupCard.setVisibility(View.GONE);
        final RecyclerView topRightPopupRecyclerView = findViewById(R.id.belsatro_screen_top_right_dropdown_recycler_view);
        topRightPopupRecyclerView.setLayoutManager(new LinearLayoutManager(this));
        topRightPopupRecyclerView.setAdapter(topRightClickAdapter);
        // Picking any entry in the drop-down also closes it.
        topRightClickAdapter.clickListener = view -> toggleTopRightDropDown(false);

        final Intent intent = getIntent();

        // Without an Intent there is nothing to load, so the screen closes at once.
        if (intent == null) {
            finish();
            return;
        }

        final Bundle bundle = intent.getExtras();
        type = intent.getStringExtra("intent_belsatro_content_type");
        // The extras Bundle itself becomes data; null extras leave the empty default Bundle in
        // place.
        updateData(bundle);

        // When data carries a nested bundle under this key, as the relaunch from
        // openOrientationResettingContentActivity does, that bundle replaces data. Any Intent data
        // URI is then stored in it as a string.
        if (data.containsKey("intent_popup_bundle")) {
            updateData(data.getBundle("intent_popup_bundle"));
            final Uri uri = intent.getData();

            if (uri != null) {
                data.putString("intent_image_uri_data", uri.toString());
            }
        }

        // A missing flag counts as true. When it is false, the screen is handed to the
        // orientation-resetting activity, and this instance stops here if that launch happened.
        if (!data.getBoolean("intent_retain_content_trough_orientation_change", true)) {
            if (openOrientationResettingContentActivity()) {
                return;
            }
        }

        d("New screen[%s] open", getScreenKey());
        // These views follow the swipe offset in onPageScrolled; views added later through
        // addMovingView join them.
        addMovingView(solidBackgroundColorView);
        addMovingView(belsatroToolbar);
        addMovingView(topAdContainer);
        addMovingView(bottomAdContainer);
        addMovingView(overAdContainer);

        if (enterAnimation != null && exitAnimation != null) {
            overridePendingTransition(enterAnimation, exitAnimation);
        }

        // Title and subtitle come from data. Image selection and upload types fall back to
        // built-in titles when the Intent gives none.
        title = data.getString("intent_title");

        if (CTextUtils.isEmpty(title)) {
            if ("select_image".equals(type)) {
                title = BelsatroSettings.getString(R.string.belsatro_select_image);
            }
            else if ("upload_image".equals(type)) {
                title = BelsatroSettings.getString(R.string.belsatro_upload_image);
            }
        }

        subTitle = data.getString("intent_sub_title");

        if (!TextUtils.isEmpty(title)) {
            setTitle(title);
        }

        if (!TextUtils.isEmpty(subTitle)) {
            belsatroToolbar.setSubtitle(subTitle);
        }

        // Starts the asynchronous screen load; everything set up below runs before its answer
        // arrives.
        refreshScreen();

        // Only the starting screen asks for notification permission, 600 ms later. An empty key
        // from settings skips the comparison.
        BelsatroSettings.start().getStartingScreen(key -> {
            if(CTextUtils.isEmpty(key)) {
                return;
            }

            if(key.equals(getScreenKey())) {
                BelsatroWorkService.runOnUiThreadDelayed(() -> notificationPermissionHelper.askNotificationPermission(this), 600L);
            }

        });

        // Remote changes for this screen key rerun refreshScreen, rebuilding the screen from fresh
        // data.
        ScreenFirebaseConnection.init(getScreenKey()).setOnUpdate(this::refreshScreen).startConnection(this);

        // Result launchers must be registered while the activity is being created; openFilePicker
        // launches this one. The chosen Uri reaches the listener only when the result carries an
        // Intent and a listener is set.
        openFileManagerRequestCallback = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(),
                (ActivityResult activityResult) -> {
                    if (activityResult == null) {
                        QLog.w("onFileResultCallback: null", null);
                        return;
                    }
                    if (activityResult.getData() != null && filePickerResultListener != null) {
                        filePickerResultListener.onResult(activityResult.getData().getData());
                    }
                });
    }

    // Null is ignored, so optional views can be passed without a check.
    public void addMovingView(View view) {
        if (view == null) {
            return;
        }

        movingViews.add(view);
    }

    // Brings the drawer toggle icon in line with the current drawer state once the activity's
    // views are restored.
    @Override
    public void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);

        if (belsatroToolbar.getDrawerToggle() != null) {
            belsatroToolbar.getDrawerToggle().syncState();
        }
    }

    // Re-registers this screen as current on return, but only when it is the top activity, so a
    // screen lower in the stack does not take over.
    @Override
    public void onResume() {
        super.onResume();

        if (isActivityOnTop()) {
            BelsatroSettings.setCurrentScreen(screenData);
        }
    }

    // Window width changes on rotation, so the bottom bar's maximum width is recalculated.
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        if (belsatroToolbar.getDrawerToggle() != null) {
            belsatroToolbar.getDrawerToggle().onConfigurationChanged(newConfig);
        }

        if (bottomNavLayout != null) {
            bottomNavLayout.setMaxWidth(BelsatroUtil.view().getWindowWidth(this));
        }
    }

    // Adds a view above everything in the root. It is skipped when the same instance, or another
    // direct child with the same id, is already there; a matching id deeper in the tree does not
    // block it. A translation Z of Integer.MAX_VALUE keeps it above elevated siblings.
    public void addOverlay(View view) {
        if (rootView.indexOfChild(view) >= 0) {
            return;
        }

        final View toCheck = rootView.findViewById(view.getId());

        if (toCheck != null && rootView.indexOfChild(toCheck) >= 0) {
            return;
        }

        rootView.addView(view);
        view.bringToFront();
        ViewCompat.setTranslationZ(view, 2147483647f);
    }

    public void removeOverlay(View view) {
        rootView.removeView(view);
    }

    // Registered listeners receive OK, cancel, close and activity-result callbacks;
    // removePopupListener unregisters them.
    public void addContentListener(BelsatroContentListener listener) {
        synchronized (listeners) {
            listeners.add(listener);
        }
    }

    public void removePopupListener(BelsatroContentListener listener) {
        synchronized (listeners) {
            listeners.remove(listener);
        }
    }

    // A null type and the four listed types return false, which sends setupScreen down its reduced
    // path without menu, ads or bottom navigation.
    private boolean isScreenSupportedByType() {
        if (type == null) {
            return false;
        }

        switch (type) {
            case "select_image":
            case "upload_image":
            case "edit_contest_participant":
            case "re-auth":
                return false;
        }

        return true;
    }

    // Resolves a missing type in order: first from the link in data; if that gives null, screen or
    // altscreen, from the screen's default navigation item; otherwise from the first bottom
    // navigation item. The chosen item's URL data replaces data. A type still empty, or equal to
    // app, closes the screen.
    private void checkTypeData() {
        if (CTextUtils.isEmpty(type)) {
            LinkEngine link = BelsatroUtil.link(data);
            type = link.getType();
            if (type == null || type.equals("screen") || type.equals("altscreen")) {
                if (screenData != null) {
                    BelsatroNavigationData topData = screenData.getDefaultNavItem();

                    if (topData != null) {
                        link = BelsatroUtil.link(topData.getInternalUrl());
                        type = link.getType();
                        updateData(link.updateDataFromUrl(data));
                    } else if (screenData.getBottomNav() != null && screenData.getBottomNav().getNavList() != null && !screenData.getBottomNav().getNavList().isEmpty()) {
                        BelsatroNavigationData bottomData = screenData.getBottomNav().getNavList().first();

                        if (bottomData != null) {
                            link = BelsatroUtil.link(bottomData.getInternalUrl());
                            type = link.getType();
                            updateData(link.updateDataFromUrl(data));
                        } else {
                            type = null;
                        }
                    } else {
                        type = null;
                    }
                }
            }
        }

        if (!TextUtils.isEmpty(type) && !"app".equals(type)) {
            return;
        }

        w("Closing screen[%s] without type", getScreenKey());
        finish();
    }

    public BelsatroBasePopupFragment getActivePopup() {
        return popup;
    }

    // Returns the live Bundle, so a caller's changes reach later fragments that receive it as
    // arguments.
    public Bundle getData() {
        return data;
    }

    public BelsatroScreenData getScreenData() {
        return screenData;
    }

    // The key comes from data. When it is absent or empty, the configured fallback key is written
    // back into data, so later calls and relaunches see the same key.
    public String getScreenKey() {
        String key = null;
        if (data.containsKey("screen_key")) {
            key = data.getString("screen_key");
        }

        if(CTextUtils.isEmpty(key)) {
            key = BelsatroSettings.config().getFallbackScreenKey();
            data.putString("screen_key", key);
        }

        return key;
    }

    public BelsatroToolbar getToolbar() {
        return belsatroToolbar;
    }

    public String getType() {
        return type;
    }

    public boolean hasMenu() {
        return !menuLayout.isEmpty();
    }

    public boolean isHasClosingPage() {
        return hasClosingPage != null ? hasClosingPage : false;
    }

    public final boolean isLoadingPhase() {
        return phase == PHASE_LOADING;
    }

    // Loads data for the current key. Success goes to updateScreenDataOnLoad; failure ends the
    // loading phase first so the error popup is not hidden behind the overlay.
    public void refreshScreen() {
        BelsatroSDK.getScreenData(getScreenKey()).onData(this::updateScreenDataOnLoad).onError((errorCode, message) -> {
            startContentPhase();

            showErrorPopup(errorCode);
        }).load();
    }

    // Picks the popup from a connectivity check: the given error code when connected, the
    // no-internet error otherwise. A null answer counts as offline.
    public void showErrorPopup(int errorCode) {
        BelsatroUtil.api().hasInternetConnection(hasConnection -> {
            popupFragmentLayout.setVisibility(View.VISIBLE);

            final BelsatroPopupFragment popupFragment;
            if (hasConnection != null && hasConnection) {
                popupFragment = BelsatroPopupFragment.createPopup(errorCode, BelsatroPopupFragment.TYPE_ERROR_DIALOG);
            } else {
                // No internet connection
                popupFragment = BelsatroPopupFragment.createPopup(BelsatroPopupFragment.ERROR_NO_INTERNET, BelsatroPopupFragment.TYPE_ERROR_DIALOG);
            }

            popupFragment.setIcon(R.drawable.belsatro_ic_error);
            popupFragment.showPopup(this);
        });
    }

    // Codes 49 and 66 rebuild the screen: the bottom index is saved in navigateTo, the selection
    // is cleared, the fragment in the default target frame is removed, and refreshScreen reloads.
    // Code 55 closes only the top activity; otherwise it leaves the switch for the base handler.
    @Override
    public boolean handleMessage(Message msg) {
        switch (msg.what) {
            case 49:
            case 66: {
                navigateTo = bottomNavLayout.getCachedSelectedIndex();
                bottomNavLayout.setSelectedNavigationIndex(-1);

                final Fragment fragment = findFragment(BelsatroNavigationData.getTargetFrameID(null));

                if (fragment != null) {
                    removeFragment(fragment);
                }

                d("App update");
                refreshScreen();
                return true;
            }
            case 55: {
                if (activityOnTop) {
                    d("handle-msg: CLOSE_CURRENT");
                    finish();
                    return true;
                }
            }
        }

        return super.handleMessage(msg);
    }

    // A back press goes to the first of these that applies: registered back listeners, an open
    // drawer, a bottom tab other than the first (which switches to tab 0), the active popup, and
    // finally closeActivity.
    @Override
    public void handleOnBackPressed() {
        if (checkOnBackListeners()) {
            return;
        }

        if (drawerLayout.isDrawerOpen(Gravity.LEFT)) {
            drawerLayout.closeDrawers();
            return;
        }

        if (hasBottomNavigation() && bottomNavLayout.getCachedSelectedIndex() != 0) {
            bottomNavLayout.setSelectedNavigationIndex(0);
            return;
        }

        if (popup != null && popup.onBackPressed()) {
            return; //Popup will handle it
        }

        closeActivity();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The done item confirms, but handling continues so the drawer toggle and the base class
        // still see the item.
        if (item.getItemId() == R.id.action_done) {
            onOkClick(null);
        }

        if (belsatroToolbar.getDrawerToggle() != null && belsatroToolbar.getDrawerToggle().onOptionsItemSelected(item)) {
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    // Listeners run before the back press that follows when isBackAfterOk is true.
    @Override
    public void onOkClick(View view) {
        super.onOkClick(view);

        synchronized (listeners) {
            for (BelsatroContentListener listener : listeners) {
                listener.onOkClick();
            }
        }

        if (isBackAfterOk) {
            onBackPressed();
        }
    }

    // Cancel always notifies listeners and then goes back, whatever isBackAfterOk holds.
    @Override
    public void onCancelClick(View view) {
        synchronized (listeners) {
            for (BelsatroContentListener listener : listeners) {
                listener.onCancelClick();
            }
        }

        onBackPressed();
    }

    public void onCloseClick(View view) {
        synchronized (listeners) {
            for (BelsatroContentListener listener : listeners) {
                listener.onCloseClick();
            }
        }

        onBackPressed();
    }

    // The gradient goes on the same three views that setBackgroundColor paints, so background,
    // block view and loading overlay stay matched.
    private void setBackgroundGradient(BelsatroStyle style) {
        BelsatroUtil.view(solidBackgroundColorView).setBackgroundGradient(style);
        BelsatroUtil.view(blockView).setBackgroundGradient(style);
        BelsatroUtil.view(loadingPhaseLayout).setBackgroundGradient(style);
    }

    // The spinner always takes the contrast of the color argument, even when the views are painted
    // transparent.
    @Override
    public void setBackgroundColor(int color) {
        if (translucentBackground) {
            solidBackgroundColorView.setBackgroundColor(Color.TRANSPARENT);
            blockView.setBackgroundColor(Color.TRANSPARENT);
            loadingPhaseLayout.setBackgroundColor(Color.TRANSPARENT);
        } else {
            solidBackgroundColorView.setBackgroundColor(color);
            blockView.setBackgroundColor(color);
            loadingPhaseLayout.setBackgroundColor(color);
        }

        setLoadingSpinnerColor(BelsatroUtil.color().getContrastColor(color));
    }

    // Only the first call counts, and adapter must already exist, which happens on the first
    // screen-data load. With a closing page, the main frame is hidden, the pager opens on page 1
    // so swiping back to page 0 closes, and tapping the block view cancels. Adapter and callback
    // are attached at most once.
    public void setHasClosingPage(boolean hasClosingPage) {
        if (this.hasClosingPage != null) {
            w("Already has closing page configured [%s / %s]", this.hasClosingPage, hasClosingPage);
            return;
        }

        this.hasClosingPage = hasClosingPage;
        adapter.showsPlaceholder = hasClosingPage;

        d("setHasClosingPage: %s", hasClosingPage);
        mainFragmentLayout.setVisibility(hasClosingPage ? View.GONE : View.VISIBLE);

        viewPager.setEnabled(hasClosingPage);

        if (hasClosingPage) {
            blockView.setOnClickListener(this::onCancelClick);
        } else {
            blockView.setOnClickListener(null);
        }

        if (hasClosingPage && viewPager.getAdapter() == null) {
            viewPager.setAdapter(adapter);
            viewPager.setCurrentItem(1, false);
            viewPager.registerOnPageChangeCallback(onPageChangeCallback);
        }

        adapter.notifyDataSetChanged();
    }

    // Drives the closing-page swipe: it translates the moving views, fades the block view, and
    // closes the screen once page 0 is reached.
    private final ViewPager2.OnPageChangeCallback onPageChangeCallback = new ViewPager2.OnPageChangeCallback() {
        @Override
        public void onPageScrollStateChanged(int state) {
            super.onPageScrollStateChanged(state);
        }

        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            super.onPageScrolled(position, positionOffset, positionOffsetPixels);

            // Finishes at once when the pager already rests fully on page 0; onPageSelected also
            // schedules a delayed close for the same page.
            if (isHasClosingPage()) {
                int current = viewPager.getCurrentItem();
                if (current == 0) {
                    if (position <= 0 && positionOffsetPixels <= 0) {
                        finish();
                    }
                }
                
                // While page 0 is partly visible, views shift by width minus the pixel offset. For
                // example, with width 1080 and an offset of 1000 px they sit 80 px to the right;
                // on any other page they return to 0.
                if (!movingViews.isEmpty()) {
                    for (final View view : movingViews) {
                        if (position == 0) {
                            view.setTranslationX(width - positionOffsetPixels);
                        } else {
                            view.setTranslationX(0);
                        }
                    }
                }
            }

            // Block view alpha follows the swipe: an offset of 0.5 between pages 0 and 1 gives
            // alpha 0.5, and any other page keeps it opaque.
            if (position == 0) {
                blockView.setAlpha(positionOffset);
            } else {
                blockView.setAlpha(1f);
            }
        }

        @Override
        public void onPageSelected(int position) {
            super.onPageSelected(position);

            // Landing on page 0 closes the screen after 800 ms; leaving it before then cancels the
            // pending close.
            if (isHasClosingPage()) {
                if (position == 0) {
                    handler.postDelayed(close, 800L);
                } else {
                    handler.removeCallbacks(close);
                }
            }
        }
    };

    // Turning the done button off clears the toolbar's right button slot entirely, whatever button
    // is currently there.
    public void setHasDoneButton(boolean hasDoneButton) {
        if (hasDoneButton) {
            setDoneButtonText(BelsatroSettings.getString(R.string.belsatro_done));
        } else {
            if (belsatroToolbar != null) {
                belsatroToolbar.setRightButton(null);
            }
        }
    }

    public void setDoneButtonText(String text) {
        belsatroToolbar.setRightButton(BelsatroButtonConfig.create(DONE_BUTTON_ID).setText(text).setOnClickListener(this::onOkClick));
    }

    // The first call wins. A visible toolbar pushes the drawer layout down by the toolbar offset
    // and leaves full-screen mode; a hidden one sets that margin to 0.
    public void setHasToolbar(boolean hasToolbar) {
        if (this.hasToolbar != null) {
            return;
        }

        d("setHasToolbar: %s", hasToolbar);
        this.hasToolbar = hasToolbar;

        if (belsatroToolbar != null) {
            isToolbarVisible = hasToolbar;
            belsatroToolbar.setVisibility(hasToolbar ? View.VISIBLE : View.GONE);
            BelsatroUtil.view(drawerLayout).setMarginTop(hasToolbar ? getResources().getDimensionPixelSize(R.dimen.belsatro_toolbar_offset) : 0);
        }

        if (hasToolbar) {
            setFullScreen(false);
        }
    }

    // The flag is set first, so setBackgroundColor paints the views transparent and uses the
    // semi-transparent black only to pick the spinner's contrast color.
    public void setHasTranslucentBackground(boolean hasTranslucentBackground) {
        translucentBackground = hasTranslucentBackground;
        if (hasTranslucentBackground) {
            setBackgroundColor(BelsatroSettings.getColor(R.color.belsatro_black_70));
            blockView.setBackgroundColor(Color.TRANSPARENT);
        } else {
            setBackgroundColor(BelsatroSettings.getColor(R.color.belsatro_screen_default_background_color));
        }
    }

    public void setLoadingSpinnerColor(int color) {
        BelsatroUtil.color().setupSpinnerColor(loadingPhaseSpinner, color);
    }

    // A null block leaves the drawer locked. Each non-null block builds a new drawer toggle, fills
    // the side menu and rebuilds the options menu.
    public void setMenu(BelsatroNavigationBlockData block) {
        if (block != null) {
            setupDrawerToggle();
            menuLayout.setNavigationBlock(block);
            menuLayout.setOnNavigationDataListener(this);
            invalidateOptionsMenu();
        }
    }

    @Override
    public void setTitle(CharSequence title) {
        if (title != null) {
            belsatroToolbar.setTitle(title.toString());
        } else {
            belsatroToolbar.setTitle(null);
        }
    }

    @Override
    public void setTitle(int titleId) {
        belsatroToolbar.setTitle(BelsatroSettings.getString(titleId));
    }

    public void setActivityTransition(Integer enterAnimation, Integer exitAnimation) {
        this.enterAnimation = enterAnimation;
        this.exitAnimation = exitAnimation;
    }

    // Drops the pending delayed close so it cannot fire after this call. Closing-page screens end
    // without a window transition, since the swipe already moved them; others reuse the enter and
    // exit animations when both are set.
    @Override
    public void finish() {
        i("finish()");
        handler.removeCallbacks(close);
        super.finish();

        if (isHasClosingPage()) {
            overridePendingTransition(0, 0);
        } else if (enterAnimation != null && exitAnimation != null) {
            overridePendingTransition(enterAnimation, exitAnimation);
        }
    }

    // With a closing page, closing is a smooth scroll to page 0, and the pager callback then
    // finishes. If the pager rejects the scroll, the base finish runs directly, which skips this
    // class's finish override and its transition handling.
    public void closeActivity() {
        if (isHasClosingPage()) {
            try {
                viewPager.setCurrentItem(0, true);
            } catch (IllegalArgumentException | IllegalStateException e) {
                e(e, "Problem with closing page closeActivity()");
                super.finish();
            }
        } else {
            super.finish();
        }
    }

    // Callbacks dispatched under the listeners lock; onPopupActivityResult receives every result
    // passed to onActivityResult.
    public interface BelsatroContentListener {
        void onOkClick();
        void onCancelClick();
        void onCloseClick();
        void onPopupActivityResult(int requestCode, int resultCode, Intent data);
    }

    @SuppressWarnings("EmptyMethod")
    @Override
    public void onDrawerSlide(View drawerView, float slideOffset) {
        //This has to be left here, even when it is not doing anything
    }

    @Override
    public void onDrawerOpened(View drawerView) {
        //This has to be left here, even when it is not doing anything
    }

    // Runs the navigation deferred by onNavigationClick; the runnable clears afterDrawerClose
    // before navigating, so it fires only once.
    @Override
    public void onDrawerClosed(View drawerView) {
        if(afterDrawerClose != null) {
            afterDrawerClose.run();
        }
    }

    @SuppressWarnings("EmptyMethod")
    @Override
    public void onDrawerStateChanged(int newState) {
        //This has to be left here, even when it is not doing anything
    }

    // Closes the left drawer only when it is open; before onCreate binds the layout this does
    // nothing.
    public void closeDrawer() {
        if (drawerLayout != null && drawerLayout.isDrawerOpen(Gravity.LEFT)) {
            drawerLayout.closeDrawer(Gravity.LEFT);
        }
    }

    // Kept as fields so the same instances can be posted and later removed from the queue.
    private final Runnable close = this::finish;

    private final Runnable runStartContentPhase = this::startContentPhase;

    // Cancels any pending switch before posting, so only the most recent delay takes effect.
    public final void startContentPhaseWithDelay(long delay) {
        BelsatroWorkService.cancelDelayedUiTask(runStartContentPhase);
        BelsatroWorkService.runOnUiThreadDelayed(runStartContentPhase, delay);
    }

    // No-op before the layout is bound or when already in the content phase.
    public final void startContentPhase() {
        if (loadingPhaseLayout == null) {
            return;
        }

        if (phase != PHASE_CONTENT) {
            d("startContentPhase() from[%s] to[%s]", phase, PHASE_CONTENT);
            phase = PHASE_CONTENT;

            loadingPhaseLayout.setVisibility(View.GONE);
        }
    }

    // Cancels a delayed content switch first, so it cannot hide the overlay that is being shown
    // again.
    public final void startLoadingPhase() {
        BelsatroWorkService.cancelDelayedUiTask(runStartContentPhase);

        if (loadingPhaseLayout == null) {
            return;
        }

        if (phase != PHASE_LOADING) {
            d("startLoadingPhase() from[%s] to[%s]", phase, PHASE_LOADING);
            phase = PHASE_LOADING;

            loadingPhaseLayout.setVisibility(View.VISIBLE);
        }
    }

    // With the drawer open, navigation waits for onDrawerClosed while the target frame fades out,
    // and performNavigation later fades it back. Otherwise it navigates at once. The drawer can
    // only be open after setupDrawerToggle, which registers this activity as a drawer listener.
    @Override
    public void onNavigationClick(String containerKey, BelsatroNavigationData navigationData) {
        if(drawerLayout != null && drawerLayout.isDrawerOpen(Gravity.LEFT)) {
            afterDrawerClose = () -> {
                afterDrawerClose = null;
                performNavigation(containerKey, navigationData);
            };

            drawerLayout.closeDrawer(Gravity.LEFT);
            onHideNavigation(containerKey);
            return;
        }

        performNavigation(containerKey, navigationData);
    }

    @Override
    public void onHideNavigation(String containerKey) {
        // Fades the frame for this container to transparent over 200 ms; performNavigation
        // restores alpha 1 on the next navigation.
        findViewById(BelsatroNavigationData.getTargetFrameID(containerKey)).animate().alpha(0).setDuration(200L).start();
    }

    // Removes the pending close and the UTM that setupAnalytics set for this screen.
    @Override
    public void onDestroy() {
        if ( handler != null) {
            handler.removeCallbacks(close);
        }

        BelsatroAnalyticService.removeUTM(currentUTM);

        super.onDestroy();
    }

    // Hides the toolbar when the item asks for it, or when web auto-hide is on and its URL
    // contains web. toggleToolbarVisibility ignores the request when the toolbar is GONE or its
    // state is unknown.
    private void checkToolbarAutoHide(BelsatroNavigationData navData) {
        boolean hideToolbar = navData.isToolbarHidden();

        if (!hideToolbar) {
            if (getResources().getBoolean(R.bool.belsatro_web_toolbar_auto_hide)) {
                if (navData.getInternalUrl() != null && navData.getInternalUrl().contains("web")) {
                    hideToolbar = true;
                }
            }
        }

        toggleToolbarVisibility(!hideToolbar);
    }

    // With auto-hide off, the toolbar is shown. For web content, an unknown state is first set to
    // visible so the hide animation can run; other types leave the toolbar as it is.
    public void checkToolbarAutoHide(String contentType) {
        if (!getResources().getBoolean(R.bool.belsatro_web_toolbar_auto_hide)) {
            toggleToolbarVisibility(true);
            return;
        }

        if ("web".equalsIgnoreCase(contentType)) {
            if (isToolbarVisible == null) {
                isToolbarVisible = Boolean.TRUE;
            }

            toggleToolbarVisibility(false);
        }
    }

    private void performNavigation(String containerKey, BelsatroNavigationData navigationData) {
        if (navigationData == null) {
            return;
        }

        navigationData = navigationData.checkAltNavigation();

        // Screens with a closing page open the item as separate content instead of swapping
        // fragments in this activity.
        if (hasClosingPage != null && hasClosingPage) {
            new OnBelsatroContentClick().setData(navigationData).openContent();
            return;
        }

        checkToolbarAutoHide(navigationData);
        final int frameID = BelsatroNavigationData.getTargetFrameID(containerKey);
        final String url = navigationData.getInternalUrl();

        // The current fragment's arguments become data, so oldUrl is the URL that fragment was
        // opened with.
        final Fragment currentFragment = findFragment(frameID);

        String oldUrl = null;

        if (currentFragment != null) {
            updateData(currentFragment.getArguments());

            oldUrl = data.getString("intent_internal_url", null);

            // Same URL as the current fragment: the fragment is kept, and only a running or
            // finished fade-out is reversed.
            if (!TextUtils.isEmpty(oldUrl)) {
                if (TextUtils.equals(oldUrl, url)) {
                    final View frameView = findViewById(frameID);
                    if (frameView != null && (BelsatroUtil.view().isAnimating(frameView) || frameView.getAlpha() < 1)) {
                        frameView.animate().alpha(1f).setDuration(133).start();
                    }
                    return; // Url is the same and we dont need to update nor create a new fragment
                }
            }
        }

        // Top-right buttons are reset to the screen's own button before the new fragment can add
        // any.
        clearTopRightButton();

        View view = findViewById(frameID);
        if (view != null) {
            if (BelsatroUtil.view().isAnimating(view) || view.getAlpha() < 1) {
                view.animate().alpha(1f).setDuration(133).start();
            }
        }

        // URL parameters are merged into data on top of the previous keys, which remain unless
        // overwritten.
        LinkEngine linkEngine = BelsatroUtil.link(url);
        data.putAll(linkEngine.getData());

        data.putString("intent_internal_url", url);
        data.putString("intent_error_internal_url", navigationData.getErrorInternalUrl());
        data.putBoolean("intent_in_screen_fragment", true);

        final BelsatroWebContent webContent = navigationData.getWeb();

        // Web items pass their embed string and their controls as JSON to the fragment.
        if (webContent != null) {
            data.putString("intent_web_embed", webContent.getEmbed());
            data.putString("intent_web_controls", BelsatroRealm.getGsonParser().toJson(navigationData.getWeb().getControls()));
        }

        // The same data Bundle becomes the new fragment's arguments.
        final BelsatroContentFragment targetFragment = BelsatroNavigationData.getTargetFrame(this, data);

        if (targetFragment != null) {
            targetFragment.setArguments(data);
        }

        // Save analytics only when we know opened url is not duplicate
        if (oldUrl != null) {
            // Reached only when a fragment opened with a URL already held this frame, so the first
            // fragment of a frame is not logged as a click.
            BelsatroNavigationData.analyticsInternalUrl(url, null, "click");
        }

        changeFragment(frameID, targetFragment);

        // An item missing from a layout clears that layout's selection, so no stale entry stays
        // highlighted.
        if (!bottomNavLayout.contains(navigationData)) {
            bottomNavLayout.setSelectedNavigation(null);
        }
        if (!menuLayout.contains(navigationData)) {
            menuLayout.setSelectedNavigation(null);
        }
    }

    // Button colors contrast with the toolbar background. With one registered button it sits
    // directly in the toolbar; with two or more, the toolbar shows a MORE icon and the buttons
    // move into the drop-down list. Nothing changes when the adapter rejects the add.
    public void addTopRightButton(BelsatroButtonConfig buttonConfig) {
        final int color = belsatroToolbar.getBackgroundColor();
        final int contrastColor = BelsatroUtil.color().getContrastColor(color);

        if (topRightClickAdapter.add(buttonConfig.getId(), buttonConfig)) {
            topRightClickAdapter.notifyDataSetChanged();

            if (topRightClickAdapter.getRealItemCount() == 1) {
                belsatroToolbar.setRightButton(topRightClickAdapter.getItem(0));
            } else {
                belsatroToolbar.setRightButton(BelsatroButtonConfig.create(MORE_BUTTON_ID)
                        .setText("")
                        .setTextColor(contrastColor)
                        .setImageRes(R.drawable.belsatro_ic_more)
                        .setOnClickListener(onTopRightPopupClick)
                        .setIconTint(contrastColor)
                );
            }
        }
    }

    // Closes and empties the drop-down, clears the right slot, then re-adds the screen's own
    // top-right button keyed by the screen key.
    public void clearTopRightButton() {
        toggleTopRightDropDown(false);
        topRightClickAdapter.clear();
        belsatroToolbar.setRightButton(null);

        if (screenData != null) {
            final BelsatroNavigationData navigationData = screenData.getTopRightButton();

            if (belsatroToolbar != null && navigationData != null) {
                addTopRightButton(BelsatroButtonConfig.create(screenData.getKey())
                        .setNavData(navigationData)
                );
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        synchronized (listeners) {
            for (BelsatroContentListener listener : listeners) {
                listener.onPopupActivityResult(requestCode, resultCode, data);
            }
        }
    }

    // Always returns true, telling the web view the chooser request is taken over; the permission
    // helper later answers through the callback.
    public boolean handleWebFileChooser(String provider, ValueCallback<Uri[]> filePathCallback, WebChromeClient.FileChooserParams fileChooserParams) {
        d("handleWebFileChooser: %s", provider);
        webPermissionHelper.onShowFileChooser(filePathCallback, fileChooserParams);
        return true;
    }

    public void handleWebGpsPermission(String origin, GeolocationPermissions.Callback geolocationCallback) {
        d("handleWebGpsPermission: %s", origin);
        webPermissionHelper.gpsPermissionRequest(origin, geolocationCallback);
    }

    public void handleWebPermissionRequest(String provider, PermissionRequest request) {
        d("handleWebPermissionRequest: %s", provider);

        webPermissionHelper.handlePermissionRequest(request);
    }

    private boolean hasBottomNavigation() {
        return isBottomNavigation;
    }

    // Selects the first bottom item whose internal URL contains the hint, skipping items without a
    // URL. For example, hint profile matches an item URL ending in /profile. Returns false when
    // none match.
    public boolean navigateBottom(String hint) {
        for (int i = 0; i < bottomNavLayout.getNavItemCount(); i++) {
            BelsatroNavigationData data = bottomNavLayout.getNavigationData(i);

            String url = data.getInternalUrl();
            if (CTextUtils.isEmpty(url)) {
                continue;
            }

            if (url.contains(hint)) {
                bottomNavLayout.setSelectedNavigation(data);
                return true;
            }
        }

        return false;
    }

    private void updateBottomNavigation(BelsatroNavigationBlockData bottomNavData, BelsatroNavigationData defaultNavData) {
        // Height -2 is LayoutParams.WRAP_CONTENT: the bar shows when the block exists and its list
        // is null or non-empty, and otherwise collapses to 0, with the shadow following.
        final int height = bottomNavData != null && (bottomNavData.getNavList() == null || !bottomNavData.getNavList().isEmpty()) ? -2 : 0;

        bottomNavLayout.getLayoutParams().height = height;
        bottomShadow.getLayoutParams().height = height == 0 ? 0 : BelsatroSettings.getDimensionPixelSize(R.dimen.margin_half);

        if (bottomNavData != null) {
            bottomNavLayout.setNavigationBlock(bottomNavData);

            // Selection order: the saved navigateTo, then the cached index, then the default item,
            // then the first item. For example, index 2 saved before an update selects index 2
            // when three items remain; with only two items, the default item or index 0 is used.
            int targetIndex;

            if (navigateTo != null) {
                targetIndex = navigateTo;
                navigateTo = null;
            } else {
                targetIndex = bottomNavLayout.getCachedSelectedIndex();
            }

            if (targetIndex >= 0 && targetIndex < bottomNavLayout.getNavItemCount()) {
                bottomNavLayout.setSelectedNavigationIndex(targetIndex);
            } else if (defaultNavData != null) {
                bottomNavLayout.setSelectedNavigation(defaultNavData);
            } else if (bottomNavLayout.getNavItemCount() > 0) {
                bottomNavLayout.setSelectedNavigationIndex(0);
            }
        }
    }

    // Builds a toggle with no accessibility strings, makes the navigation button open or close the
    // drawer, unlocks the drawer, and listens to it for both the toggle animation and deferred
    // navigation.
    private void setupDrawerToggle() {
        if (belsatroToolbar != null) {
            ActionBarDrawerToggle mDrawerToggle = new ActionBarDrawerToggle(this, drawerLayout, 0, 0);

            belsatroToolbar.setDrawerToggle(mDrawerToggle);
            belsatroToolbar.setNavigationOnClickListener(view -> {
                if (drawerLayout.isDrawerOpen(Gravity.LEFT)) {
                    drawerLayout.closeDrawer(Gravity.LEFT);
                } else {
                    drawerLayout.openDrawer(Gravity.LEFT);
                }
            });
        }

        ActionBar actionBar = this.getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }

        if (belsatroToolbar != null && belsatroToolbar.getDrawerToggle() != null) {
            if (drawerLayout != null) {
                drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);
                drawerLayout.addDrawerListener(belsatroToolbar.getDrawerToggle());
                drawerLayout.addDrawerListener(this);
            }
            belsatroToolbar.getDrawerToggle().syncState();
        }
    }

    // The UTM is kept in currentUTM so onDestroy can remove exactly this value.
    private void setupAnalytics() {
        if (screenData == null) {
            return;
        }

        final BelsatroAnalyticsData analytics = screenData.getAnalytics();

        if (analytics != null) {
            currentUTM = analytics.getUtm();

            BelsatroAnalyticService.setUTM(currentUTM);
        }
    }

    private void setupScreen() {
        if (screenData == null) {
            startContentPhase();
            return;
        }

        setupAnalytics();

        // Unsupported types get a minimal setup: status bar color, the main fragment when needed,
        // the toolbar, and a collapsed bottom bar.
        if (!isScreenSupportedByType()) {
            if (belsatroToolbar != null){
                belsatroToolbar.setStatusBarColor(BelsatroSettings.getColor(R.color.belsatro_status_bar_color));
            }

            // The main fragment is added only when the screen is confirmed to have no closing
            // page, has no fragment yet and has no bottom navigation.
            if (Boolean.FALSE.equals(hasClosingPage) && currentFragment == null && !hasBottomNavigation()) {
                final BelsatroBaseFragment mainFragment = (BelsatroBaseFragment) adapter.createFragment(0);

                changeFragment(R.id.belsatro_screen_main_fragment, mainFragment);
            }
            toolbarSetup(screenData);
            updateBottomNavigation(null, null);
            startContentPhase();
            return;
        }

        // The key is needed inside the starting-screen callback below, which runs asynchronously.
        final String screenKey = getScreenKey();

        if (screenData == null) {
            w("Screen data is null for key: %s", screenKey);
            startContentPhase();
            return;
        }

        isBottomNavigation = screenData.getBottomNav() != null && screenData.getBottomNav().getNavList() != null && !screenData.getBottomNav().getNavList().isEmpty();
        final BelsatroNavigationBlockData menuNav = screenData.getMenuNav();

        // Without a menu, the up arrow is hidden on the task root and on the starting screen.
        if (menuNav != null) {
            setMenu(menuNav);
        } else {
            BelsatroSettings.start().getStartingScreen(key -> {
                final boolean isStartingScreen = TextUtils.equals(screenKey, key);

                ActionBar actionBar = getSupportActionBar();
                if (actionBar != null) {
                    if (isTaskRoot() || isStartingScreen) {
                        actionBar.setDisplayHomeAsUpEnabled(false);
                    }
                }
            });
        }

        setupStyle(screenData.getStyle());
        // The keyboard starts hidden, and the window resizes when it appears.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN | WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);

        // Buttons from earlier setups are cleared only when none are registered.
        if (topRightClickAdapter.getRealItemCount() <= 0) {
            belsatroToolbar.setRightButton(null);
            topRightClickAdapter.clear();
        }

        final BelsatroNavigationData navigationData = getScreenTopRightButton();

        if (belsatroToolbar != null && navigationData != null) {
            addTopRightButton(BelsatroButtonConfig.create(screenData.getKey())
                    .setNavData(navigationData)
            );
        }

        toolbarSetup(screenData);

        // Ad containers are emptied first, so a refresh does not stack ad views.
        topAdContainer.removeAllViews();
        bottomAdContainer.removeAllViews();
        overAdContainer.removeAllViews();

        final BelsatroAdView topAd = createAdView(screenData.getAdTop());
        final BelsatroAdView bottomAd = createAdView(screenData.getAdBottom());
        final BelsatroAdView overAd = createAdView(screenData.getAdOver());

        if (topAd != null) {
            topAdContainer.addView(topAd, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        }

        if (bottomAd != null) {
            bottomAdContainer.addView(bottomAd, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        }

        if (overAd != null) {
            overAdContainer.addView(overAd, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        }

        // If screen does not have closing page and fragment is not created, then add main
        if (Boolean.FALSE.equals(hasClosingPage) && currentFragment == null && !hasBottomNavigation()) {
            final BelsatroBaseFragment mainFragment = (BelsatroBaseFragment) adapter.createFragment(0);

            changeFragment(R.id.belsatro_screen_main_fragment, mainFragment);
        }

        updateBottomNavigation(screenData.getBottomNav(), screenData.getDefaultNavItem());
        startContentPhase();
    }

    // The adapter is created once, after checkTypeData, so it gets the resolved type and data. An
    // Intent swipe-to-close flag overrides the screen data's value before the adapter receives it.
    // Null data only ends the loading phase.
    private void updateScreenDataOnLoad(BelsatroScreenData screenData) {
        this.screenData = screenData;
        if (screenData != null) {
            if(isActivityOnTop()) {
                BelsatroSettings.setCurrentScreen(this.screenData);
            }

            checkTypeData();
            if (adapter == null) {
                adapter = new ContentPagerAdapter(this, this, type, data);
            }

            if (data.containsKey("intent_is_swipe_to_close")) {
                this.screenData.setSwipeToClose(data.getBoolean("intent_is_swipe_to_close"));
            }

            adapter.updateScreenData(this.screenData);

            setupScreen();
        } else {
            startContentPhase();
        }
    }

    // Status bar: resource color, then the style's primary color, then currentStatusBarColor.
    // Navigation bar: the solid background color or the default, then the style's background
    // color, then currentNavigationBarColor, then the bottom navigation style's color, with the
    // last one set winning. The background uses the value from before those last two overrides.
    private void setupStyle(BelsatroStyle style) {
        int statusBarColor = ContextCompat.getColor(this, R.color.belsatro_status_bar_color);
        int navigationBarColor;

        if (solidBackgroundColorView.getBackground() instanceof ColorDrawable) {
            navigationBarColor = ((ColorDrawable) solidBackgroundColorView.getBackground()).getColor();
        } else {
            navigationBarColor = BelsatroSettings.getColor(R.color.belsatro_screen_default_background_color);
        }

        final BelsatroGradient gradient;

        if (style != null) {
            if (!TextUtils.isEmpty(style.getPrimaryColor())) {
                statusBarColor = BelsatroUtil.color().hexToColor(style.getPrimaryColor());
            }

            if (style.getBgColor() != null) {
                navigationBarColor = BelsatroUtil.color().hexToColor(style.getBgColor());
            }

            gradient = style.getBgGradient();
        } else {
            gradient = null;
        }

        if (gradient != null) {
            setBackgroundGradient(style);
            setLoadingSpinnerColor(BelsatroUtil.color().getContrastColor(navigationBarColor));
        } else {
            setBackgroundColor(navigationBarColor);
        }

        if (currentNavigationBarColor != null) {
            navigationBarColor = currentNavigationBarColor;
        }

        if (currentStatusBarColor != null) {
            statusBarColor = currentStatusBarColor;
        }

        if (screenData != null) {
            final BelsatroNavigationBlockData navigationBlockData = screenData.getBottomNav();

            if (navigationBlockData != null) {
                final BelsatroStyle navigationStyle = navigationBlockData.getStyle();

                if (navigationStyle != null) {
                    final String color = navigationStyle.getBgColor();

                    if (!CTextUtils.isEmpty(color)) {
                        navigationBarColor = BelsatroUtil.color().hexToColor(color);
                    }
                }
            }
        }

        setNavigationBarColor(navigationBarColor);
        setStatusBarColor(statusBarColor);
    }

    // Null is ignored; otherwise the given reference replaces data, and keys are not merged.
    private void updateData(Bundle data) {
        if (data != null) {
            this.data = data;
        }
    }

    public void setBackAfterOk(boolean backAfterOk) {
        this.isBackAfterOk = backAfterOk;
    }

    // Animates the top margin. For example, with a toolbar height of 56 px, hiding goes from 0 to
    // -56, and showing starts from min(current margin, -56) and ends at 0, so a margin of -80
    // starts at -80.
    private void toggleToolbarVisibility(boolean visibility) {
        if (belsatroToolbar.getVisibility() == View.GONE || isToolbarVisible == null || visibility == isToolbarVisible) {
            return;
        }

        isToolbarVisible = visibility;
        final ViewGroup.MarginLayoutParams layoutParams = (ViewGroup.MarginLayoutParams) belsatroToolbar.getLayoutParams();

        belsatroToolbar.clearAnimation();

        final ValueAnimator toolbarAnimation;
        if (visibility) {
            toolbarAnimation = ValueAnimator.ofInt(Math.min(layoutParams.topMargin, -getResources().getDimensionPixelSize(R.dimen.belsatro_toolbar_height)), 0);
            toolbarAnimation.setInterpolator(new AccelerateDecelerateInterpolator());
            toolbarAnimation.setDuration(400L);
            toolbarAnimation.addUpdateListener(animation -> {
                layoutParams.topMargin = (int) animation.getAnimatedValue();
                belsatroToolbar.requestLayout();
            });
        } else {
            toolbarAnimation = ValueAnimator.ofInt(0, -getResources().getDimensionPixelSize(R.dimen.belsatro_toolbar_height));
            toolbarAnimation.setInterpolator(new AccelerateDecelerateInterpolator());
            toolbarAnimation.setDuration(400L);
            toolbarAnimation.addUpdateListener(animation -> {
                layoutParams.topMargin = (int) animation.getAnimatedValue();
                belsatroToolbar.requestLayout();
            });
        }
        toolbarAnimation.start();
    }

    // Shows the popup frame and fades the fragment in; the popup then gets a chance to consume
    // back presses.
    public void showPopup(BelsatroBasePopupFragment popupFragment) {
        popupFragmentLayout.setVisibility(View.VISIBLE);
        popup = popupFragment;

        changeFragment(R.id.belsatro_screen_popup_dialog_fragment, popup, R.anim.fade_in, R.anim.fade_out);
    }

    // The frame is hidden 400 ms later, so the fade-out can play inside it.
    public void removePopup(BelsatroBasePopupFragment basePopupFragment) {
        BelsatroWorkService.runOnUiThreadDelayed(() -> popupFragmentLayout.setVisibility(View.GONE), 400L);
        removeFragment(basePopupFragment, R.anim.fade_in, R.anim.fade_out);
        popup = null;
    }

    // Stores the listener for the result callback and opens a chooser for any MIME type. Nothing
    // launches if called before onCreate registers the launcher.
    public void openFilePicker(BelsatroResultListener<Uri> filePickerResultListener) {
        this.filePickerResultListener = filePickerResultListener;
        Intent chooser;
        Intent contentSelectionIntent = new Intent(Intent.ACTION_GET_CONTENT);
        contentSelectionIntent.setType("*/*");
        chooser = Intent.createChooser(contentSelectionIntent, BelsatroSettings.getString(R.string.belsatro_select_image));
        if (openFileManagerRequestCallback != null) {
            openFileManagerRequestCallback.launch(chooser);
        }
    }

    // Relaunches the screen in the orientation-resetting subclass, passing data nested under
    // intent_popup_bundle plus the type, then finishes this one. The subclass receives the same
    // retain flag, and the instanceof check stops it from relaunching itself. Returns false when
    // no such activity resolves.
    public boolean openOrientationResettingContentActivity() {
        d("openOrientationResettingContentActivity()");
        boolean hasOpenActivity = false;
        final Intent intent = new Intent(this, BelsatroOrientationResettingContentActivity.class);
        final PackageManager packageManager = getPackageManager();

        if (!(this instanceof BelsatroOrientationResettingContentActivity) && intent.resolveActivity(packageManager) != null) {
            intent.putExtra("intent_popup_bundle", data);
            intent.putExtra("intent_belsatro_content_type", type);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

            startActivity(intent);
            finish();
            hasOpenActivity = true;
        }

        return hasOpenActivity;
    }

    // No-op when already in the requested state. Opening slides the card down from its own height,
    // or from a third of the window height when not yet measured, for example 600 px on an 1800 px
    // window. Closing slides it up by its height and sets both views GONE when the animations end.
    private void toggleTopRightDropDown(boolean open) {
        if (isTopRightDropDownOpen == open) {
            return;
        }

        isTopRightDropDownOpen = open;

        int translation;
        final int recyclerHeight = topRightPopupCard.getHeight();

        if (open) {
            popupBlockView.setVisibility(View.VISIBLE);
            popupBlockView.animate().alpha(1)
                    .setInterpolator(new AccelerateDecelerateInterpolator())
                    .setDuration(400L)
                    .setListener(null)
                    .start();

            if (recyclerHeight <= 1) {
                translation = BelsatroUtil.view().getWindowHeight(this) / 3;
            } else {
                translation = recyclerHeight;
            }

            topRightPopupCard.setVisibility(View.VISIBLE);
            topRightPopupCard.setTranslationY(-translation);
            topRightPopupCard.animate().translationY(0)
                    .setDuration(200L)
                    .setInterpolator(new AccelerateDecelerateInterpolator())
                    .setListener(null)
                    .start();
        } else {
            popupBlockView.animate().alpha(0f)
                    .setDuration(200L)
                    .setInterpolator(new AccelerateDecelerateInterpolator())
                    .setListener(new AnimationEndListener(popupBlockView, View.GONE))
                    .start();
            topRightPopupCard.animate().translationY(-recyclerHeight)
                    .setDuration(200L)
                    .setInterpolator(new AccelerateDecelerateInterpolator())
                    .setListener(new AnimationEndListener(topRightPopupCard, View.GONE))
                    .start();
        }
    }

    // A new ad view is built on each setup; null data gives no view, and its container stays
    // empty.
    private BelsatroAdView createAdView(AdData adData) {
        if(adData == null) return null;

        BelsatroAdView adView = new BelsatroAdView(this);
        adView.update(adData, -1);

        return adView;
    }

    // Returns no screen-level top-right button while data's internal URL equals the profile link
    // literal.
    private BelsatroNavigationData getScreenTopRightButton() {
        if (screenData == null) {
            return null;
        }

        if ("belsatro://studio/profile".equals(data.getString("intent_internal_url"))) {
            return null;
        }

        return screenData.getTopRightButton();
    }

    // Toolbar data decides the drawer's top margin and, through setHasToolbar, the toolbar's
    // visibility, though that call only counts the first time. The factory from settings, when
    // present, adjusts the toolbar afterwards.
    private void toolbarSetup(BelsatroScreenData screenData) {
        if (screenData == null) {
            return;
        }

        final BelsatroToolbarData toolbarData = screenData.getToolbar();

        if (belsatroToolbar != null) {
            final int topMargin = toolbarData != null ? getResources().getDimensionPixelSize(R.dimen.belsatro_toolbar_offset) : 0;

            BelsatroUtil.view(drawerLayout).setMarginTop(topMargin);

            // Toolbar content is applied unless the toolbar was already turned off.
            if (hasToolbar == null || hasToolbar) {
                belsatroToolbar.setupToolbar(toolbarData);
            }

            BelsatroToolbarFactory toolbarFactory = BelsatroSettings.factory().getToolbarFactory();
            if (toolbarFactory != null) {
                toolbarFactory.setupToolbar(screenData, toolbarData, belsatroToolbar);
            }

            setHasToolbar(toolbarData != null);
        }
    }
}
