/*
 * With the scale type forced to MATRIX in every constructor, scales the drawable uniformly so it
 * covers the padded area. No translation is applied, so the image stays anchored at the top-left
 * and any excess is cut from the bottom or the right. The matrix is recomputed before each frame
 * change and again after layout.
 */
package org.quaralix.financial40.views.widgets;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Matrix;
import android.os.Build;
import android.util.AttributeSet;
import android.widget.ImageView;

public class TopCropImageView extends ImageView {

    public TopCropImageView(Context context) {
        super(context);
        setScaleType(ScaleType.MATRIX);
    }

    public TopCropImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setScaleType(ScaleType.MATRIX);
    }

    public TopCropImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setScaleType(ScaleType.MATRIX);
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public TopCropImageView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        setScaleType(ScaleType.MATRIX);
    }

    /**
     * recompute the matrix to scale the image
     */
    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        this.recomputeImgMatrix();
    }

    @Override
    protected boolean setFrame(int l, int t, int r, int b) {
        // Runs before super.setFrame, so getWidth still returns the old size here; the recompute
        // in onLayout then uses the new size.
        this.recomputeImgMatrix();
        return super.setFrame(l, t, r, b);
    }

    /**
     * Scale the image so that it fills the view and is cropped from the top.
     * setImageMatrix is used to ensure that the new ImageMatrix takes effect
     */
    private void recomputeImgMatrix() {
        // With no drawable there is nothing to scale, and the matrix is left as it is.
        if (this.getDrawable() == null) {
            return;
        }

        Matrix matrix = this.getImageMatrix();

        final int viewWidth = this.getWidth() - this.getPaddingLeft() - this.getPaddingRight();
        final int viewHeight = this.getHeight() - this.getPaddingTop() - this.getPaddingBottom();
        final int drawableWidth = this.getDrawable().getIntrinsicWidth();
        final int drawableHeight = this.getDrawable().getIntrinsicHeight();

        float scale;

        // Compares aspect ratios by cross-multiplying instead of dividing. For a 400x200 drawable
        // in a 100x100 view, 40000 > 20000, so the scale is 100/200 = 0.5, giving 200x100 with the
        // right half cut off. For 100x400 the test fails, the scale is 1, and the bottom is cut
        // off.
        if (drawableWidth * viewHeight > drawableHeight * viewWidth) {
            scale = (float) viewHeight / (float) drawableHeight;
        } else {
            scale = (float) viewWidth / (float) drawableWidth;
        }

        matrix.setScale(scale, scale);
        this.setImageMatrix(matrix);
    }

}
