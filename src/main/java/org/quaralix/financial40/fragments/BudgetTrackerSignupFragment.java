/*
 * Signup form for the budget tracker, built on the shared auth fragment. It adds email, name,
 * password confirmation and error fields, and sends a Fin40User payload. isSubmittable first asks
 * the base and requires all three extra fields to be non-empty. Only then does validateSignup run,
 * and its message goes into the error view. The fragment also listens for text changes on the
 * extra fields.
 */
package org.quaralix.financial40.fragments;

import android.util.Patterns;
import android.widget.TextView;

import org.quaralix.financial40.R;
import org.quaralix.financial40.models.budgetTracker.Fin40User;

public class BudgetTrackerSignupFragment extends BudgetTrackerAuthFragment
{

	protected TextView emailField;
	protected TextView nameField;
	protected TextView errorField;
	protected TextView passwordConfirmField;

	@Override
	protected Fin40User makePayload()
	{
		return new Fin40User();
	}

	@Override
	protected Fin40User getPayload()
	{
		// The cast works only because makePayload here returns a Fin40User. The base fills its own
		// fields first, then email and name are added.
		Fin40User user = (Fin40User) super.getPayload();
		user.email = emailField.getText().toString();
		user.name = nameField.getText().toString();
		return user;
	}

	@Override
	protected int getLayoutId()
	{
		return R.layout.bt_register;
	}

	@Override
	protected boolean isSubmittable()
	{
		// The error message is only shown once every required field has been filled in
		String error = null;
		boolean submittable = false;
		try
		{
			// If the base check fails or any extra field is empty, error stays null and the error
			// view is hidden.
			if (super.isSubmittable() && nameField.getText().length() != 0 && passwordConfirmField.getText().length() != 0 && emailField.getText().length() != 0)
			{
				error = validateSignup();
				submittable = error == null;
			}
		}
		catch (Exception e)
		{
			// Any exception clears the error and blocks submission, so a failed check never leaves
			// a stale message.
			error = null;
			submittable = false;
		}
		finally
		{
			// Runs on every path, so each check either updates the error view or hides it.
			setTextOrHide(errorField, error);
		}
		return submittable;
	}

	/**
	 * Returns the first failing message, or null when the input is valid. The email format is
	 * checked before the passwords are compared, so a bad email hides a password mismatch.
	 */
	private String validateSignup()
	{
		boolean validEmail = Patterns.EMAIL_ADDRESS.matcher(emailField.getText()).matches();
		if (!validEmail)
		{
			return "Invalid email address";
		}
		boolean validPasswordConfirm = passwordField.getText().toString().equals(passwordConfirmField.getText().toString());
		if (!validPasswordConfirm)
		{
			return "Passwords do not match";
		}
		return null;
	}

	@Override
	protected void setupFields()
	{
		super.setupFields();
		emailField = (TextView) formRoot.findViewById(R.id.bt_email);
		nameField = (TextView) formRoot.findViewById(R.id.bt_name);
		passwordConfirmField = (TextView) formRoot.findViewById(R.id.bt_confirm_password);
		errorField = (TextView) formRoot.findViewById(R.id.register_error);
		// Text changes in these fields reach this fragment as the TextWatcher, just like the
		// fields the base sets up.
		emailField.addTextChangedListener(this);
		nameField.addTextChangedListener(this);
		passwordConfirmField.addTextChangedListener(this);
	}
}
