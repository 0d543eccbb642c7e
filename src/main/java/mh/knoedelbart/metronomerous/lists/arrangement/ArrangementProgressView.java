/*
 * Draws a musical arrangement as wrapped rows of beat names, bar numbers and repeat signs inside a
 * scroll view, highlights the bar being played, and turns a tap on a bar into a new start
 * position. Beat-start events from playback are handled on a new thread after an optional visual
 * delay, and they update the shared play state while holding the content view's lock. The inner
 * content view's onDraw reads that state and lays out the arrangement with drawExecute, which can
 * measure without painting; the painting pass records the touch rectangles that the tap handler
 * searches. In preview mode about two rows are shown and the window eases toward the playing row;
 * otherwise a change of row fires a NewPlayposRowEvent carrying the pixel range to reveal. init
 * must run before beat events or drawing, because both use the activity or the beat manager it
 * sets.
 */
package mh.knoedelbart.metronomerous.lists.arrangement;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.Shader;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.ScrollView;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

import mh.knoedelbart.metronomerous.MetronomiconActivity;
import mh.knoedelbart.metronomerous.R;
import mh.knoedelbart.metronomerous.lists.arrangement.Events.NewStartPositionEvent;
import mh.knoedelbart.metronomerous.lists.arrangement.Events.NewStartPositionEventListener;
import mh.knoedelbart.metronomerous.playback.BeatManager;
import mh.knoedelbart.metronomerous.playback.NewBeatStartsSignaler;

/**
 * Holds the play position, which is written by beat events and taps and read by the inner
 * ContentView on every draw.
 */
public class ArrangementProgressView extends ScrollView implements
NewBeatStartsSignaler.NewBeatStartsEventListener,
NewStartPositionEventListener
									{
	private Arrangement arrangement;
	private BeatManager beatManager;
	/**
	 * Bar index inside the current element, taken from the beat's barNr when a bar starts; bar 0
	 * is the slot that shows the element's name.
	 */
	int currBar;
	/**
	 * One entry per repeat-start element, in list order; drawExecute reads the k-th entry for the
	 * k-th RepeatStart it meets. Null means every repeat sign shows its full run count.
	 */
	List<ArrangementPlayManager.RepetitionStatusElement> currAllRepStatus;
	/**
	 * Milliseconds slept before a beat event is applied, so the highlight can trail the audio.
	 */
	int effectiveDelayVis = 0;
	/**
	 * Index into the arrangement's element list of the element being played; it is drawn
	 * highlighted only while isPlaying is true.
	 */
	int currElemIndex = -1;
	private boolean isPlaying = false;
	
	/**
	 * Element index and bar index of the start marker; bar 0 puts the marker before the name slot
	 * and higher bars put it before their bar number.
	 */
	int startElement;
	int startBarInStartElement;
	
	private MetronomiconActivity metronomiconActivity;
	
	/**
	 * Row index reported by the last NewPlayposRowEvent; -1 makes the next draw fire again even if
	 * the row has not changed.
	 */
	int lastPlayedRow = -1;
	
	private ContentView contentView;
	Map<Rect, Integer[]> beatTouchAreas = new HashMap<Rect, Integer[]>(); // all touch areas and their data: arrElementIndex, barIndex


	/**
	 * The content view is only created here; init adds it as this scroll view's child.
	 */
	public ArrangementProgressView(Context context, AttributeSet set) {
		super(context, set);
		contentView = new ContentView(context, set, this);
	}
	
	/**
	 * Must be called before any beat event or draw, because those paths use metronomiconActivity
	 * and beatManager. The view stays hidden until setArrangement receives a non-null arrangement.
	 */
	public void init(MetronomiconActivity metronomiconActivity, int effectiveDelayVis) {
		this.metronomiconActivity = metronomiconActivity;
		this.beatManager = metronomiconActivity.getBeatManager();
		this.effectiveDelayVis = effectiveDelayVis;
		final ArrangementProgressView arrangementProgressView = this;
		// Tempo labels are computed from beatManager.getBPM() at draw time, so a tempo change only
		// needs a repaint.
		beatManager.addCurrentTempoChangedEventListener(new BeatManager.TempoValuesChangedEventListener(){
			@Override
			public void handleTempoValuesChangedEvent(final BeatManager.TempoValuesChangedEvent event) {
				arrangementProgressView.post(new Runnable() {
					@Override
					public void run() {
						contentView.postInvalidate();
					}
				});
			}
		});
		// A ScrollView may hold only one direct child, so clearing first lets init run more than
		// once without adding the content view twice.
		removeAllViews();
		addView(contentView);
		setVisibility(View.GONE);
		setPadding(10, 0, 1, 0);
	}
	
	public void setEffectiveDelayVis(int effectiveDelayVis) {
		this.effectiveDelayVis = effectiveDelayVis;
	}
	
	/**
	 * A non-null arrangement shows the view with the current position at its first beat and bar 0,
	 * and clears the repetition status so repeat signs show their full counts until playback
	 * reports progress.
	 */
	public void setArrangement(Arrangement arr) {
		this.arrangement = arr;
		if(arr == null) {
			// no arrangement, the same as reset
			setVisibility(View.GONE);
			reset();
		} else {
			setVisibility(View.VISIBLE);
			this.currElemIndex = arr.getFirstBeatIndex();
			this.currBar = 0;
			this.currAllRepStatus = null;
			postInvalidate();
		}
	}
	
	
	
	
    //************************************************************************
    // handling input events
    
    private List<NewStartPositionEventListener> newStartPositionListeners = new ArrayList<NewStartPositionEventListener>();
    
    public synchronized void addNewStartPositionListener(NewStartPositionEventListener listener)	{
    	newStartPositionListeners.add(listener);
    }
    public synchronized void removeNewStartPositionListener(NewStartPositionEventListener listener)	{
    	newStartPositionListeners.remove(listener);
    }

	/**
	 * Only stores the new start so the marker moves on the next draw; no repaint is requested
	 * here.
	 */
	@Override
	public void handleNewStartPositionEvent(NewStartPositionEvent event) {
		this.startElement = event.startElement;
		this.startBarInStartElement = event.startBarInStartElement;
	}
	
	/**
	 * Used to tell a confirmed single tap from a drag or a double tap.
	 */
	GestureDetector detector = new GestureDetector(new GestureTap());
	
	/**
	 * Intercepting routes every touch, including touches on the Button child, through the same
	 * gesture detector.
	 */
	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
    	return onTouchEvent(ev);
	}
	
    /**
     * super.onTouchEvent is not called, so the ScrollView's own drag handling never sees these
     * events.
     */
    @Override
    public boolean onTouchEvent(MotionEvent ev) {
    	return detector.onTouchEvent(ev);
    }
    
	private class GestureTap extends GestureDetector.SimpleOnGestureListener {
        @Override
        public boolean onSingleTapConfirmed(MotionEvent e) {
        	// While in preview mode, the first tap only leaves preview mode and does not choose a
        	// start position.
        	if(contentView.getPreviewMode()) {
        		// when preview mode is active
        		contentView.setPreviewMode(false);
        		return false;
        	}
        	// Each stored area is enlarged by a 10 px margin, and the first match ends the search.
        	// Neighbouring bars touch, so their margins overlap, and which one wins there depends
        	// on HashMap iteration order.
        	Set<Rect> keys = beatTouchAreas.keySet();
        	for(Rect clickArea : keys) {
        		int margin = 10;
        		if(e.getX() > (clickArea.left-margin) && e.getX() < (clickArea.right+margin) && e.getY() > (clickArea.top-margin) && e.getY() < (clickArea.bottom+margin)) {
        			// touched this one
        	    	startElement = beatTouchAreas.get(clickArea)[0];
        	    	startBarInStartElement = beatTouchAreas.get(clickArea)[1];
        	    	// The event's source is the GestureTap instance, not the view. This view's own
        	    	// start fields are set just above, before any listener runs.
        	    	NewStartPositionEvent event = new NewStartPositionEvent(this,
        	    			arrangement,
            	    		startElement,
            	    		startBarInStartElement
        	    			);
        	    	for(NewStartPositionEventListener listener : newStartPositionListeners) {
        	    		listener.handleNewStartPositionEvent(event);
        	    	}
        			break;
        		}
        	}
            // Returns true even when no area was hit, so the tap counts as consumed.
            return true;
        }
    }
	
	/**
	 * Events are ignored outside arrangement mode or when no arrangement is set. Each accepted
	 * event gets its own thread, so the optional sleep never blocks the signaling side.
	 */
	@Override
	public void handleNewBeatStartsEvent(final NewBeatStartsSignaler.NewBeatStartsEvent event) {
		// must only do something if in arrangement mode and an arrangement is set
        if(this.metronomiconActivity.isArrangementMode() && arrangement != null) {
			new Thread(new Runnable() {
				public void run() {
					handleNewBeatStartsEventInNewThread(event);
				}
			}).start();
        }
	}
	
	/**
	 * A stop event calls reset. Otherwise only the first beat of an existing bar (beatNr <= 0,
	 * barNr >= 0) changes the state, and later beats in the same bar are ignored.
	 */
	private void handleNewBeatStartsEventInNewThread(NewBeatStartsSignaler.NewBeatStartsEvent event) {
		if(effectiveDelayVis > 0) {
			try {
				// An interrupted sleep is ignored and the update still happens.
				Thread.sleep(effectiveDelayVis);
			} catch (InterruptedException e) {}
		}
		
		// onDraw holds the content view's lock, so it draws one consistent play position.
		synchronized (contentView) {
			if(event.stop) {
				reset();
			} else {
				if(event.beat != null) {
					if(event.beat.beatNr <= 0 && event.beat.getBarNr() >= 0) {
						// this is the first beat for this bar index and a bar that actually exists
						if(!isPlaying) {
							// Coming from a stopped state, clearing lastPlayedRow makes the next
							// non-preview draw fire a row event even if the playing row has not
							// changed.
							lastPlayedRow = -1;
						}
						isPlaying = true;
						currBar = event.beat.barNr;
						if(event.beat.getArrangementPlayState() != null) {
							// the play state is not always available
							currAllRepStatus = event.beat.getArrangementPlayState().currAllRepStatus;
							currElemIndex = event.beat.getArrangementPlayState().currElementIndex;
							startElement = event.beat.getArrangementPlayState().startElementIndex;
							startBarInStartElement = event.beat.getArrangementPlayState().startBarInStartElement;
						}
					}
				}
			}
		}
	}
	
	/**
	 * With an arrangement set, the element and bar indices are kept; highlighting stops anyway
	 * because drawExecute requires isPlaying. Without an arrangement, both indices drop to -1.
	 */
	public void reset() {
		isPlaying = false;
		if(arrangement == null) {
			currElemIndex = -1;
			currBar = -1;
		}
		postInvalidate();
	}
	
	/**
	 * Only sets the flag; the change shows on the next draw.
	 */
	public void setPreviewMode(boolean active) {
		contentView.setPreviewMode(active);
	}
	
	public boolean getPreviewMode() {
		return contentView.getPreviewMode();
	}
	
	

    //************************************************************************
    // inner class for the content view
	private class ContentView
	extends Button
	{
		/**
		 * Text paints: bold 30*factor for names, non-bold for bar numbers, 20*factor for tempo
		 * labels and repeat counts, and selected-colour copies for the playing slot.
		 */
		final private Paint paintForeground;
		final private Paint paintForegroundThinner;
		final private Paint paintForegroundSmall;
		final private Paint paintForegroundPlaying;
		final private Paint paintForegroundSmallPlaying;
		final private Paint paintBackGroundPlaying;
		final private Paint paintBackGroundStartarea;
		final private Paint paintPreviewGradient;
		// draw sizes depending on screen sized
		private boolean previewMode = true;	// show last row when not playing and first empty row when  playing
		/**
		 * Screen scale applied to every size in calcDrawSizes and to the text sizes.
		 */
		private float factor = MetronomiconActivity.screenFactor * 1.0f;
		private float previewSize = 1.95f;	// size of the preview (in rows)
		private final int elemHeightTop_const = (int) (20f);	// height of the darker part above the beat name
		private final int elemHeightMain_const = (int) (40f);	// height of the brighter area around the beat name
		private final int elemHeightBottom_const = (int) (20f);	// height of the darker area below the beat name
		private final int elemBorder_const = (int) (10f);	// horizontal border of the element
		private final int baseWidth_const = (int) (20f);	// base of width of an element
		private final int lineWidth_const = (int) (4f);	// width of start area
		/**
		 * Scaled copies of the constants above, recomputed on each draw by calcDrawSizes.
		 */
		private int elemHeightTop;
		private int elemHeightMain;
		private int elemHeightBottom;
		private int elemBorder;
		private int baseWidth;
		private int lineWidth;
		private int elemHeight;
		private int barLineWidth;
		private int elemDrawAreaLeftBorder;
		private int elemDrawAreaRightBorder;
		/**
		 * A wrapped row moves down by elemHeight, while row indices are found by dividing by
		 * rowDrawHeight. The two agree because 2*elemBorder_const equals elemHeightBottom_const;
		 * at factor 1 both are 80.
		 */
		private int rowDrawHeight;	// == elemHeight + 2 * elemBorder - elemHeightBottom
		Point playPosition;
		/**
		 * Current vertical shift of the preview, eased toward previewDrawOffsetTarget by 20% of
		 * the remaining gap per draw. From 0 toward -80 it goes -16, -28.8, -39.04 and so on, and
		 * it only advances when onDraw runs.
		 */
		private float previewDrawOffset = 0f;
		private int previewDrawOffsetTarget = 0;
		/**
		 * The outer scroll view; onDraw sets its layout height in place, which assumes
		 * RelativeLayout parameters.
		 */
		private final ScrollView container;
		
		public ContentView(Context context, AttributeSet set, final ScrollView container) {
			super(context, set);
			
			this.container = container;
	    	
			Resources res = getResources();
    	
	    	paintForeground = new Paint();
	    	paintForeground.setColor(res.getColor(R.color.listEntryForeground));
	    	paintForeground.setFakeBoldText(true);
	    	paintForeground.setAntiAlias(true);
	    	paintForeground.setTextSize(factor*30f);
	    	paintForegroundThinner = new Paint();
	    	paintForegroundThinner.setColor(res.getColor(R.color.listEntryForeground));
	    	paintForegroundThinner.setAntiAlias(true);
	    	paintForegroundThinner.setTextSize(factor*30f);
	    	paintForegroundThinner.setTextSize(factor*30f);
	    	paintForegroundSmall = new Paint();
	    	paintForegroundSmall.setColor(res.getColor(R.color.listEntryForeground));
	    	paintForegroundSmall.setFakeBoldText(true);
	    	paintForegroundSmall.setAntiAlias(true);
	    	paintForegroundSmall.setTextSize(factor*20f);
	    	paintForegroundPlaying = new Paint();
	    	paintForegroundPlaying.setColor(res.getColor(R.color.listEntryForegroundSelected));
	    	paintForegroundPlaying.setFakeBoldText(true);
	    	paintForegroundPlaying.setAntiAlias(true);
	    	paintForegroundPlaying.setTextSize(factor*30f);
	    	paintForegroundSmallPlaying = new Paint();
	    	paintForegroundSmallPlaying.setColor(res.getColor(R.color.listEntryForegroundSelected));
	    	paintForegroundSmallPlaying.setFakeBoldText(true);
	    	paintForegroundSmallPlaying.setAntiAlias(true);
	    	paintForegroundSmallPlaying.setTextSize(factor*20f);
	    	paintBackGroundPlaying = new Paint();
	    	paintBackGroundPlaying.setColor(context.getResources().getColor(R.color.listEntryBackgroundSelected));
	    	paintBackGroundStartarea = new Paint();
	    	paintBackGroundStartarea.setColor(context.getResources().getColor(R.color.arrangementStartarea));
	    	paintPreviewGradient = new Paint();
	    	paintPreviewGradient.setAntiAlias(true);
	    	
	    	setBackgroundColor(getResources().getColor(R.color.arrangementProgressViewBackground));
			playPosition = new Point(0, 0);
		}
		
		
		
		//************************************************************************
	    // handling preview mode
		
		public void setPreviewMode(boolean active) {
			previewMode = active;
		}
		
		public boolean getPreviewMode() {
			return previewMode;
		}
		
	    
	    
	    
		//************************************************************************
	    // draw 
		
		@Override
		public synchronized void onDraw(Canvas canvas) {
			beatTouchAreas.clear();
			if(arrangement == null) {
				return;
			}
			
			calcDrawSizes();
			
			// measure the arrangement, get the number of rows
			int maxHeight = drawExecute(canvas, false, 0, false, false, false);
			// This is the index of the last row, not a count. At factor 1 a single row returns 80,
			// giving (80-10)/80 = 0; two rows return 160, giving (160-10)/80 = 1. So rowCount > 0
			// means at least two rows.
			int rowCount = ((maxHeight - elemBorder) / rowDrawHeight);
			int h;
			if(previewMode && rowCount > 0) {
				// show last row when not playing and first empty row when playing
				boolean gradientTop = false;
				boolean gradientBottom = true;
				if(isPlaying) {
					// draw with playing shift to get the line number of the current row
					int playRow = ((drawExecute(canvas, false, 0, true, false, false) - elemBorder) / rowDrawHeight);
					// now scroll so that the next line is "empty"
					previewDrawOffsetTarget = -rowDrawHeight * playRow;
					// The offset puts the playing row at the top. On the last row it is pulled
					// back by previewSize-1 (0.95) rows so the row sits low and the preview does
					// not show empty space.
					if(playRow == rowCount) {
						previewDrawOffsetTarget = (int) (previewDrawOffsetTarget + rowDrawHeight * (previewSize-1));
					}
					// gradients
					gradientTop = playRow > 0;
					// Nothing lies below the last row, so no bottom fade is drawn there.
					if(playRow >= rowCount) {
						gradientBottom = false;
					}
				} else {
					// always show the first element when not playing
					previewDrawOffsetTarget = 0;
				}
				// draw again with offset
				drawExecute(canvas, true, (int) previewDrawOffset, false, gradientTop, gradientBottom);
				// make it more comfortable 
				previewDrawOffset = previewDrawOffset + 0.2f * (previewDrawOffsetTarget - previewDrawOffset);
				// adjust height of preview
				h = (int) (rowDrawHeight*previewSize);
			} else if(!previewMode && rowCount > 0 && isPlaying) {
				// not previewing: auto scrolling to the playing row
				// draw with playing shift to get the line number of the current row
				int maxHeight_shift = drawExecute(canvas, false, 0, true, false, false);
				int playRowHeight_shift = ((maxHeight_shift - elemBorder) / rowDrawHeight);
				if(playRowHeight_shift != lastPlayedRow) {
					int elTop = maxHeight_shift - rowDrawHeight;
					int elBottom = elTop + rowDrawHeight;
					if(playRowHeight_shift < rowCount) {
						elBottom += (int)(rowDrawHeight*0.75f);
					}
					fireNewPlayposRowEvent(elTop, elBottom);
					lastPlayedRow = playRowHeight_shift;
				}
				h = drawExecute(canvas, true, 0, false, false, false);
			} else {
				h = drawExecute(canvas, true, 0, false, false, false);
			}
			
			// The content view and its scroll container both take the height of the pass just
			// painted: the preview height or the full content height.
			setHeight(h);
			((RelativeLayout.LayoutParams) container.getLayoutParams()).height = h;
		}
		
		/**
		 * Recomputed on each draw because both factor and getWidth() feed the layout.
		 */
		private void calcDrawSizes() {
			// height of the dark area above the beat's name
			this.elemHeightTop = (int) (factor * elemHeightTop_const);
			// height of the bright area around the beat's name
			this.elemHeightMain = (int) (factor * elemHeightMain_const);
			// height of the dark area below the beat's name
			this.elemHeightBottom = (int) (factor * elemHeightBottom_const);
			// horizontal border of the element
			this.elemBorder = (int) (factor * elemBorder_const);
			// base of width of an element
			this.baseWidth = (int) (factor * baseWidth_const);
			// width of start area
			this.lineWidth = (int) (factor * lineWidth_const);
			elemHeight = elemHeightTop + elemHeightMain + elemHeightBottom;
			barLineWidth = baseWidth;
			elemDrawAreaLeftBorder = elemBorder;
			// Items wrap when their right edge would pass this limit; a 480 px wide view at factor
			// 1 gives 460.
			elemDrawAreaRightBorder = getWidth()-elemBorder-elemBorder;
			rowDrawHeight = elemBorder + elemBorder + elemHeight - elemHeightBottom;
		}
		
		/**
		 * One layout routine for measuring and for painting. With execute false, positions advance
		 * but nothing is painted and no touch areas are stored. shiftToNextBar stops the walk at
		 * the current element's playing bar. The return value is the bottom of the last row
		 * reached.
		 */
		private int drawExecute(Canvas canvas, boolean execute, int drawOffset, boolean shiftToNextBar, boolean drawGradientTop, boolean drawGradientBottom) {
			Point pos = new Point(elemBorder,elemBorder+drawOffset);
			List<ArrangementElement> elementList = arrangement.getElementList();
			boolean prevBeat = false;
			boolean prevDifferentBpm = false;
			boolean isFirst = true;
			boolean done = false;
			int repsIndex = 0;
			for(int i = 0; i < elementList.size() && !done; i++) {
				ArrangementElement elem = elementList.get(i);
				Arrangement.ArrElementType type = elem.getType();
				// When the arrangement starts with a repeat sign, that sign stands in for the
				// start border.
				if(i == 0 && type != Arrangement.ArrElementType.RepeatStart) {
					pos = drawStartBorder(pos, canvas, execute);
				}
				switch (type) {
				case Beat:
					ArrElementBeat beat = (ArrElementBeat) elem;
					// show the tempo for the first beat, after a beat with a different tempo and for beats with a different tempo
					boolean highlight = isFirst || prevDifferentBpm || beat.hasDifferentBpm() || beat.hasBpmChange();
					prevDifferentBpm = beat.hasDifferentBpm() || beat.hasBpmChange();
					
					// Only the playing element passes its bar index on; other elements get -1, so
					// none of their slots match.
					boolean isThisCurrentElement = isPlaying && currElemIndex == i;
					int thisCurrBar = -1;
					if(isThisCurrentElement) {
						thisCurrBar = currBar;
					}
					int startBarHere = -1;
					if(i == startElement) {
						startBarHere = startBarInStartElement;
					}
					pos = drawNewBeat(beat, highlight, prevBeat, isThisCurrentElement, thisCurrBar, startBarHere, pos, canvas, beatTouchAreas, i, execute, shiftToNextBar);
					if(shiftToNextBar && isThisCurrentElement) {
						// this is the current beat, that's all we want
						done = true;
					}
					isFirst = false;
					// A beat directly after a beat gets a separating bar line; repeat signs clear
					// this flag.
					prevBeat = true;
					break;
				case RepeatStart:
					int pointsBack;
					boolean partiallyDone;
					ArrElementRepStart repStart = (ArrElementRepStart) elem;
					// A run count of 0 becomes -1, which drawRepStart shows as an infinity sign.
					// Playback status gives the repetitions done and marks the sign partly done
					// while they are fewer than the runs. Without status the full run count is
					// shown.
					if(repStart.getRuns() == 0) {
						pointsBack = -1;
						partiallyDone = false;
					} else if(currAllRepStatus != null && currAllRepStatus.size() > repsIndex) {
						pointsBack = currAllRepStatus.get(repsIndex).repetitions;
						partiallyDone = pointsBack < repStart.getRuns();
					} else {
						pointsBack = repStart.getRuns();
						partiallyDone = false;
					}
					pos = drawRepStart(pointsBack, pos, partiallyDone, canvas, execute);
					repsIndex++;
					prevBeat = false;
					break;
				case RepeatEnd:
					pos = drawRepEnd(pos,canvas, execute);
					prevBeat = false;
					break;
				default:
					break;
				}
			}
			
			// The end border follows only a final beat; an arrangement ending in a repeat-end sign
			// uses that sign as its end.
			if(elementList.size() > 0 && elementList.get(elementList.size()-1).getType() == Arrangement.ArrElementType.Beat) {
				pos = drawEndBorder(pos,canvas, execute);
			}
			
			// draw gradients for preview
			if(execute && drawGradientTop) {
				float factor = this.factor;
				float top = factor * 20;
				float bottom = factor * 10;
				Shader shader = new LinearGradient(0,top,0,-bottom, Color.TRANSPARENT, getResources().getColor(R.color.listEntryBackgroundSelected), Shader.TileMode.CLAMP);
				paintPreviewGradient.setShader(shader);
				canvas.drawRect(new Rect(0, (int) top, getWidth(), 0), paintPreviewGradient);
			}
			if(execute && drawGradientBottom) {
				// The bottom fade runs up to the preview's cut-off height, showing that rows
				// continue below.
				int bottomY = (int) (rowDrawHeight*previewSize);
				float top = bottomY-20*factor;
				float bottom = bottomY+10*factor;
				Shader shader = new LinearGradient(0,top,0,bottom, Color.TRANSPARENT, getResources().getColor(R.color.listEntryBackgroundSelected), Shader.TileMode.CLAMP);
				paintPreviewGradient.setShader(shader);
				canvas.drawRect(new Rect(0, (int) top, getWidth(), bottomY), paintPreviewGradient);
			}
    	    
			
			// The top of the last row plus rowDrawHeight minus elemBorder; with the first row at y
			// = 10 and factor 1, this returns 80.
			return pos.y + elemBorder + elemHeight - elemHeightBottom;
			
		}
		
		
		/**
		 * Fills the main band behind the slot and extends it lineWidth to the left, under the
		 * start marker.
		 */
		private void drawPlayingArea(Point pos, int width, Canvas canvas) {
			canvas.drawRect(new Rect(pos.x-lineWidth, pos.y+elemHeightTop, pos.x+width, pos.y+elemHeightTop+elemHeightMain), paintBackGroundPlaying);
			this.playPosition = pos;
		}
		
		/**
		 * Draws a bracket: a vertical stroke left of the slot, and strokes one baseWidth long
		 * along the top and bottom of the main band.
		 */
		private void drawStartArea(Point pos, Canvas canvas) {
			paintBackGroundStartarea.setStrokeWidth(lineWidth);
			canvas.drawLine(pos.x-lineWidth, pos.y+elemHeightTop, pos.x-lineWidth, pos.y+elemHeightTop+elemHeightMain, paintBackGroundStartarea);
			canvas.drawLine(pos.x-lineWidth, pos.y+elemHeightTop+lineWidth*0.5f, pos.x+baseWidth, pos.y+elemHeightTop+lineWidth*0.5f, paintBackGroundStartarea);
			canvas.drawLine(pos.x-lineWidth, pos.y+elemHeightTop+elemHeightMain-lineWidth*0.5f, pos.x+baseWidth, pos.y+elemHeightTop+elemHeightMain-lineWidth*0.5f, paintBackGroundStartarea);
			this.playPosition = pos;
		}

		/**
		 * Fills the horizontal strip from left to right, relative to pos, within the main band;
		 * bar lines, repeat signs and borders are built from these strips.
		 */
		private void drawRect(int left, int right, Point pos, Canvas canvas) {
			canvas.drawRect(new Rect(pos.x + left, 
					pos.y + elemHeightTop, 
					pos.x + right, 
					pos.y + elemHeightTop + elemHeightMain), 
					paintForeground);
		}

		private void drawRect(float left, float right, Point pos, Canvas canvas) {
			drawRect((int)left, (int)right, pos, canvas);
		}
		
		/**
		 * If width does not fit, the item wraps to the next row, which is elemHeight lower. An
		 * optional bar line closes the old row (its returned position is dropped), and another
		 * optional one opens the new row. The wrap changes pos in place.
		 */
		private Point checkRightBorder(Point pos, int width, boolean addBarPre, boolean addBarPost, Canvas canvas, boolean execute) {
			if(pos.x + width > (this.elemDrawAreaRightBorder)) {
				if(addBarPre) {
					drawBarLine(pos,canvas, execute);
				}
				pos.x = this.elemDrawAreaLeftBorder;
				pos.y += elemHeight;
	        	if(addBarPost) {
	        		pos = drawBarLine(pos,canvas, execute);
	        	}
			}
			return pos;
		}
		
		private Point drawNewBeat(ArrElementBeat beat, boolean highlight, boolean separator, boolean highlightChars, int currBar, int startBarHere, Point pos, Canvas canvas, Map<Rect, Integer[]> touchAreas, int currIndexBeat, boolean execute, boolean shiftToNextBar) {
			Paint thisForegroundPaint = paintForeground;
			int maxBeatNameLength = 12;
			// A name takes 2 to 12 slots of baseWidth. At factor 1, "A" is 40 px wide, and a
			// 20-character name is 240 px with only its first 12 characters drawn.
			int countSlots = Math.min(Math.max(2, beat.getName().length()), maxBeatNameLength);
			int countRealChars = Math.min(countSlots, beat.getName().length());
			int width = countSlots * baseWidth;
			// A separator needs room for a bar line plus the name. On a wrap, checkRightBorder
			// draws the bar lines at both row edges; if y did not change, one inline bar line is
			// drawn.
			if(separator) {
				// draw separator between two entries
				int oldY = pos.y;
				pos = checkRightBorder(pos, barLineWidth + width, true, true, canvas, execute);
				if(pos.y == oldY) {
					pos = drawBarLine(pos,canvas, execute);
				}
			} else {
				pos = checkRightBorder(pos, width, false, true, canvas, execute);
			}
        	if (execute) {
        		if(startBarHere == 0) {
        			drawStartArea(pos, canvas);
        		}
        		
        		// Bar 0 is the name slot itself, so the first bar highlights the name.
        		if(highlightChars && currBar == 0) {
	        		drawPlayingArea(pos, width, canvas);
	        		thisForegroundPaint = paintForegroundPlaying;
	        	}
	        	if(highlight) {
	        		// The label shows the element's tempo derived from the global BPM, plus an
	        		// arrow for the direction of its tempo change. It is drawn at the top of the
	        		// main band, so it sits in the dark strip above the name.
	        		int bpm = beat.getBpmToArrBpm(beatManager.getBPM());
	        		String text = "\u2669"+"= "+String.valueOf(bpm);
	        		if(beat.hasBpmChange()) {
	        			int change = beat.getBpmChangeInWholeElementToArrBpm(bpm);
	        			if(change < 0) {
	        				text += "\u2190";	// arrow left
	        			} else {
	        				text += "\u2192";	// arrow right
	        			}
	        		}
	        		canvas.drawText(text
	        				, pos.x - 5*factor, pos.y+elemHeightTop, paintForegroundSmall);  
	        	}
        		// The touch area spans the full element height, including the dark top and bottom
        		// strips.
        		touchAreas.put(new Rect(pos.x, 
        				pos.y, 
        				pos.x+width, 
        				pos.y+elemHeightTop+elemHeightMain+elemHeightBottom), 
        				new Integer[]{currIndexBeat, 0});	// arrElementIndex, barIndex
        		canvas.drawText(beat.getName().substring(0,countRealChars), 
        				pos.x, pos.y+elemHeightTop+elemHeightMain-10*factor, 
        				thisForegroundPaint);
        	}
	
			pos.x += width;
			// Bars after the first are drawn as bar numbers. When measuring to the playing bar,
			// bars after currBar are skipped, so an 8-bar element playing bar 3 lays out only bars
			// 1 to 3.
			for(int i = 1; i < beat.getBars(); i++) {
				if(!shiftToNextBar || !highlightChars || i <= currBar) {
					pos = drawBeatRepeat(i, beat, highlightChars && i == currBar, i == startBarHere, currIndexBeat, touchAreas, pos, canvas, execute);
				}
			}
			
			return pos;

		}
		
		/**
		 * Width grows with the digits of the shown number: numbers up to 9 take one baseWidth, 10
		 * to 99 take two, and 100 or more take three. The wrap check includes the bar line that
		 * precedes the number.
		 */
		private Point drawBeatRepeat(int i, ArrElementBeat beat, boolean highlight, boolean startHere, int currIndexArrEl, Map<Rect, Integer[]> touchAreas, Point pos, Canvas canvas, boolean execute) {
			int beatWidth = baseWidth;
			// bars are shown counting from 1
			int shownBar = i + 1;
			if(shownBar > 99) {
				beatWidth = baseWidth * 3;
			} else if(shownBar > 9) {
				beatWidth = baseWidth * 2;
			}
			pos = checkRightBorder(pos, beatWidth + barLineWidth, true, false, canvas, execute);
			pos = drawBarLine(pos,canvas, execute);
			if (execute) {
				if(startHere) {
        			drawStartArea(pos, canvas);
        		}
				
				touchAreas.put(new Rect(pos.x, 
						pos.y, 
						pos.x+beatWidth, 
						pos.y+elemHeightTop+elemHeightMain+elemHeightBottom), 
						new Integer[]{currIndexArrEl, i});	// arrElementIndex, barIndex
				
				if(highlight) {
	        		drawPlayingArea(pos, beatWidth, canvas);
	        		canvas.drawText(String.valueOf(shownBar), pos.x, pos.y+elemHeightTop+elemHeightMain-10*factor, paintForegroundPlaying);
	        	} else {
	        		canvas.drawText(String.valueOf(shownBar), pos.x, pos.y+elemHeightTop+elemHeightMain-10*factor, paintForegroundThinner);
	        	}
				// The last bar of an element with a tempo change shows the target tempo, capped at
				// 600.
				if(beat.hasBpmChange() && i == beat.getBars()-1) {
					// last bar
					int bpm = beatManager.getBPM();
					int t = Math.min(600, beat.getBpmToArrBpm(bpm) + beat.getBpmChangeInWholeElementToArrBpm(bpm));
					canvas.drawText(String.valueOf(t), pos.x-5*factor, pos.y+elemHeightTop, paintForegroundSmall);
				}
			}
			pos = new Point(pos.x + beatWidth, pos.y);
			return pos;
		}

		/**
		 * Draws a repeat-start sign two baseWidth wide: a thick stroke, a thin stroke and two
		 * dots, with the count above them. The highlight box widens for two- and three-digit
		 * counts, and counts of 10 or more shift left by 5*factor.
		 */
		private Point drawRepStart(int i, Point pos, boolean highlight, Canvas canvas, boolean execute) {
			int loops = 2;
			int width = baseWidth * loops;
			pos = checkRightBorder(pos, width, false, false, canvas, execute);
        	if (execute) {
        		drawRect(0, 5*factor, pos, canvas);
        		drawRect(10*factor, 12*factor, pos, canvas);

        		canvas.drawCircle(pos.x + 17*factor, (float)(pos.y + elemHeightTop + (elemHeightMain*0.375)), 3*factor, paintForeground);
        		canvas.drawCircle(pos.x + 17*factor, (float)(pos.y + elemHeightTop + (elemHeightMain*0.625)), 3*factor, paintForeground);
        		
        		Paint thisForegroundSmall = paintForegroundSmall;
        		if(highlight) {
        			int left = pos.x-(int)(5*factor);
        			int right = pos.x+(int)(17*factor);
        			if(i > 99) {
        				left = pos.x-(int)(7*factor);
        				right = pos.x+(int)(32*factor);
        			} else if(i > 9) {
        				left = pos.x-(int)(7*factor);
        				right = pos.x+(int)(20*factor);
        			}
        			canvas.drawRect(new Rect(left, 
        					pos.y, 
        					right, 
        					pos.y+elemHeightTop), 
        					paintBackGroundPlaying);
        			thisForegroundSmall = paintForegroundSmallPlaying;
            	}
        		
        		if(i < 0) {
        			canvas.drawText("\u221e", pos.x, pos.y+elemHeightTop-2*factor, thisForegroundSmall);
        		} else if(i < 10) {
        			canvas.drawText(String.valueOf(i), pos.x, pos.y+elemHeightTop-2*factor, thisForegroundSmall);
        		} else {
        			canvas.drawText(String.valueOf(i), pos.x-5*factor, pos.y+elemHeightTop-2*factor, thisForegroundSmall);
        		}

        	}
			pos = new Point(pos.x + width, pos.y);
			return pos;
		}
		
		/**
		 * Mirror image of drawRepStart on the right side of its slot, without a count.
		 */
		private Point drawRepEnd(Point pos, Canvas canvas, boolean execute) {
			int loops = 2;
			int width = baseWidth * loops;
			pos = checkRightBorder(pos, width, false, false, canvas, execute);
        	if (execute) {
        		drawRect(width-8*factor, width-3*factor, pos, canvas);
        		drawRect(width-15*factor, width-13*factor, pos, canvas);

        		canvas.drawCircle(pos.x + width - 20*factor, (float)(pos.y + elemHeightTop + (elemHeightMain*0.375)), 3*factor, paintForeground);
        		canvas.drawCircle(pos.x + width - 20*factor, (float)(pos.y + elemHeightTop + (elemHeightMain*0.625)), 3*factor, paintForeground);
        	}
			pos = new Point(pos.x + width, pos.y);
			return pos;
		}
		
		/**
		 * A thin stroke from 9*factor to 11*factor inside a slot one barLineWidth wide.
		 */
		private Point drawBarLine(Point pos, Canvas canvas, boolean execute) {
			int loops = 1;
			int width = barLineWidth * loops;
			if (execute) {
				drawRect(9*factor, 11*factor, pos, canvas);
			}
			pos = new Point(pos.x + width, pos.y);
			return pos;
		}
		
		/**
		 * The border at the start that indicates that the song starts here.
		 */
		private Point drawStartBorder(Point pos, Canvas canvas, boolean execute) {
			int loops = 1;
			int width = baseWidth * loops;
			pos = checkRightBorder(pos, width, true, false, canvas, execute);
			if (execute) {
				drawRect(0, 5*factor, pos, canvas);
			}
			if (execute) {
				drawRect(10*factor, 12*factor, pos, canvas);
			}
			pos = new Point(pos.x + width, pos.y);
			return pos;
		}
		
		/**
		 * The border at the end that indicates that the song ends here
		 */
		private Point drawEndBorder(Point pos, Canvas canvas, boolean execute) {
			int loops = 1;
			int width = baseWidth * loops;
			if (execute) {
				drawRect(width-5*factor, width, pos, canvas);
			}
			if (execute) {
				drawRect(width-12*factor, width-10*factor, pos, canvas);
			}
			pos = new Point(pos.x + width, pos.y);
			return pos;
		}
		
	}
	
	
	

    //************************************************************************
    // scrolling related things
    
    
    
    private List<NewPlayposRowEventListener> listeners = new CopyOnWriteArrayList<NewPlayposRowEventListener>();

	/**
	 * Called from onDraw, so listeners run on the drawing thread during the draw.
	 */
	private void fireNewPlayposRowEvent(int relevantAreaTop, int relevantAreaBottom) {
		NewPlayposRowEvent event = new NewPlayposRowEvent(this, relevantAreaTop, relevantAreaBottom);
		for(NewPlayposRowEventListener listener : listeners) {
			listener.handleNewPlayposRowEvent(event);
		}
	}
    
    public synchronized void addNewPlayposRowEventListener(NewPlayposRowEventListener listener)	{
    	listeners.add(listener);
    }
    
    public synchronized void removeNewPlayposRowEventListener(NewPlayposRowEventListener listener)	{
    	listeners.remove(listener);
    }
    
    /**
     * Removes the first entry once for each listener present when the call began.
     */
    public synchronized void removeAllNewPlayposRowEventListener()	{
    	int size = listeners.size();
    	for(int i = 0; i < size; i++) {
    		listeners.remove(0);
    	}
    }

    /**
     * Pixel range in the content view's unshifted layout that holds the playing row and, unless it
     * is the last row, three quarters of the next one.
     */
    public class NewPlayposRowEvent extends EventObject {
		private static final long serialVersionUID = 1L;
		public int relevantAreaTop;
        public int relevantAreaBottom;
        public NewPlayposRowEvent(Object source, int relevantAreaTop, int relevantAreaBottom) {
            super(source);
            this.relevantAreaTop = relevantAreaTop;
            this.relevantAreaBottom = relevantAreaBottom;
        }
    }

    /**
     * Implemented by whatever scrolls the view to keep the playing row visible.
     */
    public interface NewPlayposRowEventListener
    {
        public void handleNewPlayposRowEvent(NewPlayposRowEvent event);
    }

    
}
