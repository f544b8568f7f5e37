/*
 * Keeps one ordered list of entries for a RecyclerView, where each entry is either a header View
 * or a data row, and serves positions, view types, stable IDs, grid span sizes, multi-selection
 * and paging from that list. Entries are keyed by caller-supplied string IDs: list holds the
 * order, idSet guards against duplicates, rowMap and headerMap hold the payloads, and idStringMap
 * with idLongMap translate each string ID to a random non-negative long for getItemId. The add,
 * remove, clear and addHeader methods do not notify the RecyclerView, so callers must do so
 * afterwards, while setLoading, swap and setSelectMultipleAllowed notify on their own. Binding the
 * last entry while nextToken is set asks the fetch-more listener for the next page, once per
 * token.
 */
package com.belsatro.sdk.util.adapter;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;

import androidx.annotation.CallSuper;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.belsatro.sdk.R;
import com.belsatro.sdk.service.log.QLog;
import com.belsatro.sdk.service.settings.BelsatroSettings;
import com.belsatro.sdk.util.engine.BelsatroUtil;

import io.realm.RealmObject;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;

@SuppressWarnings({"unused", "TypeParameterHidesVisibleType", "CanBeFinal", "UnnecessaryLocalVariable"})
public abstract class AdvancedAbstractAdapter<I, IVH extends RecyclerView.ViewHolder> extends RecyclerView.Adapter<RecyclerView.ViewHolder> implements MultiSelectListener {

    private static final String TAG = "AdvancedAbstractAdapter";

    // Equals Integer.MIN_VALUE, so the default row type cannot clash with the two negative header
    // types or with non-negative types that subclasses pass to add.
    protected static final int VIEW_TYPE_ITEM_ROW = 0x80000000;
    protected static final int VIEW_TYPE_HEADER_SMALL = -41;
    protected static final int VIEW_TYPE_HEADER_LARGE = -42;

    // Span count handed to GridLayoutManager. Large headers take all 10000 spans and other entries
    // take 10000 / columnCount, so with 3 columns each cell spans 3333, three cells fit in a row
    // and 1 span is left unused.
    protected final int MAX_COLUMN_COUNT = 10000;
    // SELECT MULTI
    protected boolean isSelectMultipleAllowed = true;
    // HASH-MAP
    // < String, Long, String >
    private final Map<String, Long> idStringMap = new HashMap<>();
    // Reverse of idStringMap. Both maps are filled together only in getLongId and no method
    // removes from them, so a string ID keeps the same long ID after it is removed and re-added.
    private final Map<Long, String> idLongMap = new HashMap<>();
    // SELECTED
    protected final Set<String> selected = new HashSet<>();
    // SELECT LIST
    private final List<AdapterItem> list = new ArrayList<>();
    // Mirrors the IDs currently in list, which gives constant-time duplicate checks in addItem and
    // a fast miss in getAdapterItemForID; clear, remove, clearHeaders and clearType all drop IDs
    // here as they drop entries.
    private final Set<String> idSet = new HashSet<>();
    // HEADER
    private final Map<String, View> headerMap = new HashMap<>();
    // ROWS
    private final Map<String, I> rowMap = new HashMap<>();
    // LOADING HEADER
    protected @Nullable
    View loadingHeader;
    // FETCH MORE
    protected String nextToken = null;
    // Held weakly so the adapter does not keep the listener alive; once the listener has been
    // collected, no fetch-more call is made.
    protected WeakReference<OnFetchMoreListener> fetchMoreListener;
    private Runnable onClear;
    // PREVIOUS NEXT TOKEN
    private String previousNextToken = null;
    // SELECT LISTENER
    private MultiSelectListener selectListener;
    // MAX SELECTED
    private Integer maxSelectCount = null;
    // ALLOW DE-SELECT
    private boolean deSelectAllowed = true;
    // STICKY HEADERS
    private boolean hasStickyHeaders = false;
    // WEAK REFERENCE
    protected final WeakReference<Activity> weakActivity;
    // Column count used by getColumnSize. It starts from the belsatro_grid_column_count resource
    // and is overwritten by setColumnCount and by getGridLayoutManager.
    protected int columnCount;

    public AdvancedAbstractAdapter() {
        // Reads resources through BelsatroSettings.getContext(), so that context must be available
        // before any adapter is built.
        this.columnCount = BelsatroSettings.getContext().getResources().getInteger(R.integer.belsatro_grid_column_count);
        // No activity is given, so getActivity returns null for adapters built this way.
        this.weakActivity = new WeakReference<>(null);

        // STABLE-IDS
        super.setHasStableIds(true);
    }

    public AdvancedAbstractAdapter(Activity activity) {
        this.columnCount = BelsatroSettings.getContext().getResources().getInteger(R.integer.belsatro_grid_column_count);
        this.weakActivity = new WeakReference<>(activity);

        // STABLE-IDS
        super.setHasStableIds(true);
    }

    // #############################################################################################
    // #############################################################################################
    // #############################################################################################
    // #############################################################################################


    public static final class EmptyViewHolder extends RecyclerView.ViewHolder {

        public EmptyViewHolder(Context context) {
            // Holds a bare View as a placeholder; onCreateViewHolder returns it when a subclass's
            // onCreateHolder yields null.
            super(new View(context));
        }
    }

    // #############################################################################################
    // #############################################################################################
    // #############################################################################################
    // #############################################################################################

    private final GridLayoutManager.SpanSizeLookup spanSizeLookup = new GridLayoutManager.SpanSizeLookup() {

        @Override
        public int getSpanSize(int position) {
            // Delegates to getColumnSize, so span sizes follow the current entry types and
            // columnCount each time the grid lays out.
            return getColumnSize(position);
        }
    };

    // #############################################################################################
    // #############################################################################################
    // #############################################################################################

    private long generateID() {
        // Masking the sign bit keeps IDs non-negative, so they never equal the -1 that getItemId
        // returns for a missing entry; a value already handed out is rejected and a new UUID is
        // drawn.
        long id = UUID.randomUUID().getMostSignificantBits() & 0x7FFFFFFFFFFFFFFFL;

        if (idStringMap.containsValue(id)) {
            return generateID();
        } else {
            return id;
        }
    }

    public boolean add(String stringID, I item) {
        return add(stringID, item, VIEW_TYPE_ITEM_ROW);
    }

    public final boolean add(String stringID, I item, int type) {
        // Appends at the end, because the current entry count is one past the last index.
        return add(getRealItemCount(), stringID, item, type);
    }

    public final boolean add(int position, String stringID, I item) {
        return add(position, stringID, item, VIEW_TYPE_ITEM_ROW);
    }

    public final boolean add(int position, String stringID, I item, int type) {
        // rowMap is written before the duplicate check, so adding an existing ID replaces its
        // stored item even though the list keeps its old entry and false is returned.
        rowMap.put(stringID, item);
        AdapterItem newItem = new AdapterItem(stringID, type, false);
        if (addItem(position, newItem)) {
            return true;
        }
        return false;
    }

    public void onClear(Runnable callback) {
        this.onClear = callback;
    }

    public void clear() {
        // Resets paging so that the next bind of the last entry starts fetch-more afresh. All row
        // entries are dropped, but headers, including the loading header, stay in the list.
        nextToken = null;
        previousNextToken = null;
        Iterator<AdapterItem> iterator = list.iterator();
        while (iterator.hasNext()) {
            AdapterItem item = iterator.next();
            if (!item.isHeader) {
                String stringID = item.getID();
                // Makes sure the ID has a long mapping before its entry goes; that mapping
                // outlives the entry.
                getLongId(stringID);
                idSet.remove(stringID);
                iterator.remove();
            }
        }
        rowMap.clear();
        // Runs after the rows are gone, so the callback sees the emptied adapter; no RecyclerView
        // notification is sent here.
        if (onClear != null) onClear.run();
    }


    @Override
    public final long getItemId(int position) {
        // Uses the same modulo wrap as binding, then returns the lazily assigned long for the
        // entry's string ID; -1 comes back only when the list is empty.
        AdapterItem adapterItem = getAdapterItem(position);
        if (adapterItem != null) {
            return getLongId(adapterItem.getID());
        } else {
            return -1L;
        }
    }

    public long getItemIdForStringId(String stringID) {
        return getLongId(stringID);
    }

    public final int getItemPosition(AdapterItem item) {
        // Relies on AdapterItem equality and gives -1 when the entry is absent.
        return list.indexOf(item);
    }

    public AdapterItem getHeaderForPosition(int position) {
        // Walks backwards from position, inclusive, to the nearest header: with headers at 0 and
        // 4, position 6 gives the header at 4. The result is null when no header precedes the
        // position, and position must be below the entry count.
        while (position >= 0) {
            AdapterItem item = list.get(position);
            if (item.isHeader) {
                return item;
            }
            position--;
        }
        return null;
    }

    // Same backward walk as getHeaderForPosition, but returns the header's index instead of the
    // entry.
    public Integer getAboveHeaderPositionForPosition(int position) {
        while (position >= 0) {
            AdapterItem item = list.get(position);
            if (item.isHeader) {
                return position;
            }
            position--;
        }
        return null;
    }

    public AdapterItem getAdapterItemForID(String id) {
        // idSet answers misses without scanning; a hit costs a linear scan of list.
        if (idSet.contains(id)) {
            for (AdapterItem aItem: list) {
                if (Objects.equals(aItem.getID(), id)) {
                    return aItem;
                }
            }
        }
        return null;
    }

    public AdapterItem getAdapterItemForID(long id) {
        // A long that was never assigned maps to a null string ID.
        return getAdapterItemForID(getStringId(id));
    }

    public Set<String> getHeaderKeySet() {
        // Returns the HashMap's live key view, so later header changes show through it.
        return headerMap.keySet();
    }

    public Set<I> getSelected() {
        Set<I> set = new HashSet<>();
        // Selected IDs whose row is no longer in rowMap are skipped rather than returned as null.
        for (String id: selected) {
            I item = getItemForID(id);
            if (item != null) {
                set.add(item);
            }
        }
        return set;
    }

    public Integer getMaxSelectCount() {
        return maxSelectCount;
    }

    @Override
    public int getItemCount() {
        return getRealItemCount();
    }

    @Override
    public final int getItemViewType(int realPosition) {
        // Positions wrap modulo the entry count, as in getAdapterItem, so a position past the end
        // maps back into the list.
        int position = realPosition % getRealItemCount();
        if (position < 0 || position > list.size() - 1) {
            return VIEW_TYPE_HEADER_LARGE;
        }

        AdapterItem item = getAdapterItem(position);
        if (item == null) {
            return VIEW_TYPE_HEADER_LARGE;
        }

        return item.type;
    }

    public String makeHeaderID(View header) {
        return String.valueOf(header.hashCode());
    }

    public final boolean removeHeader(View header) {
        if (header == null) return false;

        // The key comes from makeHeaderID, so this only finds headers added without an explicit
        // uID; a header added with a custom uID must be removed through remove(uID).
        String id = makeHeaderID(header);
        return remove(id);
    }

    public final boolean removePosition(int position) {
        AdapterItem item = getAdapterItem(position);
        if (item == null) return false;

        return remove(item.id);
    }

    public boolean remove(String stringID) {
        // The entry is removed from list, idSet and both payload maps, but its long ID mapping
        // stays and nothing notifies the RecyclerView.
        if (!idSet.contains(stringID)) {
            return false;
        }

        AdapterItem item = getAdapterItemForID(stringID);
        if (item == null) {
            QLog.w(TAG, "No item found matching ID[%s]", stringID);
            return false;
        }

        headerMap.remove(stringID);
        rowMap.remove(stringID);
        idSet.remove(stringID);
        return list.remove(item);
    }

    public void swap(int firstPosition, int secondPosition) {
        // Exchanges the two entries directly; for neighbouring positions, as during a drag, this
        // matches the single move reported next.
        Collections.swap(list, firstPosition, secondPosition);
        notifyItemMoved(firstPosition, secondPosition);
    }

    public void clearHeaders() {
        // Drops every header entry and all header Views while rows and rowMap stay; the loading
        // header's entry is also removed by this loop.
        Iterator<AdapterItem> iterator = list.iterator();
        while (iterator.hasNext()) {
            AdapterItem item = iterator.next();
            if (item.isHeader) {
                String stringID = item.getID();
                idSet.remove(stringID);
                iterator.remove();
            }
        }
        headerMap.clear();
        if (loadingHeader != null) {
            removeHeader(loadingHeader);
        }
        if (onClear != null) onClear.run();
    }

    public void clearType(int type) {
        // Removes every entry of the given type from list and idSet only. Their rowMap or
        // headerMap payloads stay, so getItemForID can still return them.
        Iterator<AdapterItem> iterator = list.iterator();
        while (iterator.hasNext()) {
            AdapterItem item = iterator.next();
            if (item.type == type) {
                String stringID = item.getID();
                getLongId(stringID);
                idSet.remove(stringID);
                iterator.remove();
            }
        }
        if (loadingHeader != null) {
            // The loading header goes whatever type was cleared.
            removeHeader(loadingHeader);
        }
    }

    public void addHeader(@NonNull View header) {
        // Default placement is the top, position 0, with the View's hash as its ID.
        addHeader(0, header);
    }

    public void addHeader(int position, @NonNull View header) {
        addHeader(position, header, makeHeaderID(header), VIEW_TYPE_HEADER_LARGE);
    }

    public void addHeader(int position, @NonNull View header, String uID) {
        addHeader(position, header, uID, VIEW_TYPE_HEADER_LARGE);
    }

    public void addHeader(int position, @NonNull View header, String uID, int type) {
        AdapterItem item = new AdapterItem(uID, type, true);
        // The View is stored only when the ID was new; a duplicate ID leaves the existing header
        // entry and its View untouched.
        if (addItem(position, item)) {
            headerMap.put(uID, header);
        }
    }

    public void addSmallHeader(int position, @NonNull View header) {
        addHeader(position, header, makeHeaderID(header), VIEW_TYPE_HEADER_SMALL);
    }

    public View getHeader(String key) {
        return headerMap.get(key);
    }

    public final boolean addItem(AdapterItem item) {
        // Appends and logs a warning on a duplicate, whereas the positional overload inserts and
        // drops duplicates silently.
        if (idSet.contains(item.getID())) {
            QLog.w(TAG, "Adapter already has item: %s", item.getID());
            return false;
        }

        list.add(item);
        idSet.add(item.getID());

        return true;
    }

    public final boolean addItem(int position, AdapterItem newItem) {
        String stringID = newItem.getID();
        if (idSet.contains(stringID)) {
            return false;
        }

        // Inserting shifts later entries up by one; position must lie between 0 and the entry
        // count inclusive.
        list.add(position, newItem);
        idSet.add(newItem.getID());

        return true;
    }

    public final long getLongId(@NonNull String stringId) {
        // Assigns a long on first request and records it in both maps, so getStringId can reverse
        // it.
        Long longId = idStringMap.get(stringId);
        if (longId == null) {
            longId = generateID();
            idStringMap.put(stringId, longId);
            idLongMap.put(longId, stringId);
        }
        return longId;
    }

    public final String getStringId(long longId) {
        return idLongMap.get(longId);
    }

    public final int getHeaderCount() {
        // Counts stored header Views, which clearType can leave behind after their entries are
        // gone.
        return headerMap.size();
    }

    public final int getRowCount() {
        return rowMap.size();
    }

    public final int getRealItemCount() {
        return list.size();
    }

    public boolean isLoading() {
        // True from setLoading(true) until setLoading(false) sets the header to null.
        return loadingHeader != null;
    }

    public final AdapterItem getAdapterItem(int position) {
        if (getRealItemCount() <= 0) {
            return null;
        }

        // Wraps the position: with 5 entries, position 7 reads index 2.
        int listIndex = position % getRealItemCount();

        AdapterItem item = list.get(listIndex);

        return item;
    }

    public I getItem(int position) {
        // Returns null when the list is empty or the entry has no row payload, as with a header.
        return get(getAdapterItem(position));
    }

    public I get(AdapterItem aItem) {
        if (aItem == null) {
            return null;
        }

        return rowMap.get(aItem.getID());
    }

    public I getItemForID(String stringID) {
        return rowMap.get(stringID);
    }

    public I getItemForID(long longID) {
        return rowMap.get(getStringId(longID));
    }

    public Activity getActivity() {
        return weakActivity.get();
    }

    public final void setColumnCount(int columnCount) {
        this.columnCount = columnCount;
    }

    public final int getColumnCount() {
        return this.columnCount;
    }

    public int getColumnSize(int position) {
        // Only large headers span the full row; small headers and rows each take one column's
        // share.
        if (getItemViewType(position) == VIEW_TYPE_HEADER_LARGE) {
            return MAX_COLUMN_COUNT;
        } else {
            return MAX_COLUMN_COUNT / columnCount;
        }
    }

    public GridLayoutManager getGridLayoutManager(Context context) {
        return getGridLayoutManager(context, this.columnCount);
    }

    public GridLayoutManager getGridLayoutManager(Context context, int columns) {
        return getGridLayoutManager(context, columns, 1);
    }

    public GridLayoutManager getGridLayoutManager(Context context, int columns, int extendSpanSizeVertical) {
        // Also overwrites columnCount, so later getColumnSize calls use these columns.
        this.columnCount = columns;
        // The third argument is the GridLayoutManager orientation, so the default of 1 means
        // RecyclerView.VERTICAL. The grid always has MAX_COLUMN_COUNT spans, and columns are
        // emulated through span sizes.
        GridLayoutManager mgr = new GridLayoutManager(context, MAX_COLUMN_COUNT, extendSpanSizeVertical, false);
        mgr.setSpanSizeLookup(spanSizeLookup);
        return mgr;
    }

    // #############################################################################################
    // #############################################################################################
    // #############################################################################################
    // #############################################################################################

    public abstract void onBindRowHolder(@NonNull IVH holder, int position, I item);

    public void onBindHeaderVH(EmptyHeaderViewHolder headerHolder, final int position, View header) {
        // hasStickyHeaders is passed on at each bind, so changing it affects only headers bound
        // afterwards.
        headerHolder.setView(header, hasStickyHeaders);
    }

    public void onBind(RecyclerView.ViewHolder holder, int position, int viewType) {
        // Fallback for row entries without a rowMap item, or whose holder the subclass's
        // onBindRowHolder rejects; override it to bind them.
        QLog.w(TAG, "onBind position[%d] for viewType[%d] not overridden", position, viewType);
    }

    public abstract IVH onCreateHolder(ViewGroup parent, int viewType);

    // #############################################################################################
    // #############################################################################################
    // #############################################################################################
    // #############################################################################################

    public void setLoading(boolean loading) {
        // Places the loading header after the last entry.
        setLoading(getRealItemCount(), loading, false);
    }

    public void setLoading(int position, boolean loading) {
        setLoading(position, loading, false);
    }

    public void setLoading(int position, boolean loading, boolean smallHeader) {
        if (!loading) {
            // removeHeader returns false when there is no loading header, and that result is only
            // logged.
            boolean successfullyRemovedLoadingHeader = removeHeader(loadingHeader);
            QLog.d(TAG, "isLoading remove header success: %s", successfullyRemovedLoadingHeader);
            loadingHeader = null;
        } else if (loading) {
            if (loadingHeader == null) {
                // The header View is created once and reused, so smallHeader picks the layout only
                // on that first creation; later calls change only the entry type.
                loadingHeader = smallHeader ? onCreateSmallLoadingHeader() : onCreateLoadingHeader();
            }
            String headerID = makeHeaderID(loadingHeader);
            AdapterItem existingLoadingHeaderItem = getAdapterItemForID(headerID);
            if (existingLoadingHeaderItem != null) {
                int existingIndex = getItemPosition(existingLoadingHeaderItem);
                if (existingIndex != position) {
                    if ( remove(existingLoadingHeaderItem.id) ) {
                        // Once the existing header is removed, the entries after it shift up, so a
                        // target beyond it drops by one. For example, with the header at 2 among 6
                        // entries and a target of 6, 5 entries remain after removal and the header
                        // is re-added at 5, the end.
                        if ( existingIndex < position) {
                            position--;
                        }
                    }
                }
            }

            QLog.d(TAG, "isLoading position[%d]", position);
            // If the header already sits at position, addItem sees the duplicate ID and nothing
            // changes.
            addHeader(position, loadingHeader, headerID, smallHeader ? VIEW_TYPE_HEADER_SMALL : VIEW_TYPE_HEADER_LARGE);

            // Notifies here, unlike add and remove.
            notifyDataSetChanged();
        }
    }

    public View onCreateLoadingHeader() {
        // Inflated from the settings context with no parent. The small variant below uses the same
        // layout and colour, and its smaller height is applied in onCreateViewHolder.
        View loadingRow = LayoutInflater.from(BelsatroSettings.getContext()).inflate(R.layout.load_more_row, null, false);
        ProgressBar spinner = loadingRow.findViewById(R.id.load_more_row_spinner);
        BelsatroUtil.color().setupSpinnerColorResource(spinner, R.color.belsatro_primary);
        return loadingRow;
    }

    public View onCreateSmallLoadingHeader() {
        View loadingRow = LayoutInflater.from(BelsatroSettings.getContext()).inflate(R.layout.load_more_row, null, false);
        ProgressBar spinner = loadingRow.findViewById(R.id.load_more_row_spinner);
        BelsatroUtil.color().setupSpinnerColorResource(spinner, R.color.belsatro_primary);
        return loadingRow;
    }

    public void setNextToken(String nextToken) {
        this.nextToken = nextToken;
        // A non-null token with a listener shows the loading header at the end; a null token
        // leaves any loading header in place.
        if (nextToken != null && fetchMoreListener != null) {
            setLoading(true);
        }
    }

    public void setFetchMoreListener(OnFetchMoreListener fetchMoreListener) {
        this.fetchMoreListener = new WeakReference<>(fetchMoreListener);
    }

    public EmptyHeaderViewHolder onCreateHeaderHolder(ViewGroup parent) {
        return new EmptyHeaderViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.basic_recycler_header_row, parent, false));
    }

    @Override
    public final RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        RecyclerView.ViewHolder holder;
        switch (viewType) {
            case VIEW_TYPE_HEADER_LARGE:
                holder = onCreateHeaderHolder(parent);
                break;
            case VIEW_TYPE_HEADER_SMALL:
                holder = onCreateHeaderHolder(parent);
                // Adjust size
                ViewGroup.LayoutParams lp = holder.itemView.getLayoutParams();
                // Small headers get a fixed height from grid_image_height so that they occupy a
                // grid cell like a row.
                lp.height = parent.getResources().getDimensionPixelSize(R.dimen.grid_image_height);
                holder.itemView.setLayoutParams(lp);
                break;
            default:
                holder = onCreateHolder(parent, viewType);
                break;
        }

        // A null holder from onCreateHolder is replaced by EmptyViewHolder, because RecyclerView
        // needs a holder for each view type.
        if (holder != null){
            return holder;
        } else {
            return new EmptyViewHolder(parent.getContext());
        }
    }

    @CallSuper
    @Override
    public final void onBindViewHolder(RecyclerView.ViewHolder holder, final int realPosition) {
        // Same modulo wrap as getAdapterItem; subclasses receive the wrapped position.
        final int position = realPosition % this.getRealItemCount();
        AdapterItem item = getAdapterItem(position);
        if (item == null) {
            QLog.w(TAG, "onBind item null");
            return;
        }

        // Uses the holder's own type rather than the entry's, so the header cast below matches the
        // holder that onCreateViewHolder built.
        int viewType = holder.getItemViewType();

        if (viewType == VIEW_TYPE_HEADER_LARGE || viewType == VIEW_TYPE_HEADER_SMALL) {
            View header = getHeader(item.getID());
            onBindHeaderVH((EmptyHeaderViewHolder) holder, position, header);
        } else {
            boolean hasRow = rowMap.containsKey(item.getID());
            if (hasRow) {
                I itm = get(item);
                // Realm objects deleted from their realm are skipped with a warning, so the holder
                // keeps whatever it showed before.
                if (itm instanceof RealmObject && !((RealmObject) itm).isValid()) { // IS REALM
                    QLog.w(TAG, "Warning: Realm item not valid: %s", itm.getClass().getSimpleName());
                } else {
                    try {
                        @SuppressWarnings("unchecked")
                        IVH castHolder = (IVH) holder;
                        onBindRowHolder(castHolder, position, getItem(position));
                    } catch (ClassCastException ignored) {
                        onBind(holder, position, viewType);
                    }
                }
            } else {
                onBind(holder, position, viewType);
            }
        }

        // Fetch-more fires only when the last entry binds, nextToken is non-empty and a listener
        // has been set.
        if (position == list.size() - 1 && !TextUtils.isEmpty(nextToken) && fetchMoreListener != null) {
            // If the token equals the one already requested, the last fetch brought no new token,
            // so loading stops instead of asking again.
            if (previousNextToken != null && previousNextToken.equals(nextToken)) {

                setLoading(false);
                // The removal happens during bind, so the change is reported once the bind is done.
                new Handler(Looper.getMainLooper()).post(this::notifyDataSetChanged);

                return;
            } else {
                // The assignment to previousNextToken sits inside the log arguments and is what
                // arms the repeat check above; it must stay if the log line changes.
                QLog.d(TAG, "fetchMore: %s", previousNextToken = nextToken);
            }

            // The weak reference may have been cleared, in which case no request is made but the
            // token is still recorded.
            OnFetchMoreListener listener = fetchMoreListener.get();
            if (listener != null) {
                listener.onFetchMore(nextToken);
            }
        }
    }

    // #############################################################################################
    // #############################################################################################
    // #############################################################################################
    // #############################################################################################

    public void setMaxSelectCount(Integer selectableCount) {
        this.maxSelectCount = selectableCount;
    }

    public boolean isSelectMultipleAllowed() {
        return isSelectMultipleAllowed;
    }

    public void setSelectMultipleAllowed(boolean selectMultipleAllowed) {
        isSelectMultipleAllowed = selectMultipleAllowed;
        // Rebinds every entry so that holders can redraw for the new mode.
        this.notifyDataSetChanged();
    }

    public boolean isSelected(String stringID) {
        return selected.contains(stringID);
    }

    @Override
    public boolean onItemSelected(boolean selected, long longID) {
        String stringID = getStringId(longID);

        if (selected && maxSelectCount != null) {
            // A limit of 1 makes a new selection replace the old one: the set is emptied before
            // the limit check, so the check passes.
            if (maxSelectCount == 1) {
                this.selected.clear();
            }
            // With a limit above 1 and a full set, selecting fails even for an ID already
            // selected; for example, a limit of 2 with {a, b} rejects a. A zero or negative limit
            // imposes none.
            if (maxSelectCount > 0 && maxSelectCount <= this.selected.size()) {
                return false;
            }
        }

        boolean contained = this.selected.contains(stringID);

        if (selected) {
            this.selected.add(stringID);
        } else {
            // When deselection is disallowed the ID stays selected, yet true is still returned.
            if (deSelectAllowed) {
                this.selected.remove(stringID);
            }
        }

        // The listener hears only real changes, found by comparing membership before and after.
        if (selectListener != null && this.selected.contains(stringID) != contained) {
            selectListener.onItemSelected(selected, longID);
        }

        return true;
    }

    public void setDeSelectAllowed(boolean deSelectAllowed) {
        this.deSelectAllowed = deSelectAllowed;
    }

    public void setSelectListener(MultiSelectListener listener) {
        this.selectListener = listener;
    }

    public void setHasStickyHeaders(boolean hasStickyHeaders) {
        // Read at the next header bind; nothing is rebound here.
        this.hasStickyHeaders = hasStickyHeaders;
    }

    public interface OnAdvancedAdapterItemClick {

        void onItemClick(long id);
    }
}
