/*
 * Connects ItemTouchHelper's drag events to an ItemTouchHelperAdapter and to the row view holders.
 * getMovementFlags permits only up and down drags, and none while the page reports search mode.
 * Each accepted move hands the two binding-adapter positions to onItemMove. The selection hooks
 * call onItemSelected when a drag starts and onItemClear once ItemTouchHelper has reset the row's
 * view.
 */
package com.zendavel.qnapauthenticator.component;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;

import com.zendavel.qnapauthenticator.main.BaseTabFragment;

/**
 * Vertical drag only, started from a row's sort handle through ItemTouchHelper.startDrag (no long
 * press, no swipe). Dragging is off while the page is searching, when the adapter shows only the
 * matching rows.
 */
public class ItemTouchHelperCallback extends ItemTouchHelper.Callback {
    private final ItemTouchHelperAdapter mAdapter;
    /**
     * May be null, and then search mode never blocks dragging.
     */
    private final BaseTabFragment mPage;

    public ItemTouchHelperCallback(ItemTouchHelperAdapter adapter, BaseTabFragment page) {
        mAdapter = adapter;
        mPage = page;
    }

    @Override
    public boolean isLongPressDragEnabled() {
        return false;
    }

    @Override
    public boolean isItemViewSwipeEnabled() {
        return false;
    }

    @Override
    public int getMovementFlags(@NonNull RecyclerView recyclerView, @NonNull RecyclerView.ViewHolder viewHolder) {
        // With both the drag and the swipe flags at zero, the row cannot move, so pulling the sort
        // handle during a search does nothing.
        if (mPage != null && mPage.isInSearchMode()) {
            return makeMovementFlags(0, 0);
        }
        return makeMovementFlags(ItemTouchHelper.UP | ItemTouchHelper.DOWN, 0);
    }

    @Override
    public boolean onMove(@NonNull RecyclerView recyclerView, @NonNull RecyclerView.ViewHolder source, @NonNull RecyclerView.ViewHolder target) {
        // A holder that is being rebound or removed reports NO_POSITION, and the move is refused
        // in that case. A row can also not be dropped onto a row of a different view type.
        int from = source.getBindingAdapterPosition();
        int to = target.getBindingAdapterPosition();
        if (from == RecyclerView.NO_POSITION || to == RecyclerView.NO_POSITION
                || source.getItemViewType() != target.getItemViewType()) {
            return false;
        }
        // ItemTouchHelper calls onMove each time the dragged row crosses another row, so a drag
        // from position 0 to 2 arrives as 0→1 and then 1→2. Returning true tells it the move was
        // applied.
        mAdapter.onItemMove(from, to);
        return true;
    }

    @Override
    public void onSwiped(@NonNull RecyclerView.ViewHolder viewHolder, int direction) {
        mAdapter.onItemDismiss(viewHolder.getBindingAdapterPosition());
    }

    @Override
    public void onSelectedChanged(RecyclerView.ViewHolder viewHolder, int actionState) {
        // The idle state arrives when a drag ends, usually with a null holder, so only a drag
        // start restyles the row here; the end is handled in clearView.
        if (actionState != ItemTouchHelper.ACTION_STATE_IDLE && viewHolder instanceof ItemTouchHelperViewHolder) {
            ((ItemTouchHelperViewHolder) viewHolder).onItemSelected();
        }
        super.onSelectedChanged(viewHolder, actionState);
    }

    @Override
    public void clearView(@NonNull RecyclerView recyclerView, @NonNull RecyclerView.ViewHolder viewHolder) {
        // The superclass call runs first, so the default reset of the dragged view is done before
        // the holder applies its own cleared look.
        super.clearView(recyclerView, viewHolder);
        if (viewHolder instanceof ItemTouchHelperViewHolder) {
            ((ItemTouchHelperViewHolder) viewHolder).onItemClear();
        }
    }
}
