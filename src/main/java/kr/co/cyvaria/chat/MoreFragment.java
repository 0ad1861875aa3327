/*
 * Shows four fixed buttons and a list of items whose content comes from the server. onCreateView
 * wires the list and buttons, creates ResultHandler and starts an XmlRequestThread; each
 * "event_item" reply appends one MoreItem to the adapter. Tapping an item branches on its type: a
 * server request, an external link, an in-app web view or an app page. Settings is opened for a
 * result, and a RESULT_OK return relabels the buttons and clears and reloads the list.
 */
package kr.co.cyvaria.chat;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.Toast;

public final class MoreFragment extends Fragment {
	
	MoreAdapter adapter;
	ListView listView;
    Button helpButton;
    Button billingButton;
    Button profileButton;
    Button settingButton;
    /**
     * Created in onCreateView and shared by the initial load, the reload after settings and the
     * request items, so every reply from any of them lands in the same handleMessage.
     */
    ResultHandler resultHandler;
	
    private View.OnClickListener clickListener = new View.OnClickListener() {

        public final void onClick(View v) {
            
        	Intent intent = null;
        	
        	// Help, billing and profile reach startActivity below; settings returns early because
        	// it is started for a result, and any other view id does nothing.
        	switch (v.getId()) {
        	case R.id.btn_help:
	    		intent = new Intent(getActivity(), HelpPage.class);
	    		break;
        	case R.id.btn_billing:
        		intent = new Intent(getActivity(), BillingPage.class);
        		// Billing type 0 opens billing from the button; the VIP page item opens it with 1.
        		intent.putExtra(indexs_list.extraBillingType, 0);
	    		break;
        	case R.id.btn_profile:
        		intent = new Intent(getActivity(), ProfilePage.class);
	    		break;
        	case R.id.btn_setting:
        		Intent settingIntent = new Intent(getActivity(), OptionPage.class);
        		// Request code 100 is the one onActivityResult checks before refreshing labels and
        		// reloading the list.
        		startActivityForResult(settingIntent, 100);
        		return;
        	default:
        		return;
        	}
        	
        	startActivity(intent);
        }
        
    };
    
    private AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {

        public final void onItemClick(AdapterView adapter, View view, int position, long id) {

        	// The item comes from the field through MoreFragment.this, because the parameter named
        	// adapter hides the field.
        	MoreItem item = (MoreItem) MoreFragment.this.adapter.getItem(position);
        	
        	String type = item.type;
        	String info = item.info;
        	
        	// For a request item, info is a path appended to serverUrl, and the user's index and
        	// key go as parameters; the loading shown here is dismissed when the reply reaches
        	// handleMessage.
        	if (type.equals(indexs_list.typeRequest)) {

        		tools.showLoading(getActivity());
                XmlRequestThread thread = new XmlRequestThread(resultHandler, globals.serverUrl + info);
                thread.addParam(indexs_list.lookupKey212, globals.myUserIndex);
                thread.addParam(indexs_list.lookupKey213, globals.myUserKey);
                thread.start();
                
        	}
        	else if (type.equals(indexs_list.typeLink)) {
        		
                // For a link item, info must be a full URI; it is handed to whichever activity
                // handles ACTION_VIEW.
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setData(Uri.parse(info));
                startActivity(intent);
        		
        	}
    		else if (type.equals(indexs_list.typeWebView)) {
            	
            	// For a web-view item, the item's title becomes the page header and info is passed
            	// under lookupKey421.
            	String headerName = item.title;

                Intent webIntent = new Intent(getActivity(), WebViewPage.class);
                webIntent.putExtra(indexs_list.lookupKey406, headerName);
                webIntent.putExtra(indexs_list.lookupKey421, info);
                startActivity(webIntent);
                
            }
    		else if (type.equals(indexs_list.typePage)) {
    			
    			// Only infoVipBilling is handled as a page, opening billing with type 1; any other
    			// page, like any unknown type below, just shows the etc_update toast.
    			if (info.equals(indexs_list.infoVipBilling)) {
    				
                    Intent intent = new Intent(getActivity(), BillingPage.class);
                    intent.putExtra(indexs_list.extraBillingType, 1);
                    startActivity(intent);
    				
    			}
    			else {
    				
    	        	Toast.makeText(getActivity(), getResources().getString(R.string.etc_update), Toast.LENGTH_SHORT).show();

    			}
    		}
    		else {
    			
	        	Toast.makeText(getActivity(), getResources().getString(R.string.etc_update), Toast.LENGTH_SHORT).show();

    		}
        }
        
    };
    
    /**
     * Built with no looper argument in onCreateView, so it runs on the main thread and may touch
     * the adapter and views.
     */
    public final class ResultHandler extends Handler {

        public ResultHandler() {
            super();
        }

        public final void handleMessage(Message msg) {
        	
        	// Dismissed before any check, so the loading shown for a request item goes away even
        	// when the reply is then ignored.
        	tools.dismissProgress();
            
            String action = "";
            Bundle bundle;
            
            bundle = msg.getData();
            action = bundle.getString(indexs_list.lookupKey202);
            
            // Messages with an empty action are ignored.
            if (action.length() == 0) {
                return;
            }
            
            // Replies that arrive after the fragment is detached are dropped, since getResources
            // and getActivity need it attached.
            if (!isAdded()) {
            	return;
            }
            
            // Each event_item reply adds one row at the end; the bundle's keyDistrict value serves
            // as the row's icon name.
            if (action.equals("event_item")) {

            	String argItemId = bundle.getString(indexs_list.keyItemId);
            	String argTitle = bundle.getString(indexs_list.lookupKey406);
            	String argIcon = bundle.getString(indexs_list.keyDistrict);
            	String argType = bundle.getString(indexs_list.keyType);
            	String argInfo = bundle.getString(indexs_list.keyInfo);
                
                adapter.items.add(new MoreItem(argItemId, argTitle, argIcon, argType, argInfo));
                adapter.notifyDataSetChanged();
            	
            }
            else if (action.equals(indexs_list.actionCount)) {

            	String resultCode = bundle.getString(indexs_list.lookupKey287);
            	// The result must be decimal text, since parseInt throws on null or non-digit
            	// input.
            	globals.selectedCount = Integer.parseInt(resultCode);
            }
            else if (action.equals(indexs_list.actionNotice)) {
            	
            	String releaseNote = bundle.getString(indexs_list.lookupKey287);
            	
            	// A notice with no text shows nothing; otherwise a dialog titled with pay_title
            	// shows it.
            	if (releaseNote == null) {
            		return;
            	}
            	
            	String appTitle = MoreFragment.this.getResources().getString(R.string.pay_title);
            	tools.showMessageDialog(getActivity(), appTitle, releaseNote);
            }
            else if (action.equals(indexs_list.actionToast)) {
            	
            	String toastText = bundle.getString(indexs_list.lookupKey287);
            	
            	// lookupKey288 is swapped for the localized toast_not_login text; null text or no
            	// activity shows no toast.
            	if (indexs_list.lookupKey288.equals(toastText)) {
            		toastText = getResources().getString(R.string.toast_not_login);
            	}
            	
        		if (toastText != null && getActivity() != null) {
        			Toast.makeText(getActivity(), toastText, Toast.LENGTH_SHORT).show();
        		}
        		
            }
            
        }
        
    }
    
    public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.more_screen, container, false);
		
		// A new adapter is made for each created view, so the list starts empty and refills from
		// the request below.
		adapter = new MoreAdapter(getActivity());
		listView = (ListView) view.findViewById(R.id.lv_event);
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(itemClickListener);
		
        helpButton = (Button) view.findViewById(R.id.btn_help);
        helpButton.setOnClickListener(clickListener);

        billingButton = (Button) view.findViewById(R.id.btn_billing);
        billingButton.setOnClickListener(clickListener);

        profileButton = (Button) view.findViewById(R.id.btn_profile);
        profileButton.setOnClickListener(clickListener);
        
        settingButton = (Button) view.findViewById(R.id.btn_setting);
        settingButton.setOnClickListener(clickListener);
        
        resultHandler = new ResultHandler();
        
        // request event
        XmlRequestThread thread = new XmlRequestThread(resultHandler, globals.serverUrl + indexs.keyCode141);
        // The event list is requested each time the view is created, after resultHandler exists so
        // the thread can post to it.
        thread.start();
        
        return view;
    }

    @Override
	public final void onActivityCreated(Bundle saveInstanceState) {
		super.onActivityCreated(saveInstanceState);
		
	}
    
    @Override
    public final void onActivityResult(int requestCode, int resultCode, Intent data) {
    	
    	super.onActivityResult(requestCode, resultCode, data);
    	
        // Only code 100 with RESULT_OK acts: button labels are reread from resources, and the list
        // is rebuilt from a fresh request.
        if (requestCode == 100) {
            if (resultCode == Activity.RESULT_OK) {
            	
                helpButton.setText(getResources().getString(R.string.etc_help));
                billingButton.setText(getResources().getString(R.string.etc_billing));
                profileButton.setText(getResources().getString(R.string.etc_profile));
                settingButton.setText(getResources().getString(R.string.etc_setting));
                
                // Cleared first because every event_item reply appends, so reloading without it
                // would duplicate rows.
                adapter.items.clear();
                adapter.notifyDataSetChanged();
                
                // request event
                XmlRequestThread thread = new XmlRequestThread(resultHandler, globals.serverUrl + indexs.keyCode141);
                thread.start();
                
            }
        }
    }

}
