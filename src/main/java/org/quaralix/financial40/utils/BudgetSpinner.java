/*
 * Binds an Android Spinner to the budgets of one type and reports which budget the user picks. The
 * constructor builds an adapter over a sorted copy of the budgets, with a placeholder header
 * inserted at position 0, and installs this object as the spinner's selection listener. Each
 * selection updates selectedBudget and is forwarded to the optional BudgetSpinnerListener. The
 * same object can also act as a click listener that opens a fragment for creating a new budget of
 * that type.
 */
package org.quaralix.financial40.utils;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Color;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Spinner;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import org.quaralix.financial40.R;
import org.quaralix.financial40.activities.Fin40Activity;
import org.quaralix.financial40.fragments.BudgetTrackerBaseFragment;
import org.quaralix.financial40.fragments.BudgetTrackerBudgetFragment;
import org.quaralix.financial40.fragments.Fin40Fragment;
import org.quaralix.financial40.models.budgetTracker.Fin40Budget;

public class BudgetSpinner implements AdapterView.OnItemSelectedListener, View.OnClickListener {

    private Fin40Activity activity;
    private Fin40Budget.BudgetType budgetType;

    private Spinner spinner;
    private BudgetSpinnerAdapter adapter;
    private List<Fin40Budget> budgetList;

    /**
     * Holds the placeholder budget when position 0 is selected, and null after onNothingSelected.
     * Callers must tell the placeholder apart from a real budget themselves.
     */
    public Fin40Budget selectedBudget;
    private BudgetSpinnerListener spinnerListener;

    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        selectedBudget = adapter.getItem(position);
        notifyListener();
    }

    private void notifyListener() {
        // The listener is optional. With none set, a selection change only updates selectedBudget.
        if (spinnerListener != null) {
            spinnerListener.onBudgetSelected(selectedBudget);
        }
    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) {
        selectedBudget = null;
        notifyListener();
    }

    public void setListener(BudgetSpinnerListener listener) {
        spinnerListener = listener;
    }

    public interface BudgetSpinnerListener {
        abstract void onBudgetSelected(Fin40Budget budget);
    }

    public BudgetSpinner(Spinner spinner, Fin40Activity activity, Fin40Budget.BudgetType budgetType) {
        this.activity = activity;
        // budgetType must be assigned before the adapter is built, because makeAdapterFromSet
        // reads it for the header label.
        this.budgetType = budgetType;
        adapter = makeAdapterFromSet(activity, BudgetTrackerBaseFragment.getBudgetsByType(budgetType));
        this.spinner = spinner;
        spinner.setAdapter(adapter);
        spinner.setOnItemSelectedListener(this);
    }

    public void setBudget(Fin40Budget target) {
        if (target == null)
            return;
        // budgetList is the list the adapter shows, header included, so its index equals the
        // spinner position. The lookup relies on Fin40Budget equality, and a budget not in the
        // list leaves the selection unchanged.
        int index = budgetList.indexOf(target);
        if (index > -1) {
            spinner.setSelection(index);
        }
    }


    /**
     * Replaces budgetList with a sorted copy of budgets, which requires Fin40Budget to be
     * comparable, then puts the header in front. An empty collection yields a list holding only
     * the header.
     */
    public BudgetSpinnerAdapter makeAdapterFromSet(Context context, Collection<Fin40Budget> budgets) {
        budgetList = new ArrayList<>(budgets);
        if (!budgetList.isEmpty())
            Collections.sort(budgetList);
        // Placeholder entry shown as the header of the list
        Fin40Budget newBudget = new Fin40Budget();
        // INCOME gives "Select Income Source"; any other type, including null, gives "Select
        // Category".
        newBudget.label = "Select " + (Fin40Budget.BudgetType.INCOME.equals(budgetType)?"Income Source":"Category");
        budgetList.add(0, newBudget);
        return new BudgetSpinnerAdapter(context, budgetList);
    }

    /**
     * View holder stored in each row's tag, so recycled rows skip the findViewById lookups.
     */
    private static class BudgetTag {
        public BudgetTag(View view) {
            wrapper = view;
            nameView = (TextView) view.findViewById(R.id.option_budget_name);
            iconView = (TextView) view.findViewById(R.id.option_budget_icon);
        }

        public void makeHeader() {
            Resources resources = nameView.getContext().getResources();
            iconView.setVisibility(View.GONE);
            nameView.setGravity(Gravity.CENTER);
            nameView.setTextColor(resources.getColor(R.color.white));
            wrapper.setBackgroundColor(resources.getColor(R.color.dark_color));
        }

        public void setBudget(Fin40Budget budget) {
            // A recycled row may still carry the header styling from makeHeader, which a hidden
            // icon signals. In that case the normal row look is restored before binding.
            if (View.GONE == iconView.getVisibility()) {
                iconView.setVisibility(View.VISIBLE);
                nameView.setGravity(Gravity.LEFT);
                nameView.setTextColor(Color.BLACK);
                wrapper.setBackgroundColor(Color.TRANSPARENT);
            }
            nameView.setText(budget.label);
            iconView.setText(budget.iconString());
            iconView.setTextColor(budget.opaqueColor());
        }

        public TextView nameView;
        public TextView iconView;
        public View wrapper;
    }

    public static class BudgetSpinnerAdapter extends ArrayAdapter<Fin40Budget> {

        private LayoutInflater inflater;

        private BudgetSpinnerAdapter(Context context, List<Fin40Budget> objects) {
            super(context, R.layout.budget_option, objects);
            inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        @Override
        public int getCount() {
            return super.getCount();
        }

        @Override
        public long getItemId(int position) {
            // Row ids come from each budget's own id, and hasStableIds declares them stable.
            return getItem(position).id;
        }

        @Override
        public boolean hasStableIds() {
            return true;
        }

        /**
         * Shared by both view methods: it reuses or inflates the row, attaches a BudgetTag on
         * first use, and binds the budget at that position.
         */
        private View getBaseView(int position, View convertView, ViewGroup parent) {
            Fin40Budget budget = getItem(position);
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.budget_option, parent, false);
            }
            BudgetTag viewTag;
            Object objTag = convertView.getTag();
            if (objTag == null) {
                viewTag = new BudgetTag(convertView);
                convertView.setTag(viewTag);
            } else {
                viewTag = (BudgetTag) objTag;
            }
            viewTag.setBudget(budget);
            return convertView;
        }

        @Override
        public View getDropDownView(int position, View convertView, ViewGroup parent) {
            convertView = getBaseView(position, convertView, parent);
            // The header is styled only in the drop-down, and only after binding, because
            // setBudget would otherwise undo the header look.
            if (position == 0) {
                ((BudgetTag)convertView.getTag()).makeHeader();
            }
            return convertView;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            convertView = getBaseView(position, convertView, parent);
            // The closed spinner shows the row flush and without a background, unlike the
            // drop-down rows.
            convertView.setPadding(0,0,0,0);
            convertView.setBackgroundColor(Color.TRANSPARENT);
            return convertView;
        }

        @Override
        public boolean areAllItemsEnabled() {
            // Returning false makes the list check isEnabled for each row. That is what keeps the
            // header at position 0 from being picked in the drop-down.
            return false;
        }

        @Override
        public boolean isEnabled(int position) {
            return 0 < position;
        }
    }

    @Override
    public void onClick(View v) {
        // Opens the budget editor with the budget type as its only argument, under a fragment tag
        // that joins "NewBudget" with that type.
        Fin40Fragment nextFragment = new BudgetTrackerBudgetFragment();
        Bundle attachedBudget = new Bundle();
        attachedBudget.putString(BudgetTrackerBaseFragment.KEY_BUDGET_TYPE, budgetType.name());
        nextFragment.setArguments(attachedBudget);
        activity.showFragment(nextFragment, "NewBudget" + budgetType);
    }
}
