package com.calvodex.scp.activity;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.v4.view.MenuItemCompat;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.ActionBar;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.calvodex.scp.R;
import com.calvodex.scp.util.Permissions;
import com.calvodex.scp.util.ResponseFailureException;
import com.calvodex.scp.util.SCPUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;

import org.json.JSONException;
import org.json.JSONObject;

public class RequestDetails extends BaseActivity {

	SCPUtil sdpUtil = SCPUtil.INSTANCE;
	private ViewPager viewPager;
	private ArrayList<HashMap<String, String>> propertyList;
	private String workerOrderId;
	private JSONObject jsonProps;
	private Task deleteTask;
	private Permissions permissions = Permissions.INSTANCE;
	private LinearLayout editView;
	private RequestDetailsPagerAdapter pagerAdapter;
	private boolean clickable = true;
	public ArrayList<TextView> tabList = null;
	public ArrayList<ImageView> tabListimg = null;

	/** Called when the activity is first created. */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		readIntent();
		initScreen();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.editdel_action, menu);
		MenuItem editico = menu.findItem(R.id.menuEdit);
		editico.setIcon(R.drawable.ic_edit_icon);
		// 1 is MenuItem.SHOW_AS_ACTION_IF_ROOM, so each icon sits in the action bar when space
		// allows.
		MenuItemCompat.setShowAsAction(editico, MenuItem.SHOW_AS_ACTION_IF_ROOM);
		MenuItem deleteico = menu.findItem(R.id.menuDelete);
		deleteico.setIcon(R.drawable.ic_delete_icon);
		MenuItemCompat.setShowAsAction(deleteico, MenuItem.SHOW_AS_ACTION_IF_ROOM);
		// Edit and delete are hidden unless the matching permission is granted.
		if (!permissions.getModifyRequests()) {
			editico.setVisible(false);
		}
		if (!permissions.getDeleteRequests()) {
			deleteico.setVisible(false);
		}
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean isOnOptionSelected = true;
		switch (item.getItemId()) {

		case R.id.menuEdit:
			openEditRequest();
			break;
		case R.id.menuDelete:

			callConfirmation(R.string.delete_confirmation_title);
			break;
		default:
			// Any other item, including home/up, triggers back navigation before the default
			// handling.
			super.onBackPressed();
			isOnOptionSelected = super.onOptionsItemSelected(item);
			break;
		}
		return isOnOptionSelected;
	}

	/**
	 * pos always equals i, so the tab at index position turns blue and every other tab turns grey.
	 */
	private void setSelectedTab(int position) {
		int tabSize = tabList.size();
		int pos = 0;
		for (int i = 0; i < tabSize; i++) {
			if (pos == position) {
				tabList.get(i).setTextColor(
						getResources().getColor(R.color.text_color_blue));
			} else {
				tabList.get(i).setTextColor(
						getResources().getColor(R.color.grey));
			}
			pos++;
		}

	}

	public void setAdapter(ListView detailsList) {
		// Drops properties whose key contains "UDF_", then rebuilds the rest in the order given by
		// getOrderedList.
		ArrayList<HashMap<String, String>> list = sdpUtil.getProps(propertyList);
		int size = list.size();
		for (int i = 0; i < size; i++) {
			HashMap<String, String> prop = list.get(i);
			String propertyName = sdpUtil.getPropertyKey(prop);

			// Removing shifts later entries down one slot, so i and size both step back to
			// re-check the same index. For example, with [a, UDF_x, UDF_y, b], removing at i=1
			// leaves size 3, and UDF_y is then read at i=1.
			if (propertyName.contains("UDF_")) {
				list.remove(i);
				i--;
				size--;
			}
		}

		HashMap<String, String> orderedMap = sdpUtil.getMap(list);
		ArrayList<HashMap<String, String>> orderedList = sdpUtil
				.getOrderedList(orderedMap);
		RequestListAdapter adapter = new RequestListAdapter(this,
				R.layout.list_item_request_detail, orderedList);
		detailsList.setAdapter(adapter);
	}

	private void readIntent() {
		Intent intent = getIntent();
		// "result" holds the request as a JSON string. "result_detail" holds the property list,
		// which is passed on unchanged to EditRequest.
		final String jsonString = intent.getStringExtra("result"); // JSON
		propertyList = (ArrayList<HashMap<String, String>>) intent
				.getSerializableExtra("result_detail"); // HashMap
		try {
			jsonProps = new JSONObject(jsonString);
		} catch (JSONException je) {
			je.printStackTrace();
		}
	}

	/**
	 * Returns a new list without the template id, subject, requester and description entries. A
	 * null input yields an empty list.
	 */
	private ArrayList<HashMap<String, String>> filterProps(
			ArrayList<HashMap<String, String>> list) {
		ArrayList<HashMap<String, String>> newList = new ArrayList<HashMap<String, String>>();
		if (list != null) {
			int size = list.size();
			for (int i = 0; i < size; i++) {
				HashMap<String, String> prop = list.get(i);
				String propName = prop.get(getString(R.string.name_api_key));
				if (!(propName.equals(getString(R.string.templateid_name_api_key))
						|| propName.equals(getString(R.string.subject_name_api_key))
						|| propName.equals(getString(R.string.requester_name_api_key)) || propName
						.equals(getString(R.string.description_name_api_key)))) {
					newList.add(prop);
				}
			}
		}
		return newList;
	}

	private void initScreen() {
		setContentView(R.layout.layout_request_detail);
		ActionBar ab = getSupportActionBar();
		ab.setHomeButtonEnabled(true);
		ab.setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().show();

		tabList = new ArrayList<TextView>();
		final TextView request_button = (TextView) findViewById(R.id.request_button);
		final TextView subject_button = (TextView) findViewById(R.id.subject_button);

		// The subject is read first. If it is missing, the JSONException also skips setting the
		// contact name.
		try {
			subject_button.setText(jsonProps
					.getString(getString(R.string.subject_name_api_key)));
			request_button.setText(jsonProps
					.getString(getString(R.string.contact_name_api_key)));

		} catch (JSONException e1) {
			e1.printStackTrace();
		}

		// Only the subject view is a tab, so setSelectedTab(0) colours it and leaves the request
		// view alone.
		tabList.add(subject_button);
		setSelectedTab(0);

		request_button.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				expand_contract_textView(request_button, subject_button);
			}
		});
		subject_button.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				expand_contract_textView(request_button, subject_button);
			}
		});

		try {
			workerOrderId = jsonProps
					.optString(getString(R.string.workorderid_api_key));
			ab.setTitle("#" + workerOrderId + " - "
					+ getString(R.string.req_detail_title));
			ab.setSubtitle(sdpUtil.getCurrentBusinessUnit());
		} catch (Exception e) {
			e.printStackTrace();
		}
		initializePagerAdapter();

	}

	/**
	 * One flag serves both views, so tapping either one expands or collapses them together.
	 */
	private void expand_contract_textView(TextView request, TextView subject) {
		if (clickable) {
			subject.setEllipsize(null);
			subject.setSingleLine(false);
			request.setEllipsize(null);
			request.setSingleLine(false);
			clickable = false;
		} else {
			subject.setEllipsize(TextUtils.TruncateAt.END);
			subject.setSingleLine(true);
			request.setEllipsize(TextUtils.TruncateAt.END);
			request.setSingleLine(true);
			clickable = true;
		}

	}

	private void initializePagerAdapter() {
		pagerAdapter = new RequestDetailsPagerAdapter();
		viewPager = (ViewPager) findViewById(R.id.listviewPager);
		// With one page, a limit of 1 keeps that page alive without extra inflation.
		viewPager.setOffscreenPageLimit(1);
		viewPager.setAdapter(pagerAdapter);
		viewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
			@Override
			public void onPageSelected(int index) {
			}

			@Override
			public void onPageScrolled(int index, float positionOffset,
					int positionOffsetPixels) {
			}

			@Override
			public void onPageScrollStateChanged(int state) {
				// Recolours tabs from the current item whenever scrolling changes state, not from
				// onPageSelected.
				setSelectedTab(viewPager.getCurrentItem());
			}
		});
	}

	public void openEditRequest() {
		boolean isNetworkAvailable = sdpUtil.checkNetworkConnection();
		if (!isNetworkAvailable) {

			sdpUtil.displayMessage(R.string.no_network_connectivity);

		} else {
			Intent intent = new Intent(this, EditRequest.class);

			Intent oldIntent = getIntent();
			try {
				// If userTimeFormat is absent, the exception is caught and the edit screen gets no
				// time_format extra.
				intent.putExtra("time_format", jsonProps.get("userTimeFormat")
						.toString());
			} catch (JSONException e) {

				e.printStackTrace();
			}
			// Forwards the list context received from the caller. current_position defaults to 0
			// when absent.
			intent.putExtra("workerorderid_list",
					oldIntent.getStringArrayListExtra("workerorderid_list"));
			intent.putExtra("current_account_names",
					oldIntent.getStringArrayListExtra("current_account_names"));
			intent.putExtra("current_account_ids",
					oldIntent.getStringArrayListExtra("current_account_ids"));
			intent.putExtra("current_account_name_Id",
					oldIntent.getStringArrayListExtra("current_account_name_Id"));
			intent.putExtra("current_position",
					oldIntent.getIntExtra("current_position", 0));

			intent.putExtra("workerOrderId", workerOrderId);
			intent.putExtra("result_detail", propertyList);
			startActivity(intent);
		}
	}

	public void openDeleteRequest() {
		boolean isNetworkAvailable = sdpUtil.checkNetworkConnection();
		// With no network, nothing happens and no message is shown, unlike openEditRequest.
		if (isNetworkAvailable) {
			// Allows only one delete at a time. While a task is pending or running, repeated
			// confirmations are ignored. A new Task is needed each time because an AsyncTask can
			// execute only once.
			if (deleteTask == null || deleteTask.getStatus() == AsyncTask.Status.FINISHED) {
				deleteTask = new Task();
				deleteTask.execute();
			}
		}
	}

	public void callConfirmation(int title) {
		AlertDialog.Builder confirmation = getAlertDialog(
				R.string.delete_confirmation_title,
				R.string.delete_request_message);
		// Only the positive button starts the delete. The negative button just dismisses the
		// dialog.
		confirmation.setPositiveButton(R.string.yes,
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						openDeleteRequest();
					}

				});
		confirmation.setNegativeButton(R.string.no, null);
		showDialog(confirmation);
	}

	private void openRequest() {
		Intent intent = new Intent(this, NavigationDrawerActivity.class);
		// CLEAR_TOP removes the activities above an existing NavigationDrawerActivity.
		// is_after_delete tells it the request was deleted.
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		intent.putExtra("is_after_delete", true);
		startActivity(intent);
	}

	public class RequestListAdapter extends ArrayAdapter<HashMap<String, String>> {
		private ArrayList<HashMap<String, String>> list;
		private int textViewResourceId;

		public RequestListAdapter(Context context, int textViewresourceId,
				ArrayList<HashMap<String, String>> list) {
			super(context, textViewresourceId, list);
			this.textViewResourceId = textViewresourceId;
			this.list = list;
			
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View view = convertView;
			// Reuses a recycled row when the list supplies one and inflates only otherwise.
			if (view == null) {
				LayoutInflater vi = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				view = vi.inflate(textViewResourceId, null);
			}
			TextView nameView = (TextView) view.findViewById(R.id.req_prop_name);
			TextView valueView = (TextView) view.findViewById(R.id.req_prop_value);
			HashMap<String, String> prop = list.get(position);
			String propName = null;
			String value = null;
			// Only the last entry visited survives this loop. A single-pair map gives its one key
			// and value. With several pairs, the winner depends on HashMap iteration order, which
			// is unspecified.
			Iterator<Map.Entry<String, String>> it = prop.entrySet().iterator();
			while (it.hasNext()) {
				Map.Entry<String, String> pairs = it.next();
				propName = pairs.getKey();
				value = pairs.getValue();
			}

			// Maps a known API key to its display label. The first matching key in this chain
			// wins. A key not listed here is shown raw, as read by the loop above.
			if (prop.containsKey(getString(R.string.status_name_api_key))) {
				propName = getString(R.string.status);
			} else if (prop.containsKey(getString(R.string.responseduebytime_name_api_key))) {
				propName = getString(R.string.fr_due_by_time);
			} else if (prop.containsKey(getString(R.string.subject_name_api_key))) {
				propName = getString(R.string.subject);
			} else if (prop.containsKey(getString(R.string.mode_name_api_key))) {
				propName = getString(R.string.mode);
			} else if (prop.containsKey(getString(R.string.level_name_api_key))) {
				propName = getString(R.string.level);
			} else if (prop.containsKey(getString(R.string.priority_name_api_key))) {
				propName = getString(R.string.priority);
			} else if (prop.containsKey(getString(R.string.duebytime_name_api_key))) {
				propName = getString(R.string.dueby_time);
			} else if (prop.containsKey(getString(R.string.createdtime_name_api_key))) {
				propName = getString(R.string.createdtime_displayvalue_api_key);
			} else if (prop.containsKey(getString(R.string.subcategory_name_api_key))) {
				propName = getString(R.string.subcategory);
			} else if (prop.containsKey(getString(R.string.technician_name_api_key))) {
				propName = getString(R.string.support_rep);
			} else if (prop.containsKey(getString(R.string.product_name_api_key))) {
				propName = getString(R.string.product);
			} else if (prop.containsKey(getString(R.string.category_name_api_key))) {
				propName = getString(R.string.category);
			} else if (prop.containsKey(getString(R.string.item_name_api_key))) {
				propName = getString(R.string.item);
			} else if (prop.containsKey(getString(R.string.group_name_api_key))) {
				propName = getString(R.string.group);
			}
			
			// A null value is shown as the not-assigned text rather than left blank.
			if (value == null) {
			  value = sdpUtil.getString(R.string.not_assigned);
			}
			nameView.setText(propName);
			valueView.setText(value);
			return view;
		}
	}

	private class RequestDetailsPagerAdapter extends PagerAdapter {

		@Override
		public int getCount() {
			// There is a single page, so only position 0 is ever instantiated and given the
			// details list.
			return 1;
		}

		/**
		 * Create the page for the given position. The adapter is responsible
		 * for adding the view to the container given here, although it only
		 * must ensure this is done by the time it returns from
		 * {@link #finishUpdate()}.
		 * 
		 * @param container
		 *            The containing View in which the page will be shown.
		 * @param position
		 *            The page position to be instantiated.
		 * @return Returns an Object representing the new page. This does not
		 *         need to be a View, but can be some other container of the
		 *         page.
		 */
		@Override
		public Object instantiateItem(View container, int position) {
			LayoutInflater inflater = (LayoutInflater) container.getContext()
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			int resId = 0;
			View view = null;

			resId = R.layout.layout_request_detail_swipe;
			view = inflater.inflate(resId, null);

			ListView detailsList = (ListView) view
					.findViewById(R.id.request_detail_list);
			// Positions other than 0 would get the inflated layout with no adapter on its list.
			switch (position) {
			case 0:
				setAdapter(detailsList);
				break;
			}

			((ViewPager) container).addView(view);
			return view;
		}

		/**
		 * Remove a page for the given position. The adapter is responsible for
		 * removing the view from its container, although it only must ensure
		 * this is done by the time it returns from {@link #finishUpdate()}.
		 * 
		 * @param container
		 *            The containing View from which the page will be removed.
		 * @param position
		 *            The page position to be removed.
		 * @param object
		 *            The same object that was returned by
		 *            {@link #instantiateItem(View, int)}.
		 */
		@Override
		public void destroyItem(View container, int position, Object object) {
			((ViewPager) container).removeView((View) object);
		}

		/**
		 * Completes the asynchronous update defined by a prior new
		 * {@link #startUpdate()} or updating methods after that. After this
		 * method is called, the user is no longer acting on the container.
		 * 
		 * @param container
		 *            ViewPager containing the data set to be updated.
		 */
		@Override
		public void finishUpdate(View container) {
		}

		/**
		 * Determines whether a page View is associated with a specific key
		 * object as returned by instantiateItem. This method is required for a
		 * PagerAdapter to function properly.
		 * 
		 * @param view
		 *            Page View to check for association with object.
		 * @param object
		 *            Object to check for association with view.
		 * @return true if view is associated with the key object object.
		 */
		@Override
		public boolean isViewFromObject(View view, Object object) {
			// Each page key is its own view, so identity comparison is enough.
			return view.equals(object);
		}

		/**
		 * Called when the a change in the shown pages is about to start.
		 * 
		 * @param container
		 *            The containing View which is displaying this adapter's
		 *            page views.
		 */
		@Override
		public void startUpdate(View container) {
		}

		/**
		 * Restore any instance state associated with this adapter and its
		 * pages that was previously saved by {@link #saveState()}.
		 * 
		 * @param state
		 *            State previously saved.
		 * @param loader
		 *            A ClassLoader that should be used to instantiate any
		 *            restored objects.
		 */
		@Override
		public void restoreState(Parcelable state, ClassLoader loader) {
		}

		/**
		 * Save any instance state associated with this adapter and its pages
		 * that should be restored if the current UI state needs to be
		 * reconstructed.
		 * 
		 * @return Saved state for this adapter.
		 */
		@Override
		public Parcelable saveState() {
			// No adapter state is saved. Pages are rebuilt from the activity fields.
			return null;
		}
	}

	private class Task extends AsyncTask<Void, Void, Properties> {
		private String failureResponse;

		@Override
		protected void onPreExecute() {
			showProgressDialog(R.string.deleting_request_message);
		}

		@Override
		protected Properties doInBackground(Void... params) {
			Properties result = null;
			// Cleared before the call so onPostExecute only sees a message from this run.
			failureResponse = null;
			try {
				result = sdpUtil.deleteRequest(workerOrderId);
			} catch (ResponseFailureException rfe) {
				failureResponse = rfe.getMessage();
			}
			return result;
		}

		@Override
		protected void onPostExecute(Properties result) {
			dismissProgressDialog();
			// A null result without a failure message ends silently, and openRequest is not
			// reached.
			if (result == null) {
				if (failureResponse != null) {
					displayMessagePopup(failureResponse);
				}
			} else {
				try {
					String message = result
							.getProperty(getString(R.string.message_api_key));
					String status = result
							.getProperty(getString(R.string.status_api_key));
					// A missing status property throws here and is caught below, so no message is
					// shown and the screen stays.
					if (status.equalsIgnoreCase(getString(R.string.success_api_key))) {
						sdpUtil.displayMessage(message);
						finish();
						openRequest();
					} else {
						displayMessagePopup(message);
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
	}
}
