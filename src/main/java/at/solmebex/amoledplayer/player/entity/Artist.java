/*
 * Holds one media-store artist as plain fields set through setters, with its album and track
 * counts; its natural order compares names only, so sorting a list of artists orders them by name.
 */
package at.solmebex.amoledplayer.player.entity;

/**
 * An artist entry of the media store with its album and track counts; sorted by name.
 */
public class Artist implements Comparable<Artist> {
    private long artistId;
    private String artistName;
    private String artistKey;
    private int albumCount;
    private int trackCount;

    public long getArtistId() {
        return artistId;
    }

    public void setArtistId(long artistId) {
        this.artistId = artistId;
    }

    public String getArtistName() {
        return artistName;
    }

    public void setArtistName(String artistName) {
        this.artistName = artistName;
    }

    public String getArtistKey() {
        return artistKey;
    }

    public void setArtistKey(String artistKey) {
        this.artistKey = artistKey;
    }

    public int getAlbumCount() {
        return albumCount;
    }

    public void setAlbumCount(int albumCount) {
        this.albumCount = albumCount;
    }

    public int getTrackCount() {
        return trackCount;
    }

    public void setTrackCount(int trackCount) {
        this.trackCount = trackCount;
    }

    @Override
    public int compareTo(Artist another) {
        // Plain String.compareTo, so the order is case-sensitive: "Zappa" sorts before "abba"
        // because uppercase letters come first; a null name on either side throws a
        // NullPointerException.
        return artistName.compareTo(another.getArtistName());
    }
}
