/*
 * Shows the user's conversation list and keeps it in step with the server. requestList posts a
 * page request on an XmlRequestThread, and MessageHandler takes the replies one bundle at a time:
 * it adds rows to the UserAdapter, shows or hides the "more" footer and the empty-list label, and
 * applies filter, delete and read-all results. A broadcast receiver, registered in onCreateView
 * and unregistered in onDestroyView, merges live incoming messages into the same adapter. Opening
 * a room needs stored consent or a consent dialog, and every confirmation shares the single
 * confirmDialog field. moreState, currentMsgId and loversFilter carry paging and filter state from
 * one request to the next.
 */
package kr.co.cyvaria.chat;

import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

public final class MessageFragment extends android.support.v4.app.Fragment
{
	/**
	 * The footer view is registered with this item id, so itemClickListener can tell a footer tap
	 * (load next page) from a row tap.
	 */
	private final long invalidId = -1;
	
	Button loversButton;
	/**
	 * Holds 0 or 1 when the toggle sets it, but a server reply may overwrite it with any parsed
	 * number; requestList clamps anything above 1 back to 1 on a reset.
	 */
	int loversFilter = 0;

	TextView noMsgView;
	ListView listView;
	UserAdapter adapter;
	View footerView;
	/**
	 * Only one dialog is kept at a time; listeners dismiss the visible one before replacing it,
	 * and readConfirm reads subTitle/footer from whatever dialog is stored here.
	 */
	OkCancelDialog confirmDialog;
	
	private final BroadcastReceiver messageReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent)
		{
			// Only broadcasts whose lookupKey202 extra equals lookupKey364 are merged; any other
			// broadcast on this action is ignored.
			String fromServer = intent.getExtras().getString(indexs_list.lookupKey202);
			if(!fromServer.equals(indexs_list.lookupKey364)) {
				return;
			}
			
			String serial = intent.getExtras().getString(indexs_list.lookupKey293);
			String districtCode = intent.getExtras().getString(indexs_list.lookupKey212);
			String nickName = intent.getExtras().getString(indexs_list.lookupKey214);
			String userId = intent.getExtras().getString(indexs_list.lookupKey217);
			int grade = intent.getExtras().getInt(indexs_list.lookupKey215, 0);
			int badge = intent.getExtras().getInt(indexs_list.lookupKey216, 0);
			String content = intent.getExtras().getString(indexs_list.lookupKey218);
			int lovers = intent.getExtras().getInt(indexs_list.lookupKey219, 1);
			int msgType = intent.getExtras().getInt(indexs_list.lookupKey220, 0);
			String message = intent.getExtras().getString(indexs_list.lookupKey221);
			int roomType = intent.getExtras().getInt(indexs_list.lookupKey222, 0);
			
			ChatDatabaseHelper dbHelper = new ChatDatabaseHelper(context);
			dbHelper.loadAllSettings();
			// districtCode is parsed as the numeric room id, and the stored consent for that room
			// is passed to the adapter with the row.
			boolean confirmed = dbHelper.hasChatConfirm(Integer.valueOf(districtCode).intValue());
			dbHelper.close();
			
			// Picture and video messages show a localized placeholder instead of their payload.
			if(msgType == 1) { // picture
				message = getResources().getString(R.string.msg_picture);
			}
			else if(msgType == 2) { // video
				message = getResources().getString(R.string.msg_video);
			}
			
			// A live broadcast carries no time or distance, so the row gets a fixed "1 second"
			// label, an unknown distance and an unread count of 0.
			String sentAt = getResources().getString(R.string.msg_1second);
			String distance = "??km";
			int unreadCount = 0;
			
			// friendType 0 and pictogram id -1 are passed for live rows; the empty label is hidden
			// because the list now holds at least one row.
			adapter.addOrUpdate(userId, districtCode, nickName, grade, badge, 0, sentAt, message, -1, false, distance, unreadCount, roomType, confirmed);
			
			noMsgView.setVisibility(View.GONE);
			adapter.notifyDataSetChanged();
		}
	};

	private View.OnClickListener eraseAllListener = new View.OnClickListener() {
		@Override
		public void onClick(View v)
		{
			if(confirmDialog != null && confirmDialog.isShowing()) {
				confirmDialog.dismiss();
			}

			// A fresh dialog is built on each click so its listener and texts match the erase-all
			// action.
			confirmDialog = new OkCancelDialog(v.getContext());
			confirmDialog.setTitle(getResources().getString(R.string.msg_delete_title));
			confirmDialog.setMessage(getResources().getString(R.string.msg_delete_all_confirm));
			confirmDialog.setOkText(getResources().getString(R.string.msg_delete_button));
			confirmDialog.setOnButtonListener(eraseAllConfirm);
			confirmDialog.show();
		}
	};

	private View.OnClickListener readAllListener = new View.OnClickListener() {
		@Override
		public void onClick(View v)
		{
			if(confirmDialog != null && confirmDialog.isShowing()) {
				confirmDialog.dismiss();
			}

			confirmDialog = new OkCancelDialog(v.getContext());
			confirmDialog.setTitle(getResources().getString(R.string.msg_read_title));
			confirmDialog.setMessage(getResources().getString(R.string.msg_read_confirm));
			confirmDialog.setOnButtonListener(readAllConfirm);
			confirmDialog.show();
		}
	};

	/**
	 * Flips the filter between 0 and 1, mirrors it in the button's selected state, and reloads the
	 * list from the first page.
	 */
	private View.OnClickListener loversListener = new View.OnClickListener() {
		@Override
		public void onClick(View v)
		{
			if(loversFilter == 0) {
				loversFilter = 1;
				loversButton.setSelected(true);
			}
			else {
				loversFilter = 0;
				loversButton.setSelected(false);
			}
			
			requestList(true);
		}
	};

	private OkCancelDialog.OnButtonClickListener eraseAllConfirm = new OkCancelDialog.OnButtonClickListener() {
		@Override
		public void onButtonClick(View v)
		{
			if(v.getId() == R.id.btn_dlg_OkCancelOk) {
				// Local data is removed right away without waiting for the server; the server's
				// answer arrives later in MessageHandler's delete-result branch.
				tools.showLoading(getActivity());
				
				// send request 
				XmlRequestThread thread = new XmlRequestThread(handler, globals.serverUrl + indexs.keyCode120);
				thread.addParam(indexs_list.lookupKey212, globals.myUserIndex);
				thread.addParam(indexs_list.lookupKey213, globals.myUserKey);
				thread.addParam(indexs_list.lookupKey301, "-1"); // 모두 삭제
				thread.start();

				// DB에서 해당 메시지 모두 삭제
				ChatDatabaseHelper dbHelper = new ChatDatabaseHelper(getActivity());
				dbHelper.deleteAllMessages();
				dbHelper.close();
				
				// local file 중 해당 이미지 파일 모두 삭제
				String[] fileList = getActivity().fileList();
				for(int i = 0; i < fileList.length; i ++) {
					// The length check keeps substring from throwing on names shorter than the
					// seven-character prefix; "msgimg_12_3.jpg" matches and is deleted.
					if(fileList[i].length() >= 7 && fileList[i].substring(0, 7).equals("msgimg_")) { // 메시지 이미지 파일이면
						getActivity().deleteFile(fileList[i]); // 파일 삭제
					}
				}
			}
			
			// Runs for both buttons, so Cancel just closes the dialog.
			confirmDialog.dismiss();
		}
	};

	private OkCancelDialog.OnButtonClickListener readAllConfirm = new OkCancelDialog.OnButtonClickListener() {
		@Override
		public void onButtonClick(View v)
		{
			if(v.getId() == R.id.btn_dlg_OkCancelOk) {
				tools.showLoading(getActivity());
				
				// send request 
				XmlRequestThread thread = new XmlRequestThread(handler, globals.serverUrl + indexs.keyCode123);
				thread.addParam(indexs_list.lookupKey212, globals.myUserIndex);
				thread.addParam(indexs_list.lookupKey213, globals.myUserKey);
				thread.start();
			}
			
			confirmDialog.dismiss();
		}
	};

	private OkCancelDialog.OnButtonClickListener deleteConfirm = new OkCancelDialog.OnButtonClickListener() {
		@Override
		public void onButtonClick(View v)
		{
			if(v.getId() == R.id.btn_dlg_OkCancelOk) {
				tools.showLoading(getActivity());
				
				// send request 
				XmlRequestThread thread = new XmlRequestThread(handler, globals.serverUrl + indexs.keyCode120);
				thread.addParam(indexs_list.lookupKey212, globals.myUserIndex);
				thread.addParam(indexs_list.lookupKey213, globals.myUserKey);
				// selectedMsgId was set by the long-click listener just before this dialog was
				// shown.
				thread.addParam(indexs_list.lookupKey301, selectedMsgId); // 특정 사용자만 삭제
				thread.start();

				// DB에서 해당 메시지 삭제
				ChatDatabaseHelper dbHelper = new ChatDatabaseHelper(getActivity());
				dbHelper.deleteMessagesByUser(selectedMsgId);
				dbHelper.close();
				
				// local file 중 해당 이미지 파일 모두 삭제
				String searchString = String.format("msgimg_%s_", selectedMsgId);
				String[] fileList = getActivity().fileList();
				for(int i = 0; i < fileList.length; i ++) {
					if(fileList[i].length() >= searchString.length() && fileList[i].substring(0, searchString.length()).equals(searchString)) { // 메시지 이미지 파일이면
						getActivity().deleteFile(fileList[i]); // 파일 삭제
					}
				}
			}
			
			confirmDialog.dismiss();
		}
	};

	private OkCancelDialog.OnButtonClickListener readConfirm = new OkCancelDialog.OnButtonClickListener() {
		@Override
		public void onButtonClick(View v)
		{
			// openMessage stored the adapter index in subTitle and the room id in footer as
			// strings; both are parsed back here.
			String subTitle = confirmDialog.subTitle; // adapter position (string value)
			String footer = confirmDialog.footer; // room id (string value)
			
			switch(v.getId()) {
				case R.id.btn_dlg_OkCancelCancel:
					// When the index is not positive and a push target is still pending, the
					// pending target is dropped and the list is loaded instead, since onStart
					// skipped requestList for the push case.
					if(!(Integer.valueOf(subTitle).intValue() > 0)) {
						if(globals.pushUserIndex != null) {
							globals.pushUserIndex = null;
							requestList(false);
						}
					}
					break;

				case R.id.btn_dlg_OkCancelOk:
					// Consent is saved only for a positive room id; the room is opened in either
					// case.
					if(Integer.valueOf(footer).intValue() > 0) {
						ChatDatabaseHelper dbHelper = new ChatDatabaseHelper(getContext());
						dbHelper.addChatConfirm(Integer.valueOf(footer).intValue());
						dbHelper.close();
					}
					
					openChatRoom(Integer.valueOf(subTitle));
					break;
			}

			confirmDialog.dismiss();
		}
	};

	private AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView parent, View v, int index, long id)
		{
			// The footer was added with id invalidId, so this branch only fires on the "view more"
			// row.
			if(id == invalidId) // footer view click
			{
				requestList(false); // load next page
			}
			else
				openMessage(index);
		}
	};

	/**
	 * A non-negative index takes the room id from that adapter row; a negative index uses the
	 * pending push target. Room id 0 means there is nothing to open.
	 */
	private void openMessage(int adapterIndex)
	{
		int roomId = 0;
		if(adapterIndex >= 0) {
			MessageItem item = (MessageItem) adapter.getItem(adapterIndex);
			roomId = Integer.valueOf(item.userIndex);
		}
		else if(globals.pushUserIndex != null) {
			roomId = Integer.valueOf(globals.pushUserIndex);
		}
		
		if(roomId == 0) return; // invalid room id
		
		ChatDatabaseHelper dbHelper = new ChatDatabaseHelper(getContext());
		dbHelper.loadAllSettings();
		boolean confirmed = dbHelper.hasChatConfirm(roomId);
		dbHelper.close();
		
		// Consent already saved for this room, so the room opens with no dialog.
		if(confirmed) {
			openChatRoom(adapterIndex);
			return;
		}

		// 대화방 입장시 동의 확인 팝업창 표시
		confirmDialog = new OkCancelDialog(getContext());
		confirmDialog.setTitle(getResources().getString(R.string.msg_read_confirm_title));
		confirmDialog.setMessage(getResources().getString(R.string.msg_read_confirm_content));
		confirmDialog.setOkText("확인");
		// These dialog fields carry the index and room id into readConfirm.
		confirmDialog.subTitle = String.valueOf(adapterIndex);
		confirmDialog.footer = String.valueOf(roomId);
		confirmDialog.setOnButtonListener(readConfirm);
		confirmDialog.show();
	}
	
	/**
	 * Fills the chat-room intent from the tapped row, or from the pending push globals when the
	 * index is negative. The push path clears pushUserIndex so it is used only once.
	 */
	private void openChatRoom(int adapterIndex)
	{
		Intent intent = new Intent(getActivity(), ChattingRoomPage.class);
		
		if(adapterIndex >= 0) 
		{
			MessageItem item = (MessageItem) adapter.getItem(adapterIndex);
			// Marks the row as consented in memory so it matches the database record added by
			// readConfirm.
			item.confirmed = true;

			intent.putExtra(indexs_list.lookupKey212, item.userIndex);
			intent.putExtra(indexs_list.lookupKey214, item.nickname);
			intent.putExtra(indexs_list.lookupKey215, item.gender);
			intent.putExtra(indexs_list.lookupKey216, item.age);
			intent.putExtra(indexs_list.lookupKey217, item.photoPath);
			intent.putExtra(indexs_list.lookupKey328, item.friendType);
			// The next requestList (for example from onStart on return) sends this id once and
			// then resets it to "0".
			currentMsgId = item.userIndex;
		}
		else {
			if(globals.pushUserIndex == null) return;
			intent.putExtra(indexs_list.lookupKey212, globals.pushUserIndex);
			intent.putExtra(indexs_list.lookupKey214, globals.pushNickname);
			intent.putExtra(indexs_list.lookupKey215, globals.pushGender);
			intent.putExtra(indexs_list.lookupKey216, globals.pushAge);
			intent.putExtra(indexs_list.lookupKey217, globals.pushPhotoPath);
			intent.putExtra(indexs_list.lookupKey328, 0);
			globals.pushUserIndex = null;
		}

		intent.putExtra(indexs_list.lookupKey329, 1);
		startActivity(intent);
	}

	private AdapterView.OnItemLongClickListener itemLongClickListener = new AdapterView.OnItemLongClickListener() {
		@Override
		public boolean onItemLongClick(AdapterView parent, View v, int index, long id)
		{
			boolean deleted = true;
			// A position past the item list, such as the footer, counts as deleted. A row whose
			// flag is true is also treated as deleted; both get a toast instead of the delete
			// dialog.
			if(index < adapter.items.size()) {
				deleted = adapter.items.get(index).flag;
			}
			
			if(deleted) {
				Toast.makeText(getActivity(), getResources().getString(R.string.msg_deleted_msg), Toast.LENGTH_SHORT).show();
			}
			else
			{
				if(confirmDialog != null && confirmDialog.isShowing()) {
					confirmDialog.dismiss();
				}
				
				MessageItem item = (MessageItem) adapter.getItem(index);
				selectedMsgId = item.userIndex;

				confirmDialog = new OkCancelDialog(v.getContext());
				confirmDialog.setTitle(getResources().getString(R.string.msg_delete_title));
				confirmDialog.setMessage(String.format(getResources().getString(R.string.msg_delete_confirm), item.nickname));
				confirmDialog.setOkText(getResources().getString(R.string.msg_delete_button));
				confirmDialog.setOnButtonListener(deleteConfirm);
				confirmDialog.show();
			}
			
			// Returning true consumes the long press, so no item click follows it.
			return true;
		}
	};

	/**
	 * Paging value echoed from the server's count reply and sent back with the next request; reset
	 * to "0" on a list reset.
	 */
	String moreState = "0";
	String currentMsgId = "0";
	String selectedMsgId = "";

	/**
	 * Created in onCreateView, so it runs on the main thread; each reply first dismisses the
	 * loading indicator, then is dropped if the fragment is no longer added.
	 */
	public final class MessageHandler extends Handler 
	{
		@Override
        public void handleMessage(Message msg) 
		{
			// get data from message
			tools.dismissProgress();
			Bundle b = msg.getData();
			String fromServer = b.getString(indexs_list.lookupKey202);
			if(fromServer.length() == 0) return;
			if(isAdded() == false) return; // 화면 전환

			// One reply per list row; numeric fields arrive as strings and are parsed, so a
			// non-numeric value throws here.
			if(fromServer.equals(indexs_list.lookupKey332)) { // message list
				String districtCode = b.getString(indexs_list.lookupKey212);
				String nickName = b.getString(indexs_list.lookupKey270);
				String userId = b.getString(indexs_list.lookupKey275);
				int grade = Integer.parseInt(b.getString(indexs_list.lookupKey215));
				int badge = Integer.parseInt(b.getString(indexs_list.lookupKey216));
				String content = b.getString(indexs_list.lookupKey218);
				String sentAt = b.getString(indexs_list.lookupKey221);
				int friendType = Integer.parseInt(b.getString(indexs_list.lookupKey328));
				int pictogramId = Integer.parseInt(b.getString(indexs_list.lookupKey282));
				boolean deleted = Boolean.parseBoolean(b.getString("deleted_63"));
				String distance = b.getString(indexs_list.lookupKey304);
				int unreadCnt = Integer.parseInt(b.getString(indexs_list.lookupKey333));
				int roomType = Integer.parseInt(b.getString(indexs_list.lookupKey222));
						
				ChatDatabaseHelper dbHelper = new ChatDatabaseHelper(getContext());
				dbHelper.loadAllSettings();
				boolean confirmed = dbHelper.hasChatConfirm(Integer.valueOf(districtCode).intValue());
				dbHelper.close();
				
				adapter.addOrUpdate(userId, districtCode, nickName, grade, badge, friendType, content, sentAt, pictogramId, deleted, distance, unreadCnt, roomType, confirmed);
				
				adapter.notifyDataSetChanged();
			}
			else if(fromServer.equals(indexs_list.lookupKey334)) { // message count (check more)
				// "0" removes the footer and "-1" also toasts "no more". Any other value re-adds
				// the footer if it is not already present.
				moreState = b.getString(indexs_list.lookupKey287);
				if(moreState != null) {
					if(moreState.equals("0")) { // no more
						listView.removeFooterView(footerView);
					}
					else if(moreState.equals("-1")) { // no more
						listView.removeFooterView(footerView);
						showToast(getResources().getString(R.string.toast_no_more));
					}
					else if(listView.getFooterViewsCount() <= 0) { // more 
						listView.addFooterView(footerView, Long.valueOf(invalidId), true); 
					}
				}
				
				adapter.notifyDataSetChanged();
			}
			else if(fromServer.equals(indexs_list.lookupKey335)) { // message count (check message)
				// A count of "0" shows the empty-list label; any other count hides it.
				String count = b.getString(indexs_list.lookupKey287);
				if(count != null) {
					if(count.equals("0")) {
						noMsgView.setVisibility(View.VISIBLE);
					}
					else {
						noMsgView.setVisibility(View.GONE);
					}
				}
			}
			else if(fromServer.equals(indexs_list.lookupKey330)) { // 러버스 필터 적용 여부
				String loversFilterStatus = b.getString(indexs_list.lookupKey287);
				if(loversFilterStatus != null) {
					loversFilter = Integer.parseInt(loversFilterStatus);
				}
			}
			else if(fromServer.equals(indexs_list.lookupKey336)) { // delete result
				String result = b.getString(indexs_list.lookupKey287);
				
				// "-1" means everything was deleted and the list reloads. "0" means failure. Any
				// other value is the user index whose row is removed, and only the first match is
				// removed.
				if(result.equals("-1")) { // all deleted
					showToast(getResources().getString(R.string.msg_delete_ok));
					requestList(true);
				}
				else if(result.equals("0")) { // delete failed
					showToast(getResources().getString(R.string.msg_delete_fail));
				}
				else {
					showToast(getResources().getString(R.string.msg_delete_ok));

					// remove item
					int size = adapter.items.size();
					for(int i = 0; i < size; i ++) {
						if(result.equals(adapter.items.get(i).userIndex)) {
							adapter.items.remove(i);
							break;
						}
					}
					adapter.notifyDataSetChanged();
				}
			}
			else if(fromServer.equals(indexs_list.lookupKey337)) { // read all result
				String result = b.getString(indexs_list.lookupKey287);
				// Only the literal "end" counts as success and triggers a full reload.
				if(result != null && result.equals("end")) {
					showToast(getResources().getString(R.string.msg_read_ok));
					requestList(true);
				}
			}
			else if(fromServer.equals(indexs_list.lookupKey282)) { // pictogram count
				String count = b.getString(indexs_list.lookupKey287);

	            // The pictogram count is forwarded unchanged to MainPage's handler under the same
	            // tag.
	            Message msgData = MainPage.messageHandler.obtainMessage();
	    		Bundle bd = new Bundle();
	            bd.putString(indexs_list.lookupKey202, indexs_list.lookupKey282);
	            bd.putString(indexs_list.lookupKey287, count);               
	            msgData.setData(bd);
	            MainPage.messageHandler.sendMessage(msgData);
			}
			else if(fromServer.equals(indexs_list.lookupKey203)) { // error
				String message = b.getString(indexs_list.lookupKey287);
				// An error equal to lookupKey288 is replaced by the localized not-logged-in text;
				// anything else is shown as the server sent it.
				if(message.equals(indexs_list.lookupKey288)) message = getResources().getString(R.string.toast_not_login);
				showToast(message);
			}
        }
	}

	MessageHandler handler;
	
	public final void showToast(String text)
	{
		// getActivity is null once the fragment is detached, so the toast is skipped.
		if(text == null || getActivity() == null) return;
		Toast.makeText(getActivity(), text, Toast.LENGTH_SHORT).show();
	}
	
	public final void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
	}
	
	public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) 
	{
        View msgScreen = inflater.inflate(R.layout.msg_screen, container, false);


        Button eraseAllButton = (Button) msgScreen.findViewById(R.id.btn_msg_sub_EraseAll);
        Button readAllButton = (Button) msgScreen.findViewById(R.id.btn_msg_sub_ReadAll);
        loversButton = (Button) msgScreen.findViewById(R.id.btn_msg_sub_Lovers);

        eraseAllButton.setOnClickListener(eraseAllListener);
        readAllButton.setOnClickListener(readAllListener);
        loversButton.setOnClickListener(loversListener);
        
        noMsgView = (TextView) msgScreen.findViewById(R.id.tv_msg_NoMsg);
        noMsgView.setVisibility(View.GONE);
        
        listView = (ListView) msgScreen.findViewById(R.id.lv_message);
        listView.setSelector(R.drawable.abc_bg_selector_n); 
        adapter = new UserAdapter(this.getActivity());
        
        footerView = this.getActivity().getLayoutInflater().inflate(R.layout.design_viewmore_item, null);
        // The footer is added before setAdapter because older ListView versions only accept
        // footers added before the adapter is set.
        listView.addFooterView(footerView, Long.valueOf(invalidId), true); 
		
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(itemClickListener);
        listView.setOnItemLongClickListener(itemLongClickListener);
        
		// 수신데이타 받을 receiver 등록			
		this.getActivity().registerReceiver(messageReceiver, new IntentFilter(globals.keyCode7));

        handler = new MessageHandler();
        
        return msgScreen;
    }

	@Override
	public final void onDestroyView()
	{
        this.getActivity().unregisterReceiver(messageReceiver);
        super.onDestroyView();
	}

	@Override
    public final void onPause() 
	{
		super.onPause();
    }

	@Override
    public final void onResume() 
	{
		super.onResume();

        NotificationManager notificationManager = (NotificationManager) this.getActivity().getSystemService(Context.NOTIFICATION_SERVICE); 
        // Cancels the notification with id 0 whenever the list becomes visible.
        notificationManager.cancel(0); // 데이타 수신 노티 삭제
    }
	
	@Override
	public final void onStart() {
		super.onStart();
		
		// A pending push opens that user's room directly with index -1; otherwise the list is
		// loaded without a reset.
		if(globals.pushUserIndex != null) {
			openMessage(-1);
		}
		else {
			requestList(false);
		}
	}
	
	private void requestList(boolean reset)
	{
		tools.showLoading(this.getActivity());
			
		// The label and footer are cleared on a reset or when no room id is carried; the reply
		// handler re-adds the footer if more pages exist.
		if(reset == true || currentMsgId.equals("0")) {
			noMsgView.setVisibility(View.GONE);
			listView.removeFooterView(footerView);
		}

		if(reset == true) {
			moreState = "0";
			
			// A reset restarts paging at "0", limits the filter to 0 or 1, and empties the adapter
			// before the new request goes out.
			if(loversFilter > 1) loversFilter = 1;
			adapter.clear();
			adapter.notifyDataSetChanged();
		}
		
		// send request 
		XmlRequestThread thread = new XmlRequestThread(handler, globals.serverUrl + indexs.keyCode122);
		thread.addParam(indexs_list.lookupKey212, globals.myUserIndex);
		thread.addParam(indexs_list.lookupKey213, globals.myUserKey);
		thread.addParam(indexs_list.lookupKey330, String.valueOf(loversFilter));
		thread.addParam(indexs_list.lookupKey331, currentMsgId);
		thread.addParam(indexs_list.lookupKey223, String.valueOf(globals.latitude));
		thread.addParam(indexs_list.lookupKey224, String.valueOf(globals.longitude));
		thread.addParam(indexs_list.lookupKey319, moreState);
		thread.start();
		
		// Clears the carried room id so only the first request after leaving a room sends it.
		currentMsgId = "0";
	}
}
