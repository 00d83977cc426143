/*
 * Shows a name above a title, beside a square image placed on the left or the right, inside one
 * FrameLayout filled from R.layout.byline. init captures the padding declared on the view and
 * moves it from the frame onto the text rows, then applies colors, sizes and alignment from
 * attributes. The image and the placeholder share one LayoutParams object, so every margin, size
 * and gravity change reaches both. onMeasure sizes that square from the measured height and pads
 * the text so it starts beside the image.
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
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import org.quaralix.financial40.R;

public class ByLine extends FrameLayout {

    /**
     * Values for setAlignment. Any value other than ALIGN_RIGHT is laid out as left.
     */
    public static final int ALIGN_LEFT = 0;
    public static final int ALIGN_RIGHT = 1;

    public TextView nameView;
    public TextView titleView;
    public ImageView imageView;
    private TextView placeholder;

    /**
     * Holds -1 until init applies the attribute; onMeasure reads it to choose the image side.
     */
    private int alignment = -1;
    private int padding = 0;
    private int imageMargin = 10;
    private LayoutParams imageParams;

    /**
     * Padding declared on the ByLine itself. It is captured in init and re-applied inside the text
     * rows and image margins, because the frame's own padding is zeroed.
     */
    private int outerPaddingLeft = 0;
    private int outerPaddingRight = 0;
    private int outerPaddingTop = 0;
    private int outerPaddingBottom = 0;

    public ByLine(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context, attrs, defStyle, 0);
    }

    public ByLine(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs, 0, 0);
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public ByLine(Context context, AttributeSet attrs, int defStyle, int defStyleRes) {
        super(context, attrs, defStyle, defStyleRes);
        init(context, attrs, defStyle, defStyleRes);
    }

    public ByLine(Context context) {
        super(context);
        init(context, null, 0, 0);
    }

    private void init(Context context, AttributeSet attrs, int defStyle, int defStyleRes) {
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // With attachToRoot true the layout's children are added straight into this frame, which
        // is where the findViewById calls below look for them.
        inflater.inflate(R.layout.byline, this, true);

        nameView = (TextView) findViewById(R.id.by_name);
        titleView = (TextView) findViewById(R.id.by_title);
        imageView = (ImageView) findViewById(R.id.by_image);
        imageParams = (LayoutParams) imageView.getLayoutParams();
        placeholder = (TextView) findViewById(R.id.by_placeholder);
        // Sharing the image's LayoutParams instance keeps the placeholder at the same size and
        // position as the image.
        placeholder.setLayoutParams(imageParams);

        Resources resources = context.getResources();
        final TypedArray a = context.getTheme().obtainStyledAttributes(
                attrs, R.styleable.ByLine, defStyle, defStyleRes);

        outerPaddingBottom = this.getPaddingBottom();
        outerPaddingTop = this.getPaddingTop();
        outerPaddingLeft = this.getPaddingLeft();
        outerPaddingRight = this.getPaddingRight();

        // Zeroing the frame's padding lets the name and title backgrounds reach the frame edges,
        // while the captured values pad their text instead.
        super.setPadding(0,0,0,0);

        try {
            // setTextPadding below relies on the outer padding captured above.
            nameView.setBackgroundColor(a.getColor(
                    R.styleable.ByLine_topBackground, resources.getColor(R.color.white)));
            int tbg = a.getColor(R.styleable.ByLine_bottomBackground,
                    resources.getColor(R.color.light_gray));
            titleView.setBackgroundColor(tbg);
            int ncolor = a.getColor(R.styleable.ByLine_nameColor,
                    resources.getColor(R.color.black));
            nameView.setTextColor( ncolor );
            int tcolor = a.getColor(R.styleable.ByLine_roleColor,
                    resources.getColor(R.color.dark_gray));
            titleView.setTextColor( tcolor );
            placeholder.setTextColor( tcolor );
            setTextSize(a.getDimensionPixelSize(R.styleable.ByLine_textSize,
                    resources.getDimensionPixelSize(R.dimen.font_mid)));
            setTextPadding(a.getDimensionPixelSize(R.styleable.ByLine_textPadding,
                    resources.getDimensionPixelSize(R.dimen.small_padding)));
            setImageMargin(a.getDimensionPixelSize(R.styleable.ByLine_imageMargin,
                    0));
            setAlignment(a.getInt(R.styleable.ByLine_alignment, ALIGN_LEFT));
        } finally {
            a.recycle();
        }
    }

    public void setImageMargin(int margin) {
        imageMargin = margin;
        imageParams.topMargin = imageMargin;
        imageParams.bottomMargin = imageMargin;
    }

    public void setTextSize(int size) {
        nameView.setTextSize(TypedValue.COMPLEX_UNIT_PX, size);
        // Integer division rounds the title size down: 20 px gives 15, and 22 px gives 16.
        titleView.setTextSize(TypedValue.COMPLEX_UNIT_PX, size * 3 / 4);
    }

    public void setTextPadding(int padding) {
        this.padding = padding;
        // Outer top padding goes only above the name and outer bottom padding only below the
        // title, so the pair fills the padded height. onMeasure later replaces the horizontal
        // padding and the image margins.
        nameView.setPadding(this.padding, this.padding + outerPaddingTop, this.padding, this.padding);
        titleView.setPadding(this.padding, this.padding, this.padding, this.padding + outerPaddingBottom);
        imageParams.leftMargin = this.padding;
        imageParams.rightMargin = this.padding;
    }

    public void setAlignment(int alignment) {
        this.alignment = alignment;
        FrameLayout.LayoutParams ivparams = (LayoutParams) imageView.getLayoutParams();
        int gravity = Gravity.LEFT;
        if (ALIGN_RIGHT == this.alignment) {
            gravity = Gravity.RIGHT;
        }
        ivparams.gravity = gravity;
        nameView.setGravity(gravity);
        titleView.setGravity(gravity);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // The image is a square as tall as the view minus its top and bottom margins: height 100
        // with margin 10 gives an 80 px image and 60 px placeholder text.
        int size = getMeasuredHeight() - (imageMargin * 2);
        imageParams.height = size;
        imageParams.width = size;
        placeholder.setTextSize(TypedValue.COMPLEX_UNIT_PX, size * 0.75f);
        int spacer = size;
        int rightPadding = padding;
        int leftPadding = padding;
        // On the image's side the text is pushed past the image and its margins. With padding 8,
        // outer left padding 16 and size 80, leftPadding is 8 + 80 + 8 + 16 = 112 and the image's
        // left margin is 24.
        if (ALIGN_RIGHT == alignment) {
            rightPadding += spacer + padding + outerPaddingRight;
            imageParams.rightMargin = padding + outerPaddingRight;
            imageParams.leftMargin = 0;
        } else {
            leftPadding += spacer + padding + outerPaddingLeft;
            imageParams.leftMargin = padding + outerPaddingLeft;
            imageParams.rightMargin = 0;
        }
        // These paddings and the params above change after super.onMeasure has already measured
        // the children, so they take effect on the next measure pass.
        nameView.setPadding(leftPadding, this.padding + outerPaddingTop, rightPadding, this.padding);
        titleView.setPadding(leftPadding, this.padding, rightPadding, this.padding + outerPaddingBottom);
    }
}
