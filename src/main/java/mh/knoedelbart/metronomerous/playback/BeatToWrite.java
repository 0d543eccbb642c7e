package mh.knoedelbart.metronomerous.playback;

import java.util.HashMap;

import mh.knoedelbart.metronomerous.MetronomiconActivity;
import mh.knoedelbart.metronomerous.lists.arrangement.ArrElementBeat;
import mh.knoedelbart.metronomerous.lists.arrangement.ArrangementPlayManager;
import mh.knoedelbart.metronomerous.sound.SoundArranger;
import mh.knoedelbart.metronomerous.sound.SoundMap;
import mh.knoedelbart.metronomerous.sound.utils.VolMapUtils;

/**
 * One beat's samples, built once from the tempo and then handed out piece by piece through cut()
 * until sounddata is empty.
 */
public class BeatToWrite {
	public double playpos = 0.0;
	public int barNr; //bar number within the song after the most recent event requiring a recalc of the buffer; negative if bufferlength should stay constant 
	public int totalBarNr; //bar number within the song
	public int beatNr;
	public short[] sounddata;
	private double bpm; 
	private boolean silent;
	private double sampleAddPerOneOf420; 
	private double samplesForFirstOf420; 
	private int samplesPerBeat;
	private double continouslyTempoChange; //0 if no change during this beat, positive if bpm has to rise during beat
	private ArrElementBeat arrElementBeat;
	/**
	 * Must be set before any instance is built, because both constructors call calcSoundData(),
	 * which uses it.
	 */
	public static SoundArranger soundArranger;
	private ArrangementPlayManager.ArrangementPlayState arrangementPlayState;

	public BeatToWrite(int barNr, int beatNr, double bpm, boolean silent, double continouslyTempoChange){ //used for bpm or volume or pause where you have to recalculate the buffer
		this.barNr = barNr;
		this.totalBarNr = barNr;
		this.beatNr = beatNr;
		this.bpm = bpm;
		this.setSilent(silent);
		this.continouslyTempoChange = continouslyTempoChange; //from bpm to bpm+continouslyTempoChange over the whole period
		this.arrElementBeat = null;
		// Sample counts come first because the arranger receives this object and reads them.
		calculateSampleNumbers();
		sounddata = calcSoundData();
	}

	public BeatToWrite(ArrElementBeat arrElementBeat, int arrangementBpm, ArrangementPlayManager.ArrangementPlayState arrangementPlayState){
		this.barNr = arrangementPlayState.currBar;
		this.totalBarNr = arrangementPlayState.currentBarWithinArrangement;
		this.beatNr = arrangementPlayState.currBeatNr;
		// beatNr must already be set on the line above, since it is passed here.
		this.bpm = arrElementBeat.getBpmOfSpecificBeat(arrangementPlayState.currBar, beatNr, arrangementBpm);
        this.arrangementPlayState = arrangementPlayState;
		this.setSilent(false);
		this.continouslyTempoChange = arrElementBeat.getBpmChangeInOneBeat(arrangementBpm);
		this.arrElementBeat = arrElementBeat;
		calculateSampleNumbers();
		sounddata = calcSoundData();
	}

	public int getBarNr() {
		return barNr;
	}

	public int getTotalBarNr() {
		return totalBarNr;
	}

	public int getBeatNr() {
		return beatNr;
	}

	public int getSamplesPerBeat() {
		return samplesPerBeat;
	}

	public int getSounddataLength() {
		return sounddata.length;
	}


	public ArrangementPlayManager.ArrangementPlayState getArrangementPlayState() {
		return arrangementPlayState;
	}

	public boolean getSilent() {
		return silent;
	}

	public void setSilent(boolean silent) {
		this.silent = silent;
	}



	/*
	 * cuts off the given length of short[] from sounddata and returns the cut-off part.
	 * sounddata is reduced by this part.
	 * Update playpos.
	 */
	public short[] cut(int requestedLength){
		// requestedLength must lie between 0 and sounddata.length. The copy fails if it is larger,
		// and the array creation fails if it is negative.
		short[] retarray = new short[requestedLength];
		System.arraycopy(sounddata, 0, retarray, 0, requestedLength);
		if(sounddata.length <= requestedLength){
			sounddata = new short[0]; 
		}
		else{
			short[] tmpsounddata = new short[sounddata.length-requestedLength];
			System.arraycopy(sounddata, requestedLength, tmpsounddata, 0, tmpsounddata.length);
			sounddata = tmpsounddata;
		}
		// Fraction of the beat already played, e.g. 2205 of 11025 samples left gives 0.8. It stays
		// exactly 0.0 only until the first cut.
		playpos = 1.0 - (((double)sounddata.length)/samplesPerBeat);
		return retarray;
	}

	public void changeBPM(int bpmDiff){
		this.bpm = this.bpm + bpmDiff;
		calculateSampleNumbers();
		sounddata = calcSoundData();
	}

	public int calcStartSample(int positionFrequencyAtOldStartSample){
		double totalFreqChange;
		if(continouslyTempoChange==0){
			totalFreqChange = samplesForFirstOf420*positionFrequencyAtOldStartSample;
		}
		else{
			// Arithmetic series of p parts, each 1/420 step longer than the last: p*first +
			// p(p+1)/2*step. p(p+1) is always even, so the integer halving is exact.
			totalFreqChange = samplesForFirstOf420*positionFrequencyAtOldStartSample + (positionFrequencyAtOldStartSample*positionFrequencyAtOldStartSample+positionFrequencyAtOldStartSample)/2*sampleAddPerOneOf420; //Summenformel
		}
		return (int) totalFreqChange;
	}

	private short[] calcSoundData(){
		if(arrElementBeat==null){
			return soundArranger.calcBeatSounddata(this);
		}
		else {
			SoundMap soundMap = null;
			if(arrangementPlayState.useBeatSoundMaps && arrElementBeat.getSoundMap()!=null && arrElementBeat.getSoundMap().length > 0){
				soundMap = new SoundMap(arrElementBeat.getSoundMap());
			}
			return soundArranger.calcBeatSounddata(this, generateVolMapFromArrElementBeat(arrElementBeat), soundMap);
		}
	}

	private void calculateSampleNumbers(){
		// Samples per beat at 22050 Hz, i.e. 22050*60/bpm; 120 bpm gives 11025.
		int freqOf420 = (int) (MetronomiconActivity.SAMPLE_RATE/(1000.0/(1.0/(bpm/60.0) * 1000.0))); //one beat corresponds to length of 1/bpm*60 seconds, converted to samples
		samplesForFirstOf420 = freqOf420 / 420.0; //convert high frequency to smaller dim, dependent on bpm
		// A negative barNr keeps the length at the plain tempo even when a ramp is set.
		if(continouslyTempoChange != 0 && barNr >= 0){ //else do not change frequency during one bar!	
			double samplesOfNewFreq = (int)(MetronomiconActivity.SAMPLE_RATE/(1000.0/(1.0/((bpm+continouslyTempoChange)/60.0) * 1000.0)));
			double samplesForLastOf420 = samplesOfNewFreq / 420.0;
			sampleAddPerOneOf420 = (samplesForLastOf420 - samplesForFirstOf420) / 420.0;
			// 88410 is (420*420+420)/2. For 120 to 180 bpm: 7350 - (-0.0208333*88410) = 9191.875,
			// truncated to 9191.
			samplesPerBeat = (int) (samplesOfNewFreq - sampleAddPerOneOf420*((420*420+420)/2));
		}
		else {
			samplesPerBeat = freqOf420;
		}
	}
	
	/**
	 * beatVols needs at least 8 entries. accVols is read in order over all 24 beats' keys, so its
	 * length and order must match.
	 */
	private HashMap<String, Integer> generateVolMapFromArrElementBeat(ArrElementBeat arrElementBeat){
		HashMap<String, Integer> volMap = new HashMap<>();
		int[] beatVols = arrElementBeat.getBeatVols();
		int[] accVols = arrElementBeat.getAccVols();
		volMap.put("v4",beatVols[0]);
		volMap.put("v16_2",beatVols[1]);
		volMap.put("v8",beatVols[2]);
		volMap.put("v16_4",beatVols[3]);
		volMap.put("v3_2",beatVols[4]);
		volMap.put("v3_3",beatVols[5]);
		volMap.put("v5",beatVols[6]);
		volMap.put("v7",beatVols[7]);

		//initialize all accentuation values with 0 (muted)
		for(int i = 0; i < 24; i++){
			String[] volUsed = VolMapUtils.getAccVolStringsForBeat(i); //also contains marcato
			for(String s : volUsed){
				volMap.put(s,0);
			}
		}

		//put the accentuation values coming from the ArrElementBeat, only on values where needed (no marcato)
		int idxAccVols = 0;
		for(int i = 0; i < 24; i++){
			String[] volUsed = VolMapUtils.getAccVolStringsForBeatWithout57(i); //without marcato
			for(String s : volUsed){
				volMap.put(s, accVols[idxAccVols]);
				idxAccVols++;
			}
		}
		
		return volMap;
	}
}
