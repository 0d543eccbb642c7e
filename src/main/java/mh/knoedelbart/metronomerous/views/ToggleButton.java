/*
 * Draws a selectable button with custom rendering. set switches the background, the text colour
 * and the image between an on and an off bitmap, and onDraw paints that bitmap as a centred square
 * plus a bar along the bottom when selected. A touch release on an enabled, unselected button
 * selects it and notifies every ToggledEventListener. Touching never deselects, so deselecting is
 * left to callers of set. When the button is disabled and a callback was given, a touch-down asks
 * for confirmation, runs the callback and retries the touch.
 */
package mh.knoedelbart.metronomerous.views;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.Button;

import java.util.EventObject;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CopyOnWriteArrayList;

import mh.knoedelbart.metronomerous.MetronomiconActivity;
import mh.knoedelbart.metronomerous.R;
import mh.knoedelbart.metronomerous.util.ImageProvider;
import mh.knoedelbart.metronomerous.util.UIHelper;

public class ToggleButton extends Button {
	/**
	 * Resource ids for the on and off bitmaps; 0 means no image for that state, and set then keeps
	 * whatever bitmap was shown.
	 */
	protected int bitmapOnId;
	protected int bitmapOffId;
	protected boolean currSet; 
	private ImageProvider imageProvider;
	private Callable<Void> removeArrangementSelection;
	private Bitmap currBitmap;
	private Rect drawRect, imgDrawRect;

	public ToggleButton(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	/** Toggle Event **/
	public class ToggledEvent extends EventObject {
		
		private static final long serialVersionUID = 1L;
		public boolean newSet;
		public String element;
		
		public ToggledEvent(Object source, boolean newSet) {
			super(source);
			this.newSet = newSet;
		}
	}

	public interface ToggledEventListener {
		public void handleToggledEvent(ToggledEvent ev);
	}
	
	private List<ToggledEventListener> listeners = new CopyOnWriteArrayList<ToggledEventListener>();
	
	public synchronized void addToggledEventListener(ToggledEventListener l) {
		listeners.add(l);
	}
	
	public void init(int onRessourceId, int offRessourceId, boolean initalSelection, ImageProvider imageProvider) {
		init(onRessourceId, offRessourceId, initalSelection, imageProvider, null);
	}

	/**
	 * imageProvider must be stored before set runs, because set loads bitmaps through it.
	 */
	public void init(int onRessourceId, int offRessourceId, boolean initalSelection, ImageProvider imageProvider, Callable<Void> removeArrangementSelection) {
		this.imageProvider = imageProvider;
		
		this.bitmapOnId = onRessourceId;
		this.bitmapOffId = offRessourceId;
		set(initalSelection);
		
		this.removeArrangementSelection = removeArrangementSelection;
		super.setTextSize(UIHelper.getTextSize(UIHelper.TextSizeEnum.Medium));
	}
	
	public synchronized void removeToggledEventListener(ToggledEventListener l) {
		listeners.remove(l);
	}

	public boolean isSet() {
		return currSet;
	}
	
	/**
	 * Before init both ids are 0, so calling set early changes only the colours and loads no
	 * bitmap.
	 */
	public void set(boolean newSet) {
		currSet = newSet;
		if (currSet) {
			this.setBackgroundResource(R.color.toggleButtonSelectedBackground);
			this.setTextColor(getResources().getColor(R.color.toggleButtonSelectedText));
			if (bitmapOnId != 0)
				setBitmap(bitmapOnId);
		} else {
			this.setBackgroundResource(R.color.toggleButtonUnSelectedBackground);
			this.setTextColor(getResources().getColor(R.color.toggleButtonUnSelectedText));
			if (bitmapOffId != 0)
				setBitmap(bitmapOffId);
		}
	}
	
	@Override
	public boolean onTouchEvent(final MotionEvent event) {
		if (this.isEnabled()) {
			// Only the release of a touch acts; a null event, as passed after the dialog, skips
			// this check and acts at once.
			if ((event != null) && (event.getAction() != MotionEvent.ACTION_UP))
				return true;
			
			// Touching a selected button leaves it selected and sends no event.
			if (!currSet) {
				set(!currSet);
				ToggledEvent ev = new ToggledEvent(this, currSet);
				for (ToggledEventListener l : listeners) {
					l.handleToggledEvent(ev);
				}
			}
			return true;
		} else {
			// When disabled, a touch-down lets the user confirm removing the arrangement selection.
			// A null event then selects the button. If it is still disabled, the dialog shows again.
			if (removeArrangementSelection != null && (event == null || event.getAction() == MotionEvent.ACTION_DOWN)) {
				UIHelper.ShowOkCancelDialog(
						this.getResources().getString(R.string.msgDeactivatedArrangement),
						this.getContext(),
						new DialogInterface.OnClickListener() {           
					@Override
					public void onClick(DialogInterface dialog, int which) {
						try {
							removeArrangementSelection.call();
							onTouchEvent(null);
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				}		
				);	
			}
		}
		// A disabled button returns false, so the touch is not consumed.
		return false;	
	}
	
	private void setBitmap(int id) {
		currBitmap = imageProvider.getBitmap(id);
		this.invalidate();
	}

	@Override
	public void onDraw(Canvas canvas) {
		// Inset between the view edge and the image, scaled by screenFactor and truncated, so it
		// is 0 when screenFactor is below 2.
		int border = (int) (0.5 * MetronomiconActivity.screenFactor);
		// Both rectangles are computed from the view's size on the first draw and again after
		// every size change.
		if (drawRect == null || drawRect.width() != getWidth() || drawRect.height() != getHeight()) {
			drawRect = new Rect(0, 0, getWidth(), getHeight());
			imgDrawRect = new Rect(drawRect.left, drawRect.top, drawRect.right, drawRect.bottom);
			int imgWidth = imgDrawRect.width() - 2 * border;
			int imgHeight = imgDrawRect.height() - 2 * border;
			
			// The image is kept square: the longer side is cut to the shorter and the rest is
			// split equally on both sides. Example: 200 by 100 with border 1 gives sides 198 and
			// 98, left moves by 50, and the image fills (51,1)-(149,99).
			if (imgWidth > imgHeight) { // Übriger Verschiebewert
				imgDrawRect.left += (imgWidth-imgHeight) / 2.0;
				imgWidth = imgHeight;
			} else if (imgHeight > imgWidth) {
				imgDrawRect.top += (imgHeight-imgWidth) / 2.0;
				imgHeight = imgWidth;				
			}
			imgDrawRect.set(imgDrawRect.left+border,
							imgDrawRect.top+border, 
							imgDrawRect.left+border+imgWidth,
							imgDrawRect.top+border+imgHeight);
		}
		
		if (null != currBitmap)
			canvas.drawBitmap(currBitmap, null, imgDrawRect, null);
		
		// Draw line at bottom if set
		if (this.isSet()) {			
			int indentation = (int) (1 * MetronomiconActivity.screenFactor);
			int borerThickness = (int) (5 * MetronomiconActivity.screenFactor);
							
			// Bar of thickness 5*screenFactor, inset by screenFactor from the left, right and
			// bottom edges.
			Rect drawRectLine = new Rect(drawRect.left+indentation,
					drawRect.bottom - indentation - borerThickness,
					drawRect.right - indentation,
					drawRect.bottom - indentation);

			Paint myPaint = new Paint();
			myPaint.setColor(getResources().getColor(R.color.toggleButtonSelectedText));
			myPaint.setStrokeWidth(1);
			canvas.drawRect(drawRectLine, myPaint);
		}	
		// The superclass draws the text last, so the text appears over the bitmap and the bar.
		super.onDraw(canvas);
	}


}
