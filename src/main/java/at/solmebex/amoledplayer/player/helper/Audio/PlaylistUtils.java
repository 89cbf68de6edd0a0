/*
 * Reads and edits MediaStore audio playlists and keeps a cached copy of them, each with its member
 * audio ids. reloadPlaylistList loads every playlist through loadPlaylistList and rebuilds
 * playlistList and the id-keyed playlistMap; getPlaylistByPlaylistId and getLatestAddedPlaylist
 * read that cache. The write methods check write-storage permission, change the provider and then
 * refresh. createPlaylist reloads the cache directly, while deleting a playlist and adding or
 * removing members start a PlaylistTasks.LoadPlaylistsTask. moveSongToPosition reorders the cached
 * member list itself, and renamePlaylist leaves the cache unchanged.
 */
package at.solmebex.amoledplayer.player.helper.Audio;

import android.Manifest;
import android.app.Activity;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.CursorLoader;
import android.util.Log;

import at.solmebex.amoledplayer.player.entity.Playlist;
import at.solmebex.amoledplayer.player.helper.SharedPreferencesHelper;
import at.solmebex.amoledplayer.player.tasks.PlaylistTasks;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;

public class PlaylistUtils {
    /**
     * Cached playlists in the name order of the last load; each reload replaces this list rather
     * than modifying it.
     */
    private static ArrayList<Playlist> playlistList = new ArrayList<>();
    /**
     * Index of playlistList by playlist id, rebuilt together with it on each reload.
     */
    private static HashMap<Long, Playlist> playlistMap = new HashMap<>();

    public static ArrayList<Playlist> getPlaylistList() {
        return playlistList;
    }

    /**
     * For each playlist row, a second query reads its members ordered by play_order and adds their
     * audio ids, so one load issues one member query per playlist. Returns an empty list without
     * read-storage permission or when there are no rows.
     */
    public static ArrayList<Playlist> loadPlaylistList(Context act) {
        ArrayList<Playlist> result = new ArrayList<>();
        if (ContextCompat.checkSelfPermission(act,
                Manifest.permission.READ_EXTERNAL_STORAGE)
                == PackageManager.PERMISSION_GRANTED) {
            ContentResolver musicResolver = act.getContentResolver();
            Uri musicUri = MediaStore.Audio.Playlists.EXTERNAL_CONTENT_URI;
            String sortOrder = "name COLLATE NOCASE ASC";
            Cursor musicCursor = musicResolver.query(musicUri, null, null, null, sortOrder);
            ContentResolver memberResolver = act.getContentResolver();

            if (musicCursor != null && musicCursor.moveToFirst()) {
                //get columns
                int idColumn = musicCursor.getColumnIndex
                        ("_id");
                int nameColumn = musicCursor.getColumnIndex
                        ("name");
                int addedColumn = musicCursor.getColumnIndex
                        ("date_added");
                //add playlists to list
                do {
                    Playlist p = new Playlist();
                    long thisId = musicCursor.getLong(idColumn);
                    String thisName = musicCursor.getString(nameColumn);
                    // The provider stores date_added in seconds while Date takes milliseconds, so
                    // 1500000000 becomes 1500000000000.
                    Date thisAdded = new Date(musicCursor.getLong(addedColumn) * 1000);
                    p.setId(thisId);
                    p.setName(thisName);
                    p.setAdded(thisAdded);

                    // add members to playlist
                    Uri memberUri = MediaStore.Audio.Playlists.Members.getContentUri("external", thisId);
                    String memberSortOrder = "play_order ASC";
                    Cursor memberCursor = memberResolver.query(memberUri, null, null, null, memberSortOrder);
                    if (memberCursor != null && memberCursor.moveToFirst()) {
                        int audioIdColumn = memberCursor.getColumnIndex
                                ("audio_id");
                        do {
                            // A member whose id cannot be read or added is skipped, so one bad row
                            // does not drop the whole playlist.
                            try {
                                p.addMember(memberCursor.getLong(audioIdColumn));
                            } catch (Exception ignored) {
                            }
                        } while (memberCursor.moveToNext());
                    }
                    if (memberCursor != null) {
                        memberCursor.close();
                    }
                    result.add(p);
                } while (musicCursor.moveToNext());

            }
            if (musicCursor != null) {
                musicCursor.close();
            }
        }
        return result;
    }

    /**
     * Returns the new list so callers can use it directly; the same object is then held in
     * playlistList.
     */
    public static ArrayList<Playlist> reloadPlaylistList(Context act) {
        playlistList = PlaylistUtils.loadPlaylistList(act);
        playlistMap = new HashMap<>();
        for (Playlist p : playlistList) {
            playlistMap.put(p.getId(), p);
        }
        return playlistList;
    }

    /**
     * Picks a free name by appending a counter to the requested name: if Mix and Mix 2 exist, it
     * tries Mix 2, then Mix 3, and inserts Mix 3. The new id is read back through the inserted
     * row's URI and saved as the latest playlist in shared preferences, and then the cache is
     * reloaded. Returns 0 without write-storage permission or when no id is read.
     */
    public static int createPlaylist(Activity context, String playlistName) {
        int id = 0;
        if (ContextCompat.checkSelfPermission(context,
                Manifest.permission.WRITE_EXTERNAL_STORAGE)
                == PackageManager.PERMISSION_GRANTED) {
            String tempName = playlistName;
            int count = 2;
            // getPlaylistIdByName returns -1 for a missing name and 0 without read permission, so
            // the loop stops in both cases.
            while (PlaylistUtils.getPlaylistIdByName(context, tempName) > 0) {
                tempName = playlistName + " " + count;
                count++;
            }
            ContentResolver resolver = context.getContentResolver();
            ContentValues values = new ContentValues(1);
            values.put(MediaStore.Audio.PlaylistsColumns.NAME, tempName);
            Uri playlist = resolver.insert(MediaStore.Audio.Playlists.EXTERNAL_CONTENT_URI, values);
            String[] column = {MediaStore.Audio.Playlists._ID};
            Cursor cursor = context.getContentResolver().query(
                    playlist, column, null, null, null
            );
            if (cursor.moveToFirst()) {
                if (cursor.getCount() > 0) {
                    int colIndex = cursor.getColumnIndex(MediaStore.Audio.Playlists._ID);
                    id = cursor.getInt(colIndex);
                }
            }
            cursor.close();
            SharedPreferencesHelper.saveLatestPlaylist(context, id);
            PlaylistUtils.reloadPlaylistList(context);
        }
        return id;
    }

    /**
     * Member rows are deleted before the playlist row itself, and then a LoadPlaylistsTask is
     * started to refresh the cache.
     */
    public static void deletePlaylist(Activity context, long playlistId) {
        if (ContextCompat.checkSelfPermission(context,
                Manifest.permission.WRITE_EXTERNAL_STORAGE)
                == PackageManager.PERMISSION_GRANTED) {
            ContentResolver resolver = context.getContentResolver();
            Uri uri = MediaStore.Audio.Playlists.Members.getContentUri("external", playlistId);
            resolver.delete(uri, null, null);
            String filter = MediaStore.Audio.Playlists._ID + "=" + playlistId;
            resolver.delete(MediaStore.Audio.Playlists.EXTERNAL_CONTENT_URI, filter, null);
            new PlaylistTasks.LoadPlaylistsTask().execute(context);
        }
    }

    /**
     * Appends the audio id after the highest existing play order: members with orders 0 to 4 give
     * the new one order 5, and an empty playlist gives it 0.
     */
    public static void addToPlaylist(Activity context, long playlistId, long id) {
        if (ContextCompat.checkSelfPermission(context,
                Manifest.permission.WRITE_EXTERNAL_STORAGE)
                == PackageManager.PERMISSION_GRANTED) {
            ContentResolver resolver = context.getContentResolver();
            Uri uri = MediaStore.Audio.Playlists.Members.getContentUri("external", playlistId);
            // Sorting by play order in descending order puts the largest value in the first row.
            Cursor orderCursor = resolver.query(uri,
                    new String[]{MediaStore.Audio.Playlists.Members.PLAY_ORDER},
                    null,
                    null,
                    MediaStore.Audio.Playlists.Members.PLAY_ORDER + " DESC ");
            int playOrder = 0;
            if (orderCursor != null) {
                if (orderCursor.moveToFirst()) {
                    playOrder = orderCursor.getInt(0) + 1;
                }
                orderCursor.close();
            }
            ContentValues value = new ContentValues();
            value.put(MediaStore.Audio.Playlists.Members.AUDIO_ID, id);
            value.put(MediaStore.Audio.Playlists.Members.PLAY_ORDER, playOrder++);
            resolver.insert(uri, value);
            new PlaylistTasks.LoadPlaylistsTask().execute(context);
        }
    }

    /**
     * Deletes every member row of that playlist with the given audio id, so a song listed twice
     * loses both entries. Returns the number of rows deleted, or 0 without write-storage
     * permission.
     */
    public static int removeSongFromPlaylist(Context context, long playlist_id, long song_id) {
        int delete = 0;
        if (ContextCompat.checkSelfPermission(context,
                Manifest.permission.WRITE_EXTERNAL_STORAGE)
                == PackageManager.PERMISSION_GRANTED) {
            ContentResolver resolver = context.getContentResolver();
            Uri uri = MediaStore.Audio.Playlists.Members.getContentUri("external", playlist_id);
            String filter = MediaStore.Audio.Playlists.Members.AUDIO_ID + " = " + song_id;
            delete = resolver.delete(uri, filter, null);
            new PlaylistTasks.LoadPlaylistsTask().execute(context);
        }
        return delete;
    }

    /**
     * Returns false for playlist id -1 or without write-storage permission; otherwise it returns
     * the result of the provider move.
     */
    public static boolean moveSongToPosition(Context context, long playlistID, int fromPosition, int toPosition) {
        boolean moved = false;
        if (playlistID != -1) {
            if (ContextCompat.checkSelfPermission(context,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)
                    == PackageManager.PERMISSION_GRANTED) {
                moved = MediaStore.Audio.Playlists.Members.moveItem(context.getContentResolver(), playlistID, fromPosition, toPosition);

                // Asks the media scanner to scan the Playlists folder under external storage after
                // the move.
                String url = "file://" + Environment.getExternalStorageDirectory() + "/Playlists";
                Uri uri = Uri.parse(url);
                context.sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, uri));
                if (moved) {
                    Playlist edit = PlaylistUtils.getPlaylistByPlaylistId(playlistID);
                    if (edit != null) {
                        ArrayList<Long> memberList = edit.getMembers();
                        // Mirrors the move in the cached member list with adjacent swaps. Moving
                        // from 1 to 3 swaps 1 with 2, then 2 with 3, so the item lands at 3 and
                        // the two items that followed it each shift one place toward the front.
                        if (fromPosition < toPosition) {
                            for (int i = fromPosition; i < toPosition; i++) {
                                Collections.swap(memberList, i, i + 1);
                            }
                        } else {
                            for (int i = fromPosition; i > toPosition; i--) {
                                Collections.swap(memberList, i, i - 1);
                            }
                        }
                        edit.reloadSongMembers();
                    }
                }
                Log.e("PLAYLIST", "moved item: " + moved);
            }
        }
        return moved;
    }

    /**
     * Renames in the provider by id only; the cached Playlist keeps its old name until the next
     * reload.
     */
    public static void renamePlaylist(Context context, long id, String newName) {
        if (ContextCompat.checkSelfPermission(context,
                Manifest.permission.WRITE_EXTERNAL_STORAGE)
                == PackageManager.PERMISSION_GRANTED) {
            ContentValues values = new ContentValues(1);
            values.put(MediaStore.Audio.Playlists.NAME, newName);
            context.getContentResolver().update(
                    MediaStore.Audio.Playlists.EXTERNAL_CONTENT_URI,
                    values,
                    MediaStore.Audio.Playlists._ID + "=" + id,
                    null
            );
        }
    }

    public static Playlist getPlaylistByPlaylistId(long id) {
        return playlistMap.get(id);
    }

    /**
     * Scans for the latest added date. Because the test is strictly after, the earlier entry in
     * playlistList wins on ties. Returns null for an empty cache.
     */
    public static Playlist getLatestAddedPlaylist() {
        if (playlistList.isEmpty()) {
            return null;
        } else if (playlistList.size() == 1) {
            return playlistList.get(0);
        } else {
            Playlist latest = playlistList.get(0);
            for (int i = 1; i < playlistList.size(); i++) {
                if (playlistList.get(i).getAdded().after(latest.getAdded())) {
                    latest = playlistList.get(i);
                }
            }
            return latest;
        }
    }

    /**
     * Looks up a playlist by exact name. Returns the id of the first matching row, -1 when none
     * matches, or 0 without read-storage permission.
     */
    public static int getPlaylistIdByName(Context context, String name) {
        int playlistId = -1;
        if (ContextCompat.checkSelfPermission(context,
                Manifest.permission.READ_EXTERNAL_STORAGE)
                == PackageManager.PERMISSION_GRANTED) {
            String[] proj = {MediaStore.Audio.Playlists._ID, MediaStore.Audio.Playlists.NAME};
            // Single quotes are doubled so the name stays inside the SQL string literal: Rock 'n'
            // Roll becomes 'Rock ''n'' Roll'.
            String formattedName = name.replace("'", "''");
            String filter = MediaStore.Audio.Playlists.NAME + "= '" + formattedName + "'";
            // Calling loadInBackground directly runs the query synchronously on the current
            // thread.
            CursorLoader cu = new CursorLoader(context, MediaStore.Audio.Playlists.EXTERNAL_CONTENT_URI, proj, filter, null, null);
            Cursor testCursor = cu.loadInBackground();
            if (testCursor.moveToFirst()) {
                playlistId = testCursor.getInt(0);
            }
            testCursor.close();
        } else {
            playlistId = 0;
        }
        return playlistId;
    }
}
