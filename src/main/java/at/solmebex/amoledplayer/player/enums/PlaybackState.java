/*
 * Five playback states: retrieving, stopped, preparing, playing and paused.
 */
package at.solmebex.amoledplayer.player.enums;

public enum PlaybackState {
    Retrieving,
    Stopped,
    Preparing,
    Playing,
    Paused
}
