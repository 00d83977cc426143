/*
 * Shows a single tip: the first segment's body as HTML over an image, followed by the tip's
 * related stories. The tip is fetched by the id in the fragment arguments through a data source
 * set up in onCreate, or taken from saved state, where it is kept as a JSON string from
 * GsonDataSerializer. findData then hands it to drawTip, which rebuilds the layout each time it
 * runs.
 */
package org.quaralix.financial40.fragments;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.text.Html;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.squareup.picasso.Picasso;

import org.quaralix.financial40.R;
import org.quaralix.financial40.activities.Fin40Activity;
import org.quaralix.financial40.managers.CachedDataSource;
import org.quaralix.financial40.managers.GsonDataSerializer;
import org.quaralix.financial40.models.Fin40Tip;
import org.quaralix.financial40.views.widgets.ImageOverlay;

public class TipFragment extends RelatedContentFragment implements Fin40Activity.ToolbarIconListener {

    public static final String KEY_TIP = "TIP_OF_WEEK";
    public static final String KEY_TIP_ID = "TIP_ID";

    private Fin40Tip tip = null;
    private CachedDataSource<Fin40Tip> dataSource;

    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Set here so the request in findData can use it; it comes from the activity's shared
        // factory.
        dataSource = Fin40Activity.dataSourceFactory.getForClass(Fin40Tip.class);
    }

    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if(tip != null) {
            // beforeStash runs before serializing and afterStash after deserializing, so the pair
            // brackets the JSON round trip.
            tip.beforeStash();
            String serialized = GsonDataSerializer.getForClass(Fin40Tip.class).serialize(tip);
            outState.putString(KEY_TIP, serialized);
        }
    }
    protected void restoreInstanceState(@Nullable Bundle savedInstanceState) {
        // Nothing is restored when the key is missing, leaving tip null so findData fetches it
        // again.
        String serialized = savedInstanceState.getString(KEY_TIP);
        if(serialized != null) {
            tip = GsonDataSerializer.getForClass(Fin40Tip.class).deserialize(serialized);
            if(tip != null) {
                tip.afterStash();
            }
        }
    }

    protected void findData() {
        if(tip != null) {
            drawTip();
        } else {
            Bundle args = getArguments();

            // A missing id reads as 0.
            final long tipId = args.getLong(KEY_TIP_ID, 0);

            makeDataSourceRequest(new DataSourceRequest() {
                public void doRequest() {
                    super.doRequest();

                    tip = dataSource.get(tipId);

                }
                // Runs after doRequest; a null tip aborts the fragment with a message instead of
                // drawing.
                public void afterRequest() {
                    super.afterRequest();
                    if(tip == null) {
                        abortFragment("Tip not found");
                    }
                    else
                        drawTip();
                }
            });
        }
    }

    protected void drawTip() {
        layoutRoot.removeAllViews();
        LayoutInflater inflater = activity.getLayoutInflater();

        View root = inflater.inflate(R.layout.fragment_tip, layoutRoot, true);

        ViewGroup tipWrapper = (ViewGroup)root.findViewById(R.id.tip_wrapper);

        ImageOverlay overlay = (ImageOverlay)tipWrapper.findViewById(R.id.tip_overlay);
        // The large padding is used both around the title text and as its bottom margin, and the
        // title shrinks to its text width and centres horizontally; the params object is changed
        // in place.
        int padding = getResources().getDimensionPixelSize(R.dimen.large_padding);
        overlay.titleView.setPadding(padding, padding, padding, padding);

        LinearLayout.LayoutParams titleParams = (LinearLayout.LayoutParams)overlay.titleView.getLayoutParams();
        titleParams.width = LinearLayout.LayoutParams.WRAP_CONTENT;
        titleParams.bottomMargin = padding;
        titleParams.gravity = Gravity.CENTER_HORIZONTAL;

        // The title is shown upper-cased, and left as the layout has it when null.
        if(tip.title != null)
            overlay.setTitleText(tip.title.toUpperCase());
        String mediaUrl = null;
        // Only the first segment is used: its body is parsed as HTML for the subtitle and its
        // media URL is preferred over the tip's own.
        if(tip.segments != null && !tip.segments.isEmpty()) {
            overlay.subTitleView.setHtmlContent(true);
            overlay.setSubtitleText(Html.fromHtml(tip.segments.get(0).body));
            mediaUrl = tip.segments.get(0).mediaUrl();
        } else {
            abortFragment("Tip not found");
        }
        // Falls back to the tip's own media URL when the first segment has none or there are no
        // segments.
        if(mediaUrl == null) 
            mediaUrl = tip.mediaUrl();

        Picasso.with(activity).load(mediaUrl).into(overlay.imageView);
        showRelatedContent(tipWrapper, tip.relatedStories);
    }

    @Override
    public int getToolbarIconColor() {
        return getResources().getColor(R.color.dark_gray);
    }

    /**
     * Shares the tip when the share icon is tapped.
     */
    public void onToolbarIconClicked() {
        activity.shareContent(tip);
    }

    public int getToolbarIcon() {
        return R.string.icon_share;
    }

    public String getMenuTitle() {
        return "Learn";
    }
}
