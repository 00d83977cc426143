/*
 * Inflates a fixed layout holding an image and a wrapper with a title and subtitle, and places the
 * wrapper as a coloured band over the image. Every constructor runs init once; init moves this
 * view's own padding onto the wrapper and then applies the styled attributes, with resource
 * defaults, through the public setters. The vertical alignment and the gap together set the
 * wrapper's gravity and margin. onMeasure sizes the image from the wrapper's measured height:
 * exactly that tall in crop mode and at least that tall otherwise.
 */
package org.quaralix.financial40.views.widgets;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.os.Build;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import org.quaralix.financial40.R;

public class ImageOverlay extends FrameLayout {
    /**
     * Values for setVerticalAlignment. setAlignment also accepts ALIGN_CENTER (2); ALIGN_LEFT and
     * ALIGN_BOTTOM are both 0, and ALIGN_RIGHT and ALIGN_TOP are both 1.
     */
    public static final int ALIGN_BOTTOM = 0;
    public static final int ALIGN_TOP = 1;
    public static final int ALIGN_CENTER = 2;
    public static final int ALIGN_CROP = 3;

    public static final int ALIGN_LEFT = 0;
    public static final int ALIGN_RIGHT = 1;

    /**
     * Guards init so the layout is inflated and the attributes are read only once.
     */
    private boolean initialized = false;

    /**
     * The inflated children's params are kept and changed in place by setVerticalAlignment and
     * onMeasure.
     */
    private FrameLayout.LayoutParams wrapperParams, imageParams;
    private int paddingLeft, paddingRight, paddingTop, paddingBottom;
    private int gap;
    private int verticalAlignment;

    public ImageView imageView;
    public FontTextView subTitleView, titleView;
    private ViewGroup wrapper;

    public ImageOverlay(Context context) {
        super(context);
        init(context, null, 0, 0);
    }

    public ImageOverlay(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs, 0, 0);
    }

    public ImageOverlay(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context, attrs, defStyleAttr, 0);
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public ImageOverlay(Context context, AttributeSet attrs, int defStyleAttr,
                        int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        init(context, attrs, defStyleAttr, defStyleRes);
    }

    private void init(Context context, AttributeSet attrs, int defStyleAttr,
                      int defStyleRes) {
        if (initialized)
            return;
        initialized = true;
        LayoutInflater li = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // attachToRoot is true, so the inflated views become children of this frame and can be
        // found below.
        li.inflate(R.layout.image_overlay, this, true);

        imageView = (ImageView) this.findViewById(R.id.overlay_image);
        imageParams = (FrameLayout.LayoutParams) imageView.getLayoutParams();
        titleView = (FontTextView) this.findViewById(R.id.overlay_title);
        subTitleView = (FontTextView) this.findViewById(R.id.overlay_subtitle);
        wrapper = (ViewGroup) this.findViewById(R.id.overlay_wrapper);
        wrapperParams = (FrameLayout.LayoutParams) wrapper.getLayoutParams();

        // Padding set on this view is moved to the wrapper
        paddingLeft = getPaddingLeft();
        paddingRight = getPaddingRight();
        paddingTop = getPaddingTop();
        paddingBottom = getPaddingBottom();

        // Calls super directly because the override below forwards padding to the wrapper; going
        // through it would leave this frame's own padding in place.
        super.setPadding(0, 0, 0, 0);
        wrapper.setPadding(paddingLeft, paddingTop, paddingRight,
                paddingBottom);

        // attrs is null for the one-argument constructor, so every value then comes from the style
        // or the resource defaults given below.
        TypedArray a = context.getTheme().obtainStyledAttributes(attrs,
                R.styleable.ImageOverlay, defStyleAttr, defStyleRes);
        Resources res = context.getResources();

        try {
            setOverlayBackgroundColor(a.getColor(
                    R.styleable.ImageOverlay_bandColor,
                    res.getColor(R.color.trans_bg)));
            setTitleTextSize(a.getDimensionPixelSize(
                    R.styleable.ImageOverlay_titleTextSize,
                    res.getDimensionPixelSize(R.dimen.font_big)));
            setSubtitleTextSize(a.getDimensionPixelSize(
                    R.styleable.ImageOverlay_subtitleSize,
                    res.getDimensionPixelSize(R.dimen.font_mid)));
            setTitleTextColor(a.getColor(
                    R.styleable.ImageOverlay_headlineColor,
                    res.getColor(R.color.white)));
            setSubtitleTextColor(a.getColor(
                    R.styleable.ImageOverlay_subtitleColor,
                    res.getColor(R.color.light_color)));
            // setGap re-runs setVerticalAlignment with the stored alignment, so the gap lands on
            // the correct margin whichever order these two calls come in.
            setAlignment(a.getInt(R.styleable.ImageOverlay_alignment,
                    ALIGN_LEFT));
            setVerticalAlignment(a.getInt(
                    R.styleable.ImageOverlay_verticalAlignment, ALIGN_BOTTOM));
            setGap(a.getDimensionPixelSize(R.styleable.ImageOverlay_gap, 0));
            setTitleText(a.getString(R.styleable.ImageOverlay_titleText));
            setSubtitleText(a.getString(R.styleable.ImageOverlay_subtitleText));
            setFont(a.getString(R.styleable.ImageOverlay_overlayFont));
        } finally {
            // Recycled in finally so the TypedArray is released even if a setter throws.
            a.recycle();
        }
    }

    @Override
    public void setPadding(int left, int top, int right, int bottom) {
        wrapper.setPadding(left, top, right, bottom);
    }

    public void setFont(String font) {
        titleView.setFont(font);
        subTitleView.setFont(font);
    }

    /**
     * 1 gives right, 2 gives horizontal centre, and any other value gives left; every case is also
     * centred vertically.
     */
    public void setAlignment(int align) {
        int gravity;
        switch (align) {
            case ALIGN_RIGHT:
                gravity = Gravity.RIGHT;
                break;
            case ALIGN_CENTER:
                gravity = Gravity.CENTER_HORIZONTAL;
                break;
            default:
                gravity = Gravity.LEFT;
        }
        gravity |= Gravity.CENTER_VERTICAL;
        titleView.setGravity(gravity);
        subTitleView.setGravity(gravity);
    }

    public void setGap(int gap){
        this.gap = gap;
        setVerticalAlignment(verticalAlignment);
    }

    /**
     * Both margins are cleared first, and then only the edge the band sits against gets the gap;
     * for example, ALIGN_TOP with a gap of 8 gives topMargin 8 and bottomMargin 0. Centre and crop
     * ignore the gap, and unknown values fall to the bottom case.
     */
    public void setVerticalAlignment(int alignment) {
        this.verticalAlignment = alignment;
        wrapperParams.bottomMargin = 0;
        wrapperParams.topMargin = 0;
        switch (alignment) {
            case ALIGN_TOP:
                wrapperParams.topMargin = gap;
                wrapperParams.gravity = Gravity.TOP;
                break;
            case ALIGN_CROP:
            case ALIGN_CENTER:
                wrapperParams.gravity = Gravity.CENTER_VERTICAL;
                break;
            default:
                wrapperParams.bottomMargin = gap;
                wrapperParams.gravity = Gravity.BOTTOM;
        }
    }


    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The wrapper's measured height is read before super.onMeasure, so it comes from the
        // previous measure pass and is 0 on the first one.
        if(ALIGN_CROP == verticalAlignment){
            imageParams.height = wrapper.getMeasuredHeight();
        } else {
            imageView.setMinimumHeight(wrapper.getMeasuredHeight());
        }
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    public void setTitleText(CharSequence text) {
        titleView.setText(text);
    }

    public void setTitleTextColor(int color) {
        titleView.setTextColor(color);
    }

    public void setSubtitleTextColor(int color) {
        subTitleView.setTextColor(color);
    }

    public void setSubtitleText(CharSequence text) {
        subTitleView.setText(text);
        // Only null hides the subtitle (GONE, so it takes no space); an empty string leaves it
        // visible.
        if(text == null)
            subTitleView.setVisibility(View.GONE);
        else
            subTitleView.setVisibility(View.VISIBLE);
    }

    public void setTitleTextSize(int dimen) {
        // The size is in raw pixels, which matches the pixel dimensions init reads from the
        // attributes.
        titleView.setTextSize(TypedValue.COMPLEX_UNIT_PX, dimen);
    }

    public void setSubtitleTextSize(int dimen) {
        subTitleView.setTextSize(TypedValue.COMPLEX_UNIT_PX, dimen);
    }

    public void setOverlayBackgroundColor(int color) {
        wrapper.setBackgroundColor(color);
    }
}
