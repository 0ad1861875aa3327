/*
 * Edits a text in a title-less popup prefilled with the given content. OK, Cancel and the back key
 * pass the pressed view to listener, which starts null and is set directly by callers. Until it is
 * set, button taps do nothing and the dialog stays open. A touch outside the focused edit box
 * hides the keyboard.
 */
package kr.co.cyvaria.chat;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Rect;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;

public final class SubjectDialog extends Dialog implements View.OnClickListener {
	Context context;
	String content;
	EditText contentEdit;
	Button okButton, cancelButton;

	OkCancelDialog.OnButtonClickListener listener;

	public SubjectDialog(Context context, String content) {
		super(context);

		this.content = content;
		this.context = context;

		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.profile_subject_popup);

		getWindow().getDecorView().setBackgroundResource(android.R.color.transparent);

		contentEdit = (EditText) findViewById(R.id.et_dialog_SubjectContent);
		if (this.content != null) {
			contentEdit.setText(this.content);
		}

		okButton = (Button) findViewById(R.id.btn_dlg_SubjectOk);
		okButton.setOnClickListener(this);

		cancelButton = (Button) findViewById(R.id.btn_dlg_SubjectCancel);
		cancelButton.setOnClickListener(this);

		listener = null;
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent event) {
		if (event.getAction() == MotionEvent.ACTION_DOWN) {
			if (contentEdit != null) {
				if (contentEdit.isFocused()) {
					Rect outRect = new Rect();
					contentEdit.getGlobalVisibleRect(outRect);

					// touching outside the edit box hides the keyboard
					if (!outRect.contains((int) event.getRawX(), (int) event.getRawY())) {
						InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
						imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0);
						contentEdit.clearFocus();
					}
				}
			}
		}

		// The event is always passed on, so the same touch still reaches the buttons.
		return super.dispatchTouchEvent(event);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
		if (listener != null) {
			listener.onButtonClick(cancelButton);
		}
	}

	@Override
	public void onClick(View v) {
		if (listener != null) {
			listener.onButtonClick(v);
		}
	}

	@Override
	public void onStop() {
		super.onStop();

		// Drops the stored Context reference once the dialog has stopped.
		context = null;
	}
}
