/*
 * Robolectric tests drive MetronomiconActivity through its help, info and rating screens and
 * through a screen rotation, with TestHelper doing the starts, clicks, taps and back presses. Each
 * test starts the activity through TestHelper.start, which stores a launch count so the intro
 * stays hidden. The tests then check which layouts are visible and which intents were started. The
 * helpPage helper turns the help WebView's URL back into a page name and opens that page under the
 * help assets folder, so a wrong name fails as a missing asset rather than only as a mismatch.
 * Preferences written before the start (appStatus, apprater) set up the paid and rating cases.
 */
package mh.knoedelbart.metronomerous;

import static mh.knoedelbart.metronomerous.TestHelper.back;
import static mh.knoedelbart.metronomerous.TestHelper.click;
import static mh.knoedelbart.metronomerous.TestHelper.enableOnBackInvokedCallback;
import static mh.knoedelbart.metronomerous.TestHelper.tap;
import static mh.knoedelbart.metronomerous.TestHelper.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import mh.knoedelbart.metronomerous.playback.ShadowPcmAudioTrack;
import mh.knoedelbart.metronomerous.views.HorizSlideWheel;
import mh.knoedelbart.metronomerous.views.MainPageImageButton;
import mh.knoedelbart.metronomerous.views.ToggleButton;
import mh.knoedelbart.metronomerous.views.VisualSpeedView;

@RunWith(RobolectricTestRunner.class)
public class HelpInfoTest {

	/** The page the help view shows; it must be one of the app's assets. */
	static String helpPage(MetronomiconActivity activity) throws Exception {
		String url = ((WebView) activity.findViewById(R.id.webViewHelp)).getUrl();
		String prefix = activity.getString(R.string.helpurl);
		// The loaded URL is the failure message, so a page outside the help URL prefix shows what
		// was actually loaded.
		assertTrue(url, url.startsWith(prefix));
		String page = url.substring(prefix.length());
		// AssetManager.open throws when no such asset is bundled; the stream is closed at once
		// because only the page's existence is checked.
		activity.getAssets().open("help/" + page).close();
		return page;
	}

	static int visibility(MetronomiconActivity activity, int id) {
		return activity.findViewById(id).getVisibility();
	}

	@Test
	public void helpOpensFromFooterAndMainPageAndBackStepsOut() throws Exception {
		// Set before the activity starts, so that its back callback is accepted and back(activity)
		// has a top callback to call.
		enableOnBackInvokedCallback();
		MetronomiconActivity activity = TestHelper.start().get();
		click(activity.findViewById(R.id.btHelp));
		assertEquals(View.VISIBLE, visibility(activity, R.id.layoutHelp));
		assertEquals("help.html", helpPage(activity));
		// Help opened from the footer is one step deep: a single back returns to the main layout
		// with the sub layout hidden.
		back(activity);
		assertEquals(View.VISIBLE, visibility(activity, R.id.mainLayout));
		assertEquals(View.GONE, visibility(activity, R.id.subLayout));

		// The main page shows its section chart after a first tap; a tap on a label opens that
		// section's help page.
		MainPageImageButton mainPage = activity.findViewById(R.id.btMainPage);
		// The tap switches the main page button to its chart, and the test joins drawStateThread
		// so that state is settled before the view is drawn.
		tap(mainPage);
		((Thread) ReflectionHelpers.getField(mainPage, "drawStateThread")).join();
		// The view is drawn once at its own size before linkAreas is read, so the tapped
		// rectangles belong to a drawn chart.
		mainPage.draw(new Canvas(Bitmap.createBitmap(mainPage.getWidth(), mainPage.getHeight(), Bitmap.Config.ARGB_8888)));
		// Indexed like linkAreas; label 3 has no help page, so its slot is null and the loop skips
		// index 3.
		String[] pages = {"help_beat.html", "help_visvib.html", "help_silence.html", null, "help_speed.html", "help_sound.html", "help_beatlist.html"};
		Rect[] labels = ReflectionHelpers.getField(mainPage, "linkAreas");
		// For each label, the tap opens that section's page, the first back goes to the help index
		// help.html, and the second back reaches the main layout, so section pages sit two steps
		// deep.
		for (int i : new int[] {0, 1, 2, 4, 5, 6}) {
			tap(mainPage, labels[i].centerX(), labels[i].centerY());
			assertEquals(View.VISIBLE, visibility(activity, R.id.layoutHelp));
			assertEquals(pages[i], helpPage(activity));
			back(activity);
			assertEquals("help.html", helpPage(activity));
			back(activity);
			assertEquals(View.VISIBLE, visibility(activity, R.id.mainLayout));
		}
	}

	@Test
	public void infoPageLinksAndFreeBanner() {
		MetronomiconActivity activity = TestHelper.start().get();
		activity.findViewById(R.id.btInfo).performClick();
		// Without an isPaidVersion flag, the free captions show and the row offering the
		// supporters' edition is visible.
		assertEquals(View.VISIBLE, visibility(activity, R.id.layoutDonate));
		assertEquals(activity.getString(R.string.donate_captionFree), ((TextView) activity.findViewById(R.id.tvDonateCaption)).getText());
		assertEquals(activity.getString(R.string.info_versionDescFree), ((TextView) activity.findViewById(R.id.tvInfoVersionDesc)).getText());
		assertEquals(View.VISIBLE, visibility(activity, R.id.layoutDonate_getMetronomerousSE));

		// links and uris are parallel arrays: clicking links[i] must start an ACTION_VIEW intent
		// whose data is uris[i], first two store-scheme URIs and then two https pages.
		int[] links = {R.id.btDonate_getMetronomerousSE, R.id.btDonate_rateOnGooglePlay, R.id.btDonate_visitOnFacebook_visit, R.id.btDonate_visitKnoedelbart_visit};
		String[] uris = {"market://details?id=mh.knoedelbart.metronomerous.se", "market://details?id=mh.knoedelbart.metronomerous",
				"https://www.facebook.com/example-page/", "https://www.app-maker.example"};
		for (int i = 0; i < links.length; i++) {
			activity.findViewById(links[i]).performClick();
			// getNextStartedActivity takes the intent off Robolectric's queue, so each pass sees
			// only the intent started by its own click.
			Intent intent = shadowOf(activity).getNextStartedActivity();
			assertEquals(Intent.ACTION_VIEW, intent.getAction());
			assertEquals(uris[i], intent.getDataString());
		}

		// The banner tells about the full version; clicks at other tempos than the supporters'
		// 345 BPM never set the paid flag.
		activity.findViewById(R.id.btInfo).performClick();
		// A second click on the info button toggles back to the main layout, where the banner is.
		assertEquals(View.VISIBLE, visibility(activity, R.id.mainLayout));
		// Six clicks at the start-up tempo cover repeated clicks, not only one. The latest toast
		// must be the details text, and the appStatus file must have no isPaidVersion key at all.
		for (int i = 0; i < 6; i++) activity.findViewById(R.id.layoutFreeBanner).performClick();
		assertEquals(activity.getString(R.string.freeversion_details), ShadowToast.getTextOfLatestToast());
		assertFalse(activity.getSharedPreferences("appStatus", Context.MODE_PRIVATE).contains("isPaidVersion"));
	}

	@Test
	public void paidVersionHidesBannerAndSupportersEditionRow() {
		// commit writes synchronously, so the flag is stored before the activity is created and
		// reads it.
		RuntimeEnvironment.getApplication().getSharedPreferences("appStatus", Context.MODE_PRIVATE)
				.edit().putBoolean("isPaidVersion", true).commit();
		MetronomiconActivity activity = TestHelper.start().get();
		// With the paid flag set, the banner is gone, the info screen uses the paid captions, and
		// the supporters' edition row is hidden.
		assertEquals(View.GONE, visibility(activity, R.id.layoutFreeBanner));
		activity.findViewById(R.id.btInfo).performClick();
		assertEquals(activity.getString(R.string.donate_captionPaid), ((TextView) activity.findViewById(R.id.tvDonateCaption)).getText());
		assertEquals(activity.getString(R.string.info_versionDescPaid), ((TextView) activity.findViewById(R.id.tvInfoVersionDesc)).getText());
		assertEquals(View.GONE, visibility(activity, R.id.layoutDonate_getMetronomerousSE));
	}

	@Test
	public void backOnMainScreenAfterSixLaunchesAndAWeekAsksForARating() {
		enableOnBackInvokedCallback();
		// TestHelper.start stores a launch count of 5, and the first-launch date lies 8 × 24 × 60
		// × 60 × 1000 ms back, eight days, which is past the week the test name requires.
		RuntimeEnvironment.getApplication().getSharedPreferences("apprater", Context.MODE_PRIVATE).edit()
				.putLong("date_firstlaunch", System.currentTimeMillis() - 8L * 24 * 60 * 60 * 1000).commit();
		MetronomiconActivity activity = TestHelper.start().get();
		// Back on the main screen shows the rating dialog instead of finishing the activity.
		back(activity);
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertTrue(dialog.isShowing());
		assertFalse(activity.isFinishing());

		// "Rate now" opens the store page, never asks again and closes the app.
		ViewGroup buttons = (ViewGroup) dialog.findViewById(android.R.id.content);
		((ViewGroup) buttons.getChildAt(0)).getChildAt(1).performClick();
		// Rate now starts the store intent, stores dontshowagain, dismisses the dialog and
		// finishes the activity.
		assertEquals("market://details?id=mh.knoedelbart.metronomerous", shadowOf(activity).getNextStartedActivity().getDataString());
		assertTrue(activity.getSharedPreferences("apprater", Context.MODE_PRIVATE).getBoolean("dontshowagain", false));
		assertFalse(dialog.isShowing());
		assertTrue(activity.isFinishing());
	}

	@Test
	@Config(shadows = ShadowPcmAudioTrack.class)
	public void rotationRelaysMainScreenAndKeepsTempoOpenScreenAndSpeedView() throws Exception {
		// Registers the playback service's binder so that the activity's bindService succeeds and
		// the start button can really play.
		TestHelper.registerService();
		ActivityController<MetronomiconActivity> controller = TestHelper.start();
		MetronomiconActivity activity = controller.get();
		((HorizSlideWheel) activity.findViewById(R.id.bpmWheel)).setValueAndFireValueChangedEvent(200);
		// Opens the speed screen, turns on autostop and sets a 500-bar speed duration, so the
		// speed run is still going when the rotation happens.
		activity.findViewById(R.id.btSidebarAccel).performClick();
		tap(activity.findViewById(R.id.speedTbAutostop));
		activity.getBeatManager().setSpeedDurationBars(500);
		click(activity.findViewById(R.id.btStartStop));
		// Speed management starts from the sound threads; waitFor keeps idling the main looper for
		// up to 20 s until it is active.
		assertTrue(waitFor(() -> activity.getBeatManager().isSpeedManagementActive()));
		VisualSpeedView speedView = activity.findViewById(R.id.visualSpeedView);
		// The speed view is drawn once, and the wait then needs a positive countdown position from
		// getStatus.
		speedView.draw(new Canvas(Bitmap.createBitmap(100, 50, Bitmap.Config.ARGB_8888)));
		assertTrue(waitFor(() -> speedView.getStatus() != null && (Float) speedView.getStatus() > 0));
		// The position before the rotation is kept so the check after it can tell a continued
		// countdown from a reset one.
		float countDownPos = (Float) speedView.getStatus();
		View mainScreen = activity.findViewById(R.id.outerMainLayout);

		// The checks below keep using the same activity object, so the landscape change has to be
		// handled inside it; assertNotSame then shows that the main screen views were inflated
		// anew.
		RuntimeEnvironment.setQualifiers("+land");
		controller.configurationChange(new Configuration(RuntimeEnvironment.getApplication().getResources().getConfiguration()));
		TestHelper.idle();
		assertTrue(MetronomiconActivity.landscape);
		assertNotSame(mainScreen, activity.findViewById(R.id.outerMainLayout));
		assertEquals(200, activity.getBeatManager().getBPM());
		assertEquals(200, ((HorizSlideWheel) activity.findViewById(R.id.bpmWheel)).getValue());
		assertEquals(View.VISIBLE, visibility(activity, R.id.layoutSpeed));
		assertTrue(((ToggleButton) activity.findViewById(R.id.speedTbAutostop)).isSet());
		Object status = ((VisualSpeedView) activity.findViewById(R.id.visualSpeedView)).getStatus();
		// The position may only have stayed or grown, so a countdown reset by the rotation fails
		// here; the status is printed on failure.
		assertTrue(String.valueOf(status), status != null && (Float) status >= countDownPos);
		// Stops playback so the sound threads do not run past the test.
		activity.findViewById(R.id.btStartStop).performClick();
	}
}
