/*
 * Shows the point balance and a buy button for one product, chosen by the billing-type extra. A
 * tap on buy asks Billing.purchase for an order id. With no order id the page only reports unpaid;
 * with one, it shows a loading indicator and posts user index, key, product and order id on a
 * background request thread. ResultHandler gets the reply on the main thread and either updates
 * the shared point count or shows a toast. MainPage's timers are held from onStart until onStop.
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
import android.widget.TextView;
import android.widget.Toast;

import billing.Billing;

/**
 * Point charging (billing type 0) and VIP billing (type 1). Buying asks the billing service (its
 * stand-in, stubs/billing, answers unpaid) for the type's product; a paid purchase is sent to the
 * server (keyCode142), which answers with the user's new points.
 */
public class BillingPage extends Activity {
	/**
	 * Index 0 is the point product and index 1 the VIP product, matching billing types 0 and 1.
	 */
	private static final String[] products = {"point_100", "vip_1"};
	TextView statusView;
	TextView pointView;
	String productId;
	ResultHandler resultHandler;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
		setContentView(R.layout.billing_page);
		getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.new_title);

		int billingType = getIntent().getIntExtra(indexs_list.extraBillingType, 0);
		((TextView) findViewById(R.id.tv_title)).setText(billingType == 1 ? R.string.pay_title_vip : R.string.pay_title);
		// Any type other than 1, an unknown one included, falls back to the point product, so the
		// index always stays inside the array.
		productId = products[billingType == 1 ? 1 : 0];
		statusView = (TextView) findViewById(R.id.tv_billing_Status);
		pointView = (TextView) findViewById(R.id.tv_billing_Point);
		showPoints();
		findViewById(R.id.btn_billing_Buy).setOnClickListener(buyClickListener);
		resultHandler = new ResultHandler();
		// free points: the offerwall (NASWallActivity)
		findViewById(R.id.btn_billing_Free).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				startActivity(new Intent(BillingPage.this, NASWallActivity.class));
			}
		});

		if (globals.secureScreens)
			getWindow().addFlags(WindowManager.LayoutParams.FLAG_SECURE);
	}

	private void showPoints() {
		// globals.selectedCount is the balance shown; it is formatted with tools.intFormat and put
		// into the point_remaining template.
		pointView.setText(String.format(getResources().getString(R.string.point_remaining), tools.intFormat.format(globals.selectedCount)));
	}

	private View.OnClickListener buyClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			String orderId = Billing.purchase(productId);
			// A null order id means no payment was made, so nothing is sent to the server.
			if (orderId == null) {
				statusView.setText(R.string.pay_unpaid);
				return;
			}
			statusView.setText(R.string.pay_paid);
			// The loading indicator stays up until ResultHandler dismisses it when a reply
			// arrives.
			tools.showLoading(BillingPage.this);
			XmlRequestThread request = new XmlRequestThread(resultHandler, globals.serverUrl + indexs.keyCode142);
			request.addParam(indexs_list.lookupKey212, globals.myUserIndex);
			request.addParam(indexs_list.lookupKey213, globals.myUserKey);
			request.addParam(indexs_list.keyProductId, productId);
			request.addParam(indexs_list.keyOrderId, orderId);
			request.start();
		}
	};

	public final class ResultHandler extends Handler {
		@Override
		public final void handleMessage(Message msg) {
			// A reply that arrives after the page began finishing is ignored, so no view or toast
			// is touched on a closing activity.
			if (isFinishing())
				return;
			tools.dismissProgress();

			Bundle b = msg.getData();
			String action = b.getString(indexs_list.lookupKey202);
			String text = b.getString(indexs_list.lookupKey287);
			// A count reply carries the new balance as text; it replaces globals.selectedCount and
			// the label is redrawn.
			if (action.equals(indexs_list.actionCount)) {
				globals.selectedCount = Integer.parseInt(text);
				showPoints();
			} else if (action.equals(indexs_list.actionToast) || action.equals(indexs_list.lookupKey203)) {
				// The not-login marker is swapped for the localised message; any other text is
				// shown as sent.
				if (indexs_list.lookupKey288.equals(text))
					text = getResources().getString(R.string.toast_not_login);
				Toast.makeText(BillingPage.this, text, Toast.LENGTH_SHORT).show();
			} else if (action.equals(indexs_list.lookupKey288)) {
				// This action only reports that the connection failed, with the app's own message.
				Toast.makeText(BillingPage.this, getResources().getString(R.string.err_connection_faild), Toast.LENGTH_SHORT).show();
			}
		}
	}

	@Override
	protected void onStart() {
		super.onStart();
		// Takes MainPage's shared timers while this page is visible; onStop releases them, so each
		// start is paired with one stop.
		MainPage.acquireTimers();
	}

	@Override
	protected void onStop() {
		super.onStop();
		MainPage.releaseTimers();
	}
}
