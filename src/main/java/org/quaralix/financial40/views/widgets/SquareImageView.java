/*
 * Image view that makes itself square when one measure spec has size zero, by measuring with the
 * other spec for both dimensions; otherwise it measures normally.
 */
package org.quaralix.financial40.views.widgets;

import android.content.Context;
import android.support.v7.widget.AppCompatImageView;
import android.util.AttributeSet;

public class SquareImageView extends AppCompatImageView {

    public SquareImageView(Context context) {
        super(context);
    }

    public SquareImageView(final Context context, final AttributeSet attrs) {
        super(context, attrs);
    }

    public SquareImageView(final Context context, final AttributeSet attrs,
                           final int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected void onMeasure(final int widthMeasureSpec,
                             final int heightMeasureSpec) {
        int width, height;
        // A dimension with zero size takes the spec of the other dimension
        if (MeasureSpec.getSize(widthMeasureSpec) == 0) {
            // The whole spec, mode included, is copied; for example, width 0 with height EXACTLY
            // 300 is measured as 300 by 300 exactly.
            width = heightMeasureSpec;
            height = heightMeasureSpec;
        } else if (MeasureSpec.getSize(heightMeasureSpec) == 0) {
            width = widthMeasureSpec;
            height = widthMeasureSpec;
        } else {
            // With both sizes nonzero nothing is forced square, so for example 200 by 100 passes
            // through unchanged.
            width = widthMeasureSpec;
            height = heightMeasureSpec;
        }
        super.onMeasure(width, height);
    }
}
