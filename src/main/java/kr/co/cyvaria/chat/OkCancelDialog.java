/*
 * Shows a popup with a title, a scrollable message, and OK and Cancel buttons. Both buttons go
 * through buttonClickHandler to the current listener, which gets the tapped view and tells the
 * buttons apart by id. The back key is reported as a Cancel tap. The default listener only
 * dismisses, so a caller's listener replaces that and must dismiss the dialog itself if it should
 * close.
 */
package kr.co.cyvaria.chat;

import android.app.Dialog;
import android.content.Context;
import android.text.method.ScrollingMovementMethod;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

public class OkCancelDialog extends Dialog {
	Context context;
	String subTitle = "";
	String footer = "";

	public interface OnButtonClickListener {
		void onButtonClick(View v);
	}

	public OkCancelDialog(Context context) {
		super(context);
		this.context = context;

		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.okcancel_popup);

		getWindow().getDecorView().setBackgroundResource(android.R.color.transparent);
		// Touches outside do not close it, so only the buttons or the back key end it.
		setCanceledOnTouchOutside(false);

		titleView = (TextView) findViewById(R.id.tv_dialog_okcancel_Title);
		messageView = (TextView) findViewById(R.id.tv_dialog_okcancel_Message);

		okButton = (Button) findViewById(R.id.btn_dlg_OkCancelOk);
		okButton.setOnClickListener(buttonClickHandler);

		cancelButton = (Button) findViewById(R.id.btn_dlg_OkCancelCancel);
		cancelButton.setOnClickListener(buttonClickHandler);

		// Field initializers run before this constructor body, so buttonClickHandler and
		// defaultListener are already set here.
		listener = defaultListener;
	}

	private View.OnClickListener buttonClickHandler = new View.OnClickListener() {
		@Override
		public void onClick(View view) {
			listener.onButtonClick(view);
		}
	};

	private OnButtonClickListener listener;
	private TextView titleView;
	private TextView messageView;
	private Button okButton;
	private Button cancelButton;

	public void setMessage(CharSequence message) {
		messageView.setText(message);
		messageView.setMovementMethod(ScrollingMovementMethod.getInstance());
	}

	/**
	 * Null or empty text hides the button, for example to leave a single Cancel choice.
	 */
	public void setOkText(String text) {
		if (text == null || text.length() <= 0) {
			okButton.setVisibility(View.GONE);
		} else {
			okButton.setVisibility(View.VISIBLE);
			okButton.setText(text);
		}
	}

	public void setCancelText(String text) {
		if (text == null || text.length() <= 0) {
			cancelButton.setVisibility(View.GONE);
		} else {
			cancelButton.setVisibility(View.VISIBLE);
			cancelButton.setText(text);
		}
	}

	/**
	 * Null restores the default, so listener is never null.
	 */
	public void setOnButtonListener(OnButtonClickListener listener) {
		if (listener == null) {
			this.listener = defaultListener;
		} else {
			this.listener = listener;
		}
	}

	private OnButtonClickListener defaultListener = new OnButtonClickListener() {
		@Override
		public void onButtonClick(View view) {
			switch (view.getId()) {
				case R.id.btn_dlg_OkCancelOk:

					break;
				case R.id.btn_dlg_OkCancelCancel:

					break;
			}

			OkCancelDialog.this.dismiss();
		}
	};

	/**
	 * The superclass cancels the dialog first; the listener then gets the same call as a Cancel
	 * tap.
	 */
	@Override
	public void onBackPressed() {
		super.onBackPressed();
		listener.onButtonClick(cancelButton);
	}

	@Override
	public void setTitle(int resId) {
		super.setTitle(resId);

		titleView.setText(context.getResources().getString(resId));
	}

	/**
	 * An empty title hides the title view. The title must not be null, because its length is read.
	 */
	@Override
	public void setTitle(CharSequence title) {
		super.setTitle(title);

		titleView.setText(title);
		if (title.length() <= 0) {
			titleView.setVisibility(View.GONE);
		} else {
			titleView.setVisibility(View.VISIBLE);
		}
	}
}
