/*
 * Uploads one image as a boundary-delimited POST body on a background thread and reports the
 * outcome to a Handler. run writes the opening boundary, a part header naming the user, the image
 * bytes and the closing boundary, then reads the whole response as text. The bytes come from
 * filePath when it is set; otherwise the bitmap is compressed to JPEG at quality 100. The Handler
 * gets one message of kind kindImageUpload, whose result under lookupKey287 is the server reply,
 * "outofmemory", or indexs_list.fail.
 */
package kr.co.cyvaria.chat;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.FileInputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

// 파일 경로가 없으면 이미 생성된 Bitmap을 파일로 변환하지 않고 업로드하는 기능
public final class ImageUploadThread extends Thread {
    Handler handler;
    Context context;
    String urlString, filePath;
    Bitmap bitmap;
    /**
     * Sent back as msgSequence only with a successful reply. Nothing in this class changes it from
     * 0.
     */
    int sequence = 0;
    /**
     * Kept as a field so the outer catch block can close it.
     */
    FileInputStream fileStream = null;
    URL url = null;

    /**
     * The body opens with "--*****" and CRLF, and ends with "--*****--" and CRLF.
     */
    String lineEnd = "\r\n", twoHyphens = "--", boundary =  "*****";


    public ImageUploadThread(final Context context, final Handler handler, final String uploadUrlString, final Bitmap bitmap) {
        this.context = context;
        this.handler = handler;
        this.urlString = uploadUrlString;
        this.bitmap = bitmap;
    }


    @Override
    public void run() {
        // Any exception ends the thread with result "fail" to handler.
        try {
            url = new URL(urlString);
            HttpURLConnection httpUrlConnection = (HttpURLConnection) url.openConnection();
            httpUrlConnection.setDoInput(true);
            httpUrlConnection.setDoOutput(true);
            httpUrlConnection.setUseCaches(false);
            httpUrlConnection.setRequestMethod("POST");
            httpUrlConnection.setRequestProperty(context.getString(R.string.str_conn), context.getString(R.string.str_alive));
            // The boundary is appended to the content type value so the body can be split at
            // "--*****".
            httpUrlConnection.setRequestProperty(context.getString(R.string.str_cot_type), context.getString(R.string.str_m_p_b) + boundary);
            DataOutputStream outputStream = new DataOutputStream(httpUrlConnection.getOutputStream());
            outputStream.writeBytes(twoHyphens + boundary + lineEnd);
            // Part header: the resource text, then myUserIndex_myUserKey and a closing quote, then
            // a blank line before the data.
            outputStream.writeBytes(context.getString(R.string.str_file_desc) + globals.myUserIndex +"_"+ globals.myUserKey + "'" + lineEnd);
            outputStream.writeBytes(lineEnd);

            int bytesRead, bytesAvailable, bufferSize;
            byte[] buffer;
            int maxBufferSize = 8192;

            // A file path takes priority over the bitmap. The file is copied in chunks of at most
            // 8192 bytes, each sized from available().
            if (filePath != null)
            {
                fileStream = new FileInputStream(filePath);
                bytesAvailable = fileStream.available();
                bufferSize = Math.min(bytesAvailable, maxBufferSize);
                buffer = new byte[bufferSize];
                bytesRead = fileStream.read(buffer, 0, bufferSize);
                // The loop stops when read returns 0 or -1. When available() reaches 0, bufferSize
                // becomes 0 and read returns 0.
                while (bytesRead > 0) {
                    try {
                        outputStream.write(buffer, 0, bytesRead);
                        bytesAvailable = fileStream.available();
                        bufferSize = Math.min(bytesAvailable, maxBufferSize);
                        bytesRead = fileStream.read(buffer, 0, bufferSize);
                    } catch (OutOfMemoryError e) {
                        // Running out of memory mid-copy reports "outofmemory" and ends the
                        // thread. The sequence number is not sent with this result.
                        Message msg = handler.obtainMessage();
                        Bundle bundle = new Bundle();
                        bundle.putString(indexs_list.lookupKey202, indexs_list.kindImageUpload);
                        bundle.putString(indexs_list.lookupKey287, "outofmemory");
                        msg.setData(bundle);
                        handler.sendMessage(msg);
                        fileStream.close();
                        outputStream.close();
                        return;
                    }
                }
                fileStream.close();
            } else {
                // 비트맵을 바이트로 변환해서 처리
                ByteArrayOutputStream stream = new ByteArrayOutputStream();
                // The whole JPEG is held in memory as one array before it is written.
                bitmap.compress(Bitmap.CompressFormat.JPEG, 100, stream);
                try {
                    buffer = stream.toByteArray();
                    outputStream.write(buffer, 0, buffer.length);
                } catch (OutOfMemoryError e) {
                    Message msg = handler.obtainMessage();
                    Bundle bundle = new Bundle();
                    bundle.putString(indexs_list.lookupKey202, indexs_list.kindImageUpload);
                    bundle.putString(indexs_list.lookupKey287, "outofmemory");
                    msg.setData(bundle);
                    handler.sendMessage(msg);
                    if (fileStream != null) fileStream.close();
                    outputStream.close();
                    stream.close();
                    return;
                }
                stream.close();
            }

            // A CRLF ends the data, then the closing boundary with trailing hyphens ends the body.
            outputStream.writeBytes(lineEnd);
            outputStream.writeBytes(twoHyphens + boundary + twoHyphens + lineEnd);
            outputStream.flush();
            // getInputStream waits for the reply. The body is read one byte at a time and each
            // byte is cast to a char, so the result is text only for single-byte characters.
            InputStream is = httpUrlConnection.getInputStream();
            StringBuffer b = new StringBuffer();
            int ch;
            while ((ch = is.read()) != -1) {b.append((char)ch);}
            String res = b.toString();
            outputStream.close();
            is.close();
            httpUrlConnection.disconnect();

            Message msg = handler.obtainMessage();
            Bundle bundle = new Bundle();
            bundle.putString(indexs_list.lookupKey202, indexs_list.kindImageUpload);
            bundle.putString(indexs_list.lookupKey287, res);
            bundle.putInt(indexs_list.msgSequence, sequence);
            msg.setData(bundle);
            handler.sendMessage(msg);
        } catch (Exception e) {
            // Network, file and server errors all end here, with result indexs_list.fail.
            if (fileStream != null) try { fileStream.close(); } catch (Exception ignored) {}
            Message msg = handler.obtainMessage();
            Bundle bundle = new Bundle();
            bundle.putString(indexs_list.lookupKey202, indexs_list.kindImageUpload);
            bundle.putString(indexs_list.lookupKey287, indexs_list.fail);
            msg.setData(bundle);
            handler.sendMessage(msg);
        }
    }
}
