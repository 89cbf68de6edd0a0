/*
 * Mutable bundle of public fields holding an album id, a context, a target width and height, a
 * bitmap, an image URI and an ImageView.
 */
package at.solmebex.amoledplayer.player.entity.helper;

import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;
import android.widget.ImageView;

public class CoverHolder {
    public long album_id;
    public Context context;
    public int width;
    public int height;
    public Bitmap cover;
    public Uri imageUri;
    public ImageView imageView;
}
