/*
 * Uploads one video file to serverUrl as a multipart POST while showing a progress dialog, then
 * reports the server's XML answer. onStart spawns a worker thread running uploadTask. The worker
 * touches no view but the progress bar, and sends every outcome to ResultHandler as a Message
 * holding a type under lookupKey202 and a text under lookupKey287. On success the text is
 * forwarded to the caller's callbackHandler and the dialog closes; on failure the title turns red
 * and an error text is shown in place. The cancel button or back sets the volatile cancelled flag,
 * which aborts the stream mid-write and makes ResultHandler drop any later result.
 */
package kr.co.cyvaria.chat;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.method.ScrollingMovementMethod;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpVersion;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public final class VideoSendDialog extends Dialog implements View.OnClickListener {
   Context context;
   private TextView titleView;
   TextView messageView;
   private Button cancelButton;
   private Handler callbackHandler;
   String serverUrl = "";
   String filePath;
   ProgressBar progressBar;
   /**
    * Written on the UI thread and read by the upload thread, hence volatile; once true it stays
    * true for this dialog.
    */
   volatile boolean cancelled = false;
   ResultHandler handler;

   private Runnable uploadTask = new Runnable() {
      // Checks tags in a fixed priority, tagFail, then tagSuccess, then tagError, and sends one
      // message for the first found. It returns false when the XML does not parse or holds none of
      // them, and run then posts a generic failure.
      private boolean parseResponse(String xml) {
         try {
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            try {
               // reject DOCTYPE declarations so the response cannot pull in external entities
               factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
            } catch (ParserConfigurationException e) {
               // parser does not know this feature; go on with its defaults
            }
            Document doc = factory.newDocumentBuilder().parse(new ByteArrayInputStream(xml.getBytes()));
            doc.getDocumentElement().normalize();
            String tagName, tagText;
            Message msg;
            Bundle data;
            NodeList errList, destList;
            errList = doc.getElementsByTagName(indexs_list.tagFail);
            if (errList.getLength() > 0) {
               Element elem = (Element)errList.item(0);
               tagName = indexs_list.tagFail;
               // The fail tag's text is passed through as is. ResultHandler recognizes
               // "format_err" and errTooBig and shows a generic error for anything else.
               tagText = elem.getTextContent();
               msg = handler.obtainMessage();
               data = new Bundle();
               data.putString(indexs_list.lookupKey202, tagName);
               data.putString(indexs_list.lookupKey287, tagText);
               msg.setData(data);
               handler.sendMessage(msg);
               return true;
            }
            destList = doc.getElementsByTagName(indexs_list.tagSuccess);
            if (destList.getLength() > 0) {
               Element elem = (Element)destList.item(0);
               tagName = indexs_list.tagSuccess;
               tagText = elem.getTextContent();
               msg = handler.obtainMessage();
               data = new Bundle();
               data.putString(indexs_list.lookupKey202, tagName);
               data.putString(indexs_list.lookupKey287, tagText);
               msg.setData(data);
               handler.sendMessage(msg);
               return true;
            }
            errList = doc.getElementsByTagName(indexs_list.tagError);
            // An error tag's text is not used: it is reported as tagFail with errUnknown.
            if (errList.getLength() > 0) {
               errList.item(0);
               tagName = indexs_list.tagFail;
               tagText = indexs_list.errUnknown;
               msg = handler.obtainMessage();
               data = new Bundle();
               data.putString(indexs_list.lookupKey202, tagName);
               data.putString(indexs_list.lookupKey287, tagText);
               msg.setData(data);
               handler.sendMessage(msg);
               return true;
            }
         } catch (Exception e) {
            e.printStackTrace();
         }
         return false;
      }

      @Override
      public void run() {
         String errorText = indexs_list.errUnknown;

         // Without a path nothing is sent, and the dialog shows the generic error.
         if (filePath == null) {
            Message msg = handler.obtainMessage();
            Bundle data = new Bundle();
            data.putString(indexs_list.lookupKey202, indexs_list.tagFail);
            data.putString(indexs_list.lookupKey287, errorText);
            msg.setData(data);
            handler.sendMessage(msg);
            return;
         }

         File file = new File(filePath);
         long fileLength = file.length();
         // Whole megabytes, rounded down: a 15.9 MB file (16,672,358 bytes) gives 15, so it passes
         // a limit of 16, and only files of 16 MB or more are refused. A missing file has length 0
         // and passes.
         long fileSizeInMB = fileLength / (1024L * 1024L);
         if (fileSizeInMB >= globals.rangeLimitL) {
            Message msg = handler.obtainMessage();
            Bundle data = new Bundle();
            data.putString(indexs_list.lookupKey202, indexs_list.tagFail);
            data.putString(indexs_list.lookupKey287, indexs_list.errTooBig);
            msg.setData(data);
            handler.sendMessage(msg);
            return;
         }

         HttpClient client = new DefaultHttpClient();
         client.getParams().setParameter("http.protocol.version", HttpVersion.HTTP_1_1);

         HttpPost post = new HttpPost(serverUrl);

         post.setHeader(context.getString(R.string.str_conn),
               context.getString(R.string.str_alive));
         post.setHeader(context.getString(R.string.str_charset),
               tools.charset);
         post.setHeader(context.getString(R.string.str_enctype),
               context.getString(R.string.str_m_p));

         org.apache.http.entity.mime.MultipartEntityBuilder builder = org.apache.http.entity.mime.MultipartEntityBuilder.create();
         org.apache.http.entity.ContentType contentType = org.apache.http.entity.ContentType.DEFAULT_BINARY;
         String fileName = file.getName();
         org.apache.http.entity.mime.content.FileBody videoField =
               new org.apache.http.entity.mime.content.FileBody(file, contentType, fileName);
         // The file goes as a binary part named video_field, followed by the user index and key as
         // UTF-8 text parts, all in one request.
         builder.addPart("video_field", videoField);
         builder.addTextBody(indexs_list.lookupKey212, globals.myUserIndex,
               org.apache.http.entity.ContentType.create(context.getString(R.string.str_t_plain),
                     org.apache.http.entity.mime.MIME.UTF8_CHARSET));
         builder.addTextBody(indexs_list.lookupKey213, globals.myUserKey,
               org.apache.http.entity.ContentType.create(context.getString(R.string.str_t_plain),
                     org.apache.http.entity.mime.MIME.UTF8_CHARSET));

         // build the multipart entity from the builder's settings
         HttpEntity multipartEntity = builder.build();

         // Wrapped so writeTo can report progress against fileLength and stop when cancelled.
         post.setEntity(new UploadEntity(multipartEntity, fileLength));
         HttpResponse response = null;
         try {
            // Blocks this worker until the server answers. Any transport failure, including the
            // IOException the stream throws on cancel, ends up caught and logged here, leaving
            // response null.
            response = client.execute(post);
         } catch (ClientProtocolException e) {
            e.printStackTrace();
         } catch (IOException e) {
            e.printStackTrace();
         }

         // On a transport error there is no reply: the failure below is posted, so the dialog shows it.
         HttpEntity entity = response == null ? null : response.getEntity();
         if (entity != null) {
            try {
               String xml = EntityUtils.toString(entity);
               // The connection manager is shut down only after the body has been read into a
               // string.
               client.getConnectionManager().shutdown();
               if (parseResponse(xml)) {
                  return;
               }
            } catch (org.apache.http.ParseException e) {
               e.printStackTrace();
            } catch (IOException e) {
               e.printStackTrace();
            }
         } // if (entity != null)

         // Reached when there is no reply, or its body is missing, unreadable, or holds none of the
         // three tags.
         Message msg = handler.obtainMessage();
         Bundle data = new Bundle();
         data.putString(indexs_list.lookupKey202, indexs_list.tagFail);
         data.putString(indexs_list.lookupKey287, errorText);
         msg.setData(data);
         handler.sendMessage(msg);
      }
   };

   /**
    * Passes every HttpEntity call to the multipart entity and changes only writeTo, so length,
    * type and chunking stay those of the builder's entity.
    */
   final class UploadEntity implements HttpEntity {
      final HttpEntity delegate;
      final long fileLength;
   
      UploadEntity(final HttpEntity delegate, final long fileLength) {
         super();
         this.delegate = delegate;
         this.fileLength = fileLength;
      }
      @Override
      public void consumeContent() throws IOException {
         delegate.consumeContent();
      }
      @Override
      public InputStream getContent() throws IOException {
         return delegate.getContent();
      }
      @Override
      public Header getContentEncoding() {
         return delegate.getContentEncoding();
      }
      @Override
      public long getContentLength() {
         return delegate.getContentLength();
      }
      @Override
      public Header getContentType() {
         return delegate.getContentType();
      }
      @Override
      public boolean isChunked() {
         return delegate.isChunked();
      }
      @Override
      public boolean isRepeatable() {
         return delegate.isRepeatable();
      }
      @Override
      public boolean isStreaming() {
         return delegate.isStreaming();
      }
      @Override
      public void writeTo(OutputStream outstream) throws IOException {
         // Forwards each write variant straight to the wrapped stream. FilterOutputStream's own
         // bulk write would otherwise go one byte at a time. The bulk writes move the progress bar.
         class PassThroughStream extends FilterOutputStream {
            /**
             * Counts bytes from the three-argument write only.
             */
            long sent = 0;
            public PassThroughStream(OutputStream out) {
                  super(out);
            }
            public void close() throws IOException {
                  out.close();
            }
            public void flush() throws IOException {
                  out.flush();
            }
            public void write(int b) throws IOException {
                  out.write(b);
            }
            /**
             * Neither the single-byte write nor this whole-array write checks cancelled or adds to
             * sent.
             */
            public void write(byte[] b) throws IOException {
                  out.write(b);
            } 
            public void write(byte[] b, int off, int len) throws IOException {
                  // A cancel takes effect at the next chunk. The throw ends the request, and
                  // ResultHandler ignores whatever failure the worker posts afterwards.
                  if (cancelled) throw new IOException("cancelled");
                  out.write(b, off, len);
                  sent += len;
                  // Percent of file length, capped at 100 because multipart headers and text parts
                  // add bytes beyond the file: 500,000 of 2,000,000 bytes gives 25. max(1, …)
                  // keeps an empty file from dividing by zero.
                  progressBar.setProgress((int) Math.min(100, sent * 100 / Math.max(1, fileLength)));
            }
         }
         delegate.writeTo(new PassThroughStream(outstream));
      }
   }

   /**
    * Only the cancel button's id sets cancelled, which stops the upload and drops its result. Any
    * view passed in dismisses the dialog.
    */
   private OkCancelDialog.OnButtonClickListener cancelListener =
         new OkCancelDialog.OnButtonClickListener() {
         public void onButtonClick(View v) {
            if (v.getId() == R.id.btn_dlg_SendVideoCancel) {
               cancelled = true;
            }
            VideoSendDialog.this.dismiss();
         }
      };

   /**
    * Built in the constructor with no Looper given, so it runs on the thread that built the dialog
    * and may touch its views.
    */
   public final class ResultHandler extends Handler {
      public void handleMessage(Message msg) {
         Bundle data = msg.getData();
         String key = data.getString(indexs_list.lookupKey202);
         String value;

         // Every message must carry typeKey. An empty type, or any result after a cancel, is ignored.
         if (key.length() == 0 || cancelled)
            return;

         if (key.equals(indexs_list.tagFail)) {
            value = data.getString(indexs_list.lookupKey287);
            // A failure keeps the dialog open with a red title and an error text; the user closes
            // it with cancel or back.
            int color = context.getResources().getColor(R.color.color_text_bad);
            titleView.setTextColor(color);
            setTitle(R.string.video_send_fail);
            // "format_err" is the only server text with its own message; errTooBig comes from the
            // size check in run.
            if (value.equals("format_err")) {
               showMessage(R.string.video_err_format);
            } else if (value.equals(indexs_list.errTooBig)) {
               String format = context.getResources().getString(R.string.video_err_too_big);
               // Passes globals.rangeLimitM, converted from megabytes to bytes, to
               // tools.formatFileSize for the message.
               String text = String.format(format,
                     tools.formatFileSize(globals.rangeLimitM * (1024 * 1024)));
               messageView.setVisibility(View.VISIBLE);
               messageView.setText(text);
               messageView.setMovementMethod(ScrollingMovementMethod.getInstance());
            } else {
               showMessage(R.string.err_unknown);
            }
         } else if (key.equals(indexs_list.tagSuccess)) {
            value = data.getString(indexs_list.lookupKey287);
            // Forwards the server's text under the same two keys, so the caller reads it the same
            // way this handler does, then closes the dialog.
            Message cbMsg = callbackHandler.obtainMessage();
            Bundle cbData = new Bundle();
            cbData.putString(indexs_list.lookupKey202, indexs_list.tagSuccess);
            cbData.putString(indexs_list.lookupKey287, value);
            cbMsg.setData(cbData);
            callbackHandler.sendMessage(cbMsg);
            VideoSendDialog.this.dismiss();
         }
      }
   }

   public VideoSendDialog(Context context, Handler callbackHandler,
      String serverAddr, String filePath) {
      super(context);
      this.callbackHandler = callbackHandler;
      this.serverUrl = serverAddr;
      this.filePath = filePath;
      this.context = context;
      requestWindowFeature(Window.FEATURE_NO_TITLE);

      setContentView(R.layout.video_send_popup);
      getWindow().getDecorView().setBackgroundResource(android.R.color.transparent);
      
      // Outside taps do not close it, so only the cancel button or back can end the upload early.
      setCanceledOnTouchOutside(false);

      this.titleView = (TextView) findViewById(R.id.tv_dialog_SendVideoTitle);
      this.messageView = (TextView) findViewById(R.id.tv_dialog_SendVideoMessage);
      this.cancelButton = (Button) findViewById(R.id.btn_dlg_SendVideoCancel);
      // The dialog is the button's click listener, and onClick hands the view to cancelListener.
      this.cancelButton.setOnClickListener(this);

      progressBar = (ProgressBar)findViewById(R.id.pb_dialog_send_video);
      progressBar.setIndeterminate(false);

      // Must exist before onStart starts the worker, which posts to it.
      handler = new ResultHandler();

      setTitle(R.string.video_send_title);
      // The message area stays hidden until a failure shows text in it.
      messageView.setVisibility(View.GONE);
   }

   public void showMessage(int resourceId) {
      messageView.setVisibility(View.VISIBLE);
      messageView.setText(context.getResources().getString(resourceId));
      messageView.setMovementMethod(ScrollingMovementMethod.getInstance());
   }

   /**
    * Dialog's default back handling closes the dialog first. cancelListener then sets cancelled,
    * because the view passed is the cancel button, and dismisses again.
    */
   public void onBackPressed() {
      super.onBackPressed();
      cancelListener.onButtonClick(this.cancelButton);
   }

   public void onClick(View v) {
      cancelListener.onButtonClick(v);
   }

   /**
    * The upload begins when the dialog starts, on its own thread so the network call does not
    * block the UI thread.
    */
   public void onStart() {
      super.onStart();
      new Thread(uploadTask).start();
   }

   public void onStop() {
      super.onStop();
   }

   /**
    * FEATURE_NO_TITLE hides the window title, so both setTitle overrides also write titleView.
    */
   public void setTitle(int resourceId) {
      super.setTitle(resourceId);
      this.titleView.setText(context.getResources().getString(resourceId));
   }

   public void setTitle(CharSequence title) {
      super.setTitle(title);
      this.titleView.setText(title);
      // An empty title hides titleView.
      if (title.length() <= 0)
         this.titleView.setVisibility(View.GONE);
   }

}
