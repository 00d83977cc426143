/*
 * An EditText whose constructors each pass the font attributes to FontHelper, so a fontName set in
 * XML or a style replaces the typeface. init is protected so a subclass can extend the setup.
 * onRestoreInstanceState only defers to EditText.
 */
package org.quaralix.financial40.views.widgets;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.widget.EditText;

public class FontEditText extends EditText {

    public FontEditText(Context context) {
        super(context);
        init(context, null, 0, 0);
    }

    @Override
    public void onRestoreInstanceState(Parcelable state) {
        super.onRestoreInstanceState(state);
    }

    public FontEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs, 0, 0);
    }

    public FontEditText(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context, attrs, defStyle, 0);
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public FontEditText(Context context, AttributeSet attrs, int defStyle, int defStyleRes) {
        super(context, attrs, defStyle, defStyleRes);
        init(context, attrs, defStyle, defStyleRes);
    }

    /**
     * Called from every constructor, after the base EditText constructor has run.
     */
    protected void init(Context context, AttributeSet attrs, int defStyle, int defStyleRes) {
        FontHelper.setFont(this, attrs, defStyle, defStyleRes);
    }
}
