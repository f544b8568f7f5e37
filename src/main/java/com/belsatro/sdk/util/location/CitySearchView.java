/*
 * Wraps an auto-complete text field that lets the user pick a city, either from a fixed list
 * supplied by the caller or from a live search. In search mode, each text change cancels and
 * reschedules a delayed search runnable on the main looper. That runnable issues a
 * SearchCityRequest and, once the request ends, reloads matching cities from Realm into
 * SearchCityDropDownAdapter. A single match is selected outright, while several matches are
 * narrowed to one by a string-distance score. Every selection, including a clear to null, is
 * passed to the registered onCitySelectedListener.
 */
package com.belsatro.sdk.util.location;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.FrameLayout;

import com.belsatro.sdk.R;
import com.belsatro.sdk.activity.content.popup.DefaultValues;
import com.belsatro.sdk.db.realm.BelsatroRealmHelper;
import com.belsatro.sdk.db.realm.model.location.BelsatroCityLocationData;
import com.belsatro.sdk.service.log.QLog;
import com.belsatro.sdk.service.web.request.location.SearchCityRequest;
import com.belsatro.sdk.util.engine.BelsatroUtil;
import com.belsatro.sdk.util.view.InstantAutoComplete;

import io.realm.Case;
import io.realm.RealmResults;

import java.util.List;

public class CitySearchView extends FrameLayout {

    private static final String TAG = "CitySearchView";

    private InstantAutoComplete autoCompleteText;
    private SearchCityDropDownAdapter cityAdapter;

    private onCitySelectedListener selectCityListener;
    /**
     * City chosen by a row click, by a single search hit or by a good enough best match; null when
     * nothing is chosen or the text was emptied.
     */
    private BelsatroCityLocationData selectedCity;

    private String searchString = null;
    /**
     * Used only to debounce searches; runnables posted here run on the UI thread, so the search
     * runnable can read the field directly.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());

    /**
     * Set once a non-empty custom list is given and never reset in this class, so from then on
     * typing never starts a search.
     */
    private boolean hasCustomCityData = false;
    /**
     * Decides whether a selection shows its city name or its state name; only setCustomCityData
     * changes it.
     */
    private boolean showCityNameOnDropDown = true;

    public CitySearchView(Context context) {
        super(context);
        init();
    }

    public CitySearchView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public CitySearchView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init() {
        LayoutInflater.from(getContext()).inflate(R.layout.location_select_layout, this, true);
        autoCompleteText = findViewById(R.id.autocomplete_text);
        autoCompleteText.setFilterEnabled(false);
        autoCompleteText.addTextChangedListener(cityTextWatcher);
        // Row clicks arrive through the adapter's own row click handler, which calls
        // onCitySelectedListener with the row's bound position.
        cityAdapter = new SearchCityDropDownAdapter(getContext());
        cityAdapter.setClickListener(onCitySelectedListener);
        autoCompleteText.setAdapter(cityAdapter);
        autoCompleteText.setOnFocusChangeListener((v, hasFocus) -> onFocusChangeListener(v, hasFocus));
    }

    public InstantAutoComplete getAutoCompleteText() {
        return autoCompleteText;
    }

    public BelsatroCityLocationData getSelectedCity() {
        return selectedCity;
    }

    public void guessCity(String cityName) {
        // Setting the text fires the watcher, so in search mode a non-empty guess schedules a
        // search like typed input, and a null name becomes empty text, which clears the selection.
        autoCompleteText.setText(DefaultValues.orDefault(cityName, ""));
    }

    private void onFocusChangeListener(View view, boolean hasFocus) {
        // With a fixed list, focusing opens the dropdown; the field is made non-focusable to keep
        // the keyboard away, and nothing in this class makes it focusable again.
        if (hasCustomCityData && hasFocus) {
            //Prevent keyboard casting
            autoCompleteText.setFocusable(false);
            autoCompleteText.showDropDown();
        }
    }

    public void setCustomCityData(List<BelsatroCityLocationData> cityDatas, boolean setCityNameAsMainText, boolean hideBottomText) {
        // A null or empty list changes nothing, so the view keeps its current mode.
        if (cityDatas != null && !cityDatas.isEmpty()) {
            hasCustomCityData = true;
            showCityNameOnDropDown = setCityNameAsMainText;

            // Rows are appended to whatever the adapter already holds, so two calls show both
            // lists.
            cityAdapter.addAll(cityDatas);
            autoCompleteText.setAdapter(cityAdapter);
            cityAdapter.setItemViewSettings(setCityNameAsMainText, hideBottomText);
            cityAdapter.notifyDataSetChanged();
        }
    }

    public void setError(String error) {
        autoCompleteText.setError(error);
    }

    public void setSelectCityListener(onCitySelectedListener selectCityListener) {
        this.selectCityListener = selectCityListener;
    }

    public void setSelectedCity(BelsatroCityLocationData selectedCity) {
        setSelectedCity(selectedCity, true);
    }

    /**
     * With setCityNameToTextView false the selection is stored and reported, but the user's typed
     * text is left as it is.
     */
    private void setSelectedCity(BelsatroCityLocationData selectedCity, boolean setCityNameToTextView) {
        this.selectedCity = selectedCity;
        if (selectedCity != null && setCityNameToTextView) {
            String mainTextString = showCityNameOnDropDown ? selectedCity.getCityName() : selectedCity.getStateName();
            // This re-enters the watcher; in search mode the text now equals the city name, so the
            // watcher clears the rows instead of searching again.
            autoCompleteText.setText(mainTextString);
            setError(null);
            if (hasCustomCityData) {
                autoCompleteText.dismissDropDown();
                autoCompleteText.clearFocus();
            } else {
                cityAdapter.clear();
            }
        }
        // Called even when the selection is null, so the listener also learns of clears and of
        // best matches that scored too low.
        if (selectCityListener != null) {
            selectCityListener.onCitySelected(this.selectedCity);
        }
    }

    private final AdapterView.OnItemClickListener onCitySelectedListener = (adapterView, view, pos, id) -> {
        // Position comes from the row's view holder, so getItem returns the city bound last at
        // that position.
        setSelectedCity(cityAdapter.getItem(pos));
    };

    private final TextWatcher cityTextWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            //Stopp current delayed
            handler.removeCallbacks(search);
            // Custom lists are never searched, but any pending search was still cancelled above.
            if (hasCustomCityData) return;
            if (TextUtils.isEmpty(s)) {
                //Remove old selected city
                setSelectedCity(null);
            }
            // Typing text that differs from the selected city's name still schedules a search. The
            // search itself queries under the same condition.
            if (s.length() > 0 && (selectedCity == null || !s.toString().equals(selectedCity.getCityName()))) {
                // Example: typing "Par" then "Pari" within 600 ms removes the first post, so only
                // one search runs, for "Pari"; meanwhile the rows show a single spinner.
                cityAdapter.setLoading(true);
                cityAdapter.notifyDataSetChanged();
                handler.postDelayed(search, 600);
            } else {
                // Empty text, or text equal to the selected city's name, shows no rows and no
                // spinner.
                cityAdapter.clear();
                cityAdapter.setLoading(false);
                cityAdapter.notifyDataSetChanged();
            }
        }

        @Override
        public void afterTextChanged(Editable s) {

        }
    };

    private final Runnable search = new Runnable() {
        public void run() {
            // Text is read again when the delay ends, not taken from the keystroke that scheduled
            // the search.
            searchString = autoCompleteText.getText().toString();
            if (!TextUtils.isEmpty(searchString) && (selectedCity == null || !searchString.equals(selectedCity.getCityName()))) {
                // The same guard as the watcher is checked again, because a selection may have
                // been made during the delay.
                new SearchCityRequest(searchString) {
                    @Override
                    public void onAfterRequest(boolean done) {
                        super.onAfterRequest(done);
                        // Content is reloaded whether or not the request succeeded, since done is
                        // not checked.
                        updateContent();
                    }
                }.runRequest();
            }
        }
    };

    private void updateContent() {
        // Matching uses the field's current text, which may differ from the request's text if the
        // user kept typing.
        String searchText = autoCompleteText.getText().toString();

        BelsatroRealmHelper.read(realm -> {
            // Case-insensitive substring match on cityName; for example "par" matches "Paris".
            RealmResults<BelsatroCityLocationData> results = realm
                    .where(BelsatroCityLocationData.class)
                    .contains("cityName", searchText, Case.INSENSITIVE)
                    .findAll();
            // copyFromRealm returns unmanaged copies, so the list stays usable after the read
            // closes its Realm.
            return realm.copyFromRealm(results);
        }).onResult(results -> {
            cityAdapter.clear();
            cityAdapter.setLoading(false);
            if (results != null) cityAdapter.addAll(results);
            autoCompleteText.setAdapter(cityAdapter);
            cityAdapter.notifyDataSetChanged();
            // One hit is selected and written into the field; several hits select the best scorer
            // without touching the text; zero hits leave the selection unchanged.
            if (results != null && results.size() == 1) {
                BelsatroCityLocationData thisCity = results.get(0);
                setSelectedCity(thisCity);
            } else if (results != null && !results.isEmpty()) {
                //Pick city name with highest string distance to user search string
                setSelectedCity(getBestMatchingCity(searchText, results), false);
            }
        }).runTransactionAsync();
    }

    /**
     * Returns the result with the largest stringDistance score against the search text, but only
     * if that score exceeds 0.85, else null. Ties keep the earlier entry because the comparison is
     * strict. Example: scores 0.6, 0.9, 0.7 return the second city; scores 0.6, 0.8 return null.
     */
    private BelsatroCityLocationData getBestMatchingCity(final String cityNameToMatch, List<BelsatroCityLocationData> results) {
        //Pick city name with highest string distance to user search string
        double maxDistance = 0.f;
        BelsatroCityLocationData bestMatch = null;
        for (BelsatroCityLocationData location : results) {
            double dist = BelsatroUtil.text().stringDistance(cityNameToMatch, location.getCityName());
            if (dist > maxDistance) {
                bestMatch = location;
                maxDistance = dist;
            }
        }
        if (bestMatch != null) {
            if (maxDistance > 0.85) {
                QLog.d(TAG, "bestMatch[%.2f]: %s", maxDistance, bestMatch.getCityName());
                return bestMatch;
            } else {
                QLog.w(TAG, "not good enough distance[%.2f]: %s", maxDistance, bestMatch.getCityName());
                return null;
            }
        }
        return null;
    }

    public interface onCitySelectedListener {
        void onCitySelected(BelsatroCityLocationData cityLocationData);
    }
}
