/*
 * Draws a radar with concentric grey rings, a fading cone pointing up from the centre, and a red
 * dot for each marker from ARData that is flagged for the radar and lies within its radius.
 * onSizeChanged builds all sizes, paths and paints. onDraw also recomputes the azimuth from
 * ARData's rotation matrix, writes it back into ARData and rotates the dots by it.
 */
package it.zalrotia.mylib.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Shader;
import android.util.AttributeSet;
import android.view.View;

import it.zalrotia.mylib.common.Calculator;
import it.zalrotia.mylib.data.ARData;
import it.zalrotia.mylib.ui.Marker;

public class RadarView extends View {

    private static final int radarBorderWidth = 2;
    private static final int LINE_COLOR = Color.argb(255, 76, 76, 76);
    private static final int RADAR_COLOR = Color.argb(190, 204, 204, 204);

    //paint objects
    private Paint radarBorderPaint;
    private Paint radarFillPaint;
    private Paint coneFillPaint;

    private Paint pointPaint;
    
    //view sizes
    private int radius = 0;
    
    //paths
    private Path radarPath;
    private Path viewConePath;

    //init radar view
    public RadarView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        init();
    }

    private void init()
    {

    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh)
    {
        super.onSizeChanged(w, h, oldw, oldh);
        int size = Math.min(w, h);
        // The outer ring sits 5 px inside half the smaller side, and the loop below uses this
        // field up until it reaches zero or less.
        radius = (size / 2) - 5;
        
        radarPath = new Path();

        // Adds a ring every 10 px inward: for size 100 the radii are 45, 35, 25, 15 and 5.
        while (radius > 0) {
            radarPath.addCircle(size/2, size/2, radius, Path.Direction.CW);
            radius -= 10;
        }

        viewConePath = new Path();
        // A triangle from the two top corners to the centre forms the cone. Its shader is
        // transparent down to a quarter of the size and turns toward white below that, so the cone
        // grows more opaque toward the centre.
        viewConePath.moveTo(0, 0);
        viewConePath.lineTo(size, 0);
        viewConePath.lineTo(size / 2, size / 2);

        radarBorderPaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
        radarBorderPaint.setStyle(Paint.Style.STROKE);
        radarBorderPaint.setStrokeWidth(radarBorderWidth);
        radarBorderPaint.setColor(LINE_COLOR);

        radarFillPaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
        radarFillPaint.setStyle(Paint.Style.FILL);
        radarFillPaint.setColor(RADAR_COLOR);

        coneFillPaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
        coneFillPaint.setStyle(Paint.Style.FILL);
        coneFillPaint.setShader(new LinearGradient(0, size / 4, 0, size, 0X00FFFFFF, 0xCCFFFFFF, Shader.TileMode.CLAMP));

        pointPaint = new Paint();
        pointPaint.setStyle(Paint.Style.FILL);
        pointPaint.setColor(Color.RED);
    }

    @Override
    protected void onDraw(Canvas canvas)
    {
        super.onDraw(canvas);
        //drawing order: 1st "radar disc", 2nd "cone", 3rd "dots"

        //draw the radar circles & cone
        canvas.save();
        // The nested rings fill as one translucent grey disc, and the border pass after the fill
        // keeps every ring line visible.
        canvas.drawPath(radarPath, radarFillPaint);
        canvas.drawPath(radarPath, radarBorderPaint);
        canvas.drawPath(viewConePath, coneFillPaint);
        canvas.restore();

        //draw dots - 1. recalculate azimuth value (-> view radar in the middle of screen)
        Calculator.calcPitchBearing(ARData.getRotationMatrix());
        ARData.setAzimuth(Calculator.getAzimuth());    
        
        float[] locationArray = new float[3];
        // Maps ARData's radius times 1000 onto 48 px: with radius 2 the scale is 2000/48 ≈ 41.7,
        // so a location component of 1000 lands 24 px from the centre.
        float scale = ARData.getRadius() * 1000 / 48F;
        float x;
        float y;
        
        canvas.save();
        canvas.translate(getWidth() / 2, getHeight() / 2);
        // Rotating by the negative azimuth turns the dot layer against the current heading around
        // the view centre.
        canvas.rotate(-ARData.getAzimuth());
        
        for (Marker pm : ARData.getMarkers()) {
            if (!pm.isOnRadar() || pm.getDistance() > (ARData.getRadius() * 1000))
                continue;

            pm.getLocation().get(locationArray);
            // Uses the first and third location components as the radar's x and y, and leaves out
            // the second.
            x = locationArray[0] / scale;
            y = locationArray[2] / scale;

            canvas.drawCircle(x, y, 2, pointPaint);
        }
        
        canvas.restore();
    }
}
