/*
 * Stand-in for the device's media store (the device is not rebuilt here). Robolectric's own media
 * provider refuses the _data column that OSHelper writes, as newer Android does; this one accepts
 * an insert, keeps its values and answers a new content Uri under the one that it was given, and
 * its query gives the kept values back. The start and the tests register it for the "media"
 * authority.
 */
package com.android.providers.media;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;

import java.util.ArrayList;
import java.util.List;

public class MediaProvider extends ContentProvider {
    private final List<ContentValues> m_aEntries = new ArrayList<ContentValues>();

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        m_aEntries.add(new ContentValues(values));
        return ContentUris.withAppendedId(uri, m_aEntries.size());
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        ContentValues values = m_aEntries.get((int) ContentUris.parseId(uri) - 1);
        MatrixCursor cursor = new MatrixCursor(projection);
        MatrixCursor.RowBuilder row = cursor.newRow();
        for (String column : projection) {
            row.add(values.get(column));
        }
        return cursor;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        // update and delete change nothing and return 0 in this stub, unlike the device's media
        // provider, which changes the matching rows and returns their count.
        return 0;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }
}
