/*
 * Shows an account's properties, passed in the launching intent, as a label/value list on a
 * one-page swipe view. onCreate reads the serialized property list first and then builds the
 * screen. initScreen hides the tab strip, keeps a single tab for colouring, sets the action bar
 * title and subtitle, and installs the pager adapter. When the pager builds page 0 it calls
 * setAdapter, which filters the list through SCPUtil.getAccountProps and hands the result to
 * RequestListAdapter, whose getView turns each map into one row label and value.
 */
package com.calvodex.scp.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.ActionBar;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.calvodex.scp.R;
import com.calvodex.scp.util.SCPUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * 
 * Activity for details of Account module
 * 
 */
public class RequestAccount extends BaseActivity {

	/**
	 * Shared singleton used here for account property filtering, the business unit subtitle and
	 * the not-assigned fallback string.
	 */
	SCPUtil sdpUtil = SCPUtil.INSTANCE;

	/**
	 * Filled once by readIntent from the "result_detail" extra; it is null if the intent carries
	 * no such extra.
	 */
	private ArrayList<HashMap<String, String>> propertyList;

	private ViewPager viewPager;
	private RequestDetailsPagerAdapter pagerAdapter;
	/**
	 * Tab labels coloured by setSelectedTab; initScreen adds only the request button, so the list
	 * holds one entry.
	 */
	public ArrayList<TextView> tabList = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// readIntent must run before initScreen, because the page the pager builds calls
		// setAdapter, which reads propertyList.
		readIntent();
		initScreen();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		{
			boolean retValue = true;
			switch (item.getItemId()) {
			// Every menu item, including the home-as-up arrow enabled in initScreen, lands here:
			// the screen is closed through onBackPressed, and the superclass result is returned.
			default:
				super.onBackPressed();
				retValue = super.onOptionsItemSelected(item);
			}
			return retValue;
		}
	}

	private void setSelectedTab(int position) {
		int tabSize = tabList.size();
		int pos = 0;
		// pos advances in step with i, so only the tab at index position turns blue and every
		// other tab turns grey; with one tab and position 0, that tab is blue.
		for (int i = 0; i < tabSize; i++) {
			if (pos == position) {
				tabList.get(i).setTextColor(getResources().getColor
						(R.color.text_color_blue));

			} else {
				tabList.get(i).setTextColor(getResources().getColor(R.color.grey));
			}
			pos++;
		}
	}

	/**
	 * Sets list view adapter
	 * 
	 * @param detailsList
	 */
	private void setAdapter(ListView detailsList) {
		// The page shows the account subset that SCPUtil derives from the intent's list, not the
		// raw list itself.
		ArrayList<HashMap<String, String>> list = sdpUtil
				.getAccountProps(propertyList);

		RequestListAdapter adapter = new RequestListAdapter(this,
				R.layout.list_item_request_detail, list);
		detailsList.setAdapter(adapter);

	}

	/** Reads intent */
	private void readIntent() {

		Intent intent = getIntent();
		// Unchecked cast: the extra must be a serialized ArrayList of string maps for the later
		// list code to work.
		propertyList = (ArrayList<HashMap<String, String>>) intent
				.getSerializableExtra("result_detail");

	}

	/**
	 * Takes the tapped view and reacts only to request_button_layout, moving the pager to its only
	 * page.
	 */
	public void showList(View view) {

		switch (view.getId()) {
		case R.id.request_button_layout: {
			viewPager.setCurrentItem(0);
			break;
		}

		}

	}

	/** Initializes the views in the screen */
	private void initScreen() {

		setContentView(R.layout.layout_request_detail);

		final ActionBar ab = getSupportActionBar();
		ab.setHomeButtonEnabled(true);
		ab.setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().show();

		tabList = new ArrayList<TextView>();

		LinearLayout layout = (LinearLayout) findViewById(R.id.request_button_layout);
		// The tab strip is hidden because the pager has one page; the request button is still
		// added to tabList so setSelectedTab has a tab to colour.
		layout.setVisibility(View.GONE);

		TextView request_button = (TextView) findViewById(R.id.request_button);
		TextView subject_button = (TextView) findViewById(R.id.subject_button);
		subject_button.setVisibility(View.GONE);
		tabList.add(request_button);

		setSelectedTab(0);

		ab.setTitle(getString(R.string.account_info));
		ab.setSubtitle(sdpUtil.getCurrentBusinessUnit());

		initializePagerAdapter();
	}

	/** Initializes adapter for the slide view screen */
	private void initializePagerAdapter() {

		pagerAdapter = new RequestDetailsPagerAdapter();
		viewPager = (ViewPager) findViewById(R.id.listviewPager);
		viewPager.setOffscreenPageLimit(1);
		viewPager.setAdapter(pagerAdapter);
		viewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

			@Override
			public void onPageSelected(int position) {}

			@Override
			public void onPageScrolled(int arg0, float arg1, int arg2) {}

			@Override
			public void onPageScrollStateChanged(int arg0) {
				// Tab colours are refreshed on each scroll state change, using the pager's current
				// item rather than the listener argument.
				setSelectedTab(viewPager.getCurrentItem());	

			}
		});

	}

	/**
	 * Adapter for request details list
	 * 
	 */
	public class RequestListAdapter extends
			ArrayAdapter<HashMap<String, String>> {
		/**
		 * Row layout inflated whenever the ListView passes no recycled view.
		 */
		private int textViewResourceId;
		private ArrayList<HashMap<String, String>> list;

		public RequestListAdapter(Context context, int textViewResourceId,
				ArrayList<HashMap<String, String>> objects) {
			super(context, textViewResourceId, objects);
			this.textViewResourceId = textViewResourceId;
			list = objects;

		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// A recycled row is reused as is, and a new one is inflated only when convertView is
			// null; both paths then have their two text views rewritten.
			View view = convertView;
			if (view == null) {

				LayoutInflater vi = (LayoutInflater) getSystemService
						(Context.LAYOUT_INFLATER_SERVICE);

				view = vi.inflate(textViewResourceId, null);

			}

			TextView nameTextView = (TextView) view
					.findViewById(R.id.req_prop_name);
			TextView valueTextView = (TextView) view
					.findViewById(R.id.req_prop_value);

			HashMap<String, String> prop = list.get(position);

			// iterate through the HashMap key,value pair
			String rowKey = null, rowValue = null;
			// After the loop, rowKey and rowValue come from the last entry visited. If the map
			// contains one of the known API keys, the key is replaced by its display label,
			// checked in the order written, so the first matching key wins. For example, a map
			// holding only the industry API key with value "Retail" shows the industry label and
			// "Retail".
			Iterator pairs = prop.entrySet().iterator();
			while (pairs.hasNext()) {
				Map.Entry item = (Map.Entry) pairs.next();
				rowKey = (String) item.getKey();
				rowValue = (String) item.getValue();
				if (prop.containsKey(getString
						(R.string.description_name_api_key)))  {
					rowKey = getString(R.string.description);
				} else if(prop.containsKey(getString(
						R.string.dept_requester_api_key))) {
					rowKey = getString(R.string.account_popup_title);
				} else if(prop.containsKey(getString(
						R.string.account_name_key))) {
					rowKey = getString (R.string.account_name);
				} else if(prop.containsKey(getString(
						R.string.annual_revenue_api_key))) {
					rowKey = getString (R.string.annual_revenue);
				} else if(prop.containsKey(getString(
						R.string.industry_name_api_key))) {
					rowKey = getString (R.string.industry);
				}
			}

			// A null value, including the case of an empty map, shows the not-assigned text; an
			// empty string is shown as it is.
			if (rowValue == null) {
				rowValue = sdpUtil.getString(R.string.not_assigned);
			}

			nameTextView.setText(rowKey);

			valueTextView.setText(rowValue);

			return view;
		}
	}

	/**
	 * Slide view adapter for request details screen
	 * 
	 */
	private class RequestDetailsPagerAdapter extends PagerAdapter {

		RequestDetailsPagerAdapter() {
		}

		@Override
		public int getCount() {
			// With a count of one, instantiateItem is only asked for position 0, which is the only
			// position that fills the list.
			return 1; 
		}

		@Override
		public Object instantiateItem(View collection, int position) {
			LayoutInflater inflater = 
					(LayoutInflater) collection.getContext().getSystemService(
							Context.LAYOUT_INFLATER_SERVICE);
			View view = inflater.inflate(R.layout.layout_request_detail_swipe, null);

			ListView detailsList = (ListView) view
					.findViewById(R.id.request_detail_list);

			switch (position) {
			case 0: {

				setAdapter(detailsList);

				break;
			}

			}

			((ViewPager) collection).addView(view);

			return view;
		}

		@Override
		public void destroyItem(View view, int position, Object object) {
			((ViewPager) view).removeView((View) object);

		}

		@Override
		public void finishUpdate(View view) {
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			// instantiateItem returns the page view itself as the key object, so equality matches
			// a page to its view.
			return view.equals(object);
		}

		@Override
		public void restoreState(Parcelable p, ClassLoader c) {
		}

		@Override
		public Parcelable saveState() {
			// No pager state is saved, and restoreState ignores what it is given.
			return null;
		}

		@Override
		public void startUpdate(View view) {
		}
	}
}
