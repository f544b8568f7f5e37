/*
 * Backs the city dropdown with an ArrayAdapter that can show a single loading row and never
 * filters its content. Callers enter loading with setLoading(true), which replaces the rows with
 * one null placeholder, then clear, call setLoading(false) and add results. The same getView
 * builds rows for the field and the dropdown, and each row's root view forwards clicks to the
 * listener from setClickListener, reporting the holder's stored position.
 */
package com.belsatro.sdk.util.location;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Filter;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.belsatro.sdk.R;
import com.belsatro.sdk.db.realm.model.location.BelsatroCityLocationData;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class SearchCityDropDownAdapter extends ArrayAdapter<BelsatroCityLocationData> {

    private AdapterView.OnItemClickListener onItemClickListener;
    private final Filter filter = new KNoFilter();
    /**
     * Filled by add and the varargs addAll, emptied by clear; read only by the filter, which
     * reports it as its result.
     */
    private final List<BelsatroCityLocationData> items = new ArrayList<>();
    /**
     * While true every row shows only the spinner and row clicks are ignored.
     */
    private boolean isLoading = false;

    private boolean hideBottomText = false;
    private boolean setCityNameAsMainText = true;

    public SearchCityDropDownAdapter(Context context) {
        super(context, R.layout.search_city_row);
    }

    @Override
    public void clear() {
        items.clear();
        super.clear();
    }

    public void addAll(BelsatroCityLocationData... items) {
        // Only this varargs form records into items; a List argument resolves to the inherited
        // addAll(Collection), which fills the base list alone.
        this.items.addAll(Arrays.asList(items));
        super.addAll(items);
    }

    public void add(BelsatroCityLocationData object) {
        this.items.add(object);
        super.add(object);
    }

    public void setLoading(boolean loading) {
        if (loading) {
            // One null row gives the dropdown exactly one row to draw the spinner in. Passing
            // false clears nothing, so callers clear first.
            clear();
            add(null);
        }
        this.isLoading = loading;
    }

    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent) {
        // Dropdown rows reuse getView, so both share the row layout and loading state.
        return getView(position, convertView, parent);
    }

    @Override
    public Filter getFilter() {
        return filter;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        DropDownViewHolder viewHolder;
        // A recycled row keeps its holder in the view tag, so lookups happen once per inflated
        // row.
        if (convertView == null) {
            LayoutInflater inflater = LayoutInflater.from(parent.getContext());
            View view = inflater.inflate(R.layout.search_city_row, parent, false);
            viewHolder = new DropDownViewHolder(view);
            view.setTag(viewHolder);
            convertView = view;
        } else {
            viewHolder = (DropDownViewHolder) convertView.getTag();
        }

        //NOTE: this position is beyond layout one and could change anytime with adapter data updates
        viewHolder.position = position;

        //Set progress bar
        viewHolder.mainText.setVisibility(isLoading ? View.GONE : View.VISIBLE);
        viewHolder.bottomText.setVisibility(isLoading ? View.GONE : View.VISIBLE);
        viewHolder.progressBar.setVisibility(isLoading ? View.VISIBLE : View.GONE);
        viewHolder.divider.setVisibility(isLoading ? View.GONE : View.VISIBLE);

        //Update text
        if (!isLoading) {
            BelsatroCityLocationData location = getItem(position);
            // A null item leaves the recycled row's previous texts in place.
            if (location != null) {
                String mainText = setCityNameAsMainText ? location.getCityName() : location.getStateName();
                viewHolder.mainText.setText(mainText);
                // Bottom line reads country then state, for example "France, Normandy".
                String bottomSubText = location.getCountryName() + ", " + location.getStateName();
                viewHolder.bottomText.setText(bottomSubText);
            }
            // Applied after the loading toggles, so a hidden bottom line stays hidden even though
            // it was made visible above.
            viewHolder.bottomText.setVisibility(hideBottomText ? View.GONE : View.VISIBLE);
        }
        return convertView;
    }

    public void setClickListener(AdapterView.OnItemClickListener listener) {
        this.onItemClickListener = listener;
    }

    /**
     * Takes effect on the next bind, so callers notify the adapter afterwards.
     */
    public void setItemViewSettings(boolean setCityNameAsMainText, boolean hideBottomText) {
        this.setCityNameAsMainText = setCityNameAsMainText;
        this.hideBottomText = hideBottomText;
    }

    /**
     * Passes everything through: performFiltering reports the items list unchanged and
     * publishResults only redraws, so typed text never narrows the rows.
     */
    public class KNoFilter extends Filter {
        private KNoFilter() {
        }

        @Override
        public FilterResults performFiltering(CharSequence charSequence) {
            FilterResults filterResults = new FilterResults();
            filterResults.values = items;
            filterResults.count = items.size();
            return filterResults;
        }

        @Override
        public void publishResults(CharSequence cs, FilterResults filterResults) {
            SearchCityDropDownAdapter.this.notifyDataSetChanged();
        }
    }

    public class DropDownViewHolder {
        /**
         * Rewritten on every bind because recycled rows move between positions.
         */
        protected int position = 0;
        protected final TextView mainText, bottomText;
        protected final View divider;
        protected final ProgressBar progressBar;

        private DropDownViewHolder(View rootView) {
            View.OnClickListener listener = (v) -> {
                // The AdapterView argument is null, and both position and id are the row's last
                // bound position.
                if (!isLoading && onItemClickListener != null) {
                    onItemClickListener.onItemClick(null, v, position, position);
                }
            };
            rootView.findViewById(R.id.search_city_row_root).setOnClickListener(listener);
            mainText = rootView.findViewById(R.id.search_city_row_main_text);
            bottomText = rootView.findViewById(R.id.search_city_row_bottom_text);
            divider = rootView.findViewById(R.id.search_city_row_divider);
            progressBar = rootView.findViewById(R.id.search_city_row_progressbar);
        }
    }
}
