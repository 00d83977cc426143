/*
 * Shows a list of event previews and opens one event when its row is tapped. onCreate points the
 * cached source's primary endpoint at Fin40Event and starts a throttled cache refresh. The base
 * class's onActivityCreated then restores any saved list and calls findData. findData loads the
 * list on a worker thread only when nothing was restored, and drawEventList then swaps the layout
 * root for a ListView, or for a no-content message when the list is empty. The list is saved to
 * the Bundle as one serialized string, so a recreated fragment can redraw without fetching again.
 */
package org.quaralix.financial40.fragments;

import android.content.Context;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

import org.quaralix.financial40.R;
import org.quaralix.financial40.managers.CachedDataSource;
import org.quaralix.financial40.managers.GsonDataSerializer;
import org.quaralix.financial40.models.Fin40Event;
import org.quaralix.financial40.models.Fin40EventPreview;

public class EventsFragment extends Fin40Fragment {

    /**
     * Bundle key for the serialized preview list, written in onSaveInstanceState and read in
     * restoreInstanceState.
     */
    public static final String KEY_EVENT_LIST = "event_list";

    /**
     * Null until it is restored or fetched. findData skips its fetch whenever this already holds
     * items, so a restored list is shown as it was saved.
     */
    private List<Fin40EventPreview> events;

    /**
     * Called from the base onActivityCreated before findData, so a list restored here stops
     * findData from loading the list again.
     */
    @Override
    protected void restoreInstanceState(Bundle instanceState){
        String eventsStash = instanceState.getString(KEY_EVENT_LIST);
        if(eventsStash != null){
            GsonDataSerializer<Fin40EventPreview> serializer = GsonDataSerializer.getForClass(Fin40EventPreview.class);
            List<Fin40EventPreview> events = serializer.deserialize_array(eventsStash);
            // An empty or failed deserialization leaves events unchanged, so findData will still
            // fetch.
            if(events != null && !events.isEmpty())
                this.events = events;
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState){
        super.onSaveInstanceState(outState);
        // An empty list is not saved, which matches restoreInstanceState ignoring empty lists.
        if(events != null && events.size()>0){
            GsonDataSerializer<Fin40EventPreview> serializer = GsonDataSerializer.getForClass(Fin40EventPreview.class);
            String eventStash = serializer.serialize(events);
            outState.putString(KEY_EVENT_LIST, eventStash);
        }
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        final CachedDataSource<Fin40EventPreview> dataSource = getDataSource(Fin40EventPreview.class);
        // The adapter holds previews, but the primary source is given Fin40Event as its endpoint
        // class before refreshCache can start a request.
        dataSource.primarySource.setEndpointClass(Fin40Event.class);
        refreshCache(dataSource);
    }

    @Override
    protected void findData(){
        // doRequest runs on a new thread. afterRequest is posted to the UI thread only if the
        // fragment has not stopped first.
        makeDataSourceRequest(new DataSourceRequest() {
            @Override
            public void doRequest() {
                if(EventsFragment.this.events == null || EventsFragment.this.events.isEmpty()) {
                    // The result may be null or empty; drawEventList handles both by showing the
                    // no-content message.
                    EventsFragment.this.events = getDataSource(Fin40EventPreview.class).getList(0, 0);
                }
            }

            @Override
            public void afterRequest() {
                drawEventList();
            }
        });
    }

    private void drawEventList() {

        // no_content posts its own runnable to the UI thread and clears layoutRoot before adding
        // the message.
        if (events == null || events.isEmpty()) {
            no_content("No upcoming events were found", layoutRoot);
        }
        else {
            // Removes the loading layout inflated by the base onCreateView before the list is
            // added.
            layoutRoot.removeAllViews();
            View eventRoot = getLayoutInflater(null).inflate(R.layout.fragment_events, layoutRoot, false);
            // The cast needs fragment_events to have a ListView as its root element.
            ListView eventListView = (ListView) eventRoot;
            final EventListAdapter adapter = new EventListAdapter(activity, R.layout.event_item, events);
            eventListView.setAdapter(adapter);

            eventListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> adapterView, View view, int i, long id) {
                    Fin40EventPreview event = adapter.getItem(i);
                    EventFragment.showEvent(activity, event.id);
                }
            });
            layoutRoot.addView(eventRoot);
        }
    }

    @Override
    public String getMenuTitle() {
        return "Events";
    }

    /**
     * Binds each preview to an event_item row. The formatters use the device's default locale and
     * time zone.
     */
    private class EventListAdapter extends ArrayAdapter<Fin40EventPreview> {
        private DateFormat dayNameFormat = new SimpleDateFormat("EEEE");
        private DateFormat dayNumFormat = new SimpleDateFormat("dd");
        private DateFormat monthFormat = new SimpleDateFormat("MMM yyyy");
        private DateFormat timeFormat = new SimpleDateFormat("h:mm a");

        private int resourceId;
        private LayoutInflater inflater;

        public EventListAdapter(Context context, int resourceID, List<Fin40EventPreview> objects) {
            super(context, resourceID, objects);
            resourceId = resourceID;
            inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        @Override
        public View getView(final int position, final View convertView, ViewGroup parent) {
            View view;
            EventView eventView;

            // View-holder pattern: a newly inflated row caches its TextViews in an EventView
            // stored as the view's tag, so recycled rows skip the findViewById lookups.
            if(convertView == null) {
                view = inflater.inflate(resourceId, parent, false);
                eventView = new EventView(view);
                view.setTag(eventView);
            }
            else{
                view = convertView;
                eventView = (EventView)view.getTag();
            }

            final Fin40EventPreview event = getItem(position);

            eventView.title.setText(event.title);

            // Each present part is prefixed with a newline, and substring(1) then drops the first
            // one. For example, subtitle "Panel" and location "Hall" build "\nPanel\nHall", which
            // is shown as "Panel\nHall"; with neither present the text is "".
            StringBuilder subtitle = new StringBuilder();
            if(event.subtitle != null && event.subtitle.length() > 0)
                subtitle.append("\n").append(event.subtitle);
            if(event.location != null && event.location.title != null && event.location.title.length() > 0)
                subtitle.append("\n").append(event.location.title);

            eventView.subtitle.setText(subtitle.length() > 0 ? subtitle.substring(1) : "");

            // Day name, day number and month all come from the start date. The time line pairs
            // start and end, for example "9:00 AM - 10:30 AM".
            Date start = event.start();
            eventView.dayName.setText(dayNameFormat.format(start));
            eventView.dayNum.setText(dayNumFormat.format(start));
            eventView.month.setText(monthFormat.format(start));
            eventView.time.setText(timeFormat.format(start) + " - " + timeFormat.format(event.end()));
            return view;
        }
    }

    /**
     * Holds the six TextViews of one row, looked up once when the row is inflated.
     */
    private class EventView{
        public TextView dayName;
        public TextView dayNum;
        public TextView month;
        public TextView title;
        public TextView subtitle;
        public TextView time;

        public EventView(View v){
            dayName = (TextView) v.findViewById(R.id.event_dayname);
            dayNum = (TextView) v.findViewById(R.id.event_daynum);
            month = (TextView) v.findViewById(R.id.event_month);
            title = (TextView) v.findViewById(R.id.event_title);
            subtitle = (TextView) v.findViewById(R.id.event_description);
            time = (TextView) v.findViewById(R.id.event_time);
        }
    }
}
