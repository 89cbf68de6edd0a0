package at.solmebex.amoledplayer.player.helper.Image;

import android.app.Activity;
import android.content.ContentUris;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.widget.ImageView;

import at.solmebex.amoledplayer.R;
import at.solmebex.amoledplayer.player.entity.helper.CoverHolder;

import com.squareup.picasso.Picasso;
import com.squareup.picasso.RequestCreator;
import com.squareup.picasso.Transformation;

import java.io.InputStream;

/**
 * Loads album covers from the media store, into views through Picasso or as bitmaps.
 */
public class ImageUtil {
    /**
     * Longest side of a compressed cover, in pixels.
     */
    private static final int COMPRESSED_SIZE = 512;

    /**
     * Smaller and blurred, for backgrounds: shrunk to 16 px and scaled back up.
     */
    public static final Transformation resizeBlurTransformation = new ResizeTransformation(256, 16);
    /**
     * The size of the notification's cover.
     */
    public static final Transformation resizeSmallTransformation = new ResizeTransformation(128, 0);
    /**
     * The size of the covers in previews.
     */
    public static final Transformation resizePreviewsTransformation = new ResizeTransformation(256, 0);

    public static Uri getAlbumArtworkUri(long albumId) {
        // The album id is appended to the media store's album art path: id 42 gives
        // .../albumart/42.
        return ContentUris.withAppendedId(Uri.parse("content://media/external/audio/albumart"), albumId);
    }

    public static boolean doesFileExist(Context context, Uri uri) {
        try {
            // Opening the stream is the test. A missing cover throws here, and that counts as not
            // existing.
            InputStream in = context.getContentResolver().openInputStream(uri);
            if (in == null)
                return false;
            in.close();
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * The full-size picture, or null when there is none.
     */
    public static Bitmap getBitmapFromUri(Context context, Uri uri) {
        try {
            InputStream in = context.getContentResolver().openInputStream(uri);
            if (in == null)
                return null;
            // decodeStream returns null for data it cannot decode, and that null is returned.
            Bitmap bitmap = BitmapFactory.decodeStream(in);
            in.close();
            return bitmap;
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * The picture decoded at a reduced size (longest side near COMPRESSED_SIZE); a picture that
     * cannot be decoded gives the placeholder.
     */
    public static Bitmap getCompressedBitmapFromUri(Context context, Uri uri) {
        Bitmap bitmap = null;
        try {
            BitmapFactory.Options bounds = new BitmapFactory.Options();
            // The first pass reads only the dimensions; no pixels are allocated.
            bounds.inJustDecodeBounds = true;
            // A null stream throws on close and, like any other failure, ends in the placeholder.
            InputStream in = context.getContentResolver().openInputStream(uri);
            BitmapFactory.decodeStream(in, null, bounds);
            in.close();

            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inSampleSize = 1;
            int longest = Math.max(bounds.outWidth, bounds.outHeight);
            // Doubles while the result stays at least 512 px: 2000 px gives 2 (1000 px), 1024
            // gives 2 (512 px), 1023 gives 1.
            while (longest / (options.inSampleSize * 2) >= COMPRESSED_SIZE) {
                options.inSampleSize *= 2;
            }
            in = context.getContentResolver().openInputStream(uri);
            bitmap = BitmapFactory.decodeStream(in, null, options);
            in.close();
        } catch (Exception e) {
            bitmap = null;
        }
        // On the fallback this method blocks on Picasso as well, so it must run off the main
        // thread.
        return bitmap != null ? bitmap : getCompressedPlaceholderPicasso(context);
    }

    /**
     * The empty_album placeholder as a bitmap. Picasso's get() blocks, so this must run off the
     * main thread.
     */
    public static Bitmap getCompressedPlaceholderPicasso(Context context) {
        try {
            Bitmap placeholder = Picasso.with(context).load(R.drawable.empty_album)
                    .resize(COMPRESSED_SIZE, COMPRESSED_SIZE).get();
            if (placeholder != null)
                return placeholder;
        } catch (Exception e) {
            // decoded directly below
        }
        // Here the placeholder comes at full resource size, unlike the Picasso path, which resizes
        // it to COMPRESSED_SIZE.
        return BitmapFactory.decodeResource(context.getResources(), R.drawable.empty_album);
    }

    /**
     * Loads the holder's album cover into its view at the holder's size, fading it in.
     */
    public static void loadCoverInImageView(CoverHolder holder) {
        // Picasso cancels an earlier request into the same view, so a reused view ends up with its
        // latest cover.
        coverRequest(holder.context, holder.album_id, holder.width, holder.height).into(holder.imageView);
    }

    public static void loadCoverInImageView(Activity activity, long albumId, ImageView imageView, int size) {
        coverRequest(activity, albumId, size, size).into(imageView);
    }

    /**
     * Like loadCoverInImageView, without the fade, for rows that are bound often.
     */
    public static void setPicassoArtworkQuick(CoverHolder holder) {
        coverRequest(holder.context, holder.album_id, holder.width, holder.height).noFade().into(holder.imageView);
    }

    private static RequestCreator coverRequest(Context context, long albumId, int width, int height) {
        // The placeholder shows while loading and on error, as for an album without art.
        // centerCrop needs resize, and width and height must not both be 0.
        return Picasso.with(context)
                .load(getAlbumArtworkUri(albumId))
                .placeholder(R.drawable.empty_album)
                .error(R.drawable.empty_album)
                .resize(width, height)
                .centerCrop();
    }

    /**
     * Scales a cover to a square of the given size; with a blur size above 0 it is first shrunk
     * to that size, so scaling it back up blurs it.
     */
    private static class ResizeTransformation implements Transformation {
        private final int size;
        private final int blurSize;

        ResizeTransformation(int size, int blurSize) {
            this.size = size;
            this.blurSize = blurSize;
        }

        @Override
        public Bitmap transform(Bitmap source) {
            Bitmap result = source;
            if (blurSize > 0) {
                // Filtered scaling down to blurSize averages each area; scaling back up to size
                // spreads these averages into the blur.
                result = Bitmap.createScaledBitmap(result, blurSize, blurSize, true);
            }
            result = Bitmap.createScaledBitmap(result, size, size, true);
            // Picasso wants the source recycled when a new bitmap is returned. createScaledBitmap
            // can return the source itself when nothing changes, and then it must stay.
            if (result != source) {
                source.recycle();
            }
            return result;
        }

        @Override
        public String key() {
            // Picasso uses this key for caching, so it must change whenever size or blurSize
            // changes: "resize(256,16)".
            return "resize(" + size + "," + blurSize + ")";
        }
    }
}
