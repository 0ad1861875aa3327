/*
 * Shows one incoming chat message as a popup that can appear over the lock screen and turn the
 * screen on. Stored settings and the image loader are loaded first, so the globals and
 * tools.imageLoader read below are ready. Sender and message come from intent extras under the
 * same keys FCMService puts in its broadcast. OK forwards them to a fresh MainPage task and
 * records the message id as confirmed, Cancel goes to the home screen, and both finish the popup.
 */
package kr.co.cyvaria.chat;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

public class MsgPopupPage extends Activity {
    private String msgId;
    private String nickName;
    private int sex;
    private int age;
    private String photoPath;
    private String thumbPath;
    private int picType;
    private int contentType;
    private String content;
    private int extraFlag;
    private String dateTime;

    private MyNetworkImageView profileImage;
    private TextView nickNameView;
    private TextView sexAgeView;
    private TextView contentView;
    private MyNetworkImageView pictureImage;
    private Button okButton;
    private Button cancelButton;

    @Override
    public void onBackPressed(){
        super.onBackPressed();
    }

    @Override
    public void onCreate(final Bundle savedInstanceState){
        super.onCreate(savedInstanceState);

        setContentView(R.layout.msg_popup_page);
        // These flags show the window above the keyguard, dismiss a non-secure keyguard and turn
        // the screen on when the popup starts.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED |
                WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD |
                WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
        // Settings must load before notifyVibrate, secureScreens and the server URLs are read
        // below.
        ChatDatabaseHelper database = new ChatDatabaseHelper(this);
        database.loadAllSettings();
        database.close();
        // The image loader is set up before any setImageUrl call in this method.
        tools.initImageLoader(this);

        profileImage = (MyNetworkImageView)findViewById(R.id.iv_msg_popup_Photo);
        nickNameView = (TextView)findViewById(R.id.tv_msg_popup_NickName);
        sexAgeView = (TextView)findViewById(R.id.tv_msg_popup_SexAge);
        contentView = (TextView)findViewById(R.id.tv_msg_popup_Content);
        pictureImage = (MyNetworkImageView)findViewById(R.id.iv_msg_popup_Picture);
        okButton = (Button)findViewById(R.id.btn_msg_popup_Ok);
        okButton.setOnClickListener(buttonClickListener);
        cancelButton = (Button)findViewById(R.id.btn_msg_popup_Cancel);
        cancelButton.setOnClickListener(buttonClickListener);


        // The launching intent must carry extras. picType defaults to 1 when absent, the same
        // default FCMService uses; other ints default to 0 and strings to null.
        Bundle extras = getIntent().getExtras();
        msgId = extras.getString(indexs_list.lookupKey212);
        nickName = extras.getString(indexs_list.lookupKey214);
        sex = extras.getInt(indexs_list.lookupKey215);
        age = extras.getInt(indexs_list.lookupKey216);
        photoPath = extras.getString(indexs_list.lookupKey217);
        thumbPath = extras.getString(indexs_list.lookupKey218);
        picType = extras.getInt(indexs_list.lookupKey219, 1);
        contentType = extras.getInt(indexs_list.lookupKey220);
        content = extras.getString(indexs_list.lookupKey221);
        extraFlag = extras.getInt(indexs_list.lookupKey222);
        dateTime = extras.getString(indexs_list.lookupKey421);





        // photoPath must be non-null, since equals is called on it.
        profileImage.setVisibility(View.VISIBLE);
        // When photoPath equals indexs_list.lookupKey308, the launcher icon is the default and error
        // image, and no URL is loaded.
        if(photoPath.equals(indexs_list.lookupKey308) == true){
            profileImage.setDefaultImageResId(R.mipmap.ic_launcher);
            profileImage.setErrorImageResId(R.mipmap.ic_launcher);
            profileImage.setImageUrl(null, null);
        }else{
            // The gender icon serves both as placeholder while loading and as the image on
            // failure.
            int defaultImage = tools.getGenderIcon(sex);
            profileImage.setDefaultImageResId(defaultImage);
            profileImage.setErrorImageResId(defaultImage);
            // Profile photos use the lookupKey295 path, while message pictures below use
            // lookupKey296.
            String imageName = globals.imageServerUrl + indexs_list.lookupKey295 + "/" + photoPath;
            profileImage.setImageUrl(imageName, tools.imageLoader);
        }
        nickNameView.setText(nickName);
        sexAgeView.setText(tools.getGenderAgeText(this, sex, age));
        // A picture shows only when contentType is non-zero and notifyVibrate is set; contentType
        // 1 with notifyVibrate off falls to the text branch and shows the generic string.
        if(contentType != 0 && globals.notifyVibrate == true){
            pictureImage.setVisibility(View.VISIBLE);
            contentView.setVisibility(View.GONE);
            // A radius of 0 skips the rounded-corner masking in MyNetworkImageView.onDraw.
            pictureImage.setCornerRadius(0);
            // contentType 1 uses the imageServerUrl base with content as the file name. Other types
            // use the mediaServerUrl base with the name from toImageFileName.
            if(contentType == 1){
                pictureImage.setImageUrl(globals.imageServerUrl + indexs_list.lookupKey296 + "/" + content, tools.imageLoader);
            }else{
                String tempFileName = tools.toPngName(content);
                pictureImage.setImageUrl(globals.mediaServerUrl + indexs_list.lookupKey296 + "/" + tempFileName, tools.imageLoader);
            }
        }else{
            pictureImage.setVisibility(View.GONE);
            contentView.setVisibility(View.VISIBLE);
            // With notifyVibrate off the message body is never shown, only the generic new-message
            // string.
            if(globals.notifyVibrate == true){
                String msg = ChatListItem.identity(content);
                contentView.setText(msg);
            }else{
                contentView.setText(getResources().getString(R.string.msg_new_msg));
            }
        }

        if(globals.secureScreens == true){
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_SECURE);
        }
    }

    @Override
    protected void onDestroy(){
        super.onDestroy();
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onStop(){
        super.onStop();
    }

    View.OnClickListener buttonClickListener = new View.OnClickListener() {
        @Override
        public final void onClick(View v) {
            switch(v.getId()){
                case R.id.btn_msg_popup_Ok :
                {
                    Intent intent = new Intent(MsgPopupPage.this, MainPage.class);
                    // NEW_TASK with CLEAR_TASK drops any existing task stack, so MainPage starts
                    // fresh with the message extras.
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                    intent.putExtra(indexs_list.lookupKey212, msgId);
                    intent.putExtra(indexs_list.lookupKey214, nickName);
                    intent.putExtra(indexs_list.lookupKey215, sex);
                    intent.putExtra(indexs_list.lookupKey216, age);
                    intent.putExtra(indexs_list.lookupKey217, photoPath);
                    intent.putExtra(indexs_list.lookupKey218, thumbPath);
                    intent.putExtra(indexs_list.lookupKey219, picType);
                    intent.putExtra(indexs_list.lookupKey220, contentType);
                    intent.putExtra(indexs_list.lookupKey221, content);
                    intent.putExtra(indexs_list.lookupKey222, extraFlag);
                    startActivity(intent);

                    ChatDatabaseHelper database = new ChatDatabaseHelper(MsgPopupPage.this);
                    // Integer.valueOf throws on a msgId that is not a decimal integer string.
                    database.addChatConfirm(Integer.valueOf(msgId));
                    database.close();
                    break;
                }
                case R.id.btn_msg_popup_Cancel :
                {
                    // ACTION_MAIN with CATEGORY_HOME opens the launcher, moving the app to the
                    // background.
                    Intent intent = new Intent(Intent.ACTION_MAIN);
                    intent.addCategory(Intent.CATEGORY_DEFAULT);
                    intent.addCategory(Intent.CATEGORY_HOME);
                    startActivity(intent);
                    break;
                }
            }

            // Every click, including an id that matches no case, finishes the popup.
            finish();
        }
    };
}
