/*
 * Shows a convention's schedule for one selected day, either as a horizontal timeline with one
 * lane per venue and time-slot cards placed by minute, or as a list grouped by time or venue, with
 * full-text search and a favourites-only filter. bindConvention stores the convention, picks a day
 * and calls updateContent, which rebuilds day tabs, venue lanes and the time header, then checks
 * the local Realm cache and fetches timeslot pages from the network when the cache is empty or
 * stale. Realm reads run asynchronously and hand copied results to onTimeSlotsLoaded for the
 * timeline or to updateListView for the list. Each load registers a named task in taskWaiter and
 * completes it once its results are applied; updateLoadingState keeps the loading overlay up and
 * polls until all tasks are done, then scrolls and attaches the slot views in view. The list mode,
 * sort order and favourites choice persist in preferences and are restored by applyPreferences.
 */
package com.belsatro.sdk.activity.convention;

import android.animation.ObjectAnimator;
import android.animation.PropertyValuesHolder;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.NumberPicker;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.LinearLayoutCompat;
import androidx.cardview.widget.CardView;
import androidx.core.widget.NestedScrollView;
import androidx.lifecycle.LifecycleOwner;

import com.belsatro.sdk.R;
import com.belsatro.sdk.activity.content.OnBelsatroContentClick;
import com.belsatro.sdk.activity.search.BelsatroSearchView;
import com.belsatro.sdk.db.realm.BelsatroCustomData;
import com.belsatro.sdk.db.realm.BelsatroRealmHelper;
import com.belsatro.sdk.db.realm.model.app.BelsatroNavigationData;
import com.belsatro.sdk.db.realm.model.article.BelsatroAccessibilityData;
import com.belsatro.sdk.db.realm.model.article.BelsatroStyle;
import com.belsatro.sdk.db.realm.model.convention.BelsatroConventionData;
import com.belsatro.sdk.db.realm.model.convention.BelsatroConventionDayData;
import com.belsatro.sdk.db.realm.model.convention.BelsatroTimeSlotData;
import com.belsatro.sdk.db.realm.model.convention.BelsatroVenueData;
import com.belsatro.sdk.db.realm.model.favourite.BelsatroFavouriteData;
import com.belsatro.sdk.service.BelsatroEventService;
import com.belsatro.sdk.service.BelsatroWorkService;
import com.belsatro.sdk.service.firebase.ConventionFirebaseConnection;
import com.belsatro.sdk.service.image.BelsatroImageService;
import com.belsatro.sdk.service.log.QLog;
import com.belsatro.sdk.service.settings.BelsatroSettings;
import com.belsatro.sdk.service.web.request.convention.FetchConventionTimeslots;
import com.belsatro.sdk.util.AnimationEndListener;
import com.belsatro.sdk.util.CTextUtils;
import com.belsatro.sdk.util.concurrency.BelsatroResourcePool;
import com.belsatro.sdk.util.concurrency.BelsatroTaskWaiter;
import com.belsatro.sdk.util.engine.BelsatroUtil;
import com.belsatro.sdk.util.engine.StyleUtilEngine;
import com.belsatro.sdk.util.scroll.BelsatroHorizontalScrollView;
import com.belsatro.sdk.util.text.BelsatroFontUtil;
import com.belsatro.sdk.util.view.BelsatroLifecycleRelativeLayout;
import com.belsatro.sdk.util.view.popup.BelsatroPopupCardView;

import io.realm.Case;
import io.realm.RealmList;
import io.realm.RealmQuery;
import io.realm.RealmResults;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;

public class BelsatroConventionView extends BelsatroLifecycleRelativeLayout {

   /**
    * Width of the current-time line in pixels; updateCurrentTimeIndicator adds it to the minute
    * offset, so the line's position includes its own width.
    */
   static final int CURRENT_TIME_LINE_WIDTH = BelsatroUtil.view().dpToPx(1);
   /**
    * Horizontal scale of the timeline: each minute of a day takes 7 dp, so a 15-minute header cell
    * is 105 dp wide and a 9-hour day is 3780 dp wide.
    */
   static final int PX_PER_MINUTE = BelsatroUtil.view().dpToPx(7);
   static final int TIMELINE_SCROLL_OFFSET = PX_PER_MINUTE * 35;

   /**
    * innerScrollView scrolls the slot area horizontally; its scroll position drives the time
    * header and decides which slot views are attached.
    */
   private HorizontalScrollView innerScrollView, dayScrollView;
   private BelsatroHorizontalScrollView timeScrollView;
   private LinearLayout venuesLayout;
   private ViewGroup timeLayout, leftVenuesLayout;
   private LinearLayoutCompat topControlLayout;
   /**
    * Parent into which visible slot views are added with absolute margins; updateContent pads it
    * on the left by leftVenueWidth so slots start right of the venue column.
    */
   private FrameLayout nestedLayout;
   /**
    * Created once per view in updateContent; each update it reports re-runs updateContent, and
    * setOnDestroy closes it.
    */
   private ConventionFirebaseConnection firebaseConnection;

   private BelsatroConventionData convention;

   private View currentTimeView, listControlLayout, loadingLayout, blockView,
                dayFrame;

   private Button sortByTimeButton, sortByVenueButton;

   private LinearLayoutCompat dayLayout;

   private BelsatroSearchView searchView;

   /**
    * Width of the fixed venue-name column; the slot area and the time header are both offset by
    * it.
    */
   private final int leftVenueWidth = BelsatroSettings.getDimensionPixelSize(R.dimen.belsatro_convention_left_venue_width);

   private BelsatroConventionListView listView;

   /**
    * Day tab holders keyed by day id; updateDayTabs clears and rebuilds this map on every call.
    */
   private final HashMap<String, ConventionDayViewHolder> dayHolders = new HashMap<>();
   /**
    * Venue lane holders keyed by venue id, reused across updates and pruned when a venue
    * disappears; their lanes give each slot its height and vertical position.
    */
   private final HashMap<String, VenueViewHolder> venueHolders = new HashMap<>();

   private BelsatroConventionDayData selectedDay;

   /**
    * All slot holders for the selected day, replaced as a whole by applyTimeSlots; the holders
    * come from holderPool.
    */
   private List<TimeSlotViewHolder> timeSlotHolders = new ArrayList<>();

   /**
    * Subset of timeSlotHolders that lies inside the scroll window and is attached to nestedLayout,
    * recomputed by refreshVisibleHolders.
    */
   private final ArrayList<TimeSlotViewHolder> visibleHolders = new ArrayList<>();

   /**
    * Tracks the named loading tasks "task_fetch_timeslots", "task_list_timeslots" and
    * "task_timeline_load"; the overlay stays up until all of them are completed.
    */
   private final BelsatroTaskWaiter<Boolean> taskWaiter = new BelsatroTaskWaiter<>();

   private BelsatroStyle style;

   /**
    * An empty string means no search; a non-empty value makes loadTimeSlotsForDay search across
    * all days.
    */
   private String searchQuery = "";

   /**
    * False until the timeline has been scrolled once to the current time; reset when switching
    * modes so the next completed load scrolls again.
    */
   private boolean initialScrollDone = false;
   /**
    * Set by setSearchVisible so the next onSearchChanged returns before switching to list mode or
    * updating the loading state.
    */
   private boolean skipNextRefresh = false;
   private ImageButton listToggleButton, favouritesButton, searchButton, notificationButton;

   private BelsatroPopupCardView noFavouritesPopup;
   CardView notificationSettingsCard;
   private ConventionNotificationSettingsView notificationSettingsView;

   private boolean favouritesOnly = false;

   /**
    * Scroll position at the last rebuild of visibleHolders; Integer.MIN_VALUE forces the next
    * refreshVisibleHolders call to rebuild.
    */
   private int lastScrollPosition = Integer.MIN_VALUE;
   /**
    * Used as the visible width in refreshVisibleHolders; initViews replaces it with the real
    * window width.
    */
   private int windowWidth = 500; // temporary default

   /**
    * Event callback registered in initViews and onResume and removed in onPause. For what 53 with
    * a non-null object, it finds the first slot whose key or article key equals that object,
    * reloads that slot's favourite icon and returns true to mark the message handled; any other
    * message returns false.
    */
   private final Handler.Callback messageCallback = message -> {
      switch (message.what) {
         case 53:
            if (message.obj == null)
               return false;

            for(TimeSlotViewHolder holder : this.timeSlotHolders) {
               if (holder.timeSlot != null && (message.obj.equals(holder.timeSlot.getKey()) || message.obj.equals(holder.timeSlot.getArticleKey()))) {
                  QLog.d("ConventionView", "onHandleMessage: %s or %s", message.obj, holder.timeSlot.getKey());
                  holder.favouriteView.loadFavouriteState();
                  return true;
               }
            }
            break;
      }
      return false;
   };
   /**
    * When true, updateContent rebuilds lanes and header from the bound convention; when false it
    * first rereads the convention from Realm through reloadConvention, which sets this back to
    * true before rebinding.
    */
   private boolean needsReload = true;
   /**
    * Start time of the latest updateContent, used only for the total-loading-time log in
    * updateLoadingState.
    */
   private long loadStartTime;

   public BelsatroConventionView(Context context, AttributeSet set) {
      super(context, set);
      initViews(context);
   }

   private BelsatroConventionDayData getSelectedDay() {
      return this.selectedDay;
   }

   /**
    * Passes null so the inner scroll's current x is read; with no horizontal change since the last
    * rebuild, only the sticky content offsets are recomputed.
    */
   private void onOuterScrollChanged(View view, int scrollX, int scrollY, int oldScrollX, int oldScrollY) {
      refreshVisibleHolders(null);
   }

   void bindConvention(@Nullable BelsatroConventionData convention) {
      // taskWaiter is cleared before any load of this binding registers a new task.
      taskWaiter.clear();

      // True only on the first non-null binding, so preferences from the convention's custom JSON
      // are applied once and not on later rebinds from reloadConvention.
      boolean conventionChanged = this.convention == null && convention != null;

      this.convention = convention;

      // The convention image becomes a background that repeats on both axes at alpha 128 of 255,
      // that is half opacity, after each side is scaled through pxToDp.
      if (convention != null && convention.getImage() != null) {
         Bitmap bitmap = BelsatroImageService.getInstance().getBitmap(this.convention.getImage().getImage().getImageChooser());
         if(bitmap != null) {
            Bitmap drawBitmap = Bitmap.createScaledBitmap(bitmap,
                 BelsatroUtil.view().pxToDp(bitmap.getWidth()),
                 BelsatroUtil.view().pxToDp(bitmap.getHeight()),
                 true);
            BitmapDrawable drawable = new BitmapDrawable(getResources(), drawBitmap);

            drawable.setTileModeXY(Shader.TileMode.REPEAT, Shader.TileMode.REPEAT);
            drawable.setAlpha(128);

            nestedLayout.setBackground(drawable);
         }
      }

      Calendar nowCalendar = BelsatroUtil.time().getCalendarNow();

      if (this.convention != null) {

         if(conventionChanged)
            applyPreferences();

         // The top bar takes the style's background color, white when that color cannot be parsed,
         // and each ImageButton in it is tinted with the contrast color of that background.
         if(this.convention.getStyle() != null) {
            this.style = this.convention.getStyle();
            searchView.setSearchHints(this.convention.getSearchHelps());
            if (this.style != null) {
               int bgColor = BelsatroUtil.color().hexToColor(style.getBgColor(), Color.WHITE);
               topControlLayout.setBackgroundColor(bgColor);
               for(int i = 0; i < topControlLayout.getChildCount(); i++) {
                  View view = topControlLayout.getChildAt(i);
                  if(view instanceof ImageButton)
                     ((ImageButton) view).setColorFilter(BelsatroUtil.color().getContrastColor(bgColor));
               }
            }
         }

         // A day is chosen only on the first binding: the day whose start falls on today's date
         // (same year and day of year), otherwise the first day; later rebinds keep the current
         // selection.
         if (this.selectedDay == null) {
            if(this.convention != null)
               this.notificationSettingsView.setConvention(this.convention);

            RealmList<BelsatroConventionDayData> days = this.convention.getDays();
            if (days != null && !days.isEmpty()) {
               int position = -1;
               for (BelsatroConventionDayData day : days) {
                  position++;
                  Calendar dayCalendar = Calendar.getInstance();
                  dayCalendar.setTime(day.getStart());
                  if(nowCalendar.get(Calendar.YEAR) == dayCalendar.get(Calendar.YEAR) &&
                      nowCalendar.get(Calendar.DAY_OF_YEAR) == dayCalendar.get(Calendar.DAY_OF_YEAR)) {
                     selectDay(day);
                     int dayPosition = position;
                     // Runs 300 ms later, after the tabs added through selectDay exist. Example:
                     // with tabs 100 px wide and today at index 3, the strip scrolls by 3*100 - 50
                     // = 250 px.
                     BelsatroWorkService.runOnUiThreadDelayed(() -> {
                        int daySize = BelsatroSettings.getDimensionPixelSize(R.dimen.belsatro_convention_day_width);
                        int scrollPos = (dayPosition * daySize) - (daySize/2);
                        dayScrollView.scrollBy(scrollPos, 0);
                     }, 300L);
                     // Returning skips the updateContent call below, because selectDay has just
                     // run updateContent for the new day.
                     return;
                  }
               }
               selectDay(days.get(0));
            }
         }
         // Reached when a day was already selected or no day matched today, so rebinds still
         // refresh the content.
         updateContent();
      }
   }

   /**
    * Search runs across all days, so a non-empty query hides every day's selection marker while an
    * empty one restores them through updateDayTabs. The list is emptied before the reload so old
    * rows do not remain while the Realm query runs.
    */
   private void onSearchChanged(String searchString) {
      searchQuery = searchString;
      if(CTextUtils.isEmpty(searchQuery)) {
         updateDayTabs();
      }
      else {
         for(ConventionDayViewHolder day : dayHolders.values())
            day.selectedView.setVisibility(View.INVISIBLE);
      }
      listView.setSearch(!CTextUtils.isEmpty(searchQuery));
      listView.listItems.clear();
      listView.adapter.clear();
      listView.adapter.clearHeaders();
      listView.adapter.notifyDataSetChanged();
      loadTimeSlotsForDay();

      if(skipNextRefresh) {
         skipNextRefresh = false;
         return;
      }

      // Search results are only shown in the list, so a query switches the view to list mode.
      if(listView.getVisibility() != View.VISIBLE)
         setListMode(true);
   
      updateLoadingState();
   }

   /**
    * A null list only logs; current holders stay. The worker only filters slots; holders are
    * released to the pool and reacquired on the UI thread.
    */
   private void onTimeSlotsLoaded(@Nullable List<BelsatroTimeSlotData> timeSlots) {
      if(timeSlots == null) {
         QLog.w("ConventionView", "No timeslot data");
         return;
      }

      // The day is captured before moving to the worker, so a day change during filtering does not
      // alter which slots this batch keeps.
      BelsatroConventionDayData day = getSelectedDay();
      QLog.d("ConventionView", "timeSlot count: %d", timeSlots.size());
      BelsatroWorkService.execute(() -> {
         final List<BelsatroTimeSlotData> daySlots = new ArrayList<>();
         for(BelsatroTimeSlotData ts : timeSlots) {
            String dayId = ts.getDayId();
            // A slot is kept only if it belongs to the captured day and its venue has a lane;
            // otherwise it has no row to be placed in.
            if(day != null && !CTextUtils.isEmpty(dayId) && dayId.equals(day.getId())) {
               VenueViewHolder venue = this.venueHolders.get(ts.getVenueID());
               if(venue == null)
                  continue;

               daySlots.add(ts);
            }
         }
         BelsatroWorkService.runOnUiThread(() -> {
            // All holders go back to the pool before one is acquired per slot; a null from acquire
            // drops that slot.
            holderPool.releaseAll();
            final List<TimeSlotViewHolder> tmpHolders = new ArrayList<>();
            for(BelsatroTimeSlotData ts : daySlots) {
               TimeSlotViewHolder holder = holderPool.acquire();
               if(holder == null)
                  continue;

               holder.timeSlot = ts;
               tmpHolders.add(holder);
            }
            applyTimeSlots(tmpHolders, day);
         });
      });
   }

   /**
    * Opens or closes the notification settings card by animating its top margin, and fades the
    * blocking overlay behind it in step.
    */
   void toggleNotificationSettings(boolean open) {
      ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) notificationSettingsCard.getLayoutParams();
      int height = BelsatroUtil.view().getViewHeight(notificationSettingsCard);

      ValueAnimator slideAnimator = null;

      if(open) {
         notificationSettingsCard.setVisibility(VISIBLE);

         // The picker and switch are filled from stored preferences each time the card opens,
         // defaulting to 15 minutes and enabled.
         int minutesBefore = BelsatroSettings.preferences().loadInt("time_before_convention_notification", 15);
         boolean notificationsEnabled = BelsatroSettings.preferences().loadBoolean("is_convention_notification_enabled", Boolean.TRUE);
         ViewGroup settingsLayout = this.notificationSettingsView.settingsLayout;
         if (settingsLayout != null)
            settingsLayout.setLayoutTransition(null);
         NumberPicker timePicker = this.notificationSettingsView.timePicker;
         if (timePicker != null)
            timePicker.setValue(minutesBefore);
         CompoundButton enabledSwitch = this.notificationSettingsView.enableCheckbox;
         if (enabledSwitch != null)
            enabledSwitch.setChecked(notificationsEnabled);
         this.notificationSettingsView.updateEnabledState();

         notificationButton.setImageResource(R.drawable.belsatro_ic_notifications_filled);
         int topMargin = params.topMargin;
         // A top margin of 0 is treated as hidden and the slide starts at -height; any other
         // margin, such as -150 partway through a close, animates from there to 0.
         slideAnimator = ValueAnimator.ofInt(topMargin == 0 ? -height : topMargin, 0);
      }
      else if (notificationSettingsCard.getVisibility() == View.VISIBLE) {
         notificationButton.setImageResource(R.drawable.belsatro_ic_notifications_hollow);
         slideAnimator = ValueAnimator.ofInt(params.topMargin, -height);
      }

      // The overlay fades from its current alpha, so toggling during a fade continues from where
      // it is.
      ObjectAnimator alphaAnimator = ObjectAnimator.ofPropertyValuesHolder(blockView,
          PropertyValuesHolder.ofFloat("alpha", blockView.getAlpha(), open ? 1f : 0f));
      alphaAnimator.setInterpolator(new AccelerateDecelerateInterpolator());
      alphaAnimator.setDuration(300L);

      // On open the overlay is enabled and shown before it fades in, so it catches taps at once;
      // on close it is disabled at once and handed to AnimationEndListener for the end of the
      // fade.
      if(open) {
         blockView.setEnabled(true);
         blockView.setVisibility(VISIBLE);
      }
      else {
         blockView.setEnabled(false);
         alphaAnimator.addListener(new AnimationEndListener(blockView));
      }

      alphaAnimator.start();

      if(slideAnimator != null) {
         slideAnimator.addUpdateListener(animation -> {
            params.topMargin = (Integer) animation.getAnimatedValue();
            notificationSettingsCard.requestLayout();
            // Once fully slid out the card becomes invisible, which is the state
            // onNotificationButtonClick reads to choose the next direction.
            if (!open && params.topMargin <= -height)
               notificationSettingsCard.setVisibility(INVISIBLE);
         });
         slideAnimator.setInterpolator(new AccelerateDecelerateInterpolator());
         slideAnimator.setDuration(300L);
         slideAnimator.start();
      }
   }

   /**
    * An unfinished fetch task is reused rather than replaced, so a second call does not leave an
    * orphan task that would keep the overlay up. Any stored timeslot of this convention counts as a
    * cache.
    */
   private void checkTimeSlotsCache() {
      FutureTask<Boolean> task = taskWaiter.getTask("task_fetch_timeslots");

      if (task == null || task.isDone()) {
         task = taskWaiter.obtainSimpleBooleanTask();
         taskWaiter.addTask(task, "task_fetch_timeslots");
      }

      // Counts stored slots with this convention key; with no convention the result is false,
      // which counts as no cache.
      BelsatroRealmHelper.read(realm -> {
         if (convention == null)
            return Boolean.FALSE;

         long timeSlotsCount = realm.where(BelsatroTimeSlotData.class).equalTo("conventionKey", convention.getKey()).count();
         return timeSlotsCount > 0;
      }).onResult(this::onTimeslotsCheckResult).runTransactionAsync();
   }

   /**
    * The button of the chosen order is disabled and the other enabled, the choice is stored, then
    * the list reloads in the new order.
    */
   private void onSortButtonClick(View v) {
      if(this.sortByTimeButton.equals(v)) {
         sortByTimeButton.setEnabled(false);
         sortByVenueButton.setEnabled(true);
         listView.setOrder("order_time");
         BelsatroSettings.preferences().storeString("belsatro_preference_convention_list_order", "order_time");
      }
      else if(this.sortByVenueButton.equals(v)) {
         sortByTimeButton.setEnabled(true);
         sortByVenueButton.setEnabled(false);
         listView.setOrder("order_venue");
         BelsatroSettings.preferences().storeString("belsatro_preference_convention_list_order", "order_venue");
      }
      loadTimeSlotsForDay();
      updateLoadingState();
   }

   /**
    * Showing restarts the fade-in; hiding fades out only when the popup is visible, and gives the
    * popup to AnimationEndListener for the end of the fade.
    */
   private void showNoFavouritesPopup(boolean show) {
      noFavouritesPopup.clearAnimation();
      if(show) {
         noFavouritesPopup.setVisibility(VISIBLE);
         Animation anim = AnimationUtils.loadAnimation(getContext(), R.anim.fade_in);
         noFavouritesPopup.startAnimation(anim);
      }
      else if (noFavouritesPopup.getVisibility() == VISIBLE) {
         Animation anim = AnimationUtils.loadAnimation(getContext(), R.anim.fade_out);
         anim.setAnimationListener(new AnimationEndListener(noFavouritesPopup));
         noFavouritesPopup.startAnimation(anim);
      }
   }

   /**
    * Pool of slot holders built on demand by createTimeSlotHolder; onTimeSlotsLoaded releases all
    * of them and acquires one per slot.
    */
   private final BelsatroResourcePool<TimeSlotViewHolder> holderPool =
       new BelsatroResourcePool<>(this::createTimeSlotHolder, 200);

   private TimeSlotViewHolder createTimeSlotHolder() {
      LayoutInflater inflater = LayoutInflater.from(getContext());
      // Inflated with no parent; refreshVisibleHolders adds the view to nestedLayout only while
      // its slot lies in the scroll window.
      View view = inflater.inflate(R.layout.belsatro_time_slot_layout, null, false);

      return new TimeSlotViewHolder(view);
   }

   /**
    * Flips between list and timeline, stores the mode and loads data for the new mode;
    * initialScrollDone is reset so the timeline scrolls to the current time again after loading.
    */
   private void onListToggleClick(View v) {
      boolean isList = listView.getVisibility() != VISIBLE;
      initialScrollDone = false;
      BelsatroSettings.preferences().storeBoolean("belsatro_preference_convention_is_list", isList);
      setListMode(isList);
      if(isList) {
         loadTimeSlotsForDay();
      }
      else {
         loadTimelineForDay();
      }
      updateLoadingState();
   }

   /**
    * While searching the day tabs are hidden, since results span all days. Hiding the search
    * clears any active term; in timeline mode skipNextRefresh is set first so the next
    * onSearchChanged does not switch to list mode.
    */
   private void setSearchVisible(boolean visible) {
      if(visible) {
         searchButton.setImageResource(R.drawable.belsatro_ic_search_off);
         searchView.setVisibility(VISIBLE);
         searchView.editText.requestFocus();
         BelsatroUtil.text().toggleKeyboard(searchView.editText, true);
         dayFrame.setVisibility(View.GONE);
      }
      else {
         dayFrame.setVisibility(View.VISIBLE);
         searchButton.setImageResource(R.drawable.belsatro_ic_search);
         searchView.setVisibility(View.GONE);
         if (!CTextUtils.isEmpty(searchQuery)) {
            if (listView.getVisibility() == View.GONE)
               skipNextRefresh = true;
            searchView.setSearchTerm(null);
         }
         BelsatroUtil.text().toggleKeyboard(searchView.editText, false);
      }
   }

   /**
    * The card's visibility decides the direction: any state other than VISIBLE opens it.
    */
   private void onNotificationButtonClick(View v) {
      toggleNotificationSettings(notificationSettingsCard.getVisibility() != VISIBLE);
   }

   /**
    * Rereads the convention by key and rebinds with a detached copy; when Realm has no such
    * convention the current binding stays.
    */
   private void reloadConvention() {
      if(convention == null)
         return;

      BelsatroRealmHelper.read(realm -> {
         BelsatroConventionData data = realm.where(BelsatroConventionData.class)
                 .equalTo("key", convention.getKey())
                 .findFirst();

         if (data != null)
            return realm.copyFromRealm(data);
         else
            return null;

      }).onResult(convention -> {
         if(convention == null)
            return;
         // Setting needsReload before binding makes the updateContent inside bindConvention
         // rebuild from this copy instead of calling reloadConvention again.
         this.needsReload = true;
         bindConvention(convention);
      }).runTransactionAsync();
   }

   private void onSearchButtonClick(View v) {
      setSearchVisible(!(searchView.getVisibility() == View.VISIBLE));
   }

   /**
    * Assigns every view field, so it runs from the constructor before anything else uses them.
    * applyPreferences comes after the lookups because it sets the sort order, button states and
    * list mode on the views found here.
    */
   private void initViews(Context context) {
      this.windowWidth = BelsatroUtil.view().getWindowWidth(context);

      BelsatroEventService.getInstance().addCallback(this.messageCallback);
      LayoutInflater inflater = LayoutInflater.from(context);
      inflater.inflate(R.layout.belsatro_convention_view, this, true);
      this.topControlLayout = findViewById(R.id.belsatro_convention_view_top_control_layout);
      this.nestedLayout = findViewById(R.id.convention_view_nested_relative_layout);
      this.currentTimeView = findViewById(R.id.convention_view_current_time);
      this.innerScrollView = findViewById(R.id.convention_view_inner_scroll);
      ((NestedScrollView)findViewById(R.id.convention_view_outer_scroll)).setOnScrollChangeListener((NestedScrollView.OnScrollChangeListener) this::onOuterScrollChanged);

      this.timeLayout = findViewById(R.id.convention_view_time_layout);
      this.leftVenuesLayout = findViewById(R.id.convention_view_left_venues_layout);
      this.venuesLayout = findViewById(R.id.convention_view_venues_layout);
      this.timeScrollView = findViewById(R.id.convention_view_time_scroll);
      // The time header does not scroll by touch; it follows the inner scroll through
      // onInnerScrollChanged and the load paths.
      this.timeScrollView.setScrollingEnabled(false);
      this.dayFrame = findViewById(R.id.convention_view_day_frame);
      this.dayScrollView = findViewById(R.id.convention_view_day_scroll);
      this.dayLayout = findViewById(R.id.convention_view_day_layout);
      this.listView = findViewById(R.id.belsatro_convention_list_view);
      this.loadingLayout = findViewById(R.id.convention_view_loading_layout);
      this.listToggleButton = findViewById(R.id.belsatro_convention_change_button);
      this.listToggleButton.setOnClickListener(this::onListToggleClick);
      this.listControlLayout = findViewById(R.id.convention_view_list_control_layout);
      this.sortByTimeButton = findViewById(R.id.convention_view_list_control_left_button_time);
      this.sortByTimeButton.setOnClickListener(this::onSortButtonClick);
      this.sortByVenueButton = findViewById(R.id.convention_view_list_control_right_button_venues);
      this.sortByVenueButton.setOnClickListener(this::onSortButtonClick);
      this.favouritesButton = findViewById(R.id.convention_favourites_only_button);
      this.favouritesButton.setOnClickListener(this::onFavouritesButtonClick);
      this.searchView = findViewById(R.id.convention_view_search_view);
      this.searchView.setShowSearchButton(false);
      this.searchView.setOnSearchListener(this::onSearchChanged);
      this.searchButton = findViewById(R.id.convention_search_button);
      this.searchButton.setOnClickListener(this::onSearchButtonClick);
      this.notificationButton = findViewById(R.id.convention_notification_button);
      this.notificationButton.setOnClickListener(this::onNotificationButtonClick);

      this.noFavouritesPopup = findViewById(R.id.convention_view_popup);
      this.noFavouritesPopup.setTitle(BelsatroSettings.getString(R.string.belsatro_convention_no_favourites_popup_title));
      this.noFavouritesPopup.setDescription(BelsatroSettings.getString(R.string.belsatro_convention_no_favourites_popup_description));
      this.noFavouritesPopup.setButtonText(BelsatroSettings.getString(R.string.belsatro_convention_no_favourites_popup_button_text));
      // The popup shows only while the favourites filter is on, so tapping it runs the star
      // button's handler and turns the filter off.
      this.noFavouritesPopup.setOnClickListener(this::onFavouritesButtonClick);

      this.blockView = findViewById(R.id.convention_view_block_view);
      // Tapping the overlay outside the card closes the card.
      this.blockView.setOnClickListener(v -> toggleNotificationSettings(false));

      this.notificationSettingsCard = findViewById(R.id.convention_view_notification_settings_card);
      this.notificationSettingsView = findViewById(R.id.convention_view_notification_settings_view);

      applyPreferences();
   
      this.innerScrollView.setOnScrollChangeListener(this::onInnerScrollChanged);
   }

   /**
    * Keeps the time header aligned with the slots and passes scrollX directly as the position for
    * refreshVisibleHolders.
    */
   private void onInnerScrollChanged(View v, int scrollX, int scrollY, int oldX, int oldY) {
      this.timeScrollView.scrollTo(scrollX, 0);
      refreshVisibleHolders(scrollX);
   }

   /**
    * Selecting the day that is already selected, compared by id, does nothing; another day runs
    * updateContent, and 100 ms later the header is realigned and the visible holders refreshed.
    */
   private void selectDay(BelsatroConventionDayData day) {
      String dayId = null;
      if(day != null) {
         dayId = day.getId();
      }

      if (this.selectedDay != null) {
         String selectedDayId = this.selectedDay.getId();
         if (!CTextUtils.isEmpty(selectedDayId) && selectedDayId.equals(dayId)) {
            QLog.d("ConventionView", "Same day selected");
            return;
         }
      }

      this.selectedDay = day;
      updateContent();
      BelsatroWorkService.runOnUiThreadDelayed(this::syncTimeScroll, 100L);
   }

   /**
    * Called after each page request. A failed page clears the convention's update time through
    * markConventionStale, but paging still continues when a next token exists; each page issues a
    * new request, and only the last page loads the current mode and completes the fetch task.
    */
   private void onTimeslotsFetched(FetchConventionTimeslots request, long startTime, boolean success) {
      if(!success)
         markConventionStale();

      String nextToken = request.getNextNextToken();
      if(!CTextUtils.isEmpty(nextToken)) {
         fetchTimeslotsPage(nextToken);
         return;
      }
      QLog.i("ConventionView", "Convention Timeslots fetched [%s]", BelsatroUtil.time().logTimeFrom(startTime));

      if(listView.getVisibility() == View.VISIBLE) {
         loadTimeSlotsForDay();
      }
      else {
         loadTimelineForDay();
      }

      FutureTask<Boolean> task = this.taskWaiter.getTask("task_fetch_timeslots");
      if(task != null)
         task.run();
      QLog.i("ConventionView", "endTask[%s]", "task_fetch_timeslots");
   }

   /**
    * Stops favourite-change messages and the 5-second current-time updates while paused; onResume
    * restores both.
    */
   @Override
   public final void onPause(@NonNull LifecycleOwner owner) {
      super.onPause(owner);
      BelsatroEventService.getInstance().removeCallback(this.messageCallback);
      BelsatroWorkService.cancelDelayedUiTask(updateTimeRunnable);
   }

   @Override
   public final void onResume(@NonNull LifecycleOwner owner) {
      super.onResume(owner);
      if (this.messageCallback == null) return; // still in the super constructor; initViews adds it
      BelsatroEventService.getInstance().addCallback(this.messageCallback);
      updateCurrentTimeIndicator();
   }

   private void onTimeslotsCheckResult(@Nullable Boolean result) {
      // A null result counts as no cache.
      boolean hasCache = result != null && result;
      // Staleness comes from shouldUpdate on the stored update time with a 7-day window; no cache
      // or staleness both lead to a paged fetch from the first page.
      boolean conventionStale = convention != null && BelsatroUtil.time().shouldUpdate(convention.getInternalUpdateTime(), TimeUnit.DAYS.toMillis(7L));

      // good to go, no reason to update
      if(hasCache && !conventionStale) {
         FutureTask<Boolean> task = this.taskWaiter.getTask("task_fetch_timeslots");
         if (task != null)
            task.run();
         QLog.i("ConventionView", "endTask[%s]", "task_fetch_timeslots");

         if(listView.getVisibility() == View.VISIBLE) {
            loadTimeSlotsForDay();
         }
         else {
            loadTimelineForDay();
         }
      }
      else {
         fetchTimeslotsPage(null);
      }
   }

   /**
    * The Firebase connection is closed with the lifecycle owner before the parent's destroy
    * handling is set.
    */
   @Override
   public void setOnDestroy(Runnable runnable) {
      if (this.firebaseConnection != null)
         this.firebaseConnection.onDestroy(this.getLifecycleOwner());
      super.setOnDestroy(runnable);
   }

   /**
    * Lays out each holder for the day with the convention style and applies the favourites flag,
    * detaches the views of the previously visible holders, then swaps in the new list and
    * completes the timeline task. When all tasks are done, updateLoadingState resets
    * lastScrollPosition so refreshVisibleHolders attaches the views in the scroll window.
    */
   private void applyTimeSlots(List<TimeSlotViewHolder> tmpHolders, BelsatroConventionDayData day) {
      for(TimeSlotViewHolder holder : tmpHolders) {
         if(holder.timeSlot == null)
            continue;
         if (day != null) {
            holder.parentStyle = this.style;
            holder.layoutForDay(day, holder.timeSlot);
         }
         holder.setHighlighted(this.favouritesOnly);
      }

      // refreshVisibleHolders only visits holders in timeSlotHolders, so views of the old batch
      // would stay in nestedLayout unless removed here.
      for(TimeSlotViewHolder holder : this.visibleHolders) {
         if(holder.itemView.getParent() != null)
            nestedLayout.removeView(holder.itemView);
      }

      this.timeSlotHolders = tmpHolders;

      FutureTask<Boolean> task = this.taskWaiter.getTask("task_timeline_load");
      if(task != null)
         task.run();

      QLog.i("ConventionView", "endTask[%s]", "task_timeline_load");

      updateLoadingState();
   }

   /**
    * Returns early when already in the requested mode. Timeline mode closes search and restarts
    * the current-time updates; list mode stops them.
    */
   private void setListMode(boolean isList) {
      if(isList == (listView.getVisibility() == View.VISIBLE))
         return;

      if (isList) {
         listToggleButton.setImageResource(R.drawable.belsatro_ic_convention);
         listView.setVisibility(View.VISIBLE);
         timeScrollView.setVisibility(View.GONE);
         listControlLayout.setVisibility(View.VISIBLE);
         BelsatroWorkService.cancelDelayedUiTask(updateTimeRunnable);
      } else {
         setSearchVisible(false);
         listToggleButton.setImageResource(R.drawable.belsatro_ic_list);
         listView.setVisibility(View.GONE);
         timeScrollView.setVisibility(View.VISIBLE);
         listControlLayout.setVisibility(View.GONE);
         updateCurrentTimeIndicator();
      }
      showNoFavouritesPopup(false);
   }

   /**
    * Resolves each setting in layers: resource defaults, then keys from the convention's custom
    * JSON. The sort order starts from the stored preference, so a JSON "list_default_mode"
    * overrides a stored choice, while list mode is read from the stored preference with the JSON
    * value only as its default. Runs once from initViews with no convention and again on the first
    * bindConvention.
    */
   private void applyPreferences() {
      boolean top_controls_enabled = BelsatroSettings.getBoolean(R.bool.belsatro_convention_top_controls_enabled);
      boolean is_list_mode = BelsatroSettings.getBoolean(R.bool.belsatro_convention_is_list);
      String listMode = BelsatroSettings.preferences().loadString("belsatro_preference_convention_list_order", BelsatroSettings.getString(R.string.belsatro_convention_default_list_mode));


      if (this.convention != null) {
         BelsatroCustomData customData = this.convention.getCustomData();

         // fetch some settings from json
         if (customData != null) {
            JSONObject json = customData.getJSON();
            if (json != null) {
               top_controls_enabled = json.optBoolean("is_top_controls_enabled", top_controls_enabled);
               is_list_mode = json.optBoolean("is_list_open_default", is_list_mode);
               listMode = json.optString("list_default_mode", listMode);
            }
         }
      }

      // An empty order falls back to venue order through onSortButtonClick, which also stores it
      // and reloads the list.
      if(!CTextUtils.isEmpty(listMode)) {
         listView.setOrder(listMode);
         if ("order_time".equals(listMode)) {
            sortByVenueButton.setEnabled(true);
            sortByTimeButton.setEnabled(false);
         } else {
            sortByVenueButton.setEnabled(false);
            sortByTimeButton.setEnabled(true);
         }
      }
      else
         onSortButtonClick(sortByVenueButton);

      topControlLayout.setVisibility(top_controls_enabled ? View.VISIBLE : View.GONE);

      this.favouritesOnly = BelsatroSettings.preferences().loadBoolean("belsatro_preference_convention_is_favourites_only", false);
      if(this.favouritesOnly)
         this.favouritesButton.setImageResource(R.drawable.belsatro_ic_star_filled);
      else
         this.favouritesButton.setImageResource(R.drawable.belsatro_ic_star_hollow);

      setListMode(BelsatroSettings.preferences().loadBoolean("belsatro_preference_convention_is_list", is_list_mode));
   }

   /**
    * Toggles and stores the favourites filter. In list mode the list reloads with the new filter;
    * in timeline mode the list is only emptied, and each holder in timeSlotHolders gets the new
    * highlight flag.
    */
   private void onFavouritesButtonClick(View v) {
      showNoFavouritesPopup(false);
      this.favouritesOnly = !this.favouritesOnly;
      BelsatroSettings.preferences().storeBoolean("belsatro_preference_convention_is_favourites_only", this.favouritesOnly);

      boolean isList = listView.getVisibility() == View.VISIBLE;

      if(this.favouritesOnly)
         this.favouritesButton.setImageResource(R.drawable.belsatro_ic_star_filled);
      else
         this.favouritesButton.setImageResource(R.drawable.belsatro_ic_star_hollow);

      if(isList)
         loadTimeSlotsForDay();
      else {
         listView.listItems.clear();
         listView.adapter.clear();
         listView.adapter.clearHeaders();
         listView.adapter.notifyDataSetChanged();
      }

      for(TimeSlotViewHolder holder : this.timeSlotHolders)
         holder.setHighlighted(this.favouritesOnly);

      updateLoadingState();
   }

   private void syncTimeScroll() {
      this.timeScrollView.scrollTo(innerScrollView.getScrollX(), 0);
      refreshVisibleHolders(null);
   }

   /**
    * Kept as one instance so updateLoadingState can cancel the pending poll before scheduling
    * another.
    */
   private final Runnable checkLoadingRunnable = this::updateLoadingState;

   /**
    * Clears the convention's internal update time and writes the convention back in a Realm
    * transaction; onTimeslotsCheckResult reads that time for its staleness check.
    */
   private void markConventionStale() {
      BelsatroRealmHelper.transaction(realm -> {
         if(convention != null) {
            convention.setInternalUpdateTime(null);
            realm.copyToRealmOrUpdate(convention);
         }
      }).runTransactionAsync();
   }

   /**
    * Kept as one instance so the 5-second current-time update can be cancelled and rescheduled.
    */
   private final Runnable updateTimeRunnable = this::updateCurrentTimeIndicator;

   /**
    * The current-time line takes the venues layout's height; while that layout measures 0 it
    * retries every 200 ms.
    */
   private void syncCurrentTimeHeight() {
      int height = venuesLayout.getMeasuredHeight();
      if(height > 0)
         BelsatroUtil.view(currentTimeView).setViewHeight(height);
      else BelsatroWorkService.runOnUiThreadDelayed(this::syncCurrentTimeHeight, 200L);
   }

   /**
    * Reached from selectDay, from the Firebase update callback and from bindConvention, including
    * rebinds made by reloadConvention.
    */
   private void updateContent() {
      QLog.d("ConventionView", "totalLoadingTime: loading started");
      this.loadStartTime = System.currentTimeMillis();

      if(this.convention == null) {
         QLog.w("ConventionView", "UpdateContent() conventionView: null");
         return;
      }

      // Created only once per view; its updates call updateContent, which then goes through
      // reloadConvention because needsReload is false after the first build.
      if(this.firebaseConnection == null) {
         this.firebaseConnection = ConventionFirebaseConnection.init(this.convention.getKey());
         this.firebaseConnection.startConnection(this.getLifecycleOwner());
         this.firebaseConnection.setOnUpdate(this::updateContent);
      }

      if (!needsReload) {
         reloadConvention();
      }
      else {
         if(this.convention != null) {
            HashSet<String> usedVenueIds = new HashSet<>();
            RealmList<BelsatroVenueData> venues = this.convention.getVenues();

            // Venues are sorted by position, and the list adapter receives them in this order for
            // its groups.
            Collections.sort(venues, this.venueComparator);

            updateDayTabs();

            BelsatroStyle parentStyle = this.style;

            for(BelsatroVenueData venue : venues) {
               usedVenueIds.add(venue.getId());
               VenueViewHolder holder = this.venueHolders.get(venue.getId());
               if(holder == null) {
                  LayoutInflater inflater = LayoutInflater.from(getContext());
                  // Each venue gets two views, a lane in venuesLayout and a name card in the fixed
                  // left column, both added when the venue is first seen.
                  holder = new VenueViewHolder(
                             inflater.inflate(R.layout.belsatro_venue_layout, this.venuesLayout, false),
                             inflater.inflate(R.layout.belsatro_convention_left_venue_view, this.leftVenuesLayout, false));
                  this.venueHolders.put(venue.getId(), holder);
                  this.venuesLayout.addView(holder.itemView);
                  this.leftVenuesLayout.addView(holder.cardView);
               }
               if(venue.getImage() != null)
                  venue.getImageChooser().to(holder.venueImage);

               holder.venueText.setText(venue.getTitle());
               holder.venueTitle.setText(venue.getTitle());

               // The venue style falls back to the convention style; font, colors and a 15 sp
               // default text size come from this chain.
               holder.styleEngine.setStyle(venue.getStyle()).addParentStyle(0, parentStyle);

               String fontKey = holder.styleEngine.getFontKey(BelsatroSettings.getString(R.string.belsatro_app_font_key_normal));
               if (fontKey != null && !fontKey.isEmpty())
                  BelsatroFontUtil.getInstance().setFont(holder.venueText, fontKey);

               int bgColor = holder.styleEngine.getBackgroundColor();
               int textColor = holder.styleEngine.getTextColor();
               int textSize = holder.styleEngine.getTextSize(15);

               BelsatroUtil.text(holder.venueText).setTextColor(textColor).setTextSizePx(BelsatroUtil.text().spToPx(textSize));
               BelsatroUtil.text(holder.venueTitle).setTextColor(BelsatroUtil.color().getContrastColor(bgColor));

               // A venue without an image drawable shows its background color in the image slot.
               if(holder.venueImage.getDrawable() == null) {
                  BelsatroUtil.view(holder.venueImage).setBackgroundColor(bgColor);
               }

               boolean setClick = false;
               BelsatroNavigationData navigationData = venue.getNavigation();
               String articleKey = venue.getArticleKey();

               if(navigationData != null && navigationData.getInternalUrl() != null) {
                  holder.venueClickView.setOnClickListener(new OnBelsatroContentClick().setData(navigationData));
                  setClick = true;
               }
               else if(!CTextUtils.isEmpty(articleKey)) {
                  holder.venueClickView.setOnClickListener(OnBelsatroContentClick.internalUrl("belsatro://article/" + articleKey));
                  setClick = true;
               }

               holder.venueClickView.setVisibility(setClick ? View.VISIBLE : View.GONE);
               BelsatroUtil.view(holder.venueClickView).setupRippleBackground(0, Color.BLACK);

               BelsatroAccessibilityData accessibility = holder.styleEngine.getAccessibility();
               if(accessibility != null)
                  BelsatroUtil.accessibility(holder.itemView).setAccessibilityData(accessibility);
            }

            // The list adapter gets the same sorted venues plus id maps for venues and days, which
            // updateListView uses to group slots and build headers.
            this.listView.setConventionStyle(this.style);
            this.listView.adapter.venues.clear();
            this.listView.adapter.venues.addAll(venues);
            this.listView.adapter.venueMap.clear();
            for(BelsatroVenueData venue : venues)
               this.listView.adapter.venueMap.put(venue.getId(), venue);

            this.listView.dayMap.clear();
            for(BelsatroConventionDayData conventionDay : this.convention.getDays())
               this.listView.dayMap.put(conventionDay.getId(), conventionDay);

            // Lanes whose venue is gone from the convention are removed from both layouts;
            // removing through the iterator keeps the map and the loop consistent.
            Iterator<String> venueIdIterator = this.venueHolders.keySet().iterator();
            while (venueIdIterator.hasNext()) {
               String venueId = venueIdIterator.next();
               if (!usedVenueIds.contains(venueId)) {
                  VenueViewHolder holder = this.venueHolders.get(venueId);
                  venueIdIterator.remove();
                  if (holder != null) {
                     this.venuesLayout.removeView(holder.itemView);
                     this.leftVenuesLayout.removeView(holder.cardView);
                  }
               }
            }

            checkTimeSlotsCache();

            BelsatroConventionDayData day = getSelectedDay();

            if (day == null) {
               QLog.w("ConventionView", "Unable to set time periods: Day is null");
            } else {
               // Header cells cover 15 minutes each, and padLeft starts the header half a cell
               // before the slot area so each label centres on its tick. Example: 09:00 to 18:00
               // is 540 minutes, the slot area is at least 540*PX_PER_MINUTE + padLeft wide, and
               // the loop adds 37 labels, 09:00 through 18:00 inclusive.
               int visualWidth = PX_PER_MINUTE * 15;

               Calendar start = Calendar.getInstance();
               start.setTime(day.getStart());

               int padLeft = leftVenueWidth - (visualWidth/2);
               nestedLayout.setPadding(leftVenueWidth, 0, 0, 0);
               timeScrollView.setPadding(padLeft, 0, 0, 0);

               Calendar dayEnd = Calendar.getInstance();
               dayEnd.setTime(day.getEnd());

               LayoutInflater inflater = LayoutInflater.from(getContext());

               int diff = (int) TimeUnit.MILLISECONDS.toMinutes(dayEnd.getTimeInMillis() - start.getTimeInMillis());
               venuesLayout.setMinimumWidth(diff * PX_PER_MINUTE + padLeft);

               timeLayout.removeAllViews();

               while(!start.after(dayEnd)) {
                  int minutes = start.get(Calendar.MINUTE);

                  String hrString = BelsatroUtil.time().addZeroToLessThanTen(start.get(Calendar.HOUR_OF_DAY));
                  String minString = BelsatroUtil.time().addZeroToLessThanTen(minutes);

                  TextView view = (TextView) inflater.inflate(R.layout.belsatro_convention_time_cell, timeLayout, false);
                  BelsatroUtil.text(view).html(hrString + ":" + minString).setViewWidth(visualWidth);
                  // Labels on the hour and the half hour are bold.
                  if(minutes == 0 || minutes == 30)
                     view.setTypeface(null, Typeface.BOLD);
                  timeLayout.addView(view);

                  start.add(Calendar.MINUTE, 15);
               }
            }

            updateCurrentTimeIndicator();

            syncCurrentTimeHeight();

            updateLoadingState();
         }
         needsReload = false;
      }

      // The view's accessibility data and the button descriptions are applied only once a style is
      // known.
      if(this.style == null)
         return;

      BelsatroAccessibilityData accessibility = this.style.getAccessibility();
      BelsatroUtil.accessibility(this).setAccessibilityData(accessibility);
      BelsatroUtil.accessibility(favouritesButton).setContentDescription(BelsatroSettings.getString(R.string.belsatro_accessibility_fab_button_content));
      BelsatroUtil.accessibility(searchButton).setContentDescription(BelsatroSettings.getString(R.string.belsatro_accessibility_convention_search_button_content));
      BelsatroUtil.accessibility(notificationButton).setContentDescription(BelsatroSettings.getString(R.string.belsatro_accessibility_convention_notification_button_content));
   }

   /**
    * Shows the line only while now lies between the day's start and end; the offset uses
    * time-of-day seconds and wraps past midnight. Example: a day starting 22:00 with now 01:30
    * gives 5400 - 79200 = -73800, plus 86400 is 12600 s, which is 210 minutes or 210*PX_PER_MINUTE
    * px. The method reschedules itself every 5 s.
    */
   private void updateCurrentTimeIndicator() {
      BelsatroConventionDayData day = getSelectedDay();
      if(day == null)
         return;

      Calendar now = BelsatroUtil.time().getCalendarNow();
      Calendar dayCal = Calendar.getInstance();
      dayCal.setTime(day.getStart());
      Calendar dayEnd = Calendar.getInstance();
      dayEnd.setTime(day.getEnd());

      if(now.after(dayCal) && now.before(dayEnd)) {
         int startSeconds =
             (int)(TimeUnit.MINUTES.toSeconds(dayCal.get(Calendar.MINUTE)) +
                   TimeUnit.HOURS.toSeconds(dayCal.get(Calendar.HOUR_OF_DAY)));

         int currentSeconds =
             (int)(now.get(Calendar.SECOND) +
                   TimeUnit.MINUTES.toSeconds(now.get(Calendar.MINUTE)) +
                   TimeUnit.HOURS.toSeconds(now.get(Calendar.HOUR_OF_DAY)));

         int secondsFromNow = currentSeconds - startSeconds;

         if(secondsFromNow < 0)
            secondsFromNow += TimeUnit.DAYS.toSeconds(1);

         // Seconds are multiplied by the scale before dividing by 60, so sub-minute progress is
         // kept; 90 s at 21 px per minute gives 1890 / 60 = 31 px.
         int pxFromStart = (PX_PER_MINUTE * secondsFromNow) / 60;

         animateCurrentTime(CURRENT_TIME_LINE_WIDTH + pxFromStart);
         currentTimeView.setVisibility(View.VISIBLE);
      } else {
         currentTimeView.setVisibility(View.GONE);
      }

      // Cancelling first keeps a single pending update even when several paths call this.
      BelsatroWorkService.cancelDelayedUiTask(updateTimeRunnable);
      BelsatroWorkService.runOnUiThreadDelayed(updateTimeRunnable, 5000L);
   }

   /**
    * Removes all tabs and recreates one per day on each call, binding each with the current style
    * and selectDay as its click handler; the selection marker is set only when a day is selected.
    */
   private void updateDayTabs() {
      if(this.convention != null) {
         this.dayHolders.clear();
         this.dayLayout.removeAllViews();
         List<BelsatroConventionDayData> days = this.convention.getDays();
         if(days == null) {
            QLog.w("ConventionView", "No day data");
            return;
         }
         QLog.d("ConventionView", "days count: %s", days.size());
         for(BelsatroConventionDayData day : days) {
            ConventionDayViewHolder holder = this.dayHolders.get(day.getId());
            if(holder == null) {
               holder = new ConventionDayViewHolder(
                                LayoutInflater.from(getContext()).
                                inflate(R.layout.belsatro_day_layout, this.dayLayout, false));
               this.dayHolders.put(day.getId(), holder);
               this.dayLayout.addView(holder.itemView);
            }
            holder.bind(day, this.style, this::selectDay);
            if (this.selectedDay != null) {
               String dayId = day.getId();
               if (!CTextUtils.isEmpty(dayId)) {
                  boolean selected = dayId.equals(this.selectedDay.getId());
                  holder.selectedView.setVisibility(selected ? View.VISIBLE : View.INVISIBLE);
               }
            }
         }
      }
   }

   private void updateLoadingState() {
      if(convention == null)
         return;
      
      // Cancels any pending poll so only one is queued.
      BelsatroWorkService.cancelDelayedUiTask(checkLoadingRunnable);

      if (this.taskWaiter.isAllTasksCompleted()) {
         QLog.i("ConventionView", "checkLoadingState: all tasks completed");
         // The timeline shows only when the list is hidden.
         this.timeScrollView.setVisibility(listView.getVisibility() == View.VISIBLE ? View.GONE : View.VISIBLE);

         // The first completion with a visible current-time line scrolls both the slots and the
         // header so the line sits 15 minutes, that is 15*PX_PER_MINUTE px, from the left edge.
         if(!initialScrollDone && currentTimeView.getVisibility() == View.VISIBLE) {
            ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) this.currentTimeView.getLayoutParams();
            QLog.d("ConventionView", "smoothScrollTo(%s): %s",
                   innerScrollView.isSmoothScrollingEnabled(),
                   params.leftMargin+TIMELINE_SCROLL_OFFSET);

            int targetScroll = params.leftMargin - (PX_PER_MINUTE*15);

            this.innerScrollView.scrollTo(targetScroll, 0);
            this.timeScrollView.scrollTo(targetScroll, 0);
            lastScrollPosition = Integer.MIN_VALUE;

            initialScrollDone = true;
         }
         else {
            lastScrollPosition = Integer.MIN_VALUE; // force update
         }

         loadingLayout.setVisibility(View.GONE);
         refreshVisibleHolders(null);
         // A second refresh 150 ms later repeats the slot placement and the header alignment.
         BelsatroWorkService.runOnUiThreadDelayed(() -> {
            refreshVisibleHolders(null);
            this.timeScrollView.scrollTo(innerScrollView.getScrollX(), 0);
         }, 150L);

         QLog.d("ConventionView", "totalLoadingTime: %s", BelsatroUtil.time().logTimeFrom(this.loadStartTime));
      } else {
         QLog.w("ConventionView", "checkLoadingState: some tasks not completed");
         // Polls every 300 ms while tasks are registered; an empty waiter is not polled, so the
         // overlay stays until a later call.
         if(!taskWaiter.isEmpty())
            BelsatroWorkService.runOnUiThreadDelayed(checkLoadingRunnable, 300L);

         // Before the first scroll the timeline stays hidden, so it never shows unscrolled.
         if(!initialScrollDone)
            this.timeScrollView.setVisibility(View.GONE);
         loadingLayout.setVisibility(View.VISIBLE);
      }
   }

   /**
    * Animates the line's left margin from its current value to posPx over 400 ms.
    */
   private void animateCurrentTime(int posPx) {
      currentTimeView.clearAnimation();
      ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) currentTimeView.getLayoutParams();
      ValueAnimator timeLineAnimator = ValueAnimator.ofInt(params.leftMargin, posPx);
      timeLineAnimator.addUpdateListener(valueAnimator -> {
         params.leftMargin = (int) valueAnimator.getAnimatedValue();
         currentTimeView.requestLayout();
      });
      timeLineAnimator.setDuration(400L);
      timeLineAnimator.start();
   }

   /**
    * Sorts ascending by position; a null on either side returns 1.
    */
   private final Comparator<BelsatroVenueData> venueComparator = (v1, v2) -> {
      if(v1 == null || v2 == null)
         return 1;
      return v1.getPosition()-v2.getPosition();
   };

   /**
    * Buffers reused by getLocationOnScreen across refreshes.
    */
   private final int[] tmpLocation = new int[2];
   private final int[] parentLocation = new int[2];

   /**
    * Attaches slot views near the scroll window, detaches the others, and keeps the content of a
    * partly scrolled-off slot in view. force is the horizontal scroll to use; null reads it from
    * innerScrollView.
    */
   private void refreshVisibleHolders(Integer force) {
      final int scrollNow;
      if (force == null) scrollNow = innerScrollView.getScrollX();
      else scrollNow = force;

      // Membership is rebuilt only after a move of more than 100 px since the last rebuild or when
      // lastScrollPosition was reset; with 100 px of buffer on each side, slots just past the
      // edges are already attached when a smaller move skips the rebuild.
      if (lastScrollPosition == Integer.MIN_VALUE || Math.abs(scrollNow - lastScrollPosition) > 100) {
         visibleHolders.clear();

         final int scrollBuffer = 100;
         final int scrollMin = scrollNow - scrollBuffer;
         // Example: scroll 1000 and windowWidth 500 give a window from 900 to 1600; a slot at 700
         // with width 150 ends at 850 and is removed, while one at 800 with width 200 ends at 1000
         // and stays.
         final int scrollMax = scrollNow + windowWidth + scrollBuffer;

         for (TimeSlotViewHolder holder : this.timeSlotHolders) {
            if ((holder.leftOffset < scrollMin && (holder.leftOffset + holder.slotWidth) < scrollMin) || holder.leftOffset > scrollMax) {
               if(holder.itemView.getParent() != null)
                  nestedLayout.removeView(holder.itemView);
               continue;
            }

            visibleHolders.add(holder);

            // A newly attached view gets its lane's height, a top margin equal to the lane's
            // screen y minus nestedLayout's screen y so it lines up with its venue row, and the
            // holder's leftOffset as its left margin.
            if (holder.itemView.getParent() == null) {
               if (holder.timeSlot == null) continue;
               nestedLayout.addView(holder.itemView);
               String venueId = holder.timeSlot.getVenueID();
               VenueViewHolder venueHolder = venueHolders.get(venueId);
               if (venueHolder != null) {
                  venueHolder.itemView.getLocationOnScreen(tmpLocation);
                  nestedLayout.getLocationOnScreen(parentLocation);
                  BelsatroUtil.view(holder.itemView)
                      .setViewHeight(venueHolder.timeSlotsLane.getHeight())
                      .setMarginTop(tmpLocation[1] - parentLocation[1])
                      .setMarginLeft(holder.leftOffset);
               }
            }
         }

         // Keeps the current-time line drawn above slot views that were just added.
         currentTimeView.bringToFront();
         lastScrollPosition = scrollNow;

         QLog.d("ConventionView", "scrollNow[%s], visible[%s / %s]", scrollNow, visibleHolders.size(), timeSlotHolders.size());
      }

      // do recycler offset animation if needed.
      for(TimeSlotViewHolder holder : visibleHolders) {
         // A slot that starts left of the scroll position but still overlaps it shifts its content
         // right by the hidden amount, capped so the content stays inside the slot. Example:
         // leftOffset 900, scroll 1000, slot width 300, content 120: diff is -100 and the shift is
         // min(100, 180) = 100.
         final int diff = holder.leftOffset - scrollNow;
         if (diff < 0 && Math.abs(diff) < holder.itemView.getWidth()) {
           final int animSize = Math.min(-diff, (holder.itemView.getWidth() - holder.contentFrame.getWidth()));
           holder.contentFrame.setTranslationX(animSize);
         } else {
           // Written only when nonzero, so unshifted slots are not touched on every scroll.
           if (holder.contentFrame.getTranslationX() != 0) holder.contentFrame.setTranslationX(0);
         }
      }
   }

   /**
    * Requests one page of timeslots for the bound convention; a null id requests the first page,
    * and the handler receives this request to read the next token.
    */
   private void fetchTimeslotsPage(@Nullable String nextID) {
      if (convention == null)
         return;

      long startTime = System.currentTimeMillis();
      FetchConventionTimeslots request = new FetchConventionTimeslots(convention.getKey(), nextID);
      request.setOnAfterRequestListener(successful -> onTimeslotsFetched(request, startTime, successful)).runRequest();
   }

   /**
    * Rebuilds the list adapter from the loaded slots, adding headers and scrolling near the first
    * upcoming slot, then completes the list task.
    */
   private void updateListView(List<BelsatroTimeSlotData> timeSlotData) {
      if (timeSlotData != null) {
         listView.adapter.clear();
         listView.adapter.clearHeaders();
         listView.adapter.style = listView.style;

         ArrayList<BelsatroTimeSlotData> sortedSlots = new ArrayList<>();
         // In venue order, slots are grouped by venue following the adapter's venue list, each
         // group in comparator order, and a slot whose venue is not in that list is left out; time
         // order uses the sorted list as it is.
         Collections.sort(timeSlotData, listView.timeSlotComparator);
         if ("order_venue".equals(listView.sortOrder)) {
            ArrayList<BelsatroTimeSlotData> venueSlots = new ArrayList<>();
            for (BelsatroVenueData venue : listView.adapter.venues) {
               venueSlots.clear();
               String venueId = venue.getId();
               for (BelsatroTimeSlotData timeSlot : timeSlotData) {
                  if (timeSlot.getVenueID().equals(venueId))
                     venueSlots.add(timeSlot);
               }
               Collections.sort(venueSlots, listView.timeSlotComparator);
               sortedSlots.addAll(venueSlots);
            }
         }
         else {
            sortedSlots.addAll(timeSlotData);
         }

         // One header per distinct venue or day key, added at the adapter's current item count so
         // it comes just before the first slot of its group. A key whose venue or day is not found
         // is still marked as added, so that group never gets a header.
         HashSet<String> addedHeaders = new HashSet<>();
         boolean byVenue = "order_venue".equals(listView.sortOrder);
         Calendar nowCalendar = BelsatroUtil.time().getCalendarNow();
         int scrollPosition = 0;
         for (BelsatroTimeSlotData timeSlot : sortedSlots) {
            View headerView = null;
            String headerKey;
            if (byVenue) {
               headerKey = timeSlot.getVenueID();
               if (!addedHeaders.contains(headerKey)) {
                  addedHeaders.add(headerKey);
                  BelsatroVenueData venue = listView.adapter.venueMap.get(timeSlot.getVenueID());
                  if (venue != null) {
                     StyleUtilEngine engine = BelsatroUtil.style(venue.getStyle()).addParentStyle(0, listView.style);
                     int bgColor = engine.getBackgroundColor();
                     int textColor = engine.getTextColor();
                     String fontKey = engine.getFontKey(BelsatroSettings.getString(R.string.belsatro_app_font_key_normal));
                     headerView = LayoutInflater.from(listView.getContext())
                         .inflate(R.layout.belsatro_convention_list_header_layout, listView, false);
                     headerView.setBackgroundColor(bgColor);
                     TextView titleView = headerView.findViewById(R.id.belsatro_convention_header_title);
                     View imageCard = headerView.findViewById(R.id.belsatro_convention_header_image_card);
                     ImageView imageView = headerView.findViewById(R.id.belsatro_convention_header_image);
                     if (venue.getImage() != null) {
                        imageCard.setVisibility(View.VISIBLE);
                        venue.getImageChooser().to(imageView);
                     }
                     BelsatroUtil.text(titleView).html(venue.getTitle()).setTextColor(textColor).setFont(fontKey);
                  }
               }
            }
            else {
               headerKey = timeSlot.getDayId();
               if (!addedHeaders.contains(headerKey)) {
                  addedHeaders.add(headerKey);
                  BelsatroConventionDayData day = listView.dayMap.get(timeSlot.getDayId());
                  if (day != null) {
                     StyleUtilEngine engine = BelsatroUtil.style(day.getStyle()).addParentStyle(0, listView.style);
                     int bgColor = engine.getBackgroundColor();
                     int textColor = engine.getTextColor();
                     String fontKey = engine.getFontKey(BelsatroSettings.getString(R.string.belsatro_app_font_key_normal));
                     headerView = LayoutInflater.from(listView.getContext())
                         .inflate(R.layout.belsatro_convention_list_header_layout, listView, false);
                     headerView.setBackgroundColor(bgColor);
                     TextView titleView = headerView.findViewById(R.id.belsatro_convention_header_title);
                     titleView.setTextColor(textColor);
                     String dateText = BelsatroUtil.time().formatDayOfWeek(day.getStart()) + " "
                         + BelsatroUtil.time().formatDate(day.getStart());
                     BelsatroUtil.text(titleView).html(dateText).setTextColor(textColor).setFont(fontKey);
                  }
               }
            }

            if (headerView != null)
               listView.adapter.addHeader(listView.adapter.getRealItemCount(), headerView, headerKey);

            listView.adapter.add(timeSlot.getKey(), timeSlot);

            // remember the first upcoming timeslot so the list can scroll near it
            if (scrollPosition == 0 && "order_time".equals(listView.sortOrder)) {
               // Only in time order: scrollPosition takes the adapter's count just after adding
               // the first slot that starts after now.
               Calendar startCalendar = Calendar.getInstance();
               startCalendar.setTime(timeSlot.getStart());
               if (startCalendar.after(nowCalendar)) {
                  scrollPosition = listView.adapter.getRealItemCount();
                  QLog.d("C-ConventionList", "ts[%s] start[%s] scrollTo[%s]", timeSlot.getTitle(),
                      timeSlot.getStart().toLocaleString(), scrollPosition);
               }
            }
         }

         listView.adapter.notifyDataSetChanged();
         // The list scrolls three items above that slot, so a count of 10 scrolls to position 7;
         // with no upcoming slot it returns to the top.
         if (scrollPosition > 0) {
            listView.layoutManager.scrollToPositionWithOffset(Math.max(scrollPosition - 3, 0), 0);
         }
         else {
            listView.layoutManager.scrollToPosition(0);
         }
      }
      // The empty-favourites popup shows only while filtering by favourites with no results.
      showNoFavouritesPopup(this.favouritesOnly && (timeSlotData == null || timeSlotData.isEmpty()));
      // The list task is completed even when the data is null, so the overlay does not wait on a
      // read that returned nothing.
      FutureTask<Boolean> task = this.taskWaiter.getTask("task_list_timeslots");
      if(task != null)
         task.run();
      QLog.i("ConventionView", "endTask[%s]", "task_list_timeslots");
   }

   /**
    * Registers the list task and queries Realm in one of three ways, handing a detached copy of
    * the results to updateListView.
    */
   private void loadTimeSlotsForDay() {
      if (this.convention == null || this.selectedDay == null) {
         QLog.w("ConventionView", "No selected day");
         return;
      }

      FutureTask<Boolean> task = taskWaiter.obtainSimpleBooleanTask();
      taskWaiter.addTask(task, "task_list_timeslots");

      String selectedDayId = this.selectedDay.getId();

      BelsatroRealmHelper.read(realm -> {
         RealmQuery<BelsatroTimeSlotData> query = realm.where(BelsatroTimeSlotData.class);

         // A search ignores the selected day and matches the query, ignoring case, in the search
         // terms, title, description or time text of this convention's slots.
         if (!CTextUtils.isEmpty(this.searchQuery)) {
            QLog.d("ConventionView", "Realm search: %s", this.searchQuery);
            query
                .equalTo("conventionKey", this.convention.getKey()).beginGroup()
                .contains("searchTerms", this.searchQuery, Case.INSENSITIVE).or()
                .contains("title", this.searchQuery, Case.INSENSITIVE).or()
                .contains("description", this.searchQuery, Case.INSENSITIVE).or()
                .contains("timeText", this.searchQuery, Case.INSENSITIVE).endGroup();
         } else if (this.favouritesOnly) {
            // Favourites mode keeps the day filter and matches slots whose key or article key is
            // among all stored favourite keys.
            RealmResults<BelsatroFavouriteData> favourites = realm.where(BelsatroFavouriteData.class).findAll();
            String[] ids = new String[favourites.size()];
            for (int f = 0; f < favourites.size(); f++) {
               BelsatroFavouriteData favourite = favourites.get(f);
               if (favourite != null)
                  ids[f] = favourite.getKey();
            }

            query
                .equalTo("conventionKey", this.convention.getKey())
                .equalTo("dayId", selectedDayId).beginGroup().in("key", ids).or().in("articleKey", ids).endGroup();
         } else {
            query.equalTo("conventionKey", this.convention.getKey()).equalTo("dayId", selectedDayId);
         }

         RealmResults<BelsatroTimeSlotData> results = query.findAll();
         // copyFromRealm detaches the results so updateListView can use them after the transaction
         // closes.
         if (results != null)
            return realm.copyFromRealm(results);
         else
            return null;
      }).onResult(this::updateListView).runTransactionAsync();
   }

   /**
    * Registers the timeline task and reads slots from Realm; onTimeSlotsLoaded then keeps only
    * slots of the selected day whose venue has a lane.
    */
   private void loadTimelineForDay() {
      if (this.convention == null || this.selectedDay == null) {
         QLog.w("ConventionView", "No selected day");
         return;
      }

      long startTime = System.currentTimeMillis();
      FutureTask<Boolean> task = taskWaiter.obtainSimpleBooleanTask();
      taskWaiter.addTask(task, "task_timeline_load");

      BelsatroRealmHelper.read(realm -> {
         RealmResults<BelsatroTimeSlotData> results = realm.where(BelsatroTimeSlotData.class)
                                                           .equalTo("dayId", selectedDay.getId())
                                                           .or()
                                                           .equalTo("conventionKey", convention.getKey())
                                                           .findAll();
         if (results != null)
            return realm.copyFromRealm(results);
         else
            return null;

      }).onResult(timeSlots -> {
         QLog.i("ConventionView", "Convention Timeslots[%s] loaded [%s]", timeSlots != null ? timeSlots.size() : 0, BelsatroUtil.time().logTimeFrom(startTime));
         onTimeSlotsLoaded(timeSlots);
      }).runTransactionAsync();
   }

}
