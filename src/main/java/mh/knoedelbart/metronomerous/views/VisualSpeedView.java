/*
 * Draws a tempo-change diagram for a BeatManager: start and end BPM, a rising, falling or flat
 * line (or a staircase in step mode), repeat and way-back signs, the live BPM, the remaining
 * duration, and an arrow marking progress. Progress comes from the inner CountDownThread, which
 * advances a position from 0 to 1 on the forward leg and on to 2 on the way back, and pushes it
 * into the view through setCountDownPos. Tempo events from the BeatManager snap that position to
 * the start or the end on bar boundaries. getStatus and setStatus let a caller save and restore
 * the position.
 */
package mh.knoedelbart.metronomerous.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;

import mh.knoedelbart.metronomerous.MetronomiconActivity;
import mh.knoedelbart.metronomerous.R;
import mh.knoedelbart.metronomerous.playback.BeatManager;

public class VisualSpeedView extends View {
    
	/**
	 * Set by init; onDraw reads it without a null check, so init must run before the first draw.
	 */
	private BeatManager beatManager;
	
	/**
	 * Marker progress along the drawn line, 0 at its left end and 1 at its right end; written by
	 * the countdown thread through setCountDownPos.
	 */
	private float countDownPos;
	/**
	 * Fraction of the current leg already run, forward or back; onDraw shows the duration times
	 * one minus it, so 60 s and 0.25 give 45 s.
	 */
	private float countDownPosWayBackNormalized;
	/**
	 * Drives the marker; null until onDraw or setStatus starts one, and replaced once it has
	 * ended.
	 */
	private CountDownThread countDownThread;
	Paint textPaint;
	Paint linePaint;
	Paint markerPaint;
	Paint markerPaintThin;
	Paint durationPaint;

	
	public VisualSpeedView(Context context, AttributeSet attrs) {
		super(context, attrs);
		
		setBackgroundColor(getResources().getColor(R.color.visualSpeedViewBackground));
		textPaint = new Paint();
		textPaint.setColor(getResources().getColor(R.color.visualSpeedViewText));
		textPaint.setFakeBoldText(true);
		textPaint.setAntiAlias(true);
		
		linePaint = new Paint();
		linePaint.setColor(getResources().getColor(R.color.visualSpeedViewLine));
		linePaint.setStrokeWidth(3*MetronomiconActivity.screenFactor);
		
		markerPaint = new Paint();
		markerPaint.setColor(getResources().getColor(R.color.visualSpeedViewMarker));
		markerPaint.setStrokeWidth(4*MetronomiconActivity.screenFactor);
		
		markerPaintThin = new Paint();
		markerPaintThin.setColor(getResources().getColor(R.color.visualSpeedViewMarker));
		markerPaintThin.setStrokeWidth(3*MetronomiconActivity.screenFactor);

		durationPaint = new Paint();
		durationPaint.setColor(getResources().getColor(R.color.visualSpeedViewDuration));
		durationPaint.setFakeBoldText(true);
		durationPaint.setAntiAlias(true);
	}
	
	/**
	 * Stores the BeatManager and subscribes to its tempo events; the handler is posted to the
	 * view, so the snap and redraw run on the UI thread, not on the thread that raised the event.
	 */
	public void init(final BeatManager beatManager) {
		this.beatManager = beatManager;
		final VisualSpeedView visualSpeedView = this;
		beatManager.addCurrentTempoChangedEventListener(
				new BeatManager.TempoValuesChangedEventListener(){public void handleTempoValuesChangedEvent(final BeatManager.TempoValuesChangedEvent e) {
					visualSpeedView.post(new Runnable(){public void run(){
						// Snaps apply only to the continuous line, not step mode, and only while a
						// countdown exists: the first beat of bar 0 resets the position to 0, and
						// the first beat of the bar numbered getSpeedDurationInBars sets it to 1,
						// so the timer-driven position lines up with the bars.
						if (!beatManager.getSpeedStepsActivate() && countDownThread != null) {
							if (e.beatNr == 0) {
							    if (e.currBarOfSpeed == 0)
							    	countDownThread.setStart();
							    if (e.currBarOfSpeed == beatManager.getSpeedDurationInBars())
							    	countDownThread.setEnd();
							}
						}
						refresh();
					}});
				}});
	}

	public void refresh() {
		// postInvalidate may be called from any thread, which matters because the countdown thread
		// reaches this through setCountDownPos.
		this.postInvalidate();
	}
	
	public void setCountDownPos(float countDownPos, float countDownPosWayBackNormalized) {
		this.countDownPos = countDownPos;
		this.countDownPosWayBackNormalized = countDownPosWayBackNormalized;
		refresh();
	}
	
	/**
	 * Draws nothing while speed mode is off. Heights are fractions of the view height h: yList is
	 * 0.4h, yle 0.6h and yleStep 0.5h, so for h = 200 they are 80, 120 and 100.
	 */
	public void onDraw(Canvas canvas) {
		if (beatManager.getSpeedActivate()== false)
			return;

		// Every fixed length below is a multiple of this unit.
		float oneRepeatLineSize = 1.0f*MetronomiconActivity.screenFactor;

		int speedBegin = beatManager.getBPM();
		int speedEnd = beatManager.getSpeedChangeEndTempo();
		int speedCurrentStep = beatManager.getCurrentStep();
		
		Rect rect = new Rect(0,0,getWidth(), getHeight());
		
		float yShiftSpeeds = rect.height()*0.2f;
		float xShiftLine = 15*oneRepeatLineSize;
		int xl = (int)xShiftLine;
		int xr = rect.width()-xl;
		int yList = (int) (yShiftSpeeds + rect.height()*0.2f);
		int yle = (int)(rect.height()*0.6f);
		int yleStep = (int)((yList + yle)*.5);
		float digitSize = (rect.height() * 0.27f);
		// Approximate width of one digit, used to centre and right-align numbers; for h = 200,
		// digitSize is 54 and this is 31.
		float oneDigitWidth = (int)(digitSize / 1.7f);
		
		// draw speedrepeat
		if (beatManager.getSpeedChangeActivate()) {
			// Repeat signs: on each side a thick bar, a thin bar and two dots at 3/8 and 5/8 of
			// the sign's height, mirrored so the dots face inward.
			if (beatManager.getSpeedRepeat()) {
				float heightOfRepeats = 40*oneRepeatLineSize;
				// left side
				Point pList = new Point(xl,(int)(yleStep-0.5*heightOfRepeats));
				float oneRepeatBarWidth = 2*oneRepeatLineSize;
				float twoRepeatBarDistance = 4*oneRepeatLineSize;
				float threeRepeatPointDistance = 5*oneRepeatLineSize;
				
				drawRect(oneRepeatBarWidth, heightOfRepeats, pList, linePaint, canvas);
				pList.x = (int)(pList.x + twoRepeatBarDistance);
				drawRect(oneRepeatBarWidth/2.0f, heightOfRepeats, pList, linePaint, canvas);
				pList.x = (int)(pList.x + threeRepeatPointDistance);
				canvas.drawCircle(pList.x, pList.y+heightOfRepeats*0.375f, oneRepeatBarWidth, linePaint);
				canvas.drawCircle(pList.x, pList.y+heightOfRepeats*0.625f, oneRepeatBarWidth, linePaint);
				
				// right side
				pList = new Point(xr,(int)(yleStep-0.5*heightOfRepeats));
				// The right side steps leftwards from xr, starting one bar width in so the thick
				// bar ends at xr.
				pList.x = (int)(pList.x - oneRepeatBarWidth);
				drawRect(oneRepeatBarWidth, heightOfRepeats, pList, linePaint, canvas);
				pList.x = (int)(pList.x - twoRepeatBarDistance);
				drawRect(oneRepeatBarWidth/2.0f, heightOfRepeats, pList, linePaint, canvas);
				pList.x = (int)(pList.x - threeRepeatPointDistance);
				canvas.drawCircle(pList.x, pList.y+heightOfRepeats*0.375f, oneRepeatBarWidth, linePaint);
				canvas.drawCircle(pList.x, pList.y+heightOfRepeats*0.625f, oneRepeatBarWidth, linePaint);
			}
		}
		
		
		if (beatManager.getSpeedChangeActivate()) {
			// Way-back sign near the top right at 0.23h: a short horizontal line whose arrowhead
			// tip sits at its left end.
			if (beatManager.getSpeedWayBack()) {
				Paint waybackPaint = new Paint();
				waybackPaint.setColor(getResources().getColor(R.color.visualSpeedViewLine));
				waybackPaint.setStrokeWidth(2*MetronomiconActivity.screenFactor);

				int yEndOfWayBackStart = (int) (rect.height()*0.23f);
				Point pList = new Point((int)(xr - 17*oneRepeatLineSize), yEndOfWayBackStart);
				canvas.drawLine(pList.x, pList.y, pList.x+xShiftLine, pList.y, waybackPaint);
				pList.x = (int) (pList.x + 1*oneRepeatLineSize);
				canvas.drawLine(pList.x, pList.y, pList.x+5*oneRepeatLineSize, pList.y-5*oneRepeatLineSize, waybackPaint);
				canvas.drawLine(pList.x, pList.y, pList.x+5*oneRepeatLineSize, pList.y+5*oneRepeatLineSize, waybackPaint);
			}
		}
		
		if (beatManager.getSpeedChangeActivate()) {
			// draw numbers
			float distanceInvisLineToNumberLeft = 25*oneRepeatLineSize;
			float distanceInvisLineToNumberRight = 25*oneRepeatLineSize;
			float leftNumberTextX = xl+distanceInvisLineToNumberLeft;
			float rightNumberTextX = xr-distanceInvisLineToNumberRight;
			textPaint.setTextSize(digitSize*0.8f);
			String speedBeginText = String.valueOf(speedBegin);
			String speedEndText = String.valueOf(speedEnd);
			
			float currDigitWidth = oneDigitWidth*0.8f;
			// Digit count for right-aligning the end tempo so it ends at rightNumberTextX: 1 below
			// 10, 2 below 100, else 3; for 120 the text moves left by 3 digit widths.
			int numberOfDigits = 2;
			if (speedEnd < 100)
				numberOfDigits = 2;
			else 
				numberOfDigits = 3;
			if (speedEnd < 10)
				numberOfDigits = numberOfDigits-1;

			float textHeightDistance = 0.30f*rect.height();
			canvas.drawText(speedBeginText, leftNumberTextX, textHeightDistance, textPaint);
			canvas.drawText(speedEndText, rightNumberTextX-numberOfDigits*currDigitWidth, textHeightDistance, textPaint);
		}

		if (beatManager.getSpeedChangeActivate()) {
			if (beatManager.isSpeedManagementActive()) {
				// Centres the live tempo by starting half its length in digit widths left of
				// centre; "120" starts 1.5 digit widths left.
				String speedText = "" + beatManager.getBpmOfCurrentBeat();
				float numSize = speedText.length()*0.5f;
				float posY =  rect.height()*0.3f;
				float posX = rect.width() * 0.5f - numSize*oneDigitWidth;
				markerPaint.setTextSize(digitSize*0.8f);
				canvas.drawText(speedText, posX, posY, markerPaint);
			}
		}
		
		
		Float duration;
		// While idle the full duration shows, at least 1 s; while running, only the time left in
		// the current leg.
		if (!beatManager.isSpeedManagementActive())
			duration = Math.max(beatManager.getDurationInS(), 1f);
		else
			duration = beatManager.getDurationInS()*(1f - countDownPosWayBackNormalized);
		String durationText = getDurationString(duration);
		// Colons and dots count as 0.2 of a digit when centring: "01:02:05" has 8 characters and 2
		// colons, giving 6.4 digits, so it starts 3.2 digit widths left of centre.
		int numberOfDoublePoints = (durationText.length() - (durationText.replace(":", "")).length());
		int numberOfSinglePoints = (durationText.length() - (durationText.replace(".", "")).length());
		float durationSize = (durationText.length() - (numberOfSinglePoints+numberOfDoublePoints)*0.8f);
		float posY =  rect.height()*0.9f;
		float posX = rect.width() * 0.5f - 0.5f*durationSize*oneDigitWidth;
		durationPaint.setTextSize(digitSize*0.95f);
		canvas.drawText(durationText, posX, posY, durationPaint);
		
		if (beatManager.isSpeedManagementActive()) {
			// Drawing starts the countdown, so the marker begins moving once the view redraws
			// during active speed management.
			startCountdownThreadIfNecessary();		
		}
		
		int StartOfLineY;
		int EndOfLineY;
		
		// A falling tempo runs from yList down to yle, a rising one from yle up to yList (smaller
		// y is higher on screen), and equal tempos stay flat at yleStep.
		if (speedEnd < speedBegin) {
			StartOfLineY = yList;
			EndOfLineY = yle;
		} else if (speedEnd > speedBegin) {
			StartOfLineY = yle;
			EndOfLineY = yList;
		} else {
			StartOfLineY = yleStep;
			EndOfLineY = yleStep;
		}
		
		float startOfLineX = xl + 25*oneRepeatLineSize;
		float endOfLineX = xr - 25*oneRepeatLineSize;

		
		if (!beatManager.getSpeedChangeActivate()) {
			// Without a speed change, a flat line at 0.4 of (yList + yle), which is 0.4h, carries
			// the moving arrow.
			int yMarker = (int)((yList + yle)*.4);
			canvas.drawLine(startOfLineX, yMarker, endOfLineX, yMarker, linePaint);
			if (beatManager.isSpeedManagementActive()) {
				float arrowLength = 6*oneRepeatLineSize;
				float xMarker = (startOfLineX + (endOfLineX-startOfLineX)*countDownPos);
				float yMarkerArrow = yMarker;

				canvas.drawLine(xMarker,yMarkerArrow,xMarker-arrowLength ,yMarkerArrow - arrowLength, markerPaintThin);
				canvas.drawLine(xMarker,yMarkerArrow,xMarker-arrowLength,yMarkerArrow + arrowLength, markerPaintThin);
			}	
		}
		
		if (beatManager.getSpeedChangeActivate() && !beatManager.getSpeedStepsActivate()) {
			canvas.drawLine(startOfLineX, StartOfLineY, endOfLineX, EndOfLineY, linePaint);
			if (beatManager.isSpeedManagementActive()) {
				float xMarker = (startOfLineX + (endOfLineX-startOfLineX)*countDownPos);
				float yMarkerArrow = (StartOfLineY + (EndOfLineY-StartOfLineY)*countDownPos);
				
				// The arrowhead points right on the forward leg and left on the way back.
				if (!beatManager.isOnWayBack()) {
					float arrowLength = 6*oneRepeatLineSize;
					canvas.drawLine(xMarker, yMarkerArrow, xMarker-arrowLength ,yMarkerArrow - arrowLength, markerPaintThin);
					canvas.drawLine(xMarker, yMarkerArrow, xMarker-arrowLength ,yMarkerArrow + arrowLength, markerPaintThin);
				} else {
					float arrowLength = 6*oneRepeatLineSize;
					canvas.drawLine(xMarker, yMarkerArrow, xMarker+arrowLength ,yMarkerArrow - arrowLength, markerPaintThin);
					canvas.drawLine(xMarker, yMarkerArrow, xMarker+arrowLength ,yMarkerArrow + arrowLength, markerPaintThin);
				}
			}			
		}		

		if (beatManager.getSpeedChangeActivate() && beatManager.getSpeedStepsActivate()) {
			int numberOfSteps = beatManager.getSpeedSteps();
			// Step mode draws numberOfSteps + 1 flat segments: x splits the width into steps + 1
			// parts and y splits the rise into steps parts, so the last segment sits at
			// EndOfLineY; with 3 steps the segments sit at 0, 1/3, 2/3 and all of the rise.
			float xDeltaPerBar = (endOfLineX-startOfLineX)/(numberOfSteps+1);
			float yDeltaPerBar = (EndOfLineY-StartOfLineY)/(float)(numberOfSteps);

			for (int j=0; j < numberOfSteps+1; j++) {
				float xStart = startOfLineX + j*xDeltaPerBar ;
				float yStart = StartOfLineY + j*yDeltaPerBar;
				float xE = startOfLineX + (j+1)*xDeltaPerBar ;
				boolean isCurrentStep = j == speedCurrentStep;
				if (isCurrentStep) {
					// check to paint marker or not
					boolean markerIsSet = !beatManager.getSpeedRepeat() && !beatManager.getSpeedWayBack() && j == numberOfSteps;
					if (!beatManager.getSpeedRepeat() && beatManager.getSpeedWayBack())
						markerIsSet = j == 0 && beatManager.isOnWayBack();
					
					if (markerIsSet) {
						canvas.drawLine(xStart, yStart, xE, yStart, markerPaint);
					} else {
						if (!beatManager.isOnWayBack()) {
							canvas.drawLine(xStart, yStart, xE-1, yStart, markerPaint);
							float arrowLength = 6*oneRepeatLineSize;
							canvas.drawLine(xE, yStart, xE-arrowLength, yStart - arrowLength, markerPaintThin);
							canvas.drawLine(xE, yStart, xE-arrowLength, yStart + arrowLength, markerPaintThin);
						} else {
							canvas.drawLine(xStart+1, yStart, xE, yStart, markerPaint);
							float arrowLength = 6*oneRepeatLineSize;
							canvas.drawLine(xStart, yStart, xStart+arrowLength, yStart - arrowLength, markerPaintThin);
							canvas.drawLine(xStart, yStart, xStart+arrowLength, yStart + arrowLength, markerPaintThin);
						}
					}
				} else 
					canvas.drawLine(xStart, yStart, xE, yStart, linePaint);				
			}	
		}
	}
	
	/**
	 * Fills a rectangle with its top left at p; width and height are truncated to whole pixels.
	 */
	private void drawRect(float width, float height, Point p, Paint linePaint, Canvas canvas) {
		Rect rectToRepeatBegin = new Rect(p.x, p.y, p.x+(int)width,p.y+(int)height);
		canvas.drawRect(rectToRepeatBegin, linePaint);
	}


	/**
	 * Formats whole seconds, fractions dropped: under a minute as "45s", otherwise as zero-padded
	 * parts joined by colons, leaving out zero hours or minutes; 3725 gives 1 h, 2 min, 5 s, so
	 * "01:02:05", and 125 gives "02:05".
	 */
	private String getDurationString(float duration) {
		String durationText;
		int int_duration = (int)duration;
		if (int_duration < 60) {
			durationText = int_duration+"s";
		} else {
			String hours = "";
			int amountOfHours = int_duration / 60 / 60;
			int amountOfMins = int_duration / 60;
			int amountOfMinsWOhours = amountOfMins-(amountOfHours*60);
			int amountOfSecs = int_duration - (amountOfHours*3600) - (amountOfMinsWOhours*60);
			if (amountOfHours > 0)
				hours = (((amountOfHours < 10) ? "0": "") + (amountOfHours) + ":");
			String mins = "";
			if (amountOfMinsWOhours > 0)
				mins = (((amountOfMinsWOhours < 10) ? "0" : "") + (amountOfMinsWOhours)+":");
			String secs = (((amountOfSecs < 10) ? "0" : "") + (amountOfSecs));
			
			durationText = hours+mins+secs;
		}
		return durationText;
	}

	/**
	 * Starts a fresh thread, with both positions reset to 0, only when speed mode is on and no
	 * thread is alive; a thread ends once speed management stops, so the next call afterwards
	 * begins again from the start.
	 */
	public void startCountdownThreadIfNecessary() {
		if (this.beatManager != null) {
			if (beatManager.getSpeedActivate()) {
				if (countDownThread == null || !countDownThread.isAlive()) {
					countDownThread = new CountDownThread(this, beatManager);
					this.countDownPos = 0;
					this.countDownPosWayBackNormalized = 0;
				}
			}
		}
	}

	/**
	 * Returns the running thread's position as a Float, or null when none is running, in the form
	 * setStatus accepts.
	 */
	public Object getStatus() {
		if (countDownThread != null && countDownThread.isAlive())
			return countDownThread.getInternPos();
		else
			return null;
	}
	
	/**
	 * status must be a Float from getStatus. With no live thread, a new one starts at that
	 * position; otherwise the running one is moved there.
	 */
	public void setStatus(Object status) {
		if (status != null) {
			if (countDownThread == null || !countDownThread.isAlive()) {
				countDownThread = new CountDownThread(this, beatManager, (Float)status);
			} else 
				countDownThread.setInternPos((Float)status);
		}
	}

	
	/**
	 * Background timer for the shared position: 0 to 1 is the forward leg, 1 to 2 the way back.
	 * The constructor starts the thread itself, and the synchronized accessors let the UI thread
	 * snap or restore the position between updates.
	 */
	private class CountDownThread extends Thread {
		private VisualSpeedView view;
		private BeatManager beatManager;
		private float internPos;
		
		public CountDownThread(VisualSpeedView view, BeatManager beatManager) {
			this(view, beatManager, 0);
		}

		public CountDownThread(VisualSpeedView view, BeatManager beatManager, float startPos) {
			super();
			this.view = view;
			this.beatManager = beatManager;
			this.internPos = startPos;
			this.start();
		}
		
		public synchronized void setStart() {
			internPos = 0;
		}
		
		public synchronized void setEnd() {
			internPos = 1;
		}
		
		public synchronized float getInternPos() {
			return internPos;
		}

		public synchronized void setInternPos(float internPos) {
			this.internPos = internPos;
		}
		
		@Override
		public void run() {
			// Each pass adds elapsed real seconds divided by the total duration, so the position
			// reaches 1 after getDurationInS seconds; with 60 s, a 70 ms pass adds about 0.0012.
			// Measuring real elapsed time keeps the pace even when a sleep runs long.
			long starttime, endtime;
			starttime = System.currentTimeMillis();
			while (beatManager.isSpeedManagementActive()) {
				try {
					Thread.sleep(70);
				} catch (InterruptedException e) {
				}
				endtime = System.currentTimeMillis();
				
				float normalizedInternPos;
				// compute new positions, under the lock of setStart and setEnd so that no snap is lost
				synchronized (this) {
					internPos += ((float)(endtime-starttime)/ 1000.0f) / beatManager.getDurationInS();

					// 2 is the end of the way back, so the position never goes past it.
					if (internPos > 2.0f) {
						internPos = 2.0f;
					}
					normalizedInternPos = internPos;
				}
				float normalizedInternPosWayBack = normalizedInternPos;
				// Past 1 the marker is mirrored: 1.25 shows at 0.75, with 0.25 of the way back
				// done. Without way back nothing is pushed, so the marker stays at its last
				// forward spot.
				if (normalizedInternPos > 1.0f) {		
					// beyond the end: only move back when the way back is enabled
					if (beatManager.getSpeedWayBack()) {
						view.setCountDownPos(2.0f-normalizedInternPos, normalizedInternPos - 1.0f);
					}
				} else {
					normalizedInternPosWayBack = normalizedInternPos;
					view.setCountDownPos(normalizedInternPos, normalizedInternPosWayBack);
				}
				
				// The next interval is measured from this pass's end time.
				starttime = endtime;
			}
		}
	
	}
	
}
