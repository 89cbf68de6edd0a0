/*
 * Four song filter keys: name, date added, album and artist.
 */
package at.solmebex.amoledplayer.player.enums;

public enum SongFilter {
    NAME,
    DATE_ADDED,
    ALBUM,
    ARTIST
}
