/*
 * Robolectric tests exercise the sound screen, with a shadow audio track that records the PCM
 * written for playback. The buttons choose sound maps, the sound chooser previews and selects
 * sounds, and the sound editor changes tone, sustain and falloff. The tests check that these
 * choices reach the sound arranger and survive an activity restart. Dialog buttons have no ids
 * here, so the helpers look views up by their displayed text in the latest alert dialog and pick
 * among them by position in tree order.
 */
package mh.knoedelbart.metronomerous.uiwireup;

import static mh.knoedelbart.metronomerous.TestHelper.click;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.ArrayList;
import java.util.List;

import mh.knoedelbart.metronomerous.MetronomiconActivity;
import mh.knoedelbart.metronomerous.R;
import mh.knoedelbart.metronomerous.TestHelper;
import mh.knoedelbart.metronomerous.playback.ShadowPcmAudioTrack;
import mh.knoedelbart.metronomerous.sound.SoundArranger;
import mh.knoedelbart.metronomerous.sound.SoundResManager;
import mh.knoedelbart.metronomerous.sound.settings.EditableSoundSetting;
import mh.knoedelbart.metronomerous.views.HorizSlideWheel;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowPcmAudioTrack.class)
public class UiWireupSoundTest {

	/** The views below root that show the given text, in tree order. */
	static List<View> withText(View root, String text) {
		// This is a depth-first, pre-order walk, so a parent comes before its children and the
		// root itself can match; text must not be null.
		List<View> found = new ArrayList<>();
		if (root instanceof TextView && text.equals(((TextView) root).getText().toString())) found.add(root);
		if (root instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) found.addAll(withText(((ViewGroup) root).getChildAt(i), text));
		return found;
	}

	static View dialogView() {
		// This fails with a NullPointerException when no alert dialog has been shown yet.
		return ShadowAlertDialog.getLatestAlertDialog().getWindow().getDecorView();
	}

	/**
	 * Index i is compared with soundMapsEnum.values()[i], so this order must match the enum: six
	 * presets at 0 to 5, then the individual maps at 6 to 8.
	 */
	static final int[] MAP_BUTTONS = { R.id.btSoundMapPreset1, R.id.btSoundMapPreset2, R.id.btSoundMapPreset3,
			R.id.btSoundMapPreset4, R.id.btSoundMapPreset5, R.id.btSoundMapPreset6,
			R.id.btSoundMapIndividual1, R.id.btSoundMapIndividual2, R.id.btSoundMapIndividual3 };

	@Test
	public void mapButtonsChooserEditorAndRestart() {
		ActivityController<MetronomiconActivity> controller = TestHelper.start();
		MetronomiconActivity activity = controller.get();
		click(activity.findViewById(R.id.btSidebarSound));

		// each button selects its map; only the individual maps let the sounds be changed
		for (int i = 0; i < MAP_BUTTONS.length; i++) {
			click(activity.findViewById(MAP_BUTTONS[i]));
			assertEquals(SoundArranger.soundMapsEnum.values()[i], activity.getSoundArranger().getCurSoundMapEnum());
			// The sound image is enabled exactly for the individual maps, indices 6 and up.
			assertEquals(i >= 6, activity.findViewById(R.id.sound4Image).isEnabled());
		}

		// the chooser: the preview (the button after the name) plays, the name selects
		click(activity.findViewById(R.id.sound4Image));
		View cowbell = withText(dialogView(), "cowbell").get(0);
		// Clears the recorded PCM so the check below sees only what the preview played.
		ShadowPcmAudioTrack.clear();
		click(((ViewGroup) cowbell.getParent()).getChildAt(1));
		// Recorded PCM that is not empty after clearing shows the preview wrote audio.
		assertTrue(ShadowPcmAudioTrack.pcm(null, 0).length > 0);
		click(cowbell);
		assertEquals("cowbell", ((TextView) activity.findViewById(R.id.sound4Text)).getText().toString());
		assertEquals("cowbell", activity.getSoundArranger().getSoundDescr(SoundArranger.elementSoundType.st4));

		// edit sin1: tone ++ (880 -> 890 Hz), sustain + (20 -> 40 ms), falloff - (100 -> 80 ms), OK keeps it
		click(activity.findViewById(R.id.btEditSounds));
		// The editor list is opened first, and clicking a sound's name replaces it with that
		// sound's editor as the latest dialog.
		click(withText(dialogView(), "sin1").get(0));
		View editor = dialogView();
		click(withText(editor, "++").get(0));
		// The editor's buttons are chosen by label and position: the second "+" is sustain and the
		// third "-" is falloff, so reordering the editor layout breaks these indices.
		click(withText(editor, "+").get(1));
		click(withText(editor, "-").get(2));
		click(withText(editor, activity.getString(R.string.dialogButtonOK)).get(0));

		// a restart keeps the map, the chosen sound and the edited sound
		controller.pause().stop().destroy();
		SoundArranger restarted = TestHelper.start().get().getSoundArranger();
		// The map loop ended on the last button, index 8, which is why i3 is expected.
		assertEquals(SoundArranger.soundMapsEnum.i3, restarted.getCurSoundMapEnum());
		assertEquals("cowbell", restarted.getSoundDescr(SoundArranger.elementSoundType.st4));
		EditableSoundSetting sin1 = restarted.getSettings().editableSoundSetting.get(SoundResManager.RawSoundId.sin1);
		assertEquals(890f, sin1.hz, 0.01f);
		assertEquals(40, sin1.sustainInMs);
		assertEquals(80, sin1.fallOffInMs);
	}

	@Test
	public void presetMapsLockTheSoundsAndTheEditorKeepsOnlyWhatIsConfirmed() {
		MetronomiconActivity activity = TestHelper.start().get();
		click(activity.findViewById(R.id.btSidebarSound));

		// a preset map's sounds cannot be changed: its texts open no chooser
		click(activity.findViewById(R.id.sound8Text));
		// No alert dialog has been shown in this test, so the latest one is still null.
		assertEquals(null, ShadowAlertDialog.getLatestAlertDialog());
		click(activity.findViewById(R.id.btSoundMapIndividual1));
		click(activity.findViewById(R.id.sound8Text));
		// The first entry labelled "-" in the chooser is itself a sound choice, and its
		// description is "-".
		click(withText(dialogView(), "-").get(0));
		assertEquals("-", activity.getSoundArranger().getSoundDescr(SoundArranger.elementSoundType.st8));

		// the editor: a cancelled edit changes nothing; sustain + falloff stay within 400 ms
		click(activity.findViewById(R.id.btEditSounds));
		View editSounds = dialogView();
		click(withText(editSounds, "saw2").get(0));
		for (int i = 0; i < 20; i++) click(withText(dialogView(), "+").get(1));
		// Cancelling the editor after 20 sustain presses must leave saw2 at its stored 100 ms.
		ShadowAlertDialog.getLatestAlertDialog().cancel();
		EditableSoundSetting saw2 = activity.getSoundArranger().getSettings().editableSoundSetting.get(SoundResManager.RawSoundId.saw2);
		assertEquals(100, saw2.sustainInMs);
		// The editor list kept in editSounds stays usable after a sound's own editor closes, so
		// each round reopens saw2 from it.
		click(withText(editSounds, "saw2").get(0));
		for (int i = 0; i < 20; i++) click(withText(dialogView(), "+").get(1));
		click(withText(dialogView(), activity.getString(R.string.dialogButtonOK)).get(0));
		saw2 = activity.getSoundArranger().getSettings().editableSoundSetting.get(SoundResManager.RawSoundId.saw2);
		assertEquals(400, saw2.sustainInMs);
		// After 20 confirmed presses, sustain plus falloff is capped at 400: sustain ends at 400
		// and falloff at 0.
		assertEquals(0, saw2.fallOffInMs);

		// a frequency above the highest tone (c9) leaves the tone wheel on it
		click(withText(editSounds, "saw2").get(0));
		HorizSlideWheel toneWheel = (HorizSlideWheel) TestHelper.find(dialogView(), v -> v instanceof HorizSlideWheel);
		toneWheel.setValueAndFireValueChangedEvent(108);
		click(withText(dialogView(), "+").get(0));
		// The first "+" raises the frequency, but the wheel does not move past 108.
		assertEquals(108, toneWheel.getValue());
	}

	@Test
	public void aSoundChangedForTheSelectedBeatLeavesTheIndividualMapAsItWas() {
		MetronomiconActivity activity = TestHelper.start().get();
		click(activity.findViewById(R.id.btSidebarLists));
		// Adding a list entry named "A" gives the activity a selected beat, whose sound changes
		// must not be written into the individual map.
		click(activity.getBeatList().findViewById(R.id.btListAdd));
		TestHelper.answerDialog("A");
		click(activity.findViewById(R.id.btSidebarSound));
		SoundArranger arranger = activity.getSoundArranger();
		String i1Sound = arranger.getSoundMapSoundDescr(SoundArranger.soundMapsEnum.i1)[1];

		click(activity.findViewById(R.id.btSoundMapIndividual1));
		click(activity.findViewById(R.id.sound4Image));
		click(withText(dialogView(), "cowbell").get(0));
		assertEquals("cowbell", arranger.getSoundDescr(SoundArranger.elementSoundType.st4));
		// Index 1 of map i1's descriptions is read before and after and must be unchanged.
		assertEquals(i1Sound, arranger.getSoundMapSoundDescr(SoundArranger.soundMapsEnum.i1)[1]);
	}
}
