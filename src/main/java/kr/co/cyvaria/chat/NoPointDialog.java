/*
 * An OkCancelDialog showing the no-point title and message from string resources, whose OK button
 * opens BillingPage.
 */
package kr.co.cyvaria.chat;

import android.content.Context;
import android.content.Intent;
import android.view.View;

public final class NoPointDialog extends OkCancelDialog {
   private OkCancelDialog.OnButtonClickListener okListener =
         new OkCancelDialog.OnButtonClickListener() {
         @Override
         public void onButtonClick(View view) {
            // Only the OK button opens BillingPage, using the inherited context and billing type
            // 0. Any button then dismisses the dialog.
            if (view.getId() == R.id.btn_dlg_OkCancelOk) {
               if (context != null) {
                  Intent i = new Intent(context, BillingPage.class);
                  i.putExtra(indexs_list.extraBillingType, 0);
                  context.startActivity(i);
               }
            }
            NoPointDialog.this.dismiss();
         }
      };

   public NoPointDialog(Context context) {
      super(context);
      String title = context.getResources().getString(R.string.sendmsg_no_point);
      String message = context.getResources().getString(R.string.sendmsg_no_point_bill);

      setTitle(title);
      setMessage(message);
      setOnButtonListener(okListener);
   }

}
