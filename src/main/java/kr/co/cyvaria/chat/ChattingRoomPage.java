/*
 * Runs a chat screen with one partner, in two modes chosen by the roomType extra: 0 is a
 * single-line room with no friend bar where the send paths do nothing, and 1 is a paged history
 * backed by a local SQLite table. In mode 1, requestMessages asks the server for messages, and
 * ChatMessageHandler saves each returned item to the database. When the batch ends, the handler
 * reports the saved id range as read and prepends the next page from the database through
 * addChatItem. A broadcast receiver adds live incoming messages and read-state changes. All server
 * replies, upload results and blink ticks reach the UI thread through the single messageHandler.
 * That handler shares paging and date state (oldestMsgId, firstDate, lastDate, firstSavedId,
 * latestSavedId) with addChatItem.
 */
package kr.co.cyvaria.chat;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;

public class ChattingRoomPage extends Activity {

	/**
	 * These codes are used both for startActivityForResult and for requestPermissions, so
	 * onActivityResult and onRequestPermissionsResult branch on the same three values.
	 */
	private static final int REQ_GET_PHOTO = 100;
	private static final int REQ_GET_CAMERA = 101;
	private static final int REQ_GET_VIDEO = 102;

	ChatAdapter chatAdapter;
	MyTextView noticeText;
	TextView onlyFirstText;
	
	Toast toast;
	
	/**
	 * Passed as the id of the load-more header in addHeaderView, so itemClickListener recognises a
	 * header tap by comparing the clicked id with -1.
	 */
	private final long noHeaderId = -1;
	String userIndex;
	String partnerName;
	int partnerGrade;
	int partnerBadge;
	String ownerId;
	int roomType;
	int friendType;
	View loadMoreView;
	ListView chatList;
	EditText inputField;
	Button deleteButton;
	Button friendButton;
	Button loverButton;
	Button blockButton;
	Button etcButton;
	Button sendButton;
	TextView friendTypeText;
	
	ChatMessageHandler messageHandler;
	OkCancelDialog deleteDialog;
	ChatMenuDialog etcMenu;
	ChatCopyDialog copyMenu;
	
	String selectedMessageText;
	Bitmap pendingPhoto;
	
	/**
	 * pageSize is both the count asked of the server and the LIMIT of each local page. oldestMsgId
	 * starts at Integer.MAX_VALUE to mean that nothing has been loaded yet. Each loaded row lowers
	 * it, and it is the exclusive upper bound of the next page.
	 */
	int pageSize = 30;
	int oldestMsgId = Integer.MAX_VALUE;
	/**
	 * These bound the ids saved in one server batch, with 0 meaning none has been saved yet. The
	 * first saved item fixes firstSavedId and every later one moves latestSavedId. While
	 * saveFailed is true, no id is recorded.
	 */
	int firstSavedId, latestSavedId;
	boolean saveFailed = false;
	/**
	 * These hold the day part (first 10 characters of the send time) of the oldest and the newest
	 * item in the list. addChatItem uses them to decide where day separator rows go.
	 */
	String firstDate, lastDate;
	
	Timer refreshTimer;
	AdManager adBanner;
	
	////////////////////////////////////////////////////////////
	//
	// 공지 텍스트를 깜빡이게 만드는 쓰레드 클래스입니다.
	//
	final class NoticeBlinkThread extends Thread {
		/**
		 * Posts visibility ticks to messageHandler instead of touching the view, because only the
		 * UI thread may change noticeText. The loop ends early once the activity is finishing.
		 */
		public final void run() {
			super.run();
			
			// Thirteen passes of 500 ms, about 6.5 s in all. Passes 12 and 11 send nothing, which
			// leaves the notice steady for about 1 s. From i = 10 down to 0, even values hide the
			// text and odd values show it, so 11 ticks go out and the last one (i = 0) leaves it
			// hidden.
			for(int i = 12; i >= 0 ; i--) {
				if(isInterrupted()) break;
				if(isFinishing()) break;

				if(i <= 10) {
					Message msg = messageHandler.obtainMessage();
					Bundle bundle = new Bundle();
					bundle.putString(indexs_list.lookupKey202, indexs_list.noticeBlink);
					bundle.putString(indexs_list.lookupKey287, ((i % 2) == 0) ? "gone" : "visible");
					msg.setData(bundle);
					messageHandler.sendMessage(msg);
				}
				
				try {
					sleep(500);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
		}
	}
	
	/**
	 * Kept so onDestroy can interrupt the running blink. Each new notice replaces the reference.
	 */
	NoticeBlinkThread noticeThread = null;
	
	////////////////////////////////////////////////////////////
	//
	// 친구/러버/차단 상태를 버튼에 표시합니다.
	//
	private void updateFriendButtons(boolean toast) {
		String[] friendType = getResources().getStringArray(R.array.friend_type);
		
		switch(this.friendType) {
			case 1:	// friend
				friendButton.setVisibility(View.VISIBLE);
				friendButton.setText(getResources().getString(R.string.chat_remove_friend));
				friendTypeText.setText(friendType[0]);
				friendTypeText.setTextColor(getResources().getColor(R.color.color_text_love));
				loverButton.setVisibility(View.GONE);
				blockButton.setVisibility(View.GONE);
				if(toast) {
					showToast(getResources().getString(R.string.chat_friend_ok));
				}
				break;
			case 2: // block friend
				friendButton.setVisibility(View.VISIBLE);
				friendButton.setText(getResources().getString(R.string.chat_remove_block));
				friendTypeText.setText(friendType[1]);
				friendTypeText.setTextColor(getResources().getColor(R.color.color_text_bad));
				loverButton.setVisibility(View.GONE);
				blockButton.setVisibility(View.GONE);
				if(toast) {
					showToast(getResources().getString(R.string.chat_block_ok));
				}
				break;
			default:
				friendButton.setVisibility(View.GONE);
				friendTypeText.setText("");
				loverButton.setVisibility(View.VISIBLE);
				blockButton.setVisibility(View.VISIBLE);
				if(toast) {
					showToast(getResources().getString(R.string.chat_remove_ok));
				}
				break;
		}
	}
	
	////////////////////////////////////////////////////////////
	//
	// 서버에 메시지 내용을 요청합니다.
	//
	private void requestMessages() {
		// The load-more header is hidden while the request runs and shown again by the
		// chatItemsDone branch if a full page came back. The reply arrives as a series of chatItem
		// messages followed by chatItemsDone. loadMoreView exists only when roomType is not 0, and
		// this method is reached only for room type 1.
		tools.showLoading(this);
		
		loadMoreView.setVisibility(View.GONE);
		loadMoreView.findViewById(R.id.tv_list_more).setVisibility(View.GONE);
		
		XmlRequestThread request = new XmlRequestThread(messageHandler, globals.serverUrl+indexs.keyCode121);
		request.addParam(indexs_list.lookupKey212, globals.myUserIndex);
		request.addParam(indexs_list.lookupKey213, globals.myUserKey);
		request.addParam(indexs_list.targetIndex, userIndex);
		request.addParam(indexs_list.lastMsgId, String.valueOf(oldestMsgId));	// 가지고 있는 가장 오래된 메시지
		request.addParam(indexs_list.msgCount, String.valueOf(pageSize));	// 몇 개 가져올 것인지
		request.start();
	}
	
	////////////////////////////////////////////////////////////
	//
	// 앨범/카메라 선택 화면을 엽니다.
	//
	private void startPickActivity(int requestCode) {
		// cameraImageFile is reset so that onActivityResult treats the result as a gallery pick
		// and not as a file left by an earlier capture. The MIME type comes from a string
		// resource, chosen by whether the code is for video.
		tools.cameraImageFile = null;
		Intent intent = new Intent();
		intent.setAction(Intent.ACTION_PICK);
		intent.setType(getString((requestCode == REQ_GET_VIDEO) ? R.string.str_t_video : R.string.str_t_image));
		startActivityForResult(intent, requestCode);
	}
	
	private void startCameraActivity(int requestCode) {
		tools.cameraImageFile = null;
		// On API 24 and up, an output URI from tools is passed, and onActivityResult then reads
		// the full-size file. Below that, no output is given and the picture comes back in the
		// result extras.
		Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
		if(Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.N) {
			intent.putExtra(MediaStore.EXTRA_OUTPUT, tools.getCameraImageUri(this));
		}
		startActivityForResult(intent, requestCode);
	}
	
	////////////////////////////////////////////////////////////
	//
	// 타이핑한 메시지를 서버로 보냅니다.
	//
	public final void sendMessage() {
		// A message that is empty after trimming sends nothing, but the field is still cleared. If
		// URL encoding throws, the unencoded text is sent. Type "0" marks text. The field is
		// cleared at once, without waiting for the server's reply.
		String msg = inputField.getText().toString();
		msg = msg.trim();

		if(msg.length() > 0) {
			try {
				msg = URLEncoder.encode(msg, tools.charset);
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
			
			XmlRequestThread request = new XmlRequestThread(messageHandler, globals.serverUrl+indexs.keyCode124);
			request.addParam(indexs_list.lookupKey212, globals.myUserIndex);
			request.addParam(indexs_list.lookupKey213, globals.myUserKey);
			request.addParam(indexs_list.lookupKey301, userIndex);
			request.addParam(indexs_list.lookupKey220, "0");
			request.addParam(indexs_list.lookupKey221, msg);
			request.addParam(indexs_list.lookupKey302, "chat");
			request.start();
		}

		// 보낸 메시지 입력창을 비웁니다.
		inputField.setText("");
	}

	////////////////////////////////////////////////////////////
	//
	//	사진 첨부시에 접근 권한을 허용 받아야 합니다. (M 이상)
	//
	@TargetApi(Build.VERSION_CODES.M)
	public final void checkPermissionAndPick(int requestCode) {
		// Photo needs READ_EXTERNAL_STORAGE, while camera and video both need
		// WRITE_EXTERNAL_STORAGE and CAMERA. Only the missing permissions are requested, and
		// requestCode goes with them so that onRequestPermissionsResult can resume the same pick.
		// Below M, the method goes straight to the picker. On M and above, an unknown code returns
		// early.
		if(android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
			String [] permissionlist;
			
			if(requestCode == REQ_GET_PHOTO) {
				permissionlist = new String[] { Manifest.permission.READ_EXTERNAL_STORAGE };
			}
			else if((requestCode == REQ_GET_CAMERA) || (requestCode == REQ_GET_VIDEO)) {
				permissionlist = new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.CAMERA };
			}
			else {
				return;
			}
			
			boolean grant = true;
			List<String> needRequest = new ArrayList<>();
			
			for(int i = 0 ; i < permissionlist.length ; i++) {
				if (checkSelfPermission(permissionlist[i]) != PackageManager.PERMISSION_GRANTED) {
					grant = false;
					needRequest.add(permissionlist[i]);
				}
			}
			if(grant == false) {
				requestPermissions(needRequest.toArray(new String[needRequest.size()]), requestCode);
				return;
			}
		}
		
		if((requestCode == REQ_GET_PHOTO) || (requestCode == REQ_GET_VIDEO)) {
			startPickActivity(requestCode);
		}
		else if(requestCode == REQ_GET_CAMERA) {
			startCameraActivity(requestCode);
		}
	}
	
	////////////////////////////////////////////////////////////
	//
	// 토스트를 띄웁니다.
	//
	public final void showToast(String message) {
		// A null message is ignored. Any visible toast is cancelled first, so quick successive
		// messages replace each other instead of queuing.
		if(message != null) {
			if(toast != null) {
				toast.cancel();
			}
			toast = Toast.makeText(this, message, Toast.LENGTH_SHORT);
			toast.show();
		}
	}
	
	////////////////////////////////////////////////////////////
	//
	// 화면의 대화 목록에 추가합니다.
	//
	public final void addChatItem(boolean reverse, int chatIndex, String sender, String send_time, String message, int unread, int contentType, boolean myMessage) {
		// reverse true prepends an older item (local paging) and false appends a newer one. Day
		// separators are made only in room type 1, and send_time must have at least 10 characters.
		// Worked example: a page newest first holds days B then A. The first B item sets firstDate
		// = B, and later B items change nothing visible. The first A item prepends a separator for
		// B and sets firstDate = A. chatItemsDone then tops the page with a separator for A.
		if(roomType == 1) {
			// 날짜 구분선을 추가합니다.
			String time = send_time.substring(0, 10);
			if(reverse) {
				if(firstDate != null && firstDate.length() > 0) {
					if(firstDate.equals(time)) {
						// removePendingMessage(firstDate) is called for every older item, whether
						// or not its day differs from firstDate.
						chatAdapter.removePendingMessage(firstDate);
					}
					else {
						chatAdapter.removePendingMessage(firstDate);
						chatAdapter.addItem(
								reverse, new ChatMessage(-1, indexs_list.noValue, -1, 0, 0, 0, indexs_list.noValue, firstDate, firstDate, true));
						firstDate = time;
					}
				}
			}
			else {
				// When appending, a separator is added whenever the day differs from lastDate,
				// which includes the very first appended item when lastDate is still null.
				if((lastDate == null) || !(lastDate.equals(time))) {
					chatAdapter.addItem(
							reverse, new ChatMessage(-1, indexs_list.noValue, -1, 0, 0, 0, indexs_list.noValue, time, time, true));
					lastDate = time;
				}
			}

			// Whichever end is still unset takes this item's day, so the first item of an empty
			// list sets both firstDate and lastDate.
			if(lastDate == null || lastDate.length() <= 0) {
				lastDate = time;
			}
			if(firstDate == null || firstDate.length() <= 0) {
				firstDate = time;
			}
		}
		
		// A sender of "-1" makes a system row with type -2, and it is always appended: the reverse
		// flag is ignored for it. The user's own rows carry the own gender and nickname, and their
		// last flag is true only when unread is 1. Partner rows carry the partner's grade and
		// name, with that flag set to true.
		if(sender.equals("-1")) {
			// 보낸 사람 번호가 -1인 메시지를 추가합니다.
			chatAdapter.addItem(
					false, new ChatMessage(chatIndex, indexs_list.noValue, -2, 0, -1, 0, indexs_list.noValue, message, send_time, true));
		}
		else if(myMessage) {
			// 사용자의 메시지를 추가합니다.
			chatAdapter.addItem(
					reverse,
					new ChatMessage(chatIndex, indexs_list.noValue, roomType, contentType, 1, globals.myGender, globals.myNickname, message, send_time, (unread==1) ? true : false));
		}
		else {
			// 상대방이 보낸 메시지를 추가합니다.
			chatAdapter.addItem(
					reverse, new ChatMessage(chatIndex, ownerId, roomType, contentType, 0, partnerGrade, partnerName, message, send_time, true));
		}
		
		
		// 메시지 목록을 갱신합니다.
		chatAdapter.notifyDataSetChanged();
	}
	
	////////////////////////////////////////////////////////////
	//
	// 화면의 버튼을 눌렀을 때 처리합니다.
	//
	private View.OnClickListener deleteClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// The confirm text puts the current title (the partner line set in onCreate) into the
			// message format. The dialog is kept in a field so that deleteConfirmListener can
			// dismiss it.
			TextView title = (TextView) findViewById(R.id.tv_title);

			deleteDialog = new OkCancelDialog(v.getContext());
			deleteDialog.setTitle(getResources().getString(R.string.msg_delete_title));
			deleteDialog.setMessage(String.format(getResources().getString(R.string.msg_delete_confirm), title.getText()));
			deleteDialog.setOkText(getResources().getString(R.string.msg_delete_button));
			deleteDialog.setOnButtonListener(deleteConfirmListener);
			deleteDialog.show();
		}
	};

	private View.OnClickListener friendClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// Friend, lover and block all post to the same endpoint and differ only in the value
			// sent. The reply comes back as friendStatus, which redraws the buttons.
			XmlRequestThread friendRequest = new XmlRequestThread(messageHandler, globals.serverUrl+indexs.keyCode131);
			friendRequest.addParam(indexs_list.lookupKey212, globals.myUserIndex);
			friendRequest.addParam(indexs_list.lookupKey213, globals.myUserKey);
			friendRequest.addParam(indexs_list.targetIndex, userIndex);
			friendRequest.addParam(indexs_list.lookupKey328, "0");	// 0: 해제
			friendRequest.start();
		}
	};

	private View.OnClickListener loverClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			XmlRequestThread friendRequest = new XmlRequestThread(messageHandler, globals.serverUrl+indexs.keyCode131);
			friendRequest.addParam(indexs_list.lookupKey212, globals.myUserIndex);
			friendRequest.addParam(indexs_list.lookupKey213, globals.myUserKey);
			friendRequest.addParam(indexs_list.targetIndex, userIndex);
			friendRequest.addParam(indexs_list.lookupKey328, "1");	// 1: 러버
			friendRequest.start();
		}
	};

	private View.OnClickListener blockClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			XmlRequestThread friendRequest = new XmlRequestThread(messageHandler, globals.serverUrl+indexs.keyCode131);
			friendRequest.addParam(indexs_list.lookupKey212, globals.myUserIndex);
			friendRequest.addParam(indexs_list.lookupKey213, globals.myUserKey);
			friendRequest.addParam(indexs_list.targetIndex, userIndex);
			friendRequest.addParam(indexs_list.lookupKey328, "2");	// 2: 블럭
			friendRequest.start();
		}
	};

	private View.OnClickListener etcClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// The private section of the menu appears only when roomType is not 0. The common
			// section is shown in both modes.
			etcMenu = new ChatMenuDialog(v.getContext());
			ChatMenuDialog menu = etcMenu;
			menu.roomType = roomType;
			if(menu.roomType == 0) {
				menu.privateMenuLayout.setVisibility(View.GONE);
				menu.privateMenuDivider.setVisibility(View.GONE);
			}
			else {
				menu.privateMenuLayout.setVisibility(View.VISIBLE);
				menu.privateMenuDivider.setVisibility(View.VISIBLE);
			}
			menu.commonMenuLayout.setVisibility(View.VISIBLE);
			etcMenu.listener = etcMenuListener;
			etcMenu.show();
		}
	};

	////////////////////////////////////////////////////////////
	//
	// 기타 메뉴 Dialog의 항목을 선택했을 때 처리합니다.
	//
	private ChatMenuDialog.ChatMenuListener etcMenuListener = new ChatMenuDialog.ChatMenuListener() {
		@Override
		public void onMenuItemClick(View view) {
			XmlRequestThread request;
			
			// The friend and block items send the same requests as the lover and block buttons.
			// The report sends URL-encoded nicknames and is skipped when encoding throws. Photo
			// and camera go through the permission check. Video first asks the server, and the
			// videoCheck branch opens the picker only when the server allows it. The menu is
			// dismissed after every choice, including unmatched ids.
			switch(view.getId()) {
				case R.id.btn_dlg_popup_friend:
					request = new XmlRequestThread(messageHandler, globals.serverUrl+indexs.keyCode131);
					request.addParam(indexs_list.lookupKey212, globals.myUserIndex);
					request.addParam(indexs_list.lookupKey213, globals.myUserKey);
					request.addParam(indexs_list.targetIndex, userIndex);
					request.addParam(indexs_list.lookupKey328, "1");	// 1: 러버
					request.start();
					break;
				case R.id.btn_dlg_popup_block:
					request = new XmlRequestThread(messageHandler, globals.serverUrl+indexs.keyCode131);
					request.addParam(indexs_list.lookupKey212, globals.myUserIndex);
					request.addParam(indexs_list.lookupKey213, globals.myUserKey);
					request.addParam(indexs_list.targetIndex, userIndex);
					request.addParam(indexs_list.lookupKey328, "2");	// 2: 블럭
					request.start();
					break;
				case R.id.btn_dlg_popup_report:
					String id = null, name = null;
					try {
						id = URLEncoder.encode(globals.myNickname, tools.charset);
						name = URLEncoder.encode(partnerName, tools.charset);
					} catch (UnsupportedEncodingException e) {
						e.printStackTrace();
					}
					if((id != null) && (name != null)) {
						request = new XmlRequestThread(messageHandler, globals.serverUrl+indexs.keyCode138);
						request.addParam(indexs_list.lookupKey212, globals.myUserIndex);
						request.addParam(indexs_list.lookupKey213, globals.myUserKey);
						request.addParam(indexs_list.reporterName, id);
						request.addParam(indexs_list.lookupKey302, String.valueOf(roomType));
						request.addParam(indexs_list.reportedIndex, userIndex);
						request.addParam(indexs_list.reportedName, name);
						request.start();
					}
					break;
				case R.id.btn_dlg_popup_photo:
					checkPermissionAndPick(REQ_GET_PHOTO);
					break;
				case R.id.btn_dlg_popup_video:
					request = new XmlRequestThread(messageHandler, globals.serverUrl+indexs.keyCode139);
					request.addParam(indexs_list.lookupKey212, globals.myUserIndex);
					request.addParam(indexs_list.lookupKey213, globals.myUserKey);
					request.addParam(indexs_list.lookupKey301, userIndex);
					request.addParam(indexs_list.requestType, indexs_list.videoCheck);
					request.start();
					break;
				case R.id.btn_dlg_popup_camera:
					checkPermissionAndPick(REQ_GET_CAMERA);
					break;
			}
			
			etcMenu.dismiss();
		}
	};
	
	private View.OnClickListener sendClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// In room type 0, the send button does nothing.
			if(roomType != 0) {
				sendMessage();
			}
		}
	};
	
	private OkCancelDialog.OnButtonClickListener deleteConfirmListener = new OkCancelDialog.OnButtonClickListener() {
		@Override
		public void onButtonClick(View view) {
			// Only the OK button deletes, and any button dismisses the dialog. The local rows and
			// images are removed at once, before the server answers. The screen closes only when
			// the deleteResult branch sees success.
			if(view.getId() == R.id.btn_dlg_OkCancelOk) {
				// 대화 삭제를 서버에 요청합니다.
				{
					XmlRequestThread request = new XmlRequestThread(messageHandler, globals.serverUrl+indexs.keyCode120);
					request.addParam(indexs_list.lookupKey212, globals.myUserIndex);
					request.addParam(indexs_list.lookupKey213, globals.myUserKey);
					request.addParam(indexs_list.lookupKey301, userIndex);
					request.start();
				}

				{
					// 채팅 DB를 삭제합니다.
					ChatDatabaseHelper helper = new ChatDatabaseHelper(getBaseContext());
					helper.deleteMessagesByUser(userIndex);
					helper.close();
				}
				
				// 채팅 이미지를 삭제합니다.
				{
					// The prefix ends with an underscore so that one partner's files do not match
					// another's. For userIndex "42", the prefix "msgimg_42_" deletes
					// "msgimg_42_7.jpg" but keeps "msgimg_420_1.jpg", whose first 10 characters
					// are "msgimg_420".
					String prefix = String.format("msgimg_%s_", userIndex);
					String[] files = fileList();
					for(int i = 0 ; i < files.length ; i++) {
						// Names shorter than the prefix are skipped, because substring would throw
						// on them.
						if(files[i].length() < prefix.length()) continue;
						if(files[i].substring(0, prefix.length()).equals(prefix)) {
							deleteFile(files[i]);
						}
					}
				}
			}
			deleteDialog.dismiss();
		}
	};

	////////////////////////////////////////////////////////////
	//
	// 메시지를 길게 눌렀을 때 메시지 내용을 복사시켜 주는 메뉴를 보여 줍니다.
	//
	private ChatCopyDialog.ChatCopyListener copyMenuListener = new ChatCopyDialog.ChatCopyListener() {
		@Override
		public void onCopyClick(View view) {
			// Copies the text saved by the long-click listener, and the dialog closes after either
			// button.
			if(view.getId() == R.id.btn_dlg_chat_copy) {
				tools.copyToClipboard(ChattingRoomPage.this, selectedMessageText);
			}
			
			copyMenu.dismiss();
		}
	};
	
	////////////////////////////////////////////////////////////
	//
	// 브로드캐스트로 전달되는 메시지를 받습니다.
	//
	private final BroadcastReceiver eventReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Handles three commands. The unread command marks every unread row as read in room
			// type 1 when it concerns this partner. The close command finishes room type 0 when
			// the target matches. The third command adds a live message from this partner.
			String message = intent.getExtras().getString(indexs_list.lookupKey202);
			String user = intent.getExtras().getString(indexs_list.targetUser);
			
			if(message.equals(indexs_list.unread)) {
				// 조건이 맞으면 목록 항목의 상태를 변경합니다.
				if(roomType == 1 && user.equals(userIndex)) {
					boolean updated = false;
					for(int i = 0, size = chatAdapter.items.size() ; i < size ; i++) {
						if(chatAdapter.items.get(i).read == false) {
							chatAdapter.items.get(i).read = true;
							updated = true;
						}
					}
					if(updated) {
						chatAdapter.notifyDataSetChanged();
					}
				}
			}
			else if(message.equals(indexs_list.closeCommand)) {
				if(roomType == 0 && user.equals(indexs_list.closeTarget)) {
					finish();
				}
			}
			else if(message.equals(indexs_list.lookupKey364)) {
				String sender = intent.getExtras().getString(indexs_list.lookupKey212);
				if(roomType == 1 && sender.equals(userIndex)) {
					String chatUser = intent.getExtras().getString(indexs_list.lookupKey214);
					String chatPhoto = intent.getExtras().getString(indexs_list.lookupKey217);
					int chatGrade = intent.getExtras().getInt(indexs_list.lookupKey215, 0);
					int chatBadge = intent.getExtras().getInt(indexs_list.lookupKey216, 0);
					String chatSendTime = intent.getExtras().getString(indexs_list.sendTime);
					int chatUnread = intent.getExtras().getInt(indexs_list.myText, 1);
					int chatType = intent.getExtras().getInt(indexs_list.lookupKey220, 0);
					String chatContent = intent.getExtras().getString(indexs_list.lookupKey221);
					int chatMyContent = intent.getExtras().getInt(indexs_list.isMine, 0);
					
					// 임시로 추가되는 메시지에는 음수 ID를 부여합니다.
					int chatIndex = -(chatAdapter.getCount() + 100);
					// Live rows are appended as partner messages with unread 1. The request that
					// follows is sent with the partner's index.
					addChatItem(false, chatIndex, sender, chatSendTime, chatContent, 1, chatType, false);

					XmlRequestThread request = new XmlRequestThread(messageHandler, globals.serverUrl+indexs.keyCode126);
					request.addParam(indexs_list.lookupKey212, globals.myUserIndex);
					request.addParam(indexs_list.lookupKey213, globals.myUserKey);
					request.addParam(indexs_list.senderIndex, userIndex);
					request.start();
				}
			}
		}
	};
	
	////////////////////////////////////////////////////////////
	//
	// 대화 메시지를 클릭했을 때 처리합니다.
	//
	private AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView parent, View v, int position, long id) {
			// Only the load-more header carries the id -1, and tapping it loads the next older
			// page in room type 1.
			if(id == noHeaderId) {
				if(roomType == 1) {	// 이전 대화 메시지를 불러옵니다.
					requestMessages();
				}
			}
			else {
				if(globals.autoLogin == false) {
					Toast.makeText(getApplicationContext(), "SELECT: " + position, Toast.LENGTH_SHORT).show();
				}
			}
		}
	};
	
	private AdapterView.OnItemLongClickListener itemLongClickListener = new AdapterView.OnItemLongClickListener() {
		@Override
		public boolean onItemLongClick(AdapterView parent, View view, int position, long id) {
			if(globals.autoLogin == false) {
				Toast.makeText(view.getContext(), "LONG SELECT: " + position, Toast.LENGTH_SHORT).show();
			}
			
			// ListView positions count the header row, so the header count is taken away to get
			// the adapter index. In room type 0 there is no header and the count is 0.
			ChatMessage msg = (ChatMessage) chatAdapter.getItem(position - chatList.getHeaderViewsCount());
			if(msg != null) {
				// Only text chat messages offer the copy menu: a message row's type is its room type
				// (0 or 1); date and system rows are negative.
				if(msg.rowType >= 0 && msg.imageType == 0) {
					selectedMessageText = msg.content;
					copyMenu = new ChatCopyDialog(view.getContext());
					copyMenu.listener = copyMenuListener;
					copyMenu.show();
					
					// Returning true consumes the long press, so no click follows. False leaves
					// the event to the list.
					return true;
				}
			}
			
			return false;
		}
	};

	////////////////////////////////////////////////////////////
	//
	// 채팅 입력창에서 엔터키를 눌렀을 때 처리합니다.
	//
	private TextView.OnEditorActionListener editorActionListener = new TextView.OnEditorActionListener() {
		@Override
		public boolean onEditorAction(TextView view, int actionId, KeyEvent event) {
			// The action is consumed even in room type 0, where nothing is sent, so the keyboard
			// does not run its own action.
			if(roomType != 0) {
				sendMessage();
			}
            return true;
        }
	};
	
	public final class ChatMessageHandler extends Handler {
		/**
		 * The handler is created on the main thread in onCreate, so every branch runs on the UI
		 * thread. Messages that arrive after finishing are dropped. The progress dialog is
		 * dismissed for every reply. tools.handleServerEvent gets the first chance, and a true
		 * result means that it consumed the event.
		 */
		public final void handleMessage(Message msg) {
			if(isFinishing()) {
				return;
			}
			
			tools.dismissProgress();
			
			Bundle bundle = msg.getData();
			String message = bundle.getString(indexs_list.lookupKey202);
			if(message.length() == 0) return;

			if(tools.handleServerEvent(ChattingRoomPage.this, message, bundle, getResources().getString(R.string.title_main_msg))) {
				return;
			}
			
			// A fail result or "outofmemory" shows an error. Any other value is treated as the
			// uploaded image's reference and sent as chat content of type "1". The bitmap stays
			// alive during the upload and is recycled here once any result arrives.
			if(message.equals(indexs_list.kindImageUpload)) {	// 이미지 전송 결과를 처리합니다.
				String data = bundle.getString(indexs_list.lookupKey287);
				if(data.equals(indexs_list.fail)) {
					showToast(getResources().getString(R.string.chat_err_send_photo));
				}
				else if(data.equals("outofmemory")) {
					showToast(getResources().getString(R.string.chat_err_photo_size));
				}
				else {
					if(roomType != 0) {
						try {
							data = URLEncoder.encode(data, tools.charset);
						} catch (UnsupportedEncodingException e) {
							e.printStackTrace();
						}
						
						XmlRequestThread request = new XmlRequestThread(messageHandler, globals.serverUrl+indexs.keyCode124);
						request.addParam(indexs_list.lookupKey212, globals.myUserIndex);
						request.addParam(indexs_list.lookupKey213, globals.myUserKey);
						request.addParam(indexs_list.lookupKey301, userIndex);
						request.addParam(indexs_list.lookupKey220, "1");	// 1: image
						request.addParam(indexs_list.lookupKey221, data);
						request.addParam(indexs_list.lookupKey302, "chat");
						request.start();
					}
				}
				
				if(pendingPhoto != null) {
					pendingPhoto.recycle();
					pendingPhoto = null;
				}
			}
			else if(message.equals(indexs_list.tagSuccess)) {	// 비디오 전송 결과를 처리합니다.
				// Mirrors the image branch for the reply of VideoSendDialog, sending the returned
				// value as content type "2". There is no bitmap to free.
				String data = bundle.getString(indexs_list.lookupKey287);
				if(data.equals(indexs_list.fail)) {
					showToast(getResources().getString(R.string.chat_err_send_video));
				}
				else {
					if(roomType != 0) {
						try {
							data = URLEncoder.encode(data, tools.charset);
						} catch (UnsupportedEncodingException e) {
							e.printStackTrace();
						}
						
						XmlRequestThread request = new XmlRequestThread(messageHandler, globals.serverUrl+indexs.keyCode124);
						request.addParam(indexs_list.lookupKey212, globals.myUserIndex);
						request.addParam(indexs_list.lookupKey213, globals.myUserKey);
						request.addParam(indexs_list.lookupKey301, userIndex);
						request.addParam(indexs_list.lookupKey220, "2");	// 2: video
						request.addParam(indexs_list.lookupKey221, data);
						request.addParam(indexs_list.lookupKey302, "chat");
						request.start();
					}
				}
			}
			else if(message.equals(indexs_list.chatItem)) {	// 채팅 메시지를 받습니다.
				// Every numeric field arrives as a string, and Integer.parseInt throws on anything
				// that is not a number. Each item is saved first. It is also appended right away
				// only when mode equals modeShow, and other items reach the screen later through
				// the local page query.
				int chatIndex = Integer.parseInt(bundle.getString(indexs_list.chatIndex));
				String user = bundle.getString(indexs_list.lookupKey212);
				String sendTime = bundle.getString(indexs_list.sendTime);
				String content = bundle.getString(indexs_list.lookupKey221);
				int unread = Integer.parseInt(bundle.getString(indexs_list.unread));
				int myText = Integer.parseInt(bundle.getString(indexs_list.myText));
				int contentType = Integer.parseInt(bundle.getString(indexs_list.lookupKey220));
				int myContent = Integer.parseInt(bundle.getString(indexs_list.myContent));
				String mode = bundle.getString(indexs_list.mode);
				
				// 받은 메시지 내용을 DB에 저장합니다.
				ChatDatabaseHelper helper = new ChatDatabaseHelper(getBaseContext());
				if(helper.saveMessage(chatIndex, user, sendTime, myContent, unread, myText, contentType, content) == false) {
					saveFailed = true;
				}
				
				if(!saveFailed) {
					latestSavedId = chatIndex;
					if(firstSavedId == 0) {
						firstSavedId = chatIndex;
					}
				}
				helper.close();

				if(mode.equals(indexs_list.modeShow)) {
					addChatItem(false, chatIndex, user, sendTime, content, unread, contentType, (myContent == 1) ? true : false);
				}
			}
			else if(message.equals(indexs_list.chatItemsDone)) {	// 메시지 수신이 끝났습니다.
				// The read request covers the ids saved in this batch. For example, if items 120,
				// 119 and 118 are saved in that order, firstSavedId is 120 and latestSavedId is
				// 118, so the range runs from 118 to 120. Both ids then return to 0 for the next
				// batch.
				if(firstSavedId > 0) {	// 새로 저장된 메시지가 있으면 읽은 메시지 처리를 합니다.
					// 읽은 메시지 처리를 서버에 알립니다.
					XmlRequestThread request = new XmlRequestThread(messageHandler, globals.serverUrl+indexs.keyCode123);
					request.addParam(indexs_list.lookupKey212, globals.myUserIndex);
					request.addParam(indexs_list.lookupKey213, globals.myUserKey);
					request.addParam(indexs_list.targetIndex, userIndex);	// 읽을 사용자 번호
					request.addParam(indexs_list.readMode, indexs_list.readRange);	// 선택된 번호 사이의 메시지를 읽기 처리
					request.addParam(indexs_list.readFrom, String.valueOf(latestSavedId));	// 최근 번호에서
					request.addParam(indexs_list.readTo, String.valueOf(firstSavedId));	// 처음 저장된 번호까지
					request.start();
				}
				
				latestSavedId = 0;
				firstSavedId = 0;
				
				if(saveFailed) {
					showToast(getResources().getString(R.string.chat_err_save_msg));
				}

				// DB에 저장된 메시지를 읽어서 화면에 표시합니다.
				boolean updateView = (oldestMsgId == Integer.MAX_VALUE) ? true : false;
				{
					int messageCount = 0;
					ChatDatabaseHelper dbHelper = new ChatDatabaseHelper(ChattingRoomPage.this);
					SQLiteDatabase db = dbHelper.getWritableDatabase();

					// Picks this partner's rows older than oldestMsgId, newest first, up to
					// pageSize of them. Each row is prepended, so the oldest one ends on top and
					// oldestMsgId finishes at the smallest _id seen. With ids 1 to 45 stored, the
					// first page gives 45 to 16. The second page gives 15 to 1 and hides the
					// header. A third page gives no rows and shows the no-more toast.
					Cursor cursor = db.rawQuery(
						"SELECT * FROM t_msg WHERE user_index = ?" +
						" AND _id < " + oldestMsgId +
						" ORDER BY _id DESC LIMIT " + pageSize, new String[] { String.valueOf(userIndex) });
					
					while(cursor.moveToNext()) {
						int chatIndex = cursor.getInt(cursor.getColumnIndex("_id"));
						String user = cursor.getString(cursor.getColumnIndex(indexs_list.userIndex));
						String sendTime = cursor.getString(cursor.getColumnIndex(indexs_list.sendTime));
						String content = cursor.getString(cursor.getColumnIndex(indexs_list.content));
						int unread = cursor.getInt(cursor.getColumnIndex(indexs_list.unread));
						int myText = cursor.getInt(cursor.getColumnIndex(indexs_list.myText));
						int contentType = cursor.getInt(cursor.getColumnIndex(indexs_list.contentType));
						int myContent = cursor.getInt(cursor.getColumnIndex(indexs_list.myContent));

						addChatItem(true, chatIndex, user, sendTime, content, unread, contentType, (myContent == 1) ? true : false);
						oldestMsgId = chatIndex;
						
						messageCount++;
					}
					cursor.close();
					db.close();
					dbHelper.close();
					
					// A page smaller than pageSize is taken as the end of the history. A full page
					// shows the header again, even if no rows remain.
					if(messageCount < pageSize) {
						// 가져올 메시지가 없다고 판단하여 View more 버튼을 숨깁니다.
						loadMoreView.setVisibility(View.GONE);
						loadMoreView.findViewById(R.id.tv_list_more).setVisibility(View.GONE);
						
						if(messageCount == 0) {
							showToast(getResources().getString(R.string.toast_no_more));
						}
					}
					else {
						loadMoreView.setVisibility(View.VISIBLE);
						loadMoreView.findViewById(R.id.tv_list_more).setVisibility(View.VISIBLE);
					}
					
					// Inside the loop, a date's separator is only added when an older date turns
					// up. This adds the separator for the oldest date in the batch, unless the
					// first adapter item is already a separator for that date (rowType -1, same
					// content).
					if((messageCount > 0) && (firstDate != null) && (firstDate.length() > 0)) {
						// 목록의 첫 항목이 같은 날짜의 항목인지 확인합니다.
						boolean hasDateLine = false;
						if(chatAdapter.items.size() > 0) {
							ChatMessage first = chatAdapter.items.get(0);
							if(first.rowType == -1 && first.content.equals(firstDate)) {
								hasDateLine = true;
							}
						}
						if(hasDateLine == false) {
							chatAdapter.addItem(true, new ChatMessage(
								-1, indexs_list.noValue, -1, 0, 0, 0, indexs_list.noValue, firstDate, firstDate, true));
						}
					}
					chatAdapter.notifyDataSetChanged();
					
					if(updateView) {
						// 목록의 마지막 항목을 선택합니다.
						chatList.setSelection(chatAdapter.getCount()-1);
					}
				}
			}
			else if(message.equals(indexs_list.deleteBefore)) {	// DB에 저장된 메시지를 삭제합니다.
				// Deletes this partner's stored messages that come before the id sent by the
				// server.
				int lastToDelete = Integer.parseInt(bundle.getString(indexs_list.lookupKey287));
				ChatDatabaseHelper helper = new ChatDatabaseHelper(getBaseContext());
				
				helper.deleteMessagesBefore(userIndex, lastToDelete);
				helper.close();
			}
			else if(message.equals(indexs_list.sendResult)) {	// 메시지 전송 결과를 처리합니다.
				// One result value confirms the send, another opens NoPointDialog, and anything
				// else shows a failure toast.
				String result = bundle.getString(indexs_list.lookupKey287);
				if(result.equals(indexs_list.lookupKey327)) {
					showToast(getResources().getString(R.string.chat_sent_ok));
				}
				else if(result.equals(indexs_list.lookupKey343)) {
					NoPointDialog dialog = new NoPointDialog(ChattingRoomPage.this);
					dialog.show();
				}
				else {
					showToast(getResources().getString(R.string.chat_sent_fail));
				}
			}
			else if(message.equals(indexs_list.deleteResult)) {	// 채팅방 삭제 결과를 처리합니다.
				String result = bundle.getString(indexs_list.lookupKey287);
				// The room closes only on the success value, because the local rows and images
				// were already removed when the user confirmed.
				if(result.equals(indexs_list.lookupKey327)) {
					finish();
				}
				else {	// 삭제 실패 시 메시지
					showToast(getResources().getString(R.string.msg_delete_fail));
				}
			}
			else if(message.equals(indexs_list.reportResult)) {	// 사용자 신고 결과를 처리합니다.
				if(bundle.getString(indexs_list.lookupKey287).equals(indexs_list.lookupKey327)) {
					String text;
					// The report toast wording depends on whether this is room type 0.
					if(roomType == 0) {
						text = String.format(getResources().getString(R.string.chat_report_ok_2), partnerName);
					}
					else {
						text = String.format(getResources().getString(R.string.chat_report_ok), partnerName);
					}
					
					showToast(text);
				}
				else {
					showToast(getResources().getString(R.string.chat_report_fail));
				}
			}
			else if(message.equals(indexs_list.friendStatus)) {	// 친구(러버/블럭) 상태를 변경합니다.
				// 친구/러버/차단 상태에 따라 버튼을 토글합니다.
				friendType = Integer.parseInt(bundle.getString(indexs_list.lookupKey287));
				updateFriendButtons(true);
			}
			else if(message.equals(indexs_list.notice)) {	// 서버에서 출력할 메시지를 받습니다.
				// Shows the text, then starts a new blink thread, which leaves the notice hidden
				// when it ends.
				noticeText.setText(bundle.getString(indexs_list.lookupKey287));
				noticeText.setVisibility(View.VISIBLE);
				noticeThread = new NoticeBlinkThread();
				noticeThread.start();
			}
			else if(message.equals(indexs_list.noticeBlink)) {	// 메시지 텍스트를 깜박입니다.
				if(bundle.getString(indexs_list.lookupKey287).equals("visible")) {
					noticeText.setVisibility(View.VISIBLE);
				}
				else {
					noticeText.setVisibility(View.GONE);
				}
			}
			else if(message.equals(indexs_list.lookupKey342)) {
				// A success value does nothing here. The other values follow the same pattern as
				// the sendResult branch.
				if(bundle.getString(indexs_list.lookupKey287).equals(indexs_list.lookupKey327)) {
				}
				else if(bundle.getString(indexs_list.lookupKey287).equals(indexs_list.lookupKey343)) {
					NoPointDialog dialog = new NoPointDialog(ChattingRoomPage.this);
					dialog.show();
					
				}
				else {
					showToast(getResources().getString(R.string.sendmsg_send_fail));
				}
			}
			else if(message.equals(indexs_list.sentIndex)) {	// 전송된 메시지의 정보를 목록에 반영합니다.
				tools.dismissProgress();
				
				int chatIndex = Integer.parseInt(bundle.getString(indexs_list.itemIndex));
				String sendTime = bundle.getString(indexs_list.lookupKey287);

				// appendContent reports whether an item with this index changed, and the list
				// redraws only then.
				if(chatAdapter.appendContent(chatIndex, sendTime)) {
					chatAdapter.notifyDataSetChanged();
				}
			}
			else if(message.equals(indexs_list.videoCheck)) {	// 동영상 확인 결과를 처리합니다.
				String result = bundle.getString(indexs_list.lookupKey287);
				// The video picker opens only on the allowed value. The two other outcomes show
				// different errors.
				if(result.equals(indexs_list.videoAllowed)) {
					checkPermissionAndPick(REQ_GET_VIDEO);
				}
				else if(result.equals(indexs_list.lookupKey288)) {
					showToast(getResources().getString(R.string.chat_err_video_version));
				}
				else {
					showToast(getResources().getString(R.string.chat_err_video_version_to));
				}
			}
			else if(message.equals(indexs_list.onlyFirst)) {
				// Only "1" shows the text, and every other value hides it.
				if(bundle.getString(indexs_list.lookupKey287).equals("1")) {
					onlyFirstText.setVisibility(View.VISIBLE);
				}
				else {
					onlyFirstText.setVisibility(View.GONE);
				}
			}
			else if(message.equals(indexs_list.lookupKey203)) {	// 로그인 상태를 확인합니다.
				// One value is swapped for the not-logged-in string. Any other text from the
				// server is shown as it is.
				String data = bundle.getString(indexs_list.lookupKey287);
				if(data.equals(indexs_list.lookupKey288)) {
					data = getResources().getString(R.string.toast_not_login);
				}
				showToast(data);
			}
		}
	}

	////////////////////////////////////////////////////////////
	//
	// 선택된 이미지/비디오를 확인한 후 서버로 전송합니다.
	//
	@Override
	protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// A camera with no output file (below API 24) hands back only a thumbnail: the last branch.
		if(requestCode == REQ_GET_PHOTO || (requestCode == REQ_GET_CAMERA && tools.cameraImageFile != null)) {
			// The file from tools is used when a capture wrote one. Otherwise the URI returned by
			// the picker is used. Any earlier bitmap is recycled before a new one is decoded. A
			// null decode shows a memory toast and uploads nothing. ImageUploadThread posts its
			// result to messageHandler, which sends the chat message and dismisses the progress
			// dialog.
			if(resultCode != RESULT_OK) return;

			Uri imageLocation = null;
			if(tools.cameraImageFile != null) {
				imageLocation = Uri.fromFile(tools.cameraImageFile);
			}
			else {
				if (resultCode != RESULT_OK || data == null) {
					return;
				}
				imageLocation = data.getData();
			}
			
			if(imageLocation != null) {
				try {
					if(pendingPhoto != null) {
						pendingPhoto.recycle();
						pendingPhoto = null;
					}

					pendingPhoto = tools.decodeScaledBitmap(this, imageLocation);
					if(pendingPhoto == null) {
						Toast.makeText(this, getResources().getString(R.string.toast_err_photo_mem), Toast.LENGTH_SHORT).show();
						return;
					}
					
					new ImageUploadThread(this, messageHandler, globals.imageServerUrl+indexs.keyCode150, pendingPhoto).start();
					tools.showProgress(this, getResources().getString(R.string.wait_sending_photo));
				} catch(Exception e) {
					e.printStackTrace();
				}
			}
		}
		else if(requestCode == REQ_GET_VIDEO) {
			// The picked video's file path is read from the DATA column of the content resolver.
			// It is handed to VideoSendDialog, whose result comes back as tagSuccess. Any
			// exception, such as a null cursor, is caught and printed, and nothing is sent.
			if(resultCode == RESULT_OK && data != null) {
				try {
					Uri selectedImage = data.getData();
					Cursor cursor = getContentResolver().query(selectedImage, null, null, null, null);
					cursor.moveToFirst(); 
					 
					// 동영상 파일의 전체 경로
					String path = cursor.getString(cursor.getColumnIndex(MediaStore.Video.VideoColumns.DATA));
					cursor.close();
					
					VideoSendDialog dialog = new VideoSendDialog(this, messageHandler, globals.mediaServerUrl+indexs.keyCode151, path);
					dialog.show();
				} catch(Exception e) {
					e.printStackTrace();
				}
			}
		}
		else if(requestCode == REQ_GET_CAMERA) {
			// Clears any earlier bitmap, then uploads the bitmap taken from the "data" extra when
			// the result has extras.
			if(pendingPhoto != null) {
				pendingPhoto.recycle();
				pendingPhoto = null;
			}
			if(data != null) {
				Bundle extras = data.getExtras();
				if(extras != null) {
					pendingPhoto = (Bitmap) extras.get("data");
					new ImageUploadThread(this, messageHandler, globals.imageServerUrl+indexs.keyCode150, pendingPhoto).start();
					tools.showProgress(this, getResources().getString(R.string.wait_sending_photo));
				}
			}
		}
	}

	////////////////////////////////////////////////////////////
	//
	// 채팅방 화면을 초기화합니다.
	//
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The custom title must be requested before setContentView, and its layout can only be set
		// after it.
		requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
		setContentView(R.layout.chattingroom_page);

		getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.new_title);

		Bundle bundle = getIntent().getExtras();
		userIndex = bundle.getString(indexs_list.lookupKey212);
		partnerName = bundle.getString(indexs_list.lookupKey214);
		partnerGrade = bundle.getInt(indexs_list.lookupKey215);
		partnerBadge = bundle.getInt(indexs_list.lookupKey216);
		ownerId = bundle.getString(indexs_list.lookupKey217);
		roomType = bundle.getInt(indexs_list.lookupKey329);

		// 제목에 상대방 정보를 표시합니다.
		TextView title = (TextView) findViewById(R.id.tv_title);
		title.setText(tools.getNameGenderAgeText(this, partnerName, partnerGrade, partnerBadge));

		chatList = (ListView) findViewById(R.id.lv_chat);
		chatAdapter = new ChatAdapter(this, userIndex);
		
		if(roomType == 0) {	// 항상 가장 아래로 스크롤합니다.
			chatList.setTranscriptMode(ListView.TRANSCRIPT_MODE_ALWAYS_SCROLL);
		}
		else {			// 이전 기록을 가져오기 위한 버튼을 먼저 추가합니다.
			// The header is added before setAdapter, which older ListView versions require. NORMAL
			// transcript mode keeps the scroll position while older pages are prepended.
			loadMoreView = getLayoutInflater().inflate(R.layout.design_viewmore_item, null);
			chatList.addHeaderView(loadMoreView, noHeaderId, true);
			
			chatList.setTranscriptMode(ListView.TRANSCRIPT_MODE_NORMAL);
		}
		
		chatList.setAdapter(chatAdapter);
		chatList.setOnItemClickListener(itemClickListener);
		chatList.setOnItemLongClickListener(itemLongClickListener);
		chatList.setSelector(R.drawable.abc_bg_selector_null);	// 항목 선택 시 배경이 변하지 않도록 만듭니다.

		inputField = (EditText) findViewById(R.id.et_chat_Content);
		
		// Room type 0 gets a single-line field with a send action. In room type 1, only verified
		// users get the keyboard send action. The others must use the send button.
		if(roomType == 0) {
			inputField.setOnEditorActionListener(editorActionListener);
			inputField.setImeOptions(EditorInfo.IME_ACTION_SEND);
			inputField.setHorizontallyScrolling(true);
			inputField.setSingleLine(true);
			inputField.setMaxLines(1);
			inputField.setHint(getResources().getString(R.string.chat_input_hint_2));
		}
		else {
			if(globals.isVerified) {
				inputField.setOnEditorActionListener(editorActionListener);
				inputField.setImeOptions(EditorInfo.IME_ACTION_SEND);
			}
			else {
				inputField.setImeOptions(EditorInfo.IME_ACTION_NONE);
			}
			inputField.setHorizontallyScrolling(false);
			inputField.setSingleLine(false);
			inputField.setMaxLines(5);
			inputField.setHint(getResources().getString(R.string.chat_input_hint));
		}
		
		// 화면의 버튼을 설정합니다.
		deleteButton = (Button) findViewById(R.id.btn_chat_Del);
		deleteButton.setOnClickListener(deleteClickListener);

		friendButton = (Button) findViewById(R.id.btn_chat_Friend);
		friendButton.setOnClickListener(friendClickListener);
		
		loverButton = (Button) findViewById(R.id.btn_chat_AddLover);
		loverButton.setOnClickListener(loverClickListener);
		
		blockButton = (Button) findViewById(R.id.btn_chat_AddBlock);
		blockButton.setOnClickListener(blockClickListener);
		
		etcButton = (Button) findViewById(R.id.btn_chat_Etc);
		etcButton.setOnClickListener(etcClickListener);
		
		sendButton = (Button) findViewById(R.id.btn_chat_Send);
		sendButton.setOnClickListener(sendClickListener);

		// 친구/러버/블럭 상태를 표시하는 텍스트
		friendTypeText = (TextView) findViewById(R.id.tv_chat_FriendType);
		
		// 상단의 친구 설정 영역을 설정합니다.
		RelativeLayout layout = (RelativeLayout) findViewById(R.id.layout_chat_Upper);
		if(roomType == 0) {
			layout.setVisibility(View.GONE);
			friendType = 0;	// 친구가 아님 처리
		}
		else {
			layout.setVisibility(View.VISIBLE);
			// The friend bar exists only for room type 1, where the initial relationship comes
			// from the intent. Room type 0 is fixed to 0.
			friendType = bundle.getInt(indexs_list.lookupKey328);	// 0:없음, 1:러버, 2:블럭
			
			updateFriendButtons(false);
		}

		// 채팅방 상단의 공지사항 화면을 초기화합니다.
		noticeText = (MyTextView) findViewById(R.id.tv_chat_Notice);
		noticeText.setOutlineColor(Color.BLACK);
		noticeText.setOutlineRadius(3.0f);

		onlyFirstText = (TextView) findViewById(R.id.tv_chat_OnlyFirst);
		onlyFirstText.setText("");
		onlyFirstText.setVisibility(View.GONE);
		
		// The handler must exist before requestMessages, since every request posts its reply to
		// it.
		messageHandler = new ChatMessageHandler();
		IntentFilter eventFilter = new IntentFilter(globals.keyCode3);
		// On API 33 and up, the receiver is registered as not exported, so only broadcasts from
		// inside the app reach it.
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
			registerReceiver(eventReceiver, eventFilter, Context.RECEIVER_NOT_EXPORTED);
		}
		else {
			registerReceiver(eventReceiver, eventFilter);
		}
		
		if(roomType == 1) {	// 채팅 메시지를 요청합니다.
			requestMessages();
		}
		
		chatAdapter.notifyDataSetChanged();
		
		adBanner = new AdManager(this, R.id.layout_chat_Ad);

		// FLAG_SECURE keeps the window out of screenshots and the recent-apps preview while the
		// secureScreens setting is on.
		if(globals.secureScreens) {
			getWindow().addFlags(WindowManager.LayoutParams.FLAG_SECURE);
		}
	}

	@Override
	protected void onDestroy() {
		// Pairs with the registration in onCreate. The blink thread is interrupted before
		// super.onDestroy runs.
		unregisterReceiver(eventReceiver);
		
		if(roomType != 0) {
			if(refreshTimer != null) {
				refreshTimer.cancel();
			}
		}
		
		if(adBanner != null) {
			adBanner.destroyAds();
		}
		
		if(noticeThread != null) {
			noticeThread.interrupt();
		}
		
		super.onDestroy();
	}

	////////////////////////////////////////////////////////////
	//
	// 광고를 일시 정지합니다.
	//
	@Override
	protected void onPause() {
		if(adBanner != null) {
			adBanner.pauseAds();
		}
		
		super.onPause();
	}

	////////////////////////////////////////////////////////////
	//
	// 권한을 허용하거나 허용하지 않은 후 선택 창을 표시합니다.
	//
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		
		// The pick resumes only when every requested permission was granted, and a denial does
		// nothing. An empty permissions array gives a count of 0, which equals its length, so the
		// picker opens in that case too.
		int requestCount = 0;
		for(int i = 0 ; i < permissions.length ; i++) {
			if(grantResults[i] == PackageManager.PERMISSION_GRANTED) {
				requestCount++;
			}
		}
		if(requestCount == permissions.length) {
			if((requestCode == REQ_GET_PHOTO) || (requestCode == REQ_GET_VIDEO)) {
				startPickActivity(requestCode);
			}
			else if(requestCode == REQ_GET_CAMERA) {
				startCameraActivity(requestCode);
			}
		}
	}

	////////////////////////////////////////////////////////////
	//
	// 로그인 정보를 확인하고 광고를 다시 시작합니다.
	//
	@Override
	protected void onResume() {
		super.onResume();

		// 로그인 정보가 없으면 채팅방을 닫습니다.
		if(globals.myUserIndex.length() <= 0) {
			Toast.makeText(this, getResources().getString(R.string.toast_re_login), Toast.LENGTH_SHORT).show();
			finish();
			return;
		}
		
		if(adBanner != null) {
			adBanner.resumeAds();
		}
	}

	////////////////////////////////////////////////////////////
	//
	// 채팅방이 표시되었을 때 처리합니다.
	//
	@Override
	protected void onStart() {
		super.onStart();

		// acquireTimers here is paired with releaseTimers in onStop. While a room of type 1 is
		// visible, globals.serverMessage holds the partner's index, and onStop clears it.
		MainPage.acquireTimers();
		
		if(roomType == 1) {
			globals.serverMessage = userIndex;
		}
		
		if(adBanner != null) {
			adBanner.reloadSkAd();
		}
	}

	////////////////////////////////////////////////////////////
	//
	// 채팅방이 사라졌을 때 처리합니다.
	//
	@Override
	protected void onStop() {
		super.onStop();

		MainPage.releaseTimers();
		
		globals.serverMessage = "";
		
		if(adBanner != null) {
			adBanner.stopSkAd();
		}
	}
	
	////////////////////////////////////////////////////////////
	//
	// 입력창과 전송 버튼 이외의 곳을 터치했을 때 키보드를 숨김처리합니다.
	//
	@Override
	public boolean dispatchTouchEvent(MotionEvent event) {
		// On touch-down outside both the field and the send button, the keyboard is hidden and the
		// field loses focus. The send button is excluded so that tapping it does not hide the
		// keyboard first. The event is still dispatched normally afterwards.
		if(event.getAction() == MotionEvent.ACTION_DOWN) {
			if(inputField != null && inputField.isFocused()) {
				Rect outRect = new Rect();
				Rect outRect2 = new Rect();
				
				inputField.getGlobalVisibleRect(outRect);
				sendButton.getGlobalVisibleRect(outRect2);
				
				if(!outRect.contains((int)event.getRawX(), (int)event.getRawY()) &&
				   !outRect2.contains((int)event.getRawX(), (int)event.getRawY())) {
					InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
					imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0);
					inputField.clearFocus();
				}
			}
		}
	    
	    return super.dispatchTouchEvent(event);
	}

}
