/*
 * Three causes for a pause: no repeat, user request, focus loss.
 */
package at.solmebex.amoledplayer.player.enums;

public enum PauseReason {
    NoRepeat,
    UserRequest,
    FocusLoss
}
