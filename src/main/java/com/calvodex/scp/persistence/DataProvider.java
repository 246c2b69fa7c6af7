package com.calvodex.scp.persistence;

import android.content.ContentProvider;
import android.content.ContentProviderOperation;
import android.content.ContentProviderResult;
import android.content.ContentValues;
import android.content.OperationApplicationException;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import com.calvodex.scp.persistence.DBContract.Table;

import java.util.ArrayList;

/**
 * Content provider over DBHelper's database. The first path segment of the URI is the table name
 * (DBContract.CUSTOM_VIEW_URI, REQUEST_URI, FIELD_DETAILS_URI). Changes notify the table URI.
 */
public class DataProvider extends ContentProvider {

	private DBHelper dbHelper;

	@Override
	public boolean onCreate() {
		dbHelper = new DBHelper(getContext());
		return true;
	}

	private String getTable(Uri uri) {
		String table = uri.getPathSegments().isEmpty() ? null : uri.getPathSegments().get(0);
		if (Table.CUSTOM_VIEW.equals(table) || Table.REQUEST.equals(table)
				|| Table.FIELD_DETAILS.equals(table)) {
			return table;
		}
		throw new IllegalArgumentException("Unknown URI " + uri);
	}

	private void notifyChange(Uri uri) {
		getContext().getContentResolver().notifyChange(uri, null);
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
			String sortOrder) {
		SQLiteDatabase db = dbHelper.getReadableDatabase();
		Cursor cursor = db.query(getTable(uri), projection, selection, selectionArgs, null, null,
				sortOrder);
		cursor.setNotificationUri(getContext().getContentResolver(), uri);
		return cursor;
	}

	@Override
	public String getType(Uri uri) {
		return DBContract.CONTENT_TYPE;
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		long id = db.insert(getTable(uri), null, values);
		if (id == -1) {
			return null;
		}
		notifyChange(uri);
		return Uri.withAppendedPath(uri, String.valueOf(id));
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		int count = db.update(getTable(uri), values, selection, selectionArgs);
		if (count > 0) {
			notifyChange(uri);
		}
		return count;
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		// A null selection deletes every row; "1" makes SQLite report how many.
		int count = db.delete(getTable(uri), selection == null ? "1" : selection, selectionArgs);
		if (count > 0) {
			notifyChange(uri);
		}
		return count;
	}

	/**
	 * Runs the whole batch in one transaction: all operations apply, or none.
	 */
	@Override
	public ContentProviderResult[] applyBatch(ArrayList<ContentProviderOperation> operations)
			throws OperationApplicationException {
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		db.beginTransaction();
		try {
			ContentProviderResult[] results = super.applyBatch(operations);
			db.setTransactionSuccessful();
			return results;
		} finally {
			db.endTransaction();
		}
	}
}
