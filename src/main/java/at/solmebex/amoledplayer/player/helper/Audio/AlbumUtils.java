/*
 * Keeps a process-wide cache of albums read from the MediaStore albums table. reloadAlbumList
 * queries the provider through loadAlbumList and rebuilds both albumList and the id-keyed
 * albumMap, and the lookup methods then read that shared state. Lookups by id go through albumMap,
 * while scans by artist key go over albumList, so reloadAlbumList must run before either finds
 * anything. getLatestAddedAlbums joins the recent songs from SongUtils with albumMap.
 */
package at.solmebex.amoledplayer.player.helper.Audio;

import android.Manifest;
import android.content.ContentResolver;
import android.content.Context;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;
import android.support.annotation.Nullable;
import android.support.v4.content.ContextCompat;

import at.solmebex.amoledplayer.player.entity.Album;
import at.solmebex.amoledplayer.player.entity.Song;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;

public class AlbumUtils {
    private static ArrayList<Album> albumList = new ArrayList<>();
    /**
     * Index of albumList by album id, rebuilt only in reloadAlbumList; addAlbum appends to the
     * list without touching this map.
     */
    private static HashMap<Long, Album> albumMap = new HashMap<>();
    static int PERMISSION_READ_STORAGE = -1;

    public static ArrayList<Album> getAlbumList() {
        return albumList;
    }

    public static void addAlbum(Album a) {
        albumList.add(a);
    }

    /**
     * Returns a fresh list and leaves the cache alone. The list is empty without read-storage
     * permission, or when the query returns no cursor or no rows. Rows arrive sorted by album
     * title, case-insensitively, through the query's sort order.
     */
    public static ArrayList<Album> loadAlbumList(Context act) {
        ArrayList<Album> result = new ArrayList<>();
        if (ContextCompat.checkSelfPermission(act,
                Manifest.permission.READ_EXTERNAL_STORAGE)
                == PackageManager.PERMISSION_GRANTED) {
            ContentResolver musicResolver = act.getContentResolver();
            Uri musicUri = MediaStore.Audio.Albums.EXTERNAL_CONTENT_URI;
            String sortOrder = "album COLLATE NOCASE ASC";
            Cursor musicCursor = musicResolver.query(musicUri, null, null, null, sortOrder);

            if (musicCursor != null && musicCursor.moveToFirst()) {
                //get columns
                int idColumn = musicCursor.getColumnIndex
                        ("_id");
                int nameColumn = musicCursor.getColumnIndex
                        ("album");
                int artistColumn = musicCursor.getColumnIndex
                        ("artist");
                int artistKeyColumn = musicCursor.getColumnIndex
                        ("artist_key");
                //add albums to list
                do {
                    long thisId = musicCursor.getLong(idColumn);
                    String thisName = musicCursor.getString(nameColumn);
                    String thisArtist = musicCursor.getString(artistColumn);
                    String thisArtistKey = musicCursor.getString(artistKeyColumn);
                    Album a = new Album();
                    a.setId(thisId);
                    a.setAlbumName(thisName);
                    a.setArtistName(thisArtist);
                    a.setArtistKey(thisArtistKey);
                    result.add(a);
                } while (musicCursor.moveToNext());
            }
            if (musicCursor != null) {
                musicCursor.close();
            }
        } else {
            System.out.println("no permission");
        }
        return result;
    }

    public static void reloadAlbumList(Context act) {
        albumList = AlbumUtils.loadAlbumList(act);
        albumMap = new HashMap<>();
        for (Album a : albumList) {
            albumMap.put(a.getId(), a);
        }
    }

    /**
     * Sorts the given list in place by Album's natural order and returns that same list object.
     */
    public static ArrayList<Album> orderAlbumsByName(ArrayList<Album> input) {
        Collections.sort(input);
        return input;
    }

    @Nullable
    public static Album getAlbumByAlbumId(long id) {
        return albumMap.get(id);
    }

    /**
     * Linear scan of albumList that keeps albums whose artist key equals the argument exactly, in
     * cache order.
     */
    public static ArrayList<Album> getAlbumsByArtistKey(String artistKey) {
        ArrayList<Album> result = new ArrayList<>();
        for (Album a : albumList) {
            if (a.getArtistKey().equals(artistKey)) {
                result.add(a);
            }
        }
        return result;
    }

    /**
     * Walks the songs from SongUtils.getLatestAddedSongs in their given order, collecting distinct
     * album ids until count of them are held. For album ids 5, 5, 7, 9 and a count of 2, it
     * collects 5 and 7. A count of zero or less collects nothing. Ids missing from albumMap are
     * dropped, so the result can be shorter than count.
     */
    public static ArrayList<Album> getLatestAddedAlbums(int count) {
        ArrayList<Song> sortedSongs = SongUtils.getLatestAddedSongs();

        ArrayList<Long> albumIdList = new ArrayList<>();
        for (int i = 0; i < sortedSongs.size(); i++) {
            if (albumIdList.size() < count) {
                long albumId = sortedSongs.get(i).getAlbumId();
                if (!albumIdList.contains(albumId)) {
                    albumIdList.add(albumId);
                }
            } else {
                break;
            }
        }

        ArrayList<Album> newestAlbums = new ArrayList<>();
        for (long id : albumIdList) {
            Album a = AlbumUtils.getAlbumByAlbumId(id);
            if (a != null) {
                newestAlbums.add(a);
            }
        }

        return newestAlbums;
    }
}
