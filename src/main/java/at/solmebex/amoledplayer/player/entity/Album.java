/*
 * Holds one album's ids, names and artwork, fetches its songs through SongUtils on first request
 * and keeps them for later calls. Albums sort by album name.
 */
package at.solmebex.amoledplayer.player.entity;

import android.graphics.Bitmap;

import at.solmebex.amoledplayer.player.helper.Audio.SongUtils;

import java.util.ArrayList;

public class Album implements Comparable<Album> {

    /**
     * Starts true and is cleared only when setArtistName gets a real name. Nothing sets it back to
     * true, so a later "<unknown>" after a valid name leaves it false.
     */
    boolean invalidArtist = true;
    private long id;
    private long artistId;
    private String albumName;
    private String artistKey;
    private String artistName;
    private Bitmap artwork;
    private ArrayList<Song> loadedSongList = new ArrayList<>();


    public String getArtistKey() {
        return artistKey;
    }

    public void setArtistKey(String artistKey) {
        this.artistKey = artistKey;
    }

    public String getArtistName() {
        return artistName;
    }

    public void setArtistName(String artist) {
        // Null or "<unknown>" in any letter case becomes "Unknown Artist", and the flag stays as
        // it was.
        if (artist == null || artist.equalsIgnoreCase("<unknown>")) {
            this.artistName = "Unknown Artist";
        } else {
            this.artistName = artist;
            invalidArtist = false;
        }
    }

    public boolean hasInvalidArtist() {
        return invalidArtist;
    }

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public long getArtistId() {
        return artistId;
    }

    public void setArtistId(long artistId) {
        this.artistId = artistId;
    }

    public String getAlbumName() {
        return albumName;
    }

    public void setAlbumName(String albumName) {
        this.albumName = albumName;
    }

    public Bitmap getArtwork() {
        return artwork;
    }

    public void setArtwork(Bitmap artwork) {
        this.artwork = artwork;
    }

    public ArrayList<Song> loadAlbumSongs() {
        // An empty list counts as not loaded, so an album with no songs queries SongUtils on every
        // call. id must be set before the first call.
        if (loadedSongList.size() > 0)
            return loadedSongList;
        else {
            loadedSongList = SongUtils.getSongsByAlbumId(id);
            return loadedSongList;
        }
    }

    @Override
    public int compareTo(Album another) {
        // Case-sensitive String ordering, and it throws NullPointerException if either album name
        // is null.
        return albumName.compareTo(another.getAlbumName());
    }
}
