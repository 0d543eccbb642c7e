package mh.knoedelbart.metronomerous.playback;

import android.util.Log;

import java.util.TimerTask;
import java.util.concurrent.locks.ReentrantLock;

import mh.knoedelbart.metronomerous.MetronomiconActivity;

/**
 * Single TimerTask that, on each run, fills one frame of samples from fsList and writes it to the
 * active AudioTrack.
 */
class FillBufferTask extends TimerTask {

    private static final ReentrantLock instanceManipulationMutex = new ReentrantLock(); 
    private static FillBufferTask instance;

    private final FillTrackService fillTrackService;
    private final BeatManager beatManager;

    private final ReentrantLock trackSwitchMutex; //is unlocked if track endet or if this task ends.
    private final ReentrantLock fsListManipulationMutex;

    volatile boolean stopped = false;
    int runsAfterStart = 0;
    long nanoTime;
    private final NewBeatStartsSignaler newBeatStartsSignaler;

    private FillBufferTask(FillTrackService fillTrackService, ReentrantLock trackSwitchMutex, ReentrantLock fsListManipulationMutex, NewBeatStartsSignaler newBeatStartsSignaler) {
        this.fillTrackService = fillTrackService;
        this.beatManager = fillTrackService.getBeatManager();
        this.trackSwitchMutex = trackSwitchMutex;
        this.fsListManipulationMutex = fsListManipulationMutex;
        this.newBeatStartsSignaler = newBeatStartsSignaler;
    }

    //creates instance if not exist
    public static FillBufferTask getInstance(FillTrackService fillTrackService, ReentrantLock trackSwitchMutex, ReentrantLock fsListManipulationMutex, NewBeatStartsSignaler newBeatStartsSignaler){
        instanceManipulationMutex.lock();
        if(instance==null){
            instance = new FillBufferTask(fillTrackService, trackSwitchMutex, fsListManipulationMutex, newBeatStartsSignaler);
        }
        instanceManipulationMutex.unlock();
        return instance;
    }

    public static void stopInstance(){
        instanceManipulationMutex.lock();
        if(instance!=null){
            if(!instance.stopped){
                instance.stop();
            }
            // A cancelled TimerTask cannot be scheduled again, so the instance is dropped and the
            // next getInstance builds a new one.
            instance.cancel(); //stops timertask itself
        }
        instance = null;
        instanceManipulationMutex.unlock();
    }

    @Override
    public void run(){
        /*
         * do some intializing before starting handling
         */
        trackSwitchMutex.lock();
        // trackSwitchMutex stays held from here until the pending switch is cleared or run()
        // returns; every exit path unlocks it.
        if(fillTrackService.getTrackSwitchIsPending()){
            fillTrackService.toogleUsingLongTrack();
        }
        int framebufferlength = fillTrackService.getEffectiveFrameBufferLengthToUse(); //in ms
        // Milliseconds to samples: 100 ms gives 2205. A length of 0 gives an empty frame, because
        // the double division yields Infinity instead of throwing.
        int framebuffersamplelength = (int) (MetronomiconActivity.SAMPLE_RATE/(1000.0/framebufferlength)); //length of the array to fill is in samples...
        short[] sounddata = new short[framebuffersamplelength]; //will be written into track buffer in one function call afterwards
        int elementsLeft = framebuffersamplelength;
        // On the first run the fill loop is skipped and a zero-filled frame is written. Timestamps
        // count from the start of the second run.
        if(runsAfterStart < 1){
            elementsLeft = -1; //forces the beatManager in the first run
        }
        else if(runsAfterStart == 1){
            nanoTime = System.nanoTime();
        }
        runsAfterStart++;
        fsListManipulationMutex.lock();
        boolean filledFully = beatManager.nextFrame(FillTrackService.fsList, elementsLeft, fillTrackService.getArrangementMode()); //return value false if empty playlist
        fsListManipulationMutex.unlock();
        if(!filledFully){ //for example playlist empty or playlist reached its end
            trackSwitchMutex.unlock(); 
            fillTrackService.stopPlaying();
            return;
        }


        /*
         * fill soundbuffer of this frame with audio data
         */
        while(!FillTrackService.fsList.isEmpty() && elementsLeft > 0 && !stopped){
            fsListManipulationMutex.lock();

            //copy the data from elements of the list to the next data buffer we write into track
            try {
                int elementnumberToBeUsed = FillTrackService.fsList.get(0).getSounddataLength();
                //fill newBeatStartsSignaler - ie. set the first beated in framebuffer to green
                if(FillTrackService.fsList.get(0).playpos == 0.0){ //if this is the first part of sound from this beat
                    newBeatStartsSignaler.addEvent(
                            FillTrackService.fsList.get(0),
                            nanoTime + (long) (framebufferlength*1000000*((double)(framebuffersamplelength-elementsLeft)/framebuffersamplelength))
                            );
                }
                if(elementnumberToBeUsed <= elementsLeft){
                    System.arraycopy(FillTrackService.fsList.get(0).sounddata, 0, sounddata, (framebuffersamplelength-elementsLeft), elementnumberToBeUsed);
                    elementsLeft -= elementnumberToBeUsed;
                    FillTrackService.fsList.remove(0); //we have used this beat entirely. Get to the next beat!
                }
                else { //elementnumberToBeUsed > elementsLeft
                    // The beat stays at the head of the list with its remaining samples for the
                    // next frame.
                    short[] cutted = FillTrackService.fsList.get(0).cut(elementsLeft);
                    System.arraycopy(cutted, 0, sounddata, (framebuffersamplelength-elementsLeft), elementsLeft);
                    elementsLeft -= elementsLeft;
                }
            }
            catch(IndexOutOfBoundsException | NullPointerException ex){
                Log.v("asdf", "service filltracktask exception");
                break;
            }
            finally{
                fsListManipulationMutex.unlock();
            }

        }
        //write the audio data into the track buffer which is read by the audiotrack
        Log.v("qwer", ""+System.identityHashCode(this));
        if(stopped){
            trackSwitchMutex.unlock();
            fsListManipulationMutex.lock();
            // Queued beats are discarded and nothing is written.
            FillTrackService.fsList.clear();
            fsListManipulationMutex.unlock();
        }
        else{
            try{
                if(fillTrackService.getTrackSwitchIsPending()){
                    fillTrackService.clearTrackSwitchIsPending();
                    trackSwitchMutex.unlock();

                    // The track was already toggled at the start of run(), so this branch switches
                    // to the short track. It is primed with (long - short/2) ms of silence: 400
                    // and 100 ms give 7717 samples.
                    if(!fillTrackService.getUsingLongTrack()){
                        short[] endingBuffer = new short[(int)(MetronomiconActivity.SAMPLE_RATE/(1000.0/(fillTrackService.getEffectiveLongFrameBufferLengthMs()-fillTrackService.getEffectiveShortFrameBufferLengthMs()*0.5)))];
                        fillTrackService.longTrack.stop();
                        fillTrackService.shortTrack.play();
                        fillTrackService.shortTrack.write(endingBuffer, 0, endingBuffer.length);
                    }
                    else{ //in case of using long track as secondary...
                        short[] endingBuffer = new short[(int)(MetronomiconActivity.SAMPLE_RATE/(1000.0/(fillTrackService.getEffectiveShortFrameBufferLengthMs())))];
                        fillTrackService.shortTrack.stop();
                        fillTrackService.longTrack.play();
                        fillTrackService.longTrack.write(endingBuffer, 0, endingBuffer.length);
                    }
                }
                else {
                    trackSwitchMutex.unlock();
                }

                if(fillTrackService.getUsingLongTrack()){
                    fillTrackService.longTrack.write(sounddata, 0, sounddata.length); //will be blocking if fillbuffertask is called more often than appropriate, ie. if no trackswitch happened
                }
                else{
                    fillTrackService.shortTrack.write(sounddata, 0, sounddata.length); //will be blocking if fillbuffertask is called more often than appropriate, ie. if no trackswitch happened
                }
                // Advances the reference time by one frame per written frame; it is skipped when
                // the write throws.
                nanoTime += (long) (framebufferlength*1000000);
            }
            catch(IllegalStateException ex){
                Log.e("asdf", "service filltracktask IllegalStateException");
                stopped = true;
            }
            catch(Exception ex){
                Log.e("asdf", "service filltracktask end Exception "+ex.getMessage());
            }
        }
    }

    public void stop(){
        Log.v("asdf", "servicetask stop");
        stopped = true;
    }
}
