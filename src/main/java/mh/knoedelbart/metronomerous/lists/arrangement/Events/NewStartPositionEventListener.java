/*
 * Receivers implement this single handler to be passed each NewStartPositionEvent.
 */
package mh.knoedelbart.metronomerous.lists.arrangement.Events;

public interface NewStartPositionEventListener	{
	public void handleNewStartPositionEvent(NewStartPositionEvent event);
}
