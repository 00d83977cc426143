/*
 * Shows budget-tracker challenges in a grid and opens a detail fragment when one is tapped. The
 * challenge list is cached in a static field shared by every instance, so findBTData either
 * redraws from that cache or fetches the list through a data-source request and draws it
 * afterwards. getChallengeById reads the same cache, and clearChallenges empties it so that the
 * next findBTData fetches again. Each item's id is the challenge id, which carries the tap through
 * to the detail fragment's arguments.
 */
package org.quaralix.financial40.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.List;

import org.quaralix.financial40.R;
import org.quaralix.financial40.models.budgetTracker.Fin40Challenge;

public class BudgetTrackerChallengesFragment extends BudgetTrackerBaseFragment implements AdapterView.OnItemClickListener {

    
    /**
     * Null means nothing is loaded yet. It stays null after a failed or empty fetch, so a later
     * call tries again.
     */
    private static List<Fin40Challenge> challenges;
    
    /**
     * Returns null while nothing is cached or when no entry matches. It builds a probe holding
     * only the id and looks it up with indexOf, so the match depends on how Fin40Challenge defines
     * equals.
     */
    public static Fin40Challenge getChallengeById(long id){
        if(challenges == null || challenges.isEmpty()) return null;
        Fin40Challenge search = new Fin40Challenge();
        search.id = id;
        int index = challenges.indexOf(search);
        if(index >= 0){
            return challenges.get(index);
        }else{
            return null;
        }
    }
    
    public static void clearChallenges(){
        challenges = null;
    }

    /**
     * A cached list is drawn at once, without any request. Otherwise doRequest loads the list and
     * afterRequest checks and caches it before drawing.
     */
    @Override protected void findBTData() {
        if(challenges != null){
            drawChallenges();
            return;
        }
        this.makeDataSourceRequest(new DataSourceRequest() {
            private List<Fin40Challenge> challengeList;
            @Override public void doRequest() {
                challengeList = getDataSource(Fin40Challenge.class).primarySource.getList(0, 0);
            }
            @Override public void afterRequest() {
                // A null or empty result aborts the fragment and leaves the cache unset.
                if(challengeList == null || challengeList.isEmpty()){
                    abortFragment("Challenges not found");
                    return;
                }
                // Copies into a fresh ArrayList, so the cache and the adapter do not use the list
                // returned by the source.
                challenges = new ArrayList<>();
                for(Fin40Challenge challenge : challengeList){
                    challenges.add(challenge);
                }
                drawChallenges();
            }
        });
    }

    private void drawChallenges() {
        // Clears earlier content so that redrawing from the cache does not stack a second grid in
        // the layout.
        layoutRoot.removeAllViews();
        getLayoutInflater().inflate(R.layout.challenge_list, layoutRoot, true);
        GridView listView = (GridView) layoutRoot.findViewById(R.id.challenge_grid);
        listView.setAdapter(new ChallengeAdapter(challenges));
        listView.setOnItemClickListener(this);
    }

    /**
     * The id here comes from ChallengeAdapter.getItemId, so it is the challenge id rather than the
     * grid position. Putting the id in the fragment tag gives each challenge its own tag.
     */
    @Override public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        Fin40Fragment challengeFrag = new BudgetTrackerChallengeFragment();
        Bundle b = new Bundle();
        b.putLong(BudgetTrackerChallengeFragment.KEY_CHALLENGE_ID, id);
        challengeFrag.setArguments(b);
        activity.showFragment(challengeFrag, "ChallengeInfo_"+id);
    }
    
    /**
     * Holds one grid cell's views so findViewById runs only when a cell is first built. The
     * lookups depend on child order: the progress wrapper holds the icon at index 0 and the bar at
     * index 1, and the status text is the first child of the failed group.
     */
    private class ChallengeTag {
        public ImageView imageView;
        public TextView descField;
        public ViewGroup progressWrapper;
        public TextView  iconField;
        public ProgressBar progressBar;
        public ViewGroup failed;
        public TextView statusIndicator;
        public ChallengeTag(View v){
            imageView       = (ImageView) v.findViewById(R.id.bt_challenge_image);
            descField       = (TextView) v.findViewById(R.id.bt_challenge_title);
            progressWrapper = (ViewGroup) v.findViewById(R.id.bt_challenge_progress_wrapper);
            progressBar     = (ProgressBar) progressWrapper.getChildAt(1);
            iconField       = (TextView) progressWrapper.getChildAt(0);
            failed          = (ViewGroup) v.findViewById(R.id.bt_challenge_failed);
            statusIndicator = (TextView) failed.getChildAt(0);
        }
    }
    
    private class ChallengeAdapter extends ArrayAdapter<Fin40Challenge> {

        private LayoutInflater layoutInflater;
        public ChallengeAdapter(List<Fin40Challenge> list) {
            super(activity, R.layout.challenge_item, list);
            layoutInflater = getLayoutInflater();
        }

        @Override public long getItemId(int position) {
            return getItem(position).id;
        }

        @Override public View getView(int position, View view, ViewGroup parent) {
            if(view == null){
                view = layoutInflater.inflate(R.layout.challenge_item, parent, false);
            }
            ChallengeTag tag = (ChallengeTag) view.getTag();
            if(tag == null){
                tag = new ChallengeTag(view);
                view.setTag(tag);
            }
            
            Fin40Challenge challenge = getItem(position);
            
            Picasso.with(activity)
                .load(challenge.mediaUrl())
                .into(tag.imageView);
            tag.descField.setText(challenge.label+"\n"+challenge.pointReward+" points");
            // Recycled cells keep their old state, so both status areas are reset before this
            // challenge's status is applied.
            tag.failed.setVisibility(View.INVISIBLE);
            tag.progressWrapper.setVisibility(View.GONE);
            if(Fin40Challenge.Status.PASS.equals(challenge.status)){
                tag.statusIndicator.setTextColor(
                    getResources().getColor(R.color.dark_success)
                );
                tag.statusIndicator.setText(getString(R.string.icon_check));
                tag.failed.setVisibility(View.VISIBLE);
            }
            if(Fin40Challenge.Status.FAIL.equals(challenge.status)){
                tag.statusIndicator.setTextColor(
                    getResources().getColor(R.color.dark_error)
                );
                tag.statusIndicator.setText(getString(R.string.icon_x));
                tag.failed.setVisibility(View.VISIBLE);
            }else if(Fin40Challenge.Status.ACTIVE.equals(challenge.status)){
                tag.progressWrapper.setVisibility(View.VISIBLE);
                // The budget icon is shown only when the budget exists and has a positive id.
                if(challenge.budget != null && 0L < challenge.budget.id){
                    tag.iconField.setVisibility(View.VISIBLE);
                    tag.iconField  .setText(challenge.budget.iconString());
                    tag.iconField  .setTextColor(challenge.budget.opaqueColor());
                }else{
                    tag.iconField.setVisibility(View.GONE);
                }
                int prog = 0;
                // Targets below 0.001 leave progress at 0 and avoid dividing by zero. Totals above
                // the target are capped at 100. For example, a total of 30 against a target of 120
                // gives (int) 25.0, which is 25.
                if( 0.001 <= challenge.target){
                    if(challenge.total > challenge.target){
                        prog = 100;
                    }else{
                        prog = (int) (100.0 * challenge.total / challenge.target);
                    }
                }
                tag.progressBar.setProgress(prog);
            }
            return view;
        }

        /**
         * Reporting stable ids lets the grid trust getItemId, which is the challenge id.
         */
        @Override public boolean hasStableIds() {
            return true;
        }
    }

}
