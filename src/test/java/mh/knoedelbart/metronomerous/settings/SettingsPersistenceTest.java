/*
 * Changes the tempo, a speed change and every settings wheel, checkbox and radio button, stops the
 * activity and starts a new one, then checks that everything came back. The settings are compared
 * as XML written by ApplicationSettingsV3 under one root element, and the visible wheels, the
 * orientation, the window flags and the beat manager are checked as well.
 */
package mh.knoedelbart.metronomerous.settings;

import static mh.knoedelbart.metronomerous.TestHelper.tap;
import static mh.knoedelbart.metronomerous.TestHelper.turn;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.pm.ActivityInfo;
import android.util.Xml;
import android.view.View;
import android.view.WindowManager;
import android.widget.RadioButton;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.xmlpull.v1.XmlSerializer;

import java.io.StringWriter;

import mh.knoedelbart.metronomerous.MetronomiconActivity;
import mh.knoedelbart.metronomerous.R;
import mh.knoedelbart.metronomerous.TestHelper;
import mh.knoedelbart.metronomerous.views.HorizSlideWheel;

@RunWith(RobolectricTestRunner.class)
public class SettingsPersistenceTest {
	private MetronomiconActivity activity;

	private void click(int id) {
		TestHelper.click(activity.findViewById(id));
	}

	/**
	 * toXml writes into a serializer that is already open, so it is wrapped in a root element "s"
	 * to give a complete document that two snapshots can be compared against as strings.
	 */
	private static String xml(ApplicationSettingsV3 settings) throws Exception {
		XmlSerializer serializer = Xml.newSerializer();
		StringWriter writer = new StringWriter();
		serializer.setOutput(writer);
		serializer.startTag("", "s");
		settings.toXml(serializer);
		serializer.endTag("", "s");
		serializer.endDocument();
		return writer.toString();
	}

	@Test
	public void settingsTheOpenScreenAndTheTempoSurviveARestart() throws Exception {
		ActivityController<MetronomiconActivity> controller = TestHelper.start();
		activity = controller.get();
		turn(activity, R.id.bpmWheel, 137);
		click(R.id.btSidebarAccel);
		tap(activity.findViewById(R.id.speedTbSmooth));
		// A change of -30 from 137 makes the end tempo 107, which is checked after the restart.
		turn(activity, R.id.speedWheelSpeedchangeBPM, -30);
		click(R.id.btSettings);
		// Pairs of wheel id and target value; the same pairs are checked again after the restart.
		int[][] wheels = { { R.id.countinWheel, 2 }, { R.id.wheelSettingTempoDecrIncrModeBpmStepSize, 7 },
				{ R.id.wheelSettingTempoDecrIncrModePercentStepSize, 10 }, { R.id.wheelDelaySound, 30 }, { R.id.wheelDelaySoundBluetooth, 60 },
				{ R.id.wheelDelayVis, 20 }, { R.id.wheelDelayVib, 25 }, { R.id.wheelNoiseGeneration, 2 },
				{ R.id.wheelTrackLengthShort, 200 }, { R.id.wheelTrackLengthLong, 400 } };
		for (int[] wheel : wheels) turn(activity, wheel[0], wheel[1]);
		// Each view is clicked once: checkboxes are toggled and radio buttons are selected.
		for (int id : new int[] { R.id.cbKeepPlayingInBackground, R.id.cbKeepScreenOn, R.id.cbBypassAudioFocus, R.id.rbSettingsLandscape,
				R.id.rbSettingsTempoDecrIncrModePercent, R.id.rbSettingsDelaySoundBluetooth, R.id.cbSettingsAutoSwitchSoundDelays,
				R.id.cbStartPlaybackOnBeat, R.id.cbStartPlaybackOnBeatSkipFirstBeat, R.id.cbClearButtonClearsBeats,
				R.id.cbTapOnMainScreenChangesTempoDirectly, R.id.cbEnableAdvancedSpeedStepMode })
			click(id);
		String before = xml(activity.getApplicationSettings());
		// The activity is only paused and stopped, so the settings must already be stored by then.
		controller.pause().stop();

		activity = TestHelper.start().get();
		assertEquals(before, xml(activity.getApplicationSettings()));
		// The settings screen was open when the activity stopped, so it opens again.
		assertEquals(View.VISIBLE, activity.findViewById(R.id.layoutSettings).getVisibility());
		for (int[] wheel : wheels)
			assertEquals(wheel[1], ((HorizSlideWheel) activity.findViewById(wheel[0])).getValue());
		assertTrue(((RadioButton) activity.findViewById(R.id.rbSettingsDelaySoundBluetooth)).isChecked());
		assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, activity.getRequestedOrientation());
		assertEquals(0, activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		// The direct tap button is shown because "tap on main screen changes tempo directly" was
		// clicked.
		assertEquals(View.VISIBLE, activity.findViewById(R.id.btTapDirect).getVisibility());
		assertEquals(2, activity.getSoundArranger().getNoiseGeneration());
		assertEquals(137, activity.getBeatManager().getBPM());
		assertEquals(107, activity.getBeatManager().getSpeedChangeEndTempo());
	}
}
