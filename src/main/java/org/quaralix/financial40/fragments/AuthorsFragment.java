/*
 * Lists every author with a byline and an HTML bio. The author list comes from a cached data
 * source that is refreshed on creation and again before each load. It is also kept in the saved
 * state as a Gson string, so a recreated fragment can draw without a new request. findData draws
 * from a list already held or loads one first, and drawAuthors rebuilds the whole layout from
 * authorList each time.
 */
package org.quaralix.financial40.fragments;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.squareup.picasso.Picasso;

import java.util.List;

import org.quaralix.financial40.R;
import org.quaralix.financial40.activities.Fin40Activity;
import org.quaralix.financial40.managers.CachedDataSource;
import org.quaralix.financial40.managers.GsonDataSerializer;
import org.quaralix.financial40.models.Fin40Author;
import org.quaralix.financial40.views.widgets.ByLine;

/**
 * Fragment to display all authors and their bios
 */
public class AuthorsFragment extends Fin40Fragment {

    /**
     * Bundle key under which the serialized author list is saved and restored.
     */
    public static final String LIST_KEY = "Authors";

    /**
     * Authors loaded from {@link #dataSource}
     */
    List<Fin40Author> authorList;

    /**
     * Cached data source for authors
     */
    CachedDataSource<Fin40Author> dataSource;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        dataSource = Fin40Activity.dataSourceFactory.getForClass(Fin40Author.class);
        refreshCache(dataSource);
    }

    @Override
    protected void restoreInstanceState(Bundle savedInstanceState) {
        //restore the authors list if present
        String authorsString = savedInstanceState.getString(LIST_KEY);
        // A missing key leaves authorList untouched, so findData falls back to loading.
        if (authorsString != null) authorList = GsonDataSerializer.getForClass(Fin40Author.class).deserialize_array(authorsString);
    }

    @Override
    protected void findData() {
        if (authorList != null) drawAuthors();
        else loadAuthors();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // A null or empty list is not saved, so after recreation it is fetched again rather than
        // drawn as an empty page.
        if (authorList != null && !authorList.isEmpty()) outState.putString(LIST_KEY,
                GsonDataSerializer.getForClass(Fin40Author.class).serialize(authorList));
    }

    public void loadAuthors(){
        makeDataSourceRequest(new DataSourceRequest() {
            private boolean valid;

            @Override
            public void doRequest() {
                //refresh the cached data source if stale
                refreshCache(dataSource);

                //get all available authors
                authorList = dataSource.getList(0,0);
                // Drawing happens only for a non-empty result; otherwise the current layout stays
                // as is while authorList keeps whatever getList returned.
                valid = authorList != null && !authorList.isEmpty();
            }

            @Override
            public void afterRequest() {
                if (valid) drawAuthors();
            }
        });
    }

    /**
     * Draw and display all authors
     */
    public void drawAuthors(){
        // Removing all views first means a second call replaces the list instead of appending to
        // it.
        layoutRoot.removeAllViews();

        LayoutInflater inflater = getLayoutInflater(null);
        inflater.inflate(R.layout.fragment_authors, layoutRoot, true);
        ViewGroup bioList = (ViewGroup)layoutRoot.findViewById(R.id.bio_list);

        boolean alternatedAlignment = false;
        for (Fin40Author author : authorList){
            View authorView = inflater.inflate(R.layout.author_bio, bioList, false);

            //draw byline, alternating alignment on every other author
            ByLine byLine = (ByLine)authorView.findViewById(R.id.author_byline);
            // The first, third, fifth author keep the default alignment; the second, fourth and so
            // on get ALIGN_RIGHT.
            if (alternatedAlignment) byLine.setAlignment(ByLine.ALIGN_RIGHT);
            alternatedAlignment = !alternatedAlignment;

            byLine.titleView.setText(author.title);
            byLine.nameView.setText(author.name);
            Picasso.with(activity).load(author.mediaUrl()).into(byLine.imageView);

            //set author bio
            TextView bioField = (TextView)authorView.findViewById(R.id.author_bio);
            // The bio is parsed as HTML, and LinkMovementMethod makes its links respond to taps.
            bioField.setText(Html.fromHtml(author.bio));
            bioField.setMovementMethod(LinkMovementMethod.getInstance());

            // Each bio view is inflated unattached and added here, so the authors appear in list
            // order.
            bioList.addView(authorView);
        }
    }

    @Override
    public String getMenuTitle() {
        return "Authors";
    }
}
