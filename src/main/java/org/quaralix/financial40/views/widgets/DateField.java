/*
 * A text field holding one date, shown in the context's locale date format and also kept in a
 * Calendar. Clicking the field, or giving it focus, opens a DatePickerDialog preset to that
 * Calendar. The picked date is formatted and set as the text, and setText parses it back into the
 * Calendar. The text is saved and restored with the instance state, so the date survives
 * recreation.
 */
package org.quaralix.financial40.views.widgets;

import android.app.DatePickerDialog;
import android.content.Context;
import android.graphics.Rect;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.widget.DatePicker;
import android.widget.TextView;

import java.text.DateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

public class DateField extends FontTextView implements View.OnClickListener, DatePickerDialog.OnDateSetListener {

    /**
     * Neither field has an initializer. init runs from the FontTextView constructor before this
     * class's initializers would, so an initializer would wipe the values init sets.
     */
    Calendar cal;
    DateFormat dateFormat;

    public DateField(Context context) {
        super(context);
    }

    public DateField(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public DateField(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public DateField(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    @Override
    protected void init(Context context, AttributeSet attrs, int defStyle, int defStyleRes) {
        super.init(context, attrs, defStyle, defStyleRes);
        setOnClickListener(this);
        cal = Calendar.getInstance();
        setFocusable(true);
        dateFormat = android.text.format.DateFormat.getDateFormat(getContext());
        try {
            // Text from the layout was kept unparsed by setText while dateFormat was null, and it
            // is parsed here. If it is missing or unreadable, cal stays at the current date and
            // time.
            cal.setTime(dateFormat.parse(getText().toString()));
        } catch (Exception ex) {
        }
    }

    public void setDate(Date date) {
        // Calls the base setText directly, skipping the parse in the override.
        super.setText(dateFormat.format(date), BufferType.NORMAL);
        cal.setTime(date);
    }

    @Override
    public void setText(CharSequence text, BufferType type) {
       // Any text that does not parse in dateFormat, including empty text, clears the field. cal
       // keeps its previous date. Text set by the base constructor, before init has made
       // dateFormat, is kept for init to parse.
       try {
           setDate(dateFormat.parse(text.toString()));
       } catch (Exception ex) {
           super.setText(dateFormat == null ? text : "", type);
       }
    }

    @Override
    protected void onFocusChanged(boolean focused, int direction, Rect previouslyFocusedRect) {
        super.onFocusChanged(focused, direction, previouslyFocusedRect);
        // Gaining focus opens the picker the same way a click does.
        if (true == focused) {
            this.onClick(this);
        }
    }

    public Date getTime() {
        return cal.getTime();
    }

    @Override
    public void onClick(View v) {
        DatePickerDialog dlg = new DatePickerDialog(getContext(),
                this,
                cal.get(Calendar.YEAR),
                cal.get(Calendar.MONTH),
                cal.get(Calendar.DAY_OF_MONTH));
        dlg.show();
    }

    @Override
    public void onDateSet(DatePicker view, int year, int month, int day) {
        // DatePicker months are zero-based like Calendar's, so they pass through unchanged. The
        // time is midnight of the picked day.
        Date date = new GregorianCalendar(year, month, day).getTime();
        cal.setTime(date);
        // The override parses this text and sets cal again, so the text and cal agree.
        setText(dateFormat.format(date));
    }

    @Override
    public Parcelable onSaveInstanceState() {
        Parcelable superState = super.onSaveInstanceState();
        SavedState dfstate = new SavedState(superState);
        dfstate.text = getText();
        return dfstate;
    }

    @Override
    public void onRestoreInstanceState(Parcelable state) {
        if(!(state instanceof SavedState)) {
            super.onRestoreInstanceState(state);
            return;
        }
        SavedState dfstate = (SavedState)state;
        super.onRestoreInstanceState(dfstate.getSuperState());
        // Goes through the parsing setText, so cal is rebuilt from the restored text.
        setText(dfstate.text);
    }

    static class SavedState extends BaseSavedState {

        public CharSequence text;

        public SavedState (Parcelable superState) {
            super(superState);
        }

        public SavedState (Parcel source) {
            super (source);
            // Reads the text after the base state, in the same order writeToParcel writes them.
            text = TextUtils.CHAR_SEQUENCE_CREATOR.createFromParcel(source);
        }

        @Override
        public void writeToParcel (Parcel dest, int flags) {
            super.writeToParcel(dest, flags);
            TextUtils.writeToParcel(text, dest, flags);
        }

        public static final Parcelable.Creator<SavedState> CREATOR =
                new Parcelable.Creator<SavedState>() {

                    @Override
                    public SavedState createFromParcel(Parcel source) {
                        return new SavedState(source);
                    }

                    @Override
                    public SavedState[] newArray(int size) {
                        return new SavedState[size];
                    }

                };
    }

}
