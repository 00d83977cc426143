/*
 * Add or edit form for one budget transaction. drawForm picks the transaction and budget type from
 * the arguments, fills only the inputs that are still empty, and wires listeners. Every text, date
 * or budget change calls checkFields, which enables save only when canSave passes. Saving copies
 * the inputs into the shared transaction and puts it through the data source. On success it stores
 * the returned id, clears cached challenges and budgets, and closes the fragment; on failure it
 * shows a message.
 */
package org.quaralix.financial40.fragments;

import android.app.DatePickerDialog;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import java.util.Date;

import org.quaralix.financial40.R;
import org.quaralix.financial40.models.Fin40Response;
import org.quaralix.financial40.models.budgetTracker.Fin40Budget;
import org.quaralix.financial40.models.budgetTracker.Fin40Budget.BudgetType;
import org.quaralix.financial40.models.budgetTracker.Fin40Transaction;
import org.quaralix.financial40.utils.BudgetSpinner;
import org.quaralix.financial40.utils.DebugModeLogger;
import org.quaralix.financial40.views.widgets.DateField;

public class BudgetTrackerTransactionFragment extends BudgetTrackerBaseFragment implements DatePickerDialog.OnDateSetListener, Button.OnClickListener, TextWatcher,
		BudgetSpinner.BudgetSpinnerListener
{
	/**
	 * Argument key for a serialized Fin40Transaction. When present, it decides whether the form
	 * adds or edits.
	 */
	public static final String KEY_TRANSACTION = "TransactionToEdit";

	/**
	 * Used only for the title and the category label, and passed to BudgetSpinner.
	 */
	private BudgetType budgetType = null;

	private DateField dateField;

	private EditText amountField;
	private EditText descField;
	private BudgetSpinner budgetSpinner;
	private Button saveButton;
	/**
	 * The same instance is edited in onClick and then saved, so a failed save keeps the copied
	 * values.
	 */
	private Fin40Transaction transaction = null;

	@Override
	protected void findBTData()
	{
		drawForm();
	}

	@Override
	protected int getLayoutId()
	{
		return R.layout.bt_add_transaction;
	}

	protected void drawForm()
	{
		// Default when the arguments give neither a transaction nor a budget type.
		budgetType = BudgetType.EXPENSE;
		Bundle b = getArguments();
		Date initDate = new Date();
		if (b != null)
		{
			transaction = getObject(b, KEY_TRANSACTION, Fin40Transaction.class);
			if (transaction == null)
			{
				// Read only when no transaction was passed; otherwise the type comes from the
				// transaction's budget.
				budgetType = BudgetType.valueOf(getArguments().getString(KEY_BUDGET_TYPE, budgetType.name()));
			}
		}
		if (transaction == null)
		{
			transaction = new Fin40Transaction();
			transaction.setDate(initDate);
		}
		else
		{
			// If the passed transaction has no budget, the exception is swallowed and budgetType
			// keeps its earlier value, EXPENSE.
			try
			{
				// A transactionDate of 0 or less leaves initDate at the current time.
				if (transaction.transactionDate > 0)
				{
					initDate = transaction.getDate();
				}
				budgetType = transaction.budget.budgetType;
			}
			catch (Exception e)
			{

			}
		}
		Spinner spinner = (Spinner) layoutRoot.findViewById(R.id.bt_transaction_category);
		saveButton = (Button) layoutRoot.findViewById(R.id.bt_transaction_save);
		budgetSpinner = new BudgetSpinner(spinner, activity, budgetType);
		descField = (EditText) layoutRoot.findViewById(R.id.bt_transaction_description);
		amountField = (EditText) layoutRoot.findViewById(R.id.bt_transaction_amount);
		makeMoneyField(amountField);
		dateField = (DateField) layoutRoot.findViewById(R.id.bt_transaction_date);
		TextView newCategory = (TextView) layoutRoot.findViewById(R.id.bt_new_category);
		// This check and the other "empty field" checks keep text already in a view from being
		// overwritten when the form is drawn again.
		if (dateField.getText() == null || dateField.getText().length() < 1)
		{
			dateField.setDate(initDate);
		}
		String transOrEdit = "Add";
		// A positive id marks a saved transaction, so the title reads "Edit"; a new one reads
		// "Add".
		if (transaction.id > 0)
		{
			transOrEdit = "Edit";
		}
		if (descField.getText().length() <= 0 && transaction.description != null)
		{
			descField.setText(transaction.description);
		}
		// Position 0 counts as no selection, so only then does the transaction's budget pick the
		// spinner item.
		if (spinner.getSelectedItemPosition() == 0 && transaction.budget != null)
		{
			budgetSpinner.setBudget(transaction.budget);
		}
		if (amountField.getText().length() <= 0 && 0.0 < transaction.amount)
		{
			amountField.setText(moneyFormat.format(transaction.amount));
		}
		((TextView) layoutRoot.findViewById(R.id.bt_transaction_title)).setText(transOrEdit + " " + budgetType);
		((TextView) layoutRoot.findViewById(R.id.bt_transaction_category_label)).setText(BudgetType.INCOME.equals(budgetType) ? "Income Source" : "Category");

		amountField.addTextChangedListener(this);
		dateField.addTextChangedListener(this);
		newCategory.setOnClickListener(budgetSpinner);
		budgetSpinner.setListener(this);
		saveButton.setOnClickListener(this);

		// Sets the save button's starting state from the prefilled values.
		checkFields();
	}

	private boolean canSave()
	{
		try
		{
			// Requires a selected budget with a positive id, a non-empty date, and an amount that
			// parses to more than zero. For example, "0" gives 0 and fails. Any parsing exception
			// also returns false.
			return budgetSpinner.selectedBudget != null && budgetSpinner.selectedBudget.id > 0 && amountField.getText().length() > 0 && dateField.getText().length() > 0
					&& getMoney(amountField.getText().toString()) > 0;

		}
		catch (Exception e)
		{
			return false;
		}
	}

	private void checkFields()
	{
		saveButton.setEnabled(canSave());
	}

	@Override
	public void afterTextChanged(Editable text)
	{
		checkFields();
	}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count, int after)
	{
	}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count)
	{
	}

	@Override
	public void onDateSet(DatePicker picker, int year, int month, int dayOfMonth)
	{
		checkFields();
	}

	@Override
	public void onClick(View view)
	{
		// Checked again because the click can come after the inputs have changed.
		if (canSave())
		{
			transaction.budget = budgetSpinner.selectedBudget;
			transaction.amount = getMoney(amountField.getText().toString());
			transaction.setDate(dateField.getTime());
			transaction.description = descField.getText().toString();
			activity.showLoading();
			makeDataSourceRequest(new DataSourceRequest()
			{
				private Fin40Response response;

				@Override
				public void doRequest()
				{
					// doRequest only stores the response; afterRequest reads it.
					response = getDataSource(Fin40Transaction.class).put(transaction);
				}

				@Override
				public void afterRequest()
				{
					String error = "There was an error saving this transaction. please try again";
					activity.hideLoading();
					if (response != null && !response.isFailed())
					{
						try
						{
							// The response title carries the new id. If it fails to parse, the
							// exception is logged and the error message below is shown instead.
							transaction.id = Long.parseLong(response.title);
							addTransaction(transaction);
							BudgetTrackerChallengesFragment.clearChallenges();
							clearBudgets();
							// Clearing the challenge and budget caches before closing makes other
							// screens reload totals that include this transaction.
							abortFragment("Transaction Saved");
							return;
						}
						catch (Exception ex)
						{
							DebugModeLogger.stacktrace(ex);
						}
					}
					// A non-empty server message replaces the default error text.
					if (response != null && response.message != null && !response.message.isEmpty())
					{
						error = response.message;
					}
					activity.showMessage(error);
				}
			});
		}
	}

	@Override
	public void onBudgetSelected(Fin40Budget budget)
	{
		checkFields();
	}
}
