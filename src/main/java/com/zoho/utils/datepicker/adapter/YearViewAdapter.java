package com.zoho.utils.datepicker.adapter;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.zoho.utils.R;

import java.util.ArrayList;

/**
 * Year list of DatePickerDialog. Each row is the given layout with a TextView R.id.yearvalue; the
 * row whose year equals setSelectedYear's value gets the selection drawable behind it.
 */
public class YearViewAdapter extends ArrayAdapter<String> {

	private final int resource;
	private int textColor;
	private Drawable selection;
	private String selectedYear;

	public YearViewAdapter(Context context, int resource, ArrayList<String> years, String theme) {
		super(context, resource, years);
		this.resource = resource;
		textColor = context.getResources().getColor("dark".equals(theme)
				? R.color.datedarkthemenormal_text : R.color.datelightthemenormal_text);
	}

	public void setTextColor(int color) {
		textColor = color;
	}

	public void setSelection(Drawable drawable) {
		selection = drawable;
	}

	/**
	 * Marks the given year (e.g. "2015") as the selected one.
	 */
	public void setSelectedYear(String year) {
		selectedYear = year;
		notifyDataSetChanged();
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View row = convertView;
		if (row == null) {
			row = LayoutInflater.from(getContext()).inflate(resource, parent, false);
		}
		TextView yearView = (TextView) row.findViewById(R.id.yearvalue);
		String year = getItem(position);
		yearView.setText(year);
		yearView.setTextColor(textColor);
		if (year.equals(selectedYear) && selection != null) {
			Drawable.ConstantState state = selection.getConstantState();
			yearView.setBackgroundDrawable(state != null ? state.newDrawable() : selection);
		} else {
			yearView.setBackgroundDrawable(null);
		}
		return row;
	}
}
