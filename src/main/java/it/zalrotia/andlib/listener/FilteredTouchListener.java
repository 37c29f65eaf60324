/*
 * Turns raw touch events into a tap callback. ACTION_DOWN records where and when the touch began,
 * and ACTION_UP calls onFilteredTouch only if the finger moved at most maxDistance on each axis
 * and lifted within maxTime milliseconds.
 */
package it.zalrotia.andlib.listener;

import android.view.MotionEvent;
import android.view.View;

import it.zalrotia.andlib.SLog;
import it.zalrotia.andlib.bean.TouchPosition;

import java.util.Date;

public abstract class FilteredTouchListener implements View.OnTouchListener {
	
	/**
	 * Default tolerances are 10 units of touch coordinates per axis and 400 ms between down and
	 * up.
	 */
	private int maxDistance = 10;
	private int maxTime = 400;
	private TouchPosition startPos;
	private Date startTime;
	
	public FilteredTouchListener() {}
	
	public FilteredTouchListener(int maxDistance, int maxTime) {
		this.maxDistance = maxDistance;
		this.maxTime = maxTime;
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		final TouchPosition currentPos = new TouchPosition(event);
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			SLog.d("ActionDOWN");
			startPos = currentPos;
			startTime = new Date();
			break;
		case MotionEvent.ACTION_MOVE:
			break;
		case MotionEvent.ACTION_CANCEL:
			break;
		case MotionEvent.ACTION_UP:
			SLog.d("ActionUP");
			// startPos and startTime come from the ACTION_DOWN of the same gesture. Example: down
			// at (100,100) and up at (105,112) gives diffY 12, which is over 10, so the gesture is
			// rejected.
			int diffX = (int) (startPos.x - currentPos.x);
			int diffY = (int) (startPos.y - currentPos.y);
			Date endTime = new Date();
			int diffTime = (int) (endTime.getTime() - startTime.getTime());
			// only short taps that stayed near the starting point count
			if (Math.abs(diffX) > maxDistance || Math.abs(diffY) > maxDistance || diffTime > maxTime) {
				// A rejected gesture returns false and is left unconsumed; every other path
				// returns true.
				return false;
			}
			onFilteredTouch(v);
			break;
		}
		return true;
	}
	
	public abstract void onFilteredTouch(View v);

}
