package org.quaralix.financial40.adapters;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.List;

import org.quaralix.financial40.R;
import org.quaralix.financial40.activities.Fin40Activity;
import org.quaralix.financial40.models.Fin40ContentStub;

/**
 * An extension of ArrayAdapter that holds and extends functionality of a listing of {@link Fin40ContentStub} subclasses.
 */
public class ContentStubAdapter extends ArrayAdapter<Fin40ContentStub> implements AdapterView.OnItemClickListener{

    /**
     * Simple callback interface to broadcast the getView event.
     * Note that some rows may not be drawn
     */
    public interface GetViewListener{
        /**
         * Action to take on each getView event
         * @param view The view to receive customization
         * @param item The stub being drawn
         */
        void onGetView(View view, Fin40ContentStub item);
    }

    /**
     * ViewTag to hold view elements of rows
     */
    private static class StubTag{
        /**
         * Holds the row's child views so a recycled row skips the findViewById lookups.
         */
        public ImageView imageView;
        public TextView titleView, subtitleView;

        public StubTag(View view){
            imageView = (ImageView)view.findViewById(R.id.story_image);
            titleView = (TextView)view.findViewById(R.id.story_title);
            subtitleView = (TextView)view.findViewById(R.id.story_subtitle);
        }
    }

    private List<GetViewListener> getViewListeners = new ArrayList<>();
    private LayoutInflater inflater;
    private int layoutId;
    private Fin40Activity activity;

    /**
     * Add an {@link GetViewListener} to broadcast events to
     * @param listener the listener
     */
    public void addGetViewListener(GetViewListener listener){
        getViewListeners.add(listener);
    }

    /**
     * Create a new ContentStubAdapter using a given layout id and AdapterView
     * @param activity The containing {@link Fin40Activity}
     * @param view The AdapterView to draw in
     * @param layoutId The layout resource to inflate
     * @param contentStubs the initial list of stubs
     */
    public ContentStubAdapter(Fin40Activity activity, AdapterView view, int layoutId, List<? extends Fin40ContentStub> contentStubs){
        // Resource id 0 is passed because getView inflates layoutId itself instead of relying on
        // ArrayAdapter's default text binding.
        super(activity, 0, (List<Fin40ContentStub>) contentStubs);
        inflater = activity.getLayoutInflater();
        this.layoutId = layoutId;
        this.activity = activity;
        // The adapter attaches itself to the given view as both adapter and click listener, so
        // constructing it is enough to show and handle the list.
        view.setAdapter(this);
        view.setOnItemClickListener(this);
    }

    @Override
    public View getView(int i, View view, ViewGroup viewGroup) {
        //inflate the view if not passed
        if (view == null) view = inflater.inflate(layoutId, viewGroup, false);

        //setup the view's tag
        StubTag tag = (StubTag)view.getTag();
        // Recycled rows keep their tag, so only a freshly inflated view gets a new StubTag.
        if (tag == null){ //create view tag if not existing
            tag = new StubTag(view);
            view.setTag(tag);
        }

        //get the stub for this row and draw elements
        Fin40ContentStub stub = getItem(i);
        tag.titleView.setText(stub.title);

        // The image is loaded on every bind because a recycled row may still show the previous
        // stub's image.
        Picasso.with(activity).load(stub.mediaUrl()).into(tag.imageView);
        //set and hide subtitle based on present content
        if (stub.subtitle != null && !stub.subtitle.isEmpty()) {
            // Visibility is set in both branches because a recycled row may keep the previous
            // stub's GONE or VISIBLE state.
            tag.subtitleView.setVisibility(View.VISIBLE);
            tag.subtitleView.setText(stub.subtitle);
        } else tag.subtitleView.setVisibility(View.GONE);

        //broadcast row draw event
        for(GetViewListener listener : getViewListeners) listener.onGetView(view, stub);

        return view;
    }

    /**
     * Listener for click event on list item
     * Launches the associated {@link Fin40ContentStub}
     * @param adapterView The AdapterView that calls this method
     * @param view The view of the item being clicked
     * @param i the position of the clicked row
     * @param l The row id (same as position)
     */

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
        Fin40ContentStub stub = getItem(i);
        // The stub is marked as not new before its content is shown. The row's appearance changes
        // only when the list next calls getView.
        stub.isNew = false;
        activity.showContent(stub);
    }
}
