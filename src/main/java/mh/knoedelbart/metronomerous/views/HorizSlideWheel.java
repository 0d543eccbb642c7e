/*
 * Horizontal number wheel. It draws five consecutive values from an integer range, centred on the
 * current value, and the user drags or flings it to change that value. Touches go to a
 * GestureDetector. Its scroll callback shifts a pixel offset, and handleOffsetChange turns each
 * half slot of offset into whole value steps, firing ValueChangedEvents to the registered
 * listeners. A fling starts a roll thread that decays a speed, and a release starts a snap thread
 * that eases the leftover offset back to zero. Both threads post handleOffsetChange to the UI
 * thread every 10 ms tick and share drawoffset through a ReentrantLock.
 */
package mh.knoedelbart.metronomerous.views;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.text.InputType;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.EditText;
import android.widget.LinearLayout;

import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.locks.ReentrantLock;

import mh.knoedelbart.metronomerous.MetronomiconActivity;
import mh.knoedelbart.metronomerous.R;
import mh.knoedelbart.metronomerous.util.ImageProvider;
import mh.knoedelbart.metronomerous.util.UIHelper;

public class HorizSlideWheel extends View  {
	private GestureDetector gestures;
	final ViewConfiguration vc = ViewConfiguration.get(getContext());
	/**
	 * Fling thresholds taken from the platform, scaled again by view width in onFling; the
	 * velocity minimum is ten times the platform's minimum fling velocity.
	 */
	final int SWIPE_MIN_DISTANCE = vc.getScaledTouchSlop();
	final int SWIPE_THRESHOLD_VELOCITY = vc.getScaledMinimumFlingVelocity()*10;
	
	private Bitmap background;
	private Bitmap overlay;
	private Rect drawRect;
	private int oldWidth, oldHeight;
	
	int enabledForegroundColor = R.color.horizSlideWheelSelectedText;
	
	private int minValue = 1;
	private int maxValue = 100;
	private int value = 50; 
	/**
	 * Pixel shift applied to every drawn number; it goes negative when the wheel is dragged left,
	 * which raises the value. The UI thread and the roll and snap threads all change it, under
	 * mutex.
	 */
	private float drawoffset = 0;
	/**
	 * Spacing in pixels between drawn numbers, chosen in onDraw. It is also the unit
	 * handleOffsetChange uses to turn offset into value steps.
	 */
	private int numberDrawWidth; 
	/**
	 * True from a touch down until the next up; the roll and snap loops exit as soon as it is set,
	 * so touching the wheel halts its motion.
	 */
	private boolean gestureActive = false;
	private boolean rollActive = false;
	private float rollspeed = 0;
	/**
	 * Set when a touch arrives while rolling, so that touch only stops the roll and does not open
	 * the number dialog; it is cleared after each up event is processed.
	 */
	private boolean tapDidStopRolling = true;
	private boolean numberInputOnTap;
	private boolean useAlwaysDrawWidthLarge;
	
	/**
	 * Optional per-value labels drawn instead of the number; null means plain numbers everywhere.
	 */
	HashMap<Integer, String> replaces;
	
	/**
	 * Copy-on-write list, so a listener that adds or removes listeners during dispatch does not
	 * disturb the loop in setValueAndFireValueChangedEvent.
	 */
	private List<ValueChangedEventListener> listeners = new CopyOnWriteArrayList<ValueChangedEventListener>();
	
	private Context context;
	
	public HorizSlideWheel(Context context, AttributeSet attrs) {
	    super(context, attrs);
	    this.context = context;
	    
	    gestures = new GestureDetector(context, new MyGestureListener());
	}
	
	/**
	 * Stores the range and the starting value; unlike setValue it does not clamp defaultValue and
	 * stops no motion, and it fires no event.
	 */
	public void init(int minValue, int maxValue, int defaultValue, boolean numberInputOnTap, ImageProvider imageProvider, HashMap<Integer, String> replaces, boolean useAlwaysDrawWidthLarge){
		this.minValue = minValue;
		this.maxValue = maxValue;
		this.value = defaultValue;
		this.numberInputOnTap = numberInputOnTap;
		this.replaces = replaces;
		this.useAlwaysDrawWidthLarge = useAlwaysDrawWidthLarge;
		
		background = imageProvider.getBitmap(R.drawable.horizwheel_dk);
		overlay = imageProvider.getBitmap(R.drawable.horizwheel_transparent);
		
		// getWidth()/getHeight() can still be 0 before layout. onDraw rebuilds the rect once either
		// size differs from the stored one.
		drawRect = new Rect(0, 0, getWidth(), getHeight());
		oldWidth = getWidth();
		oldHeight = getHeight();
	}
	
	/**
	 * Same as the full init with useAlwaysDrawWidthLarge false.
	 */
	public void init(int minValue, int maxValue, int defaultValue, boolean numberInputOnTap, ImageProvider imageProvider, HashMap<Integer, String> replaces){
		init(minValue, maxValue, defaultValue, numberInputOnTap, imageProvider, replaces, false);
	}
	
	/**
	 * Same as the full init with no replacement labels.
	 */
	public void init(int minValue, int maxValue, int defaultValue, boolean numberInputOnTap, ImageProvider imageProvider){
		init(minValue, maxValue, defaultValue, numberInputOnTap, imageProvider, null);
	}
	
	public synchronized void addValueChangedListener(ValueChangedEventListener l){
		listeners.add(l);
	}
	
	public synchronized void removeValueChangedListener(ValueChangedEventListener l){
		listeners.remove(l);
	}
	
	/**
	 * Clamps to the range, halts any fling and snaps the offset back; no listener is notified, in
	 * contrast to setValueAndFireValueChangedEvent.
	 */
	public void setValue(int value){
		this.value = Math.min(Math.max(value, minValue), maxValue);
		stopMovement();
		postInvalidate();
	}
	
	public int getValue(){
		return this.value;
	}
	
	public boolean isRollingActive(){
		return rollActive;
	}
	
	public void setEnabledForegroundColor(int c) { enabledForegroundColor = c; }
	
	/**
	 * Zeroing the stored size makes the next onDraw rebuild drawRect, as long as the new width or
	 * height is nonzero.
	 */
	public void recalcDrawRect() { 
		oldWidth = 0;
		oldHeight = 0;
	}
	
	@Override
	public void onDraw(Canvas c) {  
		//=== get width every time => setLayoutParams can change it
		if ((oldWidth != getWidth()) || (oldHeight != getHeight())){
			drawRect = new Rect(0, 0, getWidth(), getHeight());
			oldWidth = getWidth();
			oldHeight = getHeight();
		}
		
		int canvasWidth = drawRect.width();
		int canvasHeight = drawRect.height();
		
		if (background != null)
			c.drawBitmap(background, null, drawRect, null);
		
		int highlightThirdWidth = (int)(canvasWidth/3f);
		int highlightTwoPointSixWidth = (int)(canvasWidth/2.6f);
		int highlightTwoPointOneWidth = (int)(canvasWidth/2.1f);
		int highlightOnePointEightWidth = (int)(canvasWidth/1.8f);
		
		// The first draw starts at width/2.6, so values that fall in none of the ranges below
		// never leave the spacing at 0.
		if (numberDrawWidth==0) numberDrawWidth = highlightTwoPointSixWidth;
		if (useAlwaysDrawWidthLarge) numberDrawWidth = highlightTwoPointOneWidth;
		else{
			// Spacing follows the value's digit count: 1..8 use width/3, -8..-1 and 10..98 use
			// width/2.6, -98..-10 and 100 up use width/2.1, -100 and below use width/1.8. Values
			// in none of these ranges, such as 0, 9, 99 or -9, keep whatever spacing was chosen
			// last.
			if (value <= -100) numberDrawWidth = highlightOnePointEightWidth;
			if (value >= -98 && value <= -10) numberDrawWidth = highlightTwoPointOneWidth;
			if (value >= -8 && value <= -1) numberDrawWidth = highlightTwoPointSixWidth;
			if (value >= 1 && value <= 8) numberDrawWidth = highlightThirdWidth;
			if (value >= 10 && value <= 98) numberDrawWidth = highlightTwoPointSixWidth;
			if (value >= 100) numberDrawWidth = highlightTwoPointOneWidth;
		}
		
		float x = canvasWidth/2;
		
		
		float textSize;
		// The main BPM wheel keeps the larger text in landscape; other wheels shrink to width/8
		// there.
		if (MetronomiconActivity.landscape && ! this.isMainBpmWheel())
			textSize = (int)(canvasWidth/8f);
		else 
			textSize = (int)(canvasWidth/6f);
		
		// Base for the rough half-width estimate, by label length, that centres each label on its
		// slot below.
		int onePertwoDigitTextOffset = (int)(textSize/1.7f);
		
		Paint mTextPaint = new Paint();
		if (this.isEnabled()){
			mTextPaint.setColor(this.getResources().getColor(enabledForegroundColor));
		} else {
			mTextPaint.setColor(this.getResources().getColor(R.color.horizSlideWheelUnSelectedText));
		}
		mTextPaint.setTextSize(textSize);
		mTextPaint.setFakeBoldText(true);
		mTextPaint.setAntiAlias(true);
		
		Rect bounds = new Rect();
		String tmpVal = "1";
		mTextPaint.getTextBounds(tmpVal, 0, tmpVal.length(), bounds);
		
		// Baseline that centres a digit's height vertically: for height 100 and digit height 40, y
		// = 100 - 30 = 70.
		int y =  (int)(canvasHeight - (canvasHeight - bounds.height())/2.0F);
		// Starting a little over two slots left of centre lets the loop draw value-2 through
		// value+2 with the current value in the middle.
		x-=(numberDrawWidth*2.05f);
		
		for(int curval = this.value - 2; curval <= this.value + 2;curval++){
			// Out-of-range neighbours are skipped, but x still advances at the end of the loop, so
			// each value keeps its own slot.
			if (curval >= minValue && curval <= maxValue){
				String s = String.valueOf(curval);
				
				if (replaces != null){
					if (replaces.containsKey(curval)){
						s = replaces.get(curval);
					}
				}
				
				double textOffset = 0; 
				switch(s.length()){
				case 1:
					textOffset = onePertwoDigitTextOffset*0.5;
					break;
				case 2:
					textOffset = onePertwoDigitTextOffset*0.8;
					break;
				case 3:
					textOffset = onePertwoDigitTextOffset*1.2;
					break;
				case 4:
					textOffset = onePertwoDigitTextOffset*1.8;
					break;
				default:
					textOffset = onePertwoDigitTextOffset*1.5;
					break;
				}				
				
				float xpos = (float)(x - (textOffset)) + drawoffset;
				c.drawText(s, xpos, y, mTextPaint);
			}
			x += numberDrawWidth;
		}
		
		
		if (overlay != null)
			c.drawBitmap(overlay, null, drawRect, null);
		
		super.onDraw(c);
	}
	
	private boolean isMainBpmWheel(){
		return (this.getId() == R.id.bpmWheel);
	}
	
	@Override 
	public boolean onTouchEvent(MotionEvent e) {
		// A disabled wheel still consumes the touch, so views beneath it do not react.
		if (!this.isEnabled()) return true;
		
		if (e.getAction()==MotionEvent.ACTION_UP) {
            gestureActive = false;
            // The detector sees the up event before tapDidStopRolling is cleared, so onSingleTapUp
            // still reads the flag set during this touch.
            gestures.onTouchEvent(e);
            if (!rollActive){
            	// A release without a fling eases the wheel back onto a slot; a fling detected on
            	// this up event has already set rollActive, so snap is skipped.
            	snap();
            }
            tapDidStopRolling = false;
            
            //=== NOTE: lets the parent intercept touch events again ===
            getParent().requestDisallowInterceptTouchEvent(false);
        } else {
        	if (rollActive) tapDidStopRolling = true;
        	
        	gestureActive = true;
	        gestures.onTouchEvent(e);
	        
	        //=== NOTE: keeps the parent from intercepting touch events while the wheel is moved ===
	        getParent().requestDisallowInterceptTouchEvent(true);
        }
		
		return true;
    }
	
	private void handleOffsetChange(){
		mutex.lock();
		// Converts offset into whole steps, rounding at half a slot. With numberDrawWidth 100,
		// offset -60 gives 1.2 -> 1, then (1+1)/2 = 1 step, so the value rises by one and the
		// offset becomes 40. Offset -40 gives 0 steps, and offset -160 gives 3 -> 2 steps, leaving
		// 40. The remainder therefore stays within half a slot.
		float of = (int)-(drawoffset/(numberDrawWidth/2));
		
		of = (int)((int)(of + Math.signum(of))/2f);
		if (Math.abs(of)>=1){
			drawoffset += of * numberDrawWidth;
			setValueAndFireValueChangedEvent((int)of + value);
		}
		mutex.unlock();
		
		postInvalidate();
		
	}
	
	public void setValueAndFireValueChangedEvent(int value){
		value = Math.min(Math.max(value, minValue), maxValue);
		
		// Reaching either end while the value changes stops a fling and snaps.
		if (value != this.value && (value == minValue || value == maxValue)) stopMovement();
		
		// While a fling is still fast (speed 15 or more), an unchanged value is not reported.
		// Otherwise even an unchanged value fires, which is how the roll thread's last call
		// delivers a closing event with rolling false.
		boolean rolling = Math.abs(rollspeed)>=15;
		if (value == this.value && rolling) return;
		
		//=== fire the event
		ValueChangedEvent e = new ValueChangedEvent(this, value, this.value, rolling);
		this.value = value;
		for(ValueChangedEventListener l : listeners){
			l.handleValueChangedEvent(e);
		}
		postInvalidate();
	}
	
	private class MyGestureListener extends GestureDetector.SimpleOnGestureListener {
		@Override
        public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
			// At an end, scrolling toward or past that end stops motion instead of moving the
			// offset. A positive distanceX means the finger moved left, which raises the value.
			if ((value <= minValue && !(distanceX > 0)) || ( value >= maxValue && !(distanceX < 0))){
				stopMovement();
			}
			else {
				mutex.lock();
				drawoffset -= distanceX;
				mutex.unlock();
			}
			handleOffsetChange();

	        return false;
        }
        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
                float velocityY) {
        	// The platform thresholds are scaled to the wheel: at 600 px wide both are doubled, at
        	// 150 px halved.
        	int distMin = (int)(SWIPE_MIN_DISTANCE * (getWidth()/300f));
        	int speedMin = (int)(SWIPE_THRESHOLD_VELOCITY * (getWidth()/300f));
        	
        	if (Math.abs(e1.getX() - e2.getX()) > distMin && Math.abs(velocityX) > speedMin) {
        		roll(velocityX);
            } 
        	
            return false;
        }
        
        @Override
        public boolean onSingleTapUp(MotionEvent e) {
        	if (tapDidStopRolling) return false;

        	if (numberInputOnTap) {
        		LinearLayout layout = new LinearLayout(context);
    			layout.setOrientation(LinearLayout.VERTICAL);
    			
    			UIHelper.AddTextViewToDialog(layout, R.string.horizSlideWheelNumberInputOnTap);
    			
    			final EditText input = new EditText(context);
    			input.setInputType(InputType.TYPE_CLASS_PHONE);
    			input.setText(value + "");
    			input.setSelectAllOnFocus(true);
    			input.selectAll();
    			
    			UIHelper.AddEditTextToDialog(layout, input);
    			
    			input.requestFocus();
    				    			
    			UIHelper.ShowOkCancelDialog(layout, context, true, new DialogInterface.OnClickListener() {
    				@Override
    				public void onClick(DialogInterface dialog, int which) {
    					try{
    						// Text that does not parse, such as empty input, is ignored; numbers
    						// outside the range are clamped by setValueAndFireValueChangedEvent.
    						int newValue = Integer.parseInt(input.getText().toString());
    						setValueAndFireValueChangedEvent(newValue);
    						stopMovement();
    					} catch (NumberFormatException e){
    						return;
    					}
    				}
    			});
        	}
        	return false;
        }
    }
	
	private void roll(float velocity){
		// At an end, only a fling away from it starts rolling; a negative (leftward) velocity
		// raises the value because it drives drawoffset negative.
		if (value == minValue && !(velocity < 0) || value == maxValue && !(velocity > 0)) return;
		
		rollActive = true;
		// Speed in pixels per 10 ms tick. Velocity 3000 on a 1000 px wide wheel with screenFactor
		// 1 gives 300, which the 0.92 decay brings under 2 in about 60 ticks.
		rollspeed = velocity * (getWidth() / (10000f * MetronomiconActivity.screenFactor));
		rollThread = new Thread(new Runnable() {
			@Override
			public void run() {
				// Runs until both the speed and the offset have died out, or until a new touch
				// sets gestureActive.
				while ((Math.abs(rollspeed) > 2 || Math.abs(drawoffset) > 1) && !gestureActive){
					mutex.lock();
					// At either end, or once slow, the loop stops adding speed and only shrinks
					// the offset toward zero, as snap does.
					if (Math.abs(rollspeed) > 2 && value != minValue && value != maxValue){
						rollspeed *= 0.92;
						drawoffset += rollspeed;
					} else  {
						drawoffset *= 0.9;
					}
					mutex.unlock();
					
					// Value steps are applied on the UI thread, since they fire listeners and
					// redraw.
					post(new Runnable() {
						@Override
						public void run() {
							handleOffsetChange();
						}
					});
					
					sleep(10);
				}
				rollActive = false;
				rollspeed = 0;
				// Final notification with speed 0, so listeners see rolling false for the settled
				// value.
				post(new Runnable() {
					@Override
					public void run() {
						setValueAndFireValueChangedEvent(value);
					}
				});
			}
		});
		rollThread.start();
	}
	private void sleep(int milliSeconds){
		// An interrupted sleep just ends the tick early.
		try { Thread.sleep(milliSeconds,0); }catch (InterruptedException e){};
	}
	
	private void snap(){
		// Only one snap thread runs at a time; a running one already keeps shrinking the offset.
		if (snapThread != null && snapThread.isAlive()){
			return;
		}
		
		snapThread = new Thread(new Runnable() {
			@Override
			public void run() {
				// Each tick cuts the offset by 10 percent: an offset of 40 needs about 35 ticks,
				// at least 0.35 s, to fall to 1 pixel.
				while (Math.abs(drawoffset) > 1 && !gestureActive && !rollActive){
					mutex.lock();
					drawoffset *= 0.9;
					mutex.unlock();
					post(new Runnable() {
						@Override
						public void run() {
							handleOffsetChange();
						}
					});
					sleep(10);
				}
			}
		});
		snapThread.start();
	}
	private void stopMovement(){
		// Zero speed makes a running roll loop switch to decaying the offset, and makes later
		// events report rolling false.
		rollspeed = 0;
		snap();
	}
	
	/**
	 * Guards the read-modify-write updates of drawoffset, and the roll loop's speed decay, between
	 * the UI thread and the worker threads.
	 */
	private final ReentrantLock mutex = new ReentrantLock(); 
	private Thread rollThread;
	private Thread snapThread;
	
	public interface ValueChangedEventListener{
		public void handleValueChangedEvent(ValueChangedEvent e);
	}	
	/**
	 * Carries the new value, the previous value and whether a fast fling was still running; the
	 * source is the wheel.
	 */
	public class ValueChangedEvent extends EventObject
	{
		private static final long serialVersionUID = 1L;
		
		public int value;
		public int oldValue;
		public boolean rolling;
		
		public ValueChangedEvent(Object sender, int value, int oldValue, boolean rolling){
			super(sender);
			this.value = value;
			this.oldValue = oldValue;
			this.rolling = rolling;
		}
	}
}
