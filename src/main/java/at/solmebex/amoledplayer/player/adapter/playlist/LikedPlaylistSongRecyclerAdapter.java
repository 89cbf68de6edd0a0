/*
 * Shows the liked songs as a reorderable list: a row can be dragged by its handle, swiped away to
 * unlike, tapped to play or long-pressed to select. Moves and dismissals change both the songs
 * list and the database through DatabaseFunctions, which keeps the on-screen order and the stored
 * order in step. Selection lives in the shared SongSelectRepo. Binds read it to grey selected
 * rows, clicks change it, and the deselect listener set in the constructor clears a highlight and
 * rebinds all rows. songViews links each song ID to the row last bound for it, so that listener
 * can find the view.
 */
package at.solmebex.amoledplayer.player.adapter.playlist;

import android.app.Activity;
import android.graphics.Color;
import android.support.v4.view.MotionEventCompat;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import at.solmebex.amoledplayer.R;
import at.solmebex.amoledplayer.player.entity.Song;
import at.solmebex.amoledplayer.player.entity.helper.CoverHolder;
import at.solmebex.amoledplayer.player.enums.MoveItem;
import at.solmebex.amoledplayer.player.helper.DatabaseFunctions;
import at.solmebex.amoledplayer.player.helper.GlobalFunctions;
import at.solmebex.amoledplayer.player.helper.Image.ImageUtil;
import at.solmebex.amoledplayer.player.helper.OptionsHelper;
import at.solmebex.amoledplayer.player.interfaces.IItemDragHelperAdapter;
import at.solmebex.amoledplayer.player.interfaces.OnStartDragListener;
import at.solmebex.amoledplayer.player.repository.AudioRepo;
import at.solmebex.amoledplayer.player.repository.SongSelectRepo;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;

public class LikedPlaylistSongRecyclerAdapter extends RecyclerView.Adapter<LikedPlaylistSongRecyclerAdapter.ViewHolder> implements IItemDragHelperAdapter {

    private Activity controlActivity;
    /**
     * Public, and changed in place by moves and dismissals, so any caller holding the same list
     * sees those edits.
     */
    public ArrayList<Song> songs;
    private AudioRepo aRepo;
    final SongSelectRepo ssr;

    OnStartDragListener mOnStartDragListener;

    /**
     * Maps a song ID to the row layout last bound for it. Rows are recycled, so one view can still
     * sit under several older IDs.
     */
    private HashMap<Long, View> songViews = new HashMap<Long, View>();

    /**
     * Cover edge in pixels. The constructor replaces it with 40dp converted for the device, e.g.
     * 80 px at a density of 2.
     */
    int size = 50;

    public LikedPlaylistSongRecyclerAdapter(ArrayList<Song> songs, Activity controlActivity,
                                            OnStartDragListener osdl) {


        this.songs = songs;
        this.controlActivity = controlActivity;
        this.mOnStartDragListener = osdl;
        aRepo = AudioRepo.getInstance(controlActivity);
        size = GlobalFunctions.dpToPx(40,controlActivity.getApplicationContext());

        ssr = SongSelectRepo.getInstance();


        // Runs when the repo deselects a song. The row that song last showed in loses its grey,
        // then notifyDataSetChanged rebinds every row so any view now mapped to a different song
        // picks up its own state.
        SongSelectRepo.SongDeselectListener dsl = new SongSelectRepo.SongDeselectListener() {

            @Override
            public void onDeselectedSong(long songId) {
                View tocolor = songViews.get(songId);
                if (tocolor != null) {
                    tocolor.setBackgroundColor(Color.TRANSPARENT);

                }
                notifyDataSetChanged();
            }
        };

        // Hands the listener to the shared singleton, so deselections made elsewhere reach this
        // adapter.
        ssr.setDeselectSongListener(dsl);

    }

    @Override
    public void onItemMove(int fromPosition, int toPosition) {


        // Swapping step by step shifts every song in between by one, matching notifyItemMoved;
        // moving 1 to 4 moves items 2 to 4 up one place. Each step is also stored in the like
        // table, so the order survives a restart.
        Song moved = songs.get(fromPosition);
        if (fromPosition < toPosition) {
            // Runs toPosition minus fromPosition times. Moving 1 to 4 gives three swaps and three
            // DOWN moves of one place each, all applied to the same song taken before the loop.
            for (int i = fromPosition; i < toPosition; i++) {
                Collections.swap(songs, i, i + 1);
                DatabaseFunctions.moveItem(controlActivity, moved, MoveItem.DOWN);
            }
        } else {
            for (int i = fromPosition; i > toPosition; i--) {
                Collections.swap(songs, i, i - 1);
                DatabaseFunctions.moveItem(controlActivity, moved, MoveItem.UP);
            }
        }
        // One notification covers the whole move, since the list already holds its final order.
        notifyItemMoved(fromPosition, toPosition);

    }

    @Override
    public void onItemDismiss(final int pos) {
        // Positions at or past the end are ignored, so an index beyond the list does nothing.
        if (pos < songs.size()) {
            Song toRemove = songs.get(pos);
            // The database unlike and the toast happen before the song leaves the list, while
            // toRemove is still at pos.
            DatabaseFunctions.unlikeSong(toRemove, controlActivity);
            GlobalFunctions.showToastWithBitmap(ImageUtil.getAlbumArtworkUri(toRemove.getAlbumId()), "Unliked " + toRemove.getTitle(), controlActivity);
            // The list must shrink before notifyItemRemoved, or the count the RecyclerView reads
            // would not match the notification.
            songs.remove(pos);
            // notifyItemRemoved is posted to the UI thread. If this already runs there,
            // Activity.runOnUiThread executes it at once.
            controlActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    notifyItemRemoved(pos);
                }
            });
        }
    }

    // Provide a reference to the views for each data item
    public static class ViewHolder extends RecyclerView.ViewHolder {

        public LinearLayout mainLayout;
        public View songItem;
        public TextView tvTitle;
        public TextView tvArtist;
        public ImageView ivCover;
        public TextView feature;
        public View btOptions;
        public ImageView handleView;

        public ViewHolder(LinearLayout songLay) {
            super(songLay);
            mainLayout = songLay;
            songItem = songLay.findViewById(R.id.playlistSongItem);
            tvTitle = (TextView)songLay.findViewById(R.id.tv_title);
            tvArtist = (TextView)songLay.findViewById(R.id.tv_artist);
            ivCover = (ImageView)songLay.findViewById(R.id.ivCover);
            feature = (TextView)songLay.findViewById(R.id.tv_feature);
            btOptions = songLay.findViewById(R.id.btOptions);
            handleView = (ImageView)songLay.findViewById(R.id.handle);
        }
    }


    // Create new views (invoked by the layout manager)
    @Override
    public LikedPlaylistSongRecyclerAdapter.ViewHolder onCreateViewHolder(ViewGroup parent,
                                                                  int viewType) {
        // create a new view
        LinearLayout songLay =  (LinearLayout) controlActivity.getLayoutInflater().inflate(R.layout.item_playlist_song, parent, false);
        LikedPlaylistSongRecyclerAdapter.ViewHolder vh = new LikedPlaylistSongRecyclerAdapter.ViewHolder(songLay);
        return vh;
    }

    // Replace the contents of a view (invoked by the layout manager)
    @Override
    public void onBindViewHolder(final LikedPlaylistSongRecyclerAdapter.ViewHolder holder, int position) {
        final Song currSong = songs.get(position);

        if (currSong == null) {
            holder.mainLayout.setVisibility(View.GONE);
        } else {
            holder.mainLayout.setVisibility(View.VISIBLE);


            // Only a title equal to the literal string "<unknown>" is replaced. Any other title is
            // shown unchanged.
            if (currSong.getTitle().equals("<unknown>")) {
                holder.tvTitle.setText("Unknown Artist");
            } else {
                holder.tvTitle.setText(currSong.getTitle());
            }

            holder.tvArtist.setText(currSong.getArtist());

            // Requests a square of size by size pixels, so every cover loads at the same 40dp
            // edge.
            CoverHolder cholder = new CoverHolder();
            cholder.context = controlActivity.getApplicationContext();
            cholder.imageView = holder.ivCover;
            cholder.album_id = currSong.getAlbumId();
            cholder.width = this.size;
            cholder.height = this.size;
            ImageUtil.setPicassoArtworkQuick(cholder);

            String features = currSong.getFeatureString();
            // A null feature string hides the feature line. Rows are recycled, so it must be
            // hidden explicitly rather than left over from a previous song.
            if (features != null) {
                holder.feature.setVisibility(View.VISIBLE);
                holder.feature.setText(features);
            } else {
                holder.feature.setVisibility(View.GONE);
            }

            holder.handleView.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    // The drag starts on the first touch of the handle, without a long press.
                    // Returning false leaves the event unconsumed.
                    if (MotionEventCompat.getActionMasked(event) ==
                            MotionEvent.ACTION_DOWN) {
                        mOnStartDragListener.onStartDrag(holder);
                    }
                    return false;
                }
            });
            // Both branches set the colour because a recycled row may still be grey from another
            // song.
            if (ssr.somethingIsSelected() && ssr.isSongSelected(currSong)) {
                holder.mainLayout.setBackgroundColor(Color.GRAY);
            } else {
                holder.mainLayout.setBackgroundColor(Color.TRANSPARENT);
            }

            holder.songItem.setOnClickListener(new View.OnClickListener(){

                @Override
                public void onClick(View v) {
                    // While any song is selected, a tap toggles this song's selection instead of
                    // playing it.
                    if (ssr.somethingIsSelected()) {
                        if (ssr.isSongSelected(currSong)) {
                            ssr.deselectSong(currSong);
                            holder.mainLayout.setBackgroundColor(Color.TRANSPARENT);
                        } else {
                            ssr.selectSong(currSong);
                            holder.mainLayout.setBackgroundColor(Color.GRAY);
                        }
                    } else {
                        // The queue is a new list holding the current songs, so later moves or
                        // removals here don't change the object given to playList. indexOf returns
                        // the first equal song, which becomes the start position.
                        ArrayList<Song> play = new ArrayList<Song>();
                        play.addAll(songs);
                        aRepo.playList(play, songs.indexOf(currSong));
                    }
                }
            });

            holder.songItem.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View view) {
                    // A long press toggles selection whether or not anything is already selected,
                    // which is how selection mode starts.
                    if (ssr.isSongSelected(currSong)) {
                        ssr.deselectSong(currSong);
                        holder.mainLayout.setBackgroundColor(Color.TRANSPARENT);
                    } else {
                        ssr.selectSong(currSong);
                        holder.mainLayout.setBackgroundColor(Color.GRAY);
                    }
                    return true;
                }
            });

            holder.btOptions.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    OptionsHelper.openOptions_Song_General(currSong, controlActivity,holder.ivCover);
                }
            });

            //add to views
            songViews.put(currSong.getID(),holder.mainLayout);
        }
    }

    public LikedPlaylistSongRecyclerAdapter getThis () {
        return this;
    }

    // Return the size of your dataset (invoked by the layout manager)
    @Override
    public int getItemCount() {
        // Counts the list as it stands after moves and dismissals, including null entries, which
        // bind as hidden rows.
        return songs.size();
    }

}
