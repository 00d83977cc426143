package org.quaralix.financial40.views.widgets;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.util.AttributeSet;
import android.widget.Button;

/**
 * A Button that allows optionally setting a custom font.  The desired font should be placed into the assets/fonts
 * directory, and this will use the same font settings or text styling that you would normally use for a TextView.
 * @see org.quaralix.financial40.views.widgets.FontEditText
 *
 */
public class FontButton extends Button {

    public FontButton(Context context) {
        super(context);
        // Runs after the superclass constructor, so the XML style is already applied and the bold
        // or italic style is kept.
        FontHelper.setFont(this, null, 0, 0);
    }

    public FontButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        FontHelper.setFont(this, attrs, 0, 0);
    }

    public FontButton(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        FontHelper.setFont(this, attrs, defStyle, 0);
    }

    /**
     * Used only on API 21+, where the four-argument Button constructor exists.
     */
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public FontButton(Context context, AttributeSet attrs, int defStyle, int defStyleRes) {
        super(context, attrs, defStyle, defStyleRes);
        FontHelper.setFont(this, attrs, defStyle, defStyleRes);
    }

}
