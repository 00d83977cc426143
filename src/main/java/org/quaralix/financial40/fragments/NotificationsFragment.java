package org.quaralix.financial40.fragments;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.Switch;
import android.widget.TextView;

import java.util.List;
import java.util.Set;

import org.quaralix.financial40.R;
import org.quaralix.financial40.activities.Fin40Activity;
import org.quaralix.financial40.adapters.ContentStubAdapter;
import org.quaralix.financial40.managers.GsonDataSerializer;
import org.quaralix.financial40.models.Fin40ContentStub;
import org.quaralix.financial40.models.Fin40Notification;
import org.quaralix.financial40.models.Fin40Response;
import org.quaralix.financial40.models.Fin40Subscription;
import org.quaralix.financial40.services.Fin40GcmListenerService;
import org.quaralix.financial40.utils.DebugModeLogger;

/**
 * A fragment used to display Fin40Notifications as a list, and to manage the
 * user's Subscriptions to different notification topics.
 * Extends Fin40Fragment and provides a list of Fin40Subscriptions
 */
public class NotificationsFragment extends Fin40Fragment
    implements View.OnClickListener, CompoundButton.OnCheckedChangeListener {

    private TextView listButton;
    private TextView settingsButton;
    private View saveButton;
    /**
     * True shows the manage page, false the notification list. It is seeded from the KEY_SUB_LIST
     * argument.
     */
    private boolean settingsMode = false;
    private List<Fin40Notification> notifications;
    private List<Fin40Subscription> subscriptions;

    private Set<String> opt_outs;
    private String topic_pfx;

    /**
     * KEY_SUB_LIST serves both as the argument key for the settings-mode flag and as the
     * saved-state key for the subscription list.
     */
    public static String KEY_SUB_LIST = "SubscriptionList";
    public static String KEY_NOTIFICATION_LIST = "NotificationList";

    @Override
    protected int getLayoutId() {
        return R.layout.stories_loading;
    }

    @Override @Nullable
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        //reset the notifications count
        activity.setNotificationCount(0);

        View root = super.onCreateView(inflater, container, savedInstanceState);

        //Set up menu (toggle button at the top right)
        listButton = (TextView) root.findViewById(R.id.button_new);//this will be replaced with "Notifications"
        settingsButton = (TextView) root.findViewById(R.id.button_categories);//this will be replaced with "Manage"
        listButton.setText("Notifications");
        settingsButton.setText("Manage");
        listButton.setOnClickListener(this);
        settingsButton.setOnClickListener(this);

        //use the base class's layoutRoot to draw a list or edit settings
        layoutRoot = (ViewGroup) root.findViewById(R.id.list_container);

        //get the topic prefix for notification subscriptions
        topic_pfx = Fin40GcmListenerService.getTopicPrefix(activity);

        //Check the fragment's arguments for a settings mode flag
        Bundle args = getArguments();
        // Without arguments the fragment opens in list mode.
        if(args != null) {
            settingsMode = args.getBoolean(KEY_SUB_LIST, false);
        }
        return root;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        //save subscription and notification lists, must be serializable Fin40 content models
        putObjectList(outState, KEY_SUB_LIST, subscriptions);
        putObjectList(outState, KEY_NOTIFICATION_LIST, notifications);
    }

    @Override
    protected void restoreInstanceState(Bundle savedInstanceState) {
        //restore the saved subscription and notification lists
        subscriptions = getObjectList(savedInstanceState, KEY_SUB_LIST, Fin40Subscription.class);
        notifications = getObjectList(savedInstanceState, KEY_NOTIFICATION_LIST, Fin40Notification.class);
    }

    /**
     * Execute the method for drawing the current list view mode (settings or
     * notifications) after downloading the data from the server if necessary.
     */
    @Override
    protected void findData() {
        // Activation mirrors the mode, so exactly one of the two tabs looks selected.
        settingsButton.setActivated(settingsMode);
        listButton.setActivated(!settingsMode);
        if(settingsMode)
            pullSettings();
        else
            getNotifications();
    }

    /**
     * If the subscriptions list is null, get subscriptions from the data source
     * and draw the settings page. If it is populated, just draw the settings page.
     */
    private void pullSettings() {
        // A non-null list is reused without a request. Setting it to null forces a fresh fetch.
        if(subscriptions == null) {
            activity.showLoading();
            makeDataSourceRequest(new DataSourceRequest() {
                @Override
                public void doRequest() {
                    // The list is assigned here, and afterRequest draws it.
                    subscriptions = Fin40Activity.dataSourceFactory.getForClass(Fin40Subscription.class).getList(0,0);
                }

                @Override
                public void afterRequest() {
                    activity.hideLoading();
                    drawSettings();
                }
            });
        }
        else
            drawSettings();
    }

    /**
     * If the notifications list is null, get notifications from the data source
     * and draw the list. If it is populated, just draw the list.
     */
    private void getNotifications() {
        // Same caching rule as the subscriptions: only a null list triggers a fetch.
        if(notifications == null) {
            activity.showLoading();
            makeDataSourceRequest(new DataSourceRequest() {
                @Override
                public void doRequest() {
                    notifications = Fin40Activity.dataSourceFactory.getForClass(Fin40Notification.class).getList(0,0);
                }

                @Override
                public void afterRequest() {
                    activity.hideLoading();
                    drawList();
                }
            });
        }
        else
            drawList();
    }

    /**
     * Adds the settings layout to the list container, instantiate
     * the adapter with the subscriptions.
     */
    private void drawSettings() {
        // Clears whichever mode was drawn before.
        layoutRoot.removeAllViews();
        getLayoutInflater().inflate(R.layout.settings_form, layoutRoot, true);
        ListView settingsList = (ListView) layoutRoot.findViewById(R.id.settings_list);
        settingsList.setAdapter(new SubscriptionAdapter(subscriptions));
        // The save button is recreated on each draw and stays disabled until a switch changes.
        saveButton = layoutRoot.findViewById(R.id.save_button);
        saveButton.setOnClickListener(this);
        saveButton.setEnabled(false);
    }

    /**
     * Adds the notifications layout to the list container and instantiate
     * the adapter for the list of content stubs.
     */
    private void drawList() {
        layoutRoot.removeAllViews();
        AdapterView storyList = (AdapterView) getLayoutInflater().inflate(R.layout.story_list, layoutRoot, false);
        new ContentStubAdapter(activity, storyList, R.layout.notification_preview, notifications)
                .addGetViewListener(new ContentStubAdapter.GetViewListener() {
            @Override
            public void onGetView(View view, Fin40ContentStub stub) {
                //Detect unread notifications and set their background color
                int background = (stub.isNew ? R.color.white : R.color.light_gray);
                view.setBackgroundColor(ContextCompat.getColor(activity, background));
            }
        });
        layoutRoot.addView(storyList);
    }

    /**
     * Respond to click events on the manager view's save button, as well as the
     * list and settings toggle buttons.
     * @param v - The view that was clicked
     */
    @Override
    public void onClick(View v) {
        // Identity comparison against the stored button views picks the action.
        if(v == listButton) {
            settingsMode = false;
            findData();
        }
        else if(v == settingsButton) {
            settingsMode = true;
            findData();
        }
        else if(v == saveButton) {
            activity.showLoading();
            makeDataSourceRequest(new DataSourceRequest() {
                private Fin40Response response;

                @Override
                public void doRequest() {
                    DebugModeLogger.log("GCM SUBS", GsonDataSerializer.getForClass(Fin40Subscription.class)
                            .serialize(subscriptions));
                    // The whole list is sent, including rows the user left unchanged.
                    response = Fin40Activity.dataSourceFactory.getForClass(Fin40Subscription.class).put(subscriptions);
                }

                @Override
                public void afterRequest() {
                    // A null response and a failed response get different messages. Success shows
                    // nothing.
                    if(response == null)
                        activity.showMessage("There was an error updating your subscriptions, please try again");
                    else
                    if(response.isFailed())
                        activity.showMessage(response.message);

                    activity.hideLoading();
                    //clear the list of subscriptions to force a refresh before opening settings again
                    subscriptions = null;
                    findData();
                }
            });
        }
    }

    /**
     * Mark a subscription for save when the subscription toggle is switched.
     * Added to the subscription switches created in the adapter view.
     * @param subscriptionButton the switch that changed
     * @param isChecked the new subscription state
     */
    @Override
    public void onCheckedChanged(CompoundButton subscriptionButton, boolean isChecked) {
        //Mark the Fin40Subscription object which owns this switch for saving later
        saveButton.setEnabled(true);
        // Save is enabled before the tag check. Because setChecked in getView also fires this
        // listener, getView restores the enabled state afterwards.
        if(subscriptionButton.getTag() instanceof Fin40Subscription) {
            Fin40Subscription sub = (Fin40Subscription) subscriptionButton.getTag();
            // Changes the list element in place, so the later put sends the new value.
            sub.isSubscribed = isChecked;
        }
    }

    /**
     * Sets the menu title for the navigation drawer, from where
     * this fragment can be loaded.
     * @return the menu title
     */
    @Override
    public String getMenuTitle() {
        return "Notifications";
    }

    /**
     * View holder for a subscription option row.
     * Helps the list adapter keep track of info, simplifies/speeds up view gen.
     */
    private class SubTag {
        public TextView label;
        public Switch toggle;

        public SubTag(View layout) {
            label = (TextView) layout.findViewById(R.id.notification_label);
            toggle = (Switch) layout.findViewById(R.id.notification_button);
            // The listener is attached once per row view. Only the tag changes when the row is
            // rebound.
            toggle.setOnCheckedChangeListener(NotificationsFragment.this);
        }
    }

    /**
     * The adapter used to list the Fin40Subscriptions on the manage settings page
     */
    private class SubscriptionAdapter extends ArrayAdapter<Fin40Subscription> {
        private List<Fin40Subscription> subList;
        private LayoutInflater inflater;

        public SubscriptionAdapter(List<Fin40Subscription> subscriptions) {
            super(activity, 0, subscriptions);
            inflater = getLayoutInflater();
        }

        @Override
        public boolean hasStableIds() {
            return true;
        }

        @Override
        public int getViewTypeCount() {
            return 1;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            if(convertView == null) {
                convertView = inflater.inflate(R.layout.notification_option, parent, false);
            }
            // The holder is created the first time a view is used and reused when the view is
            // recycled.
            SubTag subTag = (SubTag) convertView.getTag();
            if(subTag == null) {
                subTag = new SubTag(convertView);
                convertView.setTag(subTag);
            }
            Fin40Subscription sub = getItem(position);
            subTag.label.setText(sub.title);
            // setChecked fires onCheckedChanged, which would enable save just from scrolling.
            // Saving and restoring the flag prevents that, and keeps save enabled if the user
            // already changed something.
            boolean save = saveButton.isEnabled();
            // Set before setChecked so the listener writes to the subscription this row now shows,
            // not the one previously bound to the recycled view.
            subTag.toggle.setTag(sub);//keep Fin40Subscription for the switch
            subTag.toggle.setChecked(sub.isSubscribed);
            saveButton.setEnabled(save);//dont allow unmarking changes

            return convertView;
        }
    }
}
