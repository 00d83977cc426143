package org.quaralix.financial40.fragments;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.squareup.picasso.Picasso;

import java.util.Date;

import org.quaralix.financial40.R;
import org.quaralix.financial40.activities.Fin40Activity;
import org.quaralix.financial40.managers.CachedDataSource;
import org.quaralix.financial40.managers.GsonDataSerializer;
import org.quaralix.financial40.models.Fin40ContentStub;
import org.quaralix.financial40.models.Fin40Dashboard;
import org.quaralix.financial40.utils.DebugModeLogger;
import org.quaralix.financial40.views.widgets.ImageOverlay;

/**
 * Home screen fragment of Fin40 - loads and draws the dashboard
 */
public class HomeFragment extends Fin40Fragment
            implements View.OnClickListener,
                        Fin40Activity.ToolbarIconListener {

    /**
     * This field is static, so it is shared by every HomeFragment instance. Each onCreate()
     * replaces it.
     */
    private static CachedDataSource<Fin40Dashboard> dataSource;
    private Fin40Dashboard mDashboard;
    /** the main featured story as an overlay cover for a @ImageView */
    private ImageOverlay mStoryView;

    public static final String SAVED_DASHBOARD = "dashboard";


    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        dataSource = Fin40Activity.dataSourceFactory.getForClass(Fin40Dashboard.class);
        refreshCache(dataSource);
    }

    @Override
    protected void restoreInstanceState(@Nullable Bundle savedInstanceState) {
        // Nothing is saved unless a dashboard was loaded, so null here means the dashboard has to
        // be fetched.
        String json = savedInstanceState.getString(SAVED_DASHBOARD);
        if (json != null) {

            Fin40Dashboard dashboard =
                    GsonDataSerializer.getForClass(Fin40Dashboard.class)
                            .deserialize(json);
            // afterStash() pairs with the beforeStash() call made before the dashboard is
            // serialized in onSaveInstanceState().
            dashboard.afterStash();
            mDashboard = dashboard;

        }
    }

    @Override
    protected void findData() {

        if (mDashboard != null) {
            // here the user opened the app where we already had
            // their data in memory, so just go ahead and use that.
            drawDashboard();

        } else {
            // the app was previously empty and we
            // will draw the dashboard if it exists.
            DebugModeLogger.log("Dashboard Fragment", "no dashboard. fetching...");
            makeDataSourceRequest(new DataSourceRequest() {
                // This field carries the result from doRequest() to afterRequest(), which runs on
                // the UI thread.
                private Fin40Dashboard dashboard;
                @Override
                public void doRequest() {
                    DebugModeLogger.log("Dashboard Fragment", "getting data...");

                    // get the dashboard using the current timestamp
                    dashboard = dataSource.get(new Date().getTime());

                    DebugModeLogger.log("Dashboard Fragment", "Got Data? " +
                            (dashboard == null ? "no" : "yes!"));
                }

                @Override
                public void afterRequest() {
                    // runs on UI Thread
                    DebugModeLogger.log("Dashboard Fragment", "Running on UI Thread");

                    // The notification count only changes on success. A null result goes to
                    // setDashboard(), which shows the network error instead.
                    if (dashboard != null) {
                        activity.setNotificationCount(dashboard.notificationCount);
                    }
                    setDashboard(dashboard);
                }
            });
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // if the dashboard is loaded, save this fragment's model state
        // so it can be restored without fetching it again
        if (mDashboard != null) {
            mDashboard.beforeStash();
            outState.putString(SAVED_DASHBOARD,
                GsonDataSerializer.getForClass(Fin40Dashboard.class)
                        .serialize(mDashboard));
        }
    }

    protected void setDashboard(Fin40Dashboard dashboard) {
        if (dashboard != null) {
            this.mDashboard = dashboard;
            dashboard.beforeStash();
            drawDashboard();
        } else {
            activity.showError("Unable to load content. Please check your network connection");
        }
    }

    /**
     * Draws the dashboard content on the root LayoutContainer
     */
    protected void drawDashboard() {
        DebugModeLogger.log("Dashboard Fragment", "Drawing Dashboard");

        // The root is cleared so that redrawing does not stack a second dashboard below the first.
        layoutRoot.removeAllViews();

        LayoutInflater layoutInflater = getLayoutInflater();
        final View contentLayout = getLayoutInflater()
                .inflate(R.layout.fragment_dashboard, layoutRoot, false);

        // The content must be attached before the tile_grid lookup through layoutRoot below.
        layoutRoot.addView(contentLayout);

        // ================= load story ======================

        // get the featured story of the dashboard
        final Fin40ContentStub dashboardStory = mDashboard.story;

        if (dashboardStory != null) {

            // Set up the story and go ahead and set the content type manually
            // because the stub didn't have one.
            if (dashboardStory.contentType == null) {
                // This writes the default type into the model itself. showContent() later receives
                // this same stub.
                dashboardStory.contentType = Fin40ContentStub.ContentType.STORY;
            }

            // and then show it in the story overlay
            mStoryView = (ImageOverlay) contentLayout.findViewById(R.id.featured_story_overlay);
            Picasso.with(getActivity())
                    .load(mDashboard.storyMediaUrl())
                    .into(mStoryView.imageView);

            mStoryView.setTitleText(dashboardStory.title);
            // also set the story subtitle
            mStoryView.setSubtitleText(dashboardStory.subtitle);

            // set a click handler so when this dashboard story tile is clicked,
            // the onclick is called so we can show the dashboardStory
            mStoryView.setOnClickListener(this);
        }

        // ===============  CONTENT STUBS ====================

        // get the tile grid from the layout and set the rows
        ViewGroup tableLayout = (ViewGroup) layoutRoot.findViewById(R.id.tile_grid);

        if (mDashboard.contentStubs != null) {

            View tile = null;
            ViewGroup currentRow = null;

            int i = 0;
            // loop through the given models and show them all as subsequent views
            for (Fin40ContentStub stub : mDashboard.contentStubs) {

                // The counter is reset to 0 at each new row, so it is 0 after a row's first tile
                // and 1 after its second. For example, 3 stubs give rows [1,2] and [3], with i ==
                // 0 at the end. 4 stubs give [1,2] and [3,4], with i == 1.
                if (++i >= 2 || currentRow == null) {
                    // if there are already two tiles, or there is yet
                    // to be a currentRow set, create a new row and
                    // put it on the tile grid
                    i = 0;
                    currentRow = (ViewGroup) layoutInflater
                            .inflate(R.layout.dashboard_row, tableLayout, false);
                    // attach it to the tile grid
                    tableLayout.addView(currentRow);
                }

                ImageOverlay tileView;

                if (stub.contentType == Fin40ContentStub.ContentType.TIP) {
                    tile = layoutInflater.inflate(R.layout.tip_tile, currentRow, false);
                    ImageView icon = (ImageView) tile.findViewById(R.id.tow_image);
                    setImage(icon, stub.mediaUrl());
                } else {
                    tile = layoutInflater.inflate(R.layout.content_tile, currentRow, false);
                    tileView = (ImageOverlay) tile;

                    setImage(tileView.imageView, stub.mediaUrl());
                    tileView.setTitleText(stub.title);
                    tileView.setSubtitleText(stub.subtitle);
                }
                // onClick() reads this tag to find which stub was tapped.
                tile.setTag(stub);
                tile.setOnClickListener(this);

                currentRow.addView(tile);
            }

            // i == 0 after the loop means the last row holds one tile. An invisible filler takes
            // the second slot. The filler has no tag or listener, so clicks on it do nothing.
            if (i == 0 && currentRow != null) {
                // every row should have two objects, so if the last
                // row didn't, add an invisible object for format
                tile = layoutInflater.inflate(R.layout.content_tile, currentRow, false);
                tile.setAlpha(0);
                currentRow.addView(tile);
            }
        }
    }

    @Override
    public void onClick(View v) {

        // default null, but this will reference the content
        // stub across all criteria based on which view was clicked (if any)
        Fin40ContentStub content = null;
        // get the content stub of this model from the tag
        if (v.getTag() instanceof Fin40ContentStub) {
            content = (Fin40ContentStub) v.getTag();
        } else if (v == mStoryView){
            content = mDashboard.story;
        }
        if (content != null) {
            activity.showContent(content);
        }
    }

    @Override
    public int getToolbarIconColor() {
        return getResources().getColor(R.color.dark_gray);
    }

    @Override
    public void onToolbarIconClicked() {
        activity.shareUrl("", getString(R.string.app_name));
    }

    @Override
    public String getMenuTitle() {
        return "Home";
    }

    /** the icon shown in the toolbar */
    @Override
    public int getToolbarIcon() {
        return R.string.icon_share;
    }
}
