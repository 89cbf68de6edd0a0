/*
 * Creates and resets a SQLite table that stores one song id per row under an integer key.
 * onUpgrade drops the table and reruns onCreate, so all stored rows are lost when DATABASE_VERSION
 * rises. The table and database names are public so other code can refer to them directly.
 */
package at.solmebex.amoledplayer.player.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;
import android.widget.Toast;

public class HistoryDbHelper extends SQLiteOpenHelper {

    public static final String TABLE_NAME = "historyTable";
    public static final String DATABASE_NAME = "musyncHistoryDatabase";
    private static final int DATABASE_VERSION = 1;
    private Context context;

    public HistoryDbHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
        this.context = context;
    }

    @Override
    public void onCreate(SQLiteDatabase sqLiteDatabase) {
        // Without AUTOINCREMENT, SQLite may hand out the id of a deleted highest row again.
        String query = "CREATE TABLE IF NOT EXISTS " + TABLE_NAME + " (_id INTEGER PRIMARY KEY, songId INTEGER);";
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
            // The drop must run before onCreate, because the IF NOT EXISTS guard would otherwise
            // keep the old table.
            sqLiteDatabase.execSQL(query);
            onCreate(sqLiteDatabase);
        } catch (Exception ex) {
            // Errors during upgrade are shown as a long toast through the context stored at
            // construction instead of being thrown.
            Toast.makeText(context, ex.getMessage(), Toast.LENGTH_LONG).show();
        }
    }
}
