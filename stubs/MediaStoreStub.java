/*
 * Stand-in for the phone's media store (authority "media"), where Robolectric keeps no written
 * file. Each inserted item gets an id and a file under the app's files/media-store folder, the
 * file that openOutputStream and openInputStream reach; query and update work on its values.
 */
package com.caldarel.flow.stubs;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.robolectric.Robolectric;

public class MediaStoreStub extends ContentProvider {

    private final List<ContentValues> items = new ArrayList<>();

    public static void register() { Robolectric.setupContentProvider(MediaStoreStub.class, "media"); }

    @Override public boolean onCreate() { return true; }

    @Override public synchronized Uri insert(Uri uri, ContentValues values) {
        items.add(new ContentValues(values));
        return ContentUris.withAppendedId(uri, items.size());
    }

    @Override public synchronized int update(Uri uri, ContentValues values, String where, String[] args) {
        items.get((int) ContentUris.parseId(uri) - 1).putAll(values);
        return 1;
    }

    /**
     * Ignores the selection, its arguments and the sort order, and needs an item id in the uri;
     * the platform media store filters on them and also accepts a collection uri.
     */
    @Override public synchronized Cursor query(Uri uri, String[] projection, String where, String[] args, String order) {
        ContentValues v = items.get((int) ContentUris.parseId(uri) - 1);
        String[] columns = projection != null ? projection : v.keySet().toArray(new String[0]);
        MatrixCursor c = new MatrixCursor(columns);
        Object[] row = new Object[columns.length];
        for (int i = 0; i < columns.length; i++) row[i] = v.get(columns[i]);
        c.addRow(row);
        return c;
    }

    @Override public ParcelFileDescriptor openFile(Uri uri, String mode) {
        File dir = new File(getContext().getFilesDir(), "media-store");
        dir.mkdirs();
        try {
            return ParcelFileDescriptor.open(new File(dir, ContentUris.parseId(uri) + ".mp4"), ParcelFileDescriptor.parseMode(mode));
        } catch (java.io.FileNotFoundException e) { throw new IllegalArgumentException(e); }
    }

    /**
     * Deletes nothing and reports 0 rows, unlike the platform media store, which removes the item.
     */
    @Override public int delete(Uri uri, String where, String[] args) { return 0; }

    @Override public String getType(Uri uri) { return "video/mp4"; }
}
