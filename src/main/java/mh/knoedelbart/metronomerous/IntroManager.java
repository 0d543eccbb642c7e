/*
 * Runs a paged first-launch tutorial as an overlay on the main activity. handleIntroScreens stores
 * the activity and allowed orientation, reads a launch counter from shared preferences, and on the
 * next UI tick shows page 1 or goes straight to removeIntro. Each of the six pages moves the real
 * controls (bpm wheel, tempo tap, bpm sticky, start/stop) onto the positions and sizes of
 * placeholder ghost views. It then loads an HTML page into the overlay's WebView and wires the
 * back and next buttons to the neighbouring pages. removeIntro hides the overlay, sets the static
 * flag and requests the screen orientation matching the stored value.
 */
package mh.knoedelbart.metronomerous;

import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup.MarginLayoutParams;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import mh.knoedelbart.metronomerous.util.UIHelper;
import mh.knoedelbart.metronomerous.util.UIHelper.TextSizeEnum;
import mh.knoedelbart.metronomerous.views.HorizSlideWheel;
import mh.knoedelbart.metronomerous.views.ImageButton;
import mh.knoedelbart.metronomerous.views.StandardButton;

public class IntroManager {

	/**
	 * Set only by handleIntroScreens, and every other method reads it, so handleIntroScreens must
	 * be called before anything else.
	 */
	MetronomiconActivity activity;
	/**
	 * Holds a Configuration.ORIENTATION_* value; removeIntro maps any value other than portrait or
	 * landscape to an unspecified orientation.
	 */
	int allowedOrientation;
	
	/**
	 * Static, so it outlives a recreated activity within the same process but is false again after
	 * a process restart; only removeIntro sets it.
	 */
	private static boolean introBereitsAngezeigt = false;

	
	/**
	 * Shows the intro on the first launch, otherwise removes the intro overlay
	 * and restores the allowed screen orientation.
	 */
	public void handleIntroScreens(MetronomiconActivity actv, int allowedOrientation) {
		this.activity = actv;
		this.allowedOrientation = allowedOrientation;
		
		// Mode 0 is a private preferences file, and a missing key yields 0, so a fresh install
		// counts as a first launch; the counter is only read here, never written.
		SharedPreferences aR = activity.getApplicationContext().getSharedPreferences("apprater", 0);
		double launch_count = aR.getLong("launch_count", 0);
		
		// wait until the layout has been done
		View all = activity.findViewById(R.id.outerMainLayout);
		// Posting defers the work until after the pending layout pass, so the ghost views already
		// have real sizes and window positions; measured synchronously they could still report
		// zero.
		all.post(new Runnable() {  //next tick
			@Override
			public void run() {
				// A count of 0 or 1 shows the intro, while for example 2 skips it.
				if (launch_count<=1) { // first launch
					// show the intro only once per process
					if ( introBereitsAngezeigt )
						removeIntro();
						else showPage1();
				} else {
					// removeIntro runs even when no intro is shown, because it also places the
					// controls and restores the requested orientation.
					removeIntro();
				}
			}
		});

	}

	
	/**
	 * Called first by every page and by removeIntro, so each control is re-placed from the current
	 * ghost geometry regardless of which page came before.
	 */
	private void setLayoutIntroDefaults() {
		placeBpmWheel();
		placeTempoTap();
		placeBpmSticky();
		placeStartStopButton();
		
		activity.findViewById(R.id.flLoading).setVisibility(View.GONE);
	}

	// ============= Intro Seiten
	private void showPage1() {
		// Page 1 passes a null back listener, so its back button is made invisible.
		activity.findViewById(R.id.flIntroBackground).setVisibility(View.VISIBLE);
		setLayoutIntroDefaults();
		
		// intro text
		setIntroContent("intro1.html", null, new OnClickListener() { @Override public void onClick(View v) {
			showPage2();}});
		// setIntroContent hides the skip button on every page, so it must be shown again after
		// that call, which leaves it visible on page 1 only.
		activity.findViewById(R.id.btIntroSkip).setVisibility(View.VISIBLE);
		reLayoutChildren();
	}
	
	private void showPage2() {
		setLayoutIntroDefaults();
		
		// intro text
		setIntroContent("intro2.html", new OnClickListener() { @Override public void onClick(View v) {showPage1();}}, new OnClickListener() { @Override public void onClick(View v) {showPage3();}});
		// setIntroContent brought the overlay to the front, which covers the controls placed
		// above; placing the wheel again raises its frame over the overlay so it stays visible for
		// this page.
		placeBpmWheel();
		reLayoutChildren();
	}

	private void showPage3() {
		setLayoutIntroDefaults();
			
		// intro text
		setIntroContent("intro3.html", new OnClickListener() { @Override public void onClick(View v) {showPage2();}}, new OnClickListener() { @Override public void onClick(View v) {showPage4();}});
		
		// display things
		placeBpmWheel();
		
		reLayoutChildren();
	}
	
	private void showPage4() {
		setLayoutIntroDefaults();
		
		// intro text
		setIntroContent("intro4.html", new OnClickListener() { @Override public void onClick(View v) {showPage3();}}, new OnClickListener() { @Override public void onClick(View v) {showPage5();}});
		placeBpmWheel();
		placeTempoTap();
		reLayoutChildren();
	}
	
	private void showPage5() {
		setLayoutIntroDefaults();
		
		// intro text
		setIntroContent("intro5.html", new OnClickListener() { @Override public void onClick(View v) {showPage4();}}, new OnClickListener() { @Override public void onClick(View v) {showPage6();}});
		placeBpmWheel();
		placeTempoTap();
		placeStartStopButton();
		reLayoutChildren();
	}

	private void showPage6() {
		setLayoutIntroDefaults();
		
		// intro text
		setIntroContent("intro6.html", new OnClickListener() { @Override public void onClick(View v) {showPage5();}}, new OnClickListener() { @Override public void onClick(View v) {removeIntro();}});
		((StandardButton)activity.findViewById(R.id.btIntroNext)).setText("\u2716");
		
		placeBpmWheel();
		placeTempoTap();
		placeStartStopButton();
		reLayoutChildren();
	}
	
	private void removeIntro() {
		// The controls are placed once more so that, with the overlay gone, the main screen shows
		// them at the ghost positions.
		setLayoutIntroDefaults();
		
		activity.findViewById(R.id.flIntroBackground).setVisibility(View.GONE);
		activity.findViewById(R.id.flLoading).setVisibility(View.GONE);
		
		reLayoutChildren();
		
		// Mark that Intro has been run already
		introBereitsAngezeigt = true;
		
		// restore the allowed screen orientation
		if ( allowedOrientation==Configuration.ORIENTATION_PORTRAIT )
			activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		else 
		if ( allowedOrientation==Configuration.ORIENTATION_LANDSCAPE )
			activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
		else
			activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
	}

	
	//================= Intro Elements	
	private void setIntroContent(String content, OnClickListener listenerLast, OnClickListener listenerNext) { 
		// make overlay visible
		View flIntroBackground = activity.findViewById(R.id.flIntroBackground);
		// bringToFront reorders the overlay among its siblings, so any control placed earlier ends
		// up behind it until it is placed again.
		flIntroBackground.bringToFront(); 
		flIntroBackground.setVisibility(View.VISIBLE);
		
		
		// position text der Infobox	
		UIHelper.setViewMarginLayoutAware(activity.findViewById(R.id.llIntroContentBox), 30, 0, 30, 0);

		// define WebView
		WebView wvIntroContent = (WebView)activity.findViewById(R.id.webViewIntroContent);
		// The page address is the base string resource followed by the file name, e.g. the base
		// plus "intro3.html".
		String url = activity.getResources().getString(R.string.introUrl) + content;
		wvIntroContent.loadUrl(url);
		wvIntroContent.setScrollBarStyle(WebView.SCROLLBARS_OUTSIDE_OVERLAY);
		UIHelper.setViewMarginLayoutAware(wvIntroContent, 0, 25, 0, 25);
		
		// Skip button
		StandardButton btSkip = ((StandardButton)activity.findViewById(R.id.btIntroSkip));
		// Hidden on every page here; only showPage1 makes it visible again afterwards.
		btSkip.setVisibility(View.GONE);
		btSkip.setBackgroundColor(activity.getResources().getColor(R.color.Intro_InfoAreaBackground));
		btSkip.setTextColor(activity.getResources().getColor(R.color.MainMenuButtonBackground_Off));
		btSkip.setMarginLayoutAware(0, -25, 0, 25);
		btSkip.setTextSize(TextSizeEnum.Tiny);
		btSkip.setOnClickListener(new OnClickListener() { @Override	public void onClick(View v) { removeIntro(); } });
		
		// back button
		StandardButton btPre = (StandardButton)activity.findViewById(R.id.btIntroLast);
		btPre.setBackgroundColor(activity.getResources().getColor(R.color.Intro_InfoAreaBackground));
		btPre.setTextColor(activity.getResources().getColor(R.color.MainMenuButtonBackground_Off));
		// INVISIBLE rather than GONE keeps the button's space, so the other buttons do not shift
		// on the first or last page.
		if (listenerLast != null) { 
			btPre.setVisibility(View.VISIBLE); 
			btPre.setOnClickListener(listenerLast); 
		} else 
			btPre.setVisibility(View.INVISIBLE);
		
		// next button
		StandardButton btNxt = ((StandardButton)activity.findViewById(R.id.btIntroNext));
		// Restores the arrow that showPage6 replaces with a cross.
		btNxt.setText("\u25B7");
		btNxt.setBackgroundColor(activity.getResources().getColor(R.color.Intro_InfoAreaBackground));
		btNxt.setTextColor(activity.getResources().getColor(R.color.MainMenuButtonBackground_Off));
		if (listenerNext != null) { 
			btNxt.setVisibility(View.VISIBLE); 
			btNxt.setOnClickListener(listenerNext); 
		} else
			btNxt.setVisibility(View.INVISIBLE);
	}
	
	/**
	 * Copies the ghost's size into the tap entry's margins and dimensions; the top margin is the
	 * tempo indicator's height, and the left margin is the landscape frame width in landscape or
	 * the ghost's window x-position in portrait.
	 */
	private void placeTempoTap() {
		View ghostImage = activity.findViewById(R.id.btTapGhost);

		// get the MenuEntry layout of the menu
		LinearLayout menuEntry = (LinearLayout)activity.findViewById(R.id.llBtTap);
		MarginLayoutParams mlp = (MarginLayoutParams) menuEntry.getLayoutParams();
		
		// screen orientation
		if (MetronomiconActivity.landscape) {
			mlp.leftMargin = activity.findViewById(R.id.landscapeMainLayoutFrame).getWidth();
			mlp.topMargin = activity.findViewById(R.id.tempoIndicator).getHeight();
			mlp.height = ghostImage.getHeight();
			mlp.width = ghostImage.getWidth();
		} else {
			// get the position
			int[] pos = new int[2];
			ghostImage.getLocationInWindow(pos);
			
			// apply
			mlp.leftMargin = pos[0];
			mlp.topMargin = activity.findViewById(R.id.tempoIndicator).getHeight();
			mlp.height = ghostImage.getHeight();
			mlp.width = ghostImage.getWidth();
		}

		// show menu on top
		menuEntry.bringToFront();
		menuEntry.requestLayout();
	}
	
	private void placeBpmSticky() {
		View ghostImage = activity.findViewById(R.id.btBpmStickyGhost);

		// get the MenuEntry layout of the menu
		LinearLayout menuEntry = (LinearLayout)activity.findViewById(R.id.llBpmSticky);
		MarginLayoutParams mlp = (MarginLayoutParams) menuEntry.getLayoutParams();
		
		// screen orientation
		if (MetronomiconActivity.landscape) {
			// The left margin aligns the sticky's right edge with the wheel ghost's right edge,
			// e.g. frame 300 + wheel 500 − sticky 80 = 720.
			mlp.leftMargin = activity.findViewById(R.id.landscapeMainLayoutFrame).getWidth() + activity.findViewById(R.id.bpmWheelGhost).getWidth() - ghostImage.getWidth();
			mlp.topMargin = activity.findViewById(R.id.tempoIndicator).getHeight();
			mlp.height = ghostImage.getHeight();
			mlp.width = ghostImage.getWidth();
		} else {
			// get the position
			int[] pos = new int[2];
			ghostImage.getLocationInWindow(pos);
			
			// apply
			mlp.leftMargin = pos[0];
			mlp.topMargin = activity.findViewById(R.id.tempoIndicator).getHeight();
			mlp.height = ghostImage.getHeight();
			mlp.width = ghostImage.getWidth();
		}

		// show menu on top
		menuEntry.bringToFront();
		menuEntry.requestLayout();
	}
	
	private void placeBpmWheel() {
		HorizSlideWheel ghostImage = (HorizSlideWheel)activity.findViewById(R.id.bpmWheelGhost);
		HorizSlideWheel realImage = (HorizSlideWheel)activity.findViewById(R.id.bpmWheel);

		// get the MenuEntry layout of the menu
		FrameLayout menuEntry = (FrameLayout)activity.findViewById(R.id.flBpmWheel);
		MarginLayoutParams mlp = (MarginLayoutParams) menuEntry.getLayoutParams();
		
		// screen orientation
		if (MetronomiconActivity.landscape) {
			mlp.leftMargin = activity.findViewById(R.id.landscapeMainLayoutFrame).getWidth();
			mlp.topMargin = activity.findViewById(R.id.tempoIndicator).getHeight();
			mlp.height = ghostImage.getHeight();
			mlp.width = ghostImage.getWidth();
		} else {
			// apply
			mlp.leftMargin = 0; // keep the wheel at the left edge
			mlp.topMargin = activity.findViewById(R.id.tempoIndicator).getHeight();
			mlp.height = ghostImage.getHeight();
			mlp.width = ghostImage.getWidth();
		}

		// show menu on top
		menuEntry.bringToFront();
		menuEntry.requestLayout();
		
		// recalc rendered image
		realImage.recalcDrawRect();
	}
	
	private void placeStartStopButton() {
		View ghostImage = activity.findViewById(R.id.btStartStopGhost);

		// get the MenuEntry layout of the menu
		FrameLayout menuEntry = (FrameLayout)activity.findViewById(R.id.flStartStop);
		ImageButton realImage = (ImageButton)activity.findViewById(R.id.btStartStop);
		MarginLayoutParams mlp = (MarginLayoutParams) menuEntry.getLayoutParams();
		
		// screen orientation
		int inset = (int)(ghostImage.getHeight()*0.10f);
		// Stacks the button below the tempo indicator and the bpm wheel ghost.
		int topDisplace = activity.findViewById(R.id.tempoIndicator).getHeight()
					     + activity.findViewById(R.id.bpmWheelGhost).getHeight();
		if (MetronomiconActivity.landscape) {
			// In landscape the button keeps 60 % of the ghost width, offset by 20 %, so it is
			// centred: a 500-wide ghost gives width 300 starting 100 in.
			mlp.leftMargin = activity.findViewById(R.id.landscapeMainLayoutFrame).getWidth() + (int)(ghostImage.getWidth()*0.2f);
			mlp.topMargin = topDisplace;
			mlp.height = ghostImage.getHeight();
			mlp.width = (int)(ghostImage.getWidth()*0.6f);
		} else {
			// get the position
			int[] pos = new int[2];
			ghostImage.getLocationInWindow(pos);
			
			// apply
			mlp.leftMargin = pos[0];
			mlp.topMargin = topDisplace - inset;
			mlp.height = ghostImage.getHeight() + inset*2;
			mlp.width = ghostImage.getWidth();
		}
		
		// Apply media borders dynamically
		realImage.setImageBorder(MetronomiconActivity.landscape ? 25 : 10);

		// show menu on top
		menuEntry.bringToFront();
		menuEntry.requestLayout();
	}
	
	/**
	 * Runs at the end of every page and of removeIntro, after the page's URL has already been
	 * handed to the WebView.
	 */
	private void reLayoutChildren() {
		// invalidate
		activity.findViewById(R.id.outerMainLayout).invalidate();
			
		// enable JavaScript and the app interface in the intro web view
		setupWebView();	
	}
	
	private void setupWebView() {
		WebView wvIntroContent = (WebView)activity.findViewById(R.id.webViewIntroContent);
		wvIntroContent.getSettings().setJavaScriptEnabled(true);
		// Registers this object under the name "MyApp"; page scripts can call only methods
		// annotated with @JavascriptInterface.
		wvIntroContent.addJavascriptInterface(this, "MyApp");
	}
	
	/**
	 * Callable from page scripts as MyApp.Foo(); its body is empty, so the call has no effect.
	 */
	@JavascriptInterface public void Foo() {
		
	}
}
