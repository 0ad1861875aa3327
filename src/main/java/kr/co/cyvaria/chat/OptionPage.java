/*
 * Settings screen with eight checkboxes, each bound to one global flag. onCreate copies the flags
 * into the boxes. Every change writes the flag, saves it through ChatDatabaseHelper.saveSetting
 * with the matching id, and sets RESULT_OK. updateViews then enables or greys out the boxes that
 * depend on other flags.
 */
package kr.co.cyvaria.chat;

import android.app.Activity;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.Window;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

public class OptionPage extends Activity implements CompoundButton.OnCheckedChangeListener {
    CheckBox notificationBox;
    CheckBox soundBox;
    CheckBox vibrationBox;
    CheckBox notiPopupBox;
    CheckBox normalPopupBox;
    CheckBox lockPopupBox;
    CheckBox previewBox;
    CheckBox sendEnterBox;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
        this.setContentView(R.layout.option_page);
        this.getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.new_title);
        ((TextView) findViewById(R.id.tv_title)).setText(getResources().getString(R.string.setting_title));

        // Listeners are attached before the setChecked calls below, so loading saved values fires
        // onCheckedChanged for each box set to true. Because those calls match the current flag,
        // nothing is saved and no result is set.
        notificationBox = (CheckBox) findViewById(R.id.cb_setting_Notification);
        notificationBox.setOnCheckedChangeListener(this);
        soundBox = (CheckBox) findViewById(R.id.cb_setting_Sound);
        soundBox.setOnCheckedChangeListener(this);
        vibrationBox = (CheckBox) findViewById(R.id.cb_setting_Vibration);
        vibrationBox.setOnCheckedChangeListener(this);
        notiPopupBox = (CheckBox) findViewById(R.id.cb_setting_NotiPopup);
        notiPopupBox.setOnCheckedChangeListener(this);
        normalPopupBox = (CheckBox) findViewById(R.id.cb_setting_NormalPopup);
        normalPopupBox.setOnCheckedChangeListener(this);
        lockPopupBox = (CheckBox) findViewById(R.id.cb_setting_LockPopup);
        lockPopupBox.setOnCheckedChangeListener(this);
        previewBox = (CheckBox) findViewById(R.id.cb_setting_Preview);
        previewBox.setOnCheckedChangeListener(this);
        sendEnterBox = (CheckBox) findViewById(R.id.cb_setting_SendEnter);
        sendEnterBox.setOnCheckedChangeListener(this);

        // Box-to-flag mapping: Notification to notifyNews, Sound to notifyChat, Vibration to
        // notifyCall, NotiPopup to notifyEvent, NormalPopup to notifyPromo, LockPopup to
        // notifySound, Preview to notifyVibrate, SendEnter to isVerified.
        notificationBox.setChecked(globals.notifyNews);
        soundBox.setChecked(globals.notifyChat);
        vibrationBox.setChecked(globals.notifyCall);
        notiPopupBox.setChecked(globals.notifyEvent);
        normalPopupBox.setChecked(globals.notifyPromo);
        lockPopupBox.setChecked(globals.notifySound);
        previewBox.setChecked(globals.notifyVibrate);
        sendEnterBox.setChecked(globals.isVerified);

        updateViews();

        if (globals.secureScreens)
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_SECURE);
    }


    @Override
    public void onDestroy() {
        super.onDestroy();
    }


    @Override
    protected void onStart() {
        super.onStart();
        // Paired with releaseTimers in onStop; keep both calls balanced.
        MainPage.acquireTimers();
    }


    @Override
    protected void onStop() {
        super.onStop();
        MainPage.releaseTimers();
    }


    /**
     * Sound, Vibration, NotiPopup and LockPopup are enabled only while notifyNews is on. Preview
     * is enabled when notifyPromo is on, or when notifyNews is on together with notifyEvent or
     * notifySound. Example: with notifyNews and notifyPromo both off, Preview is disabled even if
     * its own flag is set. Disabling a box leaves its flag unchanged, and Notification,
     * NormalPopup and SendEnter are never disabled here.
     */
    private void updateViews() {
        Resources resources = getResources();

        int color1 = resources.getColor(R.color.color_text_normal);
        int color2 = resources.getColor(R.color.color_text_light);

        soundBox.setEnabled(globals.notifyNews);
        vibrationBox.setEnabled(globals.notifyNews);
        notiPopupBox.setEnabled(globals.notifyNews);
        lockPopupBox.setEnabled(globals.notifyNews);

        int textColor = globals.notifyNews ? color1 : color2;

        soundBox.setTextColor(textColor);
        vibrationBox.setTextColor(textColor);
        notiPopupBox.setTextColor(textColor);
        lockPopupBox.setTextColor(textColor);

        if (globals.notifyNews && (globals.notifyEvent || globals.notifySound) || globals.notifyPromo) {
            previewBox.setEnabled(true);
            previewBox.setTextColor(color1);
        }
        else {
            previewBox.setEnabled(false);
            previewBox.setTextColor(color2);
        }
    }


    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        // A helper is opened on every change and closed after the switch. Each case saves only
        // when the flag actually differs, so setting a box to its current value writes nothing.
        ChatDatabaseHelper dbHelper = new ChatDatabaseHelper(this);
        switch (buttonView.getId()) {
            case R.id.cb_setting_Notification:
                if(globals.notifyNews != isChecked){
                    globals.notifyNews = isChecked;
                    dbHelper.saveSetting(dbHelper.notifyNewsId);
                    // RESULT_OK tells the caller that at least one setting changed. Nothing here
                    // sets another result, so it stays until the screen closes.
                    setResult(RESULT_OK);
                }
                break;

            case R.id.cb_setting_Sound:
                if(globals.notifyChat != isChecked){
                    globals.notifyChat = isChecked;
                    dbHelper.saveSetting(dbHelper.notifyChatId);
                    setResult(RESULT_OK);
                }
                break;

            case R.id.cb_setting_Vibration:
                if(globals.notifyCall != isChecked){
                    globals.notifyCall = isChecked;
                    dbHelper.saveSetting(dbHelper.notifyCallId);
                    setResult(RESULT_OK);
                }
                break;

            case R.id.cb_setting_NotiPopup:
                if(globals.notifyEvent != isChecked){
                    globals.notifyEvent = isChecked;
                    dbHelper.saveSetting(dbHelper.notifyEventId);
                    setResult(RESULT_OK);
                }
                break;


            case R.id.cb_setting_NormalPopup:
                if(globals.notifyPromo != isChecked){
                    globals.notifyPromo = isChecked;
                    dbHelper.saveSetting(dbHelper.notifyPromoId);
                    setResult(RESULT_OK);
                }
                break;

            case R.id.cb_setting_Preview:
                if(globals.notifyVibrate != isChecked){
                    globals.notifyVibrate = isChecked;
                    dbHelper.saveSetting(dbHelper.notifyVibrateId);
                    setResult(RESULT_OK);
                }
                break;

            case R.id.cb_setting_LockPopup:
                if(globals.notifySound != isChecked){
                    globals.notifySound = isChecked;
                    dbHelper.saveSetting(dbHelper.notifySoundId);
                    setResult(RESULT_OK);
                }

                break;

            case R.id.cb_setting_SendEnter:
                if(globals.isVerified != isChecked){
                    globals.isVerified = isChecked;
                    dbHelper.saveSetting(dbHelper.verifiedId);
                    setResult(RESULT_OK);
                }

                break;
        }
        dbHelper.close();

        // Runs after every change, so dependent boxes follow a flip of Notification, NotiPopup,
        // LockPopup or NormalPopup at once.
        updateViews();
    }
}
