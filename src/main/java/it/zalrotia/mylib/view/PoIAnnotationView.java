/*
 * Draws a speech-balloon shape, a rounded box with a downward arrow at the bottom centre, filled
 * with a vertical gradient and outlined, with a picture cropped to a centred square inside it. The
 * constructor reads the colours and the default picture from styled attributes. setBalloonBitmap
 * computes the crop, and onSizeChanged builds the outline path, the picture's target box and the
 * gradient shader from the view size. onDraw paints the fill, then the border, then the picture
 * when one is set.
 */
package it.zalrotia.mylib.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.util.AttributeSet;
import android.view.View;

import it.zalrotia.mylib.R;

public class PoIAnnotationView extends View {

    //view stuff
    private Path backgroundPath;
    private Paint pathPaint;
    private Paint borderPathPaint;
    
    private Paint bitmapPaint;
    private Bitmap mFrontBitmap;
    private Rect frontBitmapSourceRect;
    private RectF frontBitmapDestRect;

    //params
    private static final int borderWidth = 2;
    /**
     * Side of the square that holds each corner arc, so every rounded corner is a quarter circle
     * of radius 12.5 px.
     */
    private static final int boxArc = 25;
    private static final int picTopMargin = 15;
    private static final int picHorizMargin = 15;
    /**
     * Larger than the other margins so the picture ends above the 20 px arrow strip and the bottom
     * corners.
     */
    private static final int picBottomMargin = 40;
    private static final int bottomArrowHeight = 20;
    private static final int bottomArrowHalfBase = 20;
    
    private int mBalloonBorderColor;
    private int mBalloonTopGradientColor;
    private int mBalloonBottomGradientColor;
    
    private void init() {
    	bitmapPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        pathPaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
        borderPathPaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
        borderPathPaint.setStyle(Paint.Style.STROKE);
        borderPathPaint.setStrokeWidth(borderWidth);
        // Zero is fully transparent ARGB; the constructor overwrites these with the attribute
        // values.
        mBalloonBorderColor = 0;
        mBalloonBottomGradientColor = 0;
        mBalloonTopGradientColor = 0;
    }
    
    public PoIAnnotationView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        init();
        mFrontBitmap = null;
        
        TypedArray typedArray = context.getTheme().obtainStyledAttributes(attrs, R.styleable.PoiAnnotationView, 0, 0);
        try {
            // Colours are read as ints with 0 when an attribute is missing, so an unset colour
            // paints nothing. The border paint takes its colour here, while the fill shader is
            // only built in onSizeChanged.
            mBalloonTopGradientColor = typedArray.getInt(R.styleable.PoiAnnotationView_balloonTopGradientColor, 0);
            mBalloonBottomGradientColor = typedArray.getInt(R.styleable.PoiAnnotationView_balloonBottomGradientColor, 0);
            mBalloonBorderColor = typedArray.getInt(R.styleable.PoiAnnotationView_balloonBorderColor, 0);
            borderPathPaint.setColor(mBalloonBorderColor);

            Bitmap defaultPic = BitmapFactory.decodeResource(typedArray.getResources(),
                typedArray.getResourceId(R.styleable.PoiAnnotationView_balloonBitmap, 0));

            // Goes through the setter so the square crop rectangle is computed for the default
            // picture too.
            this.setBalloonBitmap(defaultPic);
        } finally {
            typedArray.recycle();
        }
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh)
    {
        super.onSizeChanged(w, h, oldw, oldh);
        frontBitmapDestRect = new RectF();
        // The picture box is the view inset by 15 px left, right and top and 40 px at the bottom.
        // A 100 by 120 view gives 15,15 to 85,80, and the square crop is stretched to fit when the
        // box is not square.
        frontBitmapDestRect.left = picHorizMargin;
        frontBitmapDestRect.right = w - picHorizMargin;
        frontBitmapDestRect.top = picTopMargin;
        frontBitmapDestRect.bottom = h - picBottomMargin;

        //initialize main box
        backgroundPath = new Path();
        // Traces the outline clockwise from the end of the top-left corner, inset by borderWidth
        // on every side so the 2 px stroke, centred on the path, stays inside the view.
        backgroundPath.moveTo(boxArc + borderWidth, borderWidth);
        backgroundPath.lineTo(w - boxArc - borderWidth, borderWidth);
        // Sweeping 90 degrees from 270 draws the top-right corner; the later arcs start at 0, 90
        // and 180 for the bottom-right, bottom-left and top-left corners.
        backgroundPath.arcTo(
        new RectF(w - boxArc - borderWidth, borderWidth, w - borderWidth, boxArc + borderWidth), 270F, 90F);
        // The box body ends bottomArrowHeight above the view bottom, leaving that strip for the
        // arrow.
        backgroundPath.lineTo(w - borderWidth, h - boxArc - bottomArrowHeight - borderWidth);
        backgroundPath.arcTo(
        new RectF(w - boxArc - borderWidth, h - boxArc - bottomArrowHeight - borderWidth, w - borderWidth, h - bottomArrowHeight
        - borderWidth), 0F, 90F);
        // The arrow base reaches bottomArrowHalfBase to each side of the centre and its tip
        // touches the bottom inset. For w = 100 the points are x 68, 48 and 28, with the tip at y
        // h − 2.
        backgroundPath.lineTo(w / 2 + bottomArrowHalfBase - borderWidth, h - bottomArrowHeight - borderWidth);
        backgroundPath.lineTo(w / 2 - borderWidth, h - borderWidth);
        backgroundPath.lineTo(w / 2 - bottomArrowHalfBase - borderWidth, h - bottomArrowHeight - borderWidth);
        backgroundPath.lineTo(boxArc + borderWidth, h - bottomArrowHeight - borderWidth);
        backgroundPath.arcTo(
        new RectF(borderWidth, h - boxArc - bottomArrowHeight - borderWidth, boxArc + borderWidth, h - bottomArrowHeight
        - borderWidth), 90F, 90F);
        backgroundPath.lineTo(borderWidth, boxArc + borderWidth);
        backgroundPath.arcTo(new RectF(borderWidth, borderWidth, boxArc + borderWidth, boxArc + borderWidth), 180F, 90F);
        backgroundPath.lineTo(boxArc + borderWidth, borderWidth);
        
        // The gradient runs from the top colour at y 0 to the bottom colour at a quarter of the
        // height; CLAMP keeps the bottom colour over the rest of the balloon.
        pathPaint.setShader(new LinearGradient(0, 0, 0, h/4, this.balloonTopGradientColor(), this.balloonBottomGradientColor(), Shader.TileMode.CLAMP));
        invalidate();
        requestLayout();
    }

    @Override
    protected void onDraw(Canvas canvas)
    {
        super.onDraw(canvas);
        canvas.drawPath(backgroundPath, pathPaint);
        canvas.drawPath(backgroundPath, borderPathPaint);
        if (mFrontBitmap != null)
            canvas.drawBitmap(mFrontBitmap, frontBitmapSourceRect, frontBitmapDestRect, bitmapPaint);
    }

    public void setBalloonBitmap(Bitmap frontBitmap)
    {
        mFrontBitmap = frontBitmap;
        // With a null picture the old crop rectangle is left as it was, and onDraw skips the
        // picture.
        if (mFrontBitmap != null) {
            frontBitmapSourceRect = new Rect();
            int bmpHeight = mFrontBitmap.getHeight();
            int bmpWidth = mFrontBitmap.getWidth();
            
            // Crops the centred square of the shorter side: a 200 by 100 picture gives columns 50
            // to 150 over its full height, and a 100 by 200 one gives rows 50 to 150.
            if (bmpHeight > bmpWidth) {
                frontBitmapSourceRect.left = 0;
                frontBitmapSourceRect.right = bmpWidth;
                frontBitmapSourceRect.top = (bmpHeight - bmpWidth) / 2;
                frontBitmapSourceRect.bottom = frontBitmapSourceRect.top + bmpWidth;
            } else {
                frontBitmapSourceRect.top = 0;
                frontBitmapSourceRect.bottom = bmpHeight;
                frontBitmapSourceRect.left = (bmpWidth - bmpHeight) / 2;
                frontBitmapSourceRect.right = frontBitmapSourceRect.left + bmpHeight;
            }
        }

        invalidate();
        requestLayout();
    }

    public void setBalloonTopGradientColor(int balloonTopGradientColor)
    {
        this.mBalloonTopGradientColor = balloonTopGradientColor;
        // todo how to dynamically change gradient
        invalidate();
        requestLayout();
    }

    public void setBalloonBottomGradientColor(int balloonBottomGradientColor)
    {
        this.mBalloonBottomGradientColor = balloonBottomGradientColor;
        // todo how to dynamically change gradient
        invalidate();
        requestLayout();
    }

    public void setBalloonBorderColor(int balloonBorderColor)
    {
        mBalloonBorderColor = balloonBorderColor;
        borderPathPaint.setColor(balloonBorderColor);
        invalidate();
        requestLayout();
    }

    public int balloonBorderColor(int defaultColor)
    {
        return mBalloonBorderColor;
    }

    public int balloonTopGradientColor()
    {
        return mBalloonTopGradientColor;
    }

    public int balloonBottomGradientColor()
    {
        return mBalloonBottomGradientColor;
    }

    public Bitmap getBalloonBitmap()
    {
        return mFrontBitmap;
    }
}
