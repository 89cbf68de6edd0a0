/*
 * Pairs an id with a picture, its URI and a color. loadVibrantColorFromPicture fills color from
 * ColorUtils.getDominantColor, so picture must be set first.
 */
package at.solmebex.amoledplayer.player.entity.helper;

import android.graphics.Bitmap;
import android.net.Uri;

import at.solmebex.amoledplayer.player.helper.Image.ColorUtils;

public class BitmapColor {
    public int color;
    public long id;
    public Bitmap picture;
    public Uri pictureUri;

    public void loadVibrantColorFromPicture() {
        this.color = ColorUtils.getDominantColor(this.picture);
    }
}
