/*
 * Shows the Italian tempo names nearest the current tempo as labels sliding past the middle of a
 * wheel image, and turns horizontal drags into changes of a linked HorizSlideWheel. redraw sets a
 * target tempo and starts a background thread that eases currentTempo toward it, posting an
 * invalidate to the UI thread at each step. onDraw then places, sizes and dims each name by its
 * distance from currentTempo. init must supply the bitmaps, and setWheel must supply the wheel
 * before any drag.
 */
package mh.knoedelbart.metronomerous.views;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;

import mh.knoedelbart.metronomerous.MetronomiconActivity;
import mh.knoedelbart.metronomerous.R;
import mh.knoedelbart.metronomerous.util.ImageProvider;

public class TempoIndicator extends View {

  // tempos from 210 to 35 BPM
  private static HashMap<Integer, String> tempoMap = new HashMap<Integer, String>();
  static {
    tempoMap.put(35, "Grave");
    tempoMap.put(50, "Largo");
    tempoMap.put(70, "Adagio");
    tempoMap.put(96, "Andante");
    tempoMap.put(112, "Moderato");
    tempoMap.put(131, "Allegretto");
    tempoMap.put(145, "Allegro");
    tempoMap.put(163, "Vivace");
    tempoMap.put(180, "Presto");
    tempoMap.put(210, "Prestissimo");
  }

  private Thread slideThread;

  /**
   * The displayed tempo, eased toward tempo by the slide thread and read by onDraw.
   */
  public float currentTempo = 144;
  public int tempo = 144;

  private HorizSlideWheel bpmWheel;

  /**
   * Names within this many BPM of currentTempo are drawn, and their size and brightness fade to
   * zero at this distance.
   */
  float fadedistance = 50;

  private Bitmap background;
  private Bitmap overlay;

  Rect rect;

  private GestureDetector gestures;

  public TempoIndicator(Context context, AttributeSet attrs) {
    super(context, attrs);
    gestures = new GestureDetector(context, new MyGestureListener());
  }

  public void init(ImageProvider p) {
    background = p.getBitmap(R.drawable.horizwheel_dk);
    overlay = p.getBitmap(R.drawable.horizwheel_transparent);
  }

  @Override
  public void onDraw(Canvas canvas) {

    // The view's bounds are reused for all later draws until its size changes.
    if (rect == null || rect.width() != getWidth() || rect.height() != getHeight())
      rect = new Rect(0, 0, getWidth(), getHeight());

    if (background != null)
      canvas.drawBitmap(background, null, rect, null);

    int centerPointX = rect.width() / 2;

    int baseline = (int) (rect.height() / 1.3f);

    int textSize = (int) (rect.height() / 1.15f);

    int fontWidth = (int) (textSize / 1.8f);

    Paint textPaint = new Paint();

    textPaint.setTextSize(textSize);
    textPaint.setFakeBoldText(true);
    textPaint.setAntiAlias(true);

    // Keyed by closeness, so ascending iteration draws the nearest name last, on top of the
    // others.
    TreeMap<Float, Integer> nearestTempos = new TreeMap<Float, Integer>();

    for (Map.Entry<Integer, String> tempo : tempoMap.entrySet()) {

      float diff = tempo.getKey() - currentTempo;

      if (Math.abs(diff) < this.fadedistance) {
        nearestTempos.put(this.fadedistance - Math.abs(diff), tempo.getKey());
      }

    }

    for (Float relDiff : nearestTempos.keySet()) {

      int tempo = nearestTempos.get(relDiff);

      String tempoName = tempoMap.get(tempo);

      float diff = tempo - currentTempo;

      float textPos = 0;

      // Each BPM of distance moves a label 10 times screenFactor pixels from the center; for
      // example, currentTempo 120 puts Moderato at 112 that many times 8 to the left.
      textPos = diff * 10f * MetronomiconActivity.screenFactor;

      diff = Math.abs(diff);

      float start = textPos - tempoName.length() * fontWidth * 0.5f;

      // With that distance of 8 the factor is 0.84, which shrinks the text and scales each color
      // channel.
      float colorFadeFactor = 1 - diff / fadedistance;

      textPaint.setTextSize((int) (textSize * colorFadeFactor));

      textPaint.setColor(Color.rgb((int) (191 * colorFadeFactor), (int) (236 * colorFadeFactor), (int) (255 * colorFadeFactor)));

      canvas.drawText(tempoName, centerPointX + start, baseline, textPaint);

    }

    if (overlay != null) {
      canvas.drawBitmap(overlay, null, rect, null);
    }
    super.onDraw(canvas);
  }

  public void redraw(int newTempo) {

    if (this.tempo != newTempo) {
      tempo = newTempo;
      startSlide();
    }

  }

  private void sleep(int s) {

    try {
      Thread.sleep(s, 0);
    } catch (InterruptedException e) {
    }
  }

  private synchronized void startSlide() {

    // Only one slide thread runs; it reads tempo on every step, so a new target redirects a
    // running slide. It ends, and clears slideThread, under this method's lock, so a target set
    // as it ends starts a new slide.
    if (slideThread == null || !slideThread.isAlive()) {

      slideThread = new Thread(new Runnable() {

	@Override
	public void run() {

	  while (true) {
	    synchronized (TempoIndicator.this) {
	      if (Math.abs(currentTempo - tempo) <= 0.1) {
		slideThread = null;
		return;
	      }
	    }

	    // Each step closes 5 percent of the remaining gap; for example, sliding from 144 to 100
	    // first moves to 141.8. The gap shrinks by a factor of 0.95 per step, so about 120 steps
	    // of at least 10 ms pass before it is within 0.1.
	    currentTempo -= (currentTempo - tempo) * 0.05f;
	    TempoIndicator.this.post(new Runnable() {
	      @Override
	      public void run() {
		TempoIndicator.this.invalidate();
	      }
	    });

	    sleep(10);

	  }

	}
      });

      slideThread.start();

    }

  }

  @Override
  public boolean onTouchEvent(final MotionEvent event) {
    if (this.isEnabled() == false) {
      return true;
    }
    if (event.getAction() == MotionEvent.ACTION_UP) {
      this.gestures.onTouchEvent(event);
    } else {
      this.gestures.onTouchEvent(event);
    }
    return true;
  }

  public void setWheel(HorizSlideWheel bpmWheel) {
    this.bpmWheel = bpmWheel;
  }

  private class MyGestureListener extends GestureDetector.SimpleOnGestureListener {

    @Override
    public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
      // distanceX is the previous x minus the current one, so dragging left raises the value. Each
      // event adds 0.15 BPM per pixel, truncated, so a step under about 6.7 pixels adds nothing.
      TempoIndicator.this.bpmWheel.setValueAndFireValueChangedEvent(TempoIndicator.this.bpmWheel.getValue() + (int) (distanceX * 0.15f));
      TempoIndicator.this.redraw(TempoIndicator.this.bpmWheel.getValue());
      return false;
    }

  }

}
