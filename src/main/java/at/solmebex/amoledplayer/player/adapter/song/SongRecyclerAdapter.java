/*
 * Shows the full song list in a RecyclerView and supplies each row's first letter or added date to
 * a fast scrollbar. Two lists drive it: allSongs is the source for text filtering, and songs is
 * what is currently shown, after sorting or filtering. Song selection lives in the shared
 * SongSelectRepo singleton. A tap either toggles a song's selection, when anything is selected, or
 * plays the shown list from that row. A long press toggles the selection either way. Rows are kept
 * by song ID so a deselect from elsewhere can clear their highlight.
 */
package at.solmebex.amoledplayer.player.adapter.song;

import android.app.Activity;
import android.graphics.Color;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import at.solmebex.amoledplayer.R;
import at.solmebex.amoledplayer.player.entity.Song;
import at.solmebex.amoledplayer.player.entity.helper.CoverHolder;
import at.solmebex.amoledplayer.player.enums.SongFilter;
import at.solmebex.amoledplayer.player.helper.Audio.SongUtils;
import at.solmebex.amoledplayer.player.helper.GlobalFunctions;
import at.solmebex.amoledplayer.player.helper.Image.ImageUtil;
import at.solmebex.amoledplayer.player.helper.OptionsHelper;
import at.solmebex.amoledplayer.player.repository.AudioRepo;
import at.solmebex.amoledplayer.player.repository.SongSelectRepo;

import com.turingtechnologies.materialscrollbar.IDateableAdapter;
import com.turingtechnologies.materialscrollbar.INameableAdapter;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

public class SongRecyclerAdapter extends RecyclerView.Adapter<SongRecyclerAdapter.ViewHolder> implements INameableAdapter, IDateableAdapter {

    /**
     * Holds the rows in display order; setSongFilter and filterSongsByTrackname replace it with a
     * reordered or narrowed list.
     */
    private ArrayList<Song> songs;
    /**
     * Starts as the same list object as songs; filterSongsByTrackname always filters from here
     * rather than from the current view.
     */
    private ArrayList<Song> allSongs;
    private Activity controlActivity;
    private AudioRepo aRepo;

    /**
     * Chooses which field getCharacterForElement reads; the list is only reordered when
     * setSongFilter is called.
     */
    private SongFilter songFilter = SongFilter.NAME;

    /**
     * Maps a song ID to the row layout last bound for it, so the deselect listener can find a row
     * without knowing its position.
     */
    private HashMap<Long, View> songViews = new HashMap<>();

    final SongSelectRepo ssr;

    /**
     * Cover edge in pixels; 50 stays only when no activity is given, otherwise 60 dp is converted
     * to pixels.
     */
    int size = 50;

    public SongRecyclerAdapter(ArrayList<Song> songs, Activity controlActivity){
        this.songs = songs;
        allSongs = songs;
        this.controlActivity = controlActivity;
        aRepo = AudioRepo.getInstance(this.controlActivity);

        if(this.controlActivity != null) size = GlobalFunctions.dpToPx(60, this.controlActivity.getApplicationContext());

        ssr = SongSelectRepo.getInstance();

        // Deselects can come from outside this list, so the listener clears that row's gray and
        // rebinds every row to recompute highlights.
        SongSelectRepo.SongDeselectListener dsl = new SongSelectRepo.SongDeselectListener() {
            @Override
            public void onDeselectedSong(long songId) {
                final View tocolor = songViews.get(songId);
                if(tocolor != null)  tocolor.setBackgroundColor(Color.TRANSPARENT);
                SongRecyclerAdapter.this.notifyDataSetChanged();
            }
        };

        ssr.setDeselectSongListener(dsl);
    }

    @Override
    public Character getCharacterForElement(int element) {
        try{
            if(songs.size() > element) {
                // DATE_ADDED and any other filter fall back to the title. For example, with ARTIST
                // and an artist "Beatles" this returns 'B'. An empty string or a null field
                // throws, which is caught, so the scrollbar gets ' '.
                return (songFilter == SongFilter.NAME ? songs.get(element).getTitle().charAt(0) : (songFilter == SongFilter.ALBUM ? songs.get(element).getAlbum().charAt(0) : (songFilter == SongFilter.ARTIST ? songs.get(element).getArtist().charAt(0) : songs.get(element).getTitle().charAt(0))));
            }
        } catch(Exception e) {
            Log.e("AlbumRecyclerAdapter","Could not get first Character of element " + element);
        }
        return ' ';
    }

    @Override
    public Date getDateForElement(int element) {
        try{
            if(songs.size() > element) {
                // An index past the end, or any exception, ends with the current date returned
                // below.
                return songs.get(element).getDateAdded();
            }
        } catch(Exception e) {
            Log.e("AlbumRecyclerAdapter","Could not get first Character of element " + element);
        }

        return new Date();
    }

    public void setSongFilter(SongFilter filter){
        this.songFilter = filter;
        // Each known filter re-sorts songs by its field; a filter not listed here leaves the order
        // unchanged but still changes the scrollbar letter source.
        if(filter == SongFilter.DATE_ADDED) songs = SongUtils.orderSongsByDateAdded(songs);
        else if(filter == SongFilter.NAME) songs = SongUtils.orderSongsBySongname(songs);
        else if(filter == SongFilter.ALBUM) songs = SongUtils.orderSongsByAlbumname(songs);
        else if(filter == SongFilter.ARTIST) songs = SongUtils.orderSongsByArtistname(songs);
        notifyDataSetChanged();
    }


    @Override
    public SongRecyclerAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // create a new view
        LinearLayout songLay = (LinearLayout) controlActivity.getLayoutInflater().inflate(R.layout.item_song, parent, false);
        ViewHolder vh = new ViewHolder(songLay);
        return vh;
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        final Song currSong = songs.get(position);
        // Null entries stay in the list, since filtering keeps them, and are hidden instead of
        // removed.
        if(currSong == null) holder.mainLayout.setVisibility(View.GONE);
        else {
            holder.mainLayout.setVisibility(View.VISIBLE);
            // Recycled holders may still be gray from a previous song, so the background is reset
            // before the selection check below.
            holder.mainLayout.setBackgroundColor(Color.TRANSPARENT);
            // A title of exactly "<unknown>" is shown as a fixed label instead.
            if(currSong.getTitle().equals("<unknown>")) holder.tvTitle.setText("Unknown Artist");
            else holder.tvTitle.setText(currSong.getTitle());

            holder.tvArtist.setText(currSong.getArtist());

            CoverHolder cholder = new CoverHolder();
            cholder.context = controlActivity.getApplicationContext();
            cholder.imageView = holder.ivCover;
            cholder.album_id = currSong.getAlbumId();

            String features = currSong.getFeatureString();
            // The feature line is hidden when the song has no feature text, so it leaves no blank
            // gap.
            if (features != null) {
                holder.feature.setVisibility(View.VISIBLE);
                holder.feature.setText(features);
            } else {
                holder.feature.setVisibility(View.GONE);
            }


            cholder.width = size;
            cholder.height = size;
            ImageUtil.setPicassoArtworkQuick(cholder);

            // Outside selection mode the row keeps the transparent reset from above.
            if(ssr.somethingIsSelected()){
                if(ssr.isSongSelected(currSong)) holder.mainLayout.setBackgroundColor(Color.GRAY);
                else holder.mainLayout.setBackgroundColor(Color.TRANSPARENT);
            }

            // Captured at bind time. Playback gets a shallow copy of the shown list, so a later
            // sort or filter does not change the queue. Tapping the third row of a filtered list
            // starts at index 2 of that filtered list.
            final int pos = position;
            holder.songItem.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if(ssr.somethingIsSelected()){
                        if(ssr.isSongSelected(currSong)){
                            ssr.deselectSong(currSong);
                            holder.mainLayout.setBackgroundColor(Color.TRANSPARENT);
                        }
                        else {
                            ssr.selectSong(currSong);
                            holder.mainLayout.setBackgroundColor(Color.GRAY);
                        }
                    } else {
                        ArrayList<Song> play = new ArrayList<>();
                        play.addAll(songs);
                        aRepo.playList(play, pos);
                    }
                }
            });

            // Toggles selection even when nothing is selected yet, which makes this the way into
            // selection mode. Returning true consumes the press so the click handler does not also
            // fire.
            holder.songItem.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View view) {
                    if(ssr.isSongSelected(currSong)) {
                        ssr.deselectSong(currSong);
                        holder.mainLayout.setBackgroundColor(Color.TRANSPARENT);
                    }
                    else {
                        ssr.selectSong(currSong);
                        holder.mainLayout.setBackgroundColor(Color.GRAY);
                    }
                    return true;
                }
            });

            holder.btOptions.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    OptionsHelper.openOptions_Song_General(songs.get(position), controlActivity, holder.ivCover);
                }
            });

            // Registers this row so the deselect listener can clear it by song ID.
            songViews.put(currSong.getID(), holder.mainLayout);
        }
    }

    @Override
    public int getItemCount() {
        return songs.size();
    }

    /**
     * Matches case-insensitively on any substring of the title, so "love" matches "Lovely Day". An
     * empty filter matches every title, and null entries are always kept.
     */
    public void filterSongsByTrackname(String filter){
        ArrayList<Song> filtered = new ArrayList<>();
        for(Song s : allSongs){
            if(s == null || s.getTitle().toLowerCase().contains(filter.toLowerCase())) filtered.add(s);
        }
        // Rebinds only when the matches differ from the list shown, element by element.
        if(!filtered.equals(songs)){
            songs = filtered;
            notifyDataSetChanged();
        }
    }

    /**
     * Caches the item_song child views once per inflated row so binding skips repeated lookups.
     */
    public static class ViewHolder extends RecyclerView.ViewHolder{
        public LinearLayout mainLayout;
        public View songItem;
        public TextView tvTitle;
        public TextView tvArtist;
        public ImageView ivCover;
        public TextView feature;
        public View btOptions;
        public ViewHolder(LinearLayout songLay) {
            super(songLay);
            mainLayout = songLay;
            songItem = songLay.findViewById(R.id.songItem);
            tvTitle = (TextView) songLay.findViewById(R.id.tv_title);
            tvArtist = (TextView) songLay.findViewById(R.id.tv_artist);
            ivCover = (ImageView) songLay.findViewById(R.id.ivCover);
            feature = (TextView) songLay.findViewById(R.id.tv_feature);
            btOptions = songLay.findViewById(R.id.btOptions);
        }
    }
}
