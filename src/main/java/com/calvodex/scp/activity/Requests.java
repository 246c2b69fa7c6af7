/*
 * A fragment that lists requests for a filter view picked from the action bar's list navigation,
 * with pull-down refresh, a tap-to-load-more footer and local search over the loaded rows. On
 * first view creation, FilterViewTask loads the filter views, installs them as navigation items,
 * selects the default one and calls executeRequestTask. That method starts RequestTask, which
 * loads the first page and hands its cursor to RequestAdapter. RefreshTask later replaces that
 * cursor with a reloaded first page or a further page. The tasks and UI callbacks share the fields
 * cursor, count, requestAdapter and isRefreshing. Filter-view, summary and refresh tasks start
 * only when no earlier task of their kind is unfinished, while executeRequestTask first cancels
 * any unfinished request or refresh task.
 */
package com.calvodex.scp.activity;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.drawable.BitmapDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Parcelable;
import android.support.v4.content.CursorLoader;
import android.support.v4.internal.view.SupportMenuItem;
import android.support.v4.view.MenuItemCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.SearchView;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.FilterQueryProvider;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.calvodex.scp.R;
import com.calvodex.scp.adapter.AccountsAdapter;
import com.calvodex.scp.adapter.FilterViewAdapter;
import com.calvodex.scp.adapter.RequestAdapter;
import com.calvodex.scp.fragments.BaseFragment;
import com.calvodex.scp.persistence.DBContract;
import com.calvodex.scp.util.AppDelegate;
import com.calvodex.scp.util.Permissions;
import com.calvodex.scp.util.RequestSearchFilters;
import com.calvodex.scp.util.ResponseFailureException;
import com.calvodex.scp.util.SCPUtil;
import com.calvodex.scp.view.ActionBarRefreshLayout;
import com.calvodex.scp.view.RobotoTextView;

import java.util.ArrayList;
import java.util.Properties;

@SuppressLint("NewApi")
public class Requests extends BaseFragment implements ActionBar.OnNavigationListener, SearchView.OnQueryTextListener {

    /**
     * Bundle key under which onSaveInstanceState stores the list's scroll state.
     */
    private static final String LIST_STATE = "listState";
    /**
     * The three MODE_ values are switch labels for setSwipeRefreshMode and getSwipeRefreshMode.
     * MODE_BOTH allows pull-down and tapping the footer, MODE_PULL_DOWN allows only the pull, and
     * MODE_DISABLED allows neither. Only their distinctness matters.
     */
    public static final int MODE_BOTH = 5;
    public static final int MODE_DISABLED = 6;
    public static final int MODE_PULL_DOWN = 4;

	MenuItem mspinner, madd,maction,msettings;
    /**
     * Created on the first popup dismissal and reused afterwards to re-enable the popup's anchor
     * view after a delay.
     */
    private DropDownHandler dropDownHandler = null;

    private CharSequence mTitle;
    SharedPreferences preferences;
    private SCPUtil sdpUtil;
	private ActionBarRefreshLayout swipeRefreshLayout;
	private RequestSearchFilters requestSearchFilters;
	private boolean loadMore;
	private AccountsAdapter accountsAdapter;

    private boolean isDrawerOpen = false;
    private RequestTask task = null;
	private RefreshTask refreshTask = null;
	private SummaryTask summaryTask = null;
	private NavigationDrawerActivity.FieldDetailsTask fieldDetailsTask;


    private ActionBar ab;
	private NavigationDrawerActivity fragmentActivity;

    /**
     * Each of the four flags mirrors whether its tick is visible in the search popup. They start
     * true, and the dismiss listener writes them back to requestSearchFilters.
     */
    private boolean filterRequestId = true;
	private boolean filterSubject = true;
	private boolean filterRequester = true;
	private boolean filterPriority = true;
	/**
	 * Zero-based row of the default filter in the filter view cursor, set by
	 * getDefaultFilterposition1 and passed to setSelectedNavigationItem.
	 */
	int filtercurrentposition = 0;

	private ImageView clearSearchView;

	/**
	 * Row count of the cursor currently shown. RefreshTask uses it as the load-more offset (count
	 * + 1), and RequestTask compares it with fetch_count to pick the swipe mode.
	 */
	private int count = 0;
	/**
	 * Page size for every request fetch. A row count that is an exact multiple of it is what turns
	 * the tap-to-load-more footer on.
	 */
	private int fetch_count = 50;

	private String searchText = "";
	/**
	 * Number of visible ticks in the search popup. hideTick and showTick keep it in step, and
	 * setTick never lets it drop below one.
	 */
	private int searchFilterCount;

	private boolean searchViewExpanded;

	TextView menuslidtext3;
	Menu mMenu = null;

	MenuItem mlogout;
	int mState = 0;

	private View requestsPage;
	private PopupWindow searchDropDownView;
	private PopupWindow requestDropDownView;
	private ImageView emptyViewImage;
	private RobotoTextView emptyViewMessage;
	private LayoutInflater inflater;
	private TextView requestCountView;
	private View loadMoreView;
	private View loadingView;
	private ListView requestList;
	RequestAdapter requestAdapter;
	private View loadMoreProgressView;
	private View dropdown_layout;
	private View requestIdTick, subjectTick, requesterTick, priorityTick;

	private View loadMoreFooterView;
	private View emptyView;

	private Animation topToBottom;
	private View tapToLoadMoreView;
	
	/**
	 * Cursor behind the list. It is replaced by RequestTask, RefreshTask and the search
	 * FilterQueryProvider, and the activity manages it once the list shows it.
	 */
	private Cursor cursor;
	private Animation bottumToUp;
	SupportMenuItem msearch;
	private AutoCompleteTextView autoCompleteView;
	View slideButton;

    private FilterViewTask filterViewTask;

	AppDelegate appDelegate;

	private Permissions permissions;
    /**
     * Swipe mode that backPressed restores before handling the popup or the search view.
     */
    private int previousMode = MODE_BOTH;
    private String currentRequestId = "";
    /**
     * Kept in a field as well as the bundle, so onResume can restore the scroll position when the
     * retained view is shown again. It is cleared after one use.
     */
    private Parcelable mListState = null;
	private Animation slideUpHide;
	private Animation slideDownShow;
	private Animation slideUpShow;
	private Animation slideDownHide;
	private SearchView searchViewTmp;
	FilterViewAdapter filterAdapter;
	private ArrayList<String> businessUnits;
	/**
	 * True from RefreshTask.onPreExecute until its result or cancellation is handled. While set,
	 * search text does not filter the adapter and the home button does not toggle the drawer.
	 */
	private boolean isRefreshing =false;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		fragmentActivity = (NavigationDrawerActivity)getActivity();
		appDelegate = AppDelegate.delegate;
		sdpUtil = SCPUtil.INSTANCE;
		requestSearchFilters = RequestSearchFilters.INSTANCE;
		preferences = appDelegate.getEncryptedSharedPreferences();
		permissions = Permissions.INSTANCE;
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
							 Bundle savedInstanceState) {
		if(requestsPage == null) {
			requestsPage = inflater.inflate(R.layout.layout_requests, container, false);
			initScreen();
            runFilterViewTask();
			runFieldDetailsTask(sdpUtil.getCurrentBusinessUnit());
		} else {
			ViewGroup viewgroup = (ViewGroup) requestsPage.getParent();
			if(viewgroup == null) {
				return requestsPage;
			}
			viewgroup.removeView(requestsPage);
		}
		return requestsPage;
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		super.onCreateOptionsMenu(menu, inflater);
		inflater.inflate(R.menu.request_timeentries_menu, menu);
		mMenu = menu;
		madd = menu.findItem(R.id.menuAdd);
        maction = menu.findItem(R.id.menuAction);
		msearch = (SupportMenuItem)menu.findItem(R.id.menuSearch);
		searchViewTmp = new SearchView(fragmentActivity) ;
    	MenuItemCompat.setActionView(msearch, searchViewTmp);
		searchViewTmp.setQueryHint(getString(R.string.search));
		// Passing true only enables search if the field cursor already has rows, since
		// setEnabledSearchView forces false otherwise.
		setEnabledSearchView(true);
		EditText searchVw =(EditText) searchViewTmp.findViewById(R.id.search_src_text);
		searchVw.setHintTextColor(getResources().getColor(R.color.hint_white));
		searchVw.setTextColor(getResources().getColor(R.color.white));
		// Collapsing while the filter popup is open only dismisses the popup and refuses the
		// collapse, so the first collapse or back closes the popup. Otherwise it clears the query,
		// swaps the action and add items back, resets the empty message according to network
		// state, and returns to list navigation.
		msearch.setSupportOnActionExpandListener(new MenuItemCompat.OnActionExpandListener() {
            public boolean onMenuItemActionCollapse(MenuItem item) {
            	if (searchDropDownView != null && searchDropDownView.isShowing()){
            		searchDropDownView.dismiss();
            		return false;
            	}
            	else {
					searchViewExpanded = false;
					searchViewTmp.setQuery("", false);
					maction.setVisible(false);
					madd.setVisible(true);
					if (sdpUtil.checkNetworkConnection() == false){
						sdpUtil.setEmptyView(R.string.no_network_available,
								R.drawable.ic_no_network, emptyView);
					}
					else {
						sdpUtil.setEmptyView(R.string.no_requests,
								R.drawable.ic_no_request, emptyView);
					}
					ActionBar ab = fragmentActivity.getSupportActionBar();
					fragmentActivity.setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);
					ab.setNavigationMode(ActionBar.NAVIGATION_MODE_LIST);
            	}
				return true;
            }
            // Expansion is refused while a request task is running or a pull refresh is spinning.
            // Search filters the adapter whose cursor those operations are about to replace.
            public boolean onMenuItemActionExpand(MenuItem item) {
            	if ( (task != null && task.getStatus() == AsyncTask.Status.RUNNING) ||
						swipeRefreshLayout.isRefreshing()) {
            		return false;
            	}
            	else {
            		searchViewExpanded = true;
					madd.setVisible(false);
					maction.setVisible(true);
					MenuItemCompat.setShowAsAction(maction,
							MenuItem.SHOW_AS_ACTION_ALWAYS);
            		fragmentActivity.setNavigationMode(ActionBar.NAVIGATION_MODE_LIST);
            	}
				return true;
            }
        });
		searchViewTmp.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
			
			@Override
			public boolean onQueryTextSubmit(String query) {
				MenuItemCompat.collapseActionView(msearch);
				return false;
			}
			
			@Override
			public boolean onQueryTextChange(String newText) {
        		if (requestAdapter != null && !isRefreshing){
        			requestAdapter.getFilter().filter(newText);
				}
        		if(newText.length()>0){
        			swipeRefreshLayout.setEnabled(false);
        			emptyViewMessage.setText(getString(R.string.no_matching_results));
        		} else {
        			swipeRefreshLayout.setEnabled(true);
        		}
			   return false;
			}
		});

	}
		
	/**
	 * A new filter-view task starts only if none exists or the last one finished. One that is
	 * pending or running is left alone.
	 */
	public void runFilterViewTask() {
        if(filterViewTask == null || filterViewTask.getStatus() == AsyncTask.Status.FINISHED) {
            filterViewTask = new FilterViewTask();
            filterViewTask.execute();
        }
    }

	/**
	 * Needs a network connection and no unfinished earlier task. The task is an inner class of the
	 * activity, hence the qualified creation.
	 */
	private void runFieldDetailsTask(String businessUnit) {
		if(sdpUtil.checkNetworkConnection() && (fieldDetailsTask == null ||
				fieldDetailsTask.getStatus() == AsyncTask.Status.FINISHED)) {
			fieldDetailsTask = fragmentActivity.new FieldDetailsTask(businessUnit);
			fieldDetailsTask.execute();
		}
	}

	/**
	 * Inflates the popup content once and wires each row so a tap toggles its tick through setTick
	 * and stores the result in the matching flag. The PopupWindow itself is built later, on
	 * demand, by createDropDownView.
	 */
	private void setSearchFiltersListener() {
		dropdown_layout = LayoutInflater.from(fragmentActivity).
				inflate(R.layout.layout_search_drop_down, null);
		requestIdTick = dropdown_layout.findViewById(R.id.request_id_tick);
		subjectTick = dropdown_layout.findViewById(R.id.subject_tick);
		requesterTick = dropdown_layout.findViewById(R.id.requester_tick);
		priorityTick = dropdown_layout.findViewById(R.id.priority_tick);
		View requestIdView = dropdown_layout.findViewById(R.id.request_id_view);
		requestIdView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				filterRequestId = setTick(requestIdTick);
			}
		});
		View subjectView = dropdown_layout.findViewById(R.id.subject_view);
		subjectView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				filterSubject = setTick(subjectTick);
			}
		});
		View requesterView = dropdown_layout.findViewById(R.id.requester_view);
		requesterView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				filterRequester = setTick(requesterTick);
			}
		});
		View priorityView = dropdown_layout.findViewById(R.id.priority_view);
		priorityView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				filterPriority = setTick(priorityTick);
			}
		});
	}
	/**
	 * Stops the pull spinner if it is showing. Safe to call before initScreen has run.
	 */
	public void completeRefresh() {
		if(swipeRefreshLayout != null && swipeRefreshLayout.isRefreshing()) {
			swipeRefreshLayout.setRefreshing(false);
		}
	}
	public void setEmptyView(int message, int image) {
		sdpUtil.setEmptyView(message, image, emptyView);
	}
	
	@Override
	public boolean backPressed() {
		setSwipeRefreshMode(previousMode);
		if(searchDropDownView != null && searchDropDownView.isShowing()) {
			searchDropDownView.dismiss();
			return true;
		} else {
			if(searchViewExpanded) {
				msearch.collapseActionView();
				return true;
			}

		}
		return false;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean isActionPerformed = true;
		ab = fragmentActivity.getSupportActionBar();
		 switch (item.getItemId()) {
		 case R.id.menuAdd:
			 if(!permissions.getCreateRequests()) {
				 sdpUtil.displayMessage(R.string.permission_denied);
				 break;
			 }
			 fragmentActivity.addAccountList(getView());
			 break;
		 case R.id.menuAction:
			 ab.setHomeButtonEnabled(true);
			 ab.setDisplayHomeAsUpEnabled(true);
			 showSearchFilters();
			 break;
		default:
            if (item.getItemId() == android.R.id.home) {
                fragmentActivity.mDrawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);
                if(isRefreshing) {
                    break;
                }
                if (fragmentActivity.mDrawerLayout.isDrawerOpen(fragmentActivity.drawerSecChild)) {
                    setHasOptionsMenu(true);
                    fragmentActivity.mDrawerLayout.closeDrawer(
                            fragmentActivity.drawerSecChild);
                    ab.setNavigationMode(ActionBar.NAVIGATION_MODE_LIST);
                } else {
                    setHasOptionsMenu(false);
                    fragmentActivity.mDrawerLayout.openDrawer(
                            fragmentActivity.drawerSecChild);
                    ab.setTitle(getString(R.string.app_name));
                    ab.setNavigationMode(ActionBar.NAVIGATION_MODE_LIST);
                }
            }
            return super.onOptionsItemSelected(item);
         }
          return isActionPerformed;
          
		}
	
	
	/**
	 * Applies one visibility to every item. When items are being shown, menuAction is kept hidden,
	 * because the search expand listener is what shows it.
	 */
	private void hideMenuItems(Menu menu, boolean visible) {
		for(int i = 0; i < menu.size(); i++) {
			MenuItem menuItem = menu.getItem(i);
			menuItem.setVisible(visible);
		}
		if(visible) {
			for(int i=0;i <menu.size(); i++) {
				MenuItem menuItem = menu.getItem(i);
				if(menuItem.getItemId() == R.id.menuAction){
					menuItem.setVisible(!visible);
				}
			}
		}
	}


	@Override
	public void onResume() {
		super.onResume();
		if(mListState != null) {
			requestList.onRestoreInstanceState(mListState);
			addFooterView(cursor);
		}
		mListState = null;
	}

	@Override
	public void onSaveInstanceState(Bundle state) {
		super.onSaveInstanceState(state);
		mListState = requestList.onSaveInstanceState();
		state.putParcelable(LIST_STATE, mListState);
		if(autoCompleteView != null) {
			if(isSearchOpen()) {
				boolean isShowing = searchDropDownView != null && searchDropDownView.isShowing();
				state.putBoolean("Showing Search Dropdown", isShowing);
				if(isShowing) {
					searchDropDownView.dismiss();
				}
			}
		}
	}

	private boolean isSearchOpen() {
		return msearch != null && MenuItemCompat.isActionViewExpanded(msearch);
	}

	@Override
	public void onPrepareOptionsMenu(Menu menu) {
		super.onPrepareOptionsMenu(menu);
		boolean drawerOpen =  fragmentActivity.mDrawerLayout.isDrawerOpen(fragmentActivity.drawerSecChild);
		//disabling the menus when the navdrawer is open
		hideMenuItems(menu, !drawerOpen);
		ActionBar ab = fragmentActivity.getSupportActionBar();
		if (drawerOpen) {
			ab.setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);

		} else {
			ab.setNavigationMode(ActionBar.NAVIGATION_MODE_LIST);
		}
	}
	



	/**
	 * The default business unit, default filter and search filter details are loaded here, before
	 * FilterViewTask or any search reads them. The footer and its parts are inflated once, and the
	 * swipe layout, list and popup content are wired.
	 */
	private void initScreen() {
    	setHasOptionsMenu(true);
    	ab = fragmentActivity.getSupportActionBar();
    	ab.setHomeButtonEnabled(true);
		ab.setDisplayHomeAsUpEnabled(true);
		ab.setDisplayShowTitleEnabled(false);
		ab.setSubtitle("");

		ab.setNavigationMode(ActionBar.NAVIGATION_MODE_LIST);
    	ab.show();
    	sdpUtil.loadDefaultBusinessUnitName();
    	sdpUtil.loadDefaultFilter();
    	requestSearchFilters.loadFilterDetails();
    	inflater = LayoutInflater.from(fragmentActivity);
    	loadMoreFooterView = inflater.inflate(R.layout.layout_requests_load_more, null);
    	loadMoreView = loadMoreFooterView.findViewById(R.id.load_more_layout);
    	loadMoreProgressView = loadMoreFooterView.findViewById(R.id.load_more_progress);
    	requestCountView = (TextView) loadMoreFooterView.findViewById(R.id.loadMore);
		tapToLoadMoreView = loadMoreFooterView.findViewById(R.id.tapToLoadMore);
    	// Tapping the footer fetches the next page through RefreshTask with loadMore set.
    	loadMoreFooterView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				hideKeyboard(fragmentActivity);
				runRefreshTask(true);
			}
		});

    	emptyViewMessage = (RobotoTextView)requestsPage.findViewById(R.id.no_items);
		loadingView = requestsPage.findViewById(R.id.loading);


    	swipeRefreshLayout = (ActionBarRefreshLayout) requestsPage.findViewById(R.id.swipe_container);
		swipeRefreshLayout.setColorSchemeResources(R.color.refresh_color1,
				R.color.refresh_color2, R.color.refresh_color3,
				R.color.refresh_color4);
		swipeRefreshLayout.setPullActionListener(new ActionBarRefreshLayout.PullActionListener() {
			@Override
			public boolean onPullUpAction() {
				return false;
			}

			@Override
			public boolean onPullDownAction() {
				return requestList.getFirstVisiblePosition() != 0;
			}
		});
		// A pull-down reloads the first page, with loadMore false.
		swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
			@Override
			public void onRefresh() {
				hideKeyboard(fragmentActivity);
				runRefreshTask(false);
			}
		});

		emptyView = requestsPage.findViewById(R.id.emptyView) ;
		loadingView.setVisibility(View.INVISIBLE);

		emptyViewImage = (ImageView) requestsPage.findViewById(R.id.empty_image);
		clearSearchView = (ImageView)requestsPage.findViewById(R.id.clear_search); //Clear Button


		requestList = (ListView) requestsPage.findViewById(R.id.request_list);
		requestList.setFastScrollEnabled(true);
		requestList.setScrollingCacheEnabled(false);
		// An empty placeholder footer is added once, so the list already has a footer when
		// adapters are set later. The count check keeps a reused list from getting a second
		// placeholder.
		if(requestList.getFooterViewsCount() <= 0) {
			requestList.addFooterView(new View(fragmentActivity.getApplicationContext()));
		}
		// All four search ticks start visible, matching the four filter flags defaulting to true.
		searchFilterCount = 4;
		setSearchFiltersListener();
		setAnimation();
    }

	/**
	 * Derives the mode from the current widgets. Enabled swipe with a clickable footer gives
	 * MODE_BOTH, enabled swipe alone gives MODE_PULL_DOWN, and anything else gives MODE_DISABLED.
	 */
	private int getSwipeRefreshMode() {
		if(swipeRefreshLayout.isEnabled()) {
			if(loadMoreFooterView.isClickable()) {
				return MODE_BOTH;
			} else {
				return MODE_PULL_DOWN;
			}
		} else {
			return MODE_DISABLED;
		}
	}

	/**
	 * Sets footer tap and pull refresh together for the given mode. Values other than the three
	 * MODE_ constants change nothing.
	 */
	private void setSwipeRefreshMode(int mode) {
		switch(mode) {
			case MODE_PULL_DOWN:
				tapToLoadMoreView.setVisibility(View.GONE);
				loadMoreFooterView.setClickable(false);
				swipeRefreshLayout.setEnabled(true);
				break;
			case MODE_BOTH:
				tapToLoadMoreView.setVisibility(View.VISIBLE);
				loadMoreFooterView.setClickable(true);
				swipeRefreshLayout.setEnabled(true);
				break;
			case MODE_DISABLED:
				tapToLoadMoreView.setVisibility(View.GONE);
				loadMoreFooterView.setClickable(false);
				swipeRefreshLayout.setEnabled(false);
				break;
		}
	}

    public void setTitle(CharSequence title) {
		mTitle = title;
		fragmentActivity.getSupportActionBar().setTitle(mTitle);
	}
	
	/**
	 * Loads only the hide and slide-in animations, both set to 350 ms. The listener attached to
	 * the hide animation has empty callbacks.
	 */
	private void setAnimation() {
		
		slideUpHide = AnimationUtils.loadAnimation(fragmentActivity, R.anim.anim_hide); 
		slideDownShow = AnimationUtils.loadAnimation(fragmentActivity, R.anim.anim_slide_in); 
		slideUpHide.setDuration(350);
		slideDownShow.setDuration(350);

		slideUpHide.setAnimationListener(new Animation.AnimationListener() {
			
			@Override
			public void onAnimationStart(Animation animation) {
			}
			
			@Override
			public void onAnimationRepeat(Animation animation) {
				
			}
			
			@Override
			public void onAnimationEnd(Animation animation) {
				
			}
		});
	}
	
	/**
	 * Toggles the search-filter popup, creating it on first use. It is anchored under the
	 * menuAction view, which stays disabled while the popup is shown. If that view is not on
	 * screen, nothing is shown.
	 */
	public void showSearchFilters() {
		if(searchDropDownView != null && searchDropDownView.isShowing()) {
			searchDropDownView.dismiss();
		} else {
			if(searchDropDownView == null) {
				createDropDownView();
			}
			View view = fragmentActivity.findViewById(R.id.menuAction);
			searchDropDownView.setFocusable(false);
			if(view != null) {
				searchDropDownView.showAsDropDown(view, 0, 0);
				view.setEnabled(false);
				view.setClickable(false);
			}
		}
	}
	/**
	 * Opens the popup only while menuAction is visible, which is only while search is expanded.
	 */
	public void showOverflow(){
		if(maction.isVisible()){
			showSearchFilters();
		}

	}
	/**
	 * Resets the tick count to four, then hides each tick whose filter is off in the saved
	 * settings, keeping the count equal to the visible ticks. For example, with subject and
	 * priority off the count ends at 2. The background drawable together with outside-touchable
	 * lets taps outside the popup dismiss it.
	 */
	private void createDropDownView() {
		searchFilterCount = 4;
		if(!requestSearchFilters.getFilterRequestId()) {
			filterRequestId = false;
			hideTick(requestIdTick);
		}
		if(!requestSearchFilters.getFilterSubject()) {
			filterSubject = false;
			hideTick(subjectTick);
		}
		if(!requestSearchFilters.getFilterRequester()) {
			filterRequester = false;
			hideTick(requesterTick);
		}
		if(!requestSearchFilters.getFilterPriority()) {
			filterPriority = false;
			hideTick(priorityTick);
		}
		searchDropDownView = new PopupWindow(dropdown_layout, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, true);
		searchDropDownView.setTouchable(true);
		searchDropDownView.setOutsideTouchable(true);
		searchDropDownView.setBackgroundDrawable(new BitmapDrawable());
		searchDropDownView.setOnDismissListener(new PopupWindow.OnDismissListener() {
			
			@Override
			public void onDismiss() {
				View view = fragmentActivity.findViewById(R.id.menuAction);
				if(view != null) {
					searchDropDownView.setFocusable(true);
					if(dropDownHandler == null) {
						dropDownHandler = new DropDownHandler();
					}
					dropDownHandler.setView(view);
					dropDownHandler.postDelayed(dropDownHandler, 200);
				}
				requestSearchFilters.setSearchFilters(filterRequestId, filterSubject, filterRequester, filterPriority);
			}
		});
	}
	
	@Override
	public void onDetach() {
		fragmentActivity.deRegisterReceiver();
		super.onDetach();
	}
	
	private void hideTick(View view) {
		view.setVisibility(View.INVISIBLE);
		--searchFilterCount;
	}
	
	private void showTick(View view) {
		view.setVisibility(View.VISIBLE);
		++searchFilterCount;
	}
	
	/**
	 * Returns the tick's new selected state. A visible tick is hidden only if another tick stays
	 * visible. With searchFilterCount at 1, tapping the last visible tick leaves it shown and
	 * returns true, so at least one column is always searched. An invisible tick is shown and
	 * returns true.
	 */
	private boolean setTick(View tick) {
		boolean selected = true;
		if(tick.getVisibility() == View.VISIBLE){
			if(searchFilterCount > 1) {
				hideTick(tick);
				selected = false;
			}
		} else {
			showTick(tick);
			selected = true;
		}
		return selected;
	}

	/**
	 * runQuery runs on the adapter filter's worker thread. It builds the selection and arguments
	 * for the typed constraint from RequestSearchFilters and loads synchronously with
	 * loadInBackground. The activity stops managing the adapter's old cursor, the result becomes
	 * the field cursor, and the footer update is posted to the UI thread because views cannot be
	 * touched from the worker.
	 */
	public void searchListener() {
    	requestAdapter.setFilterQueryProvider(new FilterQueryProvider () {
			public Cursor runQuery(CharSequence constraint) {
				String[] projection = new String[] { "_id",
						"WORKORDERID", "PROPERTIES",
						"TECHNICIAN", "SUBJECT",
						"PRIORITY", "REQUESTER"
				};
				String selection = requestSearchFilters.getSelectionString();
				
				String[] selectionArgs = requestSearchFilters.getSelectionArguments(constraint);
				CursorLoader loader = new CursorLoader(fragmentActivity, DBContract.REQUEST_URI,
						projection,
						selection,
						selectionArgs,
						null);
				final Cursor filteredCursor = loader.loadInBackground();
				if (requestAdapter != null) {
					Cursor oldCursor = requestAdapter.getCursor();
					if(oldCursor != null) {
						fragmentActivity.stopManagingCursor(oldCursor);
					}
				}
				cursor = filteredCursor;
				fragmentActivity.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						addFooterView(filteredCursor);
					}
				});
				return filteredCursor;
			}

        });
		
	}

	/**
	 * Offline, the list is cleared and the no-network empty view shown. Online, a summary task
	 * starts if no earlier one is unfinished.
	 */
	private void runSummaryTask() {
		if(!sdpUtil.checkNetworkConnection()) {
			cleanupCursor();
			emptyViewImage.setImageResource(R.drawable.ic_no_network);
			emptyViewMessage.setText(getString(R.string.no_network_available));
			emptyView.setVisibility(View.VISIBLE);
			loadMoreFooterView.setVisibility(View.GONE);
		} else {
			if (summaryTask == null || summaryTask.getStatus() == AsyncTask.Status.FINISHED) {
				summaryTask = new SummaryTask();
				summaryTask.execute();
			}
		}
	}

	/**
	 * Offline, the list is cleared, the no-network empty view shown and the activity's receiver
	 * registered. Online, any unfinished request or refresh task is cancelled so its result is not
	 * applied, and its onCancelled closes its cursor. The empty view is then reset and a new
	 * request task started.
	 */
	public void executeRequestTask(String filterId) {
		if (!sdpUtil.checkNetworkConnection()) {
			fragmentActivity.registerReceiver();
			cleanupCursor();
			emptyViewImage.setImageResource(R.drawable.ic_no_network);
			emptyViewMessage.setText(getString(R.string.no_network_available));
			emptyView.setVisibility(View.VISIBLE);
			loadMoreFooterView.setVisibility(View.GONE);
			if (!fragmentActivity.isReceiverRegistered) {
				fragmentActivity.registerReceiver();
				fragmentActivity.isReceiverRegistered = true;
			}
		} else {
			if (task != null&& task.getStatus() != AsyncTask.Status.FINISHED) {
				task.cancel(true);
			}
			if (refreshTask != null
					&& refreshTask.getStatus() != AsyncTask.Status.FINISHED) {
				refreshTask.cancel(true);
			}
			emptyViewImage.setImageResource(R.drawable.ic_no_request);
			emptyViewMessage.setText(getString(R.string.no_requests));
			runRequestTask(filterId);
		}
	}

	/**
	 * The second argument, the string true, becomes the isRefresh flag read in
	 * RequestTask.doInBackground.
	 */
	private void runRequestTask(String filterId) {
		 if(!sdpUtil.checkNetworkConnection()){
			 sdpUtil.displayMessage(R.string.no_network_connectivity);
		}else {
			task = new RequestTask();
			task.execute(filterId, String.valueOf(true));
		}
    }

    /**
     * loadMore is true from the footer tap and false from a pull. Offline, the pull spinner is
     * stopped and only a message is shown. Online, a new refresh task starts only if no earlier
     * one is unfinished.
     */
    private void runRefreshTask(boolean loadMore) {
		if(!sdpUtil.checkNetworkConnection()) {
			sdpUtil.displayMessage(R.string.no_network_connectivity);
			swipeRefreshLayout.setRefreshing(false);
		} else {
			emptyViewMessage.setText(getString(R.string.no_requests));
			if(refreshTask == null || refreshTask.getStatus() == AsyncTask.Status.FINISHED){
				refreshTask = new RefreshTask(loadMore);
				refreshTask.execute();
			}
		}
	}
    
    /**
     * Reloads only when the picked view id differs from the saved current filter id, so picking
     * the current view again does nothing. The new view is saved and the search text cleared
     * before the reload.
     */
    private void updateRequestResult(Properties tag) {
    	String viewName = tag.getProperty("viewName");
		String viewId = tag.getProperty("viewId");
		if(!viewId.equals(sdpUtil.getCurrentFilterId())) {
			sdpUtil.saveFilterCriteria(viewName,viewId);
			searchText = "";
			executeRequestTask(viewId);
		}
	}

	/**
	 * Wraps the cursor in a new adapter, connects row clicks, and attaches the keyboard search
	 * action to the SearchView's text field. Search enabling then depends on the field cursor, not
	 * on this parameter.
	 */
	void initializeListView(Cursor cursor){
		requestAdapter = new RequestAdapter(fragmentActivity, cursor);
	    requestList.setAdapter(requestAdapter);
		RequestListner listener = new RequestListner();
		requestList.setOnItemClickListener(listener);
		autoCompleteView = (AutoCompleteTextView) searchViewTmp.findViewById(R.id.search_src_text);
		autoCompleteView.setOnEditorActionListener(editorActionListener);
		setEnabledSearchView(true);
		searchListener();
	}

	/**
	 * Search is forced off while the field cursor is missing or empty. Nothing changes until the
	 * options menu has created the search view and item.
	 */
	private void setEnabledSearchView(boolean value) {
		if(cursor == null || cursor.getCount() <= 0) {
			value = false;
		}
		if(searchViewTmp != null && msearch != null) {
			searchViewTmp.setEnabled(value);
			msearch.setEnabled(value);

		}
	}
    /**
     * The search key or Enter hides the keyboard and consumes the event. Other editor actions are
     * left to default handling.
     */
    TextView.OnEditorActionListener editorActionListener = new TextView.OnEditorActionListener() {
		@Override
		public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
			boolean isActionDone = false;
			if (actionId == EditorInfo.IME_ACTION_SEARCH
					|| (event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER) ) {
				hideKeyboard(fragmentActivity);
				isActionDone = true;
			}
			return isActionDone;
		}
	};

	@Override
	public void onStop() {
		super.onStop();
		fragmentActivity.dismissProgressDialog();
	}

	/**
	 * Walks the filter views and stops at the first whose VIEWNAME matches the default filter
	 * string, ignoring case. That view is saved as the current filter and its zero-based row
	 * recorded. For example, a match on the third row gives i = 3 and position 2. With no match,
	 * neither the saved filter nor the position changes. The finally block closes the cursor on
	 * the early return as well.
	 */
	public void getDefaultFilterposition1(){
		Cursor cursor = sdpUtil.getFilterViewCursor(false);
		try {
			if (cursor.moveToFirst()) {
				int i=0;
				while (!cursor.isAfterLast()) {
					i++;
					cursor.getString(cursor.getColumnIndex("VIEWNAME"));
					if(cursor.getString(cursor.getColumnIndex("VIEWNAME")).equalsIgnoreCase(getString(R.string.default_filter))) {
						sdpUtil.saveFilterCriteria(cursor.getString(cursor.getColumnIndex("VIEWNAME")),cursor.getString(cursor.getColumnIndex("VIEWID")));
						filtercurrentposition	= i-1;
						return;
					}
					cursor.moveToNext();
				}
				cursor.moveToFirst();
			}
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
	}

	
	/**
	 * Stops managing and closes the adapter's cursor, drops the adapter and clears the search
	 * query. Without an adapter it does nothing.
	 */
	void cleanupCursor(){
		if(requestAdapter != null){
			Cursor cursor = requestAdapter.getCursor();
			if(cursor != null) {
				fragmentActivity.stopManagingCursor(cursor);
				cursor.close();
			}
			requestAdapter = null;
			searchViewTmp.setQuery("", false);
		}
	}
	
	/**
	 * Dismisses the request popup if one was ever assigned.
	 */
	public void dismissRequestDropDownView() {
		if(requestDropDownView != null) {
			requestDropDownView.dismiss();
		}
	}


	/**
	 * Always removes the load-more footer, then re-adds it only when the cursor has rows, with the
	 * shown count. Tapping is enabled only when the count is an exact multiple of fetch_count. For
	 * example, 50 or 100 rows make it clickable, while 73 rows hide the tap text. With no rows the
	 * footer stays removed. Exceptions are printed and swallowed.
	 */
	private void addFooterView(Cursor cursor) {
		try {
			if(requestList.getFooterViewsCount() > 0) {
				requestList.removeFooterView(loadMoreFooterView);
			}
			int count = 0;
			if(cursor != null) {
				count = cursor.getCount();
			}
			if(count > 0) {
				requestList.addFooterView(loadMoreFooterView, null, false);
				requestCountView.setText(String.valueOf(count) + " " + getString(R.string.requests_shown_message));
				if(cursor == null || count % fetch_count != 0) {
					tapToLoadMoreView.setVisibility(View.GONE);
					loadMoreFooterView.setClickable(false);
				} else if (count % fetch_count == 0 || sdpUtil.getShowTapToLoadMore()) {
					tapToLoadMoreView.setVisibility(View.VISIBLE);
					loadMoreFooterView.setClickable(true);
				}
			}
		} catch(Exception e){

			e.printStackTrace();

		}
	}

	public void clearSearch(View view) {
		clearSearchView();
	}


	/**
	 * Clears the query and remembered search text only when online. Offline, only the no-network
	 * message is shown.
	 */
	public void clearSearchView() {
		
		if (!sdpUtil.checkNetworkConnection()){
			sdpUtil.displayMessage(R.string.no_network_connectivity);
		} else {
			searchViewTmp.setQuery("", false);
			searchText = "";
		}
	}
	@Override
	public boolean onNavigationItemSelected(int itemPosition, long arg1) {

		Cursor cursor = (Cursor)filterAdapter.getItem(itemPosition);
		String viewName = (cursor).getString((cursor).getColumnIndex("VIEWNAME"));
		String viewId = (cursor).getString((cursor).getColumnIndex("VIEWID"));
		Properties tag = new Properties();
		tag.setProperty("viewName", viewName);
		tag.setProperty("viewId", viewId);
		updateRequestResult(tag);
		return false;
	}



	/**
	 * Loads the first page for a filter id. params[0] is the filter id and params[1] is the
	 * refresh flag as a string.
	 */
	class RequestTask extends AsyncTask<String, Void, Cursor> {
		private String responseFailure;
		@Override
		protected void onPreExecute() {
			emptyView.setVisibility(View.GONE);
			fragmentActivity.showProgressDialog(R.string.wait_message);
			requestList.setAdapter(null);
			setEnabledSearchView(false);
			requestList.setVisibility(View.INVISIBLE);
			emptyViewImage.setVisibility(View.GONE);
			emptyViewMessage.setVisibility(View.GONE);
			swipeRefreshLayout.setEnabled(false);
			fragmentActivity.mDrawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
			cleanupCursor();
		}

		@Override
		protected Cursor doInBackground(String... params) {
			try {
				responseFailure = null;
				boolean isRefresh = Boolean.valueOf(params[1]);
				Cursor cursor = sdpUtil.getRequestCursor(params[0], 0, fetch_count, isRefresh);
				sdpUtil.setCurrentAccountId(params[0]);
				return cursor;
			} catch (ResponseFailureException rfe) {
				responseFailure = rfe.getMessage();
				fragmentActivity.dismissProgressDialog();
			}
			return null;
		}

		@Override
		protected void onCancelled(Cursor cursor) {
			// A view picked meanwhile has its own task; this one's cursor is not used.
			if (cursor != null) {
				cursor.close();
			}
		}

		@Override
		protected void onPostExecute(Cursor cursor) {
			Requests.this.cursor = cursor;
			fragmentActivity.dismissProgressDialog();
			fragmentActivity.mDrawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);
			loadingView.setVisibility(View.GONE);
			emptyViewImage.setVisibility(View.VISIBLE);
			emptyViewMessage.setVisibility(View.VISIBLE);
			swipeRefreshLayout.setEnabled(true);
			addFooterView(cursor);
			requestList.setEmptyView(emptyView);
			if (cursor != null && (count = cursor.getCount()) > 0) {
				requestList.setVisibility(View.VISIBLE);
				loadMoreFooterView.setVisibility(View.VISIBLE);
				fragmentActivity.startManagingCursor(cursor);
				initializeListView(cursor);
			} else {
				requestList.setVisibility(View.GONE);
				loadMoreFooterView.setVisibility(View.GONE);
			}
			if(!searchText.trim().equals("")) {
				searchViewTmp.setQueryHint(searchText);
			} else {
				if(cursor == null) {
					setSwipeRefreshMode(MODE_DISABLED);
				} else if(cursor != null && count >= fetch_count &&
						count % fetch_count == 0) {
					setSwipeRefreshMode(MODE_BOTH);
				} else {
					setSwipeRefreshMode(MODE_PULL_DOWN);
				}
			}

			completeRefresh();
			if(responseFailure != null) {
				displayMessagePopup(responseFailure);
			}
		}
	}


	/**
	 * Opening a row needs a connection. The pull spinner is stopped, then RequestView starts with
	 * the clicked work order id and business unit from the row view's tags, the work order and
	 * business unit lists built from the current cursor, and the clicked position.
	 */
	private class RequestListner implements AdapterView.OnItemClickListener {

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

			if (!sdpUtil.checkNetworkConnection()) {
				sdpUtil.displayMessage(R.string.no_network_connectivity);
			} else {
				swipeRefreshLayout.setRefreshing(false);
				completeRefresh();
				String workOrderId = (String) view.getTag(R.id.workOrderId_key);
				String businessUnit = (String) view.getTag(R.id.businessUnit_name_key);
				Intent intent = new Intent(fragmentActivity, RequestView.class);
				intent.putExtra("workerOrderId", workOrderId);
				requestAdapter.setWorkerOrderIds(cursor);
				requestAdapter.setBusinessUnitNameAndID(cursor);
				intent.putExtra("workerorderid_list", requestAdapter.getworkerOrderIds());
				intent.putExtra("current_account_names", requestAdapter.getBusinessUnitNames());
				intent.putExtra("current_account_ids", requestAdapter.getBusinessUnitIds());
				intent.putExtra("current_businessUnit_name", businessUnit);
				intent.putExtra("current_position",position);
				startActivity(intent);
			}
		}
	}

	/**
	 * With loadMore, the next page is fetched from offset count + 1 with the refresh flag false.
	 * Without it, the first page is reloaded with the refresh flag true. The filter id is read
	 * when the task runs.
	 */
	class RefreshTask extends AsyncTask<Boolean, Void, Cursor> {
		private String filterId;
		private boolean loadMore;
		private String responseFailure;

		public RefreshTask(boolean loadMore){
			this.loadMore = loadMore;
		}
		@Override
		protected void onPreExecute() {
			loadMoreFooterView.setClickable(false);
			swipeRefreshLayout.setEnabled(false);
			if(loadMore){
				loadMoreProgressView.setVisibility(View.VISIBLE);
				loadMoreView.setVisibility(View.INVISIBLE);
			} else {
				swipeRefreshLayout.setRefreshing(true);
			}
			hideKeyboard(fragmentActivity);
			setEnabledSearchView(false);
			super.onPreExecute();
			isRefreshing = true;
		}

		@Override
		protected Cursor doInBackground(Boolean... params) {
			filterId = sdpUtil.getCurrentFilterId();
			Cursor cursor = null;
			if(requestAdapter != null){
				requestAdapter.disableObservers();
			}
			responseFailure = null;
			try {
				cursor = loadMore ? sdpUtil.getRequestCursor(filterId, count + 1, fetch_count, false) :
						sdpUtil.getRequestCursor(filterId, 0, fetch_count, true);
			} catch (ResponseFailureException rfe){
				responseFailure = rfe.getMessage();
			}
			return cursor;
		}

		@Override
		protected void onCancelled(Cursor newCursor) {
			// Cancelled for a newly picked view, whose own task rebuilds the list: only the
			// refresh state set in onPreExecute is undone, and the unused cursor closed.
			isRefreshing = false;
			swipeRefreshLayout.setRefreshing(false);
			loadMoreProgressView.setVisibility(View.GONE);
			loadMoreView.setVisibility(View.VISIBLE);
			if(newCursor != null) {
				newCursor.close();
			}
		}

		@Override
		protected void onPostExecute(Cursor newCursor) {
			sdpUtil.setEmptyView(R.string.no_requests, R.drawable.ic_no_request, emptyView);
			setSwipeRefreshMode(MODE_BOTH);
			requestList.setEmptyView(emptyView);
			if(loadMore){
				loadMoreProgressView.setVisibility(View.GONE);
				loadMoreView.setVisibility(View.VISIBLE);
			} else {
				swipeRefreshLayout.setRefreshing(false);
			}
			setEnabledSearchView(true);
			isRefreshing = false;
			int newCount = 0;
			if(newCursor != null) {
				newCount = newCursor.getCount();
				if(newCount > 0) {
					addFooterView(newCursor);
					count = newCount;
					if(requestAdapter == null) {
						initializeListView(newCursor);
						cursor = newCursor;
						fragmentActivity.startManagingCursor(cursor);
						return;
					} else {
						if(cursor != null) {
							fragmentActivity.stopManagingCursor(cursor);
							cursor.close();
						}
						swipeRefreshLayout.setEnabled(true);
						requestAdapter.setNewCursor(newCursor);
						cursor = newCursor;
						fragmentActivity.startManagingCursor(cursor);
						return;
					}
				}
			}
			if(requestAdapter != null){
				requestAdapter.enableObservers();
			}
			if(newCursor != null) {
				newCursor.close();
			}
			if(responseFailure != null) {
				displayMessagePopup(responseFailure);
				loadMoreFooterView.setClickable(true);
			} else {
				if(!loadMore) {
					requestList.setAdapter(null);
					cleanupCursor();
					count = newCount;
					setSwipeRefreshMode(MODE_PULL_DOWN);
				}
			}
		}
	}

	/**
	 * Locks the drawer and disables home while the filter views load. A null result leaves both
	 * that way.
	 */
	class FilterViewTask extends AsyncTask<Void, Void, Cursor>{
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			fragmentActivity.mDrawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
			ab.setHomeButtonEnabled(false);
		}

		@Override
		protected Cursor doInBackground(Void... params) {
			return sdpUtil.getFilterViewCursor(false);
		}

		@Override
		protected void onPostExecute(Cursor result) {
			if(result != null) {
				fragmentActivity.startManagingCursor(result);
				fragmentActivity.mDrawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);
				ActionBar actionBar = fragmentActivity.getSupportActionBar();
				actionBar.setHomeButtonEnabled(true);
				filterAdapter = new FilterViewAdapter(fragmentActivity,result);
				int navigationMode = actionBar.getNavigationMode();
				if(navigationMode == ActionBar.NAVIGATION_MODE_LIST) {
					actionBar.setListNavigationCallbacks(filterAdapter,
							((ActionBar.OnNavigationListener)getFragmentManager()
									.findFragmentById(R.id.content_frame)));
					getDefaultFilterposition1();
					actionBar.setSelectedNavigationItem(filtercurrentposition);
					executeRequestTask(sdpUtil.getCurrentFilterId());
				}
				runSummaryTask();
			}
		}
	}

	/**
	 * Loads per-view summaries into the filter adapter. A ResponseFailureException yields null,
	 * which leaves the adapter untouched.
	 */
	private class SummaryTask extends AsyncTask<Void, Void, ArrayList<Properties>> {
		@Override
		protected ArrayList<Properties> doInBackground(Void... params) {
			try {
				return sdpUtil.getSummary();
			} catch (ResponseFailureException rfe){
			}
			return null;
		}

		@Override
		protected void onPostExecute(ArrayList<Properties> result) {
			if(result != null) {
				filterAdapter.setSummaryList(result);
				filterAdapter.notifyDataSetChanged();
			}
		}
	}

	@Override
	public boolean onQueryTextChange(String arg0) {
		return false;
	}

	@Override
	public boolean onQueryTextSubmit(String arg0) {
		return false;
	}

	/**
	 * Runnable form of expandActionView, for posting the re-expansion of the search view.
	 */
	class ExpandSearchViewHandler implements Runnable {
		@Override
		public void run() {expandActionView();

		}
	}

	ExpandSearchViewHandler expandSearchViewHandler = new ExpandSearchViewHandler();

	/**
	 * Re-expands search and restores the remembered text only if search was expanded before.
	 */
	private void expandActionView(){
		if(searchViewExpanded) {
			MenuItemCompat.expandActionView(msearch);
			searchViewTmp.setQuery(searchText, false);
		}
	}

	/**
	 * A static Handler that posts itself as the Runnable, re-enabling the popup's anchor view
	 * after the delay. setView must be called before it runs.
	 */
	public static class DropDownHandler extends Handler implements Runnable {
		private View view;

		public void setView(View view) {
			this.view = view;
		}

		@Override
		public void run() {
			view.setEnabled(true);
			view.setClickable(true);
		}
	}

}
