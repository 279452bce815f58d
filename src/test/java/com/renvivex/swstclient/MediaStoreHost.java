/*
 * Stands in for MediaStore in tests with an in-memory SQLite table. addFile writes bytes to disk
 * and inserts a row through the content resolver, so the row goes through insert just as an app's
 * insert would. query narrows that table by the collection named in the URI, and openFile opens
 * the path stored in a row's _data column. install must run before addFile or any query, since the
 * resolver reaches this provider only once it is registered.
 */
package com.renvivex.swstclient;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * The host's media store, which Robolectric lacks: one table of files behind the "media"
 * authority, answering queries and inserts for every collection, and opening a row's file.
 * Inserted rows without a path get one below the app's files dir from their relative path and
 * display name.
 */
public class MediaStoreHost extends ContentProvider {

    /**
     * Owned by this provider instance and filled only through insert; query and openFile read from
     * it.
     */
    private SQLiteDatabase db;

    /** Registers the provider for this test. */
    public static void install() {
        // Robolectric builds the provider, runs onCreate and registers it under MediaStore's
        // authority; until then addFile's insert reaches no provider.
        Robolectric.setupContentProvider(MediaStoreHost.class, MediaStore.AUTHORITY);
    }

    /** Writes a file with the given bytes and adds its row (date added and modified in seconds). */
    public static File addFile(String path, byte[] bytes, String mimeType, long seconds) throws IOException {
        // A duration of 0 is stored for files that are not video or audio.
        return addFile(path, bytes, mimeType, seconds, 0);
    }

    /** The same for a video or audio file of the given duration; its collection follows its MIME type. */
    public static File addFile(String path, byte[] bytes, String mimeType, long seconds, long durationMs) throws IOException {
        File file = new File(RuntimeEnvironment.getApplication().getFilesDir(), path);
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), bytes);
        // The file's own timestamp is made to match the row's dates; seconds are scaled to
        // milliseconds, so 5 becomes 5000.
        file.setLastModified(seconds * 1000);
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.DATA, file.getPath());
        values.put(MediaStore.MediaColumns.SIZE, bytes.length);
        values.put(MediaStore.MediaColumns.MIME_TYPE, mimeType);
        values.put(MediaStore.MediaColumns.DATE_ADDED, seconds);
        values.put(MediaStore.MediaColumns.DATE_MODIFIED, seconds);
        values.put(MediaStore.MediaColumns.DISPLAY_NAME, file.getName());
        values.put(MediaStore.MediaColumns.DURATION, durationMs);
        // String.valueOf turns a null MIME type into the text "null", so the prefix checks below
        // need no null check and give media type 0.
        String type = String.valueOf(mimeType);
        // 1, 2 and 3 match the indexes query gives the images, audio and video collections, so
        // video/mp4 gets 3 and is listed under video URIs; 0 is listed only where query adds no
        // media type filter.
        values.put(MediaStore.Files.FileColumns.MEDIA_TYPE, type.startsWith("image/") ? 1
                : type.startsWith("audio/") ? 2 : type.startsWith("video/") ? 3 : 0);
        // Inserted through the resolver rather than into db directly, so insert's change notice
        // fires as it does for any other insert.
        RuntimeEnvironment.getApplication().getContentResolver().insert(MediaStore.Files.getContentUri("external"), values);
        return file;
    }

    @Override
    public boolean onCreate() {
        // A null path gives an in-memory database, so its rows last only as long as this provider.
        db = SQLiteDatabase.create(null);
        // Column names equal the MediaStore column constants used by addFile and insert, so
        // ContentValues keyed by those constants map straight onto columns.
        db.execSQL("create table files (_id integer primary key autoincrement, _data text, _display_name text,"
                + " relative_path text, _size integer, mime_type text, date_added integer, date_modified integer,"
                + " duration integer, media_type integer)");
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        // The images, audio and video collections hold the rows of their media type.
        int type = Arrays.asList("", "images", "audio", "video").indexOf(uri.getPathSegments().get(1));
        if (type > 0) {
            // The caller's selection is wrapped so an "or" in it cannot escape the added
            // condition: "a = ? or b = ?" becomes "(a = ? or b = ?) and media_type = ?".
            selection = (selection == null ? "" : "(" + selection + ") and ") + "media_type = ?";
            List<String> args = new ArrayList<>(selectionArgs == null ? Collections.emptyList() : Arrays.asList(selectionArgs));
            // The type's argument goes last to line up with the ? appended last to selection.
            args.add(String.valueOf(type));
            selectionArgs = args.toArray(new String[0]);
        }
        return db.query("files", projection, selection, selectionArgs, null, null, sortOrder);
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        // Copied so the path can be filled in without changing the caller's values.
        ContentValues row = new ContentValues(values);
        if (!row.containsKey(MediaStore.MediaColumns.DATA)) {
            // Rows without _data, as when an app saves media, get files/media/<relative
            // path>/<display name>: relative path Pictures/ and name a.jpg give
            // files/media/Pictures/a.jpg.
            File dir = new File(getContext().getFilesDir(), "media/" + row.getAsString(MediaStore.MediaColumns.RELATIVE_PATH));
            row.put(MediaStore.MediaColumns.DATA, new File(dir, row.getAsString(MediaStore.MediaColumns.DISPLAY_NAME)).getPath());
        }
        // db.insert returns the new row id; it is appended to the caller's URI so openFile can
        // find the row by it.
        Uri inserted = ContentUris.withAppendedId(uri, db.insert("files", null, row));
        getContext().getContentResolver().notifyChange(uri, null);
        return inserted;
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        // parseId reads the trailing number that insert appended and matches it against _id.
        try (Cursor cursor = db.query("files", new String[]{MediaStore.MediaColumns.DATA}, "_id = ?",
                new String[]{String.valueOf(ContentUris.parseId(uri))}, null, null, null)) {
            if (!cursor.moveToFirst()) {
                throw new FileNotFoundException(uri.toString());
            }
            File file = new File(cursor.getString(0));
            // Creates the parent folders so a write-mode open of a path made by insert can create
            // the file.
            file.getParentFile().mkdirs();
            return ParcelFileDescriptor.open(file, ParcelFileDescriptor.parseMode(mode));
        }
    }

    /**
     * Updates and deletes change no rows and report 0.
     */
    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }
}
