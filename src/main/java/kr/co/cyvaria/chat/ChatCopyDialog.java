/*
 * Shows a title-less popup on a transparent background with a single copy button, and hands its
 * click to a ChatCopyListener.
 */
package kr.co.cyvaria.chat;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.view.Window;
import android.widget.Button;

public final class ChatCopyDialog extends Dialog implements View.OnClickListener {
   Context context;
   Button copyButton;
   ChatCopyListener listener;
   
   public interface ChatCopyListener {
      public void onCopyClick(View v);
   }

   public ChatCopyDialog(Context context) {
      super(context);
      this.context = context;
      // Must come before setContentView, because Android rejects window features requested after
      // content is added.
      requestWindowFeature(Window.FEATURE_NO_TITLE);

      setContentView(R.layout.chatting_copy_popup);
      getWindow().getDecorView().setBackgroundResource(android.R.color.transparent);

      this.copyButton = (Button) findViewById(R.id.btn_dlg_chat_copy);
      this.copyButton.setOnClickListener(this);
      this.listener = null;
   }

   public void onBackPressed() {
      super.onBackPressed();
   }

   /**
    * listener starts null and is called without a check, so the caller must assign it before the
    * dialog is shown.
    */
   public void onClick(View v) {
      listener.onCopyClick(v);
   }
}
