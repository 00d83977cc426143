package org.quaralix.financial40.fragments;

import android.os.Bundle;
import android.widget.ListView;

import java.util.List;

import org.quaralix.financial40.R;
import org.quaralix.financial40.adapters.ContentStubAdapter;
import org.quaralix.financial40.managers.CachedDataSource;
import org.quaralix.financial40.models.Fin40Quiz;
import org.quaralix.financial40.models.Fin40QuizStub;

/**
 * A UI fragment which displays a list of quizzes with Fin40Fragment's flexible
 * data source methods. Extends Fin40Fragment and provides quiz stubs to a
 * ContentStubAdapter.
 */
public class PlayFragment extends Fin40Fragment {

    List<Fin40QuizStub> quizList;
    private static final String KEY_QUIZ_LIST = "QuizList";
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // restoreInstanceState reads this list back.
        putObjectList(outState, KEY_QUIZ_LIST, quizList);
    }

    @Override
    protected void restoreInstanceState(Bundle savedInstanceState) {
        quizList = getObjectList(savedInstanceState, KEY_QUIZ_LIST, Fin40QuizStub.class);
    }

    /**
     * Pull quizzes from the data source with the fin40 cached source.
     */
    @Override
    protected void findData() {
        // An empty list counts as not loaded and is fetched again.
        if (quizList == null || quizList.isEmpty()) {
            makeDataSourceRequest(new DataSourceRequest() {

                @Override
                public void doRequest() {
                    CachedDataSource<Fin40QuizStub> dataSource = getDataSource(Fin40QuizStub.class);
                    // Requests go to the Fin40Quiz endpoint, while results are read as
                    // Fin40QuizStub.
                    dataSource.primarySource.setEndpointClass(Fin40Quiz.class);
                    quizList = dataSource.getList(0, 0);
                }

                @Override
                public void afterRequest() {
                    // display the quizzes, or abort if none were found
                    if (quizList == null || quizList.isEmpty()) {
                        // A null or empty result aborts the fragment instead of drawing an empty
                        // list.
                        abortFragment("No Quizzes Found");
                    } else {
                        drawQuizList();
                    }
                }
            });
        } else {
            // display previously loaded quizzes
            drawQuizList();
        }
    }

    public void drawQuizList() {
        layoutRoot.removeAllViews();
        // Replaces whatever content was previously shown in layoutRoot.
        getLayoutInflater().inflate(R.layout.fragment_quizzes, layoutRoot, true);
        ListView quizListView = (ListView) layoutRoot.findViewById(R.id.quiz_list);
        new ContentStubAdapter(activity, quizListView,
                R.layout.story_preview, quizList);
    }
    /**
     * Get a menu title for the navigation drawer. Required for fragments
     * displaying in the drawer.
     * @return the menu title
     */
    @Override
    public String getMenuTitle() {
        return "Play";
    }
}
