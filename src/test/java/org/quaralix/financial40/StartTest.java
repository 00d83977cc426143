/*
 * Robolectric test that starting the app with no deep link shows the home fragment, the two-part
 * toolbar title and content delivered by the server.
 */
package org.quaralix.financial40;

import android.support.v4.app.Fragment;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.quaralix.financial40.activities.Fin40Activity;
import org.quaralix.financial40.fragments.HomeFragment;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
    @Test
    public void startShowsHomeWithTheServersDashboard() {
        // With a null link the app opens on home.
        Fin40Activity activity = App.start(null);
        Fragment shown = App.shown(activity);
        assertTrue(shown instanceof HomeFragment);
        // The title is split across two toolbar text views, Financial and 4.0.
        assertEquals("Financial", ((TextView) activity.findViewById(R.id.toolbar_text1)).getText().toString());
        assertEquals("4.0", ((TextView) activity.findViewById(R.id.toolbar_text2)).getText().toString());
        // the featured story and the tiles come from the server stand-in
        assertTrue(App.texts(activity).contains("Build an Emergency Fund"));
        assertTrue(App.texts(activity).contains("Budgeting Basics"));
    }
}
