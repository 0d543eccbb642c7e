/*
 * Shows HTML pages in a WebView overlay above the main screen, and runs a multi-page intro on
 * early launches. Every path first inflates the overlay stub, then calls setLayoutDefaults. That
 * method sizes and positions the real controls over same-size ghost views and hides the loading
 * layer. Intro pages then re-place some controls and swap the Last, Next and Skip handlers.
 * Closing a message, finishing the intro or skipping it all go through removeHtmlMsg and postInit,
 * which re-place the controls and apply the allowed orientation. The static introBereitsAngezeigt
 * flag records a finished or skipped intro for the rest of the process.
 */
package mh.knoedelbart.metronomerous;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.webkit.JavascriptInterface;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.LinearLayout;

import mh.knoedelbart.metronomerous.util.UIHelper;
import mh.knoedelbart.metronomerous.views.HorizSlideWheel;
import mh.knoedelbart.metronomerous.views.StandardButton;
import mh.knoedelbart.metronomerous.views.mainmenu.PlayButton;

public class HtmlMsgManager {
	
	/**
	 * Set when the intro is skipped or closed from its last page. Because it is static it outlives
	 * this instance, so a later handleIntroScreens call in the same process goes straight to
	 * postInit.
	 */
	private static boolean introBereitsAngezeigt = false;
	
	/**
	 * Orientation to request once the main screen is ready: 1 is portrait, 2 is landscape, and any
	 * other value is unspecified (see postInit).
	 */
	int allowedOrientation;
	
	MetronomiconActivity activity;
	
	public HtmlMsgManager(MetronomiconActivity activity, int allowedOrientation){
		this.activity = activity;
		this.allowedOrientation = allowedOrientation;
	}
	
	
	/**
	 * Loads completeUrl unchanged into the overlay WebView and offers only a close button; closing
	 * runs removeHtmlMsg and thus postInit.
	 */
	public void showHtmlMsg(final String completeUrl){
		// Posted so the work runs later on the UI thread; the place methods read ghost widths and
		// heights, which are zero until the views have been laid out.
		activity.findViewById(R.id.outerMainLayout).post(new Runnable(){
			@Override
			public void run(){
				ViewStub stub = (ViewStub) activity.findViewById(R.id.stub_HtmlMsgBackground);
				// Inflating creates flHtmlMsgBackground and its children. Every lookup below
				// depends on it. The stub is gone once the intro or an earlier message inflated it.
				if (stub != null) stub.inflate();
				setLayoutDefaults();
				
				View flHtmlMsgBackground = activity.findViewById(R.id.flHtmlMsgBackground);
				flHtmlMsgBackground.bringToFront();  //Nach vorne bringen
				flHtmlMsgBackground.setVisibility(View.VISIBLE);
				
				//Box rahmen
				UIHelper.setViewMarginLayoutAware(activity.findViewById(R.id.llHtmlMsgContentBox), 30, 0, 30, 0);
				
				//Direkt HTML laden
				WebView wv = (WebView) activity.findViewById(R.id.webViewHtmlMsgContent);
				wv.loadUrl(completeUrl);
				wv.setScrollBarStyle(View.SCROLLBARS_OUTSIDE_OVERLAY);
				UIHelper.setViewMarginLayoutAware(wv, 0, 25, 0, 25);

				//Schließen-Button einrichten
				StandardButton bt = (StandardButton) activity.findViewById(R.id.btHtmlMsgClose);
				bt.setVisibility(View.GONE);
				bt.setBackgroundColor(activity.getResources().getColor(R.color.HtmlMsg_InfoAreaBackground));
				bt.setTextColor(activity.getResources().getColor(R.color.MainMenuButtonBackground_Off));
				bt.setMarginLayoutAware(0, -25, 0, 25);
				bt.setTextSize(UIHelper.TextSizeEnum.Tiny);
				bt.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						removeHtmlMsg();
					}
				});
				
				//Close Info-Button anzeigen
				activity.findViewById(R.id.btHtmlMsgClose).setVisibility(View.VISIBLE);
				
				//Last/Next-Buttons unsichtbar machen (setze Invisible, damit die Größe erhalten bleibt)
				activity.findViewById(R.id.btHtmlMsgLast).setVisibility(View.INVISIBLE);
				activity.findViewById(R.id.btHtmlMsgNext).setVisibility(View.INVISIBLE);
                
                reLayoutChildren();
            }
        });
	}
	
	
	
	/**
	 * Chooses between the intro and the normal main screen from the stored launch count. The
	 * preference is read here, and the choice runs in a posted Runnable for the same layout reason
	 * as in showHtmlMsg.
	 */
	public void handleIntroScreens(){
		// Get the application context
		final Context context = activity.getApplicationContext();
		// A missing launch_count reads as 0, so the intro shows while the stored count is 0 or 1
		// and is skipped from 2 on.
		SharedPreferences prefs = context.getSharedPreferences("apprater", Context.MODE_PRIVATE);
		final double launch_count = prefs.getLong("launch_count", 0);
		
		activity.findViewById(R.id.outerMainLayout).post(new Runnable(){
			@Override
			public void run(){
				//Zeige Intro-Screens an
				if (launch_count<=1){
					// The flag is set only if the intro was already left in this process, for
					// instance before a new activity instance built a new manager, so the intro is
					// not replayed.
					if (introBereitsAngezeigt){
						//Behandle Intro als "vorbereitet"
						postInit();
					} else {
						//Erzeuge die Views
						ViewStub stub = (ViewStub) activity.findViewById(R.id.stub_HtmlMsgBackground);
						// Must come before showIntroPage1, which looks up views that exist only
						// after inflation.
						stub.inflate();
						showIntroPage1();
					}
				} else {
					//Zeige typischen Main-Screen
					postInit();
				}
            }
        });
	}
	
	
	
	/**
	 * Puts every real control over its ghost view for the current orientation and hides the
	 * flLoading layer. Each place method brings its control to front, so where controls share a
	 * parent, later ones end up on top and the start/stop button ends up topmost.
	 */
	private void setLayoutDefaults(){
		placeBpmWheel();
		placeTempoTap();
		placeBpmSticky();
		
		placeIncrBpm();
		placeDecrBpm();
		
		placeStartStopButton();
		
		activity.findViewById(R.id.flLoading).setVisibility(View.GONE);
	}
	
	//Wird aufgerufen, wenn die Intros fertig sind
	private void postInit(){
		setLayoutDefaults();
		
		//Darf ab sofort alle Drehungen zulassen
		if (allowedOrientation==1){
			activity.setRequestedOrientation (ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		} else if (allowedOrientation==2){
			activity.setRequestedOrientation (ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
		} else {
			activity.setRequestedOrientation (ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
		}
	}
	
	
	/**
	 * Shared exit for the plain message close, the Skip button and the last intro page. It hides
	 * the overlay and the loading layer, then hands over to postInit for placement and
	 * orientation.
	 */
	private void removeHtmlMsg(){
		activity.findViewById(R.id.flHtmlMsgBackground).setVisibility(View.GONE);
    	activity.findViewById(R.id.flLoading).setVisibility(View.GONE);
    	
        reLayoutChildren();
        postInit();
    }
	
	
	/**
	 * First intro page: the null Last listener leaves that button invisible, and Next goes to page
	 * 2.
	 */
	private void showIntroPage1(){
		activity.findViewById(R.id.flHtmlMsgBackground).setVisibility(View.VISIBLE);
		setLayoutDefaults();
		
		setIntroContent("intro1.html", null, new View.OnClickListener() {
			public void onClick(View v) {
				showIntroPage2();
            }
        });
		// setIntroContent hides the Skip button on every call, so only this first page shows it;
		// pages 2 to 6 offer just Last and Next.
		activity.findViewById(R.id.btHtmlMsgClose).setVisibility(View.VISIBLE);
		reLayoutChildren();
	}
	
	/**
	 * Intro pages are chained 1, 2, 3, 5, 6 through their Last and Next listeners. Each page
	 * rebuilds the defaults, re-places some controls and triggers a redraw.
	 */
	private void showIntroPage2(){
		setLayoutDefaults();
		
		setIntroContent("intro2.html", new View.OnClickListener() {
			public void onClick(View v) {
				showIntroPage1();
            }
        }, new View.OnClickListener() {
			public void onClick(View v) {
				showIntroPage3();
            }
        });
		placeBpmWheel();
		reLayoutChildren();
	}
	
	private void showIntroPage3(){
		setLayoutDefaults();
		
		setIntroContent("intro3.html", new View.OnClickListener() {
			public void onClick(View v) {
				showIntroPage2();
            }
        }, new View.OnClickListener() {
			public void onClick(View v) {
				showIntroPage5();
            }
        });
		placeBpmWheel();
		reLayoutChildren();
	}
	
	private void showIntroPage5(){
		setLayoutDefaults();
		
		setIntroContent("intro5.html", new View.OnClickListener() {
			public void onClick(View v) {
				showIntroPage3();
            }
        }, new View.OnClickListener() {
			public void onClick(View v) {
				showIntroPage6();
            }
        });
		placeBpmWheel();
		placeTempoTap();
		placeStartStopButton();
		reLayoutChildren();
	}
	
	/**
	 * Last page: the Next slot now closes the intro and marks it as shown, the same way Skip does.
	 */
	private void showIntroPage6(){
		setLayoutDefaults();
		
		setIntroContent("intro6.html", new View.OnClickListener() {
			public void onClick(View v) {
				showIntroPage5();
            }
        }, new View.OnClickListener() {
			public void onClick(View v) {
				introBereitsAngezeigt = true;
				removeHtmlMsg();
            }
        });
		StandardButton btNext = (StandardButton) activity.findViewById(R.id.btHtmlMsgNext);
		// Must come after setIntroContent, which resets the Next text to the arrow on every page,
		// so going back to page 5 shows the arrow again.
		btNext.setText("\u2716");
		
		placeBpmWheel();
		placeTempoTap();
		placeStartStopButton();
		reLayoutChildren();
	}
	
	/**
	 * Shared body of every intro page. It shows the overlay, loads the introUrl resource followed
	 * by pageFileName (for example the introUrl value followed by intro3.html), restyles the Skip
	 * button and wires Last and Next. The listeners replace those of the previous page because the
	 * same button views are reused.
	 */
	private void setIntroContent(String pageFileName, View.OnClickListener listenerLast, View.OnClickListener listenerNext){
		View flHtmlMsgBackground = activity.findViewById(R.id.flHtmlMsgBackground);
		flHtmlMsgBackground.bringToFront();  //Nach vorne bringen
		flHtmlMsgBackground.setVisibility(View.VISIBLE);
		
		//Box rahmen
		UIHelper.setViewMarginLayoutAware(activity.findViewById(R.id.llHtmlMsgContentBox), 30, 0, 30, 0);
		
		WebView wv = (WebView) activity.findViewById(R.id.webViewHtmlMsgContent);
		String introUrl = activity.getResources().getString(R.string.introUrl);  //String aus String-Resources!
		wv.loadUrl(introUrl + pageFileName);
		wv.setScrollBarStyle(View.SCROLLBARS_OUTSIDE_OVERLAY);
		UIHelper.setViewMarginLayoutAware(wv, 0, 25, 0, 25);

		//Skip-Button einrichten
		StandardButton bt = (StandardButton) activity.findViewById(R.id.btHtmlMsgClose);
		bt.setVisibility(View.GONE);
		bt.setBackgroundColor(activity.getResources().getColor(R.color.HtmlMsg_InfoAreaBackground));
		bt.setTextColor(activity.getResources().getColor(R.color.MainMenuButtonBackground_Off));
		bt.setText(activity.getResources().getString(R.string.introSkip));
		bt.setMarginLayoutAware(0, -25, 0, 25);
		bt.setTextSize(UIHelper.TextSizeEnum.Tiny);
		bt.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				introBereitsAngezeigt = true;
				removeHtmlMsg();
			}
		});

		// Last-Button einrichten
		StandardButton btLast = (StandardButton) activity.findViewById(R.id.btHtmlMsgLast);
		btLast.setBackgroundColor(activity.getResources().getColor(R.color.HtmlMsg_InfoAreaBackground));
		btLast.setTextColor(activity.getResources().getColor(R.color.MainMenuButtonBackground_Off));
		// A null listener keeps the old handler attached but leaves the button invisible;
		// invisible views get no clicks.
		if (listenerLast!=null) {
			btLast.setVisibility(View.VISIBLE);
			btLast.setOnClickListener(listenerLast);
		} else {
			btLast.setVisibility(View.INVISIBLE);
		}

		// Next-Button einrichten
		StandardButton btNext = (StandardButton) activity.findViewById(R.id.btHtmlMsgNext);
		btNext.setText("\u25B7");
		btNext.setBackgroundColor(activity.getResources().getColor(R.color.HtmlMsg_InfoAreaBackground));
		btNext.setTextColor(activity.getResources().getColor(R.color.MainMenuButtonBackground_Off));
		if (listenerNext!=null) {
			btNext.setVisibility(View.VISIBLE);
			btNext.setOnClickListener(listenerNext);
		} else {
			btNext.setVisibility(View.INVISIBLE);
		}
	}
	
	
	/**
	 * Both orientations copy the ghost's size and pin the button to the top. In landscape the left
	 * margin equals the width of landscapeMainLayoutFrame, so the button starts where that frame
	 * ends.
	 */
	private void placeTempoTap(){
		View btGhost = activity.findViewById(R.id.btTapStartGhost);
		LinearLayout btReal = (LinearLayout) activity.findViewById(R.id.llBtTapStart);
		
		ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) btReal.getLayoutParams();
		
		if (MetronomiconActivity.landscape){
			params.leftMargin = activity.findViewById(R.id.landscapeMainLayoutFrame).getWidth(); //Rechts neben der BPM-Wheel
			params.topMargin = 0;
			params.height = btGhost.getHeight();
			params.width = btGhost.getWidth();
		} else {
			int coords[] = new int[2];
			btGhost.getLocationInWindow(coords);
			params.leftMargin = coords[0]; //Genau auf Ghost platzieren (sollte X==0 sein, passt aber wegen Mittigkeit auch so)
			params.topMargin = 0;
			params.height = btGhost.getHeight();
			params.width = btGhost.getWidth();
		}
		
		btReal.bringToFront();
		// Needed because the params object was edited in place; without a layout request the view
		// keeps its old size and position.
		btReal.requestLayout();
	}
	
	
	private void placeBpmSticky(){
		View btGhost = activity.findViewById(R.id.btBpmStickyGhost);
		LinearLayout btReal = (LinearLayout) activity.findViewById(R.id.llBpmSticky);
		
		ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) btReal.getLayoutParams();
		
		if (MetronomiconActivity.landscape){
			//Ganz rechts, direkt links neben der Rechts-Spalte
			params.leftMargin = activity.findViewById(R.id.landscapeMainLayoutFrame).getWidth() + activity.findViewById(R.id.bpmWheelGhost).getWidth() - btGhost.getWidth();
			params.topMargin = 0;
			params.height = btGhost.getHeight();
			params.width = btGhost.getWidth();
		} else {
			int coords[] = new int[2];
			btGhost.getLocationInWindow(coords);
			params.leftMargin = coords[0]; //Genau auf Ghost platzieren (sollte X==0 sein, passt aber wegen Mittigkeit auch so)
			params.topMargin = 0;
			params.height = btGhost.getHeight();
			params.width = btGhost.getWidth();
		}
		
		btReal.bringToFront();
		btReal.requestLayout();
	}
	
	
	/**
	 * Copies the ghost wheel's size and puts the real wheel just below tempoIndicator: at left 0
	 * in portrait, or right of landscapeMainLayoutFrame in landscape.
	 */
	private void placeBpmWheel(){
		HorizSlideWheel btGhost = (HorizSlideWheel) activity.findViewById(R.id.bpmWheelGhost);
		HorizSlideWheel btReal = (HorizSlideWheel) activity.findViewById(R.id.bpmWheel);
		
		ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) btReal.getLayoutParams();
		
		if (MetronomiconActivity.landscape){
			//Direkt unter der oberen Tempo-Leiste
			params.leftMargin = activity.findViewById(R.id.landscapeMainLayoutFrame).getWidth();
			params.topMargin = activity.findViewById(R.id.tempoIndicator).getHeight();
		} else {
			params.leftMargin = 0;
			params.topMargin = activity.findViewById(R.id.tempoIndicator).getHeight();
		}
		params.height = btGhost.getHeight();
		params.width = btGhost.getWidth();
		
		btReal.bringToFront();
		btReal.requestLayout();
		btReal.recalcDrawRect();
	}
	
	
	/**
	 * Left-aligned counterpart of placeIncrBpm; both sit below tempoIndicator. Landscape pins it
	 * to the frame edge, portrait to the ghost's window x.
	 */
	private void placeDecrBpm(){
		View btGhost = activity.findViewById(R.id.btDecrBpmGhost);
		LinearLayout btReal = (LinearLayout) activity.findViewById(R.id.llDecrBpm);
		
		ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) btReal.getLayoutParams();
		
		if (MetronomiconActivity.landscape){
			//Genau auf Ghost platzieren
			params.leftMargin = activity.findViewById(R.id.landscapeMainLayoutFrame).getWidth(); //Rechts neben der BPM-Wheel
			params.topMargin = activity.findViewById(R.id.tempoIndicator).getHeight(); //Und unter Tempo-Anzeige
			params.height = btGhost.getHeight();
			params.width = btGhost.getWidth();
		} else {
			//Genau auf Ghost platzieren
			int coords[] = new int[2];
			btGhost.getLocationInWindow(coords);
			params.leftMargin = coords[0]; //Genau auf Ghost platzieren (sollte X==0 sein, passt aber wegen Mittigkeit auch so)
			params.topMargin = activity.findViewById(R.id.tempoIndicator).getHeight(); //Und unter Tempo-Anzeige
			params.height = btGhost.getHeight();
			params.width = btGhost.getWidth();
		}
		
		btReal.bringToFront();
		btReal.requestLayout();
	}
	
	
	private void placeIncrBpm(){
		View btGhost = activity.findViewById(R.id.btIncrBpmGhost);
		LinearLayout btReal = (LinearLayout) activity.findViewById(R.id.llIncrBpm);
		
		ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) btReal.getLayoutParams();
		
		if (MetronomiconActivity.landscape){
			//Ganz rechts, direkt links neben der Rechts-Spalte
			params.leftMargin = activity.findViewById(R.id.landscapeMainLayoutFrame).getWidth() + activity.findViewById(R.id.bpmWheelGhost).getWidth() - btGhost.getWidth();
			params.topMargin = activity.findViewById(R.id.tempoIndicator).getHeight(); //Und unter Tempo-Anzeige
		} else {
			//Genau auf Ghost platzieren
			int coords[] = new int[2];
			btGhost.getLocationInWindow(coords);
			params.leftMargin = coords[0]; //Genau auf Ghost platzieren (sollte X==0 sein, passt aber wegen Mittigkeit auch so)
			params.topMargin = activity.findViewById(R.id.tempoIndicator).getHeight(); //Und unter Tempo-Anzeige
		}
		params.height = btGhost.getHeight();
		params.width = btGhost.getWidth();
		
		btReal.bringToFront();
		btReal.requestLayout();
	}
	
	
	/**
	 * Places the start/stop button below tempoIndicator plus the wheel ghost's height, and
	 * stretches it differently per orientation.
	 */
	private void placeStartStopButton(){
		View btGhost = activity.findViewById(R.id.btStartStopGhost);
		PlayButton btReal = (PlayButton) activity.findViewById(R.id.btStartStop);
		
		ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) btReal.getLayoutParams();

		int height = btGhost.getHeight();
		
		//Nochmal ein Stück nach oben und unten kommen
		int extendHeightPercent = 10;
		// 10 percent of the ghost height, truncated: a height of 205 gives 2050/100f = 20.5, so
		// 20.
		int extendHeight = (int)(height * extendHeightPercent/(float)100);
		int topMarginYOffset = 0;
		
		topMarginYOffset = activity.findViewById(R.id.tempoIndicator).getHeight()
							+ activity.findViewById(R.id.bpmWheelGhost).getHeight();
		
		if (MetronomiconActivity.landscape){
			int extendWidthPercent = 60;
			// Keeps 60 percent of the ghost width and centres it: (100-60)/2/100 = 0.2, so a 500
			// px ghost gives a 100 px inset and a 300 px wide button right of the frame.
			params.leftMargin = activity.findViewById(R.id.landscapeMainLayoutFrame).getWidth() + (int)(btGhost.getWidth() * ((100-extendWidthPercent)/2f/100f));
			params.topMargin = topMarginYOffset;
			params.height = height;
			params.width = (int)(btGhost.getWidth() * (extendWidthPercent/(float)100));
		} else {
			int coords[] = new int[2];
			btGhost.getLocationInWindow(coords);
			params.leftMargin = coords[0]; //Genau auf Ghost platzieren (sollte X==0 sein, passt aber wegen Mittigkeit auch so)
			// Portrait grows the button by extendHeight on both sides: a height of 200 gives
			// extendHeight 20, so the top offset drops by 20 and the height becomes 240.
			params.topMargin = topMarginYOffset - extendHeight;
			params.height = height + 2 * extendHeight;
			params.width = btGhost.getWidth();
		}
		
		//Border drumherum machen
		btReal.setImageBorder(MetronomiconActivity.landscape?25:10);
		
		btReal.bringToFront();
		btReal.requestLayout();
	}
	
	
	/**
	 * invalidate only requests a redraw of the outer layout; the WebView setup is repeated on
	 * every call.
	 */
	private void reLayoutChildren(){
		activity.findViewById(R.id.outerMainLayout).invalidate();
		setupWebView();
	}
	
	
	private void setupWebView(){
		WebView wv = (WebView) activity.findViewById(R.id.webViewHtmlMsgContent);
        WebSettings webSettings = wv.getSettings();
        // Enables JavaScript and exposes this object to page scripts as MyApp, registering the
        // same name again on each call.
        webSettings.setJavaScriptEnabled(true);
        wv.addJavascriptInterface(this, "MyApp");
	}
	
	
	
	/**
	 * The only method in this class annotated for the MyApp bridge, so the only one page scripts
	 * can call on this object; its body is empty.
	 */
	@JavascriptInterface
    public void Foo(){
    	//Mach nichts
    }
	
	
}
