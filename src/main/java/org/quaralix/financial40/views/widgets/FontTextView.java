/*
 * A TextView with an optional custom font and an optional HTML mode in which plain text is parsed
 * by Html.fromHtml. The view is its own tag handler: it turns ul, ol and li tags into list items
 * drawn by CustomBulletSpan, with two stacks tracking open items and each open list's numbering.
 * init applies the font, then reads htmlContent, and setHtmlContent re-sets the current text so it
 * is converted under the new mode.
 */
package org.quaralix.financial40.views.widgets;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.os.Build;
import android.text.Editable;
import android.text.Html;
import android.text.Layout;
import android.text.Spannable;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.text.style.LeadingMarginSpan;
import android.util.AttributeSet;
import android.widget.TextView;

import java.util.ArrayDeque;
import java.util.Deque;

import org.quaralix.financial40.R;
import org.quaralix.financial40.utils.DebugModeLogger;
import org.xml.sax.XMLReader;

public class FontTextView extends TextView implements Html.TagHandler {

    private boolean htmlContent = false;

    public FontTextView(Context context) {
        super(context);
        init(context, null, 0, 0);
    }

    public FontTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs, 0, 0);
    }

    public FontTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context, attrs, defStyle, 0);
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public FontTextView(Context context, AttributeSet attrs, int defStyle, int defStyleRes) {
        super(context, attrs, defStyle, defStyleRes);
        init(context, attrs, defStyle, defStyleRes);
    }

    /**
     * Indents a list item by twice the text size and marks only the first line of the item.
     */
    public static class CustomBulletSpan extends LeadingMarginSpan.Standard {

        private int textSize;
        private int number;        // a negative number draws a bullet

        public CustomBulletSpan(int size, int number) {
            super(size * 2);
            this.textSize = size;
            this.number = number;
        }

        @Override
        public void drawLeadingMargin(Canvas c, Paint p,
                                      int x, int dir, int top, int baseline, int bottom,
                                      CharSequence text,
                                      int start, int end,
                                      boolean first, Layout layout) {
            // drawLeadingMargin runs for every line of the span, and matching the span start
            // limits the mark to the item's first line.
            if (((Spanned) text).getSpanStart(this) == start) {
                Paint.Style style = p.getStyle();
                p.setStyle(Paint.Style.FILL);
                if (number < 0) {
                    // The bullet radius is textSize / 6 in integer division, centered one text
                    // size into the margin: textSize 30 gives radius 5 at x + 30.
                    c.drawCircle(x + dir * textSize, (top + bottom) / 2.0f, textSize / 6, p);
                } else {
                    c.drawText("" + number + ".", x, baseline, p);
                }
                // Puts the paint's style back so the FILL change does not carry past this margin.
                p.setStyle(style);
            }
        }
    }

    public static class CustomNumberSpan extends LeadingMarginSpan.Standard {

        private int number;

        public CustomNumberSpan(int size, int number) {
            super(size * 2);
            this.number = number;
        }

        @Override
        public void drawLeadingMargin(Canvas c, Paint p,
                                      int x, int dir, int top, int baseline, int bottom,
                                      CharSequence text,
                                      int start, int end,
                                      boolean first, Layout layout) {
            ((Spanned) text).getSpanStart(this);
        }


    }

    /**
     * liStack holds the output offset where each open li began. countStack holds one entry per
     * open list, -1 for ul and the last number used for ol, so nested lists keep their own
     * numbering.
     */
    private Deque<Integer> liStack = new ArrayDeque<>();
    private Deque<Integer> countStack = new ArrayDeque<>();

    @Override
    public void handleTag(boolean opening, String tag, Editable output, XMLReader xmlReader) {
        boolean ol = false;
        if ( tag.equalsIgnoreCase("ul") || (ol = tag.equalsIgnoreCase("ol"))) {
            if (opening) {
                if (output.length() == 0) {
                    // always add a blank line, even if the HTML begins with a list start
                    // tag, so that the first list item starts on a new line
                    output.append("\n");
                }
                // An ol starts at 0 so its first item is numbered 1. A ul pushes -1, which stays
                // negative and draws bullets.
                countStack.push(ol ? 0 : -1);
            } else {
                try {
                    countStack.pop();
                } catch (Exception ex) {
                    DebugModeLogger.log("Malformed tag - " + tag, output.toString());
                    DebugModeLogger.stacktrace(ex);
                }
            }
        } else if (tag.equalsIgnoreCase("li")) {
            if (opening) {
                liStack.push(output.length());
            } else if (!liStack.isEmpty()) {
                // The newline ends the item, so the span covers whole lines and the next text
                // starts below it.
                output.append("\n");

                int start = liStack.pop();
                int end = output.length();
                try {
                    int size = (int) getTextSize();
                    // Popping, incrementing and pushing back updates the innermost list's count.
                    // An li outside any list finds countStack empty, so the pop throws and the
                    // item gets only its newline, with no span.
                    int count = countStack.pop();
                    if (count >= 0) count++;
                    output.setSpan(new CustomBulletSpan(size, count), start, end, 0);
                    countStack.push(count);
                } catch (Exception ex) {
                    DebugModeLogger.log("BAD LI", output.toString());
                }
            }
        }
        return;
    }

    public void setHtmlContent(boolean htmlContent) {
        this.htmlContent = htmlContent;
        if (htmlContent) {
            setMovementMethod(LinkMovementMethod.getInstance());
        }
        // Re-sets the current text so it is parsed, or not, under the new mode.
        setText(getText());
    }

    protected void init(Context context, AttributeSet attrs, int defStyle, int defStyleRes) {
        FontHelper.setFont(this, attrs, defStyle, defStyleRes);
        final TypedArray a = context.getTheme().obtainStyledAttributes(
                attrs, R.styleable.FontTextView, defStyle, defStyleRes);
        try {
            // By now the base constructor has already set any XML text while htmlContent was still
            // false, and setHtmlContent converts that text.
            setHtmlContent(a.getBoolean(R.styleable.FontTextView_htmlContent, false));
        } finally {
            a.recycle();
        }



    }

    public void setFont(String fontName) {
        FontHelper.setFont(this, fontName);
    }

    @Override
    public void setText(CharSequence text, BufferType type) {
        // Spannable text is taken to be already converted, such as getText() after an earlier
        // parse, and is passed through as it is; so is null, which clears the text.
        if (htmlContent && text != null && !(text instanceof Spannable) ) {
            // This view is passed as the tag handler, so list tags reach handleTag.
            CharSequence spannable = Html.fromHtml(text.toString(), null, this);
            super.setText(spannable, type);
        } else {
            super.setText(text, type);
        }
    }

}
