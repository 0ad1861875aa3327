/*
 * Image view that fits its picture to the view and lets the user drag it with one finger and
 * pinch-zoom with two, all through the image matrix. Each touch event rebuilds matrix from a
 * snapshot taken at touch-down. computeFit then clamps the translation, bounds the scale and
 * centers the picture before it is applied. fitCenter resets matrix to a whole-picture fit;
 * onLayout runs that fit once the view has a size, and each setImage call clears fitted and fits
 * again at once. fitMatrix holds the last state computeFit accepted and is the fallback when a
 * zoom goes past its limits.
 */
package kr.co.cyvaria.chat;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

public class ShowImageView extends ImageView implements View.OnTouchListener {
	/**
	 * The live matrix, rebuilt on every move event. savedMatrix is its snapshot at touch-down, so
	 * drags and zooms are measured from the start of the gesture rather than accumulated.
	 */
	private Matrix matrix = new Matrix();
	private Matrix savedMatrix = new Matrix();
	/**
	 * Written at the end of each computeFit, so it holds the previously accepted matrix; an
	 * over-zoom restores its scale and translation.
	 */
	private Matrix fitMatrix = new Matrix();
	
	// 0: no touch, 1: dragging, 2: zooming
	private int touchMode = 0;			
	
	private PointF startPoint = new PointF();
	private PointF midPoint = new PointF();
	/**
	 * Finger distance when the second pointer went down; the current distance divided by this
	 * gives the zoom factor.
	 */
	private float initialSpacing = 1f;
	
	/**
	 * False until a layout has fitted the current image.
	 */
	private boolean fitted = false;
	
	/**
	 * The two-argument constructor is the one used when inflating from XML.
	 */
	public ShowImageView(Context context, AttributeSet attrs)
	{
		this(context, attrs, 0);
	}
	
	private ShowImageView(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);
		
		setOnTouchListener(this);

        // MATRIX scale type is required for setImageMatrix to take effect.
        setScaleType(ImageView.ScaleType.MATRIX);
	}
	
	/**
	 * Distance between the first two pointers; called only when the event carries at least two.
	 */
	private static float spacing(MotionEvent event) {
		float x = event.getX(0) - event.getX(1);
		float y = event.getY(0) - event.getY(1);
		return (float)Math.sqrt(x * x + y * y);
	}
	
	private void applyMatrix()
	{
        // An image set by ImageView's constructor comes before the matrices exist; the first layout fits it.
        if(matrix == null)
            return;

        computeFit(matrix, this);
        
    	setImageMatrix(matrix);
    	
    	fitCenter();
	}
	
	private void computeFit(Matrix m, ImageView view)
	{
		float[] matrixValues = new float[9];
		
		m.getValues(matrixValues);
		
		float[] orginMatrixValues = new float[9];
		
		fitMatrix.getValues(orginMatrixValues);
		
		int displayWidth = view.getWidth();
		int displayHeight = view.getHeight();
		
		Drawable drawable = view.getDrawable();
		
		if(drawable == null)
			return;
		
		int widthOfImage = drawable.getIntrinsicWidth();
		int heightOfImage = drawable.getIntrinsicHeight();
		
		int widthOfImageApplied = (int)(widthOfImage * matrixValues[Matrix.MSCALE_X]);
		int heightOfImageApplied = (int)(heightOfImage * matrixValues[Matrix.MSCALE_Y]);

		// Clamps the translation on each axis to the range from display size minus scaled size up
		// to 0, so an image larger than the view leaves no gap at either edge. Example: width 800
		// scaled in a 500 view allows MTRANS_X from -300 to 0.
		if(matrixValues[Matrix.MTRANS_X] < (displayWidth - widthOfImageApplied))
			matrixValues[Matrix.MTRANS_X] = displayWidth - widthOfImageApplied;
		
		if(matrixValues[Matrix.MTRANS_Y] < (displayHeight - heightOfImageApplied))
			matrixValues[Matrix.MTRANS_Y] = displayHeight - heightOfImageApplied;

		if(matrixValues[Matrix.MTRANS_X] > 0)
			matrixValues[Matrix.MTRANS_X] = 0;
		
		if(matrixValues[Matrix.MTRANS_Y] > 0)
			matrixValues[Matrix.MTRANS_Y] = 0;
		
		// An image larger than the view on either axis may zoom out no further than a fit and in
		// up to 3x its intrinsic size. Smaller images stay between 1x and 5x.
		if(widthOfImage > displayWidth || heightOfImage > displayHeight)
		{
			if(widthOfImageApplied < displayWidth && heightOfImageApplied < displayHeight)
			{
				// Fits a shrunken image again: a landscape or square image fits the width and a
				// portrait one the height, and the checks below shrink it further if the other
				// axis overflows. Example: 2000x1000 in a 500x500 view gets 500/2000 = 0.25,
				// giving 500x250.
				int oriented = (widthOfImage < heightOfImage)? 1 : 0;
				
				if(oriented == 0)
					matrixValues[Matrix.MSCALE_X] = matrixValues[Matrix.MSCALE_Y] = displayWidth / (float)widthOfImage;
				
				if(oriented == 1)
					matrixValues[Matrix.MSCALE_X] = matrixValues[Matrix.MSCALE_Y] = displayHeight / (float)heightOfImage;

				widthOfImageApplied = (int)(widthOfImage * matrixValues[Matrix.MSCALE_X]);
				heightOfImageApplied = (int)(heightOfImage * matrixValues[Matrix.MSCALE_Y]);

				if(widthOfImageApplied > displayWidth)
					matrixValues[Matrix.MSCALE_X] = matrixValues[Matrix.MSCALE_Y] = displayWidth / (float)widthOfImage;

				if(heightOfImageApplied > displayHeight)
					matrixValues[Matrix.MSCALE_X] = matrixValues[Matrix.MSCALE_Y] = displayHeight / (float)heightOfImage;
			}
			else
			{
				// Past 3x, scale and translation snap back to fitMatrix instead of being capped.
				if(widthOfImageApplied > (widthOfImage * 3) || heightOfImageApplied > (heightOfImage * 3))
				{
					matrixValues[Matrix.MSCALE_X] = orginMatrixValues[Matrix.MSCALE_X];
					matrixValues[Matrix.MSCALE_Y] = orginMatrixValues[Matrix.MSCALE_Y];

					matrixValues[Matrix.MTRANS_X] = orginMatrixValues[Matrix.MTRANS_X];
					matrixValues[Matrix.MTRANS_Y] = orginMatrixValues[Matrix.MTRANS_Y];
				}
			}
		}
		else
		{
			// Each axis is raised to 1 separately, so the image stays at least its intrinsic size.
			if(matrixValues[Matrix.MSCALE_X] < 1)
			{
				matrixValues[Matrix.MSCALE_X] = 1;
			}
			
			if(matrixValues[Matrix.MSCALE_Y] < 1)
			{
				matrixValues[Matrix.MSCALE_Y] = 1;
			}
			
			if(matrixValues[Matrix.MSCALE_X] > 5 || matrixValues[Matrix.MSCALE_Y] > 5)
			{
				matrixValues[Matrix.MSCALE_X] = orginMatrixValues[Matrix.MSCALE_X];
				matrixValues[Matrix.MSCALE_Y] = orginMatrixValues[Matrix.MSCALE_Y];

				matrixValues[Matrix.MTRANS_X] = orginMatrixValues[Matrix.MTRANS_X];
				matrixValues[Matrix.MTRANS_Y] = orginMatrixValues[Matrix.MTRANS_Y];
			}
		}
		
		widthOfImageApplied = (int)(widthOfImage * matrixValues[Matrix.MSCALE_X]);
		heightOfImageApplied = (int)(heightOfImage * matrixValues[Matrix.MSCALE_Y]);
		
		// An axis narrower than the view is centered, overriding the clamp above. Continuing the
		// 500x250 example, MTRANS_Y becomes 250 - 125 = 125.
		if(widthOfImageApplied < displayWidth)
		{
			matrixValues[Matrix.MTRANS_X] = displayWidth / 2.0f - widthOfImageApplied / 2.0f;
		}
		
		if(heightOfImageApplied < displayHeight)
		{
			matrixValues[Matrix.MTRANS_Y] = displayHeight / 2.0f - heightOfImageApplied / 2.0f;
		}

		m.setValues(matrixValues);
		
        fitMatrix.set(m);
	}
	
	private void fitCenter()
	{
		float[] matrixValues = new float[9];
		
		matrix.getValues(matrixValues);
		
		int displayWidth = this.getWidth();
		int displayHeight = this.getHeight();
		
		Drawable drawable = this.getDrawable();
		
		if(drawable == null)
			return;
		
		int widthOfImage = drawable.getIntrinsicWidth();
		int heightOfImage = drawable.getIntrinsicHeight();
		
		// Fits the whole image and ignores the current zoom. Example: 1000x2000 in a 500x800 view
		// is portrait, so scale 800/2000 = 0.4 gives 400x800, centered with MTRANS_X = 250 - 200 =
		// 50.
		matrixValues[Matrix.MTRANS_X] = 0;
		matrixValues[Matrix.MTRANS_Y] = 0;

		int oriented = (widthOfImage < heightOfImage)? 1 : 0;
		
		if(oriented == 0)
			matrixValues[Matrix.MSCALE_X] = matrixValues[Matrix.MSCALE_Y] = displayWidth / (float)widthOfImage;
		
		if(oriented == 1)
			matrixValues[Matrix.MSCALE_X] = matrixValues[Matrix.MSCALE_Y] = displayHeight / (float)heightOfImage;

		int widthOfImageApplied = (int)(widthOfImage * matrixValues[Matrix.MSCALE_X]);
		int heightOfImageApplied = (int)(heightOfImage * matrixValues[Matrix.MSCALE_Y]);

		if(widthOfImageApplied > displayWidth)
			matrixValues[Matrix.MSCALE_X] = matrixValues[Matrix.MSCALE_Y] = displayWidth / (float)widthOfImage;

		if(heightOfImageApplied > displayHeight)
			matrixValues[Matrix.MSCALE_X] = matrixValues[Matrix.MSCALE_Y] = displayHeight / (float)heightOfImage;
		
		widthOfImageApplied = (int)(widthOfImage * matrixValues[Matrix.MSCALE_X]);
		heightOfImageApplied = (int)(heightOfImage * matrixValues[Matrix.MSCALE_Y]);
		
		if(widthOfImageApplied < displayWidth)
		{
			matrixValues[Matrix.MTRANS_X] = displayWidth / 2.0f - widthOfImageApplied / 2.0f;
		}
		
		if(heightOfImageApplied < displayHeight)
		{
			matrixValues[Matrix.MTRANS_Y] = displayHeight / 2.0f - heightOfImageApplied / 2.0f;
		}

		matrix.setValues(matrixValues);
		
    	setImageMatrix(matrix);
	}
	
	protected void onLayout(boolean changed, int left, int top, int right, int bottom)
	{
		super.onLayout(changed, left, top, right, bottom);
		
		// Width and height are zero before the first layout, so the fit waits until a layout
		// supplies them. fitted keeps later layouts from discarding the user's zoom.
		if(!fitted)
		{
			applyMatrix();
			
			fitted = true;
		}
	}

	public boolean onTouch(View v, MotionEvent event)
	{
		ImageView view = (ImageView)v;
		
		// ACTION_MASK strips the pointer index so second-finger down and up events match their
		// cases.
		switch(event.getAction() & MotionEvent.ACTION_MASK)
		{
			case MotionEvent.ACTION_DOWN:
			{
				savedMatrix.set(matrix);
				startPoint.set(event.getX(), event.getY());
				touchMode = 1;
				break;
			}
			case MotionEvent.ACTION_POINTER_DOWN:
			{
				initialSpacing = spacing(event);
				
				// A spacing of 10 px or less is ignored, which avoids a huge scale from dividing
				// by a tiny initial distance; the gesture stays a drag.
				if(initialSpacing > 10f)
				{
					savedMatrix.set(matrix);
					midPoint.set((event.getX(0) + event.getX(1)) / 2, (event.getY(0) + event.getY(1)) / 2);
					touchMode = 2;
				}

				break;
			}
			case MotionEvent.ACTION_UP:
			case MotionEvent.ACTION_POINTER_UP:
			{
				// Lifting any finger ends the gesture. The remaining finger does not resume
				// dragging until all fingers are lifted and a new touch begins.
				touchMode = 0;
				
				break;
			}
			case MotionEvent.ACTION_MOVE:
			{
				if(touchMode == 1)
				{
					matrix.set(savedMatrix);
					matrix.postTranslate(event.getX() - startPoint.x, event.getY() - startPoint.y);
				}
				else if(touchMode == 2)
				{
					float spaceOfEvent = spacing(event);
					
					if(spaceOfEvent > 10f)
					{
						matrix.set(savedMatrix);
						
						// Example: fingers 100 px apart at the start and 150 px apart now give
						// scale 1.5, applied to savedMatrix about midPoint.
						float scale = spaceOfEvent / initialSpacing;
						
						matrix.postScale(scale, scale, midPoint.x, midPoint.y);
					}
				}
				
				break;
			}
		}

		// Runs for every event, including down and up, so the matrix is clamped before it is
		// shown.
		computeFit(matrix, view);

		view.setImageMatrix(matrix);
        
        // Returning true consumes the event so later move and up events keep arriving.
        return true;
	}
	
    @Override
    public void setImageResource(int resId) {
        super.setImageResource(resId);
        
        // Clearing fitted lets a later layout fit the new image again, in addition to the
        // immediate fit from applyMatrix.
        fitted = false;
        
        applyMatrix();
    }

    @Override
    public void setImageDrawable(Drawable drawable) {
        super.setImageDrawable(drawable);
        
        fitted = false;
        
        applyMatrix();
    }

    @Override
    public void setImageBitmap(Bitmap bm) {
        super.setImageBitmap(bm);
        
        fitted = false;
        
        applyMatrix();
    }
}
