/*
 * Exercises the Budget Tracker overview, budget and transaction screens through App, with a
 * phone-sized screen so that the month pie is laid out and can be tapped. Tests either log in as
 * the preset demo user or sign up a fresh user. The demo user has a Groceries expense budget of
 * $400.00 with $42.50 spent this month, and $1,500.00 income against a $3,000.00 goal. The private
 * helpers build on one another: newBudget opens the transaction form and hands over to
 * newCategory, which returns to that form, so saveTransaction can follow directly. Expected
 * figures are dollar strings as the screens format them, and pickers are driven through the dialog
 * their grid opens in.
 */
package org.quaralix.financial40;

import android.os.Bundle;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.quaralix.financial40.activities.Fin40Activity;
import org.quaralix.financial40.fragments.BudgetTrackerFragment;
import org.quaralix.financial40.models.budgetTracker.Fin40Budget;
import org.quaralix.financial40.views.widgets.GridSpinner;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.text.DateFormat;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w400dp-h760dp") // a phone's screen, with room for the pie
public class BudgetTest {
    /**
     * The default locale's date style, which a transaction saved today is expected to show in its
     * row.
     */
    private static final String TODAY = DateFormat.getDateInstance().format(new Date());

    /**
     * budgetType is a static field on the fragment, and App.start leaves it alone. Each test
     * therefore resets it before starting, and the restore test calls this again before its second
     * start.
     */
    @Before
    public void newProcess() {
        // a new process shows expenses
        BudgetTrackerFragment.budgetType = Fin40Budget.BudgetType.EXPENSE;
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    /** Name, amount and target in the overview's summary row. */
    private static void assertSummary(Fin40Activity activity, String label, String total, String target) {
        // The overview's summary row shows either the type's total or the budget of a tapped
        // slice.
        View row = activity.findViewById(R.id.overview_visible_budget);
        assertEquals(Arrays.asList(label, total, target),
                Arrays.asList(text(row, R.id.category_name), text(row, R.id.category_amount), text(row, R.id.category_target)));
    }

    /** A tap on the pie's ring just clockwise of 12 o'clock, where its first slice starts. */
    private static void tapFirstSlice(Fin40Activity activity) {
        View pie = activity.findViewById(R.id.month_pie);
        // The point is 2 pixels right of centre and three eighths of the shorter side above it,
        // which is three quarters of the way out from centre to edge. For a 300 by 300 pie that is
        // x = 152, y = 150 - 112.5 = 37.5.
        float x = pie.getWidth() / 2f + 2, y = pie.getHeight() / 2f - Math.min(pie.getWidth(), pie.getHeight()) * 0.375f;
        long now = SystemClock.uptimeMillis();
        // A down and an up at the same time and point make a tap with no movement.
        pie.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        pie.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, x, y, 0));
        App.settle();
    }

    /** Opens a grid picker and taps its item at position; returns how many items it offered. */
    private static int pick(Fin40Activity activity, int picker, int position) {
        App.tap(activity.findViewById(picker));
        // The picker shows its choices in a dialog, so the grid is searched for in the latest
        // dialog's window rather than in the activity.
        GridView grid = grid(ShadowDialog.getLatestDialog().getWindow().getDecorView());
        // A null view is passed, since only the position and the id reach the item click listener
        // here.
        grid.performItemClick(null, position, grid.getItemIdAtPosition(position));
        App.settle();
        return grid.getCount();
    }

    private static GridView grid(View view) {
        // Depth-first, in child order. The loop stops at a GridView itself, so the first grid
        // found on the way down is returned.
        for (int i = 0; view instanceof ViewGroup && !(view instanceof GridView) && i < ((ViewGroup) view).getChildCount(); i++) {
            GridView found = grid(((ViewGroup) view).getChildAt(i));
            if (null != found) return found;
        }
        // This is null when neither the view nor any descendant is a GridView.
        return view instanceof GridView ? (GridView) view : null;
    }

    /**
     * From the overview, saves a new expense budget through the transaction form's link, with no
     * icon or colour picked.
     */
    private static void newBudget(Fin40Activity activity, String name, String target) {
        // This leaves the user on the transaction form, where newCategory continues.
        App.tap(activity.findViewById(R.id.add_transaction_button));
        newCategory(activity, name, target);
    }

    /** From the transaction form, saves a new expense budget through its "+ New" link. */
    private static void newCategory(Fin40Activity activity, String name, String target) {
        // The "+ New" link opens the category form. Saving it returns to the transaction form with
        // the new budget offered.
        App.tap(activity.findViewById(R.id.bt_new_category));
        App.set(activity, R.id.bt_category_name, name);
        App.set(activity, R.id.bt_category_target, target);
        App.tap(activity.findViewById(R.id.bt_category_save));
    }

    /** On the transaction form, picks the first budget, enters amount and description and saves. */
    private static void saveTransaction(Fin40Activity activity, String amount, String description) {
        ((Spinner) activity.findViewById(R.id.bt_transaction_category)).setSelection(1);
        // Position 0 of the spinner selected just above is the "Select Category" entry, so
        // position 1 is the first real budget.
        App.set(activity, R.id.bt_transaction_amount, amount);
        App.set(activity, R.id.bt_transaction_description, description);
        App.tap(activity.findViewById(R.id.bt_transaction_save));
    }

    @Test
    public void overviewShowsTheMonthPieAndSummaryOfTheDemoUser() {
        Fin40Activity activity = App.login("demo", "demo1234", false);
        assertTrue(App.texts(activity).containsAll(Arrays.asList("Welcome Demo User", "You're on track this month!",
                BudgetTrackerFragment.FORMAT_DISPLAY.format(new Date()), "SPENT", "BUDGET")));
        assertTrue(activity.findViewById(R.id.level_image).isShown());
        // With one budget, the type's total equals Groceries' own figures.
        assertSummary(activity, "Expense Total", "$42.50", "$400.00");
        // a slice shows its budget; tapping it again goes back to the total
        tapFirstSlice(activity);
        assertSummary(activity, "Groceries", "$42.50", "$400.00");
        tapFirstSlice(activity);
        assertSummary(activity, "Expense Total", "$42.50", "$400.00");

        // the toolbar icon and the summary row switch between pie and list
        TextView icon = (TextView) activity.findViewById(R.id.toolbar_icon);
        // The icon names the view it switches to: list while the pie is shown, and pie while the
        // list is shown.
        assertEquals(activity.getString(R.string.icon_list), icon.getText().toString());
        App.tap(icon);
        assertTrue(activity.findViewById(R.id.budget_list).isShown());
        assertTrue(App.texts(activity).containsAll(Arrays.asList("Groceries", "Hide")));
        assertEquals(activity.getString(R.string.icon_pie), icon.getText().toString());
        // Tapping the summary row while the list is shown brings back the pie, along with the add
        // button.
        App.tap(activity.findViewById(R.id.overview_visible_budget));
        assertFalse(activity.findViewById(R.id.budget_list).isShown());
        assertTrue(activity.findViewById(R.id.add_transaction_button).isShown());
    }

    @Test
    public void monthsAndTypesShowTheirOwnBudgetsAndNextStopsAtThisMonth() {
        Fin40Activity activity = App.login("demo", "demo1234", false);
        View next = activity.findViewById(R.id.next_month);
        // The current month is the newest one that can be shown.
        assertFalse(next.isEnabled());
        App.tap(activity.findViewById(R.id.type_income));
        assertSummary(activity, "Income Total", "$1,500.00", "$3,000.00");
        assertTrue(App.texts(activity).containsAll(Arrays.asList("EARNED", "GOAL", "Add Income")));

        App.tap(activity.findViewById(R.id.previous_month));
        Calendar last = Calendar.getInstance();
        last.add(Calendar.MONTH, -1);
        assertEquals(BudgetTrackerFragment.FORMAT_DISPLAY.format(last.getTime()), text(activity.getWindow().getDecorView(), R.id.current_month));
        // The previous month has no income but the same $3,000.00 goal, so the targets do not vary
        // by month.
        assertSummary(activity, "Income Total", "$0.00", "$3,000.00");
        next = activity.findViewById(R.id.next_month);
        assertTrue(next.isEnabled());
        App.tap(next);
        // Coming back to the current month disables next again.
        assertFalse(activity.findViewById(R.id.next_month).isEnabled());
        assertSummary(activity, "Income Total", "$1,500.00", "$3,000.00");

        App.tap(activity.findViewById(R.id.type_expense));
        assertSummary(activity, "Expense Total", "$42.50", "$400.00");
        // the budget opened from this month shows this month's spending
        tapFirstSlice(activity);
        App.tap(activity.findViewById(R.id.overview_visible_budget));
        // The budget view shows this month's $42.50, not an amount from the previous month visited
        // earlier.
        assertEquals("$42.50", text(activity.getWindow().getDecorView(), R.id.bt_view_budget_total));
    }

    @Test
    public void aPastMonthShownWhenTheProcessEndsComesBackWithItsOwnFigures() {
        Fin40Activity activity = App.login("demo", "demo1234", false);
        App.tap(activity.findViewById(R.id.previous_month));
        Bundle saved = new Bundle();
        // This is the pause, save and stop sequence that precedes a process being killed; the
        // bundle keeps the shown month.
        App.last.pause().saveInstanceState(saved).stop();
        newProcess();
        // With no deep link, the activity rebuilds its screens from the saved bundle alone.
        activity = App.start(null, saved);
        Calendar last = Calendar.getInstance();
        last.add(Calendar.MONTH, -1);
        assertEquals(BudgetTrackerFragment.FORMAT_DISPLAY.format(last.getTime()), text(activity.getWindow().getDecorView(), R.id.current_month));
        // The restored previous month shows its own $0.00 spending rather than this month's
        // $42.50.
        assertSummary(activity, "Expense Total", "$0.00", "$400.00");
    }

    @Test
    public void aNewBudgetIsCheckedSavedAndOfferedInTheMonthAndThePicker() {
        // A fresh user starts with no budgets and no transactions.
        Fin40Activity activity = App.signUp("u" + System.nanoTime());
        // a month without budgets shows the start layout, with no list for the summary row to toggle
        assertTrue(App.texts(activity).contains("Nothing recorded yet for this month. Tap Add below to record your first transaction."));
        // The start layout has no pie at all.
        assertNull(activity.findViewById(R.id.month_pie));
        App.tap(activity.findViewById(R.id.overview_visible_budget));
        // Two taps on the summary row toggle nothing, and the add button stays shown.
        App.tap(activity.findViewById(R.id.overview_visible_budget));
        assertTrue(activity.findViewById(R.id.add_transaction_button).isShown());

        App.tap(activity.findViewById(R.id.add_transaction_button));
        App.tap(activity.findViewById(R.id.bt_new_category));
        View save = activity.findViewById(R.id.bt_category_save);
        assertEquals("Create Expense Category", text(activity.getWindow().getDecorView(), R.id.bt_category_title));
        // The category form cannot be saved until it has a name.
        assertFalse(save.isEnabled());
        App.set(activity, R.id.bt_category_name, "Food");
        assertTrue(save.isEnabled());
        // The target is optional: the form could already be saved with the name alone.
        App.set(activity, R.id.bt_category_target, "$250.00");
        // There are 104 icons to choose from; index 3 is picked.
        assertEquals(104, pick(activity, R.id.bt_category_icon, 3));
        // the colours are the server's budget options
        assertEquals(8, pick(activity, R.id.bt_category_color, 2));
        TextView preview = (TextView) activity.findViewById(R.id.budget_icon_preview);
        // The icon at index 3 and the colour at index 2 are expected to show as these values.
        // ORing with 0xFF000000 sets the colour's alpha byte, making it fully opaque.
        assertEquals(Fin40Budget.iconString(0xE003), preview.getText().toString());
        assertEquals(0xFF000000 | 3066993, preview.getCurrentTextColor());
        App.tap(save);

        assertEquals("Saved Successfully", ShadowToast.getTextOfLatestToast());
        AdapterView<?> budgets = (AdapterView<?>) activity.findViewById(R.id.bt_transaction_category);
        // The placeholder entry plus the new budget make 2.
        assertEquals(2, budgets.getCount());
        assertEquals("Food", ((Fin40Budget) budgets.getItemAtPosition(1)).label);
        // a budget added from the form, listed before the picked one, leaves that one picked
        budgets.setSelection(1);
        // A budget saved with an empty target is accepted.
        newCategory(activity, "Coffee", "");
        budgets = (AdapterView<?>) activity.findViewById(R.id.bt_transaction_category);
        assertEquals("Food", ((Fin40Budget) budgets.getSelectedItem()).label);
        activity.onBackPressed();
        App.settle();
        // The budget with the empty target adds nothing, so the month's target is Food's $250.00
        // alone.
        assertSummary(activity, "Expense Total", "$0.00", "$250.00");
        App.tap(activity.findViewById(R.id.toolbar_icon));
        assertTrue(App.texts(activity).contains("Food"));
    }

    @Test
    public void aTransactionIsCheckedAndCountsInItsBudgetAndTheMonth() {
        Fin40Activity activity = App.signUp("u" + System.nanoTime());
        // newBudget leaves the transaction form open, where a second category can be added at
        // once.
        newBudget(activity, "Food", "$250.00");
        // and one more, so the month's bar is not Food's
        newCategory(activity, "Rent", "$750.00");
        // The form starts with no amount and no budget chosen.
        View save = activity.findViewById(R.id.bt_transaction_save);
        assertFalse(save.isEnabled());
        App.set(activity, R.id.bt_transaction_amount, "$12.34");
        // the "Select Category" entry is no budget
        assertFalse(save.isEnabled());
        ((Spinner) activity.findViewById(R.id.bt_transaction_category)).setSelection(1);
        App.settle();
        assertTrue(save.isEnabled());
        App.set(activity, R.id.bt_transaction_amount, "$0.00");
        // A zero amount counts as no amount.
        assertFalse(save.isEnabled());
        saveTransaction(activity, "$12.34", "Lunch");

        assertEquals("Transaction Saved", ShadowToast.getTextOfLatestToast());
        // the target counts although no icon or colour was picked
        assertSummary(activity, "Expense Total", "$12.34", "$1,000.00");
        // Only Food has spending, so the first slice of the pie is Food's.
        tapFirstSlice(activity);
        App.tap(activity.findViewById(R.id.overview_visible_budget));
        assertTrue(App.texts(activity).containsAll(Arrays.asList("Food", "$12.34", "$250.00", TODAY, "Lunch")));
        // $12.34 against Food's $250.00 target is about 4.9 percent, and the bar is expected at 4.
        assertEquals(4, ((ProgressBar) activity.findViewById(R.id.bt_view_budget_progress)).getProgress());

        // added from the budget view, with that budget already chosen
        App.tap(activity.findViewById(R.id.bt_view_budget_new));
        // The budget is preset here, so only the amount is entered before saving.
        App.set(activity, R.id.bt_transaction_amount, "$5.00");
        App.tap(activity.findViewById(R.id.bt_transaction_save));
        // The two transactions, $12.34 and $5.00, make $17.34.
        assertEquals("$17.34", text(activity.getWindow().getDecorView(), R.id.bt_view_budget_total));
        assertEquals(2, ((AdapterView<?>) activity.findViewById(R.id.bt_transaction_list)).getCount());
        activity.onBackPressed();
        App.settle();
        assertSummary(activity, "Expense Total", "$17.34", "$1,000.00");
        // $17.34 of the month's $1,000.00 target is about 1.7 percent, and the month's bar is
        // expected at 2.
        assertEquals(2, ((ProgressBar) activity.findViewById(R.id.category_progress)).getProgress());
    }

    @Test
    public void budgetAndTransactionOpenFilledInAndSavedChangesShow() {
        Fin40Activity activity = App.signUp("u" + System.nanoTime());
        newBudget(activity, "Food", "$250.00");
        saveTransaction(activity, "$10.00", "Lunch");
        // the budget view from the list
        App.tap(activity.findViewById(R.id.toolbar_icon));
        // Tapping a budget's name in the list opens its budget view.
        App.tap(activity, "Food");

        // In the budget view, the toolbar icon opens the budget's edit form.
        App.tap(activity.findViewById(R.id.toolbar_icon));
        View form = activity.getWindow().getDecorView();
        assertEquals(Arrays.asList("Edit Expense Category", "Food", "$250.00"), Arrays.asList(text(form, R.id.bt_category_title),
                text(form, R.id.bt_category_name), text(form, R.id.bt_category_target)));
        App.set(activity, R.id.bt_category_name, "Groceries");
        App.set(activity, R.id.bt_category_target, "$300.00");
        pick(activity, R.id.bt_category_icon, 3);
        pick(activity, R.id.bt_category_color, 2);
        App.tap(activity.findViewById(R.id.bt_category_save));
        // After the save, the budget view shows the new name and target, with the $10.00 already
        // spent.
        assertTrue(App.texts(activity).containsAll(Arrays.asList("Groceries", "$10.00", "$300.00")));
        // $10.00 of the new $300.00 target is about 3.3 percent, and the bar is expected at 3.
        assertEquals(3, ((ProgressBar) activity.findViewById(R.id.bt_view_budget_progress)).getProgress());
        TextView icon = (TextView) activity.findViewById(R.id.budget_icon_preview);
        assertEquals(Fin40Budget.iconString(0xE003), icon.getText().toString());
        assertEquals(0xFF000000 | 3066993, icon.getCurrentTextColor());
        // and opens with them picked
        App.tap(activity.findViewById(R.id.toolbar_icon));
        // The pickers reopen on the indexes saved just before.
        assertEquals(3, ((GridSpinner) activity.findViewById(R.id.bt_category_icon)).getSelectedIndex());
        assertEquals(2, ((GridSpinner) activity.findViewById(R.id.bt_category_color)).getSelectedIndex());
        activity.onBackPressed();
        App.settle();

        // Tapping a transaction in the budget view opens its edit form.
        App.tap(activity, "Lunch");
        form = activity.getWindow().getDecorView();
        assertEquals(Arrays.asList("Edit Expense", "$10.00", "Lunch"), Arrays.asList(text(form, R.id.bt_transaction_title),
                text(form, R.id.bt_transaction_amount), text(form, R.id.bt_transaction_description)));
        // The spinner shows the budget under its new name, so the form reads the edited budget.
        assertEquals("Groceries", ((Fin40Budget) ((Spinner) activity.findViewById(R.id.bt_transaction_category)).getSelectedItem()).label);
        App.set(activity, R.id.bt_transaction_amount, "$20.00");
        App.tap(activity.findViewById(R.id.bt_transaction_save));
        assertEquals("$20.00", text(activity.getWindow().getDecorView(), R.id.bt_view_budget_total));
        // the budget view, reloaded after the save, still offers its edit icon
        assertTrue(activity.findViewById(R.id.toolbar_icon).isShown());
        activity.onBackPressed();
        App.settle();
        // The overview reflects both edits: the changed amount and the new target.
        assertSummary(activity, "Expense Total", "$20.00", "$300.00");
    }

    @Test
    public void aRefusedTransactionShowsTheServersMessage() {
        Fin40Activity activity = App.signUp("u" + System.nanoTime());
        // The offered budget has an id the server does not know for this user.
        App.addGoneBudget();
        App.tap(activity.findViewById(R.id.add_transaction_button));
        saveTransaction(activity, "$5.00", "");
        // The toast text is the server's message for the refused save.
        assertEquals("Please choose a budget", ShadowToast.getTextOfLatestToast());
        // After the refusal the transaction form stays open.
        assertTrue(activity.findViewById(R.id.bt_transaction_save).isShown());
    }
}
