/*
 * Hosts the convention time-slot list: a vertical RecyclerView with divider lines and no item
 * animations, inside an inflated layout that also holds a sticky-header frame. The constructor
 * builds and wires the list once. setOrder and setSearch only store values on the shared
 * ConventionTimeSlotAdapter, which reads them when it binds a row, so rows already on screen keep
 * their old values until they are bound again. The list items, the day map and the start-time
 * comparator are kept here for callers to fill and use.
 */
package com.belsatro.sdk.activity.convention;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.FrameLayout;

import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.belsatro.sdk.R;
import com.belsatro.sdk.db.realm.model.article.BelsatroStyle;
import com.belsatro.sdk.db.realm.model.convention.BelsatroConventionDayData;
import com.belsatro.sdk.db.realm.model.convention.BelsatroTimeSlotData;
import com.belsatro.sdk.util.adapter.BelsatroStickyHeaderFrame;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;

/**
 * Contains a convention list.
 */
public class BelsatroConventionListView extends FrameLayout {
    public LinearLayoutManager layoutManager;
    /**
     * One adapter instance for the life of the view; initView attaches it, and setOrder and
     * setSearch write into it.
     */
    public final ConventionTimeSlotAdapter adapter = new ConventionTimeSlotAdapter();
    public BelsatroStickyHeaderFrame stickyHeaderFrame;
    public BelsatroStyle style;

    public final HashMap venues = new HashMap();
    public final ArrayList<BelsatroTimeSlotData> listItems = new ArrayList<>();
    /**
     * Keyed by day ID, matching getDayId() on each time slot; used for the day headers.
     */
    public final HashMap<String, BelsatroConventionDayData> dayMap = new HashMap<>();

    public BelsatroConventionListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView(context);
    }

    /**
     * Mirrors the adapter's orderKey once setOrder has run; the adapter's own orderKey stays null
     * until then.
     */
    public String sortOrder = "order_time";

    public final void initView(Context context) {
        LayoutInflater.from(context).inflate(R.layout.belsatro_convention_list_layout, this, true);
        stickyHeaderFrame = findViewById(R.id.convention_list_sticky_frame);
        RecyclerView recyclerView = findViewById(R.id.convention_list_recycler);
        // With no item animator, rows that change on rebinding are redrawn at once rather than
        // cross-faded.
        recyclerView.setItemAnimator(null);
        LinearLayoutManager llm = new LinearLayoutManager(context);
        recyclerView.setLayoutManager(llm);
        this.layoutManager = llm;
        recyclerView.setAdapter(adapter);
        recyclerView.addItemDecoration(new DividerItemDecoration(getContext(), LinearLayoutManager.VERTICAL));
    }

    public void setConventionStyle(BelsatroStyle style) {
        // A null style is ignored, so the previous style stays in place.
        if (style == null) return;
        this.style = style;
    }

    /**
     * Sorts time slots by start time, earliest first; if either item is null it returns 1 without
     * comparing anything.
     */
    public final Comparator timeSlotComparator = (Comparator<BelsatroTimeSlotData>) (o1, o2) -> {
        if (o1 == null || o2 == null) {
            return 1;
        }
        return o1.getStart().compareTo(o2.getStart());
    };

    public void setOrder(final String order) {
        // The sticky header is cleared before the order changes.
        stickyHeaderFrame.clear();
        this.sortOrder = order;
        // Rows pick up the order key when bound in ConventionTimeSlotAdapter.onBindRowHolder()
        adapter.orderKey = order;
    }

    public void setSearch(final boolean isSearching) {
        // Rows pick up the flag when bound
        adapter.searching = isSearching;
    }
}
