/*
 * Shows a chat-list picture loaded over the network and writes a PNG copy of a delivered bitmap
 * into app-private storage on a background thread. loadImage picks a server base from the chat
 * type and hands the URL to the inherited Volley loader, which delivers its bitmap through
 * setImageBitmap, where SaveBitmapThread may start. MessageHandler lets other code ask for a
 * redraw on the handler's thread, reusing a held bitmap when there is one or reloading the URL
 * otherwise. The bitmap field is shared by detach, setImageBitmap and the handler.
 */
package kr.co.cyvaria.chat;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;

import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

public class ChattingListImage extends MyNetworkImageView {
    String fileKey;
    /**
     * fileKey and msgIndex name the saved file, and a save can start only when msgIndex is above
     * zero.
     */
    int msgIndex;
    int chatType;
    Context context;
    /**
     * While this field is non-null, setImageBitmap starts no save, and the handler shows it
     * instead of reloading.
     */
    Bitmap bitmap = null;
    String fileName;
    MessageHandler handler;
    public ChattingListImage(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        // The handler binds to the Looper of the thread that builds the view, so its messages run
        // there.
        handler = new MessageHandler();
    }

    /**
     * chatType 2 takes the mediaServerUrl base. Every other type takes imageServerUrl. Both append
     * keyCode296, "/" and the file name.
     */
    public final void loadImage(String fileName, int chatType) {
        this.chatType = chatType;
        if(this.chatType == 2){
            setImageUrl(globals.mediaServerUrl + indexs_list.lookupKey296 + "/" + fileName, tools.imageLoader);
        }else{
            setImageUrl(globals.imageServerUrl + indexs_list.lookupKey296 + "/" + fileName, tools.imageLoader);
        }
    }

    @Override
    public void onDetachedFromWindow(){
        if(this.bitmap != null){
            // The drawable is cleared before the bitmap is recycled, so the view never draws a
            // recycled bitmap.
            setImageBitmap(null);
            bitmap.recycle();
            bitmap = null;
        }
        super.onDetachedFromWindow();
    }

    @Override
    public void setImageBitmap(Bitmap bitmap){
        // A save needs a non-null bitmap, no held bitmap and a positive msgIndex; a null bitmap
        // still becomes an empty BitmapDrawable below.
        if(bitmap != null && this.bitmap == null && this.msgIndex > 0){
            new SaveBitmapThread(bitmap).start();
        }
        Drawable drawable = new BitmapDrawable(context.getResources(), bitmap);
        setImageDrawable(drawable);
    }

    final class SaveBitmapThread extends Thread{
        private Bitmap bitmap;
        SaveBitmapThread(Bitmap bitmap){
            this.bitmap = bitmap;
        }

        @Override
        public final void run(){
            super.run();
            if(context == null){
                return;
            }
            // Example: fileKey "a1" and msgIndex 7 give msgimg_a1_7.png, and MODE_PRIVATE
            // overwrites any earlier file with that name.
            String newFileName = String.format("msgimg_%s_%d.png", fileKey, msgIndex);
            FileOutputStream os = null;
            try {
                os = context.openFileOutput(newFileName, Context.MODE_PRIVATE);
                // PNG is lossless, so the quality value of 100 has no effect; any failure is
                // printed and the stream is still closed in finally.
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, os);
            } catch(FileNotFoundException e){
                e.printStackTrace();
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                if(os != null){
                    try {
                        os.close();
                    } catch(IOException e){
                        e.printStackTrace();
                    }
                }
            }
        }
    }

    public final class MessageHandler extends Handler {
        @Override
        public final void handleMessage(Message msg){
            Bundle b = msg.getData();
            String actionType = b.getString(indexs_list.lookupKey202);
            // The action string must be present in the bundle; an empty one returns at once.
            if(actionType.length() == 0){return;}

            if(actionType.equals(indexs_list.msgImageUpdate)){
                // A held bitmap is shown only after the URL is cleared, so the network loader does
                // not replace it; otherwise the URL is rebuilt as in loadImage from the fileName
                // field.
                if(bitmap != null){
                    setImageUrl("", null);
                    setImageBitmap(bitmap);
                }else{
                    if(chatType == 2){
                        setImageUrl(globals.mediaServerUrl + indexs_list.lookupKey296 + "/" + fileName, tools.imageLoader);
                    }else{
                        setImageUrl(globals.imageServerUrl + indexs_list.lookupKey296 + "/" + fileName, tools.imageLoader);
                    }
                }
            }
        }

    }
}
