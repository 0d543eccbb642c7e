/*
 * Shows each metronome beat as a colored signal area, with the beat number, bar number, repeat
 * count and a speaker symbol painted on top. Each beat event is handled on its own thread: it
 * waits the visual delay, updates the shared fields beatNr, currentBar, barsWithinArrangement and
 * currentRepeats, posts a color change or fade to the button, and requests a redraw. dispatchDraw
 * then reads those fields to paint the overlay. init must run before any event or draw, because
 * the managers, parent view and paint are set only there. Taps toggle temporary silence, hide the
 * full-screen parent, or notify listeners to request full screen.
 */
package mh.knoedelbart.metronomerous.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.Button;
import android.widget.LinearLayout;

import androidx.core.content.ContextCompat;

import java.util.ConcurrentModificationException;
import java.util.EventObject;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import mh.knoedelbart.metronomerous.MetronomiconActivity;
import mh.knoedelbart.metronomerous.R;
import mh.knoedelbart.metronomerous.VisBeatManager;
import mh.knoedelbart.metronomerous.lists.arrangement.ArrangementPlayManager;
import mh.knoedelbart.metronomerous.playback.BeatToWrite;
import mh.knoedelbart.metronomerous.playback.NewBeatStartsSignaler;
import mh.knoedelbart.metronomerous.sound.SoundArranger;

public class VisualBeatView extends LinearLayout implements NewBeatStartsSignaler.NewBeatStartsEventListener {

	/**
	 * Position in MODE1_RGB_LIST. It advances once per beat that passes the early returns in the
	 * event handler and wraps to 0, so mode 1 cycles through the six grays.
	 */
	private int MODE1_RGB_LISTindex = 0;

	private SoundArranger soundArranger;

	private VisBeatManager visBeatManager;

	private boolean isFullScreen;

	GestureDetector detector = new GestureDetector(new GestureTap());

	/**
	 * Iteration works on a snapshot of the list, so listeners can be added or removed while an
	 * event is being dispatched.
	 */
	private List<RequestFullSreenEventListener> listeners = new CopyOnWriteArrayList<>();

	static final String BACKGROUND_RGB = "#444444";

	static final String MODE2_NORMALBEAT_RGB = "#BBBBBB";
	static final String FIRSTBEAT_RGB = "#FFFF1010";
	/**
	 * Fully transparent, so the button shows the layout's BACKGROUND_RGB until the first beat
	 * arrives.
	 */
	static final String OFF_RGB = "#00000000";

	static final String[] MODE1_RGB_LIST = new String[] { "#BBBBBB", "#222222", "#999999", "#DDDDDD", "#AAAAAA",
			"#333333" };

	static final String MODE1_TEXT_RGB = "#606060";
	static final String MODE2_TEXT_RGB = "#808080";
	static final String FIRSTBEAT_MARKED_TEXT_RGB = "#FFFFFF";

	View parentLayout;
	/**
	 * A value of -1 means there is no beat to show: dispatchDraw paints no overlay and a
	 * bottom-right tap cannot request full screen.
	 */
	int beatNr = -1;
	Button signalArea;
	Paint textPaint;
	int currentBar;
	int barsWithinArrangement;
	int currentRepeats;

	public VisualBeatView(Context context, AttributeSet attrs) {
		super(context, attrs);

		signalArea = new Button(context, attrs);
		this.addView(signalArea);
		signalArea.setBackgroundColor(Color.parseColor(OFF_RGB));
		// After addView the parent has assigned LinearLayout params, so this cast holds. The
		// button then fills the whole view.
		LayoutParams lp = (LayoutParams) signalArea.getLayoutParams();
		lp.width = LayoutParams.MATCH_PARENT;
		lp.height = LayoutParams.MATCH_PARENT;
		signalArea.setLayoutParams(lp);

		// background behind the signal area for beat signal display
		this.setBackgroundColor(Color.parseColor(BACKGROUND_RGB));

	}

	/**
	 * Must be called before any beat event or draw, since those paths dereference every field set
	 * here.
	 */
	public void init(VisBeatManager visBeatManager, View parentView, boolean isFullScreen, SoundArranger soundArranger) {
		this.visBeatManager = visBeatManager;
		this.parentLayout = parentView;
		this.isFullScreen = isFullScreen;
		this.soundArranger = soundArranger;

		// prepare the text on top of the color beat signals:
		textPaint = new Paint();
		textPaint.setFakeBoldText(true);
		textPaint.setAntiAlias(true);
	}

	@Override
	public void handleNewBeatStartsEvent(NewBeatStartsSignaler.NewBeatStartsEvent e) {
		final NewBeatStartsSignaler.NewBeatStartsEvent fe = e;
		// Runs each event on a new thread so the delay sleep below never blocks the signaler that
		// delivered the event.
		new Thread(new Runnable() {

			@Override
			public void run() {
				handleNewBeatStartsEventInNewThread(fe);
			}
		}).start();
	}

	private void handleNewBeatStartsEventInNewThread(NewBeatStartsSignaler.NewBeatStartsEvent e) {
		// The effective visual delay, in milliseconds, lets the flash line up with the audio. An
		// interrupted sleep just proceeds early.
		if(visBeatManager.getEffectiveDelayVis()>0){
			try {
				Thread.sleep(visBeatManager.getEffectiveDelayVis());
			} catch (InterruptedException e1) {}
		}
		if (e.stop) {
			reset();

			return;
		}
		// While the parent is hidden, the shared state is left untouched and nothing is redrawn.
		if (parentLayout.getVisibility() != VISIBLE) {
			return;
		}
		BeatToWrite beat = e.beat;
		if (beat.getSilent() && visBeatManager.getVisualMuteOnSilence()) {
			return;
		}
		// These fields are written here on a worker thread and read in dispatchDraw on the UI
		// thread.
		beatNr = beat.getBeatNr();

		int totalBarNr = beat.getTotalBarNr();
		// A negative total bar number maps to -n-1, so -1 becomes bar 0 and -3 becomes bar 2.
		// Non-negative values are kept as they are.
		currentBar = totalBarNr < 0 ? -totalBarNr - 1 : totalBarNr;

		ArrangementPlayManager.ArrangementPlayState arrState = beat.getArrangementPlayState();
		// In arrangement playback, the arrangement's own bar position replaces the value above. -1
		// in the other two fields hides the "/N" suffix and the repeat line.
		if (arrState != null) {
			currentBar = arrState.currentBarWithinArrangement;
			barsWithinArrangement = arrState.barsWithinArrangement;
			if (arrState.currRepStatus != null) {
				currentRepeats = arrState.currRepStatus.openRuns();
			} else {
				currentRepeats = -1;
			}
		} else {
			barsWithinArrangement = -1;
			currentRepeats = -1;
		}

		MODE1_RGB_LISTindex++;
		if (MODE1_RGB_LISTindex >= MODE1_RGB_LIST.length) {
			MODE1_RGB_LISTindex = 0;
		}

		if (beatNr >= 0) {

			// Mode 1 switches to a solid color with no fade. Any fade left over from mode 2 is
			// cleared first.
			if (visBeatManager.getVisualMode() == 1) {
				// UI changes are posted to the signal area's thread
				signalArea.post(new Runnable() {
					@Override
					public void run() {
						signalArea.clearAnimation();
					}
				});
				final String color = visBeatManager.getVisualMarkFirst() && beatNr == 0 ? FIRSTBEAT_RGB
						: MODE1_RGB_LIST[MODE1_RGB_LISTindex];
				signalArea.post(new Runnable() {
					@Override
					public void run() {
						signalArea.setBackgroundColor(Color.parseColor(color));
					}
				});

			} else {
				// mode 2: flash and fade out

				final String color = visBeatManager.getVisualMarkFirst() && beatNr == 0 ? FIRSTBEAT_RGB
						: MODE2_NORMALBEAT_RGB;

				// Fades from opaque to transparent in 100 ms. Fill-after keeps the area invisible
				// until the next beat restarts the animation.
				final Animation anim = new AlphaAnimation(1.0f, 0.0f);
				anim.setDuration(100);
				anim.setInterpolator(new AccelerateDecelerateInterpolator());
				anim.setFillAfter(true);

				signalArea.post(new Runnable() {
					@Override
					public void run() {
						signalArea.setBackgroundColor(Color.parseColor(color));
						signalArea.clearAnimation();
						signalArea.startAnimation(anim);
					}
				});

			}

		}

		// Uses postInvalidate because this runs off the UI thread.
		postInvalidate();
	}

	@Override
	public void dispatchDraw(Canvas canvas) {
		super.dispatchDraw(canvas);

		Rect textBounds = new Rect(0, 0, getWidth(), getHeight());

		if (beatNr >= 0) {
			final String c;

			if (visBeatManager.getVisualMode() == 1) {
				c = visBeatManager.getVisualMarkFirst() && beatNr == 0 ? FIRSTBEAT_MARKED_TEXT_RGB : MODE1_TEXT_RGB;
			} else {
				c = visBeatManager.getVisualMarkFirst() && beatNr == 0 ? FIRSTBEAT_MARKED_TEXT_RGB : MODE2_TEXT_RGB;
			}

			int digits = 1;
			float multiplyer = 0.64f;
			float divisor = 1.7f;
			// The shorter side sets every text size, so the text fits in both orientations.
			float sideToTakeTextSizeFrom = textBounds.width() > textBounds.height() ? textBounds.height() : textBounds
					.width();

			// text on the colored things
			float smallTextSize = sideToTakeTextSizeFrom * 0.05f;
			float symbolTextSize = sideToTakeTextSizeFrom * 0.12f;
			float bigTextSize = sideToTakeTextSizeFrom * 0.16f;

			float biggestTextSize = sideToTakeTextSizeFrom * 0.45f;
			// Estimated width of one digit. For a shorter side of 300, the biggest size is 135 and
			// the digit width is 79.
			int biggestTextAverageWidth = (int) (biggestTextSize / divisor);

			// biggestText
			textPaint.setColor(Color.parseColor(c));
			// Digits count from beatNr+1, so beatNr 9 shows "10" and needs two digit widths.
			if (beatNr > 8) {
				digits++;
			}
			if (visBeatManager.getVisualShowBeatNr()) {
				float digitsModifier = 0.5f * (float) digits;
				float y = multiplyer * (float) textBounds.height();
				// Centers the number horizontally. For a 400x300 view with one digit, x = 200 -
				// 0.5*79 = 160.5 and y = 0.64*300 = 192.
				float x = (float) textBounds.width() * 0.5f - digitsModifier * (float) biggestTextAverageWidth;
				textPaint.setTextSize(biggestTextSize);
				canvas.drawText(String.valueOf(beatNr + 1), x, y, textPaint);
			}

			// bar number display :
			if (visBeatManager.getVisualShowBarNr()) {
				textPaint.setTextSize(bigTextSize);
				float y = textPaint.getTextSize() * 1.2f;
				float x = (float) textBounds.width() * 0.02f;
				String barsWithinArrangementSubStr = "";
				// The total is shown only when arrangement data is present, giving for example
				// "3/8" for currentBar 2 of 8 bars.
				if (barsWithinArrangement > -1) {
					barsWithinArrangementSubStr = "/" + barsWithinArrangement;
				}
				canvas.drawText(String.valueOf(currentBar + 1) + barsWithinArrangementSubStr, x, y, textPaint);
				if (currentRepeats > -1) {
					float repeatsY = textPaint.getTextSize() * 2.4f;

					// If the font lacks the symbol glyph, the text "||:" is drawn instead, with
					// slightly different offsets.
					if (textPaint.hasGlyph("\ud834\udd06")) {
						float repeatsX = (float) textBounds.width() * 0.025f;
						// The count is drawn at bigTextSize before the paint shrinks to
						// symbolTextSize, so this drawing order matters.
						canvas.drawText("" + currentRepeats, repeatsX + symbolTextSize * 0.7f, repeatsY, textPaint);
						textPaint.setTextSize(symbolTextSize);
						canvas.drawText("\ud834\udd06", repeatsX, repeatsY, textPaint);
					} else {
						canvas.drawText("" + currentRepeats, x + symbolTextSize * 0.85f, repeatsY, textPaint);
						textPaint.setTextSize(symbolTextSize);
						canvas.drawText("||:", x, repeatsY - textPaint.getTextSize() * 0.18f, textPaint);
					}
				}
			}

			if (!isFullScreen) {
				// full screen corner marks
				String cs = c.length() <= 7 ? c.replace("#", "#55") : c;
				textPaint.setColor(Color.parseColor(cs));
				textPaint.setTextSize(smallTextSize);
				float bottomFlush = textPaint.getTextSize();

				// Offsets scale with the activity's screen factor, placing the marks near the
				// bottom-right corner that triggers full screen.
				float y = textBounds.height() - 30 * MetronomiconActivity.screenFactor;
				float x = textBounds.width() - 40 * MetronomiconActivity.screenFactor;

				canvas.drawText("\u250f   \u2513", x, y, textPaint);
				canvas.drawText("\u2517   \u251b", x, y + bottomFlush * 1.5f, textPaint);

			}

			// draw speaker symbol thing:

			{

				float y = 25 * MetronomiconActivity.screenFactor;
				float x = textBounds.width() - 40 * MetronomiconActivity.screenFactor;
				Drawable d;
				// The muted symbol is drawn more opaque (180) than the active one (99), so the
				// silent state stands out.
				if (soundArranger.isTemporarySilent()) {
					d = ContextCompat.getDrawable(getContext(), R.drawable.symbol_sound_off);
					d.setAlpha(180);
				} else {
					// draw speaker
					d = ContextCompat.getDrawable(getContext(), R.drawable.symbol_sound_on);
					d.setAlpha(99);

				}
				d.setBounds((int) x, (int) y, (int) (x + 25 * MetronomiconActivity.screenFactor),
						(int) (y + 25 * MetronomiconActivity.screenFactor));
				d.draw(canvas);
			}

		}

	}

	/**
	 * Hides the overlay on stop. The button keeps its last color or faded state.
	 */
	private void reset() {
		beatNr = -1;
		postInvalidate();
	}

	// route intercepted touch events to the gesture detector
	@Override
	public boolean onInterceptTouchEvent(MotionEvent event) {
		// Interception sends touches to the gesture detector before the child button sees them.
		return onTouchEvent(event);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		return this.detector.onTouchEvent(event);
	}

	private class GestureTap extends GestureDetector.SimpleOnGestureListener {
		@Override
		public boolean onSingleTapConfirmed(MotionEvent event) {
			Rect textBounds = new Rect(0, 0, getWidth(), getHeight());

			// The top-right zone covers the right 20% of the width and the top 30% of the height,
			// where the speaker symbol is drawn. It is checked first, so it works in full screen
			// as well.
			if (event.getX() > textBounds.width() * 0.8 && event.getY() < textBounds.height() * 0.3f) {
				soundArranger.setTemporarySilent(!soundArranger.isTemporarySilent());
				invalidate();
			} else if (isFullScreen) {
				parentLayout.setVisibility(GONE);
			} else if (beatNr > -1 && event.getX() > textBounds.width() * 0.8 && event.getY() > textBounds.height() * 0.8f) {
				fireRequestFullSreenEvent();
				invalidate();

			}
			return true;
		}
	}

	private void fireRequestFullSreenEvent() {
		RequestFullSreenEvent e = new RequestFullSreenEvent(this);
		try {
			// (to avoid running into ConcurrentModificationExceptions)
			Iterator<RequestFullSreenEventListener> it = listeners.iterator();
			while (it.hasNext()) {
				it.next().handleRequestFullSreenEvent(e);
			}
		} catch (ConcurrentModificationException ex) {
		}
	}

	public interface RequestFullSreenEventListener {
		public void handleRequestFullSreenEvent(RequestFullSreenEvent e);
	}

	/**
	 * Synchronized on this view. The backing list is already thread-safe for add and remove.
	 */
	public synchronized void addRequestFullSreenEventListener(RequestFullSreenEventListener l) {
		this.listeners.add(l);
	}

	public synchronized void removeRequestFullSreenEventListener(RequestFullSreenEventListener l) {
		this.listeners.remove(l);
	}

	public class RequestFullSreenEvent extends EventObject {

		private static final long serialVersionUID = 1L;

		public RequestFullSreenEvent(Object source) {
			super(source);
		}
	}

}
