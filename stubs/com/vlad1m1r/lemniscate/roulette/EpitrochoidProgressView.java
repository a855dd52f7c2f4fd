// Stand-in for the Lemniscate library's EpitrochoidProgressView: a plain View that draws one still
// epitrochoid curve (no animation); see README.
package com.vlad1m1r.lemniscate.roulette;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.View;

/**
 * Reads none of the library's XML styling attributes, so colour, stroke and curve settings given
 * in a layout are ignored; the curve is always gray with a 3 dp stroke.
 */
public class EpitrochoidProgressView extends View {

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Path path = new Path();

    public EpitrochoidProgressView(Context context) {
        this(context, null);
    }

    public EpitrochoidProgressView(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(3 * getResources().getDisplayMetrics().density);
        paint.setColor(Color.GRAY);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float centerX = getWidth() / 2f;
        float centerY = getHeight() / 2f;
        // Epitrochoid with fixed radius 3, rolling radius 1 and pen distance 1: it reaches 5 from the centre.
        float scale = (Math.min(centerX, centerY) - paint.getStrokeWidth()) / 5f;
        if (scale <= 0) {
            return;
        }
        path.reset();
        for (int i = 0; i <= 360; i++) {
            double t = Math.toRadians(i);
            float x = centerX + scale * (float) (4 * Math.cos(t) - Math.cos(4 * t));
            float y = centerY + scale * (float) (4 * Math.sin(t) - Math.sin(4 * t));
            if (i == 0) {
                path.moveTo(x, y);
            } else {
                path.lineTo(x, y);
            }
        }
        canvas.drawPath(path, paint);
    }
}
