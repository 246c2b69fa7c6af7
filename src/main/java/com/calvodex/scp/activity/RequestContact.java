/*
 * Shows a contact's properties, passed in the launching intent, as a one-page swipe list. It also
 * offers a menu action that opens the platform contact-insert screen prefilled with the contact's
 * name and phone. onCreate reads the order id, the is_added flag and the property list before
 * building the screen, and the flag chooses both the title and whether the list is shown raw or
 * filtered by SCPUtil.getContactProps. While filling the page, setAdapter also records userName
 * and phoneNumber, and openPhoneBook reads those fields, so the action only has data once the page
 * has been built.
 */
package com.calvodex.scp.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Parcelable;
import android.provider.ContactsContract;
import android.support.v4.view.MenuItemCompat;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.ActionBar;
import android.view.LayoutInflater;
import android.view.Menu;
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
 * Activity for details of contact module
 *
 */
public class RequestContact extends BaseActivity {

	SCPUtil sdpUtil = SCPUtil.INSTANCE;

	/**
	 * Read from the "workerOrderId" extra and used only in the title when isAdded is false.
	 */
	private String workerOrderId;
	private ArrayList<HashMap<String, String>> propertyList;
	/**
	 * From the "is_added" extra, false by default; when true, the list is shown unfiltered and the
	 * title leaves out the order id.
	 */
	private boolean isAdded;
	/**
	 * Set by setAdapter to the last non-null name found across the maps; it stays null until the
	 * page is built.
	 */
	private String userName;
	/**
	 * Set by setAdapter to the last non-null phone value across the maps; openPhoneBook also
	 * rejects it when it is empty.
	 */
	private String phoneNumber;
	private ViewPager viewPager;
	private RequestDetailsPagerAdapter pagerAdapter;
	public ArrayList<TextView> tabList = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		readIntent();
		initScreen();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// The shared add_action menu item is restyled here as an add-to-phonebook action, shown in
		// the action bar when there is room.
		getMenuInflater().inflate(R.menu.add_action, menu);
		MenuItem addItem = menu.findItem(R.id.menuAdd);
		addItem.setIcon(R.drawable.ic_add_contact);
		addItem.setTitle(getString(R.string.add_to_phonebook));
		MenuItemCompat.setShowAsAction(addItem, MenuItem.SHOW_AS_ACTION_IF_ROOM);	
		addItem.setVisible(true);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		boolean retValue = true;
		switch (item.getItemId()) {

		// The add item runs openPhoneBook and returns true; any other item, including home-as-up,
		// closes the screen through onBackPressed.
		case R.id.menuAdd:
			openPhoneBook();
			break;

		default:
			super.onBackPressed();
			retValue = super.onOptionsItemSelected(item);
		}
		return retValue;
	}

	private void setSelectedTab(int position) {
		int tabSize = tabList.size();

		int pos = 0;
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
	@SuppressWarnings("deprecation")
	private void setAdapter(ListView detailsList) {

		ArrayList<HashMap<String, String>> list;
		RequestListAdapter adapter;

		// The branches differ in their source list and in which name key they read: the raw list
		// with the requester-name key when isAdded, or the SCPUtil contact subset with the
		// contact-name key otherwise.
		if (isAdded) {

			adapter = new RequestListAdapter(this,
					R.layout.list_item_request_detail , propertyList);
			// Later maps overwrite earlier values, so the last map carrying a name key and the
			// last carrying a phone key decide what is offered to the phonebook.
			for (HashMap<String, String> arrValue : propertyList) {

				String userNames = arrValue.get(getString
						(R.string.name_requester_api_key));
				String num = arrValue.get(getString(R.string.phone_api_key));
				if(userNames != null) {
					userName = userNames;
				}
				if(num != null) {
					phoneNumber = num;
				}
			} 
		} else {

			list = sdpUtil.getContactProps(propertyList);
			adapter = new RequestListAdapter(this,
					R.layout.list_item_request_detail, list);
			// getContactProps is called again here instead of iterating list, so the name and
			// phone are read from a second result of the same filtering.
			for (HashMap<String, String> arrValue : sdpUtil.getContactProps(propertyList)) {
				String userNames = arrValue.get(getString(R.string.contact_name_api_key));
				String num = arrValue.get(getString(R.string.phone_api_key));
				if(userNames != null) {
					userName = userNames;
				}
				if(num != null) {
					phoneNumber = num;
				}
			} 
		}

		detailsList.setAdapter(adapter);

	}

	/** Reads intent */
	private void readIntent() {

		Intent intent = getIntent();
		workerOrderId = intent.getStringExtra("workerOrderId");        
		// Missing extras fall back to false, which selects the filtered branch and the numbered
		// title.
		isAdded = intent.getBooleanExtra("is_added", false);
		propertyList = (ArrayList<HashMap<String, String>>) intent
				.getSerializableExtra("result_detail");

	}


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

		LinearLayout layout = (LinearLayout) findViewById(R.id.request_button_layout);
		layout.setVisibility(View.GONE);
		tabList = new ArrayList<TextView>();

		TextView request_button = (TextView) findViewById(R.id.request_button);
		TextView subject_button = (TextView) findViewById(R.id.subject_button);
		subject_button.setVisibility(View.GONE);
		// Unlike on the account screen, request_button itself is hidden too; it stays in tabList
		// only so setSelectedTab has an entry to colour.
		request_button.setVisibility(View.GONE);
		tabList.add(request_button);

		setSelectedTab(0);

		// For example, with workerOrderId "42" the title reads "#42 - " followed by the
		// contact_info string.
		if(isAdded)
			ab.setTitle(getString(R.string.contact_info));
		else 
			ab.setTitle( "#" + workerOrderId + " - " +getString(R.string.contact_info));
		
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
			public void onPageScrolled(int arg0, float arg1, int arg2) {	}

			@Override
			public void onPageScrollStateChanged(int arg0) {

				setSelectedTab(viewPager.getCurrentItem());	

			}
		});

	}

	/**
	 * Adapter for request details list
	 * 
	 *
	 */
	public class RequestListAdapter extends
	ArrayAdapter<HashMap<String, String>> {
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
			View view = convertView;
			if (view == null) {

				LayoutInflater vi = (LayoutInflater) getSystemService
						(Context.LAYOUT_INFLATER_SERVICE);

				view = vi.inflate(textViewResourceId, null);

			}

			TextView nameTextView = (TextView) view.findViewById(R.id.req_prop_name);
			TextView valueTextView = (TextView) view.findViewById(R.id.req_prop_value);

			HashMap<String, String> prop = list.get(position);

			// iterate through the HashMap key,value pair
			String rowKey = null, rowValue = null;
			// The label order puts the account and phone keys before the name and mail keys, so
			// the first listed key present in the map decides the label. Unlike the account
			// adapter, the fallback check runs inside the loop and also treats an empty string as
			// not assigned. An empty map skips the loop, so both text views get null.
			Iterator pairs = prop.entrySet().iterator();
			while (pairs.hasNext()) {
				Map.Entry item = (Map.Entry) pairs.next();
				rowKey = (String) item.getKey();
				rowValue = (String) item.getValue();

				if (prop.containsKey(getString
						(R.string.account_name_api_key)))  {
					rowKey = getString(R.string.accountTitle);
				} else if(prop.containsKey(getString(
						R.string.phone_api_key))) {
					rowKey = getString(R.string.phone_no_accountDetails);
				} else if(prop.containsKey(getString(
						R.string.contact_name_api_key)) || prop.containsKey(getString
						(R.string.name_requester_api_key))) {
					rowKey = getString (R.string.requester_hint);
				} else if(prop.containsKey(getString(
						R.string.contact_mail_api_key)) || prop.containsKey(getString
						(R.string.mail_requester_api_key))) {
					rowKey = getString (R.string.email);
				}  else if(prop.containsKey(getString(
						R.string.mobile_name_api_key))|| prop.containsKey(getString(
						R.string.mobile_api_key))) {
					rowKey = getString (R.string.mobile);
				} else if(prop.containsKey(
						getString(R.string.description_name_api_key))) {
					rowKey = getString(R.string.description);
				}

				if(rowValue == null || rowValue.equals("")) {
					rowValue = sdpUtil.getString(R.string.not_assigned);
				} 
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

		RequestDetailsPagerAdapter() { }

		@Override
		public int getCount() {
			// Only one page exists, so setAdapter runs only for position 0.
			return 1; 
		}

		@Override
		public Object instantiateItem(View collection, int position) {
			LayoutInflater inflater = 
					(LayoutInflater) collection.getContext().getSystemService(
							Context.LAYOUT_INFLATER_SERVICE);
			View view = inflater.inflate(R.layout.layout_request_detail_swipe, null);
			ListView detailsList = (ListView) view.findViewById(R.id.request_detail_list);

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
		public void finishUpdate(View view) { }

		@Override
		public boolean isViewFromObject(View view, Object object) {
			// The page view is its own key object, as returned by instantiateItem.
			return view.equals(object);
		}

		@Override
		public void restoreState(Parcelable p, ClassLoader c) { }

		@Override
		public Parcelable saveState() {
			return null;
		}

		@Override
		public void startUpdate(View view) { }
	}

	/** Menu option save to phonbook is clicked */
	public void openPhoneBook() {

		// Needs a non-null name and a non-empty phone, both collected by setAdapter; otherwise a
		// popup reports the missing phone number. The insert intent with the raw-contact type
		// opens the contacts app's insert form prefilled with the NAME and PHONE extras.
		if(userName!= null && phoneNumber != null && phoneNumber.length()!=0) {
			Intent intent = new Intent(ContactsContract.Intents.Insert.ACTION);
			intent.setType(ContactsContract.RawContacts.CONTENT_TYPE);

			intent.putExtra(ContactsContract.Intents.Insert.NAME, userName);
			intent.putExtra(ContactsContract.Intents.Insert.PHONE, phoneNumber);
			startActivity(intent);
		} else {
			displayMessagePopup(getString(R.string.phone_num_unspecified));
		}
	}
}
