/*
 * A button that adds a click animation, an optional bitmap drawn over its text, a disabled look,
 * and margins applied to its layout params. onDraw draws in three steps: the platform button's
 * background and text, then the bitmap fitted by CenterImageMode into the bounds minus
 * imageBorder, then a disabled overlay. Touches on a disabled button are consumed and may show a
 * toast message, while touches on an enabled button go to the platform button.
 */
package mh.knoedelbart.metronomerous.views;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.Toast;

import mh.knoedelbart.metronomerous.MetronomiconActivity;
import mh.knoedelbart.metronomerous.R;
import mh.knoedelbart.metronomerous.util.ImageProvider;
import mh.knoedelbart.metronomerous.util.UIHelper;

public class StandardButton extends Button {

  /**
   * Ways to make the image rectangle square before drawing; None leaves the rectangle as it is.
   */
  public enum CenterImageMode {
    Center, FitHeight, FitHeightLeft, FitWidth, None
  }

  Context context;
  Bitmap imageBitmap;
  ImageProvider imageProvider;
  protected int imageBorder = 10;
  private int marginL = 1;
  private int marginT = 1;
  private int marginR = 1;
  private int marginB = 1;

  private boolean standardMargin = true;
  protected CenterImageMode centerImageMode = CenterImageMode.Center;
  private UIHelper.TextSizeEnum textSize = UIHelper.TextSizeEnum.Medium;
  /**
   * Stays true until the first draw, which applies the stored margins and text size once.
   */
  private boolean firstDraw = true;

  /**
   * disabled
   */
  Paint disabledPaint;
  Bitmap disabledImageBitmap;
  private String clickedOnDisabledMsg = "";



  public StandardButton(Context context) {
    this(context, null);
  }

  public StandardButton(final Context context, AttributeSet attrs) {
    super(context, attrs);

    this.context = context;

    setBackgroundResource(R.color.buttonBackground);

    this.setTextColor(this.getResources().getColor(R.color.activatedText));


    // disabled
    disabledPaint = new Paint();

    disabledPaint.setColor(this.getResources().getColor(R.color.disabled));

    // click animation
    this.setOnTouchListener(new View.OnTouchListener() {

      // Returns false in every case, so the button's own touch handling still runs after the
      // animation starts.
      @Override
      public boolean onTouch(View v, MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_DOWN) {

          Animation animation = AnimationUtils.loadAnimation(context, R.anim.standardbutton_click);

          StandardButton.this.startAnimation(animation);
          return false;
        }
        return false;
      }
    });
  }

  public void setBitmap(Integer drawable, ImageProvider imageProvider) {

    // A zero resource id changes nothing and keeps any bitmap set before.
    if (drawable == 0)
      return;

    this.imageProvider = imageProvider;

    imageBitmap = imageProvider.getBitmap(drawable);

    invalidate();

  }

  public void setBitmap(Integer drawable, ImageProvider imageProvider, int imageBorder) {

    this.imageBorder = imageBorder;

    setBitmap(drawable, imageProvider);

  }

  public void setDisabledPaintColor(Integer colorResId) {

    disabledPaint.setColor(this.getResources().getColor(colorResId));

    invalidate();

  }

  public void setTextSize(UIHelper.TextSizeEnum textSize) {
    super.setTextSize(UIHelper.getTextSize(textSize));
    this.textSize = textSize;
  }

  @Override
  public boolean onTouchEvent(final MotionEvent event) {
    // A disabled button consumes every touch, so no click fires; if a message is set, it is
    // toasted on each lift.
    if (this.isEnabled() == false) {
      if (clickedOnDisabledMsg != "") {
        if (event.getAction() == MotionEvent.ACTION_UP) {
          Toast.makeText(context, clickedOnDisabledMsg, Toast.LENGTH_SHORT).show();
        }
      }
      return true;
    }
    return super.onTouchEvent(event);
  }

  @Override
  public void onDraw(Canvas canvas) {
    drawBackgroundAndText(canvas);

    drawImage(canvas);

    drawDisabled(canvas);
  }

  public void drawBackgroundAndText(Canvas canvas) {
    if (firstDraw) {
      // The cast needs the parent to supply MarginLayoutParams; setLayoutParams then requests a
      // new layout with the margins.
      ViewGroup.MarginLayoutParams mlp = (ViewGroup.MarginLayoutParams) this.getLayoutParams();

      if (standardMargin) {
        mlp.setMargins(marginL, marginT, marginR, marginB);
      }

      setLayoutParams(mlp);

      setTextSize(UIHelper.getTextSize(textSize));
      firstDraw = false;

    }

    super.onDraw(canvas);
  }

  public void drawImage(Canvas canvas) {

    // The normal bitmap is drawn when the button is enabled, and also when it is disabled if no
    // disabled bitmap exists.
    if (imageBitmap != null && (this.isEnabled() || disabledImageBitmap == null)) {

      Rect r = canvas.getClipBounds();

      r = new Rect(r.left + this.imageBorder, r.top + this.imageBorder, r.right - this.imageBorder, r.bottom - this.imageBorder);

      adaptRectToCenterImageMode(r, this.centerImageMode);

      canvas.drawBitmap(imageBitmap, null, r, null);

    }

    if (this.isEnabled() == false && disabledImageBitmap != null) {
      Rect r = canvas.getClipBounds();

      r = new Rect(r.left + this.imageBorder, r.top + this.imageBorder, r.right - this.imageBorder, r.bottom - this.imageBorder);

      adaptRectToCenterImageMode(r, this.centerImageMode);

      canvas.drawBitmap(disabledImageBitmap, null, r, null);
    }

  }

  protected void adaptRectToCenterImageMode(Rect r, CenterImageMode centerMode) {

    // Turns r into a square, up to integer rounding, in the placement the mode names. For example,
    // width 100 and height 60 give diff 40: Center yields 80 by 80, FitHeight a centered 60 by 60,
    // FitHeightLeft 60 by 60 at the left, and FitWidth 100 by 100. For a taller rectangle diff is
    // negative and the same formulas still give squares, e.g. FitHeight turns 60 by 100 into 100
    // by 100.
    if (r.width() != r.height()) {
      int diff = r.width() - r.height();

      switch (centerMode) {
        case Center:
          r.set(r.left + diff / 4, r.top - diff / 4, r.right - diff / 4, r.bottom + diff / 4);
          break;
        case FitHeight:
          r.set(r.left + diff / 2, r.top, r.right - diff / 2, r.bottom);
          break;
        case FitHeightLeft:
          r.set(r.left, r.top, r.right - diff, r.bottom);
          break;
        case FitWidth:
          r.set(r.left, r.top - diff / 2, r.right, r.bottom + diff / 2);
          break;
        default:
          break;
      }

    }
  }

  private void drawDisabled(Canvas canvas) {

    if (this.isEnabled() == false) {

      // The whole visible area is covered with disabledPaint only when there is no disabled
      // bitmap.
      if (disabledImageBitmap == null)
        canvas.drawRect(canvas.getClipBounds(), disabledPaint);

    }

  }

  public void setImageBorder(int imageBorder) {
    this.imageBorder = imageBorder;
  }

  public void setImageCenterMode(CenterImageMode centerImageMode) {
    this.centerImageMode = centerImageMode;
  }

  /**
   * Stores the margins for the first draw and applies them at once if layout params already exist.
   */
  public void setMargin(int l, int t, int r, int b) {
    marginL = l;
    marginT = t;
    marginR = r;
    marginB = b;

    final ViewGroup.MarginLayoutParams mlp = (ViewGroup.MarginLayoutParams) this.getLayoutParams();

    if (mlp != null) {
      mlp.setMargins(marginL, marginT, marginR, marginB);
      setLayoutParams(mlp);
    }

  }

  public void setMarginLayoutAware(int l, int t, int r, int b) {
    // Scales each margin by screenFactor and truncates; for example, 3 with factor 1.5 gives 4.
    l = (int) (l * MetronomiconActivity.screenFactor);
    t = (int) (t * MetronomiconActivity.screenFactor);
    r = (int) (r * MetronomiconActivity.screenFactor);
    b = (int) (b * MetronomiconActivity.screenFactor);

    this.setMargin(l, t, r, b);
  }
}
