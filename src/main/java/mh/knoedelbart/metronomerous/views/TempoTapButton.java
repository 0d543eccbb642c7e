/*
 * Turns taps on the button into a tempo estimate. Each touch-down starts a fading highlight, and
 * the time between accepted taps is converted to BPM and blended into a running average whose
 * weight window adapts to how steady the taps are. onTouchEvent feeds handleNewBPM, which updates
 * bpm and notifies every registered NewTempoEventListener through fireNewTempoEvent. init must run
 * before any touch, since it sets the BPM limits and the bitmaps drawImage uses. A background
 * thread lowers the highlight alpha and asks the UI thread to redraw.
 */
package mh.knoedelbart.metronomerous.views;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.MotionEvent;

import java.util.EventObject;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import mh.knoedelbart.metronomerous.MetronomiconActivity;
import mh.knoedelbart.metronomerous.R;
import mh.knoedelbart.metronomerous.util.ImageProvider;

public class TempoTapButton extends StandardButton  {
	/**
	 * Time of the last accepted tap in milliseconds; 0 means no tap yet, so the next tap only
	 * records its time.
	 */
	protected long lastTime = 0;
	private int bpm = 0;
	/**
	 * curNumberOfBpms is the divisor for blending a new reading into bpm, and NumberOfBpms caps
	 * it; the constructor's reset sets the cap to 5.
	 */
	private int curNumberOfBpms = 1, NumberOfBpms = 10;
	protected int minBPM, maxBPM;
	Bitmap imageBitmapSelected;
	int imageBitmapSelectedAlpha = 0;
	private Thread highlightThread;

	public TempoTapButton(Context context, AttributeSet attrs) {
		super(context, attrs);
		reset();
		this.setText("");
	}

	public void init(int minBPM, int maxBPM, ImageProvider imageProvider) {
		this.minBPM = minBPM;
		this.maxBPM = maxBPM;
		if (MetronomiconActivity.landscape) {
			this.setImageCenterMode(CenterImageMode.FitHeight);
			this.setBitmap(R.drawable.tap_light, imageProvider, (int) (15 * MetronomiconActivity.screenFactor));
		} else {
			this.setImageCenterMode(CenterImageMode.FitHeight);
			this.setBitmap(R.drawable.tap_light, imageProvider, (int) (5 * MetronomiconActivity.screenFactor));
		}
		imageBitmapSelected = imageProvider.getBitmap(R.drawable.tap_selected);
		setBackgroundColor(Color.TRANSPARENT);
	}

	public void reset()	{
		lastTime = 0;
		bpm = 0;
		curNumberOfBpms = 1;
		NumberOfBpms = 5;
	}

	protected void handleNewBPM(int newBpm) {
		// A reading within a twelfth of the current estimate widens the window so the average
		// steadies; a larger jump narrows it so bpm follows faster. With bpm 0 the threshold is 0,
		// so any nonzero first reading narrows it.
		int diff = Math.abs(newBpm - bpm);
		if (diff > bpm/12)
			NumberOfBpms--;
		else
			NumberOfBpms++;

		if (NumberOfBpms < 1)
			NumberOfBpms = 1;

		// The new reading counts with weight 1/curNumberOfBpms, so right after reset bpm takes the
		// reading as is. Example: bpm 120, reading 126 and divisor 3 give 120 + 2 = 122.
		bpm += (int) ((newBpm - bpm) * ((double) 1 / (double) curNumberOfBpms));
		curNumberOfBpms++;
		if (curNumberOfBpms > NumberOfBpms)
			curNumberOfBpms = NumberOfBpms;

		fireNewTempoEvent(bpm);
	}

	protected void fireNewTempoEvent(int bpm) {
		NewTempoEvent ev = new NewTempoEvent(this, bpm);
		// The copy-on-write list lets listeners be added or removed while an event is delivered
		// without breaking this loop.
		for (NewTempoEventListener l : listeners) {
			l.handleNewTempoEvent(ev);
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event)
	{
		// Only touch-down counts as a tap; other actions are consumed so they do nothing.
		if (event.getAction() != MotionEvent.ACTION_DOWN) {
			return true;
		}

		startHighlightAnimation();

		long currTime = System.currentTimeMillis();
		if (lastTime != 0) {
			long tempsDiff = currTime - lastTime;
			// Intervals shorter than the one for maxBPM+10 are ignored; with maxBPM 250 that is
			// about 231 ms.
			if (tempsDiff > 60000.0 / (maxBPM + 10)) {
				// Integer division, e.g. 500 ms gives 120 BPM.
				long newBpm = 60000 / tempsDiff;
				// A pause long enough to fall under minBPM starts a new tap series with this tap
				// as its first.
				if (newBpm < minBPM) {
					reset();
					lastTime = currTime;
					return true;
				} else {
					handleNewBPM((int) newBpm);
				}
			} else {
				// Tap too fast: ignore it and keep the previous tap time
				return true;
			}
		}

		lastTime = currTime;
		return true;
	}

	/**
	 * Each tap resets alpha to 255. A running fade thread simply keeps fading from there, so at
	 * most one thread runs. Steps of 40 every 50 ms end at -25 after 7 steps, about 350 ms. The
	 * thread fades and ends, clearing highlightThread, under this method's lock, so no tap is lost.
	 */
	private synchronized void startHighlightAnimation() {
		// Show highlight icon
		imageBitmapSelectedAlpha = 255;
		
		// Start thread for fading highlight icon
		if ((highlightThread != null) && (highlightThread.isAlive()))
			return;
		
		//Copy reference for the separate thread:
		final TempoTapButton button = this;
		highlightThread = new Thread(() -> {
			while (true) {
				try {
					Thread.sleep(50);
				} catch (InterruptedException e) {
					return;
				}
				synchronized (button) {
					imageBitmapSelectedAlpha -= 40;
					// invalidate must run on the UI thread, so it is posted from this worker
					// thread.
					button.post(() -> button.invalidate());
					if (imageBitmapSelectedAlpha <= 0) {
						highlightThread = null;
						return;
					}
				}
			}
		});
		highlightThread.start();
	}
	
	@Override
	public void drawImage(Canvas canvas) {
		Rect drawRect = canvas.getClipBounds();
		drawRect.set(drawRect.left + imageBorder, drawRect.top + imageBorder,
				drawRect.right - imageBorder, drawRect.bottom - imageBorder);

		adaptRectToCenterImageMode(drawRect, centerImageMode);

		canvas.drawBitmap(this.imageBitmap, null, drawRect, null);
		
		// Add highlight when touching the button
		if (imageBitmapSelectedAlpha > 0) {
			Paint myPaint = new Paint();
			myPaint.setAlpha(imageBitmapSelectedAlpha);
			// The selected bitmap is drawn over the base image with the current fade alpha.
			canvas.drawBitmap(this.imageBitmapSelected, null, drawRect, myPaint);
		}
		
	}
	
		
/********************************************************************************************************
 *********************** Event system ************************************************
 *******************************************************************************************************/

	public class NewTempoEvent extends EventObject
	{
		private static final long serialVersionUID = 1L;
		public int bpm;

		public NewTempoEvent(Object source, int bpm) {
			super(source);
			this.bpm = bpm;
		}
	}

	public interface NewTempoEventListener
	{
		public void handleNewTempoEvent(NewTempoEvent ev);
	}

	protected List<NewTempoEventListener> listeners = new CopyOnWriteArrayList<>();
	
	public synchronized void addNewTempoEventListener(NewTempoEventListener l)
	{
		listeners.add(l);
	}

	public synchronized void removeNewTempoEventListener(NewTempoEventListener l)
	{
		listeners.remove(l);
	}

}
