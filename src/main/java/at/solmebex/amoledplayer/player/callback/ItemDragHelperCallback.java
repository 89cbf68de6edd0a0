package at.solmebex.amoledplayer.player.callback;

import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.helper.ItemTouchHelper;

import at.solmebex.amoledplayer.player.interfaces.IItemDragHelperAdapter;

/**
 * Hands a vertical drag (a move) and a side swipe (a dismiss) of a row to the adapter. Drags
 * start only from a row's handle through ItemTouchHelper.startDrag, since a long press selects.
 */
public class ItemDragHelperCallback extends ItemTouchHelper.Callback {

    private final IItemDragHelperAdapter mAdapter;

    public ItemDragHelperCallback(IItemDragHelperAdapter adapter) {
        mAdapter = adapter;
    }

    @Override
    public boolean isLongPressDragEnabled() {
        // A long press selects rows, so drags start only through startDrag from a handle.
        return false;
    }

    @Override
    public boolean isItemViewSwipeEnabled() {
        return true;
    }

    @Override
    public int getMovementFlags(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
        // A vertical list: rows are dragged up or down and swiped away to either side.
        int dragFlags = ItemTouchHelper.UP | ItemTouchHelper.DOWN;
        int swipeFlags = ItemTouchHelper.START | ItemTouchHelper.END;
        return makeMovementFlags(dragFlags, swipeFlags);
    }

    @Override
    public boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder source, RecyclerView.ViewHolder target) {
        // Returning true tells the helper the move is done, so the adapter must move the item
        // itself.
        mAdapter.onItemMove(source.getAdapterPosition(), target.getAdapterPosition());
        return true;
    }

    @Override
    public void onSwiped(RecyclerView.ViewHolder viewHolder, int direction) {
        // Both swipe directions dismiss; the direction is ignored.
        mAdapter.onItemDismiss(viewHolder.getAdapterPosition());
    }
}
