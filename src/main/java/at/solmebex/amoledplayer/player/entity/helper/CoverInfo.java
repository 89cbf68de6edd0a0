/*
 * Public fields for one album's cover in four bitmap variants, a URI, a dominant color defaulting
 * to -1 and an isEmpty flag defaulting to false.
 */
package at.solmebex.amoledplayer.player.entity.helper;

import android.graphics.Bitmap;
import android.net.Uri;

public class CoverInfo {

    public long albumId;
    public Bitmap cover;
    public Bitmap smallCover;
    public Bitmap blurCover;
    public Bitmap previewCover;

    public int dominantColor = -1;

    public boolean isEmpty = false;

    public Uri pictureUri;
}
