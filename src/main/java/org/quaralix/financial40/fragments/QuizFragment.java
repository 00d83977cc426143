/*
 * Shows a quiz as a paged form: an optional intro page, one page per question with tappable
 * answers, then a results page built from the server's response. findData loads the quiz or reuses
 * a restored one, drawQuiz builds the frame and navigation, and startForm then showPage move
 * between pages using curPage, where -1 means the intro or results page. Picked answers are kept
 * in quizSubmission.answers at the index of their question, and checkNav uses that list to allow
 * Next. Going past the last question calls submitQuiz, whose response switches the view to
 * showResults; saved state keeps quiz, submission, response and page so the same screen can be
 * rebuilt.
 */
package org.quaralix.financial40.fragments;

import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.squareup.picasso.Picasso;

import java.util.ArrayList;

import org.quaralix.financial40.R;
import org.quaralix.financial40.activities.Fin40Activity;
import org.quaralix.financial40.managers.CachedDataSource;
import org.quaralix.financial40.models.Fin40ContentStub;
import org.quaralix.financial40.models.Fin40Quiz;
import org.quaralix.financial40.models.Fin40QuizAnswer;
import org.quaralix.financial40.models.Fin40QuizQuestion;
import org.quaralix.financial40.models.Fin40QuizSubmission;
import org.quaralix.financial40.models.Fin40Response;
import org.quaralix.financial40.views.widgets.ImageOverlay;

public class QuizFragment extends Fin40Fragment implements View.OnClickListener, Fin40Activity.ToolbarIconListener {

	/**
	 * Keys for the saved-state bundle, except KEY_QUIZ_ID, which showQuiz puts in the fragment
	 * arguments and findData reads back.
	 */
	public static final String KEY_QUIZ = "QuizJson";
    public static final String KEY_QUIZ_ID = "QuizID";
	public static final String KEY_QUIZ_SUBMISSION = "QuizSubmission";
	private static final String KEY_QUIZ_PAGE = "QuizPage";
	protected static final String KEY_RESPONSE = "QuizResponse";

	protected Fin40Quiz quiz;
	protected Fin40QuizSubmission quizSubmission;
	protected Fin40Response  response;
	protected ViewGroup quizRoot;

	protected TextView nav_status;
   protected Button startButton, submitButton;
   protected View navRoot, nextButton, prevButton;
	protected TextView nextText;

	/**
	 * -1 stands for the intro or results page, where checkNav hides the navigation; 0 and up index
	 * quiz.questions.
	 */
	protected int curPage = -1;

	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		putObject(outState, KEY_QUIZ, quiz);
		putObject(outState, KEY_QUIZ_SUBMISSION, quizSubmission);
		putObject(outState, KEY_RESPONSE, response);
		outState.putInt(KEY_QUIZ_PAGE, curPage);
	}

	protected void restoreInstanceState(Bundle savedInstanceState) {
		quiz = getObject(savedInstanceState, KEY_QUIZ, Fin40Quiz.class);
		quizSubmission = getObject(savedInstanceState, KEY_QUIZ_SUBMISSION, Fin40QuizSubmission.class);
		response = getObject(savedInstanceState, KEY_RESPONSE, Fin40Response.class);
		// A bundle without the page key yields -1, so startForm opens on the intro page.
		curPage = savedInstanceState.getInt(KEY_QUIZ_PAGE, -1);
	}

	public void notFound() {
		abortFragment("Quiz not found");
	}

	/**
	 * A quiz restored from saved state is drawn at once without a new fetch.
	 */
	protected void findData() {
		if(quiz != null) {
			drawQuiz();
			return;
		}
        Bundle args = getArguments();
        if (args == null) {
            notFound();
            return;
        }
		// A missing id reads as 0, which is then looked up like any other id.
		final long quizId = args.getLong(KEY_QUIZ_ID, 0);

        makeDataSourceRequest(new DataSourceRequest() {
				public void doRequest() {
					quiz = getDataSource(Fin40Quiz.class).get(quizId);
				}

				// Runs after doRequest has stored its result in the quiz field; a null result
				// aborts the fragment instead of drawing.
				public void afterRequest() {
					if(quiz == null)
						notFound();
					else
						drawQuiz();
				}
			});
    }

	/**
	 * Subclasses return their own content here so the header image and subtitle come from it
	 * instead of the quiz.
	 */
	protected Fin40ContentStub getContent() {
		return quiz;
	}

	/**
	 * Rebuilds the whole screen from scratch, so it can run again after a restore; the stored
	 * response decides whether the results or the form is shown.
	 */
	protected void drawQuiz() {

		layoutRoot.removeAllViews();

		Fin40ContentStub content = getContent();

		getLayoutInflater().inflate(R.layout.fragment_quiz, layoutRoot, true);

		quizRoot = (ViewGroup)layoutRoot.findViewById(R.id.quiz_content);

		ImageOverlay overlay = (ImageOverlay)layoutRoot.findViewById(R.id.quiz_overlay);
		overlay.setTitleText(getTitle());
		overlay.setSubtitleText(content.title);
		Picasso.with(activity).load(content.mediaUrl()).into(overlay.imageView);

		navRoot = layoutRoot.findViewById(R.id.quiz_navigation);

		prevButton = navRoot.findViewById(R.id.quiz_nav_prev_wrapper);
		nextButton = navRoot.findViewById(R.id.quiz_nav_next_wrapper);
		nextText = (TextView)navRoot.findViewById(R.id.quiz_nav_next);

		nextButton.setOnClickListener(this);
		prevButton.setOnClickListener(this);

		nav_status = (TextView)navRoot.findViewById(R.id.quiz_nav_current);

		if(response != null) {
			showResults();
		} else {
			startForm();
		}
	}

	/**
	 * The submission is created only once, so a restored one keeps its answers; the list's
	 * capacity is the question count but it starts empty and fills as answers are picked.
	 * showPage(curPage) then reopens the page that was current, or the intro when curPage is -1.
	 */
	protected void startForm() {
		if(quizSubmission == null && quiz != null) {
			quizSubmission = new Fin40QuizSubmission();
			quizSubmission.quizID = quiz.id;
			quizSubmission.answers = new ArrayList<Fin40QuizAnswer>(quiz.questions.size());
		}
		showPage(curPage);
	}

	protected String getBeforeText() {
		return quiz.beforeText;
	}

	protected int beforeLayout() {
		return R.layout.quiz_before;
	}

	/**
	 * A null or empty intro text skips straight to the first question.
	 */
	protected void showBeforeText() {
		String beforeText = getBeforeText();

		if(beforeText == null || beforeText.isEmpty()) {
			showPage(0);
			return;
		}
		curPage = -1;

		quizRoot.removeAllViews();
		View beforeText_container =getLayoutInflater().inflate(beforeLayout(),quizRoot, false);

		startButton = (Button)beforeText_container.findViewById(R.id.quiz_button);

		TextView quiz_text =(TextView)beforeText_container.findViewById(R.id.quiz_text);
		quiz_text.setText(beforeText);
		startButton.setOnClickListener(this);

		quizRoot.addView(beforeText_container);
		// curPage was set to -1 above, so this call hides the navigation on the intro page.
		checkNav();
	}

	//submitting the quiz. 
	protected void submitQuiz() {
		// The submission goes through the quiz submission data source; on a null response the user
		// gets a message and the current question page stays shown, so Finish can be tapped again.
		makeDataSourceRequest(new DataSourceRequest() {
				public void doRequest() {
					@SuppressWarnings("unchecked")
					CachedDataSource dataSource = getDataSource(Fin40QuizSubmission.class);
					// The submission is put against the quiz endpoint.
					dataSource.primarySource.setEndpointClass(Fin40Quiz.class);
					response = dataSource.put(quizSubmission);
				}
				public void afterRequest() {
					if(response == null) {
						activity.showMessage("There was an error getting your results, please try again");
					} else
						showResults();
				}
			});

	}

	/**
	 * curPage is set to -1 before checkNav so the navigation is hidden on the results page.
	 */
	protected void showResults() {
		curPage = -1;
		checkNav();
		quizRoot.removeAllViews();

		ViewGroup resultLayout = (ViewGroup)getLayoutInflater().inflate(R.layout.quiz_result, quizRoot, false);

		TextView statusLabel = (TextView)resultLayout.findViewById(R.id.quiz_result_status);
		TextView title = (TextView)resultLayout.findViewById(R.id.quiz_result_title);
		TextView message = (TextView)resultLayout.findViewById(R.id.quiz_result_message);

		String titleText = response.title;
		String messageText = response.message;

		String statusText = null;

		// For "standard_multiple" quizzes the response title moves to the status label, coloured
		// by response.status ("pass", "fail", or black for anything else), and the title view is
		// given null; other quiz types show only title and message.
		if(quiz != null && "standard_multiple".equals(quiz.type)) {
			statusText = response.title;
			titleText = null;
			int color;

			switch(response.status) {
				case "pass":
					color = getResources().getColor(R.color.dark_success);
					break;
				case "fail":
					color = getResources().getColor(R.color.dark_error);
					break;
				default:
					color = Color.BLACK;
					break;
			}
			statusLabel.setTextColor(color);

			// The recap header is made visible only when there is at least one recap entry; each
			// entry adds one row after the existing result views with number, question, given
			// answer and correct answer.
			if(response.recap != null && !response.recap.isEmpty()) {
				View recapHeader = resultLayout.findViewById(R.id.quiz_results_answers_header);
				recapHeader.setVisibility(View.VISIBLE);

				for(Fin40Response.QuizCorrectAnswer recap:response.recap) {
					View recapView = getLayoutInflater().inflate(R.layout.quiz_result_answer, resultLayout, false);

					((TextView)recapView.findViewById(R.id.quiz_recap_number)).setText("#"+recap.question_number);
					((TextView)recapView.findViewById(R.id.quiz_recap_question)).setText(recap.question_text);
					((TextView)recapView.findViewById(R.id.quiz_recap_wrong)).setText(recap.your_answer);
					((TextView)recapView.findViewById(R.id.quiz_recap_right)).setText(recap.correct_answer);

					resultLayout.addView(recapView);
				}
			}
		}

		setTextOrHide(title, titleText);
		setTextOrHide(statusLabel, statusText);
		setTextOrHide(message, messageText);
		quizRoot.addView(resultLayout);
	}

	/**
	 * Example with 5 questions: on curPage 1 with 1 stored answer, Next is disabled (1 <= 0 is
	 * false) until an answer is picked and the count becomes 2; on curPage 4 the label reads
	 * "Finish" and the status "5 of 5". Prev is disabled only on the first question.
	 */
	protected void checkNav() {
		if(curPage < 0) {
			navRoot.setVisibility(View.GONE);
			return;
		}
		navRoot.setVisibility(View.VISIBLE);
		int totalQuestions = quiz.questions.size();
		int answerCount = quizSubmission.answers.size();

		boolean hasPrev = curPage > 0;
		boolean hasNext = curPage <= (answerCount - 1);

		nextText.setText(curPage < totalQuestions - 1 ? "Next" : "Finish");

		prevButton.setEnabled(hasPrev);
		nextButton.setEnabled(hasNext);
		nav_status.setText((curPage + 1) + " of " + totalQuestions);
	}

	/**
	 * Negative pages go to the intro and pages past the last question submit, so Finish on the
	 * last page and Prev on the first question both go through this method.
	 */
	protected void showPage(int page) {
		if(page < 0) {
			showBeforeText();
			return;
		}
		if(page >= quiz.questions.size()) 
		{
			submitQuiz();
			return;
		}
		curPage = page;

		Fin40QuizQuestion question = quiz.questions.get(curPage);

		LayoutInflater inflater = getLayoutInflater();

		quizRoot.removeAllViews();

		inflater.inflate(R.layout.quiz_question, quizRoot, true);

		ViewGroup questionContainer = (ViewGroup)quizRoot.findViewById(R.id.quiz_question_wrapper);

		TextView questionNumber = (TextView)quizRoot.findViewById(R.id.quiz_question_number);
		TextView questionText = (TextView)quizRoot.findViewById(R.id.quiz_question_text);

		questionNumber.setText((curPage + 1) +".");
		questionText.setText(question.question);

		// The previous page's views are gone, so the highlight is reset and set again only if this
		// question's answer is already in the submission.
		selectedAnswer = null;

		for(int i = 0; i < question.answers.size(); i++ ) {
			Fin40QuizAnswer answer = question.answers.get(i);
			View answerLayout = inflater.inflate(R.layout.quiz_answer, questionContainer, false);

			TextView answerNumber = (TextView)answerLayout.findViewById(R.id.quiz_answer_letter);
			TextView answerText = (TextView)answerLayout.findViewById(R.id.quiz_answer_text);

			// letters A, B, C... for the answers
			answerNumber.setText(((char)(i+65)) + ".");
			answerText.setText(answer.answer);

			// indexOf compares with the answer's equals, so an answer chosen earlier is shown
			// activated when the page is revisited.
			if(quizSubmission.answers.indexOf(answer) > -1) {
				selectedAnswer = answerLayout;
				answerLayout.setActivated(true);
			}

			// The tag carries the answer object so onClick can recognise answer rows and store
			// what they hold.
			answerLayout.setTag(answer);

			answerLayout.setOnClickListener(this);

			questionContainer.addView(answerLayout);
		}

		checkNav();

	}

	@Override
	public void onClick(View v) {

		if(v == startButton) {
			showPage(0);
		}
		if(v == prevButton) {
			showPage(curPage - 1);
		} else if(v == nextButton) {
			showPage(curPage + 1);
		} else if(v.getTag() instanceof Fin40QuizAnswer) {
			// Next stays disabled until the current page has an answer, so the list fills in
			// question order: an answer already stored at curPage is removed and replaced,
			// otherwise the new one is appended. Example: on page 2 with 2 answers the add at
			// index 2 appends; tapping another answer then removes index 2 and inserts the new one
			// there.
			if(quizSubmission.answers.size() > curPage) {
				if(selectedAnswer != null)
					selectedAnswer.setActivated(false);

				quizSubmission.answers.remove(curPage);
			}
			v.setActivated(true);
			quizSubmission.answers.add(curPage, (Fin40QuizAnswer)v.getTag());
			selectedAnswer = v;

			checkNav();
		}
	}
	/**
	 * View of the highlighted answer on the current page, cleared by showPage and used by onClick
	 * to unhighlight it when another answer is picked.
	 */
	private View selectedAnswer;

	/**
	 * Builds the fragment with only the quiz id as argument and shows it under a tag made from
	 * that id, e.g. "Quiz_12".
	 */
	public static void showQuiz(Fin40Activity activity, long quizId) {
		QuizFragment fragment = new QuizFragment();

		Bundle args = new Bundle();

		args.putLong(KEY_QUIZ_ID, quizId);

		fragment.setArguments(args);

		activity.showFragment(fragment, "Quiz_" + quizId);
	}

	public String getMenuTitle() {
        return "Play";
    }

	public int getToolbarIconColor() {
		return getResources().getColor(R.color.dark_gray);
	}

	/**
	 * Shares the quiz when the share icon from getToolbarIcon is tapped.
	 */
	public void onToolbarIconClicked() {
		activity.shareContent(quiz);
	}

	public int getToolbarIcon() {
		return R.string.icon_share;
	}

	protected String getTitle() {
		return "Quiz";
	}
}
