/*
 * Builds one row of a talk (post) list, either as a list item (TYPE_TALK) or as a grid tile
 * (TYPE_PICTURE), from a ChatItem passed to the constructor. The constructor inflates the layout
 * for the chosen type, binds the views, wires the click handlers and then fills the views through
 * setNickname, setPicture, setPhoto and setButton. Clicks on the name, age or action button first
 * go through handleBlockCheck, which sends a report broadcast while MainPage.reportSwitch is
 * checked. Otherwise they open a message dialog or a delete dialog, and confirming a delete sends
 * a server request and a broadcast. The userId and ownerId fields are shared by every handler and
 * must be set before setButton runs.
 */
package kr.co.cyvaria.chat;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

/********************************************************************
 게시글 리스트용 테이블 뷰
 ********************************************************************/
public final class TalkItemView extends LinearLayout  {
    /**
     * Values for the constructor's type argument and for viewType. Any value other than TYPE_TALK
     * selects the grid layout, because the constructor only tests for TYPE_TALK.
     */
    public static int TYPE_TALK = 0;
    public static int TYPE_PICTURE = 1;

    private TextView timeView;
    private TextView nickView;
    private TextView distanceView;
    private TextView locationView;
    private TextView contentView;
    private TextView sexAgeView;
    private Button messageButton;
    private MyNetworkImageView pictureView;
    /**
     * Poster profile image, shown only while globals.hasPermission is true and globals.isPaused is
     * false.
     */
    private MyNetworkImageView photoView;

    Context context;
    /**
     * Compared with globals.myUserIndex to tell the user's own posts apart. The values "0" and "2"
     * also change the button's behaviour.
     */
    private String ownerId;
    private String userId;
    /**
     * Full name, gender and age text built by setNickname before any truncation. The message
     * dialog opened by the action button uses it as the receiver label.
     */
    private String message;
    private String photoUrl;
    /**
     * When true, setNickname shortens names longer than 10 characters.
     */
    private boolean truncateName = false;
    private int viewType = TalkItemView.TYPE_TALK;
    /**
     * File name of the posted picture. Every method that reads it calls equals on it directly.
     */
    private String pictureUrl;
    /**
     * Kept in a field so deleteListener can dismiss the same dialog that the click handler opened.
     */
    OkCancelDialog deleteDialog;

/*** 생성자******************************************************************************/
    public TalkItemView(Context context, ChatItem item, int type) {
        super(context);

        this.context = context;
        viewType = type;

        LayoutInflater inflater = (LayoutInflater) context.getSystemService(
                Context.LAYOUT_INFLATER_SERVICE);

        // The two layouts use different view ids. Only the grid layout has a separate sex and age
        // view, and only the list layout has a location view, so each view that the other layout
        // lacks stays null.
        if (viewType == TalkItemView.TYPE_TALK) {
            inflater.inflate(R.layout.design_talk_listitem, this, true);
            pictureView = (MyNetworkImageView) findViewById(R.id.iv_picture);
            contentView = (TextView) findViewById(R.id.tv_content);
            timeView = (TextView) findViewById(R.id.tv_time);
            photoView = (MyNetworkImageView) findViewById(R.id.iv_board_Photo);
            nickView = (TextView) findViewById(R.id.tv_nick_sex_age);
            distanceView = (TextView) findViewById(R.id.tv_distance);
            locationView = (TextView) findViewById(R.id.tv_location);
            messageButton = (Button) findViewById(R.id.btn_msg_send);

            // The location stays hidden unless userLevel reaches 10. See
            // updateLocationVisibility.
            locationView.setVisibility(View.GONE);
            pictureView.setCornerRadius(15);
            photoView.setCornerRadius(15);
        }
        else {
            inflater.inflate(R.layout.design_talklist_grid, this, true);
            pictureView = (MyNetworkImageView) findViewById(R.id.iv_picture_Picture);
            contentView = (TextView) findViewById(R.id.tv_picture_content);
            timeView = (TextView) findViewById(R.id.tv_picture_Time);
            photoView = (MyNetworkImageView) findViewById(R.id.iv_picture_Photo);
            nickView = (TextView) findViewById(R.id.tv_picture_nickname);
            sexAgeView = (TextView) findViewById(R.id.tv_picture_sex_age);
            distanceView = (TextView) findViewById(R.id.tv_picture_Distance);
            messageButton = (Button) findViewById(R.id.btn_picture_Message);

            pictureView.setCornerRadius(0);
            photoView.setCornerRadius(10);

            // Grid tiles show no content text and no action button. Instead, a message is started
            // by tapping the nickname or the age text.
            contentView.setVisibility(View.GONE);
            messageButton.setVisibility(View.GONE);

            nickView.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (handleBlockCheck()) {
                        return;
                    }
                    // Tapping your own name does nothing. For example, a tile whose nickname is
                    // "Mina" and whose age text is "F 25" opens a dialog labelled "Mina F 25".
                    if (!(ownerId.equals(globals.myUserIndex)) ){
                        String senderName = nickView.getText().toString();
                        if (sexAgeView != null) {
                            senderName += " " + sexAgeView.getText().toString();
                        }
                        SendMessageDialog dlg = new SendMessageDialog(context);
                        dlg.setReceiver(ownerId, senderName,distanceView.getText().toString());
                        dlg.show();
                    }
                }
            });
            if (sexAgeView != null) {
                sexAgeView.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (handleBlockCheck()) {
                            return;
                        }
                        if (!(ownerId.equals(globals.myUserIndex)) ){
                            String senderName = nickView.getText().toString();
                            if (sexAgeView != null) {
                                senderName += " " + sexAgeView.getText().toString();
                            }
                            SendMessageDialog dlg = new SendMessageDialog(context);
                            dlg.setReceiver(ownerId, senderName,distanceView.getText().toString());
                            dlg.show();
                        }
                    }
                });
            }
        }
        
        // Report mode is checked first, so with the report switch on the button only sends a
        // report. The delete dialog opens when ownerId equals the user's own index, userLevel is 5
        // or more, or ownerId is "2". Otherwise a message dialog opens, addressed with the text
        // set by setNickname.
        messageButton.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                if( handleBlockCheck() ) {
                    return;
                }
                else if ( ownerId.equals(globals.myUserIndex) || globals.userLevel >= 5 || ownerId.equals("2")) {
                    deleteDialog = new OkCancelDialog(context);

                    deleteDialog.setTitle(getResources().getString(R.string.talk_delete_talk_title));
                    deleteDialog.setMessage((CharSequence) getResources().getString(R.string.talk_delete_talk_msg));
                    deleteDialog.setOkText(getResources().getString(R.string.talk_delete_talk_btn_ok));
                    deleteDialog.setOnButtonListener(deleteListener);
                    deleteDialog.show();
                } else {
                    SendMessageDialog dlg = new SendMessageDialog(context);
                    dlg.setReceiver(ownerId, message, distanceView.getText().toString());
                    dlg.show();
                }
            }
        });
        // Makes the button not focusable.
        messageButton.setFocusable(false);

        // The ids must be assigned before setButton is called below, because setButton reads
        // ownerId.
        userId = item.userId;
        ownerId = item.ownerId;

        contentView.setText(item.content);
        timeView.setText(item.time);
        // Also fills message, which the action button's message dialog needs.
        setNickname(item.name, item.gender, item.age);
        distanceView.setText(item.distance);
        setPicture(item.picture);
        setPhoto(item.photo);
        setButton(item.hasButton);

        // The location is shown only at level 10 or higher. Below that, it keeps the GONE state
        // set for the list layout.
        if (globals.userLevel >= 10) {
            updateLocationVisibility();
        }

        pictureView.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Opens the full picture viewer with the view's current size. The click does
                // nothing when pictureUrl equals indexs_list.lookupKey308, which is the value that
                // setPicture treats as having no image.
                if (!pictureUrl.equals(indexs_list.lookupKey308)) {
                    Intent intent = new Intent(v.getContext(), PictureViewPage.class);
                    intent.putExtra(indexs_list.fileNameKey, pictureUrl);
                    intent.putExtra(indexs_list.lowResKey, indexs_list.lookupKey295);
                    intent.putExtra(indexs_list.widthKey, pictureView.getWidth());
                    intent.putExtra(indexs_list.heightKey, pictureView.getHeight());
                    getContext().startActivity(intent);
                }
            }
        });
        photoView.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Repeats the permission and pause check from setPhoto, because the view can still
                // receive a click after those flags change.
                if (globals.hasPermission == false || globals.isPaused == true) {
                    return;
                }
                if (!photoUrl.equals(indexs_list.lookupKey308)) {
                    Intent intent = new Intent(v.getContext(), PictureViewPage.class);
                    intent.putExtra(indexs_list.fileNameKey, photoUrl);
                    intent.putExtra(indexs_list.lowResKey, indexs_list.lookupKey295);
                    intent.putExtra(indexs_list.widthKey, photoView.getWidth());
                    intent.putExtra(indexs_list.heightKey, photoView.getHeight());
                    getContext().startActivity(intent);
                }
            }
        });
    }

    /**
     * Handles both buttons of the delete dialog. Only the OK button acts, and the dialog is
     * dismissed in either case.
     */
    private OkCancelDialog.OnButtonClickListener deleteListener
            = new OkCancelDialog.OnButtonClickListener() {
        @Override
        public void onButtonClick(View v) {
            if (v.getId() == R.id.btn_dlg_OkCancelOk) {
                // Sends the user's own index and key, the post's userId, and, for level 5 or
                // higher, the level under paramLoginRetries. The request runs on its own thread
                // with no response handler, so the broadcast below goes out without waiting for
                // the server.
                XmlRequestThread reqThread = new XmlRequestThread(null, globals.serverUrl + indexs.keyCode107);
                reqThread.addParam(indexs_list.lookupKey212, globals.myUserIndex);
                reqThread.addParam(indexs_list.lookupKey213, globals.myUserKey);
                reqThread.addParam(indexs_list.paramUserId, userId);
                if (globals.userLevel >= 5) {
                    reqThread.addParam(indexs_list.paramLoginRetries, String.valueOf(globals.userLevel));
                }
                reqThread.start();

                // Uses the same action and extras layout as the report broadcast in
                // handleBlockCheck, but with commandDeleteTalk as the command.
                Intent intent = new Intent(globals.keyCode3);
                intent.putExtra(indexs_list.lookupKey202, indexs_list.commandDeleteTalk);
                intent.putExtra(indexs_list.extraUserId, userId);
                intent.putExtra(indexs_list.extraUserId + "2", ownerId);
                context.sendBroadcast(intent);
            }
            deleteDialog.dismiss();
        }
    };

/*** 닉네임 설정******************************************************************************/
    public void setNickname(String name, int type, int subtype) {
        // The color and the full label are taken from the untruncated name. For example, with
        // truncation on, "abcdefghijkl" is shown as "abcdefghij..." but message keeps the whole
        // name.
        int color = tools.getLevelColor(context, type);
        message = tools.getNameGenderAgeText(context, name, type, subtype);

        if (truncateName && name.length() > 10) {
            name = name.substring(0, 10) + "...";
        }
        // A null sexAgeView means the list layout, where the name, gender and age go together in a
        // single view. In the grid layout the name and the gender/age text are split across two
        // views with the same color.
        if (sexAgeView == null) {
            nickView.setText(tools.getNameGenderAgeText(context, name, type, subtype));
            nickView.setTextColor(color);
        }
        else {
            nickView.setText(name);
            nickView.setTextColor(color);
            sexAgeView.setText(tools.getGenderAgeText(context, type, subtype));
            sexAgeView.setTextColor(color);
        }
    }

/*** 사용자 id 설정******************************************************************************/
    public void setUserIds(String userId, String ownerId) {
        // Replaces the ids that the constructor set. Call setButton again afterwards if the change
        // should affect the button's label, because the label is not refreshed here.
        this.userId = userId;
        this.ownerId = ownerId;
    }

/*** 신고 모드 확인******************************************************************************/
    public boolean handleBlockCheck() {
        // While report mode is on, sends a report broadcast carrying userId and ownerId (under
        // extraUserId and extraUserId + "2") and returns true. Callers then return without doing
        // their normal action.
        if (MainPage.reportSwitch.isChecked()) {
            Intent intent = new Intent(globals.keyCode3);
            intent.putExtra(indexs_list.lookupKey202, indexs_list.commandReport);
            intent.putExtra(indexs_list.extraUserId, userId);
            intent.putExtra(indexs_list.extraUserId + "2", ownerId);
            context.sendBroadcast(intent);
            return true;
        }
        else {
            return false;
        }
    }

/*** 가시성******************************************************************************/
    public void updateLocationVisibility() {
        // The level check comes first, so the view is hidden whenever the level drops below 10.
        // The null checks cover the grid layout, which has no location view.
        if (globals.userLevel < 10) {
            if (locationView != null) {
                locationView.setVisibility(View.GONE);
            }
            return;
        }
        if (locationView == null) {
            return;
        }
        locationView.setVisibility(View.VISIBLE);
    }

/*** 버튼 설정 (삭제 / 신고 / 쪽지 쓰기)******************************************************************************/
    public void setButton(boolean hasMsgBtn) {
        // An ownerId of "0" hides the button in both layouts before anything else is checked.
        if (ownerId.equals("0")) {
            messageButton.setVisibility(View.GONE);
            return;
        }
        // Brown is the default text color. Only the delete label switches it to the bad-text
        // color.
        int color = getResources().getColor(R.color.color_brown);
        if (viewType == TalkItemView.TYPE_TALK) {
            // The delete label has priority over the report label, and the report label over the
            // write-message label. The report state is read only now, so the label does not follow
            // later toggles of the switch until setButton is called again.
            if (hasMsgBtn || globals.userLevel >= 5 || ownerId.equals("2")) {
                messageButton.setText(getResources().getString(R.string.talk_delete_talk));
                color = getResources().getColor(R.color.color_text_bad);
            }
            else if (MainPage.reportSwitch.isChecked()){
                messageButton.setText(R.string.report_msg_btn);
                messageButton.setBackgroundResource(R.drawable.abc_bg_btn_gray);
            }
            else {
                messageButton.setText(getResources().getString(R.string.talk_write_msg));
                messageButton.setBackgroundResource(R.drawable.abc_bg_btn_common);
            }
            messageButton.setTextColor(color);
            messageButton.setVisibility(View.VISIBLE);
        }
        else {
            // Grid tiles never show the button, matching the GONE set in the constructor.
            messageButton.setVisibility(View.GONE);
        }
    }

    public void setContent(String text) { contentView.setText(text); }

    public void setDistance(String value) { distanceView.setText(value); }

/*** 프로필 사진 설정******************************************************************************/
    public void setPhoto(String value) {
        // The URL is stored even when the view is hidden, so the click handler still has it if the
        // flags change later.
        photoUrl = value;
        if (globals.hasPermission == false || globals.isPaused == true) {
            photoView.setVisibility(View.GONE);
            return;
        }
        // A null value or the lookupKey308 value both hide the photo.
        if (photoUrl == null || photoUrl.equals(indexs_list.lookupKey308)) {
            photoView.setVisibility(View.GONE);
        }
        else {
            photoView.setVisibility(View.VISIBLE);
            // The URL is imageServerUrl, then pathPicture, "/" and the file name. A name "a.jpg" gives
            // imageServerUrl + pathPicture + "/a.jpg".
            photoView.setImageUrl(globals.imageServerUrl + indexs_list.lookupKey295 + "/"
                    + photoUrl, tools.imageLoader);
        }
    }

/*** 게시 사진 설정******************************************************************************/
    public void setPicture(String value) {
        // In the list layout a missing picture removes the view entirely. In the grid layout the
        // tile stays visible with a placeholder, so the grid cells keep their size.
        pictureUrl = value;
        if (viewType == TalkItemView.TYPE_TALK) {
            if (pictureUrl.equals(indexs_list.lookupKey308)) {
                pictureView.setVisibility(View.GONE);
            } else {
                pictureView.setVisibility(View.VISIBLE);
                pictureView.setImageUrl(globals.imageServerUrl + indexs_list.lookupKey295 + "/"
                        + pictureUrl, tools.imageLoader);
            }
        } else {
            pictureView.setVisibility(View.VISIBLE);
            if (pictureUrl.equals(indexs_list.lookupKey308)) {
                pictureView.setDefaultImageResId(R.drawable.abc_bg_mtrl_no_image);
                // Clearing the URL makes the view show the no-image resource set just above,
                // instead of a previously loaded image.
                pictureView.setImageUrl(null, null);
            } else {
                pictureView.setDefaultImageResId(R.drawable.abc_bg_mtrl_loading);
                pictureView.setErrorImageResId(R.drawable.abc_bg_mtrl_no_image);
                // Grid tiles load from the thumbnail path with a loading placeholder and an error
                // image. The list layout loads from the lookupKey295 path.
                pictureView.setImageUrl(globals.imageServerUrl + indexs_list.pathThumbnail + "/"
                        + pictureUrl, tools.imageLoader);
            }
        }
    }

/*** 시간******************************************************************************/
    public void setTime(String text) { timeView.setText(text); }

    /**
     * Only changes the field that setButton and setPicture read. The layout inflated by the
     * constructor stays the same, so a type different from the one used at construction mixes the
     * behaviour of one layout with the views of the other.
     */
    public void setViewType(int type) {
        viewType = type;
    }
}
