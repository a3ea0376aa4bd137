/*
 * Serves read-only file descriptors for paths under the app's internal files directory through a
 * content provider; openFile is the only operation that does work, and the other provider methods
 * return 0, null or false.
 */
package com.quarozo.Karlstadsbuss.core;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

public class KBFileProvider extends ContentProvider {

    /**
     * Resolves the URI path against getFilesDir(), so a URI path of /tickets/a.pdf maps to that
     * file under the files directory; the mode argument is not read, and descriptors are always
     * opened read-only.
     */
    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        File f = new File(getContext().getFilesDir(), uri.getPath());
        try {
            // Only serve files that are inside the files directory
            if (f.getCanonicalPath().startsWith(getContext().getFilesDir().getCanonicalPath())) {
                return ParcelFileDescriptor.open(f, ParcelFileDescriptor.MODE_READ_ONLY);
            } else {
                throw new IOException();
            }
        } catch (IOException e) {
            e.printStackTrace();
            // Any IOException, including a path outside the files directory or a failed
            // canonicalization, reaches callers as FileNotFoundException carrying the URI path.
            throw new FileNotFoundException(uri.getPath());
        }
    }

    /**
     * Insert, delete, update, query and getType change nothing and return 0 or null.
     */
    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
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
    public boolean onCreate() {
        return false;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
                        String sortOrder) {
        return null;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }
}
