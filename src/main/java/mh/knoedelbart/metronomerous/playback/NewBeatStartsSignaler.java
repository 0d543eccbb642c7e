package mh.knoedelbart.metronomerous.playback;

import java.util.ArrayList;
import java.util.ConcurrentModificationException;
import java.util.EventObject;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.locks.ReentrantLock;

/**
 * Queues beats with System.nanoTime-based times and calls listeners on a background thread when
 * each time arrives. Every time is shifted by a common delay.
 */
public class NewBeatStartsSignaler {
    private List<NewBeatStartsEventListener> listeners = new CopyOnWriteArrayList<NewBeatStartsEventListener>();
    EventThread eventThread;
    private int commonDelayInNanos;

    public NewBeatStartsSignaler(int commonDelayInMillis) {
        // The product is an int, so delays up to 2147 ms fit; 100 ms becomes 100,000,000 ns.
        this.commonDelayInNanos = commonDelayInMillis * 1000000;
    }

    public void setCommonDelay(int commonDelayInMillis) {
        // Affects only events added afterwards, since queued times already include the old delay.
        this.commonDelayInNanos = commonDelayInMillis * 1000000;
    }

    /**
     * The first event starts the thread. Example: an event at 5,000,000,000 ns with a 100 ms delay
     * fires at 5,100,000,000 ns.
     */
    public synchronized void addEvent(BeatToWrite b, long eventTimeInNanos) {
        if (eventThread == null) {
            eventThread = new EventThread();
            eventThread.addEvent(b, eventTimeInNanos + commonDelayInNanos);
        } else {
            eventThread.addEvent(b, eventTimeInNanos + commonDelayInNanos);
        }
    }

    /**
     * The interrupt ends the thread, and its finally block drops the queued events. Listeners then
     * get a stop event with a null beat on the caller's thread. The next addEvent starts a new
     * thread. The thread fires beats under the same lock and only while not interrupted, so no
     * beat event follows the stop event.
     */
    public synchronized void stop() {
        if (eventThread != null) {
            eventThread.interrupt();
        }
        eventThread = null;
        fireNewBeatStartsEvent(null, true);
    }

    /**
     * Beat events arrive on the event thread and stop events on the caller's thread, so listeners
     * can be called from both.
     */
    private void fireNewBeatStartsEvent(BeatToWrite b, boolean stop) {
        NewBeatStartsEvent evt = new NewBeatStartsEvent(this, b, stop);
        Iterator<NewBeatStartsEventListener> i = listeners.iterator();
        try {
            while (i.hasNext()) {
                (i.next()).handleNewBeatStartsEvent(evt);
            }
        } catch (ConcurrentModificationException ex) {
        }
    }

    public synchronized void addNewBeatStartsEventListener(NewBeatStartsEventListener listener) {
        listeners.add(listener);
    }

    public synchronized void removeNewBeatStartsEventListener(NewBeatStartsEventListener listener) {
        listeners.remove(listener);
    }

    public synchronized void removeAllBeatStartsEventListener() {
        // The count is taken first because each removal at index 0 shrinks the list.
        int s = listeners.size();
        for (int i = 0; i < s; i++) {
            listeners.remove(0);
        }
    }

    /**
     * Events are handled first in, first out, and only the head is waited on. They must be added
     * in time order, or a later one delays an earlier one.
     */
    private class EventThread extends Thread {
        private final ArrayList<BeatToWrite> eventBeatList = new ArrayList<BeatToWrite>();
        private final ArrayList<Long> eventTimeList = new ArrayList<Long>();
        private final ReentrantLock listManipulationMutex = new ReentrantLock();

        private EventThread() {
            super();
            start();
        }

        public void addEvent(BeatToWrite b, long eventTimeInNanos) {
            listManipulationMutex.lock();
            eventBeatList.add(b);
            eventTimeList.add(eventTimeInNanos);
            listManipulationMutex.unlock();
        }

        public void run() {
            try {
                while (true) {
                    // Cheap check without the lock; it is repeated under the lock before removing.
                    if (!eventTimeList.isEmpty()) {
                        long currentTimeInNanos = System.nanoTime();
                        long eventTime;
                        BeatToWrite b;

                        listManipulationMutex.lock();
                        if (eventTimeList.isEmpty()) {
                            //somebody might have interfered with the mutex and deleted the list in the meantime.
                            listManipulationMutex.unlock();
                            continue;
                        }

                        // Both lists are changed together under the lock, so index 0 always pairs
                        // a beat with its time.
                        eventTime = eventTimeList.remove(0);
                        b = eventBeatList.remove(0);
                        listManipulationMutex.unlock();

                        // sleep while far from the event time, then busy-wait for precision
                        while (currentTimeInNanos < eventTime) {
                            // Sleeps in 50 ms steps while more than 50 ms remain, then spins on
                            // nanoTime for precision, using CPU for up to the last 50 ms.
                            if ((eventTime - currentTimeInNanos) > 50000000) {
                                sleep(50);
                            }
                            currentTimeInNanos = System.nanoTime();
                        }
                        // A time already in the past skips the wait and fires at once.
                        synchronized (NewBeatStartsSignaler.this) {
                            if (isInterrupted()) break;
                            fireNewBeatStartsEvent(b, false);
                        }
                    } else {
                        // Idle polling, so a new event can wait up to 50 ms before it is noticed.
                        sleep(50);
                    }
                }
            } catch (InterruptedException ex) {
            } finally {
                //make sure to empty the lists.
                eventBeatList.clear();
                eventTimeList.clear();
            }
        }
    }

    /**
     * This interface tells implementing classes if a new / the next beat
     * starts.
     */
    public interface NewBeatStartsEventListener {
        /**
         * This method is called if a new / the next beat starts.
         */
        public void handleNewBeatStartsEvent(NewBeatStartsEvent evt);
    }

    /**
     * This EventObject tells the listeners if a new / the next beat starts.
     */
    public class NewBeatStartsEvent extends EventObject {
        private static final long serialVersionUID = 1L;
        public BeatToWrite beat;
        /**
         * True only for the event sent by stop(), whose beat is null.
         */
        public boolean stop;

        public NewBeatStartsEvent(Object source, BeatToWrite beat, boolean stop) {
            super(source);
            this.beat = beat;
            this.stop = stop;

        }

    }
}
