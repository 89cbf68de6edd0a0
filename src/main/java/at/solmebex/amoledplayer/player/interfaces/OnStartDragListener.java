package at.solmebex.amoledplayer.player.interfaces;

import android.support.v7.widget.RecyclerView;

/**
 * Told when a row's drag handle is touched, so the row's drag can start.
 */
public interface OnStartDragListener {

    /**
     * The holder of the row whose handle was touched; its drag starts for that row.
     */
    void onStartDrag(RecyclerView.ViewHolder viewHolder);
}
