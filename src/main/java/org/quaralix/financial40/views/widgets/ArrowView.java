/*
 * Draws a filled arrow pointing right behind a LinearLayout's children. Its color comes from the
 * arrowColor attribute or from setBackgroundColor. init turns drawing on and loads the color,
 * onMeasure widens the right padding so children stay clear of the tip, and onDraw fills a
 * five-point path over the whole canvas.
 */
package org.quaralix.financial40.views.widgets;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.os.Build;
import android.util.AttributeSet;
import android.widget.LinearLayout;

import org.quaralix.financial40.R;
import org.quaralix.financial40.utils.DebugModeLogger;

/**
 * An arrow, pointing to the right.  A typical configuration would be to leave the left padding at zero,
 * so that the main background color would extend to the edge of the activity, keeping the arrow within
 * the bounds of this component, and setting the right padding to whatever margin is convenient.
 */
public class ArrowView extends LinearLayout {

    private int backgroundColor;

    public ArrowView(Context context) {
        super(context);
        init(context, null, 0, 0);
    }

    public ArrowView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs, 0, 0);
    }

    public ArrowView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context, attrs, defStyle, 0);
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public ArrowView(Context context, AttributeSet attrs, int defStyle, int defStyleRes) {
        super(context, attrs, defStyle, defStyleRes);
        init(context, attrs, defStyle, defStyleRes);
    }

    protected void init(Context context, AttributeSet attrs, int defStyle, int defStyleRes) {
        // ViewGroups skip onDraw unless this flag is cleared, so without it the arrow would never
        // be painted.
        setWillNotDraw(false);
        final TypedArray a = context.getTheme().obtainStyledAttributes(attrs,
                R.styleable.ArrowView, defStyle, defStyleRes);
        try {
            setBackgroundColor(a.getColor(R.styleable.ArrowView_arrowColor,
                    context.getResources().getColor(R.color.light_color)));
        } finally {
            a.recycle();
        }

    }

    /**
     * Stores the color for onDraw only and does not call the base method. No view background is
     * set, so the arrow shape is the only colored area.
     */
    @Override
    public void setBackgroundColor(int color) {
        this.backgroundColor = color;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The tip takes the rightmost tenth of the width, so the right padding is raised to at
        // least that much: a width of 300 gives at least 30. getMeasuredWidth still holds the
        // previous pass's result here, which is 0 on the first pass, so the declared right padding
        // holds until a width is known.
        setPadding(getPaddingLeft(), getPaddingTop(), Math.max(getMeasuredWidth() / 10, getPaddingRight()),getPaddingBottom());
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
        p.setColor(backgroundColor);
        p.setStyle(Paint.Style.FILL);
        float width = canvas.getWidth();
        float height = canvas.getHeight();
        DebugModeLogger.log("ARROWVIEW", "Dimensions: " + width + " x " + height);
        Path path = new Path();
        path.moveTo(0,0);
        // The body runs to 90% of the width and ends in a point at mid-height on the right edge.
        // For a 200 x 50 canvas the shoulders are at x 180 and the tip at (200, 25).
        path.lineTo(width * 0.9f, 0);
        path.lineTo(width, height * 0.5f);
        path.lineTo(width * 0.9f, height);
        path.lineTo(0, height);
        path.lineTo(0,0);
        canvas.drawPath(path, p);
    }
}
