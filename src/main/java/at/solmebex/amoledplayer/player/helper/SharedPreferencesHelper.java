/*
 * Reads and writes the player's saved state through Android SharedPreferences, spread over four
 * named stores plus the app's default preference store. Playback state goes to
 * MEDIAPLAYER_LAST_STATE through saveCurrentPlayerState: the queue as one Gson JSON string per
 * song, the queue size, the queue and song positions, and the repeat mode. getPlaylist,
 * getPlaylistPosition, getSongPosition and getRepeatmode read those values back one piece at a
 * time. The last playlist id lives in LATEST_PLAYED, the last sync IP in SYNC_SAVINGS, and
 * saveSetting values in USER_SETTINGS. The getPref_ readers use the default store instead, with
 * literal "pref_" keys, and fall back to built-in defaults when a key is missing.
 */
package at.solmebex.amoledplayer.player.helper;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.support.annotation.Nullable;

import at.solmebex.amoledplayer.player.entity.Playlist;
import at.solmebex.amoledplayer.player.entity.Song;
import at.solmebex.amoledplayer.player.enums.RepeatMode;
import at.solmebex.amoledplayer.player.enums.SongFilter;
import at.solmebex.amoledplayer.player.helper.Audio.PlaylistUtils;
import at.solmebex.amoledplayer.player.repository.ViewInfoRepo;

import com.google.gson.Gson;

import java.util.ArrayList;

public class SharedPreferencesHelper {

    /**
     * Keys inside MEDIAPLAYER_LAST_STATE. SP_FIELD_PLAYLISTSONG is a prefix: the queue index is
     * appended to it to form one key per song, e.g. "playlistsong0".
     */
    public static final String
            SP_FIELD_SONGPOSITION = "songposition",
            SP_FIELD_REPEATMODE = "repeatmode",
            SP_FIELD_PLAYLISTSONG = "playlistsong",
            SP_FIELD_PLAYLISTPOSITION = "playlistposition",
            SP_FIELD_PLAYLISTSIZE = "playlistsize";
    /**
     * Keys for values kept in USER_SETTINGS and the other named stores. The key strings are what
     * is stored on disk, so changing one orphans any value already saved under the old string.
     */
    public static final String
            SP_FIELD_filterSongs = "filterSongs",
            SP_FIELD_startingTab = "startinTab",
            SP_FIELD_albums_in_row = "albums_in_row",
            SP_FIELD_showLatestSongs = "showLatestSong",
            SP_FIELD_showLatestAlbum = "showLatestAlbum",
            SP_FIELD_showLatestPlaylist = "showLatestPlaylist",
            SP_FIELD_setLockscreenBackground = "setLockscreenBackground",
            SP_FIELD_setBlurLockscreenBackground = "setBlurLockscreenBackground",
            SP_FIELD_LATEST_PLAYLIST = "latestplaylist",
            SP_FIELD_LATEST_SYNC_IP = "latestsyncip",
            SP_FIELD_skipSkits = "skipSkits",
            SP_FIELD_stopMusicHeadphonesPull = "stopMusicHeadphonesPull",
            SP_FIELD_startMusicOnNext = "startMusicOnNext",
            SP_FIELD_stopMusicOnAppClose = "stopMusicOnAppClose",
            SP_FIELD_only_lower_volume_on_focusloss = "only_lower_volume_on_focusloss",
            SP_FIELD_keep_screen_alive = "keep_screen_alive",
            SP_FIELD_volume_handler_in_player = "volume_handler_in_player",
            SP_FIELD_private_notification = "private_notification";
    /**
     * File names passed to getSharedPreferences. Each names a separate store, so the same key in
     * two of them holds two independent values.
     */
    public static final String LATEST_PLAYED = "lastestplayed", MEDIAPLAYER_LAST_STATE = "lastmediaplayerstate", USER_SETTINGS = "usersettings", SYNC_SAVINGS = "syncsavings";

    /**
     * Writes asynchronously via apply. get_latest_sync_IP reads SP_FIELD_LATEST_SYNC_IP from the
     * SYNC_SAVINGS store, so that filename and key pair is the one it picks up.
     */
    public static void savePreference(Context context, String filename, String key, String data) {
        //Saves given value to given SharedPreference
        SharedPreferences prefs = context.getSharedPreferences(filename, context.MODE_PRIVATE);
        SharedPreferences.Editor prefEditor = prefs.edit();
        prefEditor.putString(key, data);
        prefEditor.apply();
    }

    public static String get_latest_sync_IP(Context context) {
        //Gets latest synced IP
        SharedPreferences prefs = context.getSharedPreferences(SYNC_SAVINGS, context.MODE_PRIVATE);
        // Returns an empty string when no IP has been saved yet.
        return prefs.getString(SharedPreferencesHelper.SP_FIELD_LATEST_SYNC_IP, "");

    }

    /**
     * These overloads write only into USER_SETTINGS, not into the default store that the getPref_
     * methods read, so the getPref_ methods do not see a value saved here. Each call opens its own
     * editor and applies at once.
     */
    public static void saveSetting(Context context, String key, boolean active) {
        SharedPreferences prefs = context.getSharedPreferences(USER_SETTINGS, context.MODE_PRIVATE);
        SharedPreferences.Editor prefEditor = prefs.edit();
        prefEditor.putBoolean(key, active);
        prefEditor.apply();
    }

    public static void saveSetting(Context context, String key, String value) {
        SharedPreferences prefs = context.getSharedPreferences(USER_SETTINGS, context.MODE_PRIVATE);
        SharedPreferences.Editor prefEditor = prefs.edit();
        prefEditor.putString(key, value);
        prefEditor.apply();
    }

    /**
     * Pairs with get_startingTab, which reads SP_FIELD_startingTab with getInt. Saving that key
     * through the String overload would make the later getInt throw ClassCastException.
     */
    public static void saveSetting(Context context, final String key, final int value) {
        SharedPreferences prefs = context.getSharedPreferences(USER_SETTINGS, context.MODE_PRIVATE);
        SharedPreferences.Editor prefEditor = prefs.edit();
        prefEditor.putInt(key, value);
        prefEditor.apply();
    }

    /**
     * Maps the stored filter name back to the enum by case-insensitive comparison. A null context,
     * a missing key or an unrecognised string all yield NAME. Example: a stored "artist" matches
     * ARTIST.name() and returns ARTIST.
     */
    public static SongFilter get_latestSongfilter(Context c) {
        SongFilter latestSongfilter;
        if (c == null) {
            latestSongfilter = SongFilter.NAME;
        } else {
            SharedPreferences prefs = c.getSharedPreferences(USER_SETTINGS, c.MODE_PRIVATE);
            String latestfilter = prefs.getString(SP_FIELD_filterSongs, SongFilter.NAME.name());

            if (latestfilter.equalsIgnoreCase(SongFilter.NAME.name())) {
                latestSongfilter = SongFilter.NAME;
            } else if (latestfilter.equalsIgnoreCase(SongFilter.ARTIST.name())) {
                latestSongfilter = SongFilter.ARTIST;
            } else if (latestfilter.equalsIgnoreCase(SongFilter.ALBUM.name())) {
                latestSongfilter = SongFilter.ALBUM;
            } else if (latestfilter.equalsIgnoreCase(SongFilter.DATE_ADDED.name())) {
                latestSongfilter = SongFilter.DATE_ADDED;
            } else {
                latestSongfilter = SongFilter.NAME;
            }
        }
        return latestSongfilter;
    }

    /**
     * The value is held as a string in the default store, so it must be parsed. A missing key
     * parses the "8" default; a non-numeric value such as "abc" throws, the exception is
     * swallowed, and amount stays at 8.
     */
    public static int getPref_latest_songs(Context c) {
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(c);
        int amount = 8;
        try {
            String gridLength = sharedPref.getString("pref_latest_songs", "8");
            amount = Integer.parseInt(gridLength);
        } catch (Exception ignored) {

        }
        return amount;
    }

    /**
     * Same parse-with-fallback pattern as getPref_latest_songs: any value that fails to parse
     * returns 150.
     */
    public static int getPref_sync_wait_millis(Context c) {
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(c);
        int amount = 150;
        try {
            String gridLength = sharedPref.getString("pref_sync_wait_millis", "150");
            amount = Integer.parseInt(gridLength);
        } catch (Exception ignored) {

        }
        return amount;
    }

    /**
     * Returns tab index 0 when nothing has been saved.
     */
    public static int get_startingTab(Context c) {
        SharedPreferences prefs = c.getSharedPreferences(USER_SETTINGS, c.MODE_PRIVATE);
        return prefs.getInt(SP_FIELD_startingTab, 0);
    }

    public static boolean getPref_show_latest_playlist(Context c) {
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(c);
        return sharedPref.getBoolean("pref_show_latest_playlist", true);
    }

    /**
     * Same pattern again: a stored "12" returns 12, while an empty string throws
     * NumberFormatException and returns 8.
     */
    public static int getPref_latest_albums(Context c) {
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(c);
        int amount = 8;
        try {
            String gridLength = sharedPref.getString("pref_latest_albums", "8");
            amount = Integer.parseInt(gridLength);
        } catch (Exception ignored) {

        }
        return amount;
    }

    public static int getPref_albums_in_row(Context c) {
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(c);
        int amount = 8;
        try {
            String gridLength = sharedPref.getString("pref_albums_in_row", "2");
            amount = Integer.parseInt(gridLength);
        } catch (Exception ignored) {

        }
        return amount;
    }

    public static boolean getPref_show_album_info(Context c) {
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(c);
        return sharedPref.getBoolean("pref_show_album_info", true);
    }

    public static boolean getPref_show_volume_handler(Context c) {
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(c);
        return sharedPref.getBoolean("pref_show_volume_handler", false);
    }

    public static boolean getPref_feature_detection(Context c) {
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(c);
        return sharedPref.getBoolean("pref_feature_detection", false);
    }

    public static boolean getPref_lockscreen_background(Context c) {
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(c);
        return sharedPref.getBoolean("pref_lockscreen_background", true);
    }

    public static boolean getPref_dont_take_audiofocus(Context c) {
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(c);
        return sharedPref.getBoolean("pref_dont_take_audiofocus", false);
    }

    public static boolean getPref_blur_lockscreen(Context c) {
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(c);
        return sharedPref.getBoolean("pref_blur_lockscreen", false);
    }

    public static boolean getPref_private_notification(Context c) {
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(c);
        return sharedPref.getBoolean("pref_private_notification", false);
    }

    public static boolean getPref_skip_skits(Context c) {
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(c);
        return sharedPref.getBoolean("pref_skip_skits", false);
    }

    public static boolean getPref_stop_music_on_headphones_unplug(Context c) {
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(c);
        return sharedPref.getBoolean("pref_stop_music_on_headphones_unplug", true);
    }

    public static boolean getPref_start_playback_on_next(Context c) {
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(c);
        return sharedPref.getBoolean("pref_start_playback_on_next", true);
    }

    public static boolean getPref_stop_playback_on_close(Context c) {
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(c);
        return sharedPref.getBoolean("pref_stop_playback_on_close", false);
    }

    public static boolean getPref_play_without_audiofocus(Context c) {
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(c);
        return sharedPref.getBoolean("pref_play_without_audiofocus", false);
    }

    public static boolean getPref_lower_volume_on_focus_loss(Context c) {
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(c);
        return sharedPref.getBoolean("pref_lower_volume_on_focus_loss", false);
    }

    public static boolean getPref_duck_when_able(Context c) {
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(c);
        return sharedPref.getBoolean("pref_duck_when_able", true);
    }

    public static boolean getPref_keep_screen_alive(Context c) {
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(c);
        return sharedPref.getBoolean("pref_keep_screen_alive", false);
    }

    public static boolean getPref_color_transitions(Context c) {
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(c);
        return sharedPref.getBoolean("pref_color_transitions", true);
    }

    public static boolean getPref_notification_never_swipeable(Context c) {
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(c);
        return sharedPref.getBoolean("pref_notification_never_swipe", false);
    }

    public static boolean getBooleanPreference(Context context, String field) {
        //Stub: always returns true
        return true;
    }

    public static String getStringPreference(Context context, String field) {
        //Stub: always returns an empty String
        return "";
    }

    public static int getIntegerPreference(Context context, String field) {
        //Stub: always returns 0
        return 0;
    }

    /**
     * Writes the id before asking ViewInfoRepo to reload the home playlist. apply updates the
     * in-memory preferences immediately, so a read made during that reload already returns the new
     * id even though the disk write may still be pending.
     */
    public static void saveLatestPlaylist(Context context, long playlistid) {
        //Saves the latest played Playlist
        SharedPreferences prefs = context.getSharedPreferences(LATEST_PLAYED, context.MODE_PRIVATE);
        SharedPreferences.Editor prefEditor = prefs.edit();
        prefEditor.putLong(SP_FIELD_LATEST_PLAYLIST, playlistid);
        prefEditor.apply();

        ViewInfoRepo viewInfoManager = ViewInfoRepo.getInstance();
        viewInfoManager.reloadHomePlaylist();
    }

    @Nullable
    public static Playlist getLatestPlaylist(Context context) {
        //gets latest played Playlist id and returns the playlist
        SharedPreferences prefs = context.getSharedPreferences(LATEST_PLAYED, context.MODE_PRIVATE);
        // With no saved id the lookup receives 0L. A null lookup result falls back to
        // getLatestAddedPlaylist, and the method stays marked @Nullable in case that also yields
        // null.
        long playlistId = prefs.getLong(SP_FIELD_LATEST_PLAYLIST, 0L);
        Playlist latestP = PlaylistUtils.getPlaylistByPlaylistId(playlistId);
        if (latestP == null) {
            latestP = PlaylistUtils.getLatestAddedPlaylist();
        }
        return latestP;
    }

    public static int getPlaylistPosition(Context context) {
        //gets the latest Position of the last Playlist
        SharedPreferences prefs = context.getSharedPreferences(MEDIAPLAYER_LAST_STATE, context.MODE_PRIVATE);
        return prefs.getInt(SP_FIELD_PLAYLISTPOSITION, 0);
    }

    public static RepeatMode getRepeatmode(Context context) {
        //get latest Repeatmode and returns it, defaults to RepeatMode.List
        SharedPreferences prefs = context.getSharedPreferences(MEDIAPLAYER_LAST_STATE, context.MODE_PRIVATE);
        // Example: a stored "TRACK" matches case-insensitively and returns Track. A missing key or
        // an unknown string returns List.
        String repeatmode = prefs.getString(SP_FIELD_REPEATMODE, RepeatMode.List.name());
        if (repeatmode.equalsIgnoreCase(RepeatMode.List.name())) {
            return RepeatMode.List;
        } else if (repeatmode.equalsIgnoreCase(RepeatMode.None.name())) {
            return RepeatMode.None;
        } else if (repeatmode.equalsIgnoreCase(RepeatMode.Track.name())) {
            return RepeatMode.Track;
        } else {
            return RepeatMode.List;
        }
    }

    /**
     * Returns 0 when no state has been saved, for example before the first saveCurrentPlayerState
     * call, just like getPlaylistPosition.
     */
    public static int getSongPosition(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(MEDIAPLAYER_LAST_STATE, context.MODE_PRIVATE);
        return prefs.getInt(SP_FIELD_SONGPOSITION, 0);
    }

    public static ArrayList<Song> getPlaylist(Context context) {

        //Gets the saved playlist and returns it as ArrayList<Song>
        SharedPreferences prefs = context.getSharedPreferences(MEDIAPLAYER_LAST_STATE, context.MODE_PRIVATE);
        // Reads the count written by saveCurrentPlayerState. Without saved state it is 0, the loop
        // is skipped, and an empty list is returned.
        int endplaylist = prefs.getInt(SP_FIELD_PLAYLISTSIZE, 0) != 0 ? prefs.getInt(SP_FIELD_PLAYLISTSIZE, 0) : 0;
        Gson gson = new Gson();
        ArrayList<Song> playList = new ArrayList<>();

        // Example: with a size of 3, the keys playlistsong0, playlistsong1 and playlistsong2 are
        // read. A missing or empty entry is skipped, so the result can be shorter than the stored
        // size, and later songs move to lower indexes.
        for (int i = 0; i < endplaylist; i++) {
            if (!prefs.getString(SP_FIELD_PLAYLISTSONG + i, "").equals("")) {
                // Gson rebuilds each Song from the JSON written by saveCurrentPlayerState, so only
                // the fields Gson serialised on save come back.
                Song curTrack = gson.fromJson(prefs.getString(SP_FIELD_PLAYLISTSONG + i, ""), Song.class);
                playList.add(curTrack);
            }
        }

        return playList;
    }

    /**
     * Replaces the whole MEDIAPLAYER_LAST_STATE store. list and rm must be non-null, because
     * list.size() and rm.name() are called on them.
     */
    public static void saveCurrentPlayerState(Context context, ArrayList<Song> list, int playlistpos, int songpos, RepeatMode rm) {

        //saves the latest Player State for restoring the Media Player
        SharedPreferences prefs = context.getSharedPreferences(MEDIAPLAYER_LAST_STATE, context.MODE_PRIVATE);
        SharedPreferences.Editor prefEditor = prefs.edit();

        // Clearing first removes songs left over from a longer earlier queue: saving 2 songs after
        // 5 would otherwise leave playlistsong2 to playlistsong4 behind. commit writes the clear
        // synchronously before the new values are queued on the same editor.
        prefEditor.clear();
        prefEditor.commit();


        Gson gson = new Gson();
        int i;
        for (i = 0; i < list.size(); i++) {
            String json = gson.toJson(list.get(i));
            prefEditor.putString(SP_FIELD_PLAYLISTSONG + i, json);
        }

        // After the loop, i equals list.size(), so an empty list stores a size of 0.
        prefEditor.putInt(SP_FIELD_PLAYLISTSIZE, i);
        prefEditor.putInt(SP_FIELD_PLAYLISTPOSITION, playlistpos);
        prefEditor.putInt(SP_FIELD_SONGPOSITION, songpos);
        prefEditor.putString(SP_FIELD_REPEATMODE, rm.name());
        // apply writes to disk asynchronously, but getPlaylist and the other readers see the new
        // values at once through the in-memory store.
        prefEditor.apply();
    }

}
