/*
 * A button showing a volume level from 0 to 3 as one of four shared background bitmaps, with
 * optional text on top. Each tap advances the level, wrapping from 3 to 0, tells registered
 * listeners the element name and new level, and redraws. setVolume changes the level from code,
 * with or without telling listeners. init or initWithVol must run before drawing, since they load
 * the bitmaps.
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

import java.util.EventObject;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import mh.knoedelbart.metronomerous.R;
import mh.knoedelbart.metronomerous.util.ImageProvider;

public class VolChanger extends StandardButton {

	protected String element;
	protected int vol;
	protected String contentString; 
	/**
	 * Copy-on-write, so a listener can add or remove listeners during fireVolumeChangedEvent
	 * without disturbing the loop.
	 */
	private List<VolumeChangedEventListener> listeners = new CopyOnWriteArrayList<VolumeChangedEventListener>();  
    private GestureDetector gestures;
    /**
     * Static, so all instances share four level bitmaps, loaded by the first init with that call's
     * ImageProvider and indexed by vol.
     */
    static Bitmap[] volBitmap;

    
    public interface VolumeChangedEventListener {
    	public void handleVolumeChangedEvent(VolumeChangedEvent e);
    }
    
    public class VolumeChangedEvent extends EventObject {
    	private static final long serialVersionUID = 1L; 
    	public String element;
    	public int vol;
        public VolumeChangedEvent(Object source, String element, int vol) {
            super(source);
            this.element = element;
            this.vol = vol;
        }
    }

    
    private class MyGestureListener extends GestureDetector.SimpleOnGestureListener {
    
	    /**
	     * Both tap kinds advance the level, so the second tap of a quick pair also counts.
	     */
	    public boolean onSingleTapUp(MotionEvent event) {
	        handleTap(event);
	        return false;
	    }
	    
	    public boolean onDoubleTap(MotionEvent event) {
	        handleTap(event);
	        return false;
	    }
	    
	    private void handleTap(MotionEvent e) {
	        vol++;
	        if (vol > 3)
	        	vol = 0;
	        fireVolumeChangedEvent();
	        invalidate();
	    }
    }
    				
	public VolChanger(Context context, AttributeSet attrs) {
		super(context, attrs);
    	gestures = new GestureDetector(context, new MyGestureListener());
	}
			
	public synchronized void addVolumeChangedEventListener(VolumeChangedEventListener listener)   {
		listeners.add(listener);
	}
	
	public synchronized void removeVolumeChangedEventListener(VolumeChangedEventListener listener)   {
		listeners.remove(listener);
	}
	
	/**
	 * Sets the level after init without firing an event, so listeners hear only taps and setVolume
	 * calls with fireEvent true.
	 */
	public void initWithVol(int vol, String element, int bitmap, String contentString, ImageProvider imageProvider) {
    	init(element, bitmap, contentString, imageProvider);
    	this.vol = vol;
    }

	public void init(String element, int bitmap, String contentString, ImageProvider imageProvider) {
		setBackgroundResource(R.color.volChangerBackground);
		if (volBitmap == null) {
			volBitmap = new Bitmap[4];
			volBitmap[0] = imageProvider.getBitmap(R.drawable.vol_back_0);
			volBitmap[1] = imageProvider.getBitmap(R.drawable.vol_back_1);
			volBitmap[2] = imageProvider.getBitmap(R.drawable.vol_back_2);
			volBitmap[3] = imageProvider.getBitmap(R.drawable.vol_back_3);
		}
		this.element = element;
		// A bitmap id of -1 means no content image is set.
		if (bitmap != -1)
			setBitmap(Integer.valueOf(bitmap), imageProvider, 0);
		this.contentString = contentString;
		setImageCenterMode(StandardButton.CenterImageMode.None);
    }

	public void setContentBitmap(int bitmap) {
		if (bitmap != -1)
			setBitmap(Integer.valueOf(bitmap), imageProvider, 0);
	}

	public String getElement() {
		return element;
	}
	
	public int getVolume()
	{
		return vol;
	}



	/**
	 * Does nothing when the level is unchanged. onDraw indexes volBitmap with vol, so the level
	 * must be 0 to 3.
	 */
	public void setVolume(int newVol, boolean fireEvent) {
		if (vol != newVol) {
			vol = newVol;
			if (fireEvent)
				fireVolumeChangedEvent();
			invalidate();
		}
	}
	
	private void fireVolumeChangedEvent() {
		VolumeChangedEvent evt = new VolumeChangedEvent(this, element, vol);

		for (VolumeChangedEventListener l : listeners) {
			l.handleVolumeChangedEvent(evt);
		} 
	}

	public void onDraw(Canvas canvas) {
        Rect rect = new Rect(0,0,getWidth(), getHeight());
		// The level bitmap is stretched over the full bounds and drawn first, under everything
		// else.
		if (volBitmap[vol] != null)
			canvas.drawBitmap(volBitmap[vol], null, rect, null);

		
		drawBackgroundAndText(canvas);
		drawImage(canvas);
		
		if (contentString != null) {
			// The text starts a third of the way across, with its baseline at two thirds of the
			// height and size height / 2.6; a height of 78 gives baseline 52 and size 30.
			int posX = (int)(rect.width()/3f);
			int posY = (int)(rect.height()/1.5f);
			
			int size = (int)(rect.height()/2.6f);
			Paint p = new Paint();
			p.setTextSize(size);
			p.setFakeBoldText(true);
			p.setAntiAlias(true);
			p.setColor(Color.rgb(255, 255, 255));
			
			canvas.drawText(contentString, posX, posY, p);
		}
	}
	
    public boolean onTouchEvent(MotionEvent event) {
        // Every touch is consumed, but taps change the level only while the button is enabled.
        if (isEnabled())
        	gestures.onTouchEvent(event);
        return true;
    }	
}
