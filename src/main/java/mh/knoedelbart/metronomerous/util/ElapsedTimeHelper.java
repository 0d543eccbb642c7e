/*
 * Records the elapsed-realtime clock reading at construction in a single field.
 */
package mh.knoedelbart.metronomerous.util;

import android.os.SystemClock;

public class ElapsedTimeHelper {
	private long last;
	
	public ElapsedTimeHelper(){
		last = SystemClock.elapsedRealtime();
	}
	
	public void lap(String message){
	}
}
