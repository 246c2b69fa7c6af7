/*
 * Creates and manages the local SQLite database holding the three tables named in DBContract.
 * onCreate builds the tables the first time the database is opened. When DATABASE_VERSION rises,
 * onUpgrade drops every table and recreates it, which discards all stored rows.
 */
package com.calvodex.scp.persistence;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import com.calvodex.scp.persistence.DBContract.Column;
import com.calvodex.scp.persistence.DBContract.Table;

/**
 * Create tables , Drop tables
 */
public class DBHelper extends SQLiteOpenHelper {

	/**
	 * Raising this triggers onUpgrade, which wipes all three tables.
	 */
	private static final int DATABASE_VERSION = 1;
	private static final String DATABASE_NAME = "sdp.db";

	public DBHelper(Context context) {
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		createTables(db);
	}

	private void createTables(SQLiteDatabase db) {
		// ON CONFLICT REPLACE means inserting a row whose VIEWID already exists deletes the old
		// row and inserts the new one, which then gets a new _ID.
		String createString = "CREATE TABLE " + Table.CUSTOM_VIEW + " ("
				+ Column.ID + " INTEGER PRIMARY KEY AUTOINCREMENT,"
				+ Column.VIEWID + " TEXT," + Column.VIEWNAME + " TEXT,"
				+ Column.ORDERBY + " TEXT," + Column.ISFETCHED + " TEXT, UNIQUE ("
				+ Column.VIEWID + ") ON CONFLICT REPLACE)";
		db.execSQL(createString);
		// WORKORDERID works the same way: inserting work order 42 twice leaves one row holding the
		// later values.
		createString = "CREATE TABLE " + Table.REQUEST + " (" + Column.ID
				+ " INTEGER PRIMARY KEY AUTOINCREMENT," + Column.WORKORDERID
				+ " INTEGER," + Column.PROPERTIES + " TEXT," + Column.SUBJECT
				+ " TEXT," + Column.PRIORITY + " TEXT," + Column.REQUESTER + " TEXT,"
				+ Column.TECHNICIAN + " TEXT, UNIQUE (" + Column.WORKORDERID
				+ ") ON CONFLICT REPLACE)";
		db.execSQL(createString);

		// This table has no unique constraint, so rows with the same BUSINESSUNIT and FIELDNAME
		// pile up rather than being replaced.
		createString = "CREATE TABLE " + Table.FIELD_DETAILS + " (" + Column.ID
				+ " INTEGER PRIMARY KEY AUTOINCREMENT," + Column.BUSINESSUNIT
				+ " TEXT," + Column.FIELDNAME + " TEXT,"
				+ Column.FIELDDETAILS + " TEXT," + Column.ISFETCHED + " TEXT);";
		db.execSQL(createString);
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		Log.w("scp", "Upgrading database from version " + oldVersion + " to "
				+ newVersion + ", which will destroy all old data");

		// The tables are dropped first because CREATE TABLE has no IF NOT EXISTS and would fail on
		// a table that already exists.
		dropTables(db);
		onCreate(db);
	}

	private void dropTables(SQLiteDatabase db) {
		db.execSQL("DROP TABLE IF EXISTS " + Table.CUSTOM_VIEW);
		db.execSQL("DROP TABLE IF EXISTS " + Table.REQUEST);
		db.execSQL("DROP TABLE IF EXISTS " + Table.FIELD_DETAILS);
	}

}
