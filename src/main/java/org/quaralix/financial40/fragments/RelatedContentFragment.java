/*
 * Lays out a grid of related-content previews under a given view, each showing a title and
 * thumbnail and opening that content when tapped. Items are packed into rows of a column count
 * read from resources, and a short final row gets a blank spacer weighted by the number of empty
 * slots.
 */
package org.quaralix.financial40.fragments;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.squareup.picasso.Picasso;

import java.util.Iterator;
import java.util.List;

import org.quaralix.financial40.R;
import org.quaralix.financial40.models.Fin40ContentStub;
import org.quaralix.financial40.utils.DebugModeLogger;

public abstract class RelatedContentFragment extends Fin40Fragment {

    protected void showRelatedContent(ViewGroup root, List<Fin40ContentStub> relatedContent) {
        LayoutInflater inflater = activity.getLayoutInflater();
        // A null or empty list adds nothing to root.
        if(relatedContent == null || relatedContent.isEmpty())
            return;

        ViewGroup relatedRoot = (ViewGroup)inflater.inflate(R.layout.related_items, root, false);

        int columns = getResources().getInteger(R.integer.related_columns);

        ViewGroup curRow = null;
        int itemCount = 0;

        Iterator<Fin40ContentStub> contentIt = relatedContent.iterator();

        while (contentIt.hasNext()) {
            final Fin40ContentStub preview = contentIt.next();

            // Items without a title or media URL are skipped and do not take up a column.
            if(preview == null || preview.title == null || preview.mediaUrl() == null)
                continue;

            if(curRow == null){
                curRow = (ViewGroup)inflater.inflate(R.layout.related_row, relatedRoot, false);
            }
            
            DebugModeLogger.log("RELATED_STORIES", "adding Story " + preview.id);

            View previewLayout = inflater.inflate(R.layout.related_story, curRow, false);
            ((TextView)previewLayout.findViewById(R.id.related_story_title)).setText(preview.title);
            ImageView img = (ImageView)previewLayout.findViewById(R.id.related_story_thumb);
            Picasso.with(this.activity).load(preview.mediaUrl()).into(img);

            previewLayout.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    activity.showContent(preview);
                }
            });
            curRow.addView(previewLayout);

            // A row is added to relatedRoot as soon as it holds columns items, and the next item
            // starts a new row.
            if(++itemCount >= columns) {
                relatedRoot.addView(curRow);
                curRow = null;
                itemCount = 0;
            }
        }

        if(curRow != null) {
            // fill the remaining columns of the last row
            View padding = new View(activity);
            // The spacer's weight is the number of missing items: with 3 columns and 4 previews,
            // the last row holds 1 preview and gets a spacer of weight 2.
            padding.setLayoutParams(new LinearLayout.LayoutParams(0, 1, columns - curRow.getChildCount()));
            curRow.addView(padding);
            relatedRoot.addView(curRow);
        }

        root.addView(relatedRoot);
    }
}
