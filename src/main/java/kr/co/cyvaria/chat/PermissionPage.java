/*
 * Gates app start on runtime permissions and then opens MainPage, or, when started with a
 * permission-mode extra, checks without any screen and returns RESULT_OK or RESULT_CANCELED to its
 * caller. onCreate picks the path and sets permissionMode, which checkPermissions reads to choose
 * which permissions to test and request. A request's answer arrives in onRequestPermissionsResult
 * under code 2016. On the start path, a full grant leads to proceed, and a partial one to a dialog
 * that opens the app's settings screen; the return from that screen lands in onActivityResult
 * under the same code and checks again. proceed may pass through the account picker (code 1002)
 * before MainPage opens.
 */
package kr.co.cyvaria.chat;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.RelativeLayout;

import java.util.ArrayList;
import java.util.List;

public class PermissionPage extends Activity {
    CheckBox locationCheckBox;
    Button okButton;
    RelativeLayout noticeLayout;
    OkCancelDialog dialog;
    
    /**
     * 0 selects the main permission set, and onCreate sets 100 or 101 from the mode extra.
     * onRequestPermissionsResult reads the same values to choose between finishing with a result
     * and continuing to MainPage.
     */
    private int permissionMode = 0;
    
	/**
	 * On API 26+ with nextActivity 0, an empty globals.deviceAccount opens the account picker and
	 * returns without finishing. The picker's result calls proceed(1002), which skips this branch,
	 * so the picker shows at most once before MainPage opens.
	 */
	public final void proceed(int nextActivity)
	{
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
		{
			if(nextActivity == 0)
			{
				// Loads the stored account into globals.deviceAccount so the emptiness test below
				// sees the saved value.
				ChatDatabaseHelper dbHelper = new ChatDatabaseHelper(this);
				dbHelper.loadDeviceAccount();
				dbHelper.close();
				
				if(globals.deviceAccount.length() <= 0)
				{
					Intent accountNamePicker = com.google.android.gms.common.AccountPicker.newChooseAccountIntent(null, null, new String[]{"com.google"}, false, null, null, null, null);
					startActivityForResult(accountNamePicker, 1002);
					return;
				}
			}
		}

		startActivity(new Intent(getBaseContext(), MainPage.class));
		
		// Finishing removes this page from the back stack, so Back from MainPage does not return
		// here.
		finish();
	}
	
	// Mode 100 asks for storage reading, mode 101 for storage writing and the camera, any other mode for the main permissions
	@TargetApi(Build.VERSION_CODES.M) public final boolean checkPermissions(boolean requestIfNot)
	{
		// Collects only the permissions not yet granted, so the request asks for just those.
		// Example: in mode 101 with CAMERA granted and WRITE_EXTERNAL_STORAGE not, the list holds
		// only WRITE_EXTERNAL_STORAGE and the method returns false.
		List<String> needPermissionList = new ArrayList<String>();
		
		String[] permissions = null;
		
		if(permissionMode == 100)
			permissions = new String[]{Manifest.permission.READ_EXTERNAL_STORAGE};
		else if(permissionMode == 101)
			permissions = new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.CAMERA};
		else
			permissions = new String[]{Manifest.permission.GET_ACCOUNTS, Manifest.permission.READ_PHONE_STATE, Manifest.permission.ACCESS_FINE_LOCATION};
		
		boolean result = true;
		
		for(String p:permissions)
		{
			if(checkSelfPermission(p) != PackageManager.PERMISSION_GRANTED)
			{
				needPermissionList.add(p);
				
				result = false;
			}
		}
		
		// With requestIfNot false the method only reports, which is how onCreate decides whether
		// to show the notice. The answer to a request arrives later in onRequestPermissionsResult,
		// not in this return value.
		if(requestIfNot && !result)
			requestPermissions(needPermissionList.toArray(new String[needPermissionList.size()]), 2016);
		
		return result;
	}

	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		switch (requestCode)
		{
			case 1002:
			{
				if (data != null && data.getExtras() != null)
				{
					// "authAccount" is the value of AccountManager.KEY_ACCOUNT_NAME, the extra in
					// which the account picker returns the chosen name.
					String accountName = data.getExtras().getString("authAccount");

					if (accountName != null)
					{
						// A name is stored only when the picker returned one; a cancel leaves
						// deviceAccount as it was.
						globals.deviceAccount = accountName;
						
						ChatDatabaseHelper dbHelper = new ChatDatabaseHelper(this);
						dbHelper.saveDeviceAccount();
						dbHelper.close();
					}
				}
				
				proceed(1002);
				
				break;
			}
	        case 1003:
	        {
	        	// Pre-M devices have no overlay permission to check, so canDraw stays true and the
	        	// runtime check runs directly.
	        	boolean canDraw = true;
	        	
	        	if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
	        	{
	        		canDraw = Settings.canDrawOverlays(this);
	        	
	        		if(!canDraw)
	        		{
	        			Intent intent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, Uri.parse("package:" + getPackageName()));
	        			
	        			// Reopens the overlay settings under the same code, so this case repeats
	        			// each time the user returns without granting.
	        			startActivityForResult(intent, 1003);
	        		}
	        	}

	        	if(canDraw)
	        	{
	        		checkPermissions(true);
	        	}
	        	
	            break;
	        }
	        case 2016:
	        {
	        	// This is the return from the app-details settings opened by the dialog. It checks
	        	// again and requests whatever is still missing, so the outcome comes back through
	        	// onRequestPermissionsResult.
	        	checkPermissions(true);
	        	
	        	break;
	        }
	        default:
	        {
	        	super.onActivityResult(requestCode, resultCode, data);
	        	
	        	break;
	        }
	    }
	}
	
	public void onCreate(Bundle SavedInstanceState)
	{
		super.onCreate(SavedInstanceState);
		
		globals.initializeConfig(this);

	    Intent intent = getIntent();
	    
	    // A null mode means a normal launch with the consent screen. Any mode string means another
	    // page is asking for a permission and expects a result. A mode matching neither known
	    // constant leaves permissionMode at 0, the main set.
	    String mode = intent.getStringExtra(indexs_list.permissionModeKey);
	    
	    if(mode == null)
	    {
		    requestWindowFeature(Window.FEATURE_NO_TITLE);
		    setContentView(R.layout.permission_page);
		    
		    okButton = (Button)findViewById(R.id.btn_permission_ok);
		    // OK stays disabled until the location checkbox is ticked; the listener below copies
		    // the checkbox state onto the button.
		    okButton.setEnabled(false);
		    
		    locationCheckBox = (CheckBox)findViewById(R.id.cb_permission_location);
		    locationCheckBox.setChecked(false);
		    
		    locationCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
			{
				@Override
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
				{
					okButton.setEnabled(isChecked);
				}
			});

		    noticeLayout = (RelativeLayout)findViewById(R.id.layout_permission_Noti);
		    
		    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
		    {
		    	// Only checks here, without requesting; the notice stays visible while any main
		    	// permission is missing.
		    	boolean result = checkPermissions(false);
		    	
		    	if(!result)
		    		noticeLayout.setVisibility(View.VISIBLE);
		    	else
					noticeLayout.setVisibility(View.GONE);
		    }
		    else
		    {
		    	ChatDatabaseHelper dbHelper = new ChatDatabaseHelper(this);
		    	dbHelper.loadDeviceAccount();
		    	dbHelper.close();
		    	
		    	if(globals.deviceAccount.length() <= 0)
		    	{
		    	}
		    }

		    // When every permission is already granted the consent screen is skipped and the flow
		    // continues at once.
		    if(noticeLayout.getVisibility() == View.GONE)
		    	proceed(0);
	    }
	    else
	    {
	    	requestWindowFeature(Window.FEATURE_NO_TITLE);
			setContentView(R.layout.permission_page);
			
			RelativeLayout noticeLayout = (RelativeLayout)findViewById(R.id.layout_permission_Noti);
			noticeLayout.setVisibility(View.GONE);
			
			if(mode.equals(indexs_list.permissionModeMediaStore))
			{
				permissionMode = 100;
			}
			else if(mode.equals(indexs_list.permissionModeCamera))
			{
				permissionMode = 101;
			}
			
			// Pre-M permissions are granted at install, so gotPermissions stays true and the
			// caller gets RESULT_OK immediately.
			boolean gotPermissions = true;

	        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M)
	        {
	        	gotPermissions = checkPermissions(true);
	        }
	        
	        if(!gotPermissions)
	        {
	        	// The page stays open waiting for onRequestPermissionsResult, which sets the
	        	// result and finishes.
	        	return;
	        }
	        
			Intent i = new Intent();

			setResult(RESULT_OK, i);

			finish();
	    }
	    
	    // Reached on a normal launch, and on the mode path once permissions were already granted;
	    // the early return above skips it.
	    Button okButton = (Button)findViewById(R.id.btn_permission_ok);
	    
	    okButton.setOnClickListener(okClickListener);
	}
	
	@Override
	public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults)
	{
	    switch (requestCode)
	    {
	        case 2016:
	        {
	        	int succCount = 0;
	        	
	        	// An empty result array, which Android delivers when a request is interrupted,
	        	// counts as not granted.
	        	for(int i = 0; i < permissions.length; i++)
	        	{
	        		if(grantResults[i] == PackageManager.PERMISSION_GRANTED)
	        		{
	        			succCount++;
	        		}
	        	}
	        	
	        	// In a permission mode the caller receives RESULT_OK only if every requested
	        	// permission was granted; one denial or an empty result gives RESULT_CANCELED.
	        	if(permissionMode == 100 || permissionMode == 101) 
	        	{
					Intent i = new Intent();
					
					setResult((permissions.length > 0 && succCount == permissions.length)? RESULT_OK : RESULT_CANCELED, i);
					
					finish();
	        	}
	        	else
	        	{
		        	if(permissions.length > 0 && succCount == permissions.length)
		        	{
		        		proceed(0);
		        	}
		        	else
		        	{
		        		// On a partial grant in the normal path, the dialog offers the app's
		        		// settings screen (OK) or closing the page (cancel). Example: 3 requested
		        		// and 2 granted leaves succCount at 2, which differs from 3, so this
		        		// dialog shows.
		        		dialog = new OkCancelDialog(this);
		        		
		        		dialog.setTitle(getResources().getString(R.string.permi_title));
		        		dialog.setMessage(getResources().getString(R.string.permi_msg));
		        		dialog.setOkText(getResources().getString(R.string.title_main_setting));
		        		dialog.setCancelText(getResources().getString(R.string.title_main_finish));
		        		
		        		dialog.setOnButtonListener(dialogListener);
		        		
		        		dialog.show();
		        	}
	        	}
	        }
	    }
	}
	
	private View.OnClickListener okClickListener = new View.OnClickListener()
	{
		@Override
		public void onClick(View v)
		{
			if(v.getId() == R.id.btn_permission_ok)
			{
				// Pre-M keeps this true, so OK continues straight away. On M+ it continues only
				// when nothing is missing; otherwise the request result decides.
				boolean gotPermissions = true;

		        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M)
		        {
		        	gotPermissions = checkPermissions(true);
		        }
		        
		        if(gotPermissions)
		        {
					proceed(0);
		        }
			}
		}
	};
	
	private OkCancelDialog.OnButtonClickListener dialogListener = new OkCancelDialog.OnButtonClickListener()
	{
		@Override
		public void onButtonClick(View v)
		{
			switch(v.getId())
			{
				case R.id.btn_dlg_OkCancelOk:
				{
					Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
					
					Uri uri = Uri.fromParts("package", getPackageName(), null);
					
					intent.setData(uri);
					
					// Uses code 2016 so the return from settings lands in onActivityResult's 2016
					// case, which checks again.
					startActivityForResult(intent, 2016);
					
					break;
				}
				case R.id.btn_dlg_OkCancelCancel:
				{
					finish();
					
					break;
				}
			}
			
			// Dismissed after either button, including after finish().
			dialog.dismiss();
		}
	};
}
