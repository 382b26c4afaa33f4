// Stand-in for the phone's media provider (MediaStore, authority "media"), which is part of the
// device and absent under Robolectric. It keeps the tracks it is given in an in-memory SQLite
// database, files each under its album, artist and genre as a media scanner would, and answers
// only the URIs and columns that the app asks for; counts are worked out by SQL from the tracks.
package phone;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.provider.MediaStore;

import java.util.Locale;

public class MediaStoreProvider extends ContentProvider {

  private static final UriMatcher URIS = new UriMatcher(UriMatcher.NO_MATCH);
  private static final String[] VIEWS = {"audio", "album_info", "artist_info", "genres", "audio"};
  private static final int MEMBERS = 4;

  static {
    URIS.addURI(MediaStore.AUTHORITY, "*/audio/media", 0);
    URIS.addURI(MediaStore.AUTHORITY, "*/audio/albums", 1);
    URIS.addURI(MediaStore.AUTHORITY, "*/audio/artists", 2);
    URIS.addURI(MediaStore.AUTHORITY, "*/audio/genres", 3);
    URIS.addURI(MediaStore.AUTHORITY, "*/audio/genres/#/members", MEMBERS);
  }

  private SQLiteDatabase db;

  @Override
  public boolean onCreate() {
    db = SQLiteDatabase.create(null);
    db.execSQL("CREATE TABLE albums (_id INTEGER PRIMARY KEY, album TEXT UNIQUE, album_key TEXT, album_art TEXT)");
    db.execSQL("CREATE TABLE artists (_id INTEGER PRIMARY KEY, artist TEXT UNIQUE, artist_key TEXT)");
    db.execSQL("CREATE TABLE genres (_id INTEGER PRIMARY KEY, name TEXT UNIQUE)");
    db.execSQL("CREATE TABLE tracks (_id INTEGER PRIMARY KEY, title TEXT, title_key TEXT, duration INTEGER,"
        + " _data TEXT, album_id INTEGER, artist_id INTEGER, genre_id INTEGER)");
    db.execSQL("CREATE VIEW audio AS SELECT tracks.*, album, artist FROM tracks"
        + " JOIN albums ON albums._id = album_id JOIN artists ON artists._id = artist_id");
    db.execSQL("CREATE VIEW album_info AS SELECT albums.*,"
        + " (SELECT COUNT(*) FROM tracks WHERE album_id = albums._id) AS numsongs FROM albums");
    db.execSQL("CREATE VIEW artist_info AS SELECT artists.*,"
        + " (SELECT COUNT(*) FROM tracks WHERE artist_id = artists._id) AS number_of_tracks FROM artists");
    return true;
  }

  /** Takes one track: title, artist, album, genre, duration and the album's art path. */
  @Override
  public Uri insert(Uri uri, ContentValues values) {
    String title = values.getAsString(MediaStore.Audio.Media.TITLE);
    String album = values.getAsString(MediaStore.Audio.Media.ALBUM);
    String artist = values.getAsString(MediaStore.Audio.Media.ARTIST);

    ContentValues albumRow = new ContentValues();
    albumRow.put(MediaStore.Audio.Albums.ALBUM_KEY, key(album));
    albumRow.put(MediaStore.Audio.Albums.ALBUM_ART, values.getAsString(MediaStore.Audio.Albums.ALBUM_ART));
    ContentValues artistRow = new ContentValues();
    artistRow.put(MediaStore.Audio.Artists.ARTIST_KEY, key(artist));

    ContentValues track = new ContentValues();
    track.put(MediaStore.Audio.Media.TITLE, title);
    track.put(MediaStore.Audio.Media.TITLE_KEY, key(title));
    track.put(MediaStore.Audio.Media.DURATION, values.getAsLong(MediaStore.Audio.Media.DURATION));
    track.put(MediaStore.Audio.Media.ALBUM_ID, file("albums", MediaStore.Audio.Albums.ALBUM, album, albumRow));
    track.put(MediaStore.Audio.Media.ARTIST_ID, file("artists", MediaStore.Audio.Artists.ARTIST, artist, artistRow));
    track.put("genre_id", file("genres", MediaStore.Audio.Genres.NAME,
        values.getAsString(MediaStore.Audio.Media.GENRE), new ContentValues()));
    return ContentUris.withAppendedId(uri, db.insert("tracks", null, track));
  }

  @Override
  public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
      String sortOrder) {
    int match = URIS.match(uri);
    if (match == MEMBERS) {
      selection = DatabaseUtils.concatenateWhere("genre_id = ?", selection);
      String[] genre = {uri.getPathSegments().get(3)};
      selectionArgs = selectionArgs == null ? genre : DatabaseUtils.appendSelectionArgs(genre, selectionArgs);
    }
    return db.query(VIEWS[match], projection, selection, selectionArgs, null, null, sortOrder);
  }

  /** Gives the _id of the row named name in table, adding the row the first time. */
  private long file(String table, String column, String name, ContentValues row) {
    row.put(column, name);
    db.insertWithOnConflict(table, null, row, SQLiteDatabase.CONFLICT_IGNORE);
    return DatabaseUtils.longForQuery(db,
        "SELECT _id FROM " + table + " WHERE " + column + " = ?", new String[] {name});
  }

  private static String key(String name) {
    return name.toLowerCase(Locale.ROOT);
  }

  @Override
  public String getType(Uri uri) {
    // Every URI gives null in this stub, where the device's media provider gives the MIME type of
    // the URI it matches.
    return null;
  }

  @Override
  public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
    // Changes nothing and reports 0 rows, where the device's provider updates the rows that match.
    return 0;
  }

  @Override
  public int delete(Uri uri, String selection, String[] selectionArgs) {
    // Deletes nothing and reports 0 rows, where the device's provider removes the rows that match.
    return 0;
  }
}
