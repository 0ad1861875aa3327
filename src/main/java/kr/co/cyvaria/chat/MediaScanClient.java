/*
 * Asks the platform media scanner to index one file. The constructor connects, the connected
 * callback scans the stored path, and the completion callback disconnects, so each instance
 * handles exactly one scan.
 */
package kr.co.cyvaria.chat;

import android.content.Context;
import android.media.MediaScannerConnection;
import android.net.Uri;

public final class MediaScanClient implements MediaScannerConnection.MediaScannerConnectionClient {
	private String path = "";
	private MediaScannerConnection connection;

	public MediaScanClient(Context context, String path) {
		this.path = path;
		this.connection = new MediaScannerConnection(context, this);
		connection.connect();
	}

	@Override
	public void onMediaScannerConnected() {
		connection.scanFile(path, null);
	}

	@Override
	public void onScanCompleted(String path, Uri uri) {
		connection.disconnect();
	}
}
