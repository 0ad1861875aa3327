/*
 * Builds one row of the chat list from a ChatMessage. The constructor inflates a layout that holds
 * both the partner's widgets and the user's widgets, then applies the message fields through the
 * setters. rowType and isMine decide what shows: rowType -1 is a date row, any other negative
 * value is a system message, and a non-negative value is a chat bubble on the partner side (isMine
 * 0) or the user side (isMine 1). Clicks on the avatar and on pictures open PictureViewPage. The
 * partner's video button plays a cached file, or hands the download to VideoSaveDialog.
 */
package kr.co.cyvaria.chat;

import android.content.Context;
import android.content.Intent;
import android.support.v4.content.FileProvider;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.io.File;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

// 채팅 리스트 아이템 (채팅시 메세지 아이템 만들어내는 부분)
public final class ChatListItem extends LinearLayout {

    RelativeLayout contentLayout, myContentLayout;
    Context context;
    VideoSaveDialog videoDialog;
    private TextView dateText, systemMessageText, timeText, unreadText, myTimeText,
            nickNameText, myNickNameText, contentText, myContentText;
    private MyNetworkImageView photoView;
    private ChattingListImage pictureView, myPictureView;
    private ImageView videoButton, myVideoButton;
    /**
     * isMine starts at -1, which matches neither side, so setType shows no bubble until setIsMe
     * has set 0 or 1. imageType uses 0 for text, 1 for an image and 2 for a video.
     */
    private int rowType = 0, isMine = -1, imageType = 0, chatIndex = 0;
    /**
     * setContent rewrites pictureUrl and videoUrl. The click listeners read them at click time,
     * not when they are attached.
     */
    private String nickName, photoUrl, pictureUrl, videoUrl, friendIndex;

    public ChatListItem(Context context, ChatMessage message, String friendIndex) {
        super(context);
        this.context = context;
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.design_chatting_listitem, this, true);
        dateText = (TextView) findViewById(R.id.tv_chat_Date);
        systemMessageText = (TextView) findViewById(R.id.tv_chat_SystemMessage);
        photoView = (MyNetworkImageView) findViewById(R.id.iv_chat_Photo);
        nickNameText = (TextView) findViewById(R.id.tv_chat_NickName);
        contentText = (TextView) findViewById(R.id.tv_chat_Content);
        pictureView = (ChattingListImage) findViewById(R.id.iv_chat_Picture);
        timeText = (TextView) findViewById(R.id.tv_chat_Time);
        videoButton = (ImageView) findViewById(R.id.btn_chat_Video);
        contentLayout = (RelativeLayout) findViewById(R.id.layout_chat_Content);
        videoButton.setOnClickListener(videoClickListener);
        photoView.setCornerRadius(15.0F);
        pictureView.setCornerRadius(0);
        myNickNameText = (TextView) findViewById(R.id.tv_chat_MyNickName);
        myContentText = (TextView) findViewById(R.id.tv_chat_MyContent);
        myPictureView = (ChattingListImage) findViewById(R.id.iv_chat_MyPicture);
        myTimeText = (TextView) findViewById(R.id.tv_chat_MyTime);
        unreadText = (TextView) findViewById(R.id.tv_chat_Unread);
        myVideoButton = (ImageView) findViewById(R.id.iv_chat_MyVideo);
        myContentLayout = (RelativeLayout) findViewById(R.id.layout_chat_MyContent);
        myPictureView.setCornerRadius(0);

        this.friendIndex = friendIndex;
        chatIndex = message.chatIndex; // 메세지 고유번호
        imageType = message.imageType; // 이미지 전송인 경우 1, 비디오인 경우 2
        // isMine and imageType must be set before setType, which reads both to choose the visible
        // widgets. setType in turn must run before the later setters, which return early when
        // rowType is negative.
        setIsMe(message.isMine);
        setType(message.rowType);
        // The avatar id serves two purposes: it picks the gender icon in loadPhoto and the
        // nickname colour in setNickName.
        int photoKey = message.avatarId;
        loadPhoto(photoKey, message.photoUrl);
        setNickName(message.nickName, photoKey);
        // For image and video rows, setContent reads friendIndex and chatIndex, so both are
        // assigned above it.
        setContent(message.content);
        setTime(message.time);
        setRead(message.read);

        // 이미지 클릭하면 부분화면으로 확대 표시하기 위함
        photoView.setOnClickListener(new View.OnClickListener() { // 아바타이미지
            @Override
            public void onClick(View view) {
                // A null photoUrl, or the lookupKey308 value (which loadPhoto shows as the default
                // icon), opens nothing.
                if (!(photoUrl == null) && !photoUrl.equals(indexs_list.lookupKey308)) {
                    Intent popPicture = new Intent(view.getContext(), PictureViewPage.class);
                    popPicture.putExtra(indexs_list.fileNameKey, photoUrl);
                    popPicture.putExtra(indexs_list.lowResKey, indexs_list.lookupKey295);
                    popPicture.putExtra(indexs_list.widthKey, photoView.getWidth());
                    popPicture.putExtra(indexs_list.heightKey, photoView.getHeight());
                    view.getContext().startActivity(popPicture);
                }
            }
        });
        pictureView.setOnClickListener(new View.OnClickListener() { // 친구 discussion
            @Override
            public void onClick(View view) {
                // The check is skipped while videoUrl is set, so tapping a video bubble's
                // thumbnail on the partner side does not open the picture viewer.
                if (videoUrl == null && !(pictureUrl == null) && !pictureUrl.equals(indexs_list.lookupKey308)) {
                    Intent popPicture = new Intent(view.getContext(), PictureViewPage.class);
                    popPicture.putExtra(indexs_list.fileNameKey, pictureUrl);
                    popPicture.putExtra(indexs_list.lowResKey, indexs_list.lookupKey296);
                    popPicture.putExtra(indexs_list.widthKey, pictureView.getWidth());
                    popPicture.putExtra(indexs_list.heightKey, pictureView.getHeight());
                    popPicture.putExtra(indexs_list.storageTypeKey, imageType);
                    popPicture.putExtra("save", true); // a picture the partner sent may be saved
                    view.getContext().startActivity(popPicture);
                }
            }
        });
        myPictureView.setOnClickListener(new View.OnClickListener() { // 내 discussion
            @Override
            public void onClick(View view) {
                // The user's own picture opens without the videoUrl check, and without the "save"
                // extra that the partner's picture sends.
                if (!(pictureUrl == null) && !pictureUrl.equals(indexs_list.lookupKey308)) {
                    Intent popPicture = new Intent(view.getContext(), PictureViewPage.class);
                    popPicture.putExtra(indexs_list.fileNameKey, pictureUrl);
                    popPicture.putExtra(indexs_list.lowResKey, indexs_list.lookupKey296);
                    popPicture.putExtra(indexs_list.widthKey, myPictureView.getWidth());
                    popPicture.putExtra(indexs_list.heightKey, myPictureView.getHeight());
                    popPicture.putExtra(indexs_list.storageTypeKey, imageType);
                    view.getContext().startActivity(popPicture);
                }
            }
        });
        myVideoButton.setOnClickListener(new View.OnClickListener() { // 내 discussion
            @Override
            public void onClick(View view) {
                if (!(pictureUrl == null) && !pictureUrl.equals(indexs_list.lookupKey308)) {
                    Intent popPicture = new Intent(view.getContext(), PictureViewPage.class);
                    popPicture.putExtra(indexs_list.fileNameKey, pictureUrl);
                    popPicture.putExtra(indexs_list.lowResKey, indexs_list.lookupKey296);
                    popPicture.putExtra(indexs_list.widthKey, myPictureView.getWidth());
                    popPicture.putExtra(indexs_list.heightKey, myPictureView.getHeight());
                    popPicture.putExtra(indexs_list.storageTypeKey, imageType);
                    view.getContext().startActivity(popPicture);
                }
            }
        });
    }

    public static String identity(String key) {
        return key;
    }

    /**
     * Reports whether the file for videoUrl exists on disk. A null cachePath is computed from
     * videoUrl with tools.videoCachePath, which lets setContent call this with null. Without a
     * videoUrl or a context it returns false.
     */
    private boolean isVideoCached(String cachePath) {
        if (videoUrl == null || context == null) {
            return false;
        }
        String filePath = cachePath;
        if (filePath == null) {
            filePath = tools.videoCachePath(context, videoUrl);
        }
        File file = new File(filePath);
        if (file.exists()) {
            return true;
        }
        return false;
    }

    /**
     * Listener for the partner's video button. It builds the media server address from the
     * lookupKey296 segment and videoUrl, then either plays the file or starts a download.
     */
    private View.OnClickListener videoClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            if (videoUrl != null && context != null) {
                // 비디오 받아오기
                String videoUrlAddress = globals.mediaServerUrl + indexs_list.lookupKey296 + "/" + videoUrl;
                // The same cachePath is checked here and then passed to VideoSaveDialog, so the
                // dialog gets the exact path that the next click will test.
                String cachePath = tools.videoCachePath(context, videoUrl);
                boolean isCached = isVideoCached(cachePath);
                // Cached: switch the icon to play and hand the local file to an external viewer
                // with ACTION_VIEW, as a content URI of the app's FileProvider that it may read.
                if (isCached) {
                    videoButton.setImageResource(R.drawable.abc_bg_btn_video_play);
                    Intent popVideo = new Intent(Intent.ACTION_VIEW);
                    popVideo.setDataAndType(FileProvider.getUriForFile(context, context.getPackageName() + ".FileProvider", new File(cachePath)), getContext().getString(R.string.str_t_video));
                    popVideo.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    context.startActivity(popVideo);
                    return;
                }
                // Not cached: the save icon is shown, and VideoSaveDialog gets the remote address,
                // the local path and this message's chatIndex.
                videoButton.setImageResource(R.drawable.abc_bg_btn_video_save);
                videoDialog = new VideoSaveDialog(context, videoUrlAddress, cachePath,chatIndex);
                videoDialog.show();
            }
        }
    };

    //프로파일 사진을 변경하는 경우
    public void loadPhoto(int avatarId, String url) { // 상대방 avatar photo
        // Date rows and system rows have no avatar, so the URL is not even stored.
        if (rowType < 0) {
            return;
        }
        photoUrl = url;
        // Only partner rows load an avatar. For user rows, photoUrl is stored but nothing is
        // shown.
        if (isMine == 0) { // 0 ==> 상대방 채팅
            int resId = tools.getGenderIcon(avatarId);
            photoView.setDefaultImageResId(resId);
            // For partner rows url must not be null, because equals is called on it here.
            if (!photoUrl.equals(indexs_list.lookupKey308)) {
                // The full URL is the image server address, then the lookupKey295 segment, "/" and
                // the file name. It is fetched through the shared tools.imageLoader.
                photoView.setImageUrl(globals.imageServerUrl + indexs_list.lookupKey295 + "/" + photoUrl, tools.imageLoader);
            } else {
                // Clearing the URL leaves the gender icon set above as the image.
                photoView.setImageUrl(null, null);
            }
        }
    }

    public void setFriendIndex(String friendIndex) {
        this.friendIndex = friendIndex;
    }

    // 이름을 변경하는 경우
    public void setNickName(String name, int index) { // 상대방 닉네임 텍스트 - 상대방 닉네임 색깔변경은 photo 번호로 수정
        if (rowType < 0) {
            return;
        }
        nickName = name;
        // The colour comes from index (the constructor passes the avatar id) and goes to the label
        // on the side that isMine picks. With isMine -1, neither label changes.
        int rgbId = tools.getLevelColor(context, index);
        if (isMine == 0) {
            nickNameText.setText(nickName);
            nickNameText.setTextColor(rgbId);
        } else if (isMine == 1) {
            myNickNameText.setText(nickName);
            myNickNameText.setTextColor(rgbId);
        }
    }

    // 메세지 글자 채팅리스트에 표시
    public void setContent(String text) { // 상대방 메세지 내용
        // videoUrl is cleared first, so a row whose content changes from video to text or picture
        // does not keep a stale video link for the click listeners.
        videoUrl = null;
        if (rowType < 0) {
            if (rowType == -1) {
                // Date text is read by position: year from characters 0–3, month from 5–6, day
                // from 8–9. Shorter text is shown as given.
                if (text.length() >= 10) {
                    String[] weekArray = getResources().getStringArray(R.array.day_of_week);
                    int year = Integer.parseInt(text.substring(0, 4));
                    int month = Integer.parseInt(text.substring(5, 7));
                    int day = Integer.parseInt(text.substring(8, 10));
                    Calendar calendar = Calendar.getInstance();
                    // Calendar months are zero-based, hence month - 1. DAY_OF_WEEK runs from 1
                    // (Sunday) to 7 (Saturday), so days-1 indexes the day_of_week array from 0.
                    // For example, a Sunday gives index 0.
                    calendar.set(year, month - 1, day);
                    int days = calendar.get(Calendar.DAY_OF_WEEK);
                    SimpleDateFormat form = new SimpleDateFormat("yyyy-MM-dd");
                    Date dateTime = null;
                    try {
                        dateTime = form.parse(text.substring(0, 10));
                    } catch (ParseException e) {
                        e.printStackTrace();
                    }
                    // The time_date resource is formatted with the parsed Date, passed three
                    // times, followed by the weekday name.
                    String dateString = String.format(getResources().getString(R.string.time_date), dateTime, dateTime, dateTime, weekArray[days-1]);
                    dateText.setText(dateString);
                } else {
                    dateText.setText(text);
                }
            } else {
                // Any negative rowType other than -1 is a system message, shown as plain text.
                systemMessageText.setText(text);
            }
            return;
        }
        if (imageType > 0) {
            // For a video, the text is the video file name. The picture view loads the thumbnail
            // name that tools.toPngName derives from it.
            if (imageType == 2) {
                videoUrl = text;
                pictureUrl = tools.toPngName(text);
                if (isMine == 0) {
                    // On partner rows the button shows play or save depending on whether the file
                    // is already on disk, so the icon matches what a click will do. User rows skip
                    // the check.
                    if (isVideoCached(null)) {
                        videoButton.setImageResource(R.drawable.abc_bg_btn_video_play);
                    } else {
                        videoButton.setImageResource(R.drawable.abc_bg_btn_video_save);
                    }
                    contentText.setText(getResources().getString(R.string.msg_video));
                } else {
                    myContentText.setText(getResources().getString(R.string.msg_video));
                }
//실제는 비디오파일
            } else { // 사진
                videoUrl = null;
                pictureUrl = text;
            }
            // The picture views keep the first bitmap as msgimg_<friendIndex>_<chatIndex>.png.
            pictureView.fileKey = myPictureView.fileKey = friendIndex;
            pictureView.msgIndex = myPictureView.msgIndex = chatIndex;
            if (isMine == 0) {
                // Images are fetched only while globals.isSynced is true and globals.isPaused is
                // false. Otherwise the gallery placeholder is shown and nothing is loaded.
                if (globals.isSynced && !globals.isPaused) {
                    pictureView.setDefaultImageResId(R.drawable.abc_bg_mtrl_loading);
                    pictureView.loadImage(pictureUrl, imageType);
                } else {
                    pictureView.setDefaultImageResId(R.drawable.abc_ic_gallery_alpha);
                }
            } else {
                if (globals.isSynced && !globals.isPaused) {
                    myPictureView.setDefaultImageResId(R.drawable.abc_bg_mtrl_loading);
                    myPictureView.loadImage(pictureUrl, imageType);
                } else {
                    myPictureView.setDefaultImageResId(R.drawable.abc_ic_gallery_alpha);
                }
            }
        } else if (isMine == 0) {
            contentText.setText(text);
        } else {
            myContentText.setText(text);
        }
    }

    public void setChatIndex(int MsgId) {
        // chatIndex is read by setContent for the picture file key and by the video click, so a
        // new value matters only if set before those run.
        chatIndex = MsgId;
    }

    public void setIsImage(int isImage) {
        // Must be set before setType and setContent, since both branch on it.
        imageType = isImage; // 0=텍스트, 1=이미지, 2=비디오
    }

    // 본인이 보낸건지 아닌지 구분하기위함
    public void setIsMe(int isMe) { // 0=상대방, 1=자신
        isMine = isMe;
    }

    //읽지 않음 표시하는 부분
    public void setRead(boolean isRead) { // 메세지 읽졌는지 표시
        // The marker is hidden first, so a row that becomes a date or system row loses it. Only
        // the user's own unread messages show it again.
        unreadText.setVisibility(View.GONE);
        if (rowType < 0) {
            return;
        }
        if (isMine == 1 && !isRead) {
            unreadText.setVisibility(View.VISIBLE);
        }
    }


    // 시간은 나의 형식으로 들어가고 상대방 형식으로 들어가게 된다.
    public void setTime(String text) { // 메세지를 받은 시간 표시
        if (rowType < 0) {
            return;
        }
        // Text of 16 or more characters gives the hour from characters 11–12 and the minutes from
        // 14–15, in 12-hour form. Hour 13 becomes 1 with time_pm, 12 stays 12 with time_pm, and 0
        // stays 0 with time_am.
        if (text.length() >= 16) {
            int hour = Integer.parseInt(text.substring(11, 13));
            if (hour >= 12) {
                if (hour > 12) hour -= 12;
                String timeString = getResources().getString(R.string.time_pm);
                text = String.format(timeString, hour, text.substring(14, 16));
            } else {
                String timeString = getResources().getString(R.string.time_am);
                text = String.format(timeString, hour, text.substring(14, 16));
            }
        }
        // Like setNickName, the text lands on the side isMine picks. With -1 it is not shown.
        if (isMine == 0) {
            timeText.setText(text);
        } else if (isMine == 1) {
            myTimeText.setText(text);
        }
    }

    //메시지 타입에 따른 메시지 디자인 변화
    public void setType(int type) { // 상대방/내 채팅 표시
        // Every section is hidden first and only those for the new type are shown again, so
        // repeated calls leave nothing visible from an earlier type.
        rowType = type;
        dateText.setVisibility(View.GONE);
        systemMessageText.setVisibility(View.GONE);
        photoView.setVisibility(View.GONE);
        nickNameText.setVisibility(View.GONE);
        contentLayout.setVisibility(View.GONE);
        timeText.setVisibility(View.GONE);
        myNickNameText.setVisibility(View.GONE);
        myContentLayout.setVisibility(View.GONE);
        myTimeText.setVisibility(View.GONE);
        if (rowType >= 0) {
            if (isMine == 0) { // 상대방 대화내용 default 상태
                photoView.setVisibility(View.VISIBLE);
                nickNameText.setVisibility(View.VISIBLE);
                contentLayout.setVisibility(View.VISIBLE);
                timeText.setVisibility(View.VISIBLE);
                if (imageType <= 0) { // 0=텍스트, 1=이미지, 2=비디오
                    contentText.setVisibility(View.VISIBLE);
                    pictureView.setVisibility(View.GONE);
                    videoButton.setVisibility(View.GONE);
                    // Text bubbles have their text colour reset to color_text_normal each time.
                    int clr = getResources().getColor(R.color.color_text_normal);
                    contentText.setTextColor(clr);
                } else {
                    pictureView.setVisibility(View.VISIBLE);
                    // Image bubbles show only the picture. Video bubbles also show the caption
                    // text and the play or save button over the thumbnail.
                    if (imageType != 2) { // 1=이미지
                        contentText.setVisibility(View.GONE);
                        videoButton.setVisibility(View.GONE);
                    } else { // 2=비디오
                        contentText.setVisibility(View.VISIBLE);
                        videoButton.setVisibility(View.VISIBLE);
                    }
                }
            } else if (isMine == 1) { // 유저 대화내용 default 상태
                myNickNameText.setVisibility(View.VISIBLE);
                myContentLayout.setVisibility(View.VISIBLE);
                myTimeText.setVisibility(View.VISIBLE);
                if (imageType <= 0) { // 0=텍스트, 1=이미지, 2=비디오
                    myContentText.setVisibility(View.VISIBLE);
                    myPictureView.setVisibility(View.GONE);
                    myVideoButton.setVisibility(View.GONE);
                    int clr = getResources().getColor(R.color.color_text_normal);
                    myContentText.setTextColor(clr);
                } else {
                    myPictureView.setVisibility(View.VISIBLE);
                    if (imageType != 2) { // 1=이미지
                        myContentText.setVisibility(View.GONE);
                        myVideoButton.setVisibility(View.GONE);
                    } else { // 2=비디오
                        myContentText.setVisibility(View.VISIBLE);
                        myVideoButton.setVisibility(View.VISIBLE);
                    }
                }
            }
        } else if (rowType == -1)
        // rowType == -1, 날짜 표시하는 부분
        {
            dateText.setVisibility(View.VISIBLE);
        } else // 그 외, 시스템 메시지 표시
        {
            systemMessageText.setVisibility(View.VISIBLE);
        }
        // Hidden again here, so setRead must follow setType to show the marker.
        unreadText.setVisibility(View.GONE);
    }
}
