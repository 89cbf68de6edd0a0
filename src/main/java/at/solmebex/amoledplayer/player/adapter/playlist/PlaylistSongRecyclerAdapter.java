/*
 * Shows the songs of one stored playlist in a RecyclerView and supports selecting songs, dragging
 * rows to reorder, swiping rows away and opening a per-song options menu. Selection state is held
 * in the shared SongSelectRepo. The constructor registers select and deselect listeners there, and
 * they recolor the rows kept in songViews by song id and then refresh the whole list. A tap plays
 * the whole list from the tapped song when nothing is selected and otherwise toggles that song's
 * selection. A long press always toggles it. Moves and removals change the in-memory list at once
 * and are written to the stored playlist through PlaylistTasks and PlaylistUtils.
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
import at.solmebex.amoledplayer.player.helper.Audio.PlaylistUtils;
import at.solmebex.amoledplayer.player.helper.GlobalFunctions;
import at.solmebex.amoledplayer.player.helper.Image.ImageUtil;
import at.solmebex.amoledplayer.player.helper.OptionsHelper;
import at.solmebex.amoledplayer.player.helper.SharedPreferencesHelper;
import at.solmebex.amoledplayer.player.interfaces.IItemDragHelperAdapter;
import at.solmebex.amoledplayer.player.interfaces.OnStartDragListener;
import at.solmebex.amoledplayer.player.repository.AudioRepo;
import at.solmebex.amoledplayer.player.repository.SongSelectRepo;
import at.solmebex.amoledplayer.player.tasks.PlaylistTasks;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;

/**
 * Implements IItemDragHelperAdapter so a drag helper can report reorders and swipe removals
 * through onItemMove and onItemDismiss.
 */
public class PlaylistSongRecyclerAdapter extends RecyclerView.Adapter<PlaylistSongRecyclerAdapter.ViewHolder> implements IItemDragHelperAdapter {

    public static class ViewHolder extends RecyclerView.ViewHolder {
        public LinearLayout mainLayout;
        public View playlistSongItem;
        public TextView tvTitle;
        public TextView tvArtist;
        public ImageView ivCover;
        public TextView feature;
        public View btOptions;
        public ImageView handleView;

        public ViewHolder(LinearLayout songLay) {
            super(songLay);
            mainLayout = songLay;
            playlistSongItem = songLay.findViewById(R.id.playlistSongItem);
            tvTitle = (TextView) songLay.findViewById(R.id.tv_title);
            tvArtist = (TextView) songLay.findViewById(R.id.tv_artist);
            ivCover = (ImageView) songLay.findViewById(R.id.ivCover);
            feature = (TextView) songLay.findViewById(R.id.tv_feature);
            btOptions = songLay.findViewById(R.id.btOptions);
            handleView = (ImageView) songLay.findViewById(R.id.handle);
        }
    }

    final SongSelectRepo ssr;
    private Activity controlActivity;
    /**
     * Maps a song id to the row layout that was last bound to it, so the selection listeners can
     * recolor that row without knowing its position.
     */
    private HashMap<Long, View> songViews = new HashMap<>();
    public ArrayList<Song> songs;
    OnStartDragListener mOnStartDragListener;
    private AudioRepo aRepo;
    private long playlistId;
    /**
     * Side length in pixels of the cover image request; the constructor replaces the default of 50
     * with 40dp converted for the device's density.
     */
    int size = 50;

    public PlaylistSongRecyclerAdapter(ArrayList<Song> songs, long playlistId, Activity controlActivity, OnStartDragListener osdl) {
        this.songs = songs;
        this.controlActivity = controlActivity;
        this.playlistId = playlistId;
        mOnStartDragListener = osdl;
        aRepo = AudioRepo.getInstance(controlActivity);
        this.size = GlobalFunctions.dpToPx(40, controlActivity.getApplicationContext());

        ssr = SongSelectRepo.getInstance();

        // Runs when SongSelectRepo reports a deselected song: clears the tracked row's gray
        // background, or skips that if the song was never bound, then rebinds all rows.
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

        // Mirror of the deselect listener: turns the tracked row gray, then rebinds all rows so
        // their backgrounds match the selection.
        SongSelectRepo.SongSelectListener ssl = new SongSelectRepo.SongSelectListener() {
            @Override
            public void onSelectSong(long songId) {
                View tocolor = songViews.get(songId);
                if (tocolor != null) {
                    tocolor.setBackgroundColor(Color.GRAY);
                }
                notifyDataSetChanged();
            }
        };
        ssr.setSongSelectListener(ssl);
        ssr.setDeselectSongListener(dsl);
    }

    public long getPlaylistId() {
        return playlistId;
    }

    @Override
    public void onItemMove(int fromPosition, int toPosition) {
        if (fromPosition < toPosition) {
            for (int i = fromPosition; i < toPosition; i++) {
                Collections.swap(songs, i, i + 1);
            }
        } else {
            for (int i = fromPosition; i > toPosition; i--) {
                Collections.swap(songs, i, i - 1);
            }
        }
        notifyItemMoved(fromPosition, toPosition);


        // The reorder is written to the stored playlist by a background task, while the adapter
        // list above has already changed.
        PlaylistTasks.PlaylistItemMover mover = new PlaylistTasks.PlaylistItemMover(controlActivity, playlistId, fromPosition, toPosition);
        new PlaylistTasks.MovePlaylistItemsTask().execute(mover);
    }

    @Override
    public void onItemDismiss(int pos) {
        Song toRemove = songs.get(pos);
        PlaylistUtils.removeSongFromPlaylist(controlActivity, playlistId, toRemove.getID());
        GlobalFunctions.showToastWithBitmap(ImageUtil.getAlbumArtworkUri(toRemove.getAlbumId()), "Removed " + toRemove.getTitle(), controlActivity);

        songs.remove(pos);
        notifyItemRemoved(pos);
    }

    // Create new views (invoked by the layout manager)
    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // create a new view


        final LinearLayout songLay = (LinearLayout) controlActivity.getLayoutInflater().inflate(R.layout.item_playlist_song, parent, false);

        ViewHolder vh = new ViewHolder(songLay);
        return vh;
    }

    // Replace the contents of a view (invoked by the layout manager)
    @Override
    public void onBindViewHolder(final ViewHolder holder, int position) {
        // - get element from your dataset at this position
        // - replace the contents of the view with that element
        final Song currSong = songs.get(position);
        if (currSong == null) {
            holder.mainLayout.setVisibility(View.GONE);
        } else {
            holder.mainLayout.setVisibility(View.VISIBLE);
            // The title text is chosen from the title field alone; the artist line shows the
            // artist as given.
            if (currSong.getTitle().equals("<unknown>")) {
                holder.tvTitle.setText("Unknown Artist");
            } else {
                holder.tvTitle.setText(currSong.getTitle());
            }
            holder.tvArtist.setText(currSong.getArtist());

            CoverHolder cholder = new CoverHolder();
            cholder.context = controlActivity.getApplicationContext();
            cholder.imageView = holder.ivCover;
            cholder.album_id = currSong.getAlbumId();
            cholder.width = size;
            cholder.height = size;

            // Loads the album cover into the row's image view at `size` by `size` pixels from the
            // album id.
            ImageUtil.setPicassoArtworkQuick(cholder);

            String features = currSong.getFeatureString();
            if (features != null) {
                holder.feature.setVisibility(View.VISIBLE);
                holder.feature.setText(features);
            } else {
                holder.feature.setVisibility(View.GONE);
            }
            //if selected
            if (ssr.somethingIsSelected()) {
                // Backgrounds are only set while some song is selected, gray for selected rows and
                // transparent for the rest.
                if (ssr.isSongSelected(currSong)) {
                    holder.mainLayout.setBackgroundColor(Color.GRAY);
                } else {
                    holder.mainLayout.setBackgroundColor(Color.TRANSPARENT);
                }
            }

            // Selection mode is active whenever any song is selected: a tap then toggles this
            // song, and only with nothing selected does a tap start playback.
            holder.playlistSongItem.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (ssr.somethingIsSelected()) {
                        if (ssr.isSongSelected(currSong)) {
                            ssr.deselectSong(currSong);
                            holder.mainLayout.setBackgroundColor(Color.TRANSPARENT);
                        } else {
                            ssr.selectSong(currSong);
                            holder.mainLayout.setBackgroundColor(Color.GRAY);
                        }
                    } else {
                        //Play the songs
                        ArrayList<Song> play = new ArrayList<>();
                        // Plays a new list copied from `songs`, so later reorders or removals in
                        // the adapter do not change the list handed to AudioRepo. The index is
                        // looked up at click time, so it follows moves made after binding. The
                        // playlist id is saved as the latest played playlist.
                        play.addAll(songs);
                        aRepo.playList(play, songs.indexOf(currSong));
                        SharedPreferencesHelper.saveLatestPlaylist(controlActivity, playlistId);

                    }
                }
            });

            // A long press toggles selection even when nothing is selected yet, which is how
            // selection mode is entered. Returning true consumes the press so no click follows.
            holder.playlistSongItem.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View view) {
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

            //Handle touching
            holder.handleView.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    // Starting the drag on touch-down of the handle lets the row be reordered
                    // without a long press. Returning false leaves the event to other handlers.
                    if (MotionEventCompat.getActionMasked(event) == MotionEvent.ACTION_DOWN) {
                        mOnStartDragListener.onStartDrag(holder);
                    }
                    return false;
                }
            });


            //Define options of a song
            holder.btOptions.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // `getThis()` is passed because `this` inside the anonymous listener refers to
                    // the listener, not the adapter.
                    OptionsHelper.openOptions_Song_Playlist(currSong, getThis(), controlActivity, holder.ivCover);
                }
            });


            // A rebind records this song id against the holder's layout and overwrites any earlier
            // entry for the same song.
            songViews.put(currSong.getID(), holder.mainLayout);
        }
    }


    public PlaylistSongRecyclerAdapter getThis() {
        return this;
    }

    // Return the size of your dataset (invoked by the layout manager)
    @Override
    public int getItemCount() {
        return songs.size();
    }

}
