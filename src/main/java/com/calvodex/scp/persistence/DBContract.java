package com.calvodex.scp.persistence;

import android.net.Uri;
import android.provider.BaseColumns;

/**
 * Consists all the Table names, column names of DB tables and uris of DB tables
 */
public class DBContract {

	public static final String AUTHORITY = "com.calvodex.scp.DataProvider";
	/**
	 * MIME type for a cursor over many rows.
	 */
	public static final String CONTENT_TYPE = "vnd.android.cursor.dir/vnd.sdp.data";
	public static final Uri CUSTOM_VIEW_URI = Uri.parse("content://"
			+ AUTHORITY + "/" + Table.CUSTOM_VIEW);
	public static final Uri REQUEST_URI = Uri.parse("content://" + AUTHORITY
			+ "/" + Table.REQUEST);
	public static final Uri FIELD_DETAILS_URI = Uri.parse("content://" + AUTHORITY
			+ "/" + Table.FIELD_DETAILS);

	/**
	 * All Table names of DB
	 */
	public static final class Table {
		public static final String CUSTOM_VIEW = "CUSTOM_VIEWS";
		public static final String REQUEST = "REQUESTS";
		public static final String FIELD_DETAILS = "FIELD_DETAILS";
	}

	/**
	 * All individual column names of all tables
	 */
	public static final class Column {

		/**
		 * Every table keys on "_id", the column name cursor adapters look for.
		 */
		public static final String ID = BaseColumns._ID;
		// For Custom views table
		public static final String VIEWID = "VIEWID";
		public static final String VIEWNAME = "VIEWNAME";
		public static final String ORDERBY = "ORDERBY";

		// For Request table
		public static final String WORKORDERID = "WORKORDERID";
		public static final String PROPERTIES = "PROPERTIES";
		public static final String SUBJECT = "SUBJECT";
		public static final String PRIORITY = "PRIORITY";
		public static final String REQUESTER = "REQUESTER";
		public static final String TECHNICIAN = "TECHNICIAN";

		// For Field details table
		public static final String BUSINESSUNIT = "BUSINESSUNIT";
		public static final String FIELDNAME = "FIELDNAME";
		public static final String FIELDDETAILS = "FIELDDETAILS";
		public static final String TYPE = "TYPE";
		/**
		 * Shared by the CUSTOM_VIEWS and FIELD_DETAILS tables.
		 */
		public static final String ISFETCHED = "ISFETCHED";
	}

}
