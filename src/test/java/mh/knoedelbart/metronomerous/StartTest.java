/*
 * Robolectric tests of the started main screen and of two custom views laid out and drawn outside
 * an activity. The first test walks each tile and footer button through a click that opens its sub
 * layout and a second click that returns to the main layout. The wheel test draws a
 * HorizSlideWheel, widens it at the same height, and draws it again. The tab header test lays out
 * a MultiLineTabHeader of seven tabs in three rows below another view and checks where each row
 * lands.
 */
package mh.knoedelbart.metronomerous;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import mh.knoedelbart.metronomerous.util.ImageProvider;
import mh.knoedelbart.metronomerous.views.HorizSlideWheel;
import mh.knoedelbart.metronomerous.views.MultiLineTabHeader;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

	@Test
	public void appStartsOnItsMainScreen() {
		MetronomiconActivity activity = TestHelper.start().get();

		assertTrue(activity.findViewById(R.id.mainLayout).isShown());
		assertTrue(activity.findViewById(R.id.tempoIndicator).isShown());
		HorizSlideWheel bpmWheel = activity.findViewById(R.id.bpmWheel);
		assertTrue(bpmWheel.isShown());
		// The wheel starts at the beat manager's tempo.
		assertEquals(activity.getBeatManager().getBPM(), bpmWheel.getValue());
		// setLayoutDefaults has put the start/stop button on its ghost in the row of tiles, 20% taller
		View btStartStop = activity.findViewById(R.id.btStartStop);
		View btStartStopGhost = activity.findViewById(R.id.btStartStopGhost);
		assertTrue(btStartStop.isShown());
		assertEquals(btStartStopGhost.getLeft(), btStartStop.getLeft());
		assertTrue(btStartStop.getHeight() > btStartStopGhost.getHeight());

		// each tile and footer button opens its sub layout and closes it again
		int[][] buttonsAndLayouts = {
				{ R.id.btSidebarBeat, R.id.layoutBeat }, { R.id.btSidebarVisualVib, R.id.layoutVisualVib },
				{ R.id.btSidebarSilence, R.id.layoutSilence }, { R.id.btSidebarAccel, R.id.layoutSpeed },
				{ R.id.btSidebarSound, R.id.layoutSound }, { R.id.btSidebarLists, R.id.layoutLists },
				{ R.id.btSettings, R.id.layoutSettings }, { R.id.btInfo, R.id.layoutDonate }, { R.id.btHelp, R.id.layoutHelp } };
		// Each button toggles its layout: the second click must bring the main layout back before
		// the next pair is tried.
		for (int[] buttonAndLayout : buttonsAndLayouts) {
			View button = activity.findViewById(buttonAndLayout[0]);
			assertTrue(button.isShown());
			button.performClick();
			assertTrue(activity.findViewById(buttonAndLayout[1]).isShown());
			button.performClick();
			assertTrue(activity.findViewById(R.id.mainLayout).isShown());
		}
	}

	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void aWheelMadeWiderAtTheSameHeightDrawsOverItsNewWidth() {
		Context context = RuntimeEnvironment.getApplication();
		HorizSlideWheel wheel = new HorizSlideWheel(context, null);
		wheel.init(1, 100, 50, false, new ImageProvider(context.getResources()));
		Bitmap bitmap = Bitmap.createBitmap(300, 60, Bitmap.Config.ARGB_8888);
		// The first draw is at 200 px wide; after a relayout to 300 px at the same 60 px height
		// the bitmap is cleared, so any alpha at x 290, past the old width, can only come from the
		// second draw.
		wheel.layout(0, 0, 200, 60);
		wheel.draw(new Canvas(bitmap));
		wheel.layout(0, 0, 300, 60);
		bitmap.eraseColor(Color.TRANSPARENT);
		wheel.draw(new Canvas(bitmap));
		assertTrue(Color.alpha(bitmap.getPixel(290, 30)) > 0);
	}

	/** Three rows of tabs, the middle one selected, in a header below another view and indented. */
	@Test
	public void tabHeaderPutsEachRowOnceInsideItselfTheSelectedRowLast() {
		Context context = RuntimeEnvironment.getApplication();
		LinearLayout parent = new LinearLayout(context);
		parent.setOrientation(LinearLayout.VERTICAL);
		// A 50 px view above and a 20 px left margin shift the header inside its parent. The
		// asserted lefts and tops are the tabs' own, which must still start at 0 for the first tab
		// of each row.
		parent.addView(new View(context), 300, 50);
		MultiLineTabHeader header = new MultiLineTabHeader(context, null);
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(300, 90);
		params.leftMargin = 20;
		parent.addView(header, params);
		View[] contents = new View[7];
		for (int i = 0; i < 7; i++) contents[i] = new View(context);
		header.init(3, new String[] { "one", "two", "three", "four", "five", "six", "seven" }, contents, 4, Color.RED);
		// Two measure and layout passes with a draw after the first, so the second layout runs on
		// rows the header has already built and must not add them again.
		for (int pass = 0; pass < 2; pass++) {
			parent.measure(View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY),
					View.MeasureSpec.makeMeasureSpec(200, View.MeasureSpec.EXACTLY));
			parent.layout(0, 0, 400, 200);
			if (pass == 0) header.draw(new Canvas(Bitmap.createBitmap(300, 90, Bitmap.Config.ARGB_8888)));
		}
		List<List<TextView>> rows = header.getRows();
		// Rows are 30 px apart in the 90 px header: row 0 at top 0, row 2 at 30, and row 1, the
		// selected one, last at 60.
		int[] rowTops = { 0, 60, 30 };
		for (int r = 0; r < 3; r++) {
			// Each row starts at the header's left edge, and no tab reaches past its 300 px width.
			assertEquals(0, rows.get(r).get(0).getLeft());
			for (TextView tab : rows.get(r)) {
				assertEquals(rowTops[r], tab.getTop());
				assertTrue(tab.getRight() <= 300);
			}
		}
	}
}
