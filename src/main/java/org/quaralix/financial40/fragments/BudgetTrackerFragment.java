/*
 * Shows one month of income or expense budgets as a pie chart and an optional list, with a summary
 * row for the selected budget or the month total. findBTData loads the overview once into a static
 * cache. showOverview then builds the layout and wires the buttons, and its call to setBudgetType
 * fetches the month; monthLoaded stores the month and drawMonth rebuilds the content, the pie and
 * overallBudget. Selecting a slice, the summary row or the toolbar icon goes through showBudget
 * and toggleBudgetList. The overview, budget type and calendar are static, so they are shared
 * across instances until logout clears them.
 */
package org.quaralix.financial40.fragments;

import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.github.mikephil.charting.charts.PieChart;
import com.github.mikephil.charting.components.Legend;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.PieData;
import com.github.mikephil.charting.data.PieDataSet;
import com.github.mikephil.charting.highlight.Highlight;
import com.github.mikephil.charting.listener.OnChartValueSelectedListener;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import org.quaralix.financial40.R;
import org.quaralix.financial40.activities.Fin40Activity;
import org.quaralix.financial40.models.budgetTracker.Fin40Budget;
import org.quaralix.financial40.models.budgetTracker.Fin40Month;
import org.quaralix.financial40.models.budgetTracker.Fin40Overview;
import org.quaralix.financial40.views.widgets.FontHelper;

public class BudgetTrackerFragment extends BudgetTrackerBaseFragment implements View.OnClickListener, AdapterView.OnItemClickListener, Fin40Activity.ToolbarIconListener {
	
	/**
	 * Written to saved state on save; KEY_BUDGET_TYPE is also passed as an argument to the
	 * transaction screen in onClick.
	 */
	public static final String KEY_EFFECTIVE_DATE = "OverviewDate";
	public static final String KEY_BUDGET_TYPE = "BudgetType";

	/**
	 * Determines whether the budget list (header and items) or just the budget summary (total) should be displayed
	 */
	public static final String KEY_LIST_MODE = "IsInListMode";
	
	public static final DateFormat FORMAT_DISPLAY = new SimpleDateFormat("MMMM yyyy");
	/**
	 * Id of the current month in FORMAT_YM form, the same form month ids use. Being static final,
	 * it is computed once when the class initializes and stays at that month for the life of the
	 * process.
	 */
	public static final long MAX_MONTH = Long.parseLong(FORMAT_YM.format(new Date()));
	
	/**
	 * Static, so it is shared by every instance and read by the list header; setBudgetType is the
	 * only writer here.
	 */
	public static Fin40Budget.BudgetType budgetType = Fin40Budget.BudgetType.EXPENSE;
	
	/**
	 * Cached overview; while it is non-null findBTData draws at once instead of requesting it
	 * again. logout sets it back to null.
	 */
	private static Fin40Overview overview;
	/**
	 * Shared Calendar used only for month arithmetic in changeMonth.
	 */
	private static Calendar calendar = Calendar.getInstance();	
	
	//orders budgets by monthly total, largest first
	private static final Comparator<Fin40Budget> budgetAmountComparator = new Comparator<Fin40Budget>() {
		@Override
		public int compare(Fin40Budget lhs, Fin40Budget rhs) {
			// The difference is scaled by 100 and truncated to an int, so a positive result puts
			// rhs first. For example, rhs 10.50 and lhs 10.00 give 50. Differences under 0.01
			// truncate to 0 and compare equal.
			return (int)((rhs.monthlyTotal - lhs.monthlyTotal) * 100.0);
		}
	};
	
	/**
	 * Any instant inside the displayed month. It starts at now and moves in whole months through
	 * changeMonth.
	 */
	private Date effectiveDate = new Date();	
	private Fin40Budget overallBudget; //the summary budget
	private Fin40Budget selectedBudget; //the currently selected budget in the pie chart (defaults to overallBudget)	
	private boolean listMode = false;
	private boolean landscape = false;
	
	private ViewGroup contentWrapper;
	private PieChart pie;
	private View incomeButton;
	private View expenseButton;
	private TextView addLabel;
	private TextView totalLabel;
	private TextView targetLabel;
	private View addButton;	
	private Button nextMonthButton = null;
	private Button prevMonthButton = null;
	private Fin40Month displayMonth;
	private BudgetTag budgetDisplay;
	private View budgetListWrapper;
	private ImageView levelImage;	
	private View challengeButton;
	
	
	/**
	 * Replaces the static month and budget caches and the challenge list, so the next user's data
	 * is fetched fresh. budgetType is left as it was.
	 */
	public static void logout() {
		months = new HashMap<>();
		overview = null;
		expenseBudgets = new HashMap<>();
		incomeBudgets = new HashMap<>();
		BudgetTrackerChallengesFragment.clearChallenges();
	}
	
	
	

	@Override
	protected void restoreInstanceState(Bundle savedInstanceState) {
		super.restoreInstanceState(savedInstanceState);
		// getLong yields 0 when the key is absent, and 0 is treated as no saved date, so the
		// current date is kept.
		long savedDate = savedInstanceState.getLong(KEY_EFFECTIVE_DATE);	
		if(0 != savedDate) effectiveDate = new Date(savedDate);
		listMode = savedInstanceState.getBoolean(KEY_LIST_MODE);
		
		
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putLong(KEY_EFFECTIVE_DATE, effectiveDate.getTime());
		outState.putString(KEY_BUDGET_TYPE, budgetType.name());
		outState.putBoolean(KEY_LIST_MODE, listMode);
	}

	@Override
	protected void findBTData() {
		// Rechecked on every load. In landscape the list is always shown and the toolbar icon is
		// suppressed.
		landscape = (Configuration.ORIENTATION_LANDSCAPE == this.getResources().getConfiguration().orientation);

		if(null != overview) showOverview();
		else makeDataSourceRequest(new Fin40Fragment.DataSourceRequest(){
			
			@Override
			public void doRequest() {
				overview = getDataSource(Fin40Overview.class).primarySource.get(0L);
			}
			
			@Override
			public void afterRequest() {
				// A failed lookup leaves the layout untouched.
				if (null == overview) return;
				// Id of the current month, built the same way as MAX_MONTH.
				long displayMonthId = Long.parseLong(FORMAT_YM.format(new Date()));
				if(null != overview.currentMonth) {
					Fin40Month m = overview.currentMonth;
					// The overview's month is this month and is stored under its id, so a later
					// fetch for this month can find it through addMonth.
					m.id = displayMonthId;
					addMonth(m);
				}
				
				showOverview();
			}
		});
		
	}
	
	
	
	@Override
	protected void handleError(int responseCode) {
		// Before the overview exists the base class handles the error. Afterwards only
		// contentWrapper is replaced with a message, so the header and type buttons stay usable.
		if(null == overview) super.handleError(responseCode);
		else no_content("There was an error getting the data", contentWrapper);
	}
	
	private void fetchMonth() {
		fetchMonth(effectiveDate);
	}

	@Override
	protected void monthLoaded(Fin40Month displayMonth) {
		super.monthLoaded(displayMonth);
		// Arrives after fetchMonth. The month is kept for drawMonth and for the next-month checks
		// in onClick.
		this.displayMonth = displayMonth;
		drawMonth();
	}
	
	@Override
	protected void loadMonthFailed(){
		super.loadMonthFailed();
		contentWrapper.removeAllViews();		
		TextView errorView = (TextView)getLayoutInflater().inflate(R.layout.view_error, contentWrapper, false);
		errorView.setText("Error loading budget information");
		contentWrapper.addView(errorView);
	}

	
	/**
	 * Updates the content display to describe the budget selected
	 * @param budget The budget selected.  Must be a valid budget object (must not be null)
	 */
	private void showBudget(Fin40Budget budget) {
		
		StringBuilder centerText = new StringBuilder();
		
		// Selecting the budget that is already selected falls back to the month total.
		if(budget.equals(selectedBudget)) budget = overallBudget; //unselect
		
		// drawMonth builds overallBudget fresh, and id 0 marks that overall row. The percentage is
		// total over target, for example 450 spent of a 600 budget gives 75 and "75% of budget
		// spent". A zero target shows 100.
		if(0 == budget.id){
			//overall selected
			centerText.append(budget.monthlyTarget == 0.0 ? 100 : (int)((budget.monthlyTotal * 100)/budget.monthlyTarget));
			centerText.append("%\nof ");
			centerText.append(Fin40Budget.BudgetType.INCOME.equals(budgetType) ? "goal reached" : "budget spent");
		}	
		else if (overallBudget.monthlyTotal > 0.0) {
			centerText.append((int)((budget.monthlyTotal * 100)/overallBudget.monthlyTotal));
			centerText.append("%\nof total");
		}
		
		// pie stays null until a month with budgets has been drawn.
		if(null != pie) pie.setCenterText(centerText.toString());
		
		selectedBudget = budget;
		budgetDisplay.showCategory(this.selectedBudget);
	}
	
	/**
	 * Rebuilds the month content from displayMonth for the current budgetType. It sums every
	 * budget into overallBudget, but it only gives a slice to budgets with a total above 0.001, so
	 * empty budgets get no zero-size slice.
	 */
	private void drawMonth() {
		contentWrapper.removeAllViews();
		overallBudget = new Fin40Budget();
		overallBudget.monthlyTotal = 0;
		overallBudget.monthlyTarget = 0;
		overallBudget.budgetType = budgetType;
		
		List<Fin40Budget> budgets = displayMonth.budgetsByType(budgetType);
		overallBudget.label = budgetType + " Total";
		
		// With no budgets the start layout is shown. budgetListWrapper is nulled so the toolbar
		// icon and the list show and hide calls skip the list.
		if(null == budgets || budgets.isEmpty()){
			getLayoutInflater(null).inflate(R.layout.overview_start, contentWrapper, true);	
			budgetListWrapper = null;
		}
		else {	
			getLayoutInflater(null).inflate(R.layout.overview_month, contentWrapper, true);
			
			((TextView)contentWrapper.findViewById(R.id.current_month)).setText(FORMAT_DISPLAY.format(effectiveDate));
			prevMonthButton = (Button)contentWrapper.findViewById(R.id.previous_month);
			nextMonthButton = (Button)contentWrapper.findViewById(R.id.next_month);
			prevMonthButton.setOnClickListener(this);
			nextMonthButton.setOnClickListener(this);
			// Month ids are compared as numbers, so forward navigation stops at the month held in
			// MAX_MONTH.
			nextMonthButton.setEnabled(displayMonth.id < MAX_MONTH);
			
			pie = (PieChart)contentWrapper.findViewById(R.id.month_pie);
			pie.setNoDataText("No transactions have been recorded for this month.");
			pie.getPaint(PieChart.PAINT_INFO).setColor(Color.BLACK); //paint of the info (no data) text
			
			List<Entry> pieEntries = new ArrayList<>();
			List<Integer> pieColors = new ArrayList<>();
			List<String> pieKeys = new ArrayList<>();
			
			// Counts only the budgets that get a slice, so entry x-indices stay contiguous and
			// line up with pieKeys and pieColors.
			int chartIndex = 0;
			for(Fin40Budget b: budgets){
				overallBudget.monthlyTarget += b.monthlyTarget;
				overallBudget.monthlyTotal += b.monthlyTotal;
				
				if(b.monthlyTotal > 0.001) {
					// The budget rides along as entry data so the selection listener can hand it
					// back to showBudget.
					Entry pieEntry = new Entry((float)b.monthlyTotal, chartIndex, b); 
					pieEntries.add(pieEntry);
					pieColors.add(b.opaqueColor());
					pieKeys.add(b.iconString());
					chartIndex++;
				}				
			}
			if(!pieEntries.isEmpty()){
				PieDataSet d = new PieDataSet(pieEntries, null);
				// The pixel dimension is divided by screen density to turn it back into dp units
				// before it is passed to the chart.
				d.setValueTextSize(getResources().getDimensionPixelSize(R.dimen.size_icon_sm) / getResources().getDisplayMetrics().density);
				d.setValueTypeface(FontHelper.getFont(activity, getString(R.string.font_categories), Typeface.NORMAL));
				d.setColors(pieColors);				
				d.setValueTextColor(Color.WHITE);
				d.setDrawValues(false);
				pie.setDescription(null);
				pie.setOnChartValueSelectedListener(new OnChartValueSelectedListener(){
					@Override
					public void onValueSelected(Entry e, int chartindex, Highlight h) {
						showBudget((Fin40Budget) e.getData());						
					}
					@Override
					public void onNothingSelected() {
						showBudget(overallBudget);
					}					
				});
				
				// pieKeys supplies one icon string per entry, in the same order as the entries.
				PieData data = new PieData(pieKeys, d);
				pie.setData(data);
				Legend l = pie.getLegend();
				l.setEnabled(false);
			}
			
			ListView budgetList = (ListView)contentWrapper.findViewById(R.id.budget_list);				
			budgetList.setAdapter(new BudgetListAdapter(budgets));
			budgetList.setOnItemClickListener(this);
			budgetListWrapper = budgetList;
			
			// In landscape, or when list mode was restored, the list opens straight away.
			if(landscape || listMode) showList();
		}
		// Registered after budgetListWrapper is set, because getToolbarIcon depends on it.
		activity.setToolbarIconListener(this);
		// Each redraw starts with the summary row showing the month total.
		showBudget(overallBudget);
		
	}
	
	/**
	 * The list and the add button are never visible together; showList does the reverse.
	 */
	private void hideList() {
		if(null != budgetListWrapper) budgetListWrapper.setVisibility(View.GONE);
		addButton.setVisibility(View.VISIBLE);
	}
	
	private void showList() {
		// Clears both the summary selection and the pie highlight, so the summary row shows the
		// total while the list is up.
		showBudget(overallBudget);
		if(pie != null) pie.highlightValues(null);			
		if(null != budgetListWrapper) budgetListWrapper.setVisibility(View.VISIBLE);			
		addButton.setVisibility(View.GONE);
	}
	
	public void toggleBudgetList() {
		
		// In landscape this always takes the show branch, so the list cannot be hidden there. The
		// arrow points at the action the row now offers.
		if(listMode && !landscape) {
			hideList();
			listMode = false;
			budgetDisplay.moreIcon.setText(getString(R.string.icon_upArrow));
			budgetDisplay.moreLabel.setText("More");
		}
		else {
			showList();
			listMode = true;
			budgetDisplay.moreIcon.setText(getString(R.string.icon_downarrow));
			budgetDisplay.moreLabel.setText("Hide");
		}
		// Registered again because the toolbar icon depends on listMode.
		activity.setToolbarIconListener(this);
	}
	
	private void showOverview() {
		// Replaces the whole layout and looks up every view field again. It must finish before
		// setBudgetType, which uses these views and triggers the fetch that leads to drawMonth.
		layoutRoot.removeAllViews();
		
		getLayoutInflater(null).inflate(R.layout.fragment_overview, layoutRoot, true);
		contentWrapper = (ViewGroup)layoutRoot.findViewById(R.id.overview_content);		
		
		budgetDisplay = new BudgetTag(layoutRoot.findViewById(R.id.overview_visible_budget));
		
		budgetDisplay.rootView.setOnClickListener(this);
		
		// With no user, the welcome text, status and level image stay as the layout has them, and
		// the level image gets no click listener.
		if(null != overview.user) {
			setTextOrHide((TextView)layoutRoot.findViewById(R.id.welcome_message),(null != overview.user.name) ? "Welcome " + overview.user.name : null);
			setTextOrHide((TextView)layoutRoot.findViewById(R.id.status_message), overview.statusMessage);
			levelImage = (ImageView) layoutRoot.findViewById(R.id.level_image);
			setImageOrHide(levelImage, overview.user.level.mediaUrl());
			levelImage.setOnClickListener(this);
		}
		
		challengeButton = layoutRoot.findViewById(R.id.challenge_link);
		challengeButton.setOnClickListener(this);
		
		incomeButton = layoutRoot.findViewById(R.id.type_income);
		incomeButton.setOnClickListener(this);
		
		expenseButton = layoutRoot.findViewById(R.id.type_expense);
		expenseButton.setOnClickListener(this);
		
		addButton = layoutRoot.findViewById(R.id.add_transaction_button);
		addButton.setOnClickListener(this);
		addLabel = (TextView) addButton.findViewById(R.id.add_transaction_label);
		
		totalLabel = (TextView) layoutRoot.findViewById(R.id.budget_header_total);
		targetLabel = (TextView) layoutRoot.findViewById(R.id.budget_header_target);
		
		setBudgetType(budgetType);			
	}
	
	/**
	 * Activates exactly one type button and sets the header labels to match. It stores the type in
	 * the static field and then reloads the month for effectiveDate, even when the type has not
	 * changed.
	 */
	public void setBudgetType(Fin40Budget.BudgetType type) {
		expenseButton.setActivated(false);
		incomeButton.setActivated(false);
		
		if(Fin40Budget.BudgetType.INCOME.equals(type)){
			incomeButton.setActivated(true);				
			targetLabel.setText("GOAL");
			totalLabel.setText("EARNED");
		}
		else {
			expenseButton.setActivated(true);
			targetLabel.setText("BUDGET");
			totalLabel.setText("SPENT");
		}
		
		BudgetTrackerFragment.budgetType = type;		
		addLabel.setText("Add " + BudgetTrackerFragment.budgetType);
		fetchMonth();
	}

	@Override
	public void onClick(View v) {
		// Each view is matched by identity against the fields set in showOverview and drawMonth.
		if(v == expenseButton) setBudgetType(Fin40Budget.BudgetType.EXPENSE);
		else if(v == incomeButton) setBudgetType(Fin40Budget.BudgetType.INCOME);
		else if(v == levelImage) {
			//go to level details
			Fin40Fragment f = new BudgetTrackerLevelFragment();
			Bundle args = new Bundle();			
			putObject(args, BudgetTrackerLevelFragment.KEY_USER_OBJECT, overview.user);
			f.setArguments(args);
			activity.showFragment(f, "UserLevel");
		}
		else if(v == addButton) {
			//go transaction screen
			Fin40Fragment f = new BudgetTrackerTransactionFragment();
			Bundle args = new Bundle();
			args.putString(KEY_BUDGET_TYPE, budgetType.name());
			f.setArguments(args);
			activity.showFragment(f, "Add" + budgetType);			
		}
		else if(v == prevMonthButton) changeMonth(-1);
		else if(v == nextMonthButton) {
			// Checked again on top of the disabled button, so a click can never move past
			// MAX_MONTH.
			if(displayMonth.id < MAX_MONTH) changeMonth(1); //validate it's not the future            
        }//end next month click
		else if(v == budgetDisplay.rootView){
			// The total row opens or closes the list, while a category row opens that budget's
			// detail screen.
			if(0 == selectedBudget.id) toggleBudgetList();
			else showBudgetView(selectedBudget.id);
		}
		else if(v == challengeButton) activity.showFragment(new BudgetTrackerChallengesFragment(),"BTChallenges");
	}



	/**
	 * Change the displayed month relative to the current date range (eg: -1 for back one month, 1 for forward one month)
	 * @param offset positive numbers for forward, negative numbers for backward.
	 */
	private void changeMonth(int offset) {
		// Calendar clamps the day of month, so stepping back one month from 31 March lands on the
		// last day of February. The fetch then uses the new date.
		calendar.setTime(effectiveDate);
		calendar.add(Calendar.MONTH, offset);
		effectiveDate = calendar.getTime();
		fetchMonth();
	}

	@Override
	public int getToolbarIcon() {		
		// Returns 0 when there is no list to switch to. Otherwise it returns the icon for the
		// other mode: the pie while the list is shown and the list while the pie is shown.
		if(landscape || budgetListWrapper == null) return 0;
		else return listMode ? R.string.icon_pie : R.string.icon_list;
	}

	@Override
	public int getToolbarIconColor() {
		return getResources().getColor(R.color.dark_color);
	}

	@Override
	public void onToolbarIconClicked() {
		toggleBudgetList();	
	}
	
	private void showBudgetView(long budgetId) {		
		BudgetTrackerViewBudgetFragment.showBudget(activity, budgetId);		
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// The header row reports id -1, so only real budget rows open a detail screen.
		if (id > 0) showBudgetView(id);
	}	
	
	/**
	 * Holds the views of one budget row. It serves both the fragment's summary row and, as a view
	 * tag, each list item, and it reads the fragment's landscape flag and activity.
	 */
	private class BudgetTag {
		public View rootView;
		public View moreButton;
		public TextView categoryNameField;
		public TextView amountField;
		public TextView targetField;
		public TextView iconField;
		public TextView moreIcon;
		public TextView moreLabel;
		public ProgressBar progressBar;
		public TextView rightArrow;		
		
		public BudgetTag(View root){
			rootView = root;
			moreButton = rootView.findViewById(R.id.more_button);
			categoryNameField = (TextView) rootView.findViewById(R.id.category_name);
			amountField = (TextView) rootView.findViewById(R.id.category_amount);
			targetField = (TextView) rootView.findViewById(R.id.category_target);
			iconField = (TextView) rootView.findViewById(R.id.category_icon);
			moreIcon = (TextView) rootView.findViewById(R.id.more_icon);
			moreLabel = (TextView) rootView.findViewById(R.id.more_label);
			progressBar = (ProgressBar) rootView.findViewById(R.id.category_progress);
			rightArrow = (TextView) rootView.findViewById(R.id.category_arrow);
		}
		
		/**
		 * Progress works in percent. A total of 0.001 or less shows an empty bar. Under target it
		 * fills proportionally, for example 45 of 60 gives 75. Over target or with no target, an
		 * expense fills the secondary bar to 100 and turns the amount red, while income fills the
		 * primary bar to 100.
		 */
		public void showCategory(Fin40Budget category){
			int progress;
			int secondaryProgress;
			
			
			if(0 == category.id) {
				//special totals row
				if(landscape || (0 >= category.monthlyTotal && 0 >= category.monthlyTarget)) {
					moreButton.setVisibility(View.INVISIBLE); //invisible to hold place
				}
				else {
					moreButton.setVisibility(View.VISIBLE);
				}
				iconField.setVisibility(View.GONE); //no icon
				rightArrow.setVisibility(View.INVISIBLE); //no arrow but hold place
			}
			else {
				//category row
				iconField.setVisibility(View.VISIBLE);
				moreButton.setVisibility(View.GONE); //no more button
				iconField.setTextColor(category.opaqueColor());
				iconField.setText(category.iconString());
				rightArrow.setVisibility(View.VISIBLE);
			}			
			
			amountField.setText(activity.currencyFormat.format(category.monthlyTotal));
			targetField.setText(activity.currencyFormat.format(category.monthlyTarget));
			categoryNameField.setText(category.label);
			
			int color = R.color.dark_color;
			
			if(0.001 >= category.monthlyTotal){
				progress = 0;
				secondaryProgress = 0;
			}
			else if(0.001 < category.monthlyTarget && category.monthlyTotal <= category.monthlyTarget){
				//still under-target
				progress = (int)Math.round((category.monthlyTotal * 100.0)/category.monthlyTarget);
				secondaryProgress = 0;
			}
			else {
				//Over-target, or no target set
				if(Fin40Budget.BudgetType.EXPENSE.equals(category.budgetType)){
					//over budget
					
					color = R.color.dark_error;
					
					progress = 0;
					secondaryProgress = 100;
					
				}
				else {
					//over-achieved target
					progress = 100;
					secondaryProgress = 0;
				}
			}
			progressBar.setProgress(progress);
			progressBar.setSecondaryProgress(secondaryProgress);			
			amountField.setTextColor(activity.getResources().getColor(color));
		}
		
	}
	
	
	/**
	 * Position 0 is a synthetic header that is not in the backing list, so position n maps to
	 * budget n-1 and the count is one higher. The separate header view type keeps recycled header
	 * views from being reused for budget rows.
	 */
	private class BudgetListAdapter extends ArrayAdapter<Fin40Budget> {
		private LayoutInflater inflater;
		
		public BudgetListAdapter(List<Fin40Budget> budgets){
			super(activity, 0, budgets);
			inflater = getLayoutInflater();
		}
		
		@Override
		public long getItemId(int position) {
			// The header reports id -1; other rows report their budget id, which backs
			// hasStableIds.
			return (position == 0) ? -1 : getItem(position).id;
		}
		
		
		@Override
		public int getCount() {
			return super.getCount() + 1;
		}
		
		/**
		 * @param position the position, starting at 0 for the header. (Header is not in the backing array)
		 */
		@Override
		public Fin40Budget getItem(int position) {
			return (position == 0) ? null : super.getItem(position - 1);
		}

		private View headerView(View recycleView, ViewGroup parent) {
			if(null == recycleView) recycleView = inflater.inflate(R.layout.budget_list_header, parent, false);
			// Only the income labels are set here; for expenses the labels come from the layout.
			if(Fin40Budget.BudgetType.INCOME.equals(budgetType)){
				((TextView)recycleView.findViewById(R.id.budget_header_total)).setText("EARNED");
				((TextView)recycleView.findViewById(R.id.budget_header_target)).setText("GOAL");
			}
			return recycleView;
		}
		
		
		@Override
		public View getView(final int position, View recycleView, ViewGroup parent) {
			
			if(position == 0) return headerView(recycleView, parent);
			
			if (recycleView == null) { //use the inflater for speed on first run
				recycleView = inflater.inflate(R.layout.budget_list_item, parent, false);
			}
			
			
			// The row holder is created once per inflated view and reused whenever the view is
			// recycled.
			BudgetTag tag = (BudgetTag) recycleView.getTag();
			if(null == tag){
				tag = new BudgetTag(recycleView);
				recycleView.setTag(tag);
			}
			
			Fin40Budget category = getItem(position); //actual budget items is this position minus 1, since first one is the header view
			tag.showCategory(category);

			return recycleView;			
		}
		
		@Override
        public boolean areAllItemsEnabled() {
            return false;
        }

        @Override
        public int getItemViewType(int position) {
            // The header is type 1 and budget rows are type 0, within the range given by
            // getViewTypeCount.
            return (position == 0) ? 1 : 0;
        }

        @Override
        public int getViewTypeCount() {
            return 2;
        }

        @Override
        public boolean hasStableIds() {
            return true;
        }

        @Override
        public boolean isEnabled(int position) {
            return position > 0;
        }



	}	
}
