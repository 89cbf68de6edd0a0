/*
 * Builds and rebuilds a SQLite table of equalizer presets whose column set depends on the band
 * count given at construction. onCreate puts one integer column per band between an autoincrement
 * _id and a name text column, and onUpgrade drops the table and calls onCreate again.
 */
package at.solmebex.amoledplayer.player.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.widget.Toast;

public class EqualizerDbHelper extends SQLiteOpenHelper {
    private static final String TABLE_NAME = "presetTable";
    private static final String DATABASE_NAME = "musyncEqDatabase";
    private static final int DATABASE_VERSION = 1;
    private Context context;
    /**
     * Read only by onCreate, so the band count shapes the table only when the database is first
     * created or upgraded; a later helper with another count leaves existing columns as they are.
     */
    private int bandnumbers;

    public EqualizerDbHelper(Context context, int bands) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
        this.context = context;
        this.bandnumbers = bands;
    }

    @Override
    public void onCreate(SQLiteDatabase sqLiteDatabase) {
        //create string builder
        StringBuilder sBuilder = new StringBuilder();
        //open the table and add the "_id" column
        sBuilder.append("CREATE TABLE IF NOT EXISTS " + TABLE_NAME + " (_id INTEGER PRIMARY KEY AUTOINCREMENT, ");
        //add the bands to the table
        for (int i = 0; i < bandnumbers; i++) {
            sBuilder.append("seekbar" + i + " INTEGER, ");
        }
        sBuilder.append("name TEXT);");
        //execute the result from string builder
        String query = sBuilder.toString();
        try {
            sqLiteDatabase.execSQL(query);
            System.err.println("Datenbank erstellt");
        } catch (Exception ex) {
            // The exception goes to standard error and is not rethrown.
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
            Toast.makeText(context, ex.getMessage(), Toast.LENGTH_LONG).show();
        }
    }
}
