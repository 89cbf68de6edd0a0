/*
 * Lists an album's songs, lets the user start playback from a tapped song, and supports
 * multi-selection through the shared SongSelectRepo, with selected rows drawn gray. When nothing
 * is selected, a tap plays a copy of the whole list from that position; otherwise it toggles that
 * song's selection. A long tap always toggles selection. songViews maps song IDs to the row last
 * bound for each, so the deselect listener set in the constructor can clear that row before
 * rebinding all rows. The options button opens the general song options for the row's song.
 */
package at.solmebex.amoledplayer.player.adapter.album;

import android.app.Activity;
import android.graphics.Color;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import at.solmebex.amoledplayer.R;
import at.solmebex.amoledplayer.player.entity.Song;
import at.solmebex.amoledplayer.player.helper.Audio.SongUtils;
import at.solmebex.amoledplayer.player.helper.OptionsHelper;
import at.solmebex.amoledplayer.player.repository.AudioRepo;
import at.solmebex.amoledplayer.player.repository.SongSelectRepo;

import java.util.ArrayList;
import java.util.HashMap;

public class AlbumSongRecyclerAdapter
        extends RecyclerView.Adapter<AlbumSongRecyclerAdapter.ViewHolder> {

    private ArrayList<Song> songs;
    private Activity controlActivity;
    private boolean hasTracknum;
    private AudioRepo aRepo;
    /**
     * Keyed by song ID. An entry may point to a row that has since been recycled for another song,
     * and the full rebind in the deselect listener repaints every row from the selection state
     * anyway.
     */
    private HashMap<Long,View> songViews = new HashMap<>();

    final SongSelectRepo ssr;



    public AlbumSongRecyclerAdapter(ArrayList<Song> songs,
                                    Activity controlActivity) {

        this.songs = songs;
        this.controlActivity = controlActivity;
        // Computed once from the whole list. If the check fails, the track number view is hidden
        // in every row.
        this.hasTracknum = SongUtils.hasTrackNums(songs);
        this.aRepo = AudioRepo.getInstance(controlActivity);

        ssr = SongSelectRepo.getInstance();


        // The listener is registered on the SongSelectRepo singleton, so deselections made
        // anywhere through it reach this adapter.
        SongSelectRepo.SongDeselectListener dsl = new SongSelectRepo.SongDeselectListener() {
            @Override
            public void onDeselectedSong(long songId) {



                View tocolor = songViews.get(songId);
                if (tocolor != null) {
                    tocolor.setBackgroundColor(Color.TRANSPARENT);
                }

                // Rebinds all rows. Each bind first resets the background and then grays only the
                // songs still selected.
                notifyDataSetChanged();


            }
        };

        ssr.setDeselectSongListener(dsl);



    }

    public ArrayList<Song> getSongs() {
        return songs;
    }

    @Override
    public AlbumSongRecyclerAdapter.ViewHolder onCreateViewHolder(ViewGroup parent,
                                                                  int viewType) {
        //Inflate the layout

        LinearLayout songLay = (LinearLayout) controlActivity.getLayoutInflater().inflate(R.layout.item_album_song, parent, false);

        LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_album_song, parent, false);

        //Create and return a new Holder Obj
        AlbumSongRecyclerAdapter.ViewHolder vh = new AlbumSongRecyclerAdapter.ViewHolder(songLay);
        return vh;
    }

    @Override
    public void onBindViewHolder(final AlbumSongRecyclerAdapter.ViewHolder holder, final int position) {

        // A null song collapses its row instead of failing on getTitle.
        final Song currSong = songs.get(position);
        if (currSong == null) {
            holder.mainLayout.setVisibility(View.GONE);
        } else {
            holder.mainLayout.setVisibility(View.VISIBLE);

            //Reset Colour from previous Selects
            holder.mainLayout.setBackgroundColor(Color.TRANSPARENT);
            // A title equal to the literal "<unknown>" is replaced by fixed display text.
            if (currSong.getTitle().equals("<unknown>")){
                holder.tvTitle.setText("Unknown Artist");
            } else {
                holder.tvTitle.setText(currSong.getTitle());
            }

            holder.tvArtist.setText(currSong.getArtist());
            if (hasTracknum){
                holder.tvTrackNum.setText(""+currSong.getTrackNumDisplay());
            } else {
                holder.tvTrackNum.setVisibility(View.GONE);
            }

            // The feature view is set both ways here because its visibility depends on the song,
            // and a recycled holder may carry the previous state.
            String features = currSong.getFeatureString();
            if(features!=null){
                holder.feature.setVisibility(View.VISIBLE);
                holder.feature.setText(features);
            } else {
                holder.feature.setVisibility(View.GONE);
            }

            // Grayed only when the repo reports this song as selected. The transparent reset above
            // clears the color from earlier binds.
            if (ssr.somethingIsSelected() && ssr.isSongSelected(currSong)){
                holder.mainLayout.setBackgroundColor(Color.GRAY);
            }

            holder.albumSongItem.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    // While any selection exists, taps edit the selection instead of starting
                    // playback.
                    if (ssr.somethingIsSelected()){
                        if (ssr.isSongSelected(currSong)){
                            ssr.deselectSong(currSong);
                            holder.mainLayout.setBackgroundColor(Color.TRANSPARENT);
                        } else {
                            ssr.selectSong(currSong);
                            holder.mainLayout.setBackgroundColor(Color.GRAY);
                        }
                    } else {

                        //Pass a copy of the current list to the player

                        ArrayList<Song> play = new ArrayList<>();

                        // The copy keeps the same order, so the bound position still points at the
                        // tapped song when passed to playList.
                        play.addAll(songs);

                        aRepo.playList(play,position);
                    }
                }
            });

            holder.albumSongItem.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View view) {
                    // A long tap toggles selection even when nothing is selected, which is how a
                    // selection starts.
                    if (ssr.isSongSelected(currSong)){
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
                    // Uses the position captured at bind time to pick the song from the current
                    // list.
                    OptionsHelper.openOptions_Song_General(songs.get(position),controlActivity,null);
                }
            });

            // Recorded on every bind, so the map always holds the most recent row bound for this
            // song's ID.
            songViews.put(currSong.getID(),holder.mainLayout);
        }
    }

    @Override
    public int getItemCount() {
        return songs.size();
    }

    public static class ViewHolder extends RecyclerView.ViewHolder {
        public LinearLayout mainLayout;
        public View albumSongItem;
        public TextView tvTitle, tvArtist, tvTrackNum, feature;
        public View btOptions;

        public ViewHolder(LinearLayout songLay) {
            super(songLay);


            mainLayout = songLay;
            albumSongItem = songLay.findViewById(R.id.albumSongItem);
            tvTitle = (TextView) songLay.findViewById(R.id.tv_title);
            tvArtist = (TextView) songLay.findViewById(R.id.tv_artist);
            tvTrackNum = (TextView) songLay.findViewById(R.id.tvTrackNumber);
            feature = (TextView) songLay.findViewById(R.id.tv_feature);
            btOptions = songLay.findViewById(R.id.btOptions);

        }
    }
}
