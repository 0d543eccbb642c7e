/*
 * A Robolectric test opens the silence screen and turns the wheels for loud and silent bars. It
 * checks the beat manager's counts and the summary text, which is rebuilt from string resources
 * after each change, and whether the random-silence checkbox is enabled: it is disabled at the
 * start and at one loud and one silent bar. It also checks the text on the sidebar button.
 */
package mh.knoedelbart.metronomerous.uiwireup;

import static mh.knoedelbart.metronomerous.TestHelper.click;
import static mh.knoedelbart.metronomerous.TestHelper.texts;
import static mh.knoedelbart.metronomerous.TestHelper.turn;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import mh.knoedelbart.metronomerous.MetronomiconActivity;
import mh.knoedelbart.metronomerous.R;
import mh.knoedelbart.metronomerous.TestHelper;

@RunWith(RobolectricTestRunner.class)
public class UiWireupSilenceTest {

	@Test
	public void loudAndSilentBarsRandomSilenceAndTheSummary() {
		MetronomiconActivity activity = TestHelper.start().get();
		click(activity.findViewById(R.id.btSidebarSilence));
		TextView summary = (TextView) activity.findViewById(R.id.tvRandomSilence);
		String audibleBars = activity.getString(R.string.tvRandomSilence1);
		String silentBar = activity.getString(R.string.tvRandomSilenceOne2);
		assertEquals(activity.getString(R.string.tvRandomSilenceJustAudible), summary.getText().toString());
		// At the start there is no silent bar to vary, so random silence cannot be chosen.
		assertFalse(activity.findViewById(R.id.cbRandomSilence).isEnabled());

		turn(activity, R.id.sil1Wheel, 2);
		turn(activity, R.id.sil2Wheel, 1);
		assertEquals(2, activity.getBeatManager().getSil1());
		assertEquals(1, activity.getBeatManager().getSil2());
		// The summary is concatenated directly: "2 ", the plural audible text, "1 " and the
		// singular silent text, with no separator other than what the resources hold.
		assertEquals("2 " + audibleBars + "1 " + silentBar, summary.getText().toString());

		click(activity.findViewById(R.id.cbRandomSilence));
		assertTrue(activity.getBeatManager().getRandomSilence());
		// Random silence prefixes the summary with its own resource text and one space.
		assertEquals(activity.getString(R.string.tvRandomSilenceTo) + " 2 " + audibleBars + "1 " + silentBar, summary.getText().toString());

		// one loud and one silent bar leave nothing to vary
		turn(activity, R.id.sil1Wheel, 1);
		// With one loud bar the summary switches to the singular audible resource.
		assertEquals("1 " + activity.getString(R.string.tvRandomSilenceOne1) + "1 " + silentBar, summary.getText().toString());
		assertFalse(activity.findViewById(R.id.cbRandomSilence).isEnabled());
		// The sidebar button still shows "R 1-1" even though the checkbox is now disabled.
		assertTrue(texts(activity.findViewById(R.id.btSidebarSilence)).contains("R 1-1"));
	}
}
