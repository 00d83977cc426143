/*
 * Runs a contest through the quiz screen: it loads the contest, treats the contest's embedded quiz
 * as the quiz, asks for an email on the intro page and submits a contest entry instead of a bare
 * quiz submission. The inherited quiz and quizSubmission fields point into contest and
 * contestSubmission, so answers picked on the question pages end up inside the entry that
 * submitQuiz sends. When the contest has no quiz, or its id is not positive, the start button
 * submits the entry directly.
 */
package org.quaralix.financial40.fragments;

import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Patterns;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import java.util.ArrayList;

import org.quaralix.financial40.R;
import org.quaralix.financial40.managers.CachedDataSource;
import org.quaralix.financial40.models.Fin40ContentStub;
import org.quaralix.financial40.models.Fin40Contest;
import org.quaralix.financial40.models.Fin40Quiz;
import org.quaralix.financial40.models.Fin40ContestSubmission;
import org.quaralix.financial40.models.Fin40QuizAnswer;
import org.quaralix.financial40.models.Fin40QuizSubmission;

public class WinFragment extends QuizFragment implements TextWatcher {

	public static final String KEY_CONTEST = "Contest";
	public static final String KEY_CONTEST_SUBMISSION = "ContestSubmission";

	private Fin40ContestSubmission contestSubmission;
	private Fin40Contest contest;
	private EditText emailField;

	protected void findData() {
		if(contest != null) {
			gotContest();
			return;
		}

		makeDataSourceRequest(new DataSourceRequest() {
				public void doRequest() {
					// The contest is looked up under the fixed key 0L rather than an id from the
					// arguments.
					contest = getDataSource(Fin40Contest.class).get(0L);
				}

				public void afterRequest() {
					if(contest == null)
						abortFragment("Contest not found");
					else
						gotContest();
				}
			});
	}

	protected void restoreInstanceState(Bundle savedInstanceState) {
		super.restoreInstanceState(savedInstanceState);

		// The parent restores its own keys first; quiz and quizSubmission are then pointed at the
		// objects inside the restored contest and entry, so each is shared rather than held as a
		// separate copy.
		contest = getObject(savedInstanceState, KEY_CONTEST, Fin40Contest.class);
		contestSubmission = getObject(savedInstanceState, KEY_CONTEST_SUBMISSION, Fin40ContestSubmission.class); 

		if(contest != null) {
			this.quiz = contest.quiz;
		}

		if(contestSubmission != null) {
			this.quizSubmission = contestSubmission.quiz;
		}
	}

	/**
	 * Clearing these before the parent saves keeps a single stored copy inside the contest
	 * objects. They are put back afterwards, as this instance may go on showing the quiz.
	 */
	public void onSaveInstanceState(Bundle outState) {
		putObject(outState, KEY_CONTEST_SUBMISSION, contestSubmission);
		putObject(outState, KEY_CONTEST, contest);
		Fin40QuizSubmission shownSubmission = quizSubmission;
		Fin40Quiz shownQuiz = quiz;
		quizSubmission = null;
		quiz = null;

		super.onSaveInstanceState(outState);
		quizSubmission = shownSubmission;
		quiz = shownQuiz;
	}

	private void gotContest() {
		this.quiz = contest.quiz;
		drawQuiz();
	}

	/**
	 * Never returns an empty string, so the intro page with the email field is shown instead of
	 * jumping to the first question.
	 */
	protected String getBeforeText() {
		String contestText = contest.beforeText;

		if(contestText == null || contestText.isEmpty())
			contestText = "Please tell us your email address";

		return contestText;
	}

	protected Fin40ContentStub getContent() {
		return contest;
	}

	/**
	 * The entry is created once; when the contest has a quiz, its submission is made here and
	 * linked into the entry, so the parent's startForm finds quizSubmission set and does not
	 * create another.
	 */
	protected void startForm() {
		if(contestSubmission == null) {
			contestSubmission = new Fin40ContestSubmission();
			contestSubmission.contestID = contest.id;

			if(contest.quiz != null) {				
				quizSubmission = new Fin40QuizSubmission();
				quizSubmission.quizID = contest.quiz.id;
				quizSubmission.answers = new ArrayList<Fin40QuizAnswer>();

				contestSubmission.quiz = quizSubmission;
			}
		}

		super.startForm();
	}

	protected void showBeforeText() {
		super.showBeforeText();

		// The email field, remember box and rules views come from the contest_before layout that
		// the parent has just inflated.
		emailField = (EditText)quizRoot.findViewById(R.id.email);
		String savedEmail = getPrefs().getString(PREF_EMAIL, "");

		// A remembered address pre-checks the remember box, and fills the field only when it is
		// empty.
		if(!savedEmail.isEmpty()) {
			if(emailField.getText().length() == 0)
				emailField.setText(savedEmail);

			CheckBox rememberEmail = (CheckBox)quizRoot.findViewById(R.id.remember_me);
			rememberEmail.setChecked(true);
		}

		// The listener is added after the prefill, so checkEmail is called at the end to set the
		// button for the prefilled text.
		emailField.addTextChangedListener(this);

		if(contest.contestRules != null && !contest.contestRules.isEmpty()) {
			TextView contestRules = (TextView)quizRoot.findViewById(R.id.contest_rules);
			contestRules.setText(contest.contestRules);
		} else {
			View rulesHeader = quizRoot.findViewById(R.id.contest_rules_header);
			rulesHeader.setVisibility(View.GONE);
		}
		String buttonText = "Enter Contest";

		// "Start Quiz" when there are questions to answer; otherwise the button enters the contest
		// at once.
		if(quiz != null) {
			buttonText = "Start Quiz";
		}

		startButton.setText(buttonText);
		checkEmail();
	}

	public void onClick(View v) {
		if(v == startButton) {
			// The email is copied into the entry on every start tap; it is written to preferences
			// only when the remember box is checked, and an unchecked box leaves any earlier saved
			// address in place.
			contestSubmission.email = emailField.getText().toString();

			CheckBox rememberEmail = (CheckBox)quizRoot.findViewById(R.id.remember_me);

			if(rememberEmail.isChecked()) 
				this.getPrefs().edit().putString(PREF_EMAIL, contestSubmission.email).commit();

			// A quiz with a positive id starts the question pages; otherwise the entry is sent
			// immediately.
			if(quiz != null && quiz.id > 0)
				showPage(0);
			else 
				submitQuiz();
		} else
			super.onClick(v);
	}

	/**
	 * Sends the whole contest entry, with its linked quiz submission, against the contest
	 * endpoint; a null response shows an error and leaves the page as it was.
	 */
	protected void submitQuiz() {
		makeDataSourceRequest(new DataSourceRequest() {
				public void doRequest() {
					@SuppressWarnings("unchecked")
					CachedDataSource dataSource = getDataSource(Fin40ContestSubmission.class);
					dataSource.primarySource.setEndpointClass(Fin40Contest.class);
					response = dataSource.put(contestSubmission);
				}
				public void afterRequest() {
					if(response == null)
						activity.showMessage("There was an error entering this contest. Please try again");
					else
						showResults();
				}

			});

	}

	protected void checkEmail() {
		startButton.setEnabled(Patterns.EMAIL_ADDRESS.matcher(emailField.getText()).matches());
	}

	public void afterTextChanged(Editable s) {
		checkEmail();
	}

	public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

	public void onTextChanged(CharSequence s, int start, int before, int count) {}

	/**
	 * Shares the contest rather than its quiz.
	 */
	public void onToolbarIconClicked() {
		activity.shareContent(contest);
	}

	public String getMenuTitle() {
        return "Win";
    }

	protected String getTitle() {
		return "Contest";
	}

	protected int beforeLayout() {
		return R.layout.contest_before;
	}
}
