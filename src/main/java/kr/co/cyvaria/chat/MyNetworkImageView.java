/*
 * Extends Volley's NetworkImageView to fade each delivered bitmap in from transparent and clip it
 * to rounded corners once a short window has passed. setImageBitmap wraps the bitmap in a
 * two-layer TransitionDrawable and marks a transition pending; the next onDraw stamps the start
 * time, and later draws compare elapsed time with fadeDuration to decide whether to mask. Other
 * drawables, or a radius of 0, draw unchanged.
 */
package kr.co.cyvaria.chat;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Xfermode;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.TransitionDrawable;
import android.util.AttributeSet;

import com.android.volley.toolbox.NetworkImageView;

public class MyNetworkImageView extends NetworkImageView {
	private float cornerRadius = 15f;
	private boolean transitionPending = false;
	private long transitionStart = 0;
	private long fadeDuration = 0;
	
	public MyNetworkImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
		// fadeDuration is compared with elapsed milliseconds in onDraw; a zero value is raised to
		// 1.
		fadeDuration = 2;
		if(fadeDuration == 0){
			fadeDuration = 1;
		}
	}

	@Override
	@SuppressLint("DrawAllocation")
	protected void onDraw(Canvas canvas) {
		// The start is stamped at the first draw after setImageBitmap, so time before the view
		// draws is not counted.
		if(transitionPending){
			transitionPending = false;
			transitionStart = System.currentTimeMillis();
		}
		Drawable drawable  = getDrawable();
		boolean rounded = false;
		if(drawable instanceof TransitionDrawable){
			if(cornerRadius > 0){
				TransitionDrawable transitionLayer = (TransitionDrawable)drawable;
				int count = transitionLayer.getNumberOfLayers();
				if(count >= 2){
					Drawable targetDrawable  = transitionLayer.getDrawable(1);
					if(targetDrawable instanceof BitmapDrawable){
						long currentTimeMillis = System.currentTimeMillis();
						// Example: transitionStart 1000 and now 1001 give 1 < 2, so this draw
						// stays plain; at 1002 the mask applies.
						boolean duringFadingEffect = (currentTimeMillis - transitionStart) < fadeDuration;
						if(!duringFadingEffect){
							BitmapDrawable imageLayer = (BitmapDrawable)targetDrawable;
							Paint paint = imageLayer.getPaint();
							Rect bounds = targetDrawable.getBounds();
							RectF rect = new RectF(bounds);
							// The offscreen layer lets SRC_IN keep only the image pixels inside
							// the opaque rounded rect drawn first.
							int saveCount = canvas.saveLayer(rect, null, Canvas.ALL_SAVE_FLAG);
							paint.setAntiAlias(true);
							canvas.drawARGB(0, 0, 0, 0);
							paint.setColor(0xff000000);
							canvas.drawRoundRect(rect, cornerRadius, cornerRadius, paint);
							// The previous Xfermode is put back after drawing, so the drawable's
							// paint draws normally on later passes.
							Xfermode xfermode = paint.getXfermode();
							paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
							super.onDraw(canvas);
							paint.setXfermode(xfermode);
							canvas.restoreToCount(saveCount);
							rounded = true;
						}
					}
				}
			}
		}
		if(!rounded){
			super.onDraw(canvas);
		}
	}
	
	
	
	public void setCornerRadius(float cornerRadius) {
		this.cornerRadius = cornerRadius;
	}
	
	@Override
	public void setImageBitmap(Bitmap bitmap) {
		Drawable targetDrawable = new ColorDrawable(android.graphics.Color.TRANSPARENT);
		Drawable imageDrawable = new BitmapDrawable(getContext().getResources(), bitmap);
		TransitionDrawable transitionLayer = new TransitionDrawable(new Drawable[]{targetDrawable, imageDrawable});
		setImageDrawable(transitionLayer);
		// The transparent first layer makes the image fade in over 300 ms.
		transitionLayer.startTransition(300);
		// 전환 시작 시각은 다음 onDraw()에서 기록한다
		transitionPending = true;
	}
}
