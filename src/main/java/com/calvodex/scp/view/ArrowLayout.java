/*
 * A LinearLayout that paints its own background as one filled polygon: a rectangle with a
 * triangular arrow on its top edge, or on its bottom edge when arrowDirection is 1. The
 * two-argument constructor reads the arrow sizes, direction and color from XML attributes. onDraw
 * rebuilds the seven-point path on every draw from the current width and height, so the shape
 * follows resizing. setRightSpace moves the arrow along the edge.
 */
package com.calvodex.scp.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.LinearLayout;

import com.calvodex.scp.R;

public class ArrowLayout extends LinearLayout {
    private Path                   trianglePath;
    private Paint                  triaglePaint,testingPaing;
    public float qaHeight;
    private float                  arrowWidth,rightSpace,arrowHeight;
    private int                    arrowDirection = 0;

    public Context context = null;

    public ArrowLayout(Context context) {
        super(context);

    }

    public ArrowLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        // LinearLayout skips onDraw by default, so the arrow shape would never be painted without
        // this.
        setWillNotDraw(false);
        trianglePath = new Path();
        triaglePaint = new Paint();
        testingPaing = new Paint();

        //  retrieving the arrow sizes, direction and color from xml
        TypedArray typedArray = context.getTheme().obtainStyledAttributes(attrs,
                R.styleable.ArrowLayout, 0, 0);

        // A missing dimension attribute yields -1 pixels, and the path math below uses that value
        // as is.
        arrowWidth = typedArray.getDimension(R.styleable.ArrowLayout_arrowWidth, -1);
        arrowHeight = typedArray.getDimension(R.styleable.ArrowLayout_arrowHeight, -1);
        qaHeight = typedArray.getDimension(R.styleable.ArrowLayout_qaHeight, -1);
        rightSpace = typedArray.getDimension(R.styleable.ArrowLayout_rightSpace, -1);

        // Only 1 draws the arrow at the bottom; any other value falls to the default top case in
        // onDraw.
        arrowDirection = typedArray.getInteger(R.styleable.ArrowLayout_arrowDirection, 0);

        //Paint object for convex shape
        triaglePaint.setColor(typedArray.getColor(R.styleable.ArrowLayout_arrowColor,
                0));
        triaglePaint.setAntiAlias(true);

        testingPaing.setColor(context.getResources().getColor(R.color.white));
        testingPaing.setAntiAlias(true);

        typedArray.recycle();
        invalidate();
        setBackground();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // The view's own background is made transparent so that only the painted path shows the
        // color.
        setBackgroundColor(context.getResources()
                .getColor(android.R.color.transparent));

        int     width  = getWidth();
        int     height = getHeight();
        float   startX, startY, midX, midY, endX, endY, point5X, point5Y, point6X, point6Y, point7X, point7Y, point8X, point8Y;




        // Example with width 200, rightSpace 20, arrowWidth 30, arrowHeight 10: the top case
        // traces (0,10), (150,10), (165,0), (180,10), (200,10), (200,h), (0,h), so the arrow's
        // base spans x 150 to 180 with its tip at 165. The bottom case mirrors this and puts the
        // tip at (165,h).
        switch (arrowDirection) {
            case 1: {// bottom
                startX = 0;
                startY = 0;
                midX = width;
                midY = 0;
                endX = width;
                endY = (height - arrowHeight);
                point5X = (width - (rightSpace));
                point5Y = (height - arrowHeight);
                point6X = (width - (rightSpace + (arrowWidth / 2)));
                point6Y = (height);
                point7X = (width - (rightSpace + (arrowWidth)));
                point7Y = (height - arrowHeight);
                point8X = (0);
                point8Y = (height - arrowHeight);
                break;
            }
            default: {// top
                startX = 0;
                startY = arrowHeight;
                midX = width - (rightSpace + (arrowWidth));
                midY = arrowHeight;
                endX = (width - (rightSpace + (arrowWidth / 2)));
                endY = 0;
                point5X = (width - (rightSpace));
                point5Y = (arrowHeight);
                point6X = (width);
                point6Y = (arrowHeight);
                point7X = (width);
                point7Y = (height);
                point8X = (0);
                point8Y = (height);
                break;
            }
        }

        //making path from points to draw convex out side
        trianglePath.reset();
        trianglePath.moveTo(startX, startY);
        trianglePath.lineTo(midX, midY);
        trianglePath.lineTo(endX, endY);
        trianglePath.lineTo(point5X, point5Y);
        trianglePath.lineTo(point6X, point6Y);
        trianglePath.lineTo(point7X, point7Y);
        trianglePath.lineTo(point8X, point8Y);
        trianglePath.close();
        canvas.drawPath(trianglePath, triaglePaint);

    }
    /**
     * Installs a drawable that draws nothing, and only when no background was set, so the view has
     * a background object without painting over the path.
     */
    private void setBackground() {
        if (getBackground() == null) {
            setBackgroundDrawable(new Drawable() {
                @Override
                public void draw(Canvas canvas) {
                }

                @Override
                public void setAlpha(int alpha) {
                }

                @Override
                public void setColorFilter(ColorFilter cf) {
                }

                @Override
                public int getOpacity() {
                    return 0;
                }
            });
        }

    }



    public float getArrowHeight() {
        return arrowHeight;
    }



    @Override
    public void setPadding(int left, int top, int right, int bottom) {
        super.setPadding(left, top, right, bottom);
    }

    /**
     * The argument is the distance from the right edge to the arrow's tip. Half the arrow width is
     * subtracted to get the distance to the arrow's right base corner, which onDraw uses. Example:
     * 35 with arrowWidth 30 stores 20, and the tip lands at width - (20 + 15) = width - 35.
     */
    public void setRightSpace(float rightSpace) {
        this.rightSpace = rightSpace-(arrowWidth/2);
    }

}
