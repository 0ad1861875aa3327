/*
 * Shows a paged list of nearby users, either as a list or a grid, filtered by gender and time.
 * requestList sends the filters, page token, location and credentials through an XmlRequestThread.
 * Replies come back to MessageHandler, and broadcasts carry the same actions: one message per
 * user, plus a next-page message that sets nextPage and drives the list footer or the grid's More
 * button. The filter and view-mode fields are static, so they outlive each fragment instance. A
 * report broadcast opens an OkCancelDialog whose OK sends a report; on success the user is removed
 * and stored locally so later results skip them.
 */
package kr.co.cyvaria.chat;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

public final class NearFragment extends Fragment {

	/**
	 * Fragments need a public no-argument constructor so the system can recreate them; all setup
	 * happens in onCreateView.
	 */
	public NearFragment() {

	}

	/**
	 * Receives replies from every XmlRequestThread this fragment starts; it is created in
	 * onCreateView before the first request.
	 */
	MessageHandler handler;

	ListView listView;
	NearListAdapter listAdapter;
	/**
	 * The view-more row at the end of the list. It is added with id defaultId and removed when a
	 * next-page reply is "-1".
	 */
	View footerView;

	GridView gridView;
	NearListAdapter gridAdapter;

	/**
	 * Gender filter sent with each request: -1 all, 0 man, 1 girl, as the buttons set it. The
	 * start value -100 lies below -1 so onCreateView can tell no choice was made yet and derive
	 * one from globals.myGender.
	 */
	static int genderFilter = -100;
	/**
	 * Time filter, 0 or 1, toggled by the time button. While it is 1, MessageHandler also copies
	 * each user's time field.
	 */
	static int timeFilter = 0;

	/**
	 * Current layout, list or grid, kept static so a recreated fragment reopens in the same mode.
	 */
	static int viewMode = NearItemView.TYPE_NEAR;

	Button allButton, manButton, girlButton, timeButton, moreButton;
	ImageView listViewIcon, gridViewIcon;
	Switch toggleSwitch;

	/**
	 * Item id given to the list footer; a click carrying this id loads the next page.
	 */
	private final long defaultId = -1;

	/**
	 * Page token sent as keyPage. "0" asks for the first page, each next-page reply overwrites it,
	 * and "-1" is treated as no further page.
	 */
	String nextPage = "0";
	/**
	 * True only when the last grid-mode next-page reply was not "-1"; the grid's scroll listener
	 * shows More only while this holds.
	 */
	boolean hasMore;

	/**
	 * Index of the user being reported. It is set when the report broadcast arrives and is read
	 * both for the report request and to prune that user after success.
	 */
	String reportedId = "";

	/**
	 * At most one report dialog is kept; a new report broadcast dismisses the old one first.
	 */
	OkCancelDialog reportDialog;

	/**
	 * Starts one request for the page in nextPage and returns at once; replies arrive on handler.
	 * It does not clear the adapters: callers that restart clear them and set nextPage to "0"
	 * first, while footer and More clicks call it with the last reply's token to append. hasMore
	 * is cleared and More hidden so the grid cannot start a second page request before the reply
	 * decides again.
	 */
	private void requestList() {
		tools.showLoading(getActivity());
		if (viewMode == TalkItemView.TYPE_TALK) {
			listView.removeFooterView(footerView);
			listAdapter.notifyDataSetChanged();
		}
		hasMore = false;
		if (moreButton.getVisibility() != View.GONE) {
			moreButton.setVisibility(View.GONE);
		}

		XmlRequestThread thread = new XmlRequestThread(handler, globals.serverUrl
				+ indexs.keyCode110);
		thread.addParam(indexs_list.lookupKey212, globals.myUserIndex);
		thread.addParam(indexs_list.lookupKey213, globals.myUserKey);
		thread.addParam(indexs_list.keyViewMode, String.valueOf(viewMode));
		thread.addParam(indexs_list.keyGenderFilter, String.valueOf(genderFilter));
		thread.addParam(indexs_list.keyTimeFilter, String.valueOf(timeFilter));
		thread.addParam(indexs_list.keyPage, String.valueOf(nextPage));
		thread.addParam(indexs_list.lookupKey223, String.valueOf(globals.latitude));
		thread.addParam(indexs_list.lookupKey224, String
				.valueOf(globals.longitude));
		// The level is sent only from 5 up, and the paused flag only when set; otherwise neither
		// parameter is present.
		if (globals.userLevel >= 5) {
			thread.addParam(indexs_list.keyRetryCount, String.valueOf(globals.userLevel));
		}
		if (globals.isPaused) {
			thread.addParam(indexs_list.keyPaused, "1");
		}
		thread.start();
	}

	/**
	 * Shared by the four filter buttons. Every click discards both adapters' items and restarts
	 * from page 0, so results from different filter settings are never mixed.
	 */
	private View.OnClickListener filterClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			listAdapter.clearItems();
			gridAdapter.clearItems();

			if (viewMode == NearItemView.TYPE_NEAR) {
				listAdapter.notifyDataSetChanged();
			} else {
				gridAdapter.notifyDataSetChanged();
			}

			nextPage = "0";

			// The time button toggles independently of gender: with timeFilter 0 a tap sets 1 and
			// selects the button, and a second tap reverts both.
			if (v.getId() == R.id.btn_near_sub_Time) {
				if (timeFilter == 0) {
					timeFilter = 1;
					timeButton.setSelected(true);
				} else {
					timeFilter = 0;
					timeButton.setSelected(false);
				}
			} else {
				// Gender buttons act as one group: all are deselected, then only the tapped one is
				// selected. Any other id returns before a request is made.
				allButton.setSelected(false);
				manButton.setSelected(false);
				girlButton.setSelected(false);

				switch (v.getId()) {
					case R.id.btn_near_sub_All:
						allButton.setSelected(true);
						genderFilter = -1;
						break;
					case R.id.btn_near_sub_Man:
						manButton.setSelected(true);
						genderFilter = 0;
						break;
					case R.id.btn_near_sub_Girl:
						girlButton.setSelected(true);
						genderFilter = 1;
						break;
					default:
						return;
				}
			}

			requestList();

		}
	};

	/**
	 * Switches between list and grid. Both adapters are emptied, the page is reset to 0 and the
	 * report switch unchecked. Then the chosen view is shown, the icons are swapped and a first
	 * page is requested for the new mode.
	 */
	private View.OnClickListener viewModeClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			listAdapter.clearItems();
			gridAdapter.clearItems();

			nextPage = "0";
			toggleSwitch.setChecked(false);

			switch (v.getId()) {
				case R.id.btn_view_grid:
					listViewIcon.setImageResource(R.drawable.abc_bg_btn_view_list);
					gridViewIcon.setImageResource(R.drawable.abc_bg_mtrl_btn_view_grid_select);

					listView.setVisibility(View.GONE);
					gridView.setVisibility(View.VISIBLE);

					listAdapter.notifyDataSetChanged();
					gridAdapter.notifyDataSetChanged();

					viewMode = NearItemView.TYPE_GRID;

					requestList();
					break;
				case R.id.btn_view_list:
					listViewIcon.setImageResource(R.drawable.abc_bg_mtrl_btn_view_list_s);
					gridViewIcon.setImageResource(R.drawable.abc_bg_btn_view_grid);

					listView.setVisibility(View.VISIBLE);
					gridView.setVisibility(View.GONE);

					listAdapter.notifyDataSetChanged();
					gridAdapter.notifyDataSetChanged();

					viewMode = NearItemView.TYPE_NEAR;

					requestList();
					break;
			}
		}
	};

	/**
	 * While the report switch is checked, its label in MainPage's layout is bold; the list
	 * adapter's rows are redrawn either way.
	 */
	private View.OnClickListener switchClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			if (v.getId() == R.id.switch_report) {
				TextView label = (TextView) MainPage.reportSwitchLayout.findViewById(R.id.tv_switch_title);
				label.setTypeface(toggleSwitch.isChecked() ? Typeface.DEFAULT_BOLD : Typeface.DEFAULT);
				listAdapter.notifyDataSetChanged();
			}
		}
	};

	/**
	 * Only a click whose id equals defaultId, as the list footer carries, triggers a load; other
	 * items are not handled here. The grid uses the same listener.
	 */
	private AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			if (id == defaultId) {
				requestList();
			}
		}
	};

	/**
	 * Handles the report confirmation. On OK it URL-encodes the user's own nickname with
	 * tools.charset and sends a report for reportedId under the near category, with the reply
	 * going to handler. The dialog is dismissed here for either button, because setting this
	 * listener replaces OkCancelDialog's default, which would otherwise dismiss it.
	 */
	private OkCancelDialog.OnButtonClickListener reportListener = new OkCancelDialog.OnButtonClickListener() {

		@Override
		public void onButtonClick(View view) {
			if (view.getId() == R.id.btn_dlg_OkCancelOk) {
				tools.showLoading(getActivity());

				String requestUserCountry = null;

				try {
					requestUserCountry = URLEncoder.encode(globals.myNickname, tools.charset);
				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
				}

				// If encoding threw, the value stays null and no report request is sent.
				if (requestUserCountry != null) {
					XmlRequestThread thread = new XmlRequestThread(handler, globals.serverUrl
							+ indexs.keyCode138);
					thread.addParam(indexs_list.lookupKey212, globals.myUserIndex);
					thread.addParam(indexs_list.lookupKey213, globals.myUserKey);
					thread.addParam(indexs_list.reporterName, requestUserCountry);
					thread.addParam(indexs_list.lookupKey302, "2");
					thread.addParam(indexs_list.reportedIndex, reportedId);
					thread.addParam(indexs_list.keyCategory, indexs_list.reportCategoryNear);

					thread.start();
				}
			}
			reportDialog.dismiss();

		}

	};

	/**
	 * Registered for globals.keyCode3 in onCreateView and unregistered in onDestroyView. The
	 * action extra picks one of three cases: a user packed into one space-separated string, a
	 * next-page token, or a request to report the user given in the second message extra.
	 */
	private final BroadcastReceiver resultReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getExtras().getString(indexs_list.lookupKey202);
			String data = intent.getExtras().getString(indexs_list.keyMessage);
			String data2 = intent.getExtras().getString(indexs_list.keyMessage + "2");

			if (action.equals(indexs_list.actionNearItem)) {
				// A packed user needs at least 8 space-separated fields; shorter strings are
				// dropped. Fields 1 to 3 are parsed as integers and field 6 as a boolean, and
				// everything from index 7 on is the name. For example, 9 parts ending in "Blue"
				// and "Sky" give the name "Blue Sky".
				String[] parts = data.split(" ");
				if (parts.length >= 8) {
					String lineData = parts[0];

					int gender = Integer.parseInt(parts[1]);
					int age = Integer.parseInt(parts[2]);
					int subjectIndex = Integer.parseInt(parts[3]);
					String distance = parts[4];
					String time = parts[5];
					boolean messageEnabled = Boolean.parseBoolean(parts[6]);

					String userName = parts[7];

					// the name may contain spaces, so join the remaining parts
					for (int i = 8; i < parts.length; i++) {
						userName += " " + parts[i];
					}

					NearItem item = new NearItem();
					item.userIndex = lineData;
					item.photoUrl = time;
					item.messageEnabled = lineData.equals(globals.myUserIndex);
					item.highlighted = messageEnabled;
					item.nickName = userName;
					item.gender = gender;
					item.age = age;
					item.subjectIndex = subjectIndex;
					item.subject = "";
					item.distance = distance;
					item.extra = 0;

					if (viewMode == TalkItemView.TYPE_TALK) {
						listAdapter.addItem(item);
					} else {
						gridAdapter.addItem(item);
					}
				}
			} else if (action.equals(indexs_list.actionNextPage)) {
				// Mirrors MessageHandler's next-page case. When viewMode equals
				// TalkItemView.TYPE_TALK, the footer is removed on "-1" and otherwise re-added if
				// absent. In the other branch, hasMore becomes true for any token but "-1". Either
				// way, the progress indicator is then dismissed.
				nextPage = data;

				if (viewMode == TalkItemView.TYPE_TALK) {
					if (nextPage.equals("-1")) {
						listView.removeFooterView(footerView);
					} else {
						if (listView.getFooterViewsCount() <= 0) {
							listView.addFooterView(footerView, defaultId, true);
						}
					}

					listAdapter.notifyDataSetChanged();
				} else {
					gridAdapter.footerView = null;
					hasMore = false;
					if (!nextPage.equals("-1")) {
						hasMore = true;
					}

					gridAdapter.notifyDataSetChanged();
				}

				tools.dismissProgress();
			} else if (action.equals(indexs_list.actionReport)) {
				if (reportDialog != null) {
					if (reportDialog.isShowing()) {
						reportDialog.dismiss();
					}
				}

				// The reported user's index comes in the second message extra and is kept for the
				// OK handler and for pruning after success.
				reportedId = data2;

				reportDialog = new OkCancelDialog(getContext());

				reportDialog.setTitle(getResources().getString(R.string.report_title));
				reportDialog.setMessage(getResources().getString(R.string.report_board));
				reportDialog.setOkText(getResources().getString(R.string.report_button));
				reportDialog.setOnButtonListener(reportListener);

				reportDialog.show();
			}
		}
	};

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
	}

	@Override
	public void onStart() {
		super.onStart();
	}

	@Override
	public void onPause() {
		super.onPause();
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	/**
	 * Builds the screen and restores the static filter and mode choices into button and icon
	 * states before the first request. The list and grid icons and the report switch are
	 * MainPage's static views, so MainPage must have created them first. Their click listeners are
	 * replaced with this fragment's each time a view is created.
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup rootContainer, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.near_screen, rootContainer, false);

		allButton = (Button) view.findViewById(R.id.btn_near_sub_All);
		manButton = (Button) view.findViewById(R.id.btn_near_sub_Man);
		girlButton = (Button) view.findViewById(R.id.btn_near_sub_Girl);
		timeButton = (Button) view.findViewById(R.id.btn_near_sub_Time);

		allButton.setOnClickListener(filterClickListener);
		manButton.setOnClickListener(filterClickListener);
		girlButton.setOnClickListener(filterClickListener);
		timeButton.setOnClickListener(filterClickListener);

		allButton.setSelected(false);
		manButton.setSelected(false);
		girlButton.setSelected(false);

		// -100 means no gender was chosen yet. For example, globals.myGender 0 gives filter 1 and
		// selects the girl button; 1 or 2 give 0; any other value gives -1.
		if (genderFilter < -1) {
			if (globals.myGender == 0) {
				genderFilter = 1;
			} else if (globals.myGender == 1 || globals.myGender == 2) {
				genderFilter = 0;
			} else {
				genderFilter = -1;
			}
		}

		// Any value besides 0 and 1, including -1, selects the All button.
		switch (genderFilter) {
			case 0:
				manButton.setSelected(true);
				break;
			case 1:
				girlButton.setSelected(true);
				break;
			default:
				allButton.setSelected(true);
				break;
		}

		if (timeFilter == 1) {
			timeButton.setSelected(true);
		} else {
			timeButton.setSelected(false);
		}

		listViewIcon = MainPage.listViewButton;
		gridViewIcon = MainPage.gridViewButton;

		toggleSwitch = MainPage.reportSwitch;

		listViewIcon.setOnClickListener(viewModeClickListener);
		gridViewIcon.setOnClickListener(viewModeClickListener);
		toggleSwitch.setOnClickListener(switchClickListener);

		if (viewMode == NearItemView.TYPE_NEAR) {
			listViewIcon.setImageResource(R.drawable.abc_bg_mtrl_btn_view_list_s);
			gridViewIcon.setImageResource(R.drawable.abc_bg_btn_view_grid);
		} else {
			listViewIcon.setImageResource(R.drawable.abc_bg_btn_view_list);
			gridViewIcon.setImageResource(R.drawable.abc_bg_mtrl_btn_view_grid_select);
		}

		moreButton = (Button) view.findViewById(R.id.btn_near_grid_More);
		moreButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				requestList();
			}
		});

		/* listview, footer, adapter */
		listView = (ListView) view.findViewById(R.id.lv_near);
		listAdapter = new NearListAdapter(getActivity());
		listAdapter.showFooter = false;
		listAdapter.viewType = NearItemView.TYPE_NEAR;
		// The footer is added before setAdapter, as older ListView releases require. It carries id
		// defaultId so itemClickListener can recognise it.
		footerView = getActivity().getLayoutInflater().inflate(R.layout.design_viewmore_item, null);
		listView.addFooterView(footerView, defaultId, true);
		listView.setAdapter(listAdapter);
		listView.setOnItemClickListener(itemClickListener);
		listView.setSelector(R.drawable.abc_bg_selector_null);

		/* gridview, adapter */
		gridView = (GridView) view.findViewById(R.id.gv_near);
		gridAdapter = new NearListAdapter(getActivity());
		gridAdapter.showFooter = false;

		gridView.setAdapter(gridAdapter);
		gridView.setOnItemClickListener(itemClickListener);

		this.hasMore = false;
		// Shows More only when the last grid row is visible and another page exists. For example,
		// first 10, visible 6 and total 16 reach the end, so More appears if hasMore; scrolling
		// back hides it.
		gridView.setOnScrollListener(new AbsListView.OnScrollListener() {
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {

			}

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem,
			                     int visibleItemCount, int totalItemCount) {
				if ((firstVisibleItem + visibleItemCount == totalItemCount) && NearFragment.this.hasMore) {
					moreButton.setVisibility(View.VISIBLE);
				} else {
					if (moreButton.getVisibility() != View.GONE) {
						moreButton.setVisibility(View.GONE);
					}
				}
			}
		});
		gridView.setSelector(R.drawable.abc_bg_selector_null);
		moreButton.setVisibility(View.GONE);

		if (viewMode == NearItemView.TYPE_NEAR) {
			listView.setVisibility(View.VISIBLE);
			gridView.setVisibility(View.GONE);
		} else {
			listView.setVisibility(View.GONE);
			gridView.setVisibility(View.VISIBLE);
		}

		// The handler must exist before requestList starts a thread that replies to it. Created
		// here, it handles messages on the thread running onCreateView.
		handler = new MessageHandler();

		// Each registration here is undone in onDestroyView, so each created view registers once.
		getActivity().registerReceiver(resultReceiver, new IntentFilter(globals.keyCode3));

		// A new view always starts from the first page, while the static filters carry over.
		nextPage = "0";
		requestList();

		return view;
	}

	@Override
	public void onDestroyView() {
		getActivity().unregisterReceiver(resultReceiver);

		super.onDestroyView();
	}

	/**
	 * Handles request replies on the thread that created it. Messages with an empty action, or
	 * that arrive once the fragment is detached, are ignored, since getResources and getContext
	 * need an attached fragment. tools.handleDialogEvent gets the first chance, and a true result
	 * ends handling. Remaining actions add a user, update paging, apply a report result or show a
	 * server message.
	 */
	public final class MessageHandler extends Handler {
		@Override
		public void handleMessage(Message message) {
			Bundle data = message.getData();

			String action = data.getString(indexs_list.lookupKey202);
			if (action.length() == 0) {
				return;
			}
			if (!isAdded()) {
				return;
			}
			if (tools.handleDialogEvent(getActivity(), action, data)) {
				return;
			}

			// The id must parse as an integer for the local report lookup. Users already reported
			// on this device in the near category are skipped, so a pruned user does not come back
			// on later pages.
			if (action.equals(indexs_list.actionNearUser)) {
				String id = data.getString(indexs_list.lookupKey212);
				ChatDatabaseHelper dbHelper = new ChatDatabaseHelper(getContext());
				boolean contain = dbHelper.hasUserReport(Integer.valueOf(id), indexs_list.reportCategoryNear);
				dbHelper.close();

				// users already reported are not shown
				if (contain) {
					return;
				}

				NearItem item = new NearItem();
				item.userIndex = id;
				item.photoUrl = data.getString(indexs_list.keyPhoto);
				item.messageEnabled = false;
				item.highlighted = false;
				item.nickName = data.getString(indexs_list.keyName);
				item.gender = Integer.parseInt(data.getString(indexs_list.keyGender));
				item.age = Integer.parseInt(data.getString(indexs_list.keyAge));
				item.subjectIndex = Integer.parseInt(data.getString(indexs_list.keySubjectIndex));
				item.subject = data.getString(indexs_list.keySubject);
				item.distance = data.getString(indexs_list.keyDistance);
				// The time text is kept only while the time filter is 1; otherwise it is empty.
				item.time = timeFilter == 1 ? data.getString(indexs_list.keyTime) : "";
				item.extra = 0;

				if (viewMode == TalkItemView.TYPE_TALK) {
					listAdapter.addItem(item);
					listAdapter.notifyDataSetChanged();
				} else {
					gridAdapter.addItem(item);
					gridAdapter.notifyDataSetChanged();
				}
			} else if (action.equals(indexs_list.actionNextPage)) {
				// The token comes from lookupKey287; handling matches the broadcast receiver's
				// next-page case.
				nextPage = data.getString(indexs_list.lookupKey287);

				if (viewMode == TalkItemView.TYPE_TALK) {
					if (nextPage.equals("-1")) {
						listView.removeFooterView(footerView);
					} else {
						if (listView.getFooterViewsCount() <= 0) {
							listView.addFooterView(footerView, defaultId, true);
						}
					}

					listAdapter.notifyDataSetChanged();
				} else {
					gridAdapter.footerView = null;
					hasMore = false;
					if (!nextPage.equals("-1")) {
						hasMore = true;
					}

					gridAdapter.notifyDataSetChanged();
				}

				tools.dismissProgress();
			} else if (action.equals(indexs_list.actionNearUpdate)) {
				// nothing to do
			} else if (action.equals(indexs_list.reportResult)) {
				// Success means the result equals lookupKey327. The first item whose userIndex
				// equals reportedId is removed from the current mode's adapter, and the id is
				// stored locally so the check above filters it later. For example, with reportedId
				// "42" and items "7", "42", "42", only the second is removed.
				tools.dismissProgress();

				String result = data.getString(indexs_list.lookupKey287);
				if (result.equals(indexs_list.lookupKey327)) {
					showToast(getResources().getString(R.string.report_ok));

					if (viewMode == TalkItemView.TYPE_TALK) {
						boolean prune = false;
						for (int index = 0; index < listAdapter.items.size(); index++) {
							if (reportedId.equals(listAdapter.items.get(index).userIndex)) {
								listAdapter.items.remove(index);
								prune = true;
								break;
							}
						}

						if (prune) {
							listAdapter.notifyDataSetChanged();
						}
					} else {
						boolean prune = false;
						for (int index = 0; index < gridAdapter.items.size(); index++) {
							if (reportedId.equals(gridAdapter.items.get(index).userIndex)) {
								gridAdapter.items.remove(index);
								prune = true;
								break;
							}
						}

						if (prune) {
							gridAdapter.notifyDataSetChanged();
						}
					}

					ChatDatabaseHelper dbHelper = new ChatDatabaseHelper(getContext());
					dbHelper.addUserReport(Integer.valueOf(reportedId), indexs_list.reportCategoryNear);
					dbHelper.close();
				} else {
					showToast(getResources().getString(R.string.chat_report_fail));
				}
			} else if (action.equals(indexs_list.actionReportState)) {
				// nothing to do
			} else if (action.equals(indexs_list.lookupKey203)) {
				// Shows the server's message text, except that lookupKey288 is replaced by the
				// localised not-logged-in text.
				tools.dismissProgress();

				String result = data.getString(indexs_list.lookupKey287);

				if (result.equals(indexs_list.lookupKey288)) {
					result = getResources().getString(R.string.toast_not_login);
				}

				showToast(result);
			}
		}
	}

	/**
	 * Drops null text and does nothing once the fragment has no activity, so it may be called from
	 * replies that arrive late.
	 */
	public final void showToast(String text) {
		if (text == null) {
			return;
		}
		if (getActivity() == null) {
			return;
		}
		Toast.makeText(getActivity(), text, Toast.LENGTH_SHORT).show();
	}
}
