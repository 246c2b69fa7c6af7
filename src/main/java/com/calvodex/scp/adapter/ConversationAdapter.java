/*
 * Renders a conversation history in which each row is a Properties entry keyed by literal names:
 * notifyType, isPublic, recentActUser and notifDate. getView sets the user and date text, then
 * chooses the padding, row background and icon from the notify type. WORKORDER rows are indented
 * on the left with the requester background, and every other type is indented on the right with
 * the technician background. A ViewHolder in the row tag caches the name, time and icon views,
 * while the two container views are looked up on every call.
 */
package com.calvodex.scp.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.calvodex.scp.R;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Properties;

public class ConversationAdapter extends ArrayAdapter<Properties>{
	/**
	 * Layout resource inflated for each new row.
	 */
	int resourceId = 0;
	ArrayList<Properties> list;
	Context context;
	public ConversationAdapter(Context context, int textViewResourceId, ArrayList<Properties> objects) {
		super(context, textViewResourceId, objects);
		resourceId = textViewResourceId;
		list = objects;
		this.context = context;
	}
	
	 private ViewHolder initHolder(View rowView) {
		   ViewHolder holder = new ViewHolder();
		   holder.techniciansView = (TextView)rowView.findViewById(R.id.name);
		   holder.time = (TextView)rowView.findViewById(R.id.time);
		   holder.icon = (ImageView)rowView.findViewById(R.id.icon);
		   rowView.setTag(holder);
		   return holder;
	   }
	 
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View rowView = convertView;
		if (rowView == null) {
			LayoutInflater vi;
			vi = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			rowView = vi.inflate(resourceId, null);
		}
		ViewHolder holder = (ViewHolder) rowView.getTag();
		if(holder==null){
			holder = initHolder(rowView);
		}
		try {
			Properties conversation = list.get(position);
			holder.techniciansView.setText(conversation.getProperty("recentActUser"));
            // The date text is shown exactly as stored, with no formatting here.
            holder.time.setText(conversation.getProperty("notifDate"));
			View row_view = rowView.findViewById(R.id.row_view);
			View main_row_view = rowView.findViewById(R.id.main_row_view);
			String type = conversation.getProperty("notifyType");
			String security = conversation.getProperty("isPublic");
			// Boolean.parseBoolean returns false for null or for any text other than "true"
			// (ignoring case), so a missing isPublic counts as not public.
			boolean isPublic = Boolean.parseBoolean(security);
			// If notifyType is absent, type is null and this call throws, and the catch below
			// leaves the row's padding, background and icon as they were.
			if(type.equalsIgnoreCase("WORKORDER")){
				main_row_view.setPadding(40, 5, 5, 5);
				row_view.setBackgroundResource(R.drawable.ic_from_requester);
				holder.icon.setBackgroundResource(R.drawable.ic_forward);
			}
			else if(type.equalsIgnoreCase("Notes")){
				main_row_view.setPadding(5, 5, 40, 5);
				row_view.setBackgroundResource(R.drawable.ic_from_technician);
				if(!isPublic) {
					holder.icon.setBackgroundResource(R.drawable.notes_lock);
			    }
				else {
					holder.icon.setBackgroundResource(R.drawable.ic_notesv1);
				}
			}
			else if(type.equalsIgnoreCase("REQREPLY") || type.equalsIgnoreCase("NOTIFYREPLY")){
				main_row_view.setPadding(5, 5, 40, 5);
				row_view.setBackgroundResource(R.drawable.ic_from_technician);
				holder.icon.setBackgroundResource(R.drawable.ic_reply);
			}
			else if(type.equalsIgnoreCase("REQFORWARD") ||type.equalsIgnoreCase("NOTIFYFORWARD")){
				main_row_view.setPadding(5, 5, 40, 5);  
				row_view.setBackgroundResource(R.drawable.ic_from_technician);
				holder.icon.setBackgroundResource(R.drawable.mail_forward_pink);
			}
			else {
				main_row_view.setPadding(5, 5, 40, 5);
				row_view.setBackgroundResource(R.drawable.ic_from_technician);
				holder.icon.setBackgroundResource(R.drawable.ic_forward);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return rowView;
	}
	
	private String getDateString(String notifDate) {
		SimpleDateFormat sdf = new SimpleDateFormat("dd MMM yyyy, hh:mm aa");
		return sdf.format(Long.parseLong(notifDate));
		
	}		
		
	static class ViewHolder {
		TextView techniciansView;
		TextView time;
		ImageView icon;
	}	
	
}
