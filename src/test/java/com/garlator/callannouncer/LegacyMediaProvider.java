package com.garlator.callannouncer;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.MediaStore;

import org.robolectric.Robolectric;

import java.util.ArrayList;
import java.util.List;

/**
 * Stands in for MediaStore as an app that targets SDK 23 sees it: it takes the file path (_data)
 * that Robolectric's own media provider refuses since Android 10's scoped storage. It keeps the rows
 * inserted and lists them for every query.
 */
public class LegacyMediaProvider extends ContentProvider {
    /**
     * Static and emptied only by install(), so a second service start in the same test sees the
     * first insert.
     */
    public static final List<ContentValues> inserted = new ArrayList<>();

    public static void install() {
        inserted.clear();
        Robolectric.buildContentProvider(LegacyMediaProvider.class).create(MediaStore.AUTHORITY);
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        inserted.add(values);
        // The id is the row count after adding, so it is 1-based and matches the id that query()
        // gives the same row.
        return ContentUris.withAppendedId(uri, inserted.size());
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        // Every inserted row is returned, whatever the selection.
        MatrixCursor cursor = new MatrixCursor(projection);
        for (int id = 1; id <= inserted.size(); id++) {
            Object[] row = new Object[projection.length];
            for (int i = 0; i < projection.length; i++) {
                // a quoted column is a constant; title_key sorts as the title
                String column = projection[i].equals(MediaStore.Audio.Media.TITLE_KEY) ? MediaStore.MediaColumns.TITLE : projection[i];
                // Example: the column "\"x\"" yields the constant x. A column that was never
                // inserted yields null.
                row[i] = column.startsWith("\"") ? column.replace("\"", "")
                        : column.equals(MediaStore.MediaColumns._ID) ? id : inserted.get(id - 1).get(column);
            }
            cursor.addRow(row);
        }
        return cursor;
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }
}
