/*
 * Builds a main menu tile that layers a bordered image, a one-line info text at the bottom and an
 * importance dot at the top right, and recolours them from selection, enablement and relevance.
 * The constructor creates the children, and init then sizes them and loads the bitmap, so init
 * must run before markAsSelected or markAsUnselected, which reuse that bitmap. SetInfo, setEnabled
 * and both mark methods all call setColors, which reads the shared isSelected, relevanz and
 * enabled state. While disabled, the tile draws a tinted overlay and turns a touch into a
 * confirmation dialog whose callback clears the arrangement selection and then performs a click.
 */
package mh.knoedelbart.metronomerous.views.mainmenu;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.concurrent.Callable;

import mh.knoedelbart.metronomerous.MetronomiconActivity;
import mh.knoedelbart.metronomerous.R;
import mh.knoedelbart.metronomerous.util.ImageProvider;
import mh.knoedelbart.metronomerous.util.UIHelper;
import mh.knoedelbart.metronomerous.views.ImageButton;

public class MainMenuButton extends RelativeLayout {

   private ImageButton imageButton;
   private LinearLayout llTvInfoWrap;
   private LinearLayout llTvIndicatorWrap;
   private TextView tvImportantIndicator;
   private TextView tvInfoText;
   /**
    * Decoded once in init and passed again to imageButton on every selection change, so it is null
    * until init has run.
    */
   private Bitmap butOnBitmap;
   /**
    * Chooses the On or Off colour set in setColors; false until markAsSelected is called.
    */
   private boolean isSelected;
   /**
    * Border widths in pixels handed to imageButton.setBitmap and picked by
    * MetronomiconActivity.landscape; as initialised, the marked and normal values are equal per
    * orientation, 14 in portrait and 22 in landscape, so selection does not change the border
    * width.
    */
   static int markedBorderPortrait = 14;
   static int normalBorderPortrait = 14;

   static int markedBorderLandscape = 22;
   static int normalBorderLandscape = 22;
   Context context;
   Paint disabledPaint;
   /**
    * Written only inside the posted SetInfo runnable; it is null before that first runs, and
    * setColors then takes the same branch as None.
    */
   private Relevanz relevanz;
   //Callback that removes the arrangement selection when a disabled button is confirmed
   private Callable<Void> removeArrangementSelection;

   /**
    * Children are added without explicit layout params, so RelativeLayout gives imageButton and
    * both wrappers RelativeLayout.LayoutParams, and each LinearLayout gives its TextView
    * LinearLayout.LayoutParams; init relies on exactly these types when it casts. The adding order
    * also sets the drawing order, so both text layers paint over the image.
    */
   public MainMenuButton(Context context, AttributeSet attrs) {
      super(context, attrs);
      this.context = context;
      imageButton = new ImageButton(context, attrs);
      addView(imageButton);

      llTvInfoWrap = new LinearLayout(context, attrs);
      addView(llTvInfoWrap);
      tvInfoText = new TextView(context, attrs);
      llTvInfoWrap.addView(tvInfoText);

      llTvIndicatorWrap = new LinearLayout(context, attrs);
      addView(llTvIndicatorWrap);
      tvImportantIndicator = new TextView(context, attrs);
      llTvIndicatorWrap.addView(tvImportantIndicator);

      disabledPaint = new Paint();
      // Fill used by dispatchDraw to draw the overlay on a disabled tile.
      disabledPaint.setColor(getResources().getColor(R.color.disabled));
   }

   /**
    * removeArrangementSelection is kept for the disabled-tile dialog in onTouchEvent. The image's
    * bottom margin scales with screenFactor and is truncated to int, e.g. a factor of 1.5 gives 15
    * px.
    */
   public void init(int resourceId, ImageProvider imageProvider, Callable<Void> removeArrangementSelection) {

      this.removeArrangementSelection = removeArrangementSelection;

      LayoutParams ib_LayoutParams = ((LayoutParams) imageButton.getLayoutParams());
      ib_LayoutParams.width = LayoutParams.MATCH_PARENT;
      ib_LayoutParams.height = LayoutParams.MATCH_PARENT;
      ib_LayoutParams.bottomMargin = (int) (MetronomiconActivity.screenFactor * 10);

      imageButton.setLayoutParams(ib_LayoutParams);
      imageButton.setGravity(Gravity.TOP);

      butOnBitmap = BitmapFactory.decodeResource(getResources(), resourceId);

      // The border starts at the normal width for the current orientation, e.g. 22 px in
      // landscape.
      int borderWidth = MetronomiconActivity.landscape ? normalBorderLandscape : normalBorderPortrait;
      imageButton.setBitmap(butOnBitmap, imageProvider, borderWidth);

      imageButton.setBackgroundColor(Color.TRANSPARENT);
      // The indicator layer covers the whole tile and pins its text to the top, while the info
      // layer pins its text to the bottom, so both can overlap the full-size image without pushing
      // it aside.
      LayoutParams ll_ntIndicatorWrap_LayoutParams = ((LayoutParams) llTvIndicatorWrap.getLayoutParams());
      ll_ntIndicatorWrap_LayoutParams.width = LayoutParams.MATCH_PARENT;
      ll_ntIndicatorWrap_LayoutParams.height = LayoutParams.MATCH_PARENT;
      llTvIndicatorWrap.setOrientation(LinearLayout.VERTICAL);
      llTvIndicatorWrap.setLayoutParams(ll_ntIndicatorWrap_LayoutParams);
      llTvIndicatorWrap.setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL);
      llTvIndicatorWrap.setBaselineAligned(false);

      LinearLayout.LayoutParams ll_importantIndicator_LayoutParams = ((LinearLayout.LayoutParams) tvImportantIndicator.getLayoutParams());
      ll_importantIndicator_LayoutParams.width = LayoutParams.MATCH_PARENT;
      ll_importantIndicator_LayoutParams.height = LayoutParams.WRAP_CONTENT;
      ll_importantIndicator_LayoutParams.rightMargin = (int) (MetronomiconActivity.screenFactor * 10);
      tvImportantIndicator.setLayoutParams(ll_importantIndicator_LayoutParams);
      tvImportantIndicator.setGravity(Gravity.TOP | Gravity.RIGHT);
      tvImportantIndicator.setMaxLines(1);
      tvImportantIndicator.setTextSize(UIHelper.getTextSize(UIHelper.TextSizeEnum.Medium));
      tvImportantIndicator.setTextColor(getResources().getColor(R.color.listEntryBackgroundEditable));

      LayoutParams ll_LayoutParams = ((LayoutParams) llTvInfoWrap.getLayoutParams());
      ll_LayoutParams.width = LayoutParams.MATCH_PARENT;
      ll_LayoutParams.height = LayoutParams.MATCH_PARENT;
      llTvInfoWrap.setOrientation(LinearLayout.VERTICAL);
      llTvInfoWrap.setLayoutParams(ll_LayoutParams);
      llTvInfoWrap.setGravity(Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL);
      llTvInfoWrap.setBaselineAligned(false);


      LinearLayout.LayoutParams ll_text_LayoutParams = ((LinearLayout.LayoutParams) tvInfoText.getLayoutParams());
      ll_text_LayoutParams.width = LayoutParams.MATCH_PARENT;
      ll_text_LayoutParams.height = LayoutParams.WRAP_CONTENT;
      tvInfoText.setLayoutParams(ll_text_LayoutParams);
      tvInfoText.setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL);
      tvInfoText.setMaxLines(1);
      tvInfoText.setTextSize(UIHelper.getTextSize(UIHelper.TextSizeEnum.Tiny));
      tvInfoText.setTextColor(getResources().getColor(R.color.MainMenuButtonTextInfo_On));

      // Only when the text reads null does init push an empty info with Relevanz.None, which also
      // runs setColors through the posted SetInfo runnable.
      if(tvInfoText.getText() == null) {
         SetInfo("", Relevanz.None);
      }
   }

   public enum Relevanz {
      None,
      Relevant,
      Important

   }

   /**
    * The work is posted to tvInfoText's queue, so callers on other threads may use it, and updates
    * apply on the UI thread in the order they were posted. The dot appears only for Important, and
    * relevanz changes only when the runnable runs.
    */
   public void SetInfo(String value, Relevanz relevanz) {
      tvInfoText.post(() -> {
         MainMenuButton.this.relevanz = relevanz;
         tvInfoText.setText(value);
         
         tvImportantIndicator.setText(relevanz == Relevanz.Important ? "•" : "");
         setColors();
      });

   }

   /**
    * Sets the On colours, then reapplies the bitmap with the provider already held by imageButton;
    * this needs init first because butOnBitmap is loaded there.
    */
   public void markAsSelected() {
      isSelected = true;
      setColors();

      int borderWidth = MetronomiconActivity.landscape ? normalBorderLandscape : normalBorderPortrait;
      imageButton.setBitmap(butOnBitmap, imageButton.imageProvider, borderWidth);
   }

   public void markAsUnselected() {
      isSelected = false;
      setColors();

      // Unselected tiles use the marked width, which as initialised equals the normal width, e.g.
      // 14 px in portrait.
      int borderWidth = MetronomiconActivity.landscape ? markedBorderLandscape : markedBorderPortrait;
      imageButton.setBitmap(butOnBitmap, imageButton.imageProvider, borderWidth);

   }

   @Override
   public void setEnabled(boolean enabled) {
      super.setEnabled(enabled);
      // INVISIBLE rather than GONE keeps the text's space, so the tile's layout does not shift
      // when it is disabled.
      tvInfoText.setVisibility(enabled ? View.VISIBLE : View.INVISIBLE);
      setColors();
   }

   @Override
   public void dispatchDraw(Canvas canvas) {
      // Children draw first, so the overlay below covers the image and both texts.
      super.dispatchDraw(canvas);

      if (!isEnabled()) {
         // overlay for the disabled state
         canvas.drawRect(canvas.getClipBounds(), disabledPaint);
      }
   }

   /**
    * While enabled, normal handling applies. While disabled, a dialog is shown and false is
    * returned; only the dialog callback clears the arrangement selection and then calls
    * performClick, so click listeners see the press after the selection is gone. An exception from
    * the callable is printed, and performClick is then skipped.
    */
   @Override
   public boolean onTouchEvent(MotionEvent motionEvent) {
      if (super.isEnabled()) {
         return super.onTouchEvent(motionEvent);
      } else {
         UIHelper.ShowOkCancelDialog(getResources().getString(R.string.msgDeactivatedArrangement), context, (dialog, which) -> {
            try {
               removeArrangementSelection.call();
               super.performClick();
            } catch (Exception e) {
               e.printStackTrace();
            }
            return;
         });
         return false;
      }

   }

   /**
    * A disabled tile keeps its background and only resets the info text colour, leaving the
    * overlay to mark it. Otherwise isSelected chooses the On or Off background, Relevant or
    * Important info gets the Info colour, and None or an unset relevanz gets the Default colour.
    */
   private void setColors() {
      if (!super.isEnabled()) {
         tvInfoText.setTextColor(getResources().getColor(R.color.MainMenuButtonTextInfo_On));
         return;
      }

      if (isSelected) {
         setBackgroundColor(getResources().getColor(R.color.MainMenuButtonBackground_On));
         if (relevanz == Relevanz.Relevant) {
            tvInfoText.setTextColor(getResources().getColor(R.color.MainMenuButtonTextInfo_On));
         } else if (relevanz == Relevanz.Important) {
            tvInfoText.setTextColor(getResources().getColor(R.color.MainMenuButtonTextInfo_On));
         } else {
            tvInfoText.setTextColor(getResources().getColor(R.color.MainMenuButtonTextDefault_On));
         }
      } else {
         setBackgroundColor(getResources().getColor(R.color.MainMenuButtonBackground_Off));
         if (relevanz == Relevanz.Relevant) {
            tvInfoText.setTextColor(getResources().getColor(R.color.MainMenuButtonTextInfo_Off));
         } else if (relevanz == Relevanz.Important) {
            tvInfoText.setTextColor(getResources().getColor(R.color.MainMenuButtonTextInfo_Off));
         } else {
            tvInfoText.setTextColor(getResources().getColor(R.color.MainMenuButtonTextDefault_Off));
         }
      }
   }

   // All touches are handled by this view, not by its children
   @Override
   public boolean onInterceptTouchEvent(MotionEvent ev) {
      // Returning true routes every gesture into this view's onTouchEvent, so the disabled-state
      // dialog also fires when the touch lands on imageButton.
      return true;
   }
}
