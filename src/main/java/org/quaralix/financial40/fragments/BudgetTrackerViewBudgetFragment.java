/*
 * Detail screen for one budget, found by the id in the arguments. findBTData uses the cached
 * budget if it is there; otherwise it fetches the current month. monthLoaded looks the id up again
 * and aborts if it is still missing. drawBudget fills in the totals and progress bar, then loads
 * the budget's transactions from the primary source and lists them. Tapping a transaction, the new
 * button or the toolbar edit icon opens the transaction or budget editor with a serialized object
 * in its arguments.
 */
package org.quaralix.financial40.fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.util.Date;
import java.util.List;

import org.quaralix.financial40.R;
import org.quaralix.financial40.activities.Fin40Activity;
import org.quaralix.financial40.adapters.TransactionAdapter;
import org.quaralix.financial40.models.budgetTracker.Fin40Budget;
import org.quaralix.financial40.models.budgetTracker.Fin40Budget.BudgetType;
import org.quaralix.financial40.models.budgetTracker.Fin40Month;
import org.quaralix.financial40.models.budgetTracker.Fin40Transaction;

public class BudgetTrackerViewBudgetFragment extends BudgetTrackerBaseFragment implements TransactionAdapter.TransactionAdapterListener, Fin40Activity.ToolbarIconListener, View.OnClickListener
{

	public static final String KEY_BUDGET_ID = "BudgetId";

	private Fin40Budget budget;
	/**
	 * Kept so monthLoaded can retry the lookup after the fetch.
	 */
	private long budgetId;

	private ViewGroup listWrapper;
	private List<Fin40Transaction> transactionList;

	@Override
	protected int getLayoutId()
	{
		return R.layout.bt_view_budget;
	}


	@Override
	protected void findBTData()
	{
		// Expects the arguments to be set, as showBudget does.
		budgetId = getArguments().getLong(KEY_BUDGET_ID);
		budget = getBudgetById(budgetId);
		if (budget != null)
			drawBudget();
		else
			fetchMonth(new Date());
	}
	
	@Override
	protected void monthLoaded(Fin40Month month)
	{
		budget = getBudgetById(budgetId);
		if (budget == null) loadMonthFailed();
		else drawBudget();
	}
	
	@Override
	protected void loadMonthFailed()
	{
		abortFragment("Item not found");
	}

	private void drawBudget()
	{
		listWrapper = (ViewGroup) layoutRoot.findViewById(R.id.bt_transaction_list_wrapper);
		TextView icon = (TextView) layoutRoot.findViewById(R.id.budget_icon_preview);
		icon.setTextColor(budget.opaqueColor());
		icon.setText(budget.iconString());
		((TextView) layoutRoot.findViewById(R.id.bt_view_budget_total)).setText(moneyFormat.format(budget.monthlyTotal));
		((TextView) layoutRoot.findViewById(R.id.bt_view_budget_title)).setText(budget.label);
		((TextView) layoutRoot.findViewById(R.id.bt_view_budget_target)).setText(moneyFormat.format(budget.monthlyTarget));
		boolean isIncomeBudget = BudgetType.INCOME.equals(budget.budgetType);
		if (isIncomeBudget)
		{
			((TextView) layoutRoot.findViewById(R.id.bt_view_budget_total_label)).setText("EARNED");
			((TextView) layoutRoot.findViewById(R.id.bt_view_budget_target_label)).setText("GOAL");
		}
		ProgressBar progress = (ProgressBar) layoutRoot.findViewById(R.id.bt_view_budget_progress);
		// For example, total 50 with target 200 gives 25. A total of 250 with target 200 gives 100
		// for income and 0 for an expense. A total under 0.001 gives 0. A zero target with a
		// positive total takes the >= branch, so the division never runs with a zero target.
		int progressPercent = budget.monthlyTotal < .001 ? 0 : (budget.monthlyTotal >= budget.monthlyTarget ? (isIncomeBudget ? 100 : 0)
				: (int) (100.0 * budget.monthlyTotal / budget.monthlyTarget));
		// An expense budget at or over its target is shown with a full secondary bar
		if (!isIncomeBudget && !(budget.monthlyTotal < .001) && budget.monthlyTotal >= budget.monthlyTarget)
		{
			progress.setSecondaryProgress(100);
		}
		progress.setProgress(progressPercent);
		layoutRoot.findViewById(R.id.bt_view_budget_new).setOnClickListener(this);
		// Re-registered so the edit icon also shows when the budget arrives after onActivityCreated.
		activity.setToolbarIconListener(this);

		makeDataSourceRequest(new DataSourceRequest()
		{
			@Override
			public void doRequest()
			{
				// The list is filtered by the budget id, passed as a string.
				transactionList = getDataSource(Fin40Transaction.class).primarySource.getList(0, 0, "" + budget.id);
			}

			@Override
			public void afterRequest()
			{
				drawTransactionList();
			}
		});

	}

	public void drawTransactionList()
	{
		LayoutInflater inflater = getLayoutInflater();
		listWrapper.removeAllViews();
		// A null list, as from a failed request, is treated the same as an empty one.
		if (transactionList == null || transactionList.isEmpty())
		{
			// Inflated with attachToRoot false so the TextView itself is returned and can be cast.
			TextView notFound = (TextView) inflater.inflate(R.layout.view_error, listWrapper, false);
			notFound.setText("No transactions found");
			listWrapper.addView(notFound);
		}
		else
		{
			// Attached directly to the wrapper; TransactionAdapter receives the ListView and is
			// not kept after this method.
			inflater.inflate(R.layout.bt_transaction_list, listWrapper, true);
			ListView list = (ListView) listWrapper.findViewById(R.id.bt_transaction_list);
			TransactionAdapter adapter = new TransactionAdapter(list, transactionList);
			adapter.setAdapterListener(this);
		}
	}

	@Override
	public void onTransactionSelected(Fin40Transaction transaction)
	{
		Fragment f = new BudgetTrackerTransactionFragment();
		Bundle b = new Bundle();
		// Passes the existing transaction, whose id makes the editor show "Edit".
		putObject(b, BudgetTrackerTransactionFragment.KEY_TRANSACTION, transaction);
		f.setArguments(b);
		activity.showFragment(f, "Transaction_" + transaction.id);
	}

	@Override
	public int getToolbarIcon()
	{
		// No icon is shown until the budget is known.
		return budget == null ? 0 : R.string.icon_edit;
	}

	@Override
	public int getToolbarIconColor()
	{
		return getResources().getColor(R.color.dark_color);
	}

	@Override
	public void onToolbarIconClicked()
	{
		Fragment f = new BudgetTrackerBudgetFragment();
		Bundle b = new Bundle();
		putObject(b, BudgetTrackerBudgetFragment.KEY_EDIT_BUDGET, budget);
		f.setArguments(b);
		activity.showFragment(f, "Budget_" + budget.id);
	}

	@Override
	public void onClick(View v)
	{
		// Opens an "Add" form preset with today's date and this budget, so its type and category
		// come from the budget.
		Fragment f = new BudgetTrackerTransactionFragment();
		Bundle b = new Bundle();
		Fin40Transaction trans = new Fin40Transaction();
		trans.setDate(new Date());
		trans.budget = budget;
		putObject(b, BudgetTrackerTransactionFragment.KEY_TRANSACTION, trans);
		f.setArguments(b);
		activity.showFragment(f, "NewTransactionForBudget_" + budget.id);
	}

	/**
	 * Opens this screen for a budget id; the fragment tag includes the id.
	 */
	public static void showBudget(Fin40Activity activity, long budgetId)
	{
		Fragment f = new BudgetTrackerViewBudgetFragment();
		Bundle b = new Bundle();
		b.putLong(BudgetTrackerViewBudgetFragment.KEY_BUDGET_ID, budgetId);
		f.setArguments(b);
		activity.showFragment(f, "ViewBudget_" + budgetId);
	}
}
