package at.solmebex.amoledplayer.player.interfaces;

/**
 * An adapter whose rows can be dragged to a new place and swiped away.
 */
public interface IItemDragHelperAdapter {

    /**
     * Both are adapter positions; the row at fromPosition now stands at toPosition.
     */
    void onItemMove(int fromPosition, int toPosition);

    void onItemDismiss(int position);
}
