package kr.co.cyvaria.chat;

import android.os.AsyncTask;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Downloads one image for a NASWallActivity row. The bytes end up in result, and listener.onLoaded
 * runs on the main thread; a failed download calls nothing.
 */
public final class ImageTask {
	enum Mode { BINARY }

	interface Listener {
		void onLoaded(ImageTask imageTask);
	}

	static final class Result {
		private final byte[] data;

		Result(byte[] data) {
			this.data = data;
		}

		byte[] buffer() {
			return data;
		}
	}

	Listener listener;
	// BINARY keeps the reply as it came, unconverted.
	Mode mode;
	Result result;

	final class DownloadTask extends AsyncTask<String, Void, Result> {
		// The argument is not used; callers pass 0.
		DownloadTask(byte unused) {
		}

		@Override
		protected Result doInBackground(String... urls) {
			try {
				HttpURLConnection connection = (HttpURLConnection) new URL(urls[0]).openConnection();
				connection.setConnectTimeout(10000);
				connection.setReadTimeout(30000);
				try {
					InputStream in = connection.getInputStream();
					ByteArrayOutputStream out = new ByteArrayOutputStream();
					byte[] buf = new byte[4096];
					int n;
					while ((n = in.read(buf)) != -1)
						out.write(buf, 0, n);
					in.close();
					return new Result(out.toByteArray());
				} finally {
					connection.disconnect();
				}
			} catch (Exception e) {
				e.printStackTrace();
				return null;
			}
		}

		@Override
		protected void onPostExecute(Result downloaded) {
			if (downloaded == null)
				return;
			result = downloaded;
			if (listener != null)
				listener.onLoaded(ImageTask.this);
		}
	}
}
