/*
 * Builds one row of a nearby-user list or one grid cell from a NearItem. The constructor inflates
 * one of two layouts by type, wires click handlers, then fills the views through the same setters
 * the adapter calls when it reuses a view. Message taps first try sendMessageBroadcast; when no
 * report broadcast goes out, a SendMessageDialog opens for the stored userIndex. Photo taps open
 * PictureViewPage under the same gate setPhoto uses to load the image.
 */
package kr.co.cyvaria.chat;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

public final class NearItemView extends LinearLayout {
	private String photoUrl;
	private MyNetworkImageView photoView;
	private String nickNameSexAge;
	private int gender;
	private int age;
	private String userIndex;
	public  static int TYPE_NEAR = 0;
	public  static int TYPE_GRID = 1;
	private int viewType = TYPE_NEAR;
	Context context;
	private TextView nickNameView;
	private TextView subjectView;
	private TextView distanceView;
	private TextView timeView;
	private Button messageButton;
	
	public NearItemView(Context c, NearItem item, int type) {
		super(c);
		
		context = c;
		viewType = type;
		
		LayoutInflater li = (LayoutInflater) c.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		
		// Any type other than TYPE_NEAR takes the grid branch, where timeView is never found and
		// stays null, so the time setters must check it.
		if(viewType == TYPE_NEAR)
		{
			li.inflate(R.layout.design_near_listitem, this, true);
			
			photoView    = (MyNetworkImageView) findViewById(R.id.iv_near_Photo);
			nickNameView = (TextView) findViewById(R.id.tv_near_NickNameSexAge);
			subjectView  = (TextView) findViewById(R.id.tv_near_Subject);
			distanceView = (TextView) findViewById(R.id.tv_near_Distance);
			timeView     = (TextView) findViewById(R.id.tv_near_Time);
			messageButton = (Button) findViewById(R.id.btn_near_Message);
			
			photoView.setCornerRadius(15.0f);
		}
		else
		{
			li.inflate(R.layout.design_nearlist_grid, this, true);
			
			photoView    = (MyNetworkImageView) findViewById(R.id.iv_photo_Photo);
			nickNameView = (TextView) findViewById(R.id.tv_photo_NickNameSexAge);
			subjectView  = (TextView) findViewById(R.id.tv_photo_Subject);
			distanceView = (TextView) findViewById(R.id.tv_photo_Distance);
			messageButton = (Button) findViewById(R.id.btn_photo_Message);
			
			photoView.setCornerRadius(0.0f);
			
			// The grid hides the subject and message button, so its nickname tap takes over as the
			// message entry point.
			subjectView.setVisibility(View.GONE);
			messageButton.setVisibility(View.GONE);
			
			nickNameView.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					if(sendMessageBroadcast() == true)
						return;
					
					SendMessageDialog messageDialog = new SendMessageDialog(context);
					messageDialog.setReceiver(userIndex, nickNameView.getText().toString(), distanceView.getText().toString());
					messageDialog.show();
				}
			});
		}
		
		messageButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if(sendMessageBroadcast() == true)
					return;
				
				SendMessageDialog messageDialog = new SendMessageDialog(context);
				messageDialog.setReceiver(userIndex, nickNameView.getText().toString(), distanceView.getText().toString());
				messageDialog.show();
			}
		});
		
		// userIndex is set before setMessageButton, which compares it to "0". setProfile runs
		// before setPhoto because setPhoto reads gender for its placeholder icon.
		userIndex = item.userIndex;
		setProfile(item.nickName, item.gender, item.age);
		setPhoto(item.photoUrl);
		setSubject(item.subjectIndex, item.subject);
		distanceView.setText(item.distance);
		if(timeView != null)
			timeView.setText(item.getTime());
		setMessageButton(item.messageEnabled);
		
		photoView.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// This matches the condition in setPhoto, so the picture page opens only for a
				// photo that was actually requested. The current view size is passed along with
				// the thumbnail folder for this type.
				if(globals.hasPermission == true && globals.isPaused == false && !photoUrl.equals(indexs_list.lookupKey308)) {
					Intent intent = new Intent(v.getContext(), PictureViewPage.class);
					intent.putExtra(indexs_list.fileNameKey, photoUrl);
					if(viewType == TYPE_NEAR)
						intent.putExtra(indexs_list.lowResKey, indexs_list.nearPhotoPath);
					else
						intent.putExtra(indexs_list.lowResKey, indexs_list.gridPhotoPath);
					intent.putExtra(indexs_list.widthKey, photoView.getWidth());
					intent.putExtra(indexs_list.heightKey, photoView.getHeight());
	    	    	v.getContext().startActivity(intent);
				}
			}
		});
	}

	public final void setSubject(int index, String subject) {
		String[] subjects = getResources().getStringArray(R.array.pf_subject);
		// A negative index means a free-text subject. An empty or null one falls back to
		// subjects[0].
		if(index < 0) {
			if(subject != null && subject.length() > 0) {
				subjectView.setText(subject);
				return;
			}
			subjectView.setText(subjects[0]);
			return;
		}
		// Slot 0 of the array is the default, so indexes shift by one. With 5 entries, index 2
		// shows subjects[3], and index 4 becomes 5 and wraps to subjects[0].
		index++;
		if(index >= subjects.length)
			index = 0;
		subjectView.setText(subjects[index]);
	}
	
	public final void setProfile(String nickName, int gender, int age) {
		nickNameSexAge  = nickName;
		this.gender     = gender;
		this.age        = age;
		
		int color = tools.getLevelColor(context, this.gender);
		
		nickNameView.setText(tools.getNameGenderAgeText(context, nickNameSexAge, this.gender, this.age));
		nickNameView.setTextColor(color);
	}
	
	public final boolean sendMessageBroadcast() {
		// Returning true tells both click handlers to skip the dialog. The report flag is read
		// from MainPage's static switch at tap time.
		if(MainPage.reportSwitch.isChecked()) {
    		Intent intent = new Intent(globals.keyCode3);
    		intent.putExtra(indexs_list.lookupKey202, indexs_list.actionReport);
    		intent.putExtra(indexs_list.keyMessage, "0");
    		intent.putExtra(indexs_list.keyMessage + "2", userIndex);
    		context.sendBroadcast(intent);
    		return true;
    	}
		return false;
	}
	
	public final void setDistance(String distance) {
		distanceView.setText(distance);
	}
	
	public final void setMessageButton(boolean enabled) {
		// userIndex must already be non-null here. Either a "0" user or a true flag hides the
		// button.
		if(userIndex.equals("0") == true || enabled == true) {
			messageButton.setVisibility(View.GONE);
			return;
		}
		
		if(viewType == TYPE_NEAR) {
			// The label and background reflect the report switch only at bind time, so a change
			// shows up once this method runs again.
			if(MainPage.reportSwitch.isChecked()) {
				messageButton.setText(R.string.report_msg_btn);
				messageButton.setBackgroundResource(R.drawable.abc_bg_btn_gray);
			} else {
				messageButton.setText(R.string.talk_write_msg);
				messageButton.setBackgroundResource(R.drawable.abc_bg_btn_common);
			}
			messageButton.setEnabled(true);
			messageButton.setVisibility(View.VISIBLE);
		} else {
			messageButton.setVisibility(View.GONE);
		}
	}
	
	public final void setPhoto(String photoUrl) {
		this.photoUrl = photoUrl;
		int image = tools.getGenderIcon(gender);
		
		photoView.setDefaultImageResId(image);
    	photoView.setErrorImageResId(image);
    	
    	if(globals.hasPermission == true && globals.isPaused == false && !this.photoUrl.equals(indexs_list.lookupKey308)) {
    		if(viewType == TYPE_NEAR)
    			photoView.setImageUrl(globals.imageServerUrl + indexs_list.nearPhotoPath + "/" + this.photoUrl, tools.imageLoader);
    		else
    			photoView.setImageUrl(globals.imageServerUrl + indexs_list.gridPhotoPath + "/" + this.photoUrl, tools.imageLoader);
    	} else {
    		// Clearing the URL when the gate fails keeps a reused view from holding the previous
    		// user's image address.
    		photoView.setImageUrl(null, null);
    	}
	}
	
	public final void setTime(String time) {
		if(timeView != null)
			timeView.setText(time);
	}
	
	public final void setUserIndex(String userIndex) {
		this.userIndex = userIndex;
	}
	
	/**
	 * Only the stored type changes; the inflated layout and found views stay as built. On a reused
	 * view, this affects the photo folder and the message button and click handling.
	 */
	public final void setViewType(int viewType) {
		this.viewType = viewType;
	}
}
