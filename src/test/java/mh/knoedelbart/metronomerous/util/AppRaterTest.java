/*
 * Checks with Robolectric that the rating dialog appears only after six launches and seven days
 * since the first launch, then presses its buttons. The test moves the stored first-launch time
 * back to fake the passing days. It then checks that "Later" finishes the activity and leaves the
 * dialog due, and that "No, thanks" stops both the dialog and the launch count.
 */
package mh.knoedelbart.metronomerous.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.content.SharedPreferences;
import android.view.ViewGroup;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class AppRaterTest {

	/**
	 * Finds the button through the latest dialog's content frame, then its first child layout,
	 * then the child at index. This needs the buttons to be direct children of that layout, in the
	 * order the test's comments give.
	 */
	static void clickButton(int index) {
		Dialog dialog = ShadowDialog.getLatestDialog();
		((ViewGroup) ((ViewGroup) dialog.findViewById(android.R.id.content)).getChildAt(0)).getChildAt(index).performClick();
	}

	@Test
	public void dialogWaitsForSixLaunchesAndSevenDaysAndLaterAndNoDoWhatTheySay() {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		SharedPreferences prefs = activity.getSharedPreferences("apprater", 0);
		for (int i = 0; i < 5; i++) AppRater.app_launched(activity, activity.getResources());
		// Eight days have passed but there are only five launches, so the dialog must not show
		// yet.
		prefs.edit().putLong("date_firstlaunch", System.currentTimeMillis() - 8L * 24 * 60 * 60 * 1000).commit();
		assertFalse(AppRater.showRatingDialogAndClose(activity));
		AppRater.app_launched(activity, activity.getResources());
		// Six launches but only six days, so the dialog still must not show.
		prefs.edit().putLong("date_firstlaunch", System.currentTimeMillis() - 6L * 24 * 60 * 60 * 1000).commit();
		assertFalse(AppRater.showRatingDialogAndClose(activity));
		// Exactly seven days counts as enough.
		prefs.edit().putLong("date_firstlaunch", System.currentTimeMillis() - 7L * 24 * 60 * 60 * 1000).commit();
		assertTrue(AppRater.showRatingDialogAndClose(activity));

		// "Later" closes the app and asks again next time.
		clickButton(2);
		assertTrue(activity.isFinishing());
		assertTrue(AppRater.showRatingDialogAndClose(activity));

		// "No, thanks" never asks again and stops counting launches.
		clickButton(3);
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
		assertFalse(AppRater.showRatingDialogAndClose(activity));
		AppRater.app_launched(activity, activity.getResources());
		// The launch just made after "No, thanks" was not counted, so the count stays at six.
		assertEquals(6, prefs.getLong("launch_count", 0));
	}
}
