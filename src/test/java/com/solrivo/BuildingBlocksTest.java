/*
 * Robolectric tests of two layout pieces. One checks the column count ColumnGridLayoutManager
 * settles on for screens set by resource qualifiers; the other checks how CustomCheckboxPreference
 * treats its title before and after binding. spanCountOnScreen builds a bare activity each time,
 * lays a three-column grid out at a fixed size and reads back the span count.
 */
package com.solrivo;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.support.v7.preference.PreferenceViewHolder;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
public class BuildingBlocksTest {

    /**
     * A three-column grid filling the screen, once it has been laid out.
     */
    private static int spanCountOnScreen() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        RecyclerView grid = new RecyclerView(activity);
        grid.setLayoutManager(new ColumnGridLayoutManager(activity, 3));
        activity.setContentView(grid);
        // With nothing drawn in the test, the grid is measured and laid out at 1280 by 700 px by
        // hand. Any global-layout listeners are then fired, as a real frame would, before the span
        // count is read.
        grid.measure(View.MeasureSpec.makeMeasureSpec(1280, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(700, View.MeasureSpec.EXACTLY));
        grid.layout(0, 0, 1280, 700);
        grid.getViewTreeObserver().dispatchOnGlobalLayout();
        return ((GridLayoutManager) grid.getLayoutManager()).getSpanCount();
    }

    @Test
    @Config(qualifiers = "w1280dp-h800dp-land-mdpi")
    public void onALandscapeTabletTheGridTakesTheColumnsNearestAThirdOfTheScreenHeight() {
        // Columns 1280 / 5 = 256 px wide come nearest 800 / 3 = 266 px.
        assertEquals(5, spanCountOnScreen());
    }

    @Test
    @Config(qualifiers = "w360dp-h640dp-port-mdpi")
    public void onAPhoneTheGridKeepsItsColumns() {
        // On a portrait phone, the three columns passed to the grid are read back unchanged.
        assertEquals(3, spanCountOnScreen());
    }

    @Test
    public void aLongPreferenceTitleWraps() {
        Activity activity = Robolectric.buildActivity(LauncherActivity.class).setup().get();
        CustomCheckboxPreference preference = new CustomCheckboxPreference(activity);
        preference.setTitle("Download tracks over the mobile network as well as over Wi-Fi");
        View row = LayoutInflater.from(activity).inflate(preference.getLayoutResource(), null);
        TextView title = (TextView) row.findViewById(android.R.id.title);
        // The freshly inflated row limits the title to a single line.
        assertEquals(1, title.getMaxLines());
        // createInstanceForTests wraps the inflated row, so onBindViewHolder can run without a
        // preference screen; binding must lift the one-line limit.
        preference.onBindViewHolder(PreferenceViewHolder.createInstanceForTests(row));
        assertEquals(Integer.MAX_VALUE, title.getMaxLines());
    }
}
