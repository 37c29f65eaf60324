/*
 * Draws a three-bar signal indicator whose colours and number of full-height bars follow a
 * GPSSignalType. onSizeChanged turns the view size and stroke width into six rectangles: three
 * rising bars and three short stubs along their bottoms. onDraw picks full bars or stubs for each
 * type, fills each one and then outlines it. setSignalType chooses the fill and outline colours
 * and setStrokeWidth the outline width, so both paints must exist before either setter runs.
 */
package it.zalrotia.mylib.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import it.zalrotia.mylib.R;

public class GPSSignalView extends View {
    /**
     * List of possible GPS signal
     * 
     */
	
    public static enum GPSSignalType {
        GPS_Signal_None,
        GPS_Signal_Bad,
        GPS_Signal_Average,
        GPS_Signal_Good,        
    }
    
    /**
     * Decides in onDraw how many bars are drawn full height; the constructor starts it at good.
     */
    private GPSSignalType signal;
	private Paint barPaint;
	private Paint strokeBarPaint;
	/**
	 * Also used as the inset on every side in onSizeChanged, so the outline stroke, centred on
	 * each edge, stays inside the view.
	 */
	private int mStrokeWidth;
	
	private RectF sigBar1;
	private RectF sigBar2;
	private RectF sigBar3;
	
	private RectF noSigBar1;
	private RectF noSigBar2;
	private RectF noSigBar3;
	
    public GPSSignalView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // init must run before the setters below, since setSignalType and setStrokeWidth both
        // write to the paints it creates.
        init();
        
        setSignalType(GPSSignalType.GPS_Signal_Good);
        
        TypedArray a = context.getTheme().obtainStyledAttributes(attrs, R.styleable.GPSSignalView, 0, 0);  
        try {
        	// The styled attribute is read as an int with 4 pixels when unset; recycle in finally
        	// frees the TypedArray even if reading fails.
        	setStrokeWidth(a.getInt(R.styleable.GPSSignalView_GPSstrokeWidth, 4));
        	invalidate();
        } finally {
        	a.recycle();
        }
    }

    /**
     * Init view
     */
    private void init() {
    	barPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    	barPaint.setStyle(Paint.Style.FILL);
    	
    	strokeBarPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    	strokeBarPaint.setStyle(Paint.Style.STROKE);
    }
    
    public int strokeWidth() {
    	return mStrokeWidth;
    }
    
    /**
     * Sets the stroke width of the view in pixel
     * @param strokeWidth Stroke width in pixels
     */
    public void setStrokeWidth(int strokeWidth) {
    	mStrokeWidth = strokeWidth;
    	strokeBarPaint.setStrokeWidth(strokeWidth);
		invalidate();
		requestLayout();
    }
    
    /**
     * Set the type of the signal to display on the screen:
     * none, bad, average, good (green)
     * 
     * @param newSignal The new type of signal
     */
    public void setSignalType(GPSSignalType newSignal) {
    	this.signal = newSignal;
    	
    	// Each case sets a fill colour and a darker outline; none and bad share the same red pair,
    	// so they differ only in which bars onDraw draws.
    	switch (signal) {
    	case GPS_Signal_None:
    		barPaint.setColor(0xFFFF0000);
    		strokeBarPaint.setColor(0xFFCF0000);
    		break;
    		
    	case GPS_Signal_Bad:
    		barPaint.setColor(0xFFFF0000);
    		strokeBarPaint.setColor(0xFFCF0000);
    		break;
    		
    	case GPS_Signal_Average:
    		barPaint.setColor(0xFFFBEC5D);
    		strokeBarPaint.setColor(0xFFDBCC3D);
    		break;
    		
    	case GPS_Signal_Good:
    		barPaint.setColor(0xFF00FF00);
    		strokeBarPaint.setColor(0xFF00CF00);
    		break;
    	}
    	
    	invalidate();
		requestLayout();
    }
    
    /**
     * Returns the current GPS signal of the object
     * 
     * @return The current GPS signal
     */
    public GPSSignalType signalType() {
    	return signal;
    }

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		// The rectangles use the stroke width in effect at the last size change, because this
		// method is where it is read.
		float safeBorder = strokeWidth();
		// Worked example for w = h = 40 and stroke 4: the inner size is 32, emptySpace is 32/9 ≈
		// 3.56, rectBase is (32 − 10.67)/3 ≈ 7.11, rectPartHeight ≈ 10.67 and rectLowHeight ≈
		// 2.13.
		float emptySpace = (w - (safeBorder * 2)) / 3 / 3;
		float rectBase = (w - (safeBorder * 2) - (3 * emptySpace)) / 3;
		float rectPartHeight = (h - (safeBorder * 2)) / 3;
		float rectLowHeight = rectPartHeight / 5;
		
		// Init all signal bar rects
		sigBar1 = new RectF(safeBorder, (rectPartHeight * 2) + safeBorder,
				safeBorder + rectBase, (rectPartHeight * 3) + safeBorder);
		// With those numbers bar 1 spans x 4 to 11.11 and y 25.33 to 36. Bar 2 starts one gap to
		// the right at 14.67 with top 14.67, and bar 3 starts at 25.33 and reaches the top inset
		// 4; all three share the bottom 36.
		sigBar2 = new RectF(sigBar1.right + emptySpace, (1 * rectPartHeight) + safeBorder,
				sigBar1.right + emptySpace + rectBase, (rectPartHeight * 3) + safeBorder);
		sigBar3 = new RectF(sigBar2.right + emptySpace, safeBorder,
				sigBar2.right + emptySpace + rectBase, (rectPartHeight * 3) + safeBorder);

		// Init all no signal bar rects
		noSigBar1 = new RectF(sigBar1.left, sigBar1.bottom - rectLowHeight,
				sigBar1.right, sigBar1.bottom);
		// Each stub keeps its bar's horizontal span and bottom but is only a fifth of one height
		// step tall, about 2.13 px in the example.
		noSigBar2 = new RectF(sigBar2.left, sigBar2.bottom - rectLowHeight,
				sigBar2.right, sigBar2.bottom);
		noSigBar3 = new RectF(sigBar3.left, sigBar3.bottom - rectLowHeight,
				sigBar3.right, sigBar3.bottom);
		
		invalidate();
		requestLayout();
	}
	
	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		// Full bars count up with the type: none draws only stubs, bad one bar, average two and
		// good three; fills go first so the outlines are painted on top.
		switch (signal) {
		case GPS_Signal_None:
    		canvas.drawRect(noSigBar1, barPaint);
    		canvas.drawRect(noSigBar2, barPaint);
    		canvas.drawRect(noSigBar3, barPaint);
    		
    		canvas.drawRect(noSigBar1, strokeBarPaint);
    		canvas.drawRect(noSigBar2, strokeBarPaint);
    		canvas.drawRect(noSigBar3, strokeBarPaint);
    		break;
    		
    	case GPS_Signal_Bad:
    		canvas.drawRect(sigBar1, barPaint);
    		canvas.drawRect(noSigBar2, barPaint);
    		canvas.drawRect(noSigBar3, barPaint);
    		
    		canvas.drawRect(sigBar1, strokeBarPaint);
    		canvas.drawRect(noSigBar2, strokeBarPaint);
    		canvas.drawRect(noSigBar3, strokeBarPaint);
    		break;
    		
    	case GPS_Signal_Average:
    		canvas.drawRect(sigBar1, barPaint);
    		canvas.drawRect(sigBar2, barPaint);
    		canvas.drawRect(noSigBar3, barPaint);
    		
    		canvas.drawRect(sigBar1, strokeBarPaint);
    		canvas.drawRect(sigBar2, strokeBarPaint);
    		canvas.drawRect(noSigBar3, strokeBarPaint);
    		break;
    		
    	case GPS_Signal_Good:
    		canvas.drawRect(sigBar1, barPaint);
    		canvas.drawRect(sigBar2, barPaint);
    		canvas.drawRect(sigBar3, barPaint);
    		
    		canvas.drawRect(sigBar1, strokeBarPaint);
    		canvas.drawRect(sigBar2, strokeBarPaint);
    		canvas.drawRect(sigBar3, strokeBarPaint);
    		break;
		}
	}
}
