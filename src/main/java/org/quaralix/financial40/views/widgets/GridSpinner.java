/*
 * Shows the chosen adapter item's view inside this frame and, when tapped, opens a dialog holding
 * a grid of all the adapter's items. setAdapter turns on the click handler and re-applies the
 * stored index. onClick builds the grid and the dialog on first use and reuses them after that. A
 * tap in the grid goes through setSelection, which swaps the shown view, closes the dialog and
 * reports to the listener, while closing the dialog with no item chosen reports nothing selected.
 * Only the selected index is kept across state save and restore.
 */
package org.quaralix.financial40.views.widgets;

import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Build;
import android.os.Parcel;
import android.os.Parcelable;
import android.support.annotation.LayoutRes;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Adapter;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.SpinnerAdapter;
import android.widget.TextView;

public class GridSpinner extends FrameLayout
        implements View.OnClickListener, AdapterView.OnItemClickListener, DialogInterface.OnDismissListener {

    /**
     * Zero means a plain GridView is built; any other value is inflated, and its root is cast to
     * AdapterView.
     */
    private int layoutId = 0;
    private SpinnerAdapter adapter;
    private AlertDialog dialog;
    private AdapterView gridView;
    private AdapterView.OnItemSelectedListener itemSelectedListener;
    private Object selectedItem;
    private View selectedView;
    private int textColor = Color.BLACK;
    /**
     * -1 means nothing selected. An index set before any adapter exists is kept here and applied
     * once setAdapter runs.
     */
    private int selectedIndex = -1;

    public GridSpinner(Context context) {
        super(context);
    }

    public GridSpinner(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public GridSpinner(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public GridSpinner(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    public void setTextColor(int color){
        this.textColor = color;
        applyTextColor(this);
    }

    /**
     * Walks the tree recursively and colours only the TextViews at the leaves; ViewGroups
     * themselves are left as they are.
     */
    private void applyTextColor(View v){
        if(v instanceof ViewGroup) {
            ViewGroup vg = (ViewGroup) v;
            for (int i = 0; i < vg.getChildCount(); i++) {
                applyTextColor(vg.getChildAt(i));
            }
        } else if (v instanceof TextView){
            ((TextView)v).setTextColor(this.textColor);
        }
    }

    public Adapter getAdapter() {
        return adapter;
    }

    public void setAdapter(SpinnerAdapter adapter) {
        this.adapter = adapter;
        if(gridView != null)
            gridView.setAdapter(adapter);
        // Clicks only open the grid once an adapter has been set, because the listener is
        // registered here.
        this.setOnClickListener(this);
        // Re-applies the stored index to the new adapter. With -1 the listener still gets
        // onItemSelected with a null view and id -1.
        setSelection(this.selectedIndex);
    }

    public int getSelectedIndex() {
        return selectedIndex;
    }

    /**
     * An out-of-range index clears the display but is still stored; for example, setSelection(5)
     * with 3 items shows nothing, getSelectedItem returns null and getSelectedIndex returns 5.
     */
    public void setSelection(int index){
        // Removes the previous view first, so this class never adds more than one selected view.
        selectNothing();
        selectedIndex = index;
        long id = -1;
        if(adapter != null && selectedIndex >= 0 && selectedIndex < adapter.getCount()) {
            selectedView = adapter.getView(index, selectedView, this);
            this.applyTextColor(selectedView);
            this.addView(selectedView);
            selectedItem = adapter.getItem(index);
            id = adapter.getItemId(index);
        }
        // selectedItem is already set at this point, so onDismiss does not report nothing selected
        // after a valid pick.
        if(dialog != null)
            dialog.dismiss();
        // gridView is still null if the dialog was never opened, so the listener can receive a
        // null parent.
        if(itemSelectedListener != null)
            itemSelectedListener.onItemSelected(gridView, selectedView, selectedIndex, id);
    }

    public Object getSelectedItem(){
        return selectedItem;
    }

    public void setOnItemSelectedListener(AdapterView.OnItemSelectedListener listener){
        itemSelectedListener = listener;
    }

    public void setLayoutId(@LayoutRes int res){
        layoutId = res;
    }

    @Override
    public void onClick(View v) {
        if(gridView == null){
            if(layoutId == 0)
                gridView = new GridView(getContext());
            else
                gridView = (AdapterView)((LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(layoutId, null, false);
            gridView.setOnItemClickListener(this);
            // The adapter is bound here when the grid is built, and by setAdapter afterwards.
            gridView.setAdapter(adapter);
        }
        // Built once and reused, so the same grid instance stays in the dialog.
        if(dialog == null) {
            dialog = new AlertDialog.Builder(getContext())
                    .setView(gridView)
                    .create();
            dialog.setOnDismissListener(this);
        }
        dialog.show();
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        setSelection(position);
    }

    private void selectNothing(){
        if(selectedView != null)
            removeView(selectedView);
        selectedIndex = -1;
        selectedView = null;
        selectedItem = null;
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        // Fires only when no item is held, so closing the dialog without picking while an earlier
        // item is still selected reports nothing.
        if(selectedItem == null && itemSelectedListener != null)
            itemSelectedListener.onNothingSelected(gridView);
    }

    @Override
    protected Parcelable onSaveInstanceState() {
        Parcelable superState = super.onSaveInstanceState();
        SavedState ss = new SavedState(superState);
        // Only the index is saved; the view and item are rebuilt from the adapter on restore.
        ss.selectedIndex = selectedIndex;
        return ss;
    }

    @Override
    protected void onRestoreInstanceState(Parcelable state) {
        if(!(state instanceof SavedState))
            super.onRestoreInstanceState(state);
        else {
            SavedState ss = (SavedState) state;
            super.onRestoreInstanceState(ss.getSuperState());
            selectedIndex = ss.selectedIndex;
            // If no adapter is set yet, setSelection just stores the index, and a later setAdapter
            // applies it.
            if(selectedIndex >= 0)
                setSelection(selectedIndex);
        }
    }

    static class SavedState extends BaseSavedState {

        int selectedIndex;

        SavedState(Parcelable superState) {
            super(superState);
        }

        private SavedState(Parcel in) {
            super(in);
            // Must read in the same order writeToParcel writes: the superclass data first, then
            // the index.
            selectedIndex = in.readInt();
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            super.writeToParcel(dest, flags);
            dest.writeInt(selectedIndex);
        }

        public static final Parcelable.Creator<SavedState> CREATOR = new Parcelable.Creator<SavedState>() {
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
