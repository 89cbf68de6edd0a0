/*
 * Two directions in which an item can be moved: up or down.
 */
package at.solmebex.amoledplayer.player.enums;

public enum MoveItem {
    UP,
    DOWN
}
