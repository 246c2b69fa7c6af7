/*
 * Shows one service request per page of a swipeable pager, fetches each page's details and
 * conversation threads from the server, and lets the user act on the request shown. Each page's
 * RequestFieldTask fills its views and stores the loaded data as tags on the page view. Action
 * methods then read those tags through getCurrentPage, which finds the page whose position tag
 * matches the pager's current item. Pick-up, close and delete go from callConfirmation to
 * executeTask to Task to processResult. Thread views store what they need to load as web view
 * tags, and expandThread loads that content the first time the thread is opened.
 */
package com.calvodex.scp.activity;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.net.http.SslError;
import android.os.AsyncTask;
import android.os.AsyncTask.Status;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.support.v4.view.ViewPager.OnPageChangeListener;
import android.support.v7.app.ActionBar;
import android.text.TextUtils.TruncateAt;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup.LayoutParams;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.calvodex.scp.R;
import com.calvodex.scp.adapter.RequestViewPagerAdapter;
import com.calvodex.scp.util.AppDelegate;
import com.calvodex.scp.util.IntentKeys;
import com.calvodex.scp.util.JSONUtil;
import com.calvodex.scp.util.Permissions;
import com.calvodex.scp.util.ResponseFailureException;
import com.calvodex.scp.util.SCPUtil;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Properties;

import org.json.JSONException;
import org.json.JSONObject;

@SuppressLint("NewApi")
public class RequestView extends BaseActivity {
	private String currentBusinessUnitName;
	private String workerOrderId; // initial request id
	private TextView threadCount;
	private ImageView threadCountArrow;
	private LinearLayout.LayoutParams paramsTop;
	private LinearLayout.LayoutParams paramsBottom;
	/**
	 * Set when a pick-up succeeds, just before the current page is reloaded, so that
	 * RequestFieldTask.onPostExecute skips constructThread. Those threads were already built, and
	 * building them again would add them a second time. onPostExecute clears it again.
	 */
	private boolean isPickup;;
	SCPUtil scpUtil = SCPUtil.INSTANCE;
	JSONUtil jsonUtil = JSONUtil.INSTANCE;
	private ActionBar ab;
	MenuItem mnuaction;
	MenuItem deleteitem;
	MenuItem edititem;
	MenuItem closeitem;
	MenuItem pickupitem;
	MenuItem assignitem;
	MenuItem replyitem;
	MenuItem forward;
	private Permissions permissions = Permissions.INSTANCE;
	private PopupWindow dropDownView;
	AppDelegate appDelegate = AppDelegate.delegate;
	/**
	 * Only one Task runs at a time: executeTask makes a new one only when this is null or has
	 * FINISHED.
	 */
	private Task task = null;
	private View loadingView;
	private View newerView;
	private View olderView;
	private int currentPosition;
	private View toastView;
	private LayoutInflater inflater;
	private TextView toastItemView;
	private ViewPager viewPager;
	private RequestViewPagerAdapter pagerAdapter;
	/**
	 * Created lazily by showMessage and then reused, so a new page-position message replaces the
	 * text of the same toast.
	 */
	private Toast toast = null;
	private ConversationTask conversationTask;
	private boolean isForward = false;
	private int screenOffsetlimit = 1; // 1 means one before and one current & one after
	/**
	 * Holds only the most recently started field task. The action methods check whether it is
	 * RUNNING to choose between the wait message and the refresh popup when a page has no data
	 * tags yet.
	 */
	private RequestFieldTask requestFieldTask;
	/**
	 * Action codes passed from callConfirmation through executeTask into Task and processResult.
	 * Task handles PICKUP, CLOSE and DELETE. SETBILLABLE falls through both switches, so it
	 * produces no server call and a null result.
	 */
	public static final int PICKUP = 0;
	public static final int CLOSE = 1;
	public static final int DELETE = 2;
	public static final int SETBILLABLE = 3;
	/**
	 * Read from the "empty_view" extra. When true, onBackPressed opens the request list before the
	 * normal back handling.
	 */
	private boolean client_empty;
	/**
	 * One flag for the whole activity, shared by every page: true means the summary fields are
	 * single-line and ellipsized, so the next tap expands them.
	 */
	private boolean clickable = true;
	/**
	 * Request ids in pager order. The adapter is sized from this list, the title is taken from it
	 * on page changes, and the list is passed on to the screens opened from here.
	 */
	private ArrayList<String> workerOrderIds = new ArrayList<String>();
	private ArrayList<String> businessUnitNameList = new ArrayList<String>();
	private ArrayList<String> businessUnitIdList = new ArrayList<String>();
	private ThreadOnclickListener threadListner = new ThreadOnclickListener();
	/**
	 * Click handler attached to every thread view by addThreadView. Offline, it shows a message
	 * and leaves the thread as it is. Otherwise it expands or collapses the thread through
	 * toggleThread.
	 */
	private class ThreadOnclickListener implements OnClickListener {

		@Override
		public void onClick(View view) {
			if (!scpUtil.checkNetworkConnection()) {
				scpUtil.displayMessage(R.string.no_network_connectivity);
				return;
			}
			toggleThread(view);
		}
	}

	private View[] threadCountLayout = new View[4]; // Considering maximum
													// visible count to be 4

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// readIntent must run before initScreen, because initScreen builds the pager adapter from
		// workerOrderIds and selects currentPosition, both of which readIntent fills.
		super.onCreate(savedInstanceState);
		readIntent();
		initScreen();
	}

	/**
	 * Inflates the action menu and keeps each item so createDropDownViewAction can hide or show
	 * them later by permission.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.layout_drop_down, menu);
		mnuaction = menu.findItem(R.id.menuAction);
		forward = menu.findItem(R.id.forward);
		closeitem = menu.findItem(R.id.close_request);
		pickupitem = menu.findItem(R.id.pick_up);
		assignitem = menu.findItem(R.id.assign);
		replyitem = menu.findItem(R.id.reply);
		deleteitem = menu.findItem(R.id.delete);
		edititem = menu.findItem(R.id.edit);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Reply and forward both open the Reply screen. isForward is set just before openReply so
		// the screen receives the right mode.
		switch (item.getItemId()) {
		case R.id.edit:
			openEditRequest();
			break;
		case android.R.id.home:
			onBackPressed();
			break;
		case R.id.close_request:
			closeRequest();
			break;
		case R.id.pick_up:
			pickUpRequest();
			break;
		case R.id.reply:
			isForward = false;
			openReply();
			break;
		case R.id.assign:
			openTechnicians();
			break;
		case R.id.delete:
			deleteRequest();
			break;
		case R.id.forward:
			isForward = true;
			openReply();
			break;
		// Any item not matched above, including the overflow menu's own item, only refreshes which
		// menu entries are visible for the current page.
		default:
			createDropDownViewAction();
			break;
		}
		return true;
	}

	@Override
	public void onBackPressed() {
		if (client_empty) {
			openRequests();
		}
		super.onBackPressed();
	}

	/**
	 * Copies the launch extras into fields. The list extras replace the empty lists the fields
	 * were initialised with.
	 */
	@SuppressWarnings("unchecked")
	private void readIntent() {
		Intent intent = getIntent();
		 workerOrderId=intent.getStringExtra("workerOrderId");
		 currentBusinessUnitName = intent.getStringExtra("current_businessUnit_name");
		client_empty = intent.getBooleanExtra("empty_view", false);
		workerOrderIds = intent.getStringArrayListExtra("workerorderid_list");
		businessUnitNameList = intent.getStringArrayListExtra("current_account_names");
		businessUnitIdList = intent.getStringArrayListExtra("current_account_ids");
		currentPosition = intent.getIntExtra("current_position", 0);
		// Gives the caller the RES_REQUESTVIEW result code by default whenever this screen
		// finishes.
		setResult(IntentKeys.RES_REQUESTVIEW);
	}

	/**
	 * Sets up the action bar, the pager toast and the layout params for thread views, then
	 * attaches the pager adapter. The title starts from the intent's id, and the page listener
	 * keeps it in step afterwards.
	 */
	private void initScreen() {
		setContentView(R.layout.layout_request_view);
		ab = getSupportActionBar();
		ab.setHomeButtonEnabled(true);
		ab.setDisplayHomeAsUpEnabled(true);
		ab.show();
		viewPager = (ViewPager) findViewById(R.id.details_view_pager);
		loadingView = findViewById(R.id.loading);
		Intent intent = getIntent();
		 workerOrderId=intent.getStringExtra("workerOrderId");
		 currentBusinessUnitName = intent.getStringExtra("current_businessUnit_name");
		ab.setTitle("#" + workerOrderId);
		ab.setSubtitle(currentBusinessUnitName);
		inflater = this.getLayoutInflater();
		toastView = inflater.inflate(R.layout.layout_pager_toast, null);
		toastItemView = (TextView) toastView.findViewById(R.id.current_request);
		olderView = toastView.findViewById(R.id.older);
		newerView = toastView.findViewById(R.id.newer);
		// Converts 8 dp to pixels for the current screen, for example 16 px at a density of 2.0.
		int spacing = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 8, getResources()
				.getDisplayMetrics());
		// Params for every thread above the bottom one: the negative bottom margin pulls the next
		// thread up by one spacing so stacked threads overlap slightly.
		paramsTop = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT,
				LinearLayout.LayoutParams.WRAP_CONTENT);
		paramsTop.setMargins(spacing, 0, spacing, -spacing);
		paramsTop.gravity = Gravity.CENTER;
		// Params for the newest conversation, which is added first and stays at the bottom, so it
		// has no negative margin.
		paramsBottom = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT,
				LinearLayout.LayoutParams.WRAP_CONTENT);
		paramsBottom.setMargins(spacing, 0, spacing, 0);
		paramsBottom.gravity = Gravity.CENTER;
		initializePagerAdapter();
	}

	/**
	 * The adapter is given the page count and this activity. With an offscreen limit of 1 the
	 * pager keeps at most one page on each side of the current one, so getCurrentPage only has to
	 * search three children.
	 */
	private void initializePagerAdapter() {
		pagerAdapter = new RequestViewPagerAdapter(this, workerOrderIds.size());
		viewPager.setOffscreenPageLimit(screenOffsetlimit);
		viewPager.setAdapter(pagerAdapter);
		// The start page is selected before the listener is attached, so this first selection does
		// not fire onPageSelected and the title keeps the intent's id.
		viewPager.setCurrentItem(currentPosition);
		viewPager.setOnPageChangeListener(new OnPageChangeListener() {
			@Override
			public void onPageSelected(int position) {
				// Takes the id from the list at the pager's current index, so the title follows
				// each swipe.
				ab.setTitle("#" + workerOrderIds.get(viewPager.getCurrentItem()));
			}

			@Override
			public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
				// Any open action popup belongs to the page being left, so it is closed and
				// dropped while the user swipes.
				if (dropDownView != null) {
					dropDownView.dismiss();
					dropDownView = null;
				}
				// Uses a 1-based position to choose the arrows. With 5 pages, index 0 gives "1 of
				// 5" with only the older arrow shown, and index 4 gives 5 >= 5 with only the newer
				// arrow shown. With a single page both arrows are hidden.
				int currentItem = viewPager.getCurrentItem() + 1;
				int size = pagerAdapter.getCount();

				if (currentItem <= 1) {
					if (size == 1) {
						newerView.setVisibility(View.INVISIBLE);
						olderView.setVisibility(View.INVISIBLE);
					} else {
						newerView.setVisibility(View.INVISIBLE);
						olderView.setVisibility(View.VISIBLE);
					}
				} else if (currentItem >= size) {
					newerView.setVisibility(View.VISIBLE);
					olderView.setVisibility(View.INVISIBLE);
				} else {
					newerView.setVisibility(View.VISIBLE);
					olderView.setVisibility(View.VISIBLE);
				}

				String message = currentItem + " of " + size;
				showMessage(message);
			}

			@Override
			public void onPageScrollStateChanged(int state) {

			}
		});
	}

	/**
	 * Returns a two-element list of the given business unit name and its id, in the layout the
	 * detail screens expect under "current_account_name_Id".
	 */
	private ArrayList<String> getCurrentBusinessNameAndId(String businessUnitName) {
		ArrayList<String> aList = new ArrayList<String>();
		String businessUnitId = scpUtil.getBusinessUnitID(businessUnitName);
		aList.add(businessUnitName);
		aList.add(businessUnitId);
		return aList;
	}

	/**
	 * The same custom toast view is reused for every message. Only its text changes, and the toast
	 * sits full width at the bottom.
	 */
	public void showMessage(String message) {
		if (toast == null) {
			toast = new Toast(getApplicationContext());
			toast.setGravity(Gravity.BOTTOM | Gravity.FILL_HORIZONTAL, 0, 0);
			toast.setView(toastView);
			toast.setDuration(150);
		}
		toastItemView.setText(message);
		toast.show();
	}

	/**
	 * Loads one page's data. Offline, the page shows its empty view instead of details. On
	 * Honeycomb and later the task goes to the thread-pool executor, so neighbouring pages can
	 * load at the same time instead of one after another.
	 */
	@SuppressWarnings("deprecation")
	public void runRequestFieldTask(View pagerLayout, int position) {
		if (!scpUtil.checkNetworkConnection()) {
			pagerLayout.findViewById(R.id.emptyView).setVisibility(View.VISIBLE);
			pagerLayout.findViewById(R.id.requestViewDetail).setVisibility(View.GONE);
		} else {
			String workerOrderId = workerOrderIds.get(position);
			ArrayList<String> accountNameAndIdList = getCurrentBusinessNameAndId(scpUtil.getCurrentBusinessUnit());
			requestFieldTask = new RequestFieldTask(pagerLayout, workerOrderId, accountNameAndIdList);
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
				requestFieldTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Void[0]);
			} else {
				requestFieldTask.execute(new Void[0]);
			}
		}
	}

	/**
	 * Executed after retrieving fields from server
	 * 
	 * @param pagerLayout
	 *            The container of elements
	 * @param propertyList
	 *            Raw properties of a task
	 * @param workerOrderId
	 *            Unique identifier
	 * @param conversationList
	 *            List of properties which gives conversationId for the
	 *            particular request
	 */
	private void populateFields(final View pagerLayout, ArrayList<Properties> propertyList, String workerOrderId,
			final ArrayList<Properties> conversationList) {
		// Any exception is printed and swallowed. If it happens before the JSON tag is set, the
		// page keeps no jsonProperties tag and the action methods treat it as not loaded.
		try {
			JSONObject jsonProps = scpUtil.getOptimizedRequestDetails(propertyList);
			// The id is put into the JSON as well, so screens that receive this JSON later (for
			// example RequestDetails through its "result" extra) have it.
			jsonProps.put(getString(R.string.workorderid_api_key), workerOrderId);
			final TextView req_subject = (TextView) pagerLayout.findViewById(R.id.req_subject);
			req_subject.setText(jsonProps.optString(getString(R.string.subject_name_api_key)));
			// This tag is what the action methods check to decide whether a page has finished
			// loading. constructThread and getRequesterProp read it too.
			pagerLayout.setTag(R.id.jsonProperties_key, jsonProps);
			final TextView requester_name = (TextView) pagerLayout.findViewById(R.id.req_name);
			requester_name.setText(jsonProps.optString(getString(R.string.requester_name_api_key)));
			final TextView req_createDate = (TextView) pagerLayout.findViewById(R.id.req_createDate);
			req_createDate.setText(jsonProps.optString(getString(R.string.createdtime_name_api_key)));
			String technicianName = jsonProps.optString(getString(R.string.technician_name_api_key));
			final TextView req_technician = (TextView) pagerLayout.findViewById(R.id.req_technician);
			// An empty technician string shows the "not assigned" text, and an empty due date
			// below shows the "no due date" text.
			if (!technicianName.equals("")) {
				req_technician.setText(technicianName);
			} else {
				req_technician.setText(R.string.not_assigned);
			}
			final TextView req_status = (TextView) pagerLayout.findViewById(R.id.req_status);
			req_status.setText(jsonProps.optString(getString(R.string.status_name_api_key)));
			final TextView req_duebyDate = (TextView) pagerLayout.findViewById(R.id.req_time);
			String duebyDate = jsonProps.optString(getString(R.string.duebytime_name_api_key));
			if (duebyDate.length() != 0) {
				req_duebyDate.setText(duebyDate);
			} else {
				req_duebyDate.setText(getString(R.string.no_due_date));
			}
			final TextView req_priority = (TextView) pagerLayout.findViewById(R.id.req_priority);
			req_priority.setText(jsonUtil.getPriority(jsonProps, getString(R.string.priority_name_api_key)));
			final LinearLayout request_details_view = (LinearLayout) pagerLayout.findViewById(R.id.request_details_view);
			// The subject, the requester name and the details block all call the same toggle, so a
			// tap on any of them expands or contracts all seven fields together.
			req_subject.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					expand_contract_textView(req_subject, requester_name, req_createDate, req_technician, req_status,
							req_duebyDate, req_priority);

				}
			});
			requester_name.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					expand_contract_textView(req_subject, requester_name, req_createDate, req_technician, req_status,
							req_duebyDate, req_priority);

				}
			});
			request_details_view.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					expand_contract_textView(req_subject, requester_name, req_createDate, req_technician, req_status,
							req_duebyDate, req_priority);
				}
			});
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Switches the seven summary fields between full multi-line text and single lines ellipsized
	 * at the end, driven by the shared clickable flag.
	 */
	private void expand_contract_textView(TextView req_subject, TextView requester_name, TextView req_createDate,
			TextView req_technician, TextView req_status, TextView req_duebyDate, TextView req_priority) {
		if (clickable) {
			req_subject.setEllipsize(null);
			req_subject.setSingleLine(false);
			requester_name.setEllipsize(null);
			requester_name.setSingleLine(false);
			req_createDate.setEllipsize(null);
			req_createDate.setSingleLine(false);
			req_technician.setEllipsize(null);
			req_technician.setSingleLine(false);
			req_status.setEllipsize(null);
			req_status.setSingleLine(false);
			req_duebyDate.setEllipsize(null);
			req_duebyDate.setSingleLine(false);
			req_priority.setEllipsize(null);
			req_priority.setSingleLine(false);
			clickable = false;
		} else {
			req_subject.setEllipsize(TruncateAt.END);
			req_subject.setSingleLine(true);
			requester_name.setEllipsize(TruncateAt.END);
			requester_name.setSingleLine(true);
			req_createDate.setEllipsize(TruncateAt.END);
			req_createDate.setSingleLine(true);
			req_technician.setEllipsize(TruncateAt.END);
			req_technician.setSingleLine(true);
			req_status.setEllipsize(TruncateAt.END);
			req_status.setSingleLine(true);
			req_duebyDate.setEllipsize(TruncateAt.END);
			req_duebyDate.setSingleLine(true);
			req_priority.setEllipsize(TruncateAt.END);
			req_priority.setSingleLine(true);
			clickable = true;
		}
	}

	/**
	 * Insert the thread into UI and construct header for the threads
	 * 
	 * @param pagerLayout
	 *            The container of view
	 * @param conversationList
	 *            List of conversations
	 * @param workerOrderId
	 *            Unique identifier
	 */
	private void constructThread(final View pagerLayout, final ArrayList<Properties> conversationList,
			String workerOrderId) {
		// The request description comes from the html_description key in the page's JSON tag, so
		// populateFields must already have run. An empty value is replaced by the "no description"
		// text.
		boolean singleThread = false;
		View thread;
		JSONObject object = (JSONObject) pagerLayout.getTag(R.id.jsonProperties_key);
		String temp = object.optString(getString(R.string.html_description));
		final String description;
		if (temp.equals("")) {
			description = getString(R.string.no_description);
		} else {
			description = temp;
		}
		final LinearLayout threadLayout = (LinearLayout) pagerLayout.findViewById(R.id.thread_container);
		final TextView threadCount = (TextView) pagerLayout.findViewById(R.id.thread_count);
		OnClickListener constructOtherThreadListener = new OnClickListener() {

			@Override
			public void onClick(View v) {
				if (!scpUtil.checkNetworkConnection()) {
					scpUtil.displayMessage(R.string.no_network_connectivity);
					return;
				}
				constructOtherThread(pagerLayout, conversationList, threadCountLayout, threadCountArrow, threadCount,
						threadLayout, description);
			}
		};
		int count;
		// With conversations present, the last entry in the list becomes the first view added to
		// the container, at index 0. It then stays at the bottom as the other threads are inserted
		// above it.
		if (conversationList != null && (count = conversationList.size()) > 0) {
			Properties prop = conversationList.get(count - 1);
			// Entries carry their id under one of two keys. The note id key is the fallback when
			// the plain id key is missing.
			String conversationId = prop.getProperty(getString(R.string.id_api_key));
			if (conversationId == null) {
				conversationId = prop.getProperty(getString(R.string.note_id_api_key));
			}
			String descriptionType = prop.getProperty(getString(R.string.type_api_key));
			thread = addThreadView(0, workerOrderId, conversationId, paramsBottom, threadLayout, null, descriptionType);
			constructHeader(thread, prop, false, false);
			// Up to four conversations, all threads are built at once. For example, with three,
			// the order from top to bottom is: request, conversation 0, conversation 1,
			// conversation 2. With more than four, only the newest is shown, and the formatted
			// count label builds the rest when tapped.
			if (count <= 4) {
				hideThreadCount(threadCount);
				constructOtherThread(pagerLayout, conversationList, threadCountLayout, threadCountArrow, threadCount,
						threadLayout, description);
			} else {
				threadCount.setText(String.format(getString(R.string.thread_count), count));
				threadCount.setOnClickListener(constructOtherThreadListener);
			}
		} else {
			// With no conversations there is one thread holding the request description. Its
			// header is built in single-thread mode, which hides the sender, time, icon and
			// separator.
			hideThreadCount(threadCount);
			singleThread = true;
			thread = addThreadView(0, workerOrderId, null, paramsBottom, threadLayout, description, null);
			constructHeader(thread, getRequesterProp(pagerLayout), singleThread, true);
		}
		// The bottom thread loses its toggle listener, so it cannot be collapsed. It is expanded
		// immediately, which starts loading its content.
		thread.setOnClickListener(null);
		expandThread(thread, singleThread);
	}

	/**
	 * 
	 * @param currentPage
	 *            The container View
	 * @return Properties to be loaded in the thread header
	 */
	private Properties getRequesterProp(View currentPage) {
		// Builds header values for the request's own thread from the requester name label and the
		// created time in the page's JSON. The subtype is set empty and no type is set, so
		// constructHeader sets no icon. A null page gives empty Properties.
		Properties prop = new Properties();
		if (currentPage != null) {
			JSONObject object = (JSONObject) getItem(currentPage, R.id.jsonProperties_key);
			prop.setProperty(getString(R.string.from_api_key),
					((TextView) currentPage.findViewById(R.id.req_name)).getText().toString());
			prop.setProperty(getString(R.string.time_api_key),
					object.optString(getString(R.string.createdtime_name_api_key)));
			prop.setProperty(getString(R.string.subtype_api_key), "");
		}
		return prop;
	}

	/**
	 * Inflates a thread view, inserts it at the given index and tags its web
	 * view with the data needed to load the content later
	 * 
	 * @return The inflated thread view
	 */
	private View addThreadView(int index, String workOrderId, String conversationId,
			android.widget.LinearLayout.LayoutParams params, LinearLayout threadLayout, String description,
			String descriptionType) {
		// Inflates one thread, makes it clickable for toggling and inserts it at the given index.
		// The web view tags carry everything expandThread needs to load the content later.
		View thread;
		thread = inflater.inflate(R.layout.list_item_thread, null);
		thread.setOnClickListener(threadListner);
		thread.setLayoutParams(params);
		threadLayout.addView(thread, index);
		WebView webView = ((WebView) thread.findViewById(R.id.req_web_view));
		webView.setTag(R.id.conversationId_key, conversationId);
		webView.setTag(R.id.workOrderId_key, workOrderId);
		webView.setTag(R.id.description_key, description);
		webView.setTag(R.id.descriptionType_key, descriptionType);
		return thread;
	}

	/**
	 * Adds the threads above the newest conversation: the request thread goes at index 0 and the
	 * other conversations follow at indexes 1 onwards. The loop stops at size - 1 because the last
	 * conversation was already added by constructThread.
	 */
	private void constructOtherThread(View pagerLayout, ArrayList<Properties> conversationList,
			View[] threadCountLayout, View threadCountArrow, TextView threadCount, LinearLayout threadLayout,
			String description) {
		hideThreadCount(threadCount);
		int size = conversationList.size();
		// Reads the id from the page tag written by setPagerTag. RequestFieldTask stores that tag
		// before calling constructThread, and a direct call from constructThread depends on that
		// order.
		String workOrderId = (String) getItem(pagerLayout, R.id.workOrderId_key);
		// Threads added here are not expanded. Their content loads only when the user first opens
		// one through toggleThread.
		View thread = addThreadView(0, workOrderId, null, paramsTop, threadLayout, description, null);
		constructHeader(thread, getRequesterProp(pagerLayout), false, true);
		for (int i = 0; i < size - 1; i++) {
			String conversationId = conversationList.get(i).getProperty(getString(R.string.id_api_key));
			if (conversationId == null) {
				conversationId = conversationList.get(i).getProperty(getString(R.string.note_id_api_key));
			}
			String descriptionType = conversationList.get(i).getProperty(getString(R.string.type_api_key));
			thread = addThreadView(i + 1, workOrderId, conversationId, paramsTop, threadLayout, description,
					descriptionType);
			constructHeader(thread, conversationList.get(i), false, false);
		}
	}

	/**
	 * Expand/Collapse detail layout containing from to subject
	 * 
	 * @param view
	 */
	public void toggleDetails(View view) {
		// The tapped control's grandparent is used as the container that holds the recipient
		// block, the subject line, the label and the arrow of one thread header.
		View parent = (View) view.getParent().getParent();
		View content = parent.findViewById(R.id.detail_to_layout);
		View subLayout = parent.findViewById(R.id.detail_sub_layout);
		TextView textView = (TextView) parent.findViewById(R.id.show_detail);
		ImageView arrowView = (ImageView) parent.findViewById(R.id.arrow);
		if (content.getVisibility() == View.VISIBLE) {
			content.setVisibility(View.GONE);
			// On hide, the recipient block is removed from the layout, while the subject line only
			// becomes INVISIBLE and keeps its space.
			subLayout.setVisibility(View.INVISIBLE);
			textView.setText(R.string.show_detail);
			arrowView.setImageResource(R.drawable.ic_show_arrow);
		} else {
			content.setVisibility(View.VISIBLE);
			subLayout.setVisibility(View.VISIBLE);
			textView.setText(R.string.hide_detail);
			arrowView.setImageResource(R.drawable.ic_hide_arrow);
			subLayout.setSelected(true);
		}
	}

	/**
	 * Delete a request currently displayed
	 */
	public void deleteRequest() {
		// Only asks for confirmation once the current page has its JSON tag. While the latest
		// field task is still running the user sees a wait message, and otherwise a popup asks
		// them to refresh.
		if (!scpUtil.checkNetworkConnection()) {
			scpUtil.displayMessage(R.string.no_network_connectivity);
			return;
		} else {
			View currentPage = getCurrentPage();
			JSONObject jsonProps = (JSONObject) getItem(currentPage, R.id.jsonProperties_key);
			if (jsonProps == null) {
				if (requestFieldTask != null && requestFieldTask.getStatus().equals(Status.RUNNING)) {
					scpUtil.displayMessage(R.string.wait_message);
				} else {
					displayMessagePopup(getString(R.string.refresh_message));
				}
				return;
			}
			callConfirmation(R.string.delete_confirmation_title, DELETE,
					getString(R.string.delete_request_message));
		}
	}

	/**
	 * Displays a two choice confirmation dialog
	 */

	public void callConfirmation(int title, final int action, String message) {
		// Shows a yes/no dialog built by the base class. Yes passes the action code to
		// executeTask, and No has no listener, so it only closes the dialog.
		if (!scpUtil.checkNetworkConnection()) {
			scpUtil.displayMessage(R.string.no_network_connectivity);
			return;
		}
		AlertDialog.Builder confirmation = getAlertDialog(title, message);
		confirmation.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				executeTask(action);
			}
		});
		confirmation.setNegativeButton(R.string.no, null);
		showDialog(confirmation);
	}

	/**
	 * Handles the server's reply to a pick-up, close or delete. A missing status property makes
	 * equalsIgnoreCase throw, and the catch block only prints the exception.
	 */
	private void processResult(int action, Properties result) {
		try {
			String message = result.getProperty(getString(R.string.message_api_key));
			String status = result.getProperty(getString(R.string.status_api_key));
			// On success, close shows a fixed local message instead of the server's text. The
			// other actions show the server message.
			if (status.equalsIgnoreCase(getString(R.string.success_api_key))) {
				if (action == CLOSE) {
					scpUtil.displayMessage(getString(R.string.close_message));
				} else {
					scpUtil.displayMessage(message);
				}
				// Pick-up reloads the current page so its fields show the new technician. Close
				// updates the page in place through setStatus. Delete leaves the screen.
				switch (action) {
				case PICKUP:
					isPickup = true;
					runRequestFieldTask(getCurrentPage(), viewPager.getCurrentItem());
					break;
				case CLOSE:
					setStatus();
					break;
				case DELETE:
					finish();
					break;
				}
			} else {
				// Any non-success status shows the server message in a popup and leaves the page
				// unchanged.
				displayMessagePopup(message);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Execute pickup request operation
	 */
	public void pickUpRequest() {
		// Same loaded-page guard as deleteRequest, then asks for confirmation of the pick-up
		// action.
		if (!scpUtil.checkNetworkConnection()) {
			scpUtil.displayMessage(R.string.no_network_connectivity);
			return;
		} else {
			View currentPage = getCurrentPage();
			JSONObject jsonProps = (JSONObject) getItem(currentPage, R.id.jsonProperties_key);
			if (jsonProps == null) {
				if (requestFieldTask != null && requestFieldTask.getStatus().equals(Status.RUNNING)) {
					scpUtil.displayMessage(R.string.wait_message);
				} else {
					displayMessagePopup(getString(R.string.refresh_message));
				}
				return;
			}
			callConfirmation(R.string.pickup, PICKUP, getString(R.string.pickup_confirmation_message));
		}
	}

	/**
	 * Execute close request operation
	 */
	public void closeRequest() {
		// Same loaded-page guard as deleteRequest, then asks for confirmation of the close action.
		if (!scpUtil.checkNetworkConnection()) {
			scpUtil.displayMessage(R.string.no_network_connectivity);
			return;
		} else {
			View currentPage = getCurrentPage();
			JSONObject jsonProps = (JSONObject) getItem(currentPage, R.id.jsonProperties_key);
			if (jsonProps == null) {
				if (requestFieldTask != null && requestFieldTask.getStatus().equals(Status.RUNNING)) {
					scpUtil.displayMessage(R.string.wait_message);
				} else {
					displayMessagePopup(getString(R.string.refresh_message));
				}
				return;
			}
			callConfirmation(R.string.close, CLOSE, getString(R.string.close_confirmation_message));
		}
	}

	/**
	 * Open RequestDetails of the selected request
	 * 
	 * @param view
	 */
	public void openRequestDetail(View view) {

		// Opens the full detail screen, but only when the page has its JSON, its raw property list
		// and its account tag. The JSON is sent as a string and the property list as a
		// serializable extra.
		if (!scpUtil.checkNetworkConnection()) {
			scpUtil.displayMessage(R.string.no_network_connectivity);
			return;
		} else {
			View currentPage = getCurrentPage();
			ArrayList<Properties> propertyList = (ArrayList<Properties>) getItem(currentPage,
					R.id.propertyList_key);
			JSONObject jsonProps = (JSONObject) getItem(currentPage, R.id.jsonProperties_key);
			ArrayList<String> currentAccountNameAndId = getcurrentBusinessUnitNameAndId();
			if (jsonProps == null || propertyList == null || currentAccountNameAndId == null) {
				if (requestFieldTask != null && requestFieldTask.getStatus().equals(Status.RUNNING)) {
					scpUtil.displayMessage(R.string.wait_message);
				} else {
					displayMessagePopup(getString(R.string.refresh_message));
				}
				return;
			}
			Intent intent = new Intent(this, RequestDetails.class);
			// CLEAR_TOP together with SINGLE_TOP reuses a RequestDetails instance already in the
			// task and removes any activities above it, instead of stacking another copy.
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
			intent.putExtra("result", jsonProps.toString());
			intent.putExtra("result_detail", propertyList);
			intent.putExtra("workerorderid_list", workerOrderIds);
			intent.putExtra("current_account_names", businessUnitNameList);
			intent.putExtra("current_account_ids", businessUnitIdList);
			intent.putExtra("current_account_name_Id", currentAccountNameAndId);
			intent.putExtra("current_position", viewPager.getCurrentItem());
			startIntentActivity(intent);
		}
	}

	/**
	 * Open EditRequest of the selected request
	 * 
	 * @param view
	 */
	public void openEditRequest(View view) {

		// Opens the edit screen when the page has its property list and id tags. Unlike the menu
		// version below, it sends no time format.
		if (!scpUtil.checkNetworkConnection()) {
			scpUtil.displayMessage(R.string.no_network_connectivity);
			return;
		} else {
			View currentPage = getCurrentPage();
			ArrayList<Properties> propertyList = (ArrayList<Properties>) getItem(currentPage,
					R.id.propertyList_key);
			ArrayList<String> currentAccountNameAndId = getcurrentBusinessUnitNameAndId();
			String currentRequestId = getWorkerOrderId();
			if (propertyList == null || currentRequestId == null) {
				scpUtil.displayMessage(R.string.wait_message);
				return;
			}
			Intent intent = new Intent(this, EditRequest.class);
			intent.putExtra("workerOrderId", currentRequestId);
			intent.putExtra("result_detail", propertyList);
			intent.putExtra("current_account_name_Id", currentAccountNameAndId);
			intent.putExtra("workerorderid_list", workerOrderIds);
			intent.putExtra("current_account_names", businessUnitNameList);
			intent.putExtra("current_account_ids", businessUnitIdList);
			intent.putExtra("current_position", viewPager.getCurrentItem());
			startIntentActivity(intent);
		}
	}

	/**
	 * Open EditRequest of the selected request
	 */
	public void openEditRequest() {

		// Menu version of the edit action. It needs the JSON tag first, then also sends the user's
		// time format taken from that JSON.
		if (!scpUtil.checkNetworkConnection()) {
			scpUtil.displayMessage(R.string.no_network_connectivity);
			return;
		}
		View currentPage = getCurrentPage();
		String timeformat = null;
		JSONObject jsonProps = (JSONObject) getItem(currentPage, R.id.jsonProperties_key);
		if (jsonProps != null) {

			try {
				// A missing "userTimeFormat" key makes getString throw. The exception is printed
				// and the edit screen opens with a null time format.
				timeformat = jsonProps.getString("userTimeFormat").toString();
			} catch (JSONException e) {
				e.printStackTrace();
			}
			ArrayList<Properties> propertyList = (ArrayList<Properties>) getItem(currentPage,
					R.id.propertyList_key);

			ArrayList<String> currentAccountNameAndId = getcurrentBusinessUnitNameAndId();
			String currentRequestId = getWorkerOrderId();
			if (propertyList == null || currentRequestId == null) {
				scpUtil.displayMessage(R.string.wait_message);
				return;
			}
			Intent intent = new Intent(this, EditRequest.class);
			intent.putExtra("workerOrderId", currentRequestId);
			intent.putExtra("result_detail", propertyList);
			intent.putExtra("current_account_name_Id", currentAccountNameAndId);
			intent.putExtra("workerorderid_list", workerOrderIds);
			intent.putExtra("current_account_names", businessUnitNameList);
			intent.putExtra("current_account_ids", businessUnitIdList);
			intent.putExtra("current_position", viewPager.getCurrentItem());
			intent.putExtra("time_format", timeformat);
			startIntentActivity(intent);
		} else {
			if (requestFieldTask != null && requestFieldTask.getStatus().equals(Status.RUNNING)) {
				scpUtil.displayMessage(R.string.wait_message);
			} else {
				displayMessagePopup(getString(R.string.refresh_message));
			}
			return;
		}
	}

	/**
	 * When drop down item is selected
	 * 
	 * @param view
	 */
	public void showDropDown(View view) {
		// Shows the action popup under the tapped view. It is blocked while the screen's loading
		// view is visible, and shows a wait message when no popup has been built.
		if (!scpUtil.checkNetworkConnection()) {
			scpUtil.displayMessage(R.string.no_network_connectivity);
			return;
		}
		if (loadingView.getVisibility() == View.VISIBLE) { // Drop down only
															// available after
															// loading
			return;
		}
		createDropDownView();
		if (dropDownView != null) {
			dropDownView.showAsDropDown(view, 0, 0);
		} else {
			scpUtil.displayMessage(R.string.wait_message);
		}
	}

	/**
	 * Finds the page view for the current pager index by checking each child's position tag. The
	 * search covers 2 × 1 + 1 = 3 children, matching the offscreen limit. Returns null when no
	 * child matches.
	 */
	private View getCurrentPage() {
		int currentPosition = viewPager.getCurrentItem();
		int limit = 2 * screenOffsetlimit + 1;
		View childAt;
		for (int i = 0; i < limit; i++) {
			childAt = viewPager.getChildAt(i);
			int position = (Integer) childAt.getTag(R.id.pagerItemPosition_key);
			if (currentPosition == position) {
				return childAt;
			}
		}
		return null;
	}

	/**
	 * Null-safe tag read, so the action methods can pass the result of getCurrentPage straight in.
	 */
	private Object getItem(View view, int key) {
		return view != null ? view.getTag(key) : null;
	}

	/**
	 * Stores a loaded page's data on its view so the action methods can read it later. The
	 * conversation list goes under the contractDetailsViewList key, which is the key
	 * openConversation reads.
	 */
	private void setPagerTag(View container, String workerOrderId, ArrayList<Properties> propertyList,
			ArrayList<String> accountNameAndIdList, ArrayList<Properties> contractDetailsViewList,
			ArrayList<Properties> accountDetailsList) {
		container.setTag(R.id.workOrderId_key, workerOrderId);
		container.setTag(R.id.propertyList_key, propertyList);
		container.setTag(R.id.accountNameAndIdList_key, accountNameAndIdList);
		container.setTag(R.id.contractDetailsViewList_key, contractDetailsViewList);
		container.setTag(R.id.accountDetailsList_key, accountDetailsList);
	}

	/**
	 * Builds the popup action list for the current page and hides entries the user's permissions
	 * or the request's status rule out. When the page or its JSON is missing it returns before
	 * building, so the field keeps whatever popup it held.
	 */
	private void createDropDownView() {

		LayoutInflater inflater = LayoutInflater.from(this);
		View dropdown_layout = inflater.inflate(R.layout.layout_drop_down, null);
		View currendPageView = getCurrentPage();
		if (currendPageView != null) {
			// The status is read from the label on screen rather than from the JSON, so setStatus
			// changing the label to closed is enough to hide the close entry on the next build.
			String status = ((TextView) currendPageView.findViewById(R.id.req_status)).getText().toString().trim();
			JSONObject jsonProps = (JSONObject) currendPageView.getTag(R.id.jsonProperties_key);
			if (jsonProps == null) {
				return;
			}
			// hide some button and separator based on the user permission
			if (!permissions.getModifyRequests()) {
				TextView editView = (TextView) dropdown_layout.findViewById(R.id.edit);
				View editSeperatorView = dropdown_layout.findViewById(R.id.edit_seperator);
				editView.setVisibility(View.GONE);
				editSeperatorView.setVisibility(View.GONE);
				TextView pickUpView = (TextView) dropdown_layout.findViewById(R.id.pick_up);
				View pickUpSeperatorView = dropdown_layout.findViewById(R.id.pick_up_seperator);
				TextView assignView = (TextView) dropdown_layout.findViewById(R.id.assign);
				View assignSeperatorView = dropdown_layout.findViewById(R.id.assign_seperator);
				pickUpView.setVisibility(View.GONE);
				pickUpSeperatorView.setVisibility(View.GONE);
				assignView.setVisibility(View.GONE);
				assignSeperatorView.setVisibility(View.GONE);
			}
			// Close stays visible only with the closing permission and a status other than closed,
			// compared without regard to case.
			if (!(permissions.getClosingRequest() && !status.equalsIgnoreCase(getString(R.string.closed)))) {
				TextView closeView = (TextView) dropdown_layout.findViewById(R.id.close_request);
				View seperatorView = dropdown_layout.findViewById(R.id.close_request_seperator);
				closeView.setVisibility(View.GONE);
				seperatorView.setVisibility(View.GONE);
			}
			if (!permissions.getDeleteRequests()) {
				TextView deleteView = (TextView) dropdown_layout.findViewById(R.id.delete);
				View seperatorView = dropdown_layout.findViewById(R.id.delete_request_seperator);
				deleteView.setVisibility(View.GONE);
				seperatorView.setVisibility(View.GONE);
			}

			// Focusable popup with wrap-content size. The background drawable is set so that
			// touches outside the popup can dismiss it.
			dropDownView = new PopupWindow(dropdown_layout, LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT,
					true);
			dropDownView.setTouchable(true);
			dropDownView.setOutsideTouchable(true);
			dropDownView.setBackgroundDrawable(new BitmapDrawable());
		} else {
			return;
		}
	}

	/**
	 * Shows or hides the action bar menu items for the current page. i counts hidden groups, up to
	 * 5: forward, the edit/pick-up/assign group, reply, close and delete. When all five are hidden
	 * the user is told permission is denied.
	 */
	private void createDropDownViewAction() {
		int i = 0;
		if (!scpUtil.checkNetworkConnection()) {
			scpUtil.displayMessage(R.string.no_network_connectivity);
			return;
		} else {
			View currendPageView = getCurrentPage();
			if (currendPageView == null) {
				displayMessagePopup(getString(R.string.refresh_message));
				return;
			}
			String status = ((TextView) currendPageView.findViewById(R.id.req_status)).getText().toString().trim();
			JSONObject jsonProps = (JSONObject) currendPageView.getTag(R.id.jsonProperties_key);
			if (jsonProps == null) {
				return;
			}
			// Forward and reply are hidden for missing permissions only when
			// appDelegate.getBuild7944() returns "yes", ignoring case.
			if (!permissions.getForwardingRequest() && appDelegate.getBuild7944().equalsIgnoreCase("yes")) {
				forward.setVisible(false);
				i++;
			}
			if (!permissions.getModifyRequests()) {
				edititem.setVisible(false);
				pickupitem.setVisible(false);
				assignitem.setVisible(false);
				i++;
			} if (!permissions.getReplyToRequest() && appDelegate.getBuild7944().equalsIgnoreCase("yes")) {
				replyitem.setVisible(false);
				i++;
			}

			// Close is shown again whenever modify permission holds and the status label is not
			// closed. No other menu item is made visible again in this method.
			if (permissions.getModifyRequests() && !status.equalsIgnoreCase(getString(R.string.closed))) {
				closeitem.setVisible(true);
			} else {
				closeitem.setVisible(false);
				i++;
			}

			if (!permissions.getDeleteRequests()) {
				deleteitem.setVisible(false);
				i++;
			}
		}
		if(i==5){
			scpUtil.displayMessage(R.string.permission_denied);
		}

	}

	/**
	 * On thread click
	 * 
	 * @param view
	 */
	public void toggleThread(View view) {
		// Expands the thread when its web view frame is GONE and collapses it otherwise.
		View webView = view.findViewById(R.id.web_view_frame);
		if (webView.getVisibility() == View.GONE) {
			expandThread(view, false);
		} else {
			hideThread(view);
		}
	}

	/**
	 * Hides the four count layouts and the activity-level count label and arrow fields.
	 */
	private void hideThreadCount() {
		for (int i = 0; i < threadCountLayout.length; i++) {
			threadCountLayout[i].setVisibility(View.GONE);
		}
		threadCount.setVisibility(View.GONE);
		threadCountArrow.setVisibility(View.GONE);
	}

	/**
	 * Hides only the count label of the page it is given.
	 */
	private void hideThreadCount(TextView threadCount) {
		threadCount.setVisibility(View.GONE);
	}

	/**
	 * Starts loading a thread's content. Conversation threads fetch their body from the server,
	 * while the request thread and single threads render the description directly. JavaScript is
	 * turned off, links open outside the app, and load errors are replaced by an error page.
	 */
	private void addWebView(final String workOrderId, String conversationId, final View thread,
			final boolean singleThread, final String description, String descriptionType) {
		final WebView webView = (WebView) thread.findViewById(R.id.req_web_view);
		final ProgressBar progressBar = (ProgressBar) thread.findViewById(R.id.web_view_loading);
		webView.getSettings().setJavaScriptEnabled(false);
		// A null conversation id marks the request's own thread, whose description text is already
		// known.
		if (!singleThread && conversationId != null) {
			runConversationTask(workOrderId, conversationId, webView, progressBar, descriptionType, thread);
		} else {
			loadWebView(webView, description);
		}
		webView.setWebChromeClient(new WebChromeClient());
		webView.setWebViewClient(new WebViewClient() {
			@Override
			public void onPageFinished(WebView view, String url) {
				progressBar.setVisibility(View.GONE);
			}

			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				// Returning true stops the web view from following the link itself. Each link is
				// handed to whatever app handles ACTION_VIEW for that URI instead.
				super.shouldOverrideUrlLoading(view, url);
				Uri uri = Uri.parse(url);
				Intent intent = new Intent(Intent.ACTION_VIEW, uri);
				startActivity(intent);
				return true;
			}

			@Override
			public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
				super.onReceivedError(view, errorCode, description, failingUrl);
				// Replaces the failed content with the app's error page, formatted with the
				// failing URL.
				String errorPage = String.format(getString(R.string.web_view_error), failingUrl);
				view.loadData(errorPage, "text/html", "UTF-8");
			}

			@Override
			public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
				// The load goes on only once the user has chosen to trust the server, as the app's
				// own connections do; otherwise it is cancelled.
				if (!appDelegate.isSSLProceeded()) {
					scpUtil.showSSLErrorDialog(RequestView.this, error.getUrl());
					handler.cancel();
				} else {
					handler.proceed();
				}
			}
		});
	}

	/**
	 * Fetches one conversation body in the background. Offline, it only shows a message and starts
	 * no task. The thread-pool executor lets several threads load at once on Honeycomb and later.
	 */
	public void runConversationTask(String workOrderId, String conversationId, WebView webView,
			ProgressBar progressBar, String descriptionType, View thread) {
		if (!scpUtil.checkNetworkConnection()) {
			scpUtil.displayMessage(R.string.no_network_connectivity);
			return;
		} else {
			conversationTask = new ConversationTask(workOrderId, conversationId, webView, progressBar, descriptionType,
					thread);
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
				conversationTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Void[0]);
			} else {
				conversationTask.execute(new Void[0]);
			}
		}
	}

	/**
	 * Wraps the description in a page with a device-width viewport. The server URL is the base, so
	 * relative links and images in the description resolve against the server.
	 */
	private void loadWebView(WebView webView, String description) {
		String baseHref = scpUtil.getServerUrl();
		String description_html = String
				.format("<html><style type='text/css'>\"body\"\"{\"\"font-family: Helvetica;\"\"}\"</style>"
						+ "<head><meta name='viewport' content='width=device-width,height=device-height,user-scalable=no'></head>"
						+ "<body>%s</body></html>", description);
		webView.loadDataWithBaseURL(baseHref, description_html, "text/html", "UTF-8", null);
	}

	/**
	 * Loads one conversation body and fills the thread's recipient and subject header. It shows
	 * the thread's progress bar while it runs.
	 */
	private class ConversationTask extends AsyncTask<Void, Void, String> {
		private String conversationId;
		private String workOrderId;
		private WebView webView;
		private ProgressBar progressBar;
		private String failureResponse;
		private String descriptionType;
		private View threadView;

		public ConversationTask(String workOrderId, String conversationId, WebView webView, ProgressBar progressBar,
				String descriptionType, View threadView) {
			super();
			this.conversationId = conversationId;
			this.workOrderId = workOrderId;
			this.webView = webView;
			this.progressBar = progressBar;
			this.descriptionType = descriptionType;
			this.threadView = threadView;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			progressBar.setVisibility(View.VISIBLE);
		}

		@Override
		protected String doInBackground(Void... params) {
			String conversation = null;
			// The failure text is reset on each run, so only a failure from this run can produce a
			// popup.
			failureResponse = null;
			try {
				conversation = scpUtil.getConversation(workOrderId, conversationId, descriptionType, true);
			} catch (ResponseFailureException rfe) {
				failureResponse = rfe.getMessage();
			}
			return conversation;
		}

		@Override
		protected void onPostExecute(String result) {
			try {
				progressBar.setVisibility(View.GONE);
				// A null result with no failure message only hides the progress bar. The web view
				// stays empty in that case.
				if (result == null) {
					if (failureResponse != null) {
						displayMessagePopup(failureResponse);
					}
				} else {
					JSONObject object = jsonUtil.getResultObject(result);
					String status = object.optString(getString(R.string.status_api_key));
					if (status.equalsIgnoreCase(getString(R.string.success_api_key))) {

						JSONObject detailsObject = object.optJSONObject(getString(R.string.conversationdetails_api_key));
						String description = getString(R.string.unable_load_description);
						// When the type matches the notes title, ignoring case, the body is read
						// from the comments key; otherwise from the description key. If that key
						// is absent, the "unable to load" text stays.
						if (descriptionType.equalsIgnoreCase(getString(R.string.notes_title))) {
							if (detailsObject.has(getString(R.string.comments_api_key))) {
								description = detailsObject.optString(getString(R.string.comments_api_key));
							}
						} else {
							if (detailsObject.has(getString(R.string.description_conversation_api_key))) {
								description = detailsObject.optString(getString(R.string.description_conversation_api_key));
							}
						}

						if (description.equals("")) {
							description = getString(R.string.no_description);
						}

						 String subject = detailsObject.optString(getString(R.string.title_api_key));
						 String toAddress = detailsObject.optString(getString(R.string.toaddress_api_key)).trim();
						 // Puts each comma-separated recipient on its own line, for example "A,B"
						 // becomes "A\nB\n". The header's recipient block is filled only when the
						 // trimmed address text is not empty; otherwise the block is hidden.
						 String[]mailArray=toAddress.split(",");
						 StringBuilder mailBuilder=new StringBuilder();
						 for(String mailId:mailArray){
							 mailBuilder.append(mailId+"\n");
						 }
							 if(toAddress != null&&!toAddress.equals("")&&toAddress.length()!=0){
								TextView toView=(TextView)threadView.findViewById(R.id.detail_to);
								TextView subView=(TextView)threadView.findViewById(R.id.detail_sub);
								toView.setText(mailBuilder.toString());
								subView.setText(subject);
							}else{
								threadView.findViewById(R.id.header_bottom).setVisibility(View.GONE);
							}
						 loadWebView(webView, description); }
					else {
						// A non-success status shows the "unable to load" text without the HTML
						// wrapper or the server base URL.
						webView.loadData(getString(R.string.unable_load_description), "text/html", "UTF-8");
					}
				}

			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Fills a thread header. The icon depends on the conversation type: reply types get the reply
	 * icon, forward types the forward icon, and notes, matched without regard to case, the notes
	 * icon. A type of null leaves the layout's default icon.
	 */
	private void constructHeader(View view, Properties prop, boolean singleThread, boolean requestThread) {
		TextView senderText = (TextView) view.findViewById(R.id.req_sender);
		TextView timeText = (TextView) view.findViewById(R.id.req_time);
		ImageView imageView = (ImageView) view.findViewById(R.id.reply_type_icon);
		if (!singleThread) {
			String sender = prop.getProperty(getString(R.string.from_api_key));
			String time = prop.getProperty(getString(R.string.time_api_key));
			String type = prop.getProperty(getString(R.string.type_api_key));
			senderText.setText(sender);
			timeText.setText(time);
			if (type != null) {
				if (type.equals(getString(R.string.reqreply_api_key))
						|| type.equals(getString(R.string.notifyreply_api_key))) {
					imageView.setImageResource(R.drawable.ic_reply);
				}
				// This is a separate if from the reply check, but a type never matches both, so at
				// most one icon is set.
				if (type.equals(getString(R.string.reqforward_api_key))
						|| type.equals(getString(R.string.notifyforward_api_key))) {
					imageView.setImageResource(R.drawable.mail_forward_pink);
				} else if (type.equalsIgnoreCase(getString(R.string.notes_type_api_key))) {
					imageView.setImageResource(R.drawable.ic_notes);
				}
			}
			// The request's own thread has no recipients or subject to show and no reply type, so
			// its bottom header row and icon are hidden.
			if (requestThread) {
				view.findViewById(R.id.header_bottom).setVisibility(View.GONE);
				imageView.setVisibility(View.GONE);
			}
		} else {
			// In single-thread mode the header shows nothing, because the sole thread is the
			// request description itself.
			senderText.setVisibility(View.GONE);
			timeText.setVisibility(View.GONE);
			imageView.setVisibility(View.GONE);
			view.findViewById(R.id.header_bottom).setVisibility(View.GONE);
			View seperatorView = view.findViewById(R.id.thread_header_seperator);
			seperatorView.setVisibility(View.GONE);
		}
	}

	/**
	 * Opens a thread and loads its content the first time only. The workOrderId tag is cleared
	 * after the first load, so later expansions just show the existing content.
	 */
	private void expandThread(View view, boolean singleThread) {
		View webViewFrame = view.findViewById(R.id.web_view_frame);
		webViewFrame.setVisibility(View.VISIBLE); // Add web view here
		View bottom = view.findViewById(R.id.bottom_spacing);
		bottom.setVisibility(View.VISIBLE);
		WebView webView = (WebView) view.findViewById(R.id.req_web_view);
		String conversationId = (String) webView.getTag(R.id.conversationId_key);
		String workOrderId = (String) webView.getTag(R.id.workOrderId_key);
		String description = (String) webView.getTag(R.id.description_key);
		String descriptionType = (String) webView.getTag(R.id.descriptionType_key);
		if (workOrderId != null) {
			addWebView(workOrderId, conversationId, view, singleThread, description, descriptionType);
			webView.setTag(R.id.workOrderId_key, null);
		}

	}

	// Hide a thread for the particular view
	private void hideThread(View view) {
		View webView = view.findViewById(R.id.web_view_frame);
		webView.setVisibility(View.GONE);
		View bottom = view.findViewById(R.id.bottom_spacing);
		bottom.setVisibility(View.GONE);
	}

	// Open resolution
	public void openResolution(View view) {
		// Opens the resolution screen with the status text from the page label and the page's
		// stored data. A missing property list gets the same wait or refresh handling as the other
		// actions.
		if (!scpUtil.checkNetworkConnection()) {
			scpUtil.displayMessage(R.string.no_network_connectivity);
			return;
		} else {
			View currentPage = getCurrentPage();
			ArrayList<Properties> propertyList = (ArrayList<Properties>) getItem(currentPage, R.id.propertyList_key);
			if (propertyList == null) {
				if (requestFieldTask != null && requestFieldTask.getStatus().equals(Status.RUNNING)) {
					scpUtil.displayMessage(R.string.wait_message);
				} else {
					displayMessagePopup(getString(R.string.refresh_message));
				}
				return;
			}
			ArrayList<String> currentAccountNameAndId = getcurrentBusinessUnitNameAndId();
			String currentRequestId = getWorkerOrderId();
			TextView status = (TextView) getCurrentPage().findViewById(R.id.req_status);
			String stats = status.getText().toString().trim();
			if (currentRequestId == null || currentAccountNameAndId == null) {
				scpUtil.displayMessage(R.string.wait_message);
				return;
			}
			Intent openResolution = new Intent(this, Resolution.class);
			openResolution.putExtra("workerOrderId", currentRequestId);
			openResolution.putExtra("status", stats);
			openResolution.putExtra("current_account_name_Id", currentAccountNameAndId);
			openResolution.putExtra("result_detail", propertyList);
			openResolution.putExtra("workerorderid_list", workerOrderIds);
			openResolution.putExtra("current_account_names", businessUnitNameList);
			openResolution.putExtra("current_account_ids", businessUnitIdList);
			openResolution.putExtra("current_position", viewPager.getCurrentItem());
			startIntentActivity(openResolution);
		}
	}

	// Open history
	public void openHistory(View view) {
		// Opens the history screen, which is the RequestContact activity, with the id, the account
		// and the property list. Both missing-data checks use the running-task rule to choose
		// between the wait message and the refresh popup.
		if (!scpUtil.checkNetworkConnection()) {
			scpUtil.displayMessage(R.string.no_network_connectivity);
			return;
		} else {
			View currentPage = getCurrentPage();
			ArrayList<Properties> propertyList = (ArrayList<Properties>) getItem(currentPage, R.id.propertyList_key);
			if (propertyList == null) {
				if (requestFieldTask != null && requestFieldTask.getStatus().equals(Status.RUNNING)) {
					scpUtil.displayMessage(R.string.wait_message);
				} else {
					displayMessagePopup(getString(R.string.refresh_message));
				}
				return;
			}
			String currentRequestId = getWorkerOrderId();
			ArrayList<String> currentAccountNameAndId = getcurrentBusinessUnitNameAndId();
			if (currentRequestId == null || currentAccountNameAndId == null) {
				if (requestFieldTask != null && requestFieldTask.getStatus().equals(Status.RUNNING)) {
					scpUtil.displayMessage(R.string.wait_message);
				} else {
					displayMessagePopup(getString(R.string.refresh_message));
				}
				return;
			}
			Intent openHistory = new Intent(this, RequestContact.class);
			openHistory.putExtra("workerOrderId", currentRequestId);
			openHistory.putExtra("current_account_name_Id", currentAccountNameAndId);
			openHistory.putExtra("result_detail", propertyList);
			startIntentActivity(openHistory);
		}
	}

	// Open Conversation
	public void openConversation(View view) {
		// Only the request id is required here. The conversation list may be null if the page has
		// not finished loading.
		if (!scpUtil.checkNetworkConnection()) {
			scpUtil.displayMessage(R.string.no_network_connectivity);
			return;
		} else {
			View currentPage = getCurrentPage();
			ArrayList<Properties> conversationList = (ArrayList<Properties>) getItem(currentPage,
					R.id.contractDetailsViewList_key);
			String currentRequestId = getWorkerOrderId();
			ArrayList<String> currentAccountNameAndId = getcurrentBusinessUnitNameAndId();
			if (currentRequestId == null) {
				if (requestFieldTask != null && requestFieldTask.getStatus().equals(Status.RUNNING)) {
					scpUtil.displayMessage(R.string.wait_message);
				} else {
					displayMessagePopup(getString(R.string.refresh_message));
				}
				return;
			}
			Intent intent = new Intent(this, Conversation.class);
			intent.putExtra("workerOrderId", currentRequestId);
			intent.putExtra("result_detail", conversationList);
			intent.putExtra("current_account_name_Id", currentAccountNameAndId);
			intent.putExtra("workerorderid_list", workerOrderIds);
			intent.putExtra("current_account_names", businessUnitNameList);
			intent.putExtra("current_account_ids", businessUnitIdList);
			intent.putExtra("current_position", viewPager.getCurrentItem());
			// Calls startActivity directly, so unlike startIntentActivity it does not dismiss an
			// open action popup first.
			startActivity(intent);
		}
	}

	// Open worklog
	public void openWorkLog(View view) {
		// Opens the work log screen. Plan type, contract id and technician are read from the first
		// entry of the page's property list, and the time format from the JSON, as in the menu
		// edit action.
		if (!scpUtil.checkNetworkConnection()) {
			scpUtil.displayMessage(R.string.no_network_connectivity);
			return;
		} else {
			String timeformat = null;
			String currentRequestId = getWorkerOrderId();
			ArrayList<String> currentAccountNameAndId = getcurrentBusinessUnitNameAndId();
			ArrayList<Properties> propertyList = (ArrayList<Properties>) getItem(getCurrentPage(),
					R.id.propertyList_key);
			JSONObject jsonProps = (JSONObject) getItem(getCurrentPage(), R.id.jsonProperties_key);
			if (jsonProps != null) {
				try {
					timeformat = jsonProps.getString("userTimeFormat").toString();
				} catch (JSONException e) {
					e.printStackTrace();
				}
				if (currentRequestId == null || currentAccountNameAndId == null || jsonProps == null) {
					if (requestFieldTask != null && requestFieldTask.getStatus().equals(Status.RUNNING)) {
						scpUtil.displayMessage(R.string.wait_message);
					} else {
						displayMessagePopup(getString(R.string.refresh_message));
					}
					return;
				}
				String plantype = propertyList.get(0).getProperty(getString(R.string.plantype_api_key));
				String contractId = propertyList.get(0).getProperty(getString(R.string.contractid_api_key));
				String technician = propertyList.get(0).getProperty(getString(R.string.technician_name_api_key));
				Intent openWorkLog = new Intent(this, WorkLog.class);
				openWorkLog.putExtra("workerOrderId", currentRequestId);
				openWorkLog.putExtra("current_account_name_Id", currentAccountNameAndId);
				openWorkLog.putExtra("current_position", viewPager.getCurrentItem());
				openWorkLog.putExtra("plantype", plantype);
				openWorkLog.putExtra("contract_detail", contractId);
				openWorkLog.putExtra("technician_name", technician);
				openWorkLog.putExtra("time_format", timeformat);
				startIntentActivity(openWorkLog);
			} else {
				if (requestFieldTask != null && requestFieldTask.getStatus().equals(Status.RUNNING)) {
					scpUtil.displayMessage(R.string.wait_message);
				} else {
					displayMessagePopup(getString(R.string.refresh_message));
				}
				return;
			}
		}
	}

	// Assign technician
	public void openTechnicians() {
		// Opens technician assignment and waits for its result under REQ_ASSIGN_TECH. The current
		// technician and group come from the page's JSON.
		if (!scpUtil.checkNetworkConnection()) {
			scpUtil.displayMessage(R.string.no_network_connectivity);
			return;
		} else {
			Intent openTechnicians = new Intent(this, Technicians.class);
			View currentPage = getCurrentPage();
			String currentRequestId = getWorkerOrderId();
			ArrayList<String> currentAccountNameAndId = getcurrentBusinessUnitNameAndId();
			JSONObject object = (JSONObject) getItem(currentPage, R.id.jsonProperties_key);
			if (object == null) {
				if (requestFieldTask != null && requestFieldTask.getStatus().equals(Status.RUNNING)) {
					scpUtil.displayMessage(R.string.wait_message);
				} else {
					displayMessagePopup(getString(R.string.refresh_message));
				}
				return;
			}
			String groupName = object.optString(getString(R.string.group_name_api_key));
			String technicianName = object.optString(getString(R.string.technician_name_api_key));
			if (currentRequestId == null || currentAccountNameAndId == null || object == null || groupName == null) {
				scpUtil.displayMessage(R.string.wait_message);
				return;
			}
			openTechnicians.putExtra("workerOrderId", getWorkerOrderId());
			openTechnicians.putExtra("technician_name", technicianName);
			openTechnicians.putExtra("current_account_name_Id", currentAccountNameAndId);
			openTechnicians.putExtra("group_name", groupName);
			// The result is handled in onActivityResult, which reloads this screen when the
			// assignment reports RESULT_OK.
			startIntentActivityResult(openTechnicians, IntentKeys.REQ_ASSIGN_TECH);
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Reopen this screen on the currently shown request
		if (resultCode == IntentKeys.RESULT_OK) {
			Intent intent = getIntent();
			// Rewrites the launch intent to point at the page now shown. For example, on index 2
			// it stores position 2 and workerOrderIds.get(2), so the restarted screen opens on the
			// same request with fresh data.
			intent.removeExtra("current_position");
			intent.removeExtra("workerOrderId");
			int position = viewPager.getCurrentItem();
			intent.putExtra("current_position", position);
			intent.putExtra("workerOrderId", workerOrderIds.get(position));
			startActivity(intent);
			finish();
		}
	}

	// Open reply
	public void openReply() {
		// Opens the reply screen for the current page. The first property entry is converted to a
		// list of maps, and is_forward carries the mode set by the menu handler.
		if (!scpUtil.checkNetworkConnection()) {
			scpUtil.displayMessage(R.string.no_network_connectivity);
			return;
		} else {
			String currentRequestId = getWorkerOrderId();
			View currentPage = getCurrentPage();
			ArrayList<String> currentAccountNameAndId = getcurrentBusinessUnitNameAndId();
			JSONObject jsonProps = (JSONObject) getItem(currentPage, R.id.jsonProperties_key);
			if (jsonProps == null) {
				if (requestFieldTask != null && requestFieldTask.getStatus().equals(Status.RUNNING)) {
					scpUtil.displayMessage(R.string.wait_message);
				} else {
					displayMessagePopup(getString(R.string.refresh_message));
				}
				return;
			}
			ArrayList<Properties> propList = (ArrayList<Properties>) getItem(currentPage, R.id.propertyList_key);
			if (propList == null) {
				scpUtil.displayMessage(R.string.wait_message);
				return;
			}
			Properties prop = propList.get(0);
			ArrayList<HashMap<String, String>> propertyList = jsonUtil.getAsList(prop);

			Intent openReply = new Intent(this, Reply.class);
			openReply.putExtra("result_detail", propertyList);
			openReply.putExtra("workerOrderId", currentRequestId);
			openReply.putExtra("current_account_name_Id", currentAccountNameAndId);
			openReply.putExtra("workerorderid_list", workerOrderIds);
			openReply.putExtra("is_forward", isForward);
			openReply.putExtra("current_position", viewPager.getCurrentItem());
			openReply.putExtra("current_account_names", businessUnitNameList);
			openReply.putExtra("current_account_ids", businessUnitIdList);
			startIntentActivity(openReply);
		}
	}

	/**
	 * These three getters read tags from the current page. Each returns null when the page is not
	 * found or its data has not loaded.
	 */
	private String getWorkerOrderId() {
		View currentPage = getCurrentPage();
		return (String) getItem(currentPage, R.id.workOrderId_key);
	}

	private String getStatus() {
		View currentPage = getCurrentPage();
		return (String) getItem(currentPage, R.id.status_key);
	}

	private ArrayList<String> getcurrentBusinessUnitNameAndId() {
		View currentPage = getCurrentPage();
		return (ArrayList<String>) getItem(currentPage,
				R.id.accountNameAndIdList_key);
	}

	/**
	 * Closes the action popup before leaving, so it does not stay attached to this window. The
	 * field is not cleared.
	 */
	private void startIntentActivity(Intent intent) {
		if (dropDownView != null) {
			dropDownView.dismiss();
		}
		startActivity(intent);
	}

	private void startIntentActivityResult(Intent intent, int requestCode) {
		if (dropDownView != null) {
			dropDownView.dismiss();
		}
		startActivityForResult(intent, requestCode);
	}

	/**
	 * Starts the confirmed action unless a previous Task is still pending or running. In that case
	 * the new request is ignored without a message.
	 */
	private void executeTask(int action) {
		if (!scpUtil.checkNetworkConnection()) {
			scpUtil.displayMessage(R.string.no_network_connectivity);
			return;
		}
		if (task == null || task.getStatus() == Status.FINISHED) {
			task = new Task(action);
			task.execute();
		}
	}

	/**
	 * Builds the current business unit's name and id, and also sets workerOrderId from the id at
	 * the given position.
	 */
	private ArrayList<String> getCurrentBusinessNameAndId(int position) {
		workerOrderId = workerOrderIds.get(position);
		ArrayList<String> aList = new ArrayList<String>();
		String bUnit = scpUtil.getCurrentBusinessUnit();
		aList.add(bUnit);
		aList.add(scpUtil.getBusinessUnitID(bUnit));
		return aList;
	}

	// Mark the current request as closed in the pager
	private void setStatus() {
		// Marks the current request as closed without reloading. It updates the status label,
		// rebuilds the popup so close is hidden, and replaces the value of the first property key
		// that matches the status name, ignoring case.
		View currentPage = getCurrentPage();
		ArrayList<Properties> propertyList = (ArrayList<Properties>) getItem(currentPage, R.id.propertyList_key);
		TextView status = (TextView) getCurrentPage().findViewById(R.id.req_status);
		status.setText(getString(R.string.closed));
		createDropDownView();
		Properties object = propertyList.get(0);
		Enumeration<Object> keys = object.keys();
		while (keys.hasMoreElements()) {
			String name = (String) keys.nextElement();
			if (name.equalsIgnoreCase(this.getString(R.string.status))) {
				object.put(name, getString(R.string.closed));
				break;
			}
		}
	}

	/**
	 * Runs one confirmed action on the server behind a progress dialog. It returns the server's
	 * Properties, or null with a failure message.
	 */
	private class Task extends AsyncTask<Void, Void, Properties> {

		/**
		 * One of the PICKUP, CLOSE or DELETE codes. Any other value reaches neither case and ends
		 * with a null result.
		 */
		int action = -1;
		private String failureResponse;
		private String workOrderId;

		public Task(int action) {
			super();
			this.action = action;
		}

		@Override
		protected void onPreExecute() {
			showProgressDialog(R.string.wait_message);
			// Read here on the UI thread: the request shown when the action was confirmed.
			workOrderId = getWorkerOrderId();
		}

		@Override
		protected Properties doInBackground(Void... params) {
			Properties result = null;
			// Cleared so a failure message from an earlier run cannot show again.
			failureResponse = null;
			try {
				// Pick-up sends the current support rep. Close turns the returned JSON into
				// Properties. A ResponseFailureException from any branch ends up as the failure
				// message.
				switch (action) {
				case PICKUP:
					String currentSupportRep = scpUtil.getCurrentSupportRep();
					result = scpUtil.pickupRequest(workOrderId, currentSupportRep);
					break;
				case CLOSE:
					// A JSONException here gives a null result with a general failure message.
					try {
						JSONObject object = scpUtil.closeRequest(workOrderId);
						result = jsonUtil.getProperties(object);
					} catch (JSONException e) {
						e.printStackTrace();
						failureResponse = getString(R.string.connect_to_server_error);
					}
					break;
				case DELETE:
					result = scpUtil.deleteRequest(workOrderId);
					break;
				}
			} catch (ResponseFailureException rfe) {
				failureResponse = rfe.getMessage();
			}
			return result;
		}

		@Override
		protected void onPostExecute(Properties result) {
			// The progress dialog is dismissed first in every case. A null result without a
			// message shows nothing.
			dismissProgressDialog();
			if (result == null) {
				if (failureResponse != null) {
					displayMessagePopup(failureResponse);
				}
			} else {
				processResult(action, result);
			}
		}
	}

	/**
	 * Loads one page's data in three server calls — conversations, the full description and the
	 * request fields. It then fills the page and stores the data on it as tags.
	 */
	@SuppressLint("NewApi")
	private class RequestFieldTask extends AsyncTask<Void, Void, JSONObject> {
		private View container;
		private View container_loadingView;
		private View container_requestView;
		private String workOrderId;
		/**
		 * accountNameAndIdList is replaced by the constructor. The property list is the object
		 * handed to getRequestFields and then to populateFields and the page tags.
		 */
		private ArrayList<String> accountNameAndIdList = new ArrayList<String>();
		private ArrayList<Properties> conversationList = new ArrayList<Properties>();
		private ArrayList<Properties> propertyList = new ArrayList<Properties>();
		private ArrayList<Properties> accountDetailsList = new ArrayList<Properties>();
		private String failureResponse;

		public RequestFieldTask(View container, String workOrderId, ArrayList<String> accountNameAndIdList) {
			super();
			this.container = container;
			this.workOrderId = workOrderId;
			this.accountNameAndIdList = accountNameAndIdList;
		}

		@Override
		protected void onPreExecute() {
			container_loadingView = container.findViewById(R.id.loading);
			container_requestView = container.findViewById(R.id.requestViewDetail);
			container_loadingView.setVisibility(View.VISIBLE);
			container_requestView.setVisibility(View.GONE);
			container.findViewById(R.id.emptyView).setVisibility(View.GONE);
		}

		@Override
		protected JSONObject doInBackground(Void... params) {
			JSONObject object = null;
			failureResponse = null;
			try {
				// 1. Get Request Conversation
				conversationList = scpUtil.getConversationList(workOrderId);
				// 2. Get full description
				String htmlDescription = scpUtil.getDescription(workOrderId);
				// 3. Get request fields
				object = scpUtil.getRequestFields(propertyList, workOrderId, htmlDescription);
			} catch (ResponseFailureException rfe) {
				failureResponse = rfe.getMessage();
			}
			return object;
		}

		@Override
		protected void onPostExecute(JSONObject result) {
			// Re-enables the action menu item once any page finishes loading, whether it succeeded
			// or failed.
			container_loadingView.setVisibility(View.GONE);
			mnuaction.setEnabled(true);
			try {
				// A null result with a failure message turns the page into a "try again" empty
				// view. A null result without a message leaves only the loading view hidden.
				if (result == null) {
					if (failureResponse != null) {
						displayMessagePopup(failureResponse);
						container.findViewById(R.id.emptyView).setVisibility(View.VISIBLE);
						container.findViewById(R.id.no_network_image).setVisibility(View.GONE);
						((TextView) container.findViewById(R.id.no_items)).setText(getString(R.string.try_again_message));
						container.findViewById(R.id.requestViewDetail).setVisibility(View.GONE);
					}
					isPickup = false;
				}

				else {
					String status = result.optString(getString(R.string.status_api_key));
					String message = result.optString(getString(R.string.message_api_key));
					if (status.equalsIgnoreCase(getString(R.string.success_api_key))) {
						container_requestView.setVisibility(View.VISIBLE);
						// populateFields must run before setPagerTag and constructThread. It
						// stores the JSON tag, which both constructThread and getRequesterProp
						// read.
						populateFields(container, propertyList, workOrderId, conversationList);
						setPagerTag(container, workOrderId, propertyList, accountNameAndIdList, conversationList,
								accountDetailsList);
						// After a pick-up reload the thread views already exist, so only the
						// summary fields are refreshed.
						if (!isPickup) {
							constructThread(container, conversationList, workOrderId);
						}
					} else {
						displayMessagePopup(message);
						container.findViewById(R.id.emptyView).setVisibility(View.VISIBLE);
						container.findViewById(R.id.no_network_image).setVisibility(View.GONE);
						((TextView) container.findViewById(R.id.no_items)).setText(getString(R.string.try_again_message));
						container.findViewById(R.id.requestViewDetail).setVisibility(View.GONE);
					}
					isPickup = false; // Reset isPickUp
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
	
}
