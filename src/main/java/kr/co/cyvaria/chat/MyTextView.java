/*
 * Draws text with an outline: each onDraw paints the text twice, first stroked in outlineColor at
 * outlineWidth, then filled in the view's default text color on top.
 */
package kr.co.cyvaria.chat;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.widget.TextView;

public class MyTextView extends TextView {
	private int outlineColor = 0xff444444;
	private float outlineWidth = 2.0f;
	public MyTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		int defaultColor = getTextColors().getDefaultColor();
		// setTextColor changes the paint super.onDraw uses, so the default color is saved first
		// and restored before the fill pass.
		setTextColor(outlineColor);
		getPaint().setStrokeWidth(outlineWidth);
		getPaint().setStyle(Paint.Style.STROKE);
		super.onDraw(canvas);

		setTextColor(defaultColor);
		getPaint().setStrokeWidth(0);
		getPaint().setStyle(Paint.Style.FILL);
		super.onDraw(canvas);
	}
	
	public void setOutlineColor(int color){
		outlineColor = color;
	}
	
	/**
	 * The value sets the stroke width, which is centred on the glyph edge, so half of it lies
	 * outside each letter.
	 */
	public void setOutlineRadius(float radius){
		outlineWidth = radius;
	}
}
