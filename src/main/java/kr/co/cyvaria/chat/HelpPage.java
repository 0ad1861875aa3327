/*
 * Runs the help screen: a WebView page, three buttons that open terms pages in WebViewPage, and a
 * withdraw button. Withdrawal goes through a confirm dialog, then an XmlRequestThread posting the
 * user's index and key, whose result comes back on ResultHandler. On success the handler clears
 * the login globals, stored settings and messages and every msgimg_ file, sets exitRequested and
 * finishes. onResume also closes the screen when myUserIndex is empty, and onStart and onStop pair
 * MainPage.acquireTimers with releaseTimers.
 */
package kr.co.cyvaria.chat;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

public class HelpPage extends Activity {
	WebView webView;
	Button withdrawButton;
    ResultHandler resultHandler;
    
    /**
     * Null messages are skipped, and every toast is short.
     */
    public final void showToast(String msg){
		if(msg != null){
			Toast.makeText(this, msg, Toast.LENGTH_SHORT).show();
		}
	}
    
    // 초기화
  	@Override
  	public void onCreate(Bundle savedInstanceState) {
  		super.onCreate(savedInstanceState);
    	// requestWindowFeature must run before setContentView, and setFeatureInt after it, for the
    	// custom title layout to apply.
    	requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
  		setContentView(R.layout.help_page);
  		getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.new_title);
    	((TextView)findViewById(R.id.tv_title)).setText(getResources().getString(R.string.help_title));
    	((Button)findViewById(R.id.btn_help_Terms)).setOnClickListener(termsClickListener);
    	((Button)findViewById(R.id.btn_help_Terms2)).setOnClickListener(termsClickListener);
    	((Button)findViewById(R.id.btn_help_Terms3)).setOnClickListener(termsClickListener);
    	withdrawButton = (Button)findViewById(R.id.btn_help_Withdraw);
    	withdrawButton.setOnClickListener(withdrawClickListener);
  		
  		webView =  (WebView)findViewById(R.id.wv_help);
		// JavaScript is on and may open windows, but with multiple windows unsupported such opens
		// load in this same WebView.
		webView.getSettings().setSavePassword(false);
		webView.getSettings().setAppCacheEnabled(false);//캐시사용 여부 부여
		webView.getSettings().setJavaScriptEnabled(true);//자바스크립트 사용 여부 부여
		webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
		webView.getSettings().setSupportMultipleWindows(false);
		// HelpWebViewClient adds no overrides, but setting a client at all keeps link navigation
		// inside this WebView.
		webView.setWebViewClient(new HelpWebViewClient());
		webView.setWebChromeClient(new WebChromeClient());
		// The URL is serverUrl + keyCode109 + "?" + keyCode401 + keyCode12. Here "?" is appended
		// even when keyCode12 is empty.
		StringBuilder builder = new StringBuilder();
		builder.append(globals.serverUrl);
		builder.append(indexs.keyCode109);
		builder.append("?");
		builder.append(indexs_list.lookupKey401);
		builder.append(globals.keyCode12);
		String url = builder.toString();
		webView.loadUrl(url);
		
		// Built in onCreate on the UI thread, so results posted by the request thread are handled
		// there.
		resultHandler = new ResultHandler();
		
		if(globals.secureScreens == true){
  			// FLAG_SECURE blocks screenshots and display of this window on non-secure screens.
  			getWindow().addFlags(WindowManager.LayoutParams.FLAG_SECURE);
  		}
  	}

  	@Override
  	public void onDestroy() {
  		super.onDestroy();
  	}
  	
  	final class HelpWebViewClient extends WebViewClient {
	}
  	
  	@Override
  	protected void onResume() {
  		super.onResume();
		
		// An empty myUserIndex, for example after a successful withdrawal cleared it, closes the
		// screen with a re-login toast.
		if(globals.myUserIndex.length() <= 0){
			Toast.makeText(this, getResources().getString(R.string.toast_re_login), Toast.LENGTH_SHORT).show();
	    	finish();
		}
  	}
  	
  	@Override
  	protected void onStart() {
		super.onStart();
		
		// Paired with releaseTimers in onStop, so each visible period holds the timers once.
		MainPage.acquireTimers();
	}
	
	@Override
	protected void onStop() {
		super.onStop();

		MainPage.releaseTimers();
	}
	
  	private View.OnClickListener termsClickListener = new View.OnClickListener() {
		@Override
		public final void onClick(View v){
			Intent i = new Intent(getBaseContext(), WebViewPage.class);
			
			// Every case starts from serverUrl + keyCode108. Example for Terms2 with keyCode12
			// "k": base + "?" + lookupKey402 + "2" + "&" + lookupKey401 + "k"; with keyCode12
			// empty it ends after "2". Terms adds "?" and the key part only when keyCode12 is
			// non-empty.
			StringBuilder builder = new StringBuilder();
			builder.append(globals.serverUrl);
			builder.append(indexs.keyCode108);
			String url = builder.toString();
			
			// An id that matches no case keeps the bare base URL built above.
			switch(v.getId()){
				case R.id.btn_help_Terms :
				{
					i.putExtra(indexs_list.lookupKey406, getResources().getString(R.string.title_terms));
					if(!globals.keyCode12.isEmpty()){
			    		builder.append("?");
			    		builder.append(indexs_list.lookupKey401);
			    		builder.append(globals.keyCode12);
			    	}
					url = builder.toString();
					break;
				}
				case R.id.btn_help_Terms2 :
				{
					i.putExtra(indexs_list.lookupKey406, getResources().getString(R.string.title_terms_2));
					builder.append("?");
					builder.append(indexs_list.lookupKey402);
					builder.append("2");
					if(!globals.keyCode12.isEmpty()){
						builder.append("&");
			    		builder.append(indexs_list.lookupKey401);
			    		builder.append(globals.keyCode12);
			    	}
					url = builder.toString();
					break;
				}
				case R.id.btn_help_Terms3 :
				{
					i.putExtra(indexs_list.lookupKey406, getResources().getString(R.string.title_terms_3));
					builder.append("?");
					builder.append(indexs_list.lookupKey402);
					builder.append("3");
					if(!globals.keyCode12.isEmpty()){
						builder.append("&");
			    		builder.append(indexs_list.lookupKey401);
			    		builder.append(globals.keyCode12);
			    	}
					url = builder.toString();
					break;
				}
			}
			// The URL goes under lookupKey421 and the page title under lookupKey406 for
			// WebViewPage to read.
			i.putExtra(indexs_list.lookupKey421, url);
			startActivity(i);
		}
	};

    private View.OnClickListener withdrawClickListener = new View.OnClickListener() {
  		@Override
  		public final void onClick(View v){
			// A new dialog is built on every click, and the field keeps the latest one so
			// dialogListener can dismiss it.
			withdrawDialog = new OkCancelDialog(v.getContext());
			withdrawDialog.setTitle(getResources().getString(R.string.withdraw_title));
  			withdrawDialog.setMessage(getResources().getString(R.string.withdraw_confirm));
  			withdrawDialog.setOkText(getResources().getString(R.string.withdraw_btn_ok));
  			withdrawDialog.setOnButtonListener(dialogListener);
  			withdrawDialog.show();
  		}
  	};
  	OkCancelDialog withdrawDialog;

  	private OkCancelDialog.OnButtonClickListener dialogListener = new OkCancelDialog.OnButtonClickListener() {
		@Override
		public final void onButtonClick(View v){
			// Only the OK button sends the request; either button dismisses the dialog.
			if(v.getId() == R.id.btn_dlg_OkCancelOk){//확인
				tools.showLoading(v.getContext());
				// The thread reports through resultHandler, so its results run on the UI thread.
				XmlRequestThread requestThread = new XmlRequestThread(resultHandler, globals.serverUrl + indexs.keyCode143);
				// myUserIndex goes under keyCode212 and myUserKey under keyCode213, both read
				// before they are cleared on success.
				requestThread.addParam(indexs_list.lookupKey212, globals.myUserIndex);
				requestThread.addParam(indexs_list.lookupKey213, globals.myUserKey);
				requestThread.start();
			}
			withdrawDialog.dismiss();
		}
	};
  	
    public final class ResultHandler extends Handler {
  		@Override
  		public final void handleMessage(Message msg){
  			// Results arriving while the activity finishes are dropped before the progress
  			// indicator is touched.
  			if(isFinishing() == true){
  				return;
  			}
  			
  			// Dismissed for every result, success or failure, once the activity is still active.
  			tools.dismissProgress();
  			
  			Bundle b = msg.getData();
  			String actionType = b.getString(indexs_list.lookupKey202);
  			// The action string must be present; an empty one returns without a toast.
  			if(actionType.length() == 0){return;}
  			
  			// lookupKey386 is the success action; anything other than it or lookupKey203 is
  			// ignored.
  			if(actionType.equals(indexs_list.lookupKey386)){
  				showToast(getResources().getString(R.string.withdraw_ok));
  				
  				globals.myUserIndex = "";
  		        globals.myUserKey = "";
  		        globals.loginAccount = "";
  		        globals.myGender = -1;
  		        globals.myAge = 20;
  		        globals.mySubjectIndex = -1;
  		        globals.mySubject = "";
  		        globals.networkType = indexs_list.lookupKey308;
  		        globals.lastMessage = "";
  		        // Settings and all messages are reset in one open connection, closed right after.
  		        ChatDatabaseHelper database = new ChatDatabaseHelper(getBaseContext());
  		        database.resetSettings();
  		        database.deleteAllMessages();
  		        database.close();
  		        String[] fileList = getBaseContext().fileList();
                for(int n = 0 ; n < fileList.length; n++){
                	String compareString = "";
                	// Names shorter than seven characters get an empty compare string and are
                	// kept. Example: msgimg_a1_7.png starts with msgimg_ and is deleted, as is
                	// every file ChattingListImage saves.
                	if(fileList[n].length() >= 7){
                		compareString = fileList[n].substring(0, 7);
                	}
                	if(compareString.equals("msgimg_") == true){
                		String temFileName= fileList[n];
                		getBaseContext().deleteFile(temFileName);
                	}
                }
  		        
  	  			globals.exitRequested = true;
	  			finish(); // 객체 소멸
  			}else if(actionType.equals(indexs_list.lookupKey203)){
  				// The text must be present; the value lookupKey288 is replaced by the localized
  				// not-logged-in message, any other text is shown as sent.
  				String text = b.getString(indexs_list.lookupKey287);
  				if(text.equals(indexs_list.lookupKey288)){
					text = getResources().getString(R.string.toast_not_login);
				}
  				showToast(text);
  			}
  		}
    }
}
