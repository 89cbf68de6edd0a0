/*
 * Holds preloaded bitmaps and a one-shot boolean flag in a single instance that is created when
 * the class loads. The single bitmap and the flag are consumed on read: each get clears the bitmap
 * to null or resets the flag to true. The screen bitmap list is started with newPreload, filled
 * with addPreloadedScreenBitmap, and read without being cleared.
 */
package at.solmebex.amoledplayer.player.repository;

import android.graphics.Bitmap;

import java.util.ArrayList;

public class PreloadRepo {

    /**
     * Created eagerly at class initialisation, so getInstance never returns null.
     */
    private static PreloadRepo ourInstance = new PreloadRepo();
    private Bitmap preloadedSingleBitmap;
    private boolean extraInfo_showAllDetails = true;
    private ArrayList<Bitmap> preloadedScreenBitmap = new ArrayList<>();

    public static PreloadRepo getInstance() {
        return ourInstance;
    }

    private PreloadRepo() {
    }

    public void setPreloadedSingleBitmap(Bitmap bitmap) {
        preloadedSingleBitmap = bitmap;
    }

    public Bitmap getPreloadedSingleBitmap() {
        // Returned once only: a second call without a new set returns null.
        Bitmap toReturn = preloadedSingleBitmap;
        preloadedSingleBitmap = null;
        return toReturn;
    }

    public void setExtraInfo_showAllDetails(boolean show) {
        this.extraInfo_showAllDetails = show;
    }

    /**
     * Reading resets the flag, e.g. set(false), get gives false, the next get gives true.
     */
    public boolean getExtraInfo_showAllDetails() {
        boolean ret = extraInfo_showAllDetails;
        extraInfo_showAllDetails = true;
        return ret;
    }

    public void setPreloadedScreenBitmap(ArrayList<Bitmap> preload) {
        // Stores the caller's list reference, so later adds also appear in that caller's list.
        preloadedScreenBitmap = preload;
    }

    public ArrayList<Bitmap> getPreloadedScreenBitmap() {
        return preloadedScreenBitmap;
    }

    public void newPreload() {
        preloadedScreenBitmap = new ArrayList<>();
    }

    public void addPreloadedScreenBitmap(Bitmap pre) {
        preloadedScreenBitmap.add(pre);
    }
}
