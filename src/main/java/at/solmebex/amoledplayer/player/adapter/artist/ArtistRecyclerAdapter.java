package at.solmebex.amoledplayer.player.adapter.artist;

import android.app.Activity;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import at.solmebex.amoledplayer.R;
import at.solmebex.amoledplayer.player.ArtistDetailActivity;
import at.solmebex.amoledplayer.player.entity.Artist;
import at.solmebex.amoledplayer.player.helper.GlobalFunctions;

import java.util.ArrayList;

/**
 * Adapter for the artist list; keeps the full list alongside the currently shown, name-filtered
 * list.
 */
public class ArtistRecyclerAdapter extends RecyclerView.Adapter<ArtistRecyclerAdapter.ViewHolder> {

    private Activity controlActivity;
    private ArrayList<Artist> artists;
    private ArrayList<Artist> allArtists;

    int size = 50;

    public ArtistRecyclerAdapter(ArrayList<Artist> artists, Activity controlActivity) {

        this.artists = artists;
        // Both fields start as the same list object; filtering only ever replaces artists with a
        // new list, so allArtists stays the unfiltered source.
        this.allArtists = artists;
        this.controlActivity = controlActivity;
        // Holds 35 dp converted to pixels for this device, replacing the default of 50.
        size = GlobalFunctions.dpToPx(35,controlActivity.getApplicationContext());
    }

    // Provide a reference to the views for each data item
    // Complex data items may need more than one view per item, and
    // you provide access to all the views for a data item in a view holder
    public static class ViewHolder extends RecyclerView.ViewHolder {
        public LinearLayout mainLayout;
        public View artistItem;
        public TextView tvSongCount;
        public TextView tvAlbumCount;
        public TextView tvArtistName;
        public ViewHolder(LinearLayout artistLay) {
            super(artistLay);
            mainLayout = artistLay;
            artistItem = artistLay.findViewById(R.id.artistItem);
            tvSongCount = (TextView)artistLay.findViewById(R.id.tvSongCount);
            tvAlbumCount = (TextView)artistLay.findViewById(R.id.tvAlbumCount);
            tvArtistName = (TextView)artistLay.findViewById(R.id.tvArtistName);

        }
    }


    // Create new views (invoked by the layout manager)
    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent,
                                                   int viewType) {

        LinearLayout artistLay =  (LinearLayout) controlActivity.getLayoutInflater().inflate(R.layout.item_artist, parent, false);

        ViewHolder vh = new ViewHolder(artistLay);
        return vh;
    }

    // Replace the contents of a view (invoked by the layout manager)
    @Override
    public void onBindViewHolder(final ViewHolder holder, int position) {
        final Artist currArtist = artists.get(position);

        // A null entry is bound as a hidden row rather than skipped, so positions still match the
        // list.
        if (currArtist == null) {
            holder.mainLayout.setVisibility(View.GONE);
        } else {
            holder.mainLayout.setVisibility(View.VISIBLE);

            holder.tvArtistName.setText(currArtist.getArtistName());
            holder.tvAlbumCount.setText(currArtist.getAlbumCount()+" albums");
            holder.tvSongCount.setText(currArtist.getTrackCount()+" tracks");


            // The listener is reset on every bind because recycled holders would otherwise open
            // the artist they showed before.
            holder.artistItem.setOnClickListener(new View.OnClickListener(){

                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(controlActivity, ArtistDetailActivity.class);
                    intent.putExtra(ArtistDetailActivity.EXTRA_ARTIST, currArtist.getArtistKey());
                    controlActivity.startActivity(intent);
                }
            });
        }
    }

    // Return the size of your dataset (invoked by the layout manager)
    @Override
    public int getItemCount() {
        return artists.size();
    }


    /**
     * Case-insensitive substring match on the artist name; an empty filter matches every artist
     * and restores the full list. A null entry is kept, as the hidden row it is bound as.
     */
    public void filterArtistsByName(String filter) {

        ArrayList<Artist> newList = new ArrayList<>();
        for (Artist s: allArtists) {
            if (s == null || s.getArtistName().toLowerCase().contains(filter.toLowerCase())) {
                newList.add(s);
            }
        }
        // Skips the full refresh when the filtered result equals the list already shown, for
        // example when typing keeps the same matches.
        if (!newList.equals(this.artists)) {
            this.artists = newList;
            notifyDataSetChanged();
        }

    }
}
