/*
 * Draws a two-state start screen on a transparent button: a greeting with a start hint, and a
 * description of seven labelled dot columns whose labels act as links to help pages. A tap
 * switches between the two states. A background thread steps drawState between 0 and 1, fades the
 * paints and posts redraws, while onDraw crossfades by painting either state or both. While the
 * description is fully shown, drawDescription records a touch rectangle for each label in
 * linkAreas, and a tap inside one maps its index to a help page name that is handed to the
 * registered HelpPageSelectedListener objects instead of switching states.
 */
package mh.knoedelbart.metronomerous.views;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;

import androidx.core.content.ContextCompat;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.Iterator;
import java.util.List;

import mh.knoedelbart.metronomerous.MetronomiconActivity;
import mh.knoedelbart.metronomerous.R;

public class MainPageImageButton extends Button {
	/**
	 * Scales every size and offset in this view by the activity's screen factor.
	 */
	private float factor = 1f * MetronomiconActivity.screenFactor;
	/**
	 * Animation progress: 0 shows only the greeting, 1 only the description, and values between
	 * draw both; written by the animation thread and read by onDraw and onTouchEvent.
	 */
	private float drawState = 0f;
	/**
	 * Direction of the running or last animation, 0 or 1 once a tap has happened; the next tap
	 * reverses it.
	 */
	private float targetDrawState = 0f;
	private Thread drawStateThread;
	/**
	 * Touch rectangles of the seven labels, rebuilt by drawText on each description frame and
	 * indexed like icons and the switch in fireLinkAreaEvent.
	 */
	private Rect[] linkAreas = new Rect[7];
	/**
	 * Column icons, one per column index, drawn only in landscape.
	 */
	private Drawable[] icons = new Drawable[7];
	private List<HelpPageSelectedListener> helpPageSelectedListener = new ArrayList<HelpPageSelectedListener>();
	private Drawable iconHowToStart;
	private Resources res = getResources();
	// Paints
	private final Paint paintHelloL = new Paint();
	private final Paint paintHelloS;
	private final Paint paintDescGrafix;
	private final Paint paintDescTextL;
	private final Paint paintDescTextS;
	private final Paint paintDescTextSLink;

	// Constructor
	public MainPageImageButton(Context context, AttributeSet attrs) {
		super(context, attrs);

		// Paints
		paintHelloL.setColor(res.getColor(R.color.MainPage_Hello_Dark));
		paintHelloL.setAntiAlias(true);
		paintHelloL.setTextSize(factor * 30);
		paintHelloL.setTypeface(Typeface.create(Typeface.SERIF, Typeface.NORMAL));
		paintHelloL.setAlpha(255);
		paintHelloL.setTextAlign(Paint.Align.CENTER);

		paintHelloS = new Paint();
		paintHelloS.setColor(res.getColor(R.color.MainPage_Hello_Light));
		paintHelloS.setAntiAlias(true);
		paintHelloS.setTextSize(factor * 18);
		paintHelloS.setTypeface(Typeface.create(Typeface.SERIF, Typeface.NORMAL));
		paintHelloS.setAlpha(255);
		paintHelloS.setTextAlign(Paint.Align.CENTER);

		paintDescGrafix = new Paint();
		paintDescGrafix.setColor(res.getColor(R.color.MainPage_Desc_Grafix));
		paintDescGrafix.setAntiAlias(true);

		paintDescTextL = new Paint();
		paintDescTextL.setColor(res.getColor(R.color.MainPage_Desc_Text));
		paintDescTextL.setAntiAlias(true);
		paintDescTextL.setTextSize(factor * 30);
		paintDescTextL.setTypeface(Typeface.create(Typeface.SERIF, Typeface.ITALIC));
		paintDescTextL.setAlpha(255);

		paintDescTextS = new Paint();
		paintDescTextS.setColor(res.getColor(R.color.MainPage_Desc_Text));
		paintDescTextS.setAntiAlias(true);
		paintDescTextS.setTextSize(factor * 20);
		paintDescTextS.setTypeface(Typeface.create(Typeface.SERIF, Typeface.ITALIC));
		paintDescTextS.setAlpha(255);

		paintDescTextSLink = new Paint();
		paintDescTextSLink.setColor(res.getColor(R.color.MainPage_Desc_Text_Link));
		paintDescTextSLink.setFlags(Paint.UNDERLINE_TEXT_FLAG);
		paintDescTextSLink.setAntiAlias(true);
		paintDescTextSLink.setTextSize(factor * 20);
		paintDescTextSLink.setTypeface(Typeface.create(Typeface.SERIF, Typeface.ITALIC));
		paintDescTextSLink.setAlpha(255);

		setBackgroundColor(getResources().getColor(R.color.transparent));

		// Drawables
		icons[0] = ContextCompat.getDrawable(getContext(), R.drawable.symbol_beat);
		icons[1] = ContextCompat.getDrawable(getContext(), R.drawable.symbol_visvib);
		icons[2] = ContextCompat.getDrawable(getContext(), R.drawable.symbol_silence);
		icons[3] = ContextCompat.getDrawable(getContext(), R.drawable.pause);
		icons[4] = ContextCompat.getDrawable(getContext(), R.drawable.symbol_speed);
		icons[5] = ContextCompat.getDrawable(getContext(), R.drawable.symbol_sound);
		icons[6] = ContextCompat.getDrawable(getContext(), R.drawable.symbol_lists);
		iconHowToStart = ContextCompat.getDrawable(getContext(), R.drawable.mainpage_help);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		int action = event.getAction();
		int x = (int) event.getX();
		int y = (int) event.getY();
		// Only the release is acted on; returning true for every event, including the down event,
		// keeps the later events of the gesture coming to this view.
		if (action == MotionEvent.ACTION_UP) {
			// Links are live only when the description is fully shown; during the fade or on the
			// greeting, any tap just switches states.
			if (drawState >= 1) {
				int touchedLinkArea = -1;
				// If rectangles overlap, the highest matching index wins because the loop keeps
				// the last hit.
				for (int i = 0; i < 7; i++) {
					if (linkAreas[i].contains(x, y)) {
						touchedLinkArea = i;
					}
				}
				if (touchedLinkArea > -1) {
					fireLinkAreaEvent(touchedLinkArea);
					return true;
				}
			}
			// A tap outside every link, or any tap while the description is not fully open, starts
			// the animation toward the other state.
			startDrawStateThread();

		}
		return true;
	}

	private void startDrawStateThread() {
		// Taps during a running animation are ignored, so the direction can't flip midway.
		if (drawStateThread != null && drawStateThread.isAlive()) {
			return;
		}
		if (targetDrawState < 1) {
			targetDrawState = 1;
			// Starting just inside the open interval lets the thread's loop condition hold on its
			// first pass; at exactly 0 or 1 it would exit at once.
			drawState = .01f;
		} else {
			targetDrawState = 0f;
			drawState = .99f;
		}
		final View thisView = this;
		drawStateThread = new Thread(new Runnable() {

			public void run() {
				// Each pass moves 0.05 toward the target and is clamped to [0, 1]; from .01 upward
				// it reaches 1 after 20 passes of about 15 ms, roughly 300 ms, and then the loop
				// ends.
				while (drawState > 0 && drawState < 1) {
					// Changed under onDraw's lock, so that no frame shows a half-done step
					synchronized (thisView) {
						drawState = Math.max(0, Math.min(drawState + (targetDrawState > 0 ? .05f : -.05f), 1));
						// The greeting fades with the fourth power, so it is nearly gone early: at
						// drawState 0.5 its alpha is 255 × 0.0625 ≈ 15, while the description text
						// is already at 127.
						paintHelloL.setAlpha((int) (255 * Math.pow(1 - drawState, 4)));
						paintHelloS.setAlpha((int) (255 * Math.pow(1 - drawState, 4)));
						paintDescTextL.setAlpha((int) (255 * drawState));
						paintDescTextS.setAlpha((int) (255 * drawState));
						paintDescTextSLink.setAlpha((int) (255 * drawState));
					}
					// invalidate is routed through post so that it runs on the UI thread, not on
					// this worker thread.
					thisView.post(new Runnable() {
						public void run() {
							thisView.invalidate();
						}
					});
					sleep(15);
				}
			}
		});
		drawStateThread.start();

	}

	/**
	 * An interruption is swallowed, so an interrupted sleep only shortens one animation step.
	 */
	private void sleep(int millis) {
		try {
			Thread.sleep(millis, 0);
		} catch (InterruptedException e) {
		}
	}

	@Override
	public synchronized void onDraw(Canvas canvas) {
		if (drawState < 1) {
			drawHello(canvas);
		}
		if (drawState > 0) {
			drawDescription(canvas);
		}
	}

	/**
	 * Places the title at 30% of the height, a square icon 60×factor wide centered at mid height,
	 * and the hint 55×factor below that center; the icon's alpha is 80% of the title paint's, so
	 * it fades along with it.
	 */
	private void drawHello(Canvas canvas) {
		int w = getWidth();
		int h = getHeight();
		String strText;
		strText = res.getString(R.string.tvMainpageHello);
		canvas.drawText(strText, w * .5f, h * .3f, paintHelloL);

		Drawable icon = iconHowToStart;
		float mitteY = h * .5f;
		icon.setAlpha((int) (paintHelloL.getAlpha() * .8f));
		icon.setBounds(
				(int) (w * .5 - 30 * factor),
				(int) (mitteY - 30 * factor),
				(int) (w * .5 + 30 * factor),
				(int) (mitteY + 30 * factor));
		icon.draw(canvas);

		strText = res.getString(R.string.tvMainpageHowToStart);
		canvas.drawText(strText, w * .5f, mitteY + 55f * factor, paintHelloS);
	}

	private void drawDescription(Canvas canvas) {
		int w = getWidth();
		int h = getHeight();

		// The width is split into 15 units: six columns of 2 units and the middle column (index 3)
		// of 3 units, filling exactly w. With w = 300 the column centers fall at 20, 60, 100, 150,
		// 200, 240 and 280.
		float spaltenbreite = w / 15f;
		float beat_vis_strebreite = 2 * spaltenbreite;
		float center_strebreite = 3 * spaltenbreite;

		float[] bauhoehe = new float[7];
		bauhoehe[0] = 100f * factor;
		bauhoehe[1] = 225f * factor;
		bauhoehe[2] = 150f * factor;
		bauhoehe[3] = 80f * factor;
		bauhoehe[4] = 190f * factor;
		bauhoehe[5] = 100f * factor;
		bauhoehe[6] = 280f * factor;
		float[] spaltenmitte = new float[7];
		float aktuellerPunktX = 0f;
		for (int i = 0; i < 7; i++) {
			// Each base height loses 30×factor and is then scaled by .85; with factor 1, column 0
			// ends at (100 − 30) × .85 = 59.5. These values bound the dots of each column and,
			// plus 30×factor, give its label baseline.
			bauhoehe[i] -= factor * 30;
			bauhoehe[i] *= .85f;
			float strebreite = i != 3 ? beat_vis_strebreite : center_strebreite;
			spaltenmitte[i] = aktuellerPunktX + strebreite * .5f;
			aktuellerPunktX += strebreite;
		}
		float aktuellerPunktY = 15f * factor;

		// In landscape the dots and labels move down by 40×factor to leave a band at the top for
		// the 40×factor icons.
		if (MetronomiconActivity.landscape) {
			// LANDSCAPE DARSTELLUNG
			aktuellerPunktY += factor * 40;

			// Icons
			for (int i = 0; i < 7; i++) {
				bauhoehe[i] += factor * 40;
				Drawable d = icons[i];
				float mitte = spaltenmitte[i];
				d.setBounds(
						(int) (mitte - 20 * factor),
						(int) (5 * factor),
						(int) (mitte + 20 * factor),
						(int) (45 * factor));
				d.draw(canvas);
			}
		}
		// PUNKTEGRAFIK
		while (aktuellerPunktY < 300 * factor * drawState) {
			// Dot rows are 7×factor apart and extend only to 300×factor×drawState, so the columns
			// fill in as the animation advances; a column gets a dot only on rows no lower than
			// its bauhoehe.
			for (int i = 0; i < 7; i++) {
				if (aktuellerPunktY <= bauhoehe[i]) {
					canvas.drawCircle(spaltenmitte[i],
							(int) aktuellerPunktY, 2.2f * factor, paintDescGrafix);
				}
			}
			aktuellerPunktY += 7f * factor;
		}
		// LINKS

		drawText(0, R.string.btMainBeat, -(int) (20f * factor), paintDescTextSLink, canvas, spaltenmitte, bauhoehe);
		drawText(1, R.string.btMainVisualVib, -(int) (40f * factor), paintDescTextSLink, canvas, spaltenmitte, bauhoehe);
		drawText(2, R.string.btMainSilence, 0, paintDescTextSLink, canvas, spaltenmitte, bauhoehe);
		drawText(3, R.string.btStart, 0, paintDescTextS, canvas, spaltenmitte, bauhoehe);
		drawText(4, R.string.btMainSpeed, 0, paintDescTextSLink, canvas, spaltenmitte, bauhoehe);
		drawText(5, R.string.btMainSound, 0, paintDescTextSLink, canvas, spaltenmitte, bauhoehe);
		float breite = paintDescTextS.measureText(res.getString(R.string.btLists));
		// The last label moves left by its own width minus 10×factor, so its text ends 10×factor
		// right of the last column center.
		drawText(6, R.string.btLists, -(int) (breite - 10 * factor), paintDescTextSLink, canvas, spaltenmitte, bauhoehe);

		// Text unten
		if (!MetronomiconActivity.landscape) {
			// CENTER alignment is set only for these three labels and reset to LEFT afterwards,
			// because drawText computes start positions that assume this same paint is
			// left-aligned on the next frame.
			paintDescTextS.setTextAlign(Paint.Align.CENTER);
			float bigW = w / 3f;

			String strText;
			strText = res.getString(R.string.btSettings);
			// The three bottom labels sit at 0.6, 1.5 and 2.5 thirds of the width, 15×factor above
			// the bottom edge, and are drawn only in portrait.
			canvas.drawText(strText, bigW * .6f, h - 15f * factor, paintDescTextS);
			strText = "Info";
			canvas.drawText(strText, bigW * 1.5f, h - 15f * factor, paintDescTextS);
			strText = res.getString(R.string.btHelp);
			canvas.drawText(strText, bigW * 2.5f, h - 15f * factor, paintDescTextS);

			paintDescTextS.setTextAlign(Paint.Align.LEFT);
		}
	}

	/**
	 * Draws one label under its column and stores its touch rectangle, which reaches 5×factor
	 * beyond each side of the text and runs from 30×factor above the baseline to 10×factor below
	 * it.
	 */
	private void drawText(int indexFeld, int strRessourcenId, int indentation,
						  Paint paint, Canvas canvas, float[] spaltenmitte, float[] bauhoehe) {
		String strText;
		strText = res.getString(strRessourcenId);
		float breite = paint.measureText(strText);
		float anfangx;
		if (indentation < 0) {
			anfangx = spaltenmitte[indexFeld] + indentation;
		} else {
			anfangx = spaltenmitte[indexFeld] - breite * .5f;
		}
		float anfangY = bauhoehe[indexFeld] + 30f * factor;
		canvas.drawText(strText, anfangx, anfangY, paint);
		// Clickable area festlegen
		linkAreas[indexFeld] = new Rect(
				(int) (anfangx - 5f * factor),
				(int) (anfangY - 30f * factor),
				(int) (anfangx + breite + 5f * factor),
				(int) (anfangY + 10f * factor));
	}

	/**
	 * Index 3 maps to an empty name, and the isEmpty check then fires nothing, so the start label
	 * is drawn but does not act as a link; indices outside 0–6 return without firing.
	 */
	private void fireLinkAreaEvent(int touchedArea) {
		String idHelpPage;
		switch (touchedArea) {
			case 0:
				idHelpPage = "help_beat.html";
				break;

			case 1:
				idHelpPage = "help_visvib.html";
				break;

			case 2:
				idHelpPage = "help_silence.html";
				break;

			case 3:
				idHelpPage = "";
				break;

			case 4:
				idHelpPage = "help_speed.html";
				break;

			case 5:
				idHelpPage = "help_sound.html";
				break;

			case 6:
				idHelpPage = "help_beatlist.html";
				break;

			default:
				return;
		}
		if (!idHelpPage.isEmpty()) {
			fireHelpPageSelectedEvent(idHelpPage);
		}
	}

	// ==== EVENT HANDLING for HelpPageSelectedEvent
	public interface HelpPageSelectedListener {
		public void handleHelpPageSelectedEvent(HelpPageSelectedEvent event);
	}

	public class HelpPageSelectedEvent extends EventObject {
		private static final long serialVersionUID = 1L;
        /**
         * Holds the page name chosen in fireLinkAreaEvent.
         */
        public String helpPage;

		public HelpPageSelectedEvent(Object source, String helpPage) {
			super(source);
			this.helpPage = helpPage;
		}
	}

	public synchronized void addHelpPageSelectedEventListener(HelpPageSelectedListener listener) {
		helpPageSelectedListener.add(listener);
	}

	public synchronized void removeHelpPageSelectedEventListener(HelpPageSelectedListener listener) {
		helpPageSelectedListener.remove(listener);
	}

	/**
	 * Listeners are called in registration order on the thread that delivered the touch; a
	 * listener added twice is called once per entry, since the list allows repeats.
	 */
	private void fireHelpPageSelectedEvent(String helpPage) {
		HelpPageSelectedEvent event = new HelpPageSelectedEvent(this, helpPage);
		Iterator<HelpPageSelectedListener> i = helpPageSelectedListener.iterator();
		while (i.hasNext()) {
			i.next().handleHelpPageSelectedEvent(event);
		}
	}

}
