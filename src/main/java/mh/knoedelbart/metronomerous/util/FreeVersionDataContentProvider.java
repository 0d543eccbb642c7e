/*
 * Serves the app's settings file content to other apps as a single row with a single "data" column
 * at one fixed content URI. The content is read once, when the provider is created. The provider
 * is read-only: insert, update and delete change nothing.
 */
package mh.knoedelbart.metronomerous.util;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;

import mh.knoedelbart.metronomerous.settings.SettingsManager;

public class FreeVersionDataContentProvider extends ContentProvider {
	private static final String AUTHORITY = "mh.knoedelbart.metronomerous.util.FreeVersionDataContentProvider";
	private static final String DATA = "freeversiondata";
	public static final Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/" + DATA);

	private String xmlData = "";
	
	@Override
	public boolean onCreate() {
        try {
            // If reading fails, the content stays empty. Changes to the file after creation are
            // not seen until the provider is created again.
            xmlData = SettingsManager.readSettingsFile(getContext());
        } catch (Exception e) {
            // keep empty data if the settings file cannot be read
        }
		return true;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		// Only the exact content URI is accepted. Every other URI is rejected with
		// IllegalArgumentException.
		if (!uri.equals(CONTENT_URI)) { throw new IllegalArgumentException("Unknown URI: " + uri); }
		MatrixCursor result = new MatrixCursor(new String[]{"data"});
		result.addRow(new Object[]{xmlData});
		return result;
	}

	/**
	 * The same XML type is reported for every URI, including unknown ones.
	 */
	@Override public String getType(Uri uri) { return "text/xml"; }

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) { return 0; }

	@Override
	public Uri insert(Uri uri, ContentValues values) { return null; }

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) { return 0; }
}
