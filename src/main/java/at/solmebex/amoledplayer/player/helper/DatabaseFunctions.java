/*
 * Keeps the liked-songs list and the play history in static in-memory caches backed by two SQLite
 * tables, likeTable and historyTable, which are opened through their helpers. Liked ids are read
 * from the table on first use, and loadLikedLoaded then resolves them to Song objects through
 * SongUtils. likeSong and unlikeSong update both caches and the table. moveItem reorders likes by
 * swapping _songId values between neighbouring _id rows in the table. History is read once into
 * historySongs and extended by saveToSongHistory, which also deletes the table's oldest rows.
 */
package at.solmebex.amoledplayer.player.helper;

import android.app.Activity;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;

import at.solmebex.amoledplayer.player.MainActivity;
import at.solmebex.amoledplayer.player.db.HistoryDbHelper;
import at.solmebex.amoledplayer.player.db.LikeDbHelper;
import at.solmebex.amoledplayer.player.entity.Song;
import at.solmebex.amoledplayer.player.enums.MoveItem;
import at.solmebex.amoledplayer.player.helper.Audio.SongUtils;
import at.solmebex.amoledplayer.player.repository.ViewInfoRepo;

import java.util.ArrayList;

public class DatabaseFunctions {
    /**
     * Ids of liked songs in table row order; loadLikedSongs replaces the list, and likeSong and
     * unlikeSong edit it in place.
     */
    private static ArrayList<Long> likedSongs = new ArrayList<>();
    /**
     * Song objects built by loadLikedLoaded and extended by likeSong; their order follows
     * likedSongs at load time.
     */
    private static ArrayList<Song> likedLoadedSongs = new ArrayList<>();
    private static boolean loadedLikedLoaded = false;
    private static boolean loadedLiked = false;
    private static ArrayList<Long> historySongs = new ArrayList<>();
    private static boolean loadedHistory = false;

    /**
     * Checks only the in-memory list, so it answers false for every id until loadLikedSongs has
     * run.
     */
    public static boolean isLiked(Long id)
    {
        return likedSongs.contains(id);
    }


    /**
     * Loads the ids and then the Song objects on first use, and returns the shared static list
     * itself, so callers see later likes and unlikes.
     */
    public static ArrayList<Long> getLikedSongs(Context activity)
    {
        if(!loadedLiked) {
            loadLikedSongs(activity);
        }
        if(!loadedLikedLoaded)
        {
            loadLikedLoaded();
        }
        return likedSongs;
    }
    public static ArrayList<Song> getLikedLoadedSongs()
    {
        if(!loadedLikedLoaded)
        {
            loadLikedLoaded();
        }
        return likedLoadedSongs;
    }
    public static void loadLikedLoaded()
    {
        Song s;
        for (Long l:
             likedSongs) {
            // Ids that SongUtils cannot find come back null and are skipped, so this list can be
            // shorter than likedSongs.
            s = SongUtils.getSongById(l);
            if (s != null) {
                likedLoadedSongs.add(s);
            }
        }
        loadedLikedLoaded = true;
    }
    /**
     * lädt liked songs in likedsongs
     */
    public static void loadLikedSongs(Context activity)
    {
        likedSongs = new ArrayList<>();
        LikeDbHelper likeDbHelper = new LikeDbHelper(activity);
        SQLiteDatabase db = likeDbHelper.getWritableDatabase();
        Cursor c;
        try {
            String query = "select * from likeTable";
            c = db.rawQuery(query,null );
            while(c.moveToNext()){
                // Column index 1 of each row is taken as the song id, so this depends on the
                // column order of likeTable.
                likedSongs.add(c.getLong(1));
            }
            c.close();
        }
        catch (Exception e)
        {
            System.err.println("Could not open Like-DB: " + e.getMessage());
        }
        likeDbHelper.close();
        // The flag is set even when the query failed, so a failed read leaves an empty list that
        // is not read again.
        loadedLiked = true;
    }
    public static void likeSong(Song s, Context activity)
    {
        // The contains check keeps each id at most once; a failed insert is only logged, and both
        // in-memory lists still hold the song.
        if (!likedSongs.contains(s.getID())) {
            likedSongs.add(s.getID());
            likedLoadedSongs.add(s);
            LikeDbHelper likeDbHelper = new LikeDbHelper(activity);
            SQLiteDatabase db = likeDbHelper.getWritableDatabase();
            String query = "insert into likeTable(_songId) values (" + s.getID() + ");";
            try {
                db.execSQL(query);
            } catch (Exception e) {
                System.err.println("Liken in Datenbank fehlgeschlagen");
            }
            likeDbHelper.close();
        }
    }
    public static void unlikeSong(Song s, Context activity)
    {
        likedSongs.remove(s.getID());
        likedLoadedSongs.remove(s);
        LikeDbHelper likeDbHelper = new LikeDbHelper(activity);
        SQLiteDatabase db = likeDbHelper.getWritableDatabase();
        String query = "delete from likeTable where _songId = " + s.getID();
        try
        {
            db.execSQL(query);
        }
        catch(Exception e)
        {
            System.err.println("Unliken in Datenbank fehlgeschlagen");
        }
        likeDbHelper.close();
    }
    /**
     * Verschiebt das Lied in der Likelist in die gewünschte Richtung.
     * Falls nicht möglich soll nichts passieren
     * @param moveItem Richtung der Verschiebung
     */
    public static void moveItem(Activity activity, Song song, MoveItem moveItem) {
        // Worked swap: with rows _id 3 → song A and _id 5 → song B, moving B UP finds currId 5 and
        // neighbour 3. It writes B into row 3 and then A into row 5, so the songs trade places
        // while each _id stays where it is.
        LikeDbHelper likeDbHelper = new LikeDbHelper(activity);
        SQLiteDatabase db = likeDbHelper.getWritableDatabase();
        long currId = 0;
        String query = "";
        long overWrittenItemSongId = 0;
        Cursor c;
        try {
            // If several rows hold the song, the last one read wins; currId stays 0 when the song
            // is not in the table, and then nothing moves.
            c = db.rawQuery("select _id from likeTable where _songId = " + song.getID(),null );
            while(c.moveToNext()){
                currId = c.getLong(0);
            }
            c.close();
        }
        catch (Exception e)
        {
            System.err.println("Could not open Like-DB: " + e.getMessage());
        }
        boolean done = false;
        if (currId != 0){
            // The neighbour is the next row in stored order: unlikes leave gaps in _id.
            Cursor n = db.rawQuery(moveItem.equals(MoveItem.UP) ? "select max(_id) from likeTable where _id < ?"
                    : "select min(_id) from likeTable where _id > ?", new String[]{String.valueOf(currId)});
            // max or min over no rows yields NULL, which becomes 0 here and means there is no row
            // above or below.
            long neighbour = n.moveToFirst() && !n.isNull(0) ? n.getLong(0) : 0;
            n.close();
            if (moveItem.equals(MoveItem.UP))
            {
                // An entry at _id 1 is treated as already on top and is left in place.
                if (currId != 1) {
                    overWrittenItemSongId = SelectOverWrittenSongId(neighbour,db);
                    query = "update likeTable set _songId = " + song.getID() + " where _id = " +  neighbour + ";";
                }
            } else {
                overWrittenItemSongId = SelectOverWrittenSongId(neighbour,db);
                query = "update likeTable set _songId = " + song.getID() + " where _id = " +  neighbour + ";";
            }
            // only swap when a neighbouring entry exists
            if (overWrittenItemSongId != 0) {
                try {
                    db.execSQL(query);
                    done = true;
                }
                catch (Exception e)
                {
                    System.err.println("Move in Likedb fehlgeschlagen");
                }
            }
        }
        if (done)
        {
            // Runs only after the first update succeeded; it writes the displaced song into the
            // moved song's old row to complete the swap.
            ApplyChangesonOverwritten(db,overWrittenItemSongId,currId);
        }
        likeDbHelper.close();

    }

    private static void ApplyChangesonOverwritten(SQLiteDatabase db, long overWrittenItemSongId, long currId) {
        String query = "";
        query = "update likeTable set _songId = " + overWrittenItemSongId + " where _id = " +  currId + ";";
        try {
            db.execSQL(query);
        }
        catch (Exception e)
        {
            System.err.println("Applyonchangesoverwritten fehler");
        }
    }

    /**
     * Returns the _songId of the row with the given _id, or 0 when no such row exists or the query
     * fails; moveItem reads 0 as no neighbour.
     */
    private static long SelectOverWrittenSongId(long id, SQLiteDatabase db) {
        Cursor c;
        String query = "";
        try {
            query = "select _songId from likeTable where _id = " + id;
            c = db.rawQuery(query,null );
            while(c.moveToNext()){
                long songId = c.getLong(0);
                c.close();
                return songId;
            }
            c.close();
        }
        catch (Exception e)
        {
            System.err.println("Could not open Like-DB: " + e.getMessage());
        }
        return 0;
    }
    /**
     * The first call reads the table through loadSongHistory; later calls return the cached list,
     * which saveToSongHistory keeps extending.
     */
    public static ArrayList<Long> getSongHistory(Context c)
    {
        if(!loadedHistory)
        {
            return loadSongHistory(c);
        }
        return historySongs;
    }

    public static void saveToSongHistory(final Context context, Song s)
    {
        historySongs.add(s.getID());
        // Home songs are reloaded only while MainActivity.runningCount is above zero, and only
        // after the id is already in the list.
        if (MainActivity.runningCount > 0 && context != null) {
            ViewInfoRepo.getInstance().reloadHomeSongs();
        }
        final long songId = s.getID();
        new Thread(){
            @Override
            public void run() {
                try {
                    if(context != null) {
                        HistoryDbHelper historyDbHelper = new HistoryDbHelper(context);
                        SQLiteDatabase writable = historyDbHelper.getWritableDatabase();
                        // Once the table holds more than 30 rows, the row with the lowest _id is
                        // deleted before the insert, so a table at 31 rows stays at 31 after each
                        // save.
                        if (getHistoryRowCount(writable) > 30) {
                            try {
                                writable.execSQL("delete from historyTable where _id = (select min(_id) from historyTable);");
                            } catch (Exception e) {
                                System.err.println("Fehler beim Löschen HistoryTable");
                            }
                        }
                        try {
                            String query = "insert into historyTable (songId) values (" + songId + ");";
                            writable.execSQL(query);
                            System.err.println("Eingefügt");
                        } catch (Exception e) {
                            System.err.println("Fehler beim Speichern HistoryTable");
                        }
                        writable.close();
                        historyDbHelper.close();
                    }
                }
                catch (Exception e)
                {
                    System.err.println("Fehler beim Speichern HistoryTable (interruption)");
                }
            }
        }.run();
    }

    public static long getHistoryRowCount(SQLiteDatabase writable) {
        return DatabaseUtils.queryNumEntries(writable, "historyTable");
    }

    public static ArrayList<Long> loadSongHistory(Context context)
    {
        // With no context nothing is read, but the history is still marked as loaded, so later
        // getSongHistory calls return the existing in-memory list.
        if (context == null)
        {
            loadedHistory = true;
            return new ArrayList<>();
        }
        HistoryDbHelper HistoryDBHelper = new HistoryDbHelper(context);
        if (HistoryDBHelper != null) {
            SQLiteDatabase db = HistoryDBHelper.getWritableDatabase();

            Cursor c = db.rawQuery("select * from historyTable", null);
            historySongs = new ArrayList<>();
            while(c.moveToNext()){
                historySongs.add(c.getLong(1));
            }
            c.close();
            HistoryDBHelper.close();
            loadedHistory = true;
            return historySongs;
        }
        else
        {
            return new ArrayList<>();
        }
    }
}
