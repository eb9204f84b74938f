/*
 * Serves string values from the "pe_shared" preferences to other processes through read-only
 * queries on paths that start with /share_data; insert, delete and update change nothing.
 * AppGroupDataUtil.getFromOtherApp reads these values from the copies of this provider in other
 * apps signed with the same certificate.
 */
package com.raldadex;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.text.TextUtils;

import com.raldadex.data.AppGroupDataUtil;

public class PEProvider extends ContentProvider {
    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        Context context = getContext();
        MatrixCursor cursor = null;
        // Any other path, or a missing context, returns a null cursor rather than an empty one;
        // for "/share_data/token" the key becomes "token".
        if (context != null && uri != null && uri.getPath() != null && uri.getPath().startsWith("/share_data")) {
            // key follows "/share_data/"
            String key = uri.getPath().substring("/share_data".length()+1);
            String value = getContext().getSharedPreferences(AppGroupDataUtil.KEY_SHARED_PREF, Context.MODE_PRIVATE)
                    .getString(key, null);

            String[] columnNames = new String[]{"value"};
            cursor = new MatrixCursor(columnNames);
            // A missing or empty value yields a cursor with the "value" column and no rows, which
            // callers read as not found.
            if(!TextUtils.isEmpty(value)) {
                cursor.addRow(new Object[]{value});
            }
        }
        return cursor;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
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
