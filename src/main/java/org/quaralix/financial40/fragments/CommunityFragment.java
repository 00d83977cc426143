/*
 * Shows one community item: a title over an image, a second image and the body text. The item
 * comes from the saved state if there is one, then from the arguments; failing both, a background
 * request loads the item with id 0 from the data source. drawCommunity runs only once an item
 * exists, and if the request also finds nothing the fragment is aborted.
 */
package org.quaralix.financial40.fragments;

import android.os.Bundle;
import android.widget.ImageView;
import android.widget.TextView;

import org.quaralix.financial40.R;
import org.quaralix.financial40.models.Fin40Community;
import org.quaralix.financial40.views.widgets.ImageOverlay;

public class CommunityFragment extends Fin40Fragment {
	public static final String KEY_COMMUNITY = "CommunityObj";
	private Fin40Community community;
	@Override
	protected void restoreInstanceState(Bundle savedInstanceState) {
		community = getObject(savedInstanceState, KEY_COMMUNITY, Fin40Community.class);
	}

	@Override
	protected void findData() {
		// Restored state takes priority; the arguments are read only when restoreInstanceState
		// left community null.
		if (community == null) {
			Bundle args = getArguments();
			if (args != null) {
				community = getObject(args, KEY_COMMUNITY, Fin40Community.class);
			}
		}
		if (community != null) {
			drawCommunity();
		} else {
			makeDataSourceRequest(new DataSourceRequest(){

				@Override
				public void doRequest() {
					// 0L is the fixed id requested when no item was supplied.
					community = getDataSource(Fin40Community.class).get(0L);
				}

				@Override
				public void afterRequest() {
					if (community == null) {
						abortFragment("Content not found");
					} else {
						drawCommunity();
					}
				}
			});
		}
	}

	private void drawCommunity() {
		// Clearing layoutRoot first means a redraw replaces the layout instead of stacking a
		// second copy.
		layoutRoot.removeAllViews();
		getLayoutInflater().inflate(R.layout.fragment_community, layoutRoot, true);
		ImageOverlay content = (ImageOverlay) layoutRoot.findViewById(R.id.community_overlay);
		// The same mediaUrl feeds both the overlay's image and community_image below it.
		setImage(content.imageView, community.mediaUrl());
		content.setTitleText(community.title);
		ImageView image = (ImageView) layoutRoot.findViewById(R.id.community_image);
		setImageOrHide(image, community.mediaUrl());
		TextView body = (TextView)layoutRoot.findViewById(R.id.community_body);
		body.setText(community.body);
	}

	@Override
	public String getMenuTitle() {
		return "Community";
	}
}
