/*
 * Lets the user send a question with an email address; drawBottom rebuilds the bottom area as
 * either an entry form or an after-submit view, depending on the asked flag. The form's text
 * watchers enable submit only for a valid email plus a non-empty question. A click copies the text
 * into one shared Fin40QuestionSubmission, shows a loading view and puts it to the primary data
 * source. The request's result sets asked, and afterRequest redraws the bottom, refilling the form
 * and showing an error when the submit failed.
 */
package org.quaralix.financial40.fragments;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import com.squareup.picasso.Picasso;

import org.quaralix.financial40.R;
import org.quaralix.financial40.activities.Fin40Activity;
import org.quaralix.financial40.models.Fin40QuestionSubmission;
import org.quaralix.financial40.models.Fin40Response;
import org.quaralix.financial40.utils.DebugModeLogger;

/**
 * Screen to allow a user to submit a question to an expert
 */
public class AskFragment extends Fin40Fragment implements TextWatcher, View.OnClickListener {

    public static final String KEY_ASKED = "asked";
    /**
     * Kept through recreation under KEY_ASKED, so a user who already asked sees the after view
     * again instead of a blank form.
     */
    private boolean asked = false;

    private Fin40QuestionSubmission question;
    private TextView emailText,  questionText, box;
    private ViewGroup bottomGroup;
    private CheckBox rememberBox;
    private Button submitButton;

    @Override
    public View onCreateView(final LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        //load the view
        super.onCreateView(inflater, container, savedInstanceState);
        layoutRoot = (ViewGroup)inflater.inflate(R.layout.fragment_ask, container, false);

        //Set the background fader images
        Picasso.with(activity).load("file:///android_asset/images/molly.png").into((ImageView)layoutRoot.findViewById(R.id.molly_background));
        Picasso.with(activity).load("file:///android_asset/images/professor_day.png").into((ImageView)layoutRoot.findViewById(R.id.professor_day_background));

        bottomGroup = (ViewGroup)layoutRoot.findViewById(R.id.ask_bottom);
        // One submission object is created per view and reused across retries; onClick overwrites
        // its email and question before each put.
        question = new Fin40QuestionSubmission();
        box = (TextView)layoutRoot.findViewById(R.id.ask_box);
        return layoutRoot;
    }

    @Override
    protected void restoreInstanceState(@Nullable Bundle savedInstanceState) {
        // Bundle.getBoolean gives false when the key is missing, which leads back to the form.
        asked = savedInstanceState.getBoolean(KEY_ASKED);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putBoolean(KEY_ASKED, asked);
    }

    @Override
    protected void findData() {
        drawBottom();
    }

    /**
     * Draw the bottom portion of the page that contains the entry field,
     * main content and/or after-submit toast
     */
    private void drawBottom(){
        bottomGroup.removeAllViews();

        LayoutInflater layoutInflater = getLayoutInflater(null);

        if (asked) { //user has already submitted question
            //inflate the 'successfully posted' view
            box.setText(getResources().getString(R.string.ask_box_after));
            layoutInflater.inflate(R.layout.ask_expert_after, bottomGroup, true);
        }
        else { //user has not posted question
            //inflate the 'post question' view
            box.setText(getResources().getString(R.string.ask_box_before));
            // Inflated without attaching and then added by hand, so questionForm is the form
            // itself and its fields can be looked up on it; attaching would return bottomGroup
            // instead.
            View questionForm = layoutInflater.inflate(R.layout.ask_expert_question, bottomGroup, false);
            bottomGroup.addView(questionForm);

            //init items from the view
            emailText = (TextView)questionForm.findViewById(R.id.email);
            questionText = (TextView)questionForm.findViewById(R.id.question);
            rememberBox = (CheckBox)questionForm.findViewById(R.id.remember_me);

            //autofill email if present and valid
            String email = getPrefs().getString(PREF_EMAIL, null);
            // A stored address is reused only if it still matches the email pattern, and the
            // remember box is ticked to match.
            if (email != null && android.util.Patterns.EMAIL_ADDRESS.matcher(email).matches()) {
                emailText.setText(email);
                rememberBox.setChecked(true);
            }

            submitButton = (Button)questionForm.findViewById(R.id.submit);
            submitButton.setOnClickListener(this);

            // Both fields use this fragment as watcher, so any edit re-runs afterTextChanged; the
            // fields are new objects each time drawBottom builds the form.
            emailText.addTextChangedListener(this);
            questionText.addTextChangedListener(this);

            //init the submit button
            afterTextChanged(null);
        }
    }

    /**
     * Listener on the enabled principal of the submit button
     * Necessitates that there is at least text entered in the question and a valid email
     */
    @Override
    public void afterTextChanged(Editable s) {
        //check for proper text of edittexts
        CharSequence email = emailText.getText();
        boolean emailEmpty = email == null || email.length() == 0;
        // An empty email counts as valid here so a blank field keeps the normal gray background;
        // emptiness still disables submit below.
        boolean emailValid = emailEmpty || android.util.Patterns.EMAIL_ADDRESS.matcher(email).matches();

        int color = getResources().getColor(emailValid ? R.color.light_gray : R.color.light_error);
        emailText.setBackgroundColor(color);

        boolean enabled = !emailEmpty && emailValid && questionText.getText().length() > 0;

        submitButton.setEnabled(enabled);
    }

    @Override
    public void onClick(View view) {
        DebugModeLogger.log("ASK EXPERT", "Onclick Called");
        if (view == submitButton && submitButton.isEnabled()){
            bottomGroup.removeAllViews();
            getLayoutInflater(null).inflate(R.layout.fragment_loading, bottomGroup, true);

            question.email = emailText.getText().toString();
            question.question = questionText.getText().toString();

            //store email if 'remember' selected
            if (rememberBox.isChecked()) getPrefs().edit().putString(PREF_EMAIL, question.email).commit();

            makeDataSourceRequest(new DataSourceRequest() {
                private String error = "There was an error submitting your question. Please try again";

                @Override
                public void doRequest() {
                    //submit the question
                    Fin40Response response = Fin40Activity.dataSourceFactory.primaryFactory.getForClass(Fin40QuestionSubmission.class).put(question);

                    //set success flag
                    asked = false;
                    if (response != null) {
                        // The status match ignores case; any other status keeps asked false and
                        // replaces the default error only when the response carries a non-empty
                        // message, and a null response keeps the default.
                        if ("success".equalsIgnoreCase(response.status)) asked = true;
                        else if (response.message != null && !response.message.isEmpty()) error = response.message;
                    }
                }

                @Override
                public void afterRequest() {
                    drawBottom();
                    if (!asked) {
                        // drawBottom built new, empty fields, so the typed values are put back
                        // from the submission; setText fires the watchers, which re-enables
                        // submit.
                        emailText.setText(question.email);
                        questionText.setText(question.question);
                        activity.showMessage(error);
                    }
                }
            });

        }
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) { }

    @Override
    public String getMenuTitle() {
        return "Ask";
    }
}
