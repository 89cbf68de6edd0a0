/*
 * Reads the device's music entries from the MediaStore into Song objects and caches them in a
 * static list plus a map keyed by song id, then offers filters, sorts and a "feat." parser over
 * that cache. reloadSongList fills both fields, so lookups by id, the album and artist filters and
 * the recent-song lists find nothing until it has run. addSong and setSong change only the list,
 * so the map can fall out of step with it until the next reload. Most order helpers sort and
 * return the very list they are given, while getLatestAddedSongs sorts a copy. setFeaturing
 * rewrites a song's title and artist while collecting the names it removes.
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
import android.util.Log;

import at.solmebex.amoledplayer.player.entity.Album;
import at.solmebex.amoledplayer.player.entity.Song;
import at.solmebex.amoledplayer.player.helper.DatabaseFunctions;
import at.solmebex.amoledplayer.player.helper.SharedPreferencesHelper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedList;

public class SongUtils {
    /**
     * Shared cache that getSongList hands out directly, so a caller's changes to it are seen by
     * every other user; reloadSongList replaces it with a new list rather than clearing it.
     */
    private static ArrayList<Song> songList = new ArrayList<>();
    /**
     * Rebuilt from songList on each reload; if two songs share an id, the later one in the list
     * wins.
     */
    private static HashMap<Long,Song> songMap = new HashMap<>();

    public static ArrayList<Song> getSongList() {
        return songList;
    }

    /**
     * Appends to the list only; getSongById will not find this song until the map is rebuilt by
     * reloadSongList.
     */
    public static void addSong(Song s){
        songList.add(s);
    }

    /**
     * Replaces by position in the list only; an index outside 0..size-1 throws
     * IndexOutOfBoundsException, and the map keeps the old song.
     */
    public static void setSong(int index, Song s){
        songList.set(index, s);
    }

    /**
     * Builds and returns a fresh list without touching the static cache; the result is empty when
     * the storage permission is missing, the query returns null or no rows match.
     */
    public static ArrayList<Song> loadSongList(Context act){
        long start = System.nanoTime();
        ArrayList<Song> result = new ArrayList<>();
        if (ContextCompat.checkSelfPermission(act,
                Manifest.permission.READ_EXTERNAL_STORAGE)
                == PackageManager.PERMISSION_GRANTED) {
            ContentResolver musicResolver = act.getContentResolver();
            Uri musicUri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
            // Keeps only rows the MediaStore flags as music, so other audio types are excluded.
            String selection = MediaStore.Audio.Media.IS_MUSIC + "!= 0";
            // Case-insensitive ascending title order, so the returned list is alphabetical by
            // title.
            String sortOrder = MediaStore.Audio.Media.TITLE + " COLLATE NOCASE ASC";
            // A null projection asks for all columns, which is why each index is then looked up by
            // name.
            Cursor musicCursor =  musicResolver.query(musicUri, null, selection, null, sortOrder);
            // moveToFirst returns false for zero rows, which skips the loop and leaves the result
            // empty.
            if(musicCursor!=null && musicCursor.moveToFirst()){
                //get columns
                int titleColumn = musicCursor.getColumnIndex
                        (MediaStore.Audio.Media.TITLE);
                int idColumn = musicCursor.getColumnIndex
                        (MediaStore.Audio.Media._ID);
                int artistColumn = musicCursor.getColumnIndex
                        (MediaStore.Audio.Media.ARTIST);
                int durationColumn = musicCursor.getColumnIndex(MediaStore.Audio.Media.DURATION);
                int artistKeyColumn = musicCursor.getColumnIndex(MediaStore.Audio.Media.ARTIST);
                int pathColumn = musicCursor.getColumnIndex(MediaStore.Audio.Media.DATA);
                int addedColumn = musicCursor.getColumnIndex(MediaStore.Audio.Media.DATE_ADDED);
                int modifiedColumn = musicCursor.getColumnIndex(MediaStore.Audio.Media.DATE_MODIFIED);
                int artistIdColumn = musicCursor.getColumnIndex(MediaStore.Audio.Media.ARTIST_ID);
                int artistKeyCol = musicCursor.getColumnIndex(MediaStore.Audio.Media.ARTIST_KEY);
                int albumColumn = musicCursor.getColumnIndex(MediaStore.Audio.Media.ALBUM);
                int albumIdColumn = musicCursor.getColumnIndex(MediaStore.Audio.Media.ALBUM_ID);
                int AlbumTrackNumberColumn = musicCursor.getColumnIndex(MediaStore.Audio.Media.TRACK);

                // Read once before the loop so every song in this load is parsed under the same
                // setting.
                boolean featureDetection = SharedPreferencesHelper.getPref_feature_detection(act);
                //add songs to list
                do {
                    Song currSong = new Song();
                    long thisId = musicCursor.getLong(idColumn);
                    long thisArtistId = musicCursor.getLong(artistIdColumn);
                    long thisAlbumId = musicCursor.getLong(albumIdColumn);
                    long thisDuration = musicCursor.getLong(durationColumn);
                    int thisAlbumTrackNum = musicCursor.getInt(AlbumTrackNumberColumn);
                    String thisTitle = musicCursor.getString(titleColumn);
                    String thisArtist = musicCursor.getString(artistColumn);
                    String thisAlbum = musicCursor.getString(albumColumn);
                    String thisArtistKey = musicCursor.getString(artistKeyCol);
                    String thisPath = musicCursor.getString(pathColumn);
                    // DATE_ADDED holds seconds since the epoch while Date expects milliseconds, so
                    // 1,500,000,000 s becomes 1,500,000,000,000 ms.
                    Date thisAdded = new Date(musicCursor.getLong(addedColumn) * 1000L);
                    Date thisModified = new Date(musicCursor.getLong(modifiedColumn) * 1000L);

                    currSong.setAlbumId(thisAlbumId);
                    currSong.setAlbum(thisAlbum);
                    currSong.setArtistId(thisArtistId);
                    currSong.setArtistKey(thisArtistKey);
                    currSong.setArtist(thisArtist);
                    currSong.setTitle(thisTitle);
                    currSong.setId(thisId);
                    currSong.setPath(thisPath);
                    currSong.setAlbumTrackNumber(thisAlbumTrackNum);
                    currSong.setDuration(thisDuration);
                    currSong.setDateAdded(thisAdded);

                    // For an artist stored as "<unknown>", artist and album names are copied from
                    // the matching album; if AlbumUtils finds no album, the song keeps
                    // "<unknown>".
                    if(thisArtist.equalsIgnoreCase("<unknown>")){
                        Album alb = AlbumUtils.getAlbumByAlbumId(thisAlbumId);
                        if(alb != null){
                            currSong.setArtist(alb.getArtistName());
                            currSong.setAlbum(alb.getAlbumName());
                        }
                    }
                    // Moves "feat." names out of title and artist into the song's features.
                    if (featureDetection) setFeaturing(currSong);
                    result.add(currSong);
                }
                while (musicCursor.moveToNext());
            }
            // Closes the cursor even when it held no rows, since moveToFirst failing still leaves
            // it open.
            if (musicCursor != null) {
                musicCursor.close();
            }
        }
        long dur = System.nanoTime() - start;
        Log.e("Loaded Songs in: ", dur + "nano-seconds");
        return result;
    }

    /**
     * Both fields must be refreshed together here: getSongById reads only the map, while the
     * filters read only the list.
     */
    public static void reloadSongList(Context act){
        songList = loadSongList(act);
        songMap = new HashMap<>();
        for(Song s : songList){
            songMap.put(s.getID(), s);
        }
    }

    /**
     * Returns null for an id that was not present at the last reload.
     */
    public static Song getSongById(long id){
        return songMap.get(id);
    }

    /**
     * Null entries are skipped; matches come back in ascending track-number order.
     */
    public static ArrayList<Song> getSongsByAlbumId(long albumId){
        ArrayList<Song> loaded = new ArrayList<>();
        for(Song sg : songList){
            if(sg != null && sg.getAlbumId() == albumId){
                loaded.add(sg);
            }
        }
        return orderByTrackNum(loaded);
    }

    /**
     * Exact, case-sensitive match on the artist key; results are ordered by track number.
     */
    public static ArrayList<Song> getSongsByArtistKey(String key){
        ArrayList<Song> loaded = new ArrayList<>();
        for(Song sg : songList){
            if(sg.getArtistKey().equals(key)){
                loaded.add(sg);
            }
        }
        return orderByTrackNum(loaded);
    }

    /**
     * Filters the cached list by artist id and orders the matches by track number.
     */
    public static ArrayList<Song> getSongsByArtistId(Long id){
        ArrayList<Song> loaded = new ArrayList<>();
        for(Song sg : songList){
            if(sg.getArtistId() == id){
                loaded.add(sg);
            }
        }
        return orderByTrackNum(loaded);
    }

    //orderings etc
    public static ArrayList<Song> getLatestAddedSongs() {
        // Copies the cache so that sorting leaves the shared list in its title order.
        ArrayList<Song> addedSorted = new ArrayList<>();
        for (Song s : SongUtils.getSongList()) {
            addedSorted.add(s);
        }
        if (!(addedSorted.size() < 2)) {
            Collections.sort(addedSorted, new Comparator<Song>() {
                @Override
                public int compare(Song song, Song t1) {
                    if (song == null || t1 == null) {
                        return 1;
                    } else {
                        // A later date yields -1 and so sorts first: a song added at 2000 s comes
                        // before one added at 1000 s, and equal dates keep their order because the
                        // sort is stable.
                        return (song.getDateAdded().after(t1.getDateAdded())) ? -1 :
                                (song.getDateAdded().before(t1.getDateAdded())) ? 1 : 0;
                    }
                }
            });

        }
        return addedSorted;
    }

    /**
     * Returns at most count songs, newest history entries first; count 0 gives an empty list.
     */
    public static ArrayList<Song> getLatestPlayedSongs(int count, Context ctx){
        ArrayList<Long> songIds = new ArrayList<>();
        songIds.addAll(DatabaseFunctions.getSongHistory(ctx));
        // Reversing puts the last entry returned by getSongHistory at index 0, so the loop meets
        // it first.
        Collections.reverse(songIds);
        ArrayList<Song> songs = new ArrayList<>();
        // Stops once count songs are collected or the history runs out; ids missing from the map
        // are skipped, so fewer than count can come back, and an id played several times appears
        // several times.
        for(int i = 0; i < songIds.size() && count > songs.size(); i++){
            Song s = SongUtils.getSongById(songIds.get(i));
            if(s != null){
                songs.add(s);
            }
        }
        return songs;
    }

    /**
     * Sorts the given list in place by ascending track number; Integer.compare avoids the overflow
     * a plain subtraction could hit, and songs with equal numbers, such as all zero, keep their
     * prior order.
     */
    public static ArrayList<Song> orderByTrackNum(ArrayList<Song> input) {
        Collections.sort(input, new Comparator<Song>() {
            @Override
            public int compare(Song one, Song other) {
                return Integer.compare(one.getAlbumTrackNumber(), other.getAlbumTrackNumber());
            }
        });
        return input;
    }

    /**
     * In-place sort with the newest date first; lists of zero or one song are returned untouched.
     */
    public static ArrayList<Song> orderSongsByDateAdded(ArrayList<Song> songs) {
        if (!(songs.size() < 2)) {
            Collections.sort(songs, new Comparator<Song>() {
                @Override
                public int compare(Song song, Song t1) {
                    return song.getDateAdded().after(t1.getDateAdded()) ? -1 :
                            song.getDateAdded().before(t1.getDateAdded()) ? 1 : 0;
                }
            });
        }

        return songs;
    }

    /**
     * Case-insensitive, so "abba" and "Abba" compare equal and keep their relative order.
     */
    public static ArrayList<Song> orderSongsBySongname(ArrayList<Song> songs) {
        if (!(songs.size() < 2)) {
            Collections.sort(songs, new Comparator<Song>() {
                @Override
                public int compare(Song song, Song t1) {
                    return song.getTitle().compareToIgnoreCase(t1.getTitle());
                }
            });
        }

        return songs;
    }

    /**
     * Case-sensitive compareTo orders by UTF-16 code, so "Zed" sorts before "abba" because every
     * uppercase ASCII letter precedes every lowercase one.
     */
    public static ArrayList<Song> orderSongsByArtistname(ArrayList<Song> songs) {

        if (!(songs.size() < 2)) {
            Collections.sort(songs, new Comparator<Song>() {
                @Override
                public int compare(Song song, Song t1) {
                    return song.getArtist().compareTo(t1.getArtist());
                }
            });
        }

        return songs;
    }

    /**
     * Case-sensitive ordering by album name, as with the artist sort.
     */
    public static ArrayList<Song> orderSongsByAlbumname(ArrayList<Song> songs) {

        if (!(songs.size() < 2)) {
            Collections.sort(songs, new Comparator<Song>() {
                @Override
                public int compare(Song song, Song t1) {
                    return song.getAlbum().compareTo(t1.getAlbum());
                }
            });
        }

        return songs;
    }

    /**
     * True as soon as one song has a nonzero track number; null or empty input gives false.
     */
    public static boolean hasTrackNums(ArrayList<Song> input){
        if(input != null){
            for(Song s : input){
                if (s.getAlbumTrackNumber() != 0){
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Mutates and returns the same Song; when neither title nor artist contains a feature marker,
     * the song is returned unchanged and setFeatures is never called.
     */
    public static Song setFeaturing(Song song){
        if(song.getTitle().toLowerCase().contains(" feat") ||
                song.getTitle().toLowerCase().contains(" ft") ||
                song.getTitle().toLowerCase().contains("(feat") ||
                song.getArtist().toLowerCase().contains(" feat") ||
                song.getArtist().toLowerCase().contains(" ft") ||
                song.getArtist().toLowerCase().contains(" featuring")) {
            // One list gathers names from both the title and the artist, so a song can end up with
            // features from either source.
            LinkedList<String> features = new LinkedList<>();
            if (song.getTitle().toLowerCase().contains(" feat") ||
                    song.getTitle().toLowerCase().contains(" ft") ||
                    song.getTitle().toLowerCase().contains("(feat")) {
                // The split is case-insensitive and matches "ft" only as a whole word after another
                // character, so neither "Left" nor a leading "Ft." splits; "feat" is tried only when
                // "ft" is absent.
                String[] attributes = song.getTitle().split("(?i)(?<=\\W)ft\\b");
                // Fallback chain: "ft", then "feat" (which, needing a word end, cannot match
                // "featuring"), then "featuring"; if all three fail the title is left alone and no
                // features are set.
                if (attributes.length < 2) {
                    attributes = song.getTitle().split("(?i)(?<=\\W)feat\\b");
                    if (attributes.length < 2) {
                        attributes = song.getTitle().split("(?i)featuring");
                        if (attributes.length < 2) {
                            return song;
                        }
                    }
                }
                // Example "Song (feat. A & B)": the "ft" split fails, the "feat" split gives "Song
                // (" and ". A & B)", and the steps below turn these into title "Song" and features
                // A and B.
                String songName = attributes[0];
                // Drops a trailing "(" that belonged to the marker, then the spaces before it.
                if (songName.charAt(songName.length() - 1) == '(') {
                    songName = songName.substring(0, songName.length() - 1);
                    while (songName.charAt(songName.length() - 1) == ' ') {
                        songName = songName.substring(0, songName.length() - 1);
                    }
                }
                // Removes the dot after "feat" or "ft" and the spaces after it; only the first
                // piece after the marker gets this treatment.
                if (attributes[1].charAt(0) == '.') {
                    attributes[1] = attributes[1].substring(1, attributes[1].length());
                    while (attributes[1].charAt(0) == ' ') {
                        attributes[1] = attributes[1].substring(1, attributes[1].length());
                    }
                }
                for (int i = 1; i < attributes.length; i++) {
                    // Names are split on commas, then on "&", so "A, B & C" gives three features.
                    String[] feats = attributes[i].split(",");
                    for (String s : feats) {
                        String[] fs = s.split("&");
                        for (String finalF : fs) {
                            if (finalF != null && finalF.length() > 0) {
                                // Only a ")" that is the very last character is removed, and that
                                // happens before spaces are trimmed.
                                if (finalF.charAt(finalF.length()-1) == ')'){
                                    finalF = finalF.substring(0,finalF.length()-1);
                                }
                                while (finalF.length() > 0 && finalF.charAt(0) == ' ') {
                                    finalF = finalF.substring(1, finalF.length());
                                }
                                while (finalF.length() > 0 && finalF.charAt(finalF.length() - 1) == ' ') {
                                    finalF = finalF.substring(0, finalF.length() - 1);
                                }
                                features.add(finalF);
                            }

                        }
                    }
                }
                // The title keeps only the text before the first marker.
                song.setTitle(songName.trim());
            }
            // Stored now so that an early return in the artist parse still keeps the title's
            // features.
            song.setFeatures(features);
            if (song.getArtist().toLowerCase().contains(" feat") ||
                    song.getArtist().toLowerCase().contains(" ft") ||
                    song.getArtist().toLowerCase().contains(" featuring")) {
                // Same fallback chain as for the title; if it fails, the song keeps the features
                // already found in the title.
                String[] artistAttributes = song.getArtist().split("(?i)(?<=\\W)ft\\b");
                if (artistAttributes.length < 2) {
                    artistAttributes = song.getArtist().split("(?i)(?<=\\W)feat\\b");
                    if (artistAttributes.length < 2) {
                        artistAttributes = song.getArtist().split("(?i)featuring");
                        if (artistAttributes.length < 2) {
                            return song;
                        }
                    }
                }
                String artistName = artistAttributes[0];
                // A trailing "(" is removed together with the character before it, so "X ("
                // becomes "X".
                if (artistName.charAt(artistName.length() - 1) == '(') {
                    artistName = artistName.substring(0, artistName.length() - 2);
                }
                // Only a single leading dot is dropped here; spaces around each name are trimmed
                // piece by piece below.
                if (artistAttributes[1].charAt(0) == '.') {
                    artistAttributes[1] = artistAttributes[1].substring(1, artistAttributes[1].length());
                }
                for (int i = 1; i < artistAttributes.length; i++) {
                    String[] feats = artistAttributes[i].split(",");
                    for (String s : feats) {
                        String[] fs = s.split("&");
                        for (String finalF : fs) {
                            if (finalF != null && finalF.length() > 0) {
                                if (finalF.charAt(finalF.length()-1) == ')'){
                                    finalF = finalF.substring(0,finalF.length()-1);
                                }
                                while (finalF.length() > 0 && finalF.charAt(0) == ' ') {
                                    finalF = finalF.substring(1, finalF.length());
                                }
                                while (finalF.length() > 0 && finalF.charAt(finalF.length() - 1) == ' ') {
                                    finalF = finalF.substring(0, finalF.length() - 1);
                                }
                                features.add(finalF);
                            }

                        }
                    }
                }

                // The artist keeps only the text before the marker.
                song.setArtist(artistName.trim());
            }
            song.setFeatures(features);
            return song;
        }else{
            return song;
        }
    }

}
