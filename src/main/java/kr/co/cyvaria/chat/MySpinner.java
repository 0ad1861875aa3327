/*
 * Makes a Spinner report a selection even when the chosen position is already selected. Both
 * setSelection overloads check sameness before delegating, then call the listener themselves,
 * since Spinner raises no selection event for an unchanged position.
 */
package kr.co.cyvaria.chat;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Spinner;

public class MySpinner extends Spinner {
	public MySpinner(Context context, AttributeSet attrs){
		super(context, attrs);
	}
	
	@Override
	public void setSelection(int position){
		// Read before super changes the selection; read afterward, the comparison would always be
		// true.
		boolean sameSelected = (position == getSelectedItemPosition());
		super.setSelection(position);
		if(sameSelected){
			if(getOnItemSelectedListener() != null){
				getOnItemSelectedListener().onItemSelected(this, getSelectedView(), position, getSelectedItemId());
			}
		}
	}
	
	@Override
	public void setSelection(int position, boolean animate){
		boolean sameSelected = (position == getSelectedItemPosition());
		super.setSelection(position, animate);
		if(sameSelected){
			if(getOnItemSelectedListener() != null){
				getOnItemSelectedListener().onItemSelected(this, getSelectedView(), position, getSelectedItemId());
			}
		}
	}
}
