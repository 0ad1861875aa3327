/*
 * Downloads a URL to a file path on whatever thread runs it, copying the stream in 1 KB chunks. It
 * then reports to an optional handler with an empty message: what 4 on success, or -4 on any
 * failure after the failure is logged.
 */
package com.rentanix.adlib.log;

import android.os.Handler;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;

/**
 * Download Task
 */
public final class DownloadTask implements Runnable {

    final DownloadHandle downloadHandle;
    final String url;
    final String path;
    final Handler handler;

    /**
     * Constructor
     */
    public DownloadTask(DownloadHandle downloadHandle, String url, String path, Handler handler) {
        this.downloadHandle = downloadHandle;
        this.url = url;
        this.path = path;
        this.handler = handler;
    }

    @Override
    public final void run() {
        InputStream is = null;
        FileOutputStream fos = null;
        try {
            URL urlObj = new URL(url);
            URLConnection conn = urlObj.openConnection();
            // The connection must open within 1 second, while each read may wait up to 30 seconds.
            conn.setConnectTimeout(1000);
            conn.setReadTimeout(30000);
            is = conn.getInputStream();
            if (is == null) throw new RuntimeException("imputStream is null");
            File outputFile = new File(path);
            // Creates the file if it is absent; an existing file is kept and then truncated by the
            // stream opened next.
            outputFile.createNewFile();
            fos = new FileOutputStream(outputFile);
            byte[] buf = new byte[1024];
            int readLength = 0;
            while ((readLength = is.read(buf)) != -1) {
                fos.write(buf, 0, readLength);
            }
            if (handler != null) handler.sendEmptyMessage(4);
        } catch (Exception e) {
            AdLogger.getInstance().logException(this.getClass(), e);
            if (handler != null) handler.sendEmptyMessage(-4);
        } finally {
            // Both streams are closed whatever happened, and failures while closing are ignored.
            try { if (fos != null) fos.close(); } catch (Exception e) { }
            try { if (is != null) is.close(); } catch (Exception e) { }
        }
    }

}
