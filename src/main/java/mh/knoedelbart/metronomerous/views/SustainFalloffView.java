/*
 * Plots a sustain-and-falloff envelope: a flat line for the sustain length, then a line sloping
 * down to the baseline over the falloff length. Both lengths are scaled against max, on axes inset
 * 20 pixels from the view's edges. The setters store a value and redraw.
 */
package mh.knoedelbart.metronomerous.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.view.View;

import mh.knoedelbart.metronomerous.R;

public class SustainFalloffView extends View {

  int sustain;
  int fallOff;
  int max;

  private Paint linePaint;
  private Paint coordPaint;

  public SustainFalloffView(int sustain, int fallOff, int max, Context context) {
    super(context);
    this.sustain = sustain;
    this.fallOff = fallOff;
    this.max = max;

    this.setBackgroundColor(getResources().getColor(R.color.visualSpeedViewBackground));

    linePaint = new Paint();
    linePaint.setColor(getResources().getColor(R.color.visualSpeedViewMarker));
    linePaint.setStrokeWidth(5);

    coordPaint = new Paint();
    coordPaint.setColor(getResources().getColor(R.color.visualSpeedViewLine));
    coordPaint.setStrokeWidth(2);
  }

  public void setSustain(int sustain) {
    this.sustain = sustain;
    this.invalidate();
  }

  public void setFalloff(int falloff) {
    this.fallOff = falloff;
    this.invalidate();
  }

  @Override
  public void onDraw(Canvas canvas) {
    Rect r = new Rect(20, 20, this.getWidth() - 20, this.getHeight() - 20);

    // coordinate axes

    canvas.drawLine(r.left, r.top, r.left, r.bottom, coordPaint);

    canvas.drawLine(r.left, r.bottom, r.right, r.bottom, coordPaint);

    // The plot area starts 20 pixels below the top of the vertical axis and stops 20 pixels before
    // the right end of the horizontal axis.
    Rect r2 = new Rect(r.left + 1, r.top + 20, r.right - 20, r.bottom);

    int startX = r2.left;
    int startY = r2.top;

    // The float cast makes this a fractional division; for example, inner width 400, sustain 30
    // and max 100 give 120 pixels. max must be non-zero for a finite length.
    int endOfSustainX = startX + (int) ((float) r2.width() * this.sustain / this.max);

    canvas.drawLine(startX, startY, endOfSustainX, startY, linePaint);

    // The falloff line starts where sustain ends and reaches the baseline after fallOff/max of the
    // width, so it stacks onto the sustain length.
    canvas.drawLine(endOfSustainX, startY, endOfSustainX + (int) ((float) r2.width() * this.fallOff / this.max), r2.bottom, linePaint);

  }
}
