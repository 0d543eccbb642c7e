package mh.knoedelbart.metronomerous;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import mh.knoedelbart.metronomerous.views.HorizSlideWheel;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

	@Test
	public void appStartsOnItsMainScreen() {
		MetronomiconActivity activity = TestHelper.start().get();

		assertTrue(activity.findViewById(R.id.mainLayout).isShown());
		assertTrue(activity.findViewById(R.id.tempoIndicator).isShown());
		HorizSlideWheel bpmWheel = activity.findViewById(R.id.bpmWheel);
		assertTrue(bpmWheel.isShown());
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
		for (int[] buttonAndLayout : buttonsAndLayouts) {
			View button = activity.findViewById(buttonAndLayout[0]);
			assertTrue(button.isShown());
			button.performClick();
			assertTrue(activity.findViewById(buttonAndLayout[1]).isShown());
			button.performClick();
			assertTrue(activity.findViewById(R.id.mainLayout).isShown());
		}
	}
}
