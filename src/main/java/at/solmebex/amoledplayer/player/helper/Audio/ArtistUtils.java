/*
 * Keeps a process-wide cache of artists read from the MediaStore artists table, including each
 * artist's album and track counts. reloadArtistList fills the cache through loadArtistList and
 * then sorts it. The two lookups scan that cached list, so they return null until a reload has
 * run.
 */
package at.solmebex.amoledplayer.player.helper.Audio;

import android.Manifest;
import android.content.ContentResolver;
import android.content.Context;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;
import android.support.v4.content.ContextCompat;

import at.solmebex.amoledplayer.player.entity.Artist;

import java.util.ArrayList;
import java.util.Collections;

public class ArtistUtils {
    private static ArrayList<Artist> artistList = new ArrayList<>();

    public static ArrayList<Artist> getArtistList() {
        return artistList;
    }

    public static void addArtist(Artist a) {
        artistList.add(a);
    }

    /**
     * Builds a new list without touching the cache. The list stays empty without read-storage
     * permission, or when the provider returns no cursor or no rows, and any returned cursor is
     * closed before returning.
     */
    public static ArrayList<Artist> loadArtistList(Context act) {
        ArrayList<Artist> result = new ArrayList<>();
        if (ContextCompat.checkSelfPermission(act,
                Manifest.permission.READ_EXTERNAL_STORAGE)
                == PackageManager.PERMISSION_GRANTED) {
            ContentResolver musicResolver = act.getContentResolver();
            Uri musicUri = MediaStore.Audio.Artists.EXTERNAL_CONTENT_URI;
            String sortOrder = "_id=?";
            Cursor musicCursor = musicResolver.query(musicUri, null, null, null, sortOrder);

            if (musicCursor != null && musicCursor.moveToFirst()) {
                //get columns
                int idColumn = musicCursor.getColumnIndex
                        ("_id");
                int nameColumn = musicCursor.getColumnIndex
                        ("artist");
                int keyColumn = musicCursor.getColumnIndex
                        ("artist_key");
                int albumNumColumn = musicCursor.getColumnIndex
                        ("number_of_albums");
                int trackNumColumn = musicCursor.getColumnIndex
                        ("number_of_tracks");
                //add artists to list
                do {
                    long thisId = musicCursor.getLong(idColumn);
                    String thisName = musicCursor.getString(nameColumn);
                    String thisKey = musicCursor.getString(keyColumn);
                    int thisTrackNum = musicCursor.getInt(trackNumColumn);
                    int thisAlbumNum = musicCursor.getInt(albumNumColumn);
                    Artist a = new Artist();
                    a.setArtistId(thisId);
                    a.setArtistName(thisName);
                    a.setArtistKey(thisKey);
                    a.setAlbumCount(thisAlbumNum);
                    a.setTrackCount(thisTrackNum);
                    result.add(a);
                } while (musicCursor.moveToNext());
            }
            if (musicCursor != null) {
                musicCursor.close();
            }
        }
        return result;
    }

    /**
     * Replaces the cached list with a freshly loaded one sorted by Artist's natural order. The
     * previous list object is left as it was, so a caller still holding it from getArtistList does
     * not see the new data.
     */
    public static void reloadArtistList(Context act) {
        artistList = orderArtistsByName(ArtistUtils.loadArtistList(act));
    }

    /**
     * Sorts the artists in place by Artist's natural order.
     */
    public static ArrayList<Artist> orderArtistsByName(ArrayList<Artist> input) {
        Collections.sort(input);
        return input;
    }

    /**
     * Linear scan that returns the first cached artist whose key equals the argument exactly, or
     * null when none matches.
     */
    public static Artist getArtistByArtistKey(String key) {
        for (Artist artist : artistList) {
            if (artist.getArtistKey().equals(key)) {
                return artist;
            }
        }
        return null;
    }

    /**
     * Same scan, but matched on the MediaStore artist id; returns null when the cache holds no
     * such artist.
     */
    public static Artist getArtistByArtistId(long id) {
        for (Artist artist : artistList) {
            if (artist.getArtistId() == id) {
                return artist;
            }
        }
        return null;
    }
}
