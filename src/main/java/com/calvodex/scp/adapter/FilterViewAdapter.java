/*
 * Binds the rows of a database cursor that has VIEWNAME and VIEWID columns to a filter list
 * layout. newView inflates list_item_filter through the Activity's inflater and stores a
 * ViewHolder in the row tag. bindView relies on that holder to set the name and to show the
 * indicator on the row whose id equals the current filter id from sdpUtil. getDropDownView repeats
 * the same binding for a caller that passes in a view already made by newView. Each bound row also
 * gets a Properties holding viewName and viewId, stored with the layout id as the tag key, so both
 * values can be read back from the row view.
 */
package com.calvodex.scp.adapter;

import android.app.Activity;
import android.content.Context;
import android.database.Cursor;
import android.support.v4.widget.CursorAdapter;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.calvodex.scp.R;
import com.calvodex.scp.util.SCPUtil;

import java.util.ArrayList;
import java.util.Properties;

public class FilterViewAdapter extends CursorAdapter {
    int layoutId = 0;
    SCPUtil sdpUtil = SCPUtil.INSTANCE;
    private ArrayList<Properties> summaryList;
    /**
     * Cursor position of the current filter; it is updated whenever that row is bound and can also
     * be set through setSelected.
     */
    public int currentSelection;
    
    public FilterViewAdapter(Context context, Cursor c) {
        // FLAG_AUTO_REQUERY makes the adapter requery the cursor when its content changes.
        super(context, c, FLAG_AUTO_REQUERY);
       layoutId=R.layout.list_item_filter;
    }

    public void setSelected(int position){
        currentSelection = position;
        notifyDataSetChanged();
    }
    
    
    /**
     * The view must have been made by newView, because the holder is read from its tag without a
     * null check.
     */
    public void getDropDownView(View convertView, Context context, Cursor cursor) {
        String viewName = cursor.getString(cursor.getColumnIndex("VIEWNAME"));
        String viewId = cursor.getString(cursor.getColumnIndex("VIEWID")); 
        ViewHolder holder = (ViewHolder)convertView.getTag();
        holder.filterView.setText(viewName);
        
        // The row for the current filter records its cursor position as currentSelection and
        // shows the indicator. Other rows hide it.
        if(viewId.equals(sdpUtil.getCurrentFilterId())){
            currentSelection = cursor.getPosition();
            holder.indicatorView.setVisibility(View.VISIBLE);
        }else{
            holder.indicatorView.setVisibility(View.INVISIBLE);
        }
        if(summaryList!=null){
            for(int i=0,size=summaryList.size();i<size;i++){
                if(viewId.equals(summaryList.get(i).getProperty("VIEWID").toString())){       
                    break;
                }
            }

        }
        // A keyed tag needs a resource id as its key; using layoutId keeps these Properties apart
        // from the plain tag that holds the ViewHolder.
        Properties props = new Properties();
        props.setProperty("viewName", viewName);
        props.setProperty("viewId", viewId);
        convertView.setTag(layoutId, props);
        
        
    }
    
    @Override
    public void bindView(View convertView, Context context, Cursor cursor) {
        // getColumnIndex returns -1 for a missing column, so the cursor must select both VIEWNAME
        // and VIEWID under exactly these names.
        String viewName = cursor.getString(cursor.getColumnIndex("VIEWNAME"));
        String viewId = cursor.getString(cursor.getColumnIndex("VIEWID")); 
        ViewHolder holder = (ViewHolder)convertView.getTag();
        holder.filterView.setText(viewName);
        
        // Same rule as in getDropDownView: record the position and show the indicator for the
        // current filter, and hide the indicator on every other row.
        if(viewId.equals(sdpUtil.getCurrentFilterId())){
            currentSelection = cursor.getPosition();
            holder.indicatorView.setVisibility(View.VISIBLE);
        }else{
            holder.indicatorView.setVisibility(View.INVISIBLE);
        }
        if(summaryList!=null){
            for(int i=0,size=summaryList.size();i<size;i++){
                if(viewId.equals(summaryList.get(i).getProperty("VIEWID").toString())){       
                    break;
                }
            }

        }
        Properties props = new Properties();
        props.setProperty("viewName", viewName);
        props.setProperty("viewId", viewId);
        convertView.setTag(layoutId, props);
        
        
        
    }

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
        // The cast requires that the context passed in is an Activity.
        View convertView = ((Activity) context).getLayoutInflater().inflate(layoutId, parent, false);
        initHolder(convertView);
        return convertView;
    }
    
    /**
     * Keeps the list by reference; passing null is allowed, because both binding methods check for
     * null.
     */
    public void setSummaryList(ArrayList<Properties> summaryList){
        this.summaryList = summaryList;
    }
    
    private ViewHolder initHolder(View convertView) {
        ViewHolder holder = new ViewHolder();
        holder.filterView = (TextView)convertView.findViewById(R.id.filterName);
        holder.indicatorView = convertView.findViewById(R.id.ic_selection_bg1);
        convertView.setTag(holder);
        return holder;
    }
    
    
    static class ViewHolder {
        TextView filterView;
        View layoutView;
        View indicatorView;
    }

   
}
