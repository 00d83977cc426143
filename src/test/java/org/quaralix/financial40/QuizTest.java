/*
 * Robolectric tests of quiz taking, each started from a deep link: play lists the quizzes, play/1
 * and play/2 open one directly, and win opens the contest, which gates its quiz on an email. The
 * helpers look up views by id, press the Next control and resolve colours, so each test drives the
 * screen as a user would and then reads back the texts, enabled states and result colours. One
 * test swaps the data source used for submissions through the activity's static dataSourceFactory,
 * so its failure path runs without the server.
 */
package org.quaralix.financial40;

import android.os.Bundle;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.quaralix.financial40.activities.Fin40Activity;
import org.quaralix.financial40.fragments.QuizFragment;
import org.quaralix.financial40.managers.RestDataSource;
import org.quaralix.financial40.models.Fin40QuizSubmission;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class QuizTest {
    private static View view(Fin40Activity activity, int id) {
        return activity.findViewById(id);
    }

    private static void next(Fin40Activity activity) {
        App.tap(view(activity, R.id.quiz_nav_next_wrapper));
    }

    private static int color(Fin40Activity activity, int id) {
        // Resolves a colour resource so it can be compared with a TextView's current text colour.
        return activity.getResources().getColor(id);
    }

    @Test
    public void playListsTheQuizzesAndOpensTheTappedOne() {
        Fin40Activity activity = App.start("play");
        List<String> texts = App.texts(activity);
        // The list shows each quiz's title together with its description.
        assertTrue(texts.containsAll(Arrays.asList("Budgeting Basics", "Three questions on budgets", "Credit Check-Up")));

        App.tap(activity, "Credit Check-Up");
        assertTrue(App.shown(activity) instanceof QuizFragment);
        // The opened quiz shows its own title and its first question.
        assertTrue(App.texts(activity).containsAll(Arrays.asList("Quiz", "Credit Check-Up", "What affects a credit score the most?")));
    }

    @Test
    public void takingAQuizPagesThroughItsQuestionsAndShowsTheGradedResult() {
        Fin40Activity activity = App.start("play/1");
        // the intro page, without the navigation
        assertTrue(App.texts(activity).contains("Answer three questions about budgeting. Get two right to pass."));
        assertFalse(view(activity, R.id.quiz_navigation).isShown());
        // Tapping Start Quiz brings up the first question and the navigation.
        App.tap(activity, "Start Quiz");

        // Options are labelled A. to C., and 20% is one option of question 1.
        assertTrue(App.texts(activity).containsAll(Arrays.asList("1 of 3", "A.", "B.", "C.", "20%")));
        // Prev is disabled on the first question.
        assertFalse(view(activity, R.id.quiz_nav_prev_wrapper).isEnabled());
        // Next waits for an answer
        assertFalse(view(activity, R.id.quiz_nav_next_wrapper).isEnabled());
        App.tap(activity, "20%");
        assertTrue(view(activity, R.id.quiz_nav_next_wrapper).isEnabled());
        next(activity);
        // Question 2 is answered with Rent before going back, so both answers must survive the
        // round trip.
        App.tap(activity, "Rent");
        // back to the first question, its answer still chosen
        App.tap(view(activity, R.id.quiz_nav_prev_wrapper));
        // The chosen option is marked by activating its row, which is the text view's parent.
        assertTrue(((View) App.withText(activity, "20%").getParent()).isActivated());
        next(activity);
        // The first Next returns to question 2, and the second reaches question 3.
        next(activity);
        // On the last question the Next control reads Finish.
        assertTrue(App.texts(activity).containsAll(Arrays.asList("3 of 3", "Finish")));
        App.tap(activity, "One week");
        // Finish submits the answers, and the graded result replaces the questions.
        next(activity);

        TextView status = (TextView) view(activity, R.id.quiz_result_status);
        // Two right answers out of three meet the pass mark, so the status shows a pass in
        // dark_success.
        assertEquals("You passed!", status.getText().toString());
        assertEquals(color(activity, R.color.dark_success), status.getCurrentTextColor());
        List<String> texts = App.texts(activity);
        assertTrue(texts.contains("You answered 2 of 3 questions correctly."));
        // the recap of the wrong answer
        assertTrue(texts.containsAll(Arrays.asList("#3", "One week", "Three to six")));
        // The progress text is gone once the result replaces the questions.
        assertFalse(texts.contains("1 of 3"));
    }

    @Test
    public void aStandardQuizWithoutIntroStartsAtItsFirstQuestionAndShowsTitleAndMessageOnly() {
        // Without an intro, the quiz opens straight on its first question, 1 of 2.
        Fin40Activity activity = App.start("play/2");
        assertTrue(App.texts(activity).contains("1 of 2"));
        App.tap(activity, "Income");
        next(activity);
        App.tap(activity, "No");
        next(activity);

        List<String> texts = App.texts(activity);
        // One right answer out of two gives the Not quite title and the count message.
        assertTrue(texts.containsAll(Arrays.asList("Not quite", "You answered 1 of 2 questions correctly.")));
        // For this quiz the result hides the status line and the header of the answers recap.
        assertFalse(view(activity, R.id.quiz_result_status).isShown());
        assertFalse(view(activity, R.id.quiz_results_answers_header).isShown());
    }

    @Test
    public void aFailedSubmissionShowsTheError() {
        // dataSourceFactory is reached statically, and the primarySource for quiz submissions is
        // replaced after the quiz has loaded and before the answers are sent.
        Fin40Activity activity = App.start("play/2");
        // the submission goes to a port nothing listens on
        Fin40Activity.dataSourceFactory.getForClass(Fin40QuizSubmission.class).primarySource =
                new RestDataSource<Fin40QuizSubmission>(activity, Fin40QuizSubmission.class) {
                    @Override
                    public void setEndpointClass(Class klass) {
                        // The override ignores the class it is given and points urlString at port
                        // 1 of localhost, so the submit request cannot connect.
                        urlString = "http://localhost:1/api/quiz";
                    }
                };
        App.tap(activity, "Payment history");
        next(activity);
        App.tap(activity, "No");
        next(activity);
        // The failed submission is reported by this toast.
        assertEquals("There was an error getting your results, please try again", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void theContestTakesAValidEmailRemembersItAndGradesItsQuiz() {
        Fin40Activity activity = App.start("win");
        assertTrue(App.texts(activity).containsAll(Arrays.asList("Contest", "Save More Sweepstakes",
                "One entry per member. Must be 18 or older. The winner is drawn at the end of the month.")));
        TextView email = (TextView) view(activity, R.id.email);
        View start = App.withText(activity, "Start Quiz");
        // Start Quiz stays disabled while the email field is empty or holds text that is not an
        // address.
        assertFalse(start.isEnabled());
        email.setText("not an email");
        assertFalse(start.isEnabled());
        // nanoTime makes the address unique, so no earlier run's entry uses it.
        String address = "u" + System.nanoTime() + "@example.com";
        email.setText(address);
        assertTrue(start.isEnabled());
        ((CheckBox) view(activity, R.id.remember_me)).setChecked(true);
        // With remember me checked, the address is kept for the next start.
        App.tap(start);
        // state saved while the contest stays on screen, as when another app is looked at briefly
        App.shown(activity).onSaveInstanceState(new Bundle());

        // After the state save, the quiz still shows its first question.
        assertTrue(App.texts(activity).contains("1 of 2"));
        App.tap(activity, "Annual percentage yield");
        next(activity);
        App.tap(activity, "Certificate");
        next(activity);
        TextView status = (TextView) view(activity, R.id.quiz_result_status);
        // Both answers are right, so the entry is recorded and the status is shown in
        // dark_success.
        assertEquals("You're entered!", status.getText().toString());
        assertEquals(color(activity, R.color.dark_success), status.getCurrentTextColor());
        assertTrue(App.texts(activity).contains("You answered 2 of 2 questions correctly. Your entry has been recorded."));

        // next time the email is filled in; a wrong answer fails the entry
        activity = App.start("win");
        // The remembered address and the checked box are filled in on the fresh start.
        assertEquals(address, ((TextView) view(activity, R.id.email)).getText().toString());
        assertTrue(((CheckBox) view(activity, R.id.remember_me)).isChecked());
        App.tap(activity, "Start Quiz");
        // This first answer is wrong, so the entry fails.
        App.tap(activity, "Average payment year");
        next(activity);
        App.tap(activity, "Certificate");
        next(activity);
        status = (TextView) view(activity, R.id.quiz_result_status);
        assertEquals("Not entered", status.getText().toString());
        // A failed entry shows its status in dark_error, and the recap lists question 1 with the
        // chosen answer and the other one.
        assertEquals(color(activity, R.color.dark_error), status.getCurrentTextColor());
        assertTrue(App.texts(activity).containsAll(Arrays.asList("#1", "Average payment year", "Annual percentage yield")));
    }
}
