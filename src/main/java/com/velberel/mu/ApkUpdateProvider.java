/*
 * Serves the staged update APK read-only through a single fixed content URI. `openFile` and
 * `query` both resolve the URI through `file`, which accepts only the exact scheme, authority and
 * path that `ApkUpdateInstaller.install` builds, and which requires the staged file to exist.
 * Insert, update and delete always throw.
 */
package com.velberel.mu;

import android.content.ContentProvider;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.OpenableColumns;

import java.io.File;
import java.io.FileNotFoundException;

public final class ApkUpdateProvider extends ContentProvider {
	@Override
	public boolean onCreate() {
		return true;
	}

	@Override
	public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
		// Only plain `"r"` is accepted; modes such as `"w"` or `"rw"` are refused so the staged
		// archive cannot be changed through the URI.
		if (!"r".equals(mode))
			throw new FileNotFoundException("Update URI is read-only");
		return ParcelFileDescriptor.open(file(uri), ParcelFileDescriptor.MODE_READ_ONLY);
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		File file;
		try {
			file = file(uri);
		} catch (FileNotFoundException exception) {
			// An unknown URI or a missing file yields a null cursor rather than an exception.
			return null;
		}
		// Without a projection, the display name and size columns are returned.
		String[] columns = projection != null ? projection : new String[] { OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE };
		MatrixCursor cursor = new MatrixCursor(columns, 1);
		Object[] values = new Object[columns.length];
		// Requested columns other than name and size stay null; for example, the projection
		// `{DISPLAY_NAME, "_data"}` gives the row `{"update.apk", null}`.
		for (int i = 0; i < columns.length; i++) {
			if (OpenableColumns.DISPLAY_NAME.equals(columns[i])) {
				values[i] = "update.apk";
			} else if (OpenableColumns.SIZE.equals(columns[i])) {
				values[i] = file.length();
			}
		}
		cursor.addRow(values);
		return cursor;
	}

	@Override
	public String getType(Uri uri) {
		return "application/vnd.android.package-archive";
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		throw new UnsupportedOperationException("Read-only update");
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		throw new UnsupportedOperationException("Read-only update");
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		throw new UnsupportedOperationException("Read-only update");
	}

	private File file(Uri uri) throws FileNotFoundException {
		// Any query, fragment or other path such as `"/update.apk/x"` is refused, so exactly one
		// file is reachable.
		if (!ContentResolver.SCHEME_CONTENT.equals(uri.getScheme())
				|| !(getContext().getPackageName() + ".muclassic.apkupdate").equals(uri.getAuthority())
				|| !"/update.apk".equals(uri.getPath()) || uri.getQuery() != null || uri.getFragment() != null) {
			throw new FileNotFoundException("Unsupported update URI");
		}
		// This is the same location that `ApkUpdateRules.stage` writes to under the cache
		// directory.
		File file = new File(getContext().getCacheDir(), "app-update/update.apk");
		if (!file.isFile())
			throw new FileNotFoundException("Update is not staged");
		return file;
	}
}
