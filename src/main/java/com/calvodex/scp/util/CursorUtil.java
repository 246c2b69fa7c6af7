/*
 * Gives the app one shared ContentResolver wrapper for the custom view, field details and request
 * tables. Write methods gather insert operations into a batch and apply it through applyBatch
 * against the provider authority. They then call notifyChange on the table URI, which reaches
 * cursors from getCursor because those cursors register that same URI. Refresh flags and delete
 * empty a table first, and clearAllTables empties all three.
 */
package com.calvodex.scp.util;

import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

import com.calvodex.scp.R;
import com.calvodex.scp.persistence.DBContract;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Properties;

import org.json.JSONArray;
import org.json.JSONObject;

public enum CursorUtil {
    INSTANCE;

    JSONUtil jsonUtil = JSONUtil.INSTANCE;
    ApiUtil apiUtil = ApiUtil.INSTANCE;

    /**
     * Taken from AppDelegate.delegate when the enum instance is first created, so the delegate
     * must already exist before first use.
     */
    private android.content.ContentResolver resolver = null;

    CursorUtil() {
        resolver = AppDelegate.delegate.getContentResolver();
    }

    /**
     * Each Properties entry becomes one inserted row. The key equal to the order API key sets
     * ORDERBY. Any other key but ISFETCHED is stored as VIEWID with its value as VIEWNAME, so if
     * there are several such keys, the last one enumerated wins.
     */
    public void addCustomView(ArrayList<Properties> propList, boolean isRefresh) {

        final Uri uri = DBContract.CUSTOM_VIEW_URI;

        /*Clear the table and proceed with load all*/
        if (isRefresh) {
            delete(DBContract.CUSTOM_VIEW_URI, null, null);
        }

        ArrayList<ContentProviderOperation> batch = new ArrayList<>();

        int size = propList.size();
        for (int j = 0; j < size; j++) {

            // All keys of one Properties object write into this one builder, so each entry yields
            // exactly one row.
            ContentProviderOperation.Builder builder = ContentProviderOperation.newInsert(uri);
            Properties prop = propList.get(j);

            Enumeration<Object> iter = prop.keys();

            while (iter.hasMoreElements()) {

                String key = (String) iter.nextElement();
                // The order key is matched ignoring case, but ISFETCHED is matched exactly, so any
                // other spelling of it is stored as a VIEWID.
                if (key.equalsIgnoreCase(apiUtil.getString(R.string.order_api_key))) {
                    String order = prop.getProperty(key);
                    builder.withValue("ORDERBY", order);
                } else if (!key.equals("ISFETCHED")) {
                    String viewname = prop.getProperty(key);
                    builder.withValue("VIEWNAME", viewname);
                    builder.withValue("VIEWID", key);
                }
            }

            /*ISFETCHED defaults to true when not set*/
            String isFetched = prop.getProperty("ISFETCHED");
            if (isFetched == null) {
                isFetched = "true";
            }
            builder.withValue("ISFETCHED", isFetched);
            batch.add(builder.build());
        }

        // applyBatch prints and swallows failures, so observers are notified even when nothing was
        // written.
        applyBatch(resolver, batch);
        resolver.notifyChange(uri, null);
    }

    /**
     * Inserts one row for the business unit and field, with ISFETCHED stored as "true". With
     * isRefresh the table is emptied first, so on success it holds just this row.
     */
    public void addFieldDetails(String businessUnit, String field, String fieldDetails, boolean isRefresh) {

        final Uri uri = DBContract.FIELD_DETAILS_URI;

        if (isRefresh) {
            delete(DBContract.FIELD_DETAILS_URI, null, null);
        }

        ArrayList<ContentProviderOperation> batch = new ArrayList<>();

        ContentProviderOperation.Builder builder = ContentProviderOperation.newInsert(uri);

        builder.withValue("BUSINESSUNIT", businessUnit);
        builder.withValue("FIELDNAME", field);
        builder.withValue("FIELDDETAILS", fieldDetails);

        String isFetched = null;
        if (isFetched == null) {
            isFetched = "true";
        }

        builder.withValue("ISFETCHED", isFetched);
        batch.add(builder.build());

        applyBatch(resolver, batch);
        resolver.notifyChange(uri, null);
    }

    /**
     * Sends every operation to the provider under this authority. Any exception is printed and not
     * rethrown, so callers cannot tell whether the batch was applied.
     */
    public void applyBatch(android.content.ContentResolver resolver, ArrayList<ContentProviderOperation> batch) {
        try {
            resolver.applyBatch("com.calvodex.scp.DataProvider", batch);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public Cursor getCursor(Uri uri, String[] projection, String selection, String[] selectionArgs,
                            String sortOrder) {
        // Query content provider
        Cursor cursor = resolver.query(uri, projection, selection, selectionArgs, sortOrder);
        // Registering the URI lets the notifyChange calls in this class's write methods reach this
        // cursor.
        cursor.setNotificationUri(resolver, uri);
        return cursor;
    }

    /**
     * Returns true when no row matches. No selection arguments are passed, so values go inside the
     * string: "WORKORDERID=42" with no such row gives count 0 and true.
     */
    public boolean isInsertNeeded(Uri uri, String projection[], String selection) {
        Cursor cursor = resolver.query(uri, projection, selection, null, null);
        int count = cursor.getCount();
        cursor.close();
        return count == 0;
    }

    /**
     * Every operation is built before any is applied. An element that is not an object, or an id
     * that cannot be parsed, throws out of this method with nothing inserted.
     */
    public void insertRequests(JSONArray jsonList) throws Exception {

        final Uri uri = DBContract.REQUEST_URI;

        ArrayList<ContentProviderOperation> batch = new ArrayList<>();

        int size = jsonList.length();

        for (int j = 0; j < size; j++) {
            JSONObject json = jsonList.getJSONObject(j);
            batch.add(getInsertOperation(uri, json));
        }

        applyBatch(resolver, batch);
        resolver.notifyChange(uri, null);
    }

    private ContentProviderOperation getInsertOperation(Uri uri, JSONObject json) {
        ContentProviderOperation.Builder builder = ContentProviderOperation.newInsert(uri);

        builder.withValue("PROPERTIES", json.toString());

        // A missing id comes back from optString as an empty string, which makes Long.parseLong
        // throw NumberFormatException.
        Long woId = Long.parseLong(json.optString(apiUtil.getString(R.string.workorderid_api_key)));
        builder.withValue("WORKORDERID", woId);
        builder.withValue("SUBJECT", json.optString(apiUtil.getString(R.string.subject_api_key)));
        builder.withValue("PRIORITY", jsonUtil.getPriority(json));
        builder.withValue("REQUESTER", json.optString(apiUtil.getString(R.string.requester_name_api_key)));
        builder.withValue("TECHNICIAN",json.optString(apiUtil.getString(R.string.technician_api_key)));

        return builder.build();
    }

    public void updateRequest(String workOrderId, JSONObject json) throws Exception {

        ContentValues values = new ContentValues();
        values.put("PROPERTIES", json.toString());

        // Unlike inserts, fields are read under fixed upper-case names, with requester taken from
        // CONTACT and technician from SUPPORTREP.
        Long woId = Long.parseLong(json.optString("WORKORDERID"));
        values.put("WORKORDERID", woId);
        values.put("SUBJECT", json.optString("SUBJECT"));
        values.put("PRIORITY", jsonUtil.getPriority(json));
        values.put("REQUESTER", json.optString("CONTACT"));
        values.put("TECHNICIAN", json.optString("SUPPORTREP"));

        // The row is matched by the workOrderId argument, while its WORKORDERID column is
        // rewritten with the id read from the JSON.
        String where = "WORKORDERID=?";
        update(DBContract.REQUEST_URI, values, where, new String[]{workOrderId});
    }

    public int update(Uri uri, ContentValues values, String where, String[] selectionArgs) {

        return resolver.update(uri, values, where, selectionArgs);
    }

    /* Notifies observers after every delete so cursor adapters get updated*/

    public int delete(Uri uri, String where, String[] selection) {
        int count = resolver.delete(uri, where, selection);
        resolver.notifyChange(uri, null);
        return count;
    }

    /**
     * Calls the resolver directly instead of delete, so no change notification is sent for these
     * tables.
     */
    public void clearAllTables() {

        resolver.delete(DBContract.CUSTOM_VIEW_URI, null, null);
        resolver.delete(DBContract.REQUEST_URI, null, null);
        resolver.delete(DBContract.FIELD_DETAILS_URI, null, null);
    }

}
