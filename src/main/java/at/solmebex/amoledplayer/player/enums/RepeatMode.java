/*
 * Three repeat modes: whole list, single track, or no repeat.
 */
package at.solmebex.amoledplayer.player.enums;

public enum RepeatMode {
    List,
    Track,
    None
}
