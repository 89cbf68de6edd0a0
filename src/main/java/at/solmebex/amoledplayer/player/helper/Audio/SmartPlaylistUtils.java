/*
 * Keeps the liked tracks as a list of file paths mirroring the path column of likeTable, in the
 * database opened through LikeDbHelper. likeTrack toggles a track's entry in both places, and
 * reloadPaths appends every stored path to the list.
 */
package at.solmebex.amoledplayer.player.helper.Audio;

import android.app.Activity;
import android.database.Cursor;
import android.database.sqlite.SQLiteConstraintException;
import android.database.sqlite.SQLiteDatabase;

import at.solmebex.amoledplayer.player.db.LikeDbHelper;
import at.solmebex.amoledplayer.player.repository.AudioRepo;

import java.util.ArrayList;

public class SmartPlaylistUtils {
    private static ArrayList<String> paths = new ArrayList<>();

    private SmartPlaylistUtils() {}

    public static ArrayList<String> getPaths() {
        return paths;
    }

    public static void AddPath(String path) {
        paths.add(path);
    }

    /**
     * Takes the path of the track at playlistPosition in the music service's current playlist and
     * tries to insert it. A constraint violation is treated as the track already being liked. Only
     * in that case, and only when unlikeable is true, are the row and the cached path removed.
     * With unlikeable false, a liked track stays liked.
     */
    public static void likeTrack(int playlistPosition, Activity activity, boolean unlikeable) {
        LikeDbHelper likeDbHelper = new LikeDbHelper(activity);
        SQLiteDatabase sqLiteDatabase = likeDbHelper.getWritableDatabase();
        String path = AudioRepo.getInstance(activity).musicSrv.getPlaylist().get(playlistPosition).getPath();
        String delete = "";
        String insert = "insert into likeTable values (?);";
        try {
            sqLiteDatabase.execSQL(insert, new Object[]{path});
            AddPath(path);
        } catch (SQLiteConstraintException e) {
            // the track is already liked
            delete = "delete from likeTable where path = ?";
        }
        if (!delete.equals("") && unlikeable) {
            sqLiteDatabase.execSQL(delete, new Object[]{path});
            paths.remove(path);
        }
        likeDbHelper.close();
    }

    public static void reloadPaths(Activity activity) {
        LikeDbHelper likeDbHelper = new LikeDbHelper(activity);
        SQLiteDatabase sqLiteDatabase = likeDbHelper.getWritableDatabase();
        String[] columns = new String[]{"path"};
        Cursor cursor = sqLiteDatabase.query("likeTable", columns, null, null, null, null, null);
        StringBuffer stringBuffer = new StringBuffer();
        // Each row's path is appended to the list without clearing what it already holds.
        while (cursor.moveToNext()) {
            paths.add(cursor.getString(0));
        }
        cursor.close();
        likeDbHelper.close();
    }
}
