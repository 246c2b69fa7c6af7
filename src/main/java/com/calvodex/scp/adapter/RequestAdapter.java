/*
 * Binds cursor rows to request list rows, where each row's PROPERTIES column holds a JSON object,
 * and shows its work order id, subject, requester, due date, priority and an overdue marker.
 * Alongside the cursor it keeps a toggled list of selected work order ids, a list of work order
 * ids gathered from a whole cursor, and business unit names and ids taken from SCPUtil. newView
 * inflates a row and stores a ViewHolder under holder_key. bindView reuses that holder and tags
 * the row with its work order id and the current business unit name. The observer methods detach
 * and reattach the adapter's own observers on the current cursor.
 */
package com.calvodex.scp.adapter;

import android.app.Activity;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Color;
import android.support.v4.widget.CursorAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.calvodex.scp.R;
import com.calvodex.scp.util.JSONUtil;
import com.calvodex.scp.util.SCPUtil;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class RequestAdapter extends CursorAdapter {
    private Context mContext;
    private ArrayList<String> selectedIds;
    private ArrayList<String> workerOrderIds;
    private ArrayList<String> businessUnitNames;
    private ArrayList<String> businessUnitIds;
    public int currentSelection;
    SCPUtil sdpUtil=SCPUtil.INSTANCE;
    JSONUtil jsonUtil=JSONUtil.INSTANCE;
    int layoutId = R.layout.list_item_request;
    private String currentRequestId;

    public RequestAdapter(Context context, Cursor c) {
        // FLAG_AUTO_REQUERY makes the adapter register a content observer on the cursor and
        // requery it when the underlying data changes.
        super(context, c, FLAG_AUTO_REQUERY);
        this.mContext = context;
        selectedIds = new ArrayList<String>();
        workerOrderIds=new ArrayList<String>();
        businessUnitNames=new ArrayList<String>();
        businessUnitIds=new ArrayList<String>();
    }

    /**
     * Toggles membership: an absent id is added and a present one is removed, so calling twice
     * with "12" leaves "12" unselected; remove(Object) matches by equals on the string.
     */
    public void addSelection(String pos) {
        if (!selectedIds.contains(pos))
            selectedIds.add(pos);
        else
            selectedIds.remove(pos);
    }

    public void resetSelection() {
        selectedIds.clear();
    }

    /**
     * Returns the live list, so changes made by a caller alter the adapter's selection state.
     */
    public ArrayList<String> getSelection() {
        return selectedIds;
    }

    /**
     * Walks every row from the first until after the last, collecting the work order id from each
     * row's JSON; a row without that key adds "" through optString.
     */
    public void setWorkerOrderIds(Cursor c) {
        workerOrderIds.clear();
        try {
            if (c.moveToFirst()) {
                while (!c.isAfterLast()) {
                    String JsonString = c.getString(c.getColumnIndex("PROPERTIES"));
                    JSONObject jObject = new JSONObject(JsonString);
                    String id = jObject.optString(sdpUtil.getString(R.string.workorderid_api_key));
                    workerOrderIds.add(id);
                    c.moveToNext();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public ArrayList<String> getworkerOrderIds() {
        return workerOrderIds;
    }

    /**
     * The old lists are cleared first, so if SCPUtil throws, the getters return the emptied lists
     * rather than stale names and ids.
     */
    public void setBusinessUnitNameAndID(Cursor cursor){
        businessUnitNames.clear();
        businessUnitIds.clear();
        try {
            businessUnitNames=sdpUtil.getBusinessUnitList();
            businessUnitIds=sdpUtil.getBusinessUnitIds();
        } catch(Exception e){
            e.printStackTrace();
        }

    }

    public ArrayList<String> getBusinessUnitNames() {
        return businessUnitNames;
    }

    public ArrayList<String> getBusinessUnitIds() {
        return businessUnitIds;
    }


    @Override
    public void bindView(View view, Context context, Cursor cursor) {
        // Views from newView already carry a holder; the fallback covers any view that arrives
        // without one.
        ViewHolder holder = (ViewHolder) view.getTag(R.id.holder_key);
        if (holder == null) {
            holder = initHolder(view);
        }
        try {
            String JsonString = cursor.getString(cursor.getColumnIndex("PROPERTIES"));
            JSONObject jObject = new JSONObject(JsonString);
            String workOrderId=jObject.optString(sdpUtil.getString(R.string.workorderid_api_key));
            String businessUnitName = sdpUtil.getCurrentBusinessUnit();
            if(selectedIds!=null){
                int size=selectedIds.size();
                for(int i=0; i<size; i++){
                    String selectedId=selectedIds.get(i);
                    if(selectedId.equals(workOrderId)){

                        break;
                    }
                }
            }
            holder.id.setText("#" + workOrderId);
            holder.subject.setText(jObject.optString(sdpUtil.getString(R.string.subject_api_key)));
            // Both branches set a colour, so a recycled row never keeps the colour of the request
            // it showed before.
            if(jObject.optBoolean(sdpUtil.getString(R.string.ignorerequest_api_key))) {
                holder.subject.setTextColor(Color.parseColor(sdpUtil.getString(R.color.ignore_request_color)));
            } else {
                holder.subject.setTextColor(Color.parseColor(sdpUtil.getString(R.color.black)));
            }
            holder.requester.setText(jObject.optString(sdpUtil.getString(R.string.requester_name_api_key)));
            String duedate=jObject.optString(sdpUtil.getString(R.string.duebytime_api_key));
            // An empty or missing due-by time shows the no_due_date text instead.
            if(duedate.length()==0){
                duedate=sdpUtil.getString(R.string.no_due_date);
                holder.due_date.setText(duedate);
            }else{
                holder.due_date.setText(duedate);
            }
            holder.priority.setText(jsonUtil.getPriority(jObject));
            // The flag is read as a string, so only a case-insensitive "true" shows the overdue
            // image; a missing key yields "" and hides it with GONE.
            if(Boolean.valueOf(jObject.optString(sdpUtil.getString(R.string.isoverdue_api_key)))){
                holder.due_image.setVisibility(View.VISIBLE);
            }else{
                holder.due_image.setVisibility(View.GONE);
            }
            view.setTag(R.id.workOrderId_key,workOrderId);
            view.setTag(R.id.businessUnit_name_key,businessUnitName);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public void setCurrentRequestId(String id) {
        currentRequestId = id;
    }

    public String getCurrentRequestId() {
        return currentRequestId;
    }

    /**
     * Clearing mCursor first makes changeCursor see no previous cursor, so the old cursor is
     * neither unregistered nor closed by it, and passing the same cursor object still installs it
     * again.
     */
    public void setNewCursor(Cursor c) {
        mCursor = null;
        super.changeCursor(c);
    }

    /**
     * Needs a current cursor; each call should be followed by enableObservers so that automatic
     * refresh resumes.
     */
    public void disableObservers(){
        mCursor.unregisterContentObserver(mChangeObserver);
        mCursor.unregisterDataSetObserver(mDataSetObserver);
    }

    public void enableObservers(){
        mCursor.registerContentObserver(mChangeObserver);
        mCursor.registerDataSetObserver(mDataSetObserver);
    }

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {

        // The context passed in must be an Activity, or this cast throws ClassCastException.
        LayoutInflater inflater = ((Activity) context).getLayoutInflater();
        // Passing the parent with attachToRoot false applies the parent's layout params without
        // adding the view to it.
        View view = inflater.inflate(layoutId, parent, false);
        initHolder(view);
        return view;
    }

    private ViewHolder initHolder(View view) {
        ViewHolder holder = new ViewHolder();
        holder.id = (TextView) view.findViewById(R.id.req_id);
        holder.subject = (TextView) view.findViewById(R.id.req_subject);
        holder.requester = (TextView) view.findViewById(R.id.req_requester);
        holder.priority = (TextView) view.findViewById(R.id.req_priority);
        holder.due_date= (TextView) view.findViewById(R.id.req_due_date);
        holder.due_image= view.findViewById(R.id.req_due_image);
        view.setTag(R.id.holder_key, holder);
        return holder;
    }

    static class ViewHolder {
        TextView id, subject, requester, due_date, priority;
        View due_image,nodue_image;
    }
}
