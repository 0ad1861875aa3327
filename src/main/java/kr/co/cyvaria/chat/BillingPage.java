package kr.co.cyvaria.chat;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

/**
 * Point charging (billing type 0) and VIP billing (type 1). The billing service is not rebuilt:
 * this page is a plain stand-in for it that answers unpaid and says so. Only a test's own call to
 * setPaid makes it answer paid.
 */
public class BillingPage extends Activity {
	private static boolean paid = false;

	static void setPaid(boolean value) {
		paid = value;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
		setContentView(R.layout.billing_page);
		getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.new_title);

		int billingType = getIntent().getIntExtra(indexs_list.extraBillingType, 0);
		((TextView) findViewById(R.id.tv_title)).setText(billingType == 1 ? R.string.pay_title_vip : R.string.pay_title);
		((TextView) findViewById(R.id.tv_billing_Status)).setText(paid ? R.string.pay_paid : R.string.pay_unpaid);
		// free points: the offerwall (NASWallActivity)
		findViewById(R.id.btn_billing_Free).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				startActivity(new Intent(BillingPage.this, NASWallActivity.class));
			}
		});

		if (globals.bannerEnabled)
			getWindow().addFlags(WindowManager.LayoutParams.FLAG_SECURE);
	}

	@Override
	protected void onStart() {
		super.onStart();
		MainPage.acquireTimers();
	}

	@Override
	protected void onStop() {
		super.onStop();
		MainPage.releaseTimers();
	}
}
