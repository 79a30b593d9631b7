/*
 * Serves a fake audio library to content queries. Tests put rows into a static list with addSound,
 * and query turns that list into a MatrixCursor only for the internal audio volume. The list is
 * static, so every provider instance sees the same rows, and they last across tests until clear is
 * called.
 */
package com.soldarel.pill;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.MediaStore;

import java.util.ArrayList;
import java.util.List;

/**
 * The host's media library: the audio files a test or run puts in it, answered to MediaStore
 * queries of the internal volume.
 */
public class HostMedia extends ContentProvider
{
    private static final List<Object[]> sounds = new ArrayList<Object[]>();

    public static void clear()
    {
        sounds.clear();
    }

    public static void addSound(String title, String file, boolean alarm, boolean notification)
    {
        // The id counts from 1 by position, so the third sound added after a clear gets id 3. The
        // title fills both the title and its key, and the music and ringtone flags stay 0.
        sounds.add(new Object[] { sounds.size() + 1, title, title, file, alarm ? 1 : 0, notification ? 1 : 0, 0, 0 });
    }

    @Override
    public boolean onCreate()
    {
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder)
    {
        MatrixCursor cursor = new MatrixCursor(new String[] { MediaStore.Audio.Media._ID, MediaStore.Audio.Media.TITLE,
                MediaStore.Audio.Media.TITLE_KEY, MediaStore.Audio.Media.DATA, MediaStore.Audio.Media.IS_ALARM,
                MediaStore.Audio.Media.IS_NOTIFICATION,
                MediaStore.Audio.Media.IS_MUSIC, MediaStore.Audio.Media.IS_RINGTONE });
        // Projection, selection and sort order are ignored, and any other URI gets the columns
        // with no rows.
        if (uri.equals(MediaStore.Audio.Media.INTERNAL_CONTENT_URI))
            for (Object[] sound : sounds)
                cursor.addRow(sound);
        return cursor;
    }

    @Override
    public String getType(Uri uri)
    {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values)
    {
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs)
    {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs)
    {
        return 0;
    }
}
