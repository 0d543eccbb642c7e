/*
 * Builds the start/stop control: a full-size image button with a coloured background and a
 * one-line caption along the bottom. setStatus swaps the drawable, the background colour and the
 * caption colour between its two states. init stores the imageProvider that setStatus passes to
 * the image button, then applies setStatus(false).
 */
package mh.knoedelbart.metronomerous.views.mainmenu;

import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.RelativeLayout;
import android.widget.TextView;

import mh.knoedelbart.metronomerous.MetronomiconActivity;
import mh.knoedelbart.metronomerous.R;
import mh.knoedelbart.metronomerous.util.ImageProvider;
import mh.knoedelbart.metronomerous.util.UIHelper;
import mh.knoedelbart.metronomerous.views.ImageButton;

public class PlayButton extends RelativeLayout {

   private ImageButton imageButton;
   private TextView tvInfoText;
   private ImageProvider imageProvider;

   /**
    * Children get default RelativeLayout.LayoutParams from addView, which init later casts and
    * edits; the caption is added second, so it draws over the image. The empty caption is posted
    * and applied once the view's queue runs.
    */
   public PlayButton(Context context, AttributeSet attrs) {
      super(context, attrs);

      imageButton = new ImageButton(context, attrs);
      addView(imageButton);

      tvInfoText = new TextView(context, attrs);
      addView(tvInfoText);

      setInfo("");
   }

   public void init(ImageProvider imageProvider) {
      this.imageProvider = imageProvider;
      LayoutParams ib_LayoutParams = ((LayoutParams) imageButton.getLayoutParams());
      ib_LayoutParams.width = LayoutParams.MATCH_PARENT;
      ib_LayoutParams.height = LayoutParams.MATCH_PARENT;

      imageButton.setLayoutParams(ib_LayoutParams);
      imageButton.setGravity(Gravity.TOP);


      // The caption spans the width and sits on the bottom edge, with margins scaled by
      // screenFactor and truncated, e.g. a factor of 2 gives 10 px on the left and 4 px at the
      // bottom.
      LayoutParams tvInfo_Layoutparams = ((LayoutParams) tvInfoText.getLayoutParams());
      tvInfo_Layoutparams.width = LayoutParams.MATCH_PARENT;
      tvInfo_Layoutparams.height = LayoutParams.WRAP_CONTENT;

      tvInfo_Layoutparams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);

      tvInfo_Layoutparams.leftMargin = (int) (MetronomiconActivity.screenFactor * 5);
      tvInfo_Layoutparams.bottomMargin = (int) (MetronomiconActivity.screenFactor * 2);

      tvInfoText.setLayoutParams(tvInfo_Layoutparams);
      tvInfoText.setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL);
      tvInfoText.setMaxLines(1);
      tvInfoText.setTextSize(UIHelper.getTextSize(UIHelper.TextSizeEnum.Tiny));
      tvInfoText.setBackgroundColor(getResources().getColor(R.color.transparent));
      setStatus(false);
   }

   /**
    * Passes a border width straight to the image button, independently of setStatus.
    */
   public void setImageBorder(int imageBorder) {
      imageButton.setImageBorder(imageBorder);
   }

   /**
    * true shows the play drawable on playbuttonBackgroundPlay with the dark caption colour; false
    * shows pause on playbuttonBackgroundStop. The image button's background must be a
    * GradientDrawable, or the cast throws ClassCastException.
    */
   public void setStatus(boolean start) {
      int color;
      if (start) {
         imageButton.setBitmap(R.drawable.play, imageProvider);
         color = R.color.playbuttonBackgroundPlay;
         tvInfoText.setTextColor(getResources().getColor(R.color.MainMenuButtonTextInfo_Off_Dark));
      } else {
         imageButton.setBitmap(R.drawable.pause, imageProvider);
         color = R.color.playbuttonBackgroundStop;
         tvInfoText.setTextColor(getResources().getColor(R.color.MainMenuButtonTextInfo_Off));
      }

      GradientDrawable background = (GradientDrawable) imageButton.getBackground();
      background.setColor(getResources().getColor(color));

   }

   /**
    * Posted like MainMenuButton.SetInfo, so MainMenuInfoManager can update the caption from any
    * thread, and later posts overwrite earlier ones in order.
    */
   public void setInfo(String value) {
      tvInfoText.post(() -> tvInfoText.setText(value));
   }

}
