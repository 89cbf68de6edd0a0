package at.solmebex.amoledplayer.player.entity;

import android.text.TextUtils;

import java.util.Date;
import java.util.LinkedList;

/**
 * One track of the media store. Saved to preferences with Gson, so it holds plain fields only;
 * the date added is kept in milliseconds.
 */
public class Song {
    private long id;
    private String title;
    private String artist;
    private String album;
    private long albumId;
    private long artistId;
    private String artistKey;
    private String path;
    /**
     * As the media store keeps it: disc * 1000 + track.
     */
    private int albumTrackNumber;
    private long duration;
    /**
     * Milliseconds since the epoch; getDateAdded builds a new Date each time, so changing the
     * returned Date leaves the song unchanged.
     */
    private long dateAdded;
    /**
     * Null until SongUtils.setFeaturing finds featured artists.
     */
    private LinkedList<String> features;

    public long getID() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getArtist() {
        return artist;
    }

    public void setArtist(String artist) {
        this.artist = artist;
    }

    public String getAlbum() {
        return album;
    }

    public void setAlbum(String album) {
        this.album = album;
    }

    public long getAlbumId() {
        return albumId;
    }

    public void setAlbumId(long albumId) {
        this.albumId = albumId;
    }

    public long getArtistId() {
        return artistId;
    }

    public void setArtistId(long artistId) {
        this.artistId = artistId;
    }

    public String getArtistKey() {
        return artistKey;
    }

    public void setArtistKey(String artistKey) {
        this.artistKey = artistKey;
    }

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public int getAlbumTrackNumber() {
        return albumTrackNumber;
    }

    public void setAlbumTrackNumber(int albumTrackNumber) {
        this.albumTrackNumber = albumTrackNumber;
    }

    /**
     * The track within its disc: 2005 (disc 2, track 5) gives 5.
     */
    public int getTrackNumDisplay() {
        return albumTrackNumber % 1000;
    }

    public long getDuration() {
        return duration;
    }

    public void setDuration(long duration) {
        this.duration = duration;
    }

    public Date getDateAdded() {
        return new Date(dateAdded);
    }

    /**
     * A null date throws a NullPointerException; only the millisecond value is kept.
     */
    public void setDateAdded(Date dateAdded) {
        this.dateAdded = dateAdded.getTime();
    }

    /**
     * The list is stored, not copied, so later changes to it show in getFeatureString.
     */
    public void setFeatures(LinkedList<String> features) {
        this.features = features;
    }

    /**
     * The featured artists joined by ", ", or null when there are none.
     */
    public String getFeatureString() {
        if (features == null || features.isEmpty()) {
            return null;
        }
        // features holds at least one entry here: ["A", "B"] gives "A, B".
        return TextUtils.join(", ", features);
    }
}
