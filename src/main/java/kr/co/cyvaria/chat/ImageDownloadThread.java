/*
 * Downloads an image on a background thread and posts the decoded Bitmap to a Handler. Decoding
 * starts at full size and doubles inSampleSize after each OutOfMemoryError, up to 32. If the
 * result's long side is over 2500 pixels, it decodes again at a sample size that brings the
 * original under that limit. Every new decode reopens the URL, because a consumed stream cannot be
 * rewound. Any exception or failed decode ends the thread without a message.
 */
package kr.co.cyvaria.chat;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import java.io.InputStream;
import java.net.URL;

// 이미지를 비동기적으로 다운로드
public final class ImageDownloadThread extends Thread {
    Handler handler;
    /**
     * Sent back as msgIndex. Nothing in this class changes it from 0.
     */
    int index;
    String url;

    public ImageDownloadThread(final Handler handler, final String url) {
        this.handler = handler;
        this.index = 0;
        this.url = url;
    }

    public void run() {
        try {
            InputStream is;
            Bitmap bm = null;
            // Bitmap.decode... 메소드 실행시 OutOfMemoryError 발생이 여기서
            boolean decodeSuccess = false;
            // Sample sizes tried are 1, 2, 4, 8, 16 and 32; a decode at 1/scale keeps scale for
            // the later resize.
            int scale = 1;
            URL imageUrl = new URL(url);
            is = imageUrl.openStream();
            is.close();

            imageUrl = new URL(url);
            is = imageUrl.openStream();
            BitmapFactory.Options options = new BitmapFactory.Options();
            do {
                options.inSampleSize = scale;
                try {
                    bm = BitmapFactory.decodeStream(is, null, options);
                    decodeSuccess = true;
                } catch (OutOfMemoryError e) {
                    scale *= 2;
                }
                if (!decodeSuccess) {
                    is.close();
                    is = imageUrl.openStream();
                    if (bm != null) {
                        bm.recycle();
                        bm = null;
                    }
                }
            } while (!decodeSuccess && scale <= 32); // 최대 32분의 1 사이즈로 시도
            if (!decodeSuccess) {
                is.close();
                if (bm != null) {
                    bm.recycle();
                }
                return;
            }
            int width = bm.getWidth();
            int height = bm.getHeight();
            int long_axis = Math.max(width, height);
            // Example: with scale 1 and a 6000-pixel side, inSampleSize starts at 2 (3000 > 2500),
            // then becomes 4 (1500), so the image is decoded at 1500 pixels.
            if (long_axis > 2500) { //리사이징 필요한 경우
                options.inSampleSize = 2;
                int resizeRatio = long_axis * scale; // the original's long side: bm was decoded at 1/scale
                while (resizeRatio / options.inSampleSize > 2500) {
                    options.inSampleSize *=2;
                }
                decodeSuccess = false;
                // The redecode starts from a fresh stream and recycles the earlier bitmap,
                // doubling again on memory errors up to 32.
                while (!decodeSuccess && options.inSampleSize <= 32) { // 최대 32분의 1 사이즈로 시도
                    is.close();
                    is = imageUrl.openStream();
                    if (bm != null) {
                        bm.recycle();
                        bm = null;
                    }
                    try {
                        bm = BitmapFactory.decodeStream(is, null, options);
                        decodeSuccess = true;
                    } catch (OutOfMemoryError e) {
                        options.inSampleSize *= 2;
                    }
                }
            }
            is.close();
            if (decodeSuccess && bm != null) {
                // The message carries kind kindImageDownload, the bitmap under msgBitmap and index
                // under msgIndex.
                Message msg = handler.obtainMessage();
                Bundle bundle = new Bundle();
                bundle.putString(indexs_list.lookupKey202, indexs_list.kindImageDownload);
                bundle.putParcelable(indexs_list.msgBitmap, bm);
                bundle.putInt(indexs_list.msgIndex, index);
                msg.setData(bundle);
                handler.sendMessage(msg);
            }
        } catch (Exception ignored) {}
    }

}
