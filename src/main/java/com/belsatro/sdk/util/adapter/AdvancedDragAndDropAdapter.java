/*
 * Adds vertical drag-to-reorder to the base adapter through an ItemTouchHelper. setupDragAndDrop
 * must run first: it stores the RecyclerView and attaches a helper whose callback reads the
 * adapter's flags live, and until then startDrag does nothing. Each time a dragged holder passes
 * another, onMove hands both positions to onItemMove, which by default swaps them with swap. The
 * helper's selection and clear events are forwarded to overridable hooks on the adapter.
 */
package com.belsatro.sdk.util.adapter;

import android.app.Activity;

import androidx.annotation.Nullable;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;

@SuppressWarnings({"unused", "unchecked"})
public abstract class AdvancedDragAndDropAdapter<I, IVH extends RecyclerView.ViewHolder> extends AdvancedAbstractAdapter<I, IVH> {

    private boolean isLongPressDragEnabled = true;
    // Gates all drag movement in getMovementFlags, whereas isLongPressDragEnabled only decides
    // whether a long press starts a drag.
    private boolean isDragAndDropEnabled = true;

    private ItemTouchHelper itemTouchHelper;
    protected RecyclerView recyclerView;

    public AdvancedDragAndDropAdapter() {
        super();
    }

    public AdvancedDragAndDropAdapter(Activity activity) {
        super(activity);
    }

    // #############################################################################################
    // #############################################################################################
    // #############################################################################################
    // #############################################################################################

    public void onItemMove(RecyclerView.ViewHolder sourceHolder, RecyclerView.ViewHolder targetHolder, int fromPosition, int toPosition) {
        swap(fromPosition, toPosition);
    }

    public void setLongPressDragEnabled(boolean longPressDragEnabled) {
        isLongPressDragEnabled = longPressDragEnabled;
    }

    public boolean isDragAllowed(RecyclerView.ViewHolder holder) {
        // Override to lock individual holders in place; returning false gives them no drag
        // direction.
        return true;
    }

    public void setDragAndDropEnabled(boolean dragAndDropEnabled) {
        isDragAndDropEnabled = dragAndDropEnabled;
        // Switches long-press dragging on or off together with dragging itself;
        // setLongPressDragEnabled can change long press alone afterwards.
        isLongPressDragEnabled = dragAndDropEnabled;
    }

    public void onSelectedChanged(@Nullable RecyclerView.ViewHolder viewHolder, int actionState) {
    }

    public void clearView(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
    }

    public void setupDragAndDrop(RecyclerView recyclerView) {
        this.recyclerView = recyclerView;
        itemTouchHelper = new ItemTouchHelper(new AdvancedAdapterMoveCallback());
        itemTouchHelper.attachToRecyclerView(recyclerView);
    }

    public void startDrag(RecyclerView.ViewHolder holder) {
        if (itemTouchHelper != null) {
            itemTouchHelper.startDrag(holder);
        }
    }

    // #############################################################################################
    // #############################################################################################
    // #############################################################################################
    // #############################################################################################

    public class AdvancedAdapterMoveCallback extends ItemTouchHelper.Callback {

        /**
         * Private, so only setupDragAndDrop creates this callback, tied to this adapter's fields.
         */
        private AdvancedAdapterMoveCallback() {
        }

        @Override
        public boolean isLongPressDragEnabled() {
            return isLongPressDragEnabled;
        }

        @Override
        public int getMovementFlags(RecyclerView recyclerView, RecyclerView.ViewHolder holder) {
            int upDownFlags = isDragAndDropEnabled && isDragAllowed(holder) ? ItemTouchHelper.DOWN | ItemTouchHelper.UP : 0;
            // With no left or right flags, swiping is never offered, which is why onSwiped is
            // empty.
            int leftRightFlags = 0;

            return makeMovementFlags(upDownFlags, leftRightFlags);
        }

        @Override
        public boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder sourceHolder, RecyclerView.ViewHolder targetHolder) {
            // Absolute adapter positions index the whole entry list, which matches the positions
            // swap expects.
            int fromPosition = sourceHolder.getAbsoluteAdapterPosition();
            int toPosition = targetHolder.getAbsoluteAdapterPosition();

            onItemMove(sourceHolder, targetHolder, fromPosition, toPosition);

            // Returning true tells ItemTouchHelper that the move happened, so it carries on
            // dragging from the new position.
            return true;
        }

        @Override
        public void onSwiped(RecyclerView.ViewHolder viewHolder, int direction) {
        }

        @Override
        public void onSelectedChanged(@Nullable RecyclerView.ViewHolder viewHolder, int actionState) {
            // super runs first to keep ItemTouchHelper's default handling before the adapter hook.
            super.onSelectedChanged(viewHolder, actionState);
            AdvancedDragAndDropAdapter.this.onSelectedChanged(viewHolder, actionState);
        }

        @Override
        public void clearView(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
            // The default clearView resets the dragged view before the adapter hook sees it.
            super.clearView(recyclerView, viewHolder);
            AdvancedDragAndDropAdapter.this.clearView(recyclerView, viewHolder);
        }
    }
}
