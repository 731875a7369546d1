/*
 * Hands the update file that Updater downloaded to other apps, such as the package installer,
 * through a content URI. Every URI opens the same file from Updater.apkFile, read-only, and
 * reports the APK MIME type. Query, insert, delete and update do nothing and return null or 0.
 */
package ru.dortaro.taxi;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import java.io.FileNotFoundException;

/** Отдаёт установщику скачанное обновление: content://ru.dortaro.taxi.apk/update.apk. */
public final class ApkProvider extends ContentProvider {
    @Override public boolean onCreate() { return true; }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        // The uri and mode are ignored. If the file is missing, ParcelFileDescriptor.open throws
        // FileNotFoundException to the caller.
        return ParcelFileDescriptor.open(Updater.apkFile(getContext()), ParcelFileDescriptor.MODE_READ_ONLY);
    }

    @Override public String getType(Uri uri) { return "application/vnd.android.package-archive"; }

    @Override public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) { return null; }

    @Override public Uri insert(Uri uri, ContentValues values) { return null; }

    @Override public int delete(Uri uri, String selection, String[] args) { return 0; }

    @Override public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
}
