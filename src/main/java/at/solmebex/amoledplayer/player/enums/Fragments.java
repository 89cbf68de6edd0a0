/*
 * Five fragment choices: equalizer, filesystem, manage tabs, settings and about.
 */
package at.solmebex.amoledplayer.player.enums;

public enum Fragments {
    EQUALIZER,
    FILESYSTEM,
    MANAGE_TABS,
    SETTINGS,
    ABOUT
}
