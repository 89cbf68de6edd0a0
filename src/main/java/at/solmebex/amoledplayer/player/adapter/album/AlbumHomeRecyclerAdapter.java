/*
 * Binds a list of albums to small cells showing artist name, album name and a square cover, and
 * opens the album detail screen with a shared-element transition when a cover is tapped. The
 * constructor reads the album-info preference and works out the cover size from the activity.
 * onBindViewHolder hands a CoverHolder to ImageUtil to load the cover. The click handler stores
 * the bitmap currently shown in the PreloadRepo singleton, then starts AlbumDetailActivity with
 * the album id as a string extra. A null entry in the list gives a hidden row rather than an
 * exception.
 */
package at.solmebex.amoledplayer.player.adapter.album;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.support.v4.app.ActivityOptionsCompat;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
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

import java.util.ArrayList;

public class AlbumHomeRecyclerAdapter
        extends RecyclerView.Adapter<AlbumHomeRecyclerAdapter.ViewHolder> {

    private ArrayList<Album> albums;
    private Activity controlActivity;
    private PreloadRepo pRepo = PreloadRepo.getInstance();
    /**
     * Cover width and height in pixels. 50 is kept only when the constructor gets a null activity;
     * otherwise it becomes 120dp converted to pixels.
     */
    int size = 50;


    /**
     * Read once in the constructor, so a preference change made later has no effect on an existing
     * adapter.
     */
    private boolean showAlbumInfo = true;

    public AlbumHomeRecyclerAdapter(ArrayList<Album> albums,
                                    Activity controlActivity) {
        this.albums = albums;
        this.controlActivity = controlActivity;


        if (controlActivity != null) {
            this.showAlbumInfo = SharedPreferencesHelper.getPref_show_album_info(
                    controlActivity);

            size = GlobalFunctions.dpToPx(120,controlActivity.getApplicationContext());
        }
    }

    /**
     * A null argument is ignored and the previous activity stays, since inflation and the click
     * handler both dereference this field.
     */
    public void setControlActivity(final Activity act) {

        if (act != null) {
            this.controlActivity = act;
        }
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent,
                                         int viewType) {

        // Requires a non-null controlActivity, set either by the constructor or by
        // setControlActivity.
        View albumLay = controlActivity.getLayoutInflater().inflate(
                R.layout.item_album_small, parent, false);


        ViewHolder vh = new ViewHolder(albumLay);
        return vh;
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, int position) {

        Album currAlbum = albums.get(position);
        // A null album hides the whole cell with GONE, so it takes no space in the grid.
        if (currAlbum == null) {
            holder.mainLayout.setVisibility(View.GONE);

        } else {
            // Set back to VISIBLE because a recycled holder may have been hidden by a null entry
            // earlier.
            holder.mainLayout.setVisibility(View.VISIBLE);
            holder.artist.setText(currAlbum.getArtistName());
            holder.album.setText(currAlbum.getAlbumName());

            final CoverHolder cholder = new CoverHolder();
            cholder.context = controlActivity.getApplicationContext();
            cholder.imageView = holder.cover;
            cholder.album_id = currAlbum.getId();
            cholder.width = size;
            cholder.height = size;

            // Width and height are both size, so the cover is requested as a square of the
            // precomputed pixel size.
            ImageUtil.loadCoverInImageView(cholder);


            final View transitionView = holder.coverHolder;

            // showAlbumInfo is fixed for the adapter's life, so hiding the info block and never
            // showing it again gives the same result for every holder.
            if (!showAlbumInfo) {
                holder.albumInfo.setVisibility(View.GONE);
            }

            holder.coverHolder.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {



                    // The drawable shown at tap time is put into PreloadRepo before the new
                    // activity starts, so the detail screen can read the cover from there.
                    if (holder.cover != null) {
                        BitmapDrawable dCover = (BitmapDrawable) holder.cover.getDrawable();
                        if (dCover != null) {
                            Bitmap cover = dCover.getBitmap();
                            pRepo.setPreloadedSingleBitmap(cover);
                        }
                    }


                    // The album id goes in as a string built by concatenation. The name
                    // "albumCover" pairs transitionView with the view carrying that transition
                    // name in the started activity.
                    Intent intent = new Intent(controlActivity, AlbumDetailActivity.class);
                    intent.putExtra(AlbumDetailActivity.EXTRA_ALBUM,
                            "" + currAlbum.getId());
                    final ActivityOptionsCompat options = ActivityOptionsCompat.
                            makeSceneTransitionAnimation(controlActivity,
                                    transitionView,
                                    "albumCover");

                    controlActivity.startActivity(intent, options.toBundle());

                }
            });
        }

    }


    @Override
    public int getItemCount() {
        return albums.size();
    }

    /**
     * Looks up each child view once per inflated layout, so binding only sets values.
     */
    public static class ViewHolder extends RecyclerView.ViewHolder {
        public View mainLayout;
        public TextView artist, album;
        public ImageView cover;
        public FrameLayout coverHolder;
        public View albumInfo;

        public ViewHolder(View albumLay) {
            super(albumLay);

            mainLayout = albumLay;
            artist = (TextView) itemView.findViewById(R.id.tv_artistname);
            album = (TextView) itemView.findViewById(R.id.tv_albumname);
            cover = (ImageView) itemView.findViewById(R.id.ivCover);
            coverHolder = (FrameLayout) itemView.findViewById(R.id.coverHolder);
            albumInfo = itemView.findViewById(R.id.album_info);

        }
    }
}
