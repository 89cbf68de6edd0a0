/*
 * Four metadata kinds: album name, song title, album art and artist.
 */
package at.solmebex.amoledplayer.player.enums;

public enum MetadataDescription {
    ALBUM_NAME,
    SONG_TITLE,
    ALBUM_ART,
    ARTIST
}
