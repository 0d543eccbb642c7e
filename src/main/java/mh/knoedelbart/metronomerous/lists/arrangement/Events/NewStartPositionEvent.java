/*
 * Carries an arrangement plus a start element number and a bar number within that element, so a
 * source can hand a new start position to its listeners.
 */
package mh.knoedelbart.metronomerous.lists.arrangement.Events;

import java.util.EventObject;

import mh.knoedelbart.metronomerous.lists.arrangement.Arrangement;

public class NewStartPositionEvent extends EventObject{

	private static final long serialVersionUID = 1L;

	public Arrangement arrangement;
	public int startElement;
	public int startBarInStartElement;
	
	public NewStartPositionEvent(Object source, Arrangement arrangement, int startElement, int startBarInStartElement) {
		super(source);
		this.arrangement = arrangement;
		this.startElement = startElement;
		this.startBarInStartElement = startBarInStartElement;
	}
}
