/*
 * Lists playlists, each row showing three preview covers, a name and a song count. Tapping the
 * cover area opens PlaylistDetailActivity for that playlist with a shared-element transition from
 * the covers, and a long press opens the playlist options. setPlaylistlist swaps in a whole new
 * list and rebinds, and null entries are bound as hidden rows. controlActivity inflates the rows,
 * loads covers and starts the detail screen, so it must be set before the first row is created.
 */
package at.solmebex.amoledplayer.player.adapter.playlist;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.app.ActivityOptionsCompat;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import at.solmebex.amoledplayer.R;
import at.solmebex.amoledplayer.player.PlaylistDetailActivity;
import at.solmebex.amoledplayer.player.entity.Playlist;
import at.solmebex.amoledplayer.player.helper.OptionsHelper;

import java.util.ArrayList;

public class PlaylistRecyclerAdapter extends RecyclerView.Adapter<PlaylistRecyclerAdapter.ViewHolder>  {

    /**
     * Replaced wholesale by setPlaylistlist. Rows read it by position, and getItemCount returns
     * its size.
     */
    private ArrayList<Playlist> playlistlist;

    /**
     * Used to inflate rows, load covers and launch activities. It is public and can be replaced
     * through setControlActivity.
     */
    public Activity controlActivity;

    /**
     * A null argument is ignored, so the current activity stays in use.
     */
    public void setControlActivity(Activity act) {
        if (act != null) {
            this.controlActivity = act;
        }
    }

    public void setPlaylistlist(ArrayList<Playlist> list) {
        // The new list is kept as given, and notifyDataSetChanged makes every visible row rebind
        // against it.
        this.playlistlist = list;
        this.notifyDataSetChanged();
    }

    public PlaylistRecyclerAdapter(ArrayList<Playlist> playlists, Activity controlActivity) {
        this.playlistlist = playlists;
        this.controlActivity = controlActivity;
    }

    // Provide a reference to the views for each data item
    public static class ViewHolder extends RecyclerView.ViewHolder {

        public View mainLayout;
        public TextView tvName;
        public TextView tvSongcount;
        public ImageView handleView;
        public ImageView ivCoverLeft;
        public ImageView ivCoverMid;
        public ImageView ivCoverRight;
        public View coverHolder;
        public ViewHolder(View mainLay) {
            super(mainLay);
            mainLayout = mainLay;
            tvName = (TextView)mainLay.findViewById(R.id.tv_playlistname);
            tvSongcount = (TextView)mainLay.findViewById(R.id.tv_songcount);
            handleView = (ImageView)mainLay.findViewById(R.id.handle);

            ivCoverLeft = (ImageView)mainLay.findViewById(R.id.ivPlaylistCoverLeft);
            ivCoverMid = (ImageView)mainLay.findViewById(R.id.ivPlaylistCoverMid);
            ivCoverRight = (ImageView)mainLay.findViewById(R.id.ivPlaylistCoverRight);
            coverHolder = mainLay.findViewById(R.id.coverHolder);
        }
    }


    // Create new views (invoked by the layout manager)
    @Override
    public PlaylistRecyclerAdapter.ViewHolder onCreateViewHolder(ViewGroup parent,
                                                                       int viewType) {

        View mainView = controlActivity.getLayoutInflater().inflate(R.layout.item_playlist, parent, false);

        PlaylistRecyclerAdapter.ViewHolder vh = new PlaylistRecyclerAdapter.ViewHolder(mainView);
        return vh;
    }

    // Replace the contents of a view (invoked by the layout manager)
    @Override
    public void onBindViewHolder(PlaylistRecyclerAdapter.ViewHolder holder, int position) {
        final Playlist curr = playlistlist.get(position);

        if (curr != null) {
            holder.mainLayout.setVisibility(View.VISIBLE);

            // The playlist fills the three cover views itself, using the activity.
            curr.loadPreviewCoverInImageViews(controlActivity,holder.ivCoverLeft,holder.ivCoverMid,holder.ivCoverRight);

            holder.tvName.setText(curr.getName());
            // A count of 12 shows "12 Songs". The word is always "Songs", including for a count of
            // 1.
            holder.tvSongcount.setText(curr.getSongCount() + " Songs");

            // Final copy, so the click listener can hand the cover area to the transition.
            final View transitionView = holder.coverHolder;

            holder.coverHolder.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(controlActivity, PlaylistDetailActivity.class);
                    // The playlist ID travels as a string under EXTRA_PLAYLIST, e.g. 42 becomes
                    // "42".
                    intent.putExtra(PlaylistDetailActivity.EXTRA_PLAYLIST,Long.toString(curr.getId()));
                    // The name "playlistCover" pairs this view with the view of the same
                    // transition name in the detail screen, and the framework animates between the
                    // two.
                    ActivityOptionsCompat options =
                            ActivityOptionsCompat.makeSceneTransitionAnimation(controlActivity,
                                    transitionView, "playlistCover");
                    controlActivity.startActivity(intent, options.toBundle());
                }
            });

            holder.coverHolder.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View view) {
                    OptionsHelper.openOptions_Playlist(curr, false, controlActivity);
                    // Returning true consumes the long press, so the click listener does not also
                    // fire.
                    return true;
                }
            });

        } else {
            // GONE collapses a null entry's row so it takes no space in the list.
            holder.mainLayout.setVisibility(View.GONE);
        }
    }

    // Return the size of your dataset (invoked by the layout manager)
    @Override
    public int getItemCount() {
        return playlistlist.size();
    }

}
