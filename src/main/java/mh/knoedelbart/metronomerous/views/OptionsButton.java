/*
 * Draws a row of selectable text fields and lets a tap choose one of them, telling registered
 * listeners of each change made by touch. init supplies the option labels and the starting
 * selection. onDraw caches the view's bounds in drawRect, which onTouchEvent needs in order to map
 * a tap's x coordinate to a field index. The two background fields and the selection bar are laid
 * out as two halves of the view, while the labels are spread over as many fields as there are
 * options.
 */
package mh.knoedelbart.metronomerous.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import mh.knoedelbart.metronomerous.MetronomiconActivity;
import mh.knoedelbart.metronomerous.R;

public class OptionsButton extends View {

  /**
   * Index into options of the selected field, which is drawn with the selected text color and the
   * bar beneath it.
   */
  private int currOption = 0;

  private List<String> options = new ArrayList<String>();

  private Rect drawRect;

  /**
   * A copy-on-write list, so the dispatch loop walks a snapshot and a listener added during
   * dispatch does not disturb it.
   */
  private List<OptionsButtonEventListener> listeners = new CopyOnWriteArrayList<OptionsButtonEventListener>();

  public OptionsButton(Context context, AttributeSet attrs) {
    super(context, attrs);
  }

  public synchronized void addOptionsButtonEventListener(OptionsButtonEventListener l) {
    listeners.add(l);
  }

  /**
   * Keeps the given list itself rather than a copy, so later changes to that list show up on the
   * next draw.
   */
  public void init(int selectedOption, List<String> options) {
    this.options = options;
    setOption(selectedOption);
  }

  /**
   * Redraws but fires no event; listeners hear only of changes made by a tap.
   */
  public void setOption(int option) {
    currOption = option;
    invalidate();
  }

  public int getOption() {
    return currOption;
  }

  @Override
  public boolean onTouchEvent(MotionEvent event) {

    // drawRect is set by onDraw, so touches before the first draw are ignored.
    if (drawRect == null)
      return false;

    // Only a touch-down selects a field; moves and lifts are not consumed.
    if (event != null && event.getAction() != MotionEvent.ACTION_DOWN)
      return false;

    if (this.isEnabled() == false)
      return false;

    // The options list must not be empty. The field width keeps its fraction, e.g. width 301 with
    // 2 options gives 150.5, so a tap at the right edge still falls in the last field.
    float widthPerField = (float) drawRect.width() / options.size();

    // The x coordinate is truncated to a field index, e.g. x=200 with fields 150.5 wide gives
    // option 1.
    int newOption = (int) (event.getX() / widthPerField);

    // Tapping the selected field again neither redraws nor notifies listeners.
    if (newOption == currOption)
      return false;

    setOption(newOption);

    // The event carries only the new index; its element field is left null.
    OptionsButtonEvent optionsButtonEvent = new OptionsButtonEvent(this, newOption);

    for (OptionsButtonEventListener l : listeners) {
      l.handleOptionsButtonEvent(optionsButtonEvent);
    }

    return true;
  }

  public class OptionsButtonEvent extends EventObject {
    private static final long serialVersionUID = 1L;

    public int newOption;

    public String element;

    public OptionsButtonEvent(Object source, int newOption) {
      super(source);
      this.newOption = newOption;
    }
  }

  public interface OptionsButtonEventListener {
    public void handleOptionsButtonEvent(OptionsButtonEvent e);
  }

  @Override
  public void onDraw(Canvas canvas) {
    // The view's bounds, taken again after a size change, serve every draw and the mapping of
    // touches to fields.
    if (drawRect == null || drawRect.width() != getWidth() || drawRect.height() != getHeight())
      drawRect = new Rect(0, 0, getWidth(), getHeight());

    float textPos, textPosY;

    int canvasWidth, canvasHeight;

    canvasWidth = drawRect.width();
    canvasHeight = drawRect.height();

    // Fill the whole Rect with the margin color
    Rect backgroundRect = new Rect(drawRect.left, drawRect.top, drawRect.right, drawRect.bottom);

    Paint backgroundPaint = new Paint();

    // The margin color fills the whole view first, and whatever the fields drawn next leave
    // uncovered shows as border and divider.
    backgroundPaint.setColor(getResources().getColor(R.color.Buttons_Margin));

    backgroundPaint.setStrokeWidth(1);
    canvas.drawRect(backgroundRect, backgroundPaint);

    int margin = (int) (2 * MetronomiconActivity.screenFactor);

    int higherDisplay = (int) (1 * MetronomiconActivity.screenFactor);

    int halfPoint = (int) (canvasWidth / 2f);

    backgroundPaint.setColor(getResources().getColor(R.color.buttonBackground));
    backgroundPaint.setStrokeWidth(1);
    // With screenFactor 2 and width 300, margin is 4 and higherDisplay 2, so this left field spans
    // x 4 to 148 and the right one 152 to 296, leaving a 4 pixel divider in the middle.
    Rect r1 = new Rect(drawRect.left + margin, drawRect.top + margin, halfPoint - higherDisplay,
	drawRect.bottom - margin);

    canvas.drawRect(r1, backgroundPaint);

    Rect r2 = new Rect(halfPoint + higherDisplay, drawRect.top + margin, drawRect.right - margin,
	drawRect.bottom - margin);
    canvas.drawRect(r2, backgroundPaint);

    // mark the selected option
    backgroundPaint.setColor(getResources().getColor(R.color.toggleButtonSelectedText));

    // The bar is 4 times screenFactor high and runs along the bottom edge of the selected half, in
    // the selected text color.
    int heightOfSelected = (int) (4 * MetronomiconActivity.screenFactor);

    if (currOption == 0) {

      r2 = new Rect(drawRect.left, drawRect.bottom - heightOfSelected, halfPoint, drawRect.bottom);

    } else if (currOption == 1) {

      r2 = new Rect(halfPoint, drawRect.bottom - heightOfSelected, drawRect.right, drawRect.bottom);

    }

    canvas.drawRect(r2, backgroundPaint);

    int textSize = MetronomiconActivity.landscape ? (int) (canvasWidth / 12f) : (int) (canvasWidth / 10f);

    backgroundPaint.setTextSize(textSize);

    backgroundPaint.setFakeBoldText(true);
    backgroundPaint.setAntiAlias(true);

    int numOptions = options.size();

    // Integer division happens before the cast, so width 301 with two options gives 150 here, not
    // the 150.5 that onTouchEvent uses.
    float startOfCenter = (float) (canvasWidth / numOptions);

    // draw the texts
    for (int i = 0; i < numOptions; i++) {

      if (currOption == i) {

	backgroundPaint.setColor(getResources().getColor(R.color.toggleButtonSelectedText));

      } else {

	backgroundPaint.setColor(getResources().getColor(R.color.toggleButtonUnSelectedText));

      }

      Rect bounds = new Rect();

      backgroundPaint.getTextBounds(options.get(i), 0, options.get(i).length(), bounds);

      // Centers each label in its field: the field start plus half a field, minus half the
      // measured text width.
      textPos = i * startOfCenter + startOfCenter / 2f - bounds.width() * 0.5f;

      // Places the baseline so the text's measured height sits in the vertical middle; for
      // example, height 60 and text height 20 give baseline 40.
      textPosY = (int) (canvasHeight - (canvasHeight - bounds.height()) * 0.5f);

      canvas.drawText(options.get(i), textPos, textPosY, backgroundPaint);

    }

    // A disabled view gets a foreground overlay painted over everything drawn so far.
    if (this.isEnabled() == false) {

      backgroundPaint.setColor(getResources().getColor(R.color.optionsButtonDisabledForeground));
      canvas.drawRect(drawRect, backgroundPaint);
    }

    super.onDraw(canvas);

  }
}
