/*
 * Shows the user's level, its point total and target, and the earned badges, with a logout button.
 * The user comes from the arguments that BudgetTrackerFragment passes, or else from a freshly
 * fetched overview; drawLevel runs only once a user with a level is in hand. Badges are laid out
 * in rows whose width comes from a resource column count.
 */
package org.quaralix.financial40.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.squareup.picasso.Picasso;

import org.quaralix.financial40.R;
import org.quaralix.financial40.models.budgetTracker.Fin40Challenge;
import org.quaralix.financial40.models.budgetTracker.Fin40Overview;
import org.quaralix.financial40.models.budgetTracker.Fin40User;

public class BudgetTrackerLevelFragment extends BudgetTrackerBaseFragment implements View.OnClickListener {

	public static final String KEY_USER_OBJECT = "BTUserObject";
	private Fin40User user;
	

	@Override
    protected int getLayoutId() {
		return R.layout.fragment_level;
	}

	@Override
	protected void findBTData() {		
		Bundle args = getArguments();
		if (null != args) user = getObject(args, KEY_USER_OBJECT, Fin40User.class);
		
		// A user passed without a level is treated as missing and fetched again.
		if (null != user && null != user.level) drawLevel();
		else makeDataSourceRequest(new Fin40Fragment.DataSourceRequest(){
			
			private Fin40Overview overview;
			
			@Override
			public void doRequest() {
				overview = getDataSource(Fin40Overview.class).get(0L);
			}
			
			@Override
			public void afterRequest() {
				// The screen is aborted unless the overview, its user and the user's level are all
				// present.
				if (null == overview || null == overview.user || null == overview.user.level) abortFragment("Could not find that information");
				else {
					user = overview.user;
					drawLevel();
				}
			}
		});

	}
	
	private void drawLevel(){
		
		((TextView)layoutRoot.findViewById(R.id.bt_level_label)).setText(user.level.label);
		setImageOrHide((ImageView)layoutRoot.findViewById(R.id.bt_level_image), user.level.mediaUrl());
		
		TextView levelPts = (TextView)layoutRoot.findViewById(R.id.bt_level_points);
		// The number is appended to the text already in the layout, so the layout text works as a
		// prefix.
		levelPts.setText(levelPts.getText().toString() + user.level.pointTotal);
		
		TextView levelTgt = (TextView)layoutRoot.findViewById(R.id.bt_level_next_rank);
		levelTgt.setText(levelTgt.getText().toString() + user.level.pointTarget);
		
		((TextView)layoutRoot.findViewById(R.id.bt_level_desc)).setText(user.level.description);
		
		//badges		
		LayoutInflater inf = activity.getLayoutInflater();
		
		if(null == user.badges || user.badges.isEmpty()){
			layoutRoot.findViewById(R.id.badge_header).setVisibility(View.GONE);
			
		}
		else {
			ViewGroup rows = (ViewGroup)layoutRoot.findViewById(R.id.bt_level_badges);
			// A column of -1 means no row is open. For example, with 3 columns, five badges make
			// one full row and a second row of two. Badges without media are skipped and take no
			// column.
			int column = -1;
			int colCount = getResources().getInteger(R.integer.related_columns);
			ViewGroup row = null;
			for(Fin40Challenge c: user.badges){
				if(null == c || null == c.mediaUrl()) continue;
				column++;
				
				if(0 == column) row = (ViewGroup)inf.inflate(R.layout.related_row, rows, false);
				
				ImageView badge = (ImageView)inf.inflate(R.layout.earned_badge, row, false);
				Picasso.with(activity).load(c.mediaUrl()).into(badge);
				row.addView(badge);
				
				//row is filled, start a new one
				if(column >= colCount-1){
					column = -1;
					rows.addView(row);
					row = null;
				}
			}
			
			//pad last row and add
			if(null != row){
				View spacer = new View(activity);
				// The spacer's weight equals the number of missing columns, so a short last row
				// keeps the spacing of a full one.
				spacer.setLayoutParams(new LinearLayout.LayoutParams(0, 1, colCount - row.getChildCount()));
				row.addView(spacer);
				rows.addView(row);
			}
			
		}
		
		layoutRoot.findViewById(R.id.logout_button).setOnClickListener(this);
	}

	@Override
	public void onClick(View v) { 
		//log out
		activity.logout();
		abortFragment(null);
	}

}
