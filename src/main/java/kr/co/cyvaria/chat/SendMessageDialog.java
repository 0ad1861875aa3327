/*
 * Popup for writing a text message to one user: the caller builds it, calls setReceiver to set the
 * target, then shows it. Send trims and URL-encodes the text, posts it on an XmlRequestThread, and
 * SendResultHandler acts on the reply by showing a toast, opening NoPointDialog or dismissing. The
 * typed text is kept in globals.mapUrl, and the constructor uses it to prefill the box next time.
 * onStop clears context, after which the handler ignores any late reply.
 */
package kr.co.cyvaria.chat;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

public final class SendMessageDialog extends Dialog implements View.OnClickListener
{
	Context context;
	SendResultHandler handler;

	String receiverId;

	TextView titleView;
	TextView nicknameView;
	TextView pointView;
	EditText contentEdit;
	Button sendButton;
	Button cancelButton;
	TextView noticeView;

	public SendMessageDialog(Context context) {
		super(context);
		this.context = context;
		
		// 타이틀 제거
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		
		setContentView(R.layout.msg_send_popup);

		// 백그라운드 투명
		getWindow().getDecorView().setBackgroundResource(android.R.color.transparent);		

		titleView = (TextView) findViewById(R.id.tv_dialog_send_msg_title);
		nicknameView = (TextView) findViewById(R.id.tv_dialog_send_msg_NickName);
		pointView = (TextView) findViewById(R.id.tv_dialog_send_msg_MyPoint);
		noticeView = (TextView) findViewById(R.id.tv_dialog_send_msg_Notice);

		setTitle(context.getResources().getString(R.string.sendmsg_title));
		titleView.setText(context.getResources().getString(R.string.sendmsg_title));

		// The notice is formatted with globals.rangeLimitE, and the remaining-points line with
		// globals.selectedCount using tools.intFormat.
		String notice = String.format(context.getResources().getString(R.string.sendmsg_notice), globals.rangeLimitE);
		noticeView.setText(notice);

		
		String remainPoint = String.format(context.getResources().getString(R.string.point_remaining), tools.intFormat.format(globals.selectedCount));
		pointView.setText(remainPoint);
		
		contentEdit = (EditText) findViewById(R.id.et_dialog_send_msg_Content);
		
        sendButton = (Button) findViewById(R.id.btn_dlg_SendMsgOk);
        sendButton.setOnClickListener(this);

        cancelButton = (Button) findViewById(R.id.btn_dlg_SendMsgCancel);
        cancelButton.setOnClickListener(this);

        handler = new SendResultHandler();
        
        // Restores the text saved by the last send, so a retry starts with the same content.
        if(globals.mapUrl != null) contentEdit.setText(globals.mapUrl);
	}

	public final void showToast(String text)
	{
		if(text == null || context == null) return;
		Toast.makeText(context, text, Toast.LENGTH_SHORT).show();
	}
	
	public final void setReceiver(String userId, String nickName, String grade)
	{
		receiverId = userId;
		
		// The label shows the name and grade joined as "name, grade".
		nickName += (", " + grade);
		nicknameView.setText(nickName);
	}

	@Override
	public final boolean dispatchTouchEvent(MotionEvent e)
	{
		// A touch down outside the focused edit box hides the keyboard and clears focus; both
		// rectangles use screen coordinates. The event is always passed on afterwards.
		if(e.getAction() == MotionEvent.ACTION_DOWN) {
			if(contentEdit != null && contentEdit.isFocused()) {
				Rect outRect = new Rect();
				contentEdit.getGlobalVisibleRect(outRect);
				
				if(!outRect.contains((int)e.getRawX(), (int)e.getRawY())) {
					InputMethodManager imm = (InputMethodManager)getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
					imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0);
					contentEdit.clearFocus();
				}
			}
		}
		
		return super.dispatchTouchEvent(e);
	}

	@Override
	public final void onBackPressed()
	{
		super.onBackPressed();
	}

	@Override
    public final void onClick(View v) 
    {        
        switch(v.getId())
        {
        case R.id.btn_dlg_SendMsgOk:
        	String content = contentEdit.getText().toString().trim();
        	
        	// Empty or whitespace-only input shows a toast, sends nothing, and leaves the dialog
        	// open.
        	if(content.length() <= 0) 
        	{
        		Toast.makeText(context, context.getResources().getString(R.string.sendmsg_input_msg), Toast.LENGTH_SHORT).show();
        		return;
        	}

    		try {
				// If encoding with tools.charset fails, the trimmed text is sent unencoded.
				content = URLEncoder.encode(content, tools.charset);
			} catch (UnsupportedEncodingException e1) {
				e1.printStackTrace();
			}

    		tools.showProgress(context, context.getResources().getString(R.string.wait_sending));
    		
    		// send request
			XmlRequestThread thread = new XmlRequestThread(handler, globals.serverUrl + indexs.keyCode124);
			thread.addParam(indexs_list.lookupKey212, globals.myUserIndex);
			thread.addParam(indexs_list.lookupKey213, globals.myUserKey);
			thread.addParam(indexs_list.lookupKey301, receiverId);
			thread.addParam(indexs_list.lookupKey220, "0"); // 메시지 타입 - 0:텍스트, 1:이미지, 2:영상
			thread.addParam(indexs_list.lookupKey221, content); // 메시지 본문
			thread.addParam(indexs_list.lookupKey302, indexs_list.lookupKey416);
			thread.start();
			
			// Saves the raw, untrimmed text rather than the encoded form. The dialog stays open
			// until the reply decides whether to close it.
			globals.mapUrl = contentEdit.getText().toString(); // 입력값 유지를 위해 저장
	        break;
	        
        case R.id.btn_dlg_SendMsgCancel:
	        dismiss();
	        break;
        }
    }

	@Override
	public final void onStop()
	{
		super.onStop();

		// A null context is the stopped marker checked by showToast and SendResultHandler.
		context = null;
	}

	public final class SendResultHandler extends Handler 
	{
		@Override
        public void handleMessage(Message msg) 
		{
			// get data from message
			tools.dismissProgress();
			Bundle b = msg.getData();
			String fromServer = b.getString(indexs_list.lookupKey202);
			if(fromServer.length() == 0) return;
			if(context == null) return;
			
			// tools.handleServerEvent gets the first look at each reply; when it returns true, the
			// reply is treated as handled.
			if(tools.handleServerEvent(context, fromServer, b, context.getResources().getString(R.string.sendmsg_title))) return;
			
			if(fromServer.equals(indexs_list.lookupKey342)) { // send result
				String result = b.getString(indexs_list.lookupKey287);
				// On success the dialog toasts and closes. lookupKey343 opens NoPointDialog and
				// closes this one. Any other result toasts a failure and keeps the dialog open for
				// a retry.
				if(result.equals(indexs_list.lookupKey327)) {
					showToast(context.getResources().getString(R.string.sendmsg_send_ok));
					dismiss();
				}
				else if(result.equals(indexs_list.lookupKey343)) {
					new NoPointDialog(context).show();
					dismiss();
				}
				else {
					showToast(context.getResources().getString(R.string.sendmsg_send_fail));
				}
			}
			else if(fromServer.equals(indexs_list.lookupKey273)) {
				// nothing to do
			}
			else if(fromServer.equals(indexs_list.lookupKey345)) {
				// This reply closes the dialog without a toast.
				dismiss();
			}
        }
	}

}
