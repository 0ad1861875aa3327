/*
 * Builds one row of the message list. The constructor inflates design_msg_listitem into this
 * LinearLayout, finds the child views, then passes each MessageItem field through the public
 * setters. The setters can be called again later to refresh a row that is reused. setContent and
 * setConfirm share the content field: setConfirm shows either that saved text or a fixed
 * new-message string, so the order in which the two are called decides what the row displays.
 * Tapping the photo opens PictureViewPage for the current photoPath.
 */
package kr.co.cyvaria.chat;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

public final class UserItemView extends LinearLayout {
    private String photoPath;
    private TextView unreadView;
    private TextView timeView;
    private TextView nameView;
    private TextView distanceView;
    private String userIndex;
    private TextView friendTypeView;
    private TextView contentView;
    private String content;
    private boolean confirmed;
    private MyNetworkImageView photoView;
    Context context;

    /**
     * The MessageItem is read only here; later changes to it do not reach the row unless the
     * setters are called again.
     */
    public UserItemView(Context context, MessageItem messageItem) {
        super(context);
        this.context = context;
        ((LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.design_msg_listitem, this, true);

        this.photoView = (MyNetworkImageView) findViewById(R.id.iv_msg_Photo);
        this.unreadView = (TextView) findViewById(R.id.tv_msg_Unread);
        this.nameView = (TextView) findViewById(R.id.tv_msg_NickName);
        this.friendTypeView = (TextView) findViewById(R.id.tv_msg_FriendType);
        this.timeView = (TextView) findViewById(R.id.tv_msg_Time);
        this.distanceView = (TextView) findViewById(R.id.tv_msg_Distance);
        this.contentView = (TextView) findViewById(R.id.tv_msg_Content);

        int gender = messageItem.gender;
        this.userIndex = messageItem.userIndex;

        setPhoto(gender, messageItem.photoPath);
        setUnread(messageItem.unreadCount);
        setNameAndGender(messageItem.nickname, gender, messageItem.age);
        setFriendType(messageItem.friendType);
        setTime(messageItem.time);
        this.distanceView.setText(messageItem.distance);
        // setContent must run before setConfirm, because setConfirm reads the saved content when
        // confirmed is true and overwrites the text view either way.
        setContent(messageItem.content);
        setConfirm(messageItem.confirmed);

        photoView.setCornerRadius(15.0F); // 이미지 모서리 둥글게
        photoView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // photoPath is read when the tap happens, so a later setPhoto changes which
                // picture opens. The photo view's current pixel size goes along as extras, and a
                // path equal to indexs_list.lookupKey308 opens nothing.
                if (!photoPath.equals(indexs_list.lookupKey308)) {
                    Intent intent = new Intent(v.getContext(), PictureViewPage.class);
                    intent.putExtra(indexs_list.fileNameKey, photoPath);
                    intent.putExtra(indexs_list.lowResKey, indexs_list.lookupKey295);
                    intent.putExtra(indexs_list.widthKey, photoView.getWidth());
                    intent.putExtra(indexs_list.heightKey, photoView.getHeight());
                    v.getContext().startActivity(intent);
                }
            }
        });
    }

    /**
     * The gender icon is set as the default image before any URL is set. Otherwise the URL is
     * imageServerUrl, then lookupKey295, then "/", then the path. path must not be null, because
     * equals is called on it.
     */
    public final void setPhoto(int gender, String path) {
        this.photoPath = path;
        int icon = tools.getGenderIcon(gender);
        this.photoView.setDefaultImageResId(icon);

        // A path equal to lookupKey308 clears the URL instead of requesting it; the same value
        // also blocks the click handler.
        if (!path.equals(indexs_list.lookupKey308)) {
            // Uses the shared tools.imageLoader, so tools.initImageLoader must have run before any
            // row is built.
            this.photoView.setImageUrl(globals.imageServerUrl + indexs_list.lookupKey295 + "/" + path, tools.imageLoader);
        } else {
            this.photoView.setImageUrl(null, null);
        }
    }

    /**
     * Zero or a negative count hides the badge; for example 3 shows "3".
     */
    public final void setUnread(int unread) {
        if (unread <= 0) {
            unreadView.setVisibility(View.GONE);
        } else {
            unreadView.setVisibility(View.VISIBLE);
            unreadView.setText(String.valueOf(unread));
        }
    }

    /**
     * Passes gender to getLevelColor, so 0, 1 and 2 pick the blue, pink and red text colors, and
     * any other value picks the normal color.
     */
    public final void setNameAndGender(String nickname, int gender, int age) {
        int color = tools.getLevelColor(this.context, gender);
        String nicktext = tools.getNameGenderAgeText(this.context, nickname, gender, age);
        this.nameView.setText(nicktext);
        this.nameView.setTextColor(color);
    }

    public final void setTime(String time) {
        timeView.setText(time);
    }

    public final void setContent(String content) {
        this.content = content;
        contentView.setText(content);
    }

    /**
     * When confirmed is false, the real text stays saved in content and only the placeholder
     * string is shown. A later setConfirm(true) brings the text back without calling setContent
     * again.
     */
    public final void setConfirm(boolean confirmed) {
        this.confirmed = confirmed;

        String text;

        if (this.confirmed) {
            text = this.content;
        } else {
            text = this.context.getResources().getString(R.string.msg_new_msg);
        }
        
        this.contentView.setText(text);
    }

    public final void setDistance(String distance) {
        this.distanceView.setText(distance);
    }

    /**
     * The friend_type array needs at least two entries. 1 shows entry 0 in the love color, 2 shows
     * entry 1 in the bad color, and any other value hides the label.
     */
    public final void setFriendType(int friendType) {
        String[] arr = getResources().getStringArray(R.array.friend_type);

        if (friendType == 1) {
            this.friendTypeView.setVisibility(View.VISIBLE);
            this.friendTypeView.setText(arr[0]);
            this.friendTypeView.setTextColor(getResources().getColor(R.color.color_text_love));
        } else if (friendType == 2) {
            this.friendTypeView.setVisibility(View.VISIBLE);
            this.friendTypeView.setText(arr[1]);
            this.friendTypeView.setTextColor(getResources().getColor(R.color.color_text_bad));
        } else {
            this.friendTypeView.setVisibility(View.GONE);
        }

    }

    public final void setUserIndex(String userIndex) {
        this.userIndex = userIndex;
    }

}
