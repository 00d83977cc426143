/*
 * Shows one challenge and lets the user enrol in it with an expense budget. findBTData looks the
 * challenge up in the challenges cache by the id in the arguments, fetches it if it is absent, and
 * aborts with a message when it cannot be found. drawChallenge lays out the screen by status:
 * progress for an active challenge, a completion message for a passed one, and enrolment controls
 * for the others. Enrolment needs an already saved budget; after a successful put, the challenge
 * cache is cleared and findBTData runs again.
 */
package org.quaralix.financial40.fragments;

import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TextView;

import org.quaralix.financial40.R;
import org.quaralix.financial40.models.Fin40Response;
import org.quaralix.financial40.models.budgetTracker.Fin40Budget;
import org.quaralix.financial40.models.budgetTracker.Fin40Challenge;
import org.quaralix.financial40.utils.BudgetSpinner;

public class BudgetTrackerChallengeFragment extends BudgetTrackerBaseFragment implements View.OnClickListener, BudgetSpinner.BudgetSpinnerListener  {

    public static final String KEY_CHALLENGE_ID = "challengeId";
    protected Fin40Challenge challenge;
    private View categoryWrapper;
    private BudgetSpinner budgetSpinner;
    private Button startButton;

    private void notFound(){
        abortFragment("Challenge Not Found");
    }

    @Override
    protected void findBTData() {
        Bundle args = getArguments();
        if (args != null) {
            // -1 is used when no id was passed, and it goes through the same cache lookup and
            // request as any other id.
            final long id = args.getLong(KEY_CHALLENGE_ID, -1 );
            challenge  = BudgetTrackerChallengesFragment.getChallengeById(id);
            if( challenge == null ){
                makeDataSourceRequest(new DataSourceRequest(){
                    @Override
                    public void doRequest() { challenge =  getDataSource(Fin40Challenge.class).primarySource.get(id);                    }
                    @Override
                    public void afterRequest() {
                        if( challenge == null )
                            notFound();
                        else
                            drawChallenge();
                    }
                } );
                return;
            }
            drawChallenge();
            return;
        }
        // Without arguments there is no id to look up.
        notFound();
    }



    protected void drawChallenge() {
        layoutRoot.removeAllViews();
        getLayoutInflater().inflate(R.layout.fragment_challenge, layoutRoot,true);
        setImageOrHide((ImageView) layoutRoot.findViewById(R.id.bt_challenge_image),
                challenge.mediaUrl());

        categoryWrapper = layoutRoot.findViewById(R.id.bt_challenge_category_wrapper);

        TextView tagline = (TextView) layoutRoot.findViewById(R.id.bt_challenge_tagline);
        TextView points = (TextView) layoutRoot.findViewById(R.id.bt_challenge_points);
        TextView duration = (TextView) layoutRoot.findViewById(R.id.bt_challenge_duration);
        TextView category = (TextView) layoutRoot.findViewById(R.id.bt_challenge_category);

        TextView pointsLabel = (TextView) layoutRoot.findViewById(R.id.bt_challenge_points_label);
        TextView durationLabel = (TextView) layoutRoot.findViewById(R.id.bt_challenge_duration_label);

        TextView categoryIcon = (TextView) layoutRoot.findViewById(R.id.bt_challenge_category_icon);
        ProgressBar progress = (ProgressBar) layoutRoot.findViewById(R.id.bt_challenge_progress);

        ViewGroup info = (ViewGroup) layoutRoot.findViewById(R.id.bt_challenge_info);
        TextView howItWorks = (TextView) info.findViewById(R.id.bt_challenge_howitworks);
        TextView rules = (TextView) info.findViewById(R.id.bt_challenge_rules);
        View enroll = info.findViewById(R.id.bt_challenge_enroll);

        startButton = (Button) enroll.findViewById(R.id.bt_challenge_button);

        //budget spinner
        Spinner catSpinner = (Spinner)layoutRoot.findViewById(R.id.bt_transaction_category);
        // Limited to expense budgets; the challenge's current budget, if any, is preselected.
        budgetSpinner = new BudgetSpinner(catSpinner, activity, Fin40Budget.BudgetType.EXPENSE );
        budgetSpinner.setListener(this);
        if( challenge.budget != null )
            budgetSpinner.setBudget(challenge.budget);

        // The new-category button is handled by the BudgetSpinner itself.
        layoutRoot.findViewById(R.id.bt_new_category).setOnClickListener(budgetSpinner);

        View status = layoutRoot.findViewById(R.id.bt_challenge_status);
        TextView statusHeader = (TextView) layoutRoot.findViewById(R.id.bt_challenge_title);

        statusHeader.setText(challenge.label);
        points.setText("" + challenge.pointReward);

        rules.setText(challenge.rules);
        howItWorks.setText(challenge.description);

        // Black is applied to the tagline at the end unless a branch sets tagColor to 0.
        int tagColor = Color.BLACK;
        // A null status skips the switch, so neither the progress nor the enrolment controls are
        // set up.
        if (challenge.status != null)
            switch (challenge.status) {
                case ACTIVE:
                    progress.setVisibility(View.VISIBLE);
                    durationLabel.setText("Days Left:");
                    duration.setText("" + challenge.daysLeft);
                    if (challenge.budget != null) {//challenge has a budget
                        categoryWrapper.setVisibility( View.VISIBLE );
                        categoryWrapper.setOnClickListener( this );
                        category.setText(challenge.budget.label);
                        categoryIcon.setText(challenge.budget.iconString());
                        categoryIcon.setTextColor(challenge.budget.opaqueColor());
                    }
                    // Guards the division below: a total of 45 against a target of 60 gives
                    // progress 75, while any total above the target fills the secondary bar to 100
                    // instead.
                    if (challenge.target > .001){
                        if( challenge.total > challenge.target)
                            progress.setSecondaryProgress(100);
                        else
                            progress.setProgress((int)(challenge.total * 100 / challenge.target));
                    }
                    tagColor = 0;//keep the tagline's own color
                    break;
                case PASS:
                    pointsLabel.setText("Points Earned");
                    duration.setVisibility(View.GONE);
                    durationLabel.setVisibility(View.GONE);

                    tagline.setText("CONGRATULATIONS! YOU HAVE COMPLETED THE " + challenge.label.toUpperCase() + " CHALLENGE");
                    info.setVisibility(View.GONE);
                    status.setVisibility(View.VISIBLE);
                    break;
                case FAIL:
                    // FAIL replaces the tagline text and then shows the same enrolment controls as
                    // a challenge not yet started.
                    challenge.longTitle = "BETTER LUCK NEXT TIME.\nYou may restart this challenge to try again.";
                    //Fall through to enrollment
                default:
                    duration.setText(challenge.daysLeft + " days");
                    tagline.setText(challenge.longTitle);

                    enroll.setVisibility(View.VISIBLE);
                    startButton.setOnClickListener(this);
                    // Start stays disabled until a saved budget is picked.
                    checkFields();
                    break;
            }

        if (tagColor != 0)
            tagline.setTextColor(tagColor);
    }

    @Override
    public void onClick(View view) {
        if (view == categoryWrapper ) {
            // The wrapper is only made clickable for active challenges that have a budget; the id
            // check skips budgets with no server id.
            if( challenge.budget != null && 0 < challenge.budget.id )
                BudgetTrackerViewBudgetFragment.showBudget(activity, challenge.budget.id);
        }
        else if( view == startButton )
            enroll();
    }


    private boolean canSave() {
        return budgetSpinner.selectedBudget != null && 0 < budgetSpinner.selectedBudget.id;//can't save with a new category
    }

    /**
     * Called on each budget selection and after the enrolment controls are drawn, keeping Start in
     * step with canSave.
     */
    private void checkFields() {
        startButton.setEnabled( canSave() );
    }

    @Override
    public void onBudgetSelected(Fin40Budget b) { checkFields();   }


    private void enroll() {
        if( ! canSave() ) return;//shouldnt happen

        // Stored on the challenge before the request so that persistCopy carries the chosen
        // budget.
        challenge.budget =  budgetSpinner.selectedBudget;
        activity.showLoading();
        makeDataSourceRequest(new DataSourceRequest(){
            private Fin40Response response;

            @Override
            public void doRequest() {
                // This calls put on the data source itself rather than on its primarySource, as
                // the other saves do.
                response = getDataSource(Fin40Challenge.class).put(challenge.persistCopy());
            }

            @Override
            public void afterRequest() {
                activity.hideLoading();
                String message = "There was an error signing up for this challenge. Please check your internet connection and try again.";
                if( response == null || response.isFailed() ) {
                    // When response is null, reading its message throws and the catch keeps the
                    // default text; an empty message also keeps the default.
                    try{ if( ! response.message.isEmpty()) message = response.message;  }
                    catch(Exception e) { }
                    activity.showMessage( message );
                }
                else {
                    BudgetTrackerChallengesFragment.clearChallenges(); //force a refresh, cached challenges hold their status
                    // Runs the lookup again from the start, so drawChallenge shows the challenge
                    // as the data source now reports it.
                    findBTData();
                }
            }
        });
    }
}
