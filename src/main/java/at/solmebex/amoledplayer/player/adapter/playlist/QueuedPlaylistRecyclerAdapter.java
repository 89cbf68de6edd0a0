/*
 * Shows the playback queue, styling each row by its index relative to `playlistPosition`, the
 * index of the song now playing. The current row is bold with a "now" label, rows after it have
 * white titles, and rows before it are dimmed. Dragging and swiping edit the list in place, adjust
 * `playlistPosition` so it still points at the playing song, and pass the new list and index to
 * AudioRepo. `setList` swaps in a new list and index together, and tapping a row plays the queue
 * from that song.
 */
package at.solmebex.amoledplayer.player.adapter.playlist;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.Typeface;
import android.support.v4.view.MotionEventCompat;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import at.solmebex.amoledplayer.R;
import at.solmebex.amoledplayer.player.entity.Song;
import at.solmebex.amoledplayer.player.helper.MusicInfo;
import at.solmebex.amoledplayer.player.interfaces.IItemDragHelperAdapter;
import at.solmebex.amoledplayer.player.interfaces.OnStartDragListener;
import at.solmebex.amoledplayer.player.repository.AudioRepo;

import java.util.ArrayList;
import java.util.Collections;

public class QueuedPlaylistRecyclerAdapter extends RecyclerView.Adapter<QueuedPlaylistRecyclerAdapter.ViewHolder> implements IItemDragHelperAdapter {

    public static class ViewHolder extends RecyclerView.ViewHolder {
        public View queueItem;
        public TextView tvTitle;
        public TextView tvArtist;
        public TextView tvTrackNum;
        public TextView feature;
        public View handleView;
        public LinearLayout mainLayout;

        public ViewHolder(LinearLayout songLay) {
            super(songLay);
            mainLayout = songLay;
            queueItem = songLay.findViewById(R.id.queueItem);
            tvTitle = (TextView) songLay.findViewById(R.id.tv_title);
            tvArtist = (TextView) songLay.findViewById(R.id.tv_artist);
            tvTrackNum = (TextView) songLay.findViewById(R.id.tvTrackNumber);
            feature = (TextView) songLay.findViewById(R.id.tv_feature);
            handleView = songLay.findViewById(R.id.handle);
        }
    }

    private Activity controlActivity;
    private ArrayList<Song> songs;
    /**
     * Index into `songs` of the playing song. It must stay in step with every edit to the list, or
     * the "now" row and the index sent to AudioRepo point at the wrong song.
     */
    private int playlistPosition;
    private OnStartDragListener mOnStartDragListener;
    private AudioRepo aRepo;

    /**
     * Stores the given list itself, so later drags and swipes here change the caller's list. It
     * then redraws every row against the new index.
     */
    public void setList(ArrayList<Song> list, int posn) {
        songs = list;
        playlistPosition = posn;
        notifyDataSetChanged();
    }

    public Activity getControlActivity() {
        return controlActivity;
    }

    @Override
    public void onItemMove(int fromPosition, int toPosition) {
        //check position in list
        if (fromPosition > playlistPosition && toPosition <= playlistPosition) {
            playlistPosition++;
        } else if (fromPosition < playlistPosition && (toPosition >= playlistPosition)) {
            playlistPosition--;
        } else if (fromPosition == playlistPosition) {
            playlistPosition = toPosition;
        }

        // Bubbles the moved song with adjacent swaps, so the songs between the two positions each
        // shift by one, matching the index change above.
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

        // The AudioRepo instance is fetched here if it is not set yet.
        if (aRepo == null) {
            aRepo = AudioRepo.getInstance(controlActivity);
        }
        // The reordered list and adjusted index go to AudioRepo through this call, not the
        // setListService call used when the playing song is removed.
        aRepo.setListServiceWithoutSettingDatasource(songs, playlistPosition);
    }

    @Override
    public void onItemDismiss(int pos) {
        songs.remove(pos);
        notifyItemRemoved(pos);
        // When the playing song is removed, the same index now holds the following song, so the
        // service is reset to it and all rows are restyled. Removing the last entry while it is
        // playing wraps to the first song, as next does.
        if (pos == playlistPosition) {
            if (playlistPosition >= songs.size()) playlistPosition = 0;
            aRepo.setListService(songs, playlistPosition, true, false);
            notifyDataSetChanged();
        } else {
            // Removing a song before the playing one shifts it down one place, for example 4
            // becomes 3 after removing 2. Removing one after it leaves the index unchanged.
            if (pos < playlistPosition) {
                playlistPosition--;
            }
            aRepo.setListServiceWithoutSettingDatasource(songs, playlistPosition);
        }

    }

    public QueuedPlaylistRecyclerAdapter(ArrayList<Song> songs, int position, Activity controlActivity, OnStartDragListener osdl) {
        this.songs = songs;
        playlistPosition = position;
        this.controlActivity = controlActivity;
        mOnStartDragListener = osdl;
        aRepo = AudioRepo.getInstance(controlActivity);
    }

    // Create new views (invoked by the layout manager)
    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // create a new view


        final LinearLayout songLay = (LinearLayout) controlActivity.getLayoutInflater().inflate(R.layout.item_queue_song, parent, false);

        ViewHolder vh = new ViewHolder(songLay);
        return vh;
    }

    // Replace the contents of a view (invoked by the layout manager)
    @Override
    public void onBindViewHolder(final ViewHolder holder, final int position) {
        // - get element from your dataset at this position
        // - replace the contents of the view with that element
        final Song currSong = songs.get(position);
        if (currSong == null) {
            holder.mainLayout.setVisibility(View.GONE);
        } else {
            holder.mainLayout.setVisibility(View.VISIBLE);

            // Signed distance from the playing song: 0 is the current row, positive rows come
            // later, negative rows were already played. For example position 7 with
            // playlistPosition 5 gives 2.
            int inQueue = position - playlistPosition;

            holder.tvTitle.setText(currSong.getTitle());
            if (currSong.getArtist().equals("<unknown>")) {
                holder.tvArtist.setText("Unknown Artist");
            } else {
                holder.tvArtist.setText(currSong.getArtist());
            }
            // The duration is shown first, and the current row then overwrites it with "now".
            holder.tvTrackNum.setText(MusicInfo.showTimeFromMillis(currSong.getDuration()));


            // Each branch sets typeface, text colors and label background on all three views
            // because holders are recycled. Otherwise a row that once showed "now" would keep its
            // bold white styling.
            if (inQueue == 0) {
                holder.tvTrackNum.setText("now");
                holder.tvArtist.setTypeface(null, Typeface.BOLD);
                holder.tvTitle.setTypeface(null, Typeface.BOLD);
                holder.tvTrackNum.setTypeface(null, Typeface.BOLD);
                holder.tvTrackNum.setBackgroundColor(Color.WHITE);
                holder.tvTrackNum.setTextColor(Color.BLACK);
                holder.tvTitle.setTextColor(controlActivity.getResources().getColor(R.color.White));
                holder.tvArtist.setTextColor(controlActivity.getResources().getColor(R.color.White));
            } else if (inQueue > 0) {
                holder.tvTrackNum.setBackgroundColor(Color.TRANSPARENT);
                holder.tvTrackNum.setTypeface(null, Typeface.NORMAL);
                holder.tvTitle.setTypeface(null, Typeface.NORMAL);
                holder.tvArtist.setTypeface(null, Typeface.NORMAL);
                holder.tvTrackNum.setTextColor(controlActivity.getResources().getColor(R.color.BlackTextShade6));
                holder.tvTitle.setTextColor(controlActivity.getResources().getColor(R.color.White));
                holder.tvArtist.setTextColor(controlActivity.getResources().getColor(R.color.BlackTextShade6));
            } else {
                holder.tvTrackNum.setBackgroundColor(Color.TRANSPARENT);
                holder.tvTrackNum.setTypeface(null, Typeface.NORMAL);
                holder.tvTitle.setTypeface(null, Typeface.NORMAL);
                holder.tvArtist.setTypeface(null, Typeface.NORMAL);
                holder.tvTrackNum.setTextColor(controlActivity.getResources().getColor(R.color.BlackTextShade4));
                holder.tvTitle.setTextColor(controlActivity.getResources().getColor(R.color.BlackTextShade4));
                holder.tvArtist.setTextColor(controlActivity.getResources().getColor(R.color.BlackTextShade4));
            }

            String features = currSong.getFeatureString();
            if (features != null) {
                holder.feature.setVisibility(View.VISIBLE);
                holder.feature.setText(features);
            } else {
                holder.feature.setVisibility(View.GONE);
            }

            holder.queueItem.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    //Play the songs
                    ArrayList<Song> play = new ArrayList<>();
                    play.addAll(songs);
                    // The index is looked up when the row is clicked, so it still matches after
                    // drags that happened since binding.
                    aRepo.playList(play, songs.indexOf(currSong), false);
                }
            });

            //Handle touching
            holder.handleView.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    // Touch-down on the handle starts the drag right away. Returning false lets
                    // the event continue to other handlers.
                    if (MotionEventCompat.getActionMasked(event) == MotionEvent.ACTION_DOWN) {
                        mOnStartDragListener.onStartDrag(holder);
                    }
                    return false;
                }
            });
        }
    }


    // Return the size of your dataset (invoked by the layout manager)
    @Override
    public int getItemCount() {
        // Reports zero rows while no list has been given, for example when the constructor or
        // setList received null.
        return songs != null ? songs.size() : 0;
    }
}
