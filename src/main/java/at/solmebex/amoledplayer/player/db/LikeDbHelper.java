/*
 * Creates and resets a SQLite table that holds one song id per row. onUpgrade drops the table and
 * calls onCreate again, so every row is lost when DATABASE_VERSION rises. Only the table name is
 * public, and the database name stays private.
 */
package at.solmebex.amoledplayer.player.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;
import android.widget.Toast;

public class LikeDbHelper extends SQLiteOpenHelper {

    public static final String TABLE_NAME = "likeTable";
    private static final String DATABASE_NAME = "musyncLikeDatabase";
    private static final int DATABASE_VERSION = 1;
    private Context context;

    public LikeDbHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
        this.context = context;
    }

    @Override
    public void onCreate(SQLiteDatabase sqLiteDatabase) {
        // The song column here is named _songId, unlike songId in the history table, and
        // AUTOINCREMENT keeps ids of deleted rows from being reused.
        String query = "CREATE TABLE IF NOT EXISTS " + TABLE_NAME + " (_id INTEGER PRIMARY KEY AUTOINCREMENT, _songId INTEGER);";
        try {
            sqLiteDatabase.execSQL(query);
            Log.e("Table created", DATABASE_NAME + ": " + TABLE_NAME);
        } catch (Exception ex) {
            System.err.println(ex.getStackTrace());

        }
    }

    @Override
    public void onUpgrade(SQLiteDatabase sqLiteDatabase, int oldVersion, int newVersion) {
        String query = "DROP TABLE IF EXISTS " + TABLE_NAME + ";";
        try {
            sqLiteDatabase.execSQL(query);
            onCreate(sqLiteDatabase);
        } catch (Exception ex) {
            // A failed drop or create during upgrade shows a long toast with the exception message
            // instead of throwing.
            Toast.makeText(context, ex.getMessage(), Toast.LENGTH_LONG).show();
        }
    }
}
