/*
 * Checks how the two-column grid layout manager sets its span count when its RecyclerView is given
 * twice the grid width, under a landscape and a portrait qualifier. The helper attaches the list
 * to a fresh activity, runs pending main-looper work, detaches and reattaches it, runs the looper
 * again and only then reads the span count.
 */
package com.WeldaLor.roro;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
public class ColumnGridLayoutManagerTest {

    /** @return the span count of a two-column grid laid out twice as wide as the grid width, attached twice. */
    private static int spanCountOfADoubleWidthGrid() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        RecyclerView recyclerView = new RecyclerView(activity);
        ColumnGridLayoutManager layoutManager = new ColumnGridLayoutManager(activity, 2);
        recyclerView.setLayoutManager(layoutManager);
        ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(
            2 * ScreenUtils.getGridWidth(activity), ViewGroup.LayoutParams.MATCH_PARENT);
        activity.setContentView(recyclerView, params);
        // Robolectric holds main-looper work until it is idled, so this runs the layout queued by
        // setContentView before the list is detached.
        shadowOf(Looper.getMainLooper()).idle();
        // Attached once more, the grid keeps the columns it fitted.
        activity.setContentView(new View(activity));
        activity.setContentView(recyclerView, params);
        shadowOf(Looper.getMainLooper()).idle();
        return layoutManager.getSpanCount();
    }

    @Test
    @Config(qualifiers = "land")
    public void landscapeGridFitsItsColumnsToItsWidth() {
        // With two columns over twice the grid width, landscape is expected to double the count to
        // 4 and still have it after the second attachment.
        assertEquals(4, spanCountOfADoubleWidthGrid());
    }

    @Test
    @Config(qualifiers = "port")
    public void portraitGridKeepsItsColumns() {
        // In portrait the count stays at the 2 given to the constructor, even though the width is
        // doubled.
        assertEquals(2, spanCountOfADoubleWidthGrid());
    }
}
