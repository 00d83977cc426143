/*
 * Shared base for the budget tracker screens: it keeps a cache of active budgets, split into
 * income and expense, and of monthly summaries keyed by a yyyyMM number, and it makes data loading
 * wait on login. findData checks the activity's auth token and sends a 401 error to the login
 * screen. When that screen returns, the saved token decides whether login succeeded before the
 * subclass's findBTData runs. fetchMonth serves a month from the cache or requests it, registers
 * its budgets through addMonth and reports through monthLoaded or loadMonthFailed. The cache
 * fields are static, so every subclass instance reads and clears the same maps.
 */
package org.quaralix.financial40.fragments;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.util.Pair;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.quaralix.financial40.models.budgetTracker.Fin40Budget;
import org.quaralix.financial40.models.budgetTracker.Fin40Budget.BudgetStatus;
import org.quaralix.financial40.models.budgetTracker.Fin40Budget.BudgetType;
import org.quaralix.financial40.models.budgetTracker.Fin40Month;
import org.quaralix.financial40.models.budgetTracker.Fin40Transaction;

public abstract class BudgetTrackerBaseFragment extends Fin40Fragment {

    /**
     * Formats a date as year and month digits, which are parsed as a long to key the months map,
     * so the key equals year * 100 + month.
     */
    public static final DateFormat FORMAT_YM = new SimpleDateFormat("yyyyMM", Locale.US);
    /**
     * Static, so these caches outlive any one fragment; addBudget puts only budgets with ACTIVE
     * status here.
     */
    protected static Map<Long, Fin40Budget> expenseBudgets = new HashMap<>();
    protected static Map<Long, Fin40Budget> incomeBudgets = new HashMap<>();
    protected static Map<Long, Fin40Month> months = new HashMap<>();

    public static final int ERR_AUTH_REQUIRED = 401;

    public static final String KEY_INTERRUPT = "LoginInterrupt";
    /**
     * Set when a 401 sends the user to the login screen; findData reads it to know it is resuming
     * after that screen.
     */
    protected boolean loginInterrupt = false;
    public static final String KEY_LASTAUTH = "PrevAuthToken";
    /**
     * Token seen at the last successful findData; if the token is the same after the login screen
     * returns, login is treated as cancelled.
     */
    protected String lastAuthToken = null;

    public static final String KEY_BUDGET_TYPE = "BudgetType";

    @Override
    public String getMenuTitle() { return "Budget Tracker"; }

    @Override
    protected Pair<String,String> getToolbarTitle() {
        return new Pair<>("Budget", "Tracker");
    };

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        activity.setTitleText(getToolbarTitle(),false);
    }

    protected void addTransaction(Fin40Transaction t){
        // Drops the cached summary for the transaction's month so that the next fetchMonth for
        // that month requests fresh totals.
        long yearMonth = Long.parseLong(FORMAT_YM.format(t.getDate()));
        months.remove(yearMonth);
    }

    public static Fin40Budget getBudgetById(long id){
        // Checks the expense map first and falls back to the income map, so an id found in neither
        // yields null.
        return ( expenseBudgets.containsKey(id) ? expenseBudgets : incomeBudgets).get(id);
    }

    public static Collection<Fin40Budget> getBudgetsByType(BudgetType type){
        return budgetMapByType(type).values();
    }

    /**
     * Caches the month under its id and registers each of its budgets; addBudget skips non-ACTIVE
     * budgets but does not remove copies already cached.
     */
    public static void addMonth(Fin40Month m){
        months.put(m.id, m );
        if(m.expenseBudgets != null)
            for(Fin40Budget b: m.expenseBudgets ){
                addBudget(b);
            }
        if(m.incomeBudgets != null)
            for(Fin40Budget b: m.incomeBudgets ){
                addBudget(b);
            }
    }
    /**
     * A null type and an EXPENSE type both select the expense map, since only INCOME matches the
     * check.
     */
    private static Map<Long, Fin40Budget> budgetMapByType( BudgetType type ) {   return BudgetType.INCOME.equals(type) ? incomeBudgets : expenseBudgets; }
    public static void addBudget(Fin40Budget b) { if( BudgetStatus.ACTIVE.equals(b.status) ) budgetMapByType(b.budgetType).put( b.id, b ); }
    public static void removeBudget(Fin40Budget b) {  budgetMapByType(b.budgetType).remove(b.id);  }

    @Override
    protected void restoreInstanceState(Bundle args) {
        this.loginInterrupt = args.getBoolean(KEY_INTERRUPT);
        this.lastAuthToken = args.getString(KEY_LASTAUTH);
    }
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString(KEY_LASTAUTH, lastAuthToken);
        outState.putBoolean(KEY_INTERRUPT, loginInterrupt);
    }

    @Override
    protected final void findData() {
        // Back from the login screen: a missing token, or the same token as before, means the user
        // did not log in, so the fragment aborts.
        if(loginInterrupt) { //was interrupted for login
            if(  null == activity.authToken  ||  activity.authToken.equals(lastAuthToken)){
                loginCanceled();
                return;
            }
            loginInterrupt = false;
            // With the flag cleared, the default postLogin runs findData again, which now takes
            // the normal path.
            postLogin();
        }
        else if(null == activity.authToken) {
            // No token and no pending login is treated like a server 401, which opens the login
            // screen.
            onError(ERR_AUTH_REQUIRED);
            return;
        }
        // Recorded before loading so that a later return from login has a token to compare
        // against.
        lastAuthToken = activity.authToken;
        findBTData();
    }

    protected abstract void findBTData();

    @Override
    public void onError(int errorCode){
        if( ERR_AUTH_REQUIRED == errorCode){
            // Clearing the token and setting the flag let findData, when the fragment resumes,
            // tell a fresh login apart from a cancelled one.
            activity.authToken = null;
            loginInterrupt = true;
            activity.showFragment(new BudgetTrackerLoginFragment(), "BT_LOGIN");
        }
        else super.onError(errorCode);
    };

    /**
     * Hooks that fetchMonth calls when a month is available or when the request returns none; both
     * do nothing by default.
     */
    protected void monthLoaded(Fin40Month m){  }
    protected void loadMonthFailed(){ }

    protected void loginCanceled() {
        abortFragment(null);
    }

    protected void postLogin() { findData(); }

    /**
     * Empties all three static caches, which affects every budget tracker fragment.
     */
    protected void clearBudgets(){
        expenseBudgets.clear();
        incomeBudgets.clear();
        months.clear();
    };

    protected void fetchMonth(final Date d) {
        final long yearMonth = Long.parseLong(FORMAT_YM.format(d));
        // A cached month is returned without a request; its budgets replace the cached ones.
        final Fin40Month m = months.get(yearMonth);
        if( m != null ) {
            addMonth(m);
            monthLoaded(m);
        }
        else{
            makeDataSourceRequest(new DataSourceRequest(){
                private Fin40Month displayMonth;

                @Override
                public void doRequest() {
                    // doRequest only stores the result; afterRequest acts on it.
                    displayMonth = getDataSource(Fin40Month.class).primarySource.get(yearMonth);
                }
                @Override
                public void afterRequest() {
                    if( displayMonth != null) {
                        // The id is overwritten with the lookup key so that addMonth stores the
                        // month where months.get(yearMonth) will find it next time.
                        displayMonth.id = yearMonth;//Explicitly set the key
                        addMonth( displayMonth );
                        monthLoaded(displayMonth);
                    }
                    else
                        loadMonthFailed();
                }
            } );
        }
    }
}
