/*
 * Button that draws its usual background and text, then an optional bitmap inset from its edges,
 * then a fill in the disabled color while disabled. The bitmap comes from an ImageProvider
 * resource id or from a ready Bitmap, and the inset imageBorder is multiplied by the activity's
 * screenFactor. A touch listener plays a click animation on each press without consuming the
 * event. The first draw reapplies the layout params and the stored text size.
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
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;

import mh.knoedelbart.metronomerous.MetronomiconActivity;
import mh.knoedelbart.metronomerous.R;
import mh.knoedelbart.metronomerous.util.ImageProvider;
import mh.knoedelbart.metronomerous.util.UIHelper;

public class ImageButton extends Button {
	Bitmap imageBitmap;
	public ImageProvider imageProvider;
	Context context;
	
	/**
	 * Inset on every side of the image, in units scaled by screenFactor when drawing.
	 */
	protected int imageBorder = 20;
	
	/**
	 * Kept so the first draw can reapply the size that was chosen.
	 */
	private UIHelper.TextSizeEnum textSize = UIHelper.TextSizeEnum.Medium;
	
	Paint disabledPaint;
	
	public ImageButton(Context context){
		this(context, null);
	}
	
	public ImageButton(final Context c, AttributeSet attrs) {
		super(c, attrs);
		
		//=== small init stuff
		context = c;
		
		setTextColor(getResources().getColor(R.color.activatedText));
		
		disabledPaint = new Paint();
		disabledPaint.setColor(getResources().getColor(R.color.disabled));
		
		//=== animations
		this.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public  boolean onTouch (View v, MotionEvent e){ 
				if (e.getAction()==MotionEvent.ACTION_DOWN){
			    	Animation anim = AnimationUtils.loadAnimation(c, R.anim.standardbutton_click);
					ImageButton.this.startAnimation(anim);
				}
			    // Returning false leaves the touch to Button's own handling, so clicks still fire.
			    return false; 
			  }  
		});
	}	
	
	public void setBitmap(Integer resId, ImageProvider imageProvider){
		// A resource id of 0 is ignored and keeps any current image.
		if (resId == 0) return;
		this.imageProvider = imageProvider;
		imageBitmap = imageProvider.getBitmap(resId); 
		invalidate();
	}
	
	public void setBitmap(Integer resId, ImageProvider imageProvider, int imageBorder){
		this.imageBorder = imageBorder;
		setBitmap(resId, imageProvider);
	}
	
	public void setBitmap(Bitmap b, ImageProvider imageProvider, int imageBorder){
		this.imageBorder = imageBorder;
		this.imageProvider = imageProvider;
		imageBitmap = b; 
		invalidate();
	}

	
	public void setTextSize(UIHelper.TextSizeEnum textSize){
		this.textSize = textSize;
		super.setTextSize(UIHelper.getTextSize(textSize));
	}
	
	public void setImageBorder(Integer imageBorder){
		this.imageBorder = imageBorder;
		invalidate();
	}
	
	private boolean firstDraw = true;
	@Override
 	public void onDraw(Canvas canvas) {
 		drawBackgroundAndText(canvas);
 		drawImage(canvas);
 		drawDisabled(canvas);
	}
 	
 	private void drawBackgroundAndText(Canvas canvas){
 		if (firstDraw == true){
			setLayoutParams(getLayoutParams());
			// Workaround to resize the font
			setTextSize(UIHelper.getTextSize(textSize));
			firstDraw = false;
		}
		super.onDraw(canvas);
 	}
 	
 	private void drawImage(Canvas canvas){
 		if (imageBitmap != null){
			Rect cv = canvas.getClipBounds();
			cv.set((int)(cv.left + imageBorder * MetronomiconActivity.screenFactor), 
					(int)(cv.top + imageBorder * MetronomiconActivity.screenFactor), 
					(int)(cv.right - imageBorder * MetronomiconActivity.screenFactor), 
					(int)(cv.bottom - imageBorder * MetronomiconActivity.screenFactor));
			
			// Squares a non-square area around its centre by moving each side a quarter of the
			// difference. For 200x100: diff 100, sides move 25, so the area becomes 150x150. A
			// negative diff widens and flattens instead.
			if (cv.width() != cv.height()){
				int sizediff = (cv.width() - cv.height());
				cv.set(cv.left + (int)(sizediff/4.0), cv.top - (int)(sizediff/4.0), cv.right - (int)(sizediff/4.0), cv.bottom + (int)(sizediff/4.0));
			}
			canvas.drawBitmap(imageBitmap, null, cv, null);
		}
 	}
 	
	private void drawDisabled(Canvas canvas){
		if (! this.isEnabled()){
			Rect cv = canvas.getClipBounds();
			// Painted last, so it covers both the text and the image.
			canvas.drawRect(cv, disabledPaint);
		}
 	}
 	
}
