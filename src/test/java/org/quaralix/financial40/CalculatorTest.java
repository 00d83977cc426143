/*
 * Opens the calculators screen and picks the loan calculator from its grid. It checks the monthly
 * payment before and after moving the first slider one step. It then opens calculators straight
 * from deep links, one by number and one by name. Results are expected as dollar strings with
 * cents.
 */
package org.quaralix.financial40;

import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.quaralix.financial40.activities.Fin40Activity;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class CalculatorTest {
    private static String text(Fin40Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void gridOpensACalculatorWhoseSliderRecomputesTheResult() {
        Fin40Activity activity = App.start("calculators");
        GridView grid = (GridView) App.shown(activity).getView();
        // The grid offers 11 calculators.
        assertEquals(11, grid.getCount());
        App.tap(activity, "What will my loan payments be?");
        assertEquals("Monthly Payment", text(activity, R.id.calculator_result_label));
        // 5000 at 5.5% over 36 months: r = .055/12, 5000 r / (1 - (1 + r)^-36) = 150.98
        assertEquals("$150.98", text(activity, R.id.calculator_result));
        ViewGroup row = (ViewGroup) ((ViewGroup) activity.findViewById(R.id.calculator_fields)).getChildAt(0);
        // the fragment numbers the sliders 1, 2, 3... in field order; one step of Loan Amount is 100:
        // 5100 r / (1 - (1 + r)^-36) = 154.00
        SeekBar slider = (SeekBar) row.findViewById(1);
        // One step raises Loan Amount from $5,000.00 to $5,100.00, and the result is recomputed at
        // once.
        slider.setProgress(slider.getProgress() + 1);
        assertEquals("$5,100.00", ((TextView) row.findViewById(R.id.field_value)).getText().toString());
        assertEquals("$154.00", text(activity, R.id.calculator_result));

        // a link by id and one by normalized name open that calculator directly
        activity = App.start("calculators/9");
        // Calculator 9's result is labelled "Ending value".
        assertEquals("Ending value", text(activity, R.id.calculator_result_label));
        activity = App.start("calculators/how_much_should_i_save_to_reach_my_goal");
        // The name in the link is the question in lower case with underscores for spaces.
        assertTrue(App.texts(activity).contains("Amount to deposit (per month)"));
    }
}
