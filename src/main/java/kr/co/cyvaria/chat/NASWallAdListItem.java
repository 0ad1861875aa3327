/*
 * Row view for the offerwall list. It holds the row's current icon task and a static URL-to-bitmap
 * cache shared by all rows; detaching from the window drops the task, so late results no longer
 * match it.
 */
package kr.co.cyvaria.chat;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

import java.util.HashMap;

public class NASWallAdListItem extends RelativeLayout {
    static HashMap<String, Bitmap> iconCache = new HashMap<>();
    ImageTask loader = null;


    public NASWallAdListItem(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }


    private NASWallAdListItem(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }


    @Override
    protected void onDetachedFromWindow() {
        loader = null;
        super.onDetachedFromWindow();
    }
}
