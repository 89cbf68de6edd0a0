/*
 * Shows albums in list cells with a cover sized to half the screen width, gives a fast scrollbar
 * the first letter of each row, and filters the rows by text. albums is the list being displayed
 * and allAlbums is the list passed to the constructor. filterAlbumsByName rebuilds albums from
 * allAlbums and redraws only when the result differs. Tapping a cover caches its bitmap in
 * PreloadRepo and starts AlbumDetailActivity with a shared-element transition. The launch is
 * skipped when there is no activity or it is finishing.
 */
package at.solmebex.amoledplayer.player.adapter.album;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.support.v4.app.ActivityOptionsCompat;
import android.support.v7.widget.RecyclerView;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import at.solmebex.amoledplayer.R;
import at.solmebex.amoledplayer.player.AlbumDetailActivity;
import at.solmebex.amoledplayer.player.entity.Album;
import at.solmebex.amoledplayer.player.entity.helper.CoverHolder;
import at.solmebex.amoledplayer.player.helper.GlobalFunctions;
import at.solmebex.amoledplayer.player.helper.Image.ImageUtil;
import at.solmebex.amoledplayer.player.helper.SharedPreferencesHelper;
import at.solmebex.amoledplayer.player.repository.PreloadRepo;

import com.turingtechnologies.materialscrollbar.INameableAdapter;

import java.util.ArrayList;

public class AlbumRecyclerAdapter extends RecyclerView.Adapter<AlbumRecyclerAdapter.ViewHolder>
        implements INameableAdapter {

    private ArrayList<Album> albums;
    private Activity controlActivity;
    private boolean showAlbumInfo = true;
    private PreloadRepo pRepo = PreloadRepo.getInstance();
    /**
     * Cover side in pixels. It stays 50 only without an activity; otherwise it is set to half the
     * screen width.
     */
    int size = 50;

    //For Searching
    private ArrayList<Album> allAlbums;

    public AlbumRecyclerAdapter(ArrayList<Album> albums,
                                Activity controlActivity) {
        this.albums = albums;
        // This is the same list object, not a copy. The first filter swaps albums for a new list
        // and leaves allAlbums as the unfiltered source.
        this.allAlbums = albums; //Full list kept for searching
        this.controlActivity = controlActivity;

        if (controlActivity != null) {
            this.showAlbumInfo = SharedPreferencesHelper.getPref_show_album_info(
                    controlActivity);

            DisplayMetrics displayMetrics = controlActivity.getResources().getDisplayMetrics();
            // Converts the screen width from pixels to dp. For example, 1080 px at density 3.0
            // gives 360 dp.
            float dpWidth = displayMetrics.widthPixels / displayMetrics.density;

            // Math.round on a float returns an int, so the halving is integer division. 361 dp
            // gives 180 dp, which is then converted back to pixels for the cover.
            size = GlobalFunctions.dpToPx((Math.round(dpWidth)/2),controlActivity.getApplicationContext());
        }
    }

    @Override
    public Character getCharacterForElement(int element) {
        try {
            if(albums.size() > element) {
                return albums.get(element).getAlbumName().charAt(0);
            } else {
                return ' ';
            }
        } catch (Exception e) {
            Log.e("AlbumRecyclerAdapter","Could not get first Character of element " + element);
        }
        return ' ';
    }


    /**
     * Unlike the home adapter, this accepts null. The click handler checks for it, but creating
     * and binding views need a non-null activity.
     */
    public void setControlActivity(Activity controlActivity) {
        this.controlActivity = controlActivity;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent,
                                         int viewType) {

        // Inflates with controlActivity's inflater, so this field must be set before the
        // RecyclerView creates rows.
        View albumLay = controlActivity.getLayoutInflater().inflate(
                R.layout.item_album, parent, false);


        ViewHolder vh = new ViewHolder(albumLay);
        return vh;
    }


    @Override
    public void onBindViewHolder(final ViewHolder holder, int position) {

        final Album currAlbum = albums.get(position);
        if (currAlbum == null) {
            // A null album collapses its row. Filtering keeps null entries, so they stay hidden in
            // every filtered view.
            holder.mainLayout.setVisibility(View.GONE);

        } else {
            holder.mainLayout.setVisibility(View.VISIBLE);
            holder.artist.setText(currAlbum.getArtistName());
            holder.album.setText(currAlbum.getAlbumName());

            final CoverHolder cholder = new CoverHolder();
            cholder.context = controlActivity.getApplicationContext();
            cholder.imageView = holder.cover;
            cholder.album_id = currAlbum.getId();

            cholder.width = size;
            cholder.height = size;

            // The cover is loaded as a square of size pixels through the quick Picasso path in
            // ImageUtil.
            ImageUtil.setPicassoArtworkQuick(cholder);

            final View transitionView = holder.coverHolder;

            // The preference is fixed per adapter, so hiding the info block without ever
            // re-showing it is consistent across recycled holders.
            if (!showAlbumInfo) {
                holder.albumInfo.setVisibility(View.GONE);
            }


            holder.coverHolder.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    //Preload Image for next activity :)
                    if (holder.cover != null) {
                        BitmapDrawable dCover = (BitmapDrawable) holder.cover.getDrawable();
                        if (dCover != null) {
                            Bitmap cover = dCover.getBitmap();
                            pRepo.setPreloadedSingleBitmap(cover);
                        }
                    }

                    // Starting an activity without one, or from one that is finishing, is skipped,
                    // so a tap while leaving does nothing.
                    if (controlActivity != null) {
                        Intent intent = new Intent(controlActivity, AlbumDetailActivity.class);
                        intent.putExtra(AlbumDetailActivity.EXTRA_ALBUM,
                                "" + currAlbum.getId());
                        final ActivityOptionsCompat options = ActivityOptionsCompat.
                                makeSceneTransitionAnimation(controlActivity,
                                        transitionView,
                                        "albumCover");

                        // isFinishing is checked only at tap time, after the intent and transition
                        // options are built.
                        if (!controlActivity.isFinishing()) {
                            controlActivity.startActivity(
                                    intent, options.toBundle());
                        }
                    }
                }
            });
        }

    }


    @Override
    public int getItemCount() {
        return albums.size();
    }


    /**
     * Here coverHolder is typed as a plain View, so the item layout may use any view type for it.
     */
    public static class ViewHolder extends RecyclerView.ViewHolder {
        public View mainLayout;
        public TextView artist, album;
        public ImageView cover;
        public View coverHolder;
        public View albumInfo;

        public ViewHolder(View albumLay) {
            super(albumLay);

            mainLayout = albumLay;
            artist = (TextView) itemView.findViewById(R.id.tv_artistname);
            album = (TextView) itemView.findViewById(R.id.tv_albumname);
            cover = (ImageView) itemView.findViewById(R.id.ivCover);
            coverHolder = itemView.findViewById(R.id.coverHolder);
            albumInfo = itemView.findViewById(R.id.album_info);

        }
    }

    /**
     * Matching is a case-insensitive substring test on album name or artist name. For example,
     * "ab" matches "Abbey Road". An empty filter matches every album, which restores the full list
     * as a new list. A null filter throws NullPointerException.
     */
    public void filterAlbumsByName(String filter) {
        ArrayList<Album> filtered = new ArrayList<Album>();
        for(Album a : allAlbums) {
            // A null album is kept as its hidden row; an album whose name or artist name is null
            // throws NullPointerException here.
            if(a == null || a.getAlbumName().toLowerCase().contains(filter.toLowerCase()) || a.getArtistName().toLowerCase().contains(filter.toLowerCase())) {
                filtered.add(a);
            }
        }
        // ArrayList.equals compares elements in order, so typing that yields the same matches
        // causes no redraw.
        if(!filtered.equals(albums)) {
            albums = filtered;
            notifyDataSetChanged();
        }
    }
}
