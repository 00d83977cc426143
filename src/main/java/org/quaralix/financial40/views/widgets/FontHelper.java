/*
 * Applies typefaces from the app's assets to TextViews, chosen by a font name and the view's
 * current bold and italic style. setFont reads the fontName attribute or takes a name directly.
 * getFont builds the asset path, and loadFont loads it through a static cache shared by every
 * caller.
 */
package org.quaralix.financial40.views.widgets;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.TextView;

import java.util.HashMap;

import org.quaralix.financial40.R;
import org.quaralix.financial40.utils.DebugModeLogger;

public class FontHelper {

    /**
     * Maps asset paths to loaded typefaces. getFont guards it with synchronized, and loadFont
     * relies on that lock.
     */
    private static HashMap<String, Typeface> fontCache = new HashMap<>();

    public static void setFont(TextView tv, AttributeSet attrs, int defStyle, int defStyleRes) {
        final TypedArray a = tv.getContext().getTheme().obtainStyledAttributes(
                attrs, R.styleable.FontHelper, defStyle, defStyleRes);
        try {
            // With no fontName attribute the name is null and the view is left unchanged.
            setFont(tv, a.getString(R.styleable.FontHelper_fontName));
        } catch (Exception ex) {
            DebugModeLogger.stacktrace(ex);
        } finally {
            a.recycle();
        }
    }

    public static void setFont(TextView tv, String fontName) {
        if( null != fontName) {
            int style = Typeface.NORMAL;
            Typeface tf = tv.getTypeface();
            if (null != tf) {
                style = tf.getStyle();
            }
            tf = getFont(tv.getContext(), fontName, style);
            tv.setTypeface(tf, style);
        }
    }

    protected static Typeface loadFont (Context context, String fontPath ) {
        Typeface f = null;
        if (fontCache.containsKey(fontPath)) {
            f = fontCache.get(fontPath);
        } else {
            try {
                f = Typeface.createFromAsset(context.getAssets(), fontPath);
                fontCache.put(fontPath, f);
            } catch (Exception ex) {
                DebugModeLogger.log("FAILED FONT", fontPath);
                DebugModeLogger.stacktrace(ex);
            }
        }
        return f;
    }

    public static Typeface getFont(Context context, String fontName, int style) {
        Typeface f = null;
        if (null != fontName) {
            // Bold and italic add suffixes: the name Body with both bits set gives
            // fonts/BodyBoldItalic.ttf.
            StringBuilder sb = new StringBuilder("fonts/" + fontName);
            if ((style & Typeface.BOLD) > 0)
                sb.append("Bold");
            if ((style & Typeface.ITALIC) > 0)
                sb.append("Italic");
            sb.append(".ttf");
            String fontPath = sb.toString();
            synchronized (fontCache) {
                f = loadFont(context, fontPath);
                // If the styled file is missing, the plain file is used and cached under the
                // styled path, so later calls skip the failed load. If the plain file is missing
                // too, that null is cached.
                if (null == f && style > 0) {
                    // fall back to the plain font and cache it under the styled path
                    f = loadFont(context, "fonts/" + fontName + ".ttf");
                    fontCache.put(fontPath, f);
                }
            }
        }
        return f;
    }
}
