/*
 * Shows a paged board of talk posts as either a list or a picture grid, with area filter buttons,
 * a write button, and long-press block or report dialogs. Each server call goes through an
 * XmlRequestThread that is given the shared ReceiveHandler, and handleMessage applies each reply
 * according to its key. Board items are appended one at a time to whichever adapter matches
 * viewMode, and a list-end reply sets nextPage and then either the list footer or the grid more
 * button. Filter, view-mode and write-result changes clear both adapters and reset nextPage to "0"
 * before calling requestBoard, so the reply refills from the first page. A successful report is
 * saved to ChatDatabaseHelper, and later items from that sender are skipped.
 */
package kr.co.cyvaria.chat;

import android.app.Activity;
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

public final class TalkFragment extends Fragment {

    /**
     * Static, so the chosen layout survives the fragment view being recreated; requestBoard sends
     * it as the view type, and incoming items go to the list adapter only while it equals
     * TYPE_TALK.
     */
    static int viewMode = TalkItemView.TYPE_TALK;
    /**
     * Static filter code sent with each board request: 0 for the all button, 1, 2 and 3 for the
     * area buttons, 10 for the mine button; onCreateView maps it back to a selected button, and
     * any other value selects the all button.
     */
    static int filterType = 0;
    /**
     * Read only by requestBoard, which sends "talk" for 1 and "market" for any other value.
     */
    int boardType = 1; // 1:talk, 2:market

    // list view
    ListView listView;
    /**
     * Backs the list view; removeItem returns whether a matching item was found, so
     * notifyDataSetChanged runs only after a real change.
     */
    SendMessageAdapter listAdapter;
    /**
     * Load-more row attached with FOOTER_VIEW as its data; requestBoard removes it, and the
     * list-end reply adds it back only when another page exists.
     */
    View footerView;

    // grid view
    GridView gridView;
    /**
     * Backs the grid view and receives items only while viewMode is not TYPE_TALK.
     */
    ReceiveMessageAdapter gridAdapter;
    /**
     * Created in onCreateView before the first request and passed to every XmlRequestThread, so
     * the replies are read in handleMessage.
     */
    ReceiveHandler handler;
    /**
     * Row id that the list reports for the footer, matched in itemClickListener to request the
     * next page.
     */
    private final long FOOTER_VIEW = -1;
    Button moreButton;
    ImageView listViewIcon;
    ImageView gridViewIcon;

    Button allButton;
    Button localButton;
    Button townButton;
    Button mineButton;
    Button nearButton;
    Button writeButton;

    Switch reportSwitch;

    /**
     * Grid-mode paging flag: cleared by requestBoard, set true by the list-end reply only when a
     * next page number comes back, and read by the grid scroll listener to show moreButton.
     */
    boolean hasMore;
    /**
     * Page cursor sent with each request; "0" asks for the first page, and the list-end reply
     * replaces it with the server's value, where "-1" means there are no more pages.
     */
    String nextPage = "0";

    OkCancelDialog blockDialog;
    /**
     * Owner number of the long-pressed item, sent as the block target when the block dialog's OK
     * is pressed.
     */
    String blockReceiverNo = "";

    OkCancelDialog reportDialog;
    /**
     * Item number to remove from the adapter on screen once the report reply reports success.
     */
    String senderReportNo = "";
    /**
     * Sender number sent as the report target and, on success, stored in ChatDatabaseHelper so
     * that sender's later board items are skipped.
     */
    String blockSenderNo = "";

    OkCancelDialog eventDialog;

    /**
     * Registered in onCreateView and unregistered in onDestroyView, so it acts only while the view
     * exists; it reads a command from the intent extras and either deletes an item or opens the
     * report dialog.
     */
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public final void onReceive(Context context, Intent intent) {
            String action = intent.getExtras().getString(indexs_list.lookupKey202);
            String receiver = intent.getExtras().getString(indexs_list.extraUserId);
            String sender = intent.getExtras().getString(indexs_list.extraUserId + "2");

            // Delete removes the item whose number matches the receiver extra, from the adapter of
            // the current view mode only.
            if (action.equals(indexs_list.commandDeleteTalk)) {
                if (viewMode == TalkItemView.TYPE_TALK) {
                    if (listAdapter.removeItem(receiver)) {
                        listAdapter.notifyDataSetChanged();
                    }
                } else {
                    if (gridAdapter.removeItem(receiver)) {
                        gridAdapter.notifyDataSetChanged();
                    }
                }
            } else if (action.equals(indexs_list.commandReport)) {
                // Only one report dialog is kept open; an earlier one is closed before the fields
                // it relies on are overwritten.
                if (reportDialog != null && reportDialog.isShowing()) {
                    reportDialog.dismiss();
                }

                // Same field assignments as the long-press report path, so reportDialogListener
                // and the report result branch behave the same for both sources.
                senderReportNo = receiver;
                blockSenderNo = sender;

                reportDialog = new OkCancelDialog(getContext());
                reportDialog.setTitle(getResources().getString(R.string.report_title));
                reportDialog.setMessage(getResources().getString(R.string.report_board));

                reportDialog.setOkText(getResources().getString(R.string.report_button));
                reportDialog.setOnButtonListener(reportDialogListener);
                reportDialog.show();
            }
        }
    };

    // filter button
    private View.OnClickListener filterClickListener = new View.OnClickListener() {
        // Clears both adapters and resets paging before the request so the reply refills from the
        // first page; only the adapter on screen is notified because the other one is hidden.
        @Override
        public final void onClick(View v) {
            listAdapter.clearItems();
            gridAdapter.clearItems();

            if (viewMode == TalkItemView.TYPE_TALK) {
                listAdapter.notifyDataSetChanged();
            } else {
                gridAdapter.notifyDataSetChanged();
            }

            nextPage = "0";

            // Every filter button is deselected first so only the clicked one ends up selected.
            allButton.setSelected(false);
            localButton.setSelected(false);
            townButton.setSelected(false);
            nearButton.setSelected(false);
            mineButton.setSelected(false);

            switch (v.getId()) {
                case R.id.btn_barod_SubAll:
                    allButton.setSelected(true);

                    filterType = 0; // All
                    break;
                case R.id.btn_barod_SubLocal:
                    localButton.setSelected(true);

                    filterType = 1;  // 지역
                    break;
                case R.id.btn_barod_SubTown:
                    townButton.setSelected(true);

                    filterType = 2;  // 동네
                    break;
                case R.id.btn_barod_SubNear:
                    nearButton.setSelected(true);

                    filterType = 3;  // 근처
                    break;
                case R.id.btn_barod_SubMine:
                    mineButton.setSelected(true);

                    filterType = 10;  // 내글
                    requestBoard();
                    return;
                // An unknown id returns after the clearing above, so no request is sent.
                default:
                    return;
            }

            requestBoard();
        }
    };

    // view mode
    private View.OnClickListener viewModeClickListener = new View.OnClickListener() {
        // Switching layout clears both adapters, resets the page and unchecks the report switch,
        // then reloads in the new mode.
        @Override
        public final void onClick(View v) {
            listAdapter.clearItems();
            gridAdapter.clearItems();

            nextPage = "0";

            reportSwitch.setChecked(false);

            switch (v.getId()) {
                case R.id.btn_view_list:
                    listViewIcon.setImageResource(R.drawable.abc_bg_mtrl_btn_view_list_s);
                    gridViewIcon.setImageResource(R.drawable.abc_bg_btn_view_grid);

                    listView.setVisibility(View.VISIBLE);
                    gridView.setVisibility(View.GONE);

                    listAdapter.notifyDataSetChanged();
                    gridAdapter.notifyDataSetChanged();

                    // viewMode is set before requestBoard runs, because requestBoard sends it as
                    // the view type and handles the list footer only in list mode.
                    viewMode = TalkItemView.TYPE_TALK;
                    break;
                case R.id.btn_view_grid:
                    listViewIcon.setImageResource(R.drawable.abc_bg_btn_view_list);
                    gridViewIcon.setImageResource(R.drawable.abc_bg_mtrl_btn_view_grid_select);

                    listView.setVisibility(View.GONE);
                    gridView.setVisibility(View.VISIBLE);

                    listAdapter.notifyDataSetChanged();
                    gridAdapter.notifyDataSetChanged();

                    viewMode = TalkItemView.TYPE_PICTURE;
                    break;
                default:
                    return;
            }

            requestBoard();
        }
    };

    // report switch
    private View.OnClickListener reportSwitchListener = new View.OnClickListener() {
        @Override
        public final void onClick(View v) {
            // While checked, the switch title in MainPage's layout is shown in bold; the list is
            // then redrawn so its rows can reflect the new state.
            switch (v.getId()) {
                case R.id.switch_report:
                    TextView tvSwitchTitle = (TextView) MainPage.reportSwitchLayout.findViewById(R.id.tv_switch_title);
                    tvSwitchTitle.setTypeface(reportSwitch.isChecked() ? Typeface.DEFAULT_BOLD : Typeface.DEFAULT);

                    listAdapter.notifyDataSetChanged();
                    break;
            }
        }
    };

    // write button
    private View.OnClickListener writeClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Request code 100 is matched in onActivityResult, which reloads the board when the
            // write page returns RESULT_OK.
            Intent intent = new Intent(getActivity(), TalkWritePage.class);
            startActivityForResult(intent, 100);
        }
    };

    // list item view의 컨텐츠 영조 클릭시 메시지 처리
    // on click
    private AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public final void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // A tap on the load-more footer, whose row id equals FOOTER_VIEW (-1), requests the
            // next page using the current nextPage.
            if (id == FOOTER_VIEW) {
                requestBoard();
                return;
            }

            // The position toast appears only when autoLogin is false.
            if (!globals.autoLogin) {
                Toast.makeText(getActivity(), "SELECT: " + position, Toast.LENGTH_SHORT).show();
            }
        }
    };

    // on long click
    private AdapterView.OnItemLongClickListener itemLongClickListener = new AdapterView.OnItemLongClickListener() {
        @Override
        public final boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
            if (!globals.autoLogin) {
                Toast.makeText(getActivity(), "LONG SELECT: " + position, Toast.LENGTH_SHORT).show();
            }

            // A long press on the footer is not consumed.
            if (footerView == view) {
                return false;
            }

            // Only list mode opens a dialog: users at level 5 or above get the block dialog and
            // others get the report dialog, while grid long presses return false.
            if (viewMode == TalkItemView.TYPE_TALK) {
                if (globals.userLevel >= 5) {
                    if (blockDialog != null && blockDialog.isShowing()) {
                        blockDialog.dismiss();
                    }

                    ChatItem data = (ChatItem) listAdapter.getItem(position);
                    // Stores the item's owner number for blockDialogListener to send.
                    blockReceiverNo = data.ownerId;

                    blockDialog = new OkCancelDialog(view.getContext());
                    blockDialog.setTitle("Block");
                    blockDialog.setMessage("[" + data.name + "]");

                    blockDialog.setOkText("Block");
                    blockDialog.setOnButtonListener(blockDialogListener);
                    blockDialog.show();
                } else {
                    if (reportDialog != null && reportDialog.isShowing()) {
                        reportDialog.dismiss();
                    }

                    ChatItem item = (ChatItem) listAdapter.getItem(position);

                    // userId holds the board item number (set from keyBoardNo in handleMessage)
                    // and ownerId holds the sender number, matching what the report result branch
                    // expects.
                    senderReportNo = item.userId;
                    blockSenderNo = item.ownerId;

                    reportDialog = new OkCancelDialog(view.getContext());
                    reportDialog.setTitle(getResources().getString(R.string.report_title));
                    reportDialog.setMessage(getResources().getString(R.string.report_board));

                    reportDialog.setOkText(getResources().getString(R.string.report_button));
                    reportDialog.setOnButtonListener(reportDialogListener);
                    reportDialog.show();
                }

                // Returning true consumes the long press, so no item click follows.
                return true;
            }

            return false;
        }
    };

    // write confirm dialog
    private OkCancelDialog.OnButtonClickListener writeDialogListener = new OkCancelDialog.OnButtonClickListener() {
        @Override
        public final void onButtonClick(View view) {
            // OK on the event dialog opens the write page with the same request code as the write
            // button; either button closes the dialog.
            if (view.getId() == R.id.btn_dlg_OkCancelOk) {
                Intent intent = new Intent(getActivity(), TalkWritePage.class);
                startActivityForResult(intent, 100);
            }

            eventDialog.dismiss();
        }
    };

    // block dialog
    private OkCancelDialog.OnButtonClickListener blockDialogListener = new OkCancelDialog.OnButtonClickListener() {
        @Override
        public final void onButtonClick(View view) {
            // Sends the block request with the stored owner number as keyBlockNo; the dialog
            // closes on either button.
            if (view.getId() == R.id.btn_dlg_OkCancelOk) {
                String uri = globals.serverUrl + indexs.keyCode111;
                XmlRequestThread thread = new XmlRequestThread(handler, uri);

                thread.addParam(indexs_list.lookupKey212, globals.myUserIndex);
                thread.addParam(indexs_list.lookupKey213, globals.myUserKey);
                thread.addParam(indexs_list.keyBlockNo, blockReceiverNo);
                thread.addParam(indexs_list.lookupKey202, "block");
                thread.start();
            }

            blockDialog.dismiss();
        }
    };

    // report dialog listenr
    private OkCancelDialog.OnButtonClickListener reportDialogListener = new OkCancelDialog.OnButtonClickListener() {
        @Override
        public final void onButtonClick(View view) {
            // Shows loading, then sends the report only if the nickname URL-encodes; the reply
            // arrives as reportResult, which removes the item and records the sender. The dialog
            // closes on either button.
            if (view.getId() == R.id.btn_dlg_OkCancelOk) {
                tools.showLoading(getActivity());
                String encodedNickname = null;

                try {
                    encodedNickname = URLEncoder.encode(globals.myNickname, tools.charset);
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }

                if (encodedNickname != null) {
                    String uri = globals.serverUrl + indexs.keyCode138;
                    XmlRequestThread thread = new XmlRequestThread(handler, uri);

                    thread.addParam(indexs_list.lookupKey212, globals.myUserIndex);
                    thread.addParam(indexs_list.lookupKey213, globals.myUserKey);
                    thread.addParam(indexs_list.reporterName, encodedNickname);

                    thread.addParam(indexs_list.keyReportType, "2");
                    thread.addParam(indexs_list.reportedIndex, blockSenderNo); // 신고대상
                    thread.addParam(indexs_list.keyCategory, "talk"); // board type

                    thread.start();
                }
            }

            reportDialog.dismiss();
        }
    };

    // 대화 게시판 리스트 요청
    private void requestBoard() {
        // Shows loading, which the list-end, reply or error branches dismiss, and then builds one
        // request from the current view mode, filter and page.
        tools.showLoading(getActivity());

        // 보기 형태 변경시 list view 는 클리어한다.
        if (viewMode == TalkItemView.TYPE_TALK) {
            // The footer is removed before each request and added back by the list-end reply only
            // when another page exists, so it is absent while loading.
            listView.removeFooterView(footerView);
            listAdapter.notifyDataSetChanged();
        }

        int fType = filterType;

        // Also hides the grid more button until the reply decides whether a next page exists.
        hasMore = false; // grid view 에서 moreButton 활성화 위해 사용
        if (moreButton.getVisibility() != View.GONE) {
            moreButton.setVisibility(View.GONE);
        }

        String uri = globals.serverUrl + indexs.keyCode105;
        XmlRequestThread thread = new XmlRequestThread(handler, uri);

        thread.addParam(indexs_list.lookupKey212, globals.myUserIndex);
        thread.addParam(indexs_list.lookupKey213, globals.myUserKey);

        thread.addParam(indexs_list.keyBoardType, boardType == 1 ? "talk" : "market");  // board type
        thread.addParam(indexs_list.keyViewType, "" + viewMode);  // view type
        thread.addParam(indexs_list.keyFilterType, "" + fType); // filter type
        thread.addParam(indexs_list.keyNextPage, "" + nextPage); // next page

        thread.addParam(indexs_list.lookupKey223, "" + globals.latitude); // 위도
        thread.addParam(indexs_list.lookupKey224, "" + globals.longitude); // 경도

        // The level parameter is sent only for users at level 5 or above.
        if (globals.userLevel >= 5) {
            thread.addParam(indexs_list.keyLevel, "" + globals.userLevel);
        }

        // paused 된 상태
        if (globals.isPaused) {
            thread.addParam(indexs_list.keyPaused, "1");
        }

        thread.start();
    }

    // receive handler class
    public final class ReceiveHandler extends Handler {
        /**
         * Runs on the thread that created the handler, which is the main thread because it is
         * created in onCreateView, so adapter and view changes here happen on the UI thread.
         */
        @Override
        public final void handleMessage(Message msg) {
            Bundle b = msg.getData();
            String key = b.getString(indexs_list.lookupKey202);
            // Replies with an empty key are ignored.
            if (key.length() == 0) {
                return;
            }

            // Replies that arrive after the fragment is detached are dropped, because getResources
            // and getContext below need an attached fragment.
            if (!isAdded()) {
                return;
            }

            // Shared dialog events are handled by tools, and processing stops here when it returns
            // true.
            if (tools.handleDialogEvent(getActivity(), key, b)) {
                return;
            }

            // key 값 분석 들어감
            if (key.equals(indexs_list.cmdBoardItem)) {
                String nickName, content;

                {
                    // The sender number is parsed as an int to query ChatDatabaseHelper, and the
                    // helper is closed right after; items from a sender already stored as reported
                    // for "talk" are skipped.
                    String no = b.getString(indexs_list.lookupKey212);
                    ChatDatabaseHelper helper = new ChatDatabaseHelper(getContext());
                    boolean isBlocking = helper.hasUserReport(Integer.valueOf(no), "talk");
                    helper.close(); // db 닫음

                    if (isBlocking) {
                        return;
                    }
                }

                nickName = b.getString(indexs_list.keyImageFile);
                content = b.getString(indexs_list.keyFileCode);

                // 발신자 번호 비교(내 번호인지 남의 번호인지)
                String no = b.getString(indexs_list.lookupKey212);
                // Items posted by the current user get hasButton set.
                boolean isMyNumber = no.equals(globals.myUserIndex);

                ChatItem item = new ChatItem();
                item.userId = b.getString(indexs_list.keyBoardNo);
                item.ownerId = no;

                item.hasButton = isMyNumber; // 발신자 체크
                item.content = b.getString(indexs_list.lookupKey406); // 게시물 제목
                item.distance = b.getString(indexs_list.keyMessage); // distance shown after the name
                item.name = b.getString(indexs_list.keyNickName); // 닉네임
                item.gender = Integer.parseInt(b.getString(indexs_list.keyViewCount)); // gender, as setNickname reads it
                item.age = Integer.parseInt(b.getString(indexs_list.keyReplyCount)); // age
                item.time = b.getString(indexs_list.keyWriteTime); // 메시지 시간
                item.photo = content; // profile photo file
                item.picture = nickName; // 이미지 파일 (post picture)
                // GPS 정보
                if (globals.userLevel >= 10) {
                    // Coordinates are parsed only for users at level 10 or above; otherwise they
                    // are left unset here.
                    double lat = Double.parseDouble(b.getString(indexs_list.lookupKey223));
                    double lng = Double.parseDouble(b.getString(indexs_list.lookupKey224));

                    item.latitude = lat;
                    item.longitude = lng;
                }

                // Each item is appended as it arrives to the adapter of the current view mode and
                // redrawn at once.
                if (viewMode == TalkItemView.TYPE_TALK) {
                    listAdapter.items.add(item);
                    listAdapter.notifyDataSetChanged();
                } else {
                    gridAdapter.items.add(item);
                    gridAdapter.notifyDataSetChanged();
                }
            } else if (key.equals(indexs_list.cmdBoardListEnd)) {
                tools.dismissProgress();
                // The returned value becomes the cursor for the next requestBoard call, for
                // example a tap on the footer or the more button.
                nextPage = b.getString(indexs_list.lookupKey287);

                if (viewMode == TalkItemView.TYPE_TALK) {
                    // In list mode, "0" and "-1" leave the footer off, with a toast for "-1"; any
                    // other value, such as "3", adds the footer once, and getFooterViewsCount
                    // keeps a second copy from being added.
                    if (nextPage.equals("0")) {
                        listView.removeFooterView(footerView);
                    } else if (nextPage.equals("-1")) {
                        listView.removeFooterView(footerView);
                        showToast(getResources().getString(R.string.toast_no_more));
                    } else if (listView.getFooterViewsCount() <= 0) {
                        listView.addFooterView(footerView, FOOTER_VIEW, true);
                    }

                    listAdapter.notifyDataSetChanged();
                } else {
                    // 결과값 확인 0:아무것도 없음, -1:페이지 끝, 나머지:다음 페이지 넘버
                    hasMore = false;
                    // In grid mode, hasMore turns true only for a real page number such as "2",
                    // which lets the scroll listener show moreButton at the bottom; "0" and "-1"
                    // leave it false.
                    if (!nextPage.equals("0")) {
                        if (nextPage.equals("-1")) {
                            showToast("더 이상 없습니다.");
                        } else {
                            hasMore = true;
                        }
                    }

                    gridAdapter.notifyDataSetChanged();
                }

            } else if (key.equals(indexs_list.cmdMapKey)) {
                // Only stores the map key globally; no view changes here.
                globals.mapKey = b.getString(indexs_list.lookupKey287);
            } else if (key.equals(indexs_list.cmdBoardReply)) {
                // 해당 게시물의 제목 뒤에 받은 내용을 붙인다.
                tools.dismissProgress();
                // In list mode only, the reply text is appended on a new line to the first item
                // whose userId matches, e.g. "Hi" and "ok" give "Hi\nok"; the list is redrawn only
                // if a match was found.
                if (viewMode == TalkItemView.TYPE_TALK) {
                    String itemNo = b.getString(indexs_list.keyItemNo);
                    String text = b.getString(indexs_list.lookupKey287);

                    boolean needRefresh = false;
                    for (int i = 0; i < listAdapter.items.size(); i++) {
                        if (listAdapter.items.get(i).userId.equals(itemNo)) {
                            String title = listAdapter.items.get(i).content;
                            listAdapter.items.get(i).content = title + "\n" + text;
                            needRefresh = true;
                            break;
                        }
                    }
                    if (needRefresh) {
                        listAdapter.notifyDataSetChanged();
                    }
                }
            } else if (key.equals(indexs_list.reportResult)) {
                // 신고/차단 데이터 처리 들어감
                tools.dismissProgress();
                String result = b.getString(indexs_list.lookupKey287);

                // On success, the reported item is removed from the adapter on screen using
                // senderReportNo, and blockSenderNo is stored so that sender's later board items
                // are dropped.
                if (result.equals(indexs_list.lookupKey327)) {
                    // 성공 했으면 대화방에서 제목 제거
                    showToast(getResources().getString(R.string.report_ok));
                    if (viewMode == TalkItemView.TYPE_TALK) {
                        if (listAdapter.removeItem(senderReportNo)) {
                            listAdapter.notifyDataSetChanged();
                        }
                    } else {
                        if (gridAdapter.removeItem(senderReportNo)) {
                            gridAdapter.notifyDataSetChanged();
                        }
                    }

                    {
                        ChatDatabaseHelper helper = new ChatDatabaseHelper(getContext());
                        helper.addUserReport(Integer.valueOf(blockSenderNo), "talk");
                        helper.close();
                    }
                } else {
                    // 실패했으면 토스트 메시지 출력
                    showToast(getResources().getString(R.string.chat_report_fail));
                }
            } else if (key.equals(indexs_list.cmdBlock)) {
            } else if (key.equals(indexs_list.lookupKey203)) {
                tools.dismissProgress();

                // error 로 리턴한 키값 처리
                String value = b.getString(indexs_list.lookupKey287);
                // One specific error value is replaced by the not-logged-in message; any other
                // value is shown as given.
                if (value.equals(indexs_list.lookupKey288)) {
                    value = getResources().getString(R.string.toast_not_login);
                }

                showToast(value);
            }
        }

    }

    public final void showToast(String msg) {
        // Skips null messages and the case where the fragment has no activity, since a toast needs
        // a context.
        if (msg != null && getActivity() != null) {
            Toast.makeText(getActivity(), msg, Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public final void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public final void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Only request code 100, sent by the write button or the event dialog, is handled; a
        // successful write clears both lists and reloads from the first page.
        switch (requestCode) {
            case 100:
                if (resultCode == Activity.RESULT_OK) {
                    listAdapter.clearItems();
                    gridAdapter.clearItems();

                    nextPage = "0";
                    requestBoard();
                }
                break;
        }
    }

    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Builds the views, restores the filter and view-mode selection from the static fields,
        // wires the listeners, registers the broadcast receiver, and then sends the first request
        // with nextPage "0".
        View rootView = inflater.inflate(R.layout.talk_screen, container, false);

        // 버튼 초기화
        allButton = (Button) rootView.findViewById(R.id.btn_barod_SubAll);
        localButton = (Button) rootView.findViewById(R.id.btn_barod_SubLocal);
        townButton = (Button) rootView.findViewById(R.id.btn_barod_SubTown);
        nearButton = (Button) rootView.findViewById(R.id.btn_barod_SubNear);
        mineButton = (Button) rootView.findViewById(R.id.btn_barod_SubMine);

        // 버튼 리스너 등록
        allButton.setOnClickListener(filterClickListener);
        localButton.setOnClickListener(filterClickListener);
        townButton.setOnClickListener(filterClickListener);
        nearButton.setOnClickListener(filterClickListener);
        mineButton.setOnClickListener(filterClickListener);

        allButton.setSelected(false);
        localButton.setSelected(false);
        townButton.setSelected(false);
        nearButton.setSelected(false);
        mineButton.setSelected(false);

        // Restores the selected filter button from the static filterType.
        switch (filterType) {
            case 1: // 지역
                localButton.setSelected(true);
                break;
            case 2: // 동네
                townButton.setSelected(true);
                break;
            case 3: // 근처
                nearButton.setSelected(true);
                break;
            case 10: // 내글
                mineButton.setSelected(true);
                break;
            default:
                allButton.setSelected(true);
                break;
        }

        // The view-mode icons and the report switch belong to MainPage and are reached through its
        // static fields; setting listeners here replaces any earlier ones on those views.
        listViewIcon = MainPage.listViewButton;
        gridViewIcon = MainPage.gridViewButton;
        reportSwitch = MainPage.reportSwitch;

        // 보기 형태 변경 리스너 등록
        listViewIcon.setOnClickListener(viewModeClickListener);
        gridViewIcon.setOnClickListener(viewModeClickListener);
        reportSwitch.setOnClickListener(reportSwitchListener);

        if (viewMode == TalkItemView.TYPE_TALK) {
            listViewIcon.setImageResource(R.drawable.abc_bg_mtrl_btn_view_list_s);
            gridViewIcon.setImageResource(R.drawable.abc_bg_btn_view_grid);
        } else {
            listViewIcon.setImageResource(R.drawable.abc_bg_btn_view_list);
            gridViewIcon.setImageResource(R.drawable.abc_bg_mtrl_btn_view_grid_select);
        }

        // 글쓰기 버튼 리스너 등록
        writeButton = (Button) rootView.findViewById(R.id.btn_barod_SubWrite);
        writeButton.setOnClickListener(writeClickListener);

        // grid vjew more btn
        moreButton = (Button) rootView.findViewById(R.id.btn_barod_GridMore);
        moreButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                requestBoard();
            }
        });

        // 리시버 핸들러 생성
        handler = new ReceiveHandler();
        // Paired with the unregister call in onDestroyView; registering once per created view
        // keeps the two calls balanced.
        getActivity().registerReceiver(receiver, new IntentFilter(globals.keyCode3));

        // list view 생성
        listView = (ListView) rootView.findViewById(R.id.board_list);
        listAdapter = new SendMessageAdapter(getActivity());
        footerView = getActivity().getLayoutInflater().inflate(R.layout.design_viewmore_item, null);

        // The footer is added before setAdapter, as older ListView releases require.
        listView.addFooterView(footerView, FOOTER_VIEW, true);
        listView.setAdapter(listAdapter);
        listView.setOnItemClickListener(itemClickListener);
        listView.setOnItemLongClickListener(itemLongClickListener);
        listView.setSelector(R.drawable.abc_bg_selector_n);

        // grid view 생성
        gridView = (GridView) rootView.findViewById(R.id.board_grid);
        gridAdapter = new ReceiveMessageAdapter(getActivity());
        gridView.setAdapter(gridAdapter);
        gridView.setOnItemClickListener(itemClickListener);
        hasMore = false;

        gridView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                // Shows moreButton only when the last item is in view and a next page exists; e.g.
                // first 12 plus 8 visible equals a total of 20 with hasMore true shows it, and any
                // other case hides it.
                if (firstVisibleItem + visibleItemCount == totalItemCount && hasMore == true) {
                    // 마지막 데이터가 화면에 다 나옴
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

        if (viewMode == TalkItemView.TYPE_TALK) {
            listView.setVisibility(View.VISIBLE);
            gridView.setVisibility(View.GONE);
        } else {
            listView.setVisibility(View.GONE);
            gridView.setVisibility(View.VISIBLE);
        }

        // Resets paging so the first request of each new view starts at page 0.
        nextPage = "0";
        requestBoard();

        // A positive connectCount shows the event dialog once with the formatted count, then
        // resets the count to 0 so the next view does not show it again.
        if (globals.connectCount > 0) {
            if (eventDialog != null && eventDialog.isShowing()) {
                eventDialog.dismiss();
            }

            eventDialog = new OkCancelDialog(getActivity());
            eventDialog.setTitle(getResources().getString(R.string.talk_event_title));

            String format = getResources().getString(R.string.talk_event_content);
            String description = String.format(format, tools.intFormat.format(globals.connectCount));
            eventDialog.setMessage(description);
            eventDialog.setOnButtonListener(writeDialogListener);
            eventDialog.show();

            globals.connectCount = 0;
        }

        return rootView;
    }

    @Override
    public final void onDestroyView() {
        // Unregisters the receiver registered in onCreateView before the view is torn down.
        getActivity().unregisterReceiver(receiver);
        super.onDestroyView();
    }

    @Override
    public final void onPause() {
        super.onPause();
    }

    @Override
    public final void onResume() {
        super.onResume();
    }

    @Override
    public final void onStart() {
        super.onStart();
    }
}
