/*
 * Draws a map-annotation balloon: a rounded square with a downward arrow at the bottom centre,
 * filled with a vertical gradient and outlined in the border colour. When a bitmap is given, its
 * centred square crop is drawn inside. The constructor crops the bitmap and sets up both paints.
 * Each setBounds call, and setSelected, rebuilds the path, the gradient shader and the picture's
 * destination rectangle from the current bounds. draw uses that built state, so bounds must be
 * set, or setSelected called, before drawing.
 */
package it.zalrotia.mylib.drawables;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.drawable.Drawable;

public class PoIAnnotationDrawable extends Drawable {
	/**
	 * Corner size in pixels; each corner arc is drawn inside a boxArc-by-boxArc square.
	 */
	private static final int boxArc = 20;
	private static final int picTopMargin = 15;
	private static final int picHorizMargin = 15;
	private static final int picBottomMargin = 40;
	/**
	 * Stroke width; the path is inset by this amount on every side so the stroke stays inside the
	 * bounds.
	 */
	private static final int borderWidth = 2;
	private Paint pathPaint;
	private Paint borderPathPaint;
	private Path backgroundPath;
	/**
	 * Recomputed in buildPaths as 12% of the balloon width, so this initial value is replaced on
	 * the first build.
	 */
	private int bottomArrowHalfBase = 15;
	private int bottomArrowHeight = 14;
	private boolean selected = false;

	private Bitmap mFrontBitmap = null;
	private Rect mFrontBitmapSourceRect;
	private Rect mFrontBitmapDestRect;

	private int mBalloonTopGradientColor;
	private int mBalloonBottomGradientColor;
	private int mBalloonBorderColor;

	public PoIAnnotationDrawable(Bitmap balloonBitmap, int balloonTopGradientColor, int balloonBottomGradientColor, int balloonBorderColor) {
		setBalloonBitmap(balloonBitmap);

		mBalloonTopGradientColor = balloonTopGradientColor;
		mBalloonBottomGradientColor = balloonBottomGradientColor;
		mBalloonBorderColor = balloonBorderColor;

		pathPaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);

		borderPathPaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
		borderPathPaint.setStyle(Paint.Style.STROKE);
		borderPathPaint.setStrokeWidth(borderWidth);
		borderPathPaint.setColor(mBalloonBorderColor);
	}

	@Override
	public void draw(Canvas canvas) {
		// The fill goes first so the stroke of the same path sits on top; the picture is drawn
		// last, scaled from the square source crop into the inset destination rectangle.
		canvas.drawPath(backgroundPath, pathPaint);
		canvas.drawPath(backgroundPath, borderPathPaint);

		if (mFrontBitmap != null) {
			canvas.drawBitmap(mFrontBitmap, mFrontBitmapSourceRect, mFrontBitmapDestRect, null);
		}
	}

	@Override
	public void setBounds(int left, int top, int right, int bottom) {
		super.setBounds(left, top, right, bottom);
		buildPaths();
	}

	@Override
	public void setBounds(Rect bounds) {
		super.setBounds(bounds);
		buildPaths();
	}

	/**
	 * The balloon is made square by taking the height minus the arrow as the width, then centred
	 * horizontally. Example: bounds 100 wide and 94 high give a side of 80, leave 20 spare pixels,
	 * and shift the left edge by 10.
	 */
	private void buildPaths() {
		int imageHeight = getBounds().height();
		int imageWidth = getBounds().width();
		int yOffsetTemp = 0;
		int xOffsetTemp = 0;
		int yOffset = getBounds().top;
		int xOffset = getBounds().left;

		// the balloon is made square (without the arrow) and centered horizontally
		yOffsetTemp = imageHeight - bottomArrowHeight;
		xOffsetTemp = imageWidth - yOffsetTemp;
		xOffset += xOffsetTemp / 2;
		imageWidth = yOffsetTemp;

		// Falls back to the intrinsic 80 by 94 size when the bounds are empty in either direction.
		if ((imageWidth == 0) || (imageHeight == 0)) {
			imageHeight = this.getIntrinsicHeight();
			imageWidth = this.getIntrinsicWidth();
		}

		// Example: a width of 80 gives 9.6, truncated to 9, so the arrow base is 18 pixels wide.
		bottomArrowHalfBase = (int) (imageWidth * 0.12f);

		backgroundPath = new Path();
		// primo segmento
		backgroundPath.moveTo(boxArc + borderWidth, borderWidth);
		backgroundPath.lineTo(imageWidth - boxArc - borderWidth, borderWidth);
		backgroundPath.arcTo(new RectF(imageWidth - boxArc - borderWidth, borderWidth, imageWidth - borderWidth, boxArc + borderWidth), 270, 90);

		// secondo
		backgroundPath.lineTo(imageWidth - borderWidth, imageHeight - boxArc - bottomArrowHeight - borderWidth);
		backgroundPath.arcTo(new RectF(imageWidth - boxArc - borderWidth, imageHeight - boxArc - bottomArrowHeight - borderWidth, imageWidth - borderWidth, imageHeight - bottomArrowHeight - borderWidth), 0, 90);

		// terzo
		backgroundPath.lineTo(imageWidth / 2 + bottomArrowHalfBase - borderWidth, imageHeight - bottomArrowHeight - borderWidth);
		backgroundPath.lineTo(imageWidth / 2 - borderWidth, imageHeight - borderWidth);
		backgroundPath.lineTo(imageWidth / 2 - bottomArrowHalfBase - borderWidth, imageHeight - bottomArrowHeight - borderWidth);

		// quarto
		backgroundPath.lineTo(boxArc + borderWidth, imageHeight - bottomArrowHeight - borderWidth);
		backgroundPath.arcTo(new RectF(borderWidth, imageHeight - boxArc - bottomArrowHeight - borderWidth, boxArc + borderWidth, imageHeight - bottomArrowHeight - borderWidth), 90, 90);

		// quinto
		backgroundPath.lineTo(borderWidth, boxArc + borderWidth);
		backgroundPath.arcTo(new RectF(borderWidth, borderWidth, boxArc + borderWidth, boxArc + borderWidth), 180, 90);
		// sesto
		backgroundPath.lineTo(boxArc + borderWidth, borderWidth);

		// The path is built at the origin, then moved to the bounds' top-left plus the centring
		// shift.
		backgroundPath.offset(xOffset, yOffset);

		if (selected) {
			// The gradient spans only the top quarter of the height, and CLAMP keeps the end
			// colour for everything below. Example: a height of 94 gives a 23-pixel blend.
			pathPaint.setShader(new LinearGradient(xOffset, yOffset, xOffset, yOffset + imageHeight / 4, Color.YELLOW, Color.BLACK, Shader.TileMode.CLAMP));
		} else {
			pathPaint.setShader(new LinearGradient(xOffset, yOffset, xOffset, yOffset + imageHeight / 4, mBalloonTopGradientColor, mBalloonBottomGradientColor,
					Shader.TileMode.CLAMP));
		}

		// The picture area is inset 10 pixels at the left and top and, after truncation, 11 at the
		// right and at the bottom above the arrow. Example: side 80 and height 94 give right 69
		// and bottom 69 before the offset.
		mFrontBitmapDestRect = new Rect(xOffset + 10, yOffset + 10, (int) (imageWidth - 10.5) + xOffset, (int) (imageHeight
				- 10.5 - bottomArrowHeight) + yOffset);
	}

	/**
	 * Rebuilding switches the gradient between yellow-to-black when selected and the configured
	 * colours otherwise.
	 */
	public void setSelected(boolean selected) {
		this.selected = selected;
		buildPaths();
	}

	@Override
	public int getOpacity() {
		// TRANSPARENT because areas outside the balloon shape are left unpainted.
		return PixelFormat.TRANSPARENT;
	}

	/**
	 * Alpha and colour filters are not applied; the paints keep their own settings.
	 */
	@Override
	public void setAlpha(int alpha) {
	}

	@Override
	public void setColorFilter(ColorFilter cf) {
	}

	/**
	 * The longer side is cropped so the source is the centred square. Example: a bitmap 100 wide
	 * and 60 high gives columns 20 to 80 over all 60 rows.
	 */
	private void setBalloonBitmap(Bitmap balloonBitmap) {
		mFrontBitmap = balloonBitmap;
		if (mFrontBitmap != null) {

			mFrontBitmapSourceRect = new Rect();

			int bmpHeight = mFrontBitmap.getHeight();
			int bmpWidth = mFrontBitmap.getWidth();

			if (bmpHeight > bmpWidth) {
				mFrontBitmapSourceRect.left = 0;
				mFrontBitmapSourceRect.right = bmpWidth;
				mFrontBitmapSourceRect.top = (bmpHeight - bmpWidth) / 2;
				mFrontBitmapSourceRect.bottom = mFrontBitmapSourceRect.top + bmpWidth;

			} else {
				mFrontBitmapSourceRect.top = 0;
				mFrontBitmapSourceRect.bottom = bmpHeight;
				mFrontBitmapSourceRect.left = (bmpWidth - bmpHeight) / 2;
				mFrontBitmapSourceRect.right = mFrontBitmapSourceRect.left + bmpHeight;
			}
		}
	}

	@Override
	public int getIntrinsicHeight() {
		// 80 pixels for the square body plus the arrow height.
		return bottomArrowHeight + 80;
	}

	@Override
	public int getIntrinsicWidth() {
		return 80;
	}

	public void recyclePicture() {
		if (mFrontBitmap != null) {
			mFrontBitmap.recycle();
			// The reference is cleared after recycling so draw skips the picture.
			mFrontBitmap = null;
		}
	}

	public Bitmap generateBitmap() {
		// Draws at the current bounds onto an intrinsic-size bitmap, so the balloon lands fully
		// inside only when the bounds start at the origin and match the intrinsic size.
		Bitmap myBitmap = Bitmap.createBitmap(getIntrinsicWidth(), getIntrinsicHeight(), Bitmap.Config.ARGB_8888);
		Canvas myCanvas = new Canvas(myBitmap);
		draw(myCanvas);

		return myBitmap;
	}
}
