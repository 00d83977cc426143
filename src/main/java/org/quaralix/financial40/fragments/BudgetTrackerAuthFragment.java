package org.quaralix.financial40.fragments;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;

import org.quaralix.financial40.R;
import org.quaralix.financial40.activities.Fin40Activity;
import org.quaralix.financial40.models.Fin40Response;
import org.quaralix.financial40.models.PersistModel;
import org.quaralix.financial40.models.budgetTracker.Fin40Login;

/**
 * Base class for Budget Tracker login and registration
 */
public abstract class BudgetTrackerAuthFragment extends Fin40Fragment implements View.OnClickListener, TextWatcher {

    /**
     * Input elements/view for request values
     */
    protected EditText usernameField, passwordField;
    protected CheckBox rememberBox;
    protected Button submitButton;
    protected ViewGroup formRoot;
    protected PersistModel payload;

    /**
     * Return the layout id for the specific request type
     * @return The layout id to inflate
     */
    @Override
    protected abstract int getLayoutId();

    /**
     * Create the payload used in the data source request
     * @return The request values
     */
    protected abstract Fin40Login makePayload();

    @Override
    protected Pair<String, String> getToolbarTitle() {
        // The two strings are the parts of the toolbar title.
        return new Pair("Budget", "Tracker");
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        //load the view
        formRoot = (ViewGroup)inflater.inflate(getLayoutId(), container, false);

        //setup and return the layout
        setupFields();
        return formRoot;
    }


    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        activity.setTitleText(getToolbarTitle(), false);
    }

    /**
     * Get references to and set listeners on the required views
     */
    protected void setupFields(){
        usernameField = (EditText)formRoot.findViewById(R.id.bt_username);
        usernameField.addTextChangedListener(this);
        passwordField = (EditText)formRoot.findViewById(R.id.bt_password);
        passwordField.addTextChangedListener(this);
        submitButton = (Button)formRoot.findViewById(R.id.bt_auth_button);
        submitButton.setOnClickListener(this);
        rememberBox = (CheckBox)formRoot.findViewById(R.id.bt_remember);
    }

    @Override
    protected void restoreInstanceState(Bundle savedInstanceState) {
        //need to call this in case the fields were restored
        afterTextChanged(null);
    }

    @Override
    protected void findData() {
        //check that the fragment remains necessary
        if (activity.authToken != null) abortFragment(null);
    }

    /**
     * Construct the object to be used in the payload
     * @return The constructured payload
     */
    protected Fin40Login getPayload(){
        // The subclass picks the concrete payload type, and the shared fields are filled here. The
        // password goes into accessToken.
        Fin40Login payload = makePayload();
        payload.username = usernameField.getText().toString();
        payload.accessToken = passwordField.getText().toString();
        payload.rememberLogin = rememberBox.isChecked();
        return payload;
    }

    /**
     * Submit the data to the data source to place a request
     */
    protected void submitForm(){
        // Checked again here because submitForm can be called directly, not only from the enabled
        // button.
        if (isSubmittable()){
            //draw loading spinner
            activity.showLoading();
            makeDataSourceRequest(new DataSourceRequest() {
                private Fin40Response response;

                @Override
                public void doRequest() {
                    //get the payload and submit request
                    Fin40Login payload = getPayload();
                    // The data source is chosen by the payload's runtime class, so each subclass's
                    // payload type goes to its own source.
                    Class payloadType = payload.getClass();
                    response = getDataSource(payloadType).put(payload);
                }

                @Override
                public void afterRequest() {
                    //clear the loading spinner and pop up the toast
                    activity.hideLoading();
                    // The status must equal "success" exactly, with case mattering. The token is
                    // read from response.title.
                    if (response != null && "success".equals(response.status)){
                        activity.authToken = response.title;
                        //store access token if remember me is checked
                        if (rememberBox.isChecked())
                            activity.getPrefs().edit().putString(Fin40Activity.KEY_AUTHTOKEN, activity.authToken).commit();
                        abortFragment(null);
                    } else {
                        String message = "There was an authentication error. Please try again";
                        // The server message replaces the default whenever it is non-null, even if
                        // it is empty.
                        if (response != null && response.message != null) message = response.message;
                        activity.showMessage(message);
                    }
                }
            });
        }
    }

    /**
     * Listener on submit button push
     * @param v The push button view
     */
    @Override
    public void onClick(View v) {
        if (v == submitButton) submitForm();
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) { }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) { }

    /**
     * Check the submittable property and enable/disable the submit button accordingly
     * @param s
     */
    @Override
    public void afterTextChanged(Editable s) {
        // Called on every text change in either field, so the button always reflects the current
        // input.
        submitButton.setEnabled(isSubmittable());
    }

    /**
     * Calculate the present submittable property: True if both a username and password are present
     * @return The calculated property
     */
    protected boolean isSubmittable(){
        // The fields are null until setupFields runs. Any call before then reports the form as not
        // submittable.
        try {
            return usernameField.getText().length() > 0 && passwordField.getText().length() > 0;
        } catch (NullPointerException ignore){
            return false;
        }
    }

    @Override
    public String getMenuTitle() {
        return "Budget Tracker";
    }
}
