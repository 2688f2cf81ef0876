/*
 * Robolectric tests of how many spans a grid asked for 2 gets in a portrait and in a landscape
 * window, and that the count stays the same after the view is attached again.
 */
package com.soltazo.fathysafe;

import android.app.Activity;
import android.os.Looper;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ColumnGridLayoutManagerTest {
	private int laidOutSpanCount() {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		RecyclerView view = new RecyclerView(activity);
		GridLayoutManager layoutManager = new ColumnGridLayoutManager(activity, 2);
		view.setLayoutManager(layoutManager);
		activity.setContentView(view);
		// Runs the pending layout pass so getSpanCount reflects the attached grid.
		shadowOf(Looper.getMainLooper()).idle();
		int spanCount = layoutManager.getSpanCount();
		// attached again, the grid adapts the asked span count once more, not the one it adapted
		activity.setContentView(new View(activity));
		activity.setContentView(view);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(spanCount, layoutManager.getSpanCount());
		return spanCount;
	}

	@Test
	@Config(qualifiers = "w320dp-h480dp-port")
	public void portraitKeepsAskedSpanCount() {
		assertEquals(2, laidOutSpanCount());
	}

	@Test
	@Config(qualifiers = "w480dp-h320dp-land")
	public void wideLandscapeAddsColumns() {
		// At 480dp wide against a shorter side of 320dp, the asked 2 spans become 3.
		assertEquals(3, laidOutSpanCount());
	}
}
