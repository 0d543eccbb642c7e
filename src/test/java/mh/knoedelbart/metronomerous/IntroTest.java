/*
 * Robolectric tests of the first-launch intro, whose pages HtmlMsgManager shows in a WebView over
 * the main screen with Next, Last and Close buttons, and of showing the intro only once per
 * install. launch clears HtmlMsgManager's static introBereitsAngezeigt flag so each call acts like
 * a new process, while the apprater preferences carry the launch history from one launch to the
 * next. introPage strips the intro URL prefix and opens the page under the intro assets folder,
 * which fails for a page that is not bundled.
 */
package mh.knoedelbart.metronomerous;

import static mh.knoedelbart.metronomerous.TestHelper.click;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import android.content.Context;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class IntroTest {

	/** A launch of the app in a fresh process, as far as the intro is concerned. */
	static MetronomiconActivity launch() {
		// The flag is static and outlives an activity, so it is cleared to let each launch start
		// as a fresh process would.
		ReflectionHelpers.setStaticField(HtmlMsgManager.class, "introBereitsAngezeigt", false);
		// Unlike TestHelper.start, this writes no launch count first, so only the stored
		// preferences decide whether the intro shows.
		MetronomiconActivity activity = Robolectric.buildActivity(MetronomiconActivity.class).setup().get();
		TestHelper.idle();
		return activity;
	}

	/** The intro page shown; it must be one of the app's assets. */
	static String introPage(MetronomiconActivity activity) throws Exception {
		String url = ((WebView) activity.findViewById(R.id.webViewHtmlMsgContent)).getUrl();
		String page = url.substring(activity.getString(R.string.introUrl).length());
		activity.getAssets().open("intro/" + page).close();
		return page;
	}

	@Test
	public void introShowsOnFirstLaunchStepsThroughItsPagesAndCloses() throws Exception {
		MetronomiconActivity activity = launch();
		assertEquals(View.VISIBLE, activity.findViewById(R.id.flHtmlMsgBackground).getVisibility());
		assertEquals("intro1.html", introPage(activity));
		assertEquals(View.VISIBLE, activity.findViewById(R.id.btHtmlMsgClose).getVisibility());
		// On the first page Close is offered and Last is invisible.
		assertEquals(View.INVISIBLE, activity.findViewById(R.id.btHtmlMsgLast).getVisibility());

		click(activity.findViewById(R.id.btHtmlMsgNext));
		assertEquals("intro2.html", introPage(activity));
		// Close disappears once the user is past the first page.
		assertEquals(View.GONE, activity.findViewById(R.id.btHtmlMsgClose).getVisibility());
		click(activity.findViewById(R.id.btHtmlMsgLast));
		assertEquals("intro1.html", introPage(activity));
		// intro4.html is never reached, because Next goes from the third page straight to the
		// fifth.
		for (String page : new String[] {"intro2.html", "intro3.html", "intro5.html", "intro6.html"}) {
			click(activity.findViewById(R.id.btHtmlMsgNext));
			assertEquals(page, introPage(activity));
		}
		// On the last page the Next button reads as a close mark; pressing it there ends the
		// intro.
		assertEquals("\u2716", ((TextView) activity.findViewById(R.id.btHtmlMsgNext)).getText());
		click(activity.findViewById(R.id.btHtmlMsgLast));
		assertEquals("intro5.html", introPage(activity));
		click(activity.findViewById(R.id.btHtmlMsgNext));
		// The first Next returns to page six and the second closes the intro. The loading overlay
		// is gone too, so the help button works afterwards.
		click(activity.findViewById(R.id.btHtmlMsgNext));
		assertEquals(View.GONE, activity.findViewById(R.id.flHtmlMsgBackground).getVisibility());
		assertEquals(View.GONE, activity.findViewById(R.id.flLoading).getVisibility());
		click(activity.findViewById(R.id.btHelp));
		assertEquals(View.VISIBLE, activity.findViewById(R.id.layoutHelp).getVisibility());

		// A fresh install again: Skip on the first page closes the intro.
		RuntimeEnvironment.getApplication().getSharedPreferences("apprater", Context.MODE_PRIVATE).edit().clear().commit();
		// With the apprater preferences cleared, this launch counts as a fresh install again.
		activity = launch();
		assertEquals("intro1.html", introPage(activity));
		click(activity.findViewById(R.id.btHtmlMsgClose));
		assertEquals(View.GONE, activity.findViewById(R.id.flHtmlMsgBackground).getVisibility());

		// The next launch shows no intro.
		activity = launch();
		// This time the overlay is never inflated: the stub is still in the tree and no
		// flHtmlMsgBackground view exists.
		assertNull(activity.findViewById(R.id.flHtmlMsgBackground));
		assertNotNull(activity.findViewById(R.id.stub_HtmlMsgBackground));
		assertEquals(View.GONE, activity.findViewById(R.id.flLoading).getVisibility());

		// An HTML message shows and closes, and so does a second one.
		for (int i = 0; i < 2; i++) {
			// A manager made by hand shows an intro page as a message. The second pass checks that
			// showing works again after a close, now with the stub already inflated.
			new HtmlMsgManager(activity, 0).showHtmlMsg(activity.getString(R.string.introUrl) + "intro1.html");
			TestHelper.idle();
			assertEquals(View.VISIBLE, activity.findViewById(R.id.flHtmlMsgBackground).getVisibility());
			click(activity.findViewById(R.id.btHtmlMsgClose));
			assertEquals(View.GONE, activity.findViewById(R.id.flHtmlMsgBackground).getVisibility());
		}
	}
}
