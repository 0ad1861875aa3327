/*
 * Downloads a remote video to a local file once the server has confirmed its point cost, and shows
 * progress and results in a dialog. Starting the dialog runs a thread that reads the content
 * length and then sends cmdVideoCheck to the server, whose reply is handled by SaveMessageHandler.
 * If the reply is reasonOk, the button becomes a save button, and pressing it starts a download
 * thread. That thread writes a temp file, renames it to filePath, reports the save to the server
 * and posts resultSaved. The volatile state field is shared by the UI and download threads, and
 * worker threads reach the UI only through Message bundles keyed by lookupKey202 (result) and
 * lookupKey287 (reason).
 */
package kr.co.cyvaria.chat;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.FileProvider;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.method.ScrollingMovementMethod;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;

public final class VideoSaveDialog extends Dialog {

	/**
	 * Created in the constructor with no Looper argument, so it runs messages on the constructing
	 * thread's Looper. This is how worker threads hand results to the views.
	 */
	public final class SaveMessageHandler extends Handler {

		/**
		 * 작업 쓰레드로부터 메시지를 받아 화면에 표시한다
		 */
		public final void handleMessage(Message msg) {
			String resultType;

			Bundle b = msg.getData();

			// lookupKey202 carries the result type; lookupKey287, read below, carries the reason.
			resultType = b.getString(indexs_list.lookupKey202);
			if (resultType.length() == 0) { // 결과코드가 없는 경우 처리하지 않음
				return;
			}
			// When this returns true, the message counts as handled and none of the branches below
			// run.
			if (tools.handleServerEvent(context, resultType, b, context.getResources().getString(R.string.video_save_title))) {
				return;
			}

			if (resultType.equals(indexs_list.resultFail)) { // 결과가 실패인 경우, 실패원인에 따라서 오류메시지를 달리 표시한다.
				String failReason;

				failReason = b.getString(indexs_list.lookupKey287);

				/*
				 * 실패 원인과 관계없이 타이틀바의 색상은 동일하다.
				 */
				int failColor = context.getResources().getColor(R.color
						.color_text_bad);
				titleView.setTextColor(failColor);
				setTitle(R.string.video_save_fail);

				// A fail posted by the download thread without a reason lands here with null. The
				// title turns red, but no message text is shown.
				if (failReason != null) {
					if (failReason.equals(indexs_list.reasonNoStorage)) { // 저장공간이 없는 경우
						showMessageRes(R.string.err_no_storage);
					} else if (failReason.equals(indexs_list.reasonNotEnoughStorage)) { // 저장공간 용량부족으로
																				// 실패
						showMessageRes(R.string.err_not_enough_storage);
					} else if (failReason.equals(indexs_list.reasonNotFound)) { // 동영상을
																				// 찾을수 없음
						showMessageRes(R.string.video_err_not_found);
					} else {
						showMessageRes(R.string.err_unknown);
					}
				}
			} else if (resultType.equals(indexs_list.resultSaved)) { // 저장이
																		// 완료됨
				Intent intent = new Intent(Intent.ACTION_VIEW);
				// filePath is handed over as a content URI of the app's FileProvider so the viewer
				// may read the saved local file; the dialog closes afterwards.
				intent.setDataAndType(FileProvider.getUriForFile(context, context.getPackageName() + ".FileProvider", new File(filePath)), getContext()
						.getString(R.string.str_t_video));
				// Lets the viewing app read the content URI, which it could not open from the
				// private file path.
				intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
				context.startActivity(intent);
				// A successful save ends the dialog; no further input is expected.
				dismiss();
			} else if (resultType.equals(indexs_list.cmdVideoCheck)) { // 동영상 과금 정보
																// 확인 응답을 받은 경우
				String state = b.getString(indexs_list.lookupKey287);
				if (state.equals(indexs_list.reasonOk)) {
					// 정상인 경우, 저장 버튼을 표시하고 구매 명령을 기다린다.
					VideoSaveDialog.this.state = 1;
					// Resets the title; it may still show the failure text from an earlier reply.
					VideoSaveDialog.this.setTitle(R.string.video_save_title);
					cancelButton.setText(R.string.button_save);
					// Shows the real size next to the tier cost that getCostText derives from the
					// same fileSize.
					showMessage(String.format(context.getResources().getString(R.string.video_cost), tools.formatFileSize(fileSize), getCostText()));
					return;

				} else if (state.equals(indexs_list.reasonNoCash)) {
					// 적립금이 없는 경우, 적립금 구매창을 표시하고 오류 메시지를 표시함
					new NoPointDialog(context).show();
					// State stays 0, so the button remains a cancel button and pressing it closes
					// the dialog.
					String errorMsg = String.format(context.getResources().getString(R.string.video_err_no_cash), tools.formatFileSize(fileSize), getCostText());
					showMessage(errorMsg);
				} else if (state.equals(indexs_list.reasonDateError)) {
					// 날짜오류. 처리하지 않음.
					showMessageRes(R.string.video_err_date);
				} else if (state.equals(indexs_list.reasonNotFound)) {
					// 과금처리할 영상이 없음. 처리하지 않음.
					showMessageRes(R.string.video_err_not_found);
				} else {
					// 기타 처리오류. 처리하지 않음.
					showMessageRes(R.string.err_unknown);
				}
				/*
				 * 실패 원인과 관계없이 타이틀바의 색상은 동일하다.
				 */
				int failColor = context.getResources().getColor(R.color
						.color_text_bad);
				// Reached by every non-OK check reply, because only the reasonOk branch returns
				// early.
				titleView.setTextColor(failColor);
				setTitle(R.string.video_save_fail);
			}
		}

	}

	private SaveMessageHandler handler;
	/**
	 * The one button does two jobs. In state 1 it starts the purchase and download; in any other
	 * state it cancels and closes the dialog.
	 */
	private OkCancelDialog.OnButtonClickListener cancelListener = new OkCancelDialog.OnButtonClickListener() { // 버튼
																												// 클릭
																												// 이벤트
																												// 핸들러

		@Override
		public final void onButtonClick(View v) {
			if (v.getId() == R.id.btn_dlg_SaveVideoCancel) {
				if (state == 1) { // 구매 정보를 확인한 상태이면 다운로드를 시작
					// Setting 2 before starting the thread means a second click goes to the cancel
					// branch, so only one download runs.
					state = 2;
					setTitle(R.string.video_save_saving);
					cancelButton.setText(R.string.button_cancel);
					new Thread(downloadTask).start();
				} else {
					// State 4 is polled by downloadTask's read loop, which stops after its current
					// read and posts no failure message.
					state = 4;
					dismiss();
				}
			}
		}
	}; // 버튼 클릭 이벤트 핸들러

	/**
	 * Used only for the notice text. A cost of zero or less shows as free.
	 */
	private String formatCost(int cost) {
		if (cost <= 0) {
			return context.getResources().getString(R.string.video_cost_free);
		} else {
			return String.format(context.getResources().getString(R.string.pay_point_2), tools.intFormat.format(cost));
		}
	}

	private String getCostText() {
		int cost;

		// Integer division by 1,048,576 rounds down to whole MB, so 52,428,800 bytes become 50.
		// The tiers are tested from High down, the first threshold reached sets the cost, and
		// anything below rangeLimitF is free.
		int fileSizeMB = fileSize / 1048576;

		if (fileSizeMB >= globals.rangeLimitH) {
			cost = globals.rangeLimitK;
		} else if (fileSizeMB >= globals.rangeLimitG) {
			cost = globals.rangeLimitJ;
		} else if (fileSizeMB >= globals.rangeLimitF) {
			cost = globals.rangeLimitI;
		} else {
			cost = 0;
		}

		if (cost <= 0) {
			return context.getResources().getString(R.string.video_cost_free);
		} else {
			return String.format(context.getResources().getString(R.string.pay_point_2), tools.intFormat.format(cost));
		}

	}

	private Context context;
	View.OnClickListener clickListener = new View.OnClickListener() {
		public final void onClick(View v) {
			cancelListener.onButtonClick(v);
		}
	};

	private Button cancelButton;

	/**
	 * Set by sizeCheckTask from the Content-Length header; -1 when the server gives none. Later
	 * used for the cost and for the server reports.
	 */
	private int fileSize = 0;
	private Runnable sizeCheckTask = new Runnable() {

		/*
		 * 파일의 크기를 확인한다.
		 */

		public final void run() {
			// Resets the size so a failed connection below leaves 0, which leads to the not-found
			// branch.
			fileSize = 0;
			try {

				URL Url = new URL(url);
				URLConnection urlConn = Url.openConnection();
				urlConn.connect();

				fileSize = urlConn.getContentLength();
				// Only the header is needed, so the stream is closed without reading the body.
				urlConn.getInputStream().close();

			} catch (MalformedURLException e) {
				e.printStackTrace();

			} catch (IOException e) {

				e.printStackTrace();
			} catch (Exception e) {
				e.printStackTrace();
			}

			// Zero or -1 means no usable size, and the user is told the video was not found
			// instead of asking the server.
			if (fileSize > 0) {
				// 서버에 동영상 과금 정보확인을 요청함
				XmlRequestThread request = new XmlRequestThread(handler, globals.serverUrl + indexs.keyCode140);
				request.addParam(indexs_list.lookupKey212, globals.myUserIndex);
				request.addParam(indexs_list.lookupKey213, globals.myUserKey);
				request.addParam(indexs_list.keyCommand, indexs_list.cmdVideoCheck);
				// The points constructor argument is sent as the video index.
				request.addParam(indexs_list.keyVideoIdx, String.valueOf(points)); // 동영상의 IDX
																		// 번호
				request.addParam(indexs_list.keyFileSize, String.valueOf(fileSize)); // 동영상의
																			// 파일
																			// 크기
				request.start();
			} else {
				Message msg = handler.obtainMessage();
				Bundle b = new Bundle();
				b.putString(indexs_list.lookupKey202, indexs_list.resultFail);
				b.putString(indexs_list.lookupKey287, indexs_list.reasonNotFound);
				msg.setData(b);
				handler.sendMessage(msg);
			}
		}
	};

	private Runnable downloadTask = new Runnable() {
		public final void run() {
			
			// Checked first so a missing card fails at once, with reasonNoStorage and no
			// connection made.
			if(!tools.isExternalStorageMounted()){
				Message msg = handler.obtainMessage();
				Bundle b = new Bundle();
				b.putString(indexs_list.lookupKey202, indexs_list.resultFail);
				b.putString(indexs_list.lookupKey287, indexs_list.reasonNoStorage);
				msg.setData(b);
				handler.sendMessage(msg);
				return;
			}
			
			String tmpFileName = filePath + indexs_list.tempFileSuffix;
			File file = new File(tmpFileName);
			File destFile = new File(filePath);
			// Old copies from earlier attempts are removed so a stale file is never renamed or
			// opened.
			file.delete();
			destFile.delete();

			boolean isSuccess = false;
			boolean isDownloaded = false;

			URL url;
			URLConnection conn;
			int filesize;

			InputStream inStream = null;
			OutputStream outStream = null;

			try {
				url = new URL(VideoSaveDialog.this.url);
				conn = url.openConnection();
				conn.connect();

				// 다운로드 시작 전에 필요한 여유 공간이 있는지 먼저 확인한다.
				filesize = conn.getContentLength();
				long targetFreeSpace = 0;
				// Free space is measured on the parent directory of filePath. If the path has no
				// slash, the free space stays 0, so any positive length fails as not enough
				// storage.
				int idx = filePath.lastIndexOf("/");
				if (idx != -1) {
					String targetDir = filePath.substring(0, idx);
					targetFreeSpace = new File(targetDir).getFreeSpace();
				}
				if (filesize > targetFreeSpace) {
					Message msg = handler.obtainMessage();
					Bundle b = new Bundle();
					b.putString(indexs_list.lookupKey202, indexs_list.resultFail);
					b.putString(indexs_list.lookupKey287, indexs_list.reasonNotEnoughStorage);
					msg.setData(b);
					handler.sendMessage(msg);
					return;
				}

				// 다운로드가 시작할 수 있으므로 쓰기를 시작한다.
				inStream = new BufferedInputStream(conn.getInputStream());
				// Writes to the temp name so filePath only ever holds a complete download.
				outStream = new FileOutputStream(tmpFileName);

				byte[] buf = new byte[1024 * 1024]; // 1MB
				int numread = 0;
				int downloaded = 0;
				long percent = 0;
				// Re-checks the volatile state before each read, so a cancel takes effect after at
				// most one more 1 MB read.
				while (state != 4) {
					numread = inStream.read(buf);
					if (numread == -1) {
						break;
					}

					outStream.write(buf, 0, numread);
					downloaded += numread;
					// Progress is in tenths of a percent. For example, 5,242,880 of 10,485,760
					// bytes gives 5,242,880 × 1000 / 10,485,760 = 500. The long factors keep the
					// product from overflowing int.
					percent = (downloaded * 100L * 10L) / filesize;

					progressBar.setProgress((int) percent);

					// Completion is judged by byte count. A stream that ends early or a cancel
					// leaves isDownloaded false.
					if (downloaded >= filesize) {
						isDownloaded = true;
					}
				}
				outStream.flush();

			} catch (FileNotFoundException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			} catch (Exception e) {
				e.printStackTrace();
			}

			// Streams are closed outside the try so they are released even after an exception.
			if (outStream != null) {
				try {
					outStream.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}

			if (inStream != null) {
				try {
					inStream.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}

			if (isDownloaded) { // 다운로드가 완료된 경우
				if (context != null) {
					// Clears the target so renameTo is not blocked by an existing file.
					destFile.delete();
					if (file.renameTo(destFile)) {
						// 미디어 스캔 서비스에 생성된 파일을 등록한다.
						new MediaScanClient(context, filePath);
						// Success is only set once the rename works; otherwise the cleanup below
						// runs.
						isSuccess = true;

						// 서버에 저장한 동영상의 크기를 전송함
						XmlRequestThread request = new XmlRequestThread(handler, globals.serverUrl + indexs.keyCode140);
						// The saved report carries the size measured by sizeCheckTask, not the
						// count downloaded.
						request.addParam(indexs_list.lookupKey212, globals.myUserIndex);
						request.addParam(indexs_list.lookupKey213, globals.myUserKey);
						request.addParam(indexs_list.keyCommand, indexs_list.cmdVideoSaved);
						request.addParam(indexs_list.keyFileSize, String.valueOf(fileSize)); // 동영상의
																					// 파일
																					// 크기
						request.start();

						Message msg = handler.obtainMessage();
						Bundle b = new Bundle();
						b.putString(indexs_list.lookupKey202, indexs_list.resultSaved);
						msg.setData(b);
						handler.sendMessage(msg);
					}
				}
			}

			// Covers every failure path after the storage and free-space checks, including a
			// failed rename. Both files are removed.
			if (!isSuccess) {
				if (context != null) {
					file.delete(); // 임시 파일 삭제
					destFile.delete();
				}

				// A cancelled download exits silently, because the dialog has already been
				// dismissed by the cancel.
				if (state != 4) {
					Message msg = handler.obtainMessage();
					Bundle b = new Bundle();
					b.putString(indexs_list.lookupKey202, indexs_list.resultFail);
					msg.setData(b);
					handler.sendMessage(msg);
				}
			}
		}
	}; // 동영상 다운로도 스레드

	private TextView titleView;

	private TextView messageView;
	private TextView noticeView;

	/**
	 * Written by the UI thread and read by the download thread; volatile makes a cancel visible to
	 * the loop. Value 3 is never used.
	 */
	private volatile int state = 0; // 0 : 구매 정보 확인 중, 1 : 구매 정보 확인 완료 (구매 명령 대기),
							// 2 : 구매 및 다운로드 중, 4 : 구매 중지

	private ProgressBar progressBar;

	private String url;
	private String filePath;
	private int points;

	/**
	 * The url is the remote video, filePath is the local target (its temp file adds
	 * tempFileSuffix), and points is sent to the server as the video index.
	 */
	public VideoSaveDialog(final Context context, String url, String filePath, int points) {
		super(context);

		this.url = url;
		this.filePath = filePath;
		this.points = points;

		this.context = context;

		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.video_save_popup);

		getWindow().getDecorView().setBackgroundResource(
				android.R.color.transparent);
		// Touches outside cannot close the dialog; closing goes through the button or Back, both
		// of which set state 4.
		setCanceledOnTouchOutside(false);

		titleView = (TextView) findViewById(R.id.tv_dialog_SaveVideoTitle);

		messageView = (TextView) findViewById(R.id.tv_dialog_SaveVideoMessage);
		noticeView = (TextView) findViewById(R.id.tv_dialog_SaveVideoNotice);
		cancelButton = (Button) findViewById(R.id.btn_dlg_SaveVideoCancel);
		cancelButton.setOnClickListener(clickListener);
		progressBar = (ProgressBar) findViewById(R.id.pb_dialog_save_video);
		progressBar.setIndeterminate(false);

		// Must exist before onStart launches sizeCheckTask, which posts to it.
		handler = new SaveMessageHandler();

		setTitle(R.string.video_save_ready);

		messageView.setVisibility(View.GONE);

		// Builds one line for each tier with a positive cost, from the highest threshold down. The
		// last line marks sizes below rangeLimitF as free.
		String noticeMsg = "";
		// A notice line is added only for tiers with a positive cost, and the last line marks
		// everything below rangeLimitF as free.
		if (globals.rangeLimitK > 0) {
			noticeMsg = noticeMsg + String.format(context.getResources().getString(R.string.video_save_size_cost), tools.intFormat.format(globals.rangeLimitH), formatCost(globals.rangeLimitK));
		}
		if (globals.rangeLimitJ > 0) {
			noticeMsg = noticeMsg + String.format(context.getResources().getString(R.string.video_save_size_cost), tools.intFormat.format(globals.rangeLimitG), formatCost(globals.rangeLimitJ));
		}
		if (globals.rangeLimitI > 0) {
			noticeMsg = noticeMsg + String.format(context.getResources().getString(R.string.video_save_size_cost), tools.intFormat.format(globals.rangeLimitF), formatCost(globals.rangeLimitI));
		}

		noticeMsg = noticeMsg + String.format(context.getResources().getString(R.string.video_save_size_free), tools.intFormat.format(globals.rangeLimitF));
		noticeView.setText(noticeMsg);

		cancelButton.setText(R.string.button_cancel);

	}

	public final void onBackPressed() {
		super.onBackPressed();

		// Set after super.onBackPressed so that a running download loop or its failure report also
		// sees the cancel.
		state = 4; // 네트워크 작업이 있을 수 있으므로 다운로드 쓰레드를 중단시킨다.
		dismiss();
	}

	public final void onStart() {
		super.onStart();
		// Runs the size check again each time the dialog starts. Its result arrives on the
		// handler.
		new Thread(sizeCheckTask).start();
	}

	public final void onStop() {
		super.onStop();
	}

	/**
	 * Also writes the custom title view, because the window title feature is turned off in the
	 * constructor.
	 */
	public final void setTitle(int resId) {
		super.setTitle(resId);
		titleView.setText(context.getResources().getString(resId));
	}

	public final void setTitle(CharSequence title) {
		super.setTitle(title);
		titleView.setText(title);
		// An empty title hides the custom title view, and this method never shows it again.
		if (title.length() <= 0) {
			titleView.setVisibility(View.GONE);
		}
	}

	/**
	 * 입력된 자원 번호에 해당되는 메시지를 표시한다.
	 * 
	 * @param resId
	 *            : 메시지에 해당되는 리소스 번호
	 */
	public final void showMessageRes(int resId) {
		messageView.setVisibility(View.VISIBLE);
		messageView.setText(context.getResources().getString(resId));
		// Lets a long error or cost message scroll inside its view.
		messageView.setMovementMethod(ScrollingMovementMethod.getInstance());
	}

	/**
	 * 입력된 문자열을 메시지로 화면에 표시한다.
	 * 
	 * @param msg
	 *            : 화면에 표시할 메시지
	 */
	public final void showMessage(CharSequence msg) {
		messageView.setVisibility(View.VISIBLE);
		messageView.setText(msg);
		messageView.setMovementMethod(ScrollingMovementMethod.getInstance());
	}
}
