/*
 * A LinearLayout that, while isStripe is true, paints parallel diagonal lines across its whole
 * area. Their spacing, thickness and color come from XML, with defaults 5, 20 and black. The
 * setters change these values for later draws but do not trigger a redraw themselves.
 */
package com.calvodex.scp.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.widget.LinearLayout;

import com.calvodex.scp.R;

public class Stripes extends LinearLayout {
    private Paint   fgPaint;
    private boolean isStripe          = true;
    float           spacing, thickness;

    public Stripes(Context context, AttributeSet attrs) {
        super(context, attrs);
        // LinearLayout skips onDraw by default, so without this the stripes are never painted.
        setWillNotDraw(false);
        fgPaint = new Paint();
        TypedArray typedArray = context.getTheme().obtainStyledAttributes(attrs,
                R.styleable.Stripes, 0, 0);

        spacing = typedArray.getDimension(R.styleable.Stripes_stripeSpacing, 5.0f);
        thickness = typedArray.getDimension(R.styleable.Stripes_stripeThickness, 20.0f);

        fgPaint.setColor(typedArray.getColor(R.styleable.Stripes_stripeColor,getResources().getColor(R.color.black)));
        fgPaint.setAntiAlias(true);

    }

    public void setIsStripe(boolean isStripe) {
        this.isStripe = isStripe;
    }

    public void setThickness(float thickness) {
        this.thickness = thickness;
    }

    public void setSpacing(float spacing) {
        this.spacing = spacing;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (isStripe) {
            fgPaint.setStrokeWidth(thickness);
            int w = getWidth();
            int h = getHeight();

            // Each line runs from (i,-spacing) to (-spacing,i), so it is a 45-degree diagonal on
            // which x + y = i - spacing. i steps by spacing + thickness and stops below w + h, so
            // the lines reach almost to the far corner. Example: spacing 5 and thickness 20 give i
            // = 5, 30, 55 and so on, and the first line passes through the top-left corner.
            for (float i = spacing; i < w + h; i += spacing + thickness) {
                canvas.drawLine(i, -spacing, -spacing, i, fgPaint);
            }
        }
    }

}
