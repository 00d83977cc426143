/*
 * Login form for the budget tracker, built on the shared auth fragment. It supplies an empty
 * Fin40Login payload and the login layout, and adds a signup button that opens the signup form.
 * Any other click goes to the base handler.
 */
package org.quaralix.financial40.fragments;

import android.view.View;
import android.widget.Button;
import android.widget.ImageView;

import org.quaralix.financial40.R;
import org.quaralix.financial40.models.budgetTracker.Fin40Login;

public class BudgetTrackerLoginFragment extends BudgetTrackerAuthFragment
{
	Button signupButton;

	@Override
	protected void setupFields()
	{
		super.setupFields();
		signupButton = (Button) formRoot.findViewById(R.id.bt_register_button);
		signupButton.setOnClickListener(this);
		// The logo image view is passed to setImageOrHide along with the budget tracker logo
		// string.
		setImageOrHide((ImageView) formRoot.findViewById(R.id.bt_icon), getString(R.string.logo_budget_tracker));
	}

	@Override
	protected Fin40Login makePayload()
	{
		return new Fin40Login();
	}

	@Override
	protected int getLayoutId()
	{
		return R.layout.bt_login;
	}

	@Override
	public void onClick(View v)
	{
		if (v == signupButton)
		{
			// Opens the signup form under the tag "BT_REGISTER".
			activity.showFragment(new BudgetTrackerSignupFragment(), "BT_REGISTER");
		}
		else
		{
			super.onClick(v);
		}
	}
}
