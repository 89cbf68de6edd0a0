/*
 * Shows a short list of songs as small cover tiles, with each cover sized from the activity width.
 * Tapping a tile plays the whole list starting at that song. addNewSongTop pushes a song onto the
 * front and trims the tail. The list passed in is held by reference, so insertions and removals
 * also change the caller's list.
 */
package at.solmebex.amoledplayer.player.adapter.song;

import android.app.Activity;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import at.solmebex.amoledplayer.R;
import at.solmebex.amoledplayer.player.entity.Song;
import at.solmebex.amoledplayer.player.entity.helper.CoverHolder;
import at.solmebex.amoledplayer.player.helper.GlobalFunctions;
import at.solmebex.amoledplayer.player.helper.Image.ImageUtil;
import at.solmebex.amoledplayer.player.repository.AudioRepo;

import java.util.ArrayList;

public class SongSmallRecyclerAdapter extends RecyclerView.Adapter<SongSmallRecyclerAdapter.ViewHolder> {

    private ArrayList<Song> songs;
    private Activity controlActivity;
    private AudioRepo aRepo;

    /**
     * Pixel size used only when the constructor gets no activity.
     */
    int size = 250;

    public SongSmallRecyclerAdapter(ArrayList<Song> songs, Activity controlActivity) {
        this.songs = songs;
        this.controlActivity = controlActivity;
        aRepo = AudioRepo.getInstance(this.controlActivity);

        if (this.controlActivity != null) {
            // Takes the activity width divided by 2.5 and treats it as dp. For example, a width of
            // 1000 gives 400, which dpToPx then converts to pixels.
            int actWidth = (int) (GlobalFunctions.getActivityWidth(this.controlActivity) / 2.5);
            size = GlobalFunctions.dpToPx(actWidth, this.controlActivity.getApplicationContext());
        }
    }

    /**
     * A null is ignored, so an activity needed for inflating and loading covers is never cleared.
     */
    public void setControlActivity(Activity act) {
        if (act != null) this.controlActivity = act;
    }

    /**
     * Replaces the reference without copying, then rebinds every tile.
     */
    public void setSongs(ArrayList<Song> list) {
        this.songs = list;
        notifyDataSetChanged();
    }

    @Override
    public SongSmallRecyclerAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // create a new view
        View songLay = controlActivity.getLayoutInflater().inflate(R.layout.item_song_small, parent, false);
        ViewHolder vh = new ViewHolder(songLay);
        return vh;
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        final Song currSong = songs.get(position);
        if (currSong != null) {
            if (currSong.getTitle().equals("<unknown>")) holder.tvTitle.setText("Unknown Artist");
            else holder.tvTitle.setText(currSong.getTitle());

            holder.tvArtist.setText(currSong.getArtist());

            CoverHolder cholder = new CoverHolder();
            cholder.context = controlActivity.getApplicationContext();
            cholder.imageView = holder.ivCover;
            cholder.album_id = currSong.getAlbumId();
            cholder.width = size;
            cholder.height = size;
            ImageUtil.setPicassoArtworkQuick(cholder);

            holder.smallSongItem.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ArrayList<Song> play = new ArrayList<>();
                    play.addAll(songs);
                    // The index is looked up at click time, so it follows the current list. With
                    // duplicates it gives the first equal entry.
                    aRepo.playList(play, songs.indexOf(currSong));
                }
            });
        }
    }

    public void addNewSongTop(Song s) {
        // This mutates the shared list in place. Inserting at 0 shifts every existing tile down by
        // one.
        songs.add(0, s);
        notifyItemInserted(0);
        // At most one entry is dropped per call. With 8 songs, adding makes 9, the old last one at
        // index 8 is removed, and the size stays 8.
        if (songs.size() > 8) {
            songs.remove(8);
            notifyItemRemoved(8);
        }
    }

    @Override
    public int getItemCount() {
        return songs.size();
    }

    /**
     * Caches the item_song_small child views so binding does not search the layout again.
     */
    public static class ViewHolder extends RecyclerView.ViewHolder {
        public View mainLayout;
        public View smallSongItem;
        public TextView tvTitle;
        public TextView tvArtist;
        public ImageView ivCover;

        public ViewHolder(View songLay) {
            super(songLay);
            mainLayout = songLay;
            smallSongItem = songLay.findViewById(R.id.smallSongItem);
            tvTitle = (TextView) songLay.findViewById(R.id.tv_title);
            tvArtist = (TextView) songLay.findViewById(R.id.tv_artist);
            ivCover = (ImageView) songLay.findViewById(R.id.ivCover);
        }
    }
}
