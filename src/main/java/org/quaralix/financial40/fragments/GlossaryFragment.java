package org.quaralix.financial40.fragments;

import android.content.Context;
import android.database.DataSetObserver;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;

import java.util.List;

import org.quaralix.financial40.R;
import org.quaralix.financial40.activities.Fin40Activity;
import org.quaralix.financial40.managers.CachedDataSource;
import org.quaralix.financial40.managers.GsonDataSerializer;
import org.quaralix.financial40.models.Fin40Glossary;
import org.quaralix.financial40.utils.DebugModeLogger;

/**
 * Class for loading the Glossary, its DataSource, and drawing each
 * View for the ListView.
 * Glossary terms are shown collapsed by default and open when they're
 * selected. (There can be only one open section at a time).
 */
public class GlossaryFragment extends Fin40Fragment {

    public static final String GLOSSARY_KEY = "Glossary";
    public static final String GLOSSARY_POS = "glossary_selected_position";

    private List<Fin40Glossary> glossaryList;
    private CachedDataSource<Fin40Glossary> dataSource;
    /**
     * -1 means no term is open; any value >= 0 is an index into glossaryList, which includes the
     * letter header rows.
     */
    private int currentPosition = -1;


    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // get the glossary data source to pull the data from the api
        dataSource = Fin40Activity.dataSourceFactory.getForClass(Fin40Glossary.class);
        refreshCache(dataSource);
    }

    @Override
    protected void restoreInstanceState(@Nullable Bundle savedInstanceState) {

        // get the saved item in the click history
        currentPosition = savedInstanceState.getInt(GLOSSARY_POS, -1);

        // and the saved list of items
        String json = savedInstanceState.getString(GLOSSARY_KEY);
        if (json != null && !json.isEmpty()) {
            GsonDataSerializer<Fin40Glossary> serializer =
                    GsonDataSerializer.getForClass(Fin40Glossary.class);
            glossaryList = serializer.deserialize_array(json);
        }
    }

    @Override
    protected void findData() {
        // A restored list already contains its header rows, so it is drawn directly. Only a null
        // or empty list goes back through loadGlossary(), which adds the headers.
        if (glossaryList == null || glossaryList.isEmpty()) {
            // load the data if we don't have it yet
            loadGlossary();
        } else {
            // otherwise go ahead and draw the page
            drawGlossary();
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (glossaryList != null && !glossaryList.isEmpty()) {
            // save the list of items
            GsonDataSerializer<Fin40Glossary> serializer =
                    GsonDataSerializer.getForClass(Fin40Glossary.class);
            // The serialized list includes the inserted header rows. The saved position therefore
            // indexes the same list that restoreInstanceState() brings back.
            outState.putString(GLOSSARY_KEY, serializer.serialize(glossaryList));
            // and the history of what was opened, if anything was permanently opened
            outState.putInt(GLOSSARY_POS, currentPosition);
        }
    }

    /**
     * Request that the Glossary object get loaded from the API. This is
     * only called if the existent global dataSource has no data.
     */
    private synchronized void loadGlossary() {
        makeDataSourceRequest(new DataSourceRequest() {
            @Override
            public void doRequest() {
                refreshCache(dataSource);
                glossaryList = dataSource.getList(0,0);

                if (glossaryList != null && !glossaryList.isEmpty()) {
                    // split the list into alphabet sections by adding
                    // header models that show a letter instead of
                    // a term.

                    char currentChar = ' ';
                    // The bound is re-read each pass because the loop inserts into the list. For
                    // example, ["apple","ant","bee"] becomes ["A","apple","ant","B","bee"]. One
                    // header per letter only comes out if terms arrive grouped by first letter;
                    // otherwise a letter gets a header at each change.
                    for (int i = 0; i < glossaryList.size(); i++) {
                        // loops only count up to the current size of the list
                        char nextChar = glossaryList.get(i).term.toUpperCase().charAt(0);
                        if (currentChar != nextChar) {
                            currentChar = nextChar;
                            // when we detect a new letter, add a stub Glossary object
                            // without a definition, so its list item is disabled
                            Fin40Glossary header = new Fin40Glossary();
                            // The header's definition stays null. isEnabled() relies on that to
                            // disable the row, and the adapter uses it to pick the header layout
                            // and the view type.
                            header.term = currentChar + "";
                            // The insert shifts the current term to i + 1. The extra i++ steps
                            // onto that term, so the loop's own i++ moves past it and the same
                            // term is not compared again.
                            glossaryList.add(i, header);
                            i++;
                        }
                    }
                }
            }

            @Override
            public void afterRequest() {
                drawGlossary();
            }
        });
    }

    @Override
    protected void onCacheRefreshed() {
        super.onCacheRefreshed();
    }

    /** Loads and sets up the listadapter-based ListView for the Glossary page */
    private void drawGlossary() {
        // The root is cleared before the empty check, so an empty or missing list leaves a blank
        // page rather than a stale one.
        layoutRoot.removeAllViews();

        if (glossaryList == null || glossaryList.isEmpty()) return;

        final LayoutInflater layoutInflater = activity.getLayoutInflater();
        layoutInflater.inflate(R.layout.fragment_glossary, layoutRoot, true);

        // get the glossary ListView from the layout and pass it its adapter
        final ListView glossaryListView =
                (ListView) layoutRoot.findViewById(R.id.glossary_list);
        // let the adapter do its own item setup
        glossaryListView.setAdapter(new GlossaryAdapter());

        glossaryListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // onclick behavior for collapsing/opening glossary entries
                GlossaryView glossaryView = (GlossaryView) view.getTag();
                ListView listView = (ListView) parent;

                if (position == currentPosition) {
                    // if the user clicked the item already open, close it
                    glossaryView.close();
                    listView.setItemChecked(position, false);
                    currentPosition = -1;
                } else {
                    // if another item was selected earlier, first close it
                    View prev = listView.getChildAt(currentPosition - listView.getFirstVisiblePosition());
                    if (prev != null) {
                        GlossaryView g = (GlossaryView) prev.getTag();
                        g.close();
                        prev.setSelected(false);
                    }
                    // first uncheck the any currently checked position
                    if (currentPosition >= 0) {
                        listView.setItemChecked(currentPosition, false);
                    }

                    glossaryView.open();
                    listView.setItemChecked(position, true);
                    // remember this selected position
                    currentPosition = position;
                }
            }
        });
    }

    @Override
    public String getMenuTitle() {
        return "Glossary";
    }

    /**
     * Class for managing widgets in a ViewHolder-like object so ListView
     * scrolling is responsive (recycles item Views on scroll instead
     * of creating new views every time the item position changes).
     */
    private class GlossaryView {
        public View view;
        public Fin40Glossary glossary;
        public TextView label;
        public ImageView image;
        public View extra;
        public TextView icon;
        public TextView description;

        public GlossaryView(View view) {
            this.view = view;
            this.label = (TextView) view.findViewById(R.id.glossary_term);

            // spot the expandable part of the selected View
            this.extra = view.findViewById(R.id.glossary_extra);
            // if this glossaryView has an expandable part (if its .extra != null)
            // then look up the widgets inside it.
            if (this.extra != null) {
                this.icon = (TextView) view.findViewById(R.id.glossary_icon);
                this.description = (TextView) view.findViewById(R.id.glossary_def);
                this.image = (ImageView) view.findViewById(R.id.glossary_image);
            }
        }

        /** Set the view with an updated Glossary object */
        public void setGlossary(Fin40Glossary glossary) {
            this.glossary = glossary;

            // update the text and visibility of the model's properties
            this.label.setText(glossary.term);
            // description and image are only touched when definition is non-null. getView() picks
            // the term layout in exactly that case, so those widgets exist here.
            if (glossary.definition != null) {
                description.setText(glossary.definition);

                // hide the image view until its loaded,
                // and set it to visible once its finished loading
                image.setVisibility(View.GONE);
                String mediaUrl = glossary.mediaUrl();
                if (mediaUrl != null) {
                    DebugModeLogger.log("GlossaryImage", mediaUrl);
                    Picasso.with(activity).load(mediaUrl).into(image, new Callback() {
                        @Override
                        public void onSuccess() {
                            image.setVisibility(View.VISIBLE);
                        }

                        @Override
                        public void onError() {
                            DebugModeLogger.log("GlossaryImage","failed");
                        }
                    });
                } else {
                    // a load still running for the term this row showed before
                    Picasso.with(activity).cancelRequest(image);
                }
            }
        }

        /** Open the hidden View content of the ListView item */
        public void open() {
            if (extra != null) {
                extra.setVisibility(View.VISIBLE);
                // set this view as "selected" (for font/color)
                view.setSelected(true);
                icon.setVisibility(View.GONE);
            }
        }

        /** Collapses the hidden View content of the ListView item */
        public void close() {
            if (extra != null) {
                extra.setVisibility(View.GONE);
                icon.setVisibility(View.VISIBLE);
                view.setSelected(false);
            }
        }
    }

    /**
     * Custom Adapter for managing the List and creating the View
     * for each item
     */
    private class GlossaryAdapter implements ListAdapter {
        private LayoutInflater layoutInflater;

        public GlossaryAdapter() {
            layoutInflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        /** Checks whether the Glossary objects in the given position
         * are meant to represent a header for a glossary-sorted section
         * or a glossary term.
         */
        @Override
        public boolean isEnabled(int position) {
            // A null definition marks a letter header. This one check drives clickability, the
            // layout choice and the view type.
            return getItem(position).definition != null;
        }

        @Override
        public int getCount() {
            return glossaryList.size();
        }

        @Override
        public Fin40Glossary getItem(int position) {
            return glossaryList.get(position);
        }

        @Override
        public long getItemId(int position) {
            Fin40Glossary glossary = getItem(position);
            // Headers have id 0 and get the negated first character instead. For example, "A"
            // gives -65 and "B" gives -66, so each header has its own id, as hasStableIds()
            // promises.
            return 0L == glossary.id ? -glossary.term.charAt(0) : glossary.id;
        }

        /** We should expect only one value for a given id, even if it is a header */
        @Override
        public boolean hasStableIds() {
            return true;
        }

        @Override
        public View getView(int position, View view, ViewGroup parent) {
            int layoutId =
                    this.isEnabled(position) ? R.layout.glossary_term : R.layout.glossary_header;

            // A recycled view always has the layout for this position, because getItemViewType()
            // separates headers from terms.
            if (view == null)
                view = this.layoutInflater.inflate(layoutId, parent, false);

            // get the view holder tagged to this item view
            GlossaryView tagView = (GlossaryView) view.getTag();
            if (tagView == null) {
                // if we've never created a GlossaryView tagged to this View
                // we'll need to do that now and tag the view
                tagView = new GlossaryView(view);
                view.setTag(tagView);
            }
            tagView.setGlossary(this.getItem(position));
            // first close the item (in case it's a recycled view)
            tagView.close();
            // then if this position is the one currently selected,
            // open it
            if (position == currentPosition) {
                tagView.open();
            }

            // return the item View to the ListView
            return view;
        }

        @Override
        public int getViewTypeCount() {
            // return 2 because there's 2 kinds of items in the list
            return 2;
        }

        @Override
        public int getItemViewType(int position) {
            // return 0, if the position suggests a Glossary term is a header
            // and 1 if it's a term
            return this.isEnabled(position) ? 1 : 0;
        }

        /**
         * Returning false makes the ListView ask isEnabled() for each row, so the header rows are
         * not clickable.
         */
        @Override
        public boolean areAllItemsEnabled() {
            // for clicks... different kinds of items are disabled
            return false;
        }

        @Override
        public boolean isEmpty() {
            return glossaryList.isEmpty();
        }

        @Override
        public void registerDataSetObserver(DataSetObserver observer) {
            // no observers are tracked
        }

        @Override
        public void unregisterDataSetObserver(DataSetObserver observer) {
            // same here
        }
    }
}
