// Stand-in: the phone's media store (authority "media") for runs under Robolectric. It keeps an
// in-memory SQLite database seeded from a tab-separated library file and answers the app's own
// queries (projection, selection and sort order are passed to SQLite as the app gives them).
package at.solmebex.amoledplayer.device;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class MediaStoreProvider extends ContentProvider {

    private SQLiteDatabase db;
    private final Map<Long, File> albumArt = new HashMap<>();

    @Override
    public boolean onCreate() {
        // The database lives only in memory and starts empty until load is called, so nothing
        // survives the provider instance; the device's media store keeps its data on disk.
        db = SQLiteDatabase.create(null);
        db.execSQL("CREATE TABLE audio (_id INTEGER PRIMARY KEY, title TEXT, title_key TEXT, artist TEXT,"
                + " artist_id INTEGER, artist_key TEXT, album TEXT, album_id INTEGER, album_key TEXT, track INTEGER,"
                + " duration INTEGER, date_added INTEGER, date_modified INTEGER, _data TEXT, is_music INTEGER)");
        db.execSQL("CREATE TABLE playlists (_id INTEGER PRIMARY KEY AUTOINCREMENT, name TEXT, _data TEXT,"
                + " date_added INTEGER, date_modified INTEGER)");
        db.execSQL("CREATE TABLE members (_id INTEGER PRIMARY KEY AUTOINCREMENT, playlist_id INTEGER,"
                + " audio_id INTEGER, play_order INTEGER)");
        // An album's artist is the artist of its lowest track (SQLite takes bare columns from the MIN row).
        db.execSQL("CREATE VIEW albums AS SELECT album_id AS _id, album, album_key, artist, artist_id, artist_key,"
                + " MIN(track) AS first_track, COUNT(*) AS numsongs FROM audio GROUP BY album_id");
        db.execSQL("CREATE VIEW artists AS SELECT artist_id AS _id, artist, artist_key,"
                + " COUNT(DISTINCT album_id) AS number_of_albums, COUNT(*) AS number_of_tracks FROM audio GROUP BY artist_id");
        db.execSQL("CREATE VIEW members_view AS SELECT m._id AS _id, m.playlist_id AS playlist_id,"
                + " m.audio_id AS audio_id, m.play_order AS play_order, a.title AS title, a.artist AS artist,"
                + " a.artist_id AS artist_id, a.artist_key AS artist_key, a.album AS album, a.album_id AS album_id,"
                + " a.track AS track, a.duration AS duration, a.date_added AS date_added, a._data AS _data,"
                + " a.is_music AS is_music FROM members m JOIN audio a ON a._id = m.audio_id");
        return true;
    }

    /**
     * Reads the library: one song a line, tab-separated: id, title, artist, album, track, duration ms,
     * date added (seconds), path, and optionally an image file (relative to the library's folder) as
     * the album's art. Album and artist ids follow the order in which their names first appear.
     */
    public void load(File library) throws IOException {
        Map<String, Long> albums = new HashMap<>();
        Map<String, Long> artists = new HashMap<>();
        try (BufferedReader in = new BufferedReader(new InputStreamReader(new FileInputStream(library), StandardCharsets.UTF_8))) {
            String line;
            while ((line = in.readLine()) != null) {
                if (line.trim().isEmpty() || line.startsWith("#")) {
                    continue;
                }
                String[] f = line.split("\t", -1);
                Long albumId = albums.get(f[3]);
                if (albumId == null) {
                    albumId = albums.size() + 1L;
                    albums.put(f[3], albumId);
                }
                Long artistId = artists.get(f[2]);
                if (artistId == null) {
                    artistId = artists.size() + 1L;
                    artists.put(f[2], artistId);
                }
                ContentValues v = new ContentValues();
                v.put("_id", Long.parseLong(f[0].trim()));
                v.put("title", f[1]);
                v.put("title_key", key(f[1]));
                v.put("artist", f[2]);
                v.put("artist_id", artistId);
                v.put("artist_key", key(f[2]));
                v.put("album", f[3]);
                v.put("album_id", albumId);
                v.put("album_key", key(f[3]));
                v.put("track", Integer.parseInt(f[4].trim()));
                v.put("duration", Long.parseLong(f[5].trim()));
                v.put("date_added", Long.parseLong(f[6].trim()));
                v.put("date_modified", Long.parseLong(f[6].trim()));
                v.put("_data", f[7]);
                v.put("is_music", 1);
                db.insertOrThrow("audio", null, v);
                if (f.length > 8 && !f[8].trim().isEmpty()) {
                    File art = new File(f[8].trim());
                    albumArt.put(albumId, art.isAbsolute() ? art : new File(library.getAbsoluteFile().getParentFile(), f[8].trim()));
                }
            }
        }
    }

    /**
     * Keys here are only the trimmed lower-case name, whereas the platform builds them with
     * MediaStore.Audio.keyFor, which also drops leading articles and punctuation, so sorting by a
     * key can order names differently from a phone.
     */
    private static String key(String name) {
        return name.trim().toLowerCase(Locale.ROOT);
    }

    /** The table or view a uri names, with the restriction its path gives (id, playlist). */
    private static final class Target {
        String table;
        String where;
        String[] args = new String[0];
    }

    private Target target(Uri uri, boolean read) {
        List<String> s = uri.getPathSegments();
        Target t = new Target();
        if (s.size() >= 3 && "audio".equals(s.get(1))) {
            String kind = s.get(2);
            if (s.size() >= 5 && "playlists".equals(kind) && "members".equals(s.get(4))) {
                t.table = read ? "members_view" : "members";
                t.where = "playlist_id=?";
                t.args = new String[]{s.get(3)};
                return t;
            }
            if ("media".equals(kind)) {
                t.table = "audio";
            } else if ("albums".equals(kind) || "artists".equals(kind) || "playlists".equals(kind)) {
                t.table = kind;
            }
            if (t.table != null && s.size() == 4) {
                t.where = "_id=?";
                t.args = new String[]{s.get(3)};
            }
            if (t.table != null && s.size() <= 4) {
                return t;
            }
        }
        throw new IllegalArgumentException("Unknown URI " + uri);
    }

    private static String where(Target t, String selection) {
        if (t.where == null) {
            return selection;
        }
        return selection == null || selection.trim().isEmpty() ? t.where : "(" + selection + ") AND " + t.where;
    }

    private static String[] args(Target t, String[] selectionArgs) {
        List<String> all = new ArrayList<>();
        if (selectionArgs != null) {
            all.addAll(Arrays.asList(selectionArgs));
        }
        all.addAll(Arrays.asList(t.args));
        return all.isEmpty() ? null : all.toArray(new String[0]);
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        Target t = target(uri, true);
        return db.query(t.table, projection, where(t, selection), args(t, selectionArgs), null, null, sortOrder);
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        Target t = target(uri, false);
        ContentValues v = new ContentValues(values);
        if ("playlists".equals(t.table) && t.where == null) {
            long now = System.currentTimeMillis() / 1000;
            if (!v.containsKey("date_added")) {
                v.put("date_added", now);
            }
            v.put("date_modified", now);
        } else if ("members".equals(t.table)) {
            v.put("playlist_id", Long.parseLong(t.args[0]));
        } else {
            // Only new playlists and playlist members can be inserted here; the platform's media
            // store also accepts inserts under its audio media uri.
            throw new UnsupportedOperationException("insert into " + uri);
        }
        long id = db.insertOrThrow(t.table, null, v);
        return ContentUris.withAppendedId(uri, id);
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        Target t = target(uri, false);
        return db.delete(t.table, where(t, selection), args(t, selectionArgs));
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        List<String> s = uri.getPathSegments();
        if ("true".equals(uri.getQueryParameter("move")) && s.size() == 6 && "members".equals(s.get(4))) {
            // MediaStore.Audio.Playlists.Members.moveItem: .../members/<from>?move=true, play_order=<to>,
            // both positions in play order.
            return move(s.get(3), Integer.parseInt(s.get(5)), values.getAsInteger("play_order"));
        }
        Target t = target(uri, false);
        return db.update(t.table, values, where(t, selection), args(t, selectionArgs));
    }

    private int move(String playlistId, int from, int to) {
        List<Long> ids = new ArrayList<>();
        Cursor c = db.query("members", new String[]{"_id"}, "playlist_id=?", new String[]{playlistId},
                null, null, "play_order, _id");
        while (c.moveToNext()) {
            ids.add(c.getLong(0));
        }
        c.close();
        if (from == to || from < 0 || to < 0 || from >= ids.size() || to >= ids.size()) {
            return 0;
        }
        ids.add(to, ids.remove(from));
        for (int i = 0; i < ids.size(); i++) {
            ContentValues v = new ContentValues();
            v.put("play_order", i);
            db.update("members", v, "_id=?", new String[]{String.valueOf(ids.get(i))});
        }
        return 1;
    }

    /** content://media/external/audio/albumart/<albumId>: the album's image file, when the library names one. */
    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        List<String> s = uri.getPathSegments();
        File art = null;
        if (s.size() == 4 && "albumart".equals(s.get(2))) {
            try {
                art = albumArt.get(Long.parseLong(s.get(3)));
            } catch (NumberFormatException ignored) {
            }
        }
        if (art == null || !art.isFile()) {
            throw new FileNotFoundException("No album art for " + uri);
        }
        return ParcelFileDescriptor.open(art, ParcelFileDescriptor.MODE_READ_ONLY);
    }

    @Override
    public String getType(Uri uri) {
        // Always gives null, unlike the platform's media provider, which answers with MIME types
        // for its uris.
        return null;
    }
}
