/*
 * Fills the form from the global profile when a user index exists and lets SubjectDialog set a
 * free-text subject. Saving checks that nickname, age and gender are given, then sends them in one
 * background request, with the free-text fields URL-encoded. ResultHandler runs on the main
 * thread: a login reply overwrites the global user fields, saves the account through
 * ChatDatabaseHelper and closes the page, while an error action only shows a toast. Any reply that
 * arrives while the page is not finishing dismisses the loading indicator shown at save.
 * MainPage's timers are held between onStart and onStop.
 */
package kr.co.cyvaria.chat;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.Toast;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

/**
 * Edits the user's profile: nickname, gender, age and subject. Saving sends it to the server
 * (keyCode104) under the account name; the server stores it there and answers with the login
 * reply. The page then keeps that login, stores the account name as loginAccount, which the startup
 * login sends, and returns RESULT_OK.
 */
public class ProfilePage extends Activity {
	EditText nickNameEdit;
	EditText ageEdit;
	RadioButton maleButton;
	RadioButton femaleButton;
	TextView subjectView;
	/**
	 * Kept so the button listener can read its text field and dismiss it; a new dialog replaces it
	 * on each subject tap.
	 */
	SubjectDialog subjectDialog;
	// A negative index means a free-text subject, the only kind SubjectDialog writes.
	int subjectIndex;
	/**
	 * The free-text subject shown while subjectIndex is negative; if it is null or empty, entry 0
	 * of pf_subject is shown instead.
	 */
	String subjectText;
	ResultHandler resultHandler;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
		setContentView(R.layout.profile_page);
		getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.new_title);
		((TextView) findViewById(R.id.tv_title)).setText(getResources().getString(R.string.etc_profile));

		nickNameEdit = (EditText) findViewById(R.id.et_profile_NickName);
		ageEdit = (EditText) findViewById(R.id.et_profile_Age);
		maleButton = (RadioButton) findViewById(R.id.rb_profile_Male);
		femaleButton = (RadioButton) findViewById(R.id.rb_profile_Female);
		subjectView = (TextView) findViewById(R.id.tv_profile_Subject);
		subjectView.setOnClickListener(subjectClickListener);
		findViewById(R.id.btn_profile_Save).setOnClickListener(saveClickListener);

		// A logged-in user edits the current profile; before the first save the form is empty.
		if (globals.myUserIndex.length() > 0) {
			nickNameEdit.setText(globals.myNickname);
			maleButton.setChecked(globals.myGender == 0);
			femaleButton.setChecked(globals.myGender == 1);
			ageEdit.setText(String.valueOf(globals.myAge));
			// Both subject values are copied so that showSubject can show either the stored index
			// or the stored text.
			subjectIndex = globals.mySubjectIndex;
			subjectText = globals.mySubject;
		} else {
			// An index of -1 with empty text makes showSubject show entry 0.
			subjectIndex = -1;
			subjectText = "";
		}
		showSubject();

		resultHandler = new ResultHandler();

		if (globals.secureScreens)
			getWindow().addFlags(WindowManager.LayoutParams.FLAG_SECURE);
	}

	// Entry 0 of pf_subject stands for no subject, so index n shows entry n + 1.
	private void showSubject() {
		String[] subjects = getResources().getStringArray(R.array.pf_subject);
		// Examples: index -1 with text "music" shows music; index -1 with "" shows entry 0; index
		// 2 shows entry 3. The modulo wraps the last index back to the start: with 5 entries,
		// index 4 shows entry 0.
		if (subjectIndex < 0)
			subjectView.setText(subjectText != null && subjectText.length() > 0 ? subjectText : subjects[0]);
		else
			subjectView.setText(subjects[(subjectIndex + 1) % subjects.length]);
	}

	private View.OnClickListener subjectClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// A new dialog is built on each tap, prefilled with the current text.
			subjectDialog = new SubjectDialog(ProfilePage.this, subjectText);
			subjectDialog.listener = new OkCancelDialog.OnButtonClickListener() {
				@Override
				public void onButtonClick(View button) {
					// Only the OK button commits the text, but every button dismisses the dialog.
					if (button.getId() == R.id.btn_dlg_SubjectOk) {
						// The trimmed text replaces the subject and the index drops to -1, so a
						// preset index is lost once the user writes a subject; if the entry is
						// empty, entry 0 shows.
						subjectText = subjectDialog.contentEdit.getText().toString().trim();
						subjectIndex = -1;
						showSubject();
					}
					subjectDialog.dismiss();
				}
			};
			subjectDialog.show();
		}
	};

	private View.OnClickListener saveClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			String nickName = nickNameEdit.getText().toString().trim();
			String age = ageEdit.getText().toString().trim();
			// Gender is 0 for male, 1 for female and -1 when neither is checked; -1 blocks the
			// save below.
			int gender = maleButton.isChecked() ? 0 : (femaleButton.isChecked() ? 1 : -1);
			// Age is only checked for being non-empty and is sent exactly as typed.
			if (nickName.length() <= 0 || age.length() <= 0 || gender < 0) {
				Toast.makeText(ProfilePage.this, getResources().getString(R.string.profile_input), Toast.LENGTH_SHORT).show();
				return;
			}

			// Only nickname and subject are encoded, with tools.charset; if encoding fails, the
			// save stops before the loading indicator appears.
			String encodedNickName = null, encodedSubject = null;
			try {
				encodedNickName = URLEncoder.encode(nickName, tools.charset);
				// A null subject is sent as an empty string.
				encodedSubject = URLEncoder.encode(subjectText == null ? "" : subjectText, tools.charset);
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
				return;
			}

			tools.showLoading(ProfilePage.this);
			XmlRequestThread request = new XmlRequestThread(resultHandler, globals.serverUrl + indexs.keyCode104);
			// With no user index yet, the index and key are sent as they stand, together with the
			// device account.
			request.addParam(indexs_list.lookupKey212, globals.myUserIndex);
			request.addParam(indexs_list.lookupKey213, globals.myUserKey);
			request.addParam(indexs_list.lookupKey229, globals.deviceAccount);
			request.addParam(indexs_list.lookupKey270, encodedNickName);
			request.addParam(indexs_list.lookupKey215, String.valueOf(gender));
			request.addParam(indexs_list.lookupKey216, age);
			request.addParam(indexs_list.lookupKey271, String.valueOf(subjectIndex));
			request.addParam(indexs_list.lookupKey272, encodedSubject);
			request.start();
		}
	};

	public final class ResultHandler extends Handler {
		@Override
		public final void handleMessage(Message msg) {
			// A reply that arrives after finish is dropped, and the page is left untouched.
			if (isFinishing())
				return;
			tools.dismissProgress();

			Bundle b = msg.getData();
			String action = b.getString(indexs_list.lookupKey202);
			// A missing or empty action gives nothing to act on, so the progress dismissal above
			// is the only effect.
			if (action == null || action.length() == 0)
				return;

			// The login reply: the same fields MainPage takes from it at startup.
			if (action.equals(indexs_list.lookupKey267)) {
				globals.myUserIndex = b.getString(indexs_list.lookupKey268);
				globals.myUserKey = b.getString(indexs_list.lookupKey269);
				globals.myNickname = b.getString(indexs_list.lookupKey270);
				globals.myGender = Integer.parseInt(b.getString(indexs_list.lookupKey215));
				globals.myAge = Integer.parseInt(b.getString(indexs_list.lookupKey216));
				globals.mySubjectIndex = Integer.parseInt(b.getString(indexs_list.lookupKey271));
				globals.mySubject = b.getString(indexs_list.lookupKey272);
				// A missing subject becomes "", so showSubject and later saves see empty text
				// rather than null.
				if (globals.mySubject == null)
					globals.mySubject = "";

				// loginAccount takes the device account only after the server has returned the
				// login. The database helper stores it and is closed right away.
				globals.loginAccount = globals.deviceAccount;
				ChatDatabaseHelper database = new ChatDatabaseHelper(getBaseContext());
				database.saveLoginAccount();
				database.close();

				// RESULT_OK tells the caller that the global login fields now hold the saved
				// profile.
				setResult(RESULT_OK);
				finish();
			} else if (action.equals(indexs_list.lookupKey203)) {
				String text = b.getString(indexs_list.lookupKey287);
				// The not-login marker is replaced by the localised text; other texts show as
				// sent, and a null text shows no toast.
				if (indexs_list.lookupKey288.equals(text))
					text = getResources().getString(R.string.toast_not_login);
				if (text != null)
					Toast.makeText(ProfilePage.this, text, Toast.LENGTH_SHORT).show();
			} else if (action.equals(indexs_list.lookupKey288)) {
				Toast.makeText(ProfilePage.this, getResources().getString(R.string.err_connection_faild), Toast.LENGTH_SHORT).show();
			}
		}
	}

	@Override
	protected void onStart() {
		super.onStart();
		// Takes MainPage's shared timers while visible; onStop releases them, one release for each
		// start.
		MainPage.acquireTimers();
	}

	@Override
	protected void onStop() {
		super.onStop();
		MainPage.releaseTimers();
	}
}
