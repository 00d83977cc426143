/*
 * Form for creating or editing one budget, either an expense category or an income source.
 * findBTData loads the selectable colours into a static list, fetching again only while that list
 * is empty, and then calls drawForm. drawForm inflates the layout, fills the icon and colour
 * spinners, and loads the budget passed in the arguments or starts a new one of the requested
 * type. checkFields copies the form into that budget and enables Save once a name is entered.
 * Saving puts the budget to the data source and, on success, stores the returned id, caches the
 * budget and clears the cached months.
 */
package org.quaralix.financial40.fragments;

import android.graphics.Color;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.quaralix.financial40.R;
import org.quaralix.financial40.activities.Fin40Activity;
import org.quaralix.financial40.models.Fin40Response;
import org.quaralix.financial40.models.budgetTracker.Fin40Budget;
import org.quaralix.financial40.models.budgetTracker.Fin40Budget.BudgetStatus;
import org.quaralix.financial40.models.budgetTracker.Fin40Budget.BudgetType;
import org.quaralix.financial40.models.budgetTracker.Fin40BudgetOptions;
import org.quaralix.financial40.utils.DebugModeLogger;
import org.quaralix.financial40.views.widgets.GridSpinner;

public class BudgetTrackerBudgetFragment extends BudgetTrackerBaseFragment implements AdapterView.OnItemSelectedListener, View.OnClickListener, TextWatcher {
    public static final String KEY_EDIT_BUDGET = "BudgetToEdit";


    private Button saveButton;
    private EditText nameField;
    private EditText targetField;
    private TextView formHeader;
    private TextView nameLabel;
    private TextView targetLabel;
    private TextView budgetPreview;
    private GridSpinner iconSpinner;
    private GridSpinner colorSpinner;
    /**
     * Last colour and icon read from the spinners by checkFields; null while the spinner has
     * nothing selected.
     */
    private Integer icon = null;
    private Integer color = null;
    /**
     * The budget being created or edited; checkFields writes the form values into it directly, and
     * onClick sends it as it stands.
     */
    private Fin40Budget budget = null;
    /**
     * Static, so the colours are fetched once and shared with ColorAdapter, which reads this list
     * when it is built.
     */
    public static List<Integer> colors;
    /**
     * One entry per icon code, counting up from Fin40Budget.ICON_MIN, so an icon's spinner index
     * is its offset from ICON_MIN.
     */
    public static final List<Integer> ICONS = new ArrayList<>(Fin40Budget.ICON_COUNT);
    static {
        // icon glyphs start at U+E000, the start of the private use area
        for( int i = 0 ; i < Fin40Budget.ICON_COUNT; i++)
            ICONS.add(Fin40Budget.ICON_MIN + i);
    }

    @Override
    protected void findBTData() {
        // Requests only when the list is missing or empty, so a failed or empty load is tried
        // again on the next call.
        if( colors == null || colors.isEmpty() )
            makeDataSourceRequest(new DataSourceRequest(){
                @Override
                public void doRequest() {
                    Fin40BudgetOptions options = getDataSource(Fin40BudgetOptions.class).primarySource.get(0L);
                    colors = new ArrayList<>();
                    if( options != null && options.colors != null)
                        for( int c : options.colors)
                            colors.add(Color.BLACK | c);
                }
                @Override
                public void afterRequest() {
                    if(colors == null)  colors = new ArrayList<>();
                    // The form is drawn only after the colour list exists, because ColorAdapter
                    // takes it as its backing data.
                    drawForm();
                }
            } );
        else
            drawForm();
    }
    private static class ColorAdapter extends ArrayAdapter<Integer> {
        private LayoutInflater inflater;
        /**
         * Passes the static colors list as the backing data, so that list must be loaded before
         * the adapter is built.
         */
        public ColorAdapter(Fin40Activity context) {
            super(context, 0, colors);
            inflater = context.getLayoutInflater();
        }
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            if(convertView == null)
                convertView = inflater.inflate(R.layout.color_option, parent,false);
            // Each row shows the colour as its own background; recycled views are simply
            // recoloured.
            convertView.setBackgroundColor(getItem(position));
            return convertView;
        }
        @Override
        public View getDropDownView(int position, View convertView, ViewGroup parent) {
            View v = getView(position, convertView, parent);
            ViewGroup.LayoutParams params = v.getLayoutParams();
            // Dropdown cells take the layout height as their width, so each colour shows as a
            // square.
            params.width = params.height;//square
            v.setLayoutParams(params);
            return v;
        }
    }

    private static class IconAdapter extends ArrayAdapter<Integer>{
        private LayoutInflater inflater;
        public IconAdapter(Fin40Activity context) {
            super(context, R.layout.icon_option, ICONS);
            inflater = context.getLayoutInflater();
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            if(null == convertView){
                convertView = inflater.inflate(R.layout.icon_option, parent, false  );
                // The icon TextView is kept as the tag so that recycled rows skip findViewById.
                convertView.setTag(convertView.findViewById(R.id.icon));
            }

            TextView tv = (TextView)convertView.getTag();
            tv.setText(Fin40Budget.iconString( getItem(position)));
            return convertView;
        }

        @Override
        public View getDropDownView(int position, View convertView, ViewGroup parent) {
            return getView(position, convertView, parent);
        }
    }
    private void drawForm() {
        // Clears any earlier form so drawForm can run again without stacking layouts.
        layoutRoot.removeAllViews();

        getLayoutInflater(null).inflate(R.layout.bt_add_category, layoutRoot, true);

        saveButton = (Button)layoutRoot.findViewById(R.id.bt_category_save);
        nameField = (EditText)layoutRoot.findViewById(R.id.bt_category_name);
        targetField = (EditText)layoutRoot.findViewById( R.id.bt_category_target );
        makeMoneyField( targetField );
        targetLabel = (TextView)layoutRoot.findViewById( R.id.bt_category_target_label );
        formHeader = (TextView)layoutRoot.findViewById( R.id.bt_category_title );
        nameLabel = (TextView)layoutRoot.findViewById( R.id.bt_category_name_label );
        iconSpinner = (GridSpinner)layoutRoot.findViewById(R.id.bt_category_icon);
        colorSpinner = (GridSpinner)layoutRoot.findViewById(R.id.bt_category_color);
        budgetPreview = (TextView)layoutRoot.findViewById(R.id.budget_icon_preview);

        IconAdapter iconAdapter = new IconAdapter(activity);
        iconSpinner.setLayoutId(R.layout.icon_select);
        iconSpinner.setAdapter(iconAdapter);

        ColorAdapter colorAdapter = new ColorAdapter(activity);
        colorSpinner.setLayoutId(R.layout.color_select);
        colorSpinner.setAdapter(colorAdapter);

        Bundle args = getArguments();
        // No budget in the arguments means a new one; its type comes from KEY_BUDGET_TYPE,
        // defaulting to EXPENSE, and valueOf throws on an unknown name.
        budget = getObject(args, KEY_EDIT_BUDGET, Fin40Budget.class);
        if( budget == null) {
            budget = new Fin40Budget();
            String type = args.getString(KEY_BUDGET_TYPE, BudgetType.EXPENSE.name());
            budget.budgetType = BudgetType.valueOf(type);
        }
        else {
            // Values come from the budget only where the form is still blank, so selections and
            // text already entered survive a redraw; indexOf gives -1 when a colour or icon is not
            // in its list.
            if( colorSpinner.getSelectedIndex() < 0 )
                colorSpinner.setSelection( colors.indexOf(budget.opaqueColor()));
            if( iconSpinner.getSelectedIndex() < 0 )
                iconSpinner.setSelection( ICONS.indexOf(budget.icon) );
            if( nameField.getText().toString().isEmpty())
                nameField.setText(budget.label);
            if( targetField.getText().toString().isEmpty())
                targetField.setText(moneyFormat.format(budget.monthlyTarget));
        }

        // Only a saved budget has a positive id, so a new budget gets the Create heading.
        String verb =  ( budget.id > 0 )  ? "Edit"  : "Create";

        if( BudgetType.INCOME.equals(budget.budgetType)  ) {
            formHeader.setText( verb + " Income Source");
            nameLabel.setText("Income Name");
            nameField.setHint("Income Name");
            targetLabel.setText("Monthly Goal");
            targetField.setHint("Monthly Goal");
        }
        else{
            formHeader.setText(verb + " Expense Category");
            nameLabel.setText("Category Name");
            nameField.setHint("Category Name");
            targetLabel.setText("Monthly Budget");
            targetField.setHint("Monthly Budget");
        }

        // Listeners are attached after the fields are filled, so the setText and setSelection
        // calls above do not trigger checkFields; it is then called once explicitly.
        iconSpinner.setOnItemSelectedListener(this);
        colorSpinner.setOnItemSelectedListener(this);
        nameField.addTextChangedListener(this);
        saveButton.setOnClickListener(this);
        checkFields();
    }


    private void checkFields() {
        // Reads the current selections, which are null when a spinner has no selection.
        color = (Integer) colorSpinner.getSelectedItem();
        icon = (Integer)iconSpinner.getSelectedItem();
        if( icon != null )
            budgetPreview.setText(Fin40Budget.iconString(icon));
        // Falls back to black for the preview and icon text when no colour is chosen.
        budgetPreview.setTextColor( color == null ? Color.BLACK : color );
        iconSpinner.setTextColor( color == null ? Color.BLACK : color );
        // Save is enabled as soon as the name is non-empty, even if a colour or icon not yet picked
        // (null) then throws below.
        saveButton.setEnabled(false);
        try{
            // The budget is changed in place; if a later step throws, the fields set before it
            // keep their new values and the rest keep their old ones.
            budget.label = nameField.getText().toString();
            if( ! budget.label.isEmpty())
                saveButton.setEnabled( true );
            // The target field has no text watcher, so its value reaches the budget only through
            // checkFields, which is why onClick calls checkFields before saving.
            budget.monthlyTarget =  getMoney( targetField.getText().toString() ) ;
            budget.setColor(color);
            budget.icon = icon;
        }
        catch(Exception e){ DebugModeLogger.stacktrace(e); }
    }


    @Override
    public void onItemSelected(AdapterView<?> adapterView, View view, int position, long id) {
        checkFields();
    }

    @Override
    public void onNothingSelected(AdapterView<?> adapterView) {

    }

    @Override
    public void onClick(View view) {
        if( saveButton == view ){
            // Copies the latest target and selections into the budget before it is sent.
            checkFields();
            activity.showLoading();
            makeDataSourceRequest(new DataSourceRequest(){
                Fin40Response response;
                boolean backAfterSave = false;
                @Override
                public void doRequest() {
                    backAfterSave = budget.id == 0;
                    // On success the response title carries the saved budget's id, which
                    // afterRequest parses.
                    response = getDataSource(Fin40Budget.class).primarySource.put(budget);
                }
                @Override
                public void afterRequest() {
                    activity.hideLoading();
                    if( null == response ) {
                        activity.showMessage("There was an error saving this " + budget.budgetType);
                    }
                    else if( response.isFailed() ){
                        activity.showMessage( response.message );
                    } else {//All good
                        try {
                            // A title that is not a number throws here, and the user is asked to
                            // try again instead of the form closing.
                            budget.id = Long.parseLong(response.title);
                            budget.status = BudgetStatus.ACTIVE;
                            addBudget(budget);
                            // Cached month summaries hold budget data, so all of them are dropped
                            // to force fresh loads after a budget changes.
                            months.clear();//remove all month summary info to avoid mismatch
                            abortFragment("Saved Successfully");
                        }catch(Exception e){
                            DebugModeLogger.stacktrace(e);
                            activity.showMessage("There was an error. Please try again");
                        }
                    }
                }
            });
        }
    }

    @Override
    public void afterTextChanged(Editable editable) {
        // Only the name field has this watcher, so typing a name turns Save on or off at once.
        checkFields();
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) { }
    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) { }
}
