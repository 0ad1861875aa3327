/*
 * Shows a title-less chat menu popup whose buttons all report to one ChatMenuListener. The dialog
 * acts on none of them itself; the listener tells them apart by view id. It also holds the private
 * and common menu sections and their divider, so the caller can show or hide them per room.
 */
package kr.co.cyvaria.chat;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.LinearLayout;

public final class ChatMenuDialog extends Dialog implements View.OnClickListener {
   Context context;
   Button cameraButton;
   Button photoButton;
   Button videoButton;
   Button reportButton;
   Button blockButton;
   Button friendButton;
   ChatMenuListener listener;
   int selectedItem;
   int roomType;
   LinearLayout privateMenuLayout;
   View privateMenuDivider;
   LinearLayout commonMenuLayout;
   
   public interface ChatMenuListener {
      public void onMenuItemClick(View v);
   }

   public ChatMenuDialog(Context context) {
      super(context);
      this.context = context;
      // Window features must be requested before setContentView adds content.
      requestWindowFeature(Window.FEATURE_NO_TITLE);

      setContentView(R.layout.chatting_menu_popup);
      getWindow().getDecorView().setBackgroundResource(android.R.color.transparent);

      this.photoButton = (Button) findViewById(R.id.btn_dlg_popup_photo);
      this.photoButton.setOnClickListener(this);
      
      this.cameraButton = (Button) findViewById(R.id.btn_dlg_popup_camera);
      this.cameraButton.setOnClickListener(this);
      
      this.reportButton = (Button) findViewById(R.id.btn_dlg_popup_report);
      this.reportButton.setOnClickListener(this);
      
      this.blockButton = (Button) findViewById(R.id.btn_dlg_popup_block);
      this.blockButton.setOnClickListener(this);
      
      this.friendButton = (Button) findViewById(R.id.btn_dlg_popup_friend);
      this.friendButton.setOnClickListener(this);
      
      this.videoButton = (Button) findViewById(R.id.btn_dlg_popup_video);
      this.videoButton.setOnClickListener(this);

      // The caller shows privateMenuLayout and its divider only for rooms whose roomType is not 0.
      this.privateMenuLayout = (LinearLayout) findViewById(R.id.layout_dlg_popup_private);
      this.privateMenuDivider = findViewById(R.id.v_dlg_popup_divider);
      this.commonMenuLayout = (LinearLayout) findViewById(R.id.layout_dlg_popup_common);

      this.listener = null;
   }

   public void onBackPressed() {
      super.onBackPressed();
   }

   /**
    * The caller must set listener before showing the dialog; it starts null and is used unchecked.
    */
   public void onClick(View v) {
      listener.onMenuItemClick(v);
   }
}
