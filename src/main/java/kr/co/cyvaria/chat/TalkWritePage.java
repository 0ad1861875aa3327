/*
 * Activity where the user writes a text post with an optional picture: a new gallery or camera
 * photo, or the existing profile image named by globals.userName. The picture path runs
 * requestPermissionAndOpen, then onRequestPermissionsResult, then openGallery or openCamera, then
 * onActivityResult, which decodes the photo into bitmap. On send, a non-null bitmap is uploaded
 * first. TalkHandler receives the upload result, stores the returned name in imageUrl and calls
 * submitPost. It handles the post reply the same way, returning RESULT_OK and closing on success.
 * bitmap and imageUrl are the state shared across these steps.
 */
package kr.co.cyvaria.chat;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

public class TalkWritePage extends Activity {

  EditText messageInput;
  /**
   * imageUrl is the image name sent with the post; an empty value means no image, and null is
   * replaced in submitPost.
   */
  String imagePath, imageUrl;
  CheckBox useImageCheck;
  /**
   * A non-null bitmap means a newly picked photo that must be uploaded before posting.
   */
  Bitmap bitmap;
  ImageView imageView;
  TalkHandler handler;

  /**
   * Request code 100 means gallery and 101 means camera; the same codes are reused for the
   * permission request and the activity result.
   */
  private View.OnClickListener photoClickListener = new View.OnClickListener() {
    public final void onClick(View view) {requestPermissionAndOpen(100);}
  };

  private View.OnClickListener cameraClickListener = new View.OnClickListener() {
    public final void onClick(View view) {requestPermissionAndOpen(101);}
  };

  private View.OnClickListener sendClickListener = new View.OnClickListener() {
    public final void onClick(View v) {

      String message = messageInput.getText().toString();
      message = message.trim();

      // The message is trimmed first, so a whitespace-only message is rejected like an empty one.
      if (message.length() <= 0) {
        Toast.makeText(v.getContext(), getResources().getString(R.string.boardwrite_input_talk), Toast.LENGTH_SHORT).show();
        return;
      }

      // The progress dialog stays up until TalkHandler dismisses it on the next reply.
      tools.showProgress(v.getContext(), getResources().getString(R.string.wait_sending));
      // Without a new photo, the profile image name is sent only when the checkbox is ticked and
      // userName is neither empty nor "GONE"; otherwise the post goes out with an empty image
      // name.
      if (bitmap == null) {
        imageUrl = "";
        if (useImageCheck.isChecked() && globals.userName.length() > 0 && !globals.userName.equals("GONE"))
          imageUrl = globals.userName;
        submitPost();
      }
      else {
        // The post is not sent here; TalkHandler calls submitPost once the upload returns an image
        // name.
        new ImageUploadThread(v.getContext(), handler, globals.imageServerUrl + indexs.keyCode150, bitmap).start();
      }
    }
  };

  private void openGallery(int requestCode) {

    Intent intent;
    intent = new Intent();
    intent.setAction(Intent.ACTION_PICK);
    intent.setType(getString(R.string.str_t_image));

    startActivityForResult(intent, requestCode);
    return;
  }

  private void openCamera(int requestCode) {

    Intent intent;
    intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
    // From Android N on, the camera writes to the URI supplied by tools; onActivityResult later
    // reads the photo back through tools.cameraImageFile.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) intent.putExtra(MediaStore.EXTRA_OUTPUT, tools.getCameraImageUri(this));
    startActivityForResult(intent, requestCode);

    return;
  }

  /**
   * The message is checked again because TalkHandler also calls this after an upload. If encoding
   * fails, the values stay null and no request is sent.
   */
  public final void submitPost() {

    String message = messageInput.getText().toString();
    message = message.trim();

    if (message.length() <= 0) {
      Toast.makeText(this, getResources().getString(R.string.boardwrite_input_talk), Toast.LENGTH_SHORT).show();
      return;
    }

    String encodedNickname = null, messageText = null;

    try {
      encodedNickname = URLEncoder.encode(globals.myNickname, tools.charset);
      messageText = URLEncoder.encode(message, tools.charset);
      URLEncoder.encode("aaaaa", tools.charset);
    } catch (UnsupportedEncodingException e) {
      e.printStackTrace();
    }

    if (encodedNickname != null && messageText != null) {
      XmlRequestThread request = new XmlRequestThread(handler, globals.serverUrl + indexs.keyCode106);

      request.addParam(indexs_list.lookupKey212, globals.myUserIndex);
      request.addParam(indexs_list.lookupKey213, globals.myUserKey);
      request.addParam(indexs_list.paramSelectedIndex, String.valueOf(globals.myGender));
      request.addParam(indexs_list.paramPageSize, String.valueOf(globals.myAge));
      request.addParam(indexs_list.paramCountryName, encodedNickname);
      request.addParam(indexs_list.paramMessage, messageText);
      // A null imageUrl is sent as lookupKey308 instead.
      request.addParam(indexs_list.paramImage, imageUrl == null ? indexs_list.lookupKey308 : imageUrl);
      request.addParam(indexs_list.paramNetworkType, globals.networkType);
      request.addParam(indexs_list.lookupKey223, String.valueOf(globals.latitude));
      request.addParam(indexs_list.lookupKey224, String.valueOf(globals.longitude));

      request.start();
    }

    return;
  }

  /**
   * From Android M on, each needed permission is checked. Only the missing ones are requested,
   * under the same request code, and the picker opens at once if none are missing. For example, a
   * camera request with CAMERA granted but storage denied asks only for WRITE_EXTERNAL_STORAGE.
   * Codes other than 100 and 101 do nothing.
   */
  @TargetApi(Build.VERSION_CODES.M)
  public final void requestPermissionAndOpen(int requestCode) {

    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {

      String[] permissions;
      List<String> missingPermissions = new ArrayList<>();
      boolean permissionMissing = false;
      int i;

      switch (requestCode) {
        case 100: { permissions = new String[] { Manifest.permission.READ_EXTERNAL_STORAGE }; break; }
        case 101: { permissions = new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.CAMERA }; break; }
        default: return;
      }

      for (i = 0; i < permissions.length; ++i) {

        if (checkSelfPermission(permissions[i]) != PackageManager.PERMISSION_GRANTED) {
          missingPermissions.add(permissions[i]);
          permissionMissing = true;
        }
      }

      if (permissionMissing == true)
        requestPermissions(missingPermissions.toArray(new String[missingPermissions.size()]), requestCode);
      else if (permissionMissing == false) {

        if (requestCode == 100) openGallery(100);
        else if (requestCode == 101) openCamera(101);
      }
    }
    else {

      if (requestCode == 100) openGallery(100);
      else if (requestCode == 101) openCamera(101);
    }
    return;
  }

  public final void showToast(String msg) {

    if (msg != null) {
      Toast.makeText(this, msg, Toast.LENGTH_SHORT).show();
    }

    return;
  }

  /**
   * A touch that starts outside the focused message box hides the keyboard and clears focus; the
   * event is still passed on normally.
   */
  public boolean dispatchTouchEvent(MotionEvent ev) {

    if (ev.getAction() == MotionEvent.ACTION_DOWN && messageInput != null && messageInput.isFocused()) {

      Rect outRect = new Rect();
      messageInput.getGlobalVisibleRect(outRect);

      if (!outRect.contains((int)ev.getRawX(), (int)ev.getRawY())) {
        ((InputMethodManager)getSystemService(Activity.INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0);
        messageInput.clearFocus();
      }
    }

    return super.dispatchTouchEvent(ev);
  }

  /**
   * Only codes 100 and 101 are handled. A camera result reads the file tools saved, and a gallery
   * result reads the URI it returns. Any earlier bitmap is recycled before the new photo is
   * decoded. A failed decode shows a toast and leaves bitmap null.
   */
  protected void onActivityResult(int requestCode, int resultCode, Intent data) {

    super.onActivityResult(requestCode, resultCode, data);

    Uri imageUri = null;
    Cursor cursor;

    switch (requestCode) {
      case 100:
      case 101:
        break;
      default:
        return;
    }

    if (requestCode == 101 && resultCode == RESULT_OK && tools.cameraImageFile != null)  // 카메라 사진을 가져오는 경우
      imageUri = Uri.fromFile(tools.cameraImageFile);  // 사진을 저장한 파일
    if (requestCode == 100 && resultCode == RESULT_OK && data != null)  // 갤러리에서 사진을 가져오는 경우
      imageUri = data.getData();  // 갤러리 저장 경로 Uri
    if (imageUri == null) return;

    try {

      if (bitmap != null) {
        bitmap.recycle();
        bitmap = null;
      }

      bitmap = tools.decodeScaledBitmap(this, imageUri);
      if (bitmap == null) {
        Toast.makeText(this, getResources().getString(R.string.toast_err_photo_mem), Toast.LENGTH_SHORT).show();
        return;
      }
      Glide.with(this).load(bitmap).apply(new com.bumptech.glide.request.RequestOptions().circleCrop()).into(imageView);

      cursor = this.getContentResolver().query(imageUri, null, null, null, null);
      if (cursor != null) {  // a camera photo's file address has no cursor
        cursor.moveToFirst();
        imagePath = cursor.getString(cursor.getColumnIndex(MediaStore.Images.Media.DATA));
        cursor.close();
      }
      // Unticks the profile-image box because the new photo replaces it. setChecked does not fire
      // the click listener, so refreshImage does not run and the new bitmap is kept.
      useImageCheck.setChecked(false);
    }
    catch (Exception e) {
      e.printStackTrace();
    }

    return;
  }

  /**
   * useImageCheck is assigned before refreshImage(true) runs. That final call shows the profile
   * image when one exists. globals.mapKey, when set, prefills the message text.
   */
  public void onCreate(Bundle savedInstanceState) {

    Button photo, camera, send;
    TextView tv;
    int diameter, color;

    super.onCreate(savedInstanceState);
    requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
    setContentView(R.layout.talkwrite_page);
    getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.new_title);

    ((TextView)findViewById(R.id.tv_title)).setText(getResources().getString(R.string.boardwrite_title));

    diameter = globals.myAge;
    color = tools.getLevelColor(this, globals.myGender);

    tv = (TextView)findViewById(R.id.tv_barod_WriteNickName);
    tv.setText(tools.getNameGenderAgeText(this, globals.myNickname, globals.myGender, diameter));
    tv.setTextColor(color);

    messageInput = (EditText)findViewById(R.id.et_barod_Write);

    photo = (Button)findViewById(R.id.btn_barod_WritePhoto);
    photo.setOnClickListener(photoClickListener);

    camera = (Button)findViewById(R.id.btn_barod_WriteCamera);
    camera.setOnClickListener(cameraClickListener);

    send = (Button)findViewById(R.id.btn_barod_WriteSend);
    send.setOnClickListener(sendClickListener);

    handler = new TalkHandler();
    imageView = (ImageView)findViewById(R.id.iv_board_Write);

    imageView.setOnClickListener(new View.OnClickListener(){
      public final void onClick(View view) {
        // Opens a larger view of the profile image only while it is the chosen picture, meaning
        // the box is ticked and no new photo is loaded.
        if (useImageCheck.isChecked() && bitmap == null && globals.userName.length() > 0) {

          Intent picture;
          picture = new Intent(view.getContext(), PictureViewPage.class);
          picture.putExtra(indexs_list.fileNameKey, globals.userName);
          picture.putExtra(indexs_list.lowResKey, indexs_list.lookupKey295);
          picture.putExtra(indexs_list.widthKey, imageView.getWidth());
          picture.putExtra(indexs_list.heightKey, imageView.getHeight());
          startActivity(picture);
        }
      }
    });

    if (globals.mapKey != null) messageInput.setText(globals.mapKey);

    if (globals.secureScreens) getWindow().addFlags(WindowManager.LayoutParams.FLAG_SECURE);

    useImageCheck = (CheckBox)findViewById(R.id.cb_use_img);
    useImageCheck.setOnClickListener(new View.OnClickListener() {
      public final void onClick(View view) {refreshImage(useImageCheck.isChecked());}
    });

    Glide.with(this).load("").apply(new com.bumptech.glide.request.RequestOptions().circleCrop()).into(imageView);
    refreshImage(true);
    return;
  }

  /**
   * When userName is "GONE", the checkbox is hidden and nothing else changes. Otherwise any picked
   * photo is dropped. A ticked box with a non-empty userName sets imageUrl and loads that image
   * from the server. A ticked box with an empty userName is unticked and disabled, then falls
   * through to clear imageUrl to "" and the preview.
   */
  private void refreshImage(boolean isChecked) {

    if (globals.userName.equals("GONE")) {
      useImageCheck.setVisibility(View.GONE);
      return;
    }

    if (bitmap != null) {
      bitmap.recycle();
      bitmap = null;
    }

    if (isChecked) {
      if (globals.userName.length() > 0) {

        imageUrl = globals.userName;

        Glide.with(this).load(globals.imageServerUrl + indexs_list.lookupKey295 + "/" + globals.userName).apply(new com.bumptech.glide.request.RequestOptions().circleCrop()).into(imageView);

        return;
      }

      useImageCheck.setChecked(false);
      useImageCheck.setEnabled(false);
    }

    imageUrl = "";
    Glide.with(this).load("").apply(new com.bumptech.glide.request.RequestOptions().circleCrop()).into(imageView);
    return;
  }

  protected void onDestroy() {

    // Clearing the view first keeps it from drawing the bitmap after it is recycled.
    imageView.setImageBitmap(null);
    if (bitmap != null) {
      bitmap.recycle();
      bitmap = null;
    }

    super.onDestroy();
  }

  public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {

    int i, count = 0;
    for (i = 0; i < permissions.length; ++i) {
      if (grantResults[i] == PackageManager.PERMISSION_GRANTED) ++count;
    }

    // A picker opens only when every requested permission was granted.
    if (count != permissions.length) return;

    if (requestCode == 100) openGallery(100);
    else if (requestCode == 101) openCamera(101);

    return;
  }

  protected void onResume() {

    super.onResume();
    // An empty user index means the session is gone, so the page closes before anything can be
    // posted.
    if (globals.myUserIndex.length() <= 0) {
      Toast.makeText(this, getResources().getString(R.string.toast_re_login), Toast.LENGTH_SHORT).show();
      finish();
    }
  }

  protected void onStart() {

    super.onStart();
    // Timers are acquired here and released in onStop, so the two calls stay paired across
    // visibility changes.
    MainPage.acquireTimers();
  }

  protected void onStop() {

    super.onStop();
    MainPage.releaseTimers();
  }

  /**
   * Receives the replies from the upload and post threads. Each reply names its action under
   * lookupKey202 and carries its result under lookupKey287. Replies that arrive after the activity
   * starts finishing are ignored.
   */
  public final class TalkHandler extends Handler {

    public final void handleMessage(Message msg) {

      String content, result, action;
      Bundle data;

      if (isFinishing()) return;

      // Every reply closes the progress dialog first; the upload branch shows it again while the
      // post is sent.
      tools.dismissProgress();

      data = msg.getData();
      action = data.getString(indexs_list.lookupKey202);
      if (action.length() == 0) return;

      if (action.equals(indexs_list.actionCount)) {
        result = data.getString(indexs_list.lookupKey287);
        globals.selectedCount = Integer.parseInt(result);
      }
      else if (action.equals(indexs_list.kindImageUpload)) {

        result = data.getString(indexs_list.lookupKey287);
        if (result.equals(indexs_list.fail)) {
          content = getResources().getString(R.string.boardwrite_err_photo);
          showToast(content);
          return;
        }
        else if (result.equals("outofmemory")) {
          content = getResources().getString(R.string.boardwrite_err_photo_size);
          showToast(content);
          return;
        }

        content = getResources().getString(R.string.wait_sending);
        tools.showProgress(TalkWritePage.this, content);

        // Saves the uploaded picture as the profile image name, so ticking the checkbox later
        // reuses it; an account marked "GONE" keeps that marker.
        if (!globals.userName.equals("GONE")) globals.userName = result;
        imageUrl = result;
        submitPost();
        return;
      }
      else if (action.equals(indexs_list.lookupKey203)) {

        result = data.getString(indexs_list.lookupKey287);

        // The server's reply text is shown as is, except lookupKey288, which becomes the
        // not-logged-in message.
        if (result.equals(indexs_list.lookupKey288)) content = getResources().getString(R.string.toast_not_login);
        else content = result;

        showToast(content);
        return;
      }
      else if (action.equals(indexs_list.actionTalkWrite)) {

        result = data.getString(indexs_list.lookupKey287);

        if (result.equals(indexs_list.resultSuccess) == true) {
          content = getResources().getString(R.string.boardwrite_sent_ok);
          showToast(content);
          TalkWritePage.this.setResult(RESULT_OK);  // RESULT_OK => -1, RESULT_CANCELED => 0
          TalkWritePage.this.finish();
          return;
        }
        else {
          content = getResources().getString(R.string.boardwrite_sent_fail);
          showToast(content);
        }
      }

      return;
    }
  }
}
