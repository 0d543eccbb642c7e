/*
 * Estimates, from repeated taps, the offset in milliseconds of the user's taps within a repeating
 * interval, and publishes each new estimate to listeners. reset must be called first to set the
 * reference time, the interval and the starting offset. Each touch-down then folds the tap's phase
 * into a moving average whose window widens with consistent taps and narrows with outliers.
 */
package mh.knoedelbart.metronomerous.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;

import java.util.EventObject;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class RefTimeTapButton extends StandardButton {

  private long resultDiff = 0L;
  private long refTimeStamp = -1L;
  private long refTimeIntervall = -1L;

  /**
   * Weight divisor for the next tap. It climbs by one per tap up to NumberOfDataPoints, so early
   * taps count more than later ones.
   */
  private int curNumberOfDataPoints = 1;
  private int NumberOfDataPoints = 5;

  protected List<NewTimeDiffEventListener> listeners = new CopyOnWriteArrayList<NewTimeDiffEventListener>();

  public RefTimeTapButton(Context context, AttributeSet attrs) {
    super(context, attrs);
  }

  public void reset(long resultDiff, long refTimeIntervall) {
    this.resultDiff = resultDiff;
    this.refTimeStamp = System.currentTimeMillis();
    this.refTimeIntervall = refTimeIntervall;
    curNumberOfDataPoints = 1;
    NumberOfDataPoints = 5;
  }

  public long getResultDiff() {
    return resultDiff;
  }

  @Override
  public boolean onTouchEvent(MotionEvent event) {

    // A disabled button is left to StandardButton, so a tap changes no offset.
    if (this.isEnabled() == false)
      return super.onTouchEvent(event);

    if (event.getAction() == MotionEvent.ACTION_DOWN) {
      long newTimeDiff = System.currentTimeMillis() - this.refTimeStamp;

      // Phase of the tap within the interval; for example, a tap 1320 ms after reset with interval
      // 500 gives 320. The interval must not be zero, or the modulo throws ArithmeticException.
      newTimeDiff %= this.refTimeIntervall;

      if (newTimeDiff < 0)
	newTimeDiff += this.refTimeIntervall;

      // the newTimeDiff is too far away from current resultDiff:
      // average over fewer data points
      if (Math.abs(newTimeDiff - resultDiff) > 120) {
	// A tap more than 120 ms from the estimate shrinks the window, so the average follows a real
	// change faster.
	NumberOfDataPoints--;
      } else {
	NumberOfDataPoints++;
      }

      if (NumberOfDataPoints < 1) {
	NumberOfDataPoints = 1;
      }
      // moving average:
      resultDiff += (long) ((newTimeDiff - resultDiff) * (1d / curNumberOfDataPoints));

      if (++curNumberOfDataPoints > NumberOfDataPoints)
	curNumberOfDataPoints = NumberOfDataPoints;

      NewTimeDiffEvent newTimeDiffEvent = new NewTimeDiffEvent(this, resultDiff);
      for (NewTimeDiffEventListener l : listeners) {
	l.handleNewTimeDiffEvent(newTimeDiffEvent);
      }

    }

    return true;
  }

  public synchronized void addNewTimeDiffEventListener(NewTimeDiffEventListener l) {
    listeners.add(l);
  }

  public synchronized void removeNewTimeDiffEventListener(NewTimeDiffEventListener l) {
    listeners.remove(l);
  }

  public class NewTimeDiffEvent extends EventObject {
    private static final long serialVersionUID = 1L;

    public long diff;

    public NewTimeDiffEvent(Object source, long diff) {
      super(source);
      this.diff = diff;
    }

  }

  public interface NewTimeDiffEventListener {
    public void handleNewTimeDiffEvent(NewTimeDiffEvent e);

  }

}
